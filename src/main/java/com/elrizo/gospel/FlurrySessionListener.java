/*
 * Implements FlurryAgentListener with an empty onSessionStarted, so a session start triggers no
 * app action.
 */
package com.elrizo.gospel;

import com.flurry.android.FlurryAgentListener;

/**
 * The listener handed to Flurry when the session is set up.
 */
public class FlurrySessionListener implements FlurryAgentListener {
    @Override
    public void onSessionStarted() {
    }
}
