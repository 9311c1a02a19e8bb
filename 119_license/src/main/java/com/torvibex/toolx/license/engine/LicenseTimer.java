package com.torvibex.toolx.license.engine;

import com.torvibex.tool.timer.Timer;

/**
 * The timer at which every license is checked again (and online leases renewed).
 */
final class LicenseTimer
{
  /** Five minutes: half the lease that online licenses ask for. */
  private static final long INTERVAL = 5L * 60L * 1000L;

  private static Timer timer = null;

  // All members are static.
  private LicenseTimer()
  {
  }

  /**
   * @return the license timer, started on first use
   */
  static synchronized Timer getTimer()
  {
    if (timer == null)
    {
      timer = new Timer(INTERVAL, "LicenseTimer");
      timer.start();
    }
    return timer;
  }
}
