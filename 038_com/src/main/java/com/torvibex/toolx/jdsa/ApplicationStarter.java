package com.torvibex.toolx.jdsa;

import com.torvibex.tool.Components;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;

import javax.swing.JFrame;

/**
 * Use this class as Main-Class for using the JDBC/ODBC tool as a standalone
 * application.
 */
public class ApplicationStarter {

	private JFrame frame;
	private JDSAPanel panel;

	/**
	 * Constructs the standalone application frame.
	 */
	public ApplicationStarter() {

		panel = new JDSAPanel();
		
		frame = OrbitComponents.createFrame("JDSA");
		// Closing disposes the frame instead of exiting; the JVM ends once no other non-daemon
		// threads remain.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		frame.getContentPane().add(panel.getComponent());

		// The size is set before centering so that the final size is the one centered.
		frame.setSize(640, 480);
		Components.centerOnScreen(frame);

		frame.setVisible(true);
	}
	
	public static void main (String[] args){
		Start.init(new Arguments(args));
		new ApplicationStarter();
	}

}
