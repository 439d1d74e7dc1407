/*
 * Preference picker showing three fixed groups of six categories, each group under a header with a
 * spacer between groups. The constructor builds the eighteen CategoryItem entries and loads the
 * saved selection from the stored user info. buildItems then turns them into rows, marking a row's
 * ToggleStateHolder selected when its real name is in that selection. setListener must be called
 * before buildItems, because the listener is passed to each row at that moment.
 */
package com.pelverix.adapter;

import app.ui.holder.CategoryHolder;
import app.ui.holder.CategoryHolder2;
import app.ui.holder.SpaceHolder;
import app.ui.holder.ToggleStateHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.base2.NewRecyclerViewAdapter;
import com.pelverix.model.CategoryItem;
import com.pelverix.model.ExtraSpace;
import com.pelverix.model.PreferenceHeaderItem;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import commonutil.DensityUtil;

public class PreferencesAdapter extends NewRecyclerViewAdapter<AdvBaseViewHolder> {

    private ItemClickListener listener;

    /**
     * Eighteen entries in a fixed order: indices 0-5 belong to group 0, 6-11 to group 1 and 12-17
     * to group 2. buildItems slices the list by exactly these ranges.
     */
    private List<CategoryItem> items;

    /**
     * Names parsed from the saved favourite value. It stays null when there is no user info or no
     * saved value; otherwise it is the fixed-size list from Arrays.asList.
     */
    private List<String> selectedNames;

    /**
     * May return null; see the field.
     */
    public List<String> getSelectedNames() {
        return selectedNames;
    }

    @Override
    protected void onInitViewType() {
        addViewType(PreferenceHeaderItem.class,R.layout.item_preference_item_header );
        addViewType(CategoryItem.class,R.layout.item_preference_item );
        addViewType(ExtraSpace.class,R.layout.item_preference_item_space);
    }

    @Override
    protected void onDestroy() {

    }

    private void initItems() {
        this.items=new ArrayList<CategoryItem>();
        //男生分类
        items.add(new CategoryItem(0,"男生分类","都市小说","都市小说"));
        items.add(new CategoryItem(0,"男生分类","乡村神医","摸骨神医"));
        items.add(new CategoryItem(0,"男生分类","玄幻魔幻","玄幻魔幻"));
        items.add(new CategoryItem(0,"男生分类","热血爽文","热血爽文"));
        items.add(new CategoryItem(0,"男生分类","兵王传奇","兵王传奇"));
        items.add(new CategoryItem(0,"男生分类","悬疑灵异","悬疑灵异"));

        //女生分类
        items.add(new CategoryItem(1,"女生分类","现代言情","现代言情"));
        items.add(new CategoryItem(1,"女生分类","豪门总裁","总裁霸爱"));
        items.add(new CategoryItem(1,"女生分类","古言穿越","古言穿越"));
        items.add(new CategoryItem(1,"女生分类","甜蜜宠文","蜜恋宠文"));
        items.add(new CategoryItem(1,"女生分类","重生虐渣","重生虐渣"));
        items.add(new CategoryItem(1,"女生分类","虐恋情深","情深虐恋"));

        //出版分类
        items.add(new CategoryItem(2,"出版分类","流行小说","流行小说"));
        items.add(new CategoryItem(2,"出版分类","经典名著","经典名著"));
        items.add(new CategoryItem(2,"出版分类","历史军事","历史军事"));
        items.add(new CategoryItem(2,"出版分类","励志成功","励志成功"));
        items.add(new CategoryItem(2,"出版分类","侦探推理","侦探推理"));
        items.add(new CategoryItem(2,"出版分类","人物传记","人物传记"));

        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        if(userInfo2 != null) {
            String favoriteCid = AppPreferences.getFavoriteCid(userInfo2);
            if (favoriteCid != null) {
                // A saved value of "A,B" becomes ["A","B"]. buildItems matches with an exact
                // string compare, so a space around a comma would stop that name from matching.
                selectedNames = Arrays.asList(favoriteCid.split(","));
            }
        }
    }

    public PreferencesAdapter(Context context) {
        // Items and the selection are ready before any call to buildItems, which reads both.
        super(context);
        this.initItems();
    }

    /**
     * Picks the holder from the position argument only. 0 and 1 match the first two registered
     * types (header, then category), and any other value, here ExtraSpace, gets SpaceHolder.
     */
    @Override
    protected AdvBaseViewHolder onCreateViewHolder(View convertView, Context context, int position) {
        if(position==0){
            return new CategoryHolder(convertView,context);
        }else if(position==1){
            return new CategoryHolder2(convertView,context);
        }else{
            return new SpaceHolder(convertView,context);
        }
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Adds header, six categories, spacer, header, six categories, spacer, header, six categories:
     * 23 rows in all, followed by one refresh. Headers and spacers get a null state and no
     * listener.
     */
    public void buildItems(){
        this.addItem(new PreferenceHeaderItem("男生分类"),null);
        // subList is a view over items, so the rows wrap the same CategoryItem objects that items
        // holds.
        List<CategoryItem> subItems=items.subList(0,6);
        for(CategoryItem item:subItems){
            // With no saved selection, every row starts unselected.
            boolean selected=false;
            if(this.selectedNames!=null){
                selected=this.selectedNames.contains(item.getRealName());
            }
            this.addItemWithListener(item,new ToggleStateHolder(selected),listener);
        }
        // The value comes from DensityUtil.dip2px for 10 dp, and both spacers share it.
        int dip24 = DensityUtil.dip2px(getContext(),10.0F);
        this.addItem(new ExtraSpace(dip24),null);
        this.addItem(new PreferenceHeaderItem("女生分类"),null);
        subItems=items.subList(6,12);
        for(CategoryItem item:subItems){
            boolean selected=false;
            if(this.selectedNames!=null){
                selected=this.selectedNames.contains(item.getRealName());
            }
            this.addItemWithListener(item,new ToggleStateHolder(selected),listener);
        }
        this.addItem(new ExtraSpace(dip24),null);
        this.addItem(new PreferenceHeaderItem("出版分类"),null);
        subItems=items.subList(12,18);
        for(CategoryItem item:subItems){
            boolean selected=false;
            if(this.selectedNames!=null){
                selected=this.selectedNames.contains(item.getRealName());
            }
            this.addItemWithListener(item,new ToggleStateHolder(selected),listener);
        }
        this.notifyDataSetChanged();
    }

}
