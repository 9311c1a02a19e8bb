package com.torvibex.app.ext.panorama.util.colorize;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;

import java.util.ArrayList;

/**
 * Wraps the provider of the point cloud and colors each point from the photos as it is read, so
 * the OPC writer gets colored points in one pass.
 */
public final class ColorizeProvider implements PointCloudProvider {

	// The points to color
	private final PointCloudProvider source;

	// The colorizer
	private final ColorizePointCloud colorizer;

	/**
	 * Constructor.
	 *
	 * @param source    provider of the points
	 * @param colorizer colorizer giving the color of a point
	 */
	public ColorizeProvider(final PointCloudProvider source, final ColorizePointCloud colorizer) {
		this.source = source;
		this.colorizer = colorizer;
	}

	@Override
	public PointCloudReader hasReader() {
		return source.hasReader();
	}

	@Override
	public PointAttribute[] getPointAttributes() throws Exception {
		/* The source attributes, with the color added when missing. */
		final ArrayList<PointAttribute> attributes = new ArrayList<PointAttribute>();
		for (PointAttribute attribute : source.getPointAttributes()) attributes.add(attribute);
		if (!PointAttribute.listHasAttributeName(attributes, StandardAttributes.COLOR.getName())) {
			attributes.add(StandardAttributes.COLOR);
		}
		return attributes.toArray(new PointAttribute[0]);
	}

	@Override
	public boolean hasPointData(final String name) throws Exception {
		if (name.equalsIgnoreCase(StandardAttributes.COLOR.getName())) return true;
		return source.hasPointData(name);
	}

	@Override
	public long getPointCountEstimate() throws Exception {
		return source.getPointCountEstimate();
	}

	@Override
	public CloudPoint nextPoint() throws Exception {
		final CloudPoint point = source.nextPoint();
		if (point == null) return null;
		return colorizer.calculateColor(point);
	}

	@Override
	public long skipPoints(final long skip) throws Exception {
		return source.skipPoints(skip);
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
