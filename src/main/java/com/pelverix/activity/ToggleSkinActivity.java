/*
 * Lists six preset skins and applies the one the user taps. onCreate builds the presets, flags the
 * one whose id matches ThemeManager's current skin id, and loads them into the adapter with
 * skinListener. A tap marks the tapped item applied, clears the rest and calls applySkin, which
 * saves and broadcasts the change only when the id actually differs.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.pelverix.R;
import com.pelverix.adapter.ToggleSkinAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.SkinItem;
import com.pelverix.service.SettingService;

import com.pelverix.core.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

    public class ToggleSkinActivity extends SupperActivity
    {

        public static Intent createIntent(Context ctx)
        {
            return new Intent(ctx, ToggleSkinActivity.class);
        }

        @InjectView(R.id.act_toggle_skin_recycler_view)
        FamiliarRecyclerView recyclerView;

        private ToggleSkinAdapter adapter;

        private String currentSkinId = "";

        @Override
        protected int getContentView()
        {
            return R.layout.act_toggle_skin;
        }


        @Override
        protected ActionBarConfig onActionBarCreate()
        {
            return new ActionBarConfig("主题");
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The first preset has an empty id, so it is the one flagged when the stored skin id
            // is empty. Colours are hex strings that createSkinItem converts.
            List<SkinItem> skins=new ArrayList<>();
            skins.add(createSkinItem(false,"","蓝色","#529bff","#ffffff"));
            skins.add(createSkinItem(false,"pink","粉红","#f67c96","#ffffff"));
            skins.add(createSkinItem(false,"blue","深灰","#3c4045","#ffffff"));
            skins.add(createSkinItem(false,"orange","橙灰","#dddddd","#333333"));
            skins.add(createSkinItem(false,"wb","白蓝","#ffffff","#333333"));
            skins.add(createSkinItem(false,"grain","木纹","#ecc084","#333333"));

            // Read once here; applySkin keeps it up to date after that.
            currentSkinId= ThemeManager.getInstance().getSkinId();

            adapter=new ToggleSkinAdapter(this);
            recyclerView.setAdapter(adapter);
            for (SkinItem model : skins)
            {
                if(this.currentSkinId.equals(model.getSkinId()))
                {
                    model.setApply(true);
                }
                adapter.addItem(model,null,skinListener);
            }
            adapter.notifyDataSetChanged();
        }


        private SkinItem createSkinItem(boolean apply,String skinId,String name,String color1,String color2)
        {
            // Converts the 8 dp corner radius to pixels for the device density, giving 16 px at
            // density 2.0.
            int corner= DensityUtil.dip2px(this,8);
            return new SkinItem(apply,skinId,name,toColor(color1),toColor(color2),corner);
        }


        private int toColor(String s)
        {
            // Color.parseColor accepts #RRGGBB and #AARRGGBB and throws IllegalArgumentException
            // for anything it cannot parse.
            return Color.parseColor(s);
        }

        private OnItemStateChangeListener<SkinItem,Void> skinListener=new OnItemStateChangeListener<SkinItem, Void>()
        {
            @Override
            public void onStateChanged(AdapterItem<SkinItem, Void> item, View parentView, int... ids)
            {
                // ids[0] is the tapped position. The loop sets the item at that position applied
                // and clears every other item before one full refresh.
                int position=ids[0];
                List<AdapterItem<SkinItem,Void>> list=adapter.getItems();
                if(list==null||list.size()==0)
                {
                    return;
                }

                for (int i=0;i<list.size();i++)
                {
                    AdapterItem<SkinItem,Void> adapterItem=list.get(i);
                    SkinItem skin=adapterItem.getData();
                    if(skin!=null&&i==position)
                    {
                        skin.setApply(true);
                        applySkin(skin.getSkinId());
                    }
                    else
                    {
                        skin.setApply(false);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        };

        /**
         * 应用皮肤
         */
        private void applySkin(String skinName)
        {
            // Tapping the skin already in use changes nothing. Otherwise the new id is stored in
            // ThemeManager, an AppEvent with scope any and SettingService.WHAT_UPPER_Z is sent,
            // and currentSkinId is updated so that a repeat tap does not send the event again.
            if(!skinName.equals(this.currentSkinId))
            {
                ThemeManager.getInstance().setSkinId(skinName);
                sendEvent(new AppEvent(EventScope.any, SettingService.WHAT_UPPER_Z));
                this.currentSkinId=skinName;
            }
        }
    }
