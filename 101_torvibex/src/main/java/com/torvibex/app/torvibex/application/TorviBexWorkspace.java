package com.torvibex.app.torvibex.application;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.workspace.DefaultSearchPanel;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.PreferencePanel;
import com.torvibex.app.framework.workspace.SearchPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.app.framework.workspace.WorkspaceElement;
import com.torvibex.app.torvibex.ui.DetailPanel;
import com.torvibex.app.torvibex.ui.MainToolBar;
import com.torvibex.app.torvibex.ui.WorkspaceLayout;
import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.printmanager.layout.LayoutComponent;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.detection.FeatureDetectionControlPanel;
import com.torvibex.orbitx.uif.util.detection.FeatureDetectionManager;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.clip.SliceView;
import com.torvibex.orbitx.uif.viewer.overlay.NavigationOverlay;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OTabPanel;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardParameters;
import com.torvibex.tool.wizard2.tree.WizardGroup;
import com.torvibex.tool.wizard2.tree.WizardTree;
import com.torvibex.tool.wizard2.tree.WizardTreePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JApplet;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Workspace class of the TorviBex application.
 */
public final class TorviBexWorkspace implements DefaultTabArea.ITabAreaListener, SideBarAreaListener, Workspace, ChangeListener {
	public static final String SIDEBAR_TOOLS = "SidebarTools";
	public static final String SIDEBAR_EXTENSIONS = "SidebarExtensions";
	public static final String SIDEBAR_LIBRARY = "SidebarLibrary";
	public static final String SIDEBAR_MEASURE = "SidebarMeasure";

	public static final String VIEWPORT_MAP2D = "viewportMap2d";
	public static final String VIEWPORT_MAP3D = "viewportMap3d";
	public static final String VIEWPORT_MAPGL = "viewportMapGL";
	public static final String VIEWPORT_PRINTLAYOUT = "viewportPrintLayout";

	// other fields	
	private TorviBexApplication application;
	private MainModule mainModule;
	private WorkspaceLayout layout;
	// composite components
	private DetailPanel detailPanel;
	private DefaultSearchPanel searchPanel;
	private DefaultSideBarArea sideBarArea;
	private ArrayList<WorkspaceElementListener> elementListeners;
	// wizards
	private WizardTreePanel wizardTreePanel;
	private I_Wizard wizard;
	private WizardGroup defaultWizardGroup;

	// internal components
	private JComponent libraryComponent;
	private JPanel objectInspectorPanel;
	private PluginPanel objectInspectorTab;
	private PluginPanel taskManagerTab;

	private SliceView sliceView;
	private SliceView sliceView2;
	
	// modes
	private String viewportMode;
	private String sideBarMode;
	private int panelMode;

	/**
	 * Constructor.
	 *
	 * @param application
	 * @param mainModule
	 */
	TorviBexWorkspace(TorviBexApplication application, MainModule mainModule) {
		this.viewportMode = VIEWPORT_MAP2D;
		this.sideBarMode = null;
		// -1 means that no panel mode has been applied yet. Because setPanelMode returns early
		// when the mode is unchanged, this start value lets any real mode from 0 to 2 pass on its
		// first call.
		this.panelMode = -1;
		this.application = application;
		this.mainModule = mainModule;

		// create wizard group
		defaultWizardGroup = new WizardGroup(null, null, Settings.getLanguage("framework.wizardgroup.username", "procedures"));

		// create element listeners
		elementListeners = new ArrayList<WorkspaceElementListener>();
	}

	/**
	 * Get the viewport mode.
	 *
	 * @return
	 */
	public final String getViewportMode() {
		return viewportMode;
	}

	/**
	 * Set this component to be the content panel
	 */
	public final void setContentPanel() {

		// find the content panel
		Container contentPanel = application.getContainer();


		// the type of content panel depends on the type of container
		if (contentPanel instanceof JFrame) {
			JFrame frame = (JFrame) contentPanel;
			contentPanel = frame.getContentPane();
		}
		// A container that is neither a JFrame nor a JApplet is used directly as the content
		// panel.
		if (contentPanel instanceof JApplet) {
			JApplet applet = (JApplet) contentPanel;
			contentPanel = applet.getContentPane();
		}

		// remove all components and set the layout
		contentPanel.removeAll();
		contentPanel.setLayout(new BorderLayout());

		// add UIF workspace the center of the content panel
		contentPanel.add(layout.getComponent(), "Center");

	}

	// ********************** //
	// Setting of the layout. //
	// ********************** //

	public final void togglePanelMode() {
		// Cycles through the three panel modes 0, 1, 2 and back to 0. From the initial -1, the
		// first toggle yields 0.
		int nextMode = panelMode + 1;
		if (nextMode >= 3) {
			nextMode = 0;
		}
		setPanelMode(nextMode);
	}

	public final int getPanelMode() {
		return panelMode;
	}

	public final void setPanelMode(int mode) {
		// Repeating the current mode does nothing. Values outside 0..2 change no visibility but
		// are still stored in panelMode.
		if (panelMode == mode) {
			return;
		}


		// Mode 0 shows both map and tabs, mode 1 shows only the map (setLayoutMaximizeMap), and
		// mode 2 shows only the tabs (setLayoutMaximizeDetail).
		if (mode == 0) {
			setVisibility("torvibex_map", true);
			setVisibility("torvibex_tabs", true);
		} else if (mode == 1) {
			setVisibility("torvibex_map", true);
			setVisibility("torvibex_tabs", false);
		} else if (mode == 2) {
			setVisibility("torvibex_map", false);
			setVisibility("torvibex_tabs", true);
		}

		panelMode = mode;
	}

	public final boolean isTopToolBarVisible() {
		return layout.isTopPanelVisible();
	}

	public final void setTopToolBarVisible(boolean visible) {
		// A main toolbar that is hidden as a workspace element overrides the request, so the top
		// panel is cleared.
		if (!WorkspaceElement.isVisible("torvibex_main_toolbar")) {
			visible = false;
		}
		if (visible) {
			layout.setTopPanel(getMainToolBar().getComponent());
		} else {
			layout.setTopPanel(null);
		}
	}

