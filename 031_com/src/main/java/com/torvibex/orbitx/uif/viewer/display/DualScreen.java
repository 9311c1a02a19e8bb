package com.torvibex.orbitx.uif.viewer.display;

import com.torvibex.tool.message.Message;

import java.awt.BorderLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * Places the stereo view on a screen of its own: the second screen when there is one (for a
 * stereo monitor or projector), else a window on the main screen.
 */
public final class DualScreen {

	private DualScreen() {
	}

	/**
	 * Create the frame of the stereo view, not yet shown.
	 * @param title The frame title
	 * @return The frame, or null without a screen
	 */
	public static JFrame createStereoFrame(String title) {
		if (GraphicsEnvironment.isHeadless()) {
			Message.printWarning("DualScreen", "No screen to show the stereo view");
			return null;
		}
		GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		GraphicsDevice main = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		GraphicsDevice second = null;
		for (GraphicsDevice screen : screens) {
			if (screen != main) {
				second = screen;
				break;
			}
		}
		if (second != null) {
			// The second screen is covered completely by an undecorated frame.
			JFrame frame = new JFrame(title, second.getDefaultConfiguration());
			Rectangle bounds = second.getDefaultConfiguration().getBounds();
			frame.setUndecorated(true);
			frame.setBounds(bounds);
			frame.getContentPane().setLayout(new BorderLayout());
			frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			Message.print("DualScreen", "Stereo view on screen '" + second.getIDstring() + "' " + bounds.width + "x" + bounds.height);
			return frame;
		}
		// With a single screen the stereo view is a window over half of it.
		JFrame frame = new JFrame(title, main.getDefaultConfiguration());
		Rectangle bounds = main.getDefaultConfiguration().getBounds();
		frame.getContentPane().setLayout(new BorderLayout());
		frame.setBounds(bounds.x + bounds.width / 4, bounds.y + bounds.height / 4, bounds.width / 2, bounds.height / 2);
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		Message.print("DualScreen", "Stereo view in a window of the main screen");
		return frame;
	}
}
