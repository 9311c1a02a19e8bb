package com.torvibex.app.ext.delivery2.control;

import com.torvibex.app.ext.delivery2.Delivery2Extension;
import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;
import com.torvibex.app.ext.delivery2.process.OptionCheck;
import com.torvibex.app.ext.delivery2.process.OptionCreate;
import com.torvibex.app.ext.delivery2.process.OptionExport;
import com.torvibex.app.ext.delivery2.process.OptionTask;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.AreaTrajectory;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.interactive.fence.FenceDataSet;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.PathComponent;
import com.torvibex.orbitx.interactive.path3D.areas.AreaGrid;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.areas.IAreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.model.AreaTrajectoryObject;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.model.WKTObject;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.publics.IPathListener;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryListener;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.task.manager.IDelegateJobListener;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OTabPanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * 'Delivery' tool.
 *
 */
public final class ProcessPanel implements FenceFunctionGroup.FenceListener, IAreasOfInterest, IPathListener, ITrajectoryListener, IDelegateJobListener, ITaskListener, ToolAction.Listener, ActionListener, KeyListener {

	public static final String DELIVERY_TAB_IMAGE = Settings.getLanguage("delivery.tab.image", "Image");
	public static final String DELIVERY_TAB_VECTOR = Settings.getLanguage("delivery.tab.vector", "Vector");
	public static final String DELIVERY_TAB_POINT_CLOUD = Settings.getLanguage("delivery.tab.point_cloud", "Point Cloud");
	
	private ControlCenter controlCenter;
	private JPanel mainPanel;
	private OTabPanel tabPanel;
	private PathComponent pathComponent;
	private AreasOfInterest areasOfInterest;

	private ImagePanel imagePanel;
	private VectorPanel vectorPanel;
	private PointCloudPanel pointCloudPanel;

	private JPanel catalogListPanel;
	private JPanel segmentPanel;

	private JPanel sourcePanel;
	private JPanel structurePanel;
	private JPanel areasPanel;

	private JButton clearFenceButton;
	private JButton clearSegmentButton;
	private JRadioButton catalogListRadio;
	private JRadioButton segmentRadio;
	private JRadioButton orbitRunRadio;
	private JRadioButton exportRadio;
	private JRadioButton noClippingRadio;
	private JRadioButton fenceClipRadio;
	private JRadioButton datasetClipRadio;

	private JCheckBox createSubDirsCheck;

	private JTextArea catalogNameArea;
	private JTextArea segmentNameArea;
	private JLabel catalogLabel;
	private JLabel segmentLabel;
	private JLabel nameLabel;
	private JLabel locationLabel;
	private JLabel trajectoryLengthLabel;
	private JLabel lengthUnitLabel;
	private JLabel areaCountLabel;

	private ToolAction browseAction;
	private JTextField targetNameField;
	private JTextField targetLocationField;

	private ToolProgressBar progressBar;
	
	// Lock methods for this panel if we are updating this panel.
	private boolean updatingPanel;
	
