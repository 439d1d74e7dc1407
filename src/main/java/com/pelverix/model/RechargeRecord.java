/*
 * Serializable ORMLite entity mapped to the _recharge_record table; it declares no columns of its
 * own.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "_recharge_record")
public class RechargeRecord implements ListItem, Serializable {
	
	private static final long serialVersionUID = 1L;


}
