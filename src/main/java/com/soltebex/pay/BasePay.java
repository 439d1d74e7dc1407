/*
 * Base for payment implementations that holds the Activity only weakly and gives auth,
 * handPaypalService and payInterceptorWithUrl empty defaults, so subclasses override only what
 * they need.
 */
package com.soltebex.pay;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 支付类的基类
 */
public abstract class BasePay implements SXPay {
    private final WeakReference<Activity> wrAct;

    public BasePay(Activity activity) {
        wrAct = new WeakReference<Activity>(activity);
    }

    /**
     * 弱引用持有的activity
     *
     * @return 可能为空
     */
    public final Activity getActivity() {
        // Returns null once the Activity has been collected, so callers must check.
        return wrAct.get();
    }

    /**
     * 参数可空
     *
     * @param args extral object if need
     */
    @Override
    public Object auth(Object... args) {
        return null;
    }

    @Override
    public void handPaypalService(boolean isSandBox) {

    }

    @Override
    public Object payInterceptorWithUrl(Object... args) {
        return null;
    }



}
