package com.jalbevel.Swiftwater.utilities;

/**
 * An item in AppManager's shopping cart. No screen of this build adds one.
 */
public class ShoppingCartItem {
}
