/*
 * Base class for the app's activities, tying each one to the application singleton. On creation it
 * registers itself as the application's base context, locks phones to portrait and records the
 * current connectivity. Resuming reapplies the portrait lock. Its context is wrapped by
 * LocaleManager before anything else runs. purchase starts an asynchronous SKU lookup on the
 * shared billing client and launches the billing flow from its callback.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.utils.LocaleManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class BaseActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RMGApplication.getInstance().setBaseActivityContext(this);
        if (Utils.isPhone(this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Connectivity is sampled once per onCreate and is not refreshed later by this class.
        RMGApplication.getInstance().setDeviceConnected(isDeviceConnected());
    }

    private boolean isDeviceConnected()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which this method reports
        // as disconnected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onResume()
    {
        if (Utils.isPhone(this))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    public boolean purchase(String sku, boolean isSubscription)
    {
        // A null or empty SKU returns false without contacting the billing client.
        if (sku == null || sku.equals(""))
            return false;

        List<String> skuList = new ArrayList<String> ();
        skuList.add(sku);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        RMGApplication.getInstance().mBillingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) ->
                {
                    // A null list ends the callback silently, so the caller gets no signal for
                    // that case.
                    if (skuDetailsList == null)
                    {
                        return;
                    }

                    // An empty result launches nothing; otherwise only the first SKU detail is
                    // used for the flow.
                    if(skuDetailsList.size() > 0)
                    {
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
                        RMGApplication.getInstance().mBillingClient.launchBillingFlow(this, billingFlowParams);
                    }
                });

        // True only means the query was issued; whether a purchase happens is decided later in the
        // callback.
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied to the context before it is attached, so resources resolve in the
        // chosen locale.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }
}
