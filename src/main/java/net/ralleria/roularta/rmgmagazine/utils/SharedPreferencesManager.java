/*
 * Wraps one private SharedPreferences file, rmg_preferences, behind typed getters and setters for
 * settings, the login triplet, user info, reader bookmarks, what's-new history and tracking
 * queues. Writes use apply, so the new value is visible at once and reaches disk in the
 * background. Lists are stored as JSON array text under a single key and read back through
 * getJsonArray. User info is copied in both directions between this file and the UserInfo object
 * held by RMGApplication.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.WhatsNewMessage;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;

/**
 * Every setting and every small piece of state the app keeps between starts.
 */
public class SharedPreferencesManager {
    private static final String PREFERENCES = "rmg_preferences";

    private static SharedPreferences preferences(Context context) {
        // Going through the application context means every caller, whether activity or service,
        // gets the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        // A missing string key reads as the empty string, never null, for every field that uses
        // this helper.
        return preferences(context).getString(key, "");
    }

    private static void setString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    /* Settings */

    public static boolean isFirstStartup(Context context) {
        // True until setFirstStartup has run once; nothing here sets it back to true.
        return preferences(context).getBoolean("firstStartup", true);
    }

    public static void setFirstStartup(Context context) {
        preferences(context).edit().putBoolean("firstStartup", false).apply();
    }

    public static int getMagazineDeletePreference(Context context) {
        // Reads as 0 until a choice has been saved.
        return preferences(context).getInt("magazineDeletePreference", 0);
    }

    public static void setMagazineDeletePreference(Context context, int position) {
        preferences(context).edit().putInt("magazineDeletePreference", position).apply();
    }

    public static boolean shouldShowDeleteWarning(Context context) {
        // Defaults to false, so no delete warning is shown until it is switched on.
        return preferences(context).getBoolean("showDeleteWarning", false);
    }

    public static void setShouldShowDeleteWarning(Context context, boolean show) {
        preferences(context).edit().putBoolean("showDeleteWarning", show).apply();
    }

    public static int getMagazinePreference(Context context) {
        // Stored as the Reader code (0 magazine, 1 tablet, 2 no preference) and read as 2, NOPREF,
        // until the user chooses.
        return preferences(context).getInt("magazinePreference", Reader.NOPREF.getReaderPrefCode());
    }

    public static void setMagazinePreference(Context context, Reader reader) {
        // The int code is stored, not the enum name, so changing the codes in Reader would misread
        // values already saved.
        preferences(context).edit().putInt("magazinePreference", reader.getReaderPrefCode()).apply();
    }

    public static boolean getNotificationsPreference(Context context) {
        // Notifications count as enabled until they are turned off.
        return preferences(context).getBoolean("notifications", true);
    }

    public static void setNotificationsPreference(Context context, boolean enabled) {
        preferences(context).edit().putBoolean("notifications", enabled).apply();
    }

    public static boolean getAllowPersonalizedContent(Context context) {
        // Personalised content, like personalised ads below, counts as allowed until the user
        // turns it off.
        return preferences(context).getBoolean("personalizedContent", true);
    }

    public static void setAllowPersonalizedContent(Context context, boolean allow) {
        preferences(context).edit().putBoolean("personalizedContent", allow).apply();
    }

    public static boolean getAllowPersonalizedAds(Context context) {
        return preferences(context).getBoolean("personalizedAds", true);
    }

    public static void setAllowPersonalizedAds(Context context, boolean allow) {
        preferences(context).edit().putBoolean("personalizedAds", allow).apply();
    }

    /* Triplet login */

    public static String getSubscriptionNumber(Context context) {
        // The three triplet fields are kept under separate keys and read as empty strings until
        // they are set.
        return getString(context, "subscriptionNumber");
    }

    public static void setSubscriptionNumber(Context context, String value) {
        setString(context, "subscriptionNumber", value);
    }

    public static String getZipCode(Context context) {
        return getString(context, "zipCode");
    }

    public static void setZipCode(Context context, String value) {
        setString(context, "zipCode", value);
    }

    public static String getHouseNumber(Context context) {
        return getString(context, "houseNumber");
    }

    public static void setHouseNumber(Context context, String value) {
        setString(context, "houseNumber", value);
    }

    /* User info */

    public static void saveUserInfo(Context context) {
        // Takes the current userInfo held by RMGApplication; all fields go through one editor, so
        // they are applied together.
        RMGApplication.UserInfo userInfo = RMGApplication.getInstance().userInfo;
        preferences(context).edit()
                .putString("userInfo", userInfo.userInfo)
                .putString("accessToken", userInfo.accessToken)
                .putString("refreshToken", userInfo.refreshToken)
                .putString("licenseStatus", userInfo.licenseStatus)
                .putString("name", userInfo.name)
                .putString("email", userInfo.email)
                .putBoolean("accessGranted", userInfo.accessGranted)
                .putString("errorCode", userInfo.errorCode)
                .putLong("dateOfFetching", userInfo.dateOfFetching == null ? 0 : userInfo.dateOfFetching.getTime())
                .apply();
    }

