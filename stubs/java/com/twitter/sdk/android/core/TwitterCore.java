// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterCore (not the library): a no-op kit.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
	public TwitterCore(TwitterAuthConfig authConfig) {
	}
}
