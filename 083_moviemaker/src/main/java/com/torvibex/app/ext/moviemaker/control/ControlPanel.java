/*
 * Builds the movie maker's Swing panel and turns its button clicks into edits of one FlightPath,
 * an on-screen preview or a background export. The route is held twice, in `path` and in
 * `keyframeModel`, in the same order, so that list indices can be used on both. The preview steps
 * a Swing Timer through the frames of the route, and the export runs MovieManager.export in a
 * SwingWorker that publishes progress back to the event thread. Before a preview or an export, the
 * seconds spinner is written into the path, so that frame counts match the settings shown.
 */
package com.torvibex.app.ext.moviemaker.control;

import com.torvibex.app.ext.moviemaker.MovieMakerExtension;
import com.torvibex.app.ext.moviemaker.encoder.MovieFormat;
import com.torvibex.app.ext.moviemaker.manager.MovieManager;
import com.torvibex.app.ext.moviemaker.model.FlightPath;
import com.torvibex.app.ext.moviemaker.model.Keyframe;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * The panel of the movie maker: the viewer to film (the map, or a photo viewer of the mobile
 * mapping), the cameras of the route taken from its view, the timing and size of the movie, a
 * preview flown in the viewer and the export to a video file or an image sequence.
 */
public final class ControlPanel implements ActionListener {

	/** A viewer that can be filmed: the map (id -1) or a photo viewer by its id. */
	private static final class ViewerSource {
		/**
		 * Set to -1 for the map. refreshPanel builds new ViewerSource objects each time, so it
		 * finds the previous choice again by comparing this id.
		 */
		private final int photoViewerId;
		private final String label;

		ViewerSource(int photoViewerId, String label) {
			this.photoViewerId = photoViewerId;
			this.label = label;
		}

		@Override
		public String toString() {
			// The combo box shows this label as the item's text.
			return label;
		}
	}

	private final MovieMakerExtension extension;
	/**
	 * The same keyframes as keyframeModel, in the same order. Remove and clear change both, so an
	 * index in one is valid in the other.
	 */
	private final FlightPath path = new FlightPath();
	/**
	 * This one manager is used both by the running export and by the Stop button. Its stop() sets
	 * a flag that export checks between frames.
	 */
	private final MovieManager manager = new MovieManager();

	private final JPanel panel;
	private final JComboBox<ViewerSource> sourceCombo;
	private final DefaultListModel<Keyframe> keyframeModel = new DefaultListModel<Keyframe>();
	private final JList<Keyframe> keyframeList;
	private final JButton addButton, removeButton, clearButton, gotoButton, exportButton, stopButton;
	private final JToggleButton previewButton;
	private final JSpinner secondsSpinner, fpsSpinner, widthSpinner, heightSpinner;
	private final JComboBox<MovieFormat> formatCombo;
	private final JProgressBar progressBar;
	private final JLabel statusLabel;

	/**
	 * Set only while a preview runs. stopPreview sets it back to null.
	 */
	private Timer previewTimer;
	/**
	 * Index of the next frame the preview timer will show.
	 */
	private int previewFrame;
	/**
	 * Holds the latest export started. It is not cleared when that export ends.
	 */
	private SwingWorker<Integer, Integer> exportWorker;

