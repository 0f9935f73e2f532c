// Stand-in for the Crashlytics NDK kit (not served): there is no native crash handler here.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
