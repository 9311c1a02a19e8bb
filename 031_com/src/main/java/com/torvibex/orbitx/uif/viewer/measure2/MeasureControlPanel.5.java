package com.torvibex.orbitx.uif.viewer.measure2;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ChangeListener;

/**
 * Builds the measurement sidebar out of section panels and rebuilds it whenever the set of visible
 * tool buttons changes. Each button belongs to one buttons panel, and refreshButtonsPanels clears
 * every panel before placing the buttons again.
 */
public final class MeasureControlPanel implements DataSetList.Listener, MeasurePanelListener, Hover3DPreferences.ChangeListener, Hover3DPreferences.ChangeListener2, ToolAction.Listener, ActionListener, ItemListener, KeyListener, MouseListener, MouseMotionListener, WindowListener, ChangeListener {
	private JLabel currentLabel;
	private JButton distanceToolButton1;
	private JButton distanceToolButton2;
	private JButton distanceToolButton3;
	private JButton distanceToolButton5;
	private JButton distanceToolButton4;
	private JButton distanceButton8;
	private JButton distanceButton1;
	private JButton distanceButton2;
	private JButton distanceButton3;
	private JButton catenaryToolButton1;
	private JButton catenaryToolDebugButton1;
	private JButton areaMark3Horizontal;
	private JButton areaMark3Vertical;
	private JButton mark2AB;
	private JButton areaMark3Free;
	private JButton boxButton;
	private JButton boxWithGroundButton;
	private JButton areaToolButton1;
	private JButton areaToolButton2;
	private JButton areaToolButton3;
	private JButton areaToolButton4;
	private JButton distanceButton5;
	private JButton distanceButton4;
	private JButton distanceButton6;
	private JButton distanceButton9;
	private JButton areaMark3VerticalGround;
	private JButton areaMark4HorizontalGround;
	private JButton areaFreeHorizontalGround;
	private JButton catenaryToolButton2;
	private JButton catenaryToolButton4;
	private JButton catenaryToolButton5;
	private JButton catenaryToolButton6;
	private JButton distanceToolExtraButton1;
	private JButton boxToolButton4;
	private JButton boxToolButton5;
	private JButton mark3Ab;
	private JButton catenaryToolButton7;
	private JButton distanceDebugButton;
	private JButton distanceButton7;
	private JButton mark3Bb;
	private JButton boxToolButton2;
	private JButton boxToolButton3;
	private JButton distanceToolDebugButton1;
	private JButton boxToolButton1;
	private JButton catenaryToolButton3;
	private JButton distanceToolButton6;
	private JButton areaButton1;
	private JButton catenaryToolButton8;
	private JButton mark1Marker2Free;
	private JButton catenaryToolDebugButton2;
	private JButton distanceToolDebugButton2;
	private JButton areaToolDebugButton1;
	private JButton areaToolButton5;
	private JButton areaToolButton6;
	private JButton areaToolDebugButton2;
	private JButton catenaryToolDebugButton3;
	private JButton distanceToolDebugButton3;
	private JButton distanceToolExtraButton4;
	private JButton distanceToolExtraDebugButton;
	private JButton angle2LinesButton;
	private JButton angle3PointsButton;
	private JButton boxExtraButton2;
	private JButton boxExtraButton1;
	private JButton boxMainButton3;
	private JButton boxMainButton1;
	private JButton boxExtraButton3;
	private JButton boxMainButton2;
	private JButton antenna1PointButton;
	private JButton areaDebugButton;
	private JButton catenaryToolButton9;
	private JButton distanceToolExtraButton3;
	private JButton distanceToolExtraButton2;
	private JPanel distanceToolsRowPanel;
	private JPanel distanceRowPanel;
	private JPanel lineRowPanel;
	private JPanel catenaryRowPanel;
	private JPanel areaRowPanel;
	private JPanel circleRowPanel;
	private JPanel boxRowPanel;
	private JPanel infoPanel;
	private JPanel distanceToolsPanel;
	private JPanel distancePanel;
	private JPanel catenaryToolsPanel;
	private JPanel areaToolsPanel;
	private JPanel areaPanel;
	private JPanel boxToolsPanel;
	private JPanel boxPanel;
	private JPanel infoTopPanel;
	private JPanel distanceToolsButtonsPanel;
	private JPanel distanceToolsExtraButtonsPanel;
	private JPanel distanceButtonsPanel;
	private JPanel distanceExtraButtonsPanel;
	private JPanel catenaryToolsButtonsPanel;
	private JPanel catenaryToolsExtraButtonsPanel;
	private JPanel areaToolsButtonsPanel;
	private JPanel areaToolsExtraButtonsPanel;
	private JPanel areaButtonsPanel;
	private JPanel areaExtraButtonsPanel;
	private JPanel boxToolsButtonsPanel;
	private JPanel boxToolsExtraButtonsPanel;
	private JPanel boxButtonsPanel;
	private JPanel boxExtraButtonsPanel;
	private JPanel descriptionPanel;
	private JTextArea infoText;
	
