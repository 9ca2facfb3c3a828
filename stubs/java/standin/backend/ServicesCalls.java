// Stand-in for the app's backend servers (see README): single washes bought in the app, redeemed as
// a wash code or by starting a wash bay or a timer from its QR code, and the bays' POS types.
package standin.backend;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import static standin.backend.BackendServer.ok;

/**
 * The single-wash calls. The programs sold and their prices are in the seed under
 * apps.APP.services.programs; the bays are those of apps.APP.washBays.LOCATION.QR_CODE_ID, each
 * with its POS type ("exacta", "unitec", "washddi" or another) and the programs it runs. An order
 * is charged for its program when it is first redeemed (a card pre-authorisation when the pay
 * station completes it, see Machines), and is redeemed once: as a wash code, or by starting a bay
 * or a timer, which adds it to the account's wash history. Each account keeps its orders in its
 * data under "serviceOrders", by order reference or transaction id.
 */
public final class ServicesCalls {
    private static final Random random = new Random();

    private ServicesCalls() {
    }

    static void register(BackendServer server) {
        server.route("/ws/mobile/getcarwashpostype.php", call -> {
            JSONObject bay = call.param("qrcodeid").isEmpty() ? bayFor(call.param("appid"), call.param("locationid"), call.param("programid"))
                    : bay(call.param("appid"), call.param("locationid"), call.param("qrcodeid"));
            return bay == null || !bay.has("posType") ? failure("No wash bay at this location runs this wash.") : ok("posType", bay.getString("posType"));
        });

        server.route("/ws/mobile/getcarwashcodepurchase.php", call -> washCode(call, call.param("orderid"), false));
        server.route("/ws/mobile/getcarwashcodepurchasepreauthorize.php", call -> washCode(call, call.param("transactionid"), true));

        server.route("/ws/washddi/automaticwashactivation/processrequestpurchase.php", call -> start(call, "automatic", "washddi"));
        server.route("/ws/iotdevice/automaticwashactivation/processrequestpurchase.php", call -> start(call, "automatic", "iotdevice"));
        server.route("/ws/exacta/washbaytriggerpurchase.php", call -> start(call, "automatic", "exacta"));
        server.route("/ws/unitec/washbaytriggerpurchase.php", call -> start(call, "automatic", "unitec"));
        server.route("/ws/iotdevice/timeractivation/processrequestpurchase.php", call -> start(call, "timer", ""));
    }

    /** The bay of this QR code id at this location of the app, or null. */
    public static JSONObject bay(String appId, String locationId, String qrCodeId) {
        JSONObject bays = bays(appId, locationId);
        return bays == null ? null : bays.optJSONObject(qrCodeId);
    }

    /** The first automatic bay at this location that runs the program, or null. */
    static JSONObject bayFor(String appId, String locationId, String programId) {
        JSONObject bays = bays(appId, locationId);
        for (Iterator<String> it = bays == null ? null : bays.keys(); it != null && it.hasNext(); ) {
            JSONObject bay = bays.optJSONObject(it.next());
            if (bay != null && bay.optString("type").equals("automatic") && runs(bay, programId)) {
                return bay;
            }
        }
        return null;
    }

    private static JSONObject bays(String appId, String locationId) {
        JSONObject app = BackendState.get().app(appId);
        JSONObject bays = app == null ? null : app.optJSONObject("washBays");
        return bays == null ? null : bays.optJSONObject(locationId);
    }

    private static boolean runs(JSONObject bay, String programId) {
        JSONArray programs = bay.optJSONArray("programs");
        for (int i = 0; programs != null && i < programs.length(); i++) {
            if (programs.optString(i).equals(programId)) {
                return true;
            }
        }
        return false;
    }

    /** A wash code for a paid order or pre-authorisation; asked again, the same code. */
    private static JSONObject washCode(Call call, String key, boolean preauthorized) throws Exception {
        Object order = order(call, key, preauthorized);
        if (order instanceof String) {
            return failure((String) order);
        }
        JSONObject paid = (JSONObject) order;
        if (!paid.has("washCode")) {
            if (paid.has("redeemed")) {
                return failure("This purchase has already been used.");
            }
            JSONObject program = programs(call.param("appid")).getJSONObject(call.param("programid"));
            paid.put("washCode", FleetCalls.recordWash(call.user(), call, "PURCHASE", paid.getString("price"))).put("redeemed", "wash code");
            paid.put("freeVacuumCode", !preauthorized && program.optString("freeVacuum").equals("Y") ? newCode() : "");
        }
        JSONObject answer = ok("washCode", paid.getString("washCode"), "barcodeValue", paid.getString("washCode"));
        return preauthorized ? answer : answer.put("freeVacuumCode", paid.getString("freeVacuumCode"));
    }

