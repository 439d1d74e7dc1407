/*
 * A base DialogFragment whose subclasses supply a layout through getLayoutId and initView and can
 * override hooks for dim amount, size, gravity, theme, tag and outside-touch cancelling.
 * showDialog calls showWithManager, which calls show with getDefaultTag. onCreate applies the
 * theme, onCreateView sets up the dialog window and inflates the layout, and onStart writes size,
 * gravity and dim into the window attributes. setFragmentManager must be called before showDialog,
 * because showDialog uses the stored manager. Dismissal is passed on to the optional listener.
 */
package com.pelverix.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.pelverix.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public abstract class BaseDialog extends DialogFragment{

    /**
     * Stays null until setFragmentManager is called; showDialog passes it on unchecked.
     */
    protected FragmentManager fragmentManager;

    protected void setFragmentManager(FragmentManager fragmentManager){
        this.fragmentManager=fragmentManager;
    }

    /**
     * Called by onDismiss after the base class has done its own dismiss handling.
     */
    protected DialogInterface.OnDismissListener dismissListener;

    public abstract int getLayoutId();

    /**
     * Receives the freshly inflated root on each onCreateView call, before that view is returned
     * to the fragment.
     */
    public abstract void initView(View dialogView);

    /**
     * Written to params.dimAmount in onStart; FLAG_DIM_BEHIND is added in onCreateView so that
     * this value takes effect.
     */
    public float getDimAmount() {
        return 0.6f;
    }

    public int getDialogWidth() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    public int getDialogHeight() {
        return WindowManager.LayoutParams.MATCH_PARENT;
    }

    public String getDefaultTag() {
        return "base_dialog";
    }

    public int getGravity(){
        return Gravity.BOTTOM;
    }

    public boolean isCanceledOnTouchOutside(){
        return true;
    }

    /**
     * Passed to setStyle in onCreate together with STYLE_NO_TITLE.
     */
    public int getStyleRes() {
        return R.style.SideFromTopDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_TITLE;
        setStyle(style, getStyleRes());
    }

    /**
     * Returns this so it can be chained with setDismissListener.
     */
    public BaseDialog showDialog() {
        showWithManager(fragmentManager);
        return this;
    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
                // dim the content behind the dialog
                window .addFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );
            }
            // Uses the hook, so subclasses change outside-touch behaviour by overriding
            // isCanceledOnTouchOutside.
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside());
        }

        // attachToRoot is false because the fragment attaches the returned view itself.
        View dialogView = inflater.inflate(getLayoutId(), container, false);
        initView(dialogView);
        return dialogView;
    }

    public BaseDialog setDismissListener(

            DialogInterface.OnDismissListener onDismissListener) {
        this.dismissListener = onDismissListener;
        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    /**
     * The visible display frame leaves out system-decor areas such as the status bar. With no
     * activity or window the Rect stays empty and the result is 0.
     */
    private int getVisibleFrameHeight(Activity activity) {
        Rect frame = new Rect();
        if (activity != null && activity.getWindow() != null) {
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        }

        return frame.height();
    }

    /**
     * When true, onStart uses the visible frame height instead of getDialogHeight.
     */
    protected boolean isFullScreenHeight(){ return false;}

    protected boolean isReflectionShowEnabled(){
        return true;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // With the reflection path turned off, this is the ordinary DialogFragment.show.
        if(!isReflectionShowEnabled()){
            super.show(manager, tag);
        }else{
            // 设置反射相关字段 表示该对话框没有被显示
            try {
                Class clazz = Class.forName("android.support.v4.app.DialogFragment");
                Constructor con = clazz.getConstructor();
                Object object = con.newInstance();
                // Clearing mDismissed and mShownByMe puts the fragment in the same state that
                // super.show sets before adding. If this fails, the trace is only printed and the
                // transaction still runs.
                Field dismissed = clazz.getDeclaredField("mDismissed");
                dismissed.setAccessible(true);
                dismissed.set(this, false);
                Field shownByMe = clazz.getDeclaredField("mShownByMe");
                shownByMe.setAccessible(true);
                shownByMe.set(this, false);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                // commitAllowingStateLoss lets the add go ahead after the host has saved state,
                // where a plain commit would throw. Any exception falls back to super.show.
                ft.commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
                super.show(manager, tag);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = this.getDialog().getWindow();
        if (window == null)
            return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = getDimAmount();

        params.width = getDialogWidth();
        // Example: a visible frame of 1800 px gives height 1800. With no activity the frame height
        // is 0, so getDialogHeight is used.
        if(isFullScreenHeight()){
            int fullHeight = getVisibleFrameHeight(getActivity());
            if(fullHeight==0){
                fullHeight = getDialogHeight();
            }
            params.height = fullHeight;
        }else{
            params.height = getDialogHeight();
        }

        params.gravity = getGravity();
        // The changed params are not applied to the window until they are set back here.
        window.setAttributes(params);
    }

    public void showWithManager(FragmentManager manager){
        show(manager, getDefaultTag());
    }

}
