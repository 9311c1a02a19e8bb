/*
 * Extends Link with KML refresh and view parameters, which are written and read after Link's own
 * content. Each interval travels with its mode: serialize writes an interval only when its mode is
 * set, and deserialize reads an interval only when its mode element is present. View bound scale,
 * view format and HTTP query are each handled on their own.
 */
package com.torvibex.orbitx.kml.style;

import com.torvibex.orbitx.kml.Link;
import com.torvibex.orbitx.kml.RefreshMode;
import com.torvibex.orbitx.kml.ViewRefreshMode;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Icon extends Link {
	private RefreshMode refreshMode;
	private Float refreshInterval;
	private ViewRefreshMode viewRefreshMode;
	private Float viewRefreshTime;
	private Float viewBoundScale;
	private String viewFormat;
	private String httpQuery;
	
	/**
	 * Creates an Icon object with the given href.
	 */
	public static Icon createHref(String href) {
		Icon i = new Icon();
		i.href(href);
		return i;
	}
	
	@Override
	public Node serialize(Node parent) {
		// The cast needs Link's serialize to return the Element it appended.
		Element me = (Element) super.serialize(parent);
		if(this.refreshMode!=null){
			XMLDocuments.appendElement(me, "refreshMode", this.refreshMode.toString());
			XMLDocuments.appendElement(me, "refreshInterval", ""+this.refreshInterval);			
		}
		if(this.viewRefreshMode!=null){
			XMLDocuments.appendElement(me, "viewRefreshMode", this.viewRefreshMode.toString());
			XMLDocuments.appendElement(me, "viewRefreshTime", ""+this.viewRefreshTime);			
		}
		if(this.viewBoundScale!=null){
			XMLDocuments.appendElement(me, "viewBoundScale", ""+this.viewBoundScale);						
		}
		if(this.viewFormat!=null) XMLDocuments.appendElement(me, "viewFormat", this.viewFormat);		
		if(this.httpQuery!=null) XMLDocuments.appendElement(me, "httpQuery", this.httpQuery);		
		return me;
	}
	
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		String tmp;
		if((tmp = XMLDocuments.getChildValue(node, "refreshMode", null))!=null){
			this.refreshMode = RefreshMode.valueOf(tmp);
			// Numbers.getFloat is handed 0 as its fallback for a missing or unreadable interval.
			this.refreshInterval = new Float(Numbers.getFloat(XMLDocuments.getChildValue(node, "refreshInterval", null),0));
		}
		if((tmp = XMLDocuments.getChildValue(node, "viewRefreshMode", null))!=null){
			this.viewRefreshMode = ViewRefreshMode.valueOf(tmp);
			this.viewRefreshTime = new Float(Numbers.getFloat(XMLDocuments.getChildValue(node, "viewRefreshTime", null),0));
		}
		if((tmp = XMLDocuments.getChildValue(node, "viewBoundScale", null))!=null){
			// Unlike the intervals, this uses Float.parseFloat directly, so unreadable text throws
			// NumberFormatException out of deserialize.
			this.viewBoundScale = new Float(Float.parseFloat(tmp));
		}
		// The current field is the fallback, so an absent child leaves an earlier value unchanged.
		this.viewFormat = XMLDocuments.getChildValue(node, "viewFormat", this.viewFormat);
		this.httpQuery = XMLDocuments.getChildValue(node, "httpQuery", this.httpQuery);
	}
	
	public String getElementName(){ return "Icon"; };

}
