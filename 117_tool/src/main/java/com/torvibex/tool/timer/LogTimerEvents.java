package com.torvibex.tool.timer;

import com.torvibex.tool.message.Message;

/**
 * Output timer events to the message system.
 */
public class LogTimerEvents implements Timer.Listener {
	/** Description. */
	private String description;
	
	/**
	 * Constructor.
	 */
	public LogTimerEvents(String description) {
		super();
		this.description = description;
	}
	
	/**
	 * Callback when a timer event is received.
	 * 
	 * @param timer The timer.
	 */
	@Override
	public void timerEvent(Timer timer) {
		// Includes the description so events from different timers can be told apart in the
		// output.
		Message.print("WellKnownTextFile", "Got timer event (" + description + ")");
	}
}
