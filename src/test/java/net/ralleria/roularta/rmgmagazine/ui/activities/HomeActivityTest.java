/*
 * Checks HomeActivity's start and pages against the local server, on a phone screen and on a
 * tablet screen. It covers the pager's three pages, the kiosk covers, the drawer and extra-content
 * tabs, the network, update, what's-new and delete-warning dialogs, the splash ad, deep links and
 * push keys, the help overlay, and what leaving the screen stops. Each test first sets preferences
 * or server answers, then starts the activity through startHome or Robolectric directly. It reads
 * the outcome from views, dialogs, preferences or getCurrentlyShowedUrl, which gives the page the
 * web dialog shows.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.ralleria.roularta.rmgmagazine.AppTestCase;
import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.SettingsDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.WebViewDialog;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class HomeActivityTest extends AppTestCase {
    /**
     * A landscape screen whose shortest side is at least 800dp, which selects the tablet
     * resources.
     */
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    @Test
    @Config(qualifiers = TABLET)
    public void startsOnTabletWithItsPagesAndTheServersCovers() {
        // A kept subscriber number gives the reader access before the start.
        SharedPreferencesManager.setSubscriptionNumber(app, "123456");
        HomeActivity activity = startHome();
        assertEquals(3, activity.fragmentPagerAdapter.getCount());
        assertEquals("Kiosque", ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).getText());
        GridView grid = activity.findViewById(R.id.kiosk_gridView);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("20261210", ((PublicationDate) grid.getAdapter().getItem(0)).getDate());
        // First start: delete after three months, with the warning still to come.
        RecyclerView moreInfo = activity.findViewById(R.id.more_info_list);
        // The first item of the more-info list opens the about page in the web dialog.
        moreInfo.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(server.getBaseUrl() + "pages/about.html", app.getCurrentlyShowedUrl(app));
        assertEquals(3, SharedPreferencesManager.getMagazineDeletePreference(app));
        assertTrue(SharedPreferencesManager.shouldShowDeleteWarning(app));
        // The start clears the first-start flag, so these defaults are set only once.
        assertFalse(SharedPreferencesManager.isFirstStartup(app));
    }

    @Test
    public void startsOnPhoneWithItsDrawerAndExtraContentItems() {
        HomeActivity activity = startHome();
        assertEquals(3, activity.fragmentPagerAdapter.getCount());
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // The drawer's menu grows once the extra content comes in, so the test waits for its eight
        // items instead of counting at once.
        waitUntil(() -> navigation.getMenu().size() == 8);
        assertEquals("kanaalz", navigation.getMenu().getItem(5).getTitle());

        // Selecting share opens the system chooser and logs a Sharing event, read as the last
        // event Firebase recorded.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_share));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        assertEquals("Sharing", events.get(events.size() - 1).first);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void extraContentBecomesTabsThatOpenTheirPage() {
        HomeActivity activity = startHome();
        LinearLayout extraTabs = activity.findViewById(R.id.extra_tabs);
        // The tab with status 0 is left out and the others follow their priority.
        assertEquals(2, extraTabs.getChildCount());
        assertEquals("Podcasts", ((TextView) extraTabs.getChildAt(0)).getText());
        // The second tab, after Podcasts, opens the kanaalz page.
        extraTabs.getChildAt(1).performClick();
        assertEquals(server.getBaseUrl() + "pages/kanaalz.html", app.getCurrentlyShowedUrl(app));
    }

    @Test
    public void offlineStartShowsTheNetworkDialogAndTheKiosk() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, the servers can't be reached either.
        server.stop();
        HomeActivity activity = startHome();
        assertEquals(app.getString(R.string.no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Offline, the pager opens on its second page, the kiosk.
        assertEquals(1, activity.viewPager.getCurrentItem());
    }

    @Test
    public void leavingTheHomeScreenStopsItsCleanupLoopAndItsRefreshTimer() {
        Constants.TRIPLET_LOGIN = true;
        SharedPreferencesManager.setSubscriptionNumber(app, "123456");
        SharedPreferencesManager.setZipCode(app, "1000");
        SharedPreferencesManager.setHouseNumber(app, "12");
        // Built without startHome's idle, so the refresh timer that a kept triplet starts is
        // checked before any queued work runs.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        assertNotNull(app.tokenRefreshTimer);
        // Taking the activity down cancels the timer and clears the field.
        controller.pause().stop().destroy();
        assertNull(app.tokenRefreshTimer);
        app.getPublicationItemStatusObservable().addObserver((observable, status) -> { });
        // Six seconds of main-looper time pass with the activity gone. The count staying at one
        // shows that no cleanup pass added or removed observers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, app.getPublicationItemStatusObservable().countObservers());
    }

    @Test
    public void updateDialogShowsOnlyForAHigherMinimumVersion() {
        startHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The server now answers with a higher minimum version, so the second start shows its
        // message, while the first start showed no dialog.
        server.setResponse("versioning", "{\"minimumVersion\":\"4.10.0\",\"updateMessage\":\"Mettez à jour\",\"storeLink\":\"x\",\"showCancel\":false}");
        startHome();
        assertEquals("Mettez à jour", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void whatsNewShowsOnce() {
        startHome();
        assertEquals(server.getBaseUrl() + "pages/whatsnew.html", app.getCurrentlyShowedUrl(app));
        // Dismissing the what's-new dialog and resetting the dialog record lets the second start
        // prove that no dialog is shown again.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        startHome();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theWebDialogThatWasOpenComesBackAfterARestart() {
        // restartActivity recreates the activity while the what's-new web dialog is open. The next
        // start shows that dialog again on the same page.
        startHome().restartActivity();
        ShadowDialog.reset();
        startHome();
        assertTrue(ShadowDialog.getLatestDialog() instanceof WebViewDialog);
        assertEquals(server.getBaseUrl() + "pages/whatsnew.html", app.getCurrentlyShowedUrl(app));
    }

    @Test
    public void splashAdvertisementShowsBeforeWhatsNew() {
        // A splash answer with content makes the splash web view visible before anything else, so
        // no web dialog page is open yet.
        server.setResponse("splash", "<html><body>Publicité</body></html>");
        HomeActivity activity = startHome();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_adds_webview).getVisibility());
        assertNull(app.getCurrentlyShowedUrl(app));
    }

    @Test
    public void oldDownloadsAreDeletedAfterTheOneTimeWarning() {
        // A saved date of 20200101 with one publication whose end-of-join marker exists, the
        // marker DownloadMagazineLayout leaves after joining the PDFs. The date is well past the
        // three-month default.
        Publication old = new Publication();
        old.setPublicationKey("DBMAG20200101");
        ArrayList<Publication> publications = new ArrayList<>();
        publications.add(old);
        SavePublicationDate.savePublicationDateAsJson(new PublicationDate("20200101", publications), app);
        File marker = new File(Utils.Publication.getPublicationFolder("DBMAG20200101"), "MAGAZINE_LAYOUT/.end_fusion.txt");
        Utils.createEmptyFile(marker);

        startHome();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.delete_warning_text), shadowOf(warning).getMessage());
        // Accepting the warning deletes the marker's folder and the saved date. The wait also
        // checks deletingPublication, so the saved list is read only after the deletion ends.
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !marker.exists() && !app.deletingPublication);
        assertTrue(SavePublicationDate.readFromJson().isEmpty());
        assertFalse(SharedPreferencesManager.shouldShowDeleteWarning(app));
    }

    @Test
    public void deepLinksOpenTheirPage() {
        // Each deep-link host picks a destination: kiosk opens page 1, meervanons page 2, esingles
        // the extra editions and instellingen the settings dialog.
        assertEquals(1, startWith("datanewsfr://kiosk").viewPager.getCurrentItem());
        assertEquals(2, startWith("datanewsfr://meervanons").viewPager.getCurrentItem());
        startWith("datanewsfr://esingles");
        assertTrue(app.inExtraEditions);
        startWith("datanewsfr://instellingen");
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsDialog);
    }

    /**
     * Starts a fresh HomeActivity on a VIEW intent for the link, then runs the main looper once so
     * the link's page or dialog is open.
     */
    private HomeActivity startWith(String link) {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        waitUntil(() -> true);
        return activity;
    }

    @Test
    public void pushKeysOpenTheirPage() {
        HomeActivity activity = startHome();
        // Each row holds a push key, its value and the expected page path. A url value opens as
        // given, and kanaalz needs no value.
        String[][] pushes = {{"article", "AB12345678", "pages/article.html?id=AB12345678"},
                {"opinion", "OP1", "pages/opinion.html?id=OP1"}, {"url", server.getBaseUrl() + "pages/faq.html", "pages/faq.html"},
                {"kanaalz", "", "pages/kanaalz.html"}};
        for (String[] push : pushes) {
            // The extras are handed to the running activity, as when a push arrives while the app
            // is open.
            activity.onNewIntent(new Intent().putExtra("key", push[0]).putExtra("value", push[1]));
            assertEquals(server.getBaseUrl() + push[2], app.getCurrentlyShowedUrl(app));
        }
    }

    @Test
    @Config(qualifiers = TABLET)
    public void helpOverlayShowsOnTheHomeAndKioskPages() {
        SharedPreferencesManager.setSubscriptionNumber(app, "123456");
        HomeActivity activity = startHome();
        activity.findViewById(R.id.toolbar_help).performClick();
        // The help button adds the tips overlay to the view tree, and back removes it again.
        assertNotNull(activity.findViewById(R.id.read_now_tips));
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.read_now_tips));

        activity.setViewPagerPage(1);
        activity.findViewById(R.id.toolbar_help).performClick();
        // On the kiosk page the overlay appears later than on the home page, so the test waits for
        // it.
        waitUntil(() -> activity.findViewById(R.id.subscription_magazine_tips) != null);
        assertEquals(app.getString(R.string.kiosk_magazine_read_tip), ((TextView) activity.findViewById(R.id.subscription_magazine_tips)).getText());
    }

    @Test
    public void helpOverlayShowsOnAnEmptyKiosk() {
        // Online, but the covers can't be had, so the kiosk grid has no cells.
        server.stop();
        HomeActivity activity = startHome();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // The drawer's kiosk item moves the pager to the kiosk. The help overlay must still appear
        // even though the grid is empty.
        activity.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_kiosk));
        idle();
        activity.findViewById(R.id.toolbar_help).performClick();
        waitUntil(() -> activity.findViewById(R.id.subscription_magazine_tips) != null);
    }
}