	public final void setSideBarVisible(boolean visible) {
		layout.setOuterRightPanelVisible(visible);
	}

	// ************************ //
	// Construction of the GUI. //
	// ************************ //

	/**
	 * Create the workspace.
	 */
	public final void create() {
		this.layout = new WorkspaceLayout();
		// detailPanel must exist before populateWizards, which hands the wizard tree component to
		// it.
		this.detailPanel = new DetailPanel(application, this);

		JPanel viewListPanel = OrbitComponents.createPanel(new BorderLayout());
		viewListPanel.add(mainModule.getViewModule().getDataSetListViewContainer().getComponent(), "Center");

		this.layout.setCenterRightPanel(mainModule.getViewModule().getWidgetViewportComponent().getComponent());
		this.layout.setCenterRightMenu(mainModule.getActionCenter().getMapToolBar().getComponent());
		this.layout.setCenterLeftPanel(viewListPanel);
		this.layout.setCenterLeftMenu(mainModule.getActionCenter().getDataSetListToolBar().getComponent());
		this.layout.setBottomPanel(detailPanel.getComponent());
		if (WorkspaceElement.isVisible("torvibex_main_toolbar")) {
			this.layout.setTopPanel(getMainToolBar().getComponent());
		}

		this.searchPanel = new DefaultSearchPanel(null);
		// This placeholder is the first item and counts towards getItemCount().
		// openAfterExtensions relies on that by testing for more than one item.
		this.searchPanel.addItem("-" + Settings.getLanguage("torvibex.search.select.label", "Select a method") + "-", OrbitComponents.createPanel());
		this.sideBarArea = new DefaultSideBarArea(this);

		// Scrolling or resizing the sidebar viewport can show or hide its vertical scroll bar.
		// stateChanged then recomputes the sidebar width.
		sideBarArea.getPanelContainer().getViewport().addChangeListener(this);
		sideBarArea.addListener(this);

		// create wizard tree panel
		WizardTree wizardTree = new WizardTree(application, this.defaultWizardGroup);
		this.wizardTreePanel = new WizardTreePanel(wizardTree);
		populateWizards();

		// update the tools popup of the main-toolbar
		getMainToolBar().updateToolsPopup();
	}

	/**
	 * Open the workspace, before the extension.
	 */
	public final void openBeforeExtensions() {
		// update the content panel
		this.setPanelMode(this.panelMode);
		this.setContentPanel();

		// activate the object-inspector panel
		objectInspectorPanel = OrbitComponents.createPanel(new BorderLayout());
		// objectInspectorPanel must exist before this call, because setObjectInspector clears and
		// fills it. Passing null installs the desktop's object inspector.
		setObjectInspector(null);

		// In the simplified application objectInspectorTab stays null. Every later use of it
		// checks for null first.
		if (!Start.isSimplifiedApplication()) {
			objectInspectorTab = new PluginPanel(null, objectInspectorPanel).setLabel(Settings.getLanguage("torvibex.objectinspector.tab.name", "Object Inspector"));
			objectInspectorTab.setInternName("object_inspector");
			getTabArea().addPanel(objectInspectorTab);
		}


		// task manager
        boolean hasTaskManager = UIFWorkspaceElement.isVisible2("torvibex_task_manager");
		if (hasTaskManager) {
			TaskManager taskManager = mainModule.getTaskManager();
			taskManagerTab = new PluginPanel(null, taskManager.getMainComponent());
			taskManagerTab.setInternName("task_manager");
			getTabArea().addPanel(taskManagerTab.setLabel(Settings.getLanguage("torvibex.task_manager.tab.name", "Task Manager")));
		}

		// Registered after the task manager tab has been added. showPanel initialises the task
		// manager each time that tab is shown.
		getTabArea().addListener(this);

		// create the sliceviews
		String sliceTabName1 = Settings.getLanguage("torvibex.slice_view.tab.name", "Slice View");
		String sliceTabName2 = Settings.getLanguage("torvibex.slice_view.tab.name", "Slice View");
		
		boolean hasSlice1 = UIFWorkspaceElement.isVisible("torvibex_slice_view", "01");
		boolean hasSlice2 = UIFWorkspaceElement.isVisible("torvibex_slice_view", "02");
		// The numeric suffixes are added only when both slice views exist, so that their tab
		// labels differ. A single slice view keeps the plain label.
		if (hasSlice1 && hasSlice2) {
			sliceTabName1 += " 1";
			sliceTabName2 += " 2";
		}
		
		UIFDesktop desktop = application.getDesktop();

		if (hasSlice1) {
			sliceView = new SliceView(desktop, sliceTabName1);
			PluginPanel sliceViewTab = new PluginPanel(null, sliceView.getComponent()).setLabel(sliceView.getTabName());
			sliceViewTab.setInternName("slice_view");
			getTabArea().addPanel(sliceViewTab);
			desktop.getSliceViewManager().addSliceView(sliceView);
		}

		if (hasSlice2) {
			sliceView2 = new SliceView(desktop, sliceTabName2);
			PluginPanel sliceViewTab = new PluginPanel(null, sliceView2.getComponent()).setLabel(sliceView2.getTabName());
			// Both slice tabs use the intern name "slice_view".
			sliceViewTab.setInternName("slice_view");
			getTabArea().addPanel(sliceViewTab);
			desktop.getSliceViewManager().addSliceView(sliceView2);
		}


	}

