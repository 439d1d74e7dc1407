package server;

/**
 * Part of the stand-in for the app's backend: book detail and access, reading: chapter lists, chapter text, book files and keys, fonts.
 */
class ReadingRoutes {

    static void register(final AppServer s) {
    }
}
