/*
 * Builds and refreshes the catalog inspector panel. For exactly one selected object it shows name,
 * folder, run metadata, import data, content sections or resource properties. For no selection or
 * several selected objects it shows a Summary of totals instead. setPanel is the entry point: it
 * reads the selection from ControlCenter, writes texts into the shared label and text-area fields,
 * then calls updateSidePanels and updateLayout, which read those texts back and rebuild the Swing
 * hierarchy for the current table type. Static helpers produce the text rows for each ContentPanel
 * section, and the same instance handles the two buttons and the logging window's refresh
 * callbacks.
 */
package com.torvibex.app.ext.catalog2.control;

import com.torvibex.app.ext.catalog2.component.CollapsiblePanel;
import com.torvibex.app.ext.catalog2.component.ContentPanel;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunObject;
import com.torvibex.app.ext.catalog2.overlay.MapOverlayObject;
import com.torvibex.app.ext.catalog2.resources.model.ResourceData;
import com.torvibex.app.ext.mapping.logging.ILoggingListener;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.logging.InfoLogObject;
import com.torvibex.app.ext.mapping.logging.LogWindow;
import com.torvibex.app.ext.mapping.metadata.CalculatedInfo;
import com.torvibex.app.ext.mapping.metadata.ImageObject;
import com.torvibex.app.ext.mapping.metadata.InfoObject;
import com.torvibex.app.ext.mapping.metadata.PlanarConfiguration;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.tags.TagsManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Detail panel defines the main panel of the inspector.
 */
public final class DetailPanel implements ILoggingListener, ActionListener {

    /**
     * Source of the selection, the current table type, the visible objects, the selected catalog
     * tab and run-group names. Nearly every method here asks it again instead of keeping its own
     * copy of the selection, so values always reflect the moment of the call.
     */
    private ControlCenter controlCenter;

    // Main panel
    private JPanel mainPanel;
    // General
    // - components
    private JLabel nameLabel;
    /**
     * Caption placed before the folder text. Like the other captions it is created once in the
     * constructor; afterwards only its enabled state changes, at the end of setPanel.
     */
    private JLabel folderLabel;
    /**
     * Holds the selected object's name. addNameRow measures this text to choose between a one-row
     * and a stacked layout, so setPanel must set it before updateSidePanels runs, or the layout is
     * chosen from the previous object's name.
     */
    private JTextArea nameArea;
    /**
     * Holds the parent folder name of the selected resource or run, measured by addFolderRow with
     * the same width rule as the name.
     */
    private JTextArea folderArea;
    /**
     * Opens the parent directory of the selected object's project file. addFolderRow always places
     * it under the folder row, and setPanel recomputes whether it is enabled on every call.
     */
    private JButton openLocationButton;

    // Run
    // - panel
    private JPanel runPanel;
    // - components
    private JLabel statusLabel;
    /**
     * Captions of the Collection table in the run view. They never change text; setPanel enables
     * them for a single run and disables them otherwise.
     */
    private JLabel startDateLabel;
    private JLabel stopDateLabel;
    private JLabel vehicleLabel;
    private JLabel systemLabel;
    private JLabel driverLabel;
    private JLabel operatorLabel;
    private JLabel jobLabel;
    private JLabel commentLabel;
    /**
     * Captions of the Import table, which updateLayout attaches only when the selected object
     * reports isImport.
     */
    private JLabel importTemplateLabel;
    private JLabel importDateLabel;
    private JLabel importOperatorLabel;
    private JLabel importCrsLabel;
    /**
     * Value labels paired with the captions above. setPanel writes a value or " - " into each for
     * a single run and blanks them all when the selection is not a single object.
     */
    private JLabel statusValueLabel;
    private JLabel startDateValueLabel;
    private JLabel stopDateValueLabel;
    private JLabel vehicleValueLabel;
    private JLabel systemValueLabel;
    private JLabel driverValueLabel;
    private JLabel operatorValueLabel;
    private JLabel jobValueLabel;
    /**
     * The comment value is a text area rather than a label. updateSidePanels measures its text
     * width to decide whether it sits beside or below its caption, so long comments get the full
     * panel width.
     */
    private JTextArea commentValueArea;
    private JLabel importTemplateValueLabel;
    private JLabel importDateValueLabel;
    private JLabel importOperatorValueLabel;
    private JLabel importCrsValueLabel;
    // - consolidate
    private CollapsiblePanel consolidatePanelCollapsible;
    // - export
    private CollapsiblePanel exportPanelCollapsible;

    // Run Group
    // - panel
    private JPanel groupPanel;
    // - components
    private JLabel runsLabel;
    /**
     * Lists the runs of a selected group, filled from getLabelRuns. It sits in the centre of a
     * BorderLayout panel so it takes the whole width of the Runs section.
     */
    private JTextArea runsArea;

    // Resource
    // - panels
    private JPanel resourcePanel;
    /**
     * Rebuilt by updateProperties for each selected resource and emptied by setPanel when the
     * selection is not a single object.
     */
    private JPanel propertiesPanel;

    // Side panel
    private JPanel runInfoPanel;
    /**
     * Holds only the name row for a group; updateSidePanels empties and refills it on every
     * update.
     */
    private JPanel groupInfoPanel;
    /**
     * Holds the name and folder rows, plus the open-location button, for a resource.
     */
    private JPanel resourceInfoPanel;
    /**
     * Opens the logging window. Its section is attached to the run view only when a debug setting
     * read in updateLayout is on, so normally it is not reachable.
     */
    private JButton showLogButton;
    /**
     * Created at the end of the constructor with this panel's component as parent and this
     * instance as listener, so its refresh callbacks arrive in refresh. setPanel clears its
     * logging on every call and sets it again only for a single run.
     */
    private LogWindow loggingWindow;
    /**
     * Receives the ContentPanel sections that updateContent appends for a run. Because sections
     * are appended, it must be emptied before each rebuild; updateContent and the clearing branch
     * of setPanel both do so.
     */
    private JPanel contentPanel;

    // - resource
    private ContentPanel resourceSection;
    // - trajectory
    private ContentPanel trajectorySection;
    // - availability images
    private ContentPanel availabilitySection;
    // - spherical images
    private ContentPanel sphericalImagesSection;
    // - planar images
    private ContentPanel planarImagesSection;
    // - planars
    private ContentPanel planarsSection;
    // - point cloud
    private ContentPanel pointCloudSection;
    // - dtm
    private ContentPanel dtmSection;
    // - orthos
    private ContentPanel orthoSection;
    // - mesh
    private ContentPanel meshSection;
    // - in run groups
    private ContentPanel runGroupsSection;

    // Titled panels
    // - run
    private JPanel runTitledPanel;
    /**
     * The titled wrappers are built once in the constructor. updateLayout re-adds or omits them on
     * each update, so the order of its add calls alone decides the visual order of the sections.
     */
    private JPanel collectionTitledPanel;
    private JPanel loggingTitledPanel;
    private JPanel importTitledPanel;
    /**
     * consolidatePanel and exportPanel are the components of the two collapsible panels, not
     * titled wrappers. Their texts are set by setPanel and cleared when the selection is not a
     * single object.
     */
    private JPanel consolidatePanel;
    private JPanel exportPanel;
    private JPanel contentTitledPanel;
    // - run group
    private JPanel runGroupTitledPanel;
    private JPanel runsTitledPanel;
    // - resource
    private JPanel resourceTitledPanel;
    private JPanel propertiesTitledPanel;

    /**
     * Constructor.
     *
     * @param controlCenter Control center.
     */
    public DetailPanel(ControlCenter controlCenter) {

        // Constructs every caption, value label and container once; later updates only change
        // texts, enabled states and which containers are attached. Steps run in a fixed order:
        // captions and value labels, content sections, the logging button, the run, group and
        // resource containers, and last the main panel with the logging window. That last step
        // depends on mainPanel already existing.
        this.controlCenter = controlCenter;

        // General
        nameLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.name", "Name") + " : ");
        folderLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.folder", "Folder") + " : ");
        nameArea = OrbitComponents.createTextArea(false);
        folderArea = OrbitComponents.createTextArea(false);
        openLocationButton = OrbitComponents.createButton(Settings.getLanguage("catalog.panel.inspector.button.open.location", "Open file location"));
        // Fixes the preferred height at 18 so the button stays compact in the side-bar rows
        // regardless of the label's font.
        Components.setPreferredHeight(openLocationButton, 18);
        // Both buttons register this same instance. actionPerformed tells them apart by comparing
        // the event source by reference, so replacing either button object later would also
        // require re-registering it.
        openLocationButton.addActionListener(this);

        // Run
        statusLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.status", "Status") + " : ");
        startDateLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.date_start", "Start date") + " : ");
        stopDateLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.date_stop", "Stop date") + " : ");
        systemLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.system", "System") + " : ");
        vehicleLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.vehicle", "Vehicle") + " : ");
        operatorLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.operator", "Operator") + " : ");
        driverLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.driver", "Driver") + " : ");
        jobLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.job", "Job") + " : ");
        commentLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.comment", "Comment") + " : ");
        importTemplateLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.import.template", "Template") + " : ");
        importDateLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.import.date", "Date") + " : ");
        importOperatorLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.import.operator", "Operator") + " : ");
        importCrsLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.import.crs", "Import CRS") + " : ");
        // Value labels start empty and come from ControlCenter.createLabel rather than
        // OrbitComponents like the captions. setPanel fills them once an object is selected.
        statusValueLabel = ControlCenter.createLabel("");
        startDateValueLabel = ControlCenter.createLabel("");
        stopDateValueLabel = ControlCenter.createLabel("");
        systemValueLabel = ControlCenter.createLabel("");
        vehicleValueLabel = ControlCenter.createLabel("");
        operatorValueLabel = ControlCenter.createLabel("");
        driverValueLabel = ControlCenter.createLabel("");
        jobValueLabel = ControlCenter.createLabel("");
        commentValueArea = ControlCenter.createTextArea();
        importTemplateValueLabel = ControlCenter.createLabel("");
        importDateValueLabel = ControlCenter.createLabel("");
        importOperatorValueLabel = ControlCenter.createLabel("");
        importCrsValueLabel = ControlCenter.createLabel("");
        // - consolidate
        consolidatePanelCollapsible = new CollapsiblePanel(Settings.getLanguage("catalog.panel.inspector.label.consolidate", "Consolidate"), true);
        // - export
        exportPanelCollapsible = new CollapsiblePanel(Settings.getLanguage("catalog.panel.inspector.label.export", "Export"), true);

        // Run Group
        runsLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.runs", "Mapping Resources") + " : ");
        runsArea = OrbitComponents.createTextArea();

        // [B] Init content sections
        initSections();

        // Button for logging
        showLogButton = OrbitComponents.createButton(Settings.getLanguage("catalog.panel.inspector.button.logging", "Show"));
        showLogButton.addActionListener(this);
        JPanel buttonPanel = OrbitLookAndFeel.createSideBarPanel();
        // A centred FlowLayout with zero gaps keeps the single Show button at its preferred size
        // in the middle of the logging section.
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttonPanel.add(showLogButton);

        // -> Run info panel
        runInfoPanel = OrbitLookAndFeel.createSideBarPanel();
        // Stacks the rows that updateSidePanels adds for a run: name, folder with its button,
        // status, job and comment.
        runInfoPanel.setLayout(new VerticalLayout());

        // -> Run collection panel
        JPanel runCollectionPanel = OrbitLookAndFeel.createSideBarPanel();
        // The argument 2 matches the caption/value pairs added next. Each caption is added
        // directly before its value, so reordering a single add call would shift every later pair
        // into the wrong cell.
        runCollectionPanel.setLayout(new TableLayout(2));
        runCollectionPanel.add(startDateLabel);
        runCollectionPanel.add(startDateValueLabel);
        runCollectionPanel.add(stopDateLabel);
        runCollectionPanel.add(stopDateValueLabel);
        runCollectionPanel.add(vehicleLabel);
        runCollectionPanel.add(vehicleValueLabel);
        runCollectionPanel.add(systemLabel);
        runCollectionPanel.add(systemValueLabel);
        runCollectionPanel.add(driverLabel);
        runCollectionPanel.add(driverValueLabel);
        runCollectionPanel.add(operatorLabel);
        runCollectionPanel.add(operatorValueLabel);

        // -> Run import panel
        JPanel runImportPanel = OrbitLookAndFeel.createSideBarPanel();
        // Same caption/value pairing for the import data. Here the date comes first, then
        // template, CRS and operator.
        runImportPanel.setLayout(new TableLayout(2));
        runImportPanel.add(importDateLabel);
        runImportPanel.add(importDateValueLabel);
        runImportPanel.add(importTemplateLabel);
        runImportPanel.add(importTemplateValueLabel);
        runImportPanel.add(importCrsLabel);
        runImportPanel.add(importCrsValueLabel);
        runImportPanel.add(importOperatorLabel);
        runImportPanel.add(importOperatorValueLabel);

        // -> Run content panel
        contentPanel = OrbitLookAndFeel.createSideBarPanel();
        // One column, so every section appended by updateContent occupies a row of its own.
        contentPanel.setLayout(new TableLayout(1));

        // Main panel
        runPanel = OrbitComponents.createPanel(new VerticalLayout());

        // -> Run
        runTitledPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.run", "Mapping Resource"), runInfoPanel);
        collectionTitledPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.collection", "Collection"), runCollectionPanel);
        loggingTitledPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.logging", "Logging"), buttonPanel);
        importTitledPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.import", "Import"), runImportPanel);
        // The collapsible panels supply their own component, which is used directly without a
        // titled wrapper.
        consolidatePanel = consolidatePanelCollapsible.getComponent();
        exportPanel = exportPanelCollapsible.getComponent();
        contentTitledPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.content", "Content"), contentPanel);

        // Run Group
        // -> Group of Runs panel
        groupInfoPanel = OrbitLookAndFeel.createSideBarPanel();
        groupInfoPanel.setLayout(new VerticalLayout());
        // -> Runs panel
        JPanel runsPanel = OrbitLookAndFeel.createSideBarPanel();
        // BorderLayout centre lets the runs text area take the full size of the section.
        runsPanel.setLayout(new BorderLayout());
        runsPanel.add(runsArea, BorderLayout.CENTER);
        // Main panel
        groupPanel = OrbitComponents.createPanel(new VerticalLayout());
        runGroupTitledPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.run_group", "Group of Runs"), groupInfoPanel);
        runsTitledPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.runs", "Mapping Resources"), runsPanel);

        // Resource
        // -> Resource panel
        resourceInfoPanel = OrbitLookAndFeel.createSideBarPanel();
        resourceInfoPanel.setLayout(new VerticalLayout());
        // -> Properties panel
        propertiesPanel = OrbitLookAndFeel.createSideBarPanel();
        propertiesPanel.setLayout(new TableLayout(1));
        // Main panel
        resourcePanel = OrbitComponents.createPanel(new VerticalLayout());
        resourceTitledPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource"), resourceInfoPanel);
        propertiesTitledPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.inspector.label.properties", "Properties"), propertiesPanel);

        // Main panel and logging window
        mainPanel = OrbitComponents.createPanel(new VerticalLayout());
        // Must come after mainPanel is assigned, because getComponent() returns mainPanel.
        // Creating the window earlier would hand it a null parent component.
        loggingWindow = new LogWindow(getComponent(), this);

    }

