// Stand-in for the Twixl reader SDK, which no registry serves. Reading the publication's property
// list is the reader's own work, which this stand-in does not do.
package com.twixlmedia.androidreader;

import android.content.Context;

public class Util {
    public static void readPlist(Context context) {
    }
}
