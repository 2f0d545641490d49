/*
 * Fetches the app's data from paths under BASE_URL. The public getters call get, which runs
 * request on the shared executor and waits up to 30 seconds. getJsonArray and getJsonObject then
 * parse the body, and model factories build the results. getCovers additionally groups
 * publications by date. The triplet login instead posts a form on the executor without waiting,
 * and hands the answer to the listener through the main looper.
 */
package net.ralleria.roularta.rmgmagazine.webservices;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.listener.LoginListener;
import net.ralleria.roularta.rmgmagazine.models.AppBlok;
import net.ralleria.roularta.rmgmagazine.models.ExtraContent;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.models.WhatsNewObject;

/**
 * The app's webservices. Each call runs on a worker thread and waits for its answer, so callers on
 * the main thread may use it as they would a plain method. An unreachable server gives empty lists
 * and null for everything else.
 */
public class WebservicesController {
    /**
     * The cached pool creates threads as needed and reuses idle ones; GET requests and the triplet
     * login share it.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /** The publications grouped by date, newest date first. */
    public static ArrayList<PublicationDate> getCovers(Context context) {
        // The insertion-ordered map groups publications by their date string. The first
        // publication seen for a date sets that date's price.
        LinkedHashMap<String, PublicationDate> dates = new LinkedHashMap<>();
        for (Publication publication : getPublications("covers")) {
            String date = publication.getPublicationDate();
            if (!dates.containsKey(date)) {
                PublicationDate publicationDate = new PublicationDate(date, new ArrayList<>());
                publicationDate.setPrice(publication.getPrice());
                dates.put(date, publicationDate);
            }
            dates.get(date).getPublicationList().add(publication);
        }
        ArrayList<PublicationDate> covers = new ArrayList<>(dates.values());
        // The second item is compared with the first, so later dates come first; this replaces the
        // map's arrival order.
        covers.sort((first, second) -> second.getDate().compareTo(first.getDate()));
        return covers;
    }

    public static ArrayList<Publication> getEsingles() {
        return getPublications("esingles");
    }

    public static AppBlok getVersioningBlock(Context context) {
        JSONObject json = getJsonObject("versioning");
        return json == null ? null : AppBlok.fromJson(json);
    }

    public static ArrayList<ExtraContent> getExtraTabs(Context context) {
        ArrayList<ExtraContent> extraTabs = new ArrayList<>();
        JSONArray array = getJsonArray("extratabs");
        // optJSONObject gives null for an entry that is not an object, and that null is passed to
        // the factory as is.
        for (int i = 0; i < array.length(); i++) {
            extraTabs.add(ExtraContent.fromJson(array.optJSONObject(i)));
        }
        return extraTabs;
    }

    /** The launch advertisement's HTML, or null when there is none. */
    public static String getSplashAdvertisement(Context context) {
        String html = get("splash", null);
        // An empty body is treated the same as no answer.
        return html == null || html.isEmpty() ? null : html;
    }

    public static WhatsNewObject getWhatsNewInfo() {
        JSONObject json = getJsonObject("whatsnew");
        return json == null ? null : WhatsNewObject.fromJson(json);
    }

    /** The user-info service's answer for the current access token, which is also kept; empty when there is none. */
    public static String getUserInfo() {
        // With a null token no Authorization header is sent. The answer is kept only when one
        // arrives, so a failed call leaves the previous user info in place.
        String userInfo = get("userinfo", RMGApplication.getInstance().userInfo.accessToken);
        if (userInfo != null) RMGApplication.getInstance().userInfo.userInfo = userInfo;
        return userInfo != null ? userInfo : "";
    }

    /** Asks the server whether the triplet gives access; the answer reaches the listener later, on the main thread. */
    public static void getTripletLogin(final LoginListener listener, String subscriptionNumber, String zipCode, String houseNumber) {
        // The form is percent-encoded as subscriptionNumber=…&zipCode=…&houseNumber=….
        final String form = new Uri.Builder().appendQueryParameter("subscriptionNumber", subscriptionNumber)
                .appendQueryParameter("zipCode", zipCode).appendQueryParameter("houseNumber", houseNumber)
                .build().getEncodedQuery();
        // The task runs directly on the executor, not through get, so the caller never blocks on
        // it.
        executor.execute(() -> {
            boolean hasAccess = false;
            String error = "";
            try {
                // A failed request or an unparsable answer leaves hasAccess false and the error
                // empty.
                JSONObject answer = new JSONObject(request("login/triplet", null, form));
                hasAccess = answer.optBoolean("hasAccess");
                error = answer.optString("error", "");
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            // The error is stored before the callback is posted, so the listener can read it; a
            // successful answer without an error clears it to "".
            RMGApplication.getInstance().loginError = error;
            final boolean access = hasAccess;
            new Handler(Looper.getMainLooper()).post(() -> listener.onLoginPerformed(access));
        });
    }

    private static ArrayList<Publication> getPublications(String path) {
        ArrayList<Publication> publications = new ArrayList<>();
        JSONArray array = getJsonArray(path);
        for (int i = 0; i < array.length(); i++) {
            publications.add(Publication.fromJson(array.optJSONObject(i)));
        }
        return publications;
    }

    private static JSONArray getJsonArray(String path) {
        try {
            String body = get(path, null);
            // Both an unreachable server and a malformed body give an empty array, so callers can
            // loop without a null check.
            return body == null ? new JSONArray() : new JSONArray(body);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static JSONObject getJsonObject(String path) {
        try {
            String body = get(path, null);
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    /** A GET on a worker thread; null when the server can't be reached or refuses. */
    private static String get(final String path, final String accessToken) {
        try {
            // A timeout, an interruption, or an IOException raised inside request, including a
            // non-2xx status, all give null.
            return executor.submit(() -> request(path, accessToken, null)).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    private static String request(String path, String accessToken, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(WebserviceConstants.BASE_URL + path).openConnection();
        // The connect limit is 10 seconds and the read limit 20 seconds, which together match the
        // 30-second wait in get.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        if (accessToken != null) connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        if (form != null) {
            // Enabling output makes HttpURLConnection send a POST; without a form the request
            // stays a GET.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            // Integer division by 100 keeps only 200–299; for example, 404 gives 4 and throws.
            if (connection.getResponseCode() / 100 != 2) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop stops when read returns -1 at the end of the stream, and the collected
                // bytes are decoded as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                return body.toString("UTF-8");
            }
        } finally {
            // The connection is released even when the status check throws.
            connection.disconnect();
        }
    }
}
