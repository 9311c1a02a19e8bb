/*
 * Builds the Swing sidebar that controls annotation drawing, selection, navigation, file exchange
 * and view depth, and forwards every user action to an AnnotationManager created in the
 * constructor. The constructor assembles tool, annotation, inspector, object, notes, global and
 * export sections into sidebarPanel inside a scroll pane. updateLayout later moves those same
 * section panels between that sidebar and a dialog built on demand, depending on the detached
 * flag. The manager calls back through setComponents and refresh, which re-read its item counts,
 * mode and selection to enable actions, fill count labels and highlight the active drawing tool.
 * Viewport function callbacks stop the current selection and return measure or select functions in
 * the other viewers to their defaults when a non-measure function is activated.
 */
package com.torvibex.orbitx.uif.viewer.annotation;

import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationCircleArea;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationFreeArea;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationFreeLine;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationIcon;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationImage;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationLine;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationObject;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationPolyline;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationTag;
import com.torvibex.orbitx.uif.viewer.annotation.draw.AnnotationText;
import com.torvibex.orbitx.uif.viewer.annotation.functions.AnnotationSelectFunction2D;
import com.torvibex.orbitx.uif.viewer.annotation.functions.AnnotationSelectFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction2D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicsGlobalChangeListener;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicsPanel;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One instance handles its own action, item, mouse, window, slider, graphics and viewport events;
 * each handler tells sources apart by comparing the event source or action with its fields by
 * identity, not by command string or text.
 */
