/*
 * Shows a transparent-backed dialog for one publication date. The first publication in the date's
 * list supplies the date text, the cover image and the publication key. Every publication's
 * magazine name is listed, one per line. The three text buttons go through onClick: one starts a
 * login, one opens the subscription web page full screen, and one asks the parent HomeActivity to
 * buy the single edition. Each of these records a tracking event and then dismisses the dialog,
 * while the close cross only dismisses. The HomeActivity is kept as parent so that login results
 * and purchases return to that activity.
 */
package net.ralleria.roularta.rmgmagazine.ui.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.controllers.OAuthController;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.transformations.BitmapBorderTransformation;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class HomeScreenDialog extends AppCompatDialog implements View.OnClickListener {
    private TextView nummerKopen;
    private TextView abonnee;
    private TextView abonneren;
    private TextView dateTextView;
    private TextView publicationsTextView;
    private ImageView coverView;
    private ImageView crossView;
    private PublicationDate publicationDate;
    private HomeActivity parent;

    public HomeScreenDialog(HomeActivity context, PublicationDate _publicationDate) {
        super(context);
        parent = context;
        publicationDate = _publicationDate;
        // A transparent window background lets the layout's own shapes form the visible dialog
        // instead of the default window background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_read_dialog);

        // Views can only be found after setContentView. publicationDate must hold at least one
        // publication, because index 0 is read here and in onClick.
        nummerKopen = findViewById(R.id.nummer_kopen);
        abonnee = findViewById(R.id.abonnee);
        abonneren = findViewById(R.id.abonneren);
        dateTextView = findViewById(R.id.dateTextView);
        publicationsTextView = findViewById(R.id.publicationsTextView);
        coverView = findViewById(R.id.dialog_cover);
        crossView = findViewById(R.id.dialog_cross);

        // The loading view is hidden on both success and error of the cover load, so a failed
        // image never leaves the indicator on screen.
        final View loadingView = findViewById(R.id.dialog_cover_loading);

        crossView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDialog() is used because inside this anonymous listener 'this' refers to the
                // listener, not the dialog.
                getDialog().dismiss();
            }
        });

        abonnee.setOnClickListener(this);
        abonneren.setOnClickListener(this);
        nummerKopen.setOnClickListener(this);
        dateTextView.setText(publicationDate.getPublicationList().get(0).getDate());

        // Builds newline-separated names with a trailing newline; for example, publications A and
        // B give "A\nB\n".
        String publicationsText = "";
        for (Publication publication: publicationDate.getPublicationList()) {
            publicationsText += publication.getMagazineName() + "\n";
        }
        publicationsTextView.setText(publicationsText);

        // Only the first publication's cover is loaded, passed through BitmapBorderTransformation
        // before it is placed in coverView.
        Picasso.get().load(publicationDate.getPublicationList().get(0).getCover())
                .transform(new BitmapBorderTransformation(1,R.color.black)).into(coverView, new Callback() {
                    @Override
                    public void onSuccess() {
                        loadingView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        loadingView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Only the three views registered with 'this' above reach this switch; the cross has its
        // own listener.
        switch (v.getId()) {
            case R.id.abonnee:
                GlobalTracker.getInstance().trackAlreadySubscribedPressed();
                // There are two login routes. The in-app LoginTripletDialog gets the parent as
                // both context and listener. Otherwise an OAuth authorization intent is started
                // whose result returns to HomeActivity under AUTH_ACTIVITY_RESULT.
                if (Utils.Login.isTripletClone()) {
                    LoginTripletDialog loginTripletDialog = new LoginTripletDialog(parent, parent);
                    loginTripletDialog.show();
                }
                else {
                    Intent i = OAuthController.getInstance().getAuthorizationRequestIntent(parent);
                    parent.startActivityForResult(i, HomeActivity.AUTH_ACTIVITY_RESULT);
                }
                // The dialog is dismissed only after the next login step has been launched.
                dismiss();
                break;
            case R.id.abonneren:
                GlobalTracker.getInstance().trackBuySubscriptionPressed();
                // Purchase tracking runs only when the date carries a price. That price string is
                // parsed with Double.valueOf, so it must be decimal text such as "4.99".
                if (publicationDate.getPrice() != null) GlobalTracker.getInstance().trackBuyItem(publicationDate.getPublicationList().get(0).getPublicationKey(), Double.valueOf(publicationDate.getPrice()), true);
                WebViewDialog webViewDialog = new WebViewDialog(parent, new WebserviceConstants().SUBSCRIPTION_URL);
                // Layout params are copied from the web dialog's window and widened to
                // MATCH_PARENT both ways. They are applied after show() so the web dialog fills
                // the screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(webViewDialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                webViewDialog.show();
                webViewDialog.getWindow().setAttributes(lp);

                dismiss();
                break;
            case R.id.nummer_kopen:
                // The first publication's key is lowercased for both the purchase and the tracking
                // call. purchaseListener on the application singleton is set to restart the parent
                // activity when it is invoked.
                parent.purchase(publicationDate.getPublicationList().get(0).getPublicationKey().toLowerCase(), false);
                RMGApplication.getInstance().purchaseListener = () -> parent.restartActivity();
                dismiss();
                GlobalTracker.getInstance().trackBuySingleEditionPressed(publicationDate.getPublicationList().get(0).getPublicationKey().toLowerCase(),
                        publicationDate.getPublicationList().get(0).getPrice(), "magazine");
                break;
        }
    }

    /**
     * Lets anonymous inner classes reach this dialog instance.
     */
    private HomeScreenDialog getDialog() {
        return this;
    }
}
