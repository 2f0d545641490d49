/*
 * Creates the process-wide application object, publishes it through a static field, and at start
 * sets up the Picasso singleton and a Play Billing client that reports purchases back to this
 * object. Screens reach the shared state through getInstance: the signed-in user, kiosk and
 * reading flags, the extra-content list and two Observable channels for download progress and
 * bookmark changes. getInstance and getAppContext only give a usable object after onCreate has
 * run, because onCreate is where the static field is set. Purchase results go from billing to
 * onPurchasesUpdated and on to whichever PurchaseListener a screen has set.
 */
package net.ralleria.roularta.rmgmagazine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Timer;

import net.ralleria.roularta.rmgmagazine.models.ExtraContent;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.billing.PurchaseListener;

/**
 * Holds the state the screens share: billing, the user, the kiosk flags and the observables that
 * carry download progress and bookmark changes.
 */
public class RMGApplication extends Application implements Configuration.Provider, PurchasesUpdatedListener {

    /**
     * Set in onCreate and null before it, so getInstance returns null and getAppContext throws a
     * NullPointerException if either is called earlier.
     */
    private static RMGApplication instance;

    public static Publication currentTwixlPublication;

    /**
     * Built and connected in onCreate, with this object as its PurchasesUpdatedListener.
     */
    public BillingClient mBillingClient;
    /**
     * Set by the screen that starts a purchase; while it is null, onPurchasesUpdated has no one to
     * tell and drops the result.
     */
    public PurchaseListener purchaseListener;

    public final UserInfo userInfo = new UserInfo();
    /**
     * Starts as an empty string rather than null, so callers can test it with isEmpty without a
     * null check.
     */
    public String loginError = "";

    public boolean kioskPublicationDatesShowed = false;
    public boolean inExtraEditions = false;
    public boolean emptyExtraPublication = false;
    public PublicationDate showedPublicationDate;
    public int currentViewPagerPage = 0;
    public boolean LOCK_FUNCTIONALITIES = false;
    public boolean readingMagazine = false;
    public boolean homeActivityInForeground = false;
    public boolean homeActivityNeedsReload = false;
    public boolean hasDisplayedLaunchAd = false;
    public boolean deletingPublication = false;
    public boolean inReadDialog = false;

    /**
     * Final, so the same map serves every caller for the life of the process; its keys are strings
     * and its values any object.
     */
    public final HashMap<String, Object> observerMessages = new HashMap<>();
    public Timer tokenRefreshTimer;

    /**
     * Final, so every observer registers on this one instance for the life of the process.
     */
    private final PublicationItemStatusObservable publicationItemStatusObservable = new PublicationItemStatusObservable();
    private final BookmarkObservable bookmarkObservable = new BookmarkObservable();
    private boolean deviceConnected;
    private ArrayList<ExtraContent> extraContent = new ArrayList<>();
    private HomeActivity homeActivity;
    private Activity baseActivityContext;
    private String currentlyShowedUrl;

    public static RMGApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before billing starts, so code reached from the billing callbacks can already use
        // getInstance.
        instance = this;
        try {
            // If a singleton is already in place, setSingletonInstance throws
            // IllegalStateException; the catch below swallows it and the existing instance stays
            // in use.
            Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        } catch (IllegalStateException alreadySet) {
            // Picasso keeps one instance per process.
        }
        // The billing library requires enablePendingPurchases before build; setListener(this)
        // sends every purchase result to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /** Billing's answer to a purchase flow: a completed purchase is told to the purchase listener (the buy button tracked it). */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // Only an OK response with a non-null list counts. Canceled or failed flows, and an OK
        // with no list, leave the listener uncalled. Only the fact of a purchase is passed on, not
        // the Purchase objects.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            if (purchaseListener != null) {
                purchaseListener.onItemPurchased();
            }
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // The app runs in one process, named after its package.
        return new Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }

    public String getGroupCode() {
        return "DB";
    }

    /**
     * Written by ConnectionBroadcastReceiver on each connectivity broadcast; false until the first
     * one arrives.
     */
    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
    }

    public ArrayList<ExtraContent> getExtraContent() {
        return extraContent;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes the caller makes to
     * that list show here too.
     */
    public void setExtraContent(ArrayList<ExtraContent> extraContent) {
        this.extraContent = extraContent;
    }

    public HomeActivity getHomeActivity() {
        return homeActivity;
    }

    public void setHomeActivity(HomeActivity homeActivity) {
        this.homeActivity = homeActivity;
    }

    public void setBaseActivityContext(Activity activity) {
        baseActivityContext = activity;
    }

    /** The URL of the web dialog that shows now, or null; kept so a restarted screen reopens it. */
    public String getCurrentlyShowedUrl(Context context) {
        return currentlyShowedUrl;
    }

    public void setCurrentlyShowedUrl(String url) {
        currentlyShowedUrl = url;
    }

    public PublicationItemStatusObservable getPublicationItemStatusObservable() {
        return publicationItemStatusObservable;
    }

    public BookmarkObservable getBookmarkObservable() {
        return bookmarkObservable;
    }

    /** Download and delete progress, one StatusPublication per message. */
    public static class PublicationItemStatusObservable extends Observable {
        /**
         * Observable.setChanged is protected, and this method exposes it. A sender must call it
         * before notifyObservers, which tells no observer unless the changed flag is set.
         */
        public void setToChanged() {
            setChanged();
        }

        /**
         * One progress message for one publication key; lastMessage marks the message that ends a
         * run.
         */
        public static class StatusPublication {
            public String publicationKey;
            public boolean isTabletlayout;
            public int percentage;
            public String message;
            public boolean lastMessage;

            public StatusPublication(String publicationKey, boolean isTabletlayout, int percentage, String message, boolean lastMessage) {
                this.publicationKey = publicationKey;
                this.isTabletlayout = isTabletlayout;
                this.percentage = percentage;
                this.message = message;
                this.lastMessage = lastMessage;
            }
        }
    }

    /** Carries the key of a publication whose bookmarks changed. */
    public static class BookmarkObservable extends Observable {
        /**
         * As in PublicationItemStatusObservable, call this before notifyObservers, or observers
         * are not told.
         */
        public void setToChanged() {
            setChanged();
        }
    }

    /** The signed-in user, as the user-info service and the ID token describe it. */
    public static class UserInfo {
        /** The user-info service's answer as it was last kept; null until something was saved. */
        public String userInfo;
        public String accessToken;
        public String refreshToken;
        public String licenseStatus = "";
        public String name;
        public String email;
        public boolean accessGranted;
        public String errorCode;
        public Date dateOfFetching;

        /**
         * Resets every field to its starting value, with licenseStatus back to the empty string
         * and not null, then calls SharedPreferencesManager.saveUserInfo with the cleared state.
         */
        public void clear(Context context) {
            userInfo = null;
            accessToken = null;
            refreshToken = null;
            licenseStatus = "";
            name = null;
            email = null;
            accessGranted = false;
            errorCode = null;
            dateOfFetching = null;
            SharedPreferencesManager.saveUserInfo(context);
        }
    }
}
