// Stand-in for the pay SDK's callback type, handed to the Huawei pay and sign-in proxies
// (com.hw.pay.PayProxy, com.hw.account.LoginProxy) that the app loads by reflection when they
// ship with a build. Those proxies are billing and sign-in services that are not rebuilt: with
// none present, nothing calls back, and no payment or sign-in goes through.
package pay;

public interface PayCallback {

    default void onSignIn(String result) {
    }

    default void onSignInResult(String result) {
    }

    default void onPayResult(String result) {
    }
}
