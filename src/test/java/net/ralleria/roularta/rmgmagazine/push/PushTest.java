/*
 * Delivers pushes through NotificationServiceExtension, as the push library would, and checks what
 * the app does with them. A visible push opens HomeActivity with its key, value and message as
 * extras. A silent push downloads the PDF layouts of two publications of one date in the
 * background, and repeats this over several pushes.
 */
package net.ralleria.roularta.rmgmagazine.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import net.ralleria.roularta.rmgmagazine.AppTestCase;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;

public class PushTest extends AppTestCase {

    @Test
    public void aPushOpensTheHomeScreenOnItsArticleOrUrl() throws Exception {
        // The payload holds both a url and an article, and the extras carry the article.
        NotificationServiceExtension.deliver(app, new PushMessage("Nouvel article", "{\"url\":\"u\",\"article\":\"AB12345678\"}", false));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("article", opened.getStringExtra("key"));
        assertEquals("AB12345678", opened.getStringExtra("value"));
        assertEquals("Nouvel article", opened.getStringExtra("message"));

        // Without a key it opens the app as it is.
        NotificationServiceExtension.deliver(app, new PushMessage("Bonjour", "{}", false));
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("key"));
    }

    @Test
    public void aSilentPushDownloadsTheNewestDateInTheBackground() throws Exception {
        // Gives the reader a kept subscriber number before any push arrives.
        SharedPreferencesManager.setSubscriptionNumber(app, "123456");
        // The host's part: the device's network is connected and validated.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // WorkManager's pool threads are used again from the third push on (from the fifth with more cores).
        for (int push = 0; push < 5; push++) {
            // Each round first deletes both publications' folders, so every push has to download
            // and join the PDFs again.
            for (String key : new String[]{"DBMAG20261210", "DBPLUS20261210"}) Utils.deleteRecursive(Utils.Publication.getPublicationFolder(key));
            NotificationServiceExtension.deliver(app, new PushMessage(null, null, true));
            // A round is done when both merged PDFs exist and neither key is still in the download
            // pool, so the next round never starts while a download holds a folder.
            waitUntil(() -> Utils.Publication.magazineVersionIsPresent("DBMAG20261210") && Utils.Publication.magazineVersionIsPresent("DBPLUS20261210")
                    && !DownloadGlobal.isInPool("DBPLUS20261210") && !DownloadGlobal.isInPool("DBMAG20261210"));
        }
        // The silent push fetched the PDF layout of this key, but not its tablet layout.
        assertFalse(Utils.Publication.tabletVersionIsPresent("DBMAG20261210"));
    }
}