	/**
	 * Create the supervision 'Delivery'.
	 *
	 * @param controlCenter
	 */
	public ProcessPanel(ControlCenter controlCenter) {
		// Set the control center.
		this.controlCenter = controlCenter;
		
		// Set SubPanels.
		this.imagePanel = new ImagePanel(this);
		this.vectorPanel = new VectorPanel(this);
		this.pointCloudPanel = new PointCloudPanel(this);

		// Set ToolActions.
		this.browseAction = ToolActionFactory.create("", "uif.browse", "", "", this);

		// Set Panels.
		this.mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.5f));

		// Tabs are added in the order Vector, Image, Point Cloud.
		this.tabPanel = OrbitLookAndFeel.createSideBarTabbedPane();
		this.tabPanel.addTab(DELIVERY_TAB_VECTOR, this.vectorPanel.getComponent());
		this.tabPanel.addTab(DELIVERY_TAB_IMAGE, this.imagePanel.getComponent());
		this.tabPanel.addTab(DELIVERY_TAB_POINT_CLOUD, this.pointCloudPanel.getComponent());

		// Set Path panel and add listeners.
		this.pathComponent = new PathComponent(this.getDeliveryExtension().getApplication(), ControlCenter.DELIVERY_DIALOG_TITLE, false, false, false, false, false, true, false, false, false, false);
		this.pathComponent.setSuffixName("Delivery");
		this.pathComponent.setUsingButton(true);
		this.pathComponent.setTextToggleButtonDrawTrajectory2DMap(
				Settings.getLanguage("delivery.panel.button.path.select.on.map", "Select on Map"),
				Settings.getLanguage("delivery.panel.button.path.cancel", "Cancel"));
		this.pathComponent.setTextToggleButtonDrawTrajectory3DMap(
				Settings.getLanguage("delivery.panel.button.path.select.on.map", "Select on Map"),
				Settings.getLanguage("delivery.panel.button.path.cancel", "Cancel"));
		this.pathComponent.setGPSTimes(true);
		this.pathComponent.addPathListener(this);
		this.pathComponent.setTrajectoryListener(this);
		this.pathComponent.setPathDirectory(this.getDeliveryExtension().getPathDirectory());
		this.pathComponent.setNoChoicePanel(true, true, true, true, true, true, true, true, true, true);

		// Set AreasOfInterest panel and add listeners.
		this.areasOfInterest = new AreasOfInterest(this.controlCenter.getDesktop(), null, this, ControlCenter.DELIVERY_DIALOG_TITLE, false);

		// Set comp.
		this.catalogNameArea = OrbitComponents.createTextArea(true);

		this.segmentNameArea = OrbitComponents.createTextArea(true);

		this.areaCountLabel = OrbitComponents.createLabel("");

		this.lengthUnitLabel = ManageProjectUtils.getLabelLength();
		this.trajectoryLengthLabel = OrbitComponents.createLabel("");

		// Set comp.
		this.catalogLabel = ProcessPanel.createSmallLabel("");

		this.segmentLabel = ProcessPanel.createSmallLabel("");

		// Set labels.
		this.nameLabel = OrbitComponents.createLabel(Settings.getLanguage("delivery.label.name", "Name")+" : ");
		this.locationLabel = OrbitComponents.createLabel(Settings.getLanguage("delivery.label.location", "Location")+" : ");

		// Set buttons and add listeners.
		this.clearFenceButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, Resources.getImageIcon("an_delete.gif"), null);
		this.clearFenceButton.addActionListener(this);

		// Set buttons and add listeners.
		this.clearSegmentButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, Resources.getImageIcon("an_delete.gif"), null);
		this.clearSegmentButton.addActionListener(this);

		// Set Radio buttons and add listeners.
		this.catalogListRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.radiobutton.catalog_list", "Catalog List"));
		this.catalogListRadio.addActionListener(this);
		this.catalogListRadio.setSelected(true);

		this.segmentRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.radiobutton.segment", "Segment"));
		this.segmentRadio.addActionListener(this);

		this.orbitRunRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.radiobutton.orbit_run", "Orbit Mapping Resource"));
		this.orbitRunRadio.addActionListener(this);
		this.orbitRunRadio.setSelected(true);

		this.exportRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.radiobutton.export", "Export"));
		this.exportRadio.addActionListener(this);

		this.noClippingRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.radiobutton.no_clipping", "No Clipping"));
		this.noClippingRadio.addActionListener(this);
		this.noClippingRadio.setSelected(true);

		this.fenceClipRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.radiobutton.by_fence", "Clip by Fence"));
		this.fenceClipRadio.addActionListener(this);

		this.datasetClipRadio = OrbitComponents.createRadioButton(Settings.getLanguage("delivery.radiobutton.by_dataset", "Clip by Dataset"));
		this.datasetClipRadio.addActionListener(this);

		// Set buttons.
		ButtonGroup sourceGroup = new ButtonGroup();
		// Defaults are Catalog List, Orbit Mapping Resource and No Clipping; each ButtonGroup
		// keeps one option selected at a time.
		sourceGroup.add(this.catalogListRadio);
		sourceGroup.add(this.segmentRadio);

		ButtonGroup runTypeGroup = new ButtonGroup();
		runTypeGroup.add(this.orbitRunRadio);
		runTypeGroup.add(this.exportRadio);

		ButtonGroup clippingGroup = new ButtonGroup();
		clippingGroup.add(this.noClippingRadio);
		clippingGroup.add(this.fenceClipRadio);
		clippingGroup.add(this.datasetClipRadio);

		// Set CheckBoxs and add listeners.
		this.createSubDirsCheck = OrbitComponents.createCheckBox(Settings.getLanguage("delivery.checkbox.create_subs", "Create image sub directories"));
		this.createSubDirsCheck.addActionListener(this);

		// Set InfoPanel.
		JPanel extraPanel = OrbitComponents.createPanel(new VerticalLayout());
		extraPanel.add(this.createSubDirsCheck, VerticalLayout.place(0));

		// Set the FenceFunctionGroup listener.
		this.getFenceFunctionGroup().addFenceListener(this);

		// Set fields and add listeners.
		this.progressBar = new ToolProgressBar();

		this.targetNameField = OrbitComponents.createTextField();
		this.targetNameField.addKeyListener(this);

		this.targetLocationField = OrbitComponents.createTextField();
		this.targetLocationField.addKeyListener(this);

		// Set subpanels.
		JPanel trajectoryLengthPanel = OrbitComponents.createPanel(new HorizontalLayout());
		trajectoryLengthPanel.add(this.lengthUnitLabel, HorizontalLayout.place(0));
		trajectoryLengthPanel.add(this.trajectoryLengthLabel, HorizontalLayout.place(2));
		trajectoryLengthPanel.add(this.clearSegmentButton, HorizontalLayout.place(5));

		JPanel catalogPanel = OrbitComponents.createPanel(new VerticalLayout());
		catalogPanel.add(this.catalogLabel, VerticalLayout.place(0));
		catalogPanel.add(this.catalogNameArea, VerticalLayout.place(0, true));

		this.catalogListPanel = OrbitComponents.createPanel(new VerticalLayout());
		this.catalogListPanel.add(catalogPanel, VerticalLayout.place(0, true));

		JPanel segmentPanel = OrbitComponents.createPanel(new VerticalLayout());
		segmentPanel.add(this.segmentLabel, VerticalLayout.place(0));
		segmentPanel.add(this.segmentNameArea, VerticalLayout.place(0, true));

		JPanel pathPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		pathPanel.add(this.pathComponent.getComponent());

		this.segmentPanel = OrbitComponents.createPanel(new VerticalLayout());
		this.segmentPanel.add(segmentPanel, VerticalLayout.place(0, true));
		this.segmentPanel.add(pathPanel, VerticalLayout.place(0, true));
		this.segmentPanel.add(trajectoryLengthPanel, VerticalLayout.place(0, true));
		
		this.sourcePanel = OrbitComponents.createPanel(new BorderLayout());

		this.structurePanel = OrbitComponents.createPanel(new BorderLayout());

		JPanel sourceRadioPanel = OrbitComponents.createPanel(new HorizontalLayout());
		sourceRadioPanel.add(this.catalogListRadio, HorizontalLayout.place(0));
		sourceRadioPanel.add(this.segmentRadio, HorizontalLayout.place(10));

		JPanel runTypeRadioPanel = OrbitComponents.createPanel(new HorizontalLayout());
		runTypeRadioPanel.add(this.orbitRunRadio, HorizontalLayout.place(0));
		runTypeRadioPanel.add(this.exportRadio, HorizontalLayout.place(10));

		// Add panels to 'Source' panel.
		JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel();
		sourcePanel.setLayout(new VerticalLayout());
		sourcePanel.add(sourceRadioPanel, VerticalLayout.place(0, true));
		sourcePanel.add(this.sourcePanel, VerticalLayout.place(5, true));

		// Set subpanels.
		JPanel fenceClippingPanel = OrbitComponents.createPanel(new HorizontalLayout());
		fenceClippingPanel.add(this.fenceClipRadio, HorizontalLayout.place(0));
		fenceClippingPanel.add(this.clearFenceButton, HorizontalLayout.place(5));

		JPanel datasetClippingPanel = OrbitComponents.createPanel(new HorizontalLayout());
		datasetClippingPanel.add(this.datasetClipRadio, HorizontalLayout.place(0));
		datasetClippingPanel.add(this.areaCountLabel, HorizontalLayout.place(10));

		// Add panels to 'Clipping' panel.
		JPanel clippingPanel = OrbitComponents.createPanel(new VerticalLayout());
		clippingPanel.add(this.noClippingRadio, VerticalLayout.place(0));
		clippingPanel.add(fenceClippingPanel, VerticalLayout.place(0));
		clippingPanel.add(datasetClippingPanel, VerticalLayout.place(0));

		// Add panels to 'AreasOfInterest' panel.
		this.areasPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

		// Add panels to 'Clipping/AreaOfInterest' panel.
		JPanel clippingAreasPanel = OrbitLookAndFeel.createSideBarPanel();
		clippingAreasPanel.setLayout(new VerticalLayout());
		clippingAreasPanel.add(clippingPanel, VerticalLayout.place(0, true));
		clippingAreasPanel.add(this.areasPanel, VerticalLayout.place(5, true));

		// Add panels to 'Target' panel.
		JPanel targetPanel = OrbitLookAndFeel.createSideBarPanel();
		targetPanel.setLayout(new VerticalLayout());

		JPanel locationPanel = ManageProjectUtils.fileSelectionPanel(this.targetLocationField, this.browseAction);
		targetPanel.add(this.nameLabel, VerticalLayout.place(0, true, false));
		targetPanel.add(this.targetNameField, VerticalLayout.place(2, true, false));
		targetPanel.add(this.locationLabel, VerticalLayout.place(5, true, false));
		targetPanel.add(locationPanel, VerticalLayout.place(2, true, false));

		// Add panels to 'Option' panel.
		JPanel extraPanelToUse = OrbitLookAndFeel.createSideBarPanel();
		extraPanelToUse.setLayout(new VerticalLayout());
		extraPanelToUse.add(runTypeRadioPanel, VerticalLayout.place(0, true));
		extraPanelToUse.add(this.structurePanel, VerticalLayout.place(5, true));
		extraPanelToUse.add(extraPanel, VerticalLayout.place(5, true));
		extraPanelToUse.add(this.tabPanel, VerticalLayout.place(5, true));

		// Add panels to delegatePanel.
		JPanel delegateJobPanel = this.getTaskManager().getDelegateJobPanel(this, this.progressBar, true, true, false);
		JPanel sourcePanelToUse = ManageProjectUtils.getPanelSource(sourcePanel);
		this.mainPanel.add(sourcePanelToUse, VerticalLayout.place(0, true));

		JPanel clippingAreasPanelToUse = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("delivery.label.clipping", "Clipping"), new JComponent[]{clippingAreasPanel});
		this.mainPanel.add(clippingAreasPanelToUse, VerticalLayout.place(2, true));

		JPanel targetPanelToUse = ManageProjectUtils.getPanelTarget(targetPanel);
		this.mainPanel.add(targetPanelToUse, VerticalLayout.place(2, true));

		JPanel extraPanelAllToUse = ManageProjectUtils.getPanelOptions(extraPanelToUse);
		this.mainPanel.add(extraPanelAllToUse, VerticalLayout.place(2, true));

		JPanel delegateJobPanelToUse = ManageProjectUtils.getPanelProcess(delegateJobPanel);
		this.mainPanel.add(delegateJobPanelToUse, VerticalLayout.place(2, true));

		// Add listener.
		this.getTaskManager().addTaskListener(this);
	}

	/**
	 * Create a small JLabel used in this extension.
	 *
	 * @param text
	 * @return
	 */
	private static JLabel createSmallLabel(String text) {
		// Set label.
		JLabel label = OrbitComponents.createLabel(text);

		// Derive font.
		Font font = label.getFont();
		// Small labels use an 11 point font.
		font = font.deriveFont(11f);
		label.setFont(font);

		// Set label.
		return label;
	}

	/**
	 * Get the 'Delivery' component.
	 *
	 * @return
	 */
	public final JComponent getComponent() {
		return this.mainPanel;
	}

	/**
	 * Get the 'Delivery' extension.
	 *
	 * @return
	 */
	public final Delivery2Extension getDeliveryExtension() {
		return this.controlCenter.getDeliveryExtension();
	}

	/**
	 * Get the 'ControlCenter' of this extension.
	 *
	 * @return
	 */
	public final ControlCenter getControlCenter() {
		return this.controlCenter;
	}

	/**
	 * Get the TaskManager of this extension.
	 *
	 * @return
	 */
	public final TaskManager getTaskManager() {
		return this.controlCenter.getTaskManager();
	}

	/**
	 * Get the FenceFunctionGroup to use in this extension.
	 *
	 * @return
	 */
	public final FenceFunctionGroup getFenceFunctionGroup() {
		ViewportFunctionManager viewportFunctionManager2D;
		FenceFunctionGroup fenceFunctionGroup;

		// Get fence.
		viewportFunctionManager2D = this.controlCenter.getDesktop().getViewportFunctionManager2D();
		// Looked up by name on each call; the cast relies on the group registered under that name
		// being a FenceFunctionGroup.
		fenceFunctionGroup = (FenceFunctionGroup)viewportFunctionManager2D.findFunctionGroup("FenceFunctionGroup");

		// Fence function group.
		return fenceFunctionGroup;
	}

	/**
	 * Get DeliveryDataType.
	 *
	 * @return
	 */
	public final DeliveryDataType getDeliveryDataType() {
		return this.getControlCenter().getDeliveryDataType();
	}

	/**
	 * Update the JPanel to show 'Catalog List' or 'Segment' panel.
	 */
	private void updateSourcePanel(){
		// Remove all panels.
		this.sourcePanel.removeAll();
		// Without a data type the source area stays empty.
		if (this.getDeliveryDataType() != null){
			if (this.catalogListRadio.isSelected()){
				this.sourcePanel.add(this.catalogListPanel, BorderLayout.CENTER);
			} else {
				this.sourcePanel.add(this.segmentPanel, BorderLayout.CENTER);
			}
		}

		// Revalidate panel and repaint.
		this.sourcePanel.revalidate();
		this.sourcePanel.repaint();
	}

	/**
	 * Update the JLabel of Run Structure to copy (show the name of from which
	 * Group of Run / Mapping Resource the structure is copied).
	 */
	private void updateStructureLabel(){
		// Remove all panels.
		this.structurePanel.removeAll();
		if (this.getDeliveryDataType() != null){
			// Get label.
			String labelText = Settings.getLanguage("delivery.label.structure", "Structure copied from") + " : ";
			JLabel label = OrbitComponents.createLabel(labelText);
			this.structurePanel.add(label, BorderLayout.NORTH);
			
			// Get label.
			DeliveryDataType dat = this.getDeliveryDataType();
			// Clicking the name opens the folder that holds the declaration's project file.
			ProjectDeclaration declaration = dat.getDeclarationRunStructure(this.getDeliveryExtension());
			JLabel comp;
			if (declaration != null){
				// Set label.
				String text = declaration.getName();
				comp = OrbitComponents.createUnderlinedLabel(text, false);
				
				// Derive label.
				Font font = comp.getFont();
				font = font.deriveFont(11f);
				comp.setFont(font);
				
				// Set label.
				comp.setToolTipText(declaration.getName());

				// Add mouse listener.
				comp.addMouseListener(new MouseListener() {

					@Override
					public void mouseClicked(MouseEvent event) {
						Document.openDocument(new File(declaration.getProjectFile()).getParent());
					}

					@Override
					public void mousePressed(MouseEvent event) {
					}

					@Override
					public void mouseReleased(MouseEvent event) {
					}

					@Override
					public void mouseEntered(MouseEvent event) {
					}

					@Override
					public void mouseExited(MouseEvent event) {
					}
				});

				// Set cursor.
				comp.setCursor(new Cursor(Cursor.HAND_CURSOR));
			} else {
				// Get label.
				String text = Settings.getLanguage("delivery.label.structure.no", "Nothing selected");
				comp = ProcessPanel.createSmallLabel(text);
			}

			// Set label.
			comp.setBorder(new EmptyBorder(0, 10, 0, 0));
			this.structurePanel.add(comp, BorderLayout.CENTER);
		}

		// Revalidate panel and repaint.
		this.structurePanel.revalidate();
		this.structurePanel.repaint();
	}

	/**
	 * Update the JPanel to show areasOfInterest panel or not.
	 */
	private void updateAreasPanel(){
		this.areasPanel.removeAll();
		// The areas of interest list is shown only for Clip by Dataset.
		if (this.datasetClipRadio.isSelected()){
			this.areasPanel.add(this.areasOfInterest.getComponent());
		}

		// Revalidate panel and repaint.
		this.areasPanel.revalidate();
		this.areasPanel.repaint();
	}

	/**
	 * Update the JLabel of area count of areas of interest.
	 */
	private void updateAreaCountLabel(){
		// Clear label.
		this.areaCountLabel.setText("");
		if (this.getDeliveryDataType() != null){
			// Example: 1 gives "(1 area)", 0 gives "(0 areas)", 3 gives "(3 areas)".
			int areaCount = this.getDeliveryDataType().getNumberOfAreasOfInterest();
			String areaCountText;
			if (areaCount == 1) {
				areaCountText = "(" + areaCount + " area)";
			} else {
				areaCountText = "(" + areaCount + " areas)";
			}
			this.areaCountLabel.setText(areaCountText);
		}
	}

	/**
	 * Clear the path-directory and all files in the folder.
	 */
	public final void clearSelectedPart(){
		// Delete the entire directory of the path.
		this.pathComponent.clearPathDirectory();
		this.pathComponent.clearPanel();

		// Delete all files in the path directory.
		try {
			// Get the path directory.
			ProcessPanel panel = this;
			// The path component is cleared even when there is no path directory. Each file is
			// released from FileMonitor before it is deleted; subdirectories and their content are
			// left in place. Failures are logged and not rethrown.
			File pathDirectory = panel.getDeliveryExtension().getPathDirectory();
			if (pathDirectory == null){
				return;
			}

			// Delete all files in this list.
			File[] files = pathDirectory.listFiles();
			for (int i=0; i<files.length; i++){
				// Get file.
				File file = files[i];

				// Delete file in the path directory, not the directory.
				if (!file.isDirectory()){
					FileMonitor.releaseFile(file.getPath());
					file.delete();
				}
			}

		} catch (Exception ex){
			Message.printError("ProcessPanel", ex, "Error while deleting files in path directory");
		}
	}

	/**
	 * Update the JLabel of the length of the trajectory segment.
	 */
	private void updateTrajectoryLength(){
		// Reset label.
		this.trajectoryLengthLabel.setText("");

		// Get DeliveryDataType.
		DeliveryDataType deliveryDataType = this.getDeliveryDataType();
		if (deliveryDataType != null){
			// Set label.
			SpatialLine spatialLine = deliveryDataType.getSegmentSpatialLine();
			String text = ControlManager.getTrajectoryLength(spatialLine, deliveryDataType.getSegmentSpatialLineCRS());
			this.trajectoryLengthLabel.setText(text);
		}
	}

	/**
	 * Update panel.
	 *
	 * @param resetToUse Always reset the panel.
	 */
	public final void setPanel(boolean resetToUse) {
		// Process status.
		if (this.isProcessing()) {
			return;
		}

		// Clear XML File in project directory.
		if (resetToUse){
			// With resetToUse the current control values are written to the XML file first, with
			// fence and segment passed as null, and nothing is read back from the data type below.
			// The rest of the method then only refreshes labels, layout and enable states.
			this.setValuesInXMLFile(null, null, null);
		}

		// Set Panel values from declaration (XML File) and values from delivery data.
		boolean reset = resetToUse;
		ProcessPanel panel = this;
		// Everything inside this try sets updatingPanel, so the action handlers stay quiet while
		// the controls are changed from code.
		try {
			// Set updating panel.
			panel.updatingPanel = true;

			/*
			 * Get DeliveryDataType.
			 */
			DeliveryDataType deliveryDataType = panel.getDeliveryDataType();

			// Load the values of the DeliveryDataType when we don't reset.
			if (!reset && deliveryDataType != null){
				/*
				 * Set Source Panel.
				 */
				String sourceType = deliveryDataType.getSourceType();
				Message.print("ProcessPanel", "Source type : "+sourceType);
				// The strings compared in this method must match the ones setValuesInXMLFile
				// writes: "CatalogList" or "Segment", "no", "fence" or "dataset", and "OrbitRun"
				// or "Export". Any source value other than "CatalogList" selects Segment.
				if (sourceType.equals("CatalogList")) {
					panel.catalogListRadio.setSelected(true);
				} else {
					panel.segmentRadio.setSelected(true);
				}

				// Set run groups from the project files of 'deliveryDataType'.
				deliveryDataType.clearCatalogLists();
				String[] projectFiles = deliveryDataType.getProjectFiles();
				Message.print("ProcessPanel", "Project files : "+projectFiles.length);
				for (int i=0; i<projectFiles.length; i++){
					String projectFile = projectFiles[i];
					
					// If 'projectFile' is not empty.
					if (projectFile.trim().length() == 0){
						continue;
					}

					// Find the group of runs of the project-file.
					ProjectDeclaration run = panel.getDeliveryExtension().findRunGroup(projectFile);
					if (run != null){
						Message.print("ProcessPanel", "Group of Runs : "+run);
						deliveryDataType.addCatalogRunGroup(run);
					} else {
						Message.printError("ProcessPanel", "Can't found Group of Runs : "+projectFile);
					}

				}

				// Set runs from the run files of 'deliveryDataType'.
				String[] runFiles = deliveryDataType.getRunFiles();
				Message.print("ProcessPanel", "Mapping Resource files : "+runFiles.length);
				for (int i=0; i<runFiles.length; i++){
					String runFile = runFiles[i];
					
					// If 'runFile' is not empty.
					if (runFile.trim().length() == 0){
						continue;
					}

					// Find the run of the run-file.
					ProjectDeclaration run = panel.getDeliveryExtension().findRun(runFile);
					if (run != null){
						Message.print("ProcessPanel", "Mapping Resource : "+run);
						deliveryDataType.addCatalogRun(run);
					} else {
						Message.printError("ProcessPanel", "Can't found Mapping Resource : "+runFile);
					}

				}

				/*
				 * Clipping.
				 */
				// Set using clipping.
				String useClipping = deliveryDataType.getUseClipping();
				Message.print("ProcessPanel", "Use clipping : "+useClipping);
				// Any value other than "fence" or "dataset", including "no", selects No Clipping.
				if (useClipping.equals("fence")) {
					panel.fenceClipRadio.setSelected(true);
				} else if (useClipping.equals("dataset")) {
					panel.datasetClipRadio.setSelected(true);
				} else {
					panel.noClippingRadio.setSelected(true);
				}

				// Set fence boundry.
				String fenceBoundryAreaWkt = deliveryDataType.getFenceBoundry();
				if (fenceBoundryAreaWkt != null && fenceBoundryAreaWkt.trim().length() != 0){
					Message.print("ProcessPanel", "We have a fence boundry");
				} else {
					Message.print("ProcessPanel", "No fence boundry");
				}
				deliveryDataType.setFenceBoundryArea(fenceBoundryAreaWkt);

				/*
				 * Set segment.
				 */
				// Get Path.
				String pathWkt = deliveryDataType.getSegmentPath();
				if (pathWkt != null && pathWkt.trim().length() != 0){
					Message.print("ProcessPanel", "We have a segment path");
				} else {
					Message.print("ProcessPanel", "No segment path");
				}

				// Get CRS of path.
				String crs = deliveryDataType.getSegmentPathCRS();
				Message.print("ProcessPanel", "CRS of the segment path : "+crs);

				// Set SpatialLine of path.
				deliveryDataType.setSegmentSpatialLine(pathWkt, crs);

				// Set areasOfInterest.
				Message.print("ProcessPanel", "Set areas of interest");
				deliveryDataType.setAreasOfInterest();

				/*
				 * Get Run from segment option from run-structure.
				 */
				// Get the open project in application.
				Project openProject = panel.getDeliveryExtension().getOpenProject();
				// Segment run resolution. Without an open project the stored segment run file is
				// used. If that is blank, the application's expected mapping run is taken only
				// when OptionCheck accepts it, and the stored segment path is then cleared because
				// it was not recorded against that run.
				if (openProject == null){
					// Get Run File with segment option.
					String runFile = deliveryDataType.getSegmentRunFile();
					Message.print("ProcessPanel", "Segment Mapping Resource : "+runFile);

					// If 'runFile' is not empty.
					deliveryDataType.setSegmentRun(null);
					if (runFile.trim().length() != 0){
						Project run = panel.getDeliveryExtension().getRun(runFile);
						Message.print("ProcessPanel", "Mapping Resource : "+run);
						deliveryDataType.setSegmentRun(run);
					} else {
						Message.print("ProcessPanel", "Try to get expected Mapping Resource");

						// Get the expected Mapping Resource of the application.
						openProject = PanoramaExtensionUtils.getExpectedMappingRunToUse(panel.getDeliveryExtension().getApplication(), false);
						Message.print("ProcessPanel", "Segment Mapping Resource : "+openProject);
						
						deliveryDataType.setSegmentRun(null);
						boolean check = OptionCheck.checkRun(openProject);
						if (check) {
							Message.print("ProcessPanel", "Mapping Resource : "+openProject.getProjectFileName());
							deliveryDataType.setSegmentRun(openProject);

							// Clear old segment path.
							deliveryDataType.clearSegmentPath();
						}
					}
				} else {
					// Check the open project in application.
					Message.print("ProcessPanel", "Check open project : "+openProject.getName());
					// An open project that fails OptionCheck is not used; the stored segment run
					// file is tried instead, and the segment run stays null when that file is
					// blank.
					boolean check = OptionCheck.checkRun(openProject);
					if (!check) {
						// Get Run File with segment option.
						String runFile = deliveryDataType.getSegmentRunFile();
						Message.print("ProcessPanel", "Segment Mapping Resource : "+runFile);

						// If 'runFile' is not empty.
						deliveryDataType.setSegmentRun(null);
						if (runFile.trim().length() != 0){
							Project run = panel.getDeliveryExtension().getRun(runFile);
							Message.print("ProcessPanel", "Mapping Resource : "+run);
							deliveryDataType.setSegmentRun(run);
						}
					} else {
						Message.print("ProcessPanel", "Mapping Resource : "+openProject.getProjectFileName());
						deliveryDataType.setSegmentRun(openProject);

						// Clear old segment path.
						String runFile = deliveryDataType.getSegmentRunFile();
						// A segment drawn on a different run is dropped: the stored path is kept
						// only when the stored run file equals the open project's file path.
						if (!runFile.equals(openProject.getProjectFile().getPath())) {
							deliveryDataType.clearSegmentPath();
						}
					}
				}

				/*
				 * Target.
				 */
				// Set Target name.
				String targetName = deliveryDataType.getTargetName();
				Message.print("ProcessPanel", "Target name : "+targetName);
				panel.targetNameField.setText(targetName);

				// Set Target location.
				String targetLocation = deliveryDataType.getTargetLocation();
				Message.print("ProcessPanel", "Target location : "+targetLocation);
				panel.targetLocationField.setText(targetLocation);

				/*
				 * Option.
				 */
				String optionType = deliveryDataType.getOptionType();
				Message.print("ProcessPanel", "Option type : "+optionType);
				// Any value other than "OrbitRun" selects Export.
				if (optionType.equals("OrbitRun")) {
					panel.orbitRunRadio.setSelected(true);
				} else {
					panel.exportRadio.setSelected(true);
				}

			}

			/*
			 * Set monitors and labels in panel.
			 */
			// Update 'Catalog List' and 'Segment' panel.
			panel.catalogLabel.setText("");
			panel.catalogNameArea.setText("");
			panel.catalogNameArea.setVisible(false);
			this.updateProgressMonitor();
			if (deliveryDataType != null){
				// If we have catalog runs.
				if (deliveryDataType.hasCatalogRuns()){
					// Show the selected runs.
					ProjectDeclaration[] runs = deliveryDataType.getCatalogRuns();
					if (runs.length == 1){
						String text = Settings.getLanguage("delivery.run.label", "Mapping Resource") + " : ";
						panel.catalogLabel.setText(text);
						panel.catalogNameArea.setText(runs[0].getName());
						panel.catalogNameArea.setVisible(true);
					} else {
						String text = runs.length + " " + Settings.getLanguage("delivery.runs.label", "Mapping Resources selected");
						panel.catalogLabel.setText(text);
						panel.catalogNameArea.setText("");
						panel.catalogNameArea.setVisible(false);
					}
				} else if (deliveryDataType.hasCatalogRunGroups()){
					// Show the selected groups of runs.
					ProjectDeclaration[] runGroups = deliveryDataType.getCatalogRunGroups();
					if (runGroups.length == 1){
						String text = Settings.getLanguage("delivery.run_group.label", "Group of Runs") + " : ";
						panel.catalogLabel.setText(text);
						panel.catalogNameArea.setText(runGroups[0].getName());
						panel.catalogNameArea.setVisible(true);
					} else {
						String text = runGroups.length + " " + Settings.getLanguage("delivery.run_groups.label", "Groups of Runs selected");
						panel.catalogLabel.setText(text);
						panel.catalogNameArea.setText("");
						panel.catalogNameArea.setVisible(false);
					}
				} else {
					// Set message that we can add from the catalog.
					String text = Settings.getLanguage("delivery.choose.catalog_list.label", "Add from catalog");
					panel.catalogLabel.setText(text);
					panel.catalogNameArea.setText("");
					panel.catalogNameArea.setVisible(false);
				}

				// Get segment project.
				Project segmentRun = deliveryDataType.getSegmentRun();
				// segmentLabel and segmentNameArea are shown alternately: the run name when a
				// segment run is resolved, otherwise the hint to open a Mapping Resource first.
				if (segmentRun != null) {
					// Set text and visible.
					panel.segmentLabel.setText("");
					panel.segmentLabel.setVisible(false);
					panel.segmentNameArea.setText(segmentRun.getName());
					panel.segmentNameArea.setVisible(true);
				} else {
					// Set message that we first have to open a Mapping Resource.
					String text = Settings.getLanguage("delivery.open.segment.label", "First open a Mapping Resource");
					panel.segmentLabel.setText(text);
					panel.segmentLabel.setVisible(true);
					panel.segmentNameArea.setText("");
					panel.segmentNameArea.setVisible(false);
				}
			}

			// Updating panel false.
			panel.updatingPanel = false;

		} catch (Exception ex){
			panel.updatingPanel = false;
			Message.printError("ProcessPanel", ex, "Error while set components");
		}

		// Set source panel and set run structure.
		this.updateSourcePanel();
		this.updateStructureLabel();
		this.updateAreasPanel();
		this.updateComponentsEnabled();

		// Set components in all subpanels.
		this.setSubPanels(reset);

		// Set extra options.
		this.updateExtraOptions(reset);

		// Update trajectory length.
		this.updateTrajectoryLength();

		// Update area count label.
		this.updateAreaCountLabel();

	}

	/**
	 * Set the enabled components in all selections.
	 *
	 * @param resetToUse
	 */
	private void setSubPanels(boolean resetToUse){
		this.vectorPanel.setPanel(resetToUse);
		this.imagePanel.setPanel(resetToUse);
		this.pointCloudPanel.setPanel(resetToUse);
	}

	/**
	 * Set extra options in info panel.
	 *
	 * @param reset
	 */
	private void updateExtraOptions(boolean reset){
		ProcessPanel panel = this;
		try {
			// If we are processing.
			if (panel.isProcessing()) {
				panel.createSubDirsCheck.setEnabled(false);
				return;
			}

			// Get DeliveryDataType.
			DeliveryDataType deliveryDataType = panel.controlCenter.getDeliveryDataType();
			if (deliveryDataType == null){
				panel.createSubDirsCheck.setEnabled(false);
				return;
			}

			// createSubDirsCheck.
			panel.createSubDirsCheck.setEnabled(false);
			// Image sub directories can only be chosen for a catalog list source.
			if (panel.catalogListRadio.isSelected()) {
				panel.createSubDirsCheck.setEnabled(true);
			}

			if (!reset){
				boolean createImageSubDirs = deliveryDataType.getCreateImageSubDirs();
				panel.createSubDirsCheck.setSelected(createImageSubDirs);
			} else {
				// On reset a Segment source clears the box; a catalog list source keeps its
				// current state.
				if (panel.segmentRadio.isSelected()) {
					panel.createSubDirsCheck.setSelected(false);
				}
			}

		} catch (Exception ex){
			Message.printError("ProcessPanel", ex, "Error while set extra options");
		}
	}
	
	/**
	 * Reset the 'ImagePanel'.
	 */
	public final void setImagePanel(){
		ProcessPanel panel = this;
		panel.imagePanel.setPanel(true);
	}
	
	/**
	 * When a user starts a new Delivery. 
	 * We force the defaults.
	 */
	public final void setDefaultWhenStartNewDelivery(){
		ProcessPanel panel = this;
		panel.vectorPanel.setDefaultWhenStartNewDelivery();
		panel.imagePanel.setDefaultWhenStartNewDelivery();
		panel.pointCloudPanel.setDefaultWhenStartNewDelivery();
	}

	/**
	 * Reset components after the process has completed. Enable all selection in
	 * this panel.
	 */
	private void resetAfterProcess(){
		// Update extra options.
		this.updateExtraOptions(true);
		
		// Set panel.
		this.controlCenter.setPanelWhenProcessing();
		
		// Enable all TabPanels.
		this.vectorPanel.enabledComponents();
		this.imagePanel.enabledComponents();
		this.pointCloudPanel.enabledComponents();
	}
	
	/**
	 * Get if we always use the 'shapefile' format.
	 * 
	 * @return
	 */
	public final boolean isShpFormat(){
		return this.vectorPanel.isShpFormat();
	}

	/**
	 * Update the document progress monitor used for this extension.
	 */
	private void updateProgressMonitor(){
		// Update progress monitor and labels.
		try {
			// Get DeliveryDataType.
			DeliveryDataType deliveryDataType = this.getDeliveryDataType();
			// The monitor is cleared unless a data type reports its process as done; only then is
			// the done text shown.
			if (deliveryDataType == null){
				// Clear the progress monitor.
				ManageProjectUtils.clearProgressMonitor(this.progressBar);
				return;
			}

			// Get if the process is done.
			boolean processDone = deliveryDataType.isProcessDone();
			if (!processDone){
				// Clear the progress monitor.
				ManageProjectUtils.clearProgressMonitor(this.progressBar);
				return;
			}

			// Set start monitor.
			this.progressBar.getMonitor().setMessage(OrbitNaming.getDoneText());

		} catch (Exception ex){
			Message.printError("ProcessPanel", ex, "Error while set progress monitor");
		}
	}

	/**
	 * Check if the target is incomplete or its output already exists, so that
	 * the delivery can't be started.
	 * 
	 * @param targetName
	 * @param targetLocation
	 * @param useAreaDataset
	 * @param areas
	 * @return
	 */
	private static boolean hasMissingOutputs(String targetName, String targetLocation, boolean useAreaDataset, ArrayList<AreaGrid> areas) {
		// Returns true when Start must stay disabled. A blank name or location always blocks, and
		// so does a location folder that doesn't exist. Without the areas dataset only the single
		// output folder location/name is checked, and it blocks when it already exists, so an
		// earlier delivery with the same name is never written over.
		if (targetName.trim().length() == 0 || targetLocation.trim().length() == 0) {
			return true;
		}
		File targetLocationFile = new File(targetLocation);
		if (!targetLocationFile.exists()) {
			return true;
		}
		if (!useAreaDataset) {
			File run = new File(targetLocation, targetName);
			return run.exists() ? true : false;
		}
		// With the areas dataset an empty area list blocks. Otherwise the loop stops at the first
		// area whose run name is null, which blocks, or at the first area whose output folder is
		// missing, which allows Start. If every area's output already exists, check keeps its
		// initial true and Start stays blocked. Example: areas A and B with A's output present and
		// B's missing gives false; both present gives true; A with a null run name gives true
		// whatever B holds.
		if (areas.size() == 0) {
			return true;
		}
		boolean check = true;
		for (int i=0; i<areas.size(); i++) {
			AreaGrid grid = areas.get(i);
			String run = grid.getRunName(targetName);
			if (run == null) {
				check = true;
				break;
			}
			File runFile = new File(targetLocationFile, run);
			if (!runFile.exists()) {
				check = false;
				break;
			}
		}
		return check;
	}

	/**
	 * Save temporarily exported values in the XML-file in the project
	 * directory. Used when updating the 'Delivery' dialog-box.
	 * 
	 * @param fenceBoundry
	 * @param segmentObject
	 * @param segmentObjectCrs
	 */
	public final void setValuesInXMLFile(String fenceBoundry, WKTObject segmentObject, String segmentObjectCrs){
		// Get DeliveryDataType.
		DeliveryDataType deliveryDataType = this.getDeliveryDataType();
		if (deliveryDataType == null){
			return;
		}

		/*
		 * Set Source panel.
		 */
		// Source panel.
		String sourceType = "CatalogList";
		// Every control is read back here, so each call stores the full current state. The fence
		// CRS comes from the viewport only when a fence WKT is passed, and is "" otherwise.
		if (this.segmentRadio.isSelected()){
			sourceType = "Segment";
		}

		/*
		 * Clipping.
		 */
		// Set clipping.
		String clipping = "no";
		if (this.fenceClipRadio.isSelected()) {
			clipping = "fence";
		} else if (this.datasetClipRadio.isSelected()) {
			clipping = "dataset";
		}

		/*
		 * Get Fence values if we use a fence.
		 */
		String fenceBoundryCRS = "";
		if (fenceBoundry != null){
			// Get fence CRS.
			fenceBoundryCRS = this.controlCenter.getViewportComponent().getViewDefinition().getCRS();
		}

		/*
		 * Target panel.
		 */
		// Set values from the 'Target' panel.
		String targetName = this.targetNameField.getText();
		String targetLocation = this.targetLocationField.getText();

		/*
		 * Option panel.
		 */
		// Set option type.
		String optionType = "OrbitRun";
		if (this.exportRadio.isSelected()){
			optionType = "Export";
		}

		/*
		 * Vector values.
		 */
		// Get exported format of vector geometries.
		String vectorFormat = this.vectorPanel.getVectorFormat();

		/*
		 * Image values.
		 */
		boolean originalSelected = this.imagePanel.isOriginalSelected();
		String imageOriginalType = this.imagePanel.getImageOriginalType();
		boolean processedSelected = this.imagePanel.isProcessedSelected();
		String imageProcessedType = this.imagePanel.getImageProcessedType();
		boolean optimizeImagerySelected = this.imagePanel.isOptimizeImagerySelected();
		boolean applyBlurringSelected = this.imagePanel.isApplyBlurringSelected();

		// Processed images.
		int processedQuality = this.imagePanel.getProcessedQuality();
		int processedPixelSize = this.imagePanel.getProcessedPixelSize();
		String processedCompression = this.imagePanel.getProcessedCompression();
		int processedThreshold = this.imagePanel.getProcessedThreshold();

		/*
		 * Point Cloud values.
		 */
		// Get exported format of the point cloud.
		String pointCloudFormat = this.pointCloudPanel.getPointCloudFormat();
		String pointCloudType = this.pointCloudPanel.getPointCloudType();
		boolean pointCloudStripAttibutesTimestamp = this.pointCloudPanel.getPointCloudStripAttibutesTimestamp();
		boolean pointCloudStripAttibutesRGB = this.pointCloudPanel.getPointCloudStripAttibutesRGB();
		boolean pointCloudStripAttibutesIntensity = this.pointCloudPanel.getPointCloudStripAttibutesIntensity();
		int pointCloudFilterPoints = this.pointCloudPanel.getPointCloudFilterPoints();
		double pointCloudDensity = this.pointCloudPanel.getPointCloudDensity();

		/*
		 * Extra values.
		 */
		boolean createImageSubDirs = this.createSubDirsCheck.isSelected();

		// Set groups.
		ProjectDeclaration[] runGroups = deliveryDataType.getCatalogRunGroups();
		ArrayList<String> groupFiles = new ArrayList<>();
		for (int i=0; i<runGroups.length; i++) {
			ProjectDeclaration runGroup = runGroups[i];
			// Groups and runs are stored by project file path; setPanel resolves these paths back
			// into declarations.
			groupFiles.add(runGroup.getProjectFile());
		}
		
		// Set runs.
		ProjectDeclaration[] projectRuns = deliveryDataType.getCatalogRuns();
		ArrayList<String> runFiles = new ArrayList<>();
		for (int i=0; i<projectRuns.length; i++) {
			ProjectDeclaration run = projectRuns[i];
			runFiles.add(run.getProjectFile());
		}

		// Set segment Run.
		Project segmentRun = deliveryDataType.getSegmentRun();
		// The segment run is stored as its file path, or "" when there is none.
		String runWithSegmentPath = "";
		if (segmentRun != null) {
			runWithSegmentPath = segmentRun.getProjectFile().getPath();
		}

		// Save temporarily the XML-file in the project directory.
		this.getControlCenter().setValuesInXMLFile(sourceType, clipping, fenceBoundry, fenceBoundryCRS, groupFiles.toArray(new String[0]), runFiles.toArray(new String[0]), segmentObject, segmentObjectCrs, runWithSegmentPath, 
				targetName, targetLocation, optionType,
				
				vectorFormat,
				
				originalSelected, imageOriginalType, processedSelected, imageProcessedType, optimizeImagerySelected, applyBlurringSelected,
				processedQuality, processedPixelSize, processedCompression, processedThreshold,
				
				pointCloudFormat, pointCloudType, pointCloudStripAttibutesTimestamp, pointCloudStripAttibutesRGB, pointCloudStripAttibutesIntensity, pointCloudFilterPoints, pointCloudDensity,
				
				createImageSubDirs);

	}

    /**
     * Get if 'Delivery' is in progress.
     * 
     * @return
     */
    public final boolean isProcessing(){
        return this.getTaskManager().isProcessing(this);
    }
    
	/**
	 * Get if 'CatalogList' is selected or not.
	 * 
	 * @return
	 */
	public final boolean isCatalogListSelected(){
		return this.catalogListRadio.isSelected();
	}

	/**
	 * Get if 'Segment' is selected or not.
	 * 
	 * @return
	 */
	public final boolean isSegmentSelected(){
		return this.segmentRadio.isSelected();
	}

	/**
	 * Get if 'Orbit Mapping Resource' is selected or not.
	 * 
	 * @return
	 */
	public final boolean isOrbitRunSelected(){
		return this.orbitRunRadio.isSelected();
	}

	/**
	 * Get if 'Export' is selected or not.
	 * 
	 * @return
	 */
	public final boolean isExportSelected(){
		return this.exportRadio.isSelected();
	}

	/**
	 * Get if a path-file exists.
	 * 
	 * @return
	 */
	public final boolean hasPathComponentFile(){
		return this.pathComponent.hasPathFile();
	}
	
	/**
	 * Get if 'useFenceBoundry' is selected.
	 * 
	 * @return
	 */
	public final boolean useFenceBoundry() {
		return this.fenceClipRadio.isSelected();
	}
	
	/**
	 * Get if 'useAreaDataset' is selected.
	 * 
	 * @return
	 */
	public final boolean useAreaDataset() {
		return this.datasetClipRadio.isSelected();
	}

    /**
     * Update the enabled states of the components in all selections.
     */
	private void updateComponentsEnabled(){
		// Set the panel.
		if (this.isProcessing()){
			for (int i=0; i<this.tabPanel.getTabCount(); i++){
				this.tabPanel.setEnabledAt(i, false);
			}

			this.getTaskManager().enabledComponents(this, true);

			this.targetNameField.setEnabled(false);
			this.targetLocationField.setEnabled(false);
			this.browseAction.setEnabled(false);

			this.catalogListRadio.setEnabled(false);
			this.exportRadio.setEnabled(false);
			this.orbitRunRadio.setEnabled(false);
			this.segmentRadio.setEnabled(false);

			this.areasOfInterest.enabledComponents(false);
			this.areaCountLabel.setEnabled(false);

			this.pathComponent.enabledComponents(false);
			this.trajectoryLengthLabel.setEnabled(false);
			this.lengthUnitLabel.setEnabled(false);

			this.noClippingRadio.setEnabled(false);
			this.fenceClipRadio.setEnabled(false);
			this.datasetClipRadio.setEnabled(false);
			this.clearFenceButton.setEnabled(false);
			this.clearSegmentButton.setEnabled(false);

			this.catalogNameArea.setEnabled(false);
			this.catalogLabel.setEnabled(false);
			return;
		} else {
			// Get DeliveryDataType.
			DeliveryDataType deliveryDataType = this.getDeliveryDataType();
			// Without a data type every control is disabled, including the Start controls, and the
			// method returns early.
			if (deliveryDataType == null){

				for (int i=0; i<this.tabPanel.getTabCount(); i++){
					this.tabPanel.setEnabledAt(i, false);
				}
				
				this.catalogNameArea.setEnabled(false);
				this.catalogLabel.setEnabled(false);
				this.segmentNameArea.setEnabled(false);
				this.segmentLabel.setEnabled(false);

				this.noClippingRadio.setEnabled(false);
				this.fenceClipRadio.setEnabled(false);
				this.datasetClipRadio.setEnabled(false);
				this.clearFenceButton.setEnabled(false);
				this.clearSegmentButton.setEnabled(false);

				this.getTaskManager().enabledComponents(this, false);

				this.targetNameField.setEnabled(false);
				this.targetLocationField.setEnabled(false);
				this.browseAction.setEnabled(false);

				this.nameLabel.setEnabled(false);
				this.locationLabel.setEnabled(false);

				this.catalogListRadio.setEnabled(false);
				this.exportRadio.setEnabled(false);
				this.orbitRunRadio.setEnabled(false);
				this.segmentRadio.setEnabled(false);

				this.areasOfInterest.enabledComponents(false);
				this.areaCountLabel.setEnabled(false);

				this.pathComponent.enabledComponents(false);
				this.trajectoryLengthLabel.setEnabled(false);
				this.lengthUnitLabel.setEnabled(false);
				return;
			} else {
				// Enable all TabPanels.
				for (int i=0; i<this.tabPanel.getTabCount(); i++){
					this.tabPanel.setEnabledAt(i, true);
				}

				// Enable all components in sub panels.
				this.catalogNameArea.setEnabled(true);
				this.catalogLabel.setEnabled(true);
				this.segmentNameArea.setEnabled(true);
				this.segmentLabel.setEnabled(true);

				this.noClippingRadio.setEnabled(true);
				this.fenceClipRadio.setEnabled(true);
				this.datasetClipRadio.setEnabled(true);
				
				this.targetNameField.setEnabled(true);
				this.targetLocationField.setEnabled(true);
				this.browseAction.setEnabled(true);
				
				this.nameLabel.setEnabled(true);
				this.locationLabel.setEnabled(true);

				this.catalogListRadio.setEnabled(true);
				this.exportRadio.setEnabled(true);
				this.orbitRunRadio.setEnabled(true);
				this.segmentRadio.setEnabled(true);

				// The areas list and its count are usable only with Clip by Dataset.
				this.areasOfInterest.enabledComponents(this.datasetClipRadio.isSelected());
				this.areaCountLabel.setEnabled(this.datasetClipRadio.isSelected());

				// Each clear button is enabled only when there is a stored fence boundary or
				// segment line to clear.
				SpatialArea fenceBoundryArea = deliveryDataType.getFenceBoundryArea();
				if (fenceBoundryArea == null) {
					this.clearFenceButton.setEnabled(false);
				} else {
					this.clearFenceButton.setEnabled(true);
				}

				SpatialLine segmentSpatialLine = deliveryDataType.getSegmentSpatialLine();
				if (segmentSpatialLine == null) {
					this.clearSegmentButton.setEnabled(false);
				} else {
					this.clearSegmentButton.setEnabled(true);
				}

				// Enable selection when we have a selected trajectory.
				if (this.pathComponent.hasPathFile() && this.pathComponent.getDoublePathLength() != 0){
					this.trajectoryLengthLabel.setEnabled(true);
					this.lengthUnitLabel.setEnabled(true);
				} else if (segmentSpatialLine == null) {
					this.trajectoryLengthLabel.setEnabled(false);
					this.lengthUnitLabel.setEnabled(false);
				} else {
					this.trajectoryLengthLabel.setEnabled(true);
					this.lengthUnitLabel.setEnabled(true);
				}

				// Enable or disable components for START.
				this.getTaskManager().enabledComponents(this, false);
				if (this.catalogListRadio.isSelected()){
					// If 'catalogListRadio' is selected and 'CatalogList' has
					// selected data.
					if (this.orbitRunRadio.isSelected() || this.exportRadio.isSelected()){
						// Update extra options.
						if (deliveryDataType.hasCatalogRunGroups() || deliveryDataType.hasCatalogRuns()) {
							// Update buttons.
							if (!ProcessPanel.hasMissingOutputs(this.targetNameField.getText(), this.targetLocationField.getText(), this.useAreaDataset(), deliveryDataType.getAreasOfInterest())){
								this.getTaskManager().enabledComponents(this, true);
							}
						}
					}
				}

				// Enable components when the segment is defined.
				else if (this.segmentRadio.isSelected()){
					// If 'segmentRadio' is selected and 'Segment' has
					// defined values.
					if (this.orbitRunRadio.isSelected() || this.exportRadio.isSelected()){
						// Update extra options.
						if (deliveryDataType.getSegmentRun() != null) {
							// Update buttons.
							if (!ProcessPanel.hasMissingOutputs(this.targetNameField.getText(), this.targetLocationField.getText(), this.useAreaDataset(), deliveryDataType.getAreasOfInterest())
									&& segmentSpatialLine != null) {
								this.getTaskManager().enabledComponents(this, true);
							}
						}
					}
				}
			}
		}

		// Get the structure panorama viewer.
		IPanoramaViewer panoramaViewer = this.getDeliveryExtension().getStructurePanoramaViewer();
		// The path component is enabled only for a non-group version 3 project that has area
		// trajectory objects; any missing step disables it. This part runs only when a data type
		// exists and nothing is processing.
		if (panoramaViewer != null){
			// Get the 'Project' of this run.
			MoMaDataType projectDataType = panoramaViewer.getProjectDataType();

			// Enable the path component for a version 3 project.
			if (projectDataType != null){
				Project project = projectDataType.getProject();
				if (!((Object) project.getType() instanceof GroupProject) && project.isVersion3()){
					boolean enabled = AreaTrajectory.hasAreaTrajectoryObjects(project);
					this.pathComponent.enabledComponents(enabled);
				} else {
					this.pathComponent.enabledComponents(false);
				}
			} else {
				this.pathComponent.enabledComponents(false);
			}
		} else {
			this.pathComponent.enabledComponents(false);
		}
		
	}

    /**
     * Clear the progress monitor when 'Delivery' has finished.
     *
     * @throws Exception
     */
    protected final void finishedMonitor() throws Exception{
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        finishedMonitor();
                    } catch (Exception e) {
                        Message.printError("ProcessPanel", e, "Error while finishing delivery");
                    }
                }
            });
            return;
        }
        // The task is stopped before the enable states are recomputed, because
        // updateComponentsEnabled asks the same task manager whether this panel is still
        // processing.
        Message.print("ProcessPanel", "Delivery finished");

        // Update the progress monitor.
        ManageProjectUtils.finishedAnalyzing(this.progressBar);

        // Stop this process.
        this.getTaskManager().cancelProcess(this);

        // Change panel.
        this.updateComponentsEnabled();
		this.resetAfterProcess();
		// The done flag is set only here, after success; failed and cancelled runs never set it,
		// so updateProgressMonitor shows the done text only for finished deliveries.
		if (this.getDeliveryDataType() != null) {
			this.getDeliveryDataType().setProcessDone();	
		}
    }

    /**
     * Clear the progress monitor when 'Delivery' has failed.
     * 
     * @param monitorMessage
     */
    protected final void failedMonitor(String monitorMessage){
        if (!SwingUtilities.isEventDispatchThread()) {
            final String text = monitorMessage;
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    failedMonitor(text);
                }
            });
            return;
        }
		// The process is stopped and the panel reset in every case; the error dialog appears only
		// for a non-null message.
		Message.print("ProcessPanel", "Delivery failed");

        // Update the progress monitor.
        ManageProjectUtils.failedAnalyzing(this.progressBar);

        // Stop this process.
        this.getTaskManager().cancelProcess(this);

        // Change panel.
        this.updateComponentsEnabled();
		this.resetAfterProcess();

		// Show an error dialog if an error has occured.
		if (monitorMessage != null){
            MessageDialog.showErrorDialog(this.mainPanel, monitorMessage, ControlCenter.DELIVERY_DIALOG_TITLE);
		}
    }

    /**
     * Clear the progress monitor when 'Delivery' has cancelled.
     */
	protected final void cancelledMonitor(){
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    cancelledMonitor();
                }
            });
            return;
        }
		Message.print("ProcessPanel", "Delivery cancelled");

        // Update the progress monitor.
        ManageProjectUtils.cancelledAnalyzing(this.progressBar);

        // Stop this process.
        this.getTaskManager().cancelProcess(this);

        // Change panel.
        this.updateComponentsEnabled();
		this.resetAfterProcess();
	}

	/**
	 * Create the Orbit Mapping Resource from the selected options.
	 */
	protected final void createOrbitRun(){

		// The panel is refreshed before the worker starts. The work itself runs on a new thread,
		// which gets the monitor and control center as final locals.
		try {
			// Update panel monitor.
			ProcessPanel panel = this;
			panel.updateComponentsEnabled();
			panel.resetAfterProcess();
			panel.updateProgressMonitor();

			// Create the Mapping Resource in a separate thread.
			final DefaultProgressMonitor monitor = panel.progressBar.getMonitor();
			final ControlCenter controlCenter = panel.controlCenter;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Create the Mapping Resource.
						StatusList statusList = new StatusList();
						OptionCreate.createOrbitRun(controlCenter, statusList, (ProgressMonitor) monitor);

						// Check the result.
						ProcessPanel panel = ProcessPanel.this;
						// Cancellation is checked before the status list, so a cancelled run is
						// reported as cancelled even when statuses were recorded. Only the first
						// status is shown. A non-empty code description is put in front of the
						// detail, for example "description - detail"; without a code or
						// description the detail is shown alone.
						if (((ProgressMonitor) monitor).shouldCancel()){
							Message.print("ProcessPanel", "'Create Orbit Mapping Resource' cancelled");
							panel.cancelledMonitor();
						} else if (statusList.size() != 0){
							Message.print("ProcessPanel", "'Create Orbit Mapping Resource' failed");
							Status status = statusList.get(0);
							String message = "";
							Code code = status.getCode();
							if (code != null){
								String codeMessage = code.getDescription();
								if (codeMessage != null){
									message = codeMessage;
								}
							}
							String detailMessage;
							if (message.length() == 0){
								detailMessage = status.getDetail();
							} else {
								detailMessage = message + " - " + status.getDetail();
							}
							panel.failedMonitor(detailMessage);
						} else {
							Message.print("ProcessPanel", "'Create Orbit Mapping Resource' successfully");
							panel.finishedMonitor();
						}

					} catch (Exception ex){
						// An exception in the worker is logged and reported through failedMonitor.
						Message.printError("ProcessPanel", ex, "Error while creating");
						ProcessPanel.this.failedMonitor(Settings.getLanguage("delivery.create.error0", "Error while 'Create Orbit Mapping Resource'"));
					}
				}
			});

			// Start the thread.
			thread.start();

		} catch (Exception ex){
			// Only failures while preparing or starting the thread arrive here; they are reported
			// through failedMonitor with a fixed message.
			Message.printError("ProcessPanel", ex, "Error while 'Create Orbit Mapping Resource'");
			ProcessPanel delegate = this;
			String errorMessage = Settings.getLanguage("delivery.create.error0", "Error while 'Create Orbit Mapping Resource'");
			delegate.failedMonitor(errorMessage);
		}

	}

	/**
	 * Export to a Mapping Resource from the selected options.
	 */
	protected final void exportToRun(){

		try {
			// Update panel monitor.
			ProcessPanel panel = this;
			panel.updateComponentsEnabled();
			panel.resetAfterProcess();
			panel.updateProgressMonitor();

			// Export in a separate thread.
			final DefaultProgressMonitor monitor = panel.progressBar.getMonitor();
			final ControlCenter controlCenter = panel.controlCenter;
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Export to the Mapping Resource.
						StatusList statusList = new StatusList();
						OptionExport.exportToRun(controlCenter, statusList, (ProgressMonitor) monitor);

						// Check the result.
						ProcessPanel panel = ProcessPanel.this;
						// Same order as in createOrbitRun: cancellation first, then the first
						// status, then success.
						if (((ProgressMonitor) monitor).shouldCancel()){
							Message.print("ProcessPanel", "'Export to Mapping Resource' cancelled");
							panel.cancelledMonitor();
						} else if (statusList.size() != 0){
							Message.print("ProcessPanel", "'Export to Mapping Resource' failed");
							Status status = statusList.get(0);
							String message = "";
							Code code = status.getCode();
							if (code != null){
								String codeMessage = code.getDescription();
								if (codeMessage != null){
									message = codeMessage;
								}
							}
							String detailMessage;
							if (message.length() == 0){
								detailMessage = status.getDetail();
							} else {
								detailMessage = message + " - " + status.getDetail();
							}
							panel.failedMonitor(detailMessage);
						} else {
							Message.print("ProcessPanel", "'Export to Mapping Resource' successfully");
							panel.finishedMonitor();
						}

					} catch (Exception ex){
						Message.printError("ProcessPanel", ex, "Error while exporting");
						ProcessPanel.this.failedMonitor(Settings.getLanguage("delivery.export.error0", "Error while 'Export to Mapping Resource'"));
					}
				}
			});

			// Start the thread.
			thread.start();

		} catch (Exception ex){
			Message.printError("ProcessPanel", ex, "Error while 'Export to Mapping Resource'");
			ProcessPanel delegate = this;
			String errorMessage = Settings.getLanguage("delivery.export.error0", "Error while 'Export to Mapping Resource'");
			delegate.failedMonitor(errorMessage);
		}

	}
	
	/**
	 * Save the selected options in a delegation file.
	 * 
	 * @return 
	 */
	private boolean saveTask(){

		try {
			// Save task.
			StatusList statusList = new StatusList();
			// Only the first status's detail goes into the dialog; unlike the run handlers, no
			// code description is added. Any status or exception returns false, and delegateTo
			// passes that result on.
			OptionTask.saveTask(this.controlCenter, statusList);

			// If we have failed.
			if (statusList.size() != 0){
				Message.print("ProcessPanel", "Save task has failed");
				Status status = statusList.get(0);
				String detailMessage = status.getDetail();
				Message.print("ProcessPanel", "Detail ERROR : "+detailMessage);
				MessageDialog.showErrorDialog(this.mainPanel, detailMessage, ControlCenter.DELIVERY_DIALOG_TITLE);
				return false;
			} else {
				Message.print("ProcessPanel", "Save task successfully");
			}

		} catch (Exception ex){
			Message.printError("ProcessPanel", ex, "Error while saving task");
			return false;
		}

		return true;
	}

	/**
	 * Cancel the task if is in progress.
	 * 
	 * @return 
	 */
	private boolean cancelDelivery(){

		// This only flags the monitor. The worker reports the cancellation itself once its run
		// call returns and shouldCancel is true.
		try {
			// Cancel task.
			this.progressBar.getMonitor().requestCancel();

		} catch (Exception ex){
			Message.printError("ProcessPanel", ex, "Error while cancelling delivery");
			return false;
		}

		return true;
	}
	
	/**
	 * Update the clipping values of the fence.
	 */
	private void updateFenceClipping() {
		ProcessPanel panel = this;
		// The fence boundary is taken from the current fence dataset only when Clip by Fence is
		// selected and no boundary is stored yet, so an existing boundary is not replaced. A fence
		// without parts is ignored.
		if (panel.fenceClipRadio.isSelected() && this.getDeliveryDataType() != null && this.getDeliveryDataType().getFenceBoundryArea() == null) {

			FenceDataSet fenceDataSet = panel.getFenceFunctionGroup().getDataSet();
			if (fenceDataSet != null){
				// Get the fence.
				SPath fence = fenceDataSet.getPath();
				int fencePartCount = fence.getPartCount();
				if (fencePartCount > 0){
					// Create a SpatialArea from fence.
					SpatialArea fenceArea = new SpatialArea(fence);

					// Print the surface of this fence.
					double surface = Areas.calculateSurfaceArea(fence);
					String text = "Surface fence : "+surface;
					Message.print("ProcessPanel", text);

					// Create a WKT string from this fence.
					String fenceWKT = WellKnownText.writeObject(6, fenceArea, true, false);
					// The write with a null fence that follows runs in every case and stores the
					// newly selected clipping option.
					if (fenceWKT != null){

						// Set XML-File.
						this.setValuesInXMLFile(fenceWKT, null, null);
					}
				}
			}
		}

		// Set XML-File.
		this.setValuesInXMLFile(null, null, null);

		// Update areas panel.
		this.updateAreasPanel();

		// Update components enabled.
		this.updateComponentsEnabled();

		// Update Mapcanvas.
		this.getControlCenter().zoomToBoundsWhenFenceOption();
		this.controlCenter.repaintMapcanvas();
	}
	
	/*-------------------*/
	/* Interface Methods */
	/*-------------------*/

	@Override
	public final void actionPerformed(ActionEvent event) {
		// Working.
		ProcessPanel panel = this;
		// While setPanel fills the controls, updatingPanel is true and every handler below returns
		// at once. Without this guard, setting the radio buttons and fields from the data type
		// could write the XML file back half-loaded or start another refresh in the middle of the
		// load.
		if (panel.updatingPanel) {
			return;
		}

		// Selection - CatalogList radio button.
		if (event.getSource() == panel.catalogListRadio){
			// Reset the sub panels.
			this.setSubPanels(true);

			// Update extra options.
			this.updateExtraOptions(true);

			// Set the XML-File that we have a 'catalogListRadio'.
			this.setValuesInXMLFile(null, null, null);

			// Set structure source panel.
			panel.updateSourcePanel();
			panel.updateStructureLabel();
			
			// Update view.
			panel.getControlCenter().zoomToBounds();

			// Update enabled components.
			this.updateComponentsEnabled();
		}

		// Selection - segmentRadio radio button.
		if (event.getSource() == panel.segmentRadio){
			// Reset the sub panels.
			this.setSubPanels(true);

			// Update extra options.
			this.updateExtraOptions(true);

			// Set the XML-File that we have a 'segmentRadio'.
			this.setValuesInXMLFile(null, null, null);

			// Set structure source panel.
			panel.updateSourcePanel();
			panel.updateStructureLabel();
			
			// Update view.
			panel.getControlCenter().zoomToBounds();

			// Update enabled components.
			this.updateComponentsEnabled();
		}

		// Selection - orbitRunRadio radio button.
		if (event.getSource() == panel.orbitRunRadio){
			// Reset the sub panels.
			this.setSubPanels(true);

			// Set the XML-File.
			this.setValuesInXMLFile(null, null, null);

			// Update enabled components.
			this.updateComponentsEnabled();
		}
		
		// Selection - exportRadio radio button.
		if (event.getSource() == panel.exportRadio){
			// Reset the sub panels.
			this.setSubPanels(true);

			// Set the XML-File.
			this.setValuesInXMLFile(null, null, null);

			// Update enabled components.
			this.updateComponentsEnabled();
		}

		// Selection - noClippingRadio radio button.
		if (event.getSource() == panel.noClippingRadio){
			this.updateFenceClipping();
		}

		// Selection - fenceClipRadio radio button.
		if (event.getSource() == panel.fenceClipRadio){
			this.updateFenceClipping();
		}

		// Selection - datasetClipRadio radio button.
		if (event.getSource() == panel.datasetClipRadio){
			this.updateFenceClipping();
		}

		// Selection - clearFenceButton button.
		if (event.getSource() == panel.clearFenceButton){
			// Clear the fence boundry.
			this.setValuesInXMLFile("", null, null);

			// Update enabled components.
			this.updateComponentsEnabled();

			// Update Mapcanvas.
			this.controlCenter.repaintMapcanvas();
		}

		// Selection - clearSegmentButton button.
		if (event.getSource() == panel.clearSegmentButton){
			// Clear the segment path.
			this.setValuesInXMLFile(null, new WKTObject(null, 0.0, 0.0), null);

			// Update trajectory length.
			this.updateTrajectoryLength();
			// Update enabled components.
			this.updateComponentsEnabled();

			// Update Mapcanvas.
			this.controlCenter.repaintMapcanvas();
		}

		// Selection - createSubDirsCheck check box.
		if (event.getSource() == panel.createSubDirsCheck){
			// Set the XML-File.
			this.setValuesInXMLFile(null, null, null);
		}

	}

	@Override
	public final void actionPerformed(ToolAction toolAction) {
		// Browse file.
		ProcessPanel panel = this;
		if (toolAction == panel.browseAction){
			// Reset location field.
			panel.targetLocationField.setText("");

			// Get path.
			String directory = FileSelection.selectWriteDirectory(ControlCenter.DELIVERY_DIALOG_TITLE, panel.mainPanel, null);
			// The location field is cleared before the dialog opens, so a cancelled choice or a
			// folder that doesn't exist leaves it empty. setPanel(true) then writes the field to
			// the XML file.
			if (directory != null){
				File directoryFile = new File(directory);
				if (directoryFile.exists()){
					panel.targetLocationField.setText(directory);
				}
			}

			// Update panel.
			panel.setPanel(true);
		}
	}

	@Override
	public final void keyPressed(KeyEvent event) {
	}

	@Override
	public final void keyReleased(KeyEvent event) {
		// TargetFileName.
		ProcessPanel panel = this;
		// Every key release in the name or location field rewrites the XML file and re-evaluates
		// Start, since hasMissingOutputs reads the text of both fields.
		if (event.getSource() == panel.targetNameField){
			// Set the XML-File.
			panel.setValuesInXMLFile(null, null, null);

			// Update enabled components.
			panel.updateComponentsEnabled();
		}

		// TargetLocation.
		if (event.getSource() == panel.targetLocationField){
			// Set the XML-File.
			panel.setValuesInXMLFile(null, null, null);

			// Update enabled components.
			panel.updateComponentsEnabled();
		}

	}

	@Override
	public final void keyTyped(KeyEvent event) {
	}

	@Override
	public final void selectTrajectory(PathComponent component, boolean selected) {
	}

	@Override
	public final boolean checkTimestamp(PathComponent component, double startTimestamp, double endTimestamp) {
		return false;
	}

	@Override
	public final void changedDataSet(PathComponent component, I_DataSet dataSet, boolean salt, double percentage) {
		try {
			Message.print("ProcessPanel", "Changed dataset from path component");

			// Process status.
			if (salt){
				// Get Spath.
				Message.print("ProcessPanel", "Number of path-objects : "+dataSet.getObjectCount());
				WKTObject WKTObject;
				// The segment is written only when salt is true. No objects or no WKT stores a
				// null segment, and the CRS is passed only together with a WKT. The path directory
				// is emptied after the write; setPanel(true) runs whether salt is set or not.
				if (dataSet.getObjectCount() == 0){
					WKTObject = null;

					// Set XML-File.
					this.setValuesInXMLFile(null, WKTObject, null);
				} else {
					// Get WKT.
					WKTObject = PathController.getWKTFromSpatialObject(dataSet);
					if (WKTObject == null) {
						// Set XML-File.
						this.setValuesInXMLFile(null, WKTObject, null);
					} else {
						String label = dataSet.getDataSetDescription().getCRS();
						// Set XML-File.
						this.setValuesInXMLFile(null, WKTObject, label);
					}
				}				

				// Clear selection part.
				this.clearSelectedPart();
			}

			// Set panel.
			this.setPanel(true);

		} catch (Exception ex){
			Message.printError("ProcessPanel", ex, "Error while changed path-dataset");
		}
	}

	@Override
	public final String getLabel(ProcessTask processTask) {
		try {
			// Get label for Import.
			String taskType = processTask.getTaskType();
			// Tasks of any other type get no label from this panel.
			if (!taskType.equals("Delivery")){
				return null;
			}

			// Get ImportTask.
			ImportTask importTask = processTask.getImportTask();
			if (importTask == null){
				return null;
			}

			// Get project file.
			String projectFile = importTask.getLocation();
			if (projectFile == null || projectFile.trim().length() == 0){
				return TaskSeriesManager.MESSAGE_1;
			}

			// Get project file.
			File projectFileFile = new File(projectFile);
			if (!projectFileFile.exists()){
				return TaskSeriesManager.MESSAGE_2;
			}

			// Get if the areas dataset is used.
			boolean useAreaDataset = DeliveryDataType.getUseDataset(projectFileFile);
			// With the areas dataset, areas whose run name is null are skipped and missing outputs
			// are counted. Example: two of five outputs missing gives MESSAGE_3 followed by "
			// (2)". When none is missing, MESSAGE_9 is returned.
			if (useAreaDataset) {
				// Get run name.
				String targetName = DeliveryDataType.getTargetName(projectFileFile);
				// Get target directory.
				String targetLocation = DeliveryDataType.getTargetLocation(projectFileFile);
				File targetLocationFile = new File(targetLocation);
				ArrayList<AreaGrid> areas = DeliveryDataType.getAreasGrid(projectFileFile);
				ArrayList<String> missingRuns = new ArrayList<>();
				for (int i=0; i<areas.size(); i++) {
					AreaGrid grid = areas.get(i);
					String run = grid.getRunName(targetName);
					if (run != null) {
						File runFile = new File(targetLocationFile, run);
						if (!runFile.exists()) {
							missingRuns.add(runFile.getAbsolutePath());
						}
					}
				}
				if (missingRuns.size() > 0) {
					return TaskSeriesManager.MESSAGE_3 + " (" + missingRuns.size() + ")";
				}
				return TaskSeriesManager.MESSAGE_9;
			} else {
				// Get run name.
				String targetName = DeliveryDataType.getTargetName(projectFileFile);
				// Get target directory.
				String targetLocation = DeliveryDataType.getTargetLocation(projectFileFile);
				// The single output folder is joined with "/": location "/data/out" and name
				// "Run1" give "/data/out/Run1".
				File run = new File(targetLocation+"/"+targetName);
				if (!run.exists()) {
					return TaskSeriesManager.MESSAGE_3;
				}
				return TaskSeriesManager.MESSAGE_9;
			}

		} catch (Exception ex){
			Message.printError("ProcessPanel", ex, "Error while get label 'Delivery'");
		}
		return null;
	}

	@Override
	public final void processTask(ProcessTask processTask) {
		// Get label for Delivery.
		String taskType = processTask.getTaskType();
		if (!taskType.equals("Delivery")){
			return;
		}
		Message.print("ProcessPanel", "Process Task : "+taskType);

		// Get ImportTask.
		ImportTask importTask = processTask.getImportTask();
		if (importTask == null){
			return;
		}

		// Process task.
		OptionTask.processTask(this.controlCenter, processTask);
	}

	@Override
	public final void removeTask(ProcessTask processTask) {
		// Get label for Delivery.
		String taskType = processTask.getTaskType();
		if (!taskType.equals("Delivery")){
			return;
		}
		
	}

    @Override
    public final void changedFence(final FenceFunctionGroup fenceFunctionGroup, FenceDataSet event) {
        // Get SPath.
        SPath dataSetPath = event.getPath();
        int pointCount = dataSetPath.getPartCount();
        // A fence with no parts is stored as an empty string, which is also what clearFenceButton
        // passes to clear the boundary; the other writes in this class pass null for the fence.
        if (pointCount == 0){
        	// Remove clipping file.
        	this.setValuesInXMLFile("", null, null);
        } else {
        	// Create a SpatialArea from fence.
			SpatialArea fenceArea = new SpatialArea(dataSetPath);
			
			// Print the surface of this fence.
			double surface = Areas.calculateSurfaceArea(dataSetPath);
			String text = "Surface fence : "+surface;
			Message.print("ProcessPanel", text);

			// Create a WKT string from this fence.
			String fenceWKT = WellKnownText.writeObject(6, fenceArea, true, false);
			// When no WKT can be written for the fence, the stored boundary is cleared the same
			// way as for an empty fence.
			if (fenceWKT == null){
				// Remove clipping file.
				this.setValuesInXMLFile("", null, null);
			} else {
				// Set XML-File.
				this.setValuesInXMLFile(fenceWKT, null, null);		
			}
        }

        // Update enabled components.
        this.updateComponentsEnabled();
    }

    @Override
	public final ArrayList<DataSetPathLine> getDataSetPathLines(boolean selectedOnly) {
		// Get the 'Run' from panel.
		IPanoramaViewer panoramaViewer = this.getDeliveryExtension().getStructurePanoramaViewer();

		// Get dataSetPathLines.
		double shift = this.getDeliveryExtension().getHeightAdjustment(2.2d);
		return SimplifiedTrajectory.getDataSetPathLines(MoMaDataType.getTrajectories(panoramaViewer), null, selectedOnly, shift);
	}

	@Override
	public final boolean hasTrajectories() {
		// Get the 'Run' from panel.
		IPanoramaViewer panoramaViewer = this.getDeliveryExtension().getStructurePanoramaViewer();

		return MoMaDataType.hasTrajectories(panoramaViewer);
	}

	@Override
	public final ArrayList<AreaTrajectoryObject> getAreaTrajectoryObjects() {
		// Get the 'Run' from panel.
		IPanoramaViewer panoramaViewer = this.getDeliveryExtension().getStructurePanoramaViewer();
		if (panoramaViewer == null){
			// Without a structure viewer there are no area trajectory objects to return.
			return null;
		}

		// Get the 'Project' of this run.
		Project project = panoramaViewer.getProject();

		// Get the area trajectory objects.
		ArrayList<AreaTrajectoryObject> areaTrajectoryObjectList = AreaTrajectory.getAreaTrajectoryObjects(project);
		return areaTrajectoryObjectList;
	}

	@Override
	public final boolean hasAreaTrajectoryObjects() {
		// Get the 'Run' from panel.
		IPanoramaViewer panoramaViewer = this.getDeliveryExtension().getStructurePanoramaViewer();
		if (panoramaViewer == null){
			return false;
		}

		// Get the 'Project' of this run.
		Project project = panoramaViewer.getProject();

		// Check for area trajectory objects.
		boolean hasAreaTrajectoryObjects = AreaTrajectory.hasAreaTrajectoryObjects(project);
		return hasAreaTrajectoryObjects;
	}

	/*--------------------*/
	/* DelegatePanel Code */
	/*--------------------*/

	@Override
	public final boolean delegateTo() {
		// Start to save task.
		Message.print("ProcessPanel", "Save Delivery");
		boolean save = this.saveTask();
		return save;
	}

	@Override
	public final boolean startNow() {
		// Start to create a 'Orbit Mapping Resource' or 'Export to Mapping Resource'.
		Message.print("ProcessPanel", "Start Delivery");
		// Export is checked first; false is returned only when neither run option is selected.
		if (this.exportRadio.isSelected()){
			// Create a thread to create a Delivery and 'Export'.
			Message.print("ProcessPanel", "Export to Mapping Resource");
			this.exportToRun();
			return true;
		} else if (this.orbitRunRadio.isSelected()){
			// Create a thread to create a Delivery and 'Orbit Mapping Resource'.
			Message.print("ProcessPanel", "Create Orbit Mapping Resource");
			this.createOrbitRun();
			return true;
		}
		return false;
	}

	@Override
	public final boolean cancelNow() {
		Message.print("ProcessPanel", "Cancel Delivery");
		boolean cancel = this.cancelDelivery();
		return cancel;
	}

	@Override
	public final boolean stopNow(){
		// Not used.
		return false;
	}

	@Override
	public final boolean canDelegateToOrStartNow() {
		// This will always be true.
		return true;
	}

	/**
	 * Check if we have selected a delivery project.
	 * 
	 * @return
	 */
	@Override
	public final boolean hasDataTypeWhenAreasOfInterestUsed() {
		if (this.getDeliveryDataType() != null) {
			return true;
		}
		return false;
	}

	/*-----------------------*/
	/* Areas Of Interest Methods */
	/*-----------------------*/

	@Override
	public final boolean hasListAreasOfInterest() {
		if (this.getDeliveryDataType() == null) {
            return false;
		}
		return this.getDeliveryDataType().hasAreasOfInterest();
	}

	@Override
	public final void refreshAreasOfInterest() {
		ProcessPanel panel = this;
		// Update area count label.
		panel.updateAreaCountLabel();
		// Update panel.
		panel.updateComponentsEnabled();
		// Update Mapcanvas.
		panel.controlCenter.repaintMapcanvas();
	}

	@Override
	public final String addAreasOfInterest(ObjectList objectList) {
		if (this.getDeliveryDataType() != null) {
			return this.getDeliveryDataType().addAreasOfInterest(objectList);
		}
		// Without a delivery project the areas can't be added and this fixed message is returned.
		return "No delivery project";
	}

	@Override
	public final String addAreasOfInterest(File projectFile) {
		if (this.getDeliveryDataType() != null) {
			return this.getDeliveryDataType().addAreasOfInterest(projectFile);
		}
		return "No delivery project";
	}

	@Override
	public final void removeAreasOfInterest() {
		if (this.getDeliveryDataType() != null) {
			this.getDeliveryDataType().removeAreasOfInterest();
		}
	}

}
