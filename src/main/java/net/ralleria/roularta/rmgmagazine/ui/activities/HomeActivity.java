/*
 * Runs the app's main screen: onCreate picks a phone or tablet layout, builds a ViewPager whose
 * pages 0, 1 and 2 serve as home, kiosk and more-info, and binds it to a tab strip on tablets or a
 * navigation drawer on phones. Push extras and deep links then open full-screen web dialogs or
 * switch pages. Login runs either through OAuth or a subscription-triplet login; a Timer kept on
 * the RMGApplication singleton refreshes the login every 20 seconds, and getUserInfo stores the
 * result and restarts the screen when access changes. Much state is shared through that singleton
 * (current page, kiosk flags, user info, timer), and this screen registers itself there in
 * onCreate and onStart and clears itself in onStop and onDestroy. Startup also prunes downloads
 * older than a chosen number of months and shows a splash ad, what's-new pages and help overlays.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.easi.libraries.tutorialshowcase.AnchorType;
import com.easi.libraries.tutorialshowcase.OpacityGradient;
import com.easi.libraries.tutorialshowcase.TutoShowcase;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.pushwoosh.Pushwoosh;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.controllers.OAuthController;
import net.ralleria.roularta.rmgmagazine.listener.LoginListener;
import net.ralleria.roularta.rmgmagazine.models.AppBlok;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.ExtraContent;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.models.WhatsNewMessage;
import net.ralleria.roularta.rmgmagazine.models.WhatsNewObject;
import net.ralleria.roularta.rmgmagazine.receiver.ConnectionBroadcastReceiver;
import net.ralleria.roularta.rmgmagazine.tracking.FirebaseController;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.tracking.RoulartaDataWarehouse;
import net.ralleria.roularta.rmgmagazine.tracking.SelligentTracker;
import net.ralleria.roularta.rmgmagazine.ui.adapters.HomeFragmentPagerAdapter;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.LoginTripletDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.LogoutDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.RegioPickerDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.SettingsDialog;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.WebViewDialog;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;
import net.ralleria.roularta.rmgmagazine.ui.fragments.MoreInfoFragment;
import net.ralleria.roularta.rmgmagazine.utils.IntentUtils;
import net.ralleria.roularta.rmgmagazine.utils.JSONUtils;
import net.ralleria.roularta.rmgmagazine.utils.JWTUtils;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.utils.VersioningUtils;
import net.ralleria.roularta.rmgmagazine.utils.compatibility.OldAppMagazinesConverter;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoginListener, whose onLoginPerformed getUserInfo also calls directly after an access
 * change, and handles taps on phone drawer items.
 */
