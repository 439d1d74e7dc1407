/*
 * Adds a VIP button to the user-center item row, labelled "续期" for a current member and "开通"
 * otherwise. Membership is read from the stored VipMembership's free time. A click opens
 * OpenVipActivity from the host activity, carrying its behaviour path and page history. It then
 * reports an analytics event with the button label and tells the slot's listener, if one is set.
 */
package app.ui.holder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import analytics.PageMapper;
import analytics.PageName;
import com.pelverix.activity.OpenVipActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.VipMembership;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.yc.mxxs.R;

import java.util.HashMap;

public class VipButtonHolder extends UserCenterItemHolder implements View.OnClickListener {

    private TextView vipButton;

    public VipButtonHolder(View rootView, Context ctx) {
        super(rootView, ctx);
    }

    @Override
    protected void initView(View rootView) {
        super.initView(rootView);
        vipButton = (TextView) findViewById(R.id.item_user_center_right_btn);
        vipButton.setOnClickListener(this);
    }

    @Override
    protected void renderAdv() {
        super.renderAdv();
        if (isVip()) {
            vipButton.setText("续期");
        } else
            vipButton.setText("开通");
    }

    /**
     * Membership is read again on every render, so the label follows the stored info at draw time.
     */
    private boolean isVip() {
        VipMembership vipInfo = AppPreferences.getVipInfo();
        // Missing info counts as 0, and only a positive free time counts as VIP; 0 or less shows
        // "开通".
        return (vipInfo == null ? 0 : vipInfo.getVipFreeTime()) > 0;
    }

    @Override
    public void onClick(View v) {

        if (v == vipButton) {
            // The "个人中心-2" string is passed on as the source that opened the VIP page.
            Intent intent = OpenVipActivity.createIntent(getContext(), "个人中心-2");
            // When no Activity can be found from the view, the page is not opened, but the event
            // is still reported and the listener still called.
            Activity a = HotBook4ReadHolder.findActivity(v);
            if (a != null) {
                SupperActivity.appendBehaviorPath(SupperActivity.buildBehaviorPath(a.getIntent()), PageMapper.getPage(PageName.ge_ren_zhong_xin.name()));
                SupperActivity.attachPageHistoryFor(intent, PageName.ge_ren_zhong_xin.name(), a.getIntent());
                a.startActivity(intent);
            }
            // The parameter value is the button's current label, so the event records which of the
            // two actions was offered.
            HashMap<String, String> map = new HashMap<>();
            map.put("Person_VIP_Recharge", vipButton.getText().toString());
            DroidUtil.reportEventWithParams(getContext(), "Person_VIP_Recharge", map);

            // The slot listener is optional and gets the slot, the clicked view and this row's
            // position.
            if (getAdvPos().getListener() != null) {
                getAdvPos().getListener().onItemClick(getAdvPos(), v, getPosition());
            }

        }
    }
}
