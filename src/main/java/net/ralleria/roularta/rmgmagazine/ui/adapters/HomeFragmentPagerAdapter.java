/*
 * Supplies the home ViewPager with three fragments, created once for each adapter, in the order
 * home, kiosk, more info. Each tab's title comes from the tab_titles array at the same index.
 */
package net.ralleria.roularta.rmgmagazine.ui.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.fragments.HomeFragment;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;
import net.ralleria.roularta.rmgmagazine.ui.fragments.MoreInfoFragment;

/**
 * The home activity's three pages: home, kiosk and more info.
 */
public class HomeFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * The list is public because other code reads it by index: HomeFragment casts fragments.get(1)
     * to KioskFragment, so the order must not change.
     */
    public ArrayList<Fragment> fragments = new ArrayList<>(Arrays.asList(new HomeFragment(), new KioskFragment(), new MoreInfoFragment()));
    private final String[] titles;

    public HomeFragmentPagerAdapter(FragmentManager fragmentManager, Context context, HomeActivity homeActivity) {
        super(fragmentManager);
        // tab_titles needs at least as many entries as fragments has, because getPageTitle indexes
        // it with the same position.
        titles = context.getResources().getStringArray(R.array.tab_titles);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter asks for an item only when it holds no fragment for that position
        // yet, so it reuses these same instances.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
