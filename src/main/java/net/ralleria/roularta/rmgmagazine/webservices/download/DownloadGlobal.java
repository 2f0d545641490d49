package net.ralleria.roularta.rmgmagazine.webservices.download;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.RMGApplication.PublicationItemStatusObservable.StatusPublication;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.WebserviceConstants;
import net.ralleria.roularta.rmgmagazine.ui.reader.BaseReader;
import net.ralleria.roularta.rmgmagazine.ui.reader.Reader;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

/**
 * One publication's download in one layout. It runs on the download pool, tells the kiosk its
 * progress, keeps the date (or extra edition) once it is complete, and, when a tap started it,
 * opens the reader that waits for this publication. The pools hold the keys of the downloads that
 * are queued or running.
 */
public abstract class DownloadGlobal implements Runnable {

    public static final List<String> poolOfDownloadPublicationTablet = new CopyOnWriteArrayList<>();
    public static final List<String> poolOfDownloadPublicationMagazine = new CopyOnWriteArrayList<>();

    protected final PublicationDate publicationDate;
    protected final Publication publication;
    protected final Activity activity;
    protected final File layoutFolder;

    /** Thrown inside a download once its key was put on the cancel list. */
    static class CancelledException extends IOException {
    }

    protected DownloadGlobal(PublicationDate publicationDate, Publication publication, Activity activity, String layoutFolderName) {
        this.publicationDate = publicationDate;
        this.publication = publication;
        this.activity = activity;
        this.layoutFolder = new File(Utils.Publication.getPublicationFolder(publication.getPublicationKey()), layoutFolderName);
    }

    public static void addToPoolOfDownloadPublication(Reader reader, String publicationKey) {
        (reader == Reader.TABLET ? poolOfDownloadPublicationTablet : poolOfDownloadPublicationMagazine).add(publicationKey);
    }

    public static boolean isInPool(String publicationKey) {
        return poolOfDownloadPublicationTablet.contains(publicationKey) || poolOfDownloadPublicationMagazine.contains(publicationKey);
    }

    protected abstract boolean isTabletLayout();

    protected abstract Set<String> publicationsToCancel();

    /** Fetches and unpacks the layout into layoutFolder, writing its marker files. */
    protected abstract void download() throws IOException;

    /** The reader that opens this layout. */
    protected abstract BaseReader reader();

    @Override
    public void run() {
        String key = publication.getPublicationKey();
        boolean complete = false;
        try {
            download();
            complete = true;
        } catch (IOException e) {
            // A cancelled or failed download leaves nothing half done behind.
            Utils.deleteRecursive(layoutFolder);
            e.printStackTrace();
        } finally {
            publicationsToCancel().remove(key);
            (isTabletLayout() ? poolOfDownloadPublicationTablet : poolOfDownloadPublicationMagazine).remove(key);
            notifyStatus(100, null, true);
        }
        if (complete) {
            if (publicationDate == null || publication.isExtra()) {
                SaveExtraPublication.savePublicationAsJson(publication, context());
            } else {
                SavePublicationDate.savePublicationDateAsJson(publicationDate, context());
            }
            // Only a download that a tap started (it has an activity) opens the reader, and only
            // for the publication that reader waits for.
            BaseReader reader = reader();
            if (activity != null && reader.getPublication() != null && reader.getPublication().getPublicationKey().equals(key)) reader.open();
        }
    }

    protected Context context() {
        return activity != null ? activity : RMGApplication.getAppContext();
    }

    protected void notifyStatus(int percentage, String message, boolean lastMessage) {
        RMGApplication.PublicationItemStatusObservable observable = RMGApplication.getInstance().getPublicationItemStatusObservable();
        synchronized (observable) {
            observable.setToChanged();
            observable.notifyObservers(new StatusPublication(publication.getPublicationKey(), isTabletLayout(), percentage, message, lastMessage));
        }
    }

    /**
     * Downloads one file of the publication from the server into target, reporting progress as the
     * share of the whole download that lies between fromPercentage and toPercentage.
     */
    protected void downloadFile(String fileName, File target, int fromPercentage, int toPercentage) throws IOException {
        String downloading = context().getString(R.string.downloading);
        HttpURLConnection connection = (HttpURLConnection) new URL(WebserviceConstants.BASE_URL + "publications/"
                + publication.getPublicationKey() + "/" + fileName).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode() + " for " + fileName);
            long length = connection.getContentLengthLong();
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    checkCancelled();
                    out.write(buffer, 0, n);
                    done += n;
                    int share = length > 0 ? (int) (done * (toPercentage - fromPercentage) / length) : 0;
                    notifyStatus(fromPercentage + share, downloading, false);
                }
            }
        } finally {
            connection.disconnect();
        }
        checkCancelled();
    }

    protected void checkCancelled() throws CancelledException {
        if (publicationsToCancel().contains(publication.getPublicationKey())) throw new CancelledException();
    }

    protected static void unzip(File zip, File folder) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            byte[] buffer = new byte[16384];
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
            }
        }
    }
}
