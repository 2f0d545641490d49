// Stand-in for the Twixl reader SDK, which no registry serves: its debug log.
package com.twixlmedia.androidreader.extra;

import android.util.Log;

public class TMLog {
    public static void ed(Class<?> source, String message) {
        Log.d(source.getSimpleName(), message);
    }
}