    /**
     * Overwrites every field of the shared userInfo object, with nulls when nothing was saved.
     */
    public static void loadUserInfo(Context context) {
        SharedPreferences preferences = preferences(context);
        RMGApplication.UserInfo userInfo = RMGApplication.getInstance().userInfo;
        // Missing keys give null for most fields, the empty string for licenseStatus and false for
        // accessGranted.
        userInfo.userInfo = preferences.getString("userInfo", null);
        userInfo.accessToken = preferences.getString("accessToken", null);
        userInfo.refreshToken = preferences.getString("refreshToken", null);
        userInfo.licenseStatus = preferences.getString("licenseStatus", "");
        userInfo.name = preferences.getString("name", null);
        userInfo.email = preferences.getString("email", null);
        userInfo.accessGranted = preferences.getBoolean("accessGranted", false);
        userInfo.errorCode = preferences.getString("errorCode", null);
        long dateOfFetching = preferences.getLong("dateOfFetching", 0);
        // 0 is the marker for no date, so a timestamp of exactly 0 reads back as null.
        userInfo.dateOfFetching = dateOfFetching == 0 ? null : new Date(dateOfFetching);
    }

    /* Bookmarks, kept per publication key by the readers */

    public static boolean isTwixlBookmark(Context context, String publicationKey) {
        // Only the key's presence counts; the value is not read here. The key is twixlBookmark_
        // followed by the publication key.
        return preferences(context).contains("twixlBookmark_" + publicationKey);
    }

    public static void deleteTwixlBookmark(Context context, String publicationKey) {
        // Removing a key that is not there has no effect.
        preferences(context).edit().remove("twixlBookmark_" + publicationKey).apply();
    }

    public static boolean isMagazineBookmark(Context context, String publicationKey) {
        // Magazine bookmarks use their own prefix, so the same publication can hold both kinds
        // independently.
        return preferences(context).contains("magazineBookmark_" + publicationKey);
    }

    public static void deleteMagazineBookmark(Context context, String publicationKey) {
        preferences(context).edit().remove("magazineBookmark_" + publicationKey).apply();
    }

    /* What's new */

    public static List<WhatsNewMessage> getShowedWhatsNewMessages(Context context) {
        List<WhatsNewMessage> messages = new ArrayList<>();
        // A stored value that is not valid JSON reads as an empty history.
        JSONArray array = getJsonArray(context, "showedWhatsNewMessages");
        for (int i = 0; i < array.length(); i++) {
            messages.add(WhatsNewMessage.fromJson(array.optJSONObject(i)));
        }
        return messages;
    }

    public static void addShowedWhatsNewMessages(Context context, WhatsNewMessage message) {
        try {
            // Appends to the stored array and rewrites it, so adding the same message twice stores
            // it twice. If toJson throws, nothing is written.
            setString(context, "showedWhatsNewMessages", getJsonArray(context, "showedWhatsNewMessages").put(message.toJson()).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* Tracking */

    public static String getSelligentProfile(Context context) {
        // Reads as the empty string when no profile is stored.
        return getString(context, "selligentProfile");
    }

    public static String getSelligentProfileId(Context context) {
        return getString(context, "selligentProfileId");
    }

    /** Selligent events that wait to be sent, each the JSON text of one event. */
    public static List<String> getSelligentEvents(Context context) {
        // Returns a new list on each call; changes to it stay local until setSelligentEvents
        // stores them.
        return getStrings(context, "selligentEvents");
    }

    public static void setSelligentEvents(Context context, List<String> events) {
        // JSONArray stores each event as a JSON string, so the event's own JSON text is escaped
        // here and read back unchanged by getStrings.
        setString(context, "selligentEvents", new JSONArray(events).toString());
    }

    public static List<String> getDataWarehouseUrls(Context context) {
        // Stored in the same way as the Selligent events, under its own key.
        return getStrings(context, "dataWarehouseUrls");
    }

    public static void setDataWarehouseUrls(Context context, List<String> urls) {
        // Replaces the whole stored list; an empty list is stored as [].
        setString(context, "dataWarehouseUrls", new JSONArray(urls).toString());
    }

    private static List<String> getStrings(Context context, String key) {
        List<String> strings = new ArrayList<>();
        JSONArray array = getJsonArray(context, key);
        for (int i = 0; i < array.length(); i++) {
            // optString returns a non-string element as its text, for example a number becomes its
            // digits.
            strings.add(array.optString(i));
        }
        return strings;
    }

    private static JSONArray getJsonArray(Context context, String key) {
        try {
            // The [] default makes a missing key an empty array. A stored value that fails to
            // parse also gives an empty array, and the next add or set then writes over it.
            return new JSONArray(preferences(context).getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
