package com.elrizo.gospel;

/**
 * Shared app-wide instance, created when the application starts.
 */
public class AppService {
    static class Holder {
        static final AppService INSTANCE = new AppService();
    }
}
