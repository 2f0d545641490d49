// Stand-in for the Twitter kit, which no registry serves: the tweet composer kit.
package com.twitter.sdk.android.tweetcomposer;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {
}
