/*
 * Moves issues downloaded by an older app from its external storage folder into the current cache
 * layout, then restarts the home activity. Each entry name in the old folder is taken as a
 * publication key and matched to covers read through DatabaseHandler. Matches split into regular
 * issues, grouped with all covers sharing their last eight key characters, and specials, rekeyed
 * as edition code plus date. A background thread saves these as JSON and copies each folder's
 * magazine and Twixl files or zips, writing stage marker files. It then deletes the old root and,
 * on the UI thread, dismisses the activity's progress dialog and restarts it.
 */
package net.ralleria.roularta.rmgmagazine.utils.compatibility;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

public class OldAppMagazinesConverter {

    /**
     * Supplies the context for the database and the JSON saving, and owns the progress dialog that
     * is dismissed when conversion ends.
     */
    private HomeActivity activity;
    /**
     * Each subfolder here is one old issue, named by its publication key; copies are read from
     * here, and the .DB root above it is deleted afterwards.
     */
    private static String OLD_DOWNLOAD_DIRECTORY =
            Environment.getExternalStorageDirectory() + "/Android/data/be.appsolution.datanewsfr.tablet/.DB/pdf/";

    /**
     * Entries ending in a slash are folders and are copied recursively; the rest are single files.
     * Each is copied into MAGAZINE_LAYOUT under the same name.
     */
    private static final String[] FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT = new String[]{"appArticles/", "JPG/", "asset.xml", "PIMG/", "content.xml", "pdfmerged.pdf", "INTERSTITIAL_JPG"};

    public OldAppMagazinesConverter(HomeActivity activity) {
        this.activity = activity;
    }


