package com.torvibex.tool.ui.plaf;

import javax.swing.text.JTextComponent;

/**
 * Callback used to clear a filter field's search text.
 */
public interface ClearSearchListener {

	/**
	 * Clears the filter search text
	 * 
	 * @param textField
	 *            The field with the filter
	 */
	public abstract void clearSearch(JTextComponent textField);
}
