/*
 * Turns user actions into analytics calls. Each track method maps to one FirebaseController
 * registerClick or productSell with fixed category and label strings, and article pushes are also
 * queued as Selligent events. The single instance is created when the class loads, so getInstance
 * does not return null.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.ralleria.roularta.rmgmagazine.tracking.functioncalls.SelligentEvents;

/**
 * The app's events, each handed to FirebaseController.
 */
public class GlobalTracker {
    private static final GlobalTracker instance = new GlobalTracker();

    public static GlobalTracker getInstance() {
        return instance;
    }

    private static FirebaseController firebase() {
        return FirebaseController.getInstance();
    }

    public void trackOpenScreen(String screen) {
        firebase().registerClick("screen", screen);
    }

    public void trackLaunchAppOffline() {
        firebase().registerClick("launch", "offline");
    }

    public void trackHelpPressed() {
        firebase().registerClick("header", "help");
    }

    public void trackFAQ() {
        firebase().registerClick("settings", "faq");
    }

    public void trackSelectRegioKWPressed() {
        firebase().registerClick("settings", "regio");
    }

    public void trackDeletePublicationPressed() {
        firebase().registerClick("kiosk", "delete");
    }

    public void trackAlreadySubscribedPressed() {
        firebase().registerClick("home", "already subscribed");
    }

    public void trackBuySubscriptionPressed() {
        firebase().registerClick("home", "subscribe");
    }

    public void trackBuyItem(String publicationKey, Double price, boolean isSubscription) {
        // The price is turned into text with String.valueOf, so 4.99 becomes "4.99" and a null
        // Double becomes "null". The kind is "abonnement" for a subscription and "magazine"
        // otherwise.
        firebase().productSell(publicationKey, String.valueOf(price), isSubscription ? "abonnement" : "magazine");
    }

    public void trackBuySingleEditionPressed(String publicationKey, String price, String kind) {
        firebase().productSell(publicationKey, price, kind);
    }

    /** An article opened from a push; Selligent hears of it with the next bulk send. */
    public void trackArticlePushMessage(Context context, String articleId, String message) {
        firebase().registerClick("push article", articleId);
        // The date comes from the device clock in the default time zone. Locale.ENGLISH keeps the
        // digits ASCII whatever the user's language.
        SelligentEvents.queue(context, new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(new Date()),
                "datanewsfr", "push", articleId, "article");
    }

    public void trackOpinionPushMessage(Context context, String opinionId, String message) {
        firebase().registerClick("push opinion", opinionId);
    }
}
