/*
 * Drives HomeActivity's sign-in paths against the local server, starting each one from the
 * toolbar's login button. It covers the triplet dialog, whose toasts and kept preferences show
 * each outcome, a kept triplet that gets refused, the OAuth flow that AppAuth hands to a browser
 * registered on the shadow package manager, and a licence without access. tripletLogin,
 * installBrowser and browse act for the user and the browser. Each step waits on the main looper
 * with waitUntil before its assertions, because the app's answers come in later than the clicks.
 */
package net.ralleria.roularta.rmgmagazine.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import net.ralleria.roularta.rmgmagazine.AppTestCase;
import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.LogoutDialog;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class LoginTest extends AppTestCase {

    /**
     * Opens the triplet dialog from the toolbar, fills its three fields and presses login, then
     * returns the text of the latest toast, so each call reports one attempt's outcome. The idle()
     * after the click runs the queued work, so the dialog exists before getLatestDialog reads it.
     */
    private String tripletLogin(HomeActivity activity, String number, String zipCode, String houseNumber) {
        activity.findViewById(R.id.toolbar_login).performClick();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.subscription_number_edit)).setText(number);
        ((EditText) dialog.findViewById(R.id.zip_code_edit)).setText(zipCode);
        ((EditText) dialog.findViewById(R.id.house_number_edit)).setText(houseNumber);
        dialog.findViewById(R.id.login_button).performClick();
        // The dialog closes on refusal as well as on success, as the refused calls below show.
        // Waiting for it to close ends the attempt before the toast is read.
        waitUntil(() -> !dialog.isShowing());
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void tripletLoginGivesAccessOnlyToAKnownSubscriber() {
        // With this flag on, the toolbar button opens the three-field dialog; AppTestCase turns it
        // off for the OAuth test below.
        Constants.TRIPLET_LOGIN = true;
        HomeActivity activity = startHome();
        assertEquals("Veuillez remplir les trois champs.", tripletLogin(activity, "", "", ""));
        // Same number and zip code as the success below, but house number 99 instead of 12. The
        // triplet is matched as a whole, so nothing is kept, as the next line checks.
        assertEquals("Ces données ne correspondent à aucun abonnement.", tripletLogin(activity, "123456", "1000", "99"));
        assertEquals("", SharedPreferencesManager.getSubscriptionNumber(app));

        assertEquals(app.getString(R.string.login_success), tripletLogin(activity, "123456", "1000", "12"));
        assertEquals("123456", SharedPreferencesManager.getSubscriptionNumber(app));
        assertTrue(Utils.Login.hasAccess(app));
        // A successful login restarts HomeActivity, which shows as the next activity the old one
        // started.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedKeptTripletIsForgotten() {
        Constants.TRIPLET_LOGIN = true;
        // Kept number 654321 is not the subscriber 123456 that the other tests log in with, so the
        // check made at start refuses this triplet.
        SharedPreferencesManager.setSubscriptionNumber(app, "654321");
        SharedPreferencesManager.setZipCode(app, "1000");
        SharedPreferencesManager.setHouseNumber(app, "12");
        startHome();
        // The kept number is cleared after start, not during it, so the test waits instead of
        // asserting at once.
        waitUntil(() -> SharedPreferencesManager.getSubscriptionNumber(app).isEmpty());
        // The refresh timer stops, or it would restart the app every time it checks the empty triplet.
        assertNull(app.tokenRefreshTimer);
    }

    /** The host's part: a browser that AppAuth can hand its requests to. */
    private void installBrowser() {
        // Registers a signed package with an activity that answers browsable VIEW intents for http
        // and https, which is what AppAuth queries for when it picks a browser.
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        info.filter = new IntentFilter(Intent.ACTION_VIEW);
        info.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        info.filter.addDataScheme("http");
        info.filter.addDataScheme("https");
        // The resolve info is tied to a browsable VIEW intent with an http URI, the shape of
        // intent used to look for browsers.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent().setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null)), info);
    }

    /** The browser follows the request to the server and comes back with its redirect. */
    private static Uri browse(Intent managementIntent) throws Exception {
        // The management intent carries the browser intent under authIntent. Its data is the URL
        // that the test requests itself, in place of a browser.
        Intent browserIntent = managementIntent.getParcelableExtra("authIntent");
        HttpURLConnection connection = (HttpURLConnection) new URL(browserIntent.getData().toString()).openConnection();
        // Redirects are not followed, so the 302's Location header gives the redirect URI that the
        // app would receive.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    @Test
    public void oauthLoginFetchesTokensAndUserInfoAndLogoutForgetsTheUser() throws Exception {
        installBrowser();
        HomeActivity activity = startHome();
        activity.findViewById(R.id.toolbar_login).performClick();
        // The click starts AppAuth's management activity for a result. The request is read back
        // from authRequest so that the built response belongs to it.
        Intent authorization = shadowOf(activity).getNextStartedActivityForResult().intent;
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(authorization.getStringExtra("authRequest"));
        Intent response = new AuthorizationResponse.Builder(request).fromUri(browse(authorization)).build().toIntent();
        // Handing back the result makes the app fetch tokens and user info; it is done once
        // accessGranted turns true.
        shadowOf(activity).receiveResult(authorization, Activity.RESULT_OK, response);
        waitUntil(() -> app.userInfo.accessGranted);
        assertEquals("Camille Martin", app.userInfo.name);
        assertEquals("ACTIVE", app.userInfo.licenseStatus);

        // A new start shows that the login is kept. Its toolbar button now opens the logout dialog
        // instead of the flow.
        HomeActivity restarted = startHome();
        assertTrue(Utils.Login.isLoggedIn(restarted) && Utils.Login.hasAccess(restarted));
        restarted.findViewById(R.id.toolbar_login).performClick();
        idle();
        LogoutDialog logout = (LogoutDialog) ShadowDialog.getLatestDialog();
        assertEquals("camille.martin@example.org", ((TextView) logout.findViewById(R.id.user_email)).getText());
        logout.findViewById(R.id.logout_button).performClick();
        // Logout starts an end-session request that redirects to the callback authority. Returning
        // its result clears the token in memory, and reloading the preferences shows that the kept
        // user is gone too.
        Intent endSession = shadowOf(restarted).getNextStartedActivityForResult().intent;
        assertEquals("callback", browse(endSession).getAuthority());
        shadowOf(restarted).receiveResult(endSession, Activity.RESULT_OK, new Intent());
        assertNull(app.userInfo.accessToken);
        SharedPreferencesManager.loadUserInfo(app);
        assertTrue(!Utils.Login.isLoggedIn(app) && !Utils.Login.hasAccess(app));
    }

    @Test
    public void aLicenceWithoutAccessShowsTheNoAccessMessage() {
        // Forces a licence status without access, with a token, then reports a successful login.
        // That shows the no-access message, and its positive button opens the no-access page with
        // the token and the callback as query parameters.
        HomeActivity activity = startHome();
        app.userInfo.licenseStatus = "NOACCESS";
        app.userInfo.accessToken = "token";
        activity.onLoginPerformed(true);
        idle();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_access_message), shadowOf(message).getMessage());
        message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(server.getBaseUrl() + "pages/noaccess.html?token=token&callback=be.roularta.db://callback", app.getCurrentlyShowedUrl(app));
    }
}
