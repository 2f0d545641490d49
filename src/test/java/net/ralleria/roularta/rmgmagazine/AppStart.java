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
import net.ralleria.roularta.rmgmagazine.utils.SharedPreferencesManager;

/**
 * The app's start: HomeActivity as a tablet and as a phone against the local server, with a
 * screenshot of each page in target/screens and the texts it shows. Run it as the README says; the
 * test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tablet() throws IOException {
        showPages("tablet");
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-port")
    public void phone() throws IOException {
        showPages("phone");
    }

    private void showPages(String device) throws IOException {
        // A reader with access: the stand-in's subscriber, kept as a triplet login.
        SharedPreferencesManager.setSubscriptionNumber(app, "123456");
        HomeActivity activity = startHome();
        String[] pages = {"home", "kiosk", "more-info"};
        for (int page = 0; page < pages.length; page++) {
            activity.setViewPagerPage(page);
            long shown = System.currentTimeMillis() + 1500;
            waitUntil(() -> System.currentTimeMillis() > shown);
            View screen = activity.getWindow().getDecorView();
            File file = new File("target/screens/" + device + "-" + pages[page] + ".png");
            file.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(screen, texts);
            System.out.println("== " + device + " " + pages[page] + " (" + file + ")\n" + texts);
        }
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
