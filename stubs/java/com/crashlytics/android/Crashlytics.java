// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (not the library): a no-op kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
