/*
 * Shows a centred dialog, 288 dp wide, with an optional title, a list of strings and a cancel
 * button. It is built with newInstance2 and the chained setters, which must run before the view is
 * created. onViewCreated makes the adapter and fills it once from the stored title and items. A
 * row tap passes the dialog and the row's index in the items array to the listener, then dismisses
 * the dialog; cancel only dismisses it.
 */
package com.pelverix.fragment;

import commonutil.DensityUtil;
import commonutil.StringUtil;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.R;
import com.pelverix.adapter.GlobalListAdapter;
import com.pelverix.model.SearchKeyword;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.widget.BaseDialog;

public class GlobalListDialog extends BaseDialog implements View.OnClickListener, WrapRecyclerView.WrapRecyclerItemClickListener {

    private String title;
    private String[] items;
    /**
     * Receives the dialog and the tapped index; without it, row taps do nothing and the dialog
     * stays open.
     */
    private DialogInterface.OnClickListener itemClickListener;
    private AppCompatTextView titleView;
    private WrapRecyclerView listView;
    private AppCompatTextView cancelView;
    private GlobalListAdapter adapter;


    @Override
    public int getLayoutId() {
        return R.layout.dialog_global_list_layout;
    }

    @Override
    public int getDialogWidth() {
        // A fixed width of 288 dp, converted to pixels, while the height wraps the content.
        return DensityUtil.dip2px(getActivity(), 288.0F);
    }

    @Override
    public int getDialogHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public void initView(View view) {

        titleView = (AppCompatTextView) view.findViewById(R.id.dialog_global_list_title_tv);
        listView = (WrapRecyclerView) view.findViewById(R.id.dialog_global_list_wrv);
        cancelView = (AppCompatTextView) view.findViewById(R.id.dialog_global_list_cancel_tv);

        // Only the cancel view gets this click listener; rows report through onItemClick.
        cancelView.setOnClickListener(this);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new GlobalListAdapter(getActivity());

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(this);

        populateItems();

    }

    @Override
    public void onItemClick(View view, int position) {
        if(itemClickListener==null) return;
        // An empty list has no row to report, so the tap is ignored.
        if(adapter==null||adapter.getItemCount()==0) return;
        itemClickListener.onClick(getDialog(),position);
        dismiss();
    }

    @Override
    public void onClick(View v) {
        if(v==cancelView){
            dismiss();
        }
    }

    private void populateItems(){

        // Without a title, the layout's own title text is left as it is.
        if(StringUtil.isNotEmpty(title)) titleView.setText(title);

        // Null or empty items leave the list empty and skip the notify.
        if(items==null||items.length<=0) return;

        for (String item:items){
            // Each string is wrapped as a SearchKeyword in array order, so a row's position equals
            // the string's index.
            adapter.addItem(new SearchKeyword(item),null);
        }

        adapter.notifyDataSetChanged();

    }


    public GlobalListDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public GlobalListDialog setItems(String[] items) {
        this.items = items;
        return this;
    }

    public GlobalListDialog setItemClickListener(DialogInterface.OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    /**
     * Creates the dialog and stores the FragmentManager on it; the setters can be chained on the
     * result.
     */
    public static GlobalListDialog newInstance2(FragmentManager fm) {
        GlobalListDialog dialog = new GlobalListDialog();
        dialog.setFragmentManager(fm);
        return dialog;
    }
}
