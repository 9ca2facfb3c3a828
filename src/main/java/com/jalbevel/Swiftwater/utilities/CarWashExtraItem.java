/*
 * Immutable holder for one wash extra, with every value kept as the text it was given. Prices, tax
 * settings and colours are neither parsed nor checked here, so each reader has to interpret them.
 */
package com.jalbevel.Swiftwater.utilities;

/**
 * One extra added to a wash program, as AppManager serializes it under KEY_SELECTED_PROGRAM_EXTRAS.
 */
public class CarWashExtraItem {

    private final String extraId;
    private final String extraName;
    private final String extraDescription;
    /**
     * Kept as text exactly as supplied; no number format is enforced.
     */
    private final String price;
    private final String textColor;
    private final String gradientTopColor;
    private final String gradientBottomColor;
    /**
     * downgrade and applySalesTax are flags stored as strings; this class gives them no meaning.
     */
    private final String downgrade;
    private final String applySalesTax;
    private final String salesTaxAmount;

    /**
     * Ten strings taken by position, so swapping two arguments compiles without error and silently
     * mixes up fields.
     */
    public CarWashExtraItem(String extraId, String extraName, String extraDescription, String price, String textColor, String gradientTopColor, String gradientBottomColor, String downgrade, String applySalesTax, String salesTaxAmount) {
        this.extraId=extraId;
        this.extraName=extraName;
        this.extraDescription=extraDescription;
        this.price=price;
        this.textColor=textColor;
        this.gradientTopColor=gradientTopColor;
        this.gradientBottomColor=gradientBottomColor;
        this.downgrade=downgrade;
        this.applySalesTax=applySalesTax;
        this.salesTaxAmount=salesTaxAmount;
    }

    public String getExtraId() {
        return extraId;
    }

    public String getExtraName() {
        return extraName;
    }

    public String getExtraDescription() {
        return extraDescription;
    }

    public String getPrice() {
        return price;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getGradientTopColor() {
        return gradientTopColor;
    }

    public String getGradientBottomColor() {
        return gradientBottomColor;
    }

    public String getDowngrade() {
        return downgrade;
    }

    public String getApplySalesTax() {
        return applySalesTax;
    }

    public String getSalesTaxAmount() {
        return salesTaxAmount;
    }
}
