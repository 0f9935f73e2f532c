// Stand-in for Crashlytics Answers analytics (not served): events go to the platform log only.
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        android.util.Log.i("Answers", String.valueOf(event));
    }
}
