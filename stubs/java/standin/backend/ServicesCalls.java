// Stand-in for the app's backend servers (see README): single washes bought in the app, redeemed as
// a wash code or by starting a wash bay or a timer from its QR code, and the bays' POS types.
package standin.backend;

import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import static standin.backend.BackendServer.ok;

/**
 * The single-wash calls. The wash's programs, prices and bays are in the seed under
 * apps.(app).services; a bay is known by its QR code id at its location and has a type (automatic or
 * timer), a POS type and the programs it runs. An order, or a card pre-authorisation, is charged for
 * its program when it is first redeemed and is redeemed once: as a wash code, or by starting a bay
 * or a timer. Each account keeps its orders in its data under "serviceOrders".
 */
public final class ServicesCalls {
    private static final Random random = new Random();

    private ServicesCalls() {
    }

    static void register(BackendServer server) {
        server.route("/ws/mobile/getcarwashpostype.php", call -> {
            JSONObject bay = call.param("qrcodeid").isEmpty()
                    ? bayFor(call.param("appid"), call.param("locationid"), call.param("programid"))
                    : bay(call.param("appid"), call.param("locationid"), call.param("qrcodeid"));
            return bay == null ? failure("No wash bay at this location runs this wash.") : ok("posType", bay.getString("posType"));
        });

        server.route("/ws/mobile/getcarwashcodepurchase.php", call -> washCode(call, call.param("orderid"), false));
        server.route("/ws/mobile/getcarwashcodepurchasepreauthorize.php", call -> washCode(call, call.param("transactionid"), true));

        server.route("/ws/washddi/automaticwashactivation/processrequestpurchase.php", call -> start(call, "automatic", "washddi"));
        server.route("/ws/iotdevice/automaticwashactivation/processrequestpurchase.php", call -> start(call, "automatic", "iotdevice"));
        server.route("/ws/exacta/washbaytriggerpurchase.php", call -> start(call, "automatic", "exacta"));
        server.route("/ws/unitec/washbaytriggerpurchase.php", call -> start(call, "automatic", "unitec"));
        server.route("/ws/iotdevice/timeractivation/processrequestpurchase.php", call -> start(call, "timer", ""));

        // The locations in the content carry the picture the services keep for each of them.
        server.contentPart((content, user, call) -> {
            JSONObject services = services(call.param("appid"));
            JSONArray locations = content.optJSONArray("locations");
            for (int i = 0; services != null && locations != null && i < locations.length(); i++) {
                JSONObject location = locations.getJSONObject(i);
                JSONObject site = services.getJSONObject("locations").optJSONObject(location.optString("locationId"));
                if (site != null && !location.has("locationImageUrl")) {
                    location.put("locationImageUrl", site.getString("locationImageUrl"));
                }
            }
        });
    }

    /** The bay of this QR code id at this location of the app, or null. */
    public static JSONObject bay(String appId, String locationId, String qrCodeId) {
        for (JSONObject bay : bays(appId, locationId)) {
            if (bay.optString("qrCodeId").equals(qrCodeId)) {
                return bay;
            }
        }
        return null;
    }

    /** The first automatic bay at this location that runs the program, or null. */
    static JSONObject bayFor(String appId, String locationId, String programId) {
        for (JSONObject bay : bays(appId, locationId)) {
            if (bay.optString("type").equals("automatic") && runs(bay, programId)) {
                return bay;
            }
        }
        return null;
    }

    private static List<JSONObject> bays(String appId, String locationId) {
        JSONObject services = services(appId);
        JSONObject site = services == null ? null : services.optJSONObject("locations").optJSONObject(locationId);
        return BackendState.objects(site == null ? null : site.optJSONArray("bays"));
    }

