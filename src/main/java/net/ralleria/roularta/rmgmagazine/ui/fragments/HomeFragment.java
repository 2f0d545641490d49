/*
 * Builds the home page from the first entry of the cover list. It uses the covers from
 * WebservicesController when there are any, falls back to the dates saved on the device, and hides
 * the cover block when both lists are empty. Tapping the cover reveals the magazine names of that
 * edition. The read-now button either passes the edition to the kiosk page and switches to it, or
 * shows HomeScreenDialog when the user has no access. The page is tracked each time it becomes the
 * visible tab.
 */
package net.ralleria.roularta.rmgmagazine.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.tracking.GlobalTracker;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.dialogs.HomeScreenDialog;
import net.ralleria.roularta.rmgmagazine.ui.transformations.BitmapBorderTransformation;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.webservices.WebservicesController;

/**
 * The home page: the newest edition's cover, its contents and "lees nu".
 */
public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final HomeActivity homeActivity = (HomeActivity) getActivity();
        View view = inflater.inflate(R.layout.home_fragment, container, false);

        ArrayList<PublicationDate> covers = WebservicesController.getCovers(homeActivity);
        // The offline fallback lists only dates that have downloads on the device, so the home
        // page can still show an edition without the network.
        if (covers.isEmpty()) covers = SavePublicationDate.readFromJson();
        // With no edition at all, the view is returned before any click handler is set, so the
        // read-now button does nothing.
        if (covers.isEmpty()) {
            view.findViewById(R.id.cover_layout).setVisibility(View.GONE);
            return view;
        }
        // The first entry is treated as the newest, so both lists must be newest first;
        // savePublicationDateAsJson inserts at index 0 to keep this true for the saved list.
        final PublicationDate newest = covers.get(0);
        // Every date used here must hold at least one publication, because get(0) throws on an
        // empty list.
        Publication first = newest.getPublicationList().get(0);

        // The border width is in pixels of the bitmap, so the cover gets a 1-pixel frame coloured
        // from the black colour resource.
        Picasso.get().load(first.getCover()).transform(new BitmapBorderTransformation(1, R.color.black))
                .into((ImageView) view.findViewById(R.id.imageCover));
        ((TextView) view.findViewById(R.id.home_date)).setText(first.getDate());

        final LinearLayout inhoud = view.findViewById(R.id.inhoud_container);
        final View arrow = view.findViewById(R.id.inhoud_arrow);
        // Adds one TextView for each publication of the edition, in list order.
        for (Publication publication : newest.getPublicationList()) {
            TextView name = new TextView(homeActivity);
            name.setText(publication.getMagazineName());
            inhoud.addView(name);
        }
        // The taps only reveal the list and arrow, so a second tap leaves them visible.
        view.findViewById(R.id.imageCover).setOnClickListener(v -> {
            inhoud.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.VISIBLE);
        });

        view.findViewById(R.id.lees_nu_button).setOnClickListener(v -> {
            if (Utils.Login.hasAccess(homeActivity)) {
                ((KioskFragment) homeActivity.fragmentPagerAdapter.fragments.get(1)).setPublicationAdapterFromHomePage(newest);
                homeActivity.setViewPagerPage(1);
            } else {
                new HomeScreenDialog(homeActivity, newest).show();
            }
        });
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            GlobalTracker.getInstance().trackOpenScreen("Home-page");
        }
    }
}
