/*
 * Shows a two-button confirm dialog whose texts, title color and title gravity are set through
 * chainable setters before it is shown. newInstance stores the FragmentManager that showDialog
 * uses later. showDialog takes the listener and shows the dialog under a fixed tag, but only if it
 * is not already on screen. onCreateView copies the stored settings into the views, and either
 * button dismisses the dialog before calling the listener.
 */
package com.pelverix.fragment;

import commonutil.StringUtil;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.R;

public class CirclePublicChoiceDialog extends DialogFragment implements View.OnClickListener {

    /**
     * An empty top title hides its view; any other text shows it.
     */
    private CharSequence topTitle = "";

    private CharSequence titleText;

    /**
     * -1 keeps the layout's color; any other value is applied in onCreateView.
     */
    public int titleColor = -1;

    /**
     * -1 keeps the layout's gravity; any other value is applied to the title view.
     */
    private int titleGravity = -1;

    private CharSequence okText = "确定";

    private CharSequence cancelText = "取消";

    private TextView topTitleTextView;

    private TextView titleTextView;

    private TextView cancelTextView;

    private TextView okTextView;

    /**
     * 0, the default, keeps the layout's color for the OK button.
     */
    private int okColor;

    /**
     * Stored by newInstance and used by showDialog; an instance made with the plain constructor
     * and no setFragmentManager call has none.
     */
    private FragmentManager fragmentManager;

    private DialogChoiceListener choiceListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept across recreation, so the texts and the listener set before showing stay.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SideFromTopDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The settings are read only here, so setters called after the view exists do not change
        // what is on screen.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_circle_public_choice_layout, container, false);

        this.topTitleTextView = (TextView) view.findViewById(R.id.dialog_circle_choice_top_title_tv);

        if (StringUtil.isEmpty(topTitle.toString())) {

            this.topTitleTextView.setVisibility(View.GONE);
        } else {

            this.topTitleTextView.setVisibility(View.VISIBLE);

            this.topTitleTextView.setText(topTitle);
        }

        titleTextView = (TextView) view.findViewById(R.id.dialog_circle_choice_title_tv);
        titleTextView.setText(titleText);
        if (titleColor != -1) {

            titleTextView.setTextColor(titleColor);
        }

        if (titleGravity != -1) {
            titleTextView.setGravity(titleGravity);
        }

        cancelTextView = (TextView) view.findViewById(R.id.dialog_circle_choice_esc_tv);
        cancelTextView.setText(cancelText);
        cancelTextView.setOnClickListener(this);

        okTextView = (TextView) view.findViewById(R.id.dialog_circle_choice_ok_tv);
        okTextView.setText(okText);
        if (0 != okColor) {
            okTextView.setTextColor(okColor);
        }
        okTextView.setOnClickListener(this);

        return view;

    }

    @Override
    public void onDestroyView() {
        // A kept dialog is torn down with the old view only; it must not dismiss the fragment.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        if (v == cancelTextView) {
            // The dialog is dismissed before the listener runs. Each callback receives this
            // dialog, and onCancel gets null as its second argument.
            dismiss();
            if (null != this.choiceListener) {
                this.choiceListener.onCancel(CirclePublicChoiceDialog.this, null);
            }
        } else if (v == okTextView) {
            dismiss();
            if (null != this.choiceListener) {
                this.choiceListener.onOk(CirclePublicChoiceDialog.this);
            }
        }
    }

    public static CirclePublicChoiceDialog newInstance(FragmentManager fm) {

        // Setters return this, so a caller can chain them after newInstance and end with
        // showDialog.
        CirclePublicChoiceDialog dialog = new CirclePublicChoiceDialog();
        dialog.setFragmentManager(fm);
        return dialog;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public CirclePublicChoiceDialog setTopTitle(CharSequence topTitle) {
        this.topTitle = topTitle;
        return this;
    }

    public CirclePublicChoiceDialog setTitleText(CharSequence titleText) {
        this.titleText = titleText;
        return this;
    }

    public CirclePublicChoiceDialog setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public CirclePublicChoiceDialog setTitleGravity(int titleGravity) {
        this.titleGravity = titleGravity;
        return this;

    }

    public CirclePublicChoiceDialog setOkText(CharSequence okText) {
        this.okText = okText;
        return this;
    }

    public CirclePublicChoiceDialog setCancelText(CharSequence cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public void showDialog(DialogChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
        // The listener is replaced on every call, even when the dialog is already up and nothing
        // new is shown.
        if (getDialog() == null || !getDialog().isShowing()) {
            this.show(this.fragmentManager, getDialogTag());
        }
    }

    /**
     * Fixed tag, so every instance is shown under the same name in its FragmentManager.
     */
    public static String getDialogTag() {
        return "CirclePublicChoiceDialog";
    }
}
