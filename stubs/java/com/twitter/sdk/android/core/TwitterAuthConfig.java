// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthConfig (not the library): the consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
	final String consumerKey;
	final String consumerSecret;

	public TwitterAuthConfig(String consumerKey, String consumerSecret) {
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
	}
}
