/*
 * Draws one block of categories: a coloured title between two flag bars and a three-column grid of
 * category cells. The colour depends on the block's id, and the hot marks come from per-audience
 * position lists in the app config. The grid works on a copy of the category list, padded with
 * placeholder cells to a whole number of rows, and the cells in the last row hide their base line.
 * A tap on a real cell opens the VIP zone list for VIP categories, or the category details screen
 * plus a click event otherwise.
 */
package app.ui.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.pelverix.activity.ClassifyDetailsActivity;
import com.pelverix.activity.NewBookListActivity;
import com.pelverix.adapter.CategoryNewGridAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.Category;
import com.pelverix.model.HobbyCategory;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.yc.mxxs.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import enums.SourceType;
import app.stats.TimedCode;

public class CategoryBlockHolder extends AdvBaseView implements AdapterView.OnItemClickListener {

    private TextView titleView;
    private View leftFlagView;
    private View rightFlagView;
    private ScrollbarGridView gridView;

    public CategoryBlockHolder(View contentView, Context context) {
        super(contentView, context);
    }

    @Override
    protected void initView(View contentView) {
        titleView=(TextView)findViewById(R.id.item_fg_blc_title);
        leftFlagView=findViewById(R.id.item_fg_blc_left_flag);
        rightFlagView=findViewById(R.id.item_fg_blc_right_flag);
        gridView=(ScrollbarGridView)findViewById(R.id.item_fg_blc_gridView);
    }

    @Override
    protected void renderAdv() {
        // With null data the block keeps whatever visibility it had; with an empty category list
        // the whole block is hidden.
        HobbyCategory mainCategory= (HobbyCategory) getAdvPos().getData();
        if(mainCategory==null){
            return;
        }
        if(mainCategory.getCats()==null||mainCategory.getCats().size()==0){
            getView().setVisibility(View.GONE);
            return;
        }
        getView().setVisibility(View.VISIBLE);
        String id=mainCategory.getId();
        int color=0;
        // The id is compared as a string: "1", "22" and "2" each have their own colour, and any
        // other id, null included, gets the last one.
        if("1".equals(id)){
            color=0xFF529BFF;
        }else if("22".equals(id)){
            color=0xFF00D37D;
        }else if("2".equals(id)){
            color=0xFFFF87BA;
        }else{
            color=0xFFB88FF1;
        }

        // A single drawable with a 2 px corner radius is shared by both flag bars, so both always
        // show the same colour.
        GradientDrawable gd=new GradientDrawable();
        gd.setCornerRadius(2);
        gd.setColor(color);

        leftFlagView.setBackgroundDrawable(gd);
        rightFlagView.setBackgroundDrawable(gd);
        titleView.setTextColor(color);
        titleView.setText(mainCategory.getName());
        bindCategoryGrid(mainCategory);
    }

    private void bindCategoryGrid(HobbyCategory mainCategory){
        AppConfig3 appConfig= AppPreferences.getUmengConfig();
        // comma separated positions of the categories marked as hot
        String[] flagString=null;
        // Only hobby ids 1, 2 and 22 select a hot list; for any other id flagString stays null and
        // no cell is marked hot.
        int hobbyId=mainCategory.getHobbyIdByTypename();
        switch (hobbyId){
            case 1:
                flagString= appConfig.getManHotFlag().split(",");
                break;
            case 2:
                flagString= appConfig.getWomanHotFlag().split(",");
                break;
            case 22:
                flagString= appConfig.getPublishHotFlag().split(",");
                break;
        }

        // An empty config string still splits into one empty element, so hasHotFlag is true, but
        // parseInt then fails and the map stays empty.
        boolean hasHotFlag=flagString!=null&&flagString.length>0;

        Map<Integer,String> hotMap=new HashMap<>();
        if(hasHotFlag){
            // A bad entry ends the loop, and entries parsed before it stay: "0,2,x" marks cells 0
            // and 2. Keys are positions in the padded grid.
            try{
                for(String f:flagString){
                    hotMap.put(Integer.parseInt(f),f);
                }

            }catch (Exception e){

            }

        }

        List<Category> datas=mainCategory.getCats();
        if(datas==null||datas.size()==0){
            return;
        }

        //补位...
        datas=new ArrayList<>(datas);
        while((datas.size()%3)!=0){
            // Placeholders fill the last row of a copy, so the category's own list is untouched.
            // For example, 7 items become 9.
            Category placeholder =new Category();
            placeholder.setNull(true);
            datas.add(placeholder);
        }

        CategoryNewGridAdapter grAdapter=new CategoryNewGridAdapter(getContext());
        // msize is always a multiple of 3 here, so remainder is 0 and the else branch below is
        // never taken.
        int msize=datas.size();
        boolean isVip= mainCategory.isVip();

        // Example: 9 cells give remainder = 0 and a start of 6, so cells 6 to 8 hide their base line.
        int remainder=msize%3;

        // items of the last row hide their base line
        int lastRowStart= remainder ==0?(msize-3):(msize- remainder);

        // Hobby id 4 marks every cell as a cartoon cell.
        boolean isCartoon=hobbyId==4;

        // The list is a new ArrayList, but it holds the same Category objects, so the hot, base
        // line, VIP and cartoon flags are written onto the category's own items.
        for(int i=0;i<msize;i++){
            Category button=datas.get(i);

            if(hasHotFlag){
                if(hotMap.containsKey(i)){
                    button.setHot(true);
                }
            }
            if(i>=lastRowStart){
                button.setHideBaseLine(true);
            }
            button.setVip(isVip);
            button.setCartoon(isCartoon);
            // Cells are added with a null state; the grid reads everything it needs from the
            // Category flags.
            grAdapter.addItem(button, null);
        }
        gridView.setAdapter(grAdapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Placeholder cells have isNull set, so tapping them does nothing. Both branches attach
        // the "012" page-from map built from the category name.
        CategoryNewGridAdapter adapter=(CategoryNewGridAdapter) parent.getAdapter();
        Category category= (Category) adapter.getAdapterItem(position).getData();
        if(category!=null&&!category.isNull()){
            if(category.isVip()){
                Intent it=NewBookListActivity.buildVipZoneIntent(getContext(),SourceType.Category.code, category.getId(), category.getName());
                SupperActivity.attachPageFrom(TimedCode.createTitleMap("012", category.getName()),it);
                getContext().startActivity(it);
            }else{
                Intent it= ClassifyDetailsActivity.createIntent(getContext(),category);
                SupperActivity.attachPageFrom(TimedCode.createTitleMap("012", category.getName()),it);
                getContext().startActivity(it);

                Map<String,String> map=new HashMap<>();
                map.put("Category_Click",category.getName());
                DroidUtil.reportEventWithParams(getContext(),"Category_Click",map);
            }

        }
    }
}
