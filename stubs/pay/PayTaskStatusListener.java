// Stand-in for the pay SDK's task status type, handed to the Huawei pay and sign-in proxies
// (com.hw.pay.PayProxy, com.hw.account.LoginProxy) that the app loads by reflection when they
// ship with a build. Those proxies are billing and sign-in services that are not rebuilt: with
// none present, nothing reports a task.
package pay;

public interface PayTaskStatusListener {

    default void onBeforeTask() {
    }

    default void onAfterTask() {
    }
}
