// Stand-in for the machines the backend commands (see README): card pre-authorisations at the
// pay station, wash bays started by a trigger and Nayax vending machines, answered plainly from
// the stand-in's state.
package standin.backend;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;

import static standin.backend.BackendServer.error;

/**
 * Transactions that a machine completes while the app polls them: each poll moves a transaction
 * one step on. Also draws barcode images of wash codes.
 */
public final class Machines {
    /** The steps a Nayax machine reports, in order, for a sale that goes through. */
    static final String[] NAYAX_STEPS = {"NOTIFY_SENT", "AUTHORIZATION_RECEIVED", "SETTLEMENT_RECEIVED"};

    private static final Map<String, JSONObject> transactions = new HashMap<>();

    private Machines() {
    }

    /**
     * A card pre-authorisation of this amount for the account's wash: the pay station completes it
     * on the second poll, and the account's balance pays what it can of it (of a fleet wash, the
     * fleet account pays it all). Of a single wash order, the card is charged the rest then.
     */
    public static String openPreauthorization(User user, String what, double totalAmount) throws Exception {
        String id = BackendState.get().newId("TXN");
        transactions.put(id, new JSONObject().put("kind", "preauth").put("what", what).put("email", user.email)
                .put("appId", user.appId).put("totalAmount", totalAmount).put("polls", 0));
        return id;
    }

    /** A sale on a Nayax machine: each poll moves it one step through {@link #NAYAX_STEPS}. */
    public static String openNayax(User user, String machineId, String what) throws Exception {
        String id = BackendState.get().newId("NYX");
        transactions.put(id, new JSONObject().put("kind", "nayax").put("what", what).put("machineId", machineId)
                .put("email", user.email).put("appId", user.appId).put("polls", 0));
        return id;
    }

    /**
     * A wash started at a bay by a trigger (exacta or unitec): the bay answers on the second poll,
     * starting the wash when it is online.
     */
    public static String openBayTrigger(User user, JSONObject bay, String what) throws Exception {
        String id = BackendState.get().newId("BAY");
        transactions.put(id, new JSONObject().put("kind", "bay").put("what", what).put("bayName", bay.optString("name"))
                .put("online", bay.optBoolean("online", true)).put("email", user.email).put("appId", user.appId).put("polls", 0));
        return id;
    }

    /** The transaction of this id, or null. */
    public static JSONObject transaction(String id) {
        return transactions.get(id);
    }

    static void reset() {
        transactions.clear();
    }

    static void register(BackendServer server) {
        server.route("/ws/exacta/gettransactionstatus.php", call -> {
            JSONObject txn = transactions.get(call.param("id"));
            if (txn == null || !txn.getString("kind").equals("preauth")) {
                return error("Unknown transaction");
            }
            int polls = txn.getInt("polls") + 1;
            txn.put("polls", polls);
            if (polls < 2) {
                return new JSONObject().put("error", false).put("transactionComplete", "N");
            }
            User user = BackendState.get().user(txn.getString("appId"), txn.getString("email"));
            double total = txn.getDouble("totalAmount");
            if (!txn.has("chargeAmount")) {
                double balance = user.number("balance");
                double fromBalance = txn.optBoolean("fleet") ? 0 : Math.min(balance, total);
                if (txn.has("charge") && total > fromBalance && !Billing.charge(txn.getString("charge"), money(total - fromBalance))) {
                    return error(Billing.declineMessage());
                }
                user.put("balance", balance - fromBalance);
                txn.put("chargeAmount", total - fromBalance).put("balanceBefore", balance);
            }
            // The balance before this transaction and the balance after it, both as amounts.
            return new JSONObject().put("error", false).put("transactionComplete", "Y")
                    .put("totalAmount", money(total)).put("chargeAmount", money(txn.getDouble("chargeAmount")))
                    .put("accountBalance", money(txn.getDouble("balanceBefore")))
                    .put("accountBalanceUpdated", money(user.number("balance"))).put("couponAmount", money(0));
        });

        server.route("/ws/nayax/gettransactionstatus.php", call -> {
            JSONObject txn = transactions.get(call.param("id"));
            if (txn == null || !txn.getString("kind").equals("nayax")) {
                return error("Unknown transaction");
            }
            int step = Math.min(txn.getInt("polls"), NAYAX_STEPS.length - 1);
            txn.put("polls", txn.getInt("polls") + 1);
            String message = step == 0 ? "Contacting machine " + txn.getString("machineId") + "..." : "";
            return new JSONObject().put("error", false).put("currentStep", NAYAX_STEPS[step]).put("responseMessage", message);
        });

        Route bayStatus = call -> {
            JSONObject txn = transactions.get(call.param("id"));
            if (txn == null || !txn.getString("kind").equals("bay")) {
                return error("Unknown transaction");
            }
            int polls = txn.getInt("polls") + 1;
            txn.put("polls", polls);
            String bayName = txn.getString("bayName");
            if (polls < 2) {
                return new JSONObject().put("error", false).put("transactionComplete", "N")
                        .put("responseMessage", "Contacting " + bayName + "...");
            }
            boolean started = txn.getBoolean("online");
            return new JSONObject().put("error", false).put("transactionComplete", "Y")
                    .put("washActivationSuccess", started ? "Y" : "N")
                    .put("responseMessage", started ? "Your wash has started at " + bayName + ". Please pull forward."
                            : bayName + " did not respond. Please try again or see an attendant.");
        };
        server.route("/ws/exacta/getwashbaytriggertransactionstatus.php", bayStatus);
        server.route("/ws/unitec/gettransactionstatus.php", bayStatus);

        server.route("/lib/barcode/barcode.php", call -> barcode(call.param("text"), call.param("codetype")));
    }

    /** A PNG of the text as a barcode of the given type (code39 unless "qrcode"), drawn by ZXing. */
    static byte[] barcode(String text, String codeType) throws Exception {
        BarcodeFormat format = codeType.toLowerCase().contains("qr") ? BarcodeFormat.QR_CODE
                : codeType.toLowerCase().contains("128") ? BarcodeFormat.CODE_128 : BarcodeFormat.CODE_39;
        boolean square = format == BarcodeFormat.QR_CODE;
        BitMatrix matrix = new MultiFormatWriter().encode(text.isEmpty() ? " " : text, format, square ? 200 : 400, square ? 200 : 100);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        return BackendServer.png(image);
    }

    public static String money(double amount) {
        return String.format(java.util.Locale.US, "%.2f", amount);
    }
}
