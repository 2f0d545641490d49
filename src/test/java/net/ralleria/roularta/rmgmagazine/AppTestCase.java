package net.ralleria.roularta.rmgmagazine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.ralleria.roularta.rmgmagazine.controllers.OAuthController;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.standin.FakeBillingClient;
import net.ralleria.roularta.rmgmagazine.standin.LocalServer;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;

/**
 * Runs each test against a fresh local server and an empty cache folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected LocalServer server;
    protected RMGApplication app;

    @Before
    public void startServer() throws Exception {
        server = new LocalServer(new File("stubs/data"), 0);
        WebserviceConstants.BASE_URL = server.getBaseUrl();
        // Robolectric gives each test its own external storage.
        Constants.CACHE_FOLDER_NAME = Environment.getExternalStorageDirectory() + "/Android/data/net.ralleria.roularta.rmgmagazine/.DB";
        // FileProvider keeps the storage roots it saw first; this test's are new.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The sign-in controller lives as long as the process; each test starts signed out.
        ReflectionHelpers.setStaticField(OAuthController.class, "instance", null);
        Constants.TRIPLET_LOGIN = false;
        app = RMGApplication.getInstance();
        // The Play Store is there, as on a phone.
        app.mBillingClient = new FakeBillingClient(new File("stubs/data/store.json"), app);
    }

    @After
    public void stopServer() {
        waitUntil(() -> DownloadGlobal.poolOfDownloadPublicationTablet.isEmpty() && DownloadGlobal.poolOfDownloadPublicationMagazine.isEmpty());
        if (app.tokenRefreshTimer != null) app.tokenRefreshTimer.cancel();
        server.stop();
    }

    protected HomeActivity startHome() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going on, until the condition holds, for ten seconds at most. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
