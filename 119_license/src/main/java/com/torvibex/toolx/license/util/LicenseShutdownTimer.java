package com.torvibex.toolx.license.util;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.timer.SystemTimer;
import com.torvibex.tool.timer.Timer;
import com.torvibex.toolx.license.LicenseRequest;

import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Watches the license of the application: once it is no longer valid the user is warned, and when
 * it has not become valid again within a grace period the application is shut down.
 */
public final class LicenseShutdownTimer implements Timer.Listener
{
  /**
   * The application that is shut down.
   */
  public interface Context
  {
    /**
     * Shuts the application down.
     */
    void shutdown();
  }

  /** Ten minutes between the warning and the shutdown. */
  private static final long GRACE_PERIOD = 10L * 60L * 1000L;

  private final Context context;
  private final JFrame window;
  private final LicenseRequest request;
  /** When the application is shut down, 0 while the license is valid. */
  private long shutdownTime;

  /**
   * Starts watching (a check every minute).
   *
   * @param context the application
   * @param window  the parent of the warning
   * @param request the license request of the application
   */
  public LicenseShutdownTimer(Context context, JFrame window, LicenseRequest request)
  {
    this.context = context;
    this.window = window;
    this.request = request;
    SystemTimer.getTimer1().addListener(this);
  }

  /**
   * Checks the license now (also called with a null timer to check at once).
   *
   * @param timer the timer, or null
   */
  @Override
  public synchronized void timerEvent(Timer timer)
  {
    if (this.request.isValid())
    {
      if (this.shutdownTime != 0L)
      {
        Message.print("LicenseShutdownTimer", "The license is valid again, the shutdown is canceled");
      }
      this.shutdownTime = 0L;
      return;
    }
    long now = System.currentTimeMillis();
    if (this.shutdownTime == 0L)
    {
      this.shutdownTime = now + GRACE_PERIOD;
      Message.printWarning("LicenseShutdownTimer", "The license is not valid, the application shuts down in " + (GRACE_PERIOD / 60000L) + " minutes");
      showWarning();
      return;
    }
    if (now >= this.shutdownTime)
    {
      Message.printWarning("LicenseShutdownTimer", "The license is still not valid, shutting down");
      close();
      this.context.shutdown();
    }
  }

  /* Warns the user, on the event thread and without waiting for it. */
  private void showWarning()
  {
    if (GraphicsEnvironment.isHeadless())
    {
      return;
    }
    final String message = Settings.getLanguage("license.shutdown.warning",
        "The license of the application is no longer valid.\nThe application will shut down in {0} minutes unless the license becomes valid again.",
        new String[] { "" + (GRACE_PERIOD / 60000L) });
    final String title = Settings.getLanguage("license.popup.title", "License");
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        MessageDialog.showWarningDialog(LicenseShutdownTimer.this.window, message, title);
      }
    });
  }

  /**
   * Stops watching.
   */
  public void close()
  {
    SystemTimer.getTimer1().removeListener(this);
  }
}
