// Stand-in for the Pushwoosh SDK's notification extension. As the SDK does, deliver() creates the
// extension that the app names in its manifest meta-data (com.pushwoosh.notification_service_extension),
// hands it the message, and opens it as a tap would when the extension did not handle it.
package com.pushwoosh.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class NotificationServiceExtension {
    private Context applicationContext;

    public static void deliver(Context context, PushMessage message) throws Exception {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        String name = info.metaData.getString("com.pushwoosh.notification_service_extension");
        NotificationServiceExtension extension = (NotificationServiceExtension) Class.forName(name).getConstructor().newInstance();
        extension.applicationContext = context.getApplicationContext();
        if (!extension.onMessageReceived(message) && !message.isSilent()) {
            extension.startActivityForPushMessage(message);
        }
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    protected boolean onMessageReceived(PushMessage message) {
        return false;
    }

    /** Opens the app's launcher activity. */
    protected void startActivityForPushMessage(PushMessage message) {
        Intent launch = applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName());
        if (launch != null) {
            applicationContext.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
