/*
 * Serializable page of book rewards with two counters and an isEnd flag for the last page.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class RewardList implements Serializable {

    private static final long serialVersionUID = 1L;

    private int num;
    private int count;

    /**
     * 是否列表是最后一页
     */
    private boolean isEnd = false;
    /**
     * 打赏列表
     */
    private List<BookReward> rewards;

    public int getNum() {
        return num;
    }

    public int getCount() {
        return count;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public List<BookReward> getRewards() {
        return rewards;
    }

}
