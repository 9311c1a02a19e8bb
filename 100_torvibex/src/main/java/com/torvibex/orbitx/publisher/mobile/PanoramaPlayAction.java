package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.timer.Timer;

/**
 * Panorama play functions
 */
public final class PanoramaPlayAction implements Timer.Listener {
	private MobileResourceView resourceView;
	private MapViewer mapViewer;
	private Timer timer;
	private int imageState;
	private boolean backward;

	/**
	 * Create a new play action
	 * 
	 * @param resourceView view
	 * @param mapViewer viewer
	 */
	public PanoramaPlayAction(MobileResourceView resourceView, MapViewer mapViewer) {
		this.resourceView = resourceView;
		this.mapViewer = mapViewer;
		resetStartValues();
	}

	/**
	 * Start the play timer for the panorama play
	 * 
	 * @param playSpeed play speed, from slow to fast, 0 = very slow, 5 very fast
	 */
	public final void startTimer(int playSpeed) {
		// Set the interval in milli seconds
		int defaultMS = 1000;
		if (playSpeed == 1) {
			defaultMS = 500;
		} else if (playSpeed == 2) {
			defaultMS = 300;
		} else if (playSpeed == 3) {
			defaultMS = 100;
		} else if (playSpeed == 4) {
			defaultMS = 50;
		} else if (playSpeed == 5) {
			defaultMS = 30;
		}

		// Setup timer
		long interval = Numbers.intToLong(defaultMS);

		// Create timer when not already set
		if (timer == null) {
			timer = new Timer(interval, "PanoramaPlayer");
			timer.addListener(this);
			timer.start();
		} else {
			// If currently there is a different interval value used, change it now
			if (Numbers.compareLong(timer.getInterval(), interval) != 0) {
				stopTimer();
				timer = new Timer(interval, "PanoramaPlayer");
				timer.addListener(this);
				timer.start();
			}
		}
	}

	/**
	 * Stop the timer
	 */
	public final void stopTimer() {
		if (timer != null) {
			timer.close();
			timer = null;
		}
	}

	/**
	 * Check if the timer is busy
	 * 
	 * @return true if the timer is busy playing
	 */
	public final boolean busy() {
		// True from startTimer until stopTimer or close, regardless of the viewer's playing flag.
		if (timer != null) {
			return true;
		}
		return false;
	}

	/**
	 * Close timer
	 */
	public final void close() {
		stopTimer();

		resetStartValues();
	}

	/**
	 * Reset the start marker values
	 */
	public final void resetStartValues() {
		// State 1 makes getInterval return 5; state 0 makes it return 1.
		imageState = 1;
		backward = false;
	}

	/**
	 * Set start values of action
	 * 
	 */
	public final void setStartValues(boolean backward) {
		imageState = 0;
		// The stored flag follows the argument: passing true makes playback move
		// backward.
		this.backward = backward;
	}

	/**
	 * Set next image interval
	 */
	public final void setNextImageInterval() {
		imageState = getNextImageInterval();
	}

