/*
 * Renders one book-feed entry with a cover, title, author, listen badge, chapter progress and an
 * edit-mode overlay. The shown data comes from the item's BookFeed, while a BookListState attached
 * to the item holds the checked (edit) and expanded flags that drive the mask and the check icon.
 * Clicks on the chapter-change button pass the feed to the ItemActionListener. Clicks on the mask
 * flip the expanded flag, tell the listener and update the icon in place. A full bind also loads
 * the cover, while a refresh only rebinds the content.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.pelverix.model.Book;
import com.pelverix.model.BookFeed;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.ViewAnimations;
import com.yc.mxxs.R;

import commonutil.DensityUtil;

public class BookListHolder5 extends AdapterViewHolder<BookFeed,BookListState> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final String TAG=BookListHolder5.class.getSimpleName();
    /**
     * 封面
     */
    ImageView coverImage;
    /**
     * 标题
     */
    TextView titleView;
    /**
     * 作者
     */
    TextView authorView;
    /**
     * 更新数量
     */
    TextView updateNumView;
    /**
     * 是否选中
     */
    ImageView checkedIcon;
    /**
     * 蒙版
     */
    LinearLayout maskLayout;
    /**
     * 是否已经完结
     */
    ImageView fattenedIcon;
    /**
     * 听书标识
     */
    View tingIcon;

    /**
     * 更改章节
     */
    TextView changeChaptersView;

    private boolean checkable=true;

    /**
     * Set once by the constructor and called by onClick without a null check, so callers must pass
     * a listener.
     */
    private ItemActionListener listener;

    public BookListHolder5(View parentLayout, Context context,ItemActionListener listener){
        super(parentLayout, context);
        this.listener=listener;
    }

    @Override
    protected void onInitViews(View parentLayout) {
        coverImage=find(R.id.item_book_list_iv);
        titleView=find(R.id.item_book_list_title);
        authorView=find(R.id.item_book_list_author);
        updateNumView=find(R.id.item_book_list_update_num);
        checkedIcon=find(R.id.item_book_feed_list_checked_iv);
        fattenedIcon=find(R.id.item_feed_pool_fattened_iv);
        tingIcon=find(R.id.item_feed_pool_ting_iv);
        maskLayout=find(R.id.item_bf_mask_ll);
        changeChaptersView=find(R.id.item_feed_chapters_change_tv);
        // The click handler is only attached when the layout has this view.
        if(changeChaptersView!=null){
            changeChaptersView.setOnClickListener(this);
        }
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onBindItem() {
        bindContent();
        loadCover();
    }
    @Override
    protected void onRefreshView() {
        bindContent();
    }

    @Override
    protected void onResetViews() {

    }


    /**
     * Callbacks to the owner: onChapterClick receives the clicked feed, and onExpandChanged fires
     * after a mask click has toggled the expanded flag.
     */
    public static interface ItemActionListener{

        public void onChapterClick(final BookFeed item);

        public void onExpandChanged();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Copies the checkbox state into the expanded flag and notifies the item with this row's
        // index. The state must not be null here.
        BookListState adv=getItem().getState();
        adv.setExpanded(isChecked);
        getItem().notifyStateChanged(buttonView,posIndex);
    }

    @Override
    public void onClick(View v) {


        BookListState state=getItem().getState();

        if(v==changeChaptersView){
            // While the row is in checked (edit) mode, the chapter button does nothing.
            if(state!=null && state.isChecked()){
                return;
            }
            listener.onChapterClick(getItem().getData());
        }else if(v==maskLayout){
            // Mask clicks only arrive after bindContent has set the listener, and it only does so
            // when the state is not null.
            state.setExpanded(!state.isExpanded());
            listener.onExpandChanged();
            updateCheckIcon(state.isExpanded());
            ViewAnimations.fadeIn(maskLayout,null);

        }

    }

    @Override
    protected void onDestroy() {
        onRecycleItem();
        coverImage=null;
        titleView=null;
    }

    private void bindContent(){
        BookFeed model=getItem().getData();
        // Both lines read the same feed, and the book must not be null.
        Book book=getItem().getData().getBook();
        titleView.setText(book.getBookTitle());
        String authorText="";
        if(book.getBookAuthor()!=null && book.getBookAuthor().trim().length()>0){
            authorText+=book.getBookAuthor();
        }
        authorView.setText(authorText);

        if(book.isMp3Book()){
            if(tingIcon.getVisibility()!=View.VISIBLE){
                tingIcon.setVisibility(View.VISIBLE);
            }
        }else {
            if(tingIcon.getVisibility()!=View.GONE){
                tingIcon.setVisibility(View.GONE);
            }
        }
        // Counts the chapters added since the feed start. For example, a max of 120 and a start of
        // 100 give 20. If getFeedChapters() is 20 or less, the row reads "更新完成：20章" (update
        // complete) in orange, with the finished icon and no change button. If it is 30, the row
        // reads "已更新：20章" (updated) in dark text.
        int updateChapterNum=model.getMaxChapters()-model.getFeedChapterStart();

        if(updateChapterNum>=model.getFeedChapters()){
            updateNumView.setText("更新完成：" + updateChapterNum + "章");
            updateNumView.setTextColor(Color.parseColor("#FF9862"));
            fattenedIcon.setVisibility(View.VISIBLE);
            changeChaptersView.setVisibility(View.GONE);
        }else {
            updateNumView.setText("已更新：" + updateChapterNum + "章");
            updateNumView.setTextColor(Color.parseColor("#353c46"));
            fattenedIcon.setVisibility(View.GONE);
            changeChaptersView.setVisibility(View.VISIBLE);
        }

        BookListState adv=getItem().getState();
        // Without a state the check icon is hidden, and the mask keeps whatever visibility it had.
        if(adv==null){
            checkedIcon.setVisibility(View.GONE);
            return;
        }
        maskLayout.setVisibility(adv.isChecked()?View.VISIBLE:View.GONE);
        maskLayout.setOnClickListener(this);
        checkedIcon.setVisibility(View.VISIBLE);
        // The check icon follows the expanded flag, not the checked flag.
        updateCheckIcon(adv.isExpanded());
    }

    private void updateCheckIcon(boolean isChecked){
        if(isChecked){
            checkedIcon.setImageResource(R.drawable.cb_book_shlef_checked);
        }else {
            checkedIcon.setImageResource(R.drawable.cb_book_shlef_normal);
        }
    }

    private void loadCover(){
        // coverSizePx is static, so the 80dp conversion runs only on the first load and is then
        // shared by all instances.
        if(coverSizePx==0){
            coverSizePx= DensityUtil.dip2px(getMyContext(),80);
        }
        String coverURL=null;
        Book book=getItem().getData().getBook();
        // The default cover stays when the URL is blank. If building the URL throws, null is
        // passed to the loader.
        coverImage.setImageResource(R.drawable.ic_book_default);
        if(book.getBookCoverURL()==null || book.getBookCoverURL().trim().length()==0){
            return;
        }

        try{
            coverURL=book.getGenericBookCoverURL();
        }catch (Exception e){
            e.printStackTrace();
        }
        ImageLoaderUtil.displayBookCover(coverURL,book,coverImage);
    }


    /**
     * Zero until the first loadCover call fills it in.
     */
    private static int coverSizePx;
}
