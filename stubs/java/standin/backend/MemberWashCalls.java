// Stand-in for the app's backend servers (see README): member washes (wash codes, wash bays,
// timers, Nayax machines) and the member's own QR code, answered from the stand-in's state.
package standin.backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The calls a wash club member washes with. Only a member (a paid membership) gets a code or an
 * activation, and only for a vehicle plan of theirs that is not cancelled. The machines of each
 * location come from the seed: apps.APP.washBays.LOCATION.QR_CODE_ID ({name, type "automatic" or
 * "timer", online, minutes, countUp}) and apps.APP.nayaxMachines.LOCATION.NAYAX_ID ({name}). Each
 * wash a member starts is kept in the account's data as "memberWashes".
 */
final class MemberWashCalls {
    private MemberWashCalls() {
    }

    static void register(BackendServer server) {
        BackendState state = BackendState.get();

        server.route("/ws/mobile/getcarwashcodemember.php", call -> {
            User user = call.user();
            String refusal = refusal(user, call);
            if (refusal != null) {
                return failure("errorMessage", refusal);
            }
            String washCode = String.valueOf(100000 + Integer.parseInt(state.newId("")));
            double preAuthorizationAmount = amount(call.param("preauthamount"));
            String transactionId = preAuthorizationAmount > 0
                    ? Machines.openPreauthorization(user, "member wash " + call.param("programid"), preAuthorizationAmount) : "";
            record(user, call, "code", washCode);
            return BackendServer.ok("washCode", washCode, "barcodeValue", washCode, "transactionId", transactionId);
        });

        server.route("/ws/mobile/getvehicledetails.php", call -> {
            // An account's vehicles, and the vehicle plans that copy their details
            for (User user : state.users()) {
                for (String list : new String[] {"vehicles", "vehiclePlans"}) {
                    for (JSONObject vehicle : BackendState.objects(user.data.optJSONArray(list))) {
                        if (!call.param("id").isEmpty() && vehicle.optString("vehicleId").equals(call.param("id"))) {
                            return BackendServer.ok("make", vehicle.optString("make"), "model", vehicle.optString("model"),
                                    "color", vehicle.optString("color"), "licensePlateNumber", vehicle.optString("licensePlateNumber"),
                                    "licensePlateStateCode", vehicle.optString("licensePlateStateCode"));
                        }
                    }
                }
            }
            return failure("errorMessage", "Unknown vehicle");
        });

        Route automaticWash = call -> {
            User user = call.user();
            String refusal = bayRefusal(user, call, "automatic");
            if (refusal != null) {
                return failure("responseMessage", refusal);
            }
            JSONObject bay = bay(call);
            if (!bay.optBoolean("online", true)) {
                return failure("responseMessage", bay.optString("name") + " is not responding. Please try another bay or see an attendant.");
            }
            record(user, call, "automatic", call.param("qrcodeid"));
            return BackendServer.ok("responseMessage", "Your wash has started at " + bay.optString("name") + ". Please pull forward.");
        };
        server.route("/ws/iotdevice/automaticwashactivation/processrequestmember.php", automaticWash);
        server.route("/ws/washddi/automaticwashactivation/processrequestmember.php", automaticWash);

        Route bayTrigger = call -> {
            User user = call.user();
            String refusal = bayRefusal(user, call, "automatic");
            if (refusal != null) {
                return failure("responseMessage", refusal);
            }
            JSONObject bay = bay(call);
            record(user, call, "automatic", call.param("qrcodeid"));
            return BackendServer.ok("responseMessage", "Contacting " + bay.optString("name") + "...",
                    "transactionId", Machines.openBayTrigger(user, bay, "member wash " + call.param("programid")));
        };
        server.route("/ws/exacta/washbaytriggermember.php", bayTrigger);
        server.route("/ws/unitec/washbaytriggermember.php", bayTrigger);

        server.route("/ws/iotdevice/timeractivation/processrequestmember.php", call -> {
            User user = call.user();
            String refusal = bayRefusal(user, call, "timer");
            if (refusal != null) {
                return failure("responseMessage", refusal);
            }
            JSONObject bay = bay(call);
            record(user, call, "timer", call.param("qrcodeid"));
            // A counting-up timer runs until the member stops it, by its transaction; a fixed one
            // just runs out.
            if (bay.optBoolean("countUp", true)) {
                return BackendServer.ok("transactionId", state.newId("TMR"),
                        "responseMessage", "Your timer has started at " + bay.optString("name") + ".");
            }
            return BackendServer.ok("transactionId", "", "responseMessage",
                    "Your " + bay.optInt("minutes") + " minute timer has started at " + bay.optString("name") + ".");
        });

        server.route("/ws/nayax/notifymember.php", call -> {
            User user = call.user();
            String refusal = refusal(user, call);
            if (refusal == null && nayaxMachine(call) == null) {
                refusal = "This machine is not available at this location.";
            }
            if (refusal != null) {
                return failure("errorMessage", refusal);
            }
            record(user, call, "nayax", call.param("nayaxid"));
            return BackendServer.ok("transactionId", Machines.openNayax(user, call.param("nayaxid"), "member " + call.param("programid")));
        });

        server.route("/ws/mobile/getqrcode.php", call -> {
            User user = call.user();
            if (user.email.isEmpty()) {
                return failure("errorMessage", "Unknown account");
            }
            return Machines.barcode(userId(user), "qrcode");
        });

        // The id an attendant scans from the member's QR code; none for a signed-out device.
        server.contentPart((content, user, call) -> {
            JSONObject settings = content.optJSONObject("settings");
            if (settings != null) {
                settings.put("userId", user.email.isEmpty() ? JSONObject.NULL : userId(user));
            }
        });
    }

