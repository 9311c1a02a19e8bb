/*
 * Abstract feature holding an ordered list of child features. serialize writes the Feature content
 * first, then each child under the returned node in list order. deserialize rebuilds the list from
 * child elements matched through Feature.getSubtypeMap.
 */
package com.torvibex.orbitx.kml.feature;

import com.torvibex.orbitx.kml.I_KMLElement;
import com.torvibex.orbitx.kml.ReadUtilities;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public abstract class Container extends Feature {
	private List<Feature> features=new ArrayList<Feature>();

	public Container() {
		super();

	}

	public List<Feature> getFeatures() {
		return features;
	}

	public Container feature(Feature feature){
		features.add(feature);
		return this;
	}
	@Override
	public Node serialize(Node parent) {
		Node child=super.serialize(parent);
		for (Feature f:features){
			f.serialize(child);
		}
		return child;
	}
	@Override
	public void deserialize(Node node) throws Exception {
		super.deserialize(node);
		// Clearing first makes a repeated deserialize replace the children instead of appending to
		// them.
		features.clear();
		for (I_KMLElement element:ReadUtilities.readChildListMap(node, Feature.getSubtypeMap())){
			features.add((Feature) element);
		}
	}
}
