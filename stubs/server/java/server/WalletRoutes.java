package server;

/**
 * Part of the stand-in for the app's backend: the wallet and purchases: coins, vouchers, gold beans, records, exchange, recharge and VIP orders (never paid), buying chapters and books.
 */
class WalletRoutes {

    static void register(final AppServer s) {
    }
}
