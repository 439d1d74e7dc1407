/*
 * Shows a full-screen recharge promotion dialog whose RechargeActiveWidget slides in from above
 * and then spins its wheel once the layout has been measured. The caller gets back the dialog,
 * already shown; the close image dismisses it.
 */
package com.pelverix.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelverix.R;
import com.pelverix.widget.RechargeActiveWidget;

public class RechargeDialogHelper {

    public static Dialog showRechargeActiveDialog(Context context,int stepCurrency,long startTime,String leftTimeDesc){
        final LinearLayout layout = (LinearLayout)View.inflate(context, R.layout.layout_recharge_active_dialog, null);
        final RechargeActiveWidget widget = (RechargeActiveWidget) layout.findViewById(R.id.dialog_recharge_dialog_raw);
        ViewTreeObserver vto = widget.getViewTreeObserver();
        // Sizes are known only after the first layout pass, so the animation starts from a global
        // layout listener.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the slide and the wheel start once, not on every later layout.
                widget.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Distance from the layout's top to the widget's bottom. Translating from -height
                // to 0 starts the widget just out of view above: bottom 600 with top 0 slides it
                // 600 px down over 1000 ms.
                int height = widget.getBottom() - layout.getTop();
                Animation a = new TranslateAnimation(0,0,-height,0);
                a.setInterpolator(new RechargeActiveWidget.SegmentedEaseInterpolator());
                a.setDuration(1000);
                widget.startAnimation(a);
                widget.startWheelToIndex(0, 2000);
            }
        });

        ImageView close = (ImageView) layout.findViewById(R.id.dialog_recharge_dialog_close);

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        FrameLayout frameLayout = new FrameLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(params);
        dialog.setView(frameLayout);
        // setContentView comes after show() because AlertDialog builds its own content the first
        // time it is shown, which would replace a layout set earlier.
        dialog.show();
        dialog.getWindow().setContentView(layout);
        // ColorDrawable(0) is fully transparent, so only the inflated layout is drawn over the
        // screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        widget.setData(stepCurrency,startTime,leftTimeDesc,true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;

    }


}
