/*
 * Exercises the kiosk grid of the home activity against the test server and the FakeBillingClient
 * held in app.mBillingClient. Most tests start the home screen, find the kiosk GridView and build
 * cells straight from its current adapter with cell(). They then click views inside those cells
 * and check which adapter the grid switched to: a PublicationDateAdapter for the dates, or a
 * PublicationAdapter for the editions of one date or for the extra editions. Access is set up
 * either with a stored subscription number or with purchases added to the billing client before
 * the home screen starts, so that order matters.
 */
package net.ralleria.roularta.rmgmagazine.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.ralleria.roularta.rmgmagazine.AppTestCase;
import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.standin.FakeBillingClient;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PublicationAdapter;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PublicationDateAdapter;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.HomeScreenDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.LoginTripletDialog;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class KioskFragmentTest extends AppTestCase {

    /**
     * Builds a fresh cell for the position from whatever adapter the grid holds now, instead of
     * reading a laid-out child. This works even for positions that are off screen. The null
     * convertView means no view is recycled.
     */
    private static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void withAccessOpensADateAndGoesBackToTheCovers() {
        SharedPreferencesManager.setSubscriptionNumber(app, "123456");
        HomeActivity activity = startHome();
        // Switches the pager to index 1, the kiosk page; the read-now test at the end waits for
        // the same index.
        activity.setViewPagerPage(1);
        GridView grid = activity.findViewById(R.id.kiosk_gridView);
        // With a subscription number stored, clicking the first date swaps the date adapter for
        // that date's editions. The swap happens later, hence the wait.
        cell(grid, 0).findViewById(R.id.kiosk_grid_item).performClick();
        waitUntil(() -> grid.getAdapter() instanceof PublicationAdapter);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Le supplément", ((TextView) cell(grid, 1).findViewById(R.id.grid_name)).getText());

        // Back returns the grid to the date covers and clears app.showedPublicationDate.
        activity.onBackPressed();
        assertTrue(grid.getAdapter() instanceof PublicationDateAdapter);
        assertNull(app.showedPublicationDate);
    }

    @Test
    public void withoutAccessTheFirstCellSubscribesAndKeptOrUnsoldDatesAreNotAvailable() {
        // A date kept on the device that the server no longer lists comes after the server's.
        Publication publication = new Publication();
        // The saved date holds a single publication under its key. The server list does not
        // contain it.
        publication.setPublicationKey("DBMAG20261119");
        SavePublicationDate.savePublicationDateAsJson(new PublicationDate("20261119", new ArrayList<>(Collections.singletonList(publication))), app);
        HomeActivity activity = startHome();
        GridView grid = activity.findViewById(R.id.kiosk_gridView);
        // Worked count: one subscribe cell, plus three server dates, plus one saved date gives
        // five cells. The saved date sits last, at position 4.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 5);

        View subscribe = cell(grid, 0);
        assertEquals(app.getString(R.string.subscribe), ((Button) subscribe.findViewById(R.id.grid_lees_nu)).getText());
        // Position 1 is the newest server date with its store price, and position 3 is a date the
        // store does not sell. Without access, the saved date at position 4 is also shown as not
        // available.
        assertEquals("4.99 €", ((Button) cell(grid, 1).findViewById(R.id.grid_lees_nu)).getText());
        assertEquals(app.getString(R.string.not_available), ((Button) cell(grid, 3).findViewById(R.id.grid_lees_nu)).getText());
        assertEquals("20261119", ((PublicationDate) grid.getAdapter().getItem(4)).getDate());
        assertEquals(app.getString(R.string.not_available), ((Button) cell(grid, 4).findViewById(R.id.grid_lees_nu)).getText());
        // Clicking the subscribe cell records the subscription page as the currently shown URL.
        subscribe.findViewById(R.id.kiosk_grid_item).performClick();
        assertEquals(server.getBaseUrl() + "pages/subscribe.html", app.getCurrentlyShowedUrl(app));
    }

    @Test
    public void extraEditionsListTheServersSpecialsWithTheirStorePrice() throws Exception {
        // Keeps a typed handle on the installed client, to read launchedFlows and to feed it
        // purchases.
        FakeBillingClient store = (FakeBillingClient) app.mBillingClient;
        HomeActivity activity = startHome();
        activity.findViewById(R.id.kiosk_extra_edities_button).performClick();
        GridView grid = activity.findViewById(R.id.kiosk_gridView);
        // The server lists two extra editions. The first has a store price and the second is not
        // sold by the store.
        waitUntil(() -> grid.getAdapter() instanceof PublicationAdapter && grid.getAdapter().getCount() == 2);
        assertEquals("Spécial innovation", ((TextView) cell(grid, 0).findViewById(R.id.grid_name)).getText());
        assertEquals("2,99 €", ((Button) cell(grid, 0).findViewById(R.id.grid_lees_nu)).getText());
        assertEquals(app.getString(R.string.not_available), ((Button) cell(grid, 1).findViewById(R.id.grid_lees_nu)).getText());

        // Buying it launches the store's flow, tracked once; the completed purchase is told to the kiosk.
        int logged = FirebaseAnalytics.getInstance(app).getLoggedEvents().size();
        cell(grid, 0).findViewById(R.id.grid_lees_nu).performClick();
        assertEquals(1, store.launchedFlows);
        // In the billing library, purchaseState 1 means PURCHASED. Passing the list to
        // app.onPurchasesUpdated with an OK result plays the store reporting the finished
        // purchase.
        store.purchases.add(new Purchase("{\"productId\":\"dbspecials20261201\",\"purchaseState\":1}", ""));
        app.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), store.purchases);
        // A bought edition's price becomes "0", which the wait uses as its sign that the cells
        // were rebuilt.
        waitUntil(() -> "0".equals(((Publication) grid.getAdapter().getItem(0)).getPrice()));
        // The rebuilt cells replace the old ones' bookmark observers.
        assertEquals(2, app.getBookmarkObservable().countObservers());
        List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        // Slices the log from the earlier count and keeps only ProductSell events. Exactly one of
        // them must carry the store price as dl_buy_price.
        List<Pair<String, Bundle>> sold = events.subList(logged, events.size()).stream().filter(event -> event.first.equals("ProductSell")).collect(Collectors.toList());
        assertEquals(1, sold.size());
        assertEquals("2,99 €", sold.get(0).second.getString("dl_buy_price"));
    }

    @Test
    public void withoutAccessABoughtDateOpensAndAnotherIsForSale() throws Exception {
        ((FakeBillingClient) app.mBillingClient).purchases.add(new Purchase("{\"productId\":\"dbmag20261210\",\"purchaseState\":1}", ""));
        // The purchase was added before the home screen started, so the first grid already
        // includes it.
        HomeActivity activity = startHome();
        GridView grid = activity.findViewById(R.id.kiosk_gridView);
        // Four cells: the subscribe cell plus three server dates, with no saved date this time.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        // The bought date at position 1 reads now, while the date at position 2 still shows its
        // price.
        assertEquals(app.getString(R.string.lees_nu), ((Button) cell(grid, 1).findViewById(R.id.grid_lees_nu)).getText());
        assertEquals("4.99 €", ((Button) cell(grid, 2).findViewById(R.id.grid_lees_nu)).getText());
    }

    @Test
    public void extraEditionsShowWhenTheStoreSellsNoneOfThem() throws Exception {
        // An empty JSON array as the store catalogue gives a client that knows no products. The
        // two extra editions must be listed anyway.
        File catalogue = File.createTempFile("store", ".json");
        Files.write(catalogue.toPath(), "[]".getBytes());
        app.mBillingClient = new FakeBillingClient(catalogue, app);
        HomeActivity activity = startHome();
        activity.findViewById(R.id.kiosk_extra_edities_button).performClick();
        GridView grid = activity.findViewById(R.id.kiosk_gridView);
        waitUntil(() -> grid.getAdapter() instanceof PublicationAdapter && grid.getAdapter().getCount() == 2);
    }

    @Test
    public void leavingTheKioskBeforeTheStoreAnswersBuildsNothing() throws Exception {
        SharedPreferencesManager.setSubscriptionNumber(app, "123456");
        // Holds every purchase query instead of answering it, so the replies can be delivered
        // after the activity is gone.
        List<PurchasesResponseListener> unanswered = new ArrayList<>();
        app.mBillingClient = new FakeBillingClient(new File("stubs/data/store.json"), app) {
            @Override
            public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
                unanswered.add(listener);
            }
        };
        // Built through an ActivityController rather than startHome, so the test can drive the
        // pause, stop and destroy lifecycle itself.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        activity.setViewPagerPage(1);
        // Both the date click and the extra editions button issue store queries, and these stay
        // pending in the list.
        cell(activity.findViewById(R.id.kiosk_gridView), 0).findViewById(R.id.kiosk_grid_item).performClick();
        activity.findViewById(R.id.kiosk_extra_edities_button).performClick();
        // The activity is destroyed first. Only then does every pending query get an empty OK
        // answer, which must not open a date.
        controller.pause().stop().destroy();
        for (PurchasesResponseListener listener : unanswered) {
            listener.onQueryPurchasesResponse(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), new ArrayList<>());
        }
        idle();
        assertNull(app.showedPublicationDate);
    }

    @Test
    public void anUnconnectedStoreLaunchesNothing() {
        // A real BillingClient, for which no connection is made in this test.
        app.mBillingClient = BillingClient.newBuilder(app).enablePendingPurchases().setListener(app).build();
        HomeActivity activity = startHome();
        // purchase returns true, yet no activity starts and the client stays unconnected.
        assertTrue(activity.purchase("dbmag20261210", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(app.mBillingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTED);
    }

    @Test
    public void homePageReadsNowWithAccessAndOffersTheDialogWithout() {
        HomeActivity activity = startHome();
        // The cover shows the edition's contents until the back button closes them.
        activity.findViewById(R.id.imageCover).performClick();
        LinearLayout contents = activity.findViewById(R.id.inhoud_container);
        assertEquals("Le supplément", ((TextView) contents.getChildAt(1)).getText());
        assertEquals(View.VISIBLE, contents.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, contents.getVisibility());

        // Without a subscription number, the read-now button only opens a HomeScreenDialog.
        activity.findViewById(R.id.lees_nu_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof HomeScreenDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // With a subscription number, the same button moves to the kiosk page and opens the newest
        // date. Both outcomes arrive later, so both are awaited.
        SharedPreferencesManager.setSubscriptionNumber(app, "123456");
        activity.findViewById(R.id.lees_nu_button).performClick();
        waitUntil(() -> activity.viewPager.getCurrentItem() == 1 && app.showedPublicationDate != null);
        assertEquals("20261210", app.showedPublicationDate.getDate());
        assertTrue(((GridView) activity.findViewById(R.id.kiosk_gridView)).getAdapter() instanceof PublicationAdapter);
    }

    @Test
    public void homeScreenDialogsButtonsDoWhatTheySay() {
        HomeActivity activity = startHome();
        // Fetched directly from the server, so the test can change this list without affecting the
        // screen.
        ArrayList<PublicationDate> covers = WebservicesController.getCovers(activity);
        PublicationDate newest = covers.get(0);

        // A date without a price, as one kept on the device may be, still opens the subscription page.
        covers.get(2).setPrice(null);
        HomeScreenDialog dialog = new HomeScreenDialog(activity, covers.get(2));
        dialog.show();
        dialog.findViewById(R.id.abonneren).performClick();
        assertEquals(server.getBaseUrl() + "pages/subscribe.html", app.getCurrentlyShowedUrl(app));

        dialog = new HomeScreenDialog(activity, newest);
        dialog.show();
        // The buy button sets app.purchaseListener and closes the dialog.
        dialog.findViewById(R.id.nummer_kopen).performClick();
        assertTrue(app.purchaseListener != null && !dialog.isShowing());

        // Constants.TRIPLET_LOGIN is a static flag. With it set, the subscriber button opens a
        // LoginTripletDialog.
        Constants.TRIPLET_LOGIN = true;
        dialog = new HomeScreenDialog(activity, newest);
        dialog.show();
        dialog.findViewById(R.id.abonnee).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginTripletDialog);
    }
}
