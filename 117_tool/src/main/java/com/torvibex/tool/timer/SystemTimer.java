package com.torvibex.tool.timer;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

/**
 * General system timers.
 */
public final class SystemTimer {
	/** Default lock object. */
	private static Object lock;
	/** Timer fire every minute. */
	private static Timer oneMinuteTimer;
	/** Timer fire every five minute. */
	private static Timer fiveMinuteTimer;
	/** Timer fire every fifteen minute. */
	private static Timer fifteenMinuteTimer;
	/** Timer fire every sixty minute. */
	private static Timer sixtyMinuteTimer;
	/** Timer fire every second. */
	private static Timer oneSecondTimer;
	
	/**
	 * Static initialization.
	 */
	static {
		lock = new Object();
		oneMinuteTimer = null;
		fiveMinuteTimer = null;
		fifteenMinuteTimer = null;
		sixtyMinuteTimer = null;
		oneSecondTimer = null;
	}
	
	/**
	 * Constructor.
	 */
	private SystemTimer() {
	}
	
	/**
	 * Get a default system timer.
	 * 
	 * @return Timer timer.
	 */
	public static Timer getTimer() {
		// The default is the 5 minute timer itself, so listeners added through this getter also
		// sit on the getTimer5() instance.
		return getTimer5();
	}

	/**
	 * Get the 1 second timer.
	 * 
	 * @return Timer timer.
	 */
	public static Timer getTimer1S() {
		// One shared lock guards all five timers, so each is created and started at most once even
		// with several calling threads. A caller may wait while another timer is being created.
		synchronized (lock) {
			if (oneSecondTimer == null) {
				oneSecondTimer = new Timer(Numbers.intToLong(1000), "SystemTimer1Sec");
				oneSecondTimer.start();
		
				// The logging setting is read only when the timer is first created, so changing it
				// later neither adds nor removes the listener. Any value other than "true", in any
				// letter case, leaves logging off.
				if (Settings.get("system.log.timer.events.1s", "false").equalsIgnoreCase("true")) {
					oneSecondTimer.addListener(new LogTimerEvents("1 second"));
				}
			}
		}
		// Read outside the lock. This class never resets the field to null once it is set, so
		// every caller gets the same started timer.
		return oneSecondTimer;
	}

	/**
	 * Get the 1 minute timer.
	 * 
	 * @return Timer timer.
	 */
	public static Timer getTimer1() {
		synchronized (lock) {
			if (oneMinuteTimer == null) {
				oneMinuteTimer = new Timer(Numbers.intToLong(60 * 1000), "SystemTimer1");
				oneMinuteTimer.start();
		
				if (Settings.get("system.log.timer.events.1m", "false").equalsIgnoreCase("true")) {
					oneMinuteTimer.addListener(new LogTimerEvents("1 minute"));
				}
			}
		}
		return oneMinuteTimer;
	}

	/**
	 * Get the 5 minute timer.
	 * 
	 * @return Timer timer.
	 */
	public static Timer getTimer5() {
		synchronized (lock) {
			if (fiveMinuteTimer == null) {
				// 5 * 60 * 1000 = 300000 ms. The largest interval here, 60 * 60 * 1000 = 3600000
				// ms, stays well inside int range.
				fiveMinuteTimer = new Timer(Numbers.intToLong(5 * 60 * 1000), "SystemTimer5");
				fiveMinuteTimer.start();
		
				if (Settings.get("system.log.timer.events.5m", "false").equalsIgnoreCase("true")) {
					fiveMinuteTimer.addListener(new LogTimerEvents("5 minutes"));
				}
			}
		}
		return fiveMinuteTimer;
	}

	/**
	 * Get the 15 minute timer.
	 * 
	 * @return Timer timer.
	 */
	public static Timer getTimer15() {
		synchronized (lock) {
			if (fifteenMinuteTimer == null) {
				fifteenMinuteTimer = new Timer(Numbers.intToLong(15 * 60 * 1000), "SystemTimer15");
				fifteenMinuteTimer.start();
		
				if (Settings.get("system.log.timer.events.15m", "false").equalsIgnoreCase("true")) {
					fifteenMinuteTimer.addListener(new LogTimerEvents("15 minutes"));
				}
			}
		}
		return fifteenMinuteTimer;
	}

	/**
	 * Get the 60 minute timer.
	 * 
	 * @return Timer timer.
	 */
	public static Timer getTimer60() {
		synchronized (lock) {
			if (sixtyMinuteTimer == null) {
				sixtyMinuteTimer = new Timer(Numbers.intToLong(60 * 60 * 1000), "SystemTimer60");
				sixtyMinuteTimer.start();
		
				if (Settings.get("system.log.timer.events.60m", "false").equalsIgnoreCase("true")) {
					sixtyMinuteTimer.addListener(new LogTimerEvents("60 minutes"));
				}
			}
		}
		return sixtyMinuteTimer;
	}
}
