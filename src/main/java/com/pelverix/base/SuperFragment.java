/*
 * Base class for the app's fragments. It tracks whether the fragment's view is alive, registers
 * the root view with ThemeManager for skinning between onViewCreated and onDestroyView, and styles
 * the action bar. It also manages two panels, each inflated once and reused: an error panel with a
 * retry button and an empty-data panel, both inserted into a caller-chosen ViewGroup. Further
 * helpers request runtime permissions and manage a popup. Outgoing explicit intents whose target
 * class name contains "pelverix" are tagged with the source page, page history and optional extra
 * params before being launched.
 */
package com.pelverix.base;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseFragment;
import com.pelverix.R;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.service.SettingService;
import com.pelverix.util.SkinColors;

import com.pelverix.core.ThemeManager;
import dialog.ConfirmDialog;

import java.util.Map;

public abstract class SuperFragment extends BaseFragment {

    /**
     * viewDestroyed and viewCreated are always set to opposite values in onViewCreated and
     * onDestroyView; before the first onViewCreated both are false.
     */
    protected boolean viewDestroyed = false;

    protected volatile boolean viewCreated = false;

    /**
     * One error panel per fragment instance, inflated by createErrorView and reused; retryButton
     * and errorMsgView are views inside it and are set at the same moment.
     */
    private volatile View errorView;

    private volatile View retryButton;

    private volatile TextView errorMsgView;

    protected LayoutInflater layoutInflater = null;