    private static JSONObject services(String appId) {
        JSONObject app = BackendState.get().app(appId);
        return app == null ? null : app.optJSONObject("services");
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
            JSONObject program = services(call.param("appid")).getJSONObject("programs").getJSONObject(call.param("programid"));
            paid.put("washCode", newCode()).put("redeemed", "wash code");
            paid.put("freeVacuumCode", !preauthorized && program.optString("freeVacuum").equals("Y") ? newCode() : "");
        }
        JSONObject answer = ok("washCode", paid.getString("washCode"), "barcodeValue", paid.getString("washCode"));
        return preauthorized ? answer : answer.put("freeVacuumCode", paid.getString("freeVacuumCode"));
    }

    /** Starts the bay or timer of the scanned QR code for a paid order, once. */
    private static JSONObject start(Call call, String type, String posType) throws Exception {
        JSONObject bay = bay(call.param("appid"), call.param("locationid"), call.param("qrcodeid"));
        if (bay == null || !bay.optString("type").equals(type)) {
            return failure("This QR code is not " + (type.equals("timer") ? "a timer" : "an automatic wash bay") + " at this location.");
        }
        String bayPos = bay.optString("posType");
        boolean sameSystem = posType.equals("iotdevice") ? !bayPos.matches("exacta|unitec|washddi") : bayPos.equals(posType);
        if (!sameSystem) {
            return failure(bay.getString("name") + " cannot be started through this pay system.");
        }
        if (!runs(bay, call.param("programid"))) {
            return failure(bay.getString("name") + " does not run this wash.");
        }
        boolean timer = type.equals("timer");
        String key = timer && !call.param("transactionid").isEmpty() ? call.param("transactionid") : call.param("orderid");
        Object order = order(call, key, timer && !call.param("transactionid").isEmpty());
        if (order instanceof String) {
            return failure((String) order);
        }
        JSONObject paid = (JSONObject) order;
        if (paid.has("redeemed")) {
            return failure("This purchase has already been used.");
        }
        boolean online = bay.optString("online").equals("Y");
        String name = bay.getString("name");
        if (posType.equals("exacta") || posType.equals("unitec")) {
            String id = Machines.openBayTrigger(posType, name, online, () -> redeem(paid, name));
            return ok("responseMessage", "Contacting " + name + "...", "transactionId", id);
        }
        if (!online) {
            return failure(name + " did not respond. Your purchase has not been used; please try again.");
        }
        redeem(paid, name);
        return ok("responseMessage", timer ? "Your time has started on " + name + "." : "Your wash is starting in " + name + ". Please pull forward.");
    }

    private static void redeem(JSONObject order, String bayName) {
        try {
            order.put("redeemed", bayName);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The account's order of this key (an order reference, or a pre-authorisation's transaction
     * id) for the call's program, charged for it if not yet paid; or the message saying why not.
     */
    private static Object order(Call call, String key, boolean preauthorized) throws Exception {
        User user = call.user();
        JSONObject services = services(call.param("appid"));
        if (user.email.isEmpty()) {
            return "Please sign in to use your purchase.";
        }
        if (services == null || services.getJSONObject("locations").optJSONObject(call.param("locationid")) == null) {
            return "This wash location is not known.";
        }
        JSONObject program = services.getJSONObject("programs").optJSONObject(call.param("programid"));
        if (program == null || key.isEmpty()) {
            return "This purchase is not known.";
        }
        String amount = program.getString("price");
        String what = "wash order " + key + " (" + program.getString("name") + ")";
        if (preauthorized) {
            JSONObject txn = Machines.transaction(key);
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
            order = new JSONObject().put("programId", call.param("programid")).put("paid", false);
            orders.put(key, order);
        }
        if (!order.getString("programId").equals(call.param("programid"))) {
            return "This purchase is for another wash.";
        }
        if (!order.getBoolean("paid")) {
            if (!Billing.charge(what, amount)) {
                return Billing.declineMessage();
            }
            order.put("paid", true);
        }
        return order;
    }

    private static String newCode() {
        return String.valueOf(10000 + random.nextInt(90000));
    }

    /** An error answer, with the message under the names the screens read. */
    private static JSONObject failure(String message) throws Exception {
        return new JSONObject().put("error", true).put("errorMessage", message).put("responseMessage", message);
    }
}
