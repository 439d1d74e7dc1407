/*
 * Shows the cumulative recharge reward panel: a title with the amount recharged so far, a
 * countdown to expiry and a horizontal list of reward items. When the user clicks an item whose
 * rechargeStatus is 1, a ChannelLoadTask claims that reward; on success the item is marked as
 * received and a popup shows the reward. Statistics records go to StatUploader: one per click, one
 * per list position the first time it is seen after scrolling stops, and one panel record per
 * setData when addStatics runs. setData must run before addStatics or any scroll callback, because
 * it creates the layout manager that sendToStaticsSet reads; call setTjPageParams first so the
 * records carry page names.
 */
package com.pelverix.widget;

import commonutil.DateUtil2;
import commonutil.DensityUtil;
import commonutil.JsonUtil;

import app.ui.holder.RewardViewHolder;
import app.stats.StatUploader;
import analytics.ActionType;
import analytics.StatRecord;
import recharge.RechargeRewardGroup;
import recharge.RewardAmount;
import recharge.RewardConfig;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.adapter.RechargeRewardAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.task.ChannelLoadTask;
import com.pelverix.util.ValueUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RechargeRewardView extends RelativeLayout {


    /**
     * Adapter positions whose view statistic has already been recorded; nothing in this class
     * clears it, so a position is recorded at most once even across later setData calls.
     */
    private Set<Integer> mSendSeq;
    private RecyclerView mRecyclerView;
    private RechargeRewardAdapter mRewardAdapter;
    private TextView mCurrentRechargeNumTv;
    private TextTimer mTextTimer;
    /**
     * Assigned only in setData and read by sendToStaticsSet to find which positions are visible.
     */
    private LinearLayoutManager layoutManager;
    private PopupWindow mReceiveWindow;
    private String mPage;
    private String mParentPage;
    /**
     * Data for the one panel-view record that addStatics writes; addStatics sets it back to null
     * so the record is not written again until setData is next called.
     */
    private RechargeRewardGroup mRewardDetail;
    /**
     * Kept so the next setData can remove the old decoration instead of adding a second one.
     */
    private RewardItemDecoration mDecoration;

    public RechargeRewardView(Context context) {
        super(context);
        init(context);
    }

    public RechargeRewardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RechargeRewardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_recharge_reward, this, true);
        mSendSeq = new HashSet<>();
        mCurrentRechargeNumTv = (TextView) findViewById(R.id.currentRechargeNum);
        mRecyclerView = (RecyclerView) findViewById(R.id.rewardRcv);
        mTextTimer = (TextTimer) findViewById(R.id.rewardActiveTimer);
        // setData replaces the adapter and the decoration, and adds another scroll listener on
        // every call.
        mRewardAdapter = new RechargeRewardAdapter(getContext());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A null group leaves the view unchanged.
     */
    public void setData(RechargeRewardGroup rewardData) {
        if (rewardData == null) return;
        this.mRewardDetail = rewardData;
        //设置已充值
        mCurrentRechargeNumTv.setText(generateCurrentChargeDesc(rewardData.getRechageNum()));
        //设置倒计时
        mTextTimer.setBackgroundWidth(DensityUtil.dip2px(getContext(), 22));
        mTextTimer.setBackgroundHeight(DensityUtil.dip2px(getContext(), 22));
        mTextTimer.setTextSpace(DensityUtil.dip2px(getContext(), 4));
        mTextTimer.setTextBackgroundColor(Color.parseColor("#A8D6FF"));
        mTextTimer.setTextBackgroundGradient(Color.parseColor("#A8D6FF"), Color.WHITE);
        mTextTimer.setDayHasBackground(true);
        mTextTimer.setTextSize(DensityUtil.sp2px(getContext(), 15));
        mTextTimer.setColonColor(Color.BLACK);
        mTextTimer.setTextColor(Color.BLACK);
        // Stays 0 when there is no expiry string; otherwise it is the value parsed from the string
        // in yyyy-MM-dd HH:mm:ss form.
        long ts = 0;
        if (ValueUtil.isStringNotEmpty(rewardData.getExpire())) {
            ts = DateUtil2.getMillonsByDateStr(rewardData.getExpire(), "yyyy-MM-dd HH:mm:ss");
        }
        mTextTimer.setDuration(ts);
        // One listener shared by every item; position[0] is the clicked adapter position, which
        // receiveReward later uses to update that item.
        ItemClickListener rewardClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(AdapterItem adapterItem, View view, int... position) {
                Object item = adapterItem.getData();
                if (!(item instanceof RewardConfig)) {
                    return;
                }
                RewardConfig rewardConfig = (RewardConfig) item;
                // Only rechargeStatus 1 can be claimed; a successful claim sets it to 2, so later
                // clicks on the same item return here.
                if (rewardConfig.getRechargeStatus() != 1) {
                    return;
                }
                receiveReward(rewardConfig, position[0]);
                Map<String, Object> statParams = new HashMap<>(1);
                statParams.put("reward", rewardConfig.getReward());
                StatUploader.addToDB(createMySR(ActionType.click, "奖励_item", statParams));
            }
        };
        List<RewardConfig> rewardList = rewardData.getColorfulRewardConfigs();
        mRewardAdapter = new RechargeRewardAdapter(getContext());
        // Ends as the index of the last finished item, or 0 if no item is finished, so the list
        // opens scrolled to the most recent finished reward.
        int lastFinishIndex = 0;
        for (int i = 0, size = rewardList.size(); i < size; i++) {
            mRewardAdapter.addItem(rewardList.get(i), null, rewardClickListener);
            if (rewardList.get(i).isFinished()) {

                lastFinishIndex = i;
            }
        }

        RewardItemDecoration decoration = new RewardItemDecoration(getContext());
        decoration.setRewardItems(rewardList);
        // Removes the decoration from an earlier call first, so the item gaps are drawn only once.
        if (mDecoration != null) mRecyclerView.removeItemDecoration(mDecoration);
        mDecoration = decoration;
        mRecyclerView.addItemDecoration(decoration);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mRewardAdapter);
        mRecyclerView.scrollToPosition(lastFinishIndex);
        // Each time scrolling stops, the positions now visible are recorded once each.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    sendToStaticsSet();
            }
        });
    }

    /**
     * Writes one view record for each visible position that is not yet in mSendSeq; positions
     * whose data is not a RewardConfig are marked as sent without a record.
     */
    private void sendToStaticsSet() {
        int start = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();
        // start is -1 when no item is visible; the other checks skip a range that is inverted or
        // past the adapter's last item.
        if (start == -1 || start > end || end > mRewardAdapter.getItemCount() - 1) {
            return;
        }
        for (; start <= end; start++) {
            if (!mSendSeq.contains(start)) {
                AdapterItem adapterItem = mRewardAdapter.getAdapterItem(start);
                Object item = adapterItem.getData();
                RewardConfig rewardConfig;
                if (item instanceof RewardConfig) {
                    rewardConfig = (RewardConfig) item;
                    Map<String, Object> statParams = new HashMap<>(1);
                    statParams.put("reward", rewardConfig.getReward());
                    statParams.put("status", rewardConfig.getStatusDesc());
                    StatUploader.addToDB(createMySR(ActionType.view, "奖励_item", statParams));
                }
                mSendSeq.add(start);
            }
        }
    }


    /**
     * The title colour span ends at prefix.length() - 1, which leaves out the newline; the size
     * span starts at prefix.length() + 4, just after the four characters of "已充值：", so only the
     * amount and "元" are shown at 16sp.
     */
    private SpannableString generateCurrentChargeDesc(double rechargeNum) {
        String prefix = "累计充值奖励\n";
        String rechargeNumStr = "已充值：" + ValueUtil.formatNumber(rechargeNum, 2) + "元";
        String source = prefix + rechargeNumStr;
        SpannableString ss = new SpannableString(source);
        // "累计充值奖励"
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#B3353C46")), 0, prefix.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // "已充值："之后的金额
        ss.setSpan(new AbsoluteSizeSpan(DensityUtil.sp2px(getContext(), 16)), prefix.length() + 4, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * The ChannelLoadTask is built with the reward's cid; its successful result, cast to
     * RewardAmount, updates the item at position and opens the success popup.
     */
    private void receiveReward(final RewardConfig config, final int position) {
        new ChannelLoadTask(getContext(), config.getCid()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onRewardReceived((RewardAmount) o);
            }

            // Calls the base onSuccess first and then updates this view.
            protected void onRewardReceived(RewardAmount amount) throws Exception {
                super.onSuccess(amount);
                RewardViewHolder.RewardBackgroundPicker picker = new RewardViewHolder.RewardBackgroundPicker();
                showReceiveSuccessWindow(getContext(), picker.backgroundFor(config.getRewardTypeDesc()), config.getRewardNum(), config.getRewardTypeDesc());
                // Marks the clicked item as received (status 2, rechargeStatus 2, text "已领取") and
                // redraws only that row.
                if (mRewardAdapter.getAdapterItem(position).getData() instanceof RewardConfig) {
                    ((RewardConfig) mRewardAdapter.getAdapterItem(position).getData()).setStatus(2);
                    ((RewardConfig) mRewardAdapter.getAdapterItem(position).getData()).setRechargeStatus(2);
                    ((RewardConfig) mRewardAdapter.getAdapterItem(position).getData()).setReceiveDetails("已领取");
                    mRewardAdapter.notifyItemChanged(position);
                }
                // Only reward values 2 and 3 send the location event through the application's
                // default message sender.
                if (null != amount && (amount.reward == 3 || amount.reward == 2)) {
                    MainActivity.sendLocationEvent(BaseApplication.getDefaultMessageSender(), new EventScope(getContext().getClass().getName()));
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }
        }.execute();
    }

    /**
     * resource is the popup background that RewardBackgroundPicker chose for the reward type.
     */
    public void showReceiveSuccessWindow(Context context, int resource, String rewardNum, String rewardType) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_receive_recharge_reward, null);
        // Closes any popup still showing, so that only one success window exists at a time.
        if (mReceiveWindow != null) {
            mReceiveWindow.dismiss();
            mReceiveWindow = null;
        }
        // Full-screen popup; the true argument makes it focusable.
        mReceiveWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        FrameLayout popupContainer = (FrameLayout) contentView.findViewById(R.id.popup_receive_recharge_reward_container);
        TextView rewardNumTv = (TextView) contentView.findViewById(R.id.popup_receive_recharge_reward_reward_num_tv);
        TextView rewardTypeTv = (TextView) contentView.findViewById(R.id.popup_receive_recharge_reward_reward_type);
        popupContainer.setBackgroundResource(resource);
        FrameLayout.LayoutParams rewardTypeParams = (FrameLayout.LayoutParams) rewardTypeTv.getLayoutParams();
        String rewardTypeTmp = rewardType;
        // The right margin depends on the type text: more than 3 characters gets 26dp; exactly
        // "VIP" gets 50dp and is shown as "V I P"; any other text gets 40dp.
        if (rewardType.length() > 3) {
            rewardTypeParams.rightMargin = DensityUtil.dip2px(getContext(), 26);
        } else if ("VIP".equals(rewardType)) {
            rewardTypeParams.rightMargin = DensityUtil.dip2px(getContext(), 50);
            rewardTypeTmp = "V I P";
        } else {
            rewardTypeParams.rightMargin = DensityUtil.dip2px(getContext(), 40);
        }
        rewardTypeTv.setLayoutParams(rewardTypeParams);
        rewardTypeTv.setText(rewardTypeTmp);
        FrameLayout.LayoutParams rewardNumParams = (FrameLayout.LayoutParams) rewardNumTv.getLayoutParams();
        // A number made only of digits is drawn at 40sp, with a 24dp left margin when it has more
        // than 2 digits and 34dp otherwise; mixed text goes through convertToSpan instead.
        if (TextUtils.isDigitsOnly(rewardNum)) {
            rewardNumParams.leftMargin = DensityUtil.dip2px(getContext(), rewardNum.length() > 2 ? 24 : 34);
            rewardNumTv.setTextColor(Color.parseColor("#FFA489"));
            rewardNumTv.setText(rewardNum);
            rewardNumTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        } else {
            rewardNumParams.leftMargin = DensityUtil.dip2px(getContext(), rewardNum.length() > 2 ? 22 : 34);
            rewardNumTv.setTextColor(Color.parseColor("#FF9901"));
            CharSequence span = convertToSpan(rewardNum);
            rewardNumTv.setText(span);
        }

        Button confirmBtn = (Button) contentView.findViewById(R.id.popup_receive_recharge_reward_confirm);
        confirmBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeReceivePopupWindow();
            }
        });
        // A tap anywhere on the popup content also closes it, just like the confirm button.
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeReceivePopupWindow();
            }
        });
        mReceiveWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mReceiveWindow.setAnimationStyle(R.style.PopupWindowAnimation_alpha);
        mReceiveWindow.setOutsideTouchable(true);
        mReceiveWindow.setClippingEnabled(true);
        mReceiveWindow.showAtLocation(contentView, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Enlarges only the first run of digits: e.g. "15元" gets "15" at 40sp and "元" at 30sp, text
     * before the digits keeps the view's size, and text with no digits comes back unchanged.
     */
    private CharSequence convertToSpan(String content) {
        SpannableString spannableString = new SpannableString(content);
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.sp2px(getContext(), 40)), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new AbsoluteSizeSpan(DensityUtil.sp2px(getContext(), 30)), end, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    /**
     * Setting the field to null afterwards lets the next showReceiveSuccessWindow skip its own
     * dismiss.
     */
    private void closeReceivePopupWindow() {
        if (mReceiveWindow != null && mReceiveWindow.isShowing()) {
            mReceiveWindow.dismiss();
            mReceiveWindow = null;
        }
    }

    /**
     * Builds a statistics record for an action on a target; page and parent page are set only when
     * not empty, and data is stored as JSON made by Gson.
     */
    private StatRecord createMySR(ActionType action, String target, Object data) {
        StatRecord record = StatRecord.getNewInstance();
        record.setAction(action.name());
        record.setTarget(target);
        if (ValueUtil.isStringNotEmpty(mPage)) {
            record.setPage(mPage);
        }
        if (ValueUtil.isStringNotEmpty(mParentPage)) {
            record.setParentPage(mParentPage);
        }
        if (null != data) {
            record.setActionParams(JsonUtil.getGson().toJson(data));
        }
        return record;
    }

    /**
     * Does nothing if the timer view was not found.
     */
    public void setTimeOutListener(TextTimer.TimerOverListener listener) {
        if (mTextTimer != null)
            mTextTimer.setTimerOverListener(listener);
    }

    /**
     * Page names are read when each record is built, so calls made before recording show up in
     * every later record.
     */
    public void setTjPageParams(String page, String parentPage) {
        this.mPage = page;
        this.mParentPage = parentPage;
    }

    /**
     * The panel record holds the recharged amount and the remaining time, plus the discount only
     * while the recharge total is below the limit.
     */
    public void addStatics() {
        if (mRewardDetail != null) {
            Map<String, Object> params = new HashMap<>(3);
            params.put("recharged", ValueUtil.formatNumber(mRewardDetail.getRechageNum(), 2));
            params.put("time", generateExpireTime());
            if (mRewardDetail.getRechageNum() < mRewardDetail.getLimitRechargeMoney()) {
                params.put("discount", mRewardDetail.getRewardNum());
            }
            StatUploader.addToDB(createMySR(ActionType.view, "累计充值奖励", params));
            mRewardDetail = null;
        }
        // Posting waits until pending layout has run, so the visible positions that
        // sendToStaticsSet reads match what is on screen.
        post(new Runnable() {
            @Override
            public void run() {
                sendToStaticsSet();
            }
        });
    }

    /**
     * Joins the timer's fields with no padding, e.g. days 1, hours 2, minutes 5 and seconds 9 give
     * "1天 2:5:9"; returns "unknown" when the timer has no duration.
     */
    private String generateExpireTime() {
        if (mTextTimer != null) {
            final TextTimer.TimerDuration duration = mTextTimer.getDuration();
            if (duration != null) {
                return duration.days + "天 " + duration.hours + ":" + duration.minutes + ":" + duration.seconds;
            }
        }
        return "unknown";
    }
}
