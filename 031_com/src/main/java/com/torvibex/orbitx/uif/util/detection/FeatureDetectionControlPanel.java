/*
 * Builds and runs a Swing panel for browsing feature-detection results. A combo box picks one
 * preset detector. The panel then lists that detector's detected groups from DetectionManager,
 * keyed by the detector's feature type. When exactly one group is selected, the panel also shows
 * that group's features, an optional object view, photo snapshots and attachments side by side.
 * Combo-box item events, mouse releases on the tables, sort callbacks and changeDetectedFeatures
 * each run a fixed sequence of update and refresh helpers. Those helpers rebuild the content panel
 * and re-render the 2D viewport and the 3D viewer. Buttons and context-menu items all route
 * through actionPerformed, which ignores every event until a detector has been chosen.
 */
package com.torvibex.orbitx.uif.util.detection;

import com.torvibex.detection.DetectedGroup;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.DetectionListener;
import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.DetectorObject;
import com.torvibex.detection.model.DetectorObjectComparator;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.detection.util.snapshots.SnapshotsParameters;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.DefaultLegends;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * One object serves as the listener for the combo box, all buttons and menu items, the three
 * tables, their sorted models, the desktop's data-set list and DetectionManager. Each handler
 * dispatches by comparing the event source with the fields below, so every component that is added
 * needs its own source check in the matching handler.
 */