public class HomeActivity extends BaseActivity implements LoginListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes for startActivityForResult. 1999 marks the OAuth authorization flow started
     * from the login button, and 2000 the end-session flow started by logout. onActivityResult
     * branches on them.
     */
    private static final int AUTH_END_ACTIVITY_RESULT = 2000;
    public static final int AUTH_ACTIVITY_RESULT = 1999;
    /**
     * Page flags kept in step by onPageSelected; onBackPressed uses them to pick its behaviour,
     * and both false means page 2 or higher.
     */
    private boolean onHomePage = true;
    private boolean onKioskPage = false;
    /**
     * Current help overlay. While it is non-null, Back dismisses it first; every setHelpLayout
     * call replaces it.
     */
    private TutoShowcase tutoShowcase;
    /**
     * Set only when the user presses Cancel on the update dialog, and saved across recreation, so
     * onResume stops showing the dialog for the rest of this screen's life. Without a Cancel
     * button it stays false and the dialog returns on each resume.
     */
    private boolean showedVersioningDialog;
    /**
     * Versioning block from the webservice; when it is null, onResume skips the update check.
     */
    private AppBlok mAppBlok;
    /**
     * Selected page index, read by setHelpLayout to choose an overlay and by onBackPressed on
     * pages other than home and kiosk.
     */
    private int viewPagerSelectedIndex = 0;
    /**
     * Registered only when the full setup in onCreate runs; onDestroy unregisters it only when it
     * is non-null.
     */
    ConnectionBroadcastReceiver connectionBroadcastReceiver = null;

    /**
     * True while the splash ad is on screen; the what's-new check is postponed until the ad's hide
     * runnable clears it.
     */
    private boolean showingSplashScreenAd = false;
    private NavigationView navigationView;
    /**
     * When true, onCreate skips its whole setup block, leaving viewPager, the receiver and the
     * handler unset.
     */
    private boolean waitForShowingCovers = false;
    /**
     * Maps menu ids generated for phone drawer extra-content items to their content.
     * DownloadDrawableAsync fills it and onNavigationItemSelected reads it.
     */
    private HashMap<Integer, ExtraContent> extraContentPhoneMap = new HashMap<Integer, ExtraContent>();
    /**
     * Set only on tablets; the phone layout leaves it null, and setHelpLayout and setColors use it
     * only on tablets.
     */
    private TabLayout tabLayout;


    /**
     * The order of steps matters: preferences and versioning data are read first, the old-app
     * check may set waitForShowingCovers, the layout is inflated, and only then are views looked
     * up. setupTabletSpecificLayout needs viewPager already set because it binds the tab strip to
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers for push messages only when the user's notification preference is on.
        if (SharedPreferencesManager.getNotificationsPreference(this))
            Pushwoosh.getInstance().registerForPushNotifications();

        TwitterAuthConfig authConfig =
                new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        Fabric.with(this, new TwitterCore(authConfig), new TweetComposer());

        // Sends user properties to Firebase analytics each time the screen is created.
        FirebaseController.getInstance().setUserProperties(this);

        // On first launch, sets the delete preference to 3, which deleteOldPublications reads as a
        // month count, and arms the one-time delete warning.
        if (SharedPreferencesManager.isFirstStartup(this)) {
            SharedPreferencesManager.setMagazineDeletePreference(this, 3);
            SharedPreferencesManager.setShouldShowDeleteWarning(this, true);
            SharedPreferencesManager.setFirstStartup(this);
        }

        // Restores the cancel flag so a recreated screen, such as after rotation, does not show
        // the update dialog again once it was cancelled.
        if (savedInstanceState != null) {
            showedVersioningDialog = savedInstanceState.getBoolean("showedVersioningDialog");
        }

        // Read here so that onResume can compare its minimum version with this build.
        mAppBlok = WebservicesController.getVersioningBlock(this);

        // shouldShowRegioDialog returns false, so waitForShowingCovers starts false here; only the
        // old-app check below can set it.
        if (shouldShowRegioDialog()) {
            waitForShowingCovers = true;
        } else {
            waitForShowingCovers = false;
        }

        // Looks for a database directory left on external storage by an older app; if it exists, a
        // conversion of its magazines starts.
        File checkIfOldAppInstalled = new File(Environment.getExternalStorageDirectory()
                + "/Android/data/be.appsolution.datanewsfr.tablet/.DB");

        if (checkIfOldAppInstalled.exists()) {
            // The conversion needs a connection. While it runs, a non-cancelable progress dialog
            // is kept in progressDialogOldMagazines, and waitForShowingCovers makes onCreate skip
            // the rest of the setup.
            if (RMGApplication.getInstance().isDeviceConnected()) {
                waitForShowingCovers = true;
                progressDialogOldMagazines = ProgressDialog.show(this, "", getResources().getString(R.string.preparing_old_magazines), false);
                OldAppMagazinesConverter oldAppMagazinesConverter = new OldAppMagazinesConverter(this);
                oldAppMagazinesConverter.convertAllOldMagazines();
            } else {
                // When offline, the user is told the merge needs internet. Setup then continues
                // normally because waitForShowingCovers stays false.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getResources().getString(R.string.no_internet_for_merge_old_app)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }
                });
                AlertDialog msg = builder.create();
                msg.show();
            }
        }

        // The phone layout carries the toolbar and drawer, and the tablet layout the tab strip and
        // the extra-tabs row. Later findViewById calls depend on which one was inflated.
        if (Utils.isPhone(this)) {
            setContentView(R.layout.activity_home_phone);
        } else {
            setContentView(R.layout.activity_home);
        }

        // Everything in this block needs the layout and a normal start; it is skipped while old
        // magazines are being converted.
        if (!waitForShowingCovers) {

            // Listens for connectivity changes for as long as this screen lives.
            IntentFilter intent = new IntentFilter();
            intent.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            connectionBroadcastReceiver = new ConnectionBroadcastReceiver();
            this.registerReceiver(connectionBroadcastReceiver, intent);

            // Offline launches show a network error and are tracked. Online launches flush the
            // bulk tracker and call each stored data-warehouse URL.
            if (!RMGApplication.getInstance().isDeviceConnected()) {
                showErrorNetworkDialog();
                GlobalTracker.getInstance().trackLaunchAppOffline();
            } else {
                new SelligentTracker().sendBulkRequest(this);
                List<String> dataWarehouseUrls = SharedPreferencesManager.getDataWarehouseUrls(this);
                if (dataWarehouseUrls != null) {
                    for (String dataWarehouseUrl : dataWarehouseUrls)
                        RoulartaDataWarehouse.getInstance(this).callUrl(this, dataWarehouseUrl);
                }
            }

            // User info is loaded before the login-dependent steps below, such as the refresh
            // timer, read it.
            SharedPreferencesManager.loadUserInfo(this);

            // May set showingSplashScreenAd, which decides whether what's-new runs now or after
            // the ad hides.
            setupSplashScreenAd();

            if (!showingSplashScreenAd)
                setupWhatsNew();

            // Stores the extra tabs from the webservice on the application, then filters, sorts
            // and shows them.
            RMGApplication.getInstance().setExtraContent(WebservicesController.getExtraTabs(this));
            setupExtraContent();

            // Passes addFragment false, so a refresh extra on the launch intent does not reset the
            // adapter, which is only created just below.
            verifyIntent(getIntent(), false);
            // Starts the login refresh only for a logged-in user.
            setupRefreshAuthentication();

            fragmentPagerAdapter = new HomeFragmentPagerAdapter(getSupportFragmentManager(),
                    getApplicationContext(), this);
            viewPager = findViewById(R.id.pager);
            viewPager.setAdapter(fragmentPagerAdapter);
            // Keeps up to ten pages on each side of the current one alive off screen, so their
            // fragments are not torn down on a swipe.
            viewPager.setOffscreenPageLimit(10);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int i) {

                    // Mirrors the page on the application, which onCreate reads to reopen the same
                    // page on a restart.
                    viewPagerSelectedIndex = i;
                    RMGApplication.getInstance().currentViewPagerPage = i;

                    // Page 0 is home, 1 is the kiosk and any other page is neither. The
                    // download-all button shows only on the kiosk with a publication date open.
                    if (i == 0) {
                        onHomePage = true;
                        onKioskPage = false;
                        findViewById(R.id.download_all_button).setVisibility(View.GONE);
                    } else if (i == 1) {
                        onHomePage = false;
                        onKioskPage = true;

                        // The first kiosk visit with no date open and outside extra editions marks
                        // the date list as shown and hides the button. With a date open, the
                        // button is shown; in the remaining case its visibility is left unchanged.
                        if (!RMGApplication.getInstance().kioskPublicationDatesShowed && RMGApplication.getInstance().showedPublicationDate == null && !RMGApplication.getInstance().inExtraEditions) {
                            RMGApplication.getInstance().kioskPublicationDatesShowed = true;
                            findViewById(R.id.download_all_button).setVisibility(View.GONE);
                        } else if (RMGApplication.getInstance().showedPublicationDate != null)
                            findViewById(R.id.download_all_button).setVisibility(View.VISIBLE);
                    } else {
                        onHomePage = false;
                        onKioskPage = false;
                        findViewById(R.id.download_all_button).setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });


            // The login button needs a connection. The triplet variant opens its own dialog, and a
            // stored access token means logged in, which gives the logout dialog. Otherwise the
            // OAuth authorization activity starts and returns through onActivityResult with
            // AUTH_ACTIVITY_RESULT.
            findViewById(R.id.toolbar_login).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (RMGApplication.getInstance().isDeviceConnected()) {
                        if (Utils.Login.isTripletClone()) {
                            new LoginTripletDialog(HomeActivity.this.getActivity(), HomeActivity.this.getActivity()).show();
                        } else {
                            // A null token and an empty token both count as logged out.
                            if (RMGApplication.getInstance().userInfo.accessToken != null && !RMGApplication.getInstance().userInfo.accessToken.equals("")) {
                                new LogoutDialog(HomeActivity.this, HomeActivity.this).show();
                            } else {
                                Intent authorizationRequest = OAuthController.getInstance().getAuthorizationRequestIntent(HomeActivity.this);
                                startActivityForResult(authorizationRequest, HomeActivity.AUTH_ACTIVITY_RESULT);
                            }
                        }
                    } else {
                        Utils.showCustomToast(getApplicationContext(), getResources().getString(R.string.need_internet));
                    }
                }
            });

            findViewById(R.id.toolbar_help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Help taps are ignored while LOCK_FUNCTIONALITIES is set; otherwise the
                    // overlay for the current page is built and the tap is tracked.
                    if (!RMGApplication.getInstance().LOCK_FUNCTIONALITIES) {
                        setHelpLayout();
                        GlobalTracker.getInstance().trackHelpPressed();
                    }
                }
            });


            // Invoke specific layout when tablet / phone.
            if (!Utils.isPhone(this))
                setupTabletSpecificLayout();
            else
                setupPhoneSpecificLayout();

            // Offline starts always open page 1. Online starts restore the page last stored on the
            // application by onPageSelected.
            if (!RMGApplication.getInstance().isDeviceConnected())
                setViewPagerPage(1);
            else
                setViewPagerPage(RMGApplication.getInstance().currentViewPagerPage);

            // Prunes old downloads according to the preference, or shows the one-time delete
            // warning instead.
            deleteOldPublications();

            // Registers this screen on the application; onStart registers it again and onStop and
            // onDestroy clear it.
            RMGApplication.getInstance().setHomeActivity(this);
            RMGApplication.getInstance().readingMagazine = false;

            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // Observers are dropped only when both download pools are empty, no
                    // publication is being deleted and no read dialog is open, so a running
                    // download keeps its status listeners.
                    if (DownloadGlobal.poolOfDownloadPublicationTablet.isEmpty() && DownloadGlobal.poolOfDownloadPublicationMagazine.isEmpty() &&
                            !RMGApplication.getInstance().deletingPublication &&
                            !RMGApplication.getInstance().inReadDialog)
                        RMGApplication.getInstance().getPublicationItemStatusObservable().deleteObservers();

                    // Posting again from inside run makes the loop; removeCallbacksAndMessages in
                    // onDestroy ends it.
                    handler.postDelayed(this, 5000);
                }
            }, 5000);

            // Deep links are handled last, so viewPager and the navigation view already exist when
            // pages are switched.
            handleDeepLink(getIntent());
        }
        // With shouldShowRegioDialog returning false, this dialog is not shown.
        if (shouldShowRegioDialog())
            new RegioPickerDialog(this, null).show();
    }

    /**
     * Update opens the store link and leaves the cancel flag unset. Cancel appears only when the
     * block allows it and is the only way to set showedVersioningDialog. The dialog cannot be
     * cancelled with Back or an outside tap, so without Cancel the user has only the Update
     * button.
     */
    private void showVersioningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Update").setMessage(mAppBlok.getUpdateMessage())
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        IntentUtils.startBrowserWithURL(HomeActivity.this, mAppBlok.getStoreLink());
                    }
                });
        if (mAppBlok.isShowCancel()) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    showedVersioningDialog = true;
                }
            });
        }

        builder.setCancelable(false);

        builder.show();
    }

    /**
     * Tablet setup: the settings button opens the settings dialog, and the tab strip is bound to
     * viewPager so tabs and pages follow each other.
     */
    private void setupTabletSpecificLayout() {
        findViewById(R.id.toolbar_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SettingsDialog(HomeActivity.this.getActivity()).show();
            }
        });

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting any tab, not only the kiosk tab, puts page 1's kiosk fragment back
                // into its kiosk view. The cast relies on fragments index 1 being a KioskFragment.
                KioskFragment fragment = (KioskFragment) fragmentPagerAdapter.fragments.get(1);
                fragment.setKioskView();
            }
        });
        setColors();
    }

    /**
     * Phone setup: the toolbar becomes the action bar with its title hidden, and a drawer toggle
     * links the hamburger icon to the drawer.
     */
    private void setupPhoneSpecificLayout() {
        Toolbar toolbar = findViewById(R.id.toolbar_phone);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Opening and closing the drawer both record the same menu click event.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                FirebaseController.getInstance().registerClick("menu", "header");

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                FirebaseController.getInstance().registerClick("menu", "header");
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Checks the drawer item for page 0 or 1; any other page leaves the check unchanged.
        if (viewPager.getCurrentItem() == 0)
            navigationView.setCheckedItem(R.id.nav_home);
        else if (viewPager.getCurrentItem() == 1)
            navigationView.setCheckedItem(R.id.nav_kiosk);

    }

    /**
     * Entries with status code 0 are removed. The i-- keeps the index on the element that moved
     * into the removed slot, so two zeros in a row are both removed. The rest are sorted by
     * ascending priority, for example priorities 3, 1, 2 become 1, 2, 3, and tablet tabs and phone
     * menu items are added in that order. A null or empty list leaves everything untouched.
     */
    private void setupExtraContent() {
        ArrayList<ExtraContent> extraContent = RMGApplication.getInstance().getExtraContent();

        if (extraContent != null && !extraContent.isEmpty()) {
            for (int i = 0; i < extraContent.size(); i++) {
                if (extraContent.get(i).getStatusCode() == 0) {
                    extraContent.remove(i);
                    i--;
                }
            }

            Collections.sort(extraContent, new Comparator<ExtraContent>() {
                @Override
                public int compare(ExtraContent e1, ExtraContent e2) {
                    return Integer.valueOf(e1.getPriority()).compareTo(Integer.valueOf(e2.getPriority()));
                }
            });
            RMGApplication.getInstance().setExtraContent(extraContent);

            // On tablets, each entry becomes a white text tab in the extra_tabs row, 40 dp high,
            // with 3 dp padding and a 9 dp left margin (three times the padding). Tapping a tab
            // opens its URL in a full-screen web dialog.
            if (!Utils.isPhone(this)) {
                LinearLayout extraTabsHolder = findViewById(R.id.extra_tabs);

                if (RMGApplication.getInstance().getExtraContent() != null &&
                        !RMGApplication.getInstance().getExtraContent().isEmpty()) {

                    extraTabsHolder.setVisibility(View.VISIBLE);
                    // Declared final so that each click listener captures its own entry.
                    for (final ExtraContent extraTab : RMGApplication.getInstance().getExtraContent()) {
                        TextView extraTabTextView = new TextView(this);
                        int heightInDp = Utils.convertDpToPx(40, this);
                        int paddingInDp = Utils.convertDpToPx(3, this);
                        LinearLayout.LayoutParams extraTabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, heightInDp);
                        extraTabParams.setMargins(paddingInDp * 3, 0, 0, 0);
                        extraTabTextView.setLayoutParams(extraTabParams);
                        extraTabTextView.setPadding(paddingInDp, paddingInDp, paddingInDp, paddingInDp);
                        extraTabTextView.setText(extraTab.getLabel());
                        extraTabTextView.setGravity(Gravity.CENTER_VERTICAL);
                        extraTabTextView.setTextColor(ContextCompat.getColor(this, android.R.color.white));

                        extraTabTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setupExtraContentDialog(extraTab);
                            }
                        });

                        // Add to extra tab list
                        extraTabsHolder.addView(extraTabTextView);
                    }
                } else {
                    extraTabsHolder.setVisibility(View.GONE);
                }
            } else {
                // On phones, the logos are downloaded off the main thread and the drawer items are
                // added when the logos arrive.
                new DownloadDrawableAsync().execute();
            }
        }
    }

    /**
     * Reverses the list in place by recursion. For [a, b, c] it removes a, reverses [b, c] to [c,
     * b], then appends a to give [c, b, a]. The same list object is returned, and the recursion
     * depth equals the list size.
     */
    public ArrayList<ExtraContent> reverse(ArrayList<ExtraContent> extraContentList) {
        if (extraContentList.size() > 1) {
            ExtraContent temp = extraContentList.remove(0);
            reverse(extraContentList);
            extraContentList.add(temp);
        }
        return extraContentList;
    }

    /**
     * Created in onCreate. Its fragments list is read by index elsewhere in this class, and index
     * 1 is cast to KioskFragment.
     */
    public HomeFragmentPagerAdapter fragmentPagerAdapter;
    /**
     * Next view id to hand out. It starts at 1 and is static, so every instance of this screen
     * shares it.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public ViewPager viewPager;

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Works without locks: compareAndSet succeeds only if no other thread moved the counter
        // since the read, otherwise the loop retries. With the counter at 0x00FFFFFF, the method
        // returns 0x00FFFFFF and stores 1.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Blocking HTTP download that decodes the response body into a bitmap and wraps it as a
     * drawable, so it must run off the main thread, as DownloadDrawableAsync does.
     * Try-with-resources closes the stream and finally disconnects the connection, even when
     * decoding throws.
     */
    private Drawable drawableFromUrl(String url) throws IOException {
        Bitmap bitmap;

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();
        try (InputStream input = connection.getInputStream()) {
            bitmap = BitmapFactory.decodeStream(input);
        } finally {
            connection.disconnect();
        }
        return new BitmapDrawable(bitmap);
    }


    /**
     * Runs when the screen is already open and receives a new intent. addFragment true lets a
     * refresh extra reset the adapter.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        verifyIntent(intent, true);

        handleDeepLink(intent);
    }

    private void setupSplashScreenAd() {
        String splashAdvertisement = WebservicesController.getSplashAdvertisement(this);
        // Shows the launch ad at most once while the application object lives: its flag is set
        // before loading, so a recreated screen skips the ad.
        if (splashAdvertisement != null && !RMGApplication.getInstance().hasDisplayedLaunchAd) {

            showingSplashScreenAd = true;
            RMGApplication.getInstance().hasDisplayedLaunchAd = true;
            final WebView webview = findViewById(R.id.splash_adds_webview);
            webview.getSettings().setJavaScriptEnabled(true);
            // The ad's HTML is loaded with an empty base URL and zoomed out to fit through initial
            // scale 1, overview mode and a wide viewport.
            webview.loadDataWithBaseURL("", splashAdvertisement, "text/html", "UTF-8", "");
            webview.setVisibility(View.VISIBLE);
            webview.setInitialScale(1);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.getSettings().setSupportZoom(true);

            webview.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {

                    final Handler handler = new Handler();
                    // Three seconds after the ad page finishes loading, the ad is hidden, the
                    // what's-new check runs and page 2's list is set up. The cast relies on
                    // adapter item 2 being a MoreInfoFragment.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webview.setVisibility(View.GONE);
                            showingSplashScreenAd = false;
                            setupWhatsNew();
                            ((MoreInfoFragment) fragmentPagerAdapter.getItem(2)).setupRecyclerView();
                        }
                    }, 3000);
                }

                // Any link the ad tries to follow opens in a full-screen WebViewDialog instead,
                // and the ad is hidden at once. Returning true stops the ad's web view from
                // loading the link itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    webview.setVisibility(View.GONE);
                    final WebViewDialog dialog = new WebViewDialog(HomeActivity.this.getActivity(), url);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    dialog.show();
                    dialog.getWindow().setAttributes(lp);
                    return true;
                }

            });
        }
    }

    /**
     * Handles push extras, which need both key and value. article and opinion open a full-screen
     * web dialog on a URL built from the value and track the push; kanaalz opens the extra content
     * whose label is kanaalz; url opens the value itself as the URL. An unknown key, missing key
     * or value, or no extras at all reopens the last shown URL, if one is recorded.
     */
    private void verifyIntent(Intent intent, boolean addFragment) {
        if (intent.getExtras() != null) {
            if (intent.getExtras().containsKey("key") && intent.getExtras().containsKey("value")) {
                final String pushKey = intent.getStringExtra("key");
                final String pushValue = intent.getStringExtra("value");
                final String pushMessage = intent.getStringExtra("message");
                if (pushKey != null) {
                    switch (pushKey) {
                        case "article":
                            WebViewDialog dialog = new WebViewDialog(this, Constants.getArticleUrl(pushValue));
                            // The window parameters are copied before show and applied after it,
                            // which widens the dialog to MATCH_PARENT in both directions. Each
                            // full-screen web dialog in this class uses the same pattern.
                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            lp.copyFrom(dialog.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                            dialog.show();
                            dialog.getWindow().setAttributes(lp);
                            GlobalTracker.getInstance().trackArticlePushMessage(this, pushValue, pushMessage);
                            break;
                        case "opinion":
                            dialog = new WebViewDialog(this, Constants.getOpinionUrl(pushValue));
                            lp = new WindowManager.LayoutParams();
                            lp.copyFrom(dialog.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                            dialog.show();
                            dialog.getWindow().setAttributes(lp);
                            GlobalTracker.getInstance().trackOpinionPushMessage(this, pushValue, pushMessage);
                            break;
                        case "kanaalz":
                            ArrayList<ExtraContent> extraContent = RMGApplication.getInstance().getExtraContent();
                            ExtraContent kanaalzExtraContent = null;
                            // Matches the label exactly; if nothing matches, no dialog opens.
                            for (ExtraContent extraContentObject : extraContent) {
                                if (extraContentObject.getLabel().equals("kanaalz")) {
                                    kanaalzExtraContent = extraContentObject;
                                    break;
                                }
                            }
                            if (kanaalzExtraContent != null)
                                setupExtraContentDialog(kanaalzExtraContent);
                            break;
                        case "url":
                            dialog = new WebViewDialog(this, pushValue);
                            lp = new WindowManager.LayoutParams();
                            lp.copyFrom(dialog.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                            dialog.show();
                            dialog.getWindow().setAttributes(lp);
                            break;
                        default:
                            verifyIfWebViewDialogWasShowed();
                    }
                }
            } else {
                verifyIfWebViewDialogWasShowed();
            }
            // A refresh extra resets the adapter only when it comes through onNewIntent,
            // rebuilding the pages of a screen that is already running. viewPager is null when
            // onCreate skipped setup.
            if (intent.getExtras().containsKey("refresh") && addFragment) {
                if (viewPager != null)
                    viewPager.setAdapter(fragmentPagerAdapter);
            }
        } else {
            verifyIfWebViewDialogWasShowed();
        }
    }

    /**
     * Reopens the URL the application recorded as currently shown; a null URL does nothing.
     */
    private void verifyIfWebViewDialogWasShowed() {
        String currentlyShowedUrl = RMGApplication.getInstance().getCurrentlyShowedUrl(this);
        if (currentlyShowedUrl != null) {
            WebViewDialog dialog = new WebViewDialog(this, currentlyShowedUrl);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Shows at most one what's-new page per call: the first message not yet shown whose code lies
     * in the past. The code is read as a 14-digit day-month-year-hour-minute-second timestamp in
     * the default time zone. Codes that do not parse are logged and skipped, and codes still in
     * the future wait for a later call.
     */
    private void setupWhatsNew() {
        WhatsNewObject whatsNew = WebservicesController.getWhatsNewInfo();

        if (whatsNew != null && !whatsNew.getMessages().isEmpty()) {
            List<WhatsNewMessage> whatsNewMessages = SharedPreferencesManager.getShowedWhatsNewMessages(this);
            if (whatsNewMessages == null)
                whatsNewMessages = new ArrayList<WhatsNewMessage>();

            for (WhatsNewMessage message : whatsNew.getMessages()) {
                // contains relies on WhatsNewMessage's equals to match a message against those
                // already stored.
                if (!whatsNewMessages.contains(message)) {
                    String messageCode = message.getCode();

                    SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");

                    try {
                        Date dateToShow = dateFormat.parse(messageCode);
                        Date currentDate = new Date();

                        if (currentDate.after(dateToShow)) {
                            final WebViewDialog dialog = new WebViewDialog(getActivity(), message.getUrl());
                            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                            lp.copyFrom(dialog.getWindow().getAttributes());
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                            dialog.show();
                            dialog.getWindow().setAttributes(lp);
                            // Dismissing the dialog leads straight into the help overlay for the
                            // current page.
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    setHelpLayout();
                                }
                            });
                            // Recorded when the page is shown, not when it is dismissed, so a
                            // message is not repeated even if its dialog is never closed normally.
                            SharedPreferencesManager.addShowedWhatsNewMessages(this, message);
                            break;
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Opens an extra-content URL in a full-screen web dialog. It is shared by the tablet tabs, the
     * phone drawer items and the kanaalz push.
     */
    private void setupExtraContentDialog(ExtraContent extraTab) {
        final WebViewDialog dialog = new WebViewDialog(getActivity(), extraTab.getUrl());
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Builds the help overlay for the selected page; pages other than 0 and 1 get nothing. On
     * tablets, the second child of each of the first three tab views first receives tab_1 to tab_3
     * so the overlay can highlight them. This reaches into TabLayout's own view tree and needs at
     * least three tabs.
     */
    private void setHelpLayout() {
        if (!Utils.isPhone(this)) {
            ((ViewGroup) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0)).getChildAt(1).setId(R.id.tab_1);
            ((ViewGroup) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(1)).getChildAt(1).setId(R.id.tab_2);
            ((ViewGroup) ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(2)).getChildAt(1).setId(R.id.tab_3);
        }

        // Passed to the showcase so highlight positions account for the status bar; see
        // isCompensationNeeded.
        boolean needStatusbarCompensation = isCompensationNeeded();
        // Any orientation that is not landscape counts as portrait, including an undefined one.
        boolean isPortrait = !(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        int whichPage = viewPagerSelectedIndex;

        // Page 0: the phone highlights the magazines list and the hamburger icon, and the tablet
        // highlights settings, the cover and the image cover. Both highlight login and, if
        // present, the read-now button. Optional views are checked with findViewById first, so
        // missing ones are skipped.
        if (whichPage == 0) {
            if (Utils.isPhone(getActivity())) {
                tutoShowcase = TutoShowcase.from(this, needStatusbarCompensation).setContentView(R.layout.help_home_overlay_phone);

                if (findViewById(R.id.magazines_scrollview) != null)
                    tutoShowcase.on(R.id.magazines_scrollview).addRect(10, 10, OpacityGradient.NONE,
                            R.id.edition_tips, R.drawable.arrow_straight_down,
                            AnchorType.BOTTOM_RIGHT, AnchorType.TOP_RIGHT);
                // The overlay's hamburger placeholder is moved 12 dp from the left edge before it
                // is circled.
                findViewById(R.id.hamburger_icon_overlay).setX(Utils.convertDpToPx(12, this));

                tutoShowcase.on(R.id.hamburger_icon_overlay).addCircle();
            } else {
                tutoShowcase = TutoShowcase.from(this, needStatusbarCompensation).setContentView(R.layout.help_home_overlay).withDismissView(R.id.close_help);
                tutoShowcase.on(R.id.toolbar_settings).addCircle();
                if (findViewById(R.id.cover_layout) != null)
                    tutoShowcase.on(R.id.cover_layout).addRect(10, 10, OpacityGradient.LEFT,
                            R.id.edition_tips, R.drawable.arrow_straight_down,
                            isPortrait ? AnchorType.BOTTOM_LEFT : AnchorType.BOTTOM, AnchorType.TOP);

            }


            tutoShowcase.on(R.id.toolbar_login).addCircle();

            if (!Utils.isPhone(this)) {
                tutoShowcase.on(R.id.tab_1).addRect(15, 15, OpacityGradient.NONE)
                        .on(R.id.tab_2).addRect(15, 15, OpacityGradient.NONE)
                        .on(R.id.tab_3).addRect(15, 15, OpacityGradient.NONE);
            }
            if (!Utils.isPhone(getActivity())) {
                if (findViewById(R.id.imageCover) != null)
                    tutoShowcase.on(R.id.imageCover).addRect(10, 10, OpacityGradient.RIGHT);
            }

            // Portrait uses the down arrow with BOTTOM and TOP anchors; landscape uses the up
            // arrow with the anchors swapped.
            if (findViewById(R.id.lees_nu_button) != null)
                tutoShowcase.on(R.id.lees_nu_button).addRect(10, 10, OpacityGradient.NONE,
                        R.id.read_now_tips, isPortrait ? R.drawable.arrow_straight_down : R.drawable.arrow_straight_up,
                        isPortrait ? AnchorType.BOTTOM : AnchorType.TOP, isPortrait ? AnchorType.TOP : AnchorType.BOTTOM);
            tutoShowcase.show();


        } else if (whichPage == 1) {

            final GridView kioskGrid = findViewById(R.id.kiosk_gridView);
            // Scrolling to the first item makes getChildAt(0) the first grid item, so the child
            // indexes below count from the top.
            kioskGrid.setSelection(0);

            // Wait briefly so the kiosk grid has laid out its children before they are highlighted.
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Branches on portrait or landscape first. It then distinguishes three cases:
                    // the date list showing for a logged-out user who is online, which also
                    // highlights one grid item; no date open for a logged-out user who is online,
                    // which builds an overlay only inside extra editions; and everything else,
                    // which shows the read tip.
                    boolean isLoggedIn = Utils.Login.hasAccess(getActivity());

                    if (isPortrait) {
                        // In the portrait date list, the phone gives grid child 1 and the tablet
                        // gives child 4 the custom_kiosk_grid_item_id, so the overlay can target
                        // it. Child 0 is highlighted with the subscription tip either way.
                        if (RMGApplication.getInstance().kioskPublicationDatesShowed && !isLoggedIn && RMGApplication.getInstance().isDeviceConnected()) {
                            if (Utils.isPhone(getActivity())) {
                                if (kioskGrid.getChildAt(1) != null)
                                    kioskGrid.getChildAt(1).setId(R.id.custom_kiosk_grid_item_id);

                                tutoShowcase = TutoShowcase.from(getActivity(), needStatusbarCompensation)
                                        .setContentView(R.layout.help_kiosk_overlay_phone)
                                        .withDismissView(R.id.close_help);

                                if (kioskGrid.getChildAt(0) != null)
                                    tutoShowcase.on(kioskGrid.getChildAt(0).getId()).
                                        addRect(10, 10, OpacityGradient.NONE, R.id.subscription_magazine_tips, R.drawable.arrow_straight_down,
                                                AnchorType.BOTTOM, AnchorType.TOP);
                            } else {
                                if (kioskGrid.getChildAt(4) != null)
                                    kioskGrid.getChildAt(4).setId(R.id.custom_kiosk_grid_item_id);

                                tutoShowcase = TutoShowcase.from(getActivity(), needStatusbarCompensation)
                                        .setContentView(R.layout.help_kiosk_overlay)
                                        .withDismissView(R.id.close_help);

                                // The kiosk and extra-edition buttons are highlighted only when
                                // extra publications exist; otherwise their tips are hidden.
                                if (!RMGApplication.getInstance().emptyExtraPublication)
                                    tutoShowcase.on(R.id.kiosk_kiosk_button).addRect(10, 10, OpacityGradient.NONE,
                                            R.id.kiosk_tab_tips, R.drawable.arrow_straight_down,
                                            AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT)
                                            .on(R.id.kiosk_extra_edities_button).addRect(10, 10, OpacityGradient.NONE,
                                            R.id.extra_tab_tips, R.drawable.arrow_straight_down,
                                            AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT);
                                else {
                                    findViewById(R.id.kiosk_tab_tips).setVisibility(View.INVISIBLE);
                                    findViewById(R.id.extra_tab_tips).setVisibility(View.INVISIBLE);
                                }

                                if (kioskGrid.getChildAt(0) != null)
                                    tutoShowcase.on(kioskGrid.getChildAt(0).getId()).
                                        addRect(10, 10, OpacityGradient.NONE, R.id.subscription_magazine_tips, R.drawable.arrow_straight_down,
                                                AnchorType.BOTTOM, AnchorType.TOP);
                            }

                            // If no grid child received the custom id, for example because the
                            // grid is too short, the magazine tip is hidden instead.
                            if (findViewById(R.id.custom_kiosk_grid_item_id) != null)
                                tutoShowcase.on(R.id.custom_kiosk_grid_item_id)
                                        .addRect(10, 10, OpacityGradient.NONE, R.id.magazine_tips, R.drawable.arrow_straight_down,
                                                AnchorType.BOTTOM, AnchorType.TOP);
                            else {
                                findViewById(R.id.magazine_tips).setVisibility(View.INVISIBLE);

                            }
                            tutoShowcase.show();

                        } else if (RMGApplication.getInstance().showedPublicationDate == null && !isLoggedIn && RMGApplication.getInstance().isDeviceConnected()) {
                            // Outside extra editions, this branch builds no new overlay, so
                            // tutoShowcase keeps whatever it held before.
                            if (RMGApplication.getInstance().inExtraEditions) {
                                if (Utils.isPhone(getActivity())) {
                                    tutoShowcase = TutoShowcase.from(getActivity(), needStatusbarCompensation)
                                            .setContentView(R.layout.help_kiosk_overlay_phone)
                                            .withDismissView(R.id.close_help);

                                    if (kioskGrid.getChildAt(0) != null)
                                        tutoShowcase.on(kioskGrid.getChildAt(0).getId()).
                                            addRect(10, 10, OpacityGradient.NONE, R.id.subscription_magazine_tips, R.drawable.arrow_straight_down,
                                                    AnchorType.BOTTOM, AnchorType.TOP);
                                } else {
                                    tutoShowcase = TutoShowcase.from(getActivity(), needStatusbarCompensation)
                                            .setContentView(R.layout.help_kiosk_overlay)
                                            .withDismissView(R.id.close_help);

                                    if (!RMGApplication.getInstance().emptyExtraPublication)
                                        tutoShowcase.on(R.id.kiosk_kiosk_button).addRect(10, 10, OpacityGradient.NONE,
                                                R.id.kiosk_tab_tips, R.drawable.arrow_straight_down,
                                                AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT)
                                                .on(R.id.kiosk_extra_edities_button).addRect(10, 10, OpacityGradient.NONE,
                                                R.id.extra_tab_tips, R.drawable.arrow_straight_down,
                                                AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT);

                                    else {
                                        findViewById(R.id.kiosk_tab_tips).setVisibility(View.INVISIBLE);
                                        findViewById(R.id.extra_tab_tips).setVisibility(View.INVISIBLE);
                                    }
                                    if (kioskGrid.getChildAt(0) != null)
                                        tutoShowcase.on(kioskGrid.getChildAt(0).getId()).
                                            addRect(10, 10, OpacityGradient.NONE, R.id.subscription_magazine_tips, R.drawable.arrow_straight_down,
                                                    AnchorType.BOTTOM, AnchorType.TOP);
                                }

                                tutoShowcase.show();

                                if (isLoggedIn)
                                    ((TextView) findViewById(R.id.subscription_magazine_tips)).setText(getResources().getString(R.string.kiosk_magazine_read_tip));
                                else
                                    ((TextView) findViewById(R.id.subscription_magazine_tips)).setText(getResources().getString(R.string.kiosk_magazine_buy_tip));

                                // Hides the single-magazine tip, leaving only the subscription
                                // tip.
                                findViewById(R.id.magazine_tips).setVisibility(View.GONE);
                            }
                        } else {
                            // The remaining portrait case covers a logged-in user, no connection,
                            // or an open date: the overlay shows the read tip, and an empty grid
                            // hides the subscription tip.
                            if (Utils.isPhone(getActivity())) {
                                tutoShowcase = TutoShowcase.from(getActivity(), needStatusbarCompensation)
                                        .setContentView(R.layout.help_kiosk_overlay_phone)
                                        .withDismissView(R.id.close_help);
                            } else {
                                tutoShowcase = TutoShowcase.from(getActivity(), needStatusbarCompensation)
                                        .setContentView(R.layout.help_kiosk_overlay)
                                        .withDismissView(R.id.close_help);

                                if (!RMGApplication.getInstance().emptyExtraPublication)
                                    tutoShowcase.on(R.id.kiosk_kiosk_button).addRect(10, 10, OpacityGradient.NONE,
                                            R.id.kiosk_tab_tips, R.drawable.arrow_straight_down,
                                            AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT)
                                            .on(R.id.kiosk_extra_edities_button).addRect(10, 10, OpacityGradient.NONE,
                                            R.id.extra_tab_tips, R.drawable.arrow_straight_down,
                                            AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT);
                                else {
                                    findViewById(R.id.kiosk_tab_tips).setVisibility(View.INVISIBLE);
                                    findViewById(R.id.extra_tab_tips).setVisibility(View.INVISIBLE);
                                }
                            }

                            if (kioskGrid.getChildAt(0) != null)
                                tutoShowcase.on(kioskGrid.getChildAt(0).getId()).
                                        addRect(10, 10, OpacityGradient.NONE, R.id.subscription_magazine_tips, R.drawable.arrow_straight_down,
                                                AnchorType.BOTTOM, AnchorType.TOP);
                            else {
                                findViewById(R.id.subscription_magazine_tips).setVisibility(View.INVISIBLE);
                            }

                            tutoShowcase.show();

                            ((TextView) findViewById(R.id.subscription_magazine_tips)).setText(getResources().getString(R.string.kiosk_magazine_read_tip));

                            findViewById(R.id.magazine_tips).setVisibility(View.GONE);
                        }


                    } else if (RMGApplication.getInstance().kioskPublicationDatesShowed && !isLoggedIn && RMGApplication.getInstance().isDeviceConnected()
                            && kioskGrid.getChildAt(3) != null) {

                        // Landscape date list, guarded by child 3 existing: child 3 receives the
                        // custom id, and both child 0 and child 3 are highlighted.
                        kioskGrid.getChildAt(3).setId(R.id.custom_kiosk_grid_item_id);

                        tutoShowcase = TutoShowcase.from(getActivity(), needStatusbarCompensation)
                                .setContentView(R.layout.help_kiosk_overlay)
                                .withDismissView(R.id.close_help);

                        if (!RMGApplication.getInstance().emptyExtraPublication)
                            tutoShowcase.on(R.id.kiosk_kiosk_button).addRect(10, 10, OpacityGradient.NONE,
                                    R.id.kiosk_tab_tips, R.drawable.arrow_straight_down,
                                    AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT)
                                    .on(R.id.kiosk_extra_edities_button).addRect(10, 10, OpacityGradient.NONE,
                                    R.id.extra_tab_tips, R.drawable.arrow_straight_down,
                                    AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT);
                        else {
                            findViewById(R.id.kiosk_tab_tips).setVisibility(View.INVISIBLE);
                            findViewById(R.id.extra_tab_tips).setVisibility(View.INVISIBLE);
                        }

                        tutoShowcase.on(kioskGrid.getChildAt(0).getId()).
                                addRect(10, 10, OpacityGradient.NONE, R.id.subscription_magazine_tips, R.drawable.arrow_straight_down,
                                        AnchorType.BOTTOM, AnchorType.TOP)
                                .on(R.id.custom_kiosk_grid_item_id)
                                .addRect(10, 10, OpacityGradient.NONE, R.id.magazine_tips, R.drawable.arrow_straight_down,
                                        AnchorType.BOTTOM, AnchorType.TOP);

                        tutoShowcase.show();

                    } else if (RMGApplication.getInstance().showedPublicationDate == null && !isLoggedIn && RMGApplication.getInstance().isDeviceConnected()) {
                        // Landscape with no date open: as in portrait, an overlay appears only in
                        // extra editions, and here the kiosk buttons are highlighted without
                        // checking emptyExtraPublication.
                        if (RMGApplication.getInstance().inExtraEditions) {
                            tutoShowcase = TutoShowcase.from(getActivity(), needStatusbarCompensation)
                                    .setContentView(R.layout.help_kiosk_overlay)
                                    .withDismissView(R.id.close_help);

                            tutoShowcase.on(R.id.kiosk_kiosk_button).addRect(10, 10, OpacityGradient.NONE,
                                    R.id.kiosk_tab_tips, R.drawable.arrow_straight_down,
                                    AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT)
                                    .on(R.id.kiosk_extra_edities_button).addRect(10, 10, OpacityGradient.NONE,
                                    R.id.extra_tab_tips, R.drawable.arrow_straight_down,
                                    AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT);
                            if (kioskGrid.getChildAt(0) != null)
                                tutoShowcase.on(kioskGrid.getChildAt(0).getId()).
                                    addRect(10, 10, OpacityGradient.NONE, R.id.subscription_magazine_tips, R.drawable.arrow_straight_down,
                                            AnchorType.BOTTOM, AnchorType.TOP);

                            tutoShowcase.show();

                            if (isLoggedIn)
                                ((TextView) findViewById(R.id.subscription_magazine_tips)).setText(getResources().getString(R.string.kiosk_magazine_read_tip));
                            else
                                ((TextView) findViewById(R.id.subscription_magazine_tips)).setText(getResources().getString(R.string.kiosk_magazine_buy_tip));

                            findViewById(R.id.magazine_tips).setVisibility(View.GONE);
                        }
                    } else {
                        // Landscape fallback, the same as the portrait fallback with the tablet
                        // overlay layout.
                        tutoShowcase = TutoShowcase.from(getActivity(), needStatusbarCompensation)
                                .setContentView(R.layout.help_kiosk_overlay)
                                .withDismissView(R.id.close_help);

                        if (!RMGApplication.getInstance().emptyExtraPublication)
                            tutoShowcase.on(R.id.kiosk_kiosk_button).addRect(10, 10, OpacityGradient.NONE,
                                    R.id.kiosk_tab_tips, R.drawable.arrow_straight_down,
                                    AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT)
                                    .on(R.id.kiosk_extra_edities_button).addRect(10, 10, OpacityGradient.NONE,
                                    R.id.extra_tab_tips, R.drawable.arrow_straight_down,
                                    AnchorType.BOTTOM_RIGHT, AnchorType.TOP_LEFT);
                        else {
                            findViewById(R.id.kiosk_tab_tips).setVisibility(View.INVISIBLE);
                            findViewById(R.id.extra_tab_tips).setVisibility(View.INVISIBLE);
                        }

                        if (kioskGrid.getChildAt(0) != null)
                            tutoShowcase.on(kioskGrid.getChildAt(0).getId()).
                                    addRect(10, 10, OpacityGradient.NONE, R.id.subscription_magazine_tips, R.drawable.arrow_straight_down,
                                            AnchorType.BOTTOM, AnchorType.TOP);
                        else
                            findViewById(R.id.subscription_magazine_tips).setVisibility(View.INVISIBLE);

                        tutoShowcase.show();

                        ((TextView) findViewById(R.id.subscription_magazine_tips)).setText(getResources().getString(R.string.kiosk_magazine_read_tip));
                        findViewById(R.id.magazine_tips).setVisibility(View.GONE);
                    }
                }
            }, 50);
        }

    }

    /**
     * On API 19 and below, compensation is needed when the visible frame starts below y = 0, which
     * means something such as a status bar takes the top. From API 20 on, tablets always
     * compensate and phones never do.
     */
    private boolean isCompensationNeeded() {
        boolean needCompensation = true;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            Rect rectangle = new Rect();
            Window window = getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

            needCompensation = rectangle.top != 0;
        } else
            needCompensation = !Utils.isPhone(this);
        return needCompensation;
    }

    private void setColors() {
        // API 23 and later use ContextCompat; older versions use Resources.getColor. Selected and
        // unselected tab text are both white, so only the black indicator marks the selected tab.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.black));
            tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.white), ContextCompat.getColor(this, R.color.white));
        } else {
            tabLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.black));
            tabLayout.setTabTextColors(getResources().getColor(R.color.white), getResources().getColor(R.color.white));
        }
    }

    /**
     * Back is handled in this order: close an open drawer, then dismiss a help overlay. On home it
     * hides the open contents panel or passes Back on. On the kiosk it closes an open publication
     * date back to the date list or goes home. On other pages it goes to page 0.
     */
    @Override
    public void onBackPressed() {

        // drawer_layout exists only in the phone layout, so this is null on tablets.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START);

        else if (tutoShowcase != null) {
            tutoShowcase.dismiss();
            tutoShowcase = null;
        } else if (onHomePage) {
            if (findViewById(R.id.inhoud_container).getVisibility() == View.VISIBLE) {
                findViewById(R.id.inhoud_container).setVisibility(View.GONE);
                findViewById(R.id.inhoud_arrow).setVisibility(View.INVISIBLE);
            } else
                super.onBackPressed();
        } else if (onKioskPage) {
            KioskFragment fragment = (KioskFragment) fragmentPagerAdapter.fragments.get(1);
            // Closing an open date puts the kiosk flags back to the date-list view and hides the
            // download-all button.
            if (RMGApplication.getInstance().showedPublicationDate != null) {
                fragment.setupPublicationDateAdapter();
                RMGApplication.getInstance().showedPublicationDate = null;
                findViewById(R.id.download_all_button).setVisibility(View.GONE);
                RMGApplication.getInstance().kioskPublicationDatesShowed = true;
                RMGApplication.getInstance().inExtraEditions = false;
            } else
                setViewPagerPage(0);
        } else {
            if (viewPagerSelectedIndex != 0) {
                setViewPagerPage(0);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Everything runs through runOnUiThread, so callers on any thread are handled. Success with
     * access restarts the screen, and a triplet login needs nothing more here. Otherwise a
     * NOACCESS status shows a dialog that leads to the no-access page, any other status shows the
     * stored error code, and the refresh timer stops. Failure restarts the screen.
     */
    @Override
    public void onLoginPerformed(final boolean success) {
        runOnUiThread(() -> {
            if (success) {
                if (Utils.Login.hasAccess(this)) {
                    restartActivity();
                } else if (Utils.Login.isTripletClone()) {
                    //LoginTriplet success.
                } else {
                    // getUserInfo stores an empty string when the response has no licenseStatus.
                    if (RMGApplication.getInstance().userInfo.licenseStatus.equals("NOACCESS")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.no_access_message)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        showNoAccessWebView();
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                        AlertDialog msg = builder.create();
                        msg.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(RMGApplication.getInstance().userInfo.errorCode).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                        AlertDialog msg = builder.create();
                        msg.show();

                        //LoginFail, stop timer.
                    }
                    // With the timer stopped, no further refresh comes back through this path.
                    stopTimer();
                }
            } else {
                restartActivity();
            }
        });
    }

    /**
     * Formats NO_ACCESS_URL with two arguments, the current access token and a callback URI.
     */
    final void showNoAccessWebView(){
        WebViewDialog dialog = new WebViewDialog(this, String.format(new WebserviceConstants().NO_ACCESS_URL, RMGApplication.getInstance().userInfo.accessToken, "be.roularta.db://callback"));
        dialog.show();
    }

    /**
     * A logout request goes through the OAuth end-session flow.
     */
    @Override
    public void needToLogout() {
        logout();
    }

    /**
     * The timer's first run (delay 0) and the direct call below both start a refresh; after that,
     * refreshes follow every 20 seconds.
     */
    private void setupRefreshAuthentication() {
        if (Utils.Login.isLoggedIn(this)) {
            startTimer();
            refreshAuthentication();
        }
    }

    private void showErrorNetworkDialog() {
        // Uses MyDialogTheme; the OK button only closes the dialog.
        final AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
        alert.setMessage(getResources().getString(R.string.no_network));
        alert.setPositiveButton(getResources().getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        alert.show();
    }

    private void deleteOldPublications() {
        int deletePublicationPreference = SharedPreferencesManager.getMagazineDeletePreference(this);

        // A preference of 0 turns automatic deletion off. Any other value is the age in months
        // beyond which standard and extra publications are removed.
        if (deletePublicationPreference != 0) {
            deleteOldStandardPublications(deletePublicationPreference);
            deleteOldExtraPublications(deletePublicationPreference);
        }
    }

    /**
     * For each saved publication date older than the limit, deletes the downloaded tablet or
     * magazine files of its publications, removes the date from the saved JSON and tracks the
     * deletion. If the one-time warning is due, it is shown instead and the loop stops before
     * anything is deleted.
     */
    private void deleteOldStandardPublications(int months) {
        List<PublicationDate> allPublicationDates = SavePublicationDate.readFromJson();
        for (PublicationDate date : allPublicationDates) {
            // Defaults to now, so a date that fails to parse counts as recent and is kept.
            Date dateForCheck = new Date();
            try {
                dateForCheck = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).parse(date.getDate());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The negated count shifts today back. With 3, a yyyyMMdd date more than three months
            // before today is deleted.
            if (isOlderThen(-months, dateForCheck)) {
                if (showWarningIfNeeded(months))
                    break;
                for (Publication publication : date.getPublicationList()) {
                    if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey()) ||
                            Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey()))
                        Utils.Publication.deletePublicationCoverAsyncTask(publication.getPublicationKey(), getResources().getString(R.string.deleting));
                }
                SavePublicationDate.deletePublicationDateFromJson(date);
                GlobalTracker.getInstance().trackDeletePublicationPressed();
            }
        }
    }

    private void deleteOldExtraPublications(int months) {
        List<Publication> allExtraPublications = SaveExtraPublication.readFromJson();
        for (Publication publication : allExtraPublications) {
            Date dateForCheck = new Date();
            try {
                // An extra publication's key holds its date after the group code. The code is
                // stripped and the rest is parsed as yyyyMMdd; a key that does not parse keeps its
                // publication.
                dateForCheck = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).parse(publication.getPublicationKey().replace(RMGApplication.getInstance().getGroupCode(), ""));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (isOlderThen(-months, dateForCheck)) {
                if (showWarningIfNeeded(months))
                    break;

                if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey()) ||
                        Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) {
                    Utils.Publication.deletePublicationCoverAsyncTask(publication.getPublicationKey(), getResources().getString(R.string.deleting));
                }

                SaveExtraPublication.deletePublicationFromJson(publication);
                GlobalTracker.getInstance().trackDeletePublicationPressed();
            }
        }
    }

    /**
     * Shows the delete warning only once. The preference is cleared right after show, before any
     * button is pressed, so returning true halts the current pass, and later passes, including the
     * ones OK starts, delete without asking. The other button opens settings instead.
     */
    private boolean showWarningIfNeeded(int months) {
        if (SharedPreferencesManager.shouldShowDeleteWarning(this)) {
            AlertDialog.Builder alertDialogBuilder;
            // API 21 and later get MyDialogTheme; older versions get the default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            else
                alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder.setTitle(getResources().getString(R.string.delete_warning_title))
                    .setMessage(getResources().getString(R.string.delete_warning_text))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            deleteOldStandardPublications(months);
                            deleteOldExtraPublications(months);

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.delete_warning_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            new SettingsDialog(HomeActivity.this).show();
                        }
                    })
                    .setIcon(R.drawable.ic_warning_red_24dp).show();

            SharedPreferencesManager.setShouldShowDeleteWarning(this, false);
            return true;
        }
        return false;
    }

    /**
     * True when the date is before now shifted by months, and callers pass a negative count. For
     * example, with today in month 5 and months = -3, the cutoff is the same day in month 2, and
     * any earlier date returns true.
     */
    private boolean isOlderThen(int months, Date date) {
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.add(Calendar.MONTH, months);

        Date oneMonthBefore = calendarNow.getTime();
        return (date.compareTo(oneMonthBefore) < 0);
    }

    /**
     * Switches pages with animation. On phones it also checks the matching drawer item for pages 0
     * to 2, so navigationView must already be set by setupPhoneSpecificLayout.
     */
    public void setViewPagerPage(int pageIndex) {
        viewPager.setCurrentItem(pageIndex, true);
        if (Utils.isPhone(this)) {
            if (pageIndex == 0)
                navigationView.setCheckedItem(R.id.nav_home);
            else if (pageIndex == 1)
                navigationView.setCheckedItem(R.id.nav_kiosk);
            else if (pageIndex == 2)
                navigationView.setCheckedItem(R.id.nav_more_about_us);
        }
    }

    /**
     * Parses the webservice's user-info string. accessGranted and licenseStatus default to false
     * and an empty string, and the first validation becomes errorCode. If either access field
     * differs from the stored value, for example accessGranted false before and true now, the
     * login handler runs to restart or warn; an unchanged result is only saved. A body that is not
     * valid JSON is ignored and nothing is stored.
     */
    private void getUserInfo(final String idToken) {
        String serviceResult = WebservicesController.getUserInfo();

        try {
            JSONObject jsonObject = new JSONObject(serviceResult);
            boolean accessGranted = JSONUtils.getJsonBool(jsonObject, "accessGranted", false);
            String licenseStatus = JSONUtils.getJsonString(jsonObject, "licenseStatus", "");

            JSONArray validations = JSONUtils.getJsonArray(jsonObject, "validations", new JSONArray());
            // If reading the first validation fails, a generic login-failure text is stored
            // instead.
            if (validations != null && validations.length() > 0) {
                try {
                    String firstValidation = validations.getString(0);
                    RMGApplication.getInstance().userInfo.errorCode = firstValidation;
                } catch (JSONException e) {
                    RMGApplication.getInstance().userInfo.errorCode = getResources().getString(R.string.login_onewelcome_fail);
                }
            }

            // Compared before the fields are overwritten, so the check sees the old values.
            boolean alreadyLoggedIn = true;
            if (RMGApplication.getInstance().userInfo.accessGranted != accessGranted ||
                    !RMGApplication.getInstance().userInfo.licenseStatus.equals(licenseStatus))
                alreadyLoggedIn = false;

            RMGApplication.getInstance().userInfo.accessGranted = accessGranted;
            RMGApplication.getInstance().userInfo.licenseStatus = licenseStatus;
            RMGApplication.getInstance().userInfo.dateOfFetching = new Date();
            SharedPreferencesManager.saveUserInfo(this);

            // Name and email come from the id token's claims. A decode error or a missing claim
            // leaves the previous values in place.
            try {
                String decodedToken = JWTUtils.decoded(idToken);
                JSONObject tokenObject = new JSONObject(decodedToken);
                String name = tokenObject.getString("name");
                String email = tokenObject.getString("email");
                RMGApplication.getInstance().userInfo.name = name;
                RMGApplication.getInstance().userInfo.email = email;
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferencesManager.saveUserInfo(this);
            if (!alreadyLoggedIn)
                onLoginPerformed(true);
        } catch (JSONException e) {
        }
    }

    /**
     * The timer lives on the application so it outlasts screen restarts. cancel stops future runs,
     * and clearing the field lets startTimer and onDestroy see that no timer is running.
     */
    private void stopTimer() {
        if (RMGApplication.getInstance().tokenRefreshTimer != null) {
            RMGApplication.getInstance().tokenRefreshTimer.cancel();
            RMGApplication.getInstance().tokenRefreshTimer = null;
        }
    }

    /**
     * Replaces any running timer and records the new one in refreshTimer. CustomTimerTask runs at
     * once and then every 20000 ms at a fixed rate.
     */
    private void startTimer() {
        if (RMGApplication.getInstance().tokenRefreshTimer != null) {
            stopTimer();
        }

        RMGApplication.getInstance().tokenRefreshTimer = new Timer();
        refreshTimer = RMGApplication.getInstance().tokenRefreshTimer;
        CustomTimerTask customTimerTask = new CustomTimerTask();
        RMGApplication.getInstance().tokenRefreshTimer.scheduleAtFixedRate(customTimerTask, 0, 20000);
    }

    /**
     * Runs on the Timer's background thread.
     */
    class CustomTimerTask extends TimerTask {

        @Override
        public void run() {
            // Triplet logins log in again with the stored subscription number, zip code and house
            // number; a failure clears all three, stops the timer and restarts the screen. OAuth
            // users with a stored access token get a token refresh, and users with neither are
            // skipped.
            if (Utils.Login.isTripletClone()) {
                WebservicesController.getTripletLogin(new LoginListener() {
                    @Override
                    public void onLoginPerformed(boolean success) {
                        if (!success) {
                            SharedPreferencesManager.setSubscriptionNumber(HomeActivity.this, "");
                            SharedPreferencesManager.setZipCode(HomeActivity.this, "");
                            SharedPreferencesManager.setHouseNumber(HomeActivity.this, "");
                            stopTimer();
                            restartActivity();
                        }
                    }

                    @Override
                    public void needToLogout() {

                    }
                }, SharedPreferencesManager.getSubscriptionNumber(HomeActivity.this), SharedPreferencesManager.getZipCode(HomeActivity.this), SharedPreferencesManager.getHouseNumber(HomeActivity.this));
            } else if (RMGApplication.getInstance().userInfo.accessToken != null && !RMGApplication.getInstance().userInfo.accessToken.equals(""))
                refreshAuthentication();
        }
    }

    /**
     * Returns early when there is no auth state. Otherwise the auth library refreshes the tokens
     * if needed and calls back. An error clears user info and restarts the screen logged out;
     * success saves the state, stores the new access token and loads user info from the id token.
     */
    private void refreshAuthentication() {
        if (OAuthController.getInstance().getAuthenticationState() == null) {
            return;
        }

        OAuthController.getInstance().getAuthenticationState().performActionWithFreshTokens(
                OAuthController.getInstance().getAuthorizationService(this),
                (accessToken, idToken, ex) -> {
                    if (ex != null) {
                        // negative response
                        RMGApplication.getInstance().userInfo.clear(this);
                        restartActivity();
                        return;
                    } else {
                        OAuthController.getInstance().saveAuthState();
                        // positive response
                        RMGApplication.getInstance().userInfo.accessToken = accessToken;
                        getUserInfo(idToken);
                    }
                });
    }

    /**
     * Starts a fresh instance with a fade and finishes this one. The new instance may start its
     * own timer before this one's onDestroy runs, and the refreshTimer check there leaves that
     * newer timer running.
     */
    public void restartActivity() {
        Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
        startActivity(intent);
        HomeActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    /**
     * Only the URI authority is used. kiosk and esingles open page 1, and esingles also switches
     * the kiosk to extra editions in a posted runnable. meervanons opens page 2, instellingen
     * opens settings, and any other authority does nothing.
     */
    private void handleDeepLink(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String deepLinkAuthority = uri.getAuthority();
                if (deepLinkAuthority != null) {
                    if (deepLinkAuthority.equals("kiosk")) {
                        setViewPagerPage(1);
                    } else if (deepLinkAuthority.equals("esingles")) {
                        setViewPagerPage(1);
                        // Posted so it runs after the page switch has been processed.
                        viewPager.post(new Runnable() {
                            public void run() {
                                ((KioskFragment) fragmentPagerAdapter.fragments.get(1)).setExtraView();
                            }
                        });

                    } else if (deepLinkAuthority.equals("meervanons")) {
                        setViewPagerPage(2);
                    } else if (deepLinkAuthority.equals("instellingen")) {
                        new SettingsDialog(this).show();
                    }
                }
            }
        }
    }


    /**
     * Tears down in order: unregisters from the application, drops the receiver registered in
     * onCreate, stops the observer loop, and stops the shared timer only if it is still the one
     * this instance created.
     */
    @Override
    public void onDestroy() {
        RMGApplication.getInstance().setHomeActivity(null);
        if (connectionBroadcastReceiver != null) {
            unregisterReceiver(connectionBroadcastReceiver);
            connectionBroadcastReceiver = null;
        }
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (RMGApplication.getInstance().tokenRefreshTimer == refreshTimer) stopTimer();
        super.onDestroy();
    }

    /**
     * While another activity covers this one, the application sees no home screen; onStart
     * registers it again.
     */
    @Override
    public void onStop() {
        RMGApplication.getInstance().setHomeActivity(null);
        super.onStop();
    }

    @Override
    public void onStart() {
        RMGApplication.getInstance().setHomeActivity(this);
        // When a reload was flagged elsewhere, the screen restarts itself and clears the flag;
        // super.onStart still runs for this finishing instance.
        if (RMGApplication.getInstance().homeActivityNeedsReload) {
            restartActivity();
            RMGApplication.getInstance().homeActivityNeedsReload = false;
        }
        super.onStart();
    }

    /**
     * Fixed drawer items map to pages; kiosk and extra editions also switch the kiosk fragment's
     * view after the page change is posted. Share sends this app's store link through a chooser,
     * settings opens its dialog, and generated ids open their extra content. The drawer closes for
     * every item, and returning true marks the tap handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            setViewPagerPage(0);
        } else if (id == R.id.nav_kiosk) {
            setViewPagerPage(1);
            viewPager.post(new Runnable() {
                public void run() {
                    ((KioskFragment) fragmentPagerAdapter.fragments.get(1)).setKioskView();
                }
            });
        } else if (id == R.id.nav_extra_editions) {
            setViewPagerPage(1);
            viewPager.post(new Runnable() {
                public void run() {
                    ((KioskFragment) fragmentPagerAdapter.fragments.get(1)).setExtraView();
                }
            });
        } else if (id == R.id.nav_more_about_us) {
            setViewPagerPage(2);
        } else if (id == R.id.nav_share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The store link is built from this app's package name.
            String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.app_name)));
            FirebaseController.getInstance().shareAction("app", "share");
        } else if (id == R.id.nav_settings) {
            new SettingsDialog(this).show();
        } else if (extraContentPhoneMap.containsKey(id)) {
            ExtraContent extraTab = extraContentPhoneMap.get(id);
            setupExtraContentDialog(extraTab);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        return true;
    }

    /**
     * Marks the home screen as in the foreground and not reading. The update check runs only when
     * the block has a minimum version and the dialog was not cancelled; needsUpdate compares the
     * fixed version string below with that minimum.
     */
    @Override
    public void onResume() {
        super.onResume();
        RMGApplication.getInstance().readingMagazine = false;
        RMGApplication.getInstance().homeActivityInForeground = true;
        if (mAppBlok != null && mAppBlok.getMinimumVersion() != null && !showedVersioningDialog) {
            String currentVersionName = "4.2.0";
            if (VersioningUtils.needsUpdate(currentVersionName, mAppBlok.getMinimumVersion())) {
                showVersioningDialog();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        RMGApplication.getInstance().homeActivityInForeground = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the cancel flag that onCreate restores.
        outState.putBoolean("showedVersioningDialog", showedVersioningDialog);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Neither branch checks resultCode. For 1999, an error shows its message; otherwise the
        // response goes into the auth state, which is saved before tokens are requested. For 2000,
        // local user info is cleared, the state is saved and the screen restarts logged out.
        if (requestCode == AUTH_ACTIVITY_RESULT) {
            AuthorizationResponse response = AuthorizationResponse.fromIntent(intent);
            AuthorizationException exception = AuthorizationException
                    .fromIntent(intent);

            if (exception != null) {
                // authorization failed, show error
                displayAuthenticationError(exception.getMessage());
            } else {
                // record response
                OAuthController.getInstance().getAuthenticationState().update(response, exception);
                OAuthController.getInstance().saveAuthState();

                getAuthenticationToken();
            }
        } else if (requestCode == AUTH_END_ACTIVITY_RESULT) {
            // After logout.
            RMGApplication.getInstance().userInfo.clear(this);
            OAuthController.getInstance().saveAuthState();

            restartActivity();
        }
    }

    private void getAuthenticationToken() {

        // The auth state is updated and saved either way. A response then stores the access and
        // refresh tokens and loads user info from the id token, while an error shows its message.
        OAuthController.getInstance().getAuthenticationToken(this, (response, ex) -> {

                OAuthController.getInstance().getAuthenticationState().update(response, ex);
                OAuthController.getInstance().saveAuthState();

                if (response != null) {
                    RMGApplication.getInstance().userInfo.accessToken = response.accessToken;
                    RMGApplication.getInstance().userInfo.refreshToken = response.refreshToken;
                    getUserInfo(response.idToken);
                } else if (ex != null) {
                    displayAuthenticationError(ex.getMessage());
                }
            });
    }

    private void displayAuthenticationError(String errorMessage) {
        // The dialog cannot be cancelled; OK only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
        AlertDialog msg = builder.create();
        msg.show();
    }

    /**
     * Set only when the old-app conversion starts, and null otherwise.
     */
    public ProgressDialog progressDialogOldMagazines;
    /** Runs the status observers' cleanup every five seconds until this screen is destroyed. */
    private Handler handler;
    /** The token refresh timer this screen started, stopped with it unless a newer screen replaced it. */
    private Timer refreshTimer;

    /**
     * Downloads the drawer logos for phone extra content off the main thread, then adds one drawer
     * item for each entry whose logo arrived.
     */
    private class DownloadDrawableAsync extends AsyncTask<Void, Void, ArrayList<ExtraContent>> {

        @Override
        protected ArrayList<ExtraContent> doInBackground(Void... params) {
            ArrayList<ExtraContent> drawables = new ArrayList<ExtraContent>();
            // The logo is set on the shared ExtraContent object. An entry whose download throws is
            // left out of the result, so it gets no drawer item.
            for (ExtraContent extraContent : RMGApplication.getInstance().getExtraContent()) {
                try {
                    extraContent.setLogo(drawableFromUrl(extraContent.getLogoUrl()));
                    drawables.add(extraContent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return drawables;
        }

        @Override
        protected void onPostExecute(ArrayList<ExtraContent> drawables) {
            // onPostExecute runs on the main thread. Each entry gets a freshly generated id in
            // extra_group with order 3, and the id is mapped back to its content for
            // onNavigationItemSelected.
            navigationView = findViewById(R.id.nav_view);
            Menu nav_Menu = navigationView.getMenu();
            for (ExtraContent extraContent : drawables) {
                int id = generateViewId();
                nav_Menu.add(R.id.extra_group, id, 3, extraContent.getLabel()).setIcon(extraContent.getLogo());
                extraContentPhoneMap.put(id, extraContent);
            }
        }
    }

    /**
     * Starts the OAuth end-session flow; the result returns to onActivityResult with request code
     * 2000.
     */
    private void logout() {
        Intent authIntent = OAuthController.getInstance().getEndSessionRequestIntent(this);
        startActivityForResult(authIntent, AUTH_END_ACTIVITY_RESULT);
    }

    /**
     * Returns false, so the region picker is not shown and waitForShowingCovers is not set by this
     * check.
     */
    private boolean shouldShowRegioDialog() {
        return false;
    }

    /**
     * Lets the anonymous classes above reach this activity as a HomeActivity.
     */
    public HomeActivity getActivity() {
        return HomeActivity.this;
    }
}