    /**
     * The scan and the database read run on the calling thread, and the branch without an old
     * folder touches the dialog directly, so this is called on the UI thread; only the copying
     * moves to a worker.
     */
    public void convertAllOldMagazines(){
        final ArrayList<String> publicationKeys = new ArrayList<>();
        final ArrayList<Publication> downloadedPublications = new ArrayList<>();
        final DatabaseHandler dbHandler = new DatabaseHandler(activity);
        File f = new File(OLD_DOWNLOAD_DIRECTORY);
        if (f.exists()) {
            final File[] files= f.listFiles();

            //get all downloaded old issues
            for (int i = 0; i < files.length; i++) {
                // Every entry name is taken as a key, whether it is a file or a folder.
                publicationKeys.add(files[i].getName());
            }
            Log.d("DFEA", "all publicationkeys: " + publicationKeys.toString());

            ArrayList<Publication> allCoversOfDB = dbHandler.getAllOldCovers();

            // A key that matches several covers adds each of them. A key with no cover row adds
            // nothing, yet its folder is still copied later, because that loop walks the files,
            // not the matches.
            for (String str : publicationKeys){
                for (Publication p : allCoversOfDB){
                    if (p.getPublicationKey().equals(str)){
                        downloadedPublications.add(p);
                    }
                }
            }
            Log.d("DFEA", "all publications: " + downloadedPublications.toString());

            final ArrayList<PublicationDate> publicationDatesContainingDownloadedCovers = new ArrayList<>();
            final ArrayList<Publication> oldExtraPublications = new ArrayList<>();

            for (Publication pubDownloaded : downloadedPublications){
                // Only an all-lowercase or all-uppercase "specials" marks a special; any other
                // casing is treated as a regular issue.
                if (!pubDownloaded.getPublicationKey().contains("specials") && !pubDownloaded.getPublicationKey().contains("SPECIALS")){
                    // Regular issues are grouped by the last eight characters of the key. For
                    // example, a key ending in 12345678 collects every cover whose key also ends
                    // in 12345678, downloaded or not.
                    String ddmmyyyy = pubDownloaded.getPublicationKey().substring(pubDownloaded.getPublicationKey().length() - 8);
                    PublicationDate pd = new PublicationDate(ddmmyyyy, new ArrayList<>());
                    for (Publication p : allCoversOfDB){
                        String date = p.getPublicationKey().substring(p.getPublicationKey().length() - 8);
                        if (date.equals(ddmmyyyy)){
                            pd.getPublicationList().add(p);
                        }
                    }
                    // One group is added per downloaded regular cover, so two downloaded covers
                    // with the same suffix give two equal groups, and both are saved.
                    publicationDatesContainingDownloadedCovers.add(pd);
                }
                else {
                    // This Publication is the same object held in allCoversOfDB, so later grouping
                    // passes over that list see its new key.
                    pubDownloaded.setPublicationKey(pubDownloaded.getEditionCode() + pubDownloaded.getDate());
                    oldExtraPublications.add(pubDownloaded);
                }

            }

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // All JSON records are written before any file is copied.
                    for (PublicationDate publicationDate : publicationDatesContainingDownloadedCovers) {
                        SavePublicationDate.savePublicationDateAsJson(publicationDate, activity);
                    }
                    for (Publication publication : oldExtraPublications) {
                        SaveExtraPublication.savePublicationAsJson(publication, activity);
                    }

                    //now build the new directories and copy the necessary files
                    for (int i = 0; i < files.length; i++) {
                        String folderName = files[i].getName();
                        String folderNameNew = files[i].getName();
                        //check if it was a special edition
                        if (folderName.contains("specials") || folderName.contains("SPECIALS")){
                            // The special is found by the last eight characters of the folder
                            // name; with no match, the folder keeps its old name.
                            Publication oldExtra = getExtraPublication(oldExtraPublications, files[i].getName());
                            if (oldExtra != null){
                                folderNameNew = oldExtra.getEditionCode() + oldExtra.getDate();
                            }
                        }

                        //copy files over to new directory
                        if (new File(OLD_DOWNLOAD_DIRECTORY + folderName + "/" + "pdfmerged.pdf").exists()){
                            //magazine layout downloaded
                            copyAllMagazineFiles(folderName, folderNameNew);
                        }
                        else {
                            //maybe still downloading, check all already downloaded zipfiles
                            Publication p = getPublicationFromPublicationKey(publicationDatesContainingDownloadedCovers, folderName);
                            // p is null for specials and for keys without a cover row, since only
                            // regular issues are grouped; the zip copy then does nothing.
                            copyAllMagazineZipFiles(folderName, folderNameNew, p);
                        }

                        // An extracted twixl folder is copied whole; otherwise only twixl.zip is
                        // copied, when it exists.
                        if (new File(OLD_DOWNLOAD_DIRECTORY + folderName + "/" + "twixl/").exists()){
                            copyAllTwixlFiles(folderName, folderNameNew);
                        }
                        else {
                            copyTwixlZip(folderName, folderNameNew);
                        }
                    }

                    // The old root is deleted once the loop ends. An issue whose copy failed has
                    // no marker, so it is downloaded again.
                    Utils.deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/be.appsolution.datanewsfr.tablet/.DB"));

                    // Dismissing the dialog and restarting are posted to the UI thread. They run
                    // after the deletion, whether or not each copy succeeded.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.progressDialogOldMagazines.dismiss();
                            activity.restartActivity();
                        }
                    });

                }
            })).start();

        }
        else {
            // Without the pdf folder, the old root is still removed and the activity is restarted
            // at once.
            Utils.deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/be.appsolution.datanewsfr.tablet/.DB"));
            activity.progressDialogOldMagazines.dismiss();
            activity.restartActivity();
        }
    }

    /**Magazine layout**/
    private void copyAllMagazineFiles(String folderName, String folderNameNew){
        // Each entry's target is CACHE_FOLDER_NAME/pdf/<new name>/MAGAZINE_LAYOUT/<entry>.
        for (int i = 0; i < FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT.length; i++){
            File source = new File(OLD_DOWNLOAD_DIRECTORY + folderName + "/" + FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT[i]);
            // An entry that the old issue does not have is skipped.
            if (!source.exists()) continue;
            try {
                copyFileorDirectoryTo(source,
                        new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + folderNameNew + "/MAGAZINE_LAYOUT/" + FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT[i]));
            } catch (IOException e) {
                e.printStackTrace();
                // Returning on the first failure leaves the entries already copied in place and
                // skips the rest.
                return;
            }
        }
        // The marker files are written only when every copy above succeeded.
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + folderNameNew + "/MAGAZINE_LAYOUT/", ".end_download.txt"));
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + folderNameNew + "/MAGAZINE_LAYOUT/", ".end_extraction.txt"));
        // An extracted magazine layout gets all three stage markers; the zip path writes one, and
        // the Twixl folder path writes two.
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + folderNameNew + "/MAGAZINE_LAYOUT/", ".end_fusion.txt"));
    }

    /**
     * Only the highest part is checked. With getAantalTar() of 3, 3.zip must exist, and then
     * 1.zip, 2.zip and 3.zip are copied; if 3.zip is missing, nothing is copied.
     */
    private void copyAllMagazineZipFiles(String folderName, String folderNameNew, Publication p){
        if (p == null) return;
        if (new File(OLD_DOWNLOAD_DIRECTORY + folderName + "/" + p.getAantalTar() + ".zip").exists()){
            for (int i = 1; i <= p.getAantalTar(); i++){
                try {
                    copyFileorDirectoryTo(new File(OLD_DOWNLOAD_DIRECTORY + folderName + "/" + i + ".zip"),
                            new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + folderNameNew + "/MAGAZINE_LAYOUT/" + i + ".zip"));
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }
            // Only the download marker is written, since the parts are still zipped.
            Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + folderNameNew + "/MAGAZINE_LAYOUT/", ".end_download.txt"));
        }
    }


    /**Twixl layout**/
    private void copyAllTwixlFiles(String folderName, String folderNameNew){
        try {
            // The extracted twixl folder gets download and extraction markers but no fusion
            // marker.
            copyFileorDirectoryTo(new File(OLD_DOWNLOAD_DIRECTORY + folderName + "/twixl/"), new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + folderNameNew + "/TWIXL_LAYOUT/twixl/"));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + folderNameNew + "/TWIXL_LAYOUT/", ".end_download.txt"));
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + folderNameNew + "/TWIXL_LAYOUT/", ".end_extraction.txt"));
    }

    private void copyTwixlZip(String folderName, String folderNameNew){
        // A Twixl zip alone gets only the download marker.
        File twixlFile = new File(OLD_DOWNLOAD_DIRECTORY + folderName + "/twixl.zip");
        if (twixlFile.exists()){
            try {
                copyFileorDirectoryTo(twixlFile,
                        new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + folderNameNew + "/TWIXL_LAYOUT/twixl.zip"));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + folderNameNew + "/TWIXL_LAYOUT/", ".end_download.txt"));
        }
    }


    /**
     * A directory is recreated and copied entry by entry, recursing by name. A file gets its
     * parent directories made and is copied with one channel transfer. A failed transfer or a
     * failure to open a file reaches the caller.
     */
    private static void copyFileorDirectoryTo(File srcDir, File destDir) throws IOException {

        // A directory whose listing returns null falls through to the file branch below.
        if (srcDir.isDirectory() && srcDir.listFiles() != null) {

            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            String[] files = srcDir.list();
            for (int i = 0; i < srcDir.listFiles().length; i++) {

                File src = new File(srcDir, files[i]);
                File dest = new File(destDir, files[i]);
                copyFileorDirectoryTo(src, dest);
            }

        } else {

            // FileOutputStream does not create missing folders, so the parent chain is made first.
            if (!destDir.getParentFile().exists ()){
                destDir.getParentFile().mkdirs();
            }

            FileChannel source = null;
            FileChannel destination = null;
            source = new FileInputStream(srcDir).getChannel();
            destination = new FileOutputStream(destDir).getChannel();

            try {
                // Copies from position 0 for the full size of the source; the finally block closes
                // both channels whatever the outcome.
                source.transferTo(0, source.size(), destination);

            } finally {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }

            }
        }
    }

    /**
     * Returns the first cover with this exact key across all groups, or null when none matches.
     */
    private Publication getPublicationFromPublicationKey(ArrayList<PublicationDate> list, String curPublicationKey){
        for (PublicationDate pd : list){
            for (Publication p : pd.getPublicationList()){
                if (p.getPublicationKey().equals(curPublicationKey)){
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Matches on the last eight characters, which for a rekeyed special are the end of its date.
     * The first match wins, so specials sharing a suffix map to the same publication.
     */
    private Publication getExtraPublication(ArrayList<Publication> publications, String folderName){
        String ddmmyyyy = folderName.substring(folderName.length() - 8);
        for (Publication p : publications){
            String date = p.getPublicationKey().substring(p.getPublicationKey().length() - 8);
            if (date.equals(ddmmyyyy)){
                return p;
            }
        }
        return null;
    }
}
