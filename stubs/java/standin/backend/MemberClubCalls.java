// Stand-in for the app's backend servers (see README): the wash club's plans, codes, sales tax,
// saved cards and subscriptions; and for the card service's token call (api.stripe.com/v1/tokens).
package standin.backend;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static standin.backend.BackendServer.ok;

/**
 * The wash club of an account. Plans, coupons, referral codes and sales tax rates come from the
 * seed ("memberclub" beside an app's content). An account keeps, in User.data: "stripeCards" and
 * "stripeDefaultSource" (cards saved to its card-service customer), "subscriptions" (paid charges),
 * "vehiclePlans" (as getvehiclesplans answers them), "orders", "couponRedemptions", "referredBy",
 * and "member", set once a charge is paid. "vehicles" (vehicleId, make, model, color,
 * licensePlateNumber, licensePlateStateCode) are the account's vehicles a plan can be put on.
 */
final class MemberClubCalls {
    /** Card tokens made by /v1/tokens, by token id: the card each stands for, until it is used. */
    private static final Map<String, JSONObject> tokens = new HashMap<>();

    private MemberClubCalls() {
    }

    static void register(BackendServer server) {
        routes(server);
        server.contentPart((content, user, call) -> {
            JSONObject membership = content.optJSONObject("carwashmembership");
            if (membership != null) {
                membership.put("purchased", user.member() ? "Y" : "N");
            }
        });
    }

