package app.ui.holder;

import android.view.View;

/**
 * Type parameter T appears in no method signature declared here.
 */
public interface ItemHolder<T> {
    /**
     * 初始化ItemView
     * @param itemView itemView
     */
    void findViews(View itemView);

    /**
     * 绑定数据
     */
    void bindData();

    /**
     * 刷新View
     */
    void refresh();

    void onRecycle();
}