public final class FeatureDetectionControlPanel implements DetectionListener, DataSetList.Listener
                                                         ,SortedTableModel.SortListener, ActionListener, ItemListener, MouseListener {
    
    private ToolApplication toolApplication;
    private UIFDesktop desktop;
    
    private JPanel mainPanel;
    
    /**
     * Preset detectors, sorted once in the constructor by DetectorObjectComparator. Combo index 0
     * is the "Choose" placeholder, so combo index i shows detectorObjects[i - 1].
     */
    private DetectorObject[] detectorObjects;
    /**
     * Null while the placeholder is selected. In that state actionPerformed and the double-click
     * handling do nothing, and the content panel stays empty.
     */
    private DetectorObject selectedDetector;
    private JComboBox detectorComboBox;
    
    private JLabel detectedGroupCountLabel;
    private JButton previousButton;
    private JButton nextButton;
    private JLabel imageCountLabel;
    private JButton deleteAllButton;
    private JButton copyFeatureButton;
    private JButton copyFeaturesButton;
    private JTable detectedGroupTable;
    private JScrollPane detectedGroupScrollPane;
    /**
     * The table displays this sorted wrapper, not the base model, so view row indices must be
     * translated with getUnsortedRowIndex before they index into detectedGroupModel.
     */
    private SortedTableModel detectedGroupSortedModel;
    private DetectedGroupTableModel detectedGroupModel;
    
    private JPanel objectViewPanel;
    
    private JTable detectedFeatureTable;
    private JScrollPane detectedFeatureScrollPane;
    private SortedTableModel detectedFeatureSortedModel;
    private DetectedFeatureTableModel detectedFeatureModel;
    
    private PhotoViewComponent photoView;
    private JPanel photoPanel;
    /**
     * Zero-based position in imageFiles. It is -1 whenever imageFiles is null, and it must stay
     * within imageFiles' bounds whenever imageFiles is set, because updateImageView indexes with
     * it directly.
     */
    private int imageIndex;
    /**
     * Snapshot files of the single selected feature. Null when there is no selected feature, no
     * imagery directory, no snapshot folder or an empty folder.
     */
    private File[] imageFiles;
    private JTable attachmentTable;
    private JScrollPane attachmentScrollPane;
    private SortedTableModel attachmentSortedModel;
    private DetectedAttachmentTableModel attachmentModel;
    
    /**
     * The group and feature menus reuse the same labels but hold separate items, so that
     * actionPerformed can tell which table a command applies to.
     */
    private JMenuItem groupFocusItem;
    private JMenuItem groupRemoveItem;
    private JMenuItem groupCreateThemeItem;
    private JMenuItem groupCreateDataSetItem;
    private JMenuItem groupAddToDataSetItem;
    private JMenuItem featureFocusItem;
    private JMenuItem featureRemoveItem;
    private JMenuItem featureCreateThemeItem;
    private JMenuItem featureCreateDataSetItem;
    private JMenuItem featureAddToDataSetItem;
    
    private JPopupMenu groupPopupMenu;
    private JPopupMenu featurePopupMenu;
    
    /**
     * Emptied and refilled by updateDetectedContentPanel, so which sub-panels appear is decided
     * entirely by the current selection state.
     */
    private JPanel detectedContentPanel;
    
    private AddFeaturesToDataSet addFeaturesToDataSet;
    private CreateNewFeatureDataSet createFeatureDataSet;
    
    /**
     * True while fillDetectorComboBox replaces the combo model. It makes itemStateChanged ignore
     * the selection events that setModel fires.
     */
    private boolean fillingDetectors;
    
    
    public FeatureDetectionControlPanel(ToolApplication toolApplication, UIFDesktop desktop) {
        this.toolApplication = toolApplication;
        this.desktop = desktop;
        // Both helpers receive the desktop. addFeaturesToDataSet also decides whether the copy
        // buttons and the "Add to DataSet" items are enabled.
        this.addFeaturesToDataSet = new AddFeaturesToDataSet(this.desktop);
        this.createFeatureDataSet = new CreateNewFeatureDataSet(this.desktop);
        
        this.mainPanel = OrbitComponents.createPanel(new BorderLayout());

        this.detectorComboBox = OrbitComponents.createComboBox();
        this.detectorComboBox.addItemListener(this);
        
        // Starts hidden. updateActionStates shows it only once a detector is selected.
        this.deleteAllButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, Resources.getImageIcon("an_delete.gif"), null);
        this.deleteAllButton.addActionListener(this);
        
        this.copyFeatureButton = OrbitComponents.createButton(Settings.getLanguage("core_uif.feature_detection.button.feature", "Copy Feature"));
        this.copyFeatureButton.addActionListener(this);
        
        this.copyFeaturesButton = OrbitComponents.createButton(Settings.getLanguage("core_uif.feature_detection.button.features", "Copy Features"));
        this.copyFeaturesButton.addActionListener(this);
        
        this.detectedGroupCountLabel = OrbitComponents.createLabel("");
        
        this.groupFocusItem = OrbitComponents.createMenuItem(Settings.getLanguage("core_uif.feature_detection.menu_item.focus", "Focus"));
        this.groupFocusItem.addActionListener(this);
        this.groupRemoveItem = OrbitComponents.createMenuItem(Settings.getLanguage("core_uif.feature_detection.menu_item.remove", "Remove"));
        this.groupRemoveItem.addActionListener(this);
        this.groupCreateThemeItem = OrbitComponents.createMenuItem(Settings.getLanguage("core_uif.feature_detection.menu_item.create_theme", "Create new Theme"));
        this.groupCreateThemeItem.addActionListener(this);
        this.groupCreateDataSetItem = OrbitComponents.createMenuItem(Settings.getLanguage("core_uif.feature_detection.menu_item.create_dataset", "Create new DataSet"));
        this.groupCreateDataSetItem.addActionListener(this);
        this.groupAddToDataSetItem = OrbitComponents.createMenuItem(Settings.getLanguage("core_uif.feature_detection.menu_item.add_dataset", "Add to DataSet"));
        this.groupAddToDataSetItem.addActionListener(this);
        
        this.featureFocusItem = OrbitComponents.createMenuItem(Settings.getLanguage("core_uif.feature_detection.menu_item.focus", "Focus"));
        this.featureFocusItem.addActionListener(this);
        this.featureRemoveItem = OrbitComponents.createMenuItem(Settings.getLanguage("core_uif.feature_detection.menu_item.remove", "Remove"));
        this.featureRemoveItem.addActionListener(this);
        this.featureCreateThemeItem = OrbitComponents.createMenuItem(Settings.getLanguage("core_uif.feature_detection.menu_item.create_theme", "Create new Theme"));
        this.featureCreateThemeItem.addActionListener(this);
        this.featureCreateDataSetItem = OrbitComponents.createMenuItem(Settings.getLanguage("core_uif.feature_detection.menu_item.create_dataset", "Create new DataSet"));
        this.featureCreateDataSetItem.addActionListener(this);
        this.featureAddToDataSetItem = OrbitComponents.createMenuItem(Settings.getLanguage("core_uif.feature_detection.menu_item.add_dataset", "Add to DataSet"));
        this.featureAddToDataSetItem.addActionListener(this);

        this.groupPopupMenu = OrbitComponents.createPopupMenu();
        this.groupPopupMenu.add(this.groupFocusItem);
        this.groupPopupMenu.add(this.groupRemoveItem);
        this.groupPopupMenu.add(this.groupCreateThemeItem);
        this.groupPopupMenu.add(this.groupCreateDataSetItem);
        this.groupPopupMenu.add(this.groupAddToDataSetItem);
        
        this.featurePopupMenu = OrbitComponents.createPopupMenu();
        this.featurePopupMenu.add(this.featureFocusItem);
        this.featurePopupMenu.add(this.featureRemoveItem);
        this.featurePopupMenu.add(this.featureCreateThemeItem);
        this.featurePopupMenu.add(this.featureCreateDataSetItem);
        this.featurePopupMenu.add(this.featureAddToDataSetItem);
        
        // Each table is wired the same way: a base model built with this panel, wrapped in a
        // SortedTableModel that reports sorts back here, then handed its table after the table
        // exists.
        this.detectedGroupModel = new DetectedGroupTableModel(this);
        this.detectedGroupSortedModel = new SortedTableModel(detectedGroupModel);
        this.detectedGroupSortedModel.addSortListener(this);
        this.detectedGroupTable = OrbitComponents.createTable(this.detectedGroupSortedModel);
        this.detectedGroupSortedModel.setTable(this.detectedGroupTable);
        this.detectedGroupTable.addMouseListener(this);
        // Multiple selection lets Remove, Create Theme and the DataSet commands act on several
        // groups. The single-selection getters return null as soon as more than one row is
        // selected.
        this.detectedGroupTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        this.detectedGroupModel.setWidthTable(this.detectedGroupTable);
        this.detectedGroupScrollPane = OrbitComponents.createScrollPane(detectedGroupTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        Components.setPreferredWidth(this.detectedGroupScrollPane, 220);
        
        this.detectedFeatureModel = new DetectedFeatureTableModel(this);
        this.detectedFeatureSortedModel = new SortedTableModel(detectedFeatureModel);
        this.detectedFeatureSortedModel.addSortListener(this);
        this.detectedFeatureTable = OrbitComponents.createTable(this.detectedFeatureSortedModel);
        this.detectedFeatureSortedModel.setTable(this.detectedFeatureTable);
        this.detectedFeatureTable.addMouseListener(this);
        this.detectedFeatureTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The renderer receives both the sorted and the base feature model, because view rows and
        // model rows differ once the table is sorted.
        DetectedFeatureTableCellRenderer renderer = new DetectedFeatureTableCellRenderer(this.detectedFeatureSortedModel, this.detectedFeatureModel);
        this.detectedFeatureTable.setDefaultRenderer(Object.class, renderer);
        this.detectedFeatureScrollPane = OrbitComponents.createScrollPane(detectedFeatureTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        
        this.attachmentModel = new DetectedAttachmentTableModel(this);
        this.attachmentSortedModel = new SortedTableModel(attachmentModel);
        this.attachmentSortedModel.addSortListener(this);
        this.attachmentTable = OrbitComponents.createTable(this.attachmentSortedModel);
        this.attachmentSortedModel.setTable(this.attachmentTable);
        this.attachmentTable.addMouseListener(this);
        // Single selection matches getSelectedDetectedAttachment, which needs exactly one selected
        // row before it returns an attachment.
        this.attachmentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.attachmentScrollPane = OrbitComponents.createScrollPane(attachmentTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        Components.setPreferredWidth(this.attachmentScrollPane, 150);
        
        this.objectViewPanel = OrbitComponents.createPanel(new BorderLayout());
        Components.setPreferredWidth(this.objectViewPanel, 200);

        // Photo viewer at 200 by 200. Its navigation row above it is filled by updateImageView,
        // and the panel is added to the content only when an imagery directory exists.
        this.photoView = new PhotoViewComponent(200, 200);
        this.photoPanel = OrbitComponents.createPanel(new BorderLayout());
        Components.setPreferredWidth(this.photoPanel, 200);
        this.photoPanel.add(this.photoView.getComponent(), BorderLayout.CENTER);
        
        JPanel navigationPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
        
        this.previousButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, ToolActionFactory.loadIcon("wiz_previous.png"), null);
        this.previousButton.addActionListener(this);
        this.nextButton = OrbitComponents.createButton(OrbitComponents.ButtonStyle.Image, ToolActionFactory.loadIcon("wiz_next.png"), null);
        this.nextButton.addActionListener(this);
        this.imageCountLabel = OrbitComponents.createLabel("... / ...");
        navigationPanel.add(this.previousButton);
        navigationPanel.add(this.imageCountLabel);
        navigationPanel.add(this.nextButton);
        
        this.photoPanel.add(navigationPanel, BorderLayout.NORTH);
        
        JPanel leftPanel = OrbitComponents.createPanel(new HorizontalLayout());
        leftPanel.add(this.detectorComboBox, HorizontalLayout.place(0));
        leftPanel.add(this.detectedGroupCountLabel, HorizontalLayout.place(10));
        leftPanel.add(this.deleteAllButton, HorizontalLayout.place(10));
        
        JPanel rightPanel = OrbitComponents.createPanel(new HorizontalLayout());
        rightPanel.add(this.copyFeatureButton, HorizontalLayout.place(0));
        rightPanel.add(this.copyFeaturesButton, HorizontalLayout.place(5));
        
        JPanel headerPanel = OrbitComponents.createPanel(new BorderLayout());
        headerPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
        headerPanel.add(leftPanel, BorderLayout.WEST);
        headerPanel.add(rightPanel, BorderLayout.EAST);
        
        // Left empty here. Its children are chosen later by updateDetectedContentPanel.
        this.detectedContentPanel = OrbitComponents.createPanel(new HorizontalLayout());
        
        JPanel contentPanel = OrbitComponents.createPanel(new BorderLayout());
        contentPanel.add(headerPanel, BorderLayout.NORTH);
        contentPanel.add(this.detectedContentPanel, BorderLayout.CENTER);
    
        this.mainPanel.add(contentPanel, BorderLayout.CENTER);
        
        // Runs before any detector is selected, so the delete-all button starts hidden. The copy
        // buttons take whatever canEnableActions returns for a null group.
        updateActionStates();
        
        // The detector list is read once. Detectors that become ready later are not added to the
        // combo box by this class.
        this.detectorObjects = findPresetDetectors(this.desktop, new DetectorObjectComparator());
        Message.print("FeatureDetectionControlPanel", "Number of detectors to show : " + this.detectorObjects.length);
        
        fillDetectorComboBox(detectorObjects);
        
        // The overlays are given this panel and no reference to them is kept here.
        new DetectedMap2DOverlay(this);
        new DetectedMap3DOverlay(this);
        
        // Registration comes last, so callbacks can only arrive once every field used by the
        // handlers has been built.
        DetectionManager.addDetectionListener(this);
        this.desktop.getDataSetList().addListener(this);
    }
    
    
    public final JPanel getComponent() {
        return this.mainPanel;
    }
    
    public final boolean isComponentShowing() {
        // Reports whether the panel is actually on screen, not just constructed.
        return this.mainPanel.isShowing();
    }
    
    public final I_ViewportComponent getViewportComponent() {
        // The 2D viewport and the 3D viewer below both come from the desktop. renderViewers
        // redraws both of them after each change.
        return this.desktop.getViewportComponent();
    }
    
    public final ViewerComponent getViewerComponent() {
        return this.desktop.getViewerComponent3D();
    }
    
    public final Color getActiveObjectColor() {
        // The selection colours come from the desktop's selected-object list, so this panel
        // highlights objects the same way that list does.
        return this.desktop.getSelectedObjectList().getActiveObjectColor();
    }
    
    public final Color getObjectColor() {
        return this.desktop.getSelectedObjectList().getObjectColor();
    }
    
    
    
    // *** Functions for the detector settings ***
    private static DetectorObject[] findPresetDetectors(UIFDesktop desktop, DetectorObjectComparator comparator) {
        // Keeps each detector that DetectorManager reports as ready for preset configuration,
        // pairing it with a fresh PreferenceDetector on the desktop's preference manager. If an
        // exception is thrown mid-loop, the detectors gathered so far are still sorted and
        // returned.
        ArrayList<DetectorObject> detectorObjects = new ArrayList<DetectorObject>();
        try {
            ArrayList<FeatureDetector> featureDetectors = DetectorManager.getDetectors();
            Message.print("FeatureDetectionControlPanel", "Number of detectors to check : " + featureDetectors.size());
            for (int i = 0; i < featureDetectors.size(); i++) {
                FeatureDetector featureDetector = featureDetectors.get(i);
                String featureType = featureDetector.getFeatureType();
                if (DetectorManager.readyToUseAsPresetConfiguration(featureType)) {
                    PreferenceDetector preferenceDetector = new PreferenceDetector(desktop.getPreferenceManager());
                    DetectorObject detectorObject = new DetectorObject(featureDetector, preferenceDetector);
                    detectorObjects.add(detectorObject);
                }
            }
        }
        catch (Exception exception) {
            Message.printError("FeatureDetectionControlPanel", exception, "Error while get detectors.");
        }
        // Sorting happens outside the try block, so a partial list is ordered too. The returned
        // array is empty, never null, when no detector qualifies.
        Collections.sort(detectorObjects, comparator);
        
        return detectorObjects.toArray(new DetectorObject[0]);
    }
    
    private void fillDetectorComboBox(DetectorObject[] detectorObjects) {
        try {
            this.fillingDetectors = true;
            
            DefaultComboBoxModel model = new DefaultComboBoxModel();
            // The placeholder carries a null object. itemStateChanged turns it into
            // selectedDetector = null, and showDetectedGroup skips it.
            model.addElement(new ItemHolder(null, Settings.getLanguage("core_uif.feature_detection.combobox.choose", "- Choose -")));
            for (int i = 0; i < detectorObjects.length; i++) {
                DetectorObject detectorObject = detectorObjects[i];
                model.addElement(new ItemHolder(detectorObject, detectorObject.getFeaturesName()));
            }
            // Replacing the model can fire selection events. fillingDetectors is true at this
            // point, so itemStateChanged returns at once.
            this.detectorComboBox.setModel(model);
            
            this.fillingDetectors = false;
        }
        catch (Exception exception) {
            Message.printError("FeatureDetectionControlPanel", exception, "Fill detectors.");
        }
    }
    
    private void updateActionStates() {
        // Hidden and disabled by default. It becomes visible with a chosen detector, and enabled
        // only when DetectionManager returns a non-null, non-empty group list for that detector's
        // feature type.
        this.deleteAllButton.setVisible(false);
        this.deleteAllButton.setEnabled(false);
        if (this.selectedDetector != null) {
            this.deleteAllButton.setVisible(true);

            boolean enableActions;
            
            String featureType = this.selectedDetector.getFeatureType();
            ArrayList<DetectedGroup> detectedGroups = DetectionManager.getDetectedGroups(featureType);
            enableActions = detectedGroups != null && detectedGroups.size() > 0;
            this.deleteAllButton.setEnabled(enableActions);
        }
        
        // The copy buttons depend on the single selected group. With zero or several rows
        // selected, canEnableActions receives null.
        boolean canEnableActions = this.addFeaturesToDataSet.canEnableActions(getSelectedDetectedGroup());
        this.copyFeatureButton.setEnabled(canEnableActions);
        this.copyFeaturesButton.setEnabled(canEnableActions);
    }
    
    private void updateDetectedContentPanel() {
        // Rebuilds the content row from scratch in a fixed order: groups table, object view,
        // features table, photo panel, attachments.
        this.detectedContentPanel.removeAll();
        
        if (this.selectedDetector != null) {
            this.detectedContentPanel.add(this.detectedGroupScrollPane, HorizontalLayout.place(0, true));
        }
        
        DetectedGroup detectedGroup = getSelectedDetectedGroup();
        // For example, a point-model group with one feature selected, an imagery directory and no
        // attachments yields groups table, features table and photo panel.
        if (detectedGroup != null) {
            if (this.selectedDetector != null) {
                String featureType = this.selectedDetector.getFeatureType();
                // The imagery directory is set before getImageryDir is read below. Without this
                // step the photo panel could be left out even though snapshots exist.
                DetectionManager.setImageryDirectory(featureType, detectedGroup);
            }
            
            // Point-model groups get no object view; updateObjectView skips them as well.
            if (!detectedGroup.isPointModel()) {
                this.detectedContentPanel.add(this.objectViewPanel, HorizontalLayout.place(5, true));
            }

            this.detectedContentPanel.add(this.detectedFeatureScrollPane, HorizontalLayout.place(5, true, true));
            
            SpatialInformationObject spatialInformationObject = getSelectedDetectedFeature();
            if (spatialInformationObject != null) {
                if (detectedGroup.getImageryDir() != null) {
                    this.detectedContentPanel.add(this.photoPanel, HorizontalLayout.place(5, true));
                }
                
                // Reads the attachment model as already filled, so callers run updateAttachments
                // before this method whenever the group selection changed.
                if (this.attachmentModel.getRowCount() > 0) {
                    this.detectedContentPanel.add(this.attachmentScrollPane, HorizontalLayout.place(5, true));
                }
            }
        }
        
        // Swing does not relayout after removeAll and add on its own, so revalidate and repaint
        // are needed to show the new children.
        this.detectedContentPanel.revalidate();
        this.detectedContentPanel.repaint();        
    }
    
    private void updateImageView() {
        // With no files, both the label and the viewer are reset rather than left on the previous
        // feature's image.
        if (this.imageFiles == null) {
            this.imageCountLabel.setText("... / ...");
            this.photoView.showImage(null);
        }
        else {
            // The label is one-based. For example, imageIndex 0 of 3 files shows "1 / 3".
            this.imageCountLabel.setText((this.imageIndex+1) + " / " + this.imageFiles.length);
            this.photoView.showImage(this.imageFiles[this.imageIndex].getAbsolutePath());
        }
    }
    
    
    
    // *** Functions for the current detected contents ***
    public final String getSelectedFeatureType() {
        // Null while the placeholder is selected.
        if (this.selectedDetector == null) {
            return null;
        }
        
        return this.selectedDetector.getFeatureType();
    }
    
    public final ArrayList<DetectedGroup> getDetectedGroups() {
        // Never returns null. Both "no detector" and "DetectionManager has no list for this type"
        // give an empty list.
        if (this.selectedDetector != null) {
            String featureType = this.selectedDetector.getFeatureType();
            ArrayList<DetectedGroup> detectedGroups = DetectionManager.getDetectedGroups(featureType);
            
            if (detectedGroups != null) {
                return detectedGroups;
            }
        }
        
        return new ArrayList<DetectedGroup>();
    }

    public final DetectedGroup getSelectedDetectedGroup() {
        // Returns a group only when exactly one row is selected. The view row is mapped through
        // the sorted model; for example, if sorting puts base row 4 at view row 0, selecting view
        // row 0 fetches getDetectedGroup(4).
        if (this.detectedGroupTable.getSelectedRowCount() != 1) {
            return null;
        }
        
        return this.detectedGroupModel.getDetectedGroup(this.detectedGroupSortedModel.getUnsortedRowIndex(this.detectedGroupTable.getSelectedRow()));
    }
    
    public final ArrayList<DetectedGroup> getSelectedDetectedGroups() {
        // Groups come back in the table's view order, and the list is empty when nothing is
        // selected.
        ArrayList<DetectedGroup> detectedGroups = new ArrayList<DetectedGroup>();

        int[] selectedRows = this.detectedGroupTable.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            int selectedRow = selectedRows[i];
            detectedGroups.add(this.detectedGroupModel.getDetectedGroup(this.detectedGroupSortedModel.getUnsortedRowIndex(selectedRow)));
        }
        
        return detectedGroups;
    }
    
    private SpatialInformationObject getSelectedDetectedFeature() {
        // Same single-row rule and view-to-model mapping as getSelectedDetectedGroup, applied to
        // the feature table.
        if (this.detectedFeatureTable.getSelectedRowCount() != 1) {
            return null;
        }
        
        return this.detectedFeatureModel.getDetectedObject(this.detectedFeatureSortedModel.getUnsortedRowIndex(this.detectedFeatureTable.getSelectedRow()));
    }
    
    private ArrayList<SpatialInformationObject> getSelectedDetectedFeatures() {
        // One entry per selected feature row, after the same view-to-model mapping.
        ArrayList<SpatialInformationObject> spatialInformationObjects = new ArrayList<SpatialInformationObject>();

        int[] selectedRows = this.detectedFeatureTable.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            int selectedRow = selectedRows[i];
            spatialInformationObjects.add(this.detectedFeatureModel.getDetectedObject(this.detectedFeatureSortedModel.getUnsortedRowIndex(selectedRow)));
        }
        
        return spatialInformationObjects;
    }
    
    public final ArrayList<String> getSelectedObjectIds() {
        ArrayList<String> objectIds = new ArrayList<String>();
        int[] selectedRows = this.detectedFeatureTable.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            int selectedRow = selectedRows[i];
            // Concatenating with the empty string turns the object id into its string form,
            // whatever type getObjectId returns.
            String objectId = "" + this.detectedFeatureModel.getDetectedObject(this.detectedFeatureSortedModel.getUnsortedRowIndex(selectedRow)).getObjectId();
            objectIds.add(objectId);
        }
        
        return objectIds;
    }

    public final AttachmentObject getSelectedDetectedAttachment() {
        // The attachment table allows only single selection, so this returns null only when
        // nothing is selected.
        if (this.attachmentTable.getSelectedRowCount() != 1) {
            return null;
        }
        
        return this.attachmentModel.getAttachmentObject(this.attachmentSortedModel.getUnsortedRowIndex(this.attachmentTable.getSelectedRow()));
    }
    
    private void updateDetectedGroupCount() {
        // Cleared first, so the label stays blank while no detector is chosen.
        this.detectedGroupCountLabel.setText("");
        
        if (this.selectedDetector != null) {
            String featureType = this.selectedDetector.getFeatureType();
            ArrayList<DetectedGroup> detectedGroups = DetectionManager.getDetectedGroups(featureType);
            
            if (detectedGroups == null) {
                // A missing list from DetectionManager is shown as zero; otherwise the actual
                // group count is shown.
                this.detectedGroupCountLabel.setText("0 detected group");
            }
            else {
                this.detectedGroupCountLabel.setText(detectedGroups.size() + " detected group(s)");
            }
        }
    }
    
    private void refreshDetectedGroupTable() {
        // Notifies the base model and then the sorted model that the table actually displays,
        // before revalidating and repainting the table.
        this.detectedGroupModel.fireTableDataChanged();
        this.detectedGroupSortedModel.fireTableDataChanged();
        this.detectedGroupTable.revalidate();
        this.detectedGroupTable.repaint();
    }
    
    private void refreshDetectedFeatureTable() {
        this.detectedFeatureModel.fireTableDataChanged();
        this.detectedFeatureSortedModel.fireTableDataChanged();
        this.detectedFeatureTable.revalidate();
        this.detectedFeatureTable.repaint();
    }
    
    private void structureChangedDetectedFeatureTable() {
        // A structure change instead of a data change. refreshAll calls this after
        // updateAttributeNames has replaced the feature model's attribute names.
        this.detectedFeatureModel.fireTableStructureChanged();
        this.detectedFeatureSortedModel.fireTableStructureChanged();
        this.detectedFeatureTable.revalidate();
        this.detectedFeatureTable.repaint();
    }
    
    private void refreshAttachmentTable() {
        this.attachmentModel.fireTableDataChanged();
        this.attachmentSortedModel.fireTableDataChanged();
        this.attachmentTable.revalidate();
        this.attachmentTable.repaint();
    }
    
    private void structureChangedAttachmentTable() {
        // The structural counterpart of refreshAttachmentTable; refreshAll runs it after the
        // attachment list has been replaced.
        this.attachmentModel.fireTableStructureChanged();
        this.attachmentSortedModel.fireTableStructureChanged();
        this.attachmentTable.revalidate();
        this.attachmentTable.repaint();
    }
    
    
    
    private void renderViewers() {
        // Both viewers are redrawn with the same argument after every selection or data change
        // handled by this panel.
        this.getViewportComponent().render(false);
        this.getViewerComponent().render(false);
    }
    
    private void updateObjectView() {
        // The old view is removed first. Any failure below is logged and leaves the panel empty,
        // because the new component is only added at the very end.
        this.objectViewPanel.removeAll();
        
        try {
            DetectedGroup detectedGroup = getSelectedDetectedGroup();
            // An object view is built only for a single selected, non-point group that has a
            // spatial object.
            if (detectedGroup != null && !detectedGroup.isPointModel()) {
                SpatialInformationObject spatialInformationObject = detectedGroup.getSpatialInformationObject();
                if (spatialInformationObject != null) {
                    ModelDefinition modelDefinition = detectedGroup.getModelDefinition();
                    String crs = detectedGroup.getCRS();
                    
                    // create model
                    Model model = Model.create(modelDefinition);
                    
                    // create new dataset
                    File localPath = DetectionManager.getTemporarilyFileName("object_view_detected_group.ovf");
                    String objectFileName = localPath.getAbsolutePath();
                    DataSetDescription dataSetDescription = new DataSetDescription(objectFileName);
                    dataSetDescription.setCRS(crs);
                    
                    // get-create legend
                    Legend legend = DefaultLegends.copyDefaultLegend(modelDefinition, null, dataSetDescription.getDataSetName(), "cross_diagonal", "DefaultSymbols", "255.204.204.0", "255.204.204.0");
                    if (legend == null) {
                        ModelDefinition[] modelDefinitions = {modelDefinition};
                        legend = LegendFactory.createDefaultModelDefinitionsLegend(dataSetDescription, modelDefinitions);
                    }
                    
                    // open client
                    I_OrbitClient client = OrbitClientFactory.create();
                    // The client is opened before openDataSet, which is called on it next.
                    client.open();
                    
                    // link dataset
                    I_DataSet dataSet = client.openDataSet(objectFileName);
                    dataSet.setDataSetDescription(dataSetDescription);
                    dataSet.setLegend(legend);

                    // set models to the dataset
                    dataSet.setModels(new Model[] {model});

                    // create object wrapper
                    ObjectWrapper objectWrapper = new ObjectWrapper(dataSet, modelDefinition, spatialInformationObject);
                    
                    // create component
                    ObjectList objectList = this.desktop.getSelectedObjectList(); 
                    // The view shares the desktop's selected-object list, so selection and colours
                    // stay consistent with the rest of the desktop.
                    ObjectViewComponent objectViewComponent = new ObjectViewComponent(objectList, new ObjectWrapper[] { objectWrapper });
                    this.objectViewPanel.add(objectViewComponent, BorderLayout.CENTER);
                }
            }
        }
        catch (Exception exception) {
            Message.printError("FeatureDetectionControlPanel", exception, "Error while show object-view detected group");
        }

        // Revalidating here also covers the empty result after an exception or when no view
        // applies.
        this.objectViewPanel.revalidate();
        this.objectViewPanel.repaint();
    }
    
    
    private void updateAttributeNames() {
        // Cleared first, so that with no single group, or without an "Attributes" set, the feature
        // model has no attribute names.
        this.detectedFeatureModel.setAttributeNames(null);
        
        DetectedGroup detectedGroup = getSelectedDetectedGroup();
        if (detectedGroup != null) {
            ModelDefinition modelDefinition = detectedGroup.getModelDefinition();
            AttributeSetDefinition attributeSetDefinition = modelDefinition.findAttributeSet("Attributes");
            if (attributeSetDefinition != null) {
                // The names come from the group, not from the attribute set definition. The
                // definition is only checked to exist.
                String[] attributeNames = detectedGroup.getAttributeNames();
                this.detectedFeatureModel.setAttributeNames(attributeNames);
            }
        }
    }
    
    private void updateAttachments() {
        // Reset first, so attachments of a previously selected group never linger.
        this.attachmentModel.setAttachmentObjects(null);
        
        if (this.selectedDetector != null) {
            String featureType = this.selectedDetector.getFeatureType();
            
            DetectedGroup detectedGroup = getSelectedDetectedGroup();
            if (detectedGroup != null) {
                int groupId = detectedGroup.getGroupId();
                // Attachments are looked up by feature type and group id. A null result leaves the
                // model empty.
                ArrayList<AttachmentObject> attachmentObjects = DetectionManager.getAttachments(featureType, groupId);
                
                if (attachmentObjects != null) {
                    this.attachmentModel.setAttachmentObjects(attachmentObjects.toArray(new AttachmentObject[0]));
                }
            }
        }
    }
    
    private void showPopupMenu(MouseEvent me, int x, int y) {
        // enable context-menu item group
        this.groupFocusItem.setEnabled(detectedGroupTable.getSelectedRowCount() == 1);
        this.groupRemoveItem.setEnabled(false);
        this.groupCreateThemeItem.setEnabled(false);
        this.groupCreateDataSetItem.setEnabled(false);
        this.groupAddToDataSetItem.setEnabled(false);
        if (this.detectedGroupTable.getSelectedRowCount() > 0) {
            this.groupRemoveItem.setEnabled(true);
            // Theme creation is enabled only if DetectionManager has an inventory listener.
            // Add-to-DataSet is enabled only when addFeaturesToDataSet reports a recordable
            // dataset.
            this.groupCreateThemeItem.setEnabled(DetectionManager.hasDetectionInventoryListener());
            this.groupCreateDataSetItem.setEnabled(true);
            this.groupAddToDataSetItem.setEnabled(this.addFeaturesToDataSet.hasRecordableDataSet());
        }
        
        // enable context-menu item feature
        this.featureFocusItem.setEnabled(detectedFeatureTable.getSelectedRowCount() == 1);
        this.featureRemoveItem.setEnabled(false);
        this.featureCreateThemeItem.setEnabled(false);
        this.featureCreateDataSetItem.setEnabled(false);
        this.featureAddToDataSetItem.setEnabled(false);
        if (this.detectedFeatureTable.getSelectedRowCount() > 0) {
            this.featureRemoveItem.setEnabled(true);
            this.featureCreateThemeItem.setEnabled(DetectionManager.hasDetectionInventoryListener());
            this.featureCreateDataSetItem.setEnabled(true);
            this.featureAddToDataSetItem.setEnabled(this.addFeaturesToDataSet.hasRecordableDataSet());
        }

        // show context-menu
        if (me.getSource() == this.detectedGroupTable) {
            this.groupPopupMenu.show(me.getComponent(), x, y);
        }
        else if (me.getSource() == this.detectedFeatureTable) {
            this.featurePopupMenu.show(me.getComponent(), x, y);
        }
    }
    
    
    
    // *** Events ***
    @Override
    public final void itemStateChanged(ItemEvent itemEvent) {
        // Skips the events fired while the combo model is being replaced.
        if (this.fillingDetectors) return;
        
        // JComboBox reports both the deselected and the newly selected item. Acting only on
        // SELECTED runs the refresh once per change.
        if (itemEvent.getStateChange() == ItemEvent.SELECTED && this.detectorComboBox == itemEvent.getSource()) {
            ItemHolder itemHolder = (ItemHolder) this.detectorComboBox.getSelectedItem();
            Object object = itemHolder.getObject();
            // The placeholder's null object maps to no detector.
            this.selectedDetector = object != null ? (DetectorObject) object : null;
            
            // Order matters: the count and the group table reflect the new detector before
            // updateDetectedContentPanel and updateActionStates read the selection.
            updateDetectedGroupCount();
            refreshDetectedGroupTable();
            refreshDetectedFeatureTable();
            refreshAttachmentTable();
            updateDetectedContentPanel();
            updateActionStates();

            renderViewers();
        }
    }

    
    public final void changeDetectedFeatures(String featureType) {
        // Only group-level state is refreshed here; the feature and attachment tables keep their
        // models until the next selection event.
        Message.print("FeatureDetectionControlPanel", "Detected features from type '" + featureType + "' is changed.");
        updateDetectedGroupCount();
        refreshDetectedGroupTable();
        updateDetectedContentPanel();
        updateActionStates();
        
        renderViewers();
    }
    

    public final void showDetectedGroup(String featureType, int groupId) {
        // Selects the first combo entry whose detector matches the feature type. setSelectedIndex
        // fires itemStateChanged, which refreshes the group table before the last-row selection
        // below.
        DefaultComboBoxModel model = (DefaultComboBoxModel) this.detectorComboBox.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            ItemHolder itemHolder = (ItemHolder) model.getElementAt(i);
            Object object = itemHolder.getObject();
            DetectorObject detectorObject = object != null ? (DetectorObject) object : null;
            if (detectorObject != null && detectorObject.isFeatureType(featureType)) {
                this.detectorComboBox.setSelectedIndex(i);
                break;
            }
        }

        // Selects the last row of the group table. If the table is empty, nothing is selected and
        // refreshAll is not run.
        int i = this.detectedGroupTable.getRowCount() - 1;
        if (i >= 0) {
            this.detectedGroupTable.setRowSelectionInterval(i, i);
            refreshAll();
        }
    }
    
    
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
        // Every command, including image navigation and the copy buttons, is ignored while no
        // detector is selected.
        if (this.selectedDetector == null) return;
        
        String featureType = this.selectedDetector.getFeatureType();
        
        if (actionEvent.getSource() == this.deleteAllButton) {
            String title = Settings.getLanguage("core_uif.feature_detection.dialog.delete_all.title", "Delete All");            
            String message = Settings.getLanguage("core_uif.feature_detection.dialog.delete_all.message", "Do you want to delete all features!");
            // Groups are removed only when the dialog returns 1; any other answer leaves them
            // untouched.
            int option = MessageDialog.showQuestionDialog(this.mainPanel, message, title, 1);
            if (option == 1) {
                DetectionManager.removeAllDetectedGroups(featureType);
            }
        }
        else if (actionEvent.getSource() == this.groupFocusItem) {
            // Focus zooms to the bounds of the single selected group. The menu item is enabled
            // only with exactly one selected row.
            CRSSpatialBounds spatialBounds = DetectionManager.getBoundsDetectedGroup(featureType, getSelectedDetectedGroup());
            ZoomBoundsAction.zoomToBounds(this.desktop, spatialBounds);
        }
        else if (actionEvent.getSource() == this.groupRemoveItem) {
            DetectionManager.removeDetectedGroups(featureType, getSelectedDetectedGroups());
        }
        else if (actionEvent.getSource() == this.groupCreateThemeItem) {
            // Imagery directories are assigned before the theme is created, and a busy cursor is
            // shown around createNewTheme.
            ArrayList<DetectedGroup> detectedGroups = getSelectedDetectedGroups();
            DetectionManager.setImageryDirectories(featureType, detectedGroups);
            CursorManager.setBusyCursor();
            DetectionManager.createNewTheme(featureType, detectedGroups);
            CursorManager.clearBusyCursor();
        }
        else if (actionEvent.getSource() == this.groupCreateDataSetItem) {
            this.createFeatureDataSet.addDetectedGroups(featureType, getSelectedDetectedGroups());
        }
        else if (actionEvent.getSource() == this.groupAddToDataSetItem) {
            this.addFeaturesToDataSet.addDetectedGroups(getSelectedDetectedGroups());
        }
        else if (actionEvent.getSource() == this.featureFocusItem) {
            CRSSpatialBounds spatialBounds = DetectionManager.getBoundsDetectedFeature(featureType, getSelectedDetectedGroup(), getSelectedDetectedFeature());
            ZoomBoundsAction.zoomToBounds(this.desktop, spatialBounds);
        }
        else if (actionEvent.getSource() == this.featureRemoveItem) {
            // Removes the selected features from the single selected group, using the same feature
            // type as the rest of this handler.
            DetectionManager.removeDetectedFeatures(featureType, getSelectedDetectedGroup(), getSelectedDetectedFeatures());
        }
        else if (actionEvent.getSource() == this.featureCreateThemeItem) {
            // The feature-level theme and DataSet commands work on the single selected group; with
            // several groups selected they do nothing.
            DetectedGroup detectedGroup = getSelectedDetectedGroup();
            if (detectedGroup != null) {
                ArrayList<DetectedGroup> detectedGroups = new ArrayList<DetectedGroup>();
                detectedGroups.add(detectedGroup);
                DetectionManager.setImageryDirectories(featureType, detectedGroups);
                CursorManager.setBusyCursor();
                DetectionManager.createNewTheme(featureType, detectedGroups);
                CursorManager.clearBusyCursor();
            }
        }
        else if (actionEvent.getSource() == this.featureCreateDataSetItem) {
            DetectedGroup detectedGroup = getSelectedDetectedGroup();
            if (detectedGroup != null) {
                this.createFeatureDataSet.addDetectedFeatures(featureType, detectedGroup, getSelectedDetectedFeatures());
            }
        }
        else if (actionEvent.getSource() == this.featureAddToDataSetItem) {
            DetectedGroup detectedGroup = getSelectedDetectedGroup();
            if (detectedGroup != null) {
                this.addFeaturesToDataSet.addDetectedFeatures(detectedGroup, getSelectedDetectedFeatures());
            }
        }
        else if (actionEvent.getSource() == this.previousButton) {
            // Previous wraps around. For example, with 3 files, index 0 moves to 2 and index 2
            // moves to 1.
            if (this.imageFiles != null) {
                if (this.imageIndex <= 0) {
                    this.imageIndex = this.imageFiles.length - 1;
                }
                else {
                    this.imageIndex--;
                }
            }
            
            updateImageView();
        }
        else if (actionEvent.getSource() == this.nextButton) {
            // Next wraps around. For example, with 3 files, index 2 moves to 0. With no files,
            // only updateImageView runs.
            if (this.imageFiles != null) {
                if (this.imageIndex >= this.imageFiles.length - 1) {
                    this.imageIndex = 0;
                }
                else {
                    this.imageIndex++;
                }
            }
            
            updateImageView();
        }
        else if (actionEvent.getSource() == this.copyFeatureButton) {
            // Passes the selected group, wrapped in a one-element list, to addDetectedGroups.
            DetectedGroup detectedGroup = getSelectedDetectedGroup();
            if (detectedGroup != null) {
                ArrayList<DetectedGroup> detectedGroups = new ArrayList<DetectedGroup>();
                detectedGroups.add(detectedGroup);
                this.addFeaturesToDataSet.addDetectedGroups(detectedGroups);
            }
        }
        else if (actionEvent.getSource() == this.copyFeaturesButton) {
            DetectedGroup detectedGroup = getSelectedDetectedGroup();
            if (detectedGroup != null) {
                // Passes every object of the selected group, not just the selected feature rows,
                // to addDetectedFeatures.
                this.addFeaturesToDataSet.addDetectedFeatures(detectedGroup, detectedGroup.getObjects());
            }
        }
    }
        
    
    @Override
    public final void mouseClicked(MouseEvent me) {
        // The context menu may be requested on press, release and click, since each handler checks
        // for the right button.
        if (SwingUtilities.isRightMouseButton(me)) {
            showPopupMenu(me, me.getX(), me.getY());
        }
        if (this.selectedDetector != null) {
            // A double click pans, unlike the Focus menu items, which zoom. The bounds come from
            // whichever of the three tables was clicked.
            if (me.getClickCount() == 2) {
                String featureType = this.selectedDetector.getFeatureType();
                if (this.detectedGroupTable == me.getSource()) {
                    CRSSpatialBounds spatialBounds = DetectionManager.getBoundsDetectedGroup(featureType, getSelectedDetectedGroup());
                    ZoomBoundsAction.panToBounds(this.desktop, spatialBounds);
                }
                else if (this.detectedFeatureTable == me.getSource()) {
                    CRSSpatialBounds spatialBounds = DetectionManager.getBoundsDetectedFeature(featureType, getSelectedDetectedGroup(), getSelectedDetectedFeature());
                    ZoomBoundsAction.panToBounds(this.desktop, spatialBounds);
                }
                else if (this.attachmentTable == me.getSource()) {
                    // Attachment bounds need only the attachment itself, not the feature type or
                    // the group.
                    CRSSpatialBounds spatialBounds = DetectionManager.getBoundsDetectedAttachment(getSelectedDetectedAttachment());
                    ZoomBoundsAction.panToBounds(this.desktop, spatialBounds);
                }
            }
        }
    }
    
    @Override
    public final void mouseEntered(MouseEvent me) {
    }
    
    @Override
    public final void mouseExited(MouseEvent me) {
    }
    
    @Override
    public final void mousePressed(MouseEvent me) {
        // Shows the context menu on right-button press as well.
        if (SwingUtilities.isRightMouseButton(me)) {
            showPopupMenu(me, me.getX(), me.getY());
        }
    }
    
    private void refreshAll() {
        // Attribute names are set before the feature table refresh, and attachments are loaded
        // before updateDetectedContentPanel, which checks the attachment row count.
        updateAttributeNames();
        refreshDetectedFeatureTable();
        updateAttachments();
        refreshAttachmentTable();
        updateDetectedContentPanel();
        updateActionStates();
        updateObjectView();
        
        // The structure changes come after the data refreshes, so the tables pick up new column
        // sets from models that already hold the new rows.
        structureChangedDetectedFeatureTable();
        structureChangedAttachmentTable();

        renderViewers();
    }
    
    @Override
    public final void mouseReleased(MouseEvent me) {
        if (SwingUtilities.isRightMouseButton(me)) {
            showPopupMenu(me, me.getX(), me.getY());
        }
        // A release on the group table means the group selection may have changed, so every
        // dependent view is rebuilt.
        if (me.getSource() == this.detectedGroupTable) {
            refreshAll();
        }
        else if (me.getSource() == this.detectedFeatureTable) {
            // A feature click changes attachments and possibly the photo panel, so those are
            // refreshed first.
            updateAttachments();
            refreshAttachmentTable();
            updateDetectedContentPanel();
            
            // update images
            this.imageIndex = -1;
            this.imageFiles = null;
            if (this.selectedDetector != null) {
                DetectedGroup detectedGroup = getSelectedDetectedGroup();
                SpatialInformationObject spatialInformationObject = getSelectedDetectedFeature();
                if (detectedGroup != null && spatialInformationObject != null) {
                    String featureType = this.selectedDetector.getFeatureType();
                    
                    DetectionManager.setImageryDirectory(featureType, detectedGroup);
                    File imageryDir = detectedGroup.getImageryDir();
                    if (imageryDir != null) {
                        ModelDefinition modelDefinition = detectedGroup.getModelDefinition();
                        // The snapshot folder is imageryDir/<id>, where the id is taken from the
                        // feature's detector attributes. For example, an id of 17 uses
                        // imageryDir/17; with 3 files inside, the viewer starts at index 0 and
                        // shows "1 / 3".
                        HashMap<String, Object> map = DetectionAttributes.getDetectorList(modelDefinition, spatialInformationObject);
                        Object object = SnapshotsParameters.getIDObject(map);
                        if (object != null) {
                            File sub = new File(imageryDir, object.toString());
                            if (sub.exists()) {
                                // Files are used in the order listFiles returns them; no sort is
                                // applied, so the browsing order is not guaranteed.
                                File[] fileList = sub.listFiles();
                                if (fileList != null && fileList.length > 0) {
                                    this.imageIndex = 0;
                                    this.imageFiles = fileList;
                                }
                            }
                        }
                    }
                }
            }
            updateImageView();
            
            renderViewers();
        }
    }

    
    /**
     * Runs after any of the three sorted models re-sorts. Selections are mapped to model rows
     * again, so the dependent views are rebuilt.
     */
    public final void afterSort(int column) {
        refreshDetectedFeatureTable();
        updateDetectedContentPanel();
        updateActionStates();
        updateObjectView();
        renderViewers();
    }
        

    /**
     * Nothing needs to happen before a sort.
     */
    public final void beforeSort(int column) {
    }
    
    /**
     * A single header click needs no handling here.
     */
    public final void afterOneClickOnHeaderColumn(int column) {
    }

    @Override
    public final void changedItem(DataSetList owner, int location, DataSetListItem dataSetListItem) {
    }

    @Override
    public final void changedItems(DataSetList owner) {
    }
    
    @Override
    public final void changedRecordableItem(DataSetList owner, DataSetListItem dataSetListItem) {
        // A change of recordable dataset can change what addFeaturesToDataSet allows, so the copy
        // buttons are re-evaluated.
        updateActionStates();
    }

    @Override
    public final void changedPrimaryItem(DataSetList owner, DataSetListItem dataSetListItem) {
    }

    @Override
    public final void moved(DataSetList owner, DataSetListItem dataSetListItem) {
    }

    @Override
    public final void save(DataSetList owner, DataSetListItem dataSetListItem) {
    }
    
    @Override
    public final void showContextMenu(DataSetList owner, DataSetListItem dataSetListItem, Component c, int x, int y) {
    }

    @Override
    public final void changedSelectedItem(DataSetList source, DataSetListItem dataSetListItem) {
    }

}