	/**
	 * Get next image interval
	 * 
	 * @return interval
	 */
	public final int getNextImageInterval() {
		// Toggles between 0 and 1. Any state other than 0 yields 0.
		if (imageState == 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * Get next image interval
	 * 
	 * @return interval
	 */
	public final int getInterval() {
		// The result is passed to moveWhenPlaying as its interval.
		if (imageState == 0) {
			return 1;
		}
		return 5;
	}

	/**
	 * Set backward flag on
	 */
	public final void setBackward() {
		this.backward = true;
	}

	/**
	 * Return the state of the backward flag
	 * 
	 * @return boolean
	 */
	public final boolean isBackward() {
		return this.backward;
	}

	/**
	 * Set backward flag off. Now it goes forward again
	 */
	public final void setForward() {
		this.backward = false;
	}

	/**
	 * Check if the custom flag is in forward mode
	 * 
	 * @return boolean
	 */
	public final boolean isForward() {
		if (!this.backward) {
			return true;
		}
		return false;
	}

	/**
	 * Choose the navigation action
	 * 
	 * @param action action type
	 * @param backward the backward in case of move action
	 * @param photoSpatialViewer the viewer
	 * @param interval interval
	 * @return true if changes were made
	 * @throws Exception
	 */
	private static boolean runNavigationAction(int action, boolean backward, PhotoSpatialViewer photoSpatialViewer, int interval)
			throws Exception {
		// Action codes: 1 moves, 2 starts playing, 3 stops with the exit flag set, 4 clears both
		// flags. Any other code changes nothing and returns false.
		if (action == 2) {
			photoSpatialViewer.setNavigationPlaying(true);
			photoSpatialViewer.setNavigationExit(false);
			return true;
		} else if (action == 3) {
			photoSpatialViewer.setNavigationPlaying(false);
			photoSpatialViewer.setNavigationExit(true);
			return true;
		} else if (action == 4) {
			photoSpatialViewer.setNavigationPlaying(false);
			photoSpatialViewer.setNavigationExit(false);
			return true;
		} else if (action == 1) {
			return photoSpatialViewer.moveWhenPlaying(backward, interval);
		}
		return false;
	}

	/**
	 * Start play
	 * 
	 * @param photoSpatialViewer
	 * @param interval interval
	 */
	public static void doPlay(PhotoSpatialViewer photoSpatialViewer, int interval) {
		try {
			runNavigationAction(2, false, photoSpatialViewer, interval);
		} catch (Exception err) {
			// Errors are logged, not rethrown. In doMove a failure returns false, which makes
			// timerEvent stop playback.
			Message.printError("PanoramaPlayAction", err, "Error during action");
		}
	}

	/**
	 * Start stop play
	 * 
	 * @param photoSpatialViewer
	 * @param interval interval
	 */
	public static void doStop(PhotoSpatialViewer photoSpatialViewer, int interval) {
		try {
			runNavigationAction(3, false, photoSpatialViewer, interval);
		} catch (Exception err) {
			Message.printError("PanoramaPlayAction", err, "Error during action");
		}
	}

	/**
	 * Stop play and go back to starting point
	 * 
	 * @param photoSpatialViewer
	 * @param interval interval
	 */
	public static void doExit(PhotoSpatialViewer photoSpatialViewer, int interval) {
		try {
			runNavigationAction(4, false, photoSpatialViewer, interval);
		} catch (Exception err) {
			Message.printError("PanoramaPlayAction", err, "Error during action");
		}
	}

	/**
	 * Move
	 * 
	 * @param backward backward
	 * @param photoSpatialViewer
	 * @param interval interval
	 * @return true if moved
	 */
	public static boolean doMove(boolean backward, PhotoSpatialViewer photoSpatialViewer, int interval) {
		try {
			return runNavigationAction(1, backward, photoSpatialViewer, interval);
		} catch (Exception err) {
			Message.printError("PanoramaPlayAction", err, "Error during action");
		}
		return false;
	}

	/**
	 * Timer event, moves on while playing and stops when no move is possible
	 */
	@Override
	public final void timerEvent(Timer timer) {
		// Events from a replaced timer are ignored, so only the current interval drives moves.
		if (timer == this.timer) {
			PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(this.resourceView, this.mapViewer);
			if (photoSpatialViewer.isNavigationPlaying()) {
				if (!PanoramaPlayAction.doMove(backward, photoSpatialViewer, getInterval())) {
					// When no move is possible, the playing flag is cleared, exit is set and
					// listeners are told. The timer itself keeps running until stopTimer or close.
					photoSpatialViewer.setNavigationPlaying(false);
					photoSpatialViewer.setNavigationExit(true);
					this.resourceView.notifyPlayActionListeners();
				}
			}
		}
	}

}
