/*
 * Lets the user choose the reader layout, the automatic delete period, notifications and two
 * personalization switches, and opens the FAQ, the region picker and a support email. Each control
 * writes straight to SharedPreferencesManager when it changes; there is no separate save step.
 * setupUi, run from onCreate, copies stored values into the three tabs and the switches and then
 * attaches the switch listeners. The spinner's listener is attached later, in onStart. The three
 * tabs act as one segmented control: resetIosTabs styles all of them as deselected, then the
 * tapped tab is styled as selected and its Reader value is stored.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.pushwoosh.Pushwoosh;

import java.util.ArrayList;
import java.util.Arrays;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.utils.IntentUtils;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class SettingsDialog extends AppCompatDialog implements View.OnClickListener {
    private HomeActivity parentActivity;
    private ImageView crossView;
    private TextView iosTabLeft;
    private TextView iosTabCenter;
    private TextView iosTabRight;
    private TextView appVersion;
    private Button faqButton;
    private Button contactUserSupportButton;
    private Spinner spinner;
    private TextView editionsTextView;
    private ArrayList<String> spinnerOptions;
    private SwitchCompat notificationsSwitch;
    private SwitchCompat personalizedContentSwitch;
    private SwitchCompat personalizedAdsSwitch;

    public SettingsDialog(HomeActivity context) {
        super(context);
        parentActivity = context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The position in this list is the value stored as the delete preference, so the order of
        // these five strings ties each label to a stored number from 0 to 4.
        spinnerOptions = new ArrayList<>(Arrays.asList(parentActivity.getResources().getString(R.string.niks_wissen), parentActivity.getResources().getString(R.string.maand_1), parentActivity.getResources().getString(R.string.maand_2), parentActivity.getResources().getString(R.string.maand_3), parentActivity.getResources().getString(R.string.maand_4)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_dialog);
        GlobalTracker.getInstance().trackOpenScreen("Settings-Dialog");

        crossView = findViewById(R.id.dialog_cross);
        iosTabLeft = findViewById(R.id.ios_tab_left);
        iosTabCenter = findViewById(R.id.ios_tab_center);
        iosTabRight = findViewById(R.id.ios_tab_right);
        appVersion = findViewById(R.id.settings_app_version);
        spinner = findViewById(R.id.wis_edities_spinner);
        editionsTextView = findViewById(R.id.regio_text_view);
        notificationsSwitch = findViewById(R.id.notifications_switch);
        personalizedContentSwitch = findViewById(R.id.personalized_content_switch);
        personalizedAdsSwitch = findViewById(R.id.personalized_ads_switch);
        faqButton = findViewById(R.id.FAQ);
        contactUserSupportButton = findViewById(R.id.settings_contact_user_support_button);

        faqButton.setOnClickListener(this);
        contactUserSupportButton.setOnClickListener(this);
        editionsTextView.setOnClickListener(this);
        // The version text is inserted into the app_versie format string.
        String appVersionString = String.format(parentActivity.getResources().getString(R.string.app_versie), "4.2.0");
        appVersion.setText(appVersionString);

        // On phones only the center tab's label changes; tapping it still stores Reader.TABLET.
        if(Utils.isPhone(getContext())) {
            iosTabCenter.setText(getContext().getResources().getString(R.string.smartphone_layout));
        }

        crossView.setOnClickListener(this);
        iosTabLeft.setOnClickListener(this);
        iosTabCenter.setOnClickListener(this);
        iosTabRight.setOnClickListener(this);

        // setupUi needs every view above to be found already, and it runs before the spinner is
        // filled.
        setupUi();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, spinnerOptions);
        spinner.setAdapter(adapter);
        // The stored delete preference is used directly as the spinner index, so it must lie
        // between 0 and 4.
        spinner.setSelection(SharedPreferencesManager.getMagazineDeletePreference(getContext()));
        spinner.getBackground().setColorFilter(parentActivity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is attached here, after onCreate set the selection. The guard below stops
        // the spinner's initial selection event from writing anything.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a change from the stored position writes. For example, with 2 stored,
                // selecting 2 does nothing, while selecting 3 stores 3 and sets the delete-warning
                // flag to false.
                if(SharedPreferencesManager.getMagazineDeletePreference(getContext()) != position) {
                    SharedPreferencesManager.setShouldShowDeleteWarning(getContext(), false);
                    SharedPreferencesManager.setMagazineDeletePreference(getContext(), position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setupUi() {
        // The stored preference picks the highlighted tab: MAGAZINE's code selects the left tab,
        // TABLET's code the center tab, and any other value, NOPREF included, the right tab.
        if(SharedPreferencesManager.getMagazinePreference(getContext()) == Reader.MAGAZINE.getReaderPrefCode()) {
            iosTabLeft.setTextColor(parentActivity.getResources().getColor(R.color.white));
            iosTabLeft.setBackground(parentActivity.getResources().getDrawable(R.drawable.ios_left_selected));
        } else if (SharedPreferencesManager.getMagazinePreference(getContext()) == Reader.TABLET.getReaderPrefCode()) {
            iosTabCenter.setTextColor(parentActivity.getResources().getColor(R.color.white));
            iosTabCenter.setBackground(parentActivity.getResources().getDrawable(R.drawable.ios_center_selected));
        } else {
            iosTabRight.setTextColor(parentActivity.getResources().getColor(R.color.white));
            iosTabRight.setBackground(parentActivity.getResources().getDrawable(R.drawable.ios_right_selected));
        }

        // The stored state is set before the listener is attached, so restoring it does not
        // trigger a register or unregister call.
        notificationsSwitch.setChecked(SharedPreferencesManager.getNotificationsPreference(getContext()));
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is saved first, then Pushwoosh registration is switched to match
                // the new state.
                SharedPreferencesManager.setNotificationsPreference(getContext(), isChecked);
                if (isChecked) {
                    Pushwoosh.getInstance().registerForPushNotifications();
                }
                else {
                    Pushwoosh.getInstance().unregisterForPushNotifications();
                }
            }
        });

        personalizedContentSwitch.setChecked(SharedPreferencesManager.getAllowPersonalizedContent(getContext()));
        personalizedContentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesManager.setAllowPersonalizedContent(getContext(), isChecked);

            }
        });

        personalizedAdsSwitch.setChecked(SharedPreferencesManager.getAllowPersonalizedAds(getContext()));
        personalizedAdsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesManager.setAllowPersonalizedAds(getContext(), isChecked);
            }
        });
    }

    /**
     * Styles all three tabs as deselected with colorPrimary text. Each tab click calls it first,
     * so exactly one tab ends up selected.
     */
    private void resetIosTabs() {
        iosTabLeft.setTextColor(parentActivity.getResources().getColor(R.color.colorPrimary));
        iosTabLeft.setBackground(parentActivity.getResources().getDrawable(R.drawable.ios_left_deselected));

        iosTabCenter.setTextColor(parentActivity.getResources().getColor(R.color.colorPrimary));
        iosTabCenter.setBackground(parentActivity.getResources().getDrawable(R.drawable.ios_center_deselected));

        iosTabRight.setTextColor(parentActivity.getResources().getColor(R.color.colorPrimary));
        iosTabRight.setBackground(parentActivity.getResources().getDrawable(R.drawable.ios_right_deselected));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.FAQ:
                // The FAQ address depends on whether the device is a phone. The same full-screen
                // pattern then applies the copied MATCH_PARENT params after show().
                WebViewDialog webViewDialog = new WebViewDialog(parentActivity, new WebserviceConstants().getFaqUrl(Utils.isPhone(parentActivity)));
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(webViewDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                webViewDialog.show();
                webViewDialog.getWindow().setAttributes(lp);
                GlobalTracker.getInstance().trackFAQ();
                break;
            case R.id.dialog_cross:
                dismiss();
                break;
            case R.id.ios_tab_center:
                resetIosTabs();
                SharedPreferencesManager.setMagazinePreference(getContext(), Reader.TABLET);
                iosTabCenter.setTextColor(parentActivity.getResources().getColor(R.color.white));
                iosTabCenter.setBackground(parentActivity.getResources().getDrawable(R.drawable.ios_center_selected));
                break;
            case R.id.ios_tab_left:
                resetIosTabs();
                SharedPreferencesManager.setMagazinePreference(getContext(), Reader.MAGAZINE);
                iosTabLeft.setTextColor(parentActivity.getResources().getColor(R.color.white));
                iosTabLeft.setBackground(parentActivity.getResources().getDrawable(R.drawable.ios_left_selected));
                break;
            case R.id.ios_tab_right:
                resetIosTabs();
                SharedPreferencesManager.setMagazinePreference(getContext(), Reader.NOPREF);
                iosTabRight.setTextColor(parentActivity.getResources().getColor(R.color.white));
                iosTabRight.setBackground(parentActivity.getResources().getDrawable(R.drawable.ios_right_selected));
                break;
            case R.id.regio_text_view:
                GlobalTracker.getInstance().trackSelectRegioKWPressed();
                // The region picker receives this settings dialog as its second argument.
                RegioPickerDialog regioPickerDialog = new RegioPickerDialog(parentActivity, this);
                regioPickerDialog.show();
                break;
            case R.id.settings_contact_user_support_button:
                // Opens an email to the support address through IntentUtils, using the dialog's
                // context.
                IntentUtils.sendEmail(getContext(), "support@helpdesk.example");
                break;
        }
    }

    private SettingsDialog getDialog() {
        return this;
    }
}
