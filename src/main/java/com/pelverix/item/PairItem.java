/*
 * Passes both values of the pair unchanged to AdapterItem.
 */
package com.pelverix.item;

import com.pelverix.base2.AdapterItem;

/**
 * 一对值作为列表的一项:first是数据,second是它的状态
 */
public class PairItem extends AdapterItem<Object> {

    public PairItem(Object first, Object second) {
        super(first, second);
    }
}
