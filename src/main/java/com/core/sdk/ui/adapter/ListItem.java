package com.core.sdk.ui.adapter;

/**
 * 可以放入列表的数据
 */
public interface ListItem {
}
