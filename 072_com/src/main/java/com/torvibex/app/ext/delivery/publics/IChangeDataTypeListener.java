package com.torvibex.app.ext.delivery.publics;

/**
 * Implemented by objects that must react when the delivery data type changes.
 */
public interface IChangeDataTypeListener {
	
	/**
	 * Method to be notify when a change on the type of data has been made.
	 */
	public void changeDataType(boolean newDataType);

}