    /** The account's id, made on first use. */
    static String userId(User user) {
        if (!user.data.has("userId")) {
            user.put("userId", BackendState.get().newId("SW"));
        }
        return user.string("userId", "");
    }

    /** Why this account may not wash as a member now, or null when it may. */
    static String refusal(User user, Call call) {
        if (!user.member()) {
            return "An active wash club membership is required to wash as a member.";
        }
        String vehiclePlanId = call.param("vehicleplanid");
        if (!vehiclePlanId.isEmpty() && !vehiclePlanId.equals("null")) {
            for (JSONObject plan : BackendState.objects(user.data.optJSONArray("vehiclePlans"))) {
                if (plan.optString("vehiclePlanId").equals(vehiclePlanId)) {
                    return plan.optString("cancelled").equals("Y") ? "The wash club plan of this vehicle is cancelled." : null;
                }
            }
            return "This vehicle is not on your wash club membership.";
        }
        return null;
    }

    /** Why this account may not start the bay of the scanned code now, or null when it may. */
    static String bayRefusal(User user, Call call, String type) {
        String refusal = refusal(user, call);
        if (refusal != null) {
            return refusal;
        }
        JSONObject bay = bay(call);
        if (bay == null) {
            return "This QR code is not a wash bay at this location.";
        }
        if (!bay.optString("type").equals(type)) {
            return bay.optString("name") + " cannot be started from this screen.";
        }
        return null;
    }

    /** The seed's bay of the scanned QR code at the call's location, or null. */
    static JSONObject bay(Call call) {
        return atLocation(call, "washBays", "qrcodeid");
    }

    /** The seed's Nayax machine of the call's nayaxid at the call's location, or null. */
    static JSONObject nayaxMachine(Call call) {
        return atLocation(call, "nayaxMachines", "nayaxid");
    }

    /** The seed's apps.APP.GROUP.LOCATION entry named by the call's parameter, or null. */
    private static JSONObject atLocation(Call call, String group, String idParameter) {
        JSONObject app = BackendState.get().app(call.param("appid"));
        JSONObject entries = app == null || app.optJSONObject(group) == null ? null
                : app.optJSONObject(group).optJSONObject(call.param("locationid"));
        return entries == null ? null : entries.optJSONObject(call.param(idParameter));
    }

    static void record(User user, Call call, String kind, String machine) throws Exception {
        JSONArray washes = user.data.optJSONArray("memberWashes");
        if (washes == null) {
            washes = new JSONArray();
            user.put("memberWashes", washes);
        }
        washes.put(new JSONObject().put("kind", kind).put("machine", machine).put("locationId", call.param("locationid"))
                .put("programId", call.param("programid")).put("vehicleId", call.param("vehicleid")));
    }

    static double amount(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** {"error": true} with the message under the name the calling screen reads. */
    static JSONObject failure(String messageName, String message) throws Exception {
        return new JSONObject().put("error", true).put(messageName, message);
    }
}
