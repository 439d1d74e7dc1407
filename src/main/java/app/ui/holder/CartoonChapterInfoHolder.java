/*
 * Renders one comic chapter row in the directory. It sets the chapter title, decides whether to
 * show a pay flag and grey text, and applies a highlight colour when the row's state is selected.
 * The pay check combines a global free flag, the chapter's coin cost, the VIP status of the book
 * and the user, a bought-chapter lookup and a cached chapter file on disk. renderAdv and resetAdv
 * both run bindChapter.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.core.BookChapter;
import com.pelverix.model.Book;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipMembership;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.yc.mxxs.R;
import holder.ItemState;

import commonutil.FileUtil2;

/**
 * 漫画目录，单行holder
 */
public class CartoonChapterInfoHolder extends AdvBaseView {


    private ImageView moneyFlagView;
    private TextView chapterInfoView;

    /**
     * The owning book. Its VIP flag and book id feed the pay check. When it is null, no pay flag
     * is ever shown.
     */
    private final Book book;


    public CartoonChapterInfoHolder(View itemView, Context myContext, Book book) {
        super(itemView, myContext);
        this.book = book;
    }

    @Override
    protected void initView(View itemView) {
        this.chapterInfoView = (TextView) findViewById(R.id.item_cartoon_chapter_info_tv);
        this.moneyFlagView = (ImageView) findViewById(R.id.item_cartoon_chapter_info_iv_money_flag);
    }

    @Override
    protected void renderAdv() {
        bindChapter();
    }

    private void bindChapter() {
        // Data that is not a BookChapter leaves the row exactly as it was.
        if (getAdvPos().getData() instanceof BookChapter) {
            BookChapter bookChapter = (BookChapter) getAdvPos().getData();
            this.chapterInfoView.setText(bookChapter.getBookTitle());

            // The default colour and the hidden flag are applied first, so a recycled row never
            // keeps the grey text or pay flag of its previous chapter.
            this.chapterInfoView.setTextColor(resolveColor(R.color.col_353C46));
            moneyFlagView.setVisibility(View.GONE);

            // The nested chapter model holds the coin cost and the chapter id. The outer
            // getBookTitle only supplies the label.
            com.pelverix.model.BookChapter book2 = bookChapter.getBook();

            if (book2 != null && !UserInfo.hasGlobalFree()) {
                int coin = book2.getCoin();


                if (coin > 0) {

                    VipMembership v = AppPreferences.getVipInfo();

                    boolean isValidVip = false;
                    // The user counts as a valid VIP only if VIP info exists and its free time is
                    // positive.
                    if (v != null && v.getVipFreeTime() > 0) isValidVip = true;

                    // A VIP book read by a valid VIP takes the empty branch, so the row keeps its
                    // free look.
                    if ((this.book != null) && (this.book.isVip()) && isValidVip) {
                    } else {
                        if (book != null) {
                            boolean isChapterBought = BookReadingActivityNew.isBought(book2.getId());
                            String chapterFilePath = PathUtil.getOnlineDatPath(book.getBookID(), book2.getId());

                            // The flag shows only when the chapter is neither bought nor already
                            // saved at its dat path. For example, coin 5, not bought and no file
                            // gives a visible flag and grey text; a file on disk keeps the
                            // defaults.
                            if (!isChapterBought
                                    && !FileUtil2.fileExist(chapterFilePath)) {
                                moneyFlagView.setVisibility(View.VISIBLE);
                                chapterInfoView.setTextColor(resolveColor(R.color.col_919191));
                            }
                        }

                    }
                }
            }


            // The state must be a non-null ItemState, or this line throws.
            ItemState chapterState = (ItemState) getAdvPos().getState();
            if (chapterState.isSelected()) {
                // Applied last, so the selected colour overrides both the default colour and the
                // pay grey.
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
    protected void resetAdv() {
        bindChapter();
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onRecycle() {

    }


}
