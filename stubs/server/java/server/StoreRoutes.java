package server;

/**
 * Part of the stand-in for the app's backend: the store and search: channels, cards, icons, categories, rankings, tags, free-limit, VIP zone, hot words, suggestions, results.
 */
class StoreRoutes {

    static void register(final AppServer s) {
    }
}
