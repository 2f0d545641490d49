/*
 * Keeps a list of extra Publication objects as JSON in a file under the cache folder. The whole
 * list is read and rewritten on every change, and the methods are synchronized on the class so
 * that two changes cannot overwrite each other. The list holds at most one entry for each
 * publication key, with the most recently saved first.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;

/**
 * The extra editions that have downloads on the device, kept as JSON.
 */
public class SaveExtraPublication {

    private static File file() {
        return new File(Constants.CACHE_FOLDER_NAME, "extraPublications.json");
    }

    public static synchronized void savePublicationAsJson(Publication publication, Context context) {
        ArrayList<Publication> publications = readFromJson();
        // Example: with [B, A] stored, saving A removes the old A and inserts the new one, giving
        // [A, B].
        publications.removeIf(p -> p.getPublicationKey().equals(publication.getPublicationKey()));
        publications.add(0, publication);
        write(publications);
    }

    public static synchronized ArrayList<Publication> readFromJson() {
        ArrayList<Publication> publications = new ArrayList<>();
        // A missing or unreadable file reads as an empty list, so the first save creates the file.
        JSONArray array = JsonFiles.read(file());
        for (int i = 0; i < array.length(); i++) {
            publications.add(Publication.fromJson(array.optJSONObject(i)));
        }
        return publications;
    }

    public static synchronized void deletePublicationFromJson(Publication publication) {
        ArrayList<Publication> publications = readFromJson();
        // Every entry with the publication's key is removed; an unknown key leaves the list as it
        // was, and the file is still rewritten.
        publications.removeIf(p -> p.getPublicationKey().equals(publication.getPublicationKey()));
        write(publications);
    }

    private static void write(ArrayList<Publication> publications) {
        JSONArray array = new JSONArray();
        try {
            // A toJson failure stops the loop, and only the publications converted before it are
            // written.
            for (Publication p : publications) array.put(p.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonFiles.write(file(), array);
    }
}
