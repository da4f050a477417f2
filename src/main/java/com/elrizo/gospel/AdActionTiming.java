package com.elrizo.gospel;

/**
 * When InterstitialHelperBase runs its pending action, as returned by its getState().
 */
public final class AdActionTiming {

    public static final int IMMEDIATE = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_DISMISS = 2;
    public static final int ON_DISMISS_OR_LEAVE = 3;

    private AdActionTiming() {
    }
}
