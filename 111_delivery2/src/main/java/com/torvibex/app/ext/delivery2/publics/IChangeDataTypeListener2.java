package com.torvibex.app.ext.delivery2.publics;

/**
 * Implemented by objects that must react when the delivery (second version) opened changes.
 */
public interface IChangeDataTypeListener2 {

	/**
	 * Called when a delivery was opened, created or closed.
	 *
	 * @param newDataType True when a delivery was opened or created, false when it was closed.
	 */
	public void changeDataType2(boolean newDataType);

}