    static void routes(BackendServer server) {
        server.route("/v1/tokens", MemberClubCalls::createToken);
        server.route("/ws/mobile/stripegetcustomer.php", MemberClubCalls::stripeCustomer);
        server.route("/ws/mobile/getcarwashmemberplans.php", call -> {
            String discount = call.param("discount").equals("Y") ? "Y" : "N";
            JSONArray plans = new JSONArray();
            for (JSONObject plan : BackendState.objects(seed(call).optJSONArray("plans"))) {
                if (plan.optString("discountPlan", "N").equals(discount)) {
                    plans.put(BackendState.copy(plan));
                }
            }
            return plans;
        });
        server.route("/ws/mobile/getvehiclesplans.php", call -> BackendServer.array(call.user().data, "vehiclePlans"));
        server.route("/ws/mobile/validatereferralcode.php", call -> {
            String problem = referralProblem(call);
            return problem == null ? ok() : failure(problem);
        });
        server.route("/ws/mobile/processreferralcode.php", call -> {
            String problem = referralProblem(call);
            if (problem == null && !call.user().member()) {
                problem = "Referral codes count only for wash club members.";
            }
            if (problem == null && call.user().data.has("referredBy")) {
                problem = "A referral code was already used for this account.";
            }
            if (problem != null) {
                return failure(problem);
            }
            call.user().put("referredBy", call.param("referralcode").trim().toUpperCase());
            return ok();
        });
        server.route("/ws/mobile/validatecouponcode.php", call -> {
            JSONObject coupon = coupon(call);
            return coupon == null ? failure(couponProblem(call)) : ok("couponCode", coupon.getString("couponCode"));
        });
        server.route("/ws/mobile/processcouponcode.php", call -> {
            JSONObject coupon = coupon(call);
            if (coupon == null) {
                return failure(couponProblem(call));
            }
            if (call.param("transactionid").isEmpty()) {
                return failure("Missing transaction");
            }
            list(call.user(), "couponRedemptions").put(new JSONObject().put("couponCode", coupon.getString("couponCode"))
                    .put("transactionId", call.param("transactionid")).put("planId", call.param("planid")).put("used", false));
            return ok();
        });
        server.route("/ws/mobile/processbillingzipcode.php", call -> {
            String zip = call.param("zipcode").trim();
            String rate = salesTaxRate(call, zip);
            if (rate.isEmpty()) {
                return failure("We could not find a sales tax rate for ZIP code " + zip + ". Please check the ZIP code and try again.");
            }
            JSONObject plan = plan(call, call.param("planid"));
            if (plan == null) {
                return failure("Unknown plan " + call.param("planid"));
            }
            double amount = call.param("amount").isEmpty() ? price(plan) : Double.parseDouble(call.param("amount"));
            call.user().put("billingZipCode", zip);
            return ok("salesTaxRate", rate, "salesTaxAmount", Machines.money(amount * Double.parseDouble(rate) / 100),
                    "stripeSubscriptionPlanIdSalesTax", plan.getString("planId") + "-tax-" + zip);
        });
        server.route("/ws/mobile/stripesubscribecustomer.php", call -> {
            User user = call.user();
            JSONObject plan = plan(call, call.param("planid"));
            if (user.email.isEmpty() || plan == null) {
                return failure("Unknown account or plan");
            }
            double price = price(plan);
            JSONObject redemption = null;
            for (JSONObject r : BackendState.objects(list(user, "couponRedemptions"))) {
                if (!r.getBoolean("used")) {
                    redemption = r;
                }
            }
            if (redemption != null) {
                price = price * (100 - coupon(call, redemption.getString("couponCode")).getDouble("percentOff")) / 100;
            }
            JSONObject answer = charge(call, user, plan, price, call.param("salestaxrate"));
            if (!answer.getBoolean("error")) {
                user.put("member", true);
                if (redemption != null) {
                    redemption.put("used", true);
                }
            }
            return answer;
        });
        server.route("/ws/mobile/stripesubscribecustomerupdate.php", call -> {
            User user = call.user();
            JSONObject vehiclePlan = find(list(user, "vehiclePlans"), "vehiclePlanId", call.param("vehicleplanid"));
            JSONObject plan = plan(call, call.param("planid"));
            if (vehiclePlan == null || !vehiclePlan.getString("cancelled").equals("N") || plan == null) {
                return failure("Unknown vehicle plan or plan");
            }
            if (vehiclePlan.getString("planId").equals(plan.getString("planId"))) {
                return failure("This vehicle is already on the " + plan.getString("planName") + " plan.");
            }
            String rate = plan.optString("applySalesTax").equals("Y") ? salesTaxRate(call, user.string("billingZipCode", "")) : "";
            JSONObject answer = charge(call, user, plan, price(plan), rate);
            if (!answer.getBoolean("error")) {
                find(list(user, "subscriptions"), "id", answer.getString("stripeSubscriptionId")).put("forVehiclePlanId", vehiclePlan.getString("vehiclePlanId"));
            }
            return answer;
        });
        server.route("/ws/mobile/savesubscriptiondetails.php", MemberClubCalls::saveOrder);
        server.route("/ws/mobile/savesubscriptiondetailsupdate.php", MemberClubCalls::saveOrder);
        server.route("/ws/mobile/savevehicleplan.php", call -> {
            User user = call.user();
            JSONObject subscription = find(list(user, "subscriptions"), "id", call.param("stripesubscriptionid"));
            if (subscription == null || subscription.has("vehiclePlanId") || subscription.has("forVehiclePlanId")) {
                return failure("No paid subscription " + call.param("stripesubscriptionid") + " awaits a vehicle");
            }
            JSONObject vehicle = new JSONObject();
            if (!call.param("vehicleid").isEmpty()) {
                vehicle = find(list(user, "vehicles"), "vehicleId", call.param("vehicleid"));
                if (vehicle == null) {
                    return failure("Unknown vehicle " + call.param("vehicleid"));
                }
            }
            JSONObject plan = plan(call, subscription.getString("planId"));
            String id = BackendState.get().newId("VP");
            JSONObject vehiclePlan = new JSONObject().put("vehiclePlanId", id).put("vehicleId", call.param("vehicleid"));
            for (String key : new String[] {"make", "model", "color", "licensePlateNumber", "licensePlateStateCode"}) {
                vehiclePlan.put(key, vehicle.optString(key));
            }
            vehiclePlan.put("cancelled", "N").put("cancelledDateTimeUTC", JSONObject.NULL).put("nextMemberWashDateTime", "")
                    .put("rfid", call.param("rfid"));
            putPlan(vehiclePlan, plan, subscription);
            subscription.put("vehiclePlanId", id);
            list(user, "vehiclePlans").put(vehiclePlan);
            return ok("vehiclePlanId", id);
        });
        server.route("/ws/mobile/updatevehicleplan.php", call -> {
            User user = call.user();
            JSONObject vehiclePlan = find(list(user, "vehiclePlans"), "vehiclePlanId", call.param("vehicleplanid"));
            JSONObject change = null;
            for (JSONObject s : BackendState.objects(list(user, "subscriptions"))) {
                if (s.optString("forVehiclePlanId").equals(call.param("vehicleplanid")) && s.getString("planId").equals(call.param("planid"))
                        && !s.has("vehiclePlanId")) {
                    change = s;
                }
            }
            if (vehiclePlan == null || change == null) {
                return failure("No paid plan change for vehicle plan " + call.param("vehicleplanid"));
            }
            JSONObject old = find(list(user, "subscriptions"), "id", vehiclePlan.getString("stripeSubscriptionId"));
            if (old != null) {
                old.put("status", "replaced");
            }
            putPlan(vehiclePlan, plan(call, change.getString("planId")), change);
            change.put("vehiclePlanId", vehiclePlan.getString("vehiclePlanId"));
            return ok();
        });
    }

