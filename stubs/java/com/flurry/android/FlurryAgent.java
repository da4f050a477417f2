// Stand-in for the Flurry analytics SDK (not served by any registry): exactly the members that
// AndromoApplication calls, as it calls them. It records nothing and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    /**
     * Discards the name, which the real Flurry SDK reports as the app version in sessions.
     */
    public static void setVersionName(String versionName) {
    }

    public static void a(FlurryAgentListener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, boolean logEvents, int performanceMetrics,
            Context context, String apiKey) {
    }

    public static class Builder {
        public static FlurryAgentListener a;
        public boolean b;
        public int c;
        public long d;
        public boolean e;
        public boolean f;
        public boolean g;
        public int h;
    }
}
