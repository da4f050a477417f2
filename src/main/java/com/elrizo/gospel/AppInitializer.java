package com.elrizo.gospel;

import android.content.Context;

/**
 * Start-up hook called from AndromoApplication.onCreate; the app has nothing more to set up.
 */
public class AppInitializer {
    static void init(Context context) {
    }
}
