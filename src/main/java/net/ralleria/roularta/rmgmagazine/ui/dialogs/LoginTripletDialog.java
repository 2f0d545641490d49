/*
 * Collects a subscription number, zip code and house number and logs in through
 * WebservicesController.getTripletLogin. When Utils.Login.hasAccess already holds at creation, it
 * shows the stored values read-only and the button logs out instead. The dialog passes itself as
 * the LoginListener for the web call. onLoginPerformed hides the spinner, saves the three fields
 * on success or shows an error toast otherwise, then forwards the result to the constructor's
 * listener and dismisses. Logout clears the three stored values to empty strings and dismisses.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.listener.LoginListener;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

public class LoginTripletDialog extends AppCompatDialog implements View.OnClickListener, LoginListener {
    private HomeActivity parentActivity;

    private ImageView crossView;
    private EditText subscriptionEditText;
    private EditText zipCodeEditText;
    private EditText houseNumberEditText;
    private Button loginButton;
    private MaterialProgressBar loadingView;

    private LoginListener listener;

    public LoginTripletDialog(HomeActivity context, LoginListener listener) {
        super(context);
        this.listener = listener;
        parentActivity = context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // SOFT_INPUT_ADJUST_RESIZE makes the window resize when the keyboard appears, so the input
        // fields stay reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalTracker.getInstance().trackOpenScreen("Login-Dialog");
        setContentView(R.layout.login_triplet_dialog);

        crossView = findViewById(R.id.dialog_cross);
        subscriptionEditText = findViewById(R.id.subscription_number_edit);
        zipCodeEditText = findViewById(R.id.zip_code_edit);
        houseNumberEditText = findViewById(R.id.house_number_edit);
        loginButton = findViewById(R.id.login_button);
        loadingView = findViewById(R.id.login_loading);

        crossView.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // Stored user info is loaded first, before the access check and the three reads below.
        SharedPreferencesManager.loadUserInfo(parentActivity);
        if (Utils.Login.hasAccess(parentActivity)) {
            String userSubscription = SharedPreferencesManager.getSubscriptionNumber(parentActivity);
            String userZipCode = SharedPreferencesManager.getZipCode(parentActivity);
            String userHouseNumber = SharedPreferencesManager.getHouseNumber(parentActivity);
            subscriptionEditText.setText(userSubscription);
            zipCodeEditText.setText(userZipCode);
            houseNumberEditText.setText(userHouseNumber);
            loginButton.setText(parentActivity.getResources().getString(R.string.logout));
            // Both focusable and clickable are switched off, so the filled-in values cannot be
            // edited while access is held.
            subscriptionEditText.setFocusable(false);
            subscriptionEditText.setClickable(false);
            zipCodeEditText.setFocusable(false);
            zipCodeEditText.setClickable(false);
            houseNumberEditText.setFocusable(false);
            houseNumberEditText.setClickable(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cross:
                dismiss();
                break;
            case R.id.login_button:
                // The button's role is decided by checking access again at click time, not by its
                // label.
                if (Utils.Login.hasAccess(parentActivity)) {
                    logout();
                }
                else {
                    login();
                }
        }
    }

    private void logout() {
        // Clears only the three stored login values; no web call is made here.
        SharedPreferencesManager.setSubscriptionNumber(parentActivity, "");
        SharedPreferencesManager.setZipCode(parentActivity, "");
        SharedPreferencesManager.setHouseNumber(parentActivity, "");
        dismiss();
    }

    private void login() {
        // The spinner stays visible until onLoginPerformed. That callback reads the edit texts
        // again, so the values saved are those present when the reply arrives.
        loadingView.setVisibility(View.VISIBLE);
        WebservicesController.getTripletLogin(this, subscriptionEditText.getText().toString(),
                zipCodeEditText.getText().toString(), houseNumberEditText.getText().toString());
    }

    @Override
    public void onLoginPerformed(boolean hasAccess) {
        loadingView.setVisibility(View.GONE);
        if (hasAccess) {
            // On success the three entered values are persisted so that later openings show them
            // read-only.
            SharedPreferencesManager.setSubscriptionNumber(parentActivity, subscriptionEditText.getText().toString());
            SharedPreferencesManager.setZipCode(parentActivity, zipCodeEditText.getText().toString());
            SharedPreferencesManager.setHouseNumber(parentActivity, houseNumberEditText.getText().toString());
            Utils.showCustomToast(parentActivity, parentActivity.getResources().getString(R.string.login_success));
        }
        else {
            // An empty loginError on the application singleton falls back to the generic
            // login_fail string; any other text is shown as it is.
            if (RMGApplication.getInstance().loginError.equals("")) {
                Utils.showCustomToast(parentActivity, parentActivity.getString(R.string.login_fail));
            }
            else {
                Utils.showCustomToast(parentActivity, RMGApplication.getInstance().loginError);
            }
        }
        // The outer listener is told the result in both branches, after the toast and before the
        // dialog closes.
        listener.onLoginPerformed(hasAccess);
        dismiss();
    }

    @Override
    public void needToLogout() {}
}
