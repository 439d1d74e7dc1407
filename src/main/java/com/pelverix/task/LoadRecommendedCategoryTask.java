/*
 * Loads tag data for a channel and category from BookApi. When the response carries recommended
 * books, it adds them as an extra BookTag2 at the front of the tag list. The insertion is
 * best-effort: any exception while building it is printed, and the data is returned as received. A
 * null response is returned as null.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookTag2;
import com.pelverix.model.HomePageData2;

import app.api.BookApi;

import java.util.List;

public class LoadRecommendedCategoryTask extends BaseRoboAsyncTask
{
    @Inject
    BookApi dataService;

    @Override
    protected Object run() throws Exception
    {
        return this.loadRecommendedCategory();
    }

    private final String channel;

    private final String category;

    public LoadRecommendedCategoryTask(Context context, String channel, String category)
    {
        super(context);
        this.channel = channel;
        this.category = category;
    }

    /**
     * 加载标签数据，并将推荐书籍作为第一个标签插入标签列表
     */
    protected HomePageData2 loadRecommendedCategory() throws Exception
    {
        HomePageData2 data = dataService.getJingxuanTagInfoById(channel, category);
        if (data != null)
        {
            try
            {
                com.pelverix.model.RecommendBooks recommendBooks = data.getRecommendBooks();
                if (recommendBooks != null)
                {
                    List<app.bookmodel.BookSummary> bookSummaryList = recommendBooks.getBooks();
                    // A null or empty book list adds no tag.
                    if (bookSummaryList != null && bookSummaryList.size() > 0)
                    {
                        BookTag2 bookTag2 = new BookTag2();

                        bookTag2.setBooks(bookSummaryList);
                        bookTag2.setName(recommendBooks.getTitle());
                        // Layout and id are set to the fixed value 1234, with the id as the string
                        // "1234", rather than taken from the response.
                        bookTag2.setLayout(1234);
                        bookTag2.setId(String.valueOf(1234));

                        List<com.pelverix.model.BookTag2> bookTag2List = data.getBookTags();
                        // The tag is added only when the response already has at least one tag.
                        // With a null or empty tag list the recommendations are dropped. Index 0
                        // places the tag before every server tag.
                        if (bookTag2List != null && bookTag2List.size() > 0)
                        {
                            bookTag2List.add(0, bookTag2);
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return data;
    }

}
