/*
 * Posts every queued Selligent event, read through SharedPreferencesManager, as one JSON array on
 * a background thread. The events are removed through SelligentEvents.forget only when the server
 * answers with a 2xx status.
 */
package net.ralleria.roularta.rmgmagazine.tracking;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.tracking.functioncalls.SelligentEvents;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

/**
 * Sends the Selligent events that wait, in one request, and forgets them once they are accepted.
 */
public class SelligentTracker {

    public void sendBulkRequest(final Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(() -> {
            List<String> events = SharedPreferencesManager.getSelligentEvents(appContext);
            // An empty queue sends no request at all.
            if (events.isEmpty()) return;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(WebserviceConstants.BASE_URL + "selligent/events").openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    // Each stored event is used as ready-made JSON text; the events are joined
                    // with commas inside brackets, so two events a and b become [a,b].
                    out.write(("[" + String.join(",", events) + "]").getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() / 100 == 2) {
                    // Passes the list that was sent, not a fresh read of the queue.
                    SelligentEvents.forget(appContext, events);
                }
                connection.disconnect();
            } catch (IOException e) {
                // On a network failure forget is not reached, so the events stay queued for a
                // later call.
                e.printStackTrace();
            }
        }).start();
    }
}
