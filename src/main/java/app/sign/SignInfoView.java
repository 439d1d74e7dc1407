/*
 * Shows the daily sign-in card and turns taps on its button into presenter events. A factory
 * inflates the layout and wires click handling. showLoading, showError or bindSignInfo then
 * restyle the button and store a numeric code in its tag. onClick reads that tag back to choose
 * which SignEvent to send to the stored SignPresenter, then records a click statistic. The
 * presenter field links the bind and click steps, so taps do nothing until showError or
 * bindSignInfo has stored it.
 */
package app.sign;

import commonutil.StringUtil;

import app.exception.ValidationException;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.ActionType;
import app.stats.StatUploader;

import com.pelverix.util.TextHighlighter;
import com.yc.mxxs.R;

/**
 * Handles clicks on both the submit button and the root view, but only a view whose tag holds an
 * action code causes an event.
 */
public class SignInfoView implements View.OnClickListener {

    public static SignInfoView create(Context context) {
        return new SignInfoView(context);
    }

    /********** constructor start **********/
    private SignInfoView(Context context) {
        // Inflates at once, so getView normally returns the layout built here.
        this.initView(context);
    }

    /********** constructor end **********/

    /********** btn references start **********/

    private TextView submitButton;

    private View divider;

    private TextView tipsText;

    private ImageView progressImage;

    /********** btn references end **********/

    private View rootView;

    /**
     * Stays null until showError or bindSignInfo runs, and onClick ignores taps while it is null.
     */
    private SignPresenter signInfo;

    private void initView(Context context) {
        rootView = View.inflate(context, R.layout.sign_info_layout, null);
        submitButton = rootView.findViewById(R.id.sign_submit);
        tipsText = rootView.findViewById(R.id.sign_tips);
        progressImage = rootView.findViewById(R.id.sign_progress);
        divider = rootView.findViewById(R.id.sign_divider);
        submitButton.setOnClickListener(this);
        // The root view's tag is never set here, so taps on the card body stop at onClick's
        // null-tag check.
        rootView.setOnClickListener(this);
    }

    /**
     * get view
     */
    public View getView() {
        if (rootView == null) {
            // Re-inflating takes its context from the presenter's activity, so this branch needs a
            // bound presenter.
            this.initView(this.signInfo.getActivity());
        }
        return rootView;
    }

    public void showLoading() {
        // A null tag makes onClick ignore taps on the button while data is loading.
        this.submitButton.setTag(null);
        this.submitButton.setText("请稍候...");
        this.submitButton.setTextColor(0xFF246FD9);
        this.submitButton.setBackgroundResource(R.drawable.sign_btn_pale_blue);
        progressImage.setBackgroundResource(R.drawable.sign_progress_00);
        this.tipsText.setText("签到信息获取中...");
    }

    /**
     * Stores the presenter as well, so the retry or login tap in onClick has a target.
     */
    protected void showError(SignPresenter signPresenter, Exception e) {
        this.signInfo = signPresenter;
        int value;
        String btnTxt;
        String tipsTxt;
        if (e instanceof app.exception.ValidationException) {
            // Code 6 makes onClick dispatch EVENT_JUMP_LOGIN; code 5 below makes it dispatch
            // EVENT_RELOAD_INFO.
            value = 6;
            btnTxt = "请登录";
            tipsTxt = "亲，你还没有登录哟～";
        } else {
            value = 5;
            btnTxt = "重新获取";
            tipsTxt = "签到信息获取失败π_π";
        }
        this.submitButton.setTag(value);
        this.submitButton.setText(btnTxt);
        this.submitButton.setTextColor(0xFFFFFFFF);
        this.submitButton.setBackgroundResource(R.drawable.sign_btn_blue_sl);
        progressImage.setBackgroundResource(R.drawable.sign_progress_00);
        this.tipsText.setText(tipsTxt);
    }

