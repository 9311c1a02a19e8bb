package com.torvibex.app.ext.moviemaker.manager;

import com.torvibex.app.ext.moviemaker.encoder.MovieEncoder;
import com.torvibex.app.ext.moviemaker.encoder.MovieFormat;
import com.torvibex.app.ext.moviemaker.model.FlightPath;
import com.torvibex.app.ext.moviemaker.model.Keyframe;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.display.BasicViewComponent;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Makes the movie of a flight: the viewer is moved to the camera of each frame, the view is
 * rendered off screen at the size of the movie and handed to the encoder. The viewer is moved
 * back to where it was when done. An export can be stopped between two frames.
 */
public final class MovieManager {

	/**
	 * Told of the frames done while a movie is made.
	 */
	public interface ProgressListener {
		/**
		 * @param done The frames written.
		 * @param total The frames of the movie.
		 */
		public void frameDone(int done, int total);
	}

	private volatile boolean stopped;

	/** Stop the export running, after the frame being made. */
	public void stop() {
		stopped = true;
	}

	/**
	 * Make the movie of a flight.
	 * @param viewer The viewer whose view is filmed.
	 * @param path The route of cameras.
	 * @param format The kind of file.
	 * @param target The video file, or the folder of the images.
	 * @param width The frame width in pixels.
	 * @param height The frame height in pixels.
	 * @param framesPerSecond The frame rate.
	 * @param listener Told of the frames done, may be null.
	 * @return The number of frames written (fewer than the flight's when stopped).
	 * @throws IOException When the route has fewer than two cameras, or a frame cannot be made or written.
	 */
	public int export(Viewer viewer, FlightPath path, MovieFormat format, File target, int width, int height,
			int framesPerSecond, ProgressListener listener) throws IOException {
		int total = path.getFrameCount(framesPerSecond);
		if (total == 0) throw new IOException("MovieManager : A flight needs two cameras or more, the route has " + path.size());
		stopped = false;
		/* Step: keep the view shown, to go back to it. */
		Keyframe shown = Keyframe.fromViewer(viewer, null);
		int written = 0;
		try (MovieEncoder encoder = format.open(target, width, height, framesPerSecond)) {
			for (int frame = 0; (frame < total) && !stopped; frame++) {
				path.getFrame(frame, framesPerSecond).applyTo(viewer, false);
				encoder.addFrame(renderFrame(viewer, width, height));
				written = encoder.getFrameCount();
				if (listener != null) listener.frameDone(written, total);
			}
		} finally {
			shown.applyTo(viewer, false);
		}
		Message.print("MovieManager", written + " of " + total + " frames written to '" + target + "'");
		return written;
	}

	/**
	 * Render the current view of a viewer off screen, with the objects drawn over it.
	 * @param viewer The viewer.
	 * @param width The image width in pixels.
	 * @param height The image height in pixels.
	 * @return The image of the view.
	 * @throws IOException When the view cannot be rendered.
	 */
	public static BufferedImage renderFrame(Viewer viewer, int width, int height) throws IOException {
		ViewProjection projection = viewer.getRenderViewProjection(width, height);
		ViewDefinition view = ViewDefinition.createFromProjection(projection);
		view.setBackground(viewer.getViewBackground());
		view.setFillBackground(true);
		if (viewer.getGroundHeight() != null) view.setDefaultZ(viewer.getGroundHeight().doubleValue());
		if (viewer.getViewClip() != null) view.setViewClip(viewer.getViewClip());
		DisplayBufferMono buffer;
		try {
			buffer = BasicViewComponent.renderMono(viewer, view, true);
		} catch (Exception e) {
			throw new IOException("MovieManager : Cannot render the view of viewer '" + viewer.getName() + "'", e);
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		try {
			g.drawImage(buffer.getViewBuffer().getColorBuffer().getImageARGB(), 0, 0, null);
		} finally {
			g.dispose();
		}
		return image;
	}

	/**
	 * Fly a viewer to the camera of one frame, rendering it on screen (the preview).
	 * @param viewer The viewer.
	 * @param path The route.
	 * @param frame The frame index.
	 * @param framesPerSecond The frame rate.
	 */
	public static void showFrame(Viewer viewer, FlightPath path, int frame, int framesPerSecond) {
		path.getFrame(frame, framesPerSecond).applyTo(viewer, viewer.getViewComponent() != null);
	}
}
