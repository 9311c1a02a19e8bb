package com.torvibex.plugin.wfs.model;

import com.torvibex.plugin.wsc.util.XMLUtil;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Feature members
 * 
 */
public final class WFSFeatureMembers {
	private ArrayList<Element> elements;

	
	/**
	 * Creates a new WFS Feature Members.
	 * @param elements an array of elements of type ows:AbstractFeatureMembersType
	 */
	public WFSFeatureMembers(ArrayList<Element> elements){
		this.elements=elements;
	}

	public final ArrayList<Element> getElements(){
		return elements;
	}
	
	/**
	 * Flattens members: every child of every member element becomes one feature, in document
	 * order. No members gives an empty array.
	 */
	public final WFSFeature[] getFeatures(){
		ArrayList<WFSFeature> list=new ArrayList<WFSFeature>();
		
		for (Element el : elements){
			for (Element el2 : XMLUtil.getAllChildren(el)){
				list.add(new WFSFeature(el2));
			}
		}
		
		return list.toArray(new WFSFeature[0]);
	}
}
