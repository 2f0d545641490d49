/*
 * Shows the stored license status, name and email from the application's userInfo, with a close
 * cross and a logout button. Logout does no sign-out work itself. It calls needToLogout on the
 * listener passed to the constructor and then dismisses, so the listener owns the actual logout.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.listener.LoginListener;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

public class LogoutDialog extends AppCompatDialog implements View.OnClickListener {
    private HomeActivity parentActivity;

    private ImageView crossView;
    private TextView licenceStatusTextView;
    private TextView userNameTextView;
    private TextView userEmailTextView;
    private Button logoutButton;

    private LoginListener listener;

    public LogoutDialog(HomeActivity context, LoginListener listener) {
        super(context);
        this.listener = listener;
        parentActivity = context;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // SOFT_INPUT_ADJUST_RESIZE lets the window resize if the keyboard is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalTracker.getInstance().trackOpenScreen("Logout-Dialog");
        setContentView(R.layout.logout_dialog);

        crossView = findViewById(R.id.dialog_cross);
        licenceStatusTextView = findViewById(R.id.license_status);
        userNameTextView = findViewById(R.id.user_name);
        userEmailTextView = findViewById(R.id.user_email);
        logoutButton = findViewById(R.id.logout_button);

        crossView.setOnClickListener(this);
        logoutButton.setOnClickListener(this);

        // loadUserInfo runs before the three userInfo fields are read, so the texts below come
        // from what it loaded.
        SharedPreferencesManager.loadUserInfo(parentActivity);
        licenceStatusTextView.setText(RMGApplication.getInstance().userInfo.licenseStatus);
        userNameTextView.setText(RMGApplication.getInstance().userInfo.name);
        userEmailTextView.setText(RMGApplication.getInstance().userInfo.email);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cross:
                dismiss();
                break;
            case R.id.logout_button:
                logout();
        }
    }

    private void logout() {
        // The listener is called before dismiss, while the dialog is still showing.
        listener.needToLogout();
        dismiss();
    }
}
