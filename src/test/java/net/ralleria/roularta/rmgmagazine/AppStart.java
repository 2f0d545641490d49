package net.ralleria.roularta.rmgmagazine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.ui.fragments.KioskFragment;
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

/**
 * The app's start: HomeActivity as a tablet and as a phone against the local server and the Play
 * Store's stand-in, for a reader with access and for one without, with a screenshot of each page in
 * target/screens and the texts it shows. Run it as the README says; the test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";
    private static final String PHONE = "w411dp-h891dp-port";

    @Test
    @Config(qualifiers = TABLET)
    public void tablet() throws IOException {
        showPages("tablet");
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phone() throws IOException {
        showPages("phone");
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletWithoutAccess() throws IOException {
        showKioskWithoutAccess("tablet");
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneWithoutAccess() throws IOException {
        showKioskWithoutAccess("phone");
    }

    private void showPages(String device) throws IOException {
        // A reader with access: the stand-in's subscriber, kept as a triplet login.
        SharedPreferencesManager.setSubscriptionNumber(app, "123456");
        HomeActivity activity = startHome();
        String[] pages = {"home", "kiosk", "more-info"};
        for (int page = 0; page < pages.length; page++) {
            activity.setViewPagerPage(page);
            show(activity, device + "-" + pages[page]);
        }
    }

    /** A reader without access: the kiosk with the store's prices, then the special editions. */
    private void showKioskWithoutAccess(String device) throws IOException {
        HomeActivity activity = startHome();
        activity.setViewPagerPage(1);
        show(activity, device + "-kiosk-without-access");
        ((KioskFragment) activity.fragmentPagerAdapter.fragments.get(1)).setExtraView();
        show(activity, device + "-specials-without-access");
    }

    private void show(HomeActivity activity, String name) throws IOException {
        long shown = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > shown);
        View screen = activity.getWindow().getDecorView();
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("== " + name + " (" + file + ")\n" + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
