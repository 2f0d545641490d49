package net.ralleria.roularta.rmgmagazine.utils;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes the JSON lists kept under the cache folder; a missing file is an empty list.
 */
class JsonFiles {
    static JSONArray read(File file) {
        try {
            return file.exists() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONArray();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    static void write(File file, JSONArray array) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
