// Stand-in for the app's backend servers (see README): fleet and member wash codes, wash history, loyalty points and referral codes.
package standin.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wash codes for fleet accounts (with a pay-station pre-authorisation when an amount is given) and
 * for members, the history of the washes those codes and single wash orders hand out (named as the
 * seed's apps.APP.services.programs name them), loyalty points earned by washes and spent on
 * rewards, and each account's referral code. An account is a fleet account only when
 * User.data "fleet" is true, and a member only when {@link User#member()} says so; nothing here
 * sets either.
 */
final class FleetCalls {
    private static final Random random = new Random();

    private FleetCalls() {
    }

    static void register(BackendServer server) {
        BackendState state = BackendState.get();

        server.route("/ws/mobile/getcarwashcodefleet.php", call -> {
            User user = call.user();
            if (user.email.isEmpty() || call.param("programid").isEmpty()) {
                return refused("Please sign in and choose a wash program.");
            }
            if (!user.flag("fleet")) {
                return refused("This account is not part of an active fleet account.");
            }
            String transactionId = "";
            if (!call.param("preauthamount").isEmpty()) {
                double amount;
                try {
                    amount = Double.parseDouble(call.param("preauthamount"));
                } catch (NumberFormatException e) {
                    return refused("Invalid pre-authorization amount.");
                }
                if (amount <= 0) {
                    return refused("Invalid pre-authorization amount.");
                }
                transactionId = Machines.openPreauthorization(user, "fleet wash " + call.param("programid"), amount);
                Machines.transaction(transactionId).put("fleet", true);
            }
            String washCode = recordWash(user, call, "FLEET", "");
            return BackendServer.ok("washCode", washCode, "barcodeValue", washCode, "transactionId", transactionId);
        });

        server.route("/ws/mobile/getcarwashcode.php", call -> {
            User user = call.user();
            if (user.email.isEmpty() || call.param("programid").isEmpty()) {
                return refused("Please sign in and choose a wash program.");
            }
            if (!user.member()) {
                return refused("An active membership is required for a member wash code.");
            }
            String washCode = recordWash(user, call, "MEMBER", "");
            return BackendServer.ok("washCode", washCode, "barcodeValue", washCode);
        });

        server.route("/ws/mobile/getcarwashusage.php", call -> {
            List<JSONObject> washes = BackendState.objects(call.user().data.optJSONArray("washes"));
            List<JSONObject> newestFirst = new ArrayList<>();
            for (int i = washes.size() - 1; i >= 0; i--) {
                newestFirst.add(washes.get(i));
            }
            newestFirst.sort((a, b) -> Long.compare(Long.parseLong(b.optString("createDateTimeUTC", "0")),
                    Long.parseLong(a.optString("createDateTimeUTC", "0"))));
            return BackendState.copy(new JSONArray(newestFirst));
        });

        server.route("/ws/mobile/redeemloyaltypointsreward.php", call -> {
            User user = call.user();
            JSONObject reward = null;
            JSONObject app = state.app(call.param("appid"));
            JSONObject loyalty = app == null ? null : app.getJSONObject("content").optJSONObject("loyaltypoints");
            for (JSONObject item : BackendState.objects(loyalty == null ? null : loyalty.optJSONArray("rewards"))) {
                if (item.optString("rewardId").equals(call.param("rewardid"))) {
                    reward = item;
                }
            }
            if (user.email.isEmpty() || reward == null) {
                return refused("Unknown account or reward.");
            }
            int points = user.data.optInt("loyaltyPoints", 0);
            int cost = Integer.parseInt(reward.getString("pointsRequired"));
            if (points < cost) {
                return refused("You need " + (cost - points) + " more points to redeem this reward.");
            }
            user.put("loyaltyPoints", points - cost);
            if (reward.optString("balanceReward").equals("Y")) {
                user.put("balance", user.number("balance") + Double.parseDouble(reward.getString("balanceCreditAmount")));
            }
            return BackendServer.ok();
        });

        server.contentPart((content, user, call) -> {
            JSONObject fleet = content.optJSONObject("carwashfleet");
            if (fleet != null) {
                fleet.put("activeMember", user.flag("fleet") ? "Y" : "N");
            }
            JSONObject membership = content.optJSONObject("carwashmembership");
            if (membership != null) {
                membership.put("purchased", user.member() ? "Y" : "N");
            }
            JSONObject loyalty = content.optJSONObject("loyaltypoints");
            if (loyalty != null) {
                loyalty.put("balance", String.valueOf(user.data.optInt("loyaltyPoints", 0)));
            }
            JSONObject referral = content.optJSONObject("referralcode");
            if (referral != null) {
                if (!user.email.isEmpty() && !user.data.has("referralCode")) {
                    String letters = user.email.replaceAll("[^A-Za-z]", "").toUpperCase();
                    user.put("referralCode", state.newId(letters.substring(0, Math.min(4, letters.length()))));
                }
                referral.put("referralCode", user.string("referralCode", "....."));
            }
            // Each location's web page (shared on Facebook) comes from this group's seed.
            JSONObject pages = state.app(call.param("appid")).optJSONObject("locationWebAddresses");
            for (JSONObject location : BackendState.objects(content.optJSONArray("locations"))) {
                if (pages != null && pages.has(location.optString("locationId"))) {
                    location.put("locationWebAddress", pages.getString(location.optString("locationId")));
                }
            }
        });
    }

    /**
     * Records a wash handed out to this account, newest last in User.data "washes", as the usage
     * screen reads it, adds the app's points per wash, and returns the new wash code.
     */
    static String recordWash(User user, Call call, String source, String price) throws Exception {
        String washCode = String.valueOf(10000000 + random.nextInt(90000000));
        JSONObject app = BackendState.get().app(user.appId);
        JSONObject content = app.getJSONObject("content");
        String locationName = "";
        for (JSONObject location : BackendState.objects(content.optJSONArray("locations"))) {
            if (location.optString("locationId").equals(call.param("locationid"))) {
                locationName = location.optString("locationName");
            }
        }
        JSONObject program = ServicesCalls.programs(user.appId).optJSONObject(call.param("programid"));
        String programName = program == null ? call.param("programid") : program.optString("name", call.param("programid"));
        JSONArray washes = user.data.optJSONArray("washes");
        if (washes == null) {
            washes = new JSONArray();
            user.put("washes", washes);
        }
        washes.put(new JSONObject().put("createDateTimeUTC", String.valueOf(System.currentTimeMillis()))
                .put("locationName", locationName).put("programName", programName).put("source", source)
                .put("price", price).put("washCode", washCode));
        JSONObject loyalty = app.optJSONObject("loyalty");
        user.put("loyaltyPoints", user.data.optInt("loyaltyPoints", 0) + (loyalty == null ? 0 : loyalty.optInt("pointsPerWash", 0)));
        return washCode;
    }

    /** A refusal as these screens read it: {"error": true, "errorMessage": ...}. */
    static JSONObject refused(String message) throws Exception {
        return new JSONObject().put("error", true).put("errorMessage", message);
    }
}
