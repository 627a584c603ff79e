// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthConfig (not the library).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
	/** No Twitter client runs here, so the key and secret are not kept. */
	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
	}
}