	/**
	 * @param extension The movie maker, which gives the viewers.
	 */
	public ControlPanel(MovieMakerExtension extension) {
		this.extension = extension;

		/* Step: the viewer filmed. */
		sourceCombo = OrbitComponents.createComboBox();
		sourceCombo.setName("source");

		/* Step: the cameras of the route. */
		keyframeList = OrbitComponents.createList();
		keyframeList.setModel(keyframeModel);
		keyframeList.setName("keyframes");
		JScrollPane keyframeScroll = new JScrollPane(keyframeList);
		keyframeScroll.setPreferredSize(new Dimension(280, 150));
		// These buttons send their clicks to actionPerformed, which tells them apart by object
		// identity.
		addButton = button("ext.flythrough.add", "Add View", "add");
		removeButton = button("ext.flythrough.remove", "Remove", "remove");
		clearButton = button("ext.flythrough.clear", "Clear", "clear");
		gotoButton = button("ext.flythrough.goto", "Go To", "goto");

		/* Step: timing, size and kind of the movie. */
		secondsSpinner = spinner("seconds", new SpinnerNumberModel(2.0, 0.1, 600.0, 0.5));
		fpsSpinner = spinner("fps", new SpinnerNumberModel(25, 1, 60, 1));
		// Width and height step by 16 pixels, for example 1280 x 720 by default, up to 7680 x
		// 4320.
		widthSpinner = spinner("width", new SpinnerNumberModel(1280, 16, 7680, 16));
		heightSpinner = spinner("height", new SpinnerNumberModel(720, 16, 4320, 16));
		formatCombo = OrbitComponents.createComboBox(MovieFormat.values());
		formatCombo.setName("format");

		/* Step: preview and export. */
		previewButton = OrbitComponents.createToggleButton(Settings.getLanguage("ext.flythrough.preview", "Preview"));
		previewButton.setName("preview");
		// The toggle is made directly rather than through button(), but it registers the same
		// listener.
		previewButton.addActionListener(this);
		exportButton = button("ext.flythrough.export", "Export...", "export");
		stopButton = button("ext.flythrough.stop", "Stop", "stop");
		// Stop stays disabled until setExporting(true) runs.
		stopButton.setEnabled(false);
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		statusLabel = OrbitComponents.createLabel(" ");
		statusLabel.setName("status");

		JPanel listButtons = OrbitComponents.createPanel(new HorizontalLayout());
		listButtons.add(addButton, HorizontalLayout.place(0));
		listButtons.add(removeButton, HorizontalLayout.place(4));
		listButtons.add(clearButton, HorizontalLayout.place(4));
		listButtons.add(gotoButton, HorizontalLayout.place(4));

		JPanel timing = OrbitComponents.createPanel(new HorizontalLayout());
		timing.add(OrbitComponents.createLabel(Settings.getLanguage("ext.flythrough.seconds", "Seconds between views")), HorizontalLayout.place(0));
		timing.add(secondsSpinner, HorizontalLayout.place(4));
		timing.add(OrbitComponents.createLabel(Settings.getLanguage("ext.flythrough.fps", "Frames/s")), HorizontalLayout.place(8));
		timing.add(fpsSpinner, HorizontalLayout.place(4));

		JPanel size = OrbitComponents.createPanel(new HorizontalLayout());
		size.add(OrbitComponents.createLabel(Settings.getLanguage("ext.flythrough.size", "Size")), HorizontalLayout.place(0));
		size.add(widthSpinner, HorizontalLayout.place(4));
		size.add(OrbitComponents.createLabel("x"), HorizontalLayout.place(4));
		size.add(heightSpinner, HorizontalLayout.place(4));

		JPanel actions = OrbitComponents.createPanel(new HorizontalLayout());
		actions.add(previewButton, HorizontalLayout.place(0));
		actions.add(exportButton, HorizontalLayout.place(4));
		actions.add(stopButton, HorizontalLayout.place(4));

		JPanel content = OrbitComponents.createPanel(new VerticalLayout());
		content.add(OrbitComponents.createLabel(Settings.getLanguage("ext.flythrough.viewer", "Viewer")), VerticalLayout.place(4));
		content.add(sourceCombo, VerticalLayout.place(2, true));
		content.add(OrbitComponents.createLabel(Settings.getLanguage("ext.flythrough.views", "Views of the flight")), VerticalLayout.place(8));
		content.add(keyframeScroll, VerticalLayout.place(2, true));
		content.add(listButtons, VerticalLayout.place(4));
		content.add(timing, VerticalLayout.place(8));
		content.add(size, VerticalLayout.place(4));
		content.add(formatCombo, VerticalLayout.place(4, true));
		content.add(actions, VerticalLayout.place(8));
		content.add(progressBar, VerticalLayout.place(4, true));
		content.add(statusLabel, VerticalLayout.place(4, true));

		panel = OrbitComponents.createPanel(new BorderLayout());
		panel.add(content, BorderLayout.NORTH);
		// Fills the viewer list once at build time, with the map always as the first entry.
		refreshPanel();
	}

	private JButton button(String key, String text, String name) {
		JButton button = OrbitComponents.createButton(Settings.getLanguage(key, text));
		button.setName(name);
		button.addActionListener(this);
		return button;
	}

	private static JSpinner spinner(String name, SpinnerNumberModel model) {
		JSpinner spinner = new JSpinner(model);
		spinner.setName(name);
		return spinner;
	}

	/** @return The component of the panel. */
	public JComponent getComponent() {
		return panel;
	}

	/** @return The route of the movie. */
	public FlightPath getFlightPath() {
		return path;
	}

