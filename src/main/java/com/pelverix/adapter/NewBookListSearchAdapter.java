/*
 * Renders mixed search results: related books, authors, category tags, banner queries, spacers,
 * dividers, hot-book pages, friend lists and book summaries. onInitViewType registers each model
 * class with its layouts. chooseLayoutId picks among the several layouts registered for
 * BookSummary and QueryItem. onCreateViewHolder picks the holder from the data's runtime class.
 * Both methods test QueryItem.getType() == 1, so a banner's layout and its holder stay paired only
 * while those two tests agree.
 */
package com.pelverix.adapter;

import app.bookmodel.BookSummary;
import app.ui.holder.AuthorHolder;
import app.ui.holder.BookSearchHolder;
import app.ui.holder.PlaceholderViewHolder;
import app.ui.holder.SearchBannerHolder;
import app.ui.holder.SearchFriendHolder;
import app.ui.holder.SearchHotBooksHolder;
import app.ui.holder.SearchRecommendHolder;
import app.ui.holder.SearchResultHolder2;
import app.ui.holder.SearchTopBannerHolder;
import app.ui.holder.SpacerViewHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.AuthorInfo;
import com.pelverix.model.Divider;
import com.pelverix.model.BookPager;
import com.pelverix.model.PlaceholderModel;
import com.pelverix.model.QueryItem;
import com.pelverix.model.RelateBooks;
import com.pelverix.model.TagResult;
import com.pelverix.model.UserListResult;

import java.util.Set;

/**
 * 书城搜索adapter
 */
public class NewBookListSearchAdapter extends NewBaseViewAdapter {

    public NewBookListSearchAdapter(Context context) {
        super(context);
    }

    @Override
    protected void onInitViewType() {

        //大家都在搜
        addViewType(RelateBooks.class, R.layout.item_book_search_recommend);
        //作者搜索
        addViewType(AuthorInfo.class, R.layout.item_book_search_author);
        //分类
        addViewType(TagResult.class, R.layout.item_book_search_category_tag);
        //滚动广告
        addViewType(QueryItem.class, R.layout.item_book_search_banner);
        //横幅广告
        addViewType(QueryItem.class, R.layout.item_book_search_banner2);
        //间隔条
        addViewType(PlaceholderModel.class, R.layout.item_hot_5);
        //占位图
        addViewType(Divider.class, R.layout.item_hot_7);
        //普通一般图书搜索
        addViewType(BookSummary.class, R.layout.item_book_list_search);
        //普通VIP图书搜索
        addViewType(BookSummary.class, R.layout.item_book_list_search_vip);
        //普通漫画搜索
        addViewType(BookSummary.class, R.layout.item_book_list_search_cartoon);
        //漫画VIP搜索
        addViewType(BookSummary.class, R.layout.item_book_list_search_vip_cartoon);
        //普通免费搜索
        addViewType(BookSummary.class, R.layout.item_book_list_search_free);
        //漫画免费搜索
        addViewType(BookSummary.class, R.layout.item_book_list_search_free_cartoon);
        //热门搜索
        addViewType(BookPager.class, R.layout.item_book_search_recommend2);
        //好友搜索
        addViewType(UserListResult.class, R.layout.item_book_search_friend);
    }

    @Override
    protected AdvBaseView onCreateViewHolder(View layoutView, Context layoutContext,int resId,Object data) {
        // The model classes tested here are distinct, so branch order does not change the result.
        // Anything unmatched, including every BookSummary, gets BookSearchHolder, which serves all
        // six book layouts.
        AdvBaseView baseViewHolder;
        if (data instanceof RelateBooks) {
            baseViewHolder = new SearchRecommendHolder(layoutView, layoutContext);
        } else if (data instanceof AuthorInfo) {
            baseViewHolder = new AuthorHolder(layoutView, layoutContext);
        } else if (data instanceof TagResult) {
            baseViewHolder = new SearchResultHolder2(layoutView, layoutContext);
        } else if (data instanceof QueryItem) {
            // Type 1 uses the top-banner holder, which pairs with item_book_search_banner in
            // chooseLayoutId; any other type uses the second banner holder and layout.
            if (((QueryItem) data).getType() == 1) {
                baseViewHolder = new SearchTopBannerHolder(layoutView, layoutContext);
            } else {
                baseViewHolder = new SearchBannerHolder(layoutView, layoutContext);
            }
        } else if (data instanceof PlaceholderModel) {
            baseViewHolder = new SpacerViewHolder(layoutView, layoutContext);
        } else if (data instanceof Divider) {
            baseViewHolder = new PlaceholderViewHolder(layoutView, layoutContext);
        } else if (data instanceof BookPager) {
            baseViewHolder = new SearchHotBooksHolder(layoutView, layoutContext);
        } else if (data instanceof UserListResult) {
            baseViewHolder = new SearchFriendHolder(layoutView, layoutContext);
        } else {
            baseViewHolder = new BookSearchHolder(layoutView, layoutContext);
        }
        return baseViewHolder;
    }

    @Override
    protected int chooseLayoutId(Object data, Set<Integer> set) {
        // Default layout; it is also what any data other than BookSummary or QueryItem gets back.
        int layoutId = R.layout.item_book_list_search;
        if (data instanceof BookSummary) {
            BookSummary book = (BookSummary) data;
            if (book.isCartoonBook()) {
                // For cartoons the free test comes first. Subscript 200 with score 0 gives the
                // free cartoon layout, subscript 200 with score 7 gives the VIP cartoon layout,
                // and subscript 1 with score 7 gives the plain cartoon layout.
                if (book.getSubscript() == 3 || book.getBookScore() == 0) {
                    layoutId = R.layout.item_book_list_search_free_cartoon;
                } else {
                    if (book.getSubscript() == 200) {
                        layoutId = R.layout.item_book_list_search_vip_cartoon;
                    } else {
                        layoutId = R.layout.item_book_list_search_cartoon;
                    }
                }
            } else {
                // Non-cartoon books use the same tests, but a book that is neither free nor VIP,
                // such as subscript 1 with score 8, keeps the default item_book_list_search.
                if (book.getSubscript() == 3 || book.getBookScore() == 0) {
                    layoutId = R.layout.item_book_list_search_free;
                } else {
                    if (book.getSubscript() == 200) {
                        layoutId = R.layout.item_book_list_search_vip;
                    }
                }
            }
        } else if (data instanceof QueryItem) {
            if (((QueryItem) data).getType() == 1) {
                layoutId = R.layout.item_book_search_banner;
            } else {
                layoutId = R.layout.item_book_search_banner2;
            }
        }
        return layoutId;
    }

    @Override
    protected void onDestroy() {

    }
}
