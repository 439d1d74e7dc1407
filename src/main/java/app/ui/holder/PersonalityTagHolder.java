/*
 * Draws one category tag as a rounded outlined label whose colours depend on the tag's group and
 * on whether its id is in the shared selection map. The group id comes from the
 * PersonalityTagState attached by the group holder, and the selected flag from
 * PersonalityRecommendCustomActivity.selectedCategories, so binding again after a click restyles
 * the tag. A full bind checks for a null item first, while a refresh calls the same drawing method
 * without that check.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.activity.PersonalityRecommendCustomActivity;
import com.pelverix.model.Category;
import commonutil.DensityUtil;
import com.yc.mxxs.R;

import java.util.TreeMap;

public class PersonalityTagHolder extends AdapterViewHolder<Category, PersonalityTagState> {

    private TextView titleView;

    public PersonalityTagHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View root) {
        this.titleView = (TextView) find(R.id.tv_pr_custom_item);
    }

    @Override
    protected void onBindItem() {
        if (getItem() == null || getItem().getData() == null) {
            return;
        }
        this.bindTag();
    }

    @Override
    protected void onRefreshView() {
        this.bindTag();
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {
        this.onRecycleItem();
    }

    private int loadColor(int res) {
        return getMyContext().getResources().getColor(res);
    }

    private void bindTag() {
        // Colour order follows the group ids: index 0 for group 1, index 1 for group 2, index 2
        // for group 4 and index 3 for every other id.
        int [] tagTextColor=new int[]{loadColor(R.color.col_529bff),loadColor(R.color.col_ff87ba),loadColor(R.color.col_ffda3e),loadColor(R.color.col_1fe192)};
        this.titleView.setText(this.getItem().getData().getName());

        String parentType=this.getItem().getState().getCategoryId();
        GradientDrawable gd = new GradientDrawable();
        String col1 = "#d8d8d8";
        String col2 = "#949494";
        int color1 = Color.parseColor(col1);
        int color2 = Color.parseColor(col2);
        String categoryId=this.getItem().getData().getId();
        if (PersonalityRecommendCustomActivity.selectedCategories==null){
            PersonalityRecommendCustomActivity.selectedCategories=new TreeMap<String,String>();
        }

        boolean isSelected=PersonalityRecommendCustomActivity.selectedCategories.containsKey(categoryId);
        // color3 is the stroke, color4 the fill; a selected tag is filled with its group colour and gets white text
        int color3=-1;
        // Left at -1, which as an ARGB int is opaque white, the fill of an unselected tag stays
        // white.
        int color4=-1;
        int txColor=-1;
        // For example, an unselected tag in group 2 gets outline and text in col_ff87ba over a
        // white fill; once selected, outline and fill take that colour and the text turns white.
        if (parentType.equals("1"))
        {
           if (!isSelected){
               color3=tagTextColor[0];
               txColor=color3;
           }else {
               color3=color4=tagTextColor[0];
               txColor=-1;
           }
        }else if (parentType.equals("2")){
            if (!isSelected){
                color3=tagTextColor[1];
                txColor=color3;
            }else {
                color3=color4=tagTextColor[1];
                txColor=-1;
            }
        }else if (parentType.equals("4")){
            if (!isSelected){
                color3=tagTextColor[2];
                txColor=color3;
            }else {
                color3=color4=tagTextColor[2];
                txColor=-1;
            }
        }else {
            if (!isSelected){
                color3=tagTextColor[3];
                txColor=color3;
            }else {
                color3=color4=tagTextColor[3];
                txColor=-1;
            }
        }
        // The outline is 2 pixels wide, and the corner radius is 15dp converted to pixels for the
        // current screen density.
        gd.setStroke(2, color3);
        gd.setColor(color4);
        gd.setCornerRadius(DensityUtil.dip2px(getMyContext(), 15));
        // A new drawable is built and set on every bind, replacing any background from the layout.
        titleView.setBackgroundDrawable(gd);
        titleView.setTextColor(txColor);
    }
}
