/*
 * Shows the community home page by placing CommunityHomePageFragment into this activity's layout
 * container, so the whole screen is that one fragment.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.CommunityHomePageFragment;

/**
 * 社区: the community home page on its own screen.
 */
public class CommunityHomePageActivity extends SupperActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, CommunityHomePageActivity.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_community_hp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a first creation, because after re-creation the fragment
        // manager restores the fragment it held, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.act_community_hp_container, new CommunityHomePageFragment()).commit();
        }
    }
}
