/*
 * Routes opened push notifications and reacts to silent ones. When a push is opened, its custom
 * data JSON is scanned for an article, opinion or url entry. If one is found, HomeActivity is
 * started with that key, the value and the message text; otherwise Pushwoosh's default handling
 * runs. When a push arrives and it is silent, a DownloadBackgroundWorker that needs a connected
 * network is enqueued before the default receive handling continues.
 */
package net.ralleria.roularta.rmgmagazine.push;

import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushwooshNotificationServiceExtension extends NotificationServiceExtension {

    @Override
    protected void startActivityForPushMessage(PushMessage message) {

        // custom code to start required activity
        String customData = message.getCustomData();

        // key and value stay null unless a matching entry is found, and a null here selects the
        // default path below.
        String key = null;
        String value = null;

        if (customData != null) {
            JSONObject json_data = null;
            try {
                json_data = new JSONObject(customData);
                // Keys are tried in a fixed order and only the first match is used, so custom data
                // holding both "opinion" and "url" yields key "opinion".
                if (json_data.has("article")) {
                    key = "article";
                    value = json_data.getString("article");
                } else if(json_data.has("opinion")) {
                    key = "opinion";
                    value = json_data.getString("opinion");
                } else if(json_data.has("url")) {
                    key = "url";
                    value = json_data.getString("url");
                }

            } catch (JSONException e) {
                // Malformed JSON is only logged; it leaves value null, so the default handling
                // runs.
                e.printStackTrace();
            }
        }

        //Open Application
        if (getApplicationContext() != null && key != null && value != null) {
            //Reason push was opened
            Intent launchIntent = new Intent(getApplicationContext(), HomeActivity.class);
            // SINGLE_TOP lets a HomeActivity already at the top receive this intent instead of
            // starting a new instance; NEW_TASK is needed to start it from the application context.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // These extras carry the routing key and value, the push text and a refresh flag for
            // HomeActivity to read.
            launchIntent.putExtra("key", key);
            launchIntent.putExtra("value", value);
            launchIntent.putExtra("message", message.getMessage());
            launchIntent.putExtra("refresh", true);
            getApplicationContext().startActivity(launchIntent);
        } else {
            //Reason to show the message
            super.startActivityForPushMessage(message);
        }

    }

    @Override
    protected boolean onMessageReceived(PushMessage message) {
        // Silent pushes schedule a background download once a network is available
        if (message.isSilent()) {
            // The CONNECTED constraint defers the worker until some network is available.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            // A new one-time request is built for each silent push and enqueued without a unique
            // name, so repeated pushes give repeated runs.
            OneTimeWorkRequest mywork = new OneTimeWorkRequest.Builder(DownloadBackgroundWorker.class)
                    .setConstraints(constraints)
                    .build();
            WorkManager.getInstance(getApplicationContext()).enqueue(mywork);
        }
        // The superclass result is returned unchanged for silent and visible pushes alike.
        return super.onMessageReceived(message);
    }

}
