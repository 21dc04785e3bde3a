// Stand-in for the Twitter Kit's TweetComposer (the tweet composer kit): a kit that Fabric.with
// registers; the composer itself is ComposerActivity.
package com.twitter.sdk.android.tweetcomposer;

import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit
{
}
