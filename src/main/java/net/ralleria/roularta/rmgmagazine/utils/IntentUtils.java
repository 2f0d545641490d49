/*
 * Starts an email chooser for one address, or a browser view of a URL, from any kind of context.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {
    public static void sendEmail(Context context, String address) {
        start(context, Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)), null));
    }

    public static void startBrowserWithURL(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private static void start(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
