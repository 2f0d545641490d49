/*
 * Checks the app's tracking. Firebase user properties are set at start from the kept user info and
 * the ad consent. Two queues keep calls that failed while the server was down: the events read by
 * getSelligentEvents and the URLs read by getDataWarehouseUrls. Each queue is emptied by a later
 * start once a new server on the same port answers.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Collections;

import net.ralleria.roularta.rmgmagazine.AppTestCase;
import net.ralleria.roularta.rmgmagazine.standin.LocalServer;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

public class TrackingTest extends AppTestCase {

    @Test
    public void startingSetsTheUserPropertiesWithTheLoggedInUsersId() {
        // The user info is kept as a JSON string; its sub becomes dl_usr_rmg_id. Saving it lets
        // the start read it back from the preferences.
        app.userInfo.userInfo = "{\"sub\":\"rmg-user-1\",\"accessGranted\":true}";
        SharedPreferencesManager.saveUserInfo(app);
        SharedPreferencesManager.setAllowPersonalizedAds(app, false);
        startHome();
        java.util.Map<String, String> properties = FirebaseAnalytics.getInstance(app).getUserProperties();
        assertEquals("rmg-user-1", properties.get("dl_usr_rmg_id"));
        assertEquals("datanewsfrsmartphone", properties.get("dl_app_id"));
        // Personalized ads that are turned off show as the string 0.
        assertEquals("0", properties.get("dl_ctl_gdpr_ads"));
    }

    @Test
    public void waitingSelligentEventsReachTheServerOnce() throws Exception {
        // An article opened from a push, while offline for Selligent.
        server.stop();
        // Starting on a push's article extras records one event, which stays queued while the
        // server is down.
        Robolectric.buildActivity(HomeActivity.class, new Intent().putExtra("key", "article").putExtra("value", "AB12345678")).setup();
        assertEquals(1, SharedPreferencesManager.getSelligentEvents(app).size());
        // The new server takes the old port because the app still points at the base URL set in
        // startServer.
        server = new LocalServer(new File("stubs/data"), port());
        startHome();
        waitUntil(() -> SharedPreferencesManager.getSelligentEvents(app).isEmpty());
        startHome();
        // A condition that always holds skips the loop and only idles the main looper once. This
        // lets the second start send anything it would before the requests are counted.
        waitUntil(() -> true);
        assertEquals(1, server.getSelligentRequests().size());
        JSONArray events = new JSONArray(server.getSelligentRequests().get(0));
        // The third tag value names the push article: AB12345678 gives the suffix 12345678,
        // without its two-letter prefix.
        assertEquals("datanewsfr_push_article_12345678", events.getJSONObject(0).getJSONArray("tagValues").getJSONObject(2).getString("value"));
    }

    private int port() {
        // Keeps only the digits between the last colon and the trailing slash, so a base URL
        // ending in :8080/ gives 8080.
        return Integer.parseInt(server.getBaseUrl().replaceAll(".*:(\\d+)/", "$1"));
    }

    @Test
    public void aFailedDataWarehouseUrlIsKeptAndSentAtTheNextStart() throws Exception {
        String url = server.getBaseUrl() + "warehouse/hit?event=open";
        int port = port();
        server.stop();
        // With the server down the call fails, and the wait checks that the kept list holds
        // exactly this one URL.
        RoulartaDataWarehouse.getInstance(app).callUrl(app, url);
        waitUntil(() -> SharedPreferencesManager.getDataWarehouseUrls(app).equals(Collections.singletonList(url)));

        // Same port as before, so the kept URL reaches the new server.
        server = new LocalServer(new File("stubs/data"), port);
        startHome();
        waitUntil(() -> SharedPreferencesManager.getDataWarehouseUrls(app).isEmpty());
        assertTrue(server.getWarehouseCalls().contains("/warehouse/hit?event=open"));
    }
}
