/*
 * Keeps a list of PublicationDate objects as JSON in a file under the cache folder, rewriting the
 * whole file on each change, with methods synchronized on the class. Entries are keyed by their
 * date string: saving removes any entry with the same date and puts the new one first. A date can
 * be removed directly, or through one of its publications when that publication's files are
 * deleted.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;

/**
 * The dates that have downloads on the device, kept as JSON so the kiosk can show them offline.
 */
public class SavePublicationDate {

    private static File file() {
        return new File(Constants.CACHE_FOLDER_NAME, "publicationDates.json");
    }

    /** Keeps the date, replacing a date kept before with the same day. */
    public static synchronized void savePublicationDateAsJson(PublicationDate publicationDate, Context context) {
        ArrayList<PublicationDate> dates = readFromJson();
        removeDate(dates, publicationDate.getDate());
        // Index 0 is where HomeFragment looks for the newest edition when it falls back to this
        // list.
        dates.add(0, publicationDate);
        write(dates);
    }

    public static synchronized ArrayList<PublicationDate> readFromJson() {
        ArrayList<PublicationDate> dates = new ArrayList<>();
        JSONArray array = JsonFiles.read(file());
        for (int i = 0; i < array.length(); i++) {
            dates.add(PublicationDate.fromJson(array.optJSONObject(i)));
        }
        return dates;
    }

    public static synchronized void deletePublicationDateFromJson(PublicationDate publicationDate) {
        ArrayList<PublicationDate> dates = readFromJson();
        // Removes every stored entry whose date string equals this one, whichever publications it
        // holds.
        removeDate(dates, publicationDate.getDate());
        write(dates);
    }

    /** The publication's files are going: its date is forgotten unless another of its publications stays on the device. */
    public static synchronized void deletePublicationFromJson(Publication publication) {
        ArrayList<PublicationDate> dates = readFromJson();
        // Example: a date holding P and Q, with P's files being deleted. The date goes when Q has
        // neither a tablet nor a magazine version present, and stays when Q has either. P's own
        // files are not checked, and a date that does not list P is never removed.
        dates.removeIf(date -> date.getPublicationList().stream().anyMatch(p -> p.getPublicationKey().equals(publication.getPublicationKey()))
                && date.getPublicationList().stream().noneMatch(p -> !p.getPublicationKey().equals(publication.getPublicationKey())
                && (Utils.Publication.tabletVersionIsPresent(p.getPublicationKey()) || Utils.Publication.magazineVersionIsPresent(p.getPublicationKey()))));
        write(dates);
    }

    private static void removeDate(ArrayList<PublicationDate> dates, String date) {
        // Compared with equals, so every stored entry needs a non-null date.
        dates.removeIf(d -> d.getDate().equals(date));
    }

    private static void write(ArrayList<PublicationDate> dates) {
        JSONArray array = new JSONArray();
        try {
            // A toJson failure stops the loop, and only the dates converted before it are written.
            for (PublicationDate date : dates) array.put(date.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonFiles.write(file(), array);
    }
}
