package server;

/**
 * Part of the stand-in for the app's backend: start-up: app configs, preferences, update, promotion, ads (no fill), stats and logs.
 */
class StartupRoutes {

    static void register(final AppServer s) {
    }
}
