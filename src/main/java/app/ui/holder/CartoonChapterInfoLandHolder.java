/*
 * Landscape form of the comic chapter row. It uses the same title, pay-flag and selection
 * colouring as the portrait row, but without the VIP exemption. Each row gets a fixed height
 * passed to the constructor. The cached-file check builds its path from the bookId string and the
 * chapter id.
 */
package app.ui.holder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.core.BookChapter;
import com.pelverix.model.UserInfo;
import com.pelverix.util.PathUtil;
import com.yc.mxxs.R;
import holder.ItemState;

import commonutil.FileUtil2;

/**
 * 漫画 横屏目录单行Holder
 */
public class CartoonChapterInfoLandHolder extends AdvBaseViewHolder {

    private ImageView moneyFlagView;
    private TextView chapterInfoView;


    /** 条目高度 */
    private int itemHeight;
    /**
     * Book id used with the chapter id to build the path of the cached chapter file.
     */
    private final String bookId;

    public CartoonChapterInfoLandHolder(View itemView, Context myContext,int itemHeight,String bookId) {
        super(itemView, myContext);
        this.itemHeight = itemHeight;
        this.bookId = bookId;
    }

    @Override
    protected void initView(View itemView) {
        this.chapterInfoView = (TextView) findViewById(R.id.item_cartoon_chapter_info_tv);
        this.moneyFlagView = (ImageView) findViewById(R.id.item_cartoon_chapter_info_iv_money_flag);

        // Replaces the item's layout params with full parent width and a height of itemHeight
        // pixels, vertically centred. This gives every landscape row the same height.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,itemHeight);
        layoutParams.gravity= Gravity.CENTER_VERTICAL;
        itemView.setLayoutParams(layoutParams);
    }

    @Override
    protected void renderAdv() {
        bindChapter();
    }

    private void bindChapter() {
        // Data that is not a BookChapter leaves the row unchanged.
        if (getAdvPos().getData() instanceof BookChapter) {
            BookChapter bookChapter = (BookChapter) getAdvPos().getData();
            this.chapterInfoView.setText(bookChapter.getBookTitle());

            // The colour and flag are reset before the checks, so recycled rows do not carry over
            // the previous chapter's state.
            this.chapterInfoView.setTextColor(resolveColor(R.color.col_353C46));
            moneyFlagView.setVisibility(View.GONE);

            com.pelverix.model.BookChapter book = bookChapter.getBook();

            // No pay flag is shown when the global free flag is on or when the nested chapter
            // model is missing.
            if (book != null && !UserInfo.hasGlobalFree()) {
                int coin = book.getCoin();

                if (coin > 0) {

                    boolean isChapterBought = BookReadingActivityNew.isBought(book.getId());
                    String chapterFilePath = PathUtil.getOnlineDatPath(bookId,book.getId());

                    // For example, coin 3, not bought and no file at the dat path shows the flag
                    // and greys the title. If either condition fails, the defaults stay.
                    if (!isChapterBought
                            && !FileUtil2.fileExist(chapterFilePath)) {
                        moneyFlagView.setVisibility(View.VISIBLE);
                        chapterInfoView.setTextColor(resolveColor(R.color.col_919191));
                    }

                }
            }


            // The state must be a non-null ItemState. The selected colour overrides the pay
            // grey.
            ItemState chapterState = (ItemState) getAdvPos().getState();
            if (chapterState.isSelected()) {
                this.chapterInfoView.setTextColor(
                        resolveColor(R.color.col_529bff));
            }

        }
    }

    /**
     * Turns a colour resource id into a colour int through the context's resources.
     */
    private int resolveColor(int resColor) {
        return getContext().getResources().getColor(resColor);
    }


    @Override
    protected void releaseResources() {
        bindChapter();
    }


    @Override
    protected void resetAdv() {

    }

    @Override
    protected void onDestroy() {

    }

}