	/**
	 * Open the workspace, after the extensions.
	 */
	public final void openAfterExtensions() {
		// add the search panel (if there are some search actions)

		int numSearchActions = searchPanel.getItemCount();
		// The search panel always holds the "-Select a method-" placeholder added in create(). The
		// tab is therefore added only once at least one real search action has been registered,
		// that is, when the count is 2 or more.
		if (numSearchActions > 1) {
			PluginPanel searchTab = new PluginPanel(null, searchPanel.getSearchComponent()).setLabel(Settings.getLanguage("torvibex.search.tab.name", "Search"));
			searchTab.setInternName("query_search");
			getTabArea().addPanel(searchTab);
		}

		this.getMainToolBar().updateResourcesPopup();
		this.getMainToolBar().updateExtensionsPopup();
		this.getMainToolBar().updateManagePopup();
		this.getMainToolBar().updateExtractPopup();
		this.getMainToolBar().updatePreferencesPopup();

		// enable map3d if map2d is not visible
		String newMapView = null;
		// Fallback for configurations that hide the 2D map. 3D is tried first, and GL is used only
		// if 3D is hidden as well. When the 2D map is visible, no viewport is changed.
		if (!UIFWorkspaceElement.isMap2DVisible()) {
			newMapView = "torvibex_map3D";
		}

		// enable mapGL if map3d is not visible either
		if (newMapView != null && !UIFWorkspaceElement.isMap3DVisible()) {
			newMapView = "torvibex_mapGL";
		}

		if (newMapView != null) {
			Message.print("TorviBexWorkspace", "Set workspace element '" + newMapView + "' visible");
			this.setVisibility(newMapView, true);
		}

		// add the feature detection if there is one
		FeatureDetectionManager featureDetection = application.getDesktop().getFeatureDetectionManager();
		if (featureDetection != null && featureDetection.getShowDetectionTab()) {
			FeatureDetectionControlPanel featureDetectionPanel = new FeatureDetectionControlPanel(application, application.getDesktop());

			String GUI_FEATURE_DETECTION_TABLABEL = Settings.getLanguage("torvibex.feature_detection.tab.name", "Feature Detection");
			PluginPanel detectionTab = new PluginPanel(null, featureDetectionPanel.getComponent()).setLabel(GUI_FEATURE_DETECTION_TABLABEL);
			detectionTab.setBetaVersion(true);
			getTabArea().addPanel(detectionTab);
		}

		// select the catalog tab-panel
		PluginPanel catalog = getTabArea().findPanelByInternName("catalog");
		// The catalog tab is brought to front after all tabs have been added, so later additions
		// do not take the selection away from it.
		if (catalog != null) {
			getTabArea().showPanel(catalog);
		}
	}

	private void showOuterRightPanel(Component panel, int width) {
		// After every swap of the right panel, the annotation control panel is told that the
		// visible sidebar changed.
		layout.setOuterRightPanel(panel, width);
		mainModule.getActionCenter().getAnnotationControlPanel().changeVisibleSidebarPanel();
	}

	/**
	 * The tool component has changed (used to show the tools or subtools).
	 *
	 * @param component
	 */
	public final void setToolSidebar(JComponent component) {
		this.showOuterRightPanel(component, 250);
	}

	// ******************* //
	// Viewport functions. //
	// ******************* //

	/**
	 * Get the layout of the main window (the panels around the map).
	 *
	 * @return the layout
	 */
	public final WorkspaceLayout getLayoutPanel() {
		return layout;
	}

	public final boolean isPrintLayoutVisible() {
		return (viewportMode.equals(VIEWPORT_PRINTLAYOUT));
	}

	public final String getSelectedToggleName() {
		return mainModule.getActionCenter().getMainToolBar().getSelectedToggleName();
	}

	// ********************** //
	// Side bar stuff         //
	// ********************** //

	private JComponent getViewportToolsComponent() {
		// NOTE: it is very important to dispatch the correct component!
		if (viewportMode.equals(VIEWPORT_MAP2D)) {
			// Each map mode has its own tools component. Returning the wrong one would make
			// getVisibility("torvibex_tools") report false, because it compares by identity.
			return mainModule.getActionCenter().getTools2D().getComponent();
		} else if (viewportMode.equals(VIEWPORT_MAP3D)) {
			return mainModule.getActionCenter().getTools3D().getComponent();
		} else if (viewportMode.equals(VIEWPORT_MAPGL)) {
			return mainModule.getActionCenter().getToolsGL().getComponent();
		} else if (viewportMode.equals(VIEWPORT_PRINTLAYOUT)) {
			return mainModule.getViewModule().getLayoutComponent().getSideBarComponent();
		}

		// Unknown mode
		return null;
	}

	private JComponent getLibraryComponent() {
		// Created on first use and cached afterwards. getVisibility compares the outer right panel
		// against this exact instance.
		if (libraryComponent == null) {
			libraryComponent = mainModule.getActionCenter().getLibrary().getPanel();
		}
		return libraryComponent;
	}

	/**
	 * Get the toolbar.
	 *
	 * @return
	 */
	public final MainToolBar getMainToolBar() {
		return mainModule.getActionCenter().getMainToolBar();
	}

	private JComponent getMeasureComponent() {
		return mainModule.getViewModule().getMeasureControlPanel().getComponent();
	}

	// ******************************************** //
	// Getters and setters for the UIF components //
	// ******************************************** //

