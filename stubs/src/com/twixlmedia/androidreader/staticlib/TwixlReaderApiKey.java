// Stand-in for the Twixl reader SDK's licence check, which no registry serves. The licence
// server can't be had here, so every key is refused.
package com.twixlmedia.androidreader.staticlib;

import android.content.Context;

public class TwixlReaderApiKey {
    private final String key;

    public TwixlReaderApiKey(String key, Context context) {
        this.key = key;
    }

    public boolean isValid() {
        return false;
    }

    public String getError() {
        return "Twixl reader licence key refused";
    }

    public boolean getShowNagScreen() {
        return true;
    }
}
