/*
 * Application subclass that prepares process-wide state at startup. MultiDex is installed as soon
 * as the base context is attached. onCreate then stores the application Context and Resources in
 * static fields, forces the shared component and service holders to initialise, configures a
 * Flurry analytics session and runs AppInitializer.
 */
package com.elrizo.gospel;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
    /**
     * Both statics are set in onCreate, so they read null before the Application has been created.
     */
    private static Context appContext;
    private static Resources appResources;
    private RefWatcher refWatcher;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here rather than in onCreate so that classes from secondary dex files can load
        // before any of them is needed.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        refWatcher = RefWatcher.DISABLED;
        appResources = getResources();
        appContext = getApplicationContext();
        // Touch the shared instances so they are created at startup.
        AppComponent component = AppComponent.Holder.INSTANCE;

        FlurryAgent.setVersionName("5.0.14");
        FlurryAgent.Builder flurrySessionBuilder = new FlurryAgent.Builder();
        flurrySessionBuilder.b = false;
        flurrySessionBuilder.c = 2;
        FlurryAgent.Builder.a = new FlurrySessionListener();
        FlurryAgent.a(FlurryAgent.Builder.a, flurrySessionBuilder.b, flurrySessionBuilder.c, flurrySessionBuilder.d, flurrySessionBuilder.e, flurrySessionBuilder.f, flurrySessionBuilder.g, flurrySessionBuilder.h, this, "YOUR_FLURRY_API_KEY");

        AppInitializer.init(this);
        AppService service = AppService.Holder.INSTANCE;
    }
}
