/*
 * Replaces Robolectric's dialog handling in Activity with the framework's own code, so that
 * managed dialogs are created, prepared, dismissed and restored after recreation as the Activity
 * class does it.
 */
package com.elrizo.gospel;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity keeps its own map of dialogs: there removeDialog does not dismiss, a second
 * showDialog skips onPrepareDialog and nothing is kept over a rotation. This lets the framework's managed dialogs
 * run as on a device. Registered for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class FrameworkDialogs extends ShadowActivity {
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // The reflector calls Activity's real method, so onCreateDialog and onPrepareDialog run
        // through the framework path.
        return reflector(Managed.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Managed.class, realActivity).removeDialog(id);
    }

    /**
     * direct = true sends the calls to the real Activity methods instead of back into this shadow,
     * which would call itself without end.
     */
    @ForType(value = Activity.class, direct = true)
    interface Managed {
        boolean showDialog(int id, Bundle args);

        void removeDialog(int id);
    }
}
