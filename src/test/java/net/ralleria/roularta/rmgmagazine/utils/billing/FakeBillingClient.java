package net.ralleria.roularta.rmgmagazine.utils.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A connected store for the tests that need one: it knows the SKU prices and purchases it is given.
 */
public class FakeBillingClient extends BillingClient {
    public final List<SkuDetails> skus = new ArrayList<>();
    public final List<Purchase> purchases = new ArrayList<>();
    public int launchedFlows;

    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

    public void addSku(String sku, String price) throws Exception {
        skus.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"" + price + "\"}"));
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : skus) {
            if (params.getSkusList().contains(details.getSku())) found.add(details);
        }
        listener.onSkuDetailsResponse(OK, found);
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(OK, purchases);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        launchedFlows++;
        return OK;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return OK;
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String type) {
        return null;
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
    }

    @Override
    public void endConnection() {
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
    }

    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
    }
}
