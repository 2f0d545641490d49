package net.ralleria.roularta.rmgmagazine.ui.activities;

import com.twixlmedia.androidreader.TwixlReaderAndroidActivity;

/**
 * The Twixl reader, told which publication it shows.
 */
public class CustomTwixlReaderAndroidActivity extends TwixlReaderAndroidActivity {
    private static String publicationKey;

    public static void setPublicationkey(String key) {
        publicationKey = key;
    }
}
