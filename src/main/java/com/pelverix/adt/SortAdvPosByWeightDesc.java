/*
 * Comparator that sorts ad positions by getWeight in descending order.
 */
package com.pelverix.adt;

import ads.AdvPosition;

import java.util.Comparator;

/**
 * 广告数据排序器<br>
 * 根据权重从大到小排序(注意相同权重的顺序保持不变)
 */
public class SortAdvPosByWeightDesc implements Comparator<AdvPosition> {

    @Override
    public int compare(AdvPosition lhs, AdvPosition rhs) {
        if (lhs.getWeight() < rhs.getWeight()) {
            return 1;
        }
        if (lhs.getWeight() > rhs.getWeight()) {
            return -1;
        }
        // Equal weights return 0, so a stable sort such as Collections.sort keeps their order.
        return 0;
    }

}