	private JTextArea descriptionArea;
	private JTextArea commentArea;
	private JTextArea catenaryDescriptionArea;
	private JTextArea areaDescriptionArea;
	private JTextArea areaTextArea;
	private JTextArea boxDescriptionArea;
	private JTextArea boxTextArea;
	
	/**
	 * Top-level sidebar container. refreshButtonsPanels empties it, then re-adds the label, the
	 * info panel, and only those sections that still hold at least one button.
	 */
	private JPanel measurementsSidebarPanel;
	
	/**
	 * Refresh the buttons panels with the buttons in the submenus
	 */
	@Override
	public final void refreshButtonsPanels() {
		Settings.isDebug();
		// A debug button appears only when it is visible and its debug setting is on. Both
		// settings are read with "false" as the default, so a missing entry keeps every debug
		// button hidden. Some debug buttons accept either setting, others only the first.
		boolean debug1 = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, "false"), false);
		boolean debug2 = Numbers.getBoolean(Settings.get(Settings.DEBUG_KAREN, "false"), false);
		// Every buttons panel is emptied first so that a button hidden since the last refresh is
		// dropped and the order below is rebuilt from scratch. Adding without clearing would leave
		// hidden buttons in place. These calls change Swing containers, so the method belongs on
		// the event dispatch thread.
		this.distanceToolsButtonsPanel.removeAll();
		this.distanceToolsExtraButtonsPanel.removeAll();
		this.distanceButtonsPanel.removeAll();
		this.distanceExtraButtonsPanel.removeAll();
		this.catenaryToolsButtonsPanel.removeAll();
		this.catenaryToolsExtraButtonsPanel.removeAll();
		this.areaToolsButtonsPanel.removeAll();
		this.areaToolsExtraButtonsPanel.removeAll();
		this.areaButtonsPanel.removeAll();
		this.areaExtraButtonsPanel.removeAll();
		this.boxToolsButtonsPanel.removeAll();
		this.boxToolsExtraButtonsPanel.removeAll();
		this.boxButtonsPanel.removeAll();
		this.boxExtraButtonsPanel.removeAll();
		// A button is added only when visible, so a hidden button takes no slot in the layout. The
		// order of these checks is the on-screen order within each panel.
		if (this.distanceToolButton1.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.distanceToolButton1);
		}
		if (this.distanceToolButton2.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.distanceToolButton2);
		}
		if (this.distanceToolButton3.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.distanceToolButton3);
		}
		if (this.distanceToolButton4.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.distanceToolButton4);
		}
		if (this.distanceToolButton5.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.distanceToolButton5);
		}
		if (this.distanceToolButton6.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.distanceToolButton6);
		}
		if (this.angle2LinesButton.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.angle2LinesButton);
		}
		if (this.angle3PointsButton.isVisible()) {
			this.distanceToolsButtonsPanel.add(this.angle3PointsButton);
		}
		// Only the first debug setting shows this button; the second one has no effect here.
		if (this.distanceToolDebugButton1.isVisible() && debug1) {
			this.distanceToolsButtonsPanel.add(this.distanceToolDebugButton1);
		}
		if (this.distanceToolDebugButton2.isVisible() && debug1) {
			this.distanceToolsButtonsPanel.add(this.distanceToolDebugButton2);
		}
		if (this.distanceToolDebugButton3.isVisible() && debug1) {
			this.distanceToolsButtonsPanel.add(this.distanceToolDebugButton3);
		}
		if (this.distanceToolExtraButton1.isVisible()) {
			this.distanceToolsExtraButtonsPanel.add(this.distanceToolExtraButton1);
		}
		if (this.distanceToolExtraButton2.isVisible()) {
			this.distanceToolsExtraButtonsPanel.add(this.distanceToolExtraButton2);
		}
		if (this.distanceToolExtraButton3.isVisible()) {
			this.distanceToolsExtraButtonsPanel.add(this.distanceToolExtraButton3);
		}
		if (this.distanceToolExtraButton4.isVisible()) {
			this.distanceToolsExtraButtonsPanel.add(this.distanceToolExtraButton4);
		}
		// Either debug setting is enough to show this button.
		if (this.distanceToolExtraDebugButton.isVisible() && (debug1 || debug2)) {
			this.distanceToolsExtraButtonsPanel.add(this.distanceToolExtraDebugButton);
		}
		if (this.distanceButton1.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceButton1);
		}
		if (this.distanceButton2.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceButton2);
		}
		if (this.distanceButton3.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceButton3);
		}
		if (this.distanceButton4.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceButton4);
		}
		if (this.distanceButton5.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceButton5);
		}
		if (this.distanceButton6.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceButton6);
		}
		if (this.distanceDebugButton.isVisible() && debug1) {
			this.distanceButtonsPanel.add(this.distanceDebugButton);
		}
		if (this.distanceButton7.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceButton7);
		}
		if (this.distanceButton8.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceButton8);
		}
		if (this.distanceButton9.isVisible()) {
			this.distanceButtonsPanel.add(this.distanceButton9);
		}
		if (this.antenna1PointButton.isVisible()) {
			this.distanceButtonsPanel.add(this.antenna1PointButton);
		}
		if (this.catenaryToolButton1.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolButton1);
		}
		if (this.catenaryToolButton2.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolButton2);
		}
		if (this.catenaryToolButton3.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolButton3);
		}
		if (this.catenaryToolButton4.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolButton4);
		}
		if (this.catenaryToolButton5.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolButton5);
		}
		if (this.catenaryToolButton6.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolButton6);
		}
		if (this.catenaryToolDebugButton1.isVisible() && debug1) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolDebugButton1);
		}
		if (this.mark3Ab.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.mark3Ab);
		}
		if (this.catenaryToolButton7.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolButton7);
		}
		if (this.mark3Bb.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.mark3Bb);
		}
		if (this.catenaryToolButton8.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolButton8);
		}
		if (this.catenaryToolButton9.isVisible()) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolButton9);
		}
		// Either debug setting shows this button, unlike the catenary debug buttons just before
		// and after it.
		if (this.catenaryToolDebugButton2.isVisible() && (debug1 || debug2)) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolDebugButton2);
		}
		if (this.catenaryToolDebugButton3.isVisible() && debug1) {
			this.catenaryToolsButtonsPanel.add(this.catenaryToolDebugButton3);
		}
		if (this.areaToolButton1.isVisible()) {
			this.areaToolsButtonsPanel.add(this.areaToolButton1);
		}
		if (this.areaToolButton2.isVisible()) {
			this.areaToolsButtonsPanel.add(this.areaToolButton2);
		}
		if (this.areaToolButton3.isVisible()) {
			this.areaToolsButtonsPanel.add(this.areaToolButton3);
		}
		if (this.areaToolButton4.isVisible()) {
			this.areaToolsButtonsPanel.add(this.areaToolButton4);
		}
		if (this.areaToolDebugButton1.isVisible() && debug1) {
			this.areaToolsButtonsPanel.add(this.areaToolDebugButton1);
		}
		if (this.areaToolButton5.isVisible()) {
			this.areaToolsButtonsPanel.add(this.areaToolButton5);
		}
		if (this.areaToolButton6.isVisible()) {
			this.areaToolsButtonsPanel.add(this.areaToolButton6);
		}
		if (this.areaToolDebugButton2.isVisible() && (debug1 || debug2)) {
			this.areaToolsButtonsPanel.add(this.areaToolDebugButton2);
		}
		if (this.areaMark3Free.isVisible()) {
			this.areaButtonsPanel.add(this.areaMark3Free);
		}
		if (this.mark1Marker2Free.isVisible()) {
			this.areaButtonsPanel.add(this.mark1Marker2Free);
		}
		if (this.mark2AB.isVisible()) {
			this.areaButtonsPanel.add(this.mark2AB);
		}
		if (this.areaMark3Vertical.isVisible()) {
			this.areaButtonsPanel.add(this.areaMark3Vertical);
		}
		if (this.areaMark3VerticalGround.isVisible()) {
			this.areaButtonsPanel.add(this.areaMark3VerticalGround);
		}
		if (this.areaMark3Horizontal.isVisible()) {
			this.areaButtonsPanel.add(this.areaMark3Horizontal);
		}
		if (this.areaMark4HorizontalGround.isVisible()) {
			this.areaButtonsPanel.add(this.areaMark4HorizontalGround);
		}
		if (this.areaFreeHorizontalGround.isVisible()) {
			this.areaButtonsPanel.add(this.areaFreeHorizontalGround);
		}
		if (this.areaButton1.isVisible()) {
			this.areaButtonsPanel.add(this.areaButton1);
		}
		if (this.areaDebugButton.isVisible() && (debug1 || debug2)) {
			this.areaButtonsPanel.add(this.areaDebugButton);
		}
		if (this.boxToolButton1.isVisible()) {
			this.boxToolsButtonsPanel.add(this.boxToolButton1);
		}
		if (this.boxToolButton2.isVisible()) {
			this.boxToolsButtonsPanel.add(this.boxToolButton2);
		}
		if (this.boxToolButton3.isVisible()) {
			this.boxToolsButtonsPanel.add(this.boxToolButton3);
		}
		if (this.boxToolButton4.isVisible()) {
			this.boxToolsButtonsPanel.add(this.boxToolButton4);
		}
		if (this.boxToolButton5.isVisible()) {
			this.boxToolsButtonsPanel.add(this.boxToolButton5);
		}
		if (this.boxMainButton1.isVisible()) {
			this.boxButtonsPanel.add(this.boxMainButton1);
		}
		if (this.boxMainButton2.isVisible()) {
			this.boxButtonsPanel.add(this.boxMainButton2);
		}
		if (this.boxMainButton3.isVisible()) {
			this.boxButtonsPanel.add(this.boxMainButton3);
		}
		if (this.boxButton.isVisible()) {
			this.boxExtraButtonsPanel.add(this.boxButton);
		}
		if (this.boxWithGroundButton.isVisible()) {
			this.boxExtraButtonsPanel.add(this.boxWithGroundButton);
		}
		if (this.boxExtraButton1.isVisible()) {
			this.boxExtraButtonsPanel.add(this.boxExtraButton1);
		}
		if (this.boxExtraButton2.isVisible()) {
			this.boxExtraButtonsPanel.add(this.boxExtraButton2);
		}
		if (this.boxExtraButton3.isVisible()) {
			this.boxExtraButtonsPanel.add(this.boxExtraButton3);
		}

		// Swing does not lay out again by itself after removeAll and add. revalidate schedules the
		// new layout, and repaint erases what removed buttons left on screen.
		this.distanceToolsButtonsPanel.revalidate();
		this.distanceToolsExtraButtonsPanel.revalidate();
		this.distanceButtonsPanel.revalidate();
		this.distanceExtraButtonsPanel.revalidate();
		this.catenaryToolsButtonsPanel.revalidate();
		this.catenaryToolsExtraButtonsPanel.revalidate();
		this.areaToolsButtonsPanel.revalidate();
		this.areaToolsExtraButtonsPanel.revalidate();
		this.areaButtonsPanel.revalidate();
		this.areaExtraButtonsPanel.revalidate();
		this.boxToolsButtonsPanel.revalidate();
		this.boxToolsExtraButtonsPanel.revalidate();
		this.boxButtonsPanel.revalidate();
		this.boxExtraButtonsPanel.revalidate();
		this.distanceToolsButtonsPanel.repaint();
		this.distanceToolsExtraButtonsPanel.repaint();
		this.distanceButtonsPanel.repaint();
		this.distanceExtraButtonsPanel.repaint();
		this.catenaryToolsButtonsPanel.repaint();
		this.catenaryToolsExtraButtonsPanel.repaint();
		this.areaToolsButtonsPanel.repaint();
		this.areaToolsExtraButtonsPanel.repaint();
		this.areaButtonsPanel.repaint();
		this.areaExtraButtonsPanel.repaint();
		this.boxToolsButtonsPanel.repaint();
		this.boxToolsExtraButtonsPanel.repaint();
		this.boxButtonsPanel.repaint();
		this.boxExtraButtonsPanel.repaint();

		// The section panels are rebuilt only after every buttons panel is filled. Each buttons
		// panel is left out of its section when its component count is zero, so this block must
		// run after the one above.
		this.infoPanel.removeAll();
		this.distanceToolsPanel.removeAll();
		this.distancePanel.removeAll();
		this.catenaryToolsPanel.removeAll();
		this.areaToolsPanel.removeAll();
		this.areaPanel.removeAll();
		this.boxToolsPanel.removeAll();
		this.boxPanel.removeAll();
		// The info panel is rebuilt the same way on every call, with its top panel, text and
		// description, whatever buttons exist.
		this.infoPanel.add(this.infoTopPanel, VerticalLayout.place(0));
		this.infoPanel.add(this.infoText, VerticalLayout.place(0));
		this.infoPanel.add(this.descriptionPanel, VerticalLayout.place(5));
		if (this.distanceToolsButtonsPanel.getComponentCount() > 0) {
			this.distanceToolsPanel.add(this.distanceToolsButtonsPanel, VerticalLayout.place(0));
		}
		if (this.distanceToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.distanceToolsPanel.add(this.distanceToolsExtraButtonsPanel, VerticalLayout.place(0));
		}
		// The description text is added even when both buttons panels were left out. The section
		// then holds only text, but the sidebar shows it only if one of its buttons panels has a
		// component.
		this.distanceToolsPanel.add(this.descriptionArea, VerticalLayout.place(0));
		if (this.distanceButtonsPanel.getComponentCount() > 0) {
			this.distancePanel.add(this.distanceButtonsPanel, VerticalLayout.place(0));
		}
		if (this.distanceExtraButtonsPanel.getComponentCount() > 0) {
			this.distancePanel.add(this.distanceExtraButtonsPanel, VerticalLayout.place(0));
		}
		// Same pattern as the section above: optional buttons panels first, then the text area
		// that always closes the section.
		this.distancePanel.add(this.commentArea, VerticalLayout.place(0));
		if (this.catenaryToolsButtonsPanel.getComponentCount() > 0) {
			this.catenaryToolsPanel.add(this.catenaryToolsButtonsPanel, VerticalLayout.place(0));
		}
		if (this.catenaryToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.catenaryToolsPanel.add(this.catenaryToolsExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.catenaryToolsPanel.add(this.catenaryDescriptionArea, VerticalLayout.place(0));
		if (this.areaToolsButtonsPanel.getComponentCount() > 0) {
			this.areaToolsPanel.add(this.areaToolsButtonsPanel, VerticalLayout.place(0));
		}
		if (this.areaToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.areaToolsPanel.add(this.areaToolsExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.areaToolsPanel.add(this.areaDescriptionArea, VerticalLayout.place(0));
		if (this.areaButtonsPanel.getComponentCount() > 0) {
			this.areaPanel.add(this.areaButtonsPanel, VerticalLayout.place(0));
		}
		if (this.areaExtraButtonsPanel.getComponentCount() > 0) {
			this.areaPanel.add(this.areaExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.areaPanel.add(this.areaTextArea, VerticalLayout.place(0));
		if (this.boxToolsButtonsPanel.getComponentCount() > 0) {
			this.boxToolsPanel.add(this.boxToolsButtonsPanel, VerticalLayout.place(0));
		}
		if (this.boxToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.boxToolsPanel.add(this.boxToolsExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.boxToolsPanel.add(this.boxDescriptionArea, VerticalLayout.place(0));
		if (this.boxButtonsPanel.getComponentCount() > 0) {
			this.boxPanel.add(this.boxButtonsPanel, VerticalLayout.place(0));
		}
		if (this.boxExtraButtonsPanel.getComponentCount() > 0) {
			this.boxPanel.add(this.boxExtraButtonsPanel, VerticalLayout.place(0));
		}
		this.boxPanel.add(this.boxTextArea, VerticalLayout.place(0));
		this.infoPanel.revalidate();
		this.distanceToolsPanel.revalidate();
		this.distancePanel.revalidate();
		this.catenaryToolsPanel.revalidate();
		this.areaToolsPanel.revalidate();
		this.areaPanel.revalidate();
		this.boxToolsPanel.revalidate();
		this.boxPanel.revalidate();
		this.infoPanel.repaint();
		this.distanceToolsPanel.repaint();
		this.distancePanel.repaint();
		this.catenaryToolsPanel.repaint();
		this.areaToolsPanel.repaint();
		this.areaPanel.repaint();
		this.boxToolsPanel.repaint();
		this.boxPanel.repaint();

		this.measurementsSidebarPanel.removeAll();
		// The label and the info panel are always present. Each later section appears, with its
		// header row, only when one of its two buttons panels holds at least one component. A
		// section whose buttons are all hidden therefore disappears entirely, header included.
		this.measurementsSidebarPanel.add(this.currentLabel, VerticalLayout.place(0, true));
		this.measurementsSidebarPanel.add(this.infoPanel, VerticalLayout.place(2, true));
		if (this.distanceToolsButtonsPanel.getComponentCount() > 0 || this.distanceToolsExtraButtonsPanel.getComponentCount() > 0) {
			// The header row goes directly above its content panel. Keep each pair of adds
			// together so headers and contents stay matched and in this order.
			this.measurementsSidebarPanel.add(this.distanceToolsRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.distanceToolsPanel, VerticalLayout.place(0, true));
		}
		if (this.distanceButtonsPanel.getComponentCount() > 0 || this.distanceExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.distanceRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.distancePanel, VerticalLayout.place(0, true));
		}
		if (this.catenaryToolsButtonsPanel.getComponentCount() > 0 || this.catenaryToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.lineRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.catenaryToolsPanel, VerticalLayout.place(0, true));
		}
		if (this.areaToolsButtonsPanel.getComponentCount() > 0 || this.areaToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.catenaryRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.areaToolsPanel, VerticalLayout.place(0, true));
		}
		if (this.areaButtonsPanel.getComponentCount() > 0 || this.areaExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.areaRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.areaPanel, VerticalLayout.place(0, true));
		}
		if (this.boxToolsButtonsPanel.getComponentCount() > 0 || this.boxToolsExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.circleRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.boxToolsPanel, VerticalLayout.place(0, true));
		}
		if (this.boxButtonsPanel.getComponentCount() > 0 || this.boxExtraButtonsPanel.getComponentCount() > 0) {
			this.measurementsSidebarPanel.add(this.boxRowPanel, VerticalLayout.place(5, true));
			this.measurementsSidebarPanel.add(this.boxPanel, VerticalLayout.place(0, true));
		}
		// The sidebar is laid out again last, after all of its children have been rebuilt and
		// revalidated.
		this.measurementsSidebarPanel.revalidate();
		this.measurementsSidebarPanel.repaint();
	}
	
	/**
	 * Get the measure panel of the preferences pane
	 * @return measure preferences panel
	 */
	public static JPanel getPanelMeasurePreferences(UIFDesktop ui) {
		// The title is looked up by language key, with the English text as the fallback. A new
		// panel is built on each call, from the hover preferences that ui returns at that moment.
		return ManageProjectUtils.getPanelPreferences(ui.getShowPreferencesHover(), Settings.getLanguage("core_uif.measure.preferences", "Measure Preferences"));
	}
	
	/**
	 * Create the block panel to add it in the preferences panel
	 * @return block panel
	 */
	public static JPanel getBlockPanelMeasurePreferences(UIFDesktop ui) {
		// Wraps the preferences panel in a sidebar panel, then in a titled block. Every call
		// creates new panels, and a Swing component has only one parent. The result should be
		// added to a single container rather than shared between containers.
		JPanel panelMeasure = MeasureControlPanel.getPanelMeasurePreferences(ui);
		final JPanel panel = OrbitLookAndFeel.createSideBarPanel();
		panel.add(panelMeasure, VerticalLayout.place(0));
		JPanel blockPanelMeasure = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("core_uif.measure.options", "Measure Options"), new JComponent[]{panel});
		return blockPanelMeasure;
	}
}
