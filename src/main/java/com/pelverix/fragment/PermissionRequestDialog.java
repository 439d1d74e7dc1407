/*
 * Shows a centered permission-request dialog 280 dp wide whose icon, title, description and tip
 * list are set through chained setters before the view exists. The setters only store values, and
 * bindViews copies them into the inflated views once, during onViewCreated, so values set
 * afterwards are not shown. Clicks on the open and close buttons go to the
 * PermissionDialogListener, and the static tip lists supply ready-made item sets for setItems.
 */
package com.pelverix.fragment;

import commonutil.DensityUtil;
import commonutil.StringUtil;

import analytics.PageTracker;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.pelverix.R;
import com.pelverix.adapter.PermissionRequestAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.model.SearchKeyword;
import com.pelverix.widget.BaseDialog;

import java.util.Arrays;
import java.util.List;

/**
 * 宽度为280dp的权限申请弹框，带标题图片、标题、说明文字、说明列表、开启按钮和关闭按钮
 */
public class PermissionRequestDialog extends BaseDialog implements View.OnClickListener {
    /**
     * 存储权限
     */
    public static List<String> storageTips = Arrays.asList("打开存储权限，您才可以正常下载章节到您手机的本地内存中，并可以进行离线阅读。");
    /**
     * 消息推送权限
     */
    public static List<String> notificationTips = Arrays.asList("1.书籍更新通知", "2.书籍上新通知", "3.人气书籍推荐", "4.福利优惠通知");
    /**
     * 相机拍照权限
     */
    public static List<String> cameraPermissionTips = Arrays.asList("1.打开相机权限，拍摄您喜爱的照片作为头像；", "2.我们只会在您设置头像时，使用您的相机权限；",
            "3.您可以在系统设置中手动关闭相机权限的允许，下次使用时仍需同意此权限。");
    /**
     * 相册选择权限
     */
    public static List<String> albumPermissionTips = Arrays.asList("1.打开相册权限，选取您喜爱的照片作为头像；", "2.我们只会在您设置头像时，使用您的相册权限；",
            "3.您可以在系统设置中手动关闭相册权限的允许，下次使用时仍需同意此权限。");
    /**
     * bindViews dereferences these views, so initView must have assigned them before onViewCreated
     * reaches bindViews.
     */
    private AppCompatImageView titleImage;
    private AppCompatTextView titleView;
    private AppCompatTextView descView;
    private WrapRecyclerView descList;
    private AppCompatTextView openButton;
    private AppCompatImageView closeButton;

    /**
     * 标题图片
     */
    private int iconRes = -1;
    /**
     * 标题内容
     */
    private String titleText;
    /**
     * 描述文字，为空时隐藏
     */
    private String descText;
    /**
     * 数据集合，描述列表
     */
    private List<String> items;
    /**
     * 布局
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * 适配器
     */
    private PermissionRequestAdapter adapter;
    /**
     * 弹框监听
     */
    private PermissionDialogListener listener;

    @Override
    public int getLayoutId() {
        return R.layout.dialog_permission_request_layout;
    }

    @Override
    public int getDialogWidth() {
        // The width is fixed at 280 dp and converted to pixels for the current activity through
        // DensityUtil.
        return DensityUtil.dip2px(getActivity(), 280.0F);
    }

    @Override
    public int getDialogHeight() {
        // The height follows the content, so a longer tip list makes the dialog taller.
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public boolean isCanceledOnTouchOutside() {
        // Touches outside the dialog do not cancel it, so the user has to act on the dialog's own
        // controls.
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is still null if the view was destroyed before bindViews ever ran.
        if (adapter != null) {
            adapter.destroy();
        }
    }

    @Override
    public void initView(View rootView) {
        titleImage = (AppCompatImageView) rootView.findViewById(R.id.dialog_permission_request_title_iv);
        titleView = (AppCompatTextView) rootView.findViewById(R.id.dialog_permission_request_title_tv);
        descView = (AppCompatTextView) rootView.findViewById(R.id.dialog_permission_request_desc_tv);
        descList = (WrapRecyclerView) rootView.findViewById(R.id.dialog_permission_request_desc_wrv);
        openButton = (AppCompatTextView) rootView.findViewById(R.id.dialog_permission_request_open_tv);
        openButton.setOnClickListener(this);
        closeButton = (AppCompatImageView) rootView.findViewById(R.id.dialog_permission_request_close_iv);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PageTracker.onResume(this);
        bindViews();
    }

    @Override
    public void onClick(View v) {
        // With no listener set, both buttons do nothing, and this method never dismisses the
        // dialog, so closing it is left to the listener.
        if (listener == null) {
            return;
        }

        if (v == closeButton) {
            listener.onCancel(this);
        } else if (v == openButton) {
            listener.onConfirm(this);
        }
    }

    private void bindViews() {
        // When no layout manager was supplied, descList keeps whatever manager the layout or
        // WrapRecyclerView gives it.
        if (layoutManager != null) {
            descList.setLayoutManager(layoutManager);
        }
        adapter = new PermissionRequestAdapter(getActivity());
        descList.setAdapter(adapter);

        // The -1 sentinel set on the field is checked here.
        if (iconRes != -1) {
            titleImage.setImageResource(iconRes);
        }
        if (StringUtil.isNotEmpty(titleText)) {
            titleView.setText(titleText);
        }
        // An empty description removes its view from the layout with GONE rather than leaving a
        // blank gap.
        if (StringUtil.isNotEmpty(descText)) {
            descView.setVisibility(View.VISIBLE);
            descView.setText(descText);
        } else {
            descView.setVisibility(View.GONE);
        }
        // Each tip string is wrapped in a SearchKeyword so the shared adapter can hold it, and the
        // list is redrawn once after all tips are added rather than once per tip.
        if (items != null && items.size() > 0) {
            for (String item : items) {
                SearchKeyword searchKeyword = new SearchKeyword(item);
                adapter.addItem(searchKeyword, null);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Like every setter here, this only stores the value; it reaches the screen only if set before
     * onViewCreated runs bindViews.
     */
    public PermissionRequestDialog setIconRes(int res) {
        this.iconRes = res;
        return this;
    }

    public PermissionRequestDialog setTitle(String title) {
        this.titleText = title;
        return this;
    }

    public PermissionRequestDialog setDesc(String desc) {
        this.descText = desc;
        return this;
    }

    public PermissionRequestDialog setItems(List<String> tips) {
        this.items = tips;
        return this;
    }

    public PermissionRequestDialog setLayoutManager(RecyclerView.LayoutManager lm) {
        this.layoutManager = lm;
        return this;
    }

    public PermissionRequestDialog setListener(PermissionDialogListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only builds the dialog and records the FragmentManager; nothing here displays it, so callers
     * chain setters on the returned instance.
     */
    public static PermissionRequestDialog show2(FragmentManager fragmentManager) {
        PermissionRequestDialog dialog = new PermissionRequestDialog();
        dialog.setFragmentManager(fragmentManager);
        return dialog;
    }
}
