package com.elrizo.gospel;

/**
 * Shared app-wide instance, created when the application starts.
 */
public class AppComponent {
    static class Holder {
        static final AppComponent INSTANCE = new AppComponent();
    }
}
