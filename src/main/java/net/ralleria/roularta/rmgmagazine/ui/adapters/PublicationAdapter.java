/*
 * Builds one finished grid cell per publication of a kiosk grid and hands these prebuilt views out
 * from getView, so the grid never recycles a cell. Each cell sets its price button, cover, layout
 * labels and click handlers for buying, reading, deleting and cancelling downloads. Download
 * progress reaches a cell through an Observer on the application's publication status observable;
 * that observer keeps the latest status in the application's observerMessages map under the
 * publication key plus "tablet" or "magazine", and setupViews replays those entries so rebuilt
 * cells show downloads already running. Bookmark changes arrive through a second observable. After
 * a purchase, onItemPurchased refetches the bought list and rebuilds every cell.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Observable;
import java.util.Observer;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.BaseActivity;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.ReadPublicationDialog;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.ui.transformations.BitmapBorderTransformation;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.utils.billing.BillingInfo;
import net.ralleria.roularta.rmgmagazine.utils.billing.PurchaseListener;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadMagazineLayout;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadTabletLayout;

public class PublicationAdapter extends ArrayAdapter<Publication> implements PurchaseListener {
    private Activity parentActivity;
    private KioskFragment parentFragment;
    private PublicationDate publicationDate;
    private ListenerAdapterTabletMagazine listenerAdapterTabletMagazine;
    /**
     * Entries are matched against the lowercased group code plus "specials" plus a publication
     * date; the constructor and onItemPurchased replace this list wholesale.
     */
    private ArrayList<String> boughtPublications = new ArrayList<>();
    /**
     * The same list object handed to the superclass, so getItem(pos) and index pos here point at
     * the same publication.
     */
    private ArrayList<Publication> publications;
    /**
     * Holds one prebuilt view per position, in the same order as publications; getView serves from
     * it by index.
     */
    private ArrayList<View> adapterViews = new ArrayList<>();

      public PublicationAdapter(Context context, PublicationDate publicationDate, ArrayList<Publication> objects, ArrayList<String> boughtPublications,
                              Activity parentActivity, KioskFragment parentFragment, ListenerAdapterTabletMagazine listenerAdapterTabletMagazine) {
        // The resource id 0 is never used for inflation, because getView is overridden and
        // createView inflates its own layout.
        super(context, 0, objects);
        this.parentActivity = parentActivity;
        this.parentFragment = parentFragment;
        this.publicationDate = publicationDate;
        this.listenerAdapterTabletMagazine = listenerAdapterTabletMagazine;
        publications = objects;
        this.boughtPublications = boughtPublications;
        // Runs last because createView reads parentActivity, boughtPublications and
        // listenerAdapterTabletMagazine, which must already be set.
        setupViews();
    }

    private void setupViews() {
        // The grid shows one adapter's views at a time, and these replace them, so the bookmark
        // observers of the views they replace go.
        RMGApplication.getInstance().getBookmarkObservable().deleteObservers();
        // Existing positions are overwritten in place and new positions are appended, so index i
        // always holds the view built for publication i.
        for (int i = 0; i < publications.size(); i++) {
            if (adapterViews.size() > i) {
                adapterViews.set(i, createView(i));
            }
            else adapterViews.add(createView(i));
        }

        // Replays the last stored download status of each publication so that status observers
        // registered by the new cells redraw their progress at once.
        try {
            for (Publication pub : publications) {
                // For a key such as "abc", the lookups are "abctablet" and then "abcmagazine", so
                // one publication can replay both layouts.
                if (RMGApplication.getInstance().observerMessages.containsKey(pub.getPublicationKey() + "tablet")) {
                    // java.util.Observable delivers nothing unless its changed flag is set, and it
                    // clears that flag after each delivery, so every notifyObservers call is
                    // preceded by its own setToChanged.
                    RMGApplication.getInstance().getPublicationItemStatusObservable().setToChanged();
                    RMGApplication.getInstance().getPublicationItemStatusObservable().notifyObservers(RMGApplication.getInstance().observerMessages.get(pub.getPublicationKey() + "tablet"));
                }
                if (RMGApplication.getInstance().observerMessages.containsKey(pub.getPublicationKey() + "magazine")) {
                    RMGApplication.getInstance().getPublicationItemStatusObservable().setToChanged();
                    RMGApplication.getInstance().getPublicationItemStatusObservable().notifyObservers(RMGApplication.getInstance().observerMessages.get(pub.getPublicationKey() + "magazine"));
                }
            }
        }
        catch (ConcurrentModificationException e) {Log.e("PubAdapter Error", "Observer hashmap concurrentmodification error => IS OK");}
    }

    /**
     * Returns the live list itself, so callers see the views that a later rebuild puts in it.
     */
    public ArrayList<View> getAdapterViews() {return adapterViews;}

    /**
     * Builds and fills the cell for position pos: labels, price, cover, observers and listeners.
     * It is called only from setupViews.
     */
    private View createView(int pos){
        final Publication publication = getItem(pos);
        // The grid is passed only so the root gets matching layout params; attachToRoot is false
        // because the grid adds the view itself through getView.
        View aView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_magazine, (ViewGroup) parentActivity.findViewById(R.id.kiosk_gridView), false);
        ImageView coverView = aView.findViewById(R.id.grid_cover);
        final View coverViewLoading = aView.findViewById(R.id.grid_cover_loading);
        TextView titleText = aView.findViewById(R.id.grid_name);
        TextView dateText = aView.findViewById(R.id.grid_date);
        LinearLayout layout = aView.findViewById(R.id.kiosk_grid_item);
        Button button = aView.findViewById(R.id.grid_lees_nu);
        final LinearLayout gridProgressTabletContainer = aView.findViewById(R.id.tablet_download_container);
        final LinearLayout gridProgressMagazineContainer = aView.findViewById(R.id.magazine_download_container);
        final View cancelTabletView = aView.findViewById(R.id.cancel_action_tablet);
        final View cancelMagazineView = aView.findViewById(R.id.cancel_action_magazine);
        ImageView bookmark = aView.findViewById(R.id.grid_bookmark);
        final ImageView crossDelete = aView.findViewById(R.id.delete_content_cross);
        crossDelete.setImageBitmap(Utils.getCloseImage(getContext()));
        TextView gridProgressMessageTablet = aView.findViewById(R.id.grid_cover_progress_bar_message_tablet);
        final TextView gridProgressMessageMagazine = aView.findViewById(R.id.grid_cover_progress_bar_message_magazine);
        final View gridProgressMessageCircularTablet = aView.findViewById(R.id.grid_cover_progress_view_message_tablet);
        final View gridProgressMessageCircularMagazine = aView.findViewById(R.id.grid_cover_progress_view_message_magazine);
        final ProgressBar progressBarTablet = aView.findViewById(R.id.grid_cover_progress_bar_tablet);
        final ProgressBar progressBarMagazine = aView.findViewById(R.id.grid_cover_progress_bar_magazine);

        final TextView tabletLayoutText = aView.findViewById(R.id.grid_tablet_layout_text);
        // On a phone the layout label reads as smartphone and shows only for isSol; on a tablet it
        // shows for isOtl or isOtlPdf. INVISIBLE keeps the space so the rows stay aligned.
        if (Utils.isPhone(getContext())) {
            tabletLayoutText.setText(getContext().getResources().getString(R.string.smartphone_layout));
                if (publication.isSol()) tabletLayoutText.setVisibility(View.VISIBLE);
                else tabletLayoutText.setVisibility(View.INVISIBLE);
        }
        else if (publication.isOtl() || publication.isOtlPdf()) tabletLayoutText.setVisibility(View.VISIBLE);
        else tabletLayoutText.setVisibility(View.INVISIBLE);

        final TextView magazineLayoutTextView = aView.findViewById(R.id.grid_magazine_layout_text);
        if (publication.isPdf()) magazineLayoutTextView.setVisibility(View.VISIBLE);
        else magazineLayoutTextView.setVisibility(View.INVISIBLE);

        // A price of "0" marks an edition as usable without paying. A bought special or a
        // downloaded magazine or tablet version gets "0" here, which later enables reading instead
        // of buying.
        if (boughtPublications.contains(RMGApplication.getInstance().getGroupCode().toLowerCase() + "specials" + publication.getPublicationDate())) publication.setPrice("0"); // bought specials
        if (Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) publication.setPrice("0"); // not bought, but in downloads
        if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey())) publication.setPrice("0"); // not bought, but in downloads

        // The first three tests repeat the checks above, so a price just set to "0" by them is
        // kept. Example: an extra that was not bought, has nothing downloaded and has price "0" or
        // null ends with null, which shows "not available".
        if (! boughtPublications.contains(RMGApplication.getInstance().getGroupCode().toLowerCase() + "specials" + publication.getPublicationDate()) && // doublecheck for bought specials
            ! Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey()) && // doublecheck for not bought, but in downloads
            ! Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey()) && // doublecheck for not bought, but in downloads
            (publication.getPrice() == null || (publication.getPrice() != null && publication.getPrice().equals("0"))) && // all normal (not bought) specials
            publication.isExtra()) publication.setPrice(null);

        // Progress areas and the delete cross start hidden; the status observer and
        // setTabletMagazinLayoutColor reveal them later.
        gridProgressTabletContainer.setVisibility(View.GONE);
        gridProgressMagazineContainer.setVisibility(View.GONE);
        crossDelete.setVisibility(View.INVISIBLE);

        // With no local cover path the cover is loaded remotely with a 1-pixel black border, and
        // the loading view is hidden on both success and failure, so it never stays up.
        if (publication.getLocalPathToCover() == null) {
            Picasso.get().load(publication.getCover())
                    .transform(new BitmapBorderTransformation(1, R.color.black) )
                    .fit()
                    .centerInside()
                    .into(coverView, new Callback() {
                        @Override
                        public void onSuccess() {coverViewLoading.setVisibility(View.GONE);}
                        @Override
                        public void onError(Exception e) {coverViewLoading.setVisibility(View.GONE);}
                    });
        }
        else {
            File file = new File(publication.getLocalPathToCover());
            if (file.exists()) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half width and half height, so a quarter of the pixels; a 1000x1400
                // file becomes 500x700.
                options.inSampleSize = 2;
                coverView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), options));
                coverViewLoading.setVisibility(View.GONE);
            }
            else coverViewLoading.setVisibility(View.GONE);
        }


        // Receives status messages for every publication and ignores those whose key is not this
        // cell's. The message is cast to StatusPublication, so only that type may be sent through
        // this observable.
        final Observer statusObserver = new Observer() {
            @Override
            public void update(Observable o, Object msg) {
                if (o instanceof RMGApplication.PublicationItemStatusObservable) {
                    final RMGApplication.PublicationItemStatusObservable.StatusPublication statusPublication = (RMGApplication.PublicationItemStatusObservable.StatusPublication) msg;
                    if (publication.getPublicationKey().equals(statusPublication.publicationKey)) {
                        // All view changes go through runOnUiThread so they happen on the main
                        // thread whichever thread notified.
                        parentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (statusPublication.isTabletlayout) {
                                    // Stores the latest tablet status so a later setupViews can
                                    // replay it into a rebuilt cell.
                                    RMGApplication.getInstance().observerMessages.put(publication.getPublicationKey()+"tablet", statusPublication);
                                    tabletLayoutText.setVisibility(View.GONE);
                                    gridProgressTabletContainer.setVisibility(View.VISIBLE);
                                    progressBarTablet.setProgress(statusPublication.percentage);
                                    progressBarTablet.setVisibility(View.VISIBLE);
                                    // An active download is recognised only when the message
                                    // equals the localized R.string.downloading text exactly; any
                                    // other text is shown as a status with the spinner.
                                    if (statusPublication.message != null && statusPublication.message.equals(PublicationAdapter.this.getContext().getResources().getString(R.string.downloading))) {
                                        cancelTabletView.setVisibility(View.VISIBLE);
                                        if (Utils.isPhone(PublicationAdapter.this.getContext())) {
                                            // %02d pads to two digits, so 7 gives "07%" and 100
                                            // gives "100%".
                                            String text = PublicationAdapter.this.getContext().getResources().getString(R.string.smartphone) + " : " + String.format("%02d", statusPublication.percentage) + "%";
                                            gridProgressMessageTablet.setText(text);
                                        }
                                        else
                                        {
                                            String text = PublicationAdapter.this.getContext().getResources().getString(R.string.tablet) + " : " + String.format("%02d", statusPublication.percentage) + "%";
                                            gridProgressMessageTablet.setText(text);
                                        }
                                        gridProgressMessageCircularTablet.setVisibility(View.INVISIBLE);
                                        // At 0 percent the bar is hidden and only the text shows.
                                        if (statusPublication.percentage == 0) progressBarTablet.setVisibility(View.INVISIBLE);
                                    } else {
                                        progressBarTablet.setVisibility(View.INVISIBLE);
                                        gridProgressMessageTablet.setText(statusPublication.message);
                                        gridProgressMessageCircularTablet.setVisibility(View.VISIBLE);
                                        cancelTabletView.setVisibility(View.INVISIBLE);
                                    }
                                    // On the last message the progress area closes, the label
                                    // returns, colours and the delete cross are recomputed from
                                    // what is now on disk, and the stored entry is dropped so it
                                    // is not replayed again.
                                    if (statusPublication.lastMessage) {
                                        gridProgressTabletContainer.setVisibility(View.GONE);
                                        tabletLayoutText.setVisibility(View.VISIBLE);
                                        setTabletMagazinLayoutColor(publication, tabletLayoutText, magazineLayoutTextView, crossDelete);
                                        RMGApplication.getInstance().observerMessages.remove(publication.getPublicationKey() + "tablet");
                                    }
                                } else { // magazine layout
                                    RMGApplication.getInstance().observerMessages.put(publication.getPublicationKey()+"magazine", statusPublication);
                                    magazineLayoutTextView.setVisibility(View.GONE);
                                    gridProgressMagazineContainer.setVisibility(View.VISIBLE);
                                    progressBarMagazine.setProgress(statusPublication.percentage);
                                    progressBarMagazine.setVisibility(View.VISIBLE);
                                    if (statusPublication.message != null && statusPublication.message.equals(PublicationAdapter.this.getContext().getResources().getString(R.string.downloading))) {
                                        cancelMagazineView.setVisibility(View.VISIBLE);
                                        String text = PublicationAdapter.this.getContext().getResources().getString(R.string.magazine) + " : " + String.format("%02d", statusPublication.percentage) + "%";
                                        gridProgressMessageMagazine.setText(text);
                                        gridProgressMessageCircularMagazine.setVisibility(View.INVISIBLE);
                                        if (statusPublication.percentage == 0) progressBarMagazine.setVisibility(View.INVISIBLE);
                                    } else {
                                        progressBarMagazine.setVisibility(View.INVISIBLE);
                                        gridProgressMessageMagazine.setText(statusPublication.message);
                                        gridProgressMessageCircularMagazine.setVisibility(View.VISIBLE);
                                        cancelMagazineView.setVisibility(View.INVISIBLE);
                                    }
                                    if (statusPublication.lastMessage) {
                                        gridProgressMagazineContainer.setVisibility(View.GONE);
                                        magazineLayoutTextView.setVisibility(View.VISIBLE);
                                        setTabletMagazinLayoutColor(publication, tabletLayoutText, magazineLayoutTextView, crossDelete);
                                        RMGApplication.getInstance().observerMessages.remove(publication.getPublicationKey()+"magazine");
                                    }
                                }
                            }
                        });

                    }
                }
            }
        };

        titleText.setText(publication.getMagazineName());
        dateText.setText(publication.getDate());
        // Three cases follow: a non-"0" price starts a purchase, "0" opens the reader, and null
        // means the edition is not available.
        if (publication.getPrice() != null) {
            if (! publication.getPrice().equals("0")) { // not bought editions --> show price --> launch purchase on click
                button.setText(publication.getPrice());

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This adapter is registered as the application's purchaseListener before
                        // the purchase starts, so the purchase flow can reach this adapter's
                        // onItemPurchased.
                        RMGApplication.getInstance().purchaseListener = PublicationAdapter.this;
                        ((BaseActivity) parentActivity).purchase(publication.getSkuId(), publication.isExtra());
                        GlobalTracker.getInstance().trackBuySingleEditionPressed(publication.getPublicationKey(), publication.getPrice(),
                                "magazine_los");
                    }
                });

                // The button repeats the cell's purchase action, so a tap on either one starts the
                // same purchase and tracking call.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RMGApplication.getInstance().purchaseListener = PublicationAdapter.this;
                        ((BaseActivity) parentActivity).purchase(publication.getSkuId(), publication.isExtra());
                        GlobalTracker.getInstance().trackBuySingleEditionPressed(publication.getPublicationKey(), publication.getPrice(), "magazine_los");
                    }
                });

            }
            else {
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
            public void onClick(View v) {
                        // Reading is refused only when the device is offline and neither version
                        // is on disk; a downloaded copy can still be opened without a connection.
                        if (! RMGApplication.getInstance().isDeviceConnected() &&
                            ! Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey()) &&
                            ! Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey())) Utils.showToast(getContext(), getContext().getResources().getString(R.string.need_internet));
                        else {
                            readPublication(publication);
                            // Adding the observer more than once has no effect, because
                            // Observable.addObserver ignores an observer that is already
                            // registered; the cell then shows progress for any download
                            // readPublication starts.
                            RMGApplication.getInstance().getPublicationItemStatusObservable().addObserver(statusObserver);
                        }
                    }
                });

                // The button is neither clickable nor focusable, so it does not take the tap, and
                // the cell's listener above handles it.
                button.setFocusable(false);
                button.setClickable(false);
            }
        }
        else {
            // No click listener is attached in this case, so tapping the cell does nothing.
            button.setText(getContext().getResources().getString(R.string.not_available));
            button.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_light_red_rectangle));
        } // not buyable editions --> not available
        View.OnClickListener removeButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Deletion asks for confirmation first; the negative button only closes the dialog.
            final AlertDialog alertDialog = new AlertDialog.Builder(parentActivity, R.style.MyDialogTheme).create();
            alertDialog.setMessage(parentActivity.getResources().getString(R.string.confirm_delete));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, parentActivity.getResources().getString(R.string.no_non_nee), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, parentActivity.getResources().getString(R.string.yes_oui_ja), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The observer is registered before deleting, so the status messages that
                    // carry the deleting text can show in this cell.
                    RMGApplication.getInstance().getPublicationItemStatusObservable().addObserver(statusObserver);
                    Utils.Publication.deletePublicationCoverAsyncTask(publication.getPublicationKey(), parentActivity.getResources().getString(R.string.deleting));
                    SharedPreferencesManager.deleteTwixlBookmark(parentActivity.getApplicationContext(), publication.getPublicationKey());
                    SharedPreferencesManager.deleteMagazineBookmark(parentActivity.getApplicationContext(), publication.getPublicationKey());
                    // Bookmarks were just removed, so notifying with this key makes this cell's
                    // bookmark observer hide the icon.
                    RMGApplication.getInstance().getBookmarkObservable().setToChanged();
                        RMGApplication.getInstance().getBookmarkObservable().notifyObservers(publication.getPublicationKey());
                    alertDialog.dismiss();
                        // Extras and regular editions are stored separately, so each is removed
                        // from its own saved list.
                        if (! publication.isExtra()) SavePublicationDate.deletePublicationFromJson(publication);
                        else SaveExtraPublication.deletePublicationFromJson(publication);
                        GlobalTracker.getInstance().trackDeletePublicationPressed();
                }
            });
            alertDialog.show();
            }
        };

        // The cross is shown only while a version is on disk, as setTabletMagazinLayoutColor
        // decides.
        crossDelete.setOnClickListener(removeButtonClickListener);

        cancelTabletView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling only adds the key to the download class's cancel list; nothing in the
                // cell changes here.
                DownloadTabletLayout.addPublicationToListOfPublicationToCancel(publication.getPublicationKey());
            }
        });
        cancelMagazineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadMagazineLayout.addPublicationToListOfPublicationToCancel(publication.getPublicationKey());
         }
        });

        // Sets the initial label colours and the delete-cross visibility from what is already
        // downloaded.
        setTabletMagazinLayoutColor(publication, tabletLayoutText, magazineLayoutTextView, crossDelete);

        // One bookmark observer is added per cell; setupViews clears them all with deleteObservers
        // before the cells are rebuilt.
        RMGApplication.getInstance().getBookmarkObservable().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object key) {
                if (o instanceof RMGApplication.BookmarkObservable) {
                    String bookmarkKey = (String) key;
                    if (publication.getPublicationKey().equals(bookmarkKey)) {
                        if (SharedPreferencesManager.isMagazineBookmark(getContext(), publication.getPublicationKey()) ||
                            SharedPreferencesManager.isTwixlBookmark(getContext(), publication.getPublicationKey())) bookmark.setVisibility(View.VISIBLE);
                        else bookmark.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        // The first state uses GONE when there is no bookmark, while later updates from the
        // observer use INVISIBLE.
        if (SharedPreferencesManager.isMagazineBookmark(getContext(), publication.getPublicationKey()) ||
            SharedPreferencesManager.isTwixlBookmark(getContext(), publication.getPublicationKey())) bookmark.setVisibility(View.VISIBLE);
        else bookmark.setVisibility(View.GONE);

        // At build time the status observer is attached only for publications with a download in
        // either pool, so the replay in setupViews reaches just those cells.
        if (DownloadGlobal.poolOfDownloadPublicationMagazine.contains(publication.getPublicationKey()) ||
            DownloadGlobal.poolOfDownloadPublicationTablet.contains(publication.getPublicationKey())) RMGApplication.getInstance().getPublicationItemStatusObservable().addObserver(statusObserver);
        return aView;
    }

    /**
     * convertView and parent are ignored; setupViews must already have built a view for every
     * position that is asked for.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapterViews.get(position);
    }

    /**
     * Chooses which layout to download and open. Example: on a phone with isSol false, the
     * magazine layout is used at once, and nothing starts if a magazine download for that key is
     * already running.
     */
    private void readPublication(Publication publication) {
        if (Utils.isPhone(getContext())) {
            if (! publication.isSol()) {
                if (! DownloadMagazineLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, new DownloadMagazineLayout(publicationDate, publication, parentActivity));
                return;
            }
        }
        else {
            // On a tablet without isOtl or isOtlPdf, the magazine layout is the only choice, so it
            // returns after starting it.
            if (! (publication.isOtl() || publication.isOtlPdf())) {
                if (! DownloadMagazineLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, new DownloadMagazineLayout(publicationDate, publication, parentActivity));
                return;
            }
        }
        // From here the device supports the tablet or smartphone layout. A non-PDF edition always
        // goes to that layout.
        if (! publication.isPdf()) {
            if (! DownloadTabletLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) {
                // This repeats the device and format rule that the earlier returns already
                // applied.
                if ((! Utils.isPhone(getContext()) && (publication.isOtl() || publication.isOtlPdf())) ||
                    (Utils.isPhone(getContext()) && publication.isSol())) listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, new DownloadTabletLayout(publicationDate, publication, parentActivity));
            }
        }
        else {
            // A PDF edition follows the stored reader preference: MAGAZINE or TABLET opens that
            // layout directly; with neither, a dialog offers the choice when both formats exist.
            if (SharedPreferencesManager.getMagazinePreference(getContext()) == Reader.MAGAZINE.getReaderPrefCode()) {
                if (! DownloadMagazineLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, new DownloadMagazineLayout(publicationDate, publication, parentActivity));
            }
            else if (SharedPreferencesManager.getMagazinePreference(getContext()) == Reader.TABLET.getReaderPrefCode()) {
                if (! DownloadTabletLayout.isThereCurrentDownloadOfPublication(publication.getPublicationKey())) listenerAdapterTabletMagazine.onClickLayout(publicationDate, publication, new DownloadTabletLayout(publicationDate, publication, parentActivity));
            }
            else if (publication.isOtlPdf() || publication.isOtl() || (publication.isSol() && publication.isPdf())) new ReadPublicationDialog(parentActivity, publicationDate, publication, listenerAdapterTabletMagazine).show();
        }
    }

    /**
     * Recomputes label colours and the delete cross. Example: a tablet with an isOtl edition whose
     * tablet version is on disk gets a primary-coloured tablet label and a visible cross; with
     * nothing on disk both available labels are gray and the cross stays hidden.
     */
    public void setTabletMagazinLayoutColor(Publication publication, TextView tabletLayoutText, TextView magazinLayoutText, ImageView deleteEdition){
        // The cross is reset first, so it ends visible only if one of the two checks below finds a
        // version on disk.
        deleteEdition.setVisibility(View.INVISIBLE);
        if ((Utils.isPhone(getContext()) && publication.isSol()) ||
            (! Utils.isPhone(getContext()) && (publication.isOtl() || publication.isOtlPdf()))) tabletLayoutText.setTextColor(Color.GRAY);
        else tabletLayoutText.setVisibility(View.INVISIBLE);

        if (publication.isPdf()) magazinLayoutText.setTextColor(Color.GRAY);
        else magazinLayoutText.setVisibility(View.INVISIBLE);

        if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey())) {
            deleteEdition.setVisibility(View.VISIBLE);
            // Context.getColor exists from API 23; older versions use the Resources call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) tabletLayoutText.setTextColor(parentActivity.getColor(R.color.colorPrimary));
            else tabletLayoutText.setTextColor(parentActivity.getResources().getColor(R.color.colorPrimary));
        }

        if (Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) {
            deleteEdition.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) magazinLayoutText.setTextColor(parentActivity.getColor(R.color.colorPrimary));
            else magazinLayoutText.setTextColor(parentActivity.getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Runs after a purchase finishes: the bought list is fetched again asynchronously, the new
     * list replaces the old one, every cell is rebuilt, and notifyDataSetChanged makes the grid
     * ask getView again and receive the new views.
     */
    @Override
    public void onItemPurchased() {
        BillingInfo.getPurchases(list -> {
            boughtPublications = list;
            setupViews();
            notifyDataSetChanged();
         });
    }
}
