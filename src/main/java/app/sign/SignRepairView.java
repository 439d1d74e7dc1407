/*
 * Shows the make-up sign-in panel with this week's remaining repair days and the gold cost. A
 * submit tap dispatches a repair event, or opens a recharge confirmation when the user's gold is
 * short. Data comes from the SignPresenter given to bind, and clicks are ignored until then. The
 * host attaches getView, calls bind, and uses detach, hide and isShowing to manage the panel.
 */
package app.sign;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.base.SupperActivity;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;
import com.yc.mxxs.R;

import dialog.ConfirmDialog;

public class SignRepairView implements View.OnClickListener {

    private SignPresenter signData;
    private View rootView, contentView;
    private TextView weekTipView, coinTipView, submitButton;
    private Animator animator;

    public static SignRepairView create(Context context) {
        return new SignRepairView(context);
    }

    private SignRepairView(Context context) {
        initViews(context);
    }

    private void initViews(Context context) {
        rootView = View.inflate(context, R.layout.sign_repair_layout, null);
        contentView = rootView.findViewById(R.id.sign_repair_content);
        weekTipView = (TextView) rootView.findViewById(R.id.sign_repair_tip01);
        coinTipView = (TextView) rootView.findViewById(R.id.sign_repair_tip02);
        submitButton = (TextView) rootView.findViewById(R.id.sign_repair_submit);

        // Giving the content a listener makes it consume taps, so they do not reach the root,
        // whose tap closes the flow.
        contentView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        rootView.setOnClickListener(this);
    }

    public View getView() {
        if (rootView == null) {
            initViews(signData.getActivity());
        }
        return rootView;
    }

    /**
     * True only when the view is attached to a parent and visible.
     */
    public boolean isShowing() {
        if (rootView == null) {
            return false;
        }
        return isAttached() && rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Also disables the button; bind re-enables it.
     */
    public void setSubmitText(String text) {
        submitButton.setText(text);
        submitButton.setEnabled(false);
    }

    /**
     * 绑定数据，更新ui
     */
    public void bind(SignPresenter signData) {
        if (signData == null) {
            return;
        }

        submitButton.setEnabled(true);

        this.signData = signData;

        weekTipView.setText("本周可补签" + signData.getRepairCount() + "天");

        int repairGold2 = signData.getRepairGold2();
        String text = repairGold2 + " 金币补签";

        // With enough gold, the tip depends on VIP status, and a zero cost reads "免费补签". Otherwise
        // the button shows the cost, for example "20 金币补签", and the tip is left unchanged.
        if (hasEnoughGold(repairGold2)) {
            if (signData.isVip()) {
                coinTipView.setText("签满7天赢大奖，补签可获代金券奖励");
            } else {
                coinTipView.setText("本次补签已减免1天费用");
            }

            if (repairGold2 == 0) {
                submitButton.setText("免费补签");
            } else {
                submitButton.setText(text);
            }
        } else {
            submitButton.setText(text);
        }
    }

    /**
     * Missing user info counts as not enough. The check is >=, so 30 gold against a cost of 30
     * passes.
     */
    private boolean hasEnoughGold(float gold) {
        UserInfo info = AppPreferences.getUserInfo();
        if (info == null) {
            return false;
        }
        return info.getAndroidGoldNum() >= gold;
    }

    public void hide() {
        if (rootView == null) {
            return;
        }
        if (animator == null) {
            if (rootView.getVisibility() == View.VISIBLE) {
                rootView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (signData == null) {
            return;
        }

        if (view == submitButton) {
            // Gold is checked again at tap time, so a balance that changed since bind is used.
            if (hasEnoughGold(signData.getRepairGold2())) {
                signData.dispatchEvent(SignEvent.EVENT_REPAIR);
            } else {
                showRechargeDialog();
            }
        } else if (view == rootView) {
            signData.destroyHelpers();
        }
    }

    public boolean isAttached() {
        return rootView != null && rootView.getParent() != null;
    }

    public void detach() {
        if (rootView == null || rootView.getParent() == null) {
            return;
        }
        ((ViewGroup) rootView.getParent()).removeView(rootView);
    }

    /**
     * OK dispatches EVENT_RECHARGE; cancel does nothing.
     */
    private void showRechargeDialog() {
        if (signData == null) {
            return;
        }

        Activity activity = signData.getActivity();

        ConfirmDialog.DialogCallback callback = new ConfirmDialog.DialogCallback() {
            @Override
            public void onCancel(Bundle data) {

            }

            @Override
            public void onOK(Bundle data) {
                signData.dispatchEvent(SignEvent.EVENT_RECHARGE);
            }
        };

        SupperActivity.showConfirmDialog(activity, "提示", "余额不足，去充值", null, callback, "取消", "确定");
    }

}
