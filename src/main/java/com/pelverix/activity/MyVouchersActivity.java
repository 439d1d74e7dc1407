/*
 * Lists the user's coupons beneath a header that shows the available count, followed by a footer.
 * Tapping a row opens a detail page, and tapping the header link opens a task page. loadCoupons
 * runs on every onResume, so the list reloads whenever the user returns, but the progress dialog
 * appears only on the first load, as tracked by firstLoad. The followingResultOK flag given to
 * createIntent is read back in finish to report RESULT_OK to the caller.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.MyVouchersAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.CouponValidity;
import com.pelverix.task.LoadUserCouponListTask;
import com.pelverix.util.DroidUtil;

import java.util.List;

import roboguice.inject.InjectView;

public class MyVouchersActivity  extends SupperActivity implements View.OnClickListener ,AdapterView.OnItemClickListener{

    @InjectView(R.id.act_vouchers_list)
    ListView voucherList;
    private MyVouchersAdapter adapter;
    private TextView headerNumView;
    private TextView goTaskView;
    private boolean firstLoad=true;


    /**
     * The one-argument form never asks for RESULT_OK on finish.
     */
    public static Intent createIntent(Context mContext){
        return MyVouchersActivity.createIntent(mContext,false);
    }
    
    public static Intent createIntent(Context mContext, boolean followingResultOK){
        Intent intent = new Intent(mContext,MyVouchersActivity.class);
        intent.putExtra("result_ok",followingResultOK);
        return intent;
    }
    
    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("我的代金券");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header and footer are added before setAdapter, which older Android ListView versions
        // require.
        addHeaderAndFooter();
        adapter=new MyVouchersAdapter(this);
        voucherList.setAdapter(adapter);
        voucherList.setOnItemClickListener(this);
        DroidUtil.reportEvent(this,"Coupon_PV");
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadCoupons();
    }

    private void loadCoupons(){
        LoadUserCouponListTask task = new LoadUserCouponListTask(this) {
            @Override
            protected void onSuccess(List<CouponValidity> data) throws Exception {
                showCoupons(data);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // Only the first load shows a dialog; later loads started from onResume run
                // silently.
                if(firstLoad){
                    showProgressDialog("正在加载代金券列表...");
                }
            }

            protected void showCoupons(List<CouponValidity> coupons) throws Exception {
                super.onSuccess(coupons);
                // A null or empty result returns early and leaves the previous rows and header
                // text unchanged.
                if(coupons ==null || coupons.size() ==0){
                    return;
                }
                if (adapter != null) {
                    adapter.clearItems();
                    // The header count comes from getCouponTotal, not from the size of the
                    // returned list.
                    headerNumView.setText(String.format("可用代金券: %d",getCouponTotal()));
                    for (int i = 0; i < coupons.size(); i++) {
                        CouponValidity couponValidity= coupons.get(i);
                        adapter.addItem(couponValidity, null);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // firstLoad is cleared here, after the first load has finished, so the dialog
                // opened in onPreExecute is always closed by the same load.
                if(firstLoad){
                    closeProgressDialog();
                    firstLoad=false;
                }
            }
        };
        task.execute();
    }
    
    private void addHeaderAndFooter(){
        View voucherHeader= LayoutInflater.from(this).inflate(R.layout.layout_voucher_header,null);
        headerNumView=(TextView)voucherHeader.findViewById(R.id.tv_vouchers_list_header_num);
        goTaskView=(TextView)voucherHeader.findViewById(R.id.tv_vouchers_list_header_go_task);
        goTaskView.setOnClickListener(this);
        voucherList.addHeaderView(voucherHeader);

        View footer= LayoutInflater.from(this).inflate(R.layout.layout_voucher_footer,null);
        voucherList.addFooterView(footer);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(this.adapter != null){
            // ListView positions include header rows, so the header count is subtracted to get the
            // adapter index; taps on the header or footer fall outside the range. Example: with
            // one header, position 3 maps to adapter item 2.
            if(i>=voucherList.getHeaderViewsCount() && i-voucherList.getHeaderViewsCount()<this.adapter.getCount()){
                CouponValidity coupon=this.adapter.getItem(i-voucherList.getHeaderViewsCount()).getData();
                if(coupon == null) return;
                // The coupon's end date is passed as the detail page's "addTime" timestamp.
                startActivity(MyVouchersDetailActivity.createIntent(this,coupon.getEndDate()));
                DroidUtil.reportEvent(this,"Coupon_Detail");
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view==goTaskView){
            startActivity(SignDetailActivity.createIntentFrom(this,MyVouchersActivity.class.getName()));
            DroidUtil.reportEvent(this,"Coupon_Get");
        }
    }

    @Override
    public void finish() {
        Intent intent=getIntent();
        // RESULT_OK is set before super.finish so the caller receives it; otherwise the result is
        // left unchanged.
        boolean resultOK =intent.getBooleanExtra("result_ok",false);
        if(resultOK){
            setResult(Activity.RESULT_OK);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.adapter != null){
            this.adapter.destory();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.act_my_vouchers;
    }
}
