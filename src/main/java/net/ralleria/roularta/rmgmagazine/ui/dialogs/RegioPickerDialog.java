package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import androidx.appcompat.app.AppCompatDialog;

import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;

/**
 * The region picker, which this app does not offer: nothing opens it.
 */
public class RegioPickerDialog extends AppCompatDialog {
    public RegioPickerDialog(HomeActivity activity, SettingsDialog settingsDialog) {
        super(activity);
    }
}
