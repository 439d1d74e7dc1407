/*
 * Serializable wrapper around a list of TitleItem entries, with a getter only.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class PrimaryTitles implements Serializable{

	private static final long serialVersionUID = 1L;

	private List<TitleItem> primaryTitle;

	public List<TitleItem> getPrimaryTitle() {
		return primaryTitle;
	}

}