public final class AnnotationControlPanel implements AnnotationPanelListener,
			GraphicsGlobalChangeListener, ViewportFunctionManager.FunctionListener,
			ToolAction.Listener, ActionListener, ItemListener, MouseListener, MouseMotionListener,
			WindowListener, ChangeListener
{

	/**
	 * Source of the 2D, 3D and GL viewport function managers, the viewer components and the
	 * measure manager that the constructor hands to the annotation manager.
	 */
	private UIFDesktop desktop;
	/**
	 * Created once in the constructor with this panel as its listener; every action, count, mode
	 * and description shown here is read from it.
	 */
	private AnnotationManager annotationManager;
	/**
	 * Edits object, global and notes attributes; it shares the annotation manager's measure
	 * manager and reports global changes back through changedGlobalGraphicAttribute.
	 */
	private GraphicsPanel graphicsPanel;

	// Dock / detach / re-attach
	private ToolAction detachAction;
	private ToolAction reattachAction;
	/**
	 * True while the sections live in the dialog; only the detach action sets it and only reattach
	 * clears it, and updateLayout reads it to decide where the sections go.
	 */
	private boolean detached;

	// Annotations drawing
	private ToolAction pointAction;
	private ToolAction lineAction;
	private ToolAction polylineAction;
	private ToolAction freeLineAction;
	private ToolAction freeAreaAction;
	private ToolAction circleAreaAction;
	private ToolAction tagAction;
	private ToolAction objectAction;
	private ToolAction textAction;
	private ToolAction imageAction;

	// File menu
	private ToolAction openAction;
	private ToolAction addAction;
	private ToolAction downloadAction;
	private ToolAction deleteAction;
	private ToolAction deleteAllAction;
	private ToolAction selectAction;
	private ToolAction deselectAction;
	private ToolAction stopAction;
	private ToolAction zoomToExtentAction;

	/**
	 * Drawing tool buttons carry their annotation type title as action command, which mouseMoved
	 * shows in descriptionArea while the pointer is over the button.
	 */
	private JButton pointButton;
	private JButton lineButton;
	private JButton polylineButton;
	private JButton freeLineButton;
	private JButton freeAreaButton;
	private JButton circleAreaButton;
	private JButton tagButton;
	private JButton objectButton;
	private JButton textButton;
	private JButton imageButton;

	/**
	 * Built once and re-added by updateToolButtons, which shows either selectButton or
	 * deselectButton, never both, followed by deleteButton.
	 */
	private JButton selectButton;
	private JButton deselectButton;
	private JButton deleteButton;

	/**
	 * Step through annotation items through actionPerformed(ActionEvent), which only updates
	 * indexLabel afterwards.
	 */
	private JButton previousButton;
	private JButton nextButton;

	/**
	 * Name labels form pairs with the count labels below; refresh recolours each pair together and
	 * updateInspectorContent lays them out as name then count.
	 */
	private JLabel iconsLabel;
	private JLabel linesLabel;
	private JLabel polylinesLabel;
	private JLabel freeLinesLabel;
	private JLabel areasLabel;
	private JLabel circlesLabel;
	private JLabel tagsLabel;
	private JLabel objectsLabel;
	private JLabel textsLabel;
	private JLabel imagesLabel;
	/**
	 * Clicking this label flips expanded and swaps its arrow icon in mouseClicked.
	 */
	private JLabel expandLabel;
	/**
	 * Decides whether updateInspectorContent shows the name and count pairs or a single disabled
	 * placeholder; starts false.
	 */
	private boolean expanded;

	/**
	 * Text is cleared and refilled by every setComponents call, even while the inspector is
	 * collapsed.
	 */
	private JLabel iconsCountLabel;
	private JLabel linesCountLabel;
	private JLabel polylinesCountLabel;
	private JLabel freeLinesCountLabel;
	private JLabel areasCountLabel;
	private JLabel circlesCountLabel;
	private JLabel tagsCountLabel;
	private JLabel objectsCountLabel;
	private JLabel textsCountLabel;
	private JLabel imagesCountLabel;

	private JLabel focusLabel;
	private JLabel indexLabel;

	/**
	 * Enabled only while the manager has items; the slider range 0 to 100 is turned into metres by
	 * getViewDepth.
	 */
	private JLabel viewDepthLabel;
	private JLabel depthValueLabel;

	private JTextArea descriptionArea;
	private JComboBox drawModeCombo;
	private JSlider depthSlider;
	
	private JPanel rootPanel;				// Holds the scroll pane
	/**
	 * Docked container for the sections; updateLayout empties and refills it on every docking.
	 */
	private JPanel sidebarPanel;
	/**
	 * Holds only the detach button; updateLayout shows it while docked and hides it while
	 * detached.
	 */
	private JPanel dockPanel;
	/**
	 * Message and reattach button; updateLayout shows it only while detached.
	 */
	private JPanel detachedPanel;
	private JPanel toolsPanel;
	private JPanel annotationsPanel;
	private JPanel inspectorPanel;
	private JPanel objectPanel;
	private JPanel globalPanel;
	private JPanel notesPanel;
	private JPanel exportPanel;

	/**
	 * Two-column grid whose children are replaced wholesale by updateInspectorContent.
	 */
	private JPanel inspectorContent;
	
	/**
	 * Stays null until getDialog first runs, so code that uses it must call getDialog first, as
	 * the detached branch of updateLayout does.
	 */
	private JPanel dialogContent;
	/**
	 * Emptied and refilled by updateToolButtons on each setComponents and each activated viewport
	 * function.
	 */
	private JPanel toolButtonsPanel;
	/**
	 * Built once by getDialog and only hidden, never rebuilt, when the panel is docked again.
	 */
	private JDialog dialog;

	/* ****************************************************************** */

	/**
	 * Creates the annotation control panel for the given desktop
	 */
	public AnnotationControlPanel(UIFDesktop desktop)
	{
		// Must be assigned first because every following step reads managers and viewers from the
		// desktop.
		this.desktop = desktop;

		// The 3D manager's function group is passed to the annotation manager, and the group's own
		// manager later gets this panel as listener.
		ViewportFunctionGroup functionGroup = this.desktop.getViewportFunctionManager3D().findFunctionGroup("BasicFunctionGroup");

		// Passing this as listener makes the manager call back into setComponents and refresh
		// whenever its state changes.
		this.annotationManager = new AnnotationManager(this.desktop.getViewingManager().getViewerGroup(),
					functionGroup, this, this.desktop, this.desktop.getMeasureManager());
		// Registering before any user input means global attribute edits always reach
		// changedGlobalGraphicAttribute and from there the annotation manager.
		this.graphicsPanel = new GraphicsPanel(this.annotationManager.getMeasureManager());
		this.graphicsPanel.addGraphicsGlobalChangeListener(this);

		// These actions all report to actionPerformed(ToolAction), which compares the action
		// object itself, so the command string given here plays no part in telling them apart.
		this.openAction = ToolActionFactory.create("open", "core_uif.annotation.button.open", "Open...", null, this);
		this.addAction = ToolActionFactory.create("add", "core_uif.annotation.button.add", "Add...", null, this);
		this.downloadAction = ToolActionFactory.create("download", "core_uif.annotation.button.download", "Download", null, this);
		this.deleteAction = ToolActionFactory.create("delete", "core_uif.annotation.button.delete", "Delete", null, this);
		this.deleteAllAction = ToolActionFactory.create("delete_all", "core_uif.annotation.button.delete_all", "Delete All", null, this);
		this.selectAction = ToolActionFactory.create("select", "core_uif.annotation.button.select", "Select", null, this);
		this.deselectAction = ToolActionFactory.create("deselect", "core_uif.annotation.button.deselect", "Deselect", null, this);	
		this.stopAction = ToolActionFactory.create("stop", "core_uif.annotation.button.stop", "Stop", null, this);	
		// Shares its command with stopAction, but actionPerformed compares action objects, so the
		// zoom branch is still reached on its own.
		this.zoomToExtentAction = ToolActionFactory.create("stop", "core_uif.annotation.button.zoom_to_extent", "Zoom to extent", null, this);	
		
		// Empty commands; the detach and reattach branches are likewise chosen by object identity.
		this.detachAction = ToolActionFactory.create("", "tool.action.detach", "Detach Tab", null, this);
		this.reattachAction = ToolActionFactory.create("", "tool.action.reattach", "Re-Attach", null, this);

		// Commands "1" to "10" are the annotation mode numbers: actionPerformed parses them and
		// hands them to actionTools, and the same numbers drive getMode checks in refresh and
		// updateButtonBorders and getSizeMode in setComponents. Note the order: 3 is free area, 4
		// circle, 5 polyline, 6 free line, so freeAreaAction with "3" matches areasLabel.
		this.pointAction = ToolActionFactory.create("1", "core_uif.annotation.control.panel.action.icon", "", "", this);
		this.pointAction.setIcon(new ImageIcon(Resources.getImage("3D-Annotation-Icon-Point.png")));
		this.lineAction = ToolActionFactory.create("2", "core_uif.annotation.control.panel.action.line", "", "", this);
		this.lineAction.setIcon(new ImageIcon(Resources.getImage("3D-Annotation-Icon-Line.png")));
		this.freeAreaAction = ToolActionFactory.create("3", "core_uif.annotation.control.panel.action.free_area", "", "", this);
		this.freeAreaAction.setIcon(new ImageIcon(Resources.getImage("3D-Annotation-Icon-Area.png")));
		this.circleAreaAction = ToolActionFactory.create("4", "core_uif.annotation.control.panel.action.circle_area", "", "", this);
		this.circleAreaAction.setIcon(new ImageIcon(Resources.getImage("3D-Annotation-Icon-Circle.png")));
		this.polylineAction = ToolActionFactory.create("5", "core_uif.annotation.control.panel.action.polyline", "", "", this);
		this.polylineAction.setIcon(new ImageIcon(Resources.getImage("3D-Annotation-Icon-PolyLine.png")));
		this.freeLineAction = ToolActionFactory.create("6", "core_uif.annotation.control.panel.action.free_line", "", "", this);
		this.freeLineAction.setIcon(new ImageIcon(Resources.getImage("3D-Annotation-Icon-FreeLine.png")));
		this.tagAction = ToolActionFactory.create("7", "core_uif.annotation.control.panel.action.tag", "", "", this);
		this.tagAction.setIcon(new ImageIcon(Resources.getImage("3D-Annotation-Icon-Tag.png")));
		this.objectAction = ToolActionFactory.create("8", "core_uif.annotation.control.panel.action.object", "", "", this);
		this.objectAction.setIcon(new ImageIcon(Resources.getImage("3D-Annotation-Icon-Object.png")));
		this.textAction = ToolActionFactory.create("9", "core_uif.annotation.control.panel.action.text", "", "", this);
		this.textAction.setIcon(new ImageIcon(Resources.getImage("3D-Annotation-Icon-Text.png")));
		this.imageAction = ToolActionFactory.create("10", "core_uif.annotation.control.panel.action.image", "", "", this);
		this.imageAction.setIcon(new ImageIcon(Resources.getImage("3D-Annotation-Icon-Area.png")));

		// Each drawing button takes the type title as action command for the hover description,
		// and gets mouse and motion listeners so mouseMoved highlights it and mouseExited restores
		// the description and borders.
		this.pointButton = pointAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
		this.pointButton.setOpaque(true);
		this.pointButton.setActionCommand(AnnotationIcon.getTitle());
		this.pointButton.addMouseListener(this);
		this.pointButton.addMouseMotionListener(this);
		this.lineButton = lineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
		this.lineButton.setOpaque(true);
		this.lineButton.setActionCommand(AnnotationLine.getTitle());
		this.lineButton.addMouseListener(this);
		this.lineButton.addMouseMotionListener(this);
		this.polylineButton = polylineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
		this.polylineButton.setOpaque(true);
		this.polylineButton.setActionCommand(AnnotationPolyline.getTitle());
		this.polylineButton.addMouseListener(this);
		this.polylineButton.addMouseMotionListener(this);
		this.freeLineButton = freeLineAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
		this.freeLineButton.setOpaque(true);
		this.freeLineButton.setActionCommand(AnnotationFreeLine.getTitle());
		this.freeLineButton.addMouseListener(this);
		this.freeLineButton.addMouseMotionListener(this);
		this.freeAreaButton = freeAreaAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
		this.freeAreaButton.setOpaque(true);
		this.freeAreaButton.setActionCommand(AnnotationFreeArea.getTitle());
		this.freeAreaButton.addMouseListener(this);
		this.freeAreaButton.addMouseMotionListener(this);
		this.circleAreaButton = circleAreaAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
		this.circleAreaButton.setOpaque(true);
		this.circleAreaButton.setActionCommand(AnnotationCircleArea.getTitle());
		this.circleAreaButton.addMouseListener(this);
		this.circleAreaButton.addMouseMotionListener(this);
		this.tagButton = tagAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
		this.tagButton.setOpaque(true);
		this.tagButton.setActionCommand(AnnotationTag.getTitle());
		this.tagButton.addMouseListener(this);
		this.tagButton.addMouseMotionListener(this);
		this.objectButton = objectAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
		this.objectButton.setOpaque(true);
		this.objectButton.setActionCommand(AnnotationObject.getTitle());
		this.objectButton.addMouseListener(this);
		this.objectButton.addMouseMotionListener(this);
		this.textButton = textAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
		this.textButton.setOpaque(true);
		this.textButton.setActionCommand(AnnotationText.getTitle());
		this.textButton.addMouseListener(this);
		this.textButton.addMouseMotionListener(this);
		this.imageButton = imageAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false);
		this.imageButton.setOpaque(true);
		this.imageButton.setActionCommand(AnnotationImage.getTitle());
		this.imageButton.addMouseListener(this);
		this.imageButton.addMouseMotionListener(this);
		// Initialize drawing options (border)
		this.updateButtonBorders(null);

		// Each label text comes from the language settings, with the given English text as
		// fallback when the key is missing.
		this.iconsLabel = OrbitComponents.createLabel(Settings.getLanguage(
					"core_uif.annotation.panel.inspector.label.icons", "Icons : "));
		this.linesLabel = OrbitComponents.createLabel(Settings.getLanguage(
					"core_uif.annotation.panel.inspector.label.lines", "Lines : "));
		this.polylinesLabel = OrbitComponents.createLabel(Settings.getLanguage(
					"core_uif.annotation.panel.inspector.label.polylines", "Polylines : "));
		this.freeLinesLabel = OrbitComponents.createLabel(Settings.getLanguage(
					"core_uif.annotation.panel.inspector.label.free_lines", "Free lines : "));
		this.areasLabel = OrbitComponents.createLabel(Settings.getLanguage(
					"core_uif.annotation.panel.inspector.label.free_areas", "Areas : "));
		this.circlesLabel = OrbitComponents.createLabel(Settings.getLanguage(
					"core_uif.annotation.panel.inspector.label.circles", "Circles : "));
		this.tagsLabel = OrbitComponents.createLabel(Settings.getLanguage(
					"core_uif.annotation.panel.inspector.label.tags", "Tags : "));
		this.objectsLabel = OrbitComponents.createLabel(Settings.getLanguage(
					"core_uif.annotation.panel.inspector.label.objects", "Objects : "));
		this.textsLabel = OrbitComponents.createLabel(Settings.getLanguage(
					"core_uif.annotation.panel.inspector.label.texts", "Texts : "));
		this.imagesLabel = OrbitComponents.createLabel(Settings.getLanguage(
					"core_uif.annotation.panel.inspector.label.images", "Images : "));

		// Empty until setComponents finds items and writes the per-mode counts.
		this.iconsCountLabel = OrbitComponents.createLabel("");
		this.linesCountLabel = OrbitComponents.createLabel("");
		this.polylinesCountLabel = OrbitComponents.createLabel("");
		this.freeLinesCountLabel = OrbitComponents.createLabel("");
		this.areasCountLabel = OrbitComponents.createLabel("");
		this.circlesCountLabel = OrbitComponents.createLabel("");
		this.tagsCountLabel = OrbitComponents.createLabel("");
		this.objectsCountLabel = OrbitComponents.createLabel("");
		this.textsCountLabel = OrbitComponents.createLabel("");
		this.imagesCountLabel = OrbitComponents.createLabel("");

		JPanel panel;
		Insets insets;

		// The general debug flag decides whether the draw mode combo and the inspector section are
		// added at all.
		boolean debug = Settings.isDebug();
		
		// A second debug setting, parsed as a boolean with false as default, is the only thing
		// that puts the image tool button on the toolbar.
		boolean debug2 = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, "false"), false);
	
		// Create panel containing the drawing tool buttons
		insets = new Insets(0, 0, 0, 0);
		// Point-like tools go in the first row and line or area tools in the second; each row is
		// then wrapped in a centred flow panel so it sits in the middle of the sidebar.
		panel = OrbitComponents.createPanel(new TableLayout(5, insets, 0, 5));
		panel.add(this.pointButton);
		panel.add(this.textButton);
		panel.add(this.tagButton);
		panel.add(this.objectButton);
		if (debug2)
		{
			panel.add(this.imageButton);
		}
		JPanel panel1 = OrbitComponents.createPanel(new TableLayout(5, insets, 0, 5));
		panel1.add(this.lineButton);
		panel1.add(this.polylineButton);
		panel1.add(this.freeLineButton);
		panel1.add(this.freeAreaButton);
		panel1.add(this.circleAreaButton);
		// Layout for centering the buttons
		JPanel panel2 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel2.add(panel);
		JPanel panel3 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel3.add(panel1);

		// Create label and text area to describe the currently 'hovered' layer
		this.descriptionArea = AnnotationComponents.getDescriptionArea();

		// Focus and select
		this.focusLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"core_uif.annotation.panel.label.focus_select", "Focus and Select"));
		// Same placeholder that updateIndexLabel writes when the manager has no items.
		this.indexLabel = OrbitComponents.createLabel("... / ...");
		// These two buttons use the plain ActionListener path, unlike the ToolAction based
		// buttons, so their clicks land in actionPerformed(ActionEvent).
		this.previousButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, Resources.getImageIcon("wiz_previous.png"), null);
		this.previousButton.addActionListener(this);
		this.nextButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, Resources.getImageIcon("wiz_next.png"), null);
		this.nextButton.addActionListener(this);
		
		JPanel panel4 = OrbitComponents.createPanel(new HorizontalLayout());
		panel4.add(this.focusLabel, HorizontalLayout.place(0));
		panel4.add(this.previousButton, HorizontalLayout.place(5));
		panel4.add(this.indexLabel, HorizontalLayout.place(5));
		panel4.add(this.nextButton, HorizontalLayout.place(5));
		JPanel panel5 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
		panel5.add(panel4);

		// Create the draw mode combobox
		DefaultComboBoxModel<ItemHolder> comboBoxModel = new DefaultComboBoxModel<ItemHolder>();
		// Item values 1, 2 and 3 are handed unchanged to MeasureManager.setDrawMode by
		// itemStateChanged.
		comboBoxModel.addElement(new ItemHolder(Integer.valueOf(1),
				Settings.getLanguage("core_uif.annotation.panel.label.1click", "Draw with 1 click")));
		comboBoxModel.addElement(new ItemHolder(Integer.valueOf(2),
				Settings.getLanguage("core_uif.annotation.panel.label.2clicks", "Draw with 2 clicks")));
		comboBoxModel.addElement(new ItemHolder(Integer.valueOf(3),
				Settings.getLanguage("core_uif.annotation.panel.label.3clicks", "Draw with 3 clicks")));
		this.drawModeCombo = OrbitComponents.createComboBox(comboBoxModel);
		// The first item is selected before the listener is added, so the initial selection does
		// not run itemStateChanged or reset the measure manager.
		this.drawModeCombo.setSelectedIndex(0);
		this.drawModeCombo.addItemListener(this);
		
		JPanel panel6 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel6.add(this.drawModeCombo);

		// Create sidebar panel containing basic M3DM buttons
        JPanel layersSidebar = OrbitLookAndFeel.createSideBarPanel();
		layersSidebar.add(panel2, VerticalLayout.place(0, true));
		layersSidebar.add(panel3, VerticalLayout.place(0, true));
		layersSidebar.add(descriptionArea, VerticalLayout.place(2, true));
		// Added only in debug mode; setComponents further hides the combo unless the active
		// annotation mode is 8.
		if (debug)
		{
			layersSidebar.add(panel6, VerticalLayout.place(0, true));
		}
		
		this.toolsPanel = OrbitComponents.createPanel(new VerticalLayout());
		this.toolsPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.annotation.panel.tools", "Annotation Tools")), VerticalLayout.place(0, true));
		this.toolsPanel.add(layersSidebar, VerticalLayout.place(5, true));
		
		// View depth
		this.viewDepthLabel = OrbitComponents.createLabel(Settings.getLanguage(
				"core_uif.annotation.panel.label.view_depth", "View Depth"));
		// Placeholder text that updateViewDepth replaces at the end of the constructor.
		this.depthValueLabel = OrbitComponents.createLabel("xx m ");
		// Range 0 to 100 with step 1; the value is set to 100, which getViewDepth treats as
		// unlimited, before the change listener is added, so no stateChanged fires during
		// construction.
		this.depthSlider = OrbitComponents.createSlider(0, 100);
		this.depthSlider.setMajorTickSpacing(1);
		this.depthSlider.setSnapToTicks(true);
		this.depthSlider.getModel().setValue(100);
		this.depthSlider.addChangeListener(this);
		Components.setPreferredWidth(depthSlider, 100);

		JPanel panel7 = new JPanel(new HorizontalLayout());
		panel7.add(viewDepthLabel, HorizontalLayout.place(0));
		panel7.add(depthSlider, HorizontalLayout.place(5));
		panel7.add(depthValueLabel, HorizontalLayout.place(5));
		JPanel panel8 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
		panel8.add(panel7);

		// Select: select, deselect, delete
		this.selectButton = this.selectAction.createButton();
		this.deselectButton =  this.deselectAction.createButton();
		this.deleteButton = this.deleteAction.createButton();

		// Create the tool buttons panel (select, deselect, delete)
		this.toolButtonsPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));

		JPanel panel9 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
		// These buttons are not kept in fields; their enabled state follows deleteAllAction and
		// zoomToExtentAction, which setComponents drives.
		panel9.add(deleteAllAction.createButton());
		panel9.add(zoomToExtentAction.createButton());

		JPanel annotationsSidebar = OrbitLookAndFeel.createSideBarPanel();
		annotationsSidebar.add(panel5, VerticalLayout.place(0, true));
		annotationsSidebar.add(this.toolButtonsPanel, VerticalLayout.place(2, true));
		annotationsSidebar.add(panel9, VerticalLayout.place(2, true));
		annotationsSidebar.add(panel8, VerticalLayout.place(2, true));

		this.annotationsPanel = OrbitComponents.createPanel(new VerticalLayout());
		this.annotationsPanel.add(
				OrbitComponents.createLabel(Settings.getLanguage("core_uif.annotation.panel.annotations", "Annotations")),
				VerticalLayout.place(0, true));
		this.annotationsPanel.add(annotationsSidebar, VerticalLayout.place(5, true));

		// Inspector collapsed by default
		this.inspectorContent = OrbitComponents.createPanel(new TableLayout(2, 0));
		this.expanded = false;
		this.expandLabel = OrbitComponents.createLabel(this.loadIcon("arrow_right.png"));
		this.expandLabel.addMouseListener(this);
		
		JPanel panel10 = OrbitComponents.createPanel(new HorizontalLayout());
		panel10.add(expandLabel, HorizontalLayout.place(0));
		panel10.add(OrbitComponents.createLabel(Settings.getLanguage(
				"core_uif.annotation.panel.inspector", "Inspector")), HorizontalLayout.place(2));

		// Create the inspector section, containing info labels
		JPanel inspectorSidebar = OrbitLookAndFeel.createSideBarPanel();
		inspectorSidebar.add(this.inspectorContent, VerticalLayout.place(0, true));

		this.inspectorPanel = OrbitComponents.createPanel(new VerticalLayout());
		this.inspectorPanel.add(panel10, VerticalLayout.place(0, true));
		this.inspectorPanel.add(inspectorSidebar, VerticalLayout.place(5, true));

		// Objects, global and notes each get their own panel
		this.objectPanel = OrbitComponents.createPanel(new VerticalLayout());
		this.objectPanel.add(this.graphicsPanel.getObjectComponent(), VerticalLayout.place(0, true));
		this.globalPanel = OrbitComponents.createPanel(new VerticalLayout());
		this.globalPanel.add(this.graphicsPanel.getGlobalComponent(), VerticalLayout.place(0, true));
		this.notesPanel = OrbitComponents.createPanel(new VerticalLayout());
		this.notesPanel.add(this.graphicsPanel.getNotesComponent(), VerticalLayout.place(0, true));

		// Add export panel
		JPanel panel11 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
		// Open and add ask for a file to read, download asks for a file to write; see
		// actionPerformed(ToolAction).
		panel11.add(openAction.createButton());
		panel11.add(addAction.createButton());
		panel11.add(downloadAction.createButton());

		JPanel panel12 = OrbitComponents.createPanel(new VerticalLayout());
		panel12.add(panel11, VerticalLayout.place(0, true));

		JPanel exportSidebar = OrbitLookAndFeel.createSideBarPanel();
		exportSidebar.add(panel12, VerticalLayout.place(0, true));

		this.exportPanel = OrbitComponents.createPanel(new VerticalLayout());
		this.exportPanel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.annotation.panel.export", "Export Annotations")),
				VerticalLayout.place(0, true));
		this.exportPanel.add(exportSidebar, VerticalLayout.place(5, true));
		
		// Holds only the detach button, with a right margin of 10.
		this.dockPanel = OrbitComponents.createPanel(new VerticalLayout(0, 1.0f));
		dockPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
		this.dockPanel.add(detachAction.createButton(OrbitComponents.ButtonStyle.Image, false, true, false));

		// Shown in place of the sections while they live in the dialog; the reattach button inside
		// ends the detached state.
		JPanel detachedContent = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
		detachedContent.add(OrbitComponents.createLabel(Settings.getLanguage(
				"core_uif.annotation.panel.detached", "This panel is detached.")));
		detachedContent.add(reattachAction.createButton(true, true, false));
		this.detachedPanel = OrbitComponents.createPanel(new BorderLayout());
		this.detachedPanel.add(Components.assembleContainer(detachedContent, 0.5f, true, 0.5f, true), BorderLayout.CENTER);

		// Create sidebar panel containing basic sidebar panels
		this.sidebarPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));
		// These additions are short-lived: updateLayout, called below, empties sidebarPanel and
		// adds the same sections again with its own spacing.
		this.sidebarPanel.add(this.toolsPanel, VerticalLayout.place(0, true));
		this.sidebarPanel.add(this.annotationsPanel, VerticalLayout.place(5, true));
		if (debug)
		{
			this.sidebarPanel.add(this.inspectorPanel, VerticalLayout.place(5, true));
		}
		this.sidebarPanel.add(this.objectPanel, VerticalLayout.place(5, true));
		this.sidebarPanel.add(this.notesPanel, VerticalLayout.place(5, true));
		this.sidebarPanel.add(this.globalPanel, VerticalLayout.place(5, true));
		this.sidebarPanel.add(this.exportPanel, VerticalLayout.place(5, true));

		// Put the sidebar panel in a scrollpane and add that to the root-panel
		JScrollPane rootScrollPane = OrbitComponents.createScrollPane();
		// Without a horizontal scroll bar the sections are fitted to the sidebar width and only
		// scroll vertically.
		rootScrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		rootScrollPane.setViewportView(this.sidebarPanel);
		this.rootPanel = OrbitComponents.createPanel(new BorderLayout());
		this.rootPanel.add(rootScrollPane, BorderLayout.CENTER);

		// With detached false this runs the docked branch, which refills sidebarPanel and calls
		// getDialog; getDialog builds the dialog and dialogContent on this first call, so both
		// exist, hidden, from construction on.
		this.updateLayout();

		// Fills the global section before setComponents enables or disables its components.
		this.graphicsPanel.setGlobalPanel();

		// Sets all enabled states and the select or deselect button without moving focus to the
		// graphics panel.
		this.setComponents(false);
		this.updateInspectorContent();

		// Add self as listener to viewportFunctionManagers
		functionGroup.getManager().addListener(this);
		// GL and 2D managers are optional on the desktop; activatedFunction later tells the
		// registered managers apart by identity.
		if (this.desktop.getViewportFunctionManagerGL() != null)
		{
			this.desktop.getViewportFunctionManagerGL().addListener(this);
		}
		if (this.desktop.getViewportFunctionManager2D() != null)
		{
			this.desktop.getViewportFunctionManager2D().addListener(this);
		}
		// Update info label about the slider value (view depth)
		this.updateViewDepth(false);
	}

	/**
	 *
	 * @return	Component to be embedded in a GUI
	 */
	public final JComponent getComponent()
	{
		// The scroll pane inside this root panel is what the host embeds;
		// changeVisibleSidebarPanel tests whether it is showing.
		return this.rootPanel;
	}

	/**
	 * Open a list of annotation files in the annotation manager
	 *
	 * @param filenames String list of filenames to be opened
	 */
	public final void openFiles(ArrayList<String> filenames)
	{
		// Null or empty input returns at once; each name whose extension equals "o3a" is passed to
		// actionAddWithFileName in list order and any other name is skipped without notice, so
		// ["a.o3a", "b.txt"] adds only a.o3a.
		if ((filenames == null) || (filenames.size() == 0))
		{
			return;
		}
		String filename;
		for (int i = 0 ; i < filenames.size() ; i++)
		{
			filename = filenames.get(i);
			if (Files.getExtension(filename).equals("o3a"))
			{
				this.annotationManager.actionAddWithFileName(filename);
			}
		}
	}

	/**
	 * Load icon for image resource
	 */
	private static ImageIcon loadIcon(String resourceName)
	{
		// Static helper; the constructor and mouseClicked call it for the expand arrow icons.
		ImageIcon icon;
		icon = new ImageIcon(Resources.getImage(resourceName));
		return icon;
	}
	
	/**
	 * Sets the compunents enabled or disabled depending on the input/action settings
	 */
	@Override
	public final void setComponents(boolean setfocus)
	{
		// Runs first so the select or deselect button matches the active viewport function before
		// enabled states are set.
		updateToolButtons();
		
		// Enable and disable components
		
		// Drawing buttons
		boolean enabled;
		// Drawing tools are enabled on every call, whatever the manager holds.
		enabled = true;
		this.pointAction.setEnabled(enabled);
		this.lineAction.setEnabled(enabled);
		this.polylineAction.setEnabled(enabled);
		this.freeLineAction.setEnabled(enabled);
		this.freeAreaAction.setEnabled(enabled);
		this.circleAreaAction.setEnabled(enabled);
		this.tagAction.setEnabled(enabled);
		this.objectAction.setEnabled(enabled);
		this.textAction.setEnabled(enabled);
		this.imageAction.setEnabled(enabled);

		boolean hasObjects, hasSelectedObjects;

		// The combined flag is true when there are items or a selection; open is always enabled,
		// add, delete all, zoom and view depth need items, delete needs a selection, and stop
		// follows hasAnnotationControl.
		hasObjects = this.annotationManager.hasAnnotationItems();
		hasSelectedObjects = this.annotationManager.hasSelectedAnnotationItem();
		enabled = hasObjects || hasSelectedObjects;

		// Basic file buttons
		this.openAction.setEnabled(true);
		this.selectAction.setEnabled(enabled);
		this.deselectAction.setEnabled(enabled);
		this.addAction.setEnabled(hasObjects);
		this.downloadAction.setEnabled(enabled);
		this.deleteAllAction.setEnabled(hasObjects);
		this.deleteAction.setEnabled(hasSelectedObjects);
		this.stopAction.setEnabled(this.annotationManager.hasAnnotationControl());
		this.zoomToExtentAction.setEnabled(hasObjects);
		
		// Global
		this.focusLabel.setEnabled(enabled);
		this.indexLabel.setEnabled(enabled);
		this.previousButton.setEnabled(enabled);
		this.nextButton.setEnabled(enabled);
		
		// Inspector details
		this.iconsLabel.setEnabled(enabled);
		this.linesLabel.setEnabled(enabled);
		this.polylinesLabel.setEnabled(enabled);
		this.freeLinesLabel.setEnabled(enabled);
		this.areasLabel.setEnabled(enabled);
		this.circlesLabel.setEnabled(enabled);
		this.tagsLabel.setEnabled(enabled);
		this.objectsLabel.setEnabled(enabled);
		this.textsLabel.setEnabled(enabled);
		this.imagesLabel.setEnabled(enabled);
		this.iconsCountLabel.setEnabled(enabled);
		this.linesCountLabel.setEnabled(enabled);
		this.polylinesCountLabel.setEnabled(enabled);
		this.freeLinesCountLabel.setEnabled(enabled);
		this.areasCountLabel.setEnabled(enabled);
		this.circlesCountLabel.setEnabled(enabled);
		this.tagsCountLabel.setEnabled(enabled);
		this.objectsCountLabel.setEnabled(enabled);
		this.textsCountLabel.setEnabled(enabled);
		this.imagesCountLabel.setEnabled(enabled);

		// View Depth
		this.viewDepthLabel.setEnabled(hasObjects);
		this.depthSlider.setEnabled(hasObjects);
		this.depthValueLabel.setEnabled(hasObjects);

		// Enabled for all panels
		this.graphicsPanel.enabledGlobalComponents(enabled);
		this.graphicsPanel.enabledNotesComponents(enabled);

		// Set text to labels
		this.iconsCountLabel.setText("");
		// Counts are cleared first, so with no items and no selection every count label stays
		// empty.
		this.linesCountLabel.setText("");
		this.polylinesCountLabel.setText("");
		this.freeLinesCountLabel.setText("");
		this.areasCountLabel.setText("");
		this.circlesCountLabel.setText("");
		this.tagsCountLabel.setText("");
		this.objectsCountLabel.setText("");
		this.textsCountLabel.setText("");
		this.imagesCountLabel.setText("");

		// Counts are queried by mode number, as set in the drawing actions: 3 is areas, 4 circles,
		// 5 polylines and 6 free lines.
		if (annotationManager.hasAnnotationItems() || annotationManager.hasSelectedAnnotationItem())
		{
			int iconsCount = this.annotationManager.getSizeMode(1);
			int linesCount = this.annotationManager.getSizeMode(2);
			int polylinesCount = this.annotationManager.getSizeMode(5);
			int freeLinesCount = this.annotationManager.getSizeMode(6);
			int areasCount = this.annotationManager.getSizeMode(3);
			int circlesCount = this.annotationManager.getSizeMode(4);
			int tagsCount = this.annotationManager.getSizeMode(7);
			int objectsCount = this.annotationManager.getSizeMode(8);
			int textsCount = this.annotationManager.getSizeMode(9);
			int imagesCount = this.annotationManager.getSizeMode(10);

			// Singular only for exactly one: 0 gives "0 annotations", 1 gives "1 annotation" and 2
			// gives "2 annotations"; the same rule repeats for every type below.
			if (iconsCount == 1)
			{
				this.iconsCountLabel.setText(iconsCount + " annotation");
			}
			else
			{
				this.iconsCountLabel.setText(iconsCount + " annotations");
			}
			if (linesCount == 1)
			{
				this.linesCountLabel.setText(linesCount + " annotation");
			}
			else
			{
				this.linesCountLabel.setText(linesCount + " annotations");
			}
			if (polylinesCount == 1)
			{
				this.polylinesCountLabel.setText(polylinesCount + " annotation");
			}
			else
			{
				this.polylinesCountLabel.setText(polylinesCount + " annotations");
			}
			if (freeLinesCount == 1)
			{
				this.freeLinesCountLabel.setText(freeLinesCount + " annotation");
			}
			else
			{
				this.freeLinesCountLabel.setText(freeLinesCount + " annotations");
			}
			if (areasCount == 1)
			{
				this.areasCountLabel.setText(areasCount + " annotation");
			}
			else
			{
				this.areasCountLabel.setText(areasCount + " annotations");
			}
			if (circlesCount == 1)
			{
				this.circlesCountLabel.setText(circlesCount + " annotation");
			}
			else
			{
				this.circlesCountLabel.setText(circlesCount + " annotations");
			}
			if (tagsCount == 1)
			{
				this.tagsCountLabel.setText(tagsCount + " annotation");
			}
			else
			{
				this.tagsCountLabel.setText(tagsCount + " annotations");
			}
			if (objectsCount == 1)
			{
				this.objectsCountLabel.setText(objectsCount + " annotation");
			}
			else
			{
				this.objectsCountLabel.setText(objectsCount + " annotations");
			}
			if (textsCount == 1)
			{
				this.textsCountLabel.setText(textsCount + " annotation");
			}
			else
			{
				this.textsCountLabel.setText(textsCount + " annotations");
			}
			if (imagesCount == 1)
			{
				this.imagesCountLabel.setText(imagesCount + " annotation");
			}
			else
			{
				this.imagesCountLabel.setText(imagesCount + " annotations");
			}
		}
		
		// Update index
		this.updateIndexLabel();

		// Update draw mode (only shown for objects)
		this.drawModeCombo.setVisible(this.annotationManager.getActiveAnnotationMode() == 8);

		// If panel should get focus
		if (setfocus)
		{
			// Focus moves to the graphics panel only when the caller asks, which refresh and the
			// constructor do not.
			this.graphicsPanel.setFocus();
		}
	}

	/**
	 * Refresh
	 */
	@Override
	public final void refresh()
	{
		// Every pair is reset to the normal colour first, so only the pair of the current mode
		// stays highlighted; a mode outside 1 to 10 leaves none highlighted.
		AnnotationComponents.setForegroundColorLabels(this.iconsLabel, this.iconsCountLabel, false);
		AnnotationComponents.setForegroundColorLabels(this.linesLabel, this.linesCountLabel, false);
		AnnotationComponents.setForegroundColorLabels(this.areasLabel, this.areasCountLabel, false);
		AnnotationComponents.setForegroundColorLabels(this.circlesLabel, this.circlesCountLabel, false);
		AnnotationComponents.setForegroundColorLabels(this.polylinesLabel, this.polylinesCountLabel, false);
		AnnotationComponents.setForegroundColorLabels(this.freeLinesLabel, this.freeLinesCountLabel, false);
		AnnotationComponents.setForegroundColorLabels(this.tagsLabel, this.tagsCountLabel, false);
		AnnotationComponents.setForegroundColorLabels(this.objectsLabel, this.objectsCountLabel, false);
		AnnotationComponents.setForegroundColorLabels(this.textsLabel, this.textsCountLabel, false);
		AnnotationComponents.setForegroundColorLabels(this.imagesLabel, this.imagesCountLabel, false);

		int mode;

		// Highlight the labels of the active mode
		mode = this.annotationManager.getMode();
		// Mode numbers match the action commands: for example mode 6 highlights the free lines
		// pair and mode 3 the areas pair.
		if (mode == 1)
		{
			AnnotationComponents.setForegroundColorLabels(this.iconsLabel, this.iconsCountLabel, true);
		}
		else if (mode == 2)
		{
			AnnotationComponents.setForegroundColorLabels(this.linesLabel, this.linesCountLabel, true);
		}
		else if (mode == 3)
		{
			AnnotationComponents.setForegroundColorLabels(this.areasLabel, this.areasCountLabel, true);
		}
		else if (mode == 4)
		{
			AnnotationComponents.setForegroundColorLabels(this.circlesLabel, this.circlesCountLabel, true);
		}
		else if (mode == 5)
		{
			AnnotationComponents.setForegroundColorLabels(this.polylinesLabel, this.polylinesCountLabel, true);
		}
		else if (mode == 6)
		{
			AnnotationComponents.setForegroundColorLabels(this.freeLinesLabel, this.freeLinesCountLabel, true);
		}
		else if (mode == 7)
		{
			AnnotationComponents.setForegroundColorLabels(this.tagsLabel, this.tagsCountLabel, true);
		}
		else if (mode == 8)
		{
			AnnotationComponents.setForegroundColorLabels(this.objectsLabel, this.objectsCountLabel, true);
		}
		else if (mode == 9)
		{
			AnnotationComponents.setForegroundColorLabels(this.textsLabel, this.textsCountLabel, true);
		}
		else if (mode == 10)
		{
			AnnotationComponents.setForegroundColorLabels(this.imagesLabel, this.imagesCountLabel, true);
		}

		// Null restores the manager's own description, and a null button makes the borders depend
		// on the mode alone, dropping any hover highlight.
		this.setDescription(null);
		this.updateButtonBorders(null);

		// Update entries for objects, global and notes
		int actualMode = this.annotationManager.getMode();

		// Rebuilds the object section for the current mode and the global and notes sections, then
		// lets the graphics components react only while the manager has control.
		this.graphicsPanel.setObjectPanel(actualMode);
		this.graphicsPanel.setGlobalPanel();
		this.graphicsPanel.setNotesPanel();
		this.graphicsPanel.setComponents();
		this.graphicsPanel.enabledComponents(this.annotationManager.hasAnnotationControl());
		// Runs last so enabled states, counts and the index label reflect the refreshed manager
		// state.
		this.setComponents(false);
		
		// getDialog builds the dialog if missing; it is packed only while visible so its size
		// follows content that changed with the mode.
		if ((this.getDialog() != null) && (this.getDialog().isVisible()))
		{
			this.getDialog().pack();
		}
	}

	/**
	 * Updates the buttons in the toolButtonsPanel, where either the select or deselect button is visible
	 */
	private void updateToolButtons()
	{
		// The panel is emptied and rebuilt because exactly one of select or deselect must be
		// present; revalidate and repaint make Swing lay out and draw the changed children.
		this.toolButtonsPanel.removeAll();
		
		ViewportFunctionManager viewportFunctionManager;
		ViewportFunction function;
		viewportFunctionManager = this.desktop.getViewportFunctionManager();
		// Reads the desktop's current function manager; an active annotation select function, 2D
		// or 3D, shows deselect, and any other function, including none, shows select.
		function = viewportFunctionManager.getActiveFunction();
		if ((function instanceof AnnotationSelectFunction3D) || (function instanceof AnnotationSelectFunction2D))
		{
			this.toolButtonsPanel.add(this.deselectButton);
		}
		else
		{
			this.toolButtonsPanel.add(this.selectButton);
		}
		this.toolButtonsPanel.add(this.deleteButton);
		
		this.toolButtonsPanel.revalidate();
		this.toolButtonsPanel.repaint();
	}
	
	/**
	 * Updates the content in the inspectorContent panel, normally visible below the inspector label
	 */
	private void updateInspectorContent()
	{
		// Children are replaced on every call; when expanded, names and counts are added
		// alternately so the two-column grid shows one type per row.
		this.inspectorContent.removeAll();
		
		if (this.expanded == true)
		{
			this.inspectorContent.add(this.iconsLabel);
			this.inspectorContent.add(this.iconsCountLabel);
			this.inspectorContent.add(this.linesLabel);
			this.inspectorContent.add(this.linesCountLabel);
			this.inspectorContent.add(this.polylinesLabel);
			this.inspectorContent.add(this.polylinesCountLabel);
			this.inspectorContent.add(this.freeLinesLabel);
			this.inspectorContent.add(this.freeLinesCountLabel);
			this.inspectorContent.add(this.areasLabel);
			this.inspectorContent.add(this.areasCountLabel);
			this.inspectorContent.add(this.circlesLabel);
			this.inspectorContent.add(this.circlesCountLabel);
			this.inspectorContent.add(this.tagsLabel);
			this.inspectorContent.add(this.tagsCountLabel);
			this.inspectorContent.add(this.objectsLabel);
			this.inspectorContent.add(this.objectsCountLabel);
			this.inspectorContent.add(this.textsLabel);
			this.inspectorContent.add(this.textsCountLabel);
			
			// The image pair appears only under the second debug setting, matching the image tool
			// button in the constructor.
			boolean debug = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, "false"), false);
			if (debug)
			{
				this.inspectorContent.add(this.imagesLabel);
				this.inspectorContent.add(this.imagesCountLabel);				
			}
		}
		else
		{
			JLabel label;
			// Collapsed state shows only this disabled placeholder.
			label = OrbitComponents.createLabel("collapsed...");
			label.setEnabled(false);
			this.inspectorContent.add(label);
		}
		
		this.inspectorContent.revalidate();
		this.inspectorContent.repaint();		
	}
	
	/**
	 * Updates the index label. If there are measurements or no measurements, number is shown.
	 */
	private void updateIndexLabel()
	{
		// With no items the placeholder is shown; otherwise the manager's index is shown as
		// returned, for example index 2 and size 5 give "2 / 5".
		int size;
		size = this.annotationManager.getSize();
		if (size == 0)
		{
			this.indexLabel.setText("... / ...");
		}
		else
		{
			this.indexLabel.setText((this.annotationManager.getIndexMoveSelect()) + " / " + size);
		}		
	}
	
	/**
	 * Updates the button's borders
	 * @param button the button the mouse is hovering
	 */
	private void updateButtonBorders(JButton button)
	{
		// When mode is enabled and mouse is hovering at that button; the mouse hover color has priority
		if ((button != null) && (button == this.pointButton) ||
				(this.annotationManager.getMode() == 1))
		{
			// The && binds tighter than ||, so a button is highlighted when it is the hovered
			// button or when its mode is active; hovering the line button while mode 1 is active
			// highlights both.
			AnnotationComponents.setBorderColor(this.pointButton, true);
		}
		else
		{
			AnnotationComponents.setBorderColor(this.pointButton, false);
		}
		// Each following check pairs a button with its mode number from the drawing actions, for
		// example 2 line, 5 polyline, 6 free line, 3 free area and 4 circle.
		if ((button != null) && (button == this.lineButton) ||
				(this.annotationManager.getMode() == 2))
		{
			AnnotationComponents.setBorderColor(this.lineButton, true);
		}
		else
		{
			AnnotationComponents.setBorderColor(this.lineButton, false);
		}
		if ((button != null) && (button == this.polylineButton) ||
				(this.annotationManager.getMode() == 5))
		{
			AnnotationComponents.setBorderColor(this.polylineButton, true);
		}
		else
		{
			AnnotationComponents.setBorderColor(this.polylineButton, false);
		}
		if ((button != null) && (button == this.freeLineButton) ||
				(this.annotationManager.getMode() == 6))
		{
			AnnotationComponents.setBorderColor(this.freeLineButton, true);
		}
		else
		{
			AnnotationComponents.setBorderColor(this.freeLineButton, false);
		}
		if ((button != null) && (button == this.freeAreaButton) ||
				(this.annotationManager.getMode() == 3))
		{
			AnnotationComponents.setBorderColor(this.freeAreaButton, true);
		}
		else
		{
			AnnotationComponents.setBorderColor(this.freeAreaButton, false);
		}
		if ((button != null) && (button == this.circleAreaButton) ||
				(this.annotationManager.getMode() == 4))
		{
			AnnotationComponents.setBorderColor(this.circleAreaButton, true);
		}
		else
		{
			AnnotationComponents.setBorderColor(this.circleAreaButton, false);
		}
		if ((button != null) && (button == this.tagButton) ||
				(this.annotationManager.getMode() == 7))
		{
			AnnotationComponents.setBorderColor(this.tagButton, true);
		}
		else
		{
			AnnotationComponents.setBorderColor(this.tagButton, false);
		}
		if ((button != null) && (button == this.objectButton) ||
				(this.annotationManager.getMode() == 8))
		{
			AnnotationComponents.setBorderColor(this.objectButton, true);
		}
		else
		{
			AnnotationComponents.setBorderColor(this.objectButton, false);
		}
		if ((button != null) && (button == this.textButton) ||
				(this.annotationManager.getMode() == 9))
		{
			AnnotationComponents.setBorderColor(this.textButton, true);
		}
		else
		{
			AnnotationComponents.setBorderColor(this.textButton, false);
		}
		if ((button != null) && (button == this.imageButton) ||
				(this.annotationManager.getMode() == 10))
		{
			AnnotationComponents.setBorderColor(this.imageButton, true);
		}
		else
		{
			AnnotationComponents.setBorderColor(this.imageButton, false);
		}
	}

	/**
	 * Places the sidebar panels either in the detached dialog or in the docked sidebar
	 */
	private void updateLayout()
	{
		// Read on every call, so the inspector section follows the current debug setting when the
		// sections are moved.
		boolean debug = Settings.isDebug();
		
		if (this.detached)
		{
			//
			// Remove sidebar panel from normal position into a Popup Dialog
			//
			this.detachedPanel.setVisible(true);
			// Hides the detach button while the sections are elsewhere; detachedPanel above shows
			// the reattach message instead.
			this.dockPanel.setVisible(false);			
			JDialog dialog;
			// Also creates dialogContent on first use, which the steps below rely on.
			dialog = this.getDialog();
			Point point;
			// A location of (0,0) counts as not yet placed; the dialog then goes 30 pixels right
			// and 100 pixels down from the first viewer's screen origin, so a viewer at (200,150)
			// puts it at (230,250), and later detaches keep any location the user chose.
			point = dialog.getLocation();
			MapViewer[] viewers;
			// The viewers array is only fetched when the point is unplaced, because the && stops
			// evaluating once the location test fails.
			if (((point == null) || ((point.x == 0) && (point.y == 0)))
				&& ((viewers = this.annotationManager.getViewers()).length > 0))
			{
				Component comp;
				comp = viewers[0].getViewComponent().getComponent();
				// getLocationOnScreen needs a showing component, so an unshown viewer leaves the
				// dialog where it is.
				if (comp.isShowing())
				{
					point = comp.getLocationOnScreen();
					dialog.setLocation(point.x + 30, point.y + 100);
				}
			}
			// A Swing component has one parent, so adding the sections here removes them from
			// sidebarPanel, which is why sidebarPanel is revalidated and repainted as well.
			this.dialogContent.removeAll();
			this.dialogContent.add(this.toolsPanel, VerticalLayout.place(0, true));
			this.dialogContent.add(this.annotationsPanel, VerticalLayout.place(5, true));
			if (debug)
			{
				this.dialogContent.add(this.inspectorPanel, VerticalLayout.place(5, true));
			}
			this.dialogContent.add(this.objectPanel, VerticalLayout.place(5, true));
			this.dialogContent.add(this.notesPanel, VerticalLayout.place(5, true));
			this.dialogContent.add(this.globalPanel, VerticalLayout.place(5, true));
			this.dialogContent.add(this.exportPanel, VerticalLayout.place(5, true));
			this.dialogContent.revalidate();
			this.dialogContent.repaint();
			this.sidebarPanel.revalidate();
			this.sidebarPanel.repaint();
			// Pack sizes the non-resizable dialog to its content before it is shown.
			dialog.pack();
			dialog.setVisible(true);
		}
		else
		{
			//
			// Put sidebar panel into dockable panel again
			//
			this.detachedPanel.setVisible(false);
			this.dockPanel.setVisible(true);
			// Re-adding the sections takes them out of dialogContent again because of the single
			// parent rule; the dialog is then hidden and kept for the next detach.
			this.sidebarPanel.removeAll();
			this.sidebarPanel.add(this.toolsPanel, VerticalLayout.place(5, true));
			this.sidebarPanel.add(this.annotationsPanel, VerticalLayout.place(5, true));
			if (debug)
			{
				this.sidebarPanel.add(this.inspectorPanel, VerticalLayout.place(5, true));
			}
			this.sidebarPanel.add(this.objectPanel, VerticalLayout.place(5, true));
			this.sidebarPanel.add(this.notesPanel, VerticalLayout.place(5, true));
			this.sidebarPanel.add(this.globalPanel, VerticalLayout.place(5, true));
			this.sidebarPanel.add(this.exportPanel, VerticalLayout.place(5, true));
			this.sidebarPanel.revalidate();
			this.sidebarPanel.repaint();
			// getDialog creates the dialog when missing, so this call also builds it on the first
			// docked layout.
			if (this.getDialog() != null)
			{
				this.getDialog().setVisible(false);				
			}
		}
	}

	/**
	 * Sets the description given by the layer the mouse is hovering over
	 *
	 * @param description the description to show, or null for the manager's description
	 */
	private void setDescription(String description)
	{
		// A null argument restores the manager's description; otherwise the hovered button's type
		// title is shown.
		if (description != null)
		{
			this.descriptionArea.setText(description);
		}
		else
		{
		this.descriptionArea.setText(this.annotationManager.getDescription());
		}
	}

	/**
	 * Returns the dialog used when the panel is detached, creating it when needed
	 * @return the detached dialog
	 */
	private JDialog getDialog()
	{
		// Built only once; the window listener makes closing the window reattach the panel, and
		// the dialog is not resizable so pack alone sets its size.
		if (this.dialog == null)
		{
			Frame frame;
			this.dialogContent = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
			this.dialogContent.setBorder(new EmptyBorder(5, 5, 5, 5));
			frame = MessageDialog.getDefaultFrame();
			this.dialog = OrbitComponents.createDialog(Components.getParentFrame(frame));
			this.dialog.getContentPane().add(this.dialogContent);
			this.dialog.addWindowListener(this);
			this.dialog.setResizable(false);
		}
		// The title is set again on every call, not only at creation.
		this.dialog.setTitle(Settings.getLanguage("core_uif.annotation.window.title", "Annotation & Tagging"));
		return this.dialog;
	}

	/**
	 * reattach
	 */
	private void reattach()
	{
		// Shared by the reattach action and windowClosing, so both paths restore the docked layout
		// the same way.
		this.detached = false;
		this.updateLayout();
	}

	@Override
	public final void actionPerformed(ToolAction action)
	{
		// The flag must be set before updateLayout, which reads it to choose the detached branch.
		if (this.detachAction == action)
		{
			this.detached = true;
			this.updateLayout();
		}
		else if (this.reattachAction == action)
		{
			this.reattach();
		}
		else
		{
			// File actions
			// Open annotation(s)
			String filename;
			// After the named actions, any other enabled action is treated as a drawing tool: its
			// command is parsed with 0 as fallback and passed to actionTools, so the commands "1"
			// to "10" select the drawing modes.
			if (this.openAction == action)
			{
				// The chooser is filtered to "o3a", and the returned name must also end with
				// ".o3a", otherwise nothing is opened; cancelling gives null and does nothing.
				filename = FileSelection.selectReadFile(
							Settings.getLanguage("core_uif.annotation.control.open", "Open Annotations"),
							null, null, new String[]{"o3a"}, new String[]{"Atlas 3DM Annotation format"});
				if (filename != null)
				{
					if (filename.endsWith(".o3a"))
					{
						this.annotationManager.actionOpenWithFileName(filename);
					}
				}
			}
			// Add annotation(s)
			else if (this.addAction == action)
			{
				// Same checks as open, but the file goes to actionAddWithFileName, the call
				// openFiles also uses.
				filename = FileSelection.selectReadFile(
							Settings.getLanguage("core_uif.annotation.control.add", "Add Annotations"),
							null, null, new String[]{"o3a"}, new String[]{"Atlas 3DM Annotation format"});
				if (filename != null)
				{
					if (filename.endsWith(".o3a"))
					{
						this.annotationManager.actionAddWithFileName(filename);
					}
				}
			}
			else if (this.downloadAction == action)
			{
				// A returned name not ending in ".o3a" is ignored and nothing is written.
				filename = FileSelection.selectWriteFile(
							Settings.getLanguage("core_uif.annotation.control.download", "Download Annotations"),
							null, null, new String[]{"o3a"}, new String[]{"Atlas 3DM Annotation format"});
				if (filename != null)
				{
					if (filename.endsWith(".o3a"))
					{
						this.annotationManager.actionDownload(filename);
					}
				}
			}
			else if (this.deleteAction == action)
			{
				this.annotationManager.actionDelete();
			}
			else if (this.deleteAllAction == action)
			{
				String title = Settings.getLanguage("core_uif.annotation.control.dialog.delete_all.title", 
					"Delete All");
				String message = Settings.getLanguage("core_uif.annotation.control.dialog.delete_all.message", 
					"Do you want to delete all annotations!");
				// Asks for confirmation, and all annotations are deleted only when the dialog
				// returns 1.
				int result = MessageDialog.showQuestionDialog(this.sidebarPanel, message, title, 1);
				if (result == 1)
				{
					this.annotationManager.actionDeleteAll();
				}
			}
			else if (this.selectAction == action)
			{
				// Select and deselect reach different manager calls; deselect uses
				// actionStop(true), the same call as the stop action.
				this.annotationManager.actionSelect(true);
			}
			else if (this.deselectAction == action)
			{
				this.annotationManager.actionStop(true);
			}
			else if (this.stopAction == action)
			{
				this.annotationManager.actionStop(true);
			}
			else if (this.zoomToExtentAction == action)
			{
				this.annotationManager.actionZoomToExtent();
			}
			else if (action.isEnabled())
			{
				// Draw behaviour (draw and on/off)
				this.annotationManager.actionTools(Numbers.getInteger(action.getCommand(), 0));
			}
		}
	}

	@Override
	public final void actionPerformed(ActionEvent event)
	{
		// Only the index label is updated here; other state follows when the manager calls back.
		if (this.previousButton == event.getSource())
		{
			this.annotationManager.previousAnnotationItem();
			this.updateIndexLabel();
		}
		else if (this.nextButton == event.getSource())
		{
			this.annotationManager.nextAnnotationItem();
			this.updateIndexLabel();
		}
	}

	/**
	 * Empty handlers are required by WindowListener; only windowClosing has work to do.
	 */
	@Override
	public final void windowActivated(WindowEvent event)
	{
	}

	@Override
	public final void windowClosed(WindowEvent event)
	{
	}

	@Override
	public final void windowClosing(WindowEvent event)
	{
		// Closing the window by its frame puts the sections back into the sidebar through
		// reattach.
		this.reattach();
	}

	@Override
	public final void windowDeactivated(WindowEvent event)
	{

	}

	@Override
	public final void windowDeiconified(WindowEvent event)
	{

	}

	@Override
	public final void windowIconified(WindowEvent event)
	{

	}

	@Override
	public final void windowOpened(WindowEvent event)
	{
	}

	/**
	 * Callback from graphicsPanel, passed through unchanged to the annotation manager.
	 */
	@Override
	public final void changedGlobalGraphicAttribute(String type, int newValue)
	{
		// Pass change to the annotation manager
		this.annotationManager.changedGlobalGraphicAttribute(type, newValue);
	}

	/**
	 * Direct link toggles from graphicsPanel are likewise passed straight to the manager.
	 */
	@Override
	public final void changedGlobalGraphicAttributeDirectLink(boolean check)
	{
		this.annotationManager.changedGlobalGraphicAttributeDirectLink(check);
	}

	 /**
	  * Called to notify that the visibility changed
	  */
	public final void changeVisibleSidebarPanel()
	{
		// isShowing is false when the root panel or any ancestor is hidden, so the manager learns
		// whether the sidebar is really on screen.
		Component component;
		component = this.getComponent();
		this.annotationManager.changeVisibleSidebarPanel(component.isShowing());
	}

	@Override
	public final void mouseClicked(MouseEvent event)
	{
		// Only the expand label reacts to clicks; each click flips expanded, swaps the arrow icon,
		// rebuilds the inspector content and repacks the dialog when it is visible.
		if (this.expandLabel == event.getSource())
		{
			if (this.expanded == false)
			{
				this.expanded = true;
				this.expandLabel.setIcon(this.loadIcon("arrow_down.png"));
				this.updateInspectorContent();
				if ((this.getDialog() != null) && (this.getDialog().isVisible() == true))
				{
					this.getDialog().pack();
				}
			}
			else
			{
				this.expanded = false;
				this.expandLabel.setIcon(this.loadIcon("arrow_right.png"));
				this.updateInspectorContent();
				if ((this.getDialog() != null) && (this.getDialog().isVisible() == true))
				{
					this.getDialog().pack();
				}
			}
		}
	}

	@Override
	public final void mouseEntered(MouseEvent event)
	{
	}

	@Override
	public final void mouseExited(MouseEvent event)
	{
		// Leaving any button that has this listener restores the manager's description and the
		// mode-only borders.
		Object object;
		object = event.getSource();
		if (object instanceof JButton)
		{
			this.setDescription(null);
			this.updateButtonBorders(null);
		}
	}

	@Override
	public final void mousePressed(MouseEvent event)
	{
	}

	@Override
	public final void mouseReleased(MouseEvent event)
	{
	}

	@Override
	public final void mouseDragged(MouseEvent e)
	{
	}

	@Override
	public final void mouseMoved(MouseEvent event)
	{
		// Hovering a drawing button shows its type title and highlights its border in addition to
		// the active mode's button.
		Object object;
		object = event.getSource();
		if (object instanceof JButton)
		{
			JButton button = (JButton) object;
			this.setDescription(button.getActionCommand());
			this.updateButtonBorders(button);
		}
	}

	@Override
	public final void itemStateChanged(ItemEvent event)
	{
		// Update draw mode of MeasureManager
		if (event.getSource() == this.drawModeCombo)
		{
			// Runs for both the deselection and the selection event of a combo change; each reads
			// the current selection, so the draw mode is set and reset for both events.
			int mode;
			Object object;
			ItemHolder itemHolder;
			MeasureManager measureManager;

			object = this.drawModeCombo.getSelectedItem();
			// A null selection leaves the measure manager untouched.
			if (object == null)
			{
				return;
			}
			itemHolder = (ItemHolder) object;
			// The item value is the Integer 1, 2 or 3 put into the model in the constructor.
			mode = ((Integer) itemHolder.getObject()).intValue();
			measureManager = this.annotationManager.getMeasureManager();
			measureManager.setDrawMode(mode);
			// Reset the ongoing operations in the MeasureManager (in case there was already a path drawn)
			measureManager.reset(false,-1);
		}
	}

	/**
	 * Resets the measure and annotation select functions of all 3D map viewers except the active one to their default
	 * function, and optionally those of the 2D function manager to the pan function
	 *
	 * @param activeMapViewer viewer to leave untouched, may be null
	 * @param is2D if true the 2D function manager is reset as well
	 */
	@SuppressWarnings("deprecation")
	private void resetMeasureFunctions(MapViewer activeMapViewer, boolean is2D)
    {
		MapViewer[] viewers;
		// The viewers come from the measure manager, so only viewers it knows about are reset.
		viewers = this.annotationManager.getMeasureManager().getViewers();
		ViewportFunctionManager viewFunctionManager;
		ViewportFunction function;
		
		// Iterate all 3D mapviewers and swap a measure or select function by the default function
		for (MapViewer mapViewer : viewers)
		{
			// The active viewer is left alone so the function just chosen there is not replaced.
			if ((activeMapViewer != null) && (activeMapViewer == mapViewer))
			{
			}
			else
			{				
				// Only measure and annotation select functions are replaced by the viewer's
				// default; any other active function stays.
				function = mapViewer.getActiveFunction();
				if ((function instanceof MeasureFunction3D) || (function instanceof AnnotationSelectFunction3D))
				{
					// Remove the current MeasureFunction3D, migrates to default function
					mapViewer.getViewFunctionManager().setActiveFunction(mapViewer.getDefaultFunction());
				}
			}
		}
		
		// Remove MeasureFunction2D also
		if (is2D)
		{
			// The 2D manager may be absent, in which case there is nothing to reset.
			viewFunctionManager = this.desktop.getViewportFunctionManager2D();
			
			if (viewFunctionManager != null)
			{
				if (viewFunctionManager.getActiveFunction() != null)
				{
					function = viewFunctionManager.getActiveFunction();
					if ((function instanceof MeasureFunction2D) || (function instanceof AnnotationSelectFunction2D))
					{
						// Replace the current 2D measure or select function by the pan function
						PanFunction panFunction;
						// The pan function is looked up by class name and cast, then made active
						// in place of the 2D measure or select function.
						panFunction = (PanFunction) viewFunctionManager.findFunctionByClassName(
								PanFunction.class.getName());
						viewFunctionManager.setActiveFunction(panFunction);						
					}
				}
			}
		}
    }

	@Override
	public final void activatedFunction(ViewportFunctionManager manager) throws Exception
	{
		ViewportFunction function;
		// A null active function means nothing was activated, so no buttons or viewers change.
		function = manager.getActiveFunction();
		if (function == null)
		{
			return;
		}
		
		// Update select and deselect button
		this.updateToolButtons();
				
		boolean resetSelectAnnotation;
		// The branch is chosen by which manager fired; measure and select functions are left
		// running, any other function stops the selection and resets the others.
		if (manager == this.desktop.getViewportFunctionManager2D())
		{
			// 2D function manager
			if ((function instanceof MeasureFunction2D) || (function instanceof AnnotationSelectFunction2D))
			{
			}
			else
			{
				// Stop the selection and reset the measure functions of the viewers
				resetSelectAnnotation = this.annotationManager.hasSelectedAnnotationItem();
				// actionStop is called with false here, while the stop and deselect actions pass
				// true, and only when a selection exists.
				if (resetSelectAnnotation == true)
				{
					this.annotationManager.actionStop(false);
				}
				// From the 2D manager every 3D viewer is reset, since no 3D viewer is active, and
				// the 2D manager is skipped because it fired this call.
				this.resetMeasureFunctions(null, false);
			}
		}
		else if (manager == this.desktop.getViewportFunctionManager3D())
		{
			// 3D function manager
			if ((function instanceof MeasureFunction3D) || (function instanceof AnnotationSelectFunction3D))
			{
			}
			else
			{
				// Stop the selection and reset the measure functions of the other viewers
				resetSelectAnnotation = this.annotationManager.hasSelectedAnnotationItem();
				if (resetSelectAnnotation == true)
				{
					this.annotationManager.actionStop(false);
				}
				// From the 3D manager its own viewer is skipped and the 2D manager is reset too;
				// for example activating pan there turns a running 2D measure function into pan.
				this.resetMeasureFunctions(this.desktop.getViewerComponent3D().getMapViewer(), true);
			}
		}
		else if (manager == this.desktop.getViewportFunctionManagerGL())
		{
			// GL function manager
			if ((function instanceof MeasureFunction3D) || (function instanceof AnnotationSelectFunction3D))
			{
			}
			else
			{
				resetSelectAnnotation = this.annotationManager.hasSelectedAnnotationItem();
				if (resetSelectAnnotation == true)
				{
					this.annotationManager.actionStop(false);
				}
				// The GL manager follows the same rule as the 3D manager with the GL viewer
				// skipped.
				this.resetMeasureFunctions(this.desktop.getViewerComponentGL().getMapViewer(), true);
			}
		}
	}

	@Override
	public final void deactivatingFunction(ViewportFunctionManager manager) throws Exception
	{
	}

	@Override
	public final void triggeringFunction(ViewportFunctionManager manager) throws Exception
	{
	}

	/**
	 * Gets the view depth set by the slider
	 *
	 * @param slider the depth slider
	 * @return the view depth, 0.0 for infinite
	 */
	private static double getViewDepth(JSlider slider)
	{
		// Value 100 maps to 0.0, which means unlimited; any other value v gives v + 1, so 0 gives
		// 1, 42 gives 43 and 99 gives 100, making the finite range 1 to 100.
		double viewDepth;
		int value;
		value = slider.getModel().getValue();
		// Set depth to infinite when depth equals 100, otherwise add a certain depth
		if (value == 100)
		{
			viewDepth = 0.0;
		}
		else
		{
			viewDepth = (value + 1);
		}
		return (viewDepth);
	}

	/**
	 * Updates the view depth label and set the view depth in the measure manager
	 *
	 * @param render If true the viewer will be rendered
	 */
	private void updateViewDepth(boolean render)
	{
		// The label shows the infinity sign for 0.0 and otherwise the rounded whole number in
		// metres, for example 43.0 gives "43 m".
		double viewDepth;

		viewDepth = getViewDepth(this.depthSlider);
		if (viewDepth == 0.0)
		{
			this.depthValueLabel.setText("\u221E");
		}
		else
		{
			int value;
			value = Double.valueOf(Math.round(viewDepth)).intValue();
			this.depthValueLabel.setText(value + " m");
		}
		// Set the viewdepth in measure manager and render viewer
		this.annotationManager.setViewDepth(viewDepth);
		// Rendering is skipped during construction, where this is called with false, and done for
		// slider changes.
		if (render)
		{
			this.annotationManager.renderAllViewers();
		}
	}
	
	@Override
	public final void stateChanged(ChangeEvent event)
	{
		// If the depth slider has changed, set new depth to measureManager and redraw
		if (event.getSource() == this.depthSlider)
		{
			// The slider snaps to whole ticks and fires while dragging, so each step updates the
			// label, sets the depth and renders all viewers.
			this.updateViewDepth(true);
		}
	}
}
