// Stand-in for the Play Store, which can't be had here: a connected client of the real Play
// Billing library that sells what a catalogue file lists (stubs/data/store.json, each SKU and its
// price text as the store gives them) and owns nothing. A purchase flow ends with no purchase;
// only a test's own call adds to its purchases.
package net.ralleria.roularta.rmgmagazine.standin;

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
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FakeBillingClient extends BillingClient {
    private final List<SkuDetails> skus = new ArrayList<>();
    public final List<Purchase> purchases = new ArrayList<>();
    public int launchedFlows;
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private static final BillingResult OK = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();

    /** Sells the catalogue's SKUs, each given in the store's SKU-details form, and tells the listener how a purchase flow ends. */
    public FakeBillingClient(File catalogue, PurchasesUpdatedListener listener) throws IOException, JSONException {
        purchasesUpdatedListener = listener;
        JSONArray items = new JSONArray(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < items.length(); i++) skus.add(new SkuDetails(items.getJSONObject(i).toString()));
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
        // The buyer leaves the flow without paying.
        purchasesUpdatedListener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null);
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