    /**
     * Starts the bay or timer of the scanned QR code for a paid order, once. A bay on the exacta or
     * unitec pay system is started by a trigger that the app then polls; its order is used when the
     * bay is online, as the trigger then starts the wash.
     */
    private static JSONObject start(Call call, String type, String posType) throws Exception {
        JSONObject bay = bay(call.param("appid"), call.param("locationid"), call.param("qrcodeid"));
        if (bay == null || !bay.optString("type").equals(type)) {
            return failure("This QR code is not " + (type.equals("timer") ? "a timer" : "an automatic wash bay") + " at this location.");
        }
        String name = bay.optString("name");
        String bayPos = bay.optString("posType");
        if (type.equals("automatic") && !(posType.equals("iotdevice") ? !bayPos.matches("exacta|unitec|washddi") : bayPos.equals(posType))) {
            return failure(name + " cannot be started through this pay system.");
        }
        if (!runs(bay, call.param("programid"))) {
            return failure(name + " does not run this wash.");
        }
        boolean preauthorized = type.equals("timer") && !call.param("transactionid").isEmpty();
        Object order = order(call, preauthorized ? call.param("transactionid") : call.param("orderid"), preauthorized);
        if (order instanceof String) {
            return failure((String) order);
        }
        JSONObject paid = (JSONObject) order;
        if (paid.has("redeemed")) {
            return failure("This purchase has already been used.");
        }
        boolean online = bay.optBoolean("online", true);
        if (posType.equals("exacta") || posType.equals("unitec")) {
            String id = Machines.openBayTrigger(call.user(), bay, "wash order " + call.param("orderid"));
            if (online) {
                paid.put("redeemed", name);
                FleetCalls.recordWash(call.user(), call, "PURCHASE", paid.getString("price"));
            }
            return ok("responseMessage", "Contacting " + name + "...", "transactionId", id);
        }
        if (!online) {
            return failure(name + " did not respond. Your purchase has not been used; please try again.");
        }
        paid.put("redeemed", name);
        FleetCalls.recordWash(call.user(), call, "PURCHASE", paid.getString("price"));
        if (type.equals("timer")) {
            return ok("responseMessage", bay.optBoolean("countUp", true) ? "Your timer has started at " + name + "."
                    : "Your " + bay.optInt("minutes") + " minute timer has started at " + name + ".");
        }
        return ok("responseMessage", "Your wash has started at " + name + ". Please pull forward.");
    }

    /**
     * The account's order of this key (an order reference, or a pre-authorisation's transaction
     * id) for the call's program, charged for it if not yet paid; or the message saying why not.
     */
    private static Object order(Call call, String key, boolean preauthorized) throws Exception {
        User user = call.user();
        JSONObject program = programs(call.param("appid")).optJSONObject(call.param("programid"));
        if (user.email.isEmpty()) {
            return "Please sign in to use your purchase.";
        }
        if (!knownLocation(call.param("appid"), call.param("locationid"))) {
            return "This wash location is not known.";
        }
        if (program == null || key.isEmpty()) {
            return "This purchase is not known.";
        }
        String amount = program.getString("price");
        String what = "wash order " + key + " (" + program.getString("name") + ")";
        JSONObject txn = null;
        if (preauthorized) {
            txn = Machines.transaction(key);
            if (txn == null || !txn.getString("kind").equals("preauth") || !txn.getString("email").equals(user.email)
                    || !txn.getString("appId").equals(user.appId)) {
                return "This payment is not known.";
            }
            amount = Machines.money(txn.getDouble("totalAmount"));
            what = "pre-authorisation " + key + " (" + program.getString("name") + ")";
        }
        JSONObject orders = user.data.optJSONObject("serviceOrders");
        if (orders == null) {
            orders = new JSONObject();
            user.put("serviceOrders", orders);
        }
        JSONObject order = orders.optJSONObject(key);
        if (order == null) {
            order = new JSONObject().put("programId", call.param("programid")).put("paid", false).put("price", amount);
            orders.put(key, order);
        }
        if (!order.getString("programId").equals(call.param("programid"))) {
            return "This purchase is for another wash.";
        }
        if (!order.getBoolean("paid")) {
            if (txn != null) {
                // The pay station charges the card what the balance leaves when it completes.
                txn.put("charge", what);
            } else if (!Billing.charge(what, amount)) {
                return Billing.declineMessage();
            }
            order.put("paid", true);
        }
        return order;
    }

    static JSONObject programs(String appId) {
        JSONObject app = BackendState.get().app(appId);
        JSONObject services = app == null ? null : app.optJSONObject("services");
        JSONObject programs = services == null ? null : services.optJSONObject("programs");
        return programs == null ? new JSONObject() : programs;
    }

    private static boolean knownLocation(String appId, String locationId) {
        JSONObject app = BackendState.get().app(appId);
        for (JSONObject location : BackendState.objects(app == null ? null : app.optJSONObject("content").optJSONArray("locations"))) {
            if (location.optString("locationId").equals(locationId)) {
                return true;
            }
        }
        return false;
    }

    private static String newCode() {
        return String.valueOf(10000 + random.nextInt(90000));
    }

    /** An error answer, with the message under the names the screens read. */
    private static JSONObject failure(String message) throws Exception {
        return new JSONObject().put("error", true).put("errorMessage", message).put("responseMessage", message);
    }
}