	/**
	 * List the viewers that can be filmed again: the map and the photo viewers open in the
	 * mobile mapping; the viewer chosen stays chosen while it is open.
	 */
	public void refreshPanel() {
		// The choice is read before the items are removed, so it can be selected again below.
		ViewerSource selected = (ViewerSource) sourceCombo.getSelectedItem();
		sourceCombo.removeAllItems();
		sourceCombo.addItem(new ViewerSource(-1, Settings.getLanguage("ext.flythrough.map", "Map")));
		IPanoramaViewer panoramaViewer = extension.getPanoramaViewer();
		if (panoramaViewer != null) {
			for (int i = 0; i < panoramaViewer.getPhotoViewerCount(); i++) {
				IPhotoViewer photoViewer = panoramaViewer.getPhotoViewer(i);
				// Null slots among the photo viewers are skipped, so the combo lists only viewers
				// that exist.
				if (photoViewer == null) continue;
				sourceCombo.addItem(new ViewerSource(photoViewer.getViewerId(),
						Settings.getLanguage("ext.flythrough.photoviewer", "Photo viewer") + " " + photoViewer.getViewerId()));
			}
		}
		// When no item matches the old id, the selection stays on the first item added, the map.
		// The same happens when nothing was chosen before.
		for (int i = 0; (selected != null) && (i < sourceCombo.getItemCount()); i++) {
			if (sourceCombo.getItemAt(i).photoViewerId == selected.photoViewerId) sourceCombo.setSelectedIndex(i);
		}
	}

	/** @return The viewer chosen to be filmed, null when it is not open. */
	public Viewer getSelectedViewer() {
		ViewerSource source = (ViewerSource) sourceCombo.getSelectedItem();
		// With no choice, or with the map's id of -1, the map's spatial viewer is returned.
		if ((source == null) || (source.photoViewerId < 0)) return extension.getSpatialViewer();
		IPanoramaViewer panoramaViewer = extension.getPanoramaViewer();
		// The photo viewer is looked up by id, not by position, so a viewer closed since the last
		// refresh gives null.
		IPhotoViewer photoViewer = (panoramaViewer != null) ? panoramaViewer.findPhotoViewer(source.photoViewerId) : null;
		return (photoViewer != null) ? photoViewer.getSpatialViewer() : null;
	}

	/**
	 * Add the current view of the chosen viewer as the next camera of the route.
	 * @return The camera added, null when no viewer is open or its view has no position.
	 */
	public Keyframe addCurrentView() {
		Viewer viewer = getSelectedViewer();
		if ((viewer == null) || !viewer.hasViewPosition()) {
			status(Settings.getLanguage("ext.flythrough.noview", "No view to add: open the viewer first"));
			return null;
		}
		try {
			// The camera is captured in the path's coordinate system. It is added to the path
			// first and then to the list model, which keeps the two in the same order.
			Keyframe keyframe = Keyframe.fromViewer(viewer, path.getCRS());
			path.add(keyframe);
			keyframeModel.addElement(keyframe);
			status(path.size() + " " + Settings.getLanguage("ext.flythrough.viewcount", "views"));
			return keyframe;
		} catch (RuntimeException e) {
			Message.printError("ControlPanel", e, "Error while adding the view");
			status(e.getMessage());
			return null;
		}
	}

	/**
	 * Make the movie of the route with the settings of the panel, in the background.
	 * @param target The video file, or the folder of the images.
	 * @return The export running (its result is the number of frames written), null when no
	 *         viewer is open.
	 */
	public SwingWorker<Integer, Integer> exportMovie(final File target) {
		final Viewer viewer = getSelectedViewer();
		if (viewer == null) {
			status(Settings.getLanguage("ext.flythrough.noviewer", "No viewer to film"));
			return null;
		}
		final MovieFormat format = (MovieFormat) formatCombo.getSelectedItem();
		final int width = ((Number) widthSpinner.getValue()).intValue();
		final int height = ((Number) heightSpinner.getValue()).intValue();
		final int fps = ((Number) fpsSpinner.getValue()).intValue();
		// The seconds go into the path before getFrameCount, so the progress maximum uses the same
		// timing as the export.
		path.setSecondsPerStretch(((Number) secondsSpinner.getValue()).doubleValue());
		// Math.max keeps the maximum at least 1 even when the route yields 0 frames. In that case
		// MovieManager.export throws an IOException, which done() reports.
		progressBar.setMaximum(Math.max(1, path.getFrameCount(fps)));
		progressBar.setValue(0);
		// Disables export, preview and add, and enables stop, until done() re-enables them on the
		// event thread.
		setExporting(true);
		exportWorker = new SwingWorker<Integer, Integer>() {
			@Override
			protected Integer doInBackground() throws Exception {
				// Runs off the event thread. Each finished frame publishes its count of frames
				// done, and the total is not passed on.
				return manager.export(viewer, path, format, target, width, height, fps, (done, total) -> publish(done));
			}

			@Override
			protected void process(List<Integer> done) {
				// publish may batch several counts into one call. The counts only grow, so the
				// last one is the current progress.
				progressBar.setValue(done.get(done.size() - 1));
			}

			@Override
			protected void done() {
				// Runs on the event thread after success, failure or cancel, so the buttons are
				// always restored.
				setExporting(false);
				try {
					status(get() + " " + Settings.getLanguage("ext.flythrough.written", "frames written to") + " " + target.getName());
				} catch (Exception e) {
					Message.printError("ControlPanel", e, "Error while exporting the movie");
					status((e.getCause() != null) ? e.getCause().getMessage() : e.getMessage());
				}
			}
		};
		exportWorker.execute();
		return exportWorker;
	}

