// Stand-in for the app's backend servers (see README): the account balance (Moneris customer,
// balance top-ups, balance content) and the pet wash member club (pet plans, Nayax pet washes).
package standin.backend;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import static standin.backend.BackendServer.error;
import static standin.backend.BackendServer.ok;

/**
 * Per account (User.data): "balance" (a number, also spent by Machines.openPreauthorization),
 * "downloadCredit" (the sign-up credit the account earned, a number), "monerisDataKey" (a card
 * the Moneris payment page stored) and "petPlans" (an array of {petId, planId, planName,
 * planLimits, planUsage, discountPlan}, set only by test code).
 */
final class BalancePetCalls {
    private BalancePetCalls() {
    }

    static void register(BackendServer server) {
        BackendState state = BackendState.get();

        server.route("/ws/mobile/monerisgetcustomer.php", call -> {
            User user = call.user();
            if (user.email.isEmpty()) {
                return error("Email is required");
            }
            String dataKey = user.string("monerisDataKey", "");
            return ok("email", user.email, "dataKey", dataKey, "cardOnFile", dataKey.isEmpty() ? "N" : "Y");
        });

        // Credits the account once the payment page has taken the money; the hash proves the
        // request comes from the app on a registered device.
        server.route("/ws/mobile/updatebalance.php", call -> {
            String appId = call.param("appid");
            String deviceId = call.param("deviceid");
            String amount = call.param("amount");
            JSONObject device = state.devices.get(deviceId);
            if (state.app(appId) == null || device == null || call.param("email").isEmpty()) {
                return error("Unknown app, device or account");
            }
            String blueprint = deviceId + "." + appId + "." + call.param("email") + "." + device.optString("appversion") + "." + amount;
            if (!hmac(blueprint, appId).equals(call.param("hash"))) {
                return error("Invalid hash");
            }
            double credit;
            try {
                credit = Double.parseDouble(amount);
            } catch (NumberFormatException e) {
                return error("Invalid amount");
            }
            if (!(credit > 0)) {
                return error("Invalid amount");
            }
            User user = call.user();
            user.put("balance", user.number("balance") + credit);
            return ok("balanceAmount", Machines.money(user.number("balance")));
        });

        server.route("/ws/mobile/getpetsplans.php", call -> BackendServer.array(call.user().data, "petPlans"));

        // A pet wash on a Nayax machine of the location (MemberWashCalls.nayaxMachine), for a plan
        // the account holds; the machine then runs through its steps (Machines' nayax
        // gettransactionstatus).
        server.route("/ws/nayax/notifymemberpet.php", call -> {
            User user = call.user();
            JSONObject plan = null;
            for (JSONObject held : BackendState.objects(user.data.optJSONArray("petPlans"))) {
                if (held.optString("petId").equals(text(call, "petid")) && held.optString("planId").equals(text(call, "planid"))) {
                    plan = held;
                }
            }
            if (plan == null) {
                return failure("We could not find an active pet wash plan for this pet. Please check your plan and try again.");
            }
            if (text(call, "nayaxid").isEmpty()) {
                return failure("No machine was selected. Please scan the machine and try again.");
            }
            if (MemberWashCalls.nayaxMachine(call) == null) {
                return failure("This machine is not available at this location.");
            }
            String what = "pet wash " + text(call, "programid") + " for pet " + plan.optString("petId") + " on plan " + plan.optString("planId");
            return ok("transactionId", Machines.openNayax(user, text(call, "nayaxid"), what));
        });

        // A picture with edges, so that the balance screens' blur shows.
        server.route("/balance/background.png", call -> {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    image.setRGB(x, y, (x / 8) % 2 == 0 ? 0x0B3D63 : 0x90CAF9);
                }
            }
            return BackendServer.png(image);
        });

        server.contentPart((content, user, call) -> {
            JSONObject balance = content.optJSONObject("balance") == null ? new JSONObject() : content.getJSONObject("balance");
            String credit = Machines.money(user.number("downloadCredit"));
            balance.put("balanceAmount", Machines.money(user.number("balance")));
            balance.put("downloadCredit", credit);
            balance.put("downloadCreditReceived", credit);
            content.put("balance", balance);
            JSONObject membership = content.optJSONObject("carwashmembership") == null ? new JSONObject() : content.getJSONObject("carwashmembership");
            membership.put("purchased", user.member() ? "Y" : "N");
            content.put("carwashmembership", membership);
        });
    }

    /** A body field as text, "" when absent or JSON null (the app sends missing values as null). */
    private static String text(Call call, String name) {
        return call.body.has(name) && !call.body.isNull(name) ? call.param(name) : "";
    }

    /** The refusal the Nayax screens read: {"error": true, "errorMessage": message}. */
    private static JSONObject failure(String message) throws Exception {
        return new JSONObject().put("error", true).put("errorMessage", message);
    }

    /** Base64 of HmacSHA256(key, text), as the app signs its balance updates. */
    static String hmac(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
