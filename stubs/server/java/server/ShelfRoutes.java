package server;

/**
 * Part of the stand-in for the app's backend: the cloud shelf, progress, reading records, notes and the user's uploaded books.
 */
class ShelfRoutes {

    static void register(final AppServer s) {
    }
}
