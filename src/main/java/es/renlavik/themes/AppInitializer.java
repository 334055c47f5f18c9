package es.renlavik.themes;

/**
 * Registers what the app needs from its start.
 */
public final class AppInitializer {

    public static void init(App app) {
        // Register once only: the tracker is one shared instance, and a second registration would
        // count each start twice.
        app.registerActivityLifecycleCallbacks(ForegroundTracker.getInstance());
    }
}
