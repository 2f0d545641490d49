/*
 * Sends analytics events and user properties to Firebase Analytics through one lazily created
 * instance bound to the application context. Each event method builds a fresh Bundle of
 * "dl_"-prefixed parameters, adds a timestamp taken at call time and logs it under a fixed or
 * given event name. setUserProperties sets fixed app and context properties and the consent flags,
 * and adds the user id only when user info is loaded. trackDelayedRead and cancelDelayedRead share
 * a main-thread Handler: the first posts ArticleRead logging for later, and the second drops
 * everything still pending on that handler.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.HotSpot;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class FirebaseController {

    /**
     * Created on the first getInstance call and never reset, so the same instance is kept for the
     * life of the process.
     */
    private static FirebaseController mInstance;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Bound to the main looper, so delayed reads run on the UI thread whichever thread schedules
     * them.
     */
    private Handler mHandler;
    /**
     * Holds only the most recently scheduled read runnable.
     */
    private Runnable mDelayedRunnable;

    public static FirebaseController getInstance() {
        if (mInstance == null) {
            // The application context is passed in, so the singleton keeps no reference to an
            // activity.
            mInstance = new FirebaseController(RMGApplication.getAppContext());
        }

        return mInstance;
    }

    private FirebaseController(final Context context) {
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Missing user info is loaded from preferences first, so the user id property at the end can
     * be set from stored data.
     */
    public void setUserProperties(Context context) {

        if (RMGApplication.getInstance().userInfo.userInfo == null) {
            SharedPreferencesManager.loadUserInfo(context);
        }

        // dl_app_id joins a fixed prefix with "smartphone" or "tablet", depending on
        // Utils.isPhone.
        mFirebaseAnalytics.setUserProperty("dl_app_id", "datanewsfr" + (Utils.isPhone(context) ? "smartphone" : "tablet"));
        mFirebaseAnalytics.setUserProperty("dl_app_language", "fr");
        mFirebaseAnalytics.setUserProperty("dl_app_type", "native");
        mFirebaseAnalytics.setUserProperty("dl_app_version", "4.2.0");
        mFirebaseAnalytics.setUserProperty("dl_app_framework", "Android Studio");
        mFirebaseAnalytics.setUserProperty("dl_app_framework_version", "4.1.8");


        mFirebaseAnalytics.setUserProperty("dl_ctx_source", "digitaal rmg");
        mFirebaseAnalytics.setUserProperty("dl_ctx_device", Utils.isPhone(context) ? "mobile" : "tablet");
        // The device id is the platform's ANDROID_ID, read from the secure settings.
        mFirebaseAnalytics.setUserProperty("dl_ctx_device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        mFirebaseAnalytics.setUserProperty("dl_ctx_btproduct", "app-datanews-fr");
        mFirebaseAnalytics.setUserProperty("dl_ctx_contentzone", "print");
        mFirebaseAnalytics.setUserProperty("dl_ctx_environment", "");
        mFirebaseAnalytics.setUserProperty("dl_ctx_os", "android");
        mFirebaseAnalytics.setUserProperty("dl_ctx_os_version", String.valueOf(Build.VERSION.SDK_INT));
        mFirebaseAnalytics.setUserProperty("dl_ctx_owner", "RMG");

        // Consent flags are sent as "1" or "0". They are read from preferences at each call, so
        // they reflect only what is stored when this method runs.
        mFirebaseAnalytics.setUserProperty("dl_ctl_gdpr_content", SharedPreferencesManager.getAllowPersonalizedContent(context) ? "1" : "0");
        mFirebaseAnalytics.setUserProperty("dl_ctl_gdpr_ads", SharedPreferencesManager.getAllowPersonalizedAds(context) ? "1" : "0");

        // The id is set only if user info exists after the load attempt; otherwise this call does
        // not touch that property.
        if (RMGApplication.getInstance().userInfo.userInfo != null) {
            mFirebaseAnalytics.setUserProperty("dl_usr_rmg_id", Utils.Tracking.getCustomIdentifier(context));
        }

    }

    /**
     * Logs the given event name with article metadata, passing the authors and IPTC lists in as
     * given and adding fixed behaviour values.
     */
    public void articleAction(String event, ArrayList<String> authors, ArrayList<Bundle> iptcs, String editionKey, String nr, String editionDate, String articleKey, String articleTitle, String format) {
        Bundle params = new Bundle();
        params.putStringArrayList("dl_art_authors", authors);
        params.putParcelableArrayList("dl_art_iptc", iptcs);
        params.putString("dl_art_print_magazine", RMGApplication.getInstance().getGroupCode());
        params.putString("dl_art_print_edition", editionKey);
        // The publication label is the first four characters of editionDate, a dash and nr. An
        // editionDate starting "YYYY" with nr "12" gives "YYYY-12"; an editionDate of three or
        // fewer characters gives "-12".
        params.putString("dl_art_publication", ((editionDate.length() > 3) ? editionDate.substring(0, 4) : "") + "-" + nr);
        params.putString("dl_art_publicationdate", editionDate);
        params.putString("dl_art_rmg_print_id", articleKey);
        params.putString("dl_art_title", articleTitle);

        params.putString("dl_rea_format", format);

        params.putString("dl_art_brand", "");
        params.putString("dl_art_subbrand", "");

        params.putString("dl_bat_behaviouraction", "click");
        params.putString("dl_bat_behaviourcontent", "online articles");

        params.putString("dl_bat_cidprefix", "of");
        params.putString("dl_bat_interestmain", "");
        params.putString("dl_bat_interestdetail", "");

        // The timestamp is formatted at call time in the device's default time zone; the English
        // locale keeps the digits ASCII.
        params.putString("dl_ctx_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));

        mFirebaseAnalytics.logEvent(event, params);
    }

    /**
     * Logs "PdfView" for a single page, building the publication label the same way as
     * articleAction.
     */
    public void pdfView(int pageNr, String editionKey, String nr, String editionDate, String format) {
        Bundle params = new Bundle();
        params.putInt("dl_art_print_magazine_page", pageNr);
        params.putString("dl_art_print_magazine", RMGApplication.getInstance().getGroupCode());
        params.putString("dl_art_print_edition", editionKey);
        params.putString("dl_art_publication", ((editionDate.length() > 3) ? editionDate.substring(0, 4) : "") + "-" + nr);
        params.putString("dl_art_publicationdate", editionDate);

        params.putString("dl_rea_format", format);

        params.putString("dl_bat_behaviouraction", "click");
        params.putString("dl_bat_behaviourcontent", "online articles");

        params.putString("dl_bat_cidprefix", "of");

        params.putString("dl_ctx_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));

        mFirebaseAnalytics.logEvent("PdfView", params);
    }

    // Logs an ArticleRead event for every hotspot once the delay has passed
    public void trackDelayedRead(int timeInSeconds, final ArrayList<String> authors, final ArrayList<Bundle> iptcs, final String editionKey, final String nr, final String editionDate, final ArrayList<HotSpot> hotSpots, final String articleFormat) {
        // Only the latest runnable is kept. Calling again before it fires leaves the earlier one
        // posted; cancelDelayedRead removes every one still posted.
        mDelayedRunnable = new Runnable() {
            @Override
            public void run() {
                for (HotSpot hotSpot : hotSpots) {
                    articleAction("ArticleRead", authors, iptcs, editionKey, nr, editionDate, hotSpot.getTarget(), hotSpot.getTitle(), articleFormat);
                }
            }
        };
        // The delay is converted from seconds to milliseconds, so 30 gives 30000. When it fires,
        // one ArticleRead is logged per hotspot, using the hotspot's target as the article key and
        // its title as the article title.
        mHandler.postDelayed(mDelayedRunnable, timeInSeconds * 1000);
    }

    public void cancelDelayedRead() {
        // Passing null clears every callback and message on this handler, not just
        // mDelayedRunnable. The handler is private and only trackDelayedRead posts to it, so only
        // pending reads are dropped.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Takes the edition key, number and magazine name from the Publication; lp and universeId are
     * passed through unchanged.
     */
    public void editionOpen(Publication publication, String editionDate, String format, String lp, String universeId) {
        Bundle params = new Bundle();
        params.putString("dl_art_print_magazine", RMGApplication.getInstance().getGroupCode());
        params.putString("dl_art_print_edition", publication.getPublicationKey());
        params.putString("dl_art_publication", ((editionDate.length() > 3) ? editionDate.substring(0, 4) : "") + "-" + publication.getNr());
        params.putString("dl_art_publicationdate", editionDate);

        params.putString("dl_art_brand", "");
        params.putString("dl_art_subbrand", "");

        params.putString("dl_art_format", format);

        params.putString("dl_ctx_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));

        params.putString("dl_art_print_editionname", publication.getMagazineName());
        params.putString("dl_art_print_lp", lp);
        params.putString("dl_art_print_universeid", universeId);

        mFirebaseAnalytics.logEvent("EditionOpen", params);
    }

    /**
     * Mirrors editionOpen under "dl_dwl_" keys, without the edition name, lp or universe id.
     */
    public void editionDownload(Publication publication, String editionDate, String format) {
        Bundle params = new Bundle();
        params.putString("dl_dwl_print_magazine", RMGApplication.getInstance().getGroupCode());
        params.putString("dl_dwl_print_edition", publication.getPublicationKey());
        params.putString("dl_dwl_publication", ((editionDate.length() > 3) ? editionDate.substring(0, 4) : "") + "-" + publication.getNr());
        params.putString("dl_dwl_publicationdate", editionDate);

        params.putString("dl_dwl_brand", "");
        params.putString("dl_dwl_subbrand", "");

        params.putString("dl_dwl_format", format);

        params.putString("dl_ctx_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));

        mFirebaseAnalytics.logEvent("EditionDownload", params);
    }

    /**
     * Logs a "Sharing" event with the channel and action type as given.
     */
    public void shareAction(String channel, String type) {
        Bundle params = new Bundle();
        params.putString("dl_sha_channel", channel);
        params.putString("dl_sha_action", type);

        params.putString("dl_ctx_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));

        mFirebaseAnalytics.logEvent("Sharing", params);
    }

    /**
     * The price is sent both as the unit price and as the total value, with a fixed count of "1"
     * and a zero discount, so each call records exactly one item.
     */
    public void productSell(String productName, String price, String kind) {
        Bundle params = new Bundle();
        params.putString("dl_buy_productname", productName);
        params.putString("dl_buy_price", price);
        params.putString("dl_buy_count", "1");
        params.putString("dl_buy_value", price);
        params.putString("dl_buy_discountvalue", "0");

        params.putString("dl_buy_vendor", "google");
        params.putString("dl_pro_type", "digitaal");
        params.putString("dl_pro_kind", kind);
        params.putString("dl_pro_variant", "nieuw");

        params.putString("dl_ctx_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));

        mFirebaseAnalytics.logEvent("ProductSell", params);
    }

    /**
     * Logs a minimal "Click" event carrying only the action, the label and the timestamp.
     */
    public void registerClick(String action, String label) {
        Bundle params = new Bundle();
        params.putString("dl_cli_action", action);
        params.putString("dl_cli_label", label);

        params.putString("dl_ctx_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));

        mFirebaseAnalytics.logEvent("Click", params);
    }

}
