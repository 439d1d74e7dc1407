package server;

/**
 * Part of the stand-in for the app's backend: sign-in, welfare, tasks and invitations.
 */
class SignInRoutes {

    static void register(final AppServer s) {
    }
}
