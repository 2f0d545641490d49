/*
 * Looks up store prices for issues through the application's shared Google Play BillingClient, and
 * lists the in-app SKUs already bought, handing each result to a listener interface. Each price
 * method first checks that the client is present and connected and that the input is not empty. It
 * then derives one SKU per input item, runs an asynchronous in-app SKU details query, and turns
 * the returned SkuDetails into model objects for its listener. When a check fails, the listener
 * gets null at once on the calling thread. Otherwise it is called later, from the billing
 * callback.
 */
package net.ralleria.roularta.rmgmagazine.utils.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.activities.BaseActivity;

public class BillingInfo {

    /**
     * fetches the price and date key of the payable covers
     *
     * @param arrayList  arraylist of {@link PublicationDate} objects
     */
    public static void getPayableCovers(
            final BaseActivity activity, ArrayList<PublicationDate> arrayList, final PayableCoversListener payableCoversListener) {
        // The list is created before the guard so that the callback lambda can capture it; it is
        // filled only once the query answers.
        final ArrayList<PublicationDate> payableCovers = new ArrayList<>();
        if (activity == null || RMGApplication.getInstance().mBillingClient == null || RMGApplication.getInstance().mBillingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED || arrayList.size() == 0){
            payableCoversListener.onPayableCoversLoaded(null);
            return;
        }
        List<String> skuList = new ArrayList<> ();
        for (PublicationDate date : arrayList){
            // The SKU for a date is the key of its first publication, lowercased.
            skuList.add(date.getPublicationList().get(0).getPublicationKey().toLowerCase());
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        RMGApplication.getInstance().mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (skuDetailsList == null) {
                return;
            }

            // The output holds one entry per returned SkuDetails, in that list's order, so input
            // dates the store does not return are absent.
            for (SkuDetails mySkuDetails : skuDetailsList) {
                String sku = mySkuDetails.getSku();
                String price = mySkuDetails.getPrice();

                PublicationDate pd = new PublicationDate("", new ArrayList<>());
                // A trailing or a leading euro sign is cut off. Then commas become dots and plain
                // and no-break spaces are removed: "2,99 €" with a no-break space gives "2.99",
                // and "€ 3,49" gives "3.49". A price with no euro sign at either end only gets the
                // replacements.
                if (price.length() > 0 && price.charAt(price.length() - 1) == '€') {
                    pd.setPrice(price.substring(0, price.length() - 1).replace(",", ".").replace(" ", "").replace("\u00a0", ""));
                } else if(price.length() > 0 && price.charAt(0) == '€'){
                    pd.setPrice(price.substring(1, price.length()).replace(",", ".").replace(" ", "").replace("\u00a0", ""));
                }
                else {pd.setPrice(price.replace(",", ".").replace(" ", "").replace("\u00a0", ""));}

                // The uppercased SKU becomes the date key of the result entry.
                pd.setPublicationDateKey(sku.toUpperCase());
                payableCovers.add(pd);

            }
            payableCoversListener.onPayableCoversLoaded(payableCovers);
        });
    }

    public static void getPayableExtraCovers(
            final BaseActivity activity, ArrayList<Publication> arrayList, final PayableExtraCoversListener payableExtraCoversListener) {
        final ArrayList<Publication> payableExtraCovers = new ArrayList<>();
        if (activity == null || RMGApplication.getInstance().mBillingClient == null || RMGApplication.getInstance().mBillingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED || arrayList.size() == 0){
            payableExtraCoversListener.onPayableExtraCoversLoaded(null);
            return;
        }
        List<String> skuList = new ArrayList<> ();
        for (Publication publication : arrayList){
            // The SKU is the lowercased group code, then "specials", then the publication date;
            // for example, group code "KN" and date d give "knspecials" followed by d.
            skuList.add(RMGApplication.getInstance().getGroupCode().toLowerCase() + "specials" + publication.getPublicationDate());
        }
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        RMGApplication.getInstance().mBillingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
            if (skuDetailsList == null) {
                return;
            }

            for (SkuDetails mySkuDetails : skuDetailsList) {
                String sku = mySkuDetails.getSku();
                String price = mySkuDetails.getPrice();

                // Price and SKU are passed exactly as the store returns them; unlike
                // getPayableCovers, the price is not normalised.
                Publication payableExtraCover = new Publication(price, sku);
                payableExtraCovers.add(payableExtraCover);
            }
            payableExtraCoversListener.onPayableExtraCoversLoaded(payableExtraCovers);
        });
    }


    public static void getPurchases(final PurchasedItemsListener listener){
        // The SKUs of every purchase are flattened into one list; a purchase may carry several
        // SKUs, and repeats are kept.
        RMGApplication.getInstance().mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
            ArrayList<String> skus = new ArrayList<>();
            for(Purchase purchase : list){
                skus.addAll(purchase.getSkus());
            }
            listener.onPurchasedItemsLoaded(skus);
        });

    }
}
