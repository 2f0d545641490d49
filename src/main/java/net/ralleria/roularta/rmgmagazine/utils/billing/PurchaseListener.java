/*
 * Argument-free callback interface with a single notification method.
 */
package net.ralleria.roularta.rmgmagazine.utils.billing;

public interface PurchaseListener {
    void onItemPurchased();
}
