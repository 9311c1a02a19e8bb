package com.torvibex.app.ext.panorama.util.slope;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Turns rectangles into the segments along which slopes are calculated: the middle line of each
 * rectangle, parallel to its longest side, cut into pieces of about the slice length. The
 * segments point east (north for a side along the north), so their slopes have one sign.
 */
public final class CreateParallelSegments extends SegmentFiles {

	/** Option name of the slice length (meters). */
	public static final String SLICE_LENGTH = "sliceLength";

	private CreateParallelSegments() {
	}

	/**
	 * Get the options.
	 *
	 * @param sliceLength length of a segment (meters)
	 * @return options
	 */
	public static Properties getOptions(final String sliceLength) {
		final Properties options = new Properties();
		options.setProperty(SLICE_LENGTH, sliceLength);
		return options;
	}

	/**
	 * Make the segments of the rectangles of a file.
	 *
	 * @param sourceFile file of rectangles
	 * @param targetFile file of segments written
	 * @param options    options ({@link #getOptions(String)})
	 * @param progress   progress monitor, or null
	 * @return number of segments
	 */
	public static int run(final String sourceFile, final String targetFile, final Properties options,
			final ProgressMonitor progress) throws Exception {
		Message.print("CreateParallelSegments", "Create parallel segments of '" + sourceFile + "' options " + options);
		return new CreateParallelSegments().process(sourceFile, targetFile, options != null ? options : new Properties(),
				progress, "Create parallel segments");
	}

	@Override
	protected List<Coord3dDouble[]> makeSegments(final Coord3dDouble[] corners, final Properties options) {
		final ArrayList<Coord3dDouble[]> segments = new ArrayList<Coord3dDouble[]>();
		if (corners.length < 3) return segments;
		/* The longest side gives the direction. */
		int longest = 0;
		double longestLength = -1;
		for (int i = 0; i < corners.length; i++) {
			final Coord3dDouble a = corners[i], b = corners[(i + 1) % corners.length];
			final double length = Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
			if (length > longestLength) {
				longestLength = length;
				longest = i;
			}
		}
		if (longestLength <= 0) return segments;
		final Coord3dDouble a = corners[longest], b = corners[(longest + 1) % corners.length];
		/* Segments point east (or north), whatever the order of the corners. */
		final double sign = (b.getX() - a.getX()) < 0 || ((b.getX() - a.getX()) == 0 && (b.getY() - a.getY()) < 0) ? -1.0 : 1.0;
		final double dx = sign * (b.getX() - a.getX()) / longestLength, dy = sign * (b.getY() - a.getY()) / longestLength;
		/* The extent along the direction, through the centre. */
		double cx = 0, cy = 0, cz = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (Coord3dDouble c : corners) {
			cx += c.getX() / corners.length;
			cy += c.getY() / corners.length;
			cz += c.getZ() / corners.length;
		}
		for (Coord3dDouble c : corners) {
			final double t = (c.getX() - cx) * dx + (c.getY() - cy) * dy;
			min = Math.min(min, t);
			max = Math.max(max, t);
		}
		final double sliceLength = Numbers.getDouble(options.getProperty(SLICE_LENGTH), 1.0);
		final int pieces = sliceLength > 0 ? Math.max(1, (int) Math.round((max - min) / sliceLength)) : 1;
		final double step = (max - min) / pieces;
		for (int p = 0; p < pieces; p++) {
			final double t0 = min + p * step, t1 = t0 + step;
			segments.add(new Coord3dDouble[] {new Coord3dDouble(cx + t0 * dx, cy + t0 * dy, cz),
					new Coord3dDouble(cx + t1 * dx, cy + t1 * dy, cz)});
		}
		return segments;
	}
}