	private void setExporting(boolean exporting) {
		exportButton.setEnabled(!exporting);
		previewButton.setEnabled(!exporting);
		addButton.setEnabled(!exporting);
		stopButton.setEnabled(exporting);
	}

	private void status(String text) {
		statusLabel.setText(text);
	}

	/* Step: the preview flies the route in the viewer at the frame rate, once. */
	private void startPreview() {
		final Viewer viewer = getSelectedViewer();
		// The spinner keeps fps between 1 and 60, so the timer delay 1000 / fps never divides by
		// zero. For example, 25 fps gives 40 ms and 60 fps gives 16 ms.
		final int fps = ((Number) fpsSpinner.getValue()).intValue();
		path.setSecondsPerStretch(((Number) secondsSpinner.getValue()).doubleValue());
		// A missing viewer and a route too short for any frame both show the "two views" message
		// and switch the toggle back off.
		if ((viewer == null) || (path.getFrameCount(fps) == 0)) {
			status(Settings.getLanguage("ext.flythrough.twoviews", "Add two views or more to the flight"));
			previewButton.setSelected(false);
			return;
		}
		previewFrame = 0;
		// Each tick reads the frame count again and stops once previewFrame reaches it. Frames 0
		// to count-1 are each shown once.
		previewTimer = new Timer(1000 / fps, e -> {
			if (previewFrame >= path.getFrameCount(fps)) {
				stopPreview();
				return;
			}
			// previewFrame is used and then advanced, so the next tick shows the following frame.
			MovieManager.showFrame(viewer, path, previewFrame++, fps);
		});
		previewTimer.start();
	}

	private void stopPreview() {
		// Works with or without a running timer. It is called both when the last frame is shown
		// and when the user switches the toggle off.
		if (previewTimer != null) previewTimer.stop();
		previewTimer = null;
		previewButton.setSelected(false);
	}

	/* Step: the file or folder the movie goes to, asked of the user. */
	private File askTarget() {
		MovieFormat format = (MovieFormat) formatCombo.getSelectedItem();
		JFileChooser chooser = new JFileChooser();
		// The PNG sequence is written into a folder, so the chooser offers only directories.
		if (format == MovieFormat.PNG_SEQUENCE) chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (chooser.showSaveDialog(panel) != JFileChooser.APPROVE_OPTION) return null;
		File file = chooser.getSelectedFile();
		// ".avi" is added when missing, ignoring case. For example, "clip" becomes "clip.avi",
		// while "clip.AVI" is kept as it is.
		if ((format == MovieFormat.AVI_MJPEG) && !file.getName().toLowerCase().endsWith(".avi"))
			file = new File(file.getParentFile(), file.getName() + ".avi");
		return file;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if (source == addButton) {
			addCurrentView();
		} else if (source == removeButton) {
			int index = keyframeList.getSelectedIndex();
			// getSelectedIndex is -1 when no row is chosen, and then nothing is removed.
			if (index >= 0) {
				// The same index is removed from both the path and the model, to keep them in
				// step.
				path.remove(index);
				keyframeModel.remove(index);
			}
		} else if (source == clearButton) {
			path.clear();
			keyframeModel.clear();
		} else if (source == gotoButton) {
			Keyframe keyframe = keyframeList.getSelectedValue();
			Viewer viewer = getSelectedViewer();
			// The view-component flag is the same one MovieManager.showFrame passes for the
			// preview.
			if ((keyframe != null) && (viewer != null)) keyframe.applyTo(viewer, viewer.getViewComponent() != null);
		} else if (source == previewButton) {
			if (previewButton.isSelected()) startPreview();
			else stopPreview();
		} else if (source == exportButton) {
			// Checked before the file dialog, so the user is not asked for a target when the route
			// is too short.
			if (path.size() < 2) {
				status(Settings.getLanguage("ext.flythrough.twoviews", "Add two views or more to the flight"));
				return;
			}
			File target = askTarget();
			if (target != null) exportMovie(target);
		} else if (source == stopButton) {
			// This only sets the manager's flag. The export finishes its current frame, and done()
			// then reports how many frames were written.
			manager.stop();
		}
	}
}
