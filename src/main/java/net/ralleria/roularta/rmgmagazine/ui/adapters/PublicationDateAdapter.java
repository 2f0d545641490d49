/*
 * Binds a kiosk grid in which each cell is a publication date, and decides per cell whether it
 * opens, offers a purchase, shows as unavailable or, for users without access, acts as a
 * subscription cell. Access, connectivity and the list of bought SKUs are read when the adapter is
 * built, and the SKUs are fetched again asynchronously after each purchase event, which triggers a
 * rebind through notifyDataSetChanged. Opening a cell swaps the same GridView's adapter to a
 * PublicationAdapter and records the shown date in application-wide state. A delete cross removes
 * downloaded files, bookmarks and the saved JSON entry, then asks the parent fragment to reload.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.BaseActivity;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.WebViewDialog;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;
import net.ralleria.roularta.rmgmagazine.ui.transformations.BitmapBorderTransformation;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.utils.billing.BillingInfo;
import net.ralleria.roularta.rmgmagazine.utils.billing.PurchaseListener;

public class PublicationDateAdapter extends ArrayAdapter<PublicationDate> implements PurchaseListener {

    /**
     * Supplies the activity for purchases and dialogs, the resources, the home activity's views
     * and the reloadAdapter callback after a delete.
     */
    private KioskFragment parentFragment;
    /**
     * Read once in the constructor and not refreshed, so connectivity changes are only seen by a
     * newly built adapter.
     */
    private boolean isDeviceConnected;
    /**
     * Also read once in the constructor; when true, every cell's price is forced to "0", which
     * makes every cell open directly.
     */
    private boolean hasAccess;
    /**
     * Set in getView the first time the subscription cell is bound, and never reset within this
     * class; while it is true, convertView is ignored and a fresh layout is inflated.
     */
    private boolean kioskSubscribe = false;
    private ArrayList<PublicationDate> publicationDates;
    /**
     * Holds lowercased SKU strings from the billing query and starts empty, so no cell counts as
     * bought until the first asynchronous answer arrives.
     */
    private ArrayList<String> boughtSkus = new ArrayList<>();
    private ListenerAdapterTabletMagazine listenerAdapterTabletMagazine;

    /**
     * The list passed in is shared with ArrayAdapter, so later changes to it are seen by getItem.
     */
    public PublicationDateAdapter(final Context context, final ArrayList<PublicationDate> publications, final KioskFragment parentFrag,
                                  final ListenerAdapterTabletMagazine listenerAdapterTabletMagazine) {
        super(context, 0, publications);
        this.parentFragment = parentFrag;
        this.listenerAdapterTabletMagazine = listenerAdapterTabletMagazine;
        publicationDates = publications;
        isDeviceConnected = RMGApplication.getInstance().isDeviceConnected();
        hasAccess = Utils.Login.hasAccess(context);
        // Starts the asynchronous purchase query; when it answers, the grid rebinds with the real
        // bought SKUs.
        getBoughtSkus();
        // The application holds a single purchaseListener, so the adapter constructed last is the
        // one that receives onItemPurchased.
        RMGApplication.getInstance().purchaseListener=this;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final PublicationDate publicationDate;
        // dateSubscribe is 1 only for the subscription cell, and it gates the delete cross, the
        // name and date texts and the click behaviour below.
        int dateSubscribe = 0;
        // With access, or when offline, positions map straight to items; otherwise cell 0 becomes
        // the subscription cell backed by item 1, so at least two items must exist in that mode.
        if (hasAccess || !isDeviceConnected) {
            publicationDate = getItem(position);
        } else {
            //magazine subscribe only in the first position of the kiosk magazine view
            if (position == 0) {
                publicationDate = getItem(1);
                kioskSubscribe = true;
                dateSubscribe = 1;
            } else {
                publicationDate = getItem(position);
            }
        }
        // The first publication of the date supplies the SKU, cover, name and date shown, so each
        // PublicationDate must have a non-empty publication list or this line throws.
        final String publicationNameSku = publicationDate.getPublicationList().get(0).getPublicationKey().toLowerCase();

        // setPrice changes the shared model object, so the forced "0" persists for later binds and
        // for showPublications.
        if(hasAccess||boughtSkus.contains(publicationNameSku)||Utils.Publication.isPublicationofPublicationDateDownloaded(publicationDate)){
            //If user is loggedIn and has access we make patchePrice =0 and show download icon
            //if a publication is bought user has to download it we can't depend on backend price =0
            publicationDate.setPrice("0");
        }
        // Example: no access, backend price "0", SKU not in boughtSkus and nothing downloaded
        // gives price null, and the cell then shows the not_available text on a light red button
        // instead of opening.
        if (!hasAccess && publicationDate.getPrice() != null && publicationDate.getPrice().equals("0")&&!boughtSkus.contains(publicationNameSku)&&!Utils.Publication.isPublicationofPublicationDateDownloaded(publicationDate)) {
            publicationDate.setPrice(null);
        }

        // The GridView is looked up on the parent so that a click can later replace its adapter
        // with the publication list of this date.
        final GridView gridView = parent.findViewById(R.id.kiosk_gridView);

        View rowView;
        if (kioskSubscribe) {
            //do not reuse cell if subscribe row has to be inflated
            rowView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_magazine, parent, false);

        } else {
            if (convertView == null) {
                rowView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_magazine, parent, false);
            } else {
                rowView = convertView;
            }
        }
        final View coverViewLoading = rowView.findViewById(R.id.grid_cover_loading);
        final ImageView coverView = rowView.findViewById(R.id.grid_cover);
        final TextView nameView = rowView.findViewById(R.id.grid_name);
        final TextView dateView = rowView.findViewById(R.id.grid_date);
        final LinearLayout layout = rowView.findViewById(R.id.kiosk_grid_item);
        final Button button = rowView.findViewById(R.id.grid_lees_nu);
        final ImageView deleteCross = rowView.findViewById(R.id.delete_content_cross);
        // The subscription cell never gets a delete cross; on a reused row the cross keeps
        // whatever state it was last given.
        if (dateSubscribe == 0) {
            setupDeleteCross(deleteCross, publicationDate);
        }

        // With no local cover path, Picasso fetches the remote cover with a one-pixel black
        // border, and the loading view is hidden on success or on error alike.
        if (!publicationDate.getPublicationList().isEmpty() && publicationDate.getPublicationList().get(0).getLocalPathToCover() == null) {
            Picasso.get().load(publicationDate.getPublicationList().get(0).getCover()).transform(new BitmapBorderTransformation(1, R.color.black)).fit().centerInside().into(coverView, new Callback() {
                @Override
                public void onSuccess() {
                    coverViewLoading.setVisibility(View.GONE);
                }

                @Override
                public void onError(final Exception e) {
                    coverViewLoading.setVisibility(View.GONE);
                }
            });

        } else {
            // With a local path, the file is decoded synchronously on the UI thread; if the file
            // is missing, the loading view stays visible and the image is not set.
            final File path = new File(publicationDate.getPublicationList().get(0).getLocalPathToCover());
            if (path.exists()) {
                coverView.setImageBitmap(BitmapFactory.decodeFile(path.getAbsolutePath()));
                coverViewLoading.setVisibility(View.GONE);
            }

        }

        if (dateSubscribe == 0) {
            nameView.setText(publicationDate.getPublicationList().get(0).getMagazineName());
            dateView.setText(publicationDate.getPublicationList().get(0).getDate());


            // The price is either null (not available), "0" (open) or a numeric string (buy).
            if (publicationDate.getPrice() != null) {
                if (publicationDate.getPrice().equals("0")) {
                    //publication is accessible, bought or downloaded
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            showPublications(publicationDate, gridView);
                        }
                    });
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            showPublications(publicationDate, gridView);
                        }
                    });
                } else {
                    //show price in button & onbuttonclick => purchase
                    button.setText(publicationDate.getPrice() + " €");
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            ((BaseActivity) parentFragment.getActivity()).purchase(publicationDate.getPublicationList().get(0).getPublicationKey().toLowerCase(), false);
                            GlobalTracker.getInstance().trackBuyItem(publicationDate.getPublicationList().get(0).getPublicationKey(), Double.valueOf(publicationDate.getPrice()), false);

                        }
                    });

                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            //same purchase when clicking on the layout
                            ((BaseActivity) parentFragment.getActivity()).purchase(publicationDate.getPublicationList().get(0).getPublicationKey().toLowerCase(), false);
                            GlobalTracker.getInstance().trackBuyItem(publicationDate.getPublicationList().get(0).getPublicationKey(), Double.valueOf(publicationDate.getPrice()), false);
                        }
                    });

                }
            } else {
                button.setText(getContext().getResources().getString(R.string.not_available));
                button.setBackground(getContext().getResources().getDrawable(R.drawable.rounded_light_red_rectangle));
            }
        } else {
            // The subscription cell hides the name and uses the date line for the formatted
            // subscribe_to text.
            nameView.setVisibility(View.GONE);
            dateView.setText(String.format(getContext().getResources().getString(R.string.subscribe_to), "datanewsfr"));
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Opens the subscription URL in a WebViewDialog whose copied window attributes
                    // are widened to MATCH_PARENT on both axes and applied after show().
                    final WebViewDialog webViewDialog = new WebViewDialog(parentFragment.getActivity(), new WebserviceConstants().SUBSCRIPTION_URL);
                    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(webViewDialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    webViewDialog.show();
                    webViewDialog.getWindow().setAttributes(lp);
                    // The price may be null here, and only a non-null price is tracked; the final
                    // true marks the event as a subscription, where the purchase buttons pass
                    // false.
                    if (publicationDate.getPrice() != null) {
                        GlobalTracker.getInstance().trackBuyItem(publicationDate.getPublicationList().get(0).getPublicationKey(), Double.valueOf(publicationDate.getPrice()), true);
                    }
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final WebViewDialog webViewDialog = new WebViewDialog(parentFragment.getActivity(), new WebserviceConstants().SUBSCRIPTION_URL);
                    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(webViewDialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    webViewDialog.show();
                    webViewDialog.getWindow().setAttributes(lp);
                    if (publicationDate.getPrice() != null) {
                        GlobalTracker.getInstance().trackBuyItem(publicationDate.getPublicationList().get(0).getPublicationKey(), Double.valueOf(publicationDate.getPrice()), true);
                    }
                }
            });

            button.setText(getContext().getResources().getString(R.string.subscribe));
            layout.setBackground(getContext().getResources().getDrawable(R.drawable.black_border));

        }
        return rowView;
    }


    /**
     * Waits for the billing query, then on the UI thread replaces the grid's adapter with one
     * listing the date's publications, together with the current purchases.
     */
    private void showPublications(final PublicationDate publicationDate, final GridView gridView) {

        BillingInfo.getPurchases(purchases -> {
            // The kiosk may be detached by the time the store answers.
            if (parentFragment.getActivity() != null) parentFragment.getActivity().runOnUiThread(() -> {
            final PublicationAdapter adapter = new PublicationAdapter(getContext(), publicationDate, publicationDate.getPublicationList(), purchases, parentFragment.getActivity(), parentFragment,listenerAdapterTabletMagazine);

            gridView.setAdapter(adapter);

            // Records the opened date and clears the kiosk-dates and extra-editions flags in the
            // application singleton, which code elsewhere can read to know which level of the
            // kiosk is showing.
            RMGApplication.getInstance().showedPublicationDate = publicationDate;
            RMGApplication.getInstance().kioskPublicationDatesShowed = false;
            RMGApplication.getInstance().inExtraEditions = false;
            // Shows the download-all button on the home activity, which is only offered once a
            // single date's publications are listed.
            parentFragment.homeActivity.findViewById(R.id.download_all_button).setVisibility(View.VISIBLE);
            });
        });

    }

    /**
     * Shows the cross only when at least one publication of the date has a tablet or magazine
     * version present, stopping the scan at the first match.
     */
    private void setupDeleteCross(final ImageView crossDelete, final PublicationDate publicationDate) {
        boolean downloaded = false;
        for (final Publication publication : publicationDate.getPublicationList()) {
            if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey()) || Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) {
                downloaded = true;
                break;
            }
        }


        crossDelete.setImageBitmap(Utils.getCloseImage(getContext()));

        if (downloaded) {
            crossDelete.setVisibility(View.VISIBLE);
        } else {
            crossDelete.setVisibility(View.GONE);
        }

        crossDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(parentFragment.getActivity(),
                        R.style.MyDialogTheme).create();
                alertDialog.setMessage(parentFragment.getResources().getString(R.string.confirm_delete));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, parentFragment.getResources().getString(R.string.no_non_nee),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                alertDialog.dismiss();
                            }
                        });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, parentFragment.getResources().getString(R.string.yes_oui_ja),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The presence check is repeated at click time so that only
                                // publications still present on disk are deleted and have their
                                // bookmarks cleared.
                                for (final Publication publication : publicationDate.getPublicationList()) {
                                    if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey()) || Utils.Publication.magazineVersionIsPresent(publication.getPublicationKey())) {
                                        Utils.Publication.deletePublicationCoverAsyncTask(publication.getPublicationKey(), parentFragment.getResources().getString(R.string.deleting));
                                        SharedPreferencesManager.deleteTwixlBookmark(parentFragment.getContext(), publication.getPublicationKey());
                                        SharedPreferencesManager.deleteMagazineBookmark(parentFragment.getContext(), publication.getPublicationKey());
                                    }
                                }
                                alertDialog.dismiss();
                                crossDelete.setVisibility(View.GONE);
                                // The date's entry is removed from the saved JSON before the
                                // fragment reloads, so the reloaded list no longer treats it as
                                // downloaded.
                                SavePublicationDate.deletePublicationDateFromJson(publicationDate);
                                parentFragment.reloadAdapter();
                                GlobalTracker.getInstance().trackDeletePublicationPressed();
                            }
                        });
                alertDialog.show();
            }


        });
    }

    /**
     * Replaces boughtSkus with the billing result and rebinds every visible cell, so prices and
     * buttons reflect the new SKUs.
     */
    private void getBoughtSkus(){
        BillingInfo.getPurchases(purchases -> {
            boughtSkus=purchases;
            notifyDataSetChanged();
        });
    }

    @Override
    public void onItemPurchased() {
        getBoughtSkus();
    }

    /**
     * Returns this same instance, with no copy made.
     */
    public PublicationDateAdapter getAdapter(){
        return this;
    }
}
