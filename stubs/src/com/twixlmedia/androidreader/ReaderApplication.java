// Stand-in for the Twixl reader SDK, which no registry serves: where the reader finds its content.
package com.twixlmedia.androidreader;

import android.content.Context;

public class ReaderApplication {
    public static String subPath;
    private static Context appContext;

    public static void setAppContext(Context context) {
        appContext = context;
    }
}
