/*
 * Drives the settings dialog in a wide landscape configuration. It opens the dialog from the home
 * toolbar and then clicks each control in turn. After every click it reads the stored value back
 * through SharedPreferencesManager, so each assertion checks what that one control wrote. All
 * steps act on the same dialog instance, so state carries from one step to the next.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import net.ralleria.roularta.rmgmagazine.AppTestCase;
import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

/**
 * The FAQ URL asserted at the end carries device=tablet under this screen configuration.
 */
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class SettingsDialogTest extends AppTestCase {

    @Test
    public void eachControlStoresItsValue() {
        HomeActivity activity = startHome();
        activity.findViewById(R.id.toolbar_settings).performClick();
        // Lets the click's pending work run, so the dialog exists before getLatestDialog reads it.
        idle();
        SettingsDialog settings = (SettingsDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 4.2.0", ((TextView) settings.findViewById(R.id.settings_app_version)).getText());

        // The three tabs are exclusive choices. Clicking them left to right shows that each one
        // overwrites the single stored reader preference.
        settings.findViewById(R.id.ios_tab_left).performClick();
        assertEquals(Reader.MAGAZINE.getReaderPrefCode(), SharedPreferencesManager.getMagazinePreference(app));
        settings.findViewById(R.id.ios_tab_center).performClick();
        assertEquals(Reader.TABLET.getReaderPrefCode(), SharedPreferencesManager.getMagazinePreference(app));
        settings.findViewById(R.id.ios_tab_right).performClick();
        assertEquals(Reader.NOPREF.getReaderPrefCode(), SharedPreferencesManager.getMagazinePreference(app));

        ((Spinner) settings.findViewById(R.id.wis_edities_spinner)).setSelection(0);
        // A Spinner reports a selection through a posted callback, so idle is needed before
        // reading the values. Position zero stores a delete preference of zero and also turns off
        // the delete warning.
        idle();
        assertEquals(0, SharedPreferencesManager.getMagazineDeletePreference(app));
        assertFalse(SharedPreferencesManager.shouldShowDeleteWarning(app));

        // One click on each switch leaves its preference false.
        settings.findViewById(R.id.notifications_switch).performClick();
        assertFalse(SharedPreferencesManager.getNotificationsPreference(app));
        settings.findViewById(R.id.personalized_content_switch).performClick();
        assertFalse(SharedPreferencesManager.getAllowPersonalizedContent(app));
        settings.findViewById(R.id.personalized_ads_switch).performClick();
        assertFalse(SharedPreferencesManager.getAllowPersonalizedAds(app));

        settings.findViewById(R.id.settings_contact_user_support_button).performClick();
        // The support button starts an ACTION_CHOOSER intent that wraps an ACTION_SENDTO intent as
        // its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // The region link opens a RegioPickerDialog on top of the settings dialog, which stays
        // usable for the FAQ click that follows.
        settings.findViewById(R.id.regio_text_view).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RegioPickerDialog);
        settings.findViewById(R.id.FAQ).performClick();
        assertEquals(server.getBaseUrl() + "pages/faq.html?device=tablet", app.getCurrentlyShowedUrl(app));
    }
}
