/*
 * Totals for a reward ranking: the rank, user and coin totals, user icon strings and CoinAward
 * gifts, each returned as stored.
 */
package ads;

import com.pelverix.model.CoinAward;

import java.io.Serializable;
import java.util.List;

/**
 * 打赏排行榜总信息
 *
 */
public class RewardRankInfo implements Serializable
{

    private static final long serialVersionUID = 1L;

    private int ranking;

    private int awardUserTotal;

    private int awardCoinTotal;

    /**
     * These are plain strings, and nothing here ties their count to awardUserTotal.
     */
    private List<String> awardUserIcons;

    private List<CoinAward> gifts;

    public int getRanking()
    {
        return ranking;
    }

    public int getAwardUserTotal()
    {
        return awardUserTotal;
    }

    public int getAwardCoinTotal()
    {
        return awardCoinTotal;
    }

    public List<String> getAwardUserIcons()
    {
        return awardUserIcons;
    }

    public List<CoinAward> getGifts()
    {
        return gifts;
    }

}
