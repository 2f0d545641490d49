package net.ralleria.roularta.rmgmagazine.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.GridView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import net.ralleria.roularta.rmgmagazine.AppTestCase;
import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;

public class HomeActivityTest extends AppTestCase {

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void startsOnTabletWithItsThreePages() {
        HomeActivity activity = startHome();
        assertEquals(3, activity.fragmentPagerAdapter.getCount());
        assertNotNull(activity.findViewById(R.id.tab_layout));
        GridView grid = activity.findViewById(R.id.kiosk_gridView);
        assertNotNull(grid);
    }

    @Test
    public void startsOnPhoneWithItsDrawer() {
        HomeActivity activity = startHome();
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertEquals(3, activity.fragmentPagerAdapter.getCount());
    }
}
