package com.torvibex.app.ext.panorama.util.slope;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Adds to each segment the segment crossing it: perpendicular, through its middle, as long as it
 * (or the cross length of the options), so the slope is calculated in both directions.
 */
public final class CreateCrossSegments extends SegmentFiles {

	/** Option name of the length of the crossing segments (meters, 0 or none for the segment length). */
	public static final String CROSS_LENGTH = "crossLength";

	private CreateCrossSegments() {
	}

	/**
	 * Make the segments and their crossing segments of a file.
	 *
	 * @param sourceFile file of segments
	 * @param targetFile file written: each segment followed by its crossing segment
	 * @param options    options (may be empty)
	 * @param progress   progress monitor, or null
	 * @return number of segments written
	 */
	public static int run(final String sourceFile, final String targetFile, final Properties options,
			final ProgressMonitor progress) throws Exception {
		Message.print("CreateCrossSegments", "Create cross segments of '" + sourceFile + "' options " + options);
		return new CreateCrossSegments().process(sourceFile, targetFile, options != null ? options : new Properties(),
				progress, "Create cross segments");
	}

	@Override
	protected List<Coord3dDouble[]> makeSegments(final Coord3dDouble[] coordinates, final Properties options) {
		final ArrayList<Coord3dDouble[]> segments = new ArrayList<Coord3dDouble[]>();
		if (coordinates.length < 2) return segments;
		final Coord3dDouble a = coordinates[0], b = coordinates[1];
		final double length = Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
		segments.add(new Coord3dDouble[] {a, b});
		if (length <= 0) return segments;
		final double crossLength = Numbers.getDouble(options.getProperty(CROSS_LENGTH), 0.0);
		final double half = 0.5 * (crossLength > 0 ? crossLength : length);
		/* Perpendicular to the segment, in the horizontal plane. */
		final double nx = -(b.getY() - a.getY()) / length, ny = (b.getX() - a.getX()) / length;
		final Coord3dDouble m = middle(a, b);
		segments.add(new Coord3dDouble[] {new Coord3dDouble(m.getX() - half * nx, m.getY() - half * ny, m.getZ()),
				new Coord3dDouble(m.getX() + half * nx, m.getY() + half * ny, m.getZ())});
		return segments;
	}
}
