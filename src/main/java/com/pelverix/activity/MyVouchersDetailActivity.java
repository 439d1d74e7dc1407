/*
 * Shows the coupon records for a single date. createIntent stores a timestamp under "addTime", and
 * onCreate formats it with DateUtil2 and passes the string to LoadAccountBooksTask. The task's
 * result is appended to the adapter, and the progress dialog is closed in onFinally. The adapter
 * is released in onDestroy.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.core.sdk.core.ActionBarConfig;
import commonutil.DateUtil2;
import com.pelverix.R;
import com.pelverix.adapter.MyVouchersDetailAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.CouponRecord;
import com.pelverix.task.LoadAccountBooksTask;

import java.util.List;

import roboguice.inject.InjectView;

public class MyVouchersDetailActivity extends SupperActivity{

    @InjectView(R.id.act_my_detail_vouchers_list)
    ListView detailList;
    private MyVouchersDetailAdapter adapter;
    public static Intent createIntent(Context mContext, long dataAdded){
        Intent intent=new Intent(mContext,MyVouchersDetailActivity.class);
        intent.putExtra("addTime",dataAdded);
        return intent;
    }
    
    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("我的代金券");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter=new MyVouchersDetailAdapter(this);
        detailList.setAdapter(adapter);
        Intent intent=getIntent();
        // If the extra is missing, the current time is used, so the page shows today's records.
        long dataAdded=intent.getLongExtra("addTime",System.currentTimeMillis());
        String dataStr = DateUtil2.formatDate(dataAdded);
        loadDetails(dataStr);
    }


    private void loadDetails(String dateStr){
        new LoadAccountBooksTask(this,dateStr){
            @Override
            protected void onSuccess(Object o) throws Exception {
                // The task result is cast unchecked to a list of CouponRecord.
                showDetails((List<CouponRecord>)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在获取数据...");
            }

            protected void showDetails(List<CouponRecord> details)throws Exception {
                super.onSuccess(details);
                // A null or empty result leaves the list empty with no further message.
                if(details==null || details.size()==0){
                    return;
                }
                for(CouponRecord couponRecord:details){
                    adapter.addItem(couponRecord,null);
                }
                adapter.notifyDataSetChanged();
            }
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The dialog is closed whether the task succeeds or fails.
                closeProgressDialog();
            }
        }.execute();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is only released if onCreate got far enough to create it.
        if(adapter !=null){
            adapter.destory();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.act_my_vouchers_detail;
    }
}
