/*
 * Static helpers grouped into nested classes: screen and toast helpers, file creation and
 * recursive deletion, login checks, publication checks, batch queuing of downloads, and reading
 * the tracking id. The login checks read the kept subscription number or the application's user
 * info. A publication counts as downloaded when either layout's marker file exists under its cache
 * folder, and as pending while its key sits in one of DownloadGlobal's pools, so batch queuing
 * skips both. Deleting a publication reports through the same status observable that downloads
 * use, and each notification synchronizes on that observable.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.RMGApplication.PublicationItemStatusObservable.StatusPublication;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.executors.DownloadThreadPoolController;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadGlobal;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadMagazineLayout;
import net.ralleria.roularta.rmgmagazine.webservices.download.DownloadTabletLayout;

public class Utils {

    /**
     * The smallest width does not change with rotation, so a device gets the same answer in
     * portrait and landscape.
     */
    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** A toast with the app's colours, centred near the bottom. */
    public static void showCustomToast(Context context, String text) {
        // The text view is built with the given context and becomes the toast's whole look,
        // replacing the default toast layout.
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        int padding = convertDpToPx(12, context);
        textView.setPadding(padding, padding, padding, padding);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(textView);
        toast.setDuration(Toast.LENGTH_LONG);
        // The vertical offset lifts the toast 64dp above the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, convertDpToPx(64, context));
        toast.show();
    }

    /** The delete cross drawn on downloaded covers: a white cross on a red disc. */
    public static Bitmap getCloseImage(Context context) {
        // At a density of 2.0 the bitmap is 48 by 48 pixels.
        int size = convertDpToPx(24, context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.red));
        // The circle is centred with a radius of half the side, so it touches all four edges of
        // the square.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        // The stroke is an eighth of the side, which is 6 pixels on a 48-pixel bitmap.
        paint.setStrokeWidth(size / 8f);
        // Both diagonals run from 30% to 70% of the side, so the whole cross stays inside the
        // disc.
        canvas.drawLine(size * 0.3f, size * 0.3f, size * 0.7f, size * 0.7f, paint);
        canvas.drawLine(size * 0.7f, size * 0.3f, size * 0.3f, size * 0.7f, paint);
        return bitmap;
    }

    public static int convertDpToPx(int dp, Context context) {
        // The dp value is multiplied by the density scale and rounded, so 12dp at density 1.5
        // gives 18 pixels.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void debugLog(String message) {
        Log.d("RMG", message);
    }

    public static void createEmptyFile(File file) {
        try {
            // Parent folders are made first because createNewFile fails when the folder is
            // missing. An existing file is left untouched, and an IOException is only printed.
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void deleteRecursive(File fileOrDirectory) {
        // The deletion is depth first. listFiles returns null for a plain file or an unreadable
        // folder, which ends the recursion. Children go before their parent because File.delete
        // does not remove a non-empty folder. The delete results are ignored, so anything that
        // can't be removed stays without an error.
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static class Login {
        /** A kept triplet subscription, or an OAuth user whose licence grants access. */
        public static boolean hasAccess(Context context) {
            // A non-empty kept subscription number is enough on its own; otherwise the OAuth user
            // info's accessGranted decides.
            return !SharedPreferencesManager.getSubscriptionNumber(context).equals("")
                    || RMGApplication.getInstance().userInfo.accessGranted;
        }

        /** Logged in through this app's login: a kept triplet, or an OAuth access token. */
        public static boolean isLoggedIn(Context context) {
            // In a triplet build only the kept subscription number counts. Otherwise the user is
            // logged in when the access token is neither null nor empty.
            if (isTripletClone()) return !SharedPreferencesManager.getSubscriptionNumber(context).equals("");
            String accessToken = RMGApplication.getInstance().userInfo.accessToken;
            return accessToken != null && !accessToken.equals("");
        }

        public static boolean isTripletClone() {
            return Constants.TRIPLET_LOGIN;
        }
    }

    public static class Publication {
        public static boolean isPublicationDatePayable(String publicationKey, String publicationDateKey) {
            return publicationKey.equalsIgnoreCase(publicationDateKey);
        }

        /** An extra edition's SKU is "dbspecials" followed by the date its key ends with. */
        public static boolean isPublicationPayable(String publicationKey, String skuId) {
            // The expected SKU is the group code, then "specials", then the last eight characters
            // of the key, compared ignoring case. For example, a key "XX12345678" gives the suffix
            // "12345678". A key shorter than eight characters makes substring throw.
            return (RMGApplication.getInstance().getGroupCode() + "specials" + publicationKey.substring(publicationKey.length() - 8))
                    .equalsIgnoreCase(skuId);
        }

        public static boolean isLocalStoredMagazine() {
            // This is true when either kept list, dated publications or extra editions, has at
            // least one entry.
            return !SavePublicationDate.readFromJson().isEmpty() || !SaveExtraPublication.readFromJson().isEmpty();
        }

        public static boolean isPublicationofPublicationDateDownloaded(PublicationDate publicationDate) {
            // This is true as soon as any publication of the date is downloaded; an empty list
            // gives false.
            for (net.ralleria.roularta.rmgmagazine.models.Publication publication : publicationDate.getPublicationList()) {
                if (isDownloaded(publication.getPublicationKey())) return true;
            }
            return false;
        }

        public static boolean isPublicationDateDownloaded(PublicationDate publicationDate) {
            // This needs every publication of the date to be downloaded; an empty list gives true.
            for (net.ralleria.roularta.rmgmagazine.models.Publication publication : publicationDate.getPublicationList()) {
                if (!isDownloaded(publication.getPublicationKey())) return false;
            }
            return true;
        }

        private static boolean isDownloaded(String publicationKey) {
            return tabletVersionIsPresent(publicationKey) || magazineVersionIsPresent(publicationKey);
        }

        public static File getPublicationFolder(String publicationKey) {
            return new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + publicationKey);
        }

        public static boolean tabletVersionIsPresent(String publicationKey) {
            // A layout whose marker file is missing counts as absent even if other files of it are
            // on disk.
            return new File(getPublicationFolder(publicationKey), DownloadTabletLayout.LAYOUT_FOLDER + "/.end_extraction.txt").exists();
        }

        public static boolean magazineVersionIsPresent(String publicationKey) {
            return new File(getPublicationFolder(publicationKey), DownloadMagazineLayout.LAYOUT_FOLDER + "/.end_fusion.txt").exists();
        }

        /** Deletes the publication's folder on its own thread, telling both layouts' views. */
        public static void deletePublicationCoverAsyncTask(final String publicationKey, final String deletingText) {
            // The flag is set on the calling thread before the worker starts, so it reads true
            // from this call until the folder is gone.
            RMGApplication.getInstance().deletingPublication = true;
            new Thread(() -> {
                // Views first get the deleting text with lastMessage false, then a null message
                // with lastMessage true once the files are removed.
                notifyBoth(publicationKey, deletingText, false);
                deleteRecursive(getPublicationFolder(publicationKey));
                notifyBoth(publicationKey, null, true);
                RMGApplication.getInstance().deletingPublication = false;
            }).start();
        }

        private static void notifyBoth(String publicationKey, String message, boolean lastMessage) {
            RMGApplication.PublicationItemStatusObservable observable = RMGApplication.getInstance().getPublicationItemStatusObservable();
            // One status goes to tablet-layout views and one to magazine-layout views, each at
            // percentage 0, since either may show this key.
            for (boolean isTabletLayout : new boolean[]{true, false}) {
                // Holding the observable's lock keeps setToChanged and notifyObservers together,
                // so they are not interleaved with a download's notifyStatus, which locks the same
                // object.
                synchronized (observable) {
                    observable.setToChanged();
                    observable.notifyObservers(new StatusPublication(publicationKey, isTabletLayout, 0, message, lastMessage));
                }
            }
        }
    }

    public static class Download {
        /**
         * Downloads every publication of the date that is not on the device yet, in the layout a
         * tap would pick, and opens no reader.
         */
        public static void downloadAllPublicationsForPublicationDate(Context context, PublicationDate publicationDate) {
            boolean isPhone = isPhone(context);
            for (net.ralleria.roularta.rmgmagazine.models.Publication publication : publicationDate.getPublicationList()) {
                String key = publication.getPublicationKey();
                // A key already on disk in either layout, or already queued or running in either
                // pool, is skipped.
                if (Publication.isDownloaded(key) || DownloadGlobal.isInPool(key)) continue;
                // On a phone the layout follows isSol, and on a tablet it follows isOtl or
                // isOtlPdf. A PDF publication additionally needs the tablet reader preference. For
                // example, on a tablet with isOtl and isPdf true and the magazine preference, this
                // picks the magazine layout.
                boolean tabletLayout = (isPhone ? publication.isSol() : publication.isOtl() || publication.isOtlPdf())
                        && (!publication.isPdf() || SharedPreferencesManager.getMagazinePreference(context) == Reader.TABLET.getReaderPrefCode());
                // With a null activity, DownloadGlobal.run saves with the application context and
                // opens no reader.
                DownloadGlobal download = tabletLayout
                        ? new DownloadTabletLayout(publicationDate, publication, null)
                        : new DownloadMagazineLayout(publicationDate, publication, null);
                // The key enters its pool before the task is submitted, so a repeated call already
                // sees it through isInPool; DownloadGlobal.run removes it when the task ends.
                DownloadGlobal.addToPoolOfDownloadPublication(tabletLayout ? Reader.TABLET : Reader.MAGAZINE, key);
                Future downloadThread = DownloadThreadPoolController.getThreadPoolExecutor().submit(download);
                DownloadThreadPoolController.addRunnable(key, downloadThread);
            }
        }
    }

    public static class Tracking {
        /** The user's id in the user info that was kept, or null. */
        public static String getCustomIdentifier(Context context) {
            // With no kept user info there is nothing to parse. Malformed JSON also gives null,
            // and so does a missing "sub" value.
            String userInfo = RMGApplication.getInstance().userInfo.userInfo;
            if (userInfo == null) return null;
            try {
                return JSONUtils.getJsonString(new JSONObject(userInfo), "sub", null);
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
