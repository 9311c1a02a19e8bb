/*
 * Declares access to the oblique view's control panel and desktop, and to actions and toolbar
 * buttons looked up by a string id.
 */
package com.torvibex.app.ext.oblique.publics;

import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.functions.ActionToolBar;

import javax.swing.JComponent;
import javax.swing.JPanel;

public interface IObliqueViewInterface {
	JPanel getControlPanel();

	JComponent getAction(String id) ;

	ActionToolBar.Button getToolBarAction(String id) ;
	UIFDesktop getDesktop();
}
