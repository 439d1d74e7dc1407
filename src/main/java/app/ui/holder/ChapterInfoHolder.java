/*
 * Renders one e-book directory row from a BookChapter and its ItemState. The row shows the chapter
 * name, a pay flag, a vertical read-progress bar, a selection highlight and a divider. Every
 * colour has a day and a night variant, picked from the current theme name. The paid check uses
 * R2aActivity.calcChapterPayInfo with the owning book and the bought lookup in
 * BookReadingActivityNew. Bind and refresh both run bindChapter.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.R2aActivity;
import com.pelverix.core.BookChapter;
import com.pelverix.model.Book;
import com.pelverix.task.ChapterListTask;
import com.pelverix.widget.VerticalProgressBar;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;
import holder.ItemState;
import com.pelverix.core.ThemeManager;

/**
 * 电子书目录，单行holder
 */
public class ChapterInfoHolder extends AdapterViewHolder<BookChapter, ItemState>
{
    TextView nameView;

    ImageView moneyFlagView;

    VerticalProgressBar progressBar;

    TextView dividerView;

    /**
     * The owning book, passed to calcChapterPayInfo for every chapter row.
     */
    Book book;

    public ChapterInfoHolder(View itemView, Context myContext,Book book)
    {
        super(itemView, myContext);
        this.book=book;
    }

    @Override
    protected void onInitViews(View itemView)
    {
        nameView=find(R.id.item_chapter_info_tv);
        this.moneyFlagView=find(R.id.item_chapter_info_iv_money_flag);
        this.progressBar=find(R.id.item_chapter_info_progress);
        this.dividerView=find(R.id.item_chapter_info_divider);

    }

    @Override
    protected void onBindItem()
    {
        bindChapter();
    }

    private void bindChapter()
    {
        BookChapter bookChapter=getItem().getData();

        StringBuffer nameText=new StringBuffer();
        // The nested chapter model's name is used first. The outer title is used only when that
        // model is null.
        if(bookChapter.getBook()!=null)
        {
            nameText.append(bookChapter.getBook().getName());
        }else
        {
            nameText.append(bookChapter.getBookTitle());
        }

        boolean isNight= ThemeManager.getInstance().getName().equals("night");

        // The flag and the base colour are reset on every bind, so recycled rows drop the previous
        // chapter's pay or selection colours.
        moneyFlagView.setVisibility(View.GONE);
        if(isNight)
        {
            nameView.setTextColor(resolveColor(R.color.col_7b7f82));
        }else
        {
            nameView.setTextColor(resolveColor(R.color.col_353C46));
        }

        com.pelverix.model.BookChapter book2 =bookChapter.getBook();
        if(book2!=null) {
            // A chapter is marked as paid when its computed pay number is positive and it is not
            // bought. For example, a pay number of 10 and not bought gives a visible flag and a
            // greyed name.
            if (R2aActivity.calcChapterPayInfo(book2, book2.getCoin(), this.book).getPayNum() > 0) {
                boolean isBought = BookReadingActivityNew.isBought(book2.getId());
                if (!isBought) {
                    moneyFlagView.setVisibility(View.VISIBLE);
                    if (isNight) {
                        nameView.setTextColor(resolveColor(R.color.col_4c5054));
                    } else {
                        nameView.setTextColor(resolveColor(R.color.col_919191));
                    }
                }
            }
        }
        int progress=0;
        // If the progress lookup throws, progress stays 0 and the bar is shown empty.
        try
        {
            progress=ChapterListTask.getProgress(bookChapter.getChapterId());
        }catch (Exception e){};
        this.progressBar.setProgress(progress);

        nameView.setText(nameText.toString());

        // A null state skips the highlight and leaves the divider visible.
        ItemState chapterState=getItem().getState();
        if(chapterState!=null)
        {
            // The selection colour is applied after the pay grey, so a selected paid chapter shows
            // the highlight while its flag stays visible.
            if(chapterState.isSelected())
            {
                if(isNight)
                {
                    this.nameView.setTextColor(resolveColor(R.color.col_31588c));
                }else
                {
                    this.nameView.setTextColor(resolveColor(R.color.col_529bff));
                }
            }
        }
        // The divider is shown by default and hidden only when a non-null state says not to show
        // it.
        this.dividerView.setVisibility(View.VISIBLE);
        if(chapterState!=null&&!chapterState.isShowDivider())
        {
            this.dividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a colour resource id into a colour int through the holder's context.
     */
    private int resolveColor(int color)
    {
        return getMyContext().getResources().getColor(color);
    }

    @Override
    protected void onRefreshView()
    {
        bindChapter();
    }

    @Override
    protected void onRecycleItem()
    {

    }

    @Override
    protected void onResetViews()
    {

    }

    @Override
    protected void onDestroy()
    {
        this.nameView=null;

    }
}
