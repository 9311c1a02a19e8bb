package com.torvibex.app.ext.moviemaker.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The route of a movie: the cameras placed by the user, flown one after the other, each stretch
 * from one camera to the next taking the same time.
 */
public final class FlightPath {

	private final ArrayList<Keyframe> keyframes = new ArrayList<Keyframe>();
	private double secondsPerStretch = 2.0;

	/**
	 * Add a camera at the end of the route. Every camera takes the coordinate system of the first.
	 * @param keyframe The camera.
	 */
	public void add(Keyframe keyframe) {
		if ((!keyframes.isEmpty()) && (keyframe.getCRS() != null) && (getCRS() != null) && !keyframe.getCRS().equals(getCRS()))
			throw new IllegalArgumentException("FlightPath : Camera in '" + keyframe.getCRS() + "', the route is in '" + getCRS() + "'");
		keyframes.add(keyframe);
	}

	/**
	 * Remove a camera of the route.
	 * @param index The index of the camera.
	 */
	public void remove(int index) {
		keyframes.remove(index);
	}

	/** Remove all cameras. */
	public void clear() {
		keyframes.clear();
	}

	/** @return The number of cameras. */
	public int size() {
		return keyframes.size();
	}

	/** @return The cameras, in the order flown. */
	public List<Keyframe> getKeyframes() {
		return Collections.unmodifiableList(keyframes);
	}

	/** @return The coordinate system of the route, null while it has no camera. */
	public String getCRS() {
		return keyframes.isEmpty() ? null : keyframes.get(0).getCRS();
	}

	/** @return The time of the flight from one camera to the next, in seconds. */
	public double getSecondsPerStretch() {
		return secondsPerStretch;
	}

	/**
	 * @param seconds The time of the flight from one camera to the next, in seconds (more than 0).
	 */
	public void setSecondsPerStretch(double seconds) {
		if (!(seconds > 0.0)) throw new IllegalArgumentException("FlightPath : Invalid time per stretch " + seconds);
		this.secondsPerStretch = seconds;
	}

	/**
	 * @param framesPerSecond The frame rate of the movie.
	 * @return The frames of one stretch, at least 1.
	 */
	public int getFramesPerStretch(int framesPerSecond) {
		return Math.max(1, (int) Math.round(secondsPerStretch * framesPerSecond));
	}

	/**
	 * @param framesPerSecond The frame rate of the movie.
	 * @return The frames of the whole flight, the last camera included; 0 when the route has
	 *         fewer than two cameras.
	 */
	public int getFrameCount(int framesPerSecond) {
		if (keyframes.size() < 2) return 0;
		return (keyframes.size() - 1) * getFramesPerStretch(framesPerSecond) + 1;
	}

	/**
	 * The camera of a frame of the flight.
	 * @param frame The frame index, from 0 to getFrameCount - 1.
	 * @param framesPerSecond The frame rate of the movie.
	 * @return The camera of that frame.
	 */
	public Keyframe getFrame(int frame, int framesPerSecond) {
		int count = getFrameCount(framesPerSecond);
		if ((frame < 0) || (frame >= count))
			throw new IndexOutOfBoundsException("FlightPath : Frame " + frame + " of " + count);
		/* The last frame is the last camera. */
		if (frame == count - 1) return keyframes.get(keyframes.size() - 1);
		int perStretch = getFramesPerStretch(framesPerSecond);
		int stretch = frame / perStretch;
		double t = (double) (frame % perStretch) / perStretch;
		return Keyframe.interpolate(keyframes.get(stretch), keyframes.get(stretch + 1), t);
	}
}
