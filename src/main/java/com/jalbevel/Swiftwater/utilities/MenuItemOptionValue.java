/*
 * Immutable holder for one chosen option value. categoryId, itemId, optionId and valueId together
 * locate it, and title and price are kept as display text without parsing.
 */
package com.jalbevel.Swiftwater.utilities;

/**
 * One chosen option value of a menu item, as AppManager serializes it.
 */
public class MenuItemOptionValue {

    private final String categoryId;
    private final String itemId;
    private final String optionId;
    private final String valueId;
    private final String title;
    private final String price;

    /**
     * Six strings taken by position; swapping two ids compiles without error.
     */
    public MenuItemOptionValue(String categoryId, String itemId, String optionId, String valueId, String title, String price) {
        this.categoryId=categoryId;
        this.itemId=itemId;
        this.optionId=optionId;
        this.valueId=valueId;
        this.title=title;
        this.price=price;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getOptionId() {
        return optionId;
    }

    public String getValueId() {
        return valueId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
