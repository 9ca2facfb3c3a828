package com.jalbevel.Swiftwater.utilities;

import android.graphics.Color;

/**
 * Build-time settings of this app variant.
 */
public class Constants {

    /**
     * The card processors a variant can be built for.
     */
    public enum PaymentProcessor {
        STRIPE,
        REALEX,
        MONERIS
    }

    /**
     * The processor this variant takes cards with. The member club screens pay through Stripe.
     */
    public static final PaymentProcessor PAYMENT_PROCESSOR=PaymentProcessor.STRIPE;

    /**
     * Colour of the finished part of the loading meter.
     */
    public static final int LOADING_PROGRESS_COLOR=Color.rgb(0,122,204);

    public static final int COLOR_WHITE=Color.rgb(255,255,255);
}
