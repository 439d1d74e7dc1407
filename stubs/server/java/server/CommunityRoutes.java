package server;

/**
 * Part of the stand-in for the app's backend: comments, the book club, book lists and rewards, friends and messages, home pages, the essay feed.
 */
class CommunityRoutes {

    static void register(final AppServer s) {
    }
}