    /**
     * Static, so it is shared by every SuperFragment; 0 means not yet computed, after which it
     * holds 10dp in pixels.
     */
    private static int iconPadding;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset here as well as in the constructor state so that a fragment whose view is rebuilt
        // after onDestroyView, for example from the back stack, reports a live view again.
        this.viewDestroyed = false;
        this.viewCreated = true;
        // Paired with removeSkinView in onDestroyView so ThemeManager does not keep a destroyed
        // root view.
        ThemeManager.getInstance().addSkinView(this.getGlobalView());
        applyActionBarStyle(getActionBarMenu());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ThemeManager.getInstance().removeSkinView(this.getGlobalView());
        // The empty panel outlives the fragment's view, and a View that still has a parent cannot
        // be added to another one, so it is detached before a new root can take it.
        removeEmptyView();
        this.viewDestroyed = true;
        this.viewCreated = false;
    }


    @Override
    protected View inflateActionBarView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.layout_actionbar_new, null);
    }

    /**
     * 请求权限
     *
     * @param requestCode 请求码
     * @param message     如果被拒绝，弹窗给提示
     * @param permissions 权限列表
     */
    protected void requestPermissionsWithRationale(final int requestCode, String message, final String[] permissions) {
        // Below API 23 nothing happens, because permissions there are granted at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            // Only the first permission decides whether the rationale dialog is shown; choosing
            // cancel drops the request entirely.
            if (shouldShowRequestPermissionRationale(permissions[0])) {
                SupperActivity.showConfirmDialog(getActivity(), "提示", message, null, new ConfirmDialog.DialogCallback() {
                    @Override
                    public void onOK(Bundle bundle) {
                        SuperFragment.this.requestPermissions(permissions, requestCode);
                    }

                    @Override
                    public void onCancel(Bundle bundle) {

                    }
                }, "取消", "去授权");
            } else {
                requestPermissions(permissions, requestCode);
            }
        }
    }

    protected boolean hasPermission(String permission) {
        // Needs an attached activity, because getActivity() supplies the context.
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void applyActionBarStyle(ActionBarConfig config) {
        if (config == null) {
            return;
        }
        // An icon id <= 0 hides the icon with INVISIBLE, which keeps its space. Any positive id
        // shows the fixed back-arrow drawable tinted with the skin title colour; the id itself is
        // never passed to setImageResource.
        if (config.getIcon() <= 0) {
            config.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ImageView imageView = config.getIconView();
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.back_arrow_ffffff);
                if (iconPadding == 0) {
                    iconPadding = DensityUtil.dip2px(getActivity(), 10);
                }
                imageView.setPadding(0, iconPadding, 0, iconPadding);
                imageView.setColorFilter(SkinColors.getActionBarTitleColor());

            }
        }

        // The title colour is a fixed resource rather than a skin colour, unlike the icon tint
        // above.
        config.getTitleView().setTextColor(getResources().getColor(R.color.col_565656));
        config.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        config.getLeftLayout().setBackgroundResource(R.drawable.sl_back_bg);
    }

    protected void ensureLayoutInflater() {
        // Created lazily and stays null while the fragment is detached, so callers must still
        // check it.
        if (layoutInflater == null && getActivity() != null) {
            layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    protected PopupWindow popupWindow = null;

    protected void dismissPopupWindow() {
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
        // The reference is cleared even when the popup was not showing, so the next user builds a
        // fresh one.
        this.popupWindow = null;
    }


    protected final void sendBookShelfLocationEvent() {
        // The event is addressed to whatever location findLocation resolves for BookShelfFragment
        // and carries SettingService.BOOK_SHELF_EVENT_WHAT as its code.
        sendEvent(new AppEvent(this.findLocation(BookShelfFragment.class), SettingService.BOOK_SHELF_EVENT_WHAT));
    }


    /***
     * 显示请求异常
     *
     * @param ex 异常
     */
    public final void showError(Exception ex) {
        showErrorView(mGlobalView, ex);
    }

    /**
     * 显示错误面板
     */
    public final boolean showErrorView(ViewGroup g, Exception ex) {
        return showErrorViewAt(g, ex, 0);
    }

    /**
     * 显示错误面板
     */
    public final boolean showErrorViewAt(ViewGroup g, Exception ex, int index) {
        // A View can have only one parent, so the panel is first detached from any earlier
        // container; addView would otherwise throw IllegalStateException.
        if (errorView != null && errorView.getParent() != null) {
            ViewGroup last = (ViewGroup) errorView.getParent();
            if (last != null) {
                removeErrorView();
            }
        }
        if (errorView == null) {
            createErrorView();
        }
        // The message is refreshed on every show, so it reflects connectivity at the moment of
        // display.
        updateErrorMessage(ex);
        // The index is honoured only for LinearLayout, where child order sets position; for
        // example, 0 puts the panel above the existing children. RelativeLayout and FrameLayout
        // append it, so it draws over its siblings. LayoutParams(-1, -1) means MATCH_PARENT on
        // both axes. Any other container type throws.
        if (g instanceof LinearLayout) {
            g.addView(errorView, index, new ViewGroup.LayoutParams(-1, -1));
        } else if (g instanceof RelativeLayout) {
            g.addView(errorView, new ViewGroup.LayoutParams(-1, -1));
        } else if (g instanceof FrameLayout) {
            g.addView(errorView, new ViewGroup.LayoutParams(-1, -1));
        } else {
            throw new RuntimeException("not support " + g.getClass().getSimpleName());
        }
        // This is needed because removeErrorView sets non-root containers to GONE; the method
        // returns true whenever it does not throw.
        if (g.getVisibility() != View.VISIBLE)
            g.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * 移除存在的错误面板
     */
    public final void removeErrorView() {
        // This is a no-op if the panel was never created.
        if (errorView == null)
            return;
        ViewGroup p = (ViewGroup) errorView.getParent();
        if (p != null) {
            p.removeView(errorView);
            // A dedicated container is hidden with its panel; the fragment's own root stays, so
            // the page shows again.
            if (p != mGlobalView)
                p.setVisibility(View.GONE);
        }
    }

    /***
     * 判断错误面板是否已经被移除了
     *
     * @return true表示发生了
     */
    public final boolean isErrorViewDetached() {
        // This is true both when the panel was never created and when it has been removed.
        if (errorView == null)
            return true;
        if (errorView.getParent() == null)
            return true;
        return false;
    }
    /**
     *
     * 点击失败，重新请求
     */
    protected void onRetry() {
    }

    protected View createErrorView() {
        if (errorView == null) {
            // Inflated with a null root, so layout params from the XML root are dropped; each add
            // call supplies its own.
            errorView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_error_on_retry_view, null);
            retryButton = errorView.findViewById(R.id.layout_error_on_retry_view_btn_ok);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The panel is removed before onRetry, so a subclass that fails again can
                        // call showError immediately. Exceptions from onRetry are caught and
                        // printed so a click cannot crash the app.
                        removeErrorView();
                        onRetry();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            errorMsgView = (TextView) errorView.findViewById(R.id.layout_error_on_retry_view_err_msg);
        }
        // A second call returns the same instance and only makes it visible again.
        if (errorView.getVisibility() != View.VISIBLE)
            errorView.setVisibility(View.VISIBLE);

        return errorView;
    }

    public final void setErrorMessage(String errorMessage) {
        // This is a no-op until the panel exists, and the next show overwrites the text through
        // updateErrorMessage.
        if (this.errorMsgView == null)
            return;

        this.errorMsgView.setText(errorMessage);
    }

    protected void updateErrorMessage(Exception ex) {
        if (this.errorMsgView == null)
            return;

        // The text depends only on connectivity, and the exception is not inspected: offline gives
        // "网络无法连接", online gives the generic retry-later text.
        boolean isConnection = NetworkUtil.isAvailable(SupperApplication.getInstance());
        if (!isConnection) {
            this.setErrorMessage("网络无法连接");
        } else {
            this.setErrorMessage("加载失败，请稍后再试！");
        }

    }

    /**
     * 显示空数据面板
     */
    public final void showEmptyView() {
        addEmptyView(mGlobalView);
    }

    /**
     * 显示空数据面板
     */
    public final boolean addEmptyView(ViewGroup g) {
        // Unlike the error panel, an attached empty panel is not moved; the method returns false
        // even if the panel sits in a different container. Unsupported container types also return
        // false instead of throwing.
        if (emptyView != null && emptyView.getParent() != null) {
            return false;
        }
        if (emptyView == null) {
            createEmptyView();
        }
        if (g instanceof LinearLayout) {
            g.addView(emptyView, 0, new ViewGroup.LayoutParams(-1, -1));
        } else if (g instanceof RelativeLayout) {
            g.addView(emptyView, new ViewGroup.LayoutParams(-1, -1));
        } else if (g instanceof FrameLayout) {
            g.addView(emptyView, new ViewGroup.LayoutParams(-1, -1));
        } else {
            return false;
        }
        return true;
    }

    /**
     * 移除空数据面板
     */
    public final void removeEmptyView() {
        if (emptyView == null) {
            return;
        }
        ViewGroup p = (ViewGroup) emptyView.getParent();
        if (p != null) {
            p.removeView(emptyView);
        }
    }

    /**
     * Created lazily by createEmptyView and reused for the life of the fragment, across view
     * rebuilds.
     */
    private View emptyView = null;

    /**
     * 设置空面板文本
     */
    protected View setEmptyText(String msg, String descCount) {
        // This can be called before the panel is attached, to prepare its text ahead of
        // addEmptyView.
        if (emptyView == null) {
            createEmptyView();
        }
        TextView tv = (TextView) emptyView.findViewById(R.id.tv_without_data_msg);
        TextView tvDesc = (TextView) emptyView.findViewById(R.id.tv_with_out_data_desc);
        tv.setText(msg);
        tvDesc.setText(descCount);
        return emptyView;
    }

    /**
     * 设置空面板文本
     */
    protected View setEmptyContent(int imgResId, String msg, String descCount, boolean isNight) {
        if (emptyView == null) {
            createEmptyView();
        }

        LinearLayout rootLayout = (LinearLayout) emptyView.findViewById(R.id.tv_without_root_layout);
        ImageView img = (ImageView) emptyView.findViewById(R.id.tv_without_data_img);
        TextView tvMsg = (TextView) emptyView.findViewById(R.id.tv_without_data_msg);
        TextView tvDesc = (TextView) emptyView.findViewById(R.id.tv_with_out_data_desc);
        img.setImageResource(imgResId);
        // A message or description for which StringUtil.isEmpty is true hides its line instead of
        // showing blank text.
        if (StringUtil.isEmpty(msg)) {
            tvMsg.setVisibility(View.GONE);
        } else {
            tvMsg.setVisibility(View.VISIBLE);
            tvMsg.setText(msg);
        }

        if (StringUtil.isEmpty(descCount)) {
            tvDesc.setVisibility(View.GONE);
        } else {
            tvDesc.setVisibility(View.VISIBLE);
            tvDesc.setText(descCount);
        }
        // Night colours apply only when the caller asks for them and the current theme is "night".
        // For example, isNight true under any other theme still gets the white background.
        boolean currIsNight = ThemeManager.getInstance().getThemeName().equals("night");
        if (isNight && currIsNight) {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.col_101418));
            int color = getResources().getColor(R.color.col_1c232c);
            tvMsg.setTextColor(color);
            tvDesc.setTextColor(color);
        } else {
            rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
            int color = getResources().getColor(R.color.col_a8cdff);
            tvMsg.setTextColor(color);
            tvDesc.setTextColor(color);
        }
        return emptyView;
    }

    /**
     * 创建空数据面板
     */
    protected View createEmptyView() {
        // Idempotent, so the view returned here is the one every other empty-panel method edits.
        if (this.emptyView != null)
            return this.emptyView;
        this.emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_with_out_data, null);
        return this.emptyView;
    }

    public String getLaunchSource() {
        // This reads the hosting activity's intent, so call it only while attached.
        return SupperActivity.getPageKeyOf(getActivity().getIntent());
    }

    /**
     * Subclasses override this to attach parameters to the pages they open; the default null means
     * none are added.
     */
    public Map<String, Object> getExtraParams() {
        return null;
    }

    /**
     * getExtraParams is called twice here, so an override should return the same contents each
     * time. The result is null when there are no params.
     */
    public final String toUrlParamsJson() {
        if (getExtraParams() != null) {
            return JsonUtil.getGson().toJson(getExtraParams());
        }
        return null;
    }

    public Map<String, Object> getIntentParams() {
        return SupperActivity.buildBehaviorPath(getActivity().getIntent());
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        // Only explicit intents whose target class name contains "pelverix" are tagged.
        // Implicit intents pass through unchanged.
        if (intent != null && intent.getComponent() != null) {
            String className = intent.getComponent().getClassName();
            if (StringUtil.isNotEmpty(className) && className.contains("pelverix")) {
                // Set only if absent, so a value the caller already put in wins. The value is this
                // fragment's class name.
                if (!intent.hasExtra("_s_from_m_address_e_")) {
                    intent.putExtra("_s_from_m_address_e_", getClass().getName());
                }
                // Page history is built from the intent that launched the hosting activity, which
                // must therefore be attached.
                SupperActivity.attachPageHistoryForPage(intent, getActivity().getIntent(), getClass().getName());
                // Params are added only when the intent carries none yet and the subclass supplies
                // some.
                if (!intent.hasExtra("KEY_FROM_URL_PARAMS")) {
                    if (this.getExtraParams() != null) {
                        SupperActivity.putFromUrlParams(intent, this.toUrlParamsJson());
                    }
                }
            }
        }
        // Every intent reaches the superclass, including null and implicit ones.
        super.startActivity(intent, options);
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // This is the same tagging as startActivity; the two blocks must be kept in step.
        if (intent != null && intent.getComponent() != null) {
            String className = intent.getComponent().getClassName();
            if (StringUtil.isNotEmpty(className) && className.contains("pelverix")) {
                if (!intent.hasExtra("_s_from_m_address_e_")) {
                    intent.putExtra("_s_from_m_address_e_", getClass().getName());
                }
                SupperActivity.attachPageHistoryForPage(intent, getActivity().getIntent(), getClass().getName());
                if (!intent.hasExtra("KEY_FROM_URL_PARAMS")) {
                    if (this.getExtraParams() != null) {
                        SupperActivity.putFromUrlParams(intent, this.toUrlParamsJson());
                    }
                }
            }
        }
        super.startActivityForResult(intent, requestCode, options);
    }
}
