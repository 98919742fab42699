/*
 * Single-method contract through which a list forwards item taps to its rows.
 */
package com.zalrivia.adapters.views;

public interface ListItemClickInterface {
	public void onItemClick();
}
