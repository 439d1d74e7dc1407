/*
 * Binds a SearchCard to a title, an optional description and a horizontal FamiliarRecyclerView of
 * ContentCards, building a fresh SearchFragmentCardAdapter on each render and tagging each card as
 * first, middle or last so SearchCardHolder can show its edge dividers. Card taps and
 * visible-range changes go to a SearchCardListener given at construction. The scroll listener
 * writes the first visible position and pixel offset into the SearchCard when scrolling settles,
 * and renderAdv reads them back. onDestroy detaches the listener and destroys the last adapter.
 */
package app.ui.holder;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.pelverix.adapter.SearchFragmentCardAdapter;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.ContentCard;
import com.pelverix.model.SearchCard;
import com.yc.mxxs.R;

import commonutil.StringUtil;

import java.util.List;

/**
 * A titled group with a horizontal card list. The scroll position is kept in the SearchCard
 * so it comes back when the row is bound again.
 */
public class SearchFragmentHolder extends AdvBaseViewHolder implements FamiliarRecyclerView.OnItemClickListener {

    private TextView titleView;
    private TextView descView;
    private FamiliarRecyclerView cardList;
    /**
     * Null whenever the bound group has no cards; onItemClick and onScrolled check it before use.
     */
    private SearchFragmentCardAdapter cardAdapter;
    private SearchCardListener listener;

    public SearchFragmentHolder(View convertView, Context context, SearchCardListener listener) {
        super(convertView, context);
        this.listener = listener;
    }

    @Override
    protected void initView(View convertView) {
        titleView = (TextView) findViewById(R.id.item_search_fg_title_tv);
        descView = (TextView) findViewById(R.id.item_search_fg_desc_tv);
        cardList = (FamiliarRecyclerView) findViewById(R.id.item_search_fg_card_view);
        cardList.setOnItemClickListener(this);
        // Both listeners are attached once per view, not per bind, so they read the current item
        // through getAdvPos() instead of capturing it.
        cardList.addOnScrollListener(scrollListener);
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void renderAdv() {

        if (getAdvPos().getData() instanceof SearchCard) {

            SearchCard group = (SearchCard) getAdvPos().getData();
            this.titleView.setText(group.getTitle());
            if (StringUtil.isEmpty(group.getDesc())) {
                // INVISIBLE rather than GONE keeps the description's space in the layout when it
                // has no text.
                this.descView.setVisibility(View.INVISIBLE);
            } else {
                this.descView.setVisibility(View.VISIBLE);
                this.descView.setText(group.getDesc());
            }
            List<ContentCard> cards = group.getImgs();
            // A null or empty card list drops the adapter of an earlier bind, so no card of another
            // group is shown or clicked.
            if (cards == null || cards.size() == 0) {
                cardAdapter = null;
                cardList.setAdapter(null);
                return;
            }
            // A new adapter is made on each render, so cards are added to an empty list and none
            // of the previous group remain.
            cardAdapter = new SearchFragmentCardAdapter(getContext());
            cardList.setAdapter(cardAdapter);
            // Index 0 marks the first card, 2 the last and 1 the rest; the first test wins, so a
            // single card gets 0, and two cards get 0 and 2.
            for (int i = 0; i < cards.size(); i++) {
                ContentCard contentCard = cards.get(i);
                if (i == 0) {
                    contentCard.setIndex(0);
                } else if (i == cards.size() - 1) {
                    contentCard.setIndex(2);
                } else {
                    contentCard.setIndex(1);
                }
                cardAdapter.addItem(contentCard, null);
            }
            cardAdapter.notifyDataSetChanged();
            // -1 means no position to restore. Otherwise the list jumps to the saved card, then
            // shifts by the stored pixels: card 3 saved with its left edge at -40 scrolls to
            // position 3, then 40 px further.
            if (group.getScrollCount() != -1) {
                cardList.scrollToPosition(group.getScrollCount());
                cardList.scrollBy(group.getxOffsetValue(), 0);
            }
        }

    }

    @Override
    public void onItemClick(FamiliarRecyclerView parent, View view, int position) {
        // A tap is ignored while no adapter exists; the card is read from the adapter at the
        // tapped position and reported with the group's title.
        if (getAdvPos().getData() instanceof SearchCard && cardAdapter != null) {
            SearchCard group = (SearchCard) getAdvPos().getData();
            if (group.getImgs() != null) {
                if (this.listener != null) {
                    ContentCard card = (ContentCard) cardAdapter.getItemAt(position).getData();
                    this.listener.onCardClick(group.getTitle(), card);
                }
            }
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Reports only while the adapter has cards and a SearchCard is bound; positions come
            // from the LinearLayoutManager, so the list must use one or the cast fails.
            if (cardAdapter != null && cardAdapter.getItemCount() > 0) {
                if (getAdvPos() != null && getAdvPos().getData() != null) {
                    if (getAdvPos().getData() instanceof SearchCard) {
                        SearchCard group = (SearchCard) getAdvPos().getData();
                        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int first = manager.findFirstVisibleItemPosition();
                        int last = manager.findLastVisibleItemPosition();
                        listener.onVisibleRangeChanged(first, last, group);
                    }
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (getAdvPos() == null) return;
            if (getAdvPos().getData() == null) return;
            if (getAdvPos().getData() instanceof SearchCard) {
                SearchCard group = (SearchCard) getAdvPos().getData();
                // State 0 is RecyclerView.SCROLL_STATE_IDLE, so the position is saved once per
                // settled scroll, not on every frame.
                if (newState == 0) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    group.setScrollCount(manager.findFirstVisibleItemPosition());
                    // A card partly scrolled off has a negative left edge, so negating it gives
                    // the positive distance that renderAdv later passes to scrollBy.
                    group.setxOffsetValue(-manager.findViewByPosition(manager.findFirstVisibleItemPosition()).getLeft());
                }
            }
        }
    };

    @Override
    protected void releaseResources() {
        renderAdv();
    }

    @Override
    protected void onDestroy() {
        // Detaching the scroll listener stops writes into the SearchCard after the holder is
        // destroyed; the adapter is destroyed only if the last render created one.
        if (cardList != null) cardList.removeOnScrollListener(scrollListener);
        if (cardAdapter != null) {
            cardAdapter.destroy();
        }
    }

    /**
     * onCardClick gets the group title and the tapped card; onVisibleRangeChanged gets the first
     * and last visible adapter positions and the group.
     */
    public interface SearchCardListener {

        void onCardClick(String title, ContentCard card);

        void onVisibleRangeChanged(int start, int end, SearchCard item);

    }
}
