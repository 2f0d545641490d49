/*
 * Builds the JSON payload for a tracking call. setupTagsArray produces three tag/value objects:
 * the issue date, an app version string and a screen behaviour string. setupJson wraps that array
 * together with the optional identifiers read from shared preferences and the tracking utilities,
 * and returns it serialized. Callers build the tag array first and then pass it into setupJson. No
 * state is kept between calls.
 */
package net.ralleria.roularta.rmgmagazine.tracking.functioncalls;

import android.content.Context;
import android.os.Build;

import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GoogleTagSelligentTracker {

    JSONArray setupTagsArray(Context context, String dateOfIssue, String magazineName, String screenCode, String appArticleId, String pageScreenName) {
        JSONArray array = new JSONArray();
        JSONObject lpTag = new JSONObject();
        JSONObject versionTag = new JSONObject();
        JSONObject appBehaviourTag = new JSONObject();

        try {
            lpTag.put("tag", "LP");
            lpTag.put("value", dateOfIssue);

            versionTag.put("tag", "APPVERSION");
            // On a phone running Android release 13 this yields
            // "datanewsfrsmartphone_4.2.0_Android_13"; a tablet gives "datanewsfrtablet_..."
            // instead.
            versionTag.put("value", "datanewsfr" + (Utils.isPhone(context) ? "smartphone" : "tablet") + "_" + "4.2.0" + "_Android_" + Build.VERSION.RELEASE);

            appBehaviourTag.put("tag", "APPBEHAVIOUR");
            // Keeps only the last eight characters of appArticleId, so "ART-000012345678"
            // contributes "12345678". The id must be non-null and at least eight characters long,
            // or substring throws an unchecked exception that this catch does not handle.
            appBehaviourTag.put("value", magazineName + "_" + screenCode + "_" + pageScreenName + "_" + appArticleId.substring(appArticleId.length() - 8));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The objects are appended even if a put threw JSONException, so the array keeps the order
        // LP, APPVERSION, APPBEHAVIOUR, though an entry may then be missing keys.
        array.put(lpTag);
        array.put(versionTag);
        array.put(appBehaviourTag);

        return array;
    }

    String setupJson(Context context, String universeId, JSONArray tagValues) {
        JSONObject object = new JSONObject();

        try {
            // Null or empty identifiers are left out rather than written as blank keys; the same
            // rule applies to the three lookups below.
            if (universeId != null && !universeId.equals(""))
                object.put("universeId", universeId);
            String profile = SharedPreferencesManager.getSelligentProfile(context);
            if (profile != null && !profile.equals(""))
                object.put("profile", profile);
            String profileId = SharedPreferencesManager.getSelligentProfileId(context);
            if (profileId != null && !profileId.equals(""))
                object.put("profileId", profileId);
            String customIdentifier = Utils.Tracking.getCustomIdentifier(context);
            if (customIdentifier != null && !customIdentifier.equals(""))
                object.put("customIdentifier", customIdentifier);
            // tagValues is the one key written regardless of the identifiers.
            object.put("tagValues", tagValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }
// return value
/*
{
    "universeId": "universe id",
    "profile": "aUserProfile",
    "profileId": "profile id",
    "customIdentifier": "anonymous user id",
    "tagValues": [
        {
            "tag": "string",
            "value": "string"
        }
    ]
}

 */
}