	/**
	 * Set the visibility of the Main Toolbar, Tabs, etc.
	 *
	 * @param name
	 * @param visible
	 */
	public final boolean setVisibility(final String name, final boolean visible) {
		// A null name hides the sidebar and returns false. Recognised names return true whether or
		// not anything changed, and unknown names fall through to false.
		if (name == null) {
			layout.setOuterRightPanelVisible(false);
			return false;
		} else if (name.equals("torvibex_tools_annotation")) {
			// Each tool sub-entry first opens the tools sidebar and then navigates the 2D tools to
			// its section. Hiding one of these entries does nothing.
			if (visible) {
				// set the menu to the top
				this.setVisibility("torvibex_tools", true);
				// select the annotation-button in the tool-menu
				mainModule.getActionCenter().getTools2D().navigateTo2DAnnotations();
			}
			return true;
		} else if (name.equals("torvibex_tool_construction")) {
			if (visible) {
				// set the menu to the top
				this.setVisibility("torvibex_tools", true);
				// select the construction-button in the tool-menu
				mainModule.getActionCenter().getTools2D().navigateTo2DConstructions();
			}
			return true;
		} else if (name.equals("torvibex_tool_2d_edit")) {
			if (visible) {
				// set the menu to the top
				this.setVisibility("torvibex_tools", true);
				// select the editing-button in the tool-menu
				mainModule.getActionCenter().getTools2D().navigateTo2DEditing();
			}
			return true;
		} else if (name.equals("torvibex_tool_fence")) {
			if (visible) {
				// set the menu to the top
				this.setVisibility("torvibex_tools", true);
				// select the fence-button in the tool-menu
				mainModule.getActionCenter().getTools2D().navigateTo2DFence();
			}
			return true;
		} else if (name.equals("torvibex_tool")) {
			// Only hiding is handled here. Passing true for "torvibex_tool" leaves the sidebar
			// unchanged.
			if (!visible) {
				this.setSideBarMode(null);
				this.updateSideBar(null, false);
			}
			return true;
		} else if (name.equals("torvibex_extension")) {
			if (visible) {
				this.setSideBarMode(SIDEBAR_EXTENSIONS);

				// check selected tab name
				String id = null;
				// The tab id is taken from the visible panel's extension type, with "default" when
				// that type is null. If no panel is visible, the first group that has items is
				// used, in the order extensions, manage, extract. If no group has items, the id
				// stays null.
				DefaultSideBarArea dsa = (DefaultSideBarArea) getSidebarArea();
				PluginPanel selectedPanel = dsa.getVisiblePanel();
				if (selectedPanel != null) {
					id = selectedPanel.getExtensionType();
					if (id == null) {
						id = "default";
					}
				} else {
					if (dsa.hasItemsExtensions()) {
						id = "default";
					} else if (dsa.hasItemsManage()) {
						id = "manage";
					} else if (dsa.hasItemsExtract()) {
						id = "extract";
					}
				}

				this.updateSideBar(id, true);
			}
			return true;
		} else if (name.equals("torvibex_tools")) {
			if (visible) {
				this.setSideBarMode(SIDEBAR_TOOLS);
				this.updateSideBar("tools", true);
			}
			return true;
		} else if (name.equals("torvibex_library")) {
			if (visible) {
				this.setSideBarMode(SIDEBAR_LIBRARY);
				this.updateSideBar("library", true);
			}
			return true;
		} else if (name.equals("torvibex_measure")) {
			if (visible) {
				this.setSideBarMode(SIDEBAR_MEASURE);
				this.updateSideBar("measure", true);
			}
			return true;
		} else if (name.equals("torvibex_objectinspector")) {
			boolean docked = true;

			// The object inspector counts as docked unless its tab is found in the tab pane and is
			// detached. A tab area that is not a DefaultTabArea is always treated as docked.
			if (detailPanel.getTabArea() instanceof DefaultTabArea) {
				DefaultTabArea dta = (DefaultTabArea) detailPanel.getTabArea();
				OTabPanel tab = (OTabPanel) dta.getComponent();
				int index = tab.indexOfTab(application.getWorkspace().getObjectInspector());
				if (index >= 0) {
					boolean isDetached = tab.isTabDetached(index);
					docked = !isDetached;
				}
			}

			if (visible) {
				this.setSelectedTab(application.getWorkspace().getObjectInspector());

				// Showing a docked inspector while the map is maximized (panel mode 1) stores
				// layout mode 0 in the preferences and saves them.
				if (docked && mainModule.getTorviBexWorkspace().getPanelMode() == 1) {
					// exit layout-mode
					mainModule.getPreferences().setWindowUiLayoutMode(0);
					mainModule.getPreferences().savePreferences();
				}
			}
			return true;
		} else if (name.equals("torvibex_map")) {
			layout.setCenterPanelVisible(visible);
			return true;
		} else if (name.equals("torvibex_map2D")) {
			layout.setCenterPanelVisible(visible);
			// The mode action runs only when the toggle button is not already selected, so a
			// viewport that is already active is not switched again. This check runs even when
			// visible is false.
			if (!mainModule.getActionCenter().getMapToolBar().getButtonModeMap2D().isSelected()) {
				mainModule.getActionCenter().getMapToolBar().getButtonModeMap2D().setSelected(true);
				mainModule.getActionCenter().getViewportModeMap2D().doAction();
			}
			return true;
		} else if (name.equals("torvibex_map3D")) {
			layout.setCenterPanelVisible(visible);
			if (!mainModule.getActionCenter().getMapToolBar().getButtonModeMap3D().isSelected()) {
				mainModule.getActionCenter().getMapToolBar().getButtonModeMap3D().setSelected(true);
				mainModule.getActionCenter().getViewportModeMap3D().doAction();
			}
			return true;
		} else if (name.equals("torvibex_mapGL")) {
			layout.setCenterPanelVisible(visible);
			if (!mainModule.getActionCenter().getMapToolBar().getButtonModeMapGL().isSelected()) {
				mainModule.getActionCenter().getMapToolBar().getButtonModeMapGL().setSelected(true);
				mainModule.getActionCenter().getViewportModeMapGL().doAction();
			}
			return true;
		} else if (name.equals("torvibex_tabs")) {
			layout.setBottomPanelVisible(visible);
			return true;
		}
		return false;
	}


	/**
	 * The base width is 250, plus the scroll bar width when the bar is visible. For example, a
	 * 15-pixel bar gives 265.
	 */
	private int getSideBarWidth() {
		int width = 250;
		if (sideBarArea.getPanelContainer().getVerticalScrollBar().isVisible()) {
			width += sideBarArea.getPanelContainer().getVerticalScrollBar().getWidth();
		}
		return width;
	}

