/*
 * Drives a grid of magazines that switches between three modes: the list of publication dates
 * (covers), the publications inside one chosen date, and the extra publications. The current mode
 * is kept in shared flags on RMGApplication (showedPublicationDate, kioskPublicationDatesShowed,
 * inExtraEditions), and onCreateView reads those flags to rebuild the same mode when the view is
 * recreated. Lists come from WebservicesController and are merged with locally saved entries from
 * SavePublicationDate or SaveExtraPublication. Prices and purchases come from BillingInfo
 * callbacks, so most adapters are built inside those callbacks and set on the grid from the UI
 * thread. Tapping a cell submits a DownloadGlobal to the shared download thread pool, and
 * "download all" registers one observer per cell that mirrors download status into that cell's
 * progress views.
 */
package net.ralleria.roularta.rmgmagazine.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Future;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.executors.DownloadThreadPoolController;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.tracking.FirebaseController;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.BaseActivity;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.adapters.ListenerAdapterTabletMagazine;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PublicationAdapter;
import net.ralleria.roularta.rmgmagazine.ui.adapters.PublicationDateAdapter;
import net.ralleria.roularta.rmgmagazine.ui.reader.PdfReader;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.ui.reader.TwixlReader;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.utils.billing.BillingInfo;
import net.ralleria.roularta.rmgmagazine.utils.billing.PayableCoversListener;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadTabletLayout;

/**
 * Adapters call back into onClickLayout through ListenerAdapterTabletMagazine, and onClick serves
 * the two tab buttons and the host activity's download-all button.
 */
public class KioskFragment extends Fragment implements ListenerAdapterTabletMagazine, View.OnClickListener {

    /**
     * Latest webservice results; the merge helpers append locally stored entries straight into
     * these lists, so after a merge they also hold local items.
     */
    ArrayList<Publication> extraPublications;
    ArrayList<PublicationDate> publicationDates;
    /**
     * Working lists that billing callbacks read and may replace, which is why they are fields
     * rather than locals.
     */
    private ArrayList<Publication> mPublicationsToShow;
    private ArrayList<PublicationDate> mPublicationDatesToShow;

    private Button kioskButton;
    private Button extraEditiesButton;

    /**
     * Set in onCreateView by casting the host, so the fragment must be hosted by a HomeActivity or
     * the cast throws ClassCastException.
     */
    public HomeActivity homeActivity;

    private GridView gridView;
    private PublicationAdapter publicationAdapter;
    private PublicationDateAdapter publicationDateAdapter;