    /**
     * Gets the component.
     *
     * @return Component.
     */
    public final JComponent getComponent() {

        // Returns the single root panel. Its children are replaced by updateLayout and by the
        // summary branch of setPanel, but the panel itself never changes, so callers can keep this
        // reference.
        return mainPanel;

    }

    /**
     * Update layout of panel according the table type.
     *
     * @param mapOverlayObject Map overlay object.
     */
    private void updateLayout(MapOverlayObject mapOverlayObject) {

        // Add run or run group panel
        mainPanel.removeAll();
        // Attaches resourcePanel, runPanel or groupPanel to mainPanel, choosing by ControlCenter's
        // table type, then refills all three inner panels from scratch. Any non-null table type
        // other than the resource and run values gets the group view. A null table type leaves
        // mainPanel empty; a null object leaves all three inner panels empty, which is how the
        // clearing branch of setPanel uses it.
        String tableType = controlCenter.getTableType();
        if (tableType != null) {
            if (tableType.equals("table_type_resource")) {
                mainPanel.add(resourcePanel, VerticalLayout.place(0, true));
            } else if (tableType.equals("table_type_run")) {
                mainPanel.add(runPanel, VerticalLayout.place(0, true));
            } else {
                // Fallback branch: every other non-null table type is shown as a group of runs.
                mainPanel.add(groupPanel, VerticalLayout.place(0, true));
            }
        }
        // Swing does not lay out again on its own after removeAll and add. revalidate recomputes
        // sizes, and repaint redraws the area that changed.
        mainPanel.revalidate();
        mainPanel.repaint();

        // Remove content panels
        runPanel.removeAll();
        // All three inner panels are emptied, not just the attached one. Otherwise a later switch
        // of table type could show sections left over from an earlier selection.
        groupPanel.removeAll();
        resourcePanel.removeAll();

        // Add content
        if ((mapOverlayObject != null) && (tableType != null)) {
            if (tableType.equals("table_type_resource")) {
                resourcePanel.add(resourceTitledPanel, VerticalLayout.place(0, true));
                resourcePanel.add(propertiesTitledPanel, VerticalLayout.place(5, true));
            } else if (tableType.equals("table_type_run")) {
                runPanel.add(runTitledPanel, VerticalLayout.place(0, true));
                runPanel.add(collectionTitledPanel, VerticalLayout.place(5, true));
                // The logging section depends on a debug setting that is parsed as a boolean with
                // false as the fallback. An absent or unparsable setting therefore hides the
                // section.
                boolean debug = Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN2, null), false);
                if (debug) {
                    runPanel.add(loggingTitledPanel, VerticalLayout.place(5, true));
                }
                // Import, consolidate and export sections depend on flags of the selected object.
                // A run without import data shows no Import section at all, rather than a section
                // full of dashes.
                if (mapOverlayObject.isImport()) {
                    runPanel.add(importTitledPanel, VerticalLayout.place(5, true));
                }
                if (mapOverlayObject.isConsolidate()) {
                    runPanel.add(consolidatePanel, VerticalLayout.place(5, true));
                }
                if (mapOverlayObject.isExport()) {
                    runPanel.add(exportPanel, VerticalLayout.place(5, true));
                }
                // Content always comes last, after whichever optional sections were added above
                // it.
                runPanel.add(contentTitledPanel, VerticalLayout.place(5, true));
            } else {
                // Group view: the name section first, then the list of runs.
                groupPanel.add(runGroupTitledPanel, VerticalLayout.place(0, true));
                groupPanel.add(runsTitledPanel, VerticalLayout.place(5, true));
            }
        }
        // Every inner panel is revalidated and repainted, including those that were just emptied
        // and not attached.
        runPanel.revalidate();
        runPanel.repaint();
        groupPanel.revalidate();
        groupPanel.repaint();
        resourcePanel.revalidate();
        resourcePanel.repaint();
    }

    /**
     * Add row for name to panel.
     *
     * @param panel Panel to which the row should be added.
     */
    private void addNameRow(JPanel panel) {

        // Measures the current name with the area's font. The caption and value go on one
        // horizontal row when the width is at most 120, and are stacked vertically when it is
        // wider. For example, a name measuring 150 is placed below its caption across the panel,
        // while one measuring 80 sits beside it. The caller must have set nameArea's text first.
        String name = nameArea.getText();
        // A FontRenderContext with identity transform, no antialiasing and no fractional metrics
        // gives a measurement that does not depend on the screen. The result is only an estimate
        // of the width the text area will need.
        FontRenderContext frc = new FontRenderContext(null, false, false);
        Rectangle2D bounds = nameArea.getFont().getStringBounds(name, frc);
        // The width is truncated to an int before the comparison. A width of 120.9 becomes 120 and
        // still gets the single-row layout.
        int width = (int) bounds.getWidth();
        if (width > 120) {
            JPanel namePanel = OrbitComponents.createPanel(new VerticalLayout());
            namePanel.add(nameLabel, VerticalLayout.place(0));
            namePanel.add(nameArea, VerticalLayout.place(0, true));
            panel.add(namePanel, VerticalLayout.place(0, true));
        } else {
            JPanel namePanel = OrbitComponents.createPanel(new HorizontalLayout());
            namePanel.add(nameLabel, HorizontalLayout.place(0));
            namePanel.add(nameArea, HorizontalLayout.place(0));
            panel.add(namePanel, VerticalLayout.place(0));
        }

    }

    /**
     * Add row for folder to panel.
     *
     * @param panel Panel to which the row should be added.
     */
    private void addFolderRow(JPanel panel) {

        // Applies the same 120-width rule as addNameRow to the folder text, then appends the
        // open-location button under the folder row in both cases. The folder row is added with 5
        // where the name row uses 0, since it always follows the name row.
        String folderName = folderArea.getText();
        FontRenderContext frc = new FontRenderContext(null, false, false);
        Rectangle2D bounds = folderArea.getFont().getStringBounds(folderName, frc);
        int width = (int) bounds.getWidth();
        if (width > 120) {
            JPanel folderPanel = OrbitComponents.createPanel(new VerticalLayout());
            folderPanel.add(folderLabel, VerticalLayout.place(0));
            folderPanel.add(folderArea, VerticalLayout.place(0, true));
            panel.add(folderPanel, VerticalLayout.place(5, true));
            // Both branches add the button, so every resource and run view has it. Whether it is
            // enabled is decided separately at the end of setPanel.
            panel.add(openLocationButton, VerticalLayout.place(2, true));
        } else {
            JPanel folderPanel = OrbitComponents.createPanel(new HorizontalLayout());
            folderPanel.add(folderLabel, HorizontalLayout.place(0));
            folderPanel.add(folderArea, HorizontalLayout.place(0));
            panel.add(folderPanel, VerticalLayout.place(5));
            panel.add(openLocationButton, VerticalLayout.place(2, true));
        }

    }

    /**
     * Update side panels.
     */
    private void updateSidePanels() {

        // Remove 
        runInfoPanel.removeAll();
        // Rebuilds the rows of the three info panels from texts already stored in nameArea,
        // folderArea and commentValueArea. setPanel therefore sets those texts before calling this
        // method. Resources get name and folder; runs get name, folder, status, job and comment;
        // any other table type gets the name only. A null table type leaves all three panels
        // empty.
        groupInfoPanel.removeAll();
        resourceInfoPanel.removeAll();

        // Add new 
        String tableType = controlCenter.getTableType();
        if (tableType != null) {
            if (tableType.equals("table_type_resource")) {
                // Name
                addNameRow(resourceInfoPanel);
                // Folder
                addFolderRow(resourceInfoPanel);
            } else if (tableType.equals("table_type_run")) {
                // Name
                addNameRow(runInfoPanel);
                // Folder
                addFolderRow(runInfoPanel);
                // Status
                JPanel statusPanel = OrbitComponents.createPanel(new HorizontalLayout());
                // Status and job are always placed beside their captions. Unlike name, folder and
                // comment, their widths are not measured.
                statusPanel.add(statusLabel, HorizontalLayout.place(0));
                statusPanel.add(statusValueLabel, HorizontalLayout.place(0));
                runInfoPanel.add(statusPanel, VerticalLayout.place(5));
                // Job
                JPanel jobPanel = OrbitComponents.createPanel(new HorizontalLayout());
                jobPanel.add(jobLabel, HorizontalLayout.place(0));
                jobPanel.add(jobValueLabel, HorizontalLayout.place(0));
                runInfoPanel.add(jobPanel, VerticalLayout.place(5));
                // Comment
                String comment = commentValueArea.getText();
                // Uses the same 120 threshold as addNameRow. An empty comment or the " - "
                // placeholder measures far less, so it stays on the caption's row.
                FontRenderContext frc = new FontRenderContext(null, false, false);
                Rectangle2D bounds = commentValueArea.getFont().getStringBounds(comment, frc);
                int width = (int) bounds.getWidth();
                if (width > 120) {
                    JPanel commentPanel = OrbitComponents.createPanel(new VerticalLayout());
                    commentPanel.add(commentLabel, VerticalLayout.place(0));
                    commentPanel.add(commentValueArea, VerticalLayout.place(0, true));
                    runInfoPanel.add(commentPanel, VerticalLayout.place(5, true));
                } else {
                    JPanel commentPanel = OrbitComponents.createPanel(new HorizontalLayout());
                    commentPanel.add(commentLabel, HorizontalLayout.place(0));
                    commentPanel.add(commentValueArea, HorizontalLayout.place(0));
                    runInfoPanel.add(commentPanel, VerticalLayout.place(5));
                }
            } else {
                // Name
                addNameRow(groupInfoPanel);
            }
        }
        // Each panel is revalidated whether or not it was refilled, because all three were emptied
        // above.
        runInfoPanel.revalidate();
        runInfoPanel.repaint();
        groupInfoPanel.revalidate();
        groupInfoPanel.repaint();
        resourceInfoPanel.revalidate();
        resourceInfoPanel.repaint();

    }

    /**
     * Add a label row to the specified side bar panel
     *
     * @param panel the panel
     * @param labelTemplate the label template
     * @param labelValue the label value
     */
    private static void addLabelRow(JPanel panel, String labelTemplate, String labelValue) {
        // Adds a caption row, then an indented value label below it; the left EmptyBorder of 10
        // produces the indent. Only the summary in setPanel uses it. For example, it adds the
        // caption "Point Cloud : " followed by the formatted point total.
        panel.add(OrbitComponents.createLabel(labelTemplate + " : "), VerticalLayout.place(10));
        JLabel label = ControlCenter.createLabel(labelValue);
        label.setBorder(new EmptyBorder(0, 10, 0, 0));
        panel.add(label, VerticalLayout.place(0));
    }

    /**
     * Set detail panel with information of selected ovelay objects.
     */
    public final void setPanel() {
        // Called whenever the inspector must reflect the selection. With exactly one selected
        // object it fills the shared fields by catalog and table type, then rebuilds rows and
        // layout. Otherwise it blanks the value fields and puts a Summary over the selection, or
        // over the visible objects, into mainPanel. A final block enables or disables the
        // captions. The logging window is cleared first, so a previously selected run's log is
        // never kept.
        try {
            
            // Set logging
            loggingWindow.setLogging(null, null, null);
            
            // Get selected overlay objects
            ArrayList<MapOverlayObject> mapOverlayObjects = controlCenter.getSelectedOverlayObjects();

            // If only one object is selected -> show details
            if ((mapOverlayObjects != null) && (mapOverlayObjects.size() == 1)) {
                MapOverlayObject mapOverlayObject = mapOverlayObjects.get(0);
                // The branch below uses the object's own table type, whereas updateLayout and
                // updateSidePanels read ControlCenter.getTableType(). The filled fields and the
                // chosen view are therefore decided by two separate calls.
                String runGroupType = mapOverlayObject.getTableType();
                // The catalog type is tested before the table type. A resources-catalog object
                // always takes the resource branch, whatever table type it reports.
                String catalogType = mapOverlayObject.getCatalogType();
                // Name - folder - properties
                if (catalogType.equals("catalog_resources")) {
                    // Name
                    nameArea.setText(mapOverlayObject.getName());
                    // Folder
                    folderArea.setText(mapOverlayObject.getParentName());
                    //Properties
                    updateProperties(mapOverlayObject);
                } else if (runGroupType.equals("table_type_run")) {
                    // Name
                    nameArea.setText(mapOverlayObject.getName());
                    // Status
                    statusValueLabel.setText(" - ");
                    // Status starts as " - " and is replaced only by a non-null status. This way a
                    // run without status never shows the previous run's text.
                    String status = mapOverlayObject.getStatus();
                    if (status != null) {
                        statusValueLabel.setText(status);
                    }
                    // Folder
                    folderArea.setText(mapOverlayObject.getParentName());
                    // Start date
                    startDateValueLabel.setText(mapOverlayObject.getMetaData("metadata_type_collection_date", " - "));
                    // Stop date
                    stopDateValueLabel.setText(mapOverlayObject.getMetaData("metadata_type_collection_date_stop", " - "));
                    // System
                    systemValueLabel.setText(mapOverlayObject.getMetaData("metadata_type_collection_system", " - "));
                    // Vehicle
                    vehicleValueLabel.setText(mapOverlayObject.getMetaData("metadata_type_collection_vehicle", " - "));
                    // Operator
                    operatorValueLabel.setText(mapOverlayObject.getMetaData("metadata_type_collection_operator", " - "));
                    // Driver
                    driverValueLabel.setText(mapOverlayObject.getMetaData("metadata_type_collection_driver", " - "));
                    // Job
                    jobValueLabel.setText(mapOverlayObject.getMetaData("metadata_type_job", " - "));
                    // Comment
                    commentValueArea.setText(mapOverlayObject.getMetaData("metadata_type_comment", " - "));
                    // Import
                    ImportLogObject importLogObject = mapOverlayObject.getImportLogObject();
                    // Without an import log, all four import values show " - ". With one, template
                    // and CRS come from the log itself, and date and operator from its info
                    // object.
                    if (importLogObject == null) {
                        // Template
                        importTemplateValueLabel.setText(" - ");
                        // Date
                        importDateValueLabel.setText(" - ");
                        // Operator
                        importOperatorValueLabel.setText(" - ");
                        // CRS
                        importCrsValueLabel.setText(" - ");
                    } else {
                        // Template
                        importTemplateValueLabel.setText(importLogObject.getTemplate());
                        // Date
                        InfoLogObject infoObject = importLogObject.getInfo();
                        // The operator shown is the operating-system user recorded in the import
                        // info, not the collection operator shown above.
                        importDateValueLabel.setText(infoObject.getDate());
                        // Operator
                        importOperatorValueLabel.setText(infoObject.getUserOs());
                        // CRS
                        importCrsValueLabel.setText(importLogObject.getCRS());
                    }

                    // Content
                    updateContent(mapOverlayObject);

                    // Consolidate panel
                    consolidatePanelCollapsible.setText(mapOverlayObject.getConsolidateLabel(), mapOverlayObject.getConsolidateTexts());

                    // Export panel
                    exportPanelCollapsible.setText(mapOverlayObject.getExportLabel(), mapOverlayObject.getExportTexts());

                    // Set logging
                    loggingWindow.setLogging("run", mapOverlayObject.getProjectDeclaration(), mapOverlayObject.getLogObject());

                } else {
                    // Name
                    nameArea.setText(mapOverlayObject.getName());
                    // Runs
                    runsArea.setText(mapOverlayObject.getLabelRuns());
                }
                // Side panels
                updateSidePanels();
                // Update layout
                updateLayout(mapOverlayObject);
                // Repaint panel
                controlCenter.repaintPanel();

            } else {
                
                // Nothing is selected
                
                // Clear panel details
                nameArea.setText("");
                // Reached with no selection or with several selected objects. All value fields,
                // the collapsible panels, the content sections and the properties are emptied
                // before the summary is built.
                folderArea.setText("");
                statusValueLabel.setText("");
                startDateValueLabel.setText("");
                stopDateValueLabel.setText("");
                systemValueLabel.setText("");
                vehicleValueLabel.setText("");
                operatorValueLabel.setText("");
                driverValueLabel.setText("");
                jobValueLabel.setText("");
                commentValueArea.setText("");
                importTemplateValueLabel.setText("");
                importDateValueLabel.setText("");
                importOperatorValueLabel.setText("");
                importCrsValueLabel.setText("");
                consolidatePanelCollapsible.clear();
                exportPanelCollapsible.clear();
                // contentPanel and propertiesPanel are emptied here because updateContent and
                // updateProperties run only for a single selection. Without this, their last
                // contents would remain.
                contentPanel.removeAll();
                contentPanel.revalidate();
                contentPanel.repaint();
                runsArea.setText("");
                propertiesPanel.removeAll();
                propertiesPanel.revalidate();
                propertiesPanel.repaint();

                // Side panels
                updateSidePanels();
                // Update layout
                updateLayout(null);

                // Update mainPanel
                mainPanel.removeAll();
                
                // Get selected objects
                ArrayList<MapOverlayObject> mapoverlayObjects = null;
                // The selection is read again. In this branch it is either empty, in which case
                // the visible objects are used, or holds two or more objects, which are
                // summarised. For example, with 3 selected runs the log reports 3 items; with none
                // selected and 40 visible, it reports 40.
                ArrayList<MapOverlayObject> selectedOverlayObjects = controlCenter.getSelectedOverlayObjects();
                if ((selectedOverlayObjects != null) && (selectedOverlayObjects.size() > 0)) {
                    mapoverlayObjects = selectedOverlayObjects;
                } else {
                    // Not selected object -> use visible objects
                    ArrayList<MapOverlayObject> visibleOverlayObjects = controlCenter.getVisibleOverlayObjects();
                    if ((visibleOverlayObjects != null) && (visibleOverlayObjects.size() > 0)) {
                        mapoverlayObjects = visibleOverlayObjects;
                    }
                }
                if (mapoverlayObjects != null) {
                    Message.print("DetailPanel", "Calculate the summary of " + mapoverlayObjects.size() + " items");
                } else {
                    Message.print("DetailPanel", "No items to calculate the summary");
                }
                // Create summary panel
                if (mapoverlayObjects != null) {
                    // Trajectory + length
                    double trajectoryLength = 0D;
                    // Photos
                    int spherical_photos = 0;
                    // Image counters are ints; point counts and volume are longs, so totals above
                    // 2147483647 stay exact.
                    int spherical_original = 0;
                    int spherical_processed = 0;
                    int planar_photos = 0;
                    int planar_original = 0;
                    int planar_processed = 0;
                    // Point cloud
                    long pointCloud_points = 0L;
                    // Volume
                    long volume = 0L;
                    // Number of files
                    int counted_files = 0;
                    // Tags
                    ArrayList<String> tags = new ArrayList<String>();
                    // For loop items
                    for (int item = 0; item < mapoverlayObjects.size(); item++) {
                        // Each object may carry several content run objects. Each one's info
                        // object adds to the totals, while objects without content or info add
                        // nothing.
                        MapOverlayObject mapoverlayObject = mapoverlayObjects.get(item);
                        ArrayList<ContentMappingRunObject> contentMappingRunObjects = mapoverlayObject.getListContentRunObject();
                        if (contentMappingRunObjects != null) {
                            for (int j = 0; j < contentMappingRunObjects.size(); j++) {
                                ContentMappingRunObject contentMappingRunObject = contentMappingRunObjects.get(j);
                                InfoObject infoObject = contentMappingRunObject.getInfoObject();
                                if (infoObject != null) {
                                    // Trajectory length
                                    trajectoryLength = trajectoryLength + Numbers.getDouble(infoObject.getTrajectoryLength(), 0D);
                                    // Photos
                                    spherical_photos = spherical_photos + Numbers.getInteger(infoObject.getSphericalImagesCount(), 0);
                                    // Counts are parsed with 0 passed as fallback, so missing or
                                    // unparsable values add nothing. For example, counts "120",
                                    // null and "80" over three runs total 200.
                                    spherical_original = spherical_original + Numbers.getInteger(infoObject.getSphericalImagesOriginalCount(), 0);
                                    spherical_processed = spherical_processed + Numbers.getInteger(infoObject.getSphericalImagesProcessedCount(), 0);
                                    planar_photos = planar_photos + Numbers.getInteger(infoObject.getPlanarImagesCount(), 0);
                                    // Planar original and processed counts are summed per planar
                                    // configuration. A run with two planars of 50 and 70 original
                                    // images adds 120 to the original total.
                                    PlanarConfiguration planars[] = infoObject.getPlanars();
                                    for (int planar = 0; planar < planars.length; planar++) {
                                        PlanarConfiguration planarConfiguration = planars[planar];
                                        planar_original = planar_original + Numbers.getInteger(planarConfiguration.getOriginalCount(), 0);
                                        planar_processed = planar_processed + Numbers.getInteger(planarConfiguration.getProcessedCount(), 0);
                                    }
                                    // Point cloud
                                    pointCloud_points = pointCloud_points + Numbers.getLong(infoObject.getPointcloudCount(), 0L);
                                    // Volume
                                    volume = volume + Numbers.getLong(infoObject.getTotalSize(), 0L);
                                    // Tags
                                    ArrayList<String> ritems = TagsManager.splitTags(infoObject.getTags());
                                    // Tags are merged without duplicates, keeping first-seen
                                    // order. For example, tags "a","b" followed by "b","c" give
                                    // "a","b","c". contains scans the list once per tag.
                                    for (int ri = 0; ri < ritems.size(); ri++) {
                                        String t = ritems.get(ri);
                                        if (!tags.contains(t)) {
                                            tags.add(t);
                                        }
                                    }
                                }
                            }
                        }
                        // Resources
                        ResourceData resourceData = mapoverlayObject.getResourceData();
                        // Resource objects contribute through their properties. volume_size adds
                        // to the same volume total, files counts files, and tags join the same
                        // list. "0" is the default when a numeric key is missing.
                        if (resourceData != null) {
                            Properties properties = resourceData.getProperties();
                            if (properties != null) {
                                // Volume
                                volume = volume + Numbers.getLong(properties.getProperty("volume_size", "0"), 0L);
                                // Number of files
                                counted_files = counted_files + Numbers.getInteger(properties.getProperty("files", "0"), 0);
                                // Tags
                                ArrayList<String> ritems = TagsManager.splitTags(properties.getProperty("tags", null));
                                for (int ri = 0; ri < ritems.size(); ri++) {
                                    String t = ritems.get(ri);
                                    if (!tags.contains(t)) {
                                        tags.add(t);
                                    }
                                }
                            }
                        }

                    }// End for loop items

                    // Only non-zero totals get a row, except Total Size, which is always added. A
                    // selection with nothing countable therefore shows just the size row with a
                    // zero volume.
                    JPanel summaryPanel = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());

                    // Trajectory
                    if (trajectoryLength > 0d) {
                        // The double total is turned into a string for getLabelTrajectoryLength.
                        // For example, runs of 1000 and 250.5 give "1250.5" before formatting.
                        String label = CalculatedInfo.getLabelTrajectoryLength(trajectoryLength + "");
                        String labelTemplate = Settings.getLanguage("catalog.panel.summary.label.trajectory", "Trajectory");
                        addLabelRow(summaryPanel, labelTemplate, label);
                    }

                    // Photos spherical 
                    if (spherical_photos > 0) {
                        String label = spherical_photos + "";
                        String labelTemplate = Settings.getLanguage("catalog.panel.summary.label.panorama_positions", "Photo Panorama positions");
                        addLabelRow(summaryPanel, labelTemplate, label);
                    }
                    if (spherical_original > 0) {
                        String label = spherical_original + "";
                        String labelTemplate = Settings.getLanguage("catalog.panel.summary.label.panorama_original", "Original Panorama images");
                        addLabelRow(summaryPanel, labelTemplate, label);
                    }
                    if (spherical_processed > 0) {
                        String label = spherical_processed + "";
                        String labelTemplate = Settings.getLanguage("catalog.panel.summary.label.panorama_processed", "Processed Panorama images");
                        addLabelRow(summaryPanel, labelTemplate, label);
                    }
                    // Photos planar
                    if (planar_photos > 0) {
                        String label = planar_photos + "";
                        String labelTemplate = Settings.getLanguage("catalog.panel.summary.label.planar_positions", "Photo Planar positions");
                        addLabelRow(summaryPanel, labelTemplate, label);
                    }
                    if (planar_original > 0) {
                        String label = planar_original + "";
                        String labelTemplate = Settings.getLanguage("catalog.panel.summary.label.planar_original", "Original Planar images");
                        addLabelRow(summaryPanel, labelTemplate, label);
                    }
                    if (planar_processed > 0) {
                        String label = planar_processed + "";
                        String labelTemplate = Settings.getLanguage("catalog.panel.summary.label.planar_processed", "Processed Planar images");
                        addLabelRow(summaryPanel, labelTemplate, label);
                    }

                    // Point cloud
                    if (pointCloud_points > 0) {
                        // The point total is passed as its decimal string to getLabelPointcloud,
                        // which formats it for display.
                        String label = CalculatedInfo.getLabelPointcloud(pointCloud_points + "");
                        String labelTemplate = Settings.getLanguage("catalog.panel.summary.label.point_cloud", "Point Cloud");
                        addLabelRow(summaryPanel, labelTemplate, label);
                    }

                    // Number of files
                    if (counted_files > 0) {
                        String label = counted_files + "";
                        String labelTemplate = Settings.getLanguage("catalog.panel.summary.label.count_files", "Number of Files");
                        addLabelRow(summaryPanel, labelTemplate, label);
                    }
                    // Volume
                    String label = CalculatedInfo.convertToStringRepresentation(volume + "");
                    // Unlike the conditional rows above, the volume row is always present in the
                    // summary.
                    String labelTemplate = Settings.getLanguage("catalog.panel.summary.label.total_size", "Total Size");
                    addLabelRow(summaryPanel, labelTemplate, label);
                    // Tags
                    if (tags.size() > 0) {
                        // Tags go into a text area below their caption instead of through
                        // addLabelRow. This lets a long joined tag list take the panel's width
                        // instead of one label line.
                        String labelValue = TagsManager.createStringTags(tags);
                        labelTemplate = Settings.getLanguage("catalog.panel.summary.label.tags", "Tags");
                        summaryPanel.add(OrbitComponents.createLabel(labelTemplate + " : "), VerticalLayout.place(10));
                        JTextArea textArea = OrbitComponents.createTextArea(true);
                        textArea.setText(labelValue);
                        summaryPanel.add(textArea, VerticalLayout.place(0, true));
                    }

                    // Summary panel
                    JPanel panel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage("catalog.panel.detail.label.summary", "Summary"), summaryPanel);
                    // mainPanel was emptied just before, so the titled summary replaces whatever
                    // updateLayout attached. With no objects at all, mainPanel stays empty.
                    mainPanel.add(panel, VerticalLayout.place(0, true));
                    
                }
                mainPanel.revalidate();
                mainPanel.repaint();
            }

            // Enable/disable gui components
            if ((mapOverlayObjects != null) && (mapOverlayObjects.size() == 1)) {

                // Repeats the single-selection test for caption states. Resources enable name and
                // folder, runs enable every run caption, and anything else enables name and runs.
                // Captions of the other views are left in the state they already had.
                String runGroupType = mapOverlayObjects.get(0).getTableType();
                
                if (mapOverlayObjects.get(0).getCatalogType().equals("catalog_resources")) {
                    // Enable
                    nameLabel.setEnabled(true);
                    folderLabel.setEnabled(true);
                    // Archives always get an enabled open button. Otherwise the button is enabled
                    // only if the project file exists on disk at the time of this call, so a file
                    // deleted later is noticed on the next update.
                    if (mapOverlayObjects.get(0).isArchive()){
                        // Enable
                        openLocationButton.setEnabled(true);                
                    } else {
                        // Enable/disable
                        openLocationButton.setEnabled(mapOverlayObjects.get(0).getProjectFile2().exists());
                    }                   
                } else if (runGroupType.equals("table_type_run")) {
                    // Enable
                    nameLabel.setEnabled(true);
                    statusLabel.setEnabled(true);
                    folderLabel.setEnabled(true);
                    startDateLabel.setEnabled(true);
                    stopDateLabel.setEnabled(true);
                    systemLabel.setEnabled(true);
                    vehicleLabel.setEnabled(true);
                    operatorLabel.setEnabled(true);
                    driverLabel.setEnabled(true);
                    jobLabel.setEnabled(true);
                    commentLabel.setEnabled(true);
                    importTemplateLabel.setEnabled(true);
                    importDateLabel.setEnabled(true);
                    importOperatorLabel.setEnabled(true);
                    importCrsLabel.setEnabled(true);
                    if (mapOverlayObjects.get(0).isArchive()){
                        // Enable
                        openLocationButton.setEnabled(true);
                    } else {
                        // Enable/disable
                        openLocationButton.setEnabled(mapOverlayObjects.get(0).getProjectFile2().exists());
                    }                  
                } else {
                    nameLabel.setEnabled(true);
                    runsLabel.setEnabled(true);
                }               
            } else {
                // Disable
                nameLabel.setEnabled(false);
                // Without a single selection, every caption and the open button are disabled.
                folderLabel.setEnabled(false);
                openLocationButton.setEnabled(false);
                statusLabel.setEnabled(false);
                startDateLabel.setEnabled(false);
                stopDateLabel.setEnabled(false);
                systemLabel.setEnabled(false);
                vehicleLabel.setEnabled(false);
                operatorLabel.setEnabled(false);
                driverLabel.setEnabled(false);
                jobLabel.setEnabled(false);
                commentLabel.setEnabled(false);
                importTemplateLabel.setEnabled(false);
                importDateLabel.setEnabled(false);
                importOperatorLabel.setEnabled(false);
                importCrsLabel.setEnabled(false);
                runsLabel.setEnabled(false);
            }
        } catch (Exception e) {
            // Exceptions thrown while filling or laying out are logged. The panel keeps whatever
            // state it had reached before the failure.
            Message.printError("DetailPanel", e, "Error while set details panel");
        }

    }

    /**
     * Init content sections.
     */
    private void initSections() {

        // Run
        resourceSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource"), false);
        // Creates every section closed, with false as the open state, replacing any existing
        // sections. This resets open states, unlike updateContent, which passes each section's
        // current isOpen to its replacement.
        trajectorySection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.trajectory", "Trajectory"), false);
        availabilitySection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.availability", "Availability Images"), false);
        sphericalImagesSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.spherical.images", "Spherical Images"), false);
        planarImagesSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planar.images", "Planar Images"), false);
        planarsSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planars", "Planars"), false);
        pointCloudSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.pointcloud", "Point Cloud"), false);
        dtmSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.dtm", "DTM"), false);
        orthoSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.ortho", "Ortho"), false);
        meshSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.mesh", "Mesh"), false);
        // The run-groups section is replaced again by addRunGroupsSection, which keeps its open
        // state.
        runGroupsSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.in.run_groups", "in Groups of Runs"), false);

    }

    /**
     * Recreate all sections and add them to the content panel.
     */
    private void addAllSections() {

        // Used when a run has no content object. Sections are recreated closed and appended in a
        // fixed order; this method sets no texts on them.
        initSections();

        // -> content panel
        contentPanel.add(resourceSection.getComponent());
        contentPanel.add(trajectorySection.getComponent());
        contentPanel.add(availabilitySection.getComponent());
        contentPanel.add(sphericalImagesSection.getComponent());
        contentPanel.add(planarImagesSection.getComponent());
        contentPanel.add(planarsSection.getComponent());
        contentPanel.add(pointCloudSection.getComponent());
        contentPanel.add(dtmSection.getComponent());
        contentPanel.add(orthoSection.getComponent());
        contentPanel.add(meshSection.getComponent());
        contentPanel.add(runGroupsSection.getComponent());
    }

    /**
     * Set resource texts.
     *
     * @param contentPanel Content panel in which the information should be
     * added.
     * @param infoObject Info object, from which the information should be
     * read.
     */
    private static void setResourceTexts(ContentPanel contentPanel, InfoObject infoObject) {

        // Produces five rows: CRS, tags, camera height, volume and version. Without an info object
        // every row reads " - ", so the section keeps the same number of rows. No tooltips are
        // passed.
        String[] labels;

        // [B] Update labels
        if (infoObject != null) {
            // values
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getCRS()),
                Settings.getLanguage("catalog.panel.inspector.label.tags", "Tags") + " : " + CalculatedInfo.getTags(infoObject.getTags()),
                Settings.getLanguage("catalog.panel.inspector.label.camera.height", "Camera Height") + " : " + infoObject.getCameraHeight(),
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + CalculatedInfo.convertToStringRepresentation(infoObject.getTotalSize()),
                Settings.getLanguage("catalog.panel.inspector.label.version", "Version") + " : " + infoObject.getVersion()

            };
        } else {
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.tags", "Tags") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.camera.height", "Camera Height") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.version", "Version") + " :  - "
            };
        }

        // [B] Update
        contentPanel.setTexts(labels, null);

    }

    /**
     * Set trajactory texts.
     *
     * @param contentPanel Content panel in which the information should be
     * added.
     * @param infoObject Info object, from which the information should be
     * read.
     */
    private static void setTrajectoryTexts(ContentPanel contentPanel, InfoObject infoObject) {

        // Produces four or six rows. Rows for minimum and maximum timestamp, formatted with 0
        // decimals, are inserted after the timestamp row only when isTrueOrFalse reports the
        // trajectory has timestamps.
        String labels[];

        // [B] Set labels
        if (infoObject != null) {
            boolean t = CalculatedInfo.isTrueOrFalse(infoObject.getTrajectoryTimestamp());
            // For example, a trajectory without timestamps shows Length, CRS, Timestamp and
            // Filetype. One with timestamps adds Timestamp min and Timestamp max before Filetype.
            if (!t) {
                // Without timestamps
                labels = new String[]{
                    Settings.getLanguage("catalog.panel.inspector.label.length", "Length") + " : " + CalculatedInfo.getLabelTrajectoryLength(infoObject.getTrajectoryLength()) ,
                    Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getTrajectoryCRS()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamp", "Timestamp") + " : " + CalculatedInfo.isYesOrNo(infoObject.getTrajectoryTimestamp()),
                    Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + infoObject.getTrajectoryFiletype()
                };
            } else {
                // With timestamps
                labels = new String[]{
                    Settings.getLanguage("catalog.panel.inspector.label.length", "Length") + " : " + CalculatedInfo.getLabelTrajectoryLength(infoObject.getTrajectoryLength()) ,
                    Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getTrajectoryCRS()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamp", "Timestamp") + " : " + CalculatedInfo.isYesOrNo(infoObject.getTrajectoryTimestamp()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamp_min", "Timestamp min") + " : " + CalculatedInfo.getValueWithDecimals(infoObject.getTrajectoryTimestampMin(), 0),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamp_max", "Timestamp max") + " : " + CalculatedInfo.getValueWithDecimals(infoObject.getTrajectoryTimestampMax(), 0),
                    Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + infoObject.getTrajectoryFiletype()
                };
            }
        } else {
            // Trajactory - no values
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.length", "Length") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.timestamp", "Timestamp") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - "
            };
        }

        // [B] Update
        contentPanel.setTexts(labels, null);

    }

    /**
     * Get file path of the specified file name, if it is located in the
     * metadata folder of the selected object.
     *
     * @param controlCenter Control center.
     * @param filename File name.
     * @return File path.
     */
    private static String getMetaDataFilePath(ControlCenter controlCenter, String filename) {

        // Get selected map overlay objects
        ArrayList<MapOverlayObject> mapOverlayObjects = controlCenter.getSelectedOverlayObjects();
        // Returns the absolute path of a file in the metadata directory of the selected object's
        // project. It returns an empty string when the selection is not exactly one object, when
        // the object is not available, or when the file does not exist. setImageTexts uses the
        // result as a tooltip, just as it uses the empty string for title rows.
        if ((mapOverlayObjects != null) && (mapOverlayObjects.size() == 1)) {
            MapOverlayObject mapOverlayObject = mapOverlayObjects.get(0);
            // Checked before the project file is touched, so unavailable objects never reach
            // getProjectFile2.
            if (!mapOverlayObject.isAvailable()) {
                return "";
            }
            // The metadata directory is derived by MappingUtil from the directory that contains
            // the project file.
            File projectDirectory = mapOverlayObject.getProjectFile2().getParentFile();
            File metaDataDirectory = MappingUtil.getMetaDataDirectory(projectDirectory);
            File file = new File(metaDataDirectory, filename);
            // Existence is checked on every call. Each percentage row of the availability section
            // triggers one such file check.
            if (file.exists()) {
                return file.getAbsolutePath();
            }

        }

        return "";

    }

    /**
     * Set availability photo positions texts.
     *
     * @param controlCenter Control center.
     * @param contentPanel Content panel in which the information should be
     * added.
     * @param imageObject Image object, from which the information should be
     * read.
     * @param spherical True, if spherical available.
     * @param planar True, if planar available.
     */
    private static void setImageTexts(ControlCenter controlCenter, ContentPanel contentPanel, ImageObject imageObject, boolean spherical, boolean planar) {

        // [B] Set labels
        ArrayList<String> items = new ArrayList<String>();
        // Builds the availability rows: a title and two percentage rows for original images, then
        // the same for optimized images. Panoramas come first when spherical is true, then planars
        // always. With an image object, each row also gets a tooltip entry, empty for titles and a
        // metadata file path for percentage rows. items and itemTooltips then have equal length:
        // 12 entries with panoramas, 6 without.
        ArrayList<String> itemTooltips = new ArrayList<String>();
        if (imageObject != null) {

            // Availability
            // - spherical
            if (spherical) {
                // -- images panel
                // --- title
                items.add(Settings.getLanguage("catalog.panel.inspector.label.sphericals.original", "Original Panoramas"));
                // The empty tooltip keeps each title at the same index in both lists, so later
                // tooltips line up with their rows.
                itemTooltips.add("");
                // --- original 
                String originalSphericalsImageFilesPercentage = CalculatedInfo.getLabelOriginalSphericalsImageFilesPercentage(imageObject, null);
                // A null percentage becomes " - "; otherwise the value gets a percent sign. For
                // example, "98" becomes "image files : 98%".
                if (originalSphericalsImageFilesPercentage != null) {
                    items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " : " + originalSphericalsImageFilesPercentage + "%");
                } else {
                    items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
                }
                // The tooltip gives the path of the file that lists missing original panorama
                // image files, when that file exists for the selected object.
                String filepath = getMetaDataFilePath(controlCenter, "missing_original_panorama_image_files.txt");
                itemTooltips.add(filepath);

                String originalSphericalsPhotoPositionsPercentage = CalculatedInfo.getLabelOriginalSphericalsPhotoPositionsPercentage(imageObject, null);
                if (originalSphericalsPhotoPositionsPercentage != null) {
                    items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " : " + originalSphericalsPhotoPositionsPercentage + "%");
                } else {
                    items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");
                }
                filepath = getMetaDataFilePath(controlCenter, "missing_original_panorama_photo_positions.txt");
                itemTooltips.add(filepath);

                // --- processed 
                items.add(Settings.getLanguage("catalog.panel.inspector.label.sphericals.processed", "Optimized Panoramas"));
                itemTooltips.add("");
                String optimizedSphericalsImageFilesPercentage = CalculatedInfo.getLabelOptimizedSphericalsImageFilesPercentage(imageObject, null);
                if (optimizedSphericalsImageFilesPercentage != null) {
                    items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " : " + optimizedSphericalsImageFilesPercentage + "%");
                } else {
                    items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
                }
                filepath = getMetaDataFilePath(controlCenter, "missing_processed_panorama_image_files.txt");
                itemTooltips.add(filepath);

                String optimizedSphericalsPhotoPositionsPercentage = CalculatedInfo.getLabelOptimizedSphericalsPhotoPositionsPercentage(imageObject, null);
                if (optimizedSphericalsPhotoPositionsPercentage != null) {
                    items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " : " + optimizedSphericalsPhotoPositionsPercentage + "%");
                } else {
                    items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");
                }
                filepath = getMetaDataFilePath(controlCenter, "missing_processed_panorama_photo_positions.txt");
                itemTooltips.add(filepath);

            }

            // - planar
            // -- images panel
            // --- title
            items.add(Settings.getLanguage("catalog.panel.inspector.label.planars.original", "Original Planars"));
            itemTooltips.add("");
            // --- original 
            String originalPlanarsImageFilesPercentage = CalculatedInfo.getLabelOriginalPlanarsImageFilesPercentage(imageObject, null);
            if (originalPlanarsImageFilesPercentage != null) {
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " : " + originalPlanarsImageFilesPercentage + "%");
            } else {
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
            }
            String filepath = getMetaDataFilePath(controlCenter, "missing_original_planar_image_files.txt");
            itemTooltips.add(filepath);

            String originalPlanarsPhotoPositionsPercentage = CalculatedInfo.getLabelOriginalPlanarsPhotoPositionsPercentage(imageObject, null);
            if (originalPlanarsPhotoPositionsPercentage != null) {
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " : " + originalPlanarsPhotoPositionsPercentage + "%");
            } else {
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");
            }
            filepath = getMetaDataFilePath(controlCenter, "missing_original_planar_photo_positions.txt");
            itemTooltips.add(filepath);

            // --- processed 
            items.add(Settings.getLanguage("catalog.panel.inspector.label.planars.processed", "Optimized Planars"));
            itemTooltips.add("");
            String optimizedPlanarsImageFilesPercentage = CalculatedInfo.getLabelOptimizedPlanarsImageFilesPercentage(imageObject, null);
            if (optimizedPlanarsImageFilesPercentage != null) {
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " : " + optimizedPlanarsImageFilesPercentage + "%");
            } else {
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
            }
            filepath = getMetaDataFilePath(controlCenter, "missing_processed_planar_image_files.txt");
            itemTooltips.add(filepath);

            String optimizedPlanarsPhotoPositionsPercentage = CalculatedInfo.getLabelOptimizedPlanarsPhotoPositionsPercentage(imageObject, null);
            if (optimizedPlanarsPhotoPositionsPercentage != null) {
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " : " + optimizedPlanarsPhotoPositionsPercentage + "%");
            } else {
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");
            }
            filepath = getMetaDataFilePath(controlCenter, "missing_processed_planar_photo_positions.txt");
            itemTooltips.add(filepath);

        } else {

            // -> spherical images
            if (spherical) {
                // --- title
                items.add(Settings.getLanguage("catalog.panel.inspector.label.sphericals.original", "Original Panoramas"));
                // --- original 
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
                // Without an image object, the rows keep the same titles and order but every value
                // is " - ". No tooltip entries are added on this path.
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");
                // --- processed 
                items.add(Settings.getLanguage("catalog.panel.inspector.label.sphericals.processed", "Optimized Panoramas"));
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
                items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");
            }

            // -> planar images
            // --- title
            items.add(Settings.getLanguage("catalog.panel.inspector.label.planars.original", "Original Planars"));
            // --- original 
            items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
            items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");
            // --- processed
            items.add(Settings.getLanguage("catalog.panel.inspector.label.planars.processed", "Optimized Planars"));
            items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.images", "image files") + " :  - ");
            items.add("  - " + Settings.getLanguage("catalog.panel.inspector.label.positions", "photo positions") + " :  - ");

        }

        // [B] Update
        contentPanel.setTexts(items.toArray(new String[]{}), itemTooltips.toArray(new String[]{}));

    }

    /**
     * Set spherical texts.
     *
     * @param contentPanel Content panel in which the information should be
     * added.
     * @param infoObject Info object, from which the information should be
     * read.
     */
    private static void setSphericalTexts(ContentPanel contentPanel, InfoObject infoObject) {

        // Produces nine rows, or eleven with timestamps; the minimum and maximum rows follow the
        // Timestamps row. Volume and filetype appear twice: after the original count for original
        // images, then after the processed count for processed ones. Only position tells them
        // apart.
        String[] labels;
        // [B] Update labels
        if (infoObject != null) {
            boolean t = CalculatedInfo.isTrueOrFalse(infoObject.getSphericalImagesTimestamp());
            if (!t) {
                // Without timestamps
                labels = new String[]{
                    Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " : " + infoObject.getSphericalImagesCount(),
                    Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getSphericalImagesCrs()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + CalculatedInfo.isYesOrNo(infoObject.getSphericalImagesTimestamp()),
                    Settings.getLanguage("catalog.panel.inspector.label.original.images", "Original Images") + " : " + infoObject.getSphericalImagesOriginalCount(),
                    Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + CalculatedInfo.convertToStringRepresentation(infoObject.getSphericalImagesOriginalVolume()),
                    Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + infoObject.getSphericalImagesOriginalFiletype(),
                    Settings.getLanguage("catalog.panel.inspector.label.processed.images", "Processed Images") + " : " + infoObject.getSphericalImagesProcessedCount(),
                    Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + CalculatedInfo.convertToStringRepresentation(infoObject.getSphericalImagesProcessedVolume()),
                    Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + infoObject.getSphericalImagesProcessedFiletype()
                };
            } else {
                // With timestamps
                labels = new String[]{
                    Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " : " + infoObject.getSphericalImagesCount(),
                    Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getSphericalImagesCrs()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + CalculatedInfo.isYesOrNo(infoObject.getSphericalImagesTimestamp()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps_min", "Timestamps min") + " : " + CalculatedInfo.getValueWithDecimals(infoObject.getSphericalImagesTimestampMin(), 0),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps_max", "Timestamps max") + " : " + CalculatedInfo.getValueWithDecimals(infoObject.getSphericalImagesTimestampMax(), 0),
                    Settings.getLanguage("catalog.panel.inspector.label.original.images", "Original Images") + " : " + infoObject.getSphericalImagesOriginalCount(),
                    Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + CalculatedInfo.convertToStringRepresentation(infoObject.getSphericalImagesOriginalVolume()),
                    Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + infoObject.getSphericalImagesOriginalFiletype(),
                    Settings.getLanguage("catalog.panel.inspector.label.processed.images", "Processed Images") + " : " + infoObject.getSphericalImagesProcessedCount(),
                    Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + CalculatedInfo.convertToStringRepresentation(infoObject.getSphericalImagesProcessedVolume()),
                    Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + infoObject.getSphericalImagesProcessedFiletype()
                };
            }
        } else {
            // Spherical - no values
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.original.images", "Original Images") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - ",
                // -> processed images
                Settings.getLanguage("catalog.panel.inspector.label.processed.images", "Processed Images") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - "
            };

        }

        // [B] Update
        contentPanel.setTexts(labels, null);

    }

    /**
     * Set planar images texts.
     *
     * @param contentPanel Content panel in which the information should be
     * added.
     * @param infoObject Info object, from which the information should be
     * read.
     */
    private static void setPlanarImageTexts(ContentPanel contentPanel, InfoObject infoObject) {

        // Produces three rows, or five when the planar images have timestamps. Per-planar counts
        // and volumes are shown separately by setPlanarTexts.
        String[] labels;
        // [B] Update labels
        if (infoObject != null) {
            boolean t = CalculatedInfo.isTrueOrFalse(infoObject.getPlanarImagesTimestamp());
            if (!t) {
                // Without timestamps
                labels = new String[]{
                    Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " : " + infoObject.getPlanarImagesCount(),
                    Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getPlanarImagesCrs()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + CalculatedInfo.isYesOrNo(infoObject.getPlanarImagesTimestamp())
                };
            } else {
                // With timestamps
                labels = new String[]{
                    Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " : " + infoObject.getPlanarImagesCount(),
                    Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getPlanarImagesCrs()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + CalculatedInfo.isYesOrNo(infoObject.getPlanarImagesTimestamp()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps_min", "Timestamps min") + " : " + CalculatedInfo.getValueWithDecimals(infoObject.getPlanarImagesTimestampMin(), 0),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps_max", "Timestamps max") + " : " + CalculatedInfo.getValueWithDecimals(infoObject.getPlanarImagesTimestampMax(), 0)
                };
            }
        } else {
            // planar - no values
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " :  - "
            };

        }

        // [B] Update
        contentPanel.setTexts(labels, null);

    }

    /**
     * Set planar texts.
     *
     * @param contentPanel Content panel in which the information should be
     * added.
     * @param planarConfiguration Planar configuration, from which the
     * information should be read.
     */
    private static void setPlanarTexts(ContentPanel contentPanel, PlanarConfiguration planarConfiguration) {

        // Produces seven rows for one planar configuration: photo positions, original count with
        // volume and filetype, then processed count with volume and filetype. A null configuration
        // gives the same seven rows with " - ".
        String[] labels;
        // [B] Update labels
        if (planarConfiguration != null) {

            // values
            labels = new String[]{
                // -> original images
                Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " : " + planarConfiguration.getPhotoPositions(),
                Settings.getLanguage("catalog.panel.inspector.label.original.images", "Original Images") + " : " + planarConfiguration.getOriginalCount(),
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + CalculatedInfo.convertToStringRepresentation(planarConfiguration.getOriginalVolume()),
                Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + planarConfiguration.getOriginalFiletype(),
                // -> processed images
                Settings.getLanguage("catalog.panel.inspector.label.processed.images", "Processed Images") + " : " + planarConfiguration.getProcessedCount(),
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + CalculatedInfo.convertToStringRepresentation(planarConfiguration.getProcessedVolume()),
                Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + planarConfiguration.getProcessedFiletype()
            };
        } else {
            // planar - no values
            labels = new String[]{
                // -> original images
                Settings.getLanguage("catalog.panel.inspector.label.photo.positions", "Photo positions") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.original.images", "Original Images") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - ",
                // -> processed images
                Settings.getLanguage("catalog.panel.inspector.label.processed.images", "Processed Images") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - "

            };

        }

        // [B] Update
        contentPanel.setTexts(labels, null);

    }

    /**
     * Set point cloud texts.
     *
     * @param contentPanel Content panel in which the information should be
     * added.
     * @param infoObject Info object, from which the information should be
     * read.
     */
    private static void setPointCloudTexts(ContentPanel contentPanel, InfoObject infoObject) {

        // Produces nine rows, or eleven with the minimum and maximum timestamp rows placed right
        // after Timestamps. Both CRS values go through CalculatedInfo.getCRS; RGB and intensity go
        // through isYesOrNo.
        String[] labels;
        // [B] Update labels
        if (infoObject != null) {
            boolean t = CalculatedInfo.isTrueOrFalse(infoObject.getPointcloudTimestamp());
            if (!t) {
                // Without timestamps
                labels = new String[]{
                    Settings.getLanguage("catalog.panel.inspector.label.points", "Points") + " : " + CalculatedInfo.getLabelPointcloud(infoObject.getPointcloudCount()),
                    Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getPointcloudCrs()),
                    Settings.getLanguage("catalog.panel.inspector.label.crs_header", "CRS Header") + " : " + CalculatedInfo.getCRS(infoObject.getPointcloudCrsHeader()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + CalculatedInfo.isYesOrNo(infoObject.getPointcloudTimestamp()),
                    Settings.getLanguage("catalog.panel.inspector.label.rgb", "RGB") + " : " + CalculatedInfo.isYesOrNo(infoObject.getPointcloudRgb()),
                    Settings.getLanguage("catalog.panel.inspector.label.intensity", "Intensity") + " : " + CalculatedInfo.isYesOrNo(infoObject.getPointcloudIntensity()),
                    Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + CalculatedInfo.convertToStringRepresentation(infoObject.getPointcloudVolume()),
                    Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + infoObject.getPointcloudFiletype(),
                    Settings.getLanguage("catalog.panel.inspector.label.version", "Version") + " : " + infoObject.getPointcloudVersion()
                };
            } else {
                // With timestamps
                labels = new String[]{
                    Settings.getLanguage("catalog.panel.inspector.label.points", "Points") + " : " + CalculatedInfo.getLabelPointcloud(infoObject.getPointcloudCount()),
                    Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getPointcloudCrs()),
                    Settings.getLanguage("catalog.panel.inspector.label.crs_header", "CRS Header") + " : " + CalculatedInfo.getCRS(infoObject.getPointcloudCrsHeader()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " : " + CalculatedInfo.isYesOrNo(infoObject.getPointcloudTimestamp()),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps_min", "Timestamps min") + " : " + CalculatedInfo.getValueWithDecimals(infoObject.getPointcloudTimestampMin(), 0),
                    Settings.getLanguage("catalog.panel.inspector.label.timestamps_max", "Timestamps max") + " : " + CalculatedInfo.getValueWithDecimals(infoObject.getPointcloudTimestampMax(), 0),
                    Settings.getLanguage("catalog.panel.inspector.label.rgb", "RGB") + " : " + CalculatedInfo.isYesOrNo(infoObject.getPointcloudRgb()),
                    Settings.getLanguage("catalog.panel.inspector.label.intensity", "Intensity") + " : " + CalculatedInfo.isYesOrNo(infoObject.getPointcloudIntensity()),
                    Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + CalculatedInfo.convertToStringRepresentation(infoObject.getPointcloudVolume()),
                    Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " : " + infoObject.getPointcloudFiletype(),
                    Settings.getLanguage("catalog.panel.inspector.label.version", "Version") + " : " + infoObject.getPointcloudVersion()
                };
            }
        } else {
            // Point cloud - no values
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.points", "Points") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.crs_header", "CRS Header") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.timestamps", "Timestamps") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.rgb", "RGB") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.intensity", "Intensity") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.filetype", "Filetype") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.version", "Version") + " :  - "
            };
        }

        // [B] Update
        contentPanel.setTexts(labels, null);

    }

    /**
     * Set DTM texts.
     *
     * @param contentPanel Content panel in which the information should be
     * added.
     * @param infoObject Info object, from which the information should be
     * read.
     */
    private static void setDtmTexts(ContentPanel contentPanel, InfoObject infoObject) {

        // Produces two rows, availability and CRS. updateContent also calls it with a null info
        // object, which gives two dash rows.
        String[] labels;
        // [B] Update labels
        if (infoObject != null) {
            // values
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " : " + CalculatedInfo.isYesOrNo(infoObject.getDtmAvailable()),
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getDtmCRS())
            };
        } else {
            // no values
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - "
            };
        }

        // [B]  Update
        contentPanel.setTexts(labels, null);

    }

    /**
     * Set ortho texts.
     *
     * @param contentPanel Content panel in which the information should be
     * added.
     * @param infoObject Info object, from which the information should be
     * read.
     */
    private static void setOrthoTexts(ContentPanel contentPanel, InfoObject infoObject) {

        // Init
        String[] labels;
        // Update labels
        if (infoObject != null) {
            // values
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " : " + CalculatedInfo.isYesOrNo(infoObject.getOrthoAvailable()),
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getOrthoCRS()),
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + CalculatedInfo.convertToStringRepresentation(infoObject.getOrthoVolume())
            };
        } else {
            // no values
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - "
            };
        }

        // Update
        contentPanel.setTexts(labels, null);

    }

    /**
     * Set mesh texts.
     *
     * @param contentPanel Content panel in which the information should be
     * added.
     * @param infoObject Info object, from which the information should be
     * read.
     */
    private static void setMeshTexts(ContentPanel contentPanel, InfoObject infoObject) {

        // Produces three rows, availability, CRS and volume, or three dash rows when no info
        // object is given.
        String[] labels;
        // [B] Update labels
        if (infoObject != null) {
            // values
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " : " + CalculatedInfo.isYesOrNo(infoObject.getMeshAvailable()),
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " : " + CalculatedInfo.getCRS(infoObject.getMeshCRS()),
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " : " + CalculatedInfo.convertToStringRepresentation(infoObject.getMeshVolume())
            };
        } else {
            // no values
            labels = new String[]{
                Settings.getLanguage("catalog.panel.inspector.label.available", "Available") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.crs", "CRS") + " :  - ",
                Settings.getLanguage("catalog.panel.inspector.label.volume", "Volume") + " :  - "
            };
        }

        // [B]  Update
        contentPanel.setTexts(labels, null);

    }

    /**
     * Add run groups section.
     *
     * @param mapOverlayObject Map overlay object.
     * @throws Exception Error while adding run group section.
     */
    private void addRunGroupsSection(MapOverlayObject mapOverlayObject) throws Exception {

        // Replaces the run-groups section with a new one that keeps the previous open state, and
        // appends it to contentPanel. It lists the names of every group containing this run, or a
        // single row saying it belongs to none. It must run after the other sections, because it
        // appends at the end. Exceptions from the lookup propagate to the catch in updateContent.
        boolean isOpen = runGroupsSection.isOpen();
        runGroupsSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.in.run_groups", "in Groups of Runs"), isOpen);
        contentPanel.add(runGroupsSection.getComponent());
        // - Group
        ArrayList<String> runGroupNames = controlCenter.getAllMappingRunGroupNamesOfRun(mapOverlayObject.getContentMappingRunObject());
        // An empty list yields one explanatory row. Otherwise each name is its own row: two groups
        // "North" and "South" give two rows.
        if (runGroupNames.size() == 0) {
            // None
            runGroupsSection.setTexts(new String[]{Settings.getLanguage("catalog.panel.inspector.in.run_groups", "do not belong to any Group")}, null);
        } else {
            // -> Groups
            runGroupsSection.setTexts(runGroupNames.toArray(new String[]{}), null);
        }

    }

    /**
     * Update content panel.
     *
     * @param mapOverlayObject Map overlay object.
     */
    private void updateContent(MapOverlayObject mapOverlayObject) {

        // Rebuilds contentPanel for one selected object. Resources get no sections. Mobile mapping
        // shows resource, trajectory, availability with panoramas, spherical images, planar
        // images, planars, point cloud, DTM and run groups. Other mapping catalogs drop the
        // spherical parts and add ortho and mesh. Each section is replaced by a new ContentPanel
        // that takes the old one's isOpen, so expanded sections stay expanded across selections.
        try {
            // Sections are appended below, so removing first is required. Without it, every
            // selection would add another full copy of the sections.
            contentPanel.removeAll();
            String catalog_type = mapOverlayObject.getCatalogType();
            if (catalog_type.equals("catalog_resources")) {
                // Resources have no content sections
            } else {
                // Mapping
                if (catalog_type.equals("catalog_mobile_mapping")) {
                    // Mobile mapping
                    // Get content mappingRunObject 
                    ContentMappingRunObject contentMappingRunObject = mapOverlayObject.getContentMappingRunObject();
                    // No content object: every section is recreated closed and shown without
                    // texts, which also resets the open states the user chose.
                    if (contentMappingRunObject == null) {
                        // Add sections
                        addAllSections();
                    } else {
                        // Get info object
                        InfoObject infoObject = contentMappingRunObject.getInfoObject();
                        // The content object exists but has no info object. Sections keep their
                        // open state and show dash rows, but availability still comes from the
                        // content object's image object.
                        if (infoObject == null) {
                            // Recreate sections, keeping their open state
                            resourceSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource"), resourceSection.isOpen());
                            trajectorySection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.trajectory", "Trajectory"), trajectorySection.isOpen());
                            availabilitySection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.availability", "Availability Images"), availabilitySection.isOpen());
                            sphericalImagesSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.spherical.images", "Spherical Images"), sphericalImagesSection.isOpen());
                            planarImagesSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planar.images", "Planar Images"), planarImagesSection.isOpen());
                            planarsSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planars", "Planars"), planarsSection.isOpen());
                            pointCloudSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.pointcloud", "Point Cloud"), pointCloudSection.isOpen());
                            dtmSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.dtm", "DTM"), dtmSection.isOpen());
                            contentPanel.add(resourceSection.getComponent());
                            // -> resource
                            setResourceTexts(resourceSection, (InfoObject) null);
                            contentPanel.add(trajectorySection.getComponent());
                            // -> trajectory
                            setTrajectoryTexts(trajectorySection, (InfoObject) null);
                            contentPanel.add(availabilitySection.getComponent());
                            // -> photo positions
                            setImageTexts(controlCenter, availabilitySection, contentMappingRunObject.getImageObject(), true, true);
                            contentPanel.add(sphericalImagesSection.getComponent());
                            // -> sphericals
                            setSphericalTexts(sphericalImagesSection, (InfoObject) null);
                            contentPanel.add(planarImagesSection.getComponent());
                            // -> planar images
                            setPlanarImageTexts(planarImagesSection, (InfoObject) null);
                            contentPanel.add(planarsSection.getComponent());
                            // -> planars
                            setPlanarTexts(planarsSection, (PlanarConfiguration) null);
                            contentPanel.add(pointCloudSection.getComponent());
                            // -> pointcloud
                            setPointCloudTexts(pointCloudSection, (InfoObject) null);
                            contentPanel.add(dtmSection.getComponent());
                            // -> dtm
                            setDtmTexts(dtmSection, infoObject);
                            // -> groups
                            addRunGroupsSection(mapOverlayObject);
                        } else {
                            // Resource
                            resourceSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource"), resourceSection.isOpen());
                            contentPanel.add(resourceSection.getComponent());
                            setResourceTexts(resourceSection, infoObject);
                            // Trajectory
                            trajectorySection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.trajectory", "Trajectory"), trajectorySection.isOpen());
                            contentPanel.add(trajectorySection.getComponent());
                            setTrajectoryTexts(trajectorySection, infoObject);
                            // Availability of photo positions
                            availabilitySection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.availability", "Availability Images"), availabilitySection.isOpen());
                            contentPanel.add(availabilitySection.getComponent());
                            setImageTexts(controlCenter, availabilitySection, contentMappingRunObject.getImageObject(), true, true);
                            // Spherical images
                            sphericalImagesSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.spherical.images", "Spherical Images"), sphericalImagesSection.isOpen());
                            contentPanel.add(sphericalImagesSection.getComponent());
                            setSphericalTexts(sphericalImagesSection, infoObject);
                            // Planar images
                            planarImagesSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planar.images", "Planar Images"), planarImagesSection.isOpen());
                            contentPanel.add(planarImagesSection.getComponent());
                            setPlanarImageTexts(planarImagesSection, infoObject);
                            // Planars
                            PlanarConfiguration[] planars = infoObject.getPlanars();
                            // Each planar configuration gets its own section titled with its name
                            // in quotes, for example Planar 'front'. These sections are not stored
                            // in fields, so all of them take their open state from planarsSection,
                            // which stays unchanged on this path.
                            if (planars.length > 0) {
                                for (int planar = 0; planar < planars.length; planar++) {
                                    PlanarConfiguration planarConfiguration = planars[planar];
                                    String planarConfigurationName = planarConfiguration.getPlanarName();
                                    String planarConfigurationTitle = Settings.getLanguage("catalog.panel.inspector.label.planar", "Planar") + " '" + planarConfigurationName + "'";
                                    ContentPanel cp = new ContentPanel(planarConfigurationTitle, planarsSection.isOpen());
                                    contentPanel.add(cp.getComponent());
                                    setPlanarTexts(cp, planarConfiguration);
                                }
                            } else {
                                // With no planar configurations, the single Planars section is
                                // shown with dash rows instead.
                                planarsSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planars", "Planars"), planarsSection.isOpen());
                                contentPanel.add(planarsSection.getComponent());
                                setPlanarTexts(planarsSection, (PlanarConfiguration) null);
                            }
                            // Point cloud
                            pointCloudSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.pointcloud", "Point Cloud"), pointCloudSection.isOpen());
                            contentPanel.add(pointCloudSection.getComponent());
                            setPointCloudTexts(pointCloudSection, infoObject);
                            // DTM
                            dtmSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.dtm", "DTM"), dtmSection.isOpen());
                            contentPanel.add(dtmSection.getComponent());
                            setDtmTexts(dtmSection, infoObject);
                            // Run groups
                            addRunGroupsSection(mapOverlayObject);
                        }
                    }
                } else {
                    // Other mapping catalogs
                    // Get content mappingRunObject 
                    ContentMappingRunObject contentMappingRunObject = mapOverlayObject.getContentMappingRunObject();
                    if (contentMappingRunObject == null) {
                        // Add resource, ..., ortho, mesh
                        addAllSections();
                    } else {
                        // Get info object
                        InfoObject infoObject = contentMappingRunObject.getInfoObject();
                        // Same structure as the mobile-mapping branch, but without a spherical
                        // images section, and with ortho and mesh sections added after DTM.
                        if (infoObject == null) {
                            // Recreate sections, keeping their open state
                            resourceSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource"), resourceSection.isOpen());
                            trajectorySection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.trajectory", "Trajectory"), trajectorySection.isOpen());
                            availabilitySection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.availability", "Availability Images"), availabilitySection.isOpen());
                            // No spherical images
                            planarImagesSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planar.images", "Planar Images"), planarImagesSection.isOpen());
                            planarsSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planars", "Planars"), planarsSection.isOpen());
                            pointCloudSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.pointcloud", "Point Cloud"), pointCloudSection.isOpen());
                            dtmSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.dtm", "DTM"), dtmSection.isOpen());
                            orthoSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.ortho", "Ortho"), orthoSection.isOpen());
                            meshSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.mesh", "Mesh"), meshSection.isOpen());
                            contentPanel.add(resourceSection.getComponent());
                            setResourceTexts(resourceSection, (InfoObject) null);
                            contentPanel.add(trajectorySection.getComponent());
                            setTrajectoryTexts(trajectorySection, (InfoObject) null);
                            contentPanel.add(availabilitySection.getComponent());
                            // false for spherical: the availability section omits the panorama
                            // rows, so six rows remain instead of twelve.
                            setImageTexts(controlCenter, availabilitySection, contentMappingRunObject.getImageObject(), false, true);
                            contentPanel.add(planarImagesSection.getComponent());
                            setPlanarImageTexts(planarImagesSection, (InfoObject) null);
                            contentPanel.add(planarsSection.getComponent());
                            setPlanarTexts(planarsSection, (PlanarConfiguration) null);
                            contentPanel.add(pointCloudSection.getComponent());
                            setPointCloudTexts(pointCloudSection, (InfoObject) null);
                            contentPanel.add(dtmSection.getComponent());
                            setDtmTexts(dtmSection, infoObject);
                            contentPanel.add(orthoSection.getComponent());
                            setOrthoTexts(orthoSection, infoObject);
                            contentPanel.add(meshSection.getComponent());
                            setMeshTexts(meshSection, infoObject);
                            addRunGroupsSection(mapOverlayObject);
                        } else {
                            // Resource
                            resourceSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.resource", "Resource"), resourceSection.isOpen());
                            contentPanel.add(resourceSection.getComponent());
                            setResourceTexts(resourceSection, infoObject);
                            // Trajectory
                            trajectorySection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.trajectory", "Trajectory"), trajectorySection.isOpen());
                            contentPanel.add(trajectorySection.getComponent());
                            setTrajectoryTexts(trajectorySection, infoObject);
                            // Availability
                            availabilitySection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.availability", "Availability Images"), availabilitySection.isOpen());
                            contentPanel.add(availabilitySection.getComponent());
                            setImageTexts(controlCenter, availabilitySection, contentMappingRunObject.getImageObject(), false, true);
                            // Planar images
                            planarImagesSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planar.images", "Planar Images"), planarImagesSection.isOpen());
                            contentPanel.add(planarImagesSection.getComponent());
                            setPlanarImageTexts(planarImagesSection, infoObject);
                            PlanarConfiguration[] planars = infoObject.getPlanars();
                            if (planars.length > 0) {
                                for (int planar = 0; planar < planars.length; planar++) {
                                    PlanarConfiguration planarConfiguration = planars[planar];
                                    String planarConfigurationName = planarConfiguration.getPlanarName();
                                    String planarConfigurationTitle = Settings.getLanguage("catalog.panel.inspector.label.planar", "Planar") + " '" + planarConfigurationName + "'";
                                    ContentPanel cp = new ContentPanel(planarConfigurationTitle, planarsSection.isOpen());
                                    contentPanel.add(cp.getComponent());
                                    setPlanarTexts(cp, planarConfiguration);
                                }
                            } else {
                                planarsSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.planars", "Planars"), planarsSection.isOpen());
                                contentPanel.add(planarsSection.getComponent());
                                setPlanarTexts(planarsSection, (PlanarConfiguration) null);
                            }
                            // Point cloud
                            pointCloudSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.pointcloud", "Point Cloud"), pointCloudSection.isOpen());
                            contentPanel.add(pointCloudSection.getComponent());
                            setPointCloudTexts(pointCloudSection, infoObject);
                            // DTM
                            dtmSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.dtm", "DTM"), dtmSection.isOpen());
                            contentPanel.add(dtmSection.getComponent());
                            setDtmTexts(dtmSection, infoObject);
                            // Ortho
                            orthoSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.ortho", "Ortho"), orthoSection.isOpen());
                            contentPanel.add(orthoSection.getComponent());
                            setOrthoTexts(orthoSection, infoObject);
                            // Mesh
                            meshSection = new ContentPanel(Settings.getLanguage("catalog.panel.inspector.label.mesh", "Mesh"), meshSection.isOpen());
                            contentPanel.add(meshSection.getComponent());
                            setMeshTexts(meshSection, infoObject);
                            addRunGroupsSection(mapOverlayObject);
                        }
                    }
                }

            }
            // The layout is recalculated once after all sections are added. This also happens in
            // the resources case, where contentPanel was only emptied.
            contentPanel.revalidate();
            contentPanel.repaint();
        } catch (Exception e) {
            Message.printError("DetailPanel", e, "Set content object");
        }

    }

    /**
     * Update properties panel.
     *
     * @param mapOverlayObject Map overlay object.
     */
    private void updateProperties(MapOverlayObject mapOverlayObject) {

        // Rebuilds propertiesPanel from a resource's Properties in two passes. The first pass
        // keeps keys accepted by CatalogResourceFilter, pairs each with its metadata description,
        // and records level count, tile sizes and classification number. The second pass renders
        // the sorted items and groups point-cloud keys into level, grid-origin, tile-size and
        // classification blocks. Non-resource objects and resources without data leave the panel
        // empty.
        try {
            // Remove panel
            propertiesPanel.removeAll();
            // Add new
            if (mapOverlayObject.getCatalogType().equals("catalog_resources")) {
                ResourceData resourceData = mapOverlayObject.getResourceData();
                if (resourceData != null) {
                    Properties properties = resourceData.getProperties();
                    if (properties != null) {
                        // Get objects
                        String levelCount = null;
                        String tileSizeX = null;
                        String tileSizeY = null;
                        String tileSizeZ = null;
                        String classificationNumber = null;
                        ArrayList<ItemHolder> items = new ArrayList<ItemHolder>();
                        // Iteration order of Properties keys is unspecified. That is why the items
                        // are sorted afterwards, and why the grouped values are captured here,
                        // before any block that needs them is built.
                        for (Object object : properties.keySet()) {
                            String key = object.toString();
                            // Check
                            if (CatalogResourceFilter.canShowPropertyInDetailsPanel(key)) {
                                // -> show this one in properties panel
                                String description = CloudUploadManager.getMetadataDescription(key);
                                // Use metadata_type as label
                                items.add(new ItemHolder(key, description));
                                // Remember level count, tile sizes and classification number
                                if (key.equals("pointcloud_level_count")) {
                                    // Kept for the Levels header: a level count of 5 gives "Levels
                                    // 0 - 4".
                                    levelCount = properties.getProperty(key);
                                } else if (key.equals("pointcloud_tile_size_x")) {
                                    // The tile sizes are saved in advance so the tile-size block
                                    // can show all three, whichever of the three keys sorts first.
                                    tileSizeX = properties.getProperty(key);
                                } else if (key.equals("pointcloud_tile_size_y")) {
                                    tileSizeY = properties.getProperty(key);
                                } else if (key.equals("pointcloud_tile_size_z")) {
                                    tileSizeZ = properties.getProperty(key);
                                } else if (key.equals("pointcloud_classification_number")) {
                                    classificationNumber = properties.getProperty(key);
                                }
                            }
                        }
                        // Sort
                        Collections.sort(items, new Comparator<ItemHolder>() {
                            @Override
                            public int compare(ItemHolder o1, ItemHolder o2) {
                                // Items are ordered by their titles for a predictable display
                                // order. Collections.sort is stable, so items with equal titles
                                // keep the order in which they were found.
                                return o1.getTitle().compareTo(o2.getTitle());
                            }
                        });
                        // Add properties
                        JPanel levelPanel = null;
                        JPanel gridOriginPanel = null;
                        JPanel sizePanel = null;
                        JPanel classificationPanel = null;
                        for (int i = 0; i < items.size(); i++) {
                            ItemHolder item = items.get(i);
                            // The property key was stored as the holder's object, so it comes back
                            // here through a cast.
                            String key = (String) item.getObject();
                            // levels numbers and classification count will be added in other way to the properties panel
                            if (!key.equals("pointcloud_level_count")
                                    && (!key.equals("pointcloud_classification_number"))) {
                                // Level count and classification number appear only in their block
                                // headers, never as rows of their own.
                                String value = properties.getProperty(key);
                                // [c] Control value
                                String newValue = CloudUploadManager.checkFalseOrTrue(value);
                                // If new value was an empty -> update
                                if ((newValue == null) || (newValue.trim().length() == 0)) {
                                    // Values that are null or blank after checkFalseOrTrue are
                                    // displayed as " - ".
                                    newValue = " - ";
                                }
                                // [c] Update value
                                if (key.startsWith("pointcloud_level_number_")) {
                                    // -> single levels
                                    if (levelPanel == null) {
                                        // The level block is created at the first level key and
                                        // then reused. Each level key adds one label, so five
                                        // level keys give one header and five rows.
                                        JPanel levelLabelPanel = OrbitComponents.createPanel(new VerticalLayout());
                                        // The header's upper bound is the count minus one. With 1
                                        // passed as the fallback to Numbers.getInteger, a missing
                                        // count gives "0 - 0".
                                        JLabel titleLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.levels", "Levels") + " 0 - " + (Numbers.getInteger(levelCount, 1) - 1));
                                        levelLabelPanel.add(titleLabel, VerticalLayout.place(0));
                                        levelPanel = OrbitComponents.createPanel(new VerticalLayout());
                                        levelPanel.setToolTipText(Settings.getLanguage("catalog.panel.inspector.label.levels.tooltip", "#point / the ratio to previous level / the ratio to level 0"));
                                        levelPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
                                        levelLabelPanel.add(levelPanel, VerticalLayout.place(0));
                                        propertiesPanel.add(levelLabelPanel);
                                    }
                                    levelPanel.add(ControlCenter.createLabel(newValue), VerticalLayout.place(0));
                                } else if (key.equals("pointcloud_tile_grid_origin_x")
                                        || (key.equals("pointcloud_tile_grid_origin_y")
                                        || (key.equals("pointcloud_tile_grid_origin_z")))) {
                                    // -> tile grid origin
                                    if (gridOriginPanel == null) {
                                        // The first grid-origin value is shown alone, and each
                                        // later one is prefixed with " / ". Values 10, 20 and 30
                                        // therefore read "10 / 20 / 30", in the sorted order of
                                        // their titles.
                                        JPanel gridOriginLabelPanel = OrbitComponents.createPanel(new VerticalLayout());
                                        JLabel titleLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.tile_grid_origin", "Tile grid origin XYZ"));
                                        gridOriginLabelPanel.add(titleLabel, VerticalLayout.place(0));
                                        gridOriginPanel = OrbitComponents.createPanel(new HorizontalLayout());
                                        gridOriginPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
                                        gridOriginLabelPanel.add(gridOriginPanel, VerticalLayout.place(0));
                                        propertiesPanel.add(gridOriginLabelPanel);
                                    } else {
                                        newValue = " / " + newValue;
                                    }
                                    gridOriginPanel.add(ControlCenter.createLabel(newValue), HorizontalLayout.place(0));
                                } else if (key.equals("pointcloud_tile_size_x")
                                        || (key.equals("pointcloud_tile_size_y")
                                        || (key.equals("pointcloud_tile_size_z")))) {
                                    // -> tile size
                                    if (sizePanel == null) {
                                        // Built at the first tile-size key only, from the three
                                        // sizes captured in the first pass. Later tile-size keys
                                        // add nothing, because sizePanel is no longer null. For
                                        // example, sizes 50, 50 and 25 read "50 x 50 x 25".
                                        JPanel sizeLabelPanel = OrbitComponents.createPanel(new VerticalLayout());
                                        JLabel titleLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.tile_size", "Tile size XYZ"));
                                        sizeLabelPanel.add(titleLabel, VerticalLayout.place(0));
                                        sizePanel = OrbitComponents.createPanel(new HorizontalLayout());
                                        sizePanel.setBorder(new EmptyBorder(0, 10, 0, 0));
                                        // Shows the X, Y and Z sizes, e.g. "50 x 50 x 25".
                                        value = tileSizeX + " x " + tileSizeY + " x " + tileSizeZ;
                                        sizePanel.add(ControlCenter.createLabel(value), HorizontalLayout.place(0));
                                        sizeLabelPanel.add(sizePanel, VerticalLayout.place(0));
                                        propertiesPanel.add(sizeLabelPanel);
                                    }
                                } else if (key.startsWith("pointcloud_classification_count_")) {
                                    // Classifications
                                    if (classificationPanel == null) {
                                        JPanel classificationsLabelPanel = OrbitComponents.createPanel(new VerticalLayout());
                                        // The header shows the captured classification number,
                                        // with 0 passed as the fallback.
                                        JLabel titleLabel = OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.classifications", "Classifications") + " : " + Numbers.getInteger(classificationNumber, 0));
                                        classificationsLabelPanel.add(titleLabel, VerticalLayout.place(0));
                                        classificationPanel = OrbitComponents.createPanel(new VerticalLayout());
                                        classificationPanel.setToolTipText(Settings.getLanguage("catalog.panel.inspector.label.classifications.tooltip", "# points per class"));
                                        classificationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
                                        classificationsLabelPanel.add(classificationPanel, VerticalLayout.place(0));
                                        propertiesPanel.add(classificationsLabelPanel);
                                    }
                                    // Each class row joins the item's title with its value,
                                    // grouped by Strings.addSpace3Characters.
                                    String v = item.getTitle() + " : " + Strings.addSpace3Characters(newValue);
                                    classificationPanel.add(ControlCenter.createLabel(v), VerticalLayout.place(0));
                                } else {
                                    // -> Update value for specific properties
                                    // - Volume size
                                    if (key.equals("volume_size")) {
                                        // volume_size is parsed as a long, with 0 as fallback, and
                                        // shown through getFileSizeRepresentation.
                                        // pointcloud_point_count is grouped by addSpace3Characters
                                        // instead.
                                        long vs = Numbers.getLong(newValue, 0L);
                                        newValue = CloudUploadManager.getFileSizeRepresentation(vs);
                                    } else {
                                        // Number of points
                                        if (key.equals("pointcloud_point_count")) {
                                            newValue = Strings.addSpace3Characters(newValue);
                                        }
                                    }
                                    // -> general properties
                                    JPanel propertyPanel = OrbitComponents.createPanel(new VerticalLayout());
                                    // Every other property gets a caption row with the item's
                                    // title and an indented value row, the same shape that
                                    // addLabelRow produces for the summary.
                                    JLabel titleLabel = OrbitComponents.createLabel(item.getTitle());
                                    propertyPanel.add(titleLabel, VerticalLayout.place(0));
                                    JLabel valueLabel = ControlCenter.createLabel(newValue);
                                    valueLabel.setBorder(new EmptyBorder(0, 10, 0, 0));
                                    propertyPanel.add(valueLabel, VerticalLayout.place(0));
                                    propertiesPanel.add(propertyPanel);
                                }
                            }
                        }// End for loop properties
                    } else {
                        // No properties found
                        propertiesPanel.add(OrbitComponents.createLabel(Settings.getLanguage("catalog.panel.inspector.label.no_properties", "No properties found!")));
                    }
                }
            }
            // Repaint
            propertiesPanel.revalidate();
            propertiesPanel.repaint();
        } catch (Exception e) {
            // Exceptions are logged. The panel keeps whatever was added before the failure and is
            // not revalidated.
            Message.printError("DetailPanel", e, "Set properties panel");
        }

    }

    /**
     * Perform action.
     *
     * @param event Action event.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {

        // Open location 
        if (openLocationButton == event.getSource()) {
            // With exactly one object selected, opens the parent directory of its project file
            // through java.awt.Desktop, under a busy cursor. The cursor is cleared on both the
            // normal and the exception path, so a failure never leaves it busy. Any failure, such
            // as an unsupported Desktop or a missing directory, is logged and reported in a
            // warning dialog.
            try {
                // Busy cursor
                CursorManager.setBusyCursor();
                ArrayList<MapOverlayObject> mapOverlayObjects = controlCenter.getSelectedOverlayObjects();
                // The selection is read at click time, not taken from the object the panel was
                // last filled with.
                if ((mapOverlayObjects != null) && (mapOverlayObjects.size() == 1)) {
                    MapOverlayObject mapOverlayObject = mapOverlayObjects.get(0);
                    Desktop desktop = Desktop.getDesktop();
                    desktop.open(mapOverlayObject.getProjectFile2().getParentFile());
                }
                // Clear busy cursor
                CursorManager.clearBusyCursor();
            } catch (Exception e) {
                // Busy cursor
                CursorManager.clearBusyCursor();
                Message.printError("DetailPanel", e, "Error while open file location");
                String title = Settings.getLanguage("catalog.panel.inspector.open_location.dialog.title", "Open file location");
                String message = Settings.getLanguage("catalog.panel.inspector.open_location.dialog.message", "The file doesn't exist!");
                MessageDialog.showWarningDialog(null, message, title);
            }
        } else if (showLogButton == event.getSource()) {
            // Show logging window
            loggingWindow.setVisible(getComponent(), true);
        }

    }

    /**
     * Refresh.
     *
     * @param newProjectDeclaration New project declaration.
     */
    @Override
    public final void refresh(ProjectDeclaration newProjectDeclaration) {

        // Callback from the logging window with an updated project declaration. It acts only while
        // the run table is shown. It wraps the declaration in a one-element array and lets the
        // selected catalog tab replace its runs with it. Afterwards it selects the same row index
        // again.
        String tableType = controlCenter.getTableType();
        if ((tableType != null) && (tableType.equals("table_type_run"))) {
            CatalogTab catalogTab = controlCenter.getSelectedCatalogTab();
            ProjectDeclaration projectDeclarations[] = new ProjectDeclaration[1];
            projectDeclarations[0] = newProjectDeclaration;
            // Change run
            int row = catalogTab.getSelectedRowMappingRuns();
            catalogTab.changeRuns(projectDeclarations);
            catalogTab.selectMappingRun(row, true);
        }

    }

}
