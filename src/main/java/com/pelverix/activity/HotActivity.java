/*
 * Hosts a BookHotFragmentCopy in the root layout, building its arguments from the launch intent.
 * onCreate reads a hobby id and a channel name, picks the checked box from them, then adds the
 * fragment and commits it at once.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.BookHotFragmentCopy;

public class HotActivity extends SupperActivity {

    /**
     * Puts the hobby id and title into the extras under "hobby_id" and "hobby_title".
     */
    public static Intent createIntent(Context ctx,int pHobbyId,String pHobbyTitle){
        Intent intent = new Intent(ctx,HotActivity.class);
        intent.putExtra("hobby_id",pHobbyId);
        intent.putExtra("hobby_title",pHobbyTitle);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_hot;
    }

    @Override
    protected boolean isStatusBarPadded() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen (turned on its side) gets its page back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }
        FragmentManager fragmentManager=getSupportFragmentManager();
        FragmentTransaction transaction=fragmentManager.beginTransaction();
        BookHotFragmentCopy bookHotFragment=new BookHotFragmentCopy();
        Bundle bundle=new Bundle();
        // Tells the fragment which activity opened it, by class name.
        bundle.putString("WHERE_ARE_YOU_FROM",this.getClass().getName());
        try {
            int hobbyId = getIntent().getIntExtra("hobby_id", 0);
            String title=getIntent().getStringExtra("get_city_by_channel_name");
            int currentHobbyBoxId=2;
            // A missing or zero id falls back to 2. With no extras, both arguments become 2. With
            // title "出版" and id 5, the box is 22 and the current hobby is 5.
            if(hobbyId==0){
                hobbyId=2;
            }
            // the channel title selects the checked box; otherwise it follows the hobby id
            if("男频".equals(title)){
                currentHobbyBoxId=1;
            }else if("女频".equals(title)){
                currentHobbyBoxId=2;
            }else if("出版".equals(title)){
                currentHobbyBoxId=22;
            }else{
                currentHobbyBoxId=hobbyId;
            }
            bundle.putInt("CHECK_BOX_HOBBY_ID",currentHobbyBoxId);
            bundle.putInt("CURRENT_BOOK_HOBBY_ID",hobbyId);
        }catch (Exception e){
            e.printStackTrace();
        }
        bookHotFragment.setArguments(bundle);
        transaction.add(R.id.act_hot_root_layout, bookHotFragment);
        transaction.commit();
        // Runs the commit now, so the fragment is attached before onCreate returns.
        fragmentManager.executePendingTransactions();
    }

}
