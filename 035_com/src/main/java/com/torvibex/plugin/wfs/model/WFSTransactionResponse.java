package com.torvibex.plugin.wfs.model;

import org.w3c.dom.Element;

/**
 * transaction response from a WFS-T service
 * 
 */
public abstract class WFSTransactionResponse {
	/**
	 * Subclasses read this element according to their WFS version.
	 */
	protected Element xmlElement;
	
	/**
	 * creates a new transaction response
	 * @param xmlElement an element of type wfs:TransactionResponseType
	 */
	public WFSTransactionResponse(Element xmlElement){
		this.xmlElement=xmlElement;
	}
	
	/**
	 * Returns if all operations where successful
	 * @return true if all operations where successful
	 */
	public abstract boolean isSuccessful();

	/**
	 * Returns the IDs of all insert operations
	 * @return IDs of all insert operations
	 */
	public abstract String[] getInsertFeatureIds();

}
