/*
 * Renders one interest group as a coloured heading above a grid of category tags, and lets the
 * user toggle tags in a selection map shared with the tag holder. bindGender picks the heading
 * label and colour from the group id and then fills the grid, giving each tag a state that carries
 * the group id so the tag can be coloured to match. A click adds or removes the category id in the
 * static selectedCategories map on PersonalityRecommendCustomActivity, capped at ten entries, and
 * then notifies the adapter so each tag can re-read its selected state.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.gridview.ScrollbarGridView;
import com.pelverix.activity.PersonalityRecommendCustomActivity;
import com.pelverix.adapter.PRCTagAdapter;
import com.pelverix.model.Category;
import com.pelverix.model.HobbyCategory;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;
import com.yc.mxxs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PersonalityClassifyHolder extends AdapterViewHolder<HobbyCategory,Void> implements AdapterView.OnItemClickListener {

    private TextView titleView;

    private ScrollbarGridView gridView;

    private TextView leftLine;
    private TextView rightLine;

    public PersonalityClassifyHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View root) {
        this.titleView = (TextView) find(R.id.item_prc_classify_title);
        this.gridView = (ScrollbarGridView) find(R.id.item_prc_classify_grid);
        this.leftLine=(TextView) find(R.id.item_prc_classify_title_left_line);
        this.rightLine=(TextView) find(R.id.item_prc_classify_title_right_line);
    }

    @Override
    protected void onBindItem() {
        if (getItem() == null || getItem().getData() == null) {
            return;
        }
        bindGender();
    }

    private void bindGender()
    {
        HobbyCategory hobbyCategory =getItem().getData();
        String id=hobbyCategory.getId();
        // An empty group id leaves the heading and the grid as they were.
        if (StringUtil.isEmpty(id)){
            return;
        }
        String tagText=null;
        int color=0;
        /**
         * 设置左右边线颜色
         */
        if (id.equals("1")){
            tagText="男生";
            color=loadColor(R.color.col_529bff);
        } else if (id.equals("2")){
            tagText="女生";
            color=loadColor(R.color.col_ff87ba);
        }else if (id.equals("4")){
            tagText="漫画";
            color=loadColor(R.color.col_ffda3e);
        }else {
            tagText="出版";
            color=loadColor(R.color.col_1fe192);
        }
        if (StringUtil.isNotEmpty(tagText)){
            this.titleView.setText(tagText);
            this.titleView.setTextColor(color);
            this.leftLine.setBackgroundColor(color);
            this.rightLine.setBackgroundColor(color);
        }
        this.bindTags(hobbyCategory);
    }

    private int loadColor(int res)
    {
        return getMyContext().getResources().getColor(res);
    }

    @Override
    protected void onRefreshView() {
        this.bindGender();
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {
        this.gridView=null;
        this.titleView=null;
    }

    private void bindTags(HobbyCategory category)
    {
        // A group with no categories clears the grid's adapter and returns.
        List<Category> cats=category.getCats();
        if (cats==null||cats.size()==0){
            this.gridView.setAdapter(null);
            return;
        }
        PRCTagAdapter adapter=new PRCTagAdapter(getMyContext());
        List<PersonalityTagState> states=new ArrayList<PersonalityTagState>();
        for (int i=0;i<cats.size();i++){
            // Every tag in the group gets its own state object holding the group id, not the tag's
            // own id.
            PersonalityTagState state=new PersonalityTagState(category.getId());
            states.add(state);
        }
        // The two lists have equal length and matching order, one state for each category.
        adapter.addItems(cats,states);
        this.gridView.setAdapter(adapter);
        this.gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int postion, long id) {
        PRCTagAdapter adapter=(PRCTagAdapter)adapterView.getAdapter();
        AdapterItem<Category,PersonalityTagState> item=adapter.getItem(postion);
        if (item==null){
            return;
        }
        // The map is created on first use by whichever holder reaches it first; this holder and
        // the tag holder both create it when it is null.
        if (PersonalityRecommendCustomActivity.selectedCategories==null){
            PersonalityRecommendCustomActivity.selectedCategories=new TreeMap<String,String>();
        }

        Map<String,String> map=PersonalityRecommendCustomActivity.selectedCategories;
        //动态改变选中状态
        String categoryId=item.getData().getId();

        // A selected id is removed; an unselected id is added with an empty value unless ten ids
        // are already present. With ten selected, an eleventh click shows a toast and returns
        // without notifying the adapter.
        if(map.containsKey(categoryId))
        {
            if (map.containsKey(categoryId)){
                map.remove(categoryId);
            }
        }else {
            if (map.size()==10){
                //最多选择10条记录
                ToastUtil.show(getMyContext(),"最多可以选择10条记录!");
                return;
            }
            map.put(categoryId,"");
        }
        // Notifying the adapter lets the tags be bound again against the updated map.
        adapter.notifyDataSetChanged();
    }
}
