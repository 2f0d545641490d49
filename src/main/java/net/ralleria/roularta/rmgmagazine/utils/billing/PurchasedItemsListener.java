/*
 * Receives the flat list of purchased in-app SKUs from BillingInfo.getPurchases.
 */
package net.ralleria.roularta.rmgmagazine.utils.billing;

import java.util.ArrayList;

public interface PurchasedItemsListener {
    void onPurchasedItemsLoaded(ArrayList<String> purchasedItems);
}