    /**
     * A null presenter leaves the view and any earlier presenter unchanged.
     */
    public void bindSignInfo(SignPresenter signPresenter) {

        if (signPresenter == null) {
            return;
        }
        this.signInfo = signPresenter;

        SignPresenter.SignState state = this.signInfo.getState();

        String submitTxt = "今日签到";

        int progressImageId = R.drawable.sign_progress_00;

        switch (state) {
            case SIGNING:
                this.submitButton.setTextColor(0xFFFFFFFF);
                this.submitButton.setBackgroundResource(R.drawable.sign_btn_blue_sl);
                break;
            case SIGNED:
                submitTxt = "今日已签";
                this.submitButton.setTextColor(0xFF246FD9);
                this.submitButton.setBackgroundResource(R.drawable.sign_btn_pale_blue);
                break;
            case REPAIR:
                submitTxt = "补签" + this.signInfo.getRepairCount() + "天";
                this.submitButton.setTextColor(0xFFFFFFFF);
                this.submitButton.setBackgroundResource(R.drawable.sign_btn_blue_sl);
                break;
            case DRAWER:
                this.submitButton.setTextColor(0xFFFFFFFF);
                this.submitButton.setBackgroundResource(R.drawable.sign_btn_orange_sl);
                submitTxt = "立即抽奖";
                break;
            case SHARE:
                this.submitButton.setTextColor(0xFFFFFFFF);
                this.submitButton.setBackgroundResource(R.drawable.sign_btn_blue_sl);
                submitTxt = "分享好运";
                break;
            default:
                this.submitButton.setTextColor(0xFFFFFFFF);
                this.submitButton.setBackgroundResource(R.drawable.sign_btn_blue_sl);
        }
        // The state's value becomes the tag that onClick switches on, so the enum values must line
        // up with the cases handled there.
        this.submitButton.setTag(state.value);
        this.submitButton.setText(submitTxt);

        int signedCount = this.signInfo.getSignedDays();

        // Zero exactly when seven days are signed, which selects the full-week tips below.
        int cancleSignTip = 7 - signedCount;

        String driftTxt = "本周已签满 7 天";

        // With a full week, the DRAWER state highlights the "7" in the fixed text; any other state
        // shows the presenter's prize name.
        if (cancleSignTip == 0) {
            if (state == SignPresenter.SignState.DRAWER) {
                this.tipsText.setText(TextHighlighter.highlightAll(driftTxt,
                        new String[]{"7"}, 0xFF529BFF));
            } else {
                this.tipsText.setText("恭喜您本周抽得" + this.signInfo.getPrizeName());
            }
        } else {
            // For example, with 3 signed days this text highlights both "3" and "7", and the
            // switch below picks sign_progress_03.
            String signTxt = "已签到 " + signedCount + " 天,签满 7 天抽大奖";
            this.tipsText.setText(TextHighlighter.highlightAll(signTxt, new String[]{String.valueOf(signedCount), "7"}, 0xFF529BFF));
        }

        // A count outside 0 to 7 matches no case and keeps the sign_progress_00 default set above.
        switch (signedCount) {
            case 0:
                progressImageId = R.drawable.sign_progress_00;
                break;
            case 1:
                progressImageId = R.drawable.sign_progress_01;
                break;
            case 2:
                progressImageId = R.drawable.sign_progress_02;
                break;
            case 3:
                progressImageId = R.drawable.sign_progress_03;
                break;
            case 4:
                progressImageId = R.drawable.sign_progress_04;
                break;
            case 5:
                progressImageId = R.drawable.sign_progress_05;
                break;
            case 6:
                progressImageId = R.drawable.sign_progress_06;
                break;
            case 7:
                progressImageId = R.drawable.sign_progress_07;
                break;
        }

        progressImage.setBackgroundResource(progressImageId);
    }


    @Override
    public void onClick(View v) {

        if (v.getTag() == null) return;

        if (this.signInfo == null) return;

        // Tags written by this class are ints, so this unboxing cast matches them; any code
        // without a case below sends no event.
        int state = (Integer) v.getTag();

        String eventName = null;

        switch (state) {
            case 0:
                signInfo.dispatchEvent(SignEvent.EVENT_SIGNING);
                eventName = "今日签到";
                break;
            case 2:
                signInfo.dispatchEvent(SignEvent.EVENT_OPEN_REPAIR);
                eventName = "补签" + signInfo.getRepairCount() + "天";
                break;
            case 3:
                signInfo.dispatchEvent(SignEvent.EVENT_DRAWER);
                eventName = "立即抽奖";
                break;
            case 4:
                signInfo.dispatchEvent(SignEvent.EVENT_SHARE);
                eventName = "分享";
                break;
            case 5:
                // The retry case leaves eventName null, so no click statistic is written for it.
                signInfo.dispatchEvent(SignEvent.EVENT_RELOAD_INFO);
                break;
            case 6:
                signInfo.dispatchEvent(SignEvent.EVENT_JUMP_LOGIN);
                eventName = "登录";
                break;
        }

        // Only taps that set a label reach here. For example, a DRAWER tap builds a description
        // from the label and the "签到_button" name before queuing it through StatUploader.
        if(StringUtil.isNotEmpty(eventName)){

            String trackDesc = "{title:"+eventName+"}";
            StatUploader.addToDB(this.signInfo.buildTrackEventWithParams(ActionType.click,"签到_"+"button",null,trackDesc));

        }

    }

    /**
     * Exposes the divider found in the inflated layout so callers can change it apart from the
     * rest of the card.
     */
    public View getDivider() {
        return divider;
    }
}