    /** The card service: a token for the card posted (form fields card[number] ...). */
    static Object createToken(Call call) throws Exception {
        String number = call.param("card[number]").replaceAll("[ -]", "");
        int month = Integer.parseInt(call.param("card[exp_month]"));
        int year = Integer.parseInt(call.param("card[exp_year]"));
        year = year < 100 ? 2000 + year : year;
        Calendar now = Calendar.getInstance();
        // Any 12 to 19 digit number that passes the Luhn check is accepted here. Stripe also
        // declines well-formed numbers, for example a card that is lost or not supported.
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            // A bad card throws here. Stripe instead answers with a JSON error object of type
            // card_error.
            throw new IllegalArgumentException("Your card number is incorrect.");
        }
        if (month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) {
            throw new IllegalArgumentException("Your card's expiration date is invalid.");
        }
        if (!call.param("card[cvc]").matches("\\d{3,4}")) {
            throw new IllegalArgumentException("Your card's security code is invalid.");
        }
        // Every card gets funding "credit" and country "US", whatever the number, where Stripe
        // reports the card's own funding type and issuing country.
        JSONObject card = new JSONObject().put("id", BackendState.get().newId("card_")).put("object", "card")
                .put("brand", brand(number)).put("last4", number.substring(number.length() - 4))
                .put("exp_month", month).put("exp_year", year).put("funding", "credit").put("country", "US");
        String id = BackendState.get().newId("tok_");
        tokens.put(id, card);
        // livemode is always false here. Stripe sets it true for tokens made with live keys.
        return new JSONObject().put("id", id).put("object", "token").put("type", "card").put("livemode", false)
                .put("used", false).put("created", System.currentTimeMillis() / 1000).put("card", BackendState.copy(card));
    }

    /** The account's customer at the card service, with its saved cards. */
    static Object stripeCustomer(Call call) throws Exception {
        User user = call.user();
        if (!user.data.has("stripeCustomerId")) {
            return failure("No customer for this account");
        }
        return new JSONObject().put("id", user.string("stripeCustomerId", "")).put("object", "customer").put("email", user.email)
                .put("default_source", user.string("stripeDefaultSource", ""))
                .put("sources", new JSONObject().put("object", "list").put("data", BackendServer.array(user.data, "stripeCards")));
    }

    /**
     * Charges a plan's first month (plus this sales tax rate, if any) to the source sent: a new card
     * token, saved to the account when paid, or one of its saved cards. Paid: a new subscription.
     */
    static JSONObject charge(Call call, User user, JSONObject plan, double price, String salesTaxRate) throws Exception {
        String source = call.param("source");
        JSONObject card = tokens.remove(source);
        boolean newCard = card != null;
        if (card == null) {
            card = find(list(user, "stripeCards"), "id", source);
        }
        if (card == null) {
            return failure("No such payment source: " + source);
        }
        double rate = salesTaxRate.isEmpty() ? 0 : Double.parseDouble(salesTaxRate);
        String amount = Machines.money(price + price * rate / 100);
        if (!Billing.charge("wash club plan " + plan.getString("planId") + " for " + user.email, amount)) {
            return failure(Billing.declineMessage());
        }
        if (newCard) {
            list(user, "stripeCards").put(card);
            user.put("stripeDefaultSource", card.getString("id"));
        }
        String id = BackendState.get().newId("sub_");
        list(user, "subscriptions").put(new JSONObject().put("id", id).put("planId", plan.getString("planId")).put("amount", amount)
                .put("source", card.getString("id")).put("transactionId", call.param("transactionid")).put("status", "active")
                .put("created", System.currentTimeMillis()));
        return ok("stripeSubscriptionId", id);
    }

    /** The order record of a paid subscription. */
    static Object saveOrder(Call call) throws Exception {
        User user = call.user();
        if (find(list(user, "subscriptions"), "id", call.param("stripesubscriptionid")) == null) {
            return failure("Unknown subscription " + call.param("stripesubscriptionid"));
        }
        JSONObject order = new JSONObject();
        for (String key : new String[] {"orderid", "planid", "locationid", "discount", "stripesubscriptionid", "couponcode",
                "transactionid", "salestaxrate", "salestaxamount", "billingzipcode"}) {
            order.put(key, call.param(key));
        }
        list(user, "orders").put(order);
        return ok();
    }

    /** Puts the plan and its subscription on a vehicle plan; next billing one month on. */
    static void putPlan(JSONObject vehiclePlan, JSONObject plan, JSONObject subscription) throws Exception {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(subscription.getLong("created"));
        next.add(Calendar.MONTH, 1);
        vehiclePlan.put("planId", plan.getString("planId")).put("planName", plan.getString("planName"))
                .put("discountPlan", plan.optString("discountPlan", "N")).put("stripeSubscriptionId", subscription.getString("id"))
                .put("nextBillingDateTimeUTC", next.getTimeInMillis());
    }

    /** Why the referral code of this call cannot be used, or null. */
    static String referralProblem(Call call) {
        String code = call.param("referralcode").trim();
        for (JSONObject referral : BackendState.objects(seed(call).optJSONArray("referralCodes"))) {
            if (referral.optString("referralCode").equalsIgnoreCase(code)) {
                return referral.optString("email").equalsIgnoreCase(call.user().email) ? "You cannot use your own referral code." : null;
            }
        }
        return "The referral code " + code + " is not valid.";
    }

    /** The coupon of this call's code if this account may use it for this source, else null. */
    static JSONObject coupon(Call call) throws Exception {
        JSONObject coupon = coupon(call, call.param("couponcode").trim());
        return coupon == null || couponProblem(call) != null ? null : coupon;
    }

    static String couponProblem(Call call) throws Exception {
        String code = call.param("couponcode").trim();
        JSONObject coupon = coupon(call, code);
        if (coupon == null) {
            return "The coupon code " + code + " is not valid.";
        }
        if (!coupon.optString("source").equals(call.param("source"))) {
            return "The coupon code " + code + " cannot be used for this purchase.";
        }
        for (JSONObject r : BackendState.objects(list(call.user(), "couponRedemptions"))) {
            if (r.getString("couponCode").equals(coupon.getString("couponCode")) && r.getBoolean("used")
                    && coupon.optString("oncePerAccount").equals("Y")) {
                return "You have already used the coupon code " + code + ".";
            }
        }
        return null;
    }

    static JSONObject coupon(Call call, String code) {
        for (JSONObject coupon : BackendState.objects(seed(call).optJSONArray("coupons"))) {
            if (coupon.optString("couponCode").equalsIgnoreCase(code)) {
                return coupon;
            }
        }
        return null;
    }

    /** The seed's sales tax rate of this ZIP code, or "". */
    static String salesTaxRate(Call call, String zip) {
        JSONObject rates = seed(call).optJSONObject("salesTaxRates");
        return rates == null ? "" : rates.optString(zip);
    }

    static JSONObject plan(Call call, String planId) {
        return find(seed(call).optJSONArray("plans"), "planId", planId);
    }

    static double price(JSONObject plan) {
        return Double.parseDouble(plan.optString("planMonthlyPrice", "0"));
    }

    /** The wash club part of the seed for this call's app. */
    static JSONObject seed(Call call) {
        JSONObject app = BackendState.get().app(call.param("appid"));
        JSONObject club = app == null ? null : app.optJSONObject("memberclub");
        return club == null ? new JSONObject() : club;
    }

    /** The account's list under this key, made empty on first use. */
    static JSONArray list(User user, String key) {
        if (user.data.optJSONArray(key) == null) {
            user.put(key, new JSONArray());
        }
        return user.data.optJSONArray(key);
    }

    static JSONObject find(JSONArray array, String key, String value) {
        for (JSONObject item : BackendState.objects(array)) {
            if (item.optString(key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** An answer with error true and the errorMessage the app shows. */
    static JSONObject failure(String message) throws Exception {
        return new JSONObject().put("error", true).put("errorMessage", message);
    }

    /**
     * Only four brands are named, so Diners Club, JCB and UnionPay numbers come out "Unknown",
     * unlike Stripe, which names them.
     */
    static String brand(String number) {
        if (number.matches("3[47].*")) {
            return "American Express";
        }
        if (number.matches("(5[1-5]|2[2-7]).*")) {
            return "MasterCard";
        }
        if (number.matches("(6011|65|64[4-9]).*")) {
            return "Discover";
        }
        return number.startsWith("4") ? "Visa" : "Unknown";
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
