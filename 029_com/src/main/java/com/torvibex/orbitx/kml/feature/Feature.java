/*
 * Base KML feature holding a name, description, snippet, style URL, visibility, extended data, a
 * view, a time primitive and style selectors, set through chained setters that return this.
 * serialize takes the node returned by super.serialize and appends each non-null part to it.
 * deserialize reads the same parts back after super.deserialize. Subclasses such as Container,
 * Overlay and Placemark call these methods first and add their own children afterwards.
 * getSubtypeMap tells readers which class to build for each feature element name.
 */
package com.torvibex.orbitx.kml.feature;

import com.torvibex.orbitx.kml.DefaultKMLElement;
import com.torvibex.orbitx.kml.I_KMLElement;
import com.torvibex.orbitx.kml.KMLDocument;
import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.orbitx.kml.schema.ExtendedData;
import com.torvibex.orbitx.kml.styleselector.StyleSelector;
import com.torvibex.orbitx.kml.time.TimePrimitive;
import com.torvibex.orbitx.kml.time.TimeStamp;
import com.torvibex.orbitx.kml.view.AbstractView;
import com.torvibex.orbitx.kml.view.LookAt;
import com.torvibex.tool.XMLDocuments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Node;

public class Feature extends DefaultKMLElement {

	private String name;
	/**
	 * Whether the feature is shown. When read from a document without a 
	 * visibility element it defaults to <code>true</code>.
	 */
	private Boolean visibility;
	private String description;
	private String styleUrl;
	/**
	 * Set through lookAt or deserialize; after a read it holds whichever AbstractView subtype
	 * matched a child element.
	 */
	private AbstractView abstractView;
	private TimePrimitive timePrimitive;
	/**
	 * Short text describing the feature, written as the Snippet element.
	 */
	private String snippet;
	/**
	 * Created lazily by style; after deserialize it is always a list, empty when no selector child
	 * matched.
	 */
	private List<StyleSelector> styleSelectors;
	private ExtendedData extendedData;
	
	public Feature() {
		super(null);
	}
	
	public ExtendedData getExtendedData() {
		return extendedData;
	}
	public AbstractView getAbstractView() {
		return abstractView;
	}
	public String getName() {
		return name;
	}	
	public String getDescription() {
		return description;
	}	
	public String getSnippet() {
		return snippet;
	}
	public TimePrimitive getTimePrimitive() {
		return timePrimitive;
	}	
	public String getStyleUrl() {
		return styleUrl;
	}	
	public Boolean getVisibility() {
		return visibility;
	}
	public List<StyleSelector> getStyleSelectors() {
		return styleSelectors;
	}
	public Feature extendedData(ExtendedData extendedData){
		this.extendedData=extendedData;
		return this;
	}	
	public Feature timestamp(TimeStamp timeStamp){
		this.timePrimitive=timeStamp;
		return this;
	}
	/**
	 * Stores TimeStamp.createUnix(timeInMillis) in the same field that timestamp uses, so the
	 * later call of the two wins.
	 */
	public Feature timestampUnix(long timeInMillis){
		this.timePrimitive=TimeStamp.createUnix(timeInMillis);
		return this;
	}
	public Feature snippet(String snippet){
		this.snippet=snippet;
		return this;
	}
	public Feature name(String name){
		this.name=name;
		return this;
	}	
	public Feature visibility(boolean visibility){
		this.visibility=visibility;
		return this;
	}
	public Feature description(String description){
		this.description=description;
		return this;
	}
	public Feature styleUrl(String styleUrl){
		this.styleUrl=styleUrl;
		return this;
	}
	/**
	 * Stored as the general abstractView, replacing any view set before.
	 */
	public Feature lookAt(LookAt lookAt){
		this.abstractView=lookAt;
		return this;
	}
	/**
	 * The list is created on the first call; each call appends, so duplicates are kept and written
	 * in the order they were added.
	 */
	public Feature style(StyleSelector style){
		if (styleSelectors==null){
			styleSelectors=new ArrayList<StyleSelector>();
		}
		styleSelectors.add(style);
		return this;
	}
	@Override
	public Node serialize(Node parent) {
		// Children are appended in a fixed order: name, description, Snippet, styleUrl,
		// visibility, then ExtendedData, view, time primitive and style selectors; null fields are
		// skipped.
		Node child=super.serialize(parent);
		if (name!=null){
			XMLDocuments.appendElement(child, "name", name);
		}
		if (description!=null){
			XMLDocuments.appendElement(child, "description", description);
		}
		if (snippet!=null){
			XMLDocuments.appendElement(child, "Snippet", snippet+"");
		}
		if (styleUrl!=null){
			XMLDocuments.appendElement(child, "styleUrl", styleUrl+"");
		}
		if (visibility!=null){
			// Boolean's string form writes the text true or false.
			XMLDocuments.appendElement(child, "visibility", visibility+"");
		}
		if (extendedData!=null){
			extendedData.serialize(child);
		}		
		if (abstractView!=null){
			abstractView.serialize(child);
		}
		if (timePrimitive!=null){
			timePrimitive.serialize(child);
		}
		if (styleSelectors!=null){
			for (StyleSelector ss:styleSelectors){
				ss.serialize(child);
			}
		}
		return child;
	}
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		// A null default is passed for each text child, so a missing element clears the field
		// instead of keeping an earlier value.
		name=XMLDocuments.getChildValue(node, "name",null);
		description=XMLDocuments.getChildValue(node, "description",null);
		snippet=XMLDocuments.getChildValue(node, "Snippet",null);
		styleUrl=XMLDocuments.getChildValue(node, "styleUrl",null);
		styleSelectors=new ArrayList<StyleSelector>();
		for(I_KMLElement element:ReadUtilities.readChildListMap(node, StyleSelector.getSubtypeMap())){
			styleSelectors.add((StyleSelector)element);
		}
		// The view and the time primitive are each read as a single child chosen by element name
		// through their subtype maps.
		abstractView=(AbstractView) ReadUtilities.readChildMap(node, AbstractView.getSubtypeMap());
		timePrimitive=(TimePrimitive) ReadUtilities.readChildMap(node, TimePrimitive.getSubtypeMap());
		visibility=ReadUtilities.readChildBooleanValue(node, "visibility", true);
	}
	/**
	 * Maps KML element names to the class names used to build child features; Document and
	 * KMLDocument both map to KMLDocument. A new map is built on every call, so a caller may
	 * change it without affecting others.
	 */
	public static HashMap<String, String> getSubtypeMap(){
		HashMap<String, String> ret=new HashMap<String, String>();
		ret.put("Folder", Folder.class.getCanonicalName());
		ret.put("KMLDocument", KMLDocument.class.getCanonicalName());
		ret.put("Document", KMLDocument.class.getCanonicalName());
		ret.put("Placemark", Placemark.class.getCanonicalName());
		ret.put("GroundOverlay", GroundOverlay.class.getCanonicalName());
		ret.put("NetworkLink", NetworkLink.class.getCanonicalName());
		return ret;
	}
}
