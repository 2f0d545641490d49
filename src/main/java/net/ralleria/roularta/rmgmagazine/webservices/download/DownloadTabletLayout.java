package net.ralleria.roularta.rmgmagazine.webservices.download;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.reader.BaseReader;
import net.ralleria.roularta.rmgmagazine.ui.reader.TwixlReader;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

/**
 * Downloads twixl.zip, the layout the Twixl reader shows, and unpacks it into twixl/.
 */
public class DownloadTabletLayout extends DownloadGlobal {
    public static final String LAYOUT_FOLDER = "TWIXL_LAYOUT";
    private static final Set<String> publicationsToCancel = ConcurrentHashMap.newKeySet();

    public DownloadTabletLayout(PublicationDate publicationDate, Publication publication, Activity activity) {
        super(publicationDate, publication, activity, LAYOUT_FOLDER);
    }

    public static boolean isThereCurrentDownloadOfPublication(String publicationKey) {
        return poolOfDownloadPublicationTablet.contains(publicationKey);
    }

    /** The running download stops at its next read, removes its files and sends its last message. */
    public static void addPublicationToListOfPublicationToCancel(String publicationKey) {
        if (isThereCurrentDownloadOfPublication(publicationKey)) publicationsToCancel.add(publicationKey);
    }

    @Override
    protected boolean isTabletLayout() {
        return true;
    }

    @Override
    protected Set<String> publicationsToCancel() {
        return publicationsToCancel;
    }

    @Override
    protected void download() throws IOException {
        // A layout that was unpacked before goes straight to its reader.
        if (Utils.Publication.tabletVersionIsPresent(publication.getPublicationKey())) return;
        File zip = new File(layoutFolder, "twixl.zip");
        // A zip that was downloaded before (by the old app too) is only unpacked.
        if (!new File(layoutFolder, ".end_download.txt").exists()) {
            downloadFile("twixl.zip", zip, 0, 100);
            Utils.createEmptyFile(new File(layoutFolder, ".end_download.txt"));
        }
        unzip(zip, new File(layoutFolder, "twixl"));
        zip.delete();
        Utils.createEmptyFile(new File(layoutFolder, ".end_extraction.txt"));
    }

    @Override
    protected BaseReader reader() {
        return TwixlReader.getInstance();
    }
}
