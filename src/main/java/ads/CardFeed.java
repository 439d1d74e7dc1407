/*
 * Read-only holder for three separate Card lists and an isEnd flag. Each getter returns its field
 * as stored, and isEnd is false unless set.
 */
package ads;

import app.data.Card;

import java.io.Serializable;
import java.util.List;

/**
 * 卡片信息
 *
 */
public class CardFeed implements Serializable
{
    private static final long serialVersionUID = 1L;

    private List<Card> fixedCards;

    private List<Card> todayActivityCards;

    private List<Card> moreWonderfulCards;

    private boolean isEnd;

    public boolean isEnd()
    {
        return isEnd;
    }

    public List<Card> getFixedCards()
    {
        return fixedCards;
    }

    public List<Card> getTodayActivityCards()
    {
        return todayActivityCards;
    }

    public List<Card> getMoreWonderfulCards()
    {
        return moreWonderfulCards;
    }

}
