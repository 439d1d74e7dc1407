/*
 * Binds one selectable category row. The label text comes from the row's data, and the selected or
 * unselected look comes from the row's state object. renderAdv does all the binding each time the
 * row is drawn, and taps on the label are passed back to the row's position object.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.CategoryItem;
import com.yc.mxxs.R;

public class CategoryHolder2 extends AdvBaseViewHolder {

    TextView categoryName;

    ImageView checkLabel;

    public CategoryHolder2(View parent, Context context) {
        super(parent, context);
    }
    
    @Override
    protected void initView(View convertView) {
    	categoryName=(TextView)findViewById(R.id.cat_name);
    	checkLabel=(ImageView)findViewById(R.id.check_label);
    }

    @Override
    protected void resetAdv() {
    }

    @Override
    protected void renderAdv() {
    	// If the data is of any other type, the label is left untouched, so a recycled row keeps
    	// its earlier text.
    	Object categryItem=getAdvPos().getData();
    	if(categryItem instanceof CategoryItem){
    		CategoryItem theCatItem=(CategoryItem)categryItem;
    		categoryName.setText(theCatItem.getName());
    	}
    	
    	Object flagState=getAdvPos().getState();
    	// The style changes only when the state is a ToggleStateHolder. Enabled gives the
    	// highlight colour, the selected background and a visible check mark. Otherwise the plain
    	// look is used, and the mark is hidden but still takes its space.
    	if(flagState instanceof ToggleStateHolder){
    		ToggleStateHolder theHolder=(ToggleStateHolder)flagState;
            if (theHolder.getEnabled()) {
                categoryName.setTextColor(Color.parseColor("#529BFF"));
                categoryName.setBackgroundResource(R.drawable.sh_pref_item_selected);
                checkLabel.setVisibility(View.VISIBLE);
            } else {
                categoryName.setTextColor(Color.parseColor("#474747"));
                categoryName.setBackgroundResource(R.drawable.sh_pref_item_unselect);
                checkLabel.setVisibility(View.INVISIBLE);
            }
    	}
        // A fresh listener is set on every render. It reports the view type rather than an adapter
        // position.
        categoryName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAdvPos().onItemClick(view,getViewType());
            }
        });

    }

    @Override
    protected void releaseResources() {
    	
    }

    @Override
    protected void onDestroy() {

    }
}
