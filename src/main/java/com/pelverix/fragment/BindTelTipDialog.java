/*
 * Shows a centred, wrap-sized tip dialog with a dimmed background and three buttons. Close
 * dismisses the dialog itself. The bind and give-up buttons only pass the dialog to a
 * BindTelListener, which decides whether to dismiss it.
 */
package com.pelverix.fragment;

import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.widget.BaseDialog;

public class BindTelTipDialog extends BaseDialog{
    /**
     * No setter is shown here, so while it stays null the bind and give-up buttons do nothing.
     */
    private BindTelListener listener;

    @Override
    public void initView(View contentView) {

        contentView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        contentView.findViewById(R.id.go_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This does not dismiss the dialog; the listener gets it and must dismiss it if
                // needed.
                if(listener!=null){
                    listener.onBindClick(BindTelTipDialog.this);
                }

            }
        });

        contentView.findViewById(R.id.give_up_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onGiveUpBind(BindTelTipDialog.this);
                }

            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_bind_tel_tip;
    }

    @Override
    public float getDimAmount() {
        return 0.6f;
    }

    @Override
    public int getDialogWidth() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public String getDefaultTag() {
        return "BindTelTipDialog";
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }

    /**
     * Both callbacks receive the dialog instance so the implementer can dismiss it or keep it
     * open.
     */
    public interface BindTelListener{
        void onBindClick(DialogFragment dialog);
        void onGiveUpBind(DialogFragment dialog);
    }
}
