package standin.backend;

/** Test code alone turns the billing stand-in to paid. */
public final class TestBilling {
    private TestBilling() {
    }

    public static void setPaid(boolean paid) {
        Billing.set(paid);
    }
}