    /**
     * Only delegates; all setup happens in onCreateView, where the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        homeActivity = (HomeActivity) getActivity();
        View view = inflater.inflate(R.layout.kiosk_fragment, container, false);

        gridView = view.findViewById(R.id.kiosk_gridView);
        // The anonymous listener reads the gridView field, so the field must be assigned before
        // any scroll event arrives.
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Redraw the grid items once scrolling has stopped
                if (scrollState == SCROLL_STATE_IDLE)
                    gridView.invalidateViews();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Fetched before the branches below so that extraPublications is not null when it is
        // merged further down.
        getDataFromWebservices();

        if (getActivity() != null) {
            /* Kiosk grid */
            if (RMGApplication.getInstance().showedPublicationDate != null) {
                // The publication adapter needs the user's purchases, so it is built only when the
                // store answers.
                BillingInfo.getPurchases(list -> {
                    // The fragment may be detached by the time the store answers.
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            PublicationDate publicationDate = RMGApplication.getInstance().showedPublicationDate;
                            publicationAdapter = new PublicationAdapter(getActivity(), publicationDate,
                                    publicationDate.getPublicationList(), list, getActivity(), this, this);
                            gridView.setAdapter(publicationAdapter);
                            // Marks "inside one date" mode: neither the cover list nor the extra
                            // editions are current.
                            RMGApplication.getInstance().kioskPublicationDatesShowed = false;
                            RMGApplication.getInstance().inExtraEditions = false;
                            homeActivity.findViewById(R.id.download_all_button).setVisibility(View.VISIBLE);
                        });
                });

            } else {
                // No date was open, so the cover list is shown.
                setupPublicationDateAdapter();
            }

            /* 2 Buttons - Kiosk & Extra editions */
            kioskButton = view.findViewById(R.id.kiosk_kiosk_button);
            extraEditiesButton = view.findViewById(R.id.kiosk_extra_edities_button);
            // The download-all button belongs to the activity layout, not to this fragment's view,
            // so it is looked up through the activity.
            homeActivity.findViewById(R.id.download_all_button)
                    .setOnClickListener(this);

            // Phones hide the tab row; the extra editions are then reached through the navigation
            // drawer item handled below.
            if (Utils.isPhone(getActivity())) {
                view.findViewById(R.id.top_button_layout).setVisibility(View.GONE);
            } else {
                kioskButton.setOnClickListener(this);
                extraEditiesButton.setOnClickListener(this);
                // Cleared here so that the check below alone decides whether it is set again.
                RMGApplication.getInstance().emptyExtraPublication = false;
            }
            // Merges locally stored extra publications into extraPublications in place; the tab
            // switch is hidden only when neither the server nor local storage has any.
            ArrayList<Publication> allExtraPublications = checkForOldDownloadedExtraPublications(extraPublications);
            if (allExtraPublications.isEmpty()) {
                RMGApplication.getInstance().emptyExtraPublication = true;
                if (Utils.isPhone(getActivity())) {
                    ((NavigationView) getActivity().findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_extra_editions).setVisible(false);
                } else {
                    view.findViewById(R.id.top_button_layout).setVisibility(View.GONE);
                }
            }
            // Restores the extra editions mode after a recreation; it requests the extra
            // publication adapter after the cover or date adapter above was requested.
            if (RMGApplication.getInstance().inExtraEditions) {
                setupExtraView();
            }
        }

        return view;
    }

    /**
     * A method to get data from webservices and saves it in few arrayLists
     */
    public void getDataFromWebservices() {
        // Both lists are replaced on each call; getCovers needs the activity, so this should run
        // while attached.
        extraPublications = WebservicesController.getEsingles();
        publicationDates = WebservicesController.getCovers(getActivity());
    }

    /**
     * Sets up the publicationDate adapter
     */
    public void setupPublicationDateAdapter() {
        // Returns early when detached, because the covers call and the adapters need the activity
        // as context.
        if (getActivity() == null) {
            return;
        }

        // Reloaded on every call so that each rebuild starts from a fresh server list before local
        // entries are merged in.
        publicationDates = WebservicesController.getCovers(getActivity());
        if (!publicationDates.isEmpty()) {
            // Users with access get the merged list straight away, with no price lookup and no
            // billing round trip.
            if (Utils.Login.hasAccess(getActivity())) {
                ArrayList<PublicationDate> allPublicationDates = checkForOldDownloadedPublicationDates(publicationDates);
                publicationDateAdapter = new PublicationDateAdapter(getActivity(), allPublicationDates, this, this);
                gridView.setAdapter(publicationDateAdapter);
            } else {
                // Without access the merged list is first handed to billing so that prices can be
                // attached before display.
                mPublicationDatesToShow = checkForOldDownloadedPublicationDates(publicationDates);
                BillingInfo.getPayableCovers((BaseActivity) getActivity(), mPublicationDatesToShow, new PayableCoversListener() {
                    @Override
                    public void onPayableCoversLoaded(ArrayList<PublicationDate> payablePublicationDates) {
                        // A null answer means no payable covers were found; the list is then
                        // replaced wholesale by the locally stored dates, dropping the server
                        // entries.
                        if (payablePublicationDates == null) {
                            // getting the Localstored magazine incase no payable publication was found
                            mPublicationDatesToShow = SavePublicationDate.readFromJson();
                        } else {
                            // adding the price to display on the covers
                            for (PublicationDate publicationToShow : mPublicationDatesToShow) {
                                for (PublicationDate payableCover : payablePublicationDates) {
                                    // Matches each date by the key of its first publication, so
                                    // every date in the list needs at least one publication or
                                    // get(0) throws IndexOutOfBoundsException.
                                    if (Utils.Publication.isPublicationDatePayable(publicationToShow.getPublicationList().get(0).getPublicationKey(), payableCover.getPublicationDateKey())) {
                                        publicationToShow.setPrice(payableCover.getPrice());
                                    }
                                }
                            }
                        }

                        // The callback may arrive after the fragment is detached, and an empty
                        // list leaves the current adapter in place.
                        if (!mPublicationDatesToShow.isEmpty() && getActivity() != null) {
                            // Only this billing path prepends a PublicationDate built from null
                            // and an empty list at position 0, so the grid gets one more item than
                            // there are dates.
                            mPublicationDatesToShow.add(0, new PublicationDate(null, new ArrayList<>()));
                            // getFragment() is used because inside this anonymous listener "this"
                            // is the listener, not the fragment.
                            publicationDateAdapter = new PublicationDateAdapter(getActivity(), mPublicationDatesToShow, getFragment(), getFragment());
                            // creating a handler from the mainthread, because the adapter needs to be accessed from the main thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Setting the adapter must happen on the main thread, and the
                                    // billing callback thread is not guaranteed to be that thread.
                                    gridView.setAdapter(publicationDateAdapter);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            // With no server dates, locally saved ones are shown only when isLocalStoredMagazine()
            // allows it; otherwise the grid keeps its current adapter.
            if (Utils.Publication.isLocalStoredMagazine()) {
                ArrayList<PublicationDate> publicationDateArrayList = SavePublicationDate.readFromJson();
                publicationDateAdapter = new PublicationDateAdapter(getActivity(), publicationDateArrayList, this, this);
                gridView.setAdapter(publicationDateAdapter);
            }
        }
    }

    /**
     * Sets up the publication adapter
     */
    private void setupPublicationAdapter() {
        // Mirrors the cover flow for extra publications: fetch, merge local entries, attach
        // prices, then wait for purchases before building the adapter.
        extraPublications = WebservicesController.getEsingles();
        if (!extraPublications.isEmpty()) {
            mPublicationsToShow = checkForOldDownloadedExtraPublications(extraPublications);
            BillingInfo.getPayableExtraCovers((BaseActivity) getActivity(), mPublicationsToShow, payablePublications -> {
                // A null answer means no payable extra covers; the list becomes the locally saved
                // extra publications alone.
                if (payablePublications == null) {
                    // get the local stored magazine, if there is one, in case no payable publication was found
                    mPublicationsToShow = SaveExtraPublication.readFromJson();
                } else {
                    for (Publication publicationToShow : mPublicationsToShow) {
                        for (Publication payablePublication : payablePublications) {
                            // Matches a publication to a payable item by publication key and SKU
                            // id, and copies both price and SKU onto the shown item.
                            if (Utils.Publication.isPublicationPayable(publicationToShow.getPublicationKey(), payablePublication.getSkuId())) {
                                publicationToShow.setPrice(payablePublication.getPrice());
                                publicationToShow.setSkuId(payablePublication.getSkuId());
                            }
                        }
                    }
                }
                // Copies the current reference into an effectively final local, so the purchase
                // callback uses the list as it is now even if a later call reassigns the field.
                ArrayList<Publication> publicationsToShow = mPublicationsToShow;
                BillingInfo.getPurchases(list -> {
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                            // Passes null as the date because extra publications are not grouped
                            // under a publication date.
                            publicationAdapter = new PublicationAdapter(getActivity(), null, publicationsToShow, list, homeActivity, getFragment(), getFragment());
                            gridView.setAdapter(publicationAdapter);
                        });
                });

            });
        } else {
            // The local-only fallback is used only when the server returns no extra publications
            // and isLocalStoredMagazine() allows it.
            if (Utils.Publication.isLocalStoredMagazine()) {
                BillingInfo.getPurchases(list -> {
                    if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    ArrayList<Publication> localStoredMagazine = SaveExtraPublication.readFromJson();
                    publicationAdapter = new PublicationAdapter(getActivity(), null, localStoredMagazine, list, homeActivity, this, this);
                    gridView.setAdapter(publicationAdapter);
                    });
                });
            }
        }
    }

    /**
     * Getter for publicationDateAdapter
     */
    public PublicationDateAdapter getPublicationDateAdapter() {
        return publicationDateAdapter;
    }

    /**
     * Setter for publicationDateAdapter
     */
    public void setPublicationDateAdapter(PublicationDateAdapter publicationDateAdapter) {
        this.publicationDateAdapter = publicationDateAdapter;
    }

    /**
     * Runs when a pager shows or hides this page; the screen-open event is tracked each time it
     * becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            GlobalTracker.getInstance().trackOpenScreen("Kiosk-page");
        }
    }

    /**
     * Dispatches by view id; the tab buttons switch mode, and download-all needs a connection or
     * only shows a toast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.kiosk_kiosk_button:
                setKioskView();
                break;
            case R.id.kiosk_extra_edities_button:
                setExtraView();
                break;
            case R.id.download_all_button:
                if (RMGApplication.getInstance().isDeviceConnected())
                    clickDownloadAll();
                else
                    Utils.showCustomToast(getActivity(), getString(R.string.need_internet));
                break;
        }
    }

    /**
     * Loads the cover list and colours the kiosk tab as active and the extra tab as inactive.
     */
    private void setupKioskView() {
        setupPublicationDateAdapter();
        kioskButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        extraEditiesButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));
    }

    /**
     * Guarded because setupPublicationAdapter and getResources() need an attached fragment.
     */
    private void setupExtraView() {
        if (isAdded() && getActivity() != null) {
            setupPublicationAdapter();
            extraEditiesButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            kioskButton.setBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));
        }
    }

    /**
     * On Click Listener for the grid item's icon
     */
    @Override
    public void onClickLayout(PublicationDate publicationDate, Publication publication, DownloadGlobal downloadGlobal) {
        // The concrete type of downloadGlobal chooses the reader: DownloadTabletLayout goes to
        // TwixlReader, anything else to PdfReader.
        Utils.debugLog(publication.toString());
        // Each branch gives the publication to one reader and clears the other, registers the key
        // in the download pool, submits the download to the thread pool and keeps its Future under
        // the publication key.
        if (downloadGlobal instanceof DownloadTabletLayout) {
            //Do logic for tablet layout
            TwixlReader.getInstance().setPublication(publication);
            PdfReader.getInstance().setPublication(null);
            TwixlReader.getInstance().setActivity(homeActivity);
            DownloadGlobal.addToPoolOfDownloadPublication(Reader.TABLET, publication.getPublicationKey());
            Future downloadThread = DownloadThreadPoolController.getThreadPoolExecutor().submit(downloadGlobal);
            DownloadThreadPoolController.addRunnable(publication.getPublicationKey(), downloadThread);
            // The tracking id is the last eight characters of the publication key, e.g.
            // "mag-12345678" gives "12345678"; a key shorter than eight characters makes substring
            // throw. The label is "sol" on phones and "tol" otherwise.
            FirebaseController.getInstance().editionDownload(publication,
                    publication.getPublicationKey().substring(publication.getPublicationKey().length() - 8, publication.getPublicationKey().length()),
                    (Utils.isPhone(getContext()))  ? "sol" : "tol");
        } else {
            //Do logic for the magazine layout
            PdfReader.getInstance().setPublication(publication);
            TwixlReader.getInstance().setPublication(null);
            PdfReader.getInstance().setActivity(homeActivity);
            PdfReader.getInstance().setPublication(publication);
            DownloadGlobal.addToPoolOfDownloadPublication(Reader.MAGAZINE, publication.getPublicationKey());
            Future downloadThread = DownloadThreadPoolController.getThreadPoolExecutor().submit(downloadGlobal);
            DownloadThreadPoolController.addRunnable(publication.getPublicationKey(), downloadThread);
            // Magazine downloads are tracked with the fixed label "pdf" regardless of device type.
            FirebaseController.getInstance().editionDownload(publication,
                    publication.getPublicationKey().substring(publication.getPublicationKey().length() - 8, publication.getPublicationKey().length()),
                    "pdf");
        }
    }

    /**
     * Works only while a single date's publications are shown. One observer is added per
     * publication before the downloads start, so the first status events are not missed.
     */
    private void clickDownloadAll() {
        if (RMGApplication.getInstance().showedPublicationDate != null) {
            for (int c = 0; c < RMGApplication.getInstance().showedPublicationDate.getPublicationList().size(); c++) {
                final Publication publication = RMGApplication.getInstance().showedPublicationDate.getPublicationList().get(c);
                // The loop index is passed as the cell position, which relies on the adapter's
                // views being in the same order as the date's publication list; each click adds a
                // new set of observers.
                RMGApplication.getInstance().getPublicationItemStatusObservable().addObserver(createProgressObserver(publication, c));
            }
            Utils.Download.downloadAllPublicationsForPublicationDate(getContext(), RMGApplication.getInstance().showedPublicationDate);
        }
    }

    /**
     * Adds the locally stored publicationDates that are missing from the given list
     */
    private ArrayList<PublicationDate> checkForOldDownloadedPublicationDates(ArrayList<PublicationDate> publicationDates) {
        // Appends each locally stored date that has no server entry with an equal getDate(), then
        // returns the same list it was given. For example, server [A, B] and local [B, C] gives
        // [A, B, C]. A local entry with a null date would make equals throw NullPointerException.
        ArrayList<PublicationDate> localStoredEditions = SavePublicationDate.readFromJson();

        for (PublicationDate localStoredPublication : localStoredEditions) {
            boolean found = false;
            for (PublicationDate serverPublicationToCheck : publicationDates) {
                if (localStoredPublication.getDate().equals(serverPublicationToCheck.getDate())) {
                    found = true;
                }
            }
            if (!found) {
                publicationDates.add(localStoredPublication);
            }
        }
        return publicationDates;
    }

    /**
     * Adds the locally stored publications that are missing from the given list
     */
    private ArrayList<Publication> checkForOldDownloadedExtraPublications(ArrayList<Publication> publications) {
        // Same merge as for dates, keyed on publication key: local publications whose key is
        // missing from the server list are appended to the given list, which is also returned.
        ArrayList<Publication> localStoredEditions = SaveExtraPublication.readFromJson();

        for (Publication localStoredPublication : localStoredEditions) {
            boolean found = false;
            for (Publication serverPublicationToCheck : publications) {
                if (localStoredPublication.getPublicationKey().equals(serverPublicationToCheck.getPublicationKey())) {
                    found = true;
                }
            }
            if (!found) {
                publications.add(localStoredPublication);
            }
        }
        return publications;
    }

    /**
     * Rebuilds whichever list is current. While a single date is shown, inExtraEditions is false,
     * so this rebuilds the cover list in its place.
     */
    public void reloadAdapter() {
        if (isAdded() && getActivity() != null) {
            if (!RMGApplication.getInstance().inExtraEditions) {
                setupKioskView();
            } else {
                setupExtraView();
            }
        }
    }

    /**
     * Change the current active view to Kiosk screen
     */
    public void setKioskView() {
        // Requests the cover adapter, then clears showedPublicationDate so a recreated view also
        // starts at the cover list, and hides download-all, which only applies to one date.
        if (isAdded() && getActivity() != null) {
            setupKioskView();
            RMGApplication.getInstance().kioskPublicationDatesShowed = true;
            RMGApplication.getInstance().showedPublicationDate = null;
            getActivity().findViewById(R.id.download_all_button).setVisibility(View.GONE);
            RMGApplication.getInstance().inExtraEditions = false;
        }
    }

    /**
     * Change the current active view to Extra Editions screen
     */
    public void setExtraView() {
        // Requests the extra adapter, then records extra mode and clears the open date so that
        // onCreateView restores the same screen.
        if (isAdded() && getActivity() != null) {
            setupExtraView();
            RMGApplication.getInstance().inExtraEditions = true;
            RMGApplication.getInstance().kioskPublicationDatesShowed = false;
            RMGApplication.getInstance().showedPublicationDate = null;
            getActivity().findViewById(R.id.download_all_button).setVisibility(View.GONE);
        }
    }

    /**
     * Set publication adapter from home page
     */
    public void setPublicationAdapterFromHomePage(final PublicationDate publicationDate) {
        // Shows one date's publications. The date is stored in shared state only once the adapter
        // is set, so onCreateView and download-all see it only after the grid has changed.
        if (isAdded() && getActivity() != null) {
            BillingInfo.getPurchases(list -> getActivity().runOnUiThread(() -> {
                publicationAdapter = new PublicationAdapter(getActivity(), publicationDate,
                        publicationDate.getPublicationList(), list, getActivity(), this, this);
                gridView.setAdapter(publicationAdapter);
                RMGApplication.getInstance().showedPublicationDate = publicationDate;
                RMGApplication.getInstance().kioskPublicationDatesShowed = false;
                RMGApplication.getInstance().inExtraEditions = false;
                homeActivity.findViewById(R.id.download_all_button).setVisibility(View.VISIBLE);
            }));
        }

    }

    /**
     * Looks up the cell view once by position and binds its progress widgets. It returns an
     * observer that reacts only to status events for this publication's key and updates the cell
     * on the UI thread. When the grid is not showing a PublicationAdapter, it returns an observer
     * that does nothing.
     */
    private Observer createProgressObserver(final Publication publication, final int gridViewItem) {
        if (gridView.getAdapter() != null && gridView.getAdapter() instanceof PublicationAdapter) {

            // This local gridView is the cell, not the grid, and it shadows the field; the
            // observer therefore reaches the grid through KioskFragment.this.gridView.
            View gridView = ((PublicationAdapter) this.gridView.getAdapter()).getAdapterViews().get(gridViewItem);
            final LinearLayout gridProgressTabletContainer = gridView.findViewById(R.id.tablet_download_container);
            final LinearLayout gridProgressMagazineContainer = gridView.findViewById(R.id.magazine_download_container);

            final TextView gridProgressMessageTablet = gridView.findViewById(R.id.grid_cover_progress_bar_message_tablet);
            final TextView gridProgressMessageMagazine = gridView.findViewById(R.id.grid_cover_progress_bar_message_magazine);
            final View gridProgressMessageCircularTablet = gridView.findViewById(R.id.grid_cover_progress_view_message_tablet);
            final View gridProgressMessageCircularMagazine = gridView.findViewById(R.id.grid_cover_progress_view_message_magazine);
            final ProgressBar gridProgressBarTablet = gridView.findViewById(R.id.grid_cover_progress_bar_tablet);
            final ProgressBar gridProgressBarMagazine = gridView.findViewById(R.id.grid_cover_progress_bar_magazine);


            final TextView gridTextTabletLayout = gridView.findViewById(R.id.grid_tablet_layout_text);
            final TextView gridTextMagazineLayout = gridView.findViewById(R.id.grid_magazine_layout_text);

            final View gridCancellActionTablet = gridView.findViewById(R.id.cancel_action_tablet);
            final View gridCancellActionMagazine = gridView.findViewById(R.id.cancel_action_magazine);

            final ImageView crossDelete = gridView.findViewById(R.id.delete_content_cross);
            crossDelete.setImageBitmap(Utils.getCloseImage(getContext()));

            return new Observer() {
                @Override
                public void update(Observable o, final Object arg) {
                    // The shared observable may also send other kinds of updates, so the type is
                    // checked before arg is cast to StatusPublication.
                    if (o instanceof RMGApplication.PublicationItemStatusObservable) {

                        final RMGApplication.PublicationItemStatusObservable.StatusPublication statusPublication = (RMGApplication.PublicationItemStatusObservable.StatusPublication) arg;
                        if (publication.getPublicationKey().equals(statusPublication.publicationKey)) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (statusPublication.isTabletlayout) {
                                                // The latest status is kept in observerMessages
                                                // under the key plus "tablet" while in progress, and
                                                // removed when the last message arrives.
                                                RMGApplication.getInstance().observerMessages.put(publication.getPublicationKey() + "tablet", statusPublication);
                                                gridTextTabletLayout.setVisibility(View.GONE);
                                                gridProgressTabletContainer.setVisibility(View.VISIBLE);
                                                gridProgressBarTablet.setProgress(statusPublication.percentage);
                                                gridProgressBarTablet.setVisibility(View.VISIBLE);
                                                // Only the localised "downloading" message shows a
                                                // percentage and the cancel control; any other
                                                // message is shown as text with the circular view
                                                // and no cancel.
                                                if (statusPublication.message != null &&
                                                        statusPublication.message.equals(getActivity().getResources().getString(R.string.downloading))) {
                                                    gridCancellActionTablet.setVisibility(View.VISIBLE);
                                                    String deviceTabletLayout;
                                                    if (Utils.isPhone(getActivity())) {
                                                        // "%02d" pads to at least two digits, so 7 gives
                                                        // "07%" and 100 gives "100%"; the label says
                                                        // smartphone or tablet depending on the device.
                                                        deviceTabletLayout = getActivity().getResources().getString(R.string.smartphone) + " : " + String.format("%02d", statusPublication.percentage) + "%";
                                                        gridProgressMessageTablet.setText(deviceTabletLayout);
                                                    } else {
                                                        deviceTabletLayout = getActivity().getResources().getString(R.string.tablet) + " : " + String.format("%02d", statusPublication.percentage) + "%";
                                                        gridProgressMessageTablet.setText(deviceTabletLayout);
                                                    }
                                                    gridProgressMessageCircularTablet.setVisibility(View.INVISIBLE);
                                                    // At 0 percent the bar is hidden while the text
                                                    // still reads "00%".
                                                    if (statusPublication.percentage == 0)
                                                        gridProgressBarTablet.setVisibility(View.INVISIBLE);
                                                } else {
                                                    gridProgressBarTablet.setVisibility(View.INVISIBLE);
                                                    gridProgressMessageTablet.setText(statusPublication.message);
                                                    gridProgressMessageCircularTablet.setVisibility(View.VISIBLE);
                                                    gridCancellActionTablet.setVisibility(View.INVISIBLE);
                                                }
                                                // The last message restores the layout label and
                                                // lets the adapter recolour the cell's labels and
                                                // delete cross for the new state.
                                                if (statusPublication.lastMessage) {
                                                    gridProgressTabletContainer.setVisibility(View.GONE);
                                                    gridTextTabletLayout.setVisibility(View.VISIBLE);
                                                    if (KioskFragment.this.gridView.getAdapter() != null &&
                                                            KioskFragment.this.gridView.getAdapter() instanceof PublicationAdapter) {
                                                        ((PublicationAdapter) KioskFragment.this.gridView.getAdapter()).setTabletMagazinLayoutColor(publication, gridTextTabletLayout, gridTextMagazineLayout, crossDelete);
                                                    }
                                                    RMGApplication.getInstance().observerMessages.remove(publication.getPublicationKey() + "tablet");
                                                }
                                            } else {
                                                // Same handling as the tablet branch, but stored
                                                // under the key plus "magazine" and always labelled
                                                // as magazine.
                                                RMGApplication.getInstance().observerMessages.put(publication.getPublicationKey() + "magazine", statusPublication);
                                                gridTextMagazineLayout.setVisibility(View.GONE);
                                                gridProgressMagazineContainer.setVisibility(View.VISIBLE);
                                                gridProgressBarMagazine.setProgress(statusPublication.percentage);
                                                gridProgressBarMagazine.setVisibility(View.VISIBLE);
                                                if (statusPublication.message != null &&
                                                        statusPublication.message.equals(getActivity().getResources().getString(R.string.downloading))) {
                                                    gridCancellActionMagazine.setVisibility(View.VISIBLE);
                                                    String magazine = getActivity().getResources().getString(R.string.magazine) + " : " + String.format("%02d", statusPublication.percentage) + "%";
                                                    gridProgressMessageMagazine.setText(magazine);
                                                    gridProgressMessageCircularMagazine.setVisibility(View.INVISIBLE);
                                                    if (statusPublication.percentage == 0)
                                                        gridProgressBarMagazine.setVisibility(View.INVISIBLE);
                                                } else {
                                                    gridProgressBarMagazine.setVisibility(View.INVISIBLE);
                                                    gridProgressMessageMagazine.setText(statusPublication.message);
                                                    gridProgressMessageCircularMagazine.setVisibility(View.VISIBLE);
                                                    gridCancellActionMagazine.setVisibility(View.INVISIBLE);
                                                }
                                                if (statusPublication.lastMessage) {
                                                    gridProgressMagazineContainer.setVisibility(View.GONE);
                                                    gridTextMagazineLayout.setVisibility(View.VISIBLE);
                                                    if (KioskFragment.this.gridView.getAdapter() != null &&
                                                            KioskFragment.this.gridView.getAdapter() instanceof PublicationAdapter) {
                                                        ((PublicationAdapter) KioskFragment.this.gridView.getAdapter()).setTabletMagazinLayoutColor(publication, gridTextTabletLayout, gridTextMagazineLayout, crossDelete);
                                                    }
                                                    RMGApplication.getInstance().observerMessages.remove(publication.getPublicationKey() + "magazine");
                                                }
                                            }
                                        } catch (NullPointerException e) {
                                            // Catches, for example, getActivity() turning null
                                            // after the check but before this runnable runs; the
                                            // update is then only logged and skipped.
                                            Log.e("OBSERVER", "Activity was null?");
                                        }
                                    }
                                });
                            }
                        }
                    }

                }
            };
        }
        else return new Observer() {
                // No-op observer so that clickDownloadAll can always add something, even when no
                // publication cells exist.
                @Override
                public void update(Observable observable, Object o) {

                }
            };
    }

    /**
     * Lets anonymous classes, where "this" is the inner object, pass the fragment itself as the
     * adapter listener.
     */
    public KioskFragment getFragment() {
        return this;
    }

}
