package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.WelfareItem;

import java.util.List;

import ads.CardFeed;
import app.api.UserService;
import app.data.Card;

/**
 * Loads one page of the sign-in page's card feed. The first page also brings the day's
 * tasks (the bean welfares), and goes to onFirstPageLoaded; later pages go to onMorePageLoaded.
 */
public class BaseLoadTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    private final int page;

    private List<WelfareItem> welfares;

    public BaseLoadTask(Context context, int page) {
        super(context);
        this.page = page;
    }

    @Override
    protected Object run() throws Exception {
        CardFeed feed = userService.getCardFeed(page);
        if (page == 1) {
            // the same list that SignDetailActivity checks its rows against on return (GetBeanWelfaresTask)
            welfares = userService.getBeansWelfares(null);
        }
        return feed;
    }

    /**
     * Hands a loaded feed on by page. A null feed is dropped.
     */
    protected void onFeedLoaded(CardFeed cardFeed) throws Exception {
        super.onSuccess(cardFeed);
        if (cardFeed == null) {
            return;
        }
        if (page == 1) {
            onFirstPageLoaded(cardFeed.getFixedCards(), cardFeed.getTodayActivityCards(),
                    cardFeed.getMoreWonderfulCards(), welfares);
        } else {
            onMorePageLoaded(cardFeed.getMoreWonderfulCards());
        }
    }

    protected void onFirstPageLoaded(List<Card> fixedCards, List<Card> activityCards,
                                     List<Card> recommendCards, List<WelfareItem> welfares) {
    }

    protected void onMorePageLoaded(List<Card> recommendCards) {
    }

    public int getPage() {
        return page;
    }
}
