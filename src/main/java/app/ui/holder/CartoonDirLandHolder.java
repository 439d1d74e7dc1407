/*
 * Renders one column of the landscape comic directory. Each column holds a nested
 * FamiliarRecyclerView, and a new adapter for it is filled from a ChapterRow's chapter items on
 * each bind. Clicks on the nested list show the tapped chapter's title in a toast and are then
 * passed to the outer item's listener. The adapters list lets onDestroy release the adapter in
 * use.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.pelverix.adapter.CartoonChapterAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.core.BookChapter;
import com.pelverix.model.ChapterRow;
import com.yc.mxxs.R;

import commonutil.DensityUtil;
import com.pelverix.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 横屏状态下，章节一列的结构
 */
public class CartoonDirLandHolder extends AdvBaseViewHolder implements FamiliarRecyclerView.OnItemClickListener {

    /**
     * The nested list showing this column's chapters. This holder is also its item click listener.
     */
    private FamiliarRecyclerView recyclerView;

    /**
     * Style value handed to every new CartoonChapterAdapter together with the book id.
     */
    private int chapterStyle;

    private final String bookId;

    /**
     * The adapter created by refreshChapters is kept here so onDestroy can release it. Earlier
     * adapters are destroyed on each call.
     */
    List<CartoonChapterAdapter> adapters = new ArrayList<>();

    /**
     * This field is static, so every holder's initView overwrites it with the pixel width of 245dp
     * for its context. All columns share the last value.
     */
    public static int itemWidth;

    public CartoonDirLandHolder(View itemView, Context myContext,int chapterStyle,String bookId) {
        super(itemView, myContext);
        this.chapterStyle = chapterStyle;
        this.bookId = bookId;
    }

    @Override
    protected void initView(View itemView) {
        this.recyclerView = (FamiliarRecyclerView) findViewById(R.id.item_cartoon_dir_land_recycle);
        //item点击事件
        this.recyclerView.setOnItemClickListener(this);
        itemWidth =DensityUtil.dip2px(getContext(),245f);
        // Each column is itemWidth pixels wide and fills the parent's height.
        itemView.setLayoutParams(new LinearLayout.LayoutParams(itemWidth,LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void renderAdv() {
        refreshChapters();

    }

    private void refreshChapters()
    {
        if (getAdvPos().getData() instanceof ChapterRow)
        {
            ChapterRow chapterRow = (ChapterRow) getAdvPos().getData();
            // A fresh adapter is built on every bind rather than refilling the old one.
            CartoonChapterAdapter adapter =new CartoonChapterAdapter(getContext(),chapterStyle,bookId);
            recyclerView.setAdapter(adapter);

            // The new adapter is attached before the old ones are destroyed, so the list is never
            // left pointing at a destroyed adapter.
            for (CartoonChapterAdapter old : adapters) {
                old.destroy();
            }
            adapters.clear();
            //保存adapter
            adapters.add(adapter);

            List<AdapterItem> chapterInfoList = chapterRow.getChapterInfoList();
            // Items are copied in their original order, followed by a single notifyDataSetChanged.
            // An empty chapter list still replaces the old adapter with an empty one.
            for (int i = 0; i < chapterRow.getChapterInfoList().size(); i++) {
                adapter.addItem(chapterInfoList.get(i));

            }

            adapter.notifyDataSetChanged();

        }

    }
    @Override
    protected void resetAdv() {

    }




    @Override
    protected void releaseResources() {
        refreshChapters();
    }

    @Override
    protected void onDestroy() {
        // Destroys the held adapter and clears the list. A second call finds the list empty and
        // does nothing.
        if (adapters.size()!=0){
            for (CartoonChapterAdapter adapter : adapters) {
                adapter.destroy();
            }
            adapters.clear();

        }
    }

    @Override
    public void onItemClick(FamiliarRecyclerView parent, View view, int position) {
        // The position is an index into the nested list and is used directly on the row's chapter
        // list. This works because refreshChapters copies the items in the same order.
        if (getAdvPos().getData() instanceof ChapterRow) {
            ChapterRow chapterRow = (ChapterRow) getAdvPos().getData();


            if (chapterRow == null) return;

            List<AdapterItem> chapterInfoList = chapterRow.getChapterInfoList();
            if (chapterInfoList == null) return;
            if (chapterInfoList.size()==0) return;

            // Assumes each item's data is a BookChapter; any other type throws ClassCastException.
            AdapterItem adapterItem = chapterInfoList.get(position);
            BookChapter data = (BookChapter) adapterItem.getData();
            ToastUtil.show(getContext(),data.getBookTitle());

            // The outer listener receives the outer adapter item, the tapped view, this holder's
            // view type and the position inside the nested list.
            ItemClickListener listener = getAdvPos().getListener();
           if (listener!=null){
               listener.onItemClick(getAdvPos(),view,getViewType(),position);
           }

        }
    }
}
