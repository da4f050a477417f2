// Stand-in for the Flurry analytics SDK (not served by any registry): the listener type that
// FlurrySessionListener implements.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
