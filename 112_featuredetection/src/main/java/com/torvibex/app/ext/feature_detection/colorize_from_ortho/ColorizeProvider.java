/*
 * Wraps another point provider so that points streamed to a writer pick up colors from the ortho
 * on the way. Reading setup, counting, skipping, rewinding and closing are all passed straight to
 * the source. Only nextPoint adds work: it hands each point to the shared creator to be recolored.
 * The attribute list and the data check both report a color attribute even when the source has
 * none, so a writer consuming this provider sees color as present.
 */
package com.torvibex.app.ext.feature_detection.colorize_from_ortho;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;

import java.util.ArrayList;

public class ColorizeProvider implements PointCloudProvider {


	private PointCloudProvider source;

	private ColorizedPointCloudCreator creator;

	
	// ___________________________________________________
	// construction
	
	public ColorizeProvider(PointCloudProvider source, ColorizedPointCloudCreator creator) {
		super();
		
		this.source = source;
		this.creator = creator;
	}
	
	
	// ___________________________________________________
	// PointCloudProvider interface
	
	@Override
	public PointCloudReader hasReader() {
		return source.hasReader();
	}
	
	@Override
	public PointAttribute[] getPointAttributes() throws Exception {

		// attributes already present
		ArrayList<PointAttribute> attributes = new ArrayList<PointAttribute>();
		for (PointAttribute attribute: source.getPointAttributes()) {
			attributes.add(attribute);
		}
		
		// Color is appended only when no attribute with that name exists, so a source's own color
		// definition is kept and the list gets no duplicate.
		if (!PointAttribute.listHasAttributeName(attributes, StandardAttributes.COLOR.getName())) {
			attributes.add(StandardAttributes.COLOR);
		}

		return attributes.toArray(new PointAttribute[0]);

	}

	@Override
	public boolean hasPointData(String attrName) throws Exception {
		
		// The name is matched without regard to letter case, and color reports data here whether
		// or not the source stores any.
		if (attrName.equalsIgnoreCase(StandardAttributes.COLOR.getName())) return true;
		
		return source.hasPointData(attrName);
	}


	@Override
	public long getPointCountEstimate() throws Exception {
		return source.getPointCountEstimate();
	}

	@Override
	public CloudPoint nextPoint() throws Exception {
		CloudPoint ret = source.nextPoint();
		
		// Null from the source ends the stream and is passed on without a lookup.
		if (ret == null) return ret;
		
		// Returns the same point object. Points outside the ortho keep the color they were read
		// with.
		return creator.getColorFromOrtho(ret);
	}

	@Override
	public long skipPoints(long nb) throws Exception {
		// Skipped points never reach the creator, so they are not recolored or counted.
		return source.skipPoints(nb);
	}

	@Override
	public void close() {
		source.close();
	}

	@Override
	public void rewind() throws Exception {
		source.rewind();
	}

}
