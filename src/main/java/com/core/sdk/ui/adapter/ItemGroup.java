/*
 * Gives a group's child items to a grouped, expandable list.
 */
package com.core.sdk.ui.adapter;

import java.util.List;

/**
 * BaseExpandAdapter中一组的数据:带着该组的子项
 */
public interface ItemGroup {
	List<? extends AdapterItem> getItemChildren();
}
