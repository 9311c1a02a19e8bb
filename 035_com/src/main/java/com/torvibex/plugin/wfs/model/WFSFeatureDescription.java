/*
 * A feature type description held as a Schema, which reuses Schema's construction and exposes its
 * stored XML element.
 */
package com.torvibex.plugin.wfs.model;

import com.torvibex.plugin.schema.model.Schema;

import org.w3c.dom.Element;

/**
 * Description of a feature type
 * 
 */
public final class WFSFeatureDescription extends Schema{

	public WFSFeatureDescription(String namespace, Element xmlElement) {
		super(namespace,xmlElement);
	}
	
	@Override
	public final Element getElement(){
		return xmlElement;
	}
}
