// Stand-in for the machines the backend commands (see README): card pre-authorisations at the
// pay station, wash bays started through their pay station and Nayax vending machines, answered
// plainly from the stand-in's state.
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
    private static final Map<String, Runnable> bayStarts = new HashMap<>();

    private Machines() {
    }

    /**
     * A card pre-authorisation of this amount for the account's wash: the pay station completes it
     * on the second poll, and the account's balance pays what it can of it.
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
     * A wash bay told to start through its pay station ("exacta" or "unitec"): the first poll finds
     * it starting, the second reports the wash started, or not when the bay is offline. A bay that
     * starts runs onStarted once.
     */
    public static String openBayTrigger(String posType, String bayName, boolean online, Runnable onStarted) throws Exception {
        String id = BackendState.get().newId("BAY");
        transactions.put(id, new JSONObject().put("kind", "baytrigger").put("posType", posType).put("bayName", bayName)
                .put("online", online).put("polls", 0));
        bayStarts.put(id, onStarted);
        return id;
    }

    /** The transaction of this id, or null. */
    public static JSONObject transaction(String id) {
        return transactions.get(id);
    }

    static void reset() {
        transactions.clear();
        bayStarts.clear();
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
                double fromBalance = Math.min(balance, total);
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

        server.route("/ws/exacta/getwashbaytriggertransactionstatus.php", call -> bayTriggerStatus("exacta", call.param("id")));
        server.route("/ws/unitec/gettransactionstatus.php", call -> bayTriggerStatus("unitec", call.param("id")));

        server.route("/lib/barcode/barcode.php", call -> barcode(call.param("text"), call.param("codetype")));
    }

    private static JSONObject bayTriggerStatus(String posType, String id) throws Exception {
        JSONObject txn = transactions.get(id);
        if (txn == null || !txn.getString("kind").equals("baytrigger") || !txn.getString("posType").equals(posType)) {
            return error("Unknown transaction");
        }
        int polls = txn.getInt("polls") + 1;
        txn.put("polls", polls);
        String bay = txn.getString("bayName");
        if (polls < 2) {
            return new JSONObject().put("error", false).put("transactionComplete", "N").put("responseMessage", "Starting " + bay + "...");
        }
        if (!txn.getBoolean("online")) {
            return new JSONObject().put("error", false).put("transactionComplete", "Y").put("washActivationSuccess", "N")
                    .put("responseMessage", bay + " did not respond. Your purchase has not been used; please try again.");
        }
        Runnable started = bayStarts.remove(id);
        if (started != null) {
            started.run();
        }
        return new JSONObject().put("error", false).put("transactionComplete", "Y").put("washActivationSuccess", "Y")
                .put("responseMessage", "Your wash has started in " + bay + ". Please pull forward.");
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
