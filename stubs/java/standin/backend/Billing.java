// Stand-in for the card charging service (see README): it decides whether a charge is paid.
package standin.backend;

/**
 * The one billing switch of the stand-in backend. No card is really charged: a charge is paid only
 * when this switch says so, and it says unpaid (card declined) unless code among the tests sets it.
 */
public final class Billing {
    private static boolean paid = false;

    private Billing() {
    }

    /** Whether a charge of this amount goes through. */
    public static synchronized boolean charge(String what, String amount) {
        System.out.println("[billing] charge " + what + " " + amount + " -> " + (paid ? "paid" : "declined"));
        return paid;
    }

    /** The message a declined charge answers with. */
    public static String declineMessage() {
        return "Your card was declined.";
    }

    static synchronized void set(boolean value) {
        paid = value;
    }
}
