package server;

/**
 * Part of the stand-in for the app's backend: accounts: register by SMS code, passwords, phone binding, login, profile.
 */
class AccountRoutes {

    static void register(final AppServer s) {
    }
}
