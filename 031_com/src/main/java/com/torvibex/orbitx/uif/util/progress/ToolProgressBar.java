package com.torvibex.orbitx.uif.util.progress;

import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A progress bar that shows a {@link DefaultProgressMonitor}: the work reports to the monitor
 * (from any thread) and the bar shows the message, the percentage and the time left.
 */
public class ToolProgressBar implements ProgressMonitor.Listener {

	/** Steps of the bar. */
	private static final int RANGE = 1000;

	private final DefaultProgressMonitor monitor = new DefaultProgressMonitor();
	private final JProgressBar progressBar;
	private final JPanel panel;
	/** True while an update of the bar waits on the event thread. */
	private final AtomicBoolean updatePending = new AtomicBoolean(false);

	/** Start of the time estimate (-1 when not started). */
	private volatile long startTime = -1;
	/** Position of the monitor at the start of the time estimate. */
	private volatile double startPosition = 0.0;

	/**
	 * Create an empty progress bar.
	 */
	public ToolProgressBar() {
		progressBar = new JProgressBar(0, RANGE);
		progressBar.setStringPainted(true);
		progressBar.setString("");
		panel = OrbitComponents.createPanel(new BorderLayout());
		panel.add(progressBar, BorderLayout.CENTER);
		monitor.addListener(this);
	}

	/**
	 * @return the component showing the progress
	 */
	public JComponent getComponent() {
		return panel;
	}

	/**
	 * @return the monitor the work reports to
	 */
	public DefaultProgressMonitor getMonitor() {
		return monitor;
	}

	/**
	 * Clear the bar and its monitor for new work.
	 */
	public void resetTask() {
		startTime = -1;
		monitor.resetTask();
	}

	/**
	 * Restart the estimate of the time left (from the next progress).
	 */
	public void resetTimeTask() {
		startTime = -1;
		scheduleUpdate();
	}

	/**
	 * Count the estimate of the time left from now and the current position.
	 */
	public void setStartPosition() {
		startPosition = monitor.getPosition();
		startTime = System.currentTimeMillis();
	}

	/**
	 * Ask the work to be cancelled.
	 */
	public void cancel() {
		monitor.requestCancel();
	}

	@Override
	public void progressChanged(ProgressMonitor changed) {
		// A position below the start means a new task: the time estimate starts again.
		double position = monitor.getPosition();
		if (startTime < 0 || position < startPosition) {
			startPosition = position;
			startTime = System.currentTimeMillis();
		}
		scheduleUpdate();
	}

	/** Update the bar on the event thread, once for many changes. */
	private void scheduleUpdate() {
		if (updatePending.compareAndSet(false, true)) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updatePending.set(false);
					update();
				}
			});
		}
	}

	/** Show the state of the monitor. */
	private void update() {
		String message = monitor.getMessage();
		if (message == null || message.length() == 0) {
			message = monitor.getTaskName();
		}
		StringBuilder text = new StringBuilder((message == null) ? "" : message);

		if (monitor.isIndeterminate() && !monitor.isFinished()) {
			progressBar.setIndeterminate(true);
			progressBar.setString(text.toString());
			return;
		}
		progressBar.setIndeterminate(false);

		double minimum = monitor.getMinimum();
		double maximum = monitor.getMaximum();
		double position = monitor.getPosition();
		double fraction = (maximum > minimum) ? (position - minimum) / (maximum - minimum) : 0.0;
		fraction = Math.max(0.0, Math.min(1.0, fraction));
		progressBar.setValue((int) Math.round(fraction * RANGE));
		if (fraction > 0.0) {
			if (text.length() > 0) {
				text.append(' ');
			}
			text.append((int) Math.floor(fraction * 100.0)).append('%');
		}

		/* Time left, from the speed since the start of the estimate. */
		long elapsed = System.currentTimeMillis() - startTime;
		if (!monitor.isFinished() && startTime >= 0 && position > startPosition && position < maximum
				&& elapsed > 2000) {
			long left = (long) (elapsed * (maximum - position) / (position - startPosition));
			text.append(" (").append(formatTime(left)).append(')');
		}
		progressBar.setString(text.toString());
	}

	/**
	 * @return the time as h:mm:ss or m:ss
	 */
	private static String formatTime(long millis) {
		long seconds = millis / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
