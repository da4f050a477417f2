package com.elrizo.gospel;

import android.app.Application;

/**
 * Base of the app's Application; AndromoApplication calls through to it and installs MultiDex itself.
 */
public class AirBopApplication extends Application {
}
