/*
 * Declares the single release hook that a view bound to an AdapterItem implements to free what it
 * holds.
 */
package com.pelverix.base2;

/**
 * 绑定AdapterItem的视图,不再使用时释放
 */
public interface AdvPosView {
    void onRelease();
}
