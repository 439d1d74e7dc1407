/*
 * Adds nothing to ItemClickListener; a subclass still overrides one link of that click chain.
 */
package com.pelverix.base2;

public abstract class AdapterItemClickListener extends ItemClickListener {
}