	/**
	 * Return the visibility of the major GUI components.
	 *
	 * @param name
	 */
	public final boolean getVisibility(final String name) {
		// A null name throws NullPointerException here, unlike setVisibility. Unknown names return
		// false.
		if (name.equals("torvibex_tool")) {
			return layout.getOuterRightPanelVisible();
		} else if (name.equals("torvibex_library")) {
			// These checks compare by identity, so they only work because getLibraryComponent and
			// getViewportToolsComponent hand out the same instances that showOuterRightPanel
			// placed.
			if (layout.getOuterRightPanelVisible() && layout.getOuterRightPanel() == getLibraryComponent()) {
				return true;
			} else {
				return false;
			}
		} else if (name.equals("torvibex_extension")) {
			if (layout.getOuterRightPanelVisible() && layout.getOuterRightPanel() == sideBarArea.getComponent()) {
				return true;
			} else {
				return false;
			}
		} else if (name.equals("torvibex_measure")) {
			if (layout.getOuterRightPanelVisible() && layout.getOuterRightPanel() == getMeasureComponent()) {
				return true;
			} else {
				return false;
			}
		} else if (name.equals("torvibex_tools")) {
			if (layout.getOuterRightPanelVisible() && layout.getOuterRightPanel() == getViewportToolsComponent()) {
				return true;
			} else {
				return false;
			}
		} else if (name.equals("torvibex_objectinspector")) {
			if (layout.getOuterLeftPanel() == mainModule.getViewModule().getObjectInspector().getObjectListViewer().getComponent()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	// ******************** //
	// Wizard stuff         //
	// ******************** //

	/**
	 * Populate the wizards.
	 */
	public final void populateWizards() {
		// The group is sorted before the tree is reset, so the rebuilt tree shows the sorted
		// order.
		defaultWizardGroup.sortChildren();
		getWizardTree().resetTree();
		detailPanel.setTreeComponent(wizardTreePanel.getComponent());
		this.getMainToolBar().updateAssetsPopup();
	}

	/**
	 * Reattach all the tabs.
	 */
	public final void reattachAllTabs() {
		TabArea tabArea = this.getTabArea();
		// The tab area is null until create() has built the detail panel.
		if (tabArea == null) {
			return;
		}
		tabArea.reattachAllTabs();
	}

	/**
	 * Close all wizards.
	 */
	public final void closeWizards() {
		defaultWizardGroup.clear();
	}

	/**
	 * Get the wizard tree panel.
	 */
	public final WizardTreePanel getWizardTree() {
		return wizardTreePanel;
	}

	/**
	 * Repaint the wizard tree panel.
	 */
	public final void repaintWizardTree() {
		if (wizardTreePanel != null) {
			wizardTreePanel.repaintTree();
		}
	}

	// ************************************************ //
	// Getters and setters for the main sub components //
	// ************************************************ //

	/**
	 * Get the map component.
	 *
	 * @return
	 */
	public final JComponent getMapComponent() {
		return (JComponent)application.getDesktop().getViewportComponent().getComponent();
	}

	/**
	 * Set the map-component. Not supported in the TorviBex application; always throws.
	 *
	 * @param component
	 */
	public final void setMapComponent(JComponent component) {
		throw new RuntimeException("TorviBexWorkspace : Cannot change the map component in the TorviBex application");
	}

	/**
	 * Get the object inspector component.
	 *
	 * @return
	 */
	@Override
	public final JComponent getObjectInspector() {
		return objectInspectorPanel;
	}

	/**
	 * Set the object inspector component.
	 *
	 * @param component
	 */
	public final void setObjectInspector(JComponent component) {
		if (component == null) {
			objectInspectorPanel.removeAll();
			JComponent objectInspector = mainModule.getApplication().getDesktop().getObjectInspector().getComponent();
			objectInspectorPanel.add(objectInspector, "Center");
			objectInspectorPanel.revalidate();
			objectInspectorPanel.repaint();
		} else {
			objectInspectorPanel.removeAll();
			objectInspectorPanel.add(component, "Center");
			objectInspectorPanel.revalidate();
			objectInspectorPanel.repaint();
		}
	}

	/**
	 * Get the default wizard-group for the wizard tree.
	 */
	public final WizardGroup getDefaultWizardGroup() {
		return defaultWizardGroup;
	}

	/**
	 * Return true if the detail panel has a wizard component.
	 *
	 * @return
	 */
	public final boolean hasWizardComponent() {
		return detailPanel.hasWizardComponent();
	}

	/**
	 * Set the wizard.
	 *
	 * @param wizard
	 */
	public final void setWizard(I_Wizard wizard) {
		// set the wizard-component from the 'JFrameWizard'
		this.wizard = wizard;

		// remember action
		if (this.wizard != null) {
			// Listeners are told only when a wizard is set. Clearing it with null sends no
			// notification.
			notifyElementListeners("updateWizard", this.wizard.getInternalName());
		}

		// set the size of the dialog
		JComponent wizardComponent;
		if (wizard != null && (wizardComponent = wizard.getComponent()) != null) {
			String name = wizardComponent.getName();
			// Sizing applies only to components named "WizardPanel". A table of contents takes
			// priority over single-step, and all other wizards get the standard size.
			if (name != null && name.equals("WizardPanel")) {
				if (wizard.hasTableOfContent()) {
					wizardComponent.setMinimumSize(WizardParameters.SIZE_TABLE_OF_CONTENT);
					wizardComponent.setPreferredSize(WizardParameters.SIZE_TABLE_OF_CONTENT);
				} else if (wizard.isSingleStep()) {
					wizardComponent.setMinimumSize(WizardParameters.SIZE_SINGLE_STEP);
					wizardComponent.setPreferredSize(WizardParameters.SIZE_SINGLE_STEP);
				} else {
					wizardComponent.setMinimumSize(WizardParameters.SIZE_STANDARD);
					wizardComponent.setPreferredSize(WizardParameters.SIZE_STANDARD);
				}
			}
		}

		JComponent component = null;
		if (this.wizard != null) {
			component = this.wizard.getComponent();
		}
		boolean resetPreferredSize = detailPanel.setWizardComponent(component);
		Message.print("TorviBexWorkspace", "Reset to preferred size : " + resetPreferredSize);
		// When the detail panel requests a reset, the layout sizes are reset and its minimum
		// height is locked. Otherwise the minimum height is unlocked.
		if (resetPreferredSize) {
			layout.resetPreferredSizes();
			detailPanel.lockMinimumHeight();
		} else {
			detailPanel.unlockMinimumHeight();
		}
		mainModule.getActionCenter().update();

	}

	/**
	 * Check if a new wizard can be opened.
	 *
	 * @param message true if an error message must be displayed
	 * @return true if possible
	 */
	public final boolean canOpenAnotherWizard(boolean message) {
		// Only one wizard may be open at a time. Any non-null wizard blocks opening another one
		// until setWizard(null) is called.
		if (wizard != null) {
			if (message) {
				// show dialog that we cannot start more than one procedure
				String GUI_START_PROCEDURE_TITLE = Settings.getLanguage("framework.wizard.start.title", "Start new procedure");
				String GUI_START_PROCEDURE_MESSAGE = Settings.getLanguage("framework.wizard.start.message", "Close the opened procedure prior to start a new procedure.");
				MessageDialog.showWarningDialog(null, GUI_START_PROCEDURE_MESSAGE, GUI_START_PROCEDURE_TITLE);
			}
			return false;
		}
		return true;
	}

	/**
	 * Get the wizard (that was set with 'setWizard').
	 *
	 * @return
	 */
	public final I_Wizard getWizard() {
		return wizard;
	}

	/**
	 * Get the wizard-step of the current wizard.
	 * @return
	 */
	public final I_WizardStep getWizardStep() {
		if (wizard == null) {
			return null;
		}
		int index = wizard.getStepList().getStepIndex();
		// A step index outside the step list yields null instead of throwing.
		if (index < 0) {
			return null;
		}
		if (index >= wizard.getStepList().size()) {
			return null;
		}
		return wizard.getStepList().get(index);
	}

	/**
	 * Set the help-panel that belongs to the current wizard.
	 *
	 * @param component
	 */
	public final void setWizardHelpPanel(JComponent component) {
		detailPanel.setHelpComponent(component);
	}

	public final void setWizardAssistantPanelFromObjectInspector(JComponent component) {
		detailPanel.setAssistantComponent(component);
	}
	
	public final void setWizardAssistantPanelFromExtensions(JComponent component) {
		ObjectInspector objectInspector = mainModule.getApplication().getDesktop().getObjectInspector();
		boolean hasWizard = objectInspector.setWizardAssistantPanel(component);
		
		// The object inspector tab is added back only when the inspector reports a wizard
		// assistant panel and the tab exists.
		if (objectInspectorTab != null && hasWizard) {
			getTabArea().addPanel(objectInspectorTab);
		}
	}

	/**
	 * Get the assistant panel from the wizard.
	 * @return
	 */
	public final JComponent getWizardAssistantPanel() {
		return (detailPanel == null) ? null : detailPanel.getAssistantComponent();
	}
	

	// ********************* //
	// Tabbed-Pane functions //
	// ********************* //

	/**
	 * Add a tab at the first level.
	 *
	 * @param label     Translation text (for example from the Settings, or any other language dependent string)
	 * @param component
	 */
	public final void addTabLevel1(final AppExtension extension, final String label, final JComponent component) {
		getTabArea().addPanel(new PluginPanel(extension, component).setLabel(label));
	}

	/**
	 * Add a tab at the second level. Not implemented; always throws.
	 *
	 * @param category  Category where to place the tab (for example the 'managers')
	 * @param label     Translation text
	 * @param component
	 */
	public final void addTabLevel2(final AppExtension extension, final String category, final String label, final JComponent component) {
		throw new RuntimeException("addTabLevel2 is not implemented.");
	}

	/**
	 * Get the tab-area.
	 *
	 * @return
	 */
	@Override
	public final TabArea getTabArea() {
		return (detailPanel == null) ? null : detailPanel.getTabArea();
	}

	/**
	 * Search for the tab-panel that belongs to the component. If the component is within a tab, make the tab visible
	 * and select it. The function returns false if there is no such tab-panel.
	 *
	 * @param component
	 * @return true if the component could be activated.
	 */
	public final boolean setSelectedTab(final JComponent component) {
		PluginPanel panel = getTabArea().findPanelByComponent(component);
		// showPanel is called even when no tab was found. The return value reports whether a tab
		// was found.
		getTabArea().showPanel(panel);
		if (panel != null) {
			return true;
		}

		// no such tab
		return false;
	}

	// ************************************************** //
	// Getting of the main components of the application //
	// ************************************************** //

	/**
	 * Get the SearchPanel.
	 *
	 * @return
	 */
	public final SearchPanel getSearchPanel() {
		return this.searchPanel;
	}


	public final PreferencePanel getPreferencePanel () {
		return mainModule.getActionCenter().getPreferencesWindow(false).getView().getPreferencePanel();
	}

	// ********************** //
	// Layout stuff         //
	// ********************** //

	/**
	 * Show the object-inspector.
	 */
	public final void showObjectInspector() {
		// Failures of the action are logged and not passed on to the caller.
		try {
			application.doAction("showObjectInspector");
		} catch (Exception ex) {
			Message.printError("TorviBexWorkspace", ex, "Error while do the action 'showObjectInspector'");
		}
	}

	/**
	 * Set the layout to 'maximize detail'.
	 */
	public final void setLayoutMaximizeDetail() {
		this.setPanelMode(2);
	}

	/**
	 * Set the layout to 'maximize map'.
	 */
	@Override
	public final void setLayoutMaximizeMap() {
		this.setPanelMode(1);
	}

	/**
	 * Set the layout to 'default'.
	 */
	public final void setLayoutDefault() {
		this.setPanelMode(0);
	}

	/**
	 * Return true if the status-bar is visible.
	 */
	public final boolean isStatusBarVisible() {
		return layout.isStatusPanelVisible();
	}

	/**
	 * Set the visibility of the status-bar.
	 *
	 * @param visible
	 */
	public final void setStatusBarVisible(boolean visible) {
		layout.setStatusPanelVisible(visible);
	}

	/**
	 * Return true if the data-set-list is visible.
	 */
	public final boolean isDataSetListVisible() {
		return layout.isCenterLeftVisible();
	}

	/**
	 * Set the visibility of the data-set-list.
	 *
	 * @param visible
	 */
	public final void setDataSetListVisible(boolean visible) {
		layout.setCenterLeftVisible(visible);
	}

	// ************************** //
	// Small helping functions    //
	// ************************** //

	/**
	 * Get the SideBar mode.
	 *
	 * @return
	 */
	public final String getSideBarMode() {
		return sideBarMode;
	}

	/**
	 * Set the SideBar mode.
	 *
	 * @param mode
	 */
	public final void setSideBarMode(String mode) {
		sideBarMode = mode;
	}

	/**
	 * The function switches the outer right panel to the required mode.
	 */
	public final void updateSideBar(String internSelectedExtensionType, boolean validateDefaultPanel) {
		// The print layout always shows its own tools component, whatever the sideBarMode is. In
		// map modes a null sideBarMode hides the panel and clears the toggle buttons.
		if (viewportMode.equals(VIEWPORT_PRINTLAYOUT)) {
			// the print-layout has just the tools-component
			layout.setOuterRightPanelVisible(true);
			this.showOuterRightPanel(getViewportToolsComponent(), 250);
		} else {
			// otherwise, we let the user control the outer-right-panel
			// via the workspace-menu (tools, library, extensions, ...)
			if (sideBarMode == null) {
				layout.setOuterRightPanelVisible(false);
				getMainToolBar().setSelectedToggleButtons(null, false);
			} else if (viewportMode.equals(VIEWPORT_MAP2D) || viewportMode.equals(VIEWPORT_MAP3D) || viewportMode.equals(VIEWPORT_MAPGL)) {
				// select the tool-menu (tools, library, extensions, ...)
				layout.setOuterRightPanelVisible(true);

				if (sideBarMode.equals(SIDEBAR_EXTENSIONS)) {
					getMainToolBar().setSelectedToggleButtons(internSelectedExtensionType, validateDefaultPanel);
					DefaultSideBarArea dsa = (DefaultSideBarArea) getSidebarArea();
					dsa.setDefaultPanel(true);
					// Only the extensions sidebar uses the scroll-bar-aware width. Tools, library
					// and measure always get 250.
					this.showOuterRightPanel(dsa.getComponent(), getSideBarWidth());
				} else if (sideBarMode.equals(SIDEBAR_TOOLS)) {
					getMainToolBar().setSelectedToggleButtons(internSelectedExtensionType, validateDefaultPanel);
					this.showOuterRightPanel(getViewportToolsComponent(), 250);
				} else if (sideBarMode.equals(SIDEBAR_LIBRARY)) {
					getMainToolBar().setSelectedToggleButtons(internSelectedExtensionType, validateDefaultPanel);
					this.showOuterRightPanel(getLibraryComponent(), 250);
				} else if (sideBarMode.equals(SIDEBAR_MEASURE)) {
					getMainToolBar().setSelectedToggleButtons(internSelectedExtensionType, validateDefaultPanel);
					this.showOuterRightPanel(getMeasureComponent(), 250);
				}
			}
		}
		// Listeners are notified on every call, including when the panel was hidden.
		notifyElementListeners("updateSideBar", "torvibex_tool");
	}

	/**
	 * Set the viewport mode.
	 *
	 * @param mode
	 */
	public final void setViewportMode(String mode) {
		// viewportMode is assigned before updateSideBar runs in every branch, because
		// updateSideBar and getViewportToolsComponent read it to pick the sidebar component. An
		// unknown mode leaves viewportMode unchanged but still runs the toolbar and popup refresh
		// at the end.
		if (mode.equals(VIEWPORT_MAP2D)) {
			Message.print("TorviBexWorkspace", "Switching to 2D Map.");
			// set mode
			viewportMode = mode;

			// set component to deactivated
			mainModule.getViewModule().getLayoutComponent().deactivateComponent();

			// de-activate JOGL3D in the desktop-object
			application.getDesktop().setView3D(false);
			application.getDesktop().setViewGL(false);

			// set viewport
			this.layout.setCenterRightPanel(mainModule.getViewModule().getWidgetViewportComponent().getComponent());
			mainModule.getViewModule().switchedMapCanvas();
			mainModule.getActionCenter().getTools2D().switchedMapCanvas();
			mainModule.getActionCenter().getTools3D().switchedMapCanvas();
			mainModule.getActionCenter().getToolsGL().switchedMapCanvas();
			sideBarArea.setCheckMapGLVisible(false);

			// update sidebar
			this.updateSideBar(null, true);
			// Listeners see the 2D switch as the element "torvibex_map", not "torvibex_map2D".
			notifyElementListeners("setElementVisible", "torvibex_map");

			if (sliceView != null) {
				sliceView.setThisPanel();
			}
			
			if (sliceView2 != null) {
				sliceView2.setThisPanel();
			}
			
			mainModule.getViewModule().getViewportComponent2D().render(true);

		} else if (mode.equals(VIEWPORT_MAP3D) || mode.equals(VIEWPORT_MAPGL)) {
			if (mode.equals(VIEWPORT_MAPGL)) {
				Message.print("TorviBexWorkspace", "Switching to GL Map.");
			} else {
				Message.print("TorviBexWorkspace", "Switching to 3D Map.");
			}
			// set mode
			viewportMode = mode;

			// set component to deactivated
			mainModule.getViewModule().getLayoutComponent().deactivateComponent();

			// activate JOGL3D in the desktop-object
			application.getDesktop().setView3D(true);
			// The 3D and GL modes both enable view3D. GL additionally enables viewGL, so the 3D
			// mode leaves viewGL false.
			application.getDesktop().setViewGL(mode.equals(VIEWPORT_MAPGL));

			// set viewport
			this.layout.setCenterRightPanel(mainModule.getViewModule().getWidgetViewportComponent().getComponent());
			mainModule.getViewModule().switchedMapCanvas();
			mainModule.getActionCenter().getTools2D().switchedMapCanvas();
			mainModule.getActionCenter().getTools3D().switchedMapCanvas();
			mainModule.getActionCenter().getToolsGL().switchedMapCanvas();
			sideBarArea.setCheckMapGLVisible(mode.equals(VIEWPORT_MAPGL));

			// update sidebar
			this.updateSideBar(null, true);
			if (mode.equals(VIEWPORT_MAP3D)) {
				Viewer viewer = mainModule.getActionCenter().getViewerMap3D();
				// A viewer that has no view CRS yet is set up through NavigationOverlay.doTop
				// before it is rendered.
				if (viewer.getViewCRS() == null) {
					NavigationOverlay.doTop(viewer, false);
				}
			} else {
				Viewer viewer = mainModule.getActionCenter().getViewerMapGL();
				if (viewer.getViewCRS() == null) {
					NavigationOverlay.doTop(viewer, false);
				}
			}

			if (mode.equals(VIEWPORT_MAPGL)) {
				notifyElementListeners("setElementVisible", "torvibex_mapGL");
			} else {
				notifyElementListeners("setElementVisible", "torvibex_map3D");
			}

			if (sliceView != null) {
				sliceView.setThisPanel();
			}

			if (sliceView2 != null) {
				sliceView2.setThisPanel();
			}

			if (mode.equals(VIEWPORT_MAPGL)) {
				mainModule.getActionCenter().getViewerMapGL().getViewComponent().render(true);
			} else {
				mainModule.getActionCenter().getViewerMap3D().getViewComponent().render(true);
			}
		} else if (mode.equals(VIEWPORT_PRINTLAYOUT)) {
			Message.print("TorviBexWorkspace", "Switching to print-layout.");
			// set mode
			viewportMode = mode;

			LayoutComponent component = mainModule.getViewModule().getLayoutComponent();
			// firstActivation() is queried before activateComponent(). show() is called only when
			// this is not the first activation.
			boolean firstActivation = component.firstActivation();

			// activate the layout-component
			component.activateComponent();

			// set layout-component as the viewport
			this.layout.setCenterRightPanel(component.getComponent());
			sideBarArea.setCheckMapGLVisible(false);

			// update side-bar
			this.updateSideBar(null, true);
			
			if (!firstActivation) {
				Message.print("TorviBexWorkspace", "Reset Layout component");
				component.show();
			}
		}

		// correct the toolbars
		mainModule.getActionCenter().getMapToolBar().adjustTools(viewportMode);

		mainModule.getActionCenter().getLibrary().refreshPanel();
		getMainToolBar().updateToolsPopup();
		sideBarArea.refreshPopupItems();
	}

	/**
	 * Set the mode to VIEWPORT_MAP2D.
	 */
	public final void showMapMode2D() {
		this.setViewportMode(VIEWPORT_MAP2D);
	}

	/**
	 * Set the mode to VIEWPORT_MAP3D.
	 */
	public final void showMapMode3D() {
		this.setViewportMode(VIEWPORT_MAP3D);
	}

	/**
	 * Set the mode to VIEWPORT_MAPGL.
	 */
	public final void showMapModeGL() {
		this.setViewportMode(VIEWPORT_MAPGL);
	}

	/**
	 * Set the mode to VIEWPORT_PRINTLAYOUT.
	 */
	public final void showLayoutMode() {
		this.setViewportMode(VIEWPORT_PRINTLAYOUT);
	}

	final WorkspaceLayout getLayout() {
		return layout;
	}

	public final boolean isElementVisible(String name) {
		return getVisibility(name);
	}

	@Override
	public final boolean setElementVisible(final String name) {
		boolean visible = setVisibility(name, true);
		notifyElementListeners("setElementVisible", name);
		return visible;
	}

	/**
	 * Iterates over an array copy of the listener list, so a listener may add or remove listeners
	 * during the callback without a ConcurrentModificationException. Each listener receives this
	 * workspace, the action name and the element name.
	 */
	private void notifyElementListeners(final String action, final String name) {
		for (WorkspaceElementListener listener : elementListeners.toArray(new WorkspaceElementListener[0])) {
			listener.changedWorkspaceElement(this, action, name);
		}
	}

	public final void addElementListener(WorkspaceElementListener listener) {
		elementListeners.add(listener);
	}

	public final void removeElementListener(WorkspaceElementListener listener) {
		elementListeners.remove(listener);
	}

	@Override
	public final SideBarArea getSidebarArea() {
		return this.sideBarArea;
	}

	public final DetailPanel getDetailPanel() {
		return detailPanel;
	}

	// change-listener of the side-bar viewport


	@Override
	public final void stateChanged(ChangeEvent e) {
		// The width is refreshed only while the sidebar area is the panel shown on the right.
		// Other sidebar contents keep their fixed width of 250.
		if (layout.getOuterRightPanel() == sideBarArea.getComponent()) {
			this.showOuterRightPanel(sideBarArea.getComponent(), this.getSideBarWidth());
		}
	}

	// *** side-bar and tab-area listeners *** //

	@Override
	public final void changedVisiblePanel(final SideBarArea area, final PluginPanel panel, final boolean visible) {
		if (layout.getOuterRightPanel() == sideBarArea.getComponent()) {
			this.showOuterRightPanel(sideBarArea.getComponent(), this.getSideBarWidth());
		}
	}

	public final void showPanel(final PluginPanel panel) {
		// The task manager is initialised each time its tab is shown, not only the first time.
		if (taskManagerTab != null && taskManagerTab == panel) {
			mainModule.getTaskManager().init();
		}
	}

	public final void refreshPositionObjectInspector(boolean isWizardAssistantPanel) {
		if (objectInspectorTab != null) {
			ObjectInspector objectInspector = mainModule.getApplication().getDesktop().getObjectInspector();
			// Entering the assistant panel adds and shows the inspector tab. Leaving it removes
			// the tab, but only when the inspector is no longer located in the assistant panel.
			if (isWizardAssistantPanel) {
				if (objectInspector.isObjectInspectorLocatedInWizardAssistantPanel()) {
					objectInspector.setWizardAssistantPanel(true);
					getTabArea().addPanel(objectInspectorTab);
					getTabArea().showPanel(objectInspectorTab);
				}
			} else {
				if (!objectInspector.isObjectInspectorLocatedInWizardAssistantPanel()) {
					objectInspector.setWizardAssistantPanel(false);
					getTabArea().removePanel(objectInspectorTab);
				}
			}
		}
	}
}
