/*
 * Fires each tracking URL on its own background thread, then updates the retry list kept through
 * SharedPreferencesManager according to the outcome.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

/**
 * Calls the data warehouse's tracking URLs. A URL that fails is kept and tried again at the next
 * start; one that succeeds is dropped.
 */
public class RoulartaDataWarehouse {
    private static RoulartaDataWarehouse instance;

    public static RoulartaDataWarehouse getInstance(Context context) {
        if (instance == null) {
            instance = new RoulartaDataWarehouse();
        }
        return instance;
    }

    public void callUrl(Context context, final String url) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            boolean success;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Any 2xx status counts as success, for example 204 / 100 is 2. A 3xx or error
                // status, or an IOException, counts as failure.
                success = connection.getResponseCode() / 100 == 2;
                connection.disconnect();
            } catch (IOException e) {
                success = false;
            }
            // Locking on the class stops two calls that finish together from both reading the list
            // and overwriting each other's change. The first stored copy of the URL is removed
            // and, on failure, appended again at the end.
            synchronized (RoulartaDataWarehouse.class) {
                List<String> urls = SharedPreferencesManager.getDataWarehouseUrls(appContext);
                urls.remove(url);
                if (!success) urls.add(url);
                SharedPreferencesManager.setDataWarehouseUrls(appContext, urls);
            }
        }).start();
    }
}
