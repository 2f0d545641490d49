// Stand-in for the Twixl reader SDK, which no registry serves: the reader's activity, which
// renders nothing here.
package com.twixlmedia.androidreader;

import android.app.Activity;

public class TwixlReaderAndroidActivity extends Activity {
}
