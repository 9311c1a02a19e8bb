package com.torvibex.app.torvibex.tool.density;

import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.DefaultLegends;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.style.ImageStyle;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.tool.kerneldensity.KernelDensity;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.operation.ThematicColorOperation;
import com.torvibex.tool.image.raster.DoubleRaster;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Kernel Density.
 *
 */
public class KernelDensitySidePanel implements I_ViewportOverlay, ToolAction.Listener, DropTextField.TargetListener, KeyListener, ChangeListener {
    /** Main panel */
    private JPanel panel;
    /** Main desktop */
    private UIFDesktop desktop;
    /** Main viewport component */
    private I_ViewportComponent viewportComponent;
    /** Client of the orbit system */
    private I_OrbitClient orbitClient;
    /** Source browse action */
    private ToolAction sourceBrowseAction;
    /** Target browse action */
    private ToolAction targetBrowseAction;
    /** Show overlay action */
    private ToolAction showAction;
    /** Clear overlay action */
    private ToolAction clearAction;
    /** Start export action */
    private ToolAction startAction;
    /** Cancel action */
    private ToolAction cancelAction;
    /** Source text field */
    private JTextField sourceField;
    /** Target text field */
    private JTextField targetField;
    /** Bandwidth numeric text field */
    private ONumericTextField bandwidthField;
    /** Bandwidth label */
    private JLabel bandwidthLabel;
    /** Transparency label */
    private JLabel transparencyLabel;
    /** Transparency slider */
    private JSlider transparencySlider;
    /** Label showing the transparency value */
    private JLabel transparencyValueLabel;
    /** Progress of the task */
    private ToolProgressBar progressBar;
    /** Opacity */
    private double opacity;
    /** True if the density raster is ready */
    private boolean densityReady;
    /** Kernel density */
    private KernelDensity kernelDensity;
    /** Legend used to build the color */
    private Legend legend;
    /** Thematic color operation, based on the legend */
    private ThematicColorOperation colorOperation;
    /** Minimum sample value (linked to the legend) */
    private double minSample;
    /** Maximum sample value (linked to the legend) */
    private double maxSample;
    /** Raster built from the kernel density */
    private RasterImage raster;
    /** True if saving */
    private boolean saving;
    /** True if the state has been just changed and the view needs to be refreshed */
    private boolean needsRefresh;

    /**
     * Main constructor
     *
     * @param desktop Main desktop
     */
    public KernelDensitySidePanel(UIFDesktop desktop) {
        // Desktop and viewport
        this.desktop = desktop;
        this.viewportComponent = this.desktop.getViewportComponent();

        // Actions
        this.showAction = ManageProjectUtils.getShowAction(this);
        this.clearAction = ManageProjectUtils.getClearAction(this);
        this.startAction = ManageProjectUtils.getStartAction(this);
        this.cancelAction = ManageProjectUtils.getCancelAction(this);

        // Source field
        this.sourceBrowseAction = ManageProjectUtils.getBrowseAction(this);
        this.sourceField = OrbitComponents.createTextField();
        this.sourceField.addKeyListener(this);
        new DropTextField(this.sourceField, this);

        // Target file, progress bar, bandwidth field
        this.targetBrowseAction = ManageProjectUtils.getBrowseAction(this);
        this.targetField = OrbitComponents.createTextFieldNotEditable();
        this.progressBar = new ToolProgressBar();
        this.bandwidthField = OrbitComponents.createNumericTextField(1000d, 6, 6);

        // Transparency slider
        this.transparencySlider = OrbitComponents.createSlider(0, 100);
        // The default slider value of 75 gives an opacity of 0.75, or alpha 191, once
        // updateOpacity runs at the end of the constructor.
        this.transparencySlider.getModel().setValue(75);
        this.transparencySlider.addChangeListener(this);
        Components.setPreferredWidth(transparencySlider, 125);

        // Transparency value label
        this.transparencyValueLabel = OrbitComponents.createLabel("1.0   ");

        // Labels
        this.bandwidthLabel = OrbitComponents.createLabel(Settings.getLanguage(
                "torvibex_tools.kernel_density.label.bandwidth", "Bandwidth") + " : ");
        this.transparencyLabel = OrbitComponents.createLabel(Settings.getLanguage(
                "torvibex_tools.kernel_density.label.transparency", "Transparency") + " : ");

        // Panel that contains the transparency slider
        JPanel transparencySlider = OrbitComponents.createPanel(new TableLayout(2));
        transparencySlider.add(this.transparencyLabel);
        transparencySlider.add(new JLabel("  "));
        transparencySlider.add(this.transparencySlider);
        transparencySlider.add(this.transparencyValueLabel);

        // Panel that contains the source components
        JPanel sourcePanel = OrbitLookAndFeel.createSideBarPanel();
        sourcePanel.add(ManageProjectUtils.fileSelectionPanel(this.sourceField, this.sourceBrowseAction),
                VerticalLayout.place(0, true, false));

        // Source selection panel
        JPanel sourceSelectionPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        sourceSelectionPanel.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
        sourceSelectionPanel.add(sourcePanel, VerticalLayout.place(5, true));

        // Panel that contains the bandwidth field
        JPanel optionsPanel = OrbitComponents.createPanel(new HorizontalLayout());
        optionsPanel.add(this.bandwidthLabel, HorizontalLayout.place(0));
        optionsPanel.add(this.bandwidthField, HorizontalLayout.place(0));
        JPanel optionsSidePanel = OrbitLookAndFeel.createSideBarPanel();
        optionsSidePanel.add(optionsPanel, VerticalLayout.place(0));

        // Options and bandwidth panel
        JPanel optionsSelectionPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        optionsSelectionPanel.add(ManageProjectUtils.getHeadingOptions());
        optionsSelectionPanel.add(optionsSidePanel, VerticalLayout.place(5, true));

        // Target selection panel
        JPanel targetSelectionPanel = ManageProjectUtils.fileSelectionPanel(targetField, targetBrowseAction);

        // Overlay panel that contains the button panel
        JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        buttonPanel.add(showAction.createButton());
        buttonPanel.add(clearAction.createButton());

        // Overlay side panel
        JPanel overlaySidePanel = OrbitLookAndFeel.createSideBarPanel(new BorderLayout());
        overlaySidePanel.add(transparencySlider, BorderLayout.NORTH);
        overlaySidePanel.add(buttonPanel, BorderLayout.CENTER);

        // Overlay selection panel
        JPanel overlaySelectionPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        overlaySelectionPanel.add(OrbitLookAndFeel.createSideBarHeadingForTools(
                Settings.getLanguage("torvibex_tools.kernel_density.overlay.title", "Overlay")));
        overlaySelectionPanel.add(overlaySidePanel, VerticalLayout.place(5, true));

        // Target selection with panel, start and cancel buttons and progress bar
        JPanel targetSidePanel = OrbitLookAndFeel.createSideBarPanel(new BorderLayout());
        JPanel startPanel = OrbitComponents.createPanel(new FlowLayout());
        startPanel.add(startAction.createButton());
        startPanel.add(cancelAction.createButton());
        targetSidePanel.add(targetSelectionPanel, BorderLayout.NORTH);
        targetSidePanel.add(startPanel, BorderLayout.CENTER);
        targetSidePanel.add(progressBar.getComponent(), BorderLayout.SOUTH);

        // Target selection panel
        JPanel targetPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0f));
        targetPanel.add(ManageProjectUtils.getHeadingTarget());
        targetPanel.add(targetSidePanel, VerticalLayout.place(5, true));

        // Main panel of the side panel
        this.panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        this.panel.add(sourceSelectionPanel, VerticalLayout.place(5, 0.5f, true, false));
        this.panel.add(optionsSelectionPanel, VerticalLayout.place(5, 0.5f, true, false));
        this.panel.add(overlaySelectionPanel, VerticalLayout.place(5, 0.5f, true, true));
        this.panel.add(targetPanel, VerticalLayout.place(5, 0.5f, true, false));

        // Create the orbit client
        try {
            // If creation or opening fails, orbitClient stays null. Later source checks then throw
            // inside their own try blocks, and the source is treated as invalid.
            this.orbitClient = OrbitClientFactory.create();
            this.orbitClient.open();
        } catch (Exception e) {
            Message.printError("KernelDensitySidePanel", e, "Error while creating orbit client");
        }

        // Update the component states
        updateEnabledStates(true);
        updateOpacity();

        // Add this object as an overlay of the viewport component
        this.viewportComponent.addOverlay(this);
    }

    /**
     * Return true if the source seems OK (exists, point)
     *
     * @return True if the source seems OK (exists, point)
     */
    private boolean isSourceValid() {
        // Busy cursor
        CursorManager.setBusyCursor();

        // To return
        boolean toReturn = false;

        // Open the source dataset
        try {
            // File
            String fileName = sourceField.getText();
            // A blank or whitespace-only name is rejected without opening anything.
            if ((fileName.trim()).length() > 0) {
                File file = new File(fileName);
                if (file.isFile()) {
                    // Open dataset
                    I_DataSet dataSet = orbitClient.openDataSet(file.getPath());
                    if (dataSet != null) {
                        // Check geometry
                        Model model = dataSet.getModel(1L);
                        if (model != null) {
                            ModelDefinition definition = model.getDefinition();
                            // Geometry 0 is the point geometry
                            if (definition.getSpatialGeometry() == 0) {
                                // Point dataset
                                toReturn = true;
                            }
                        }

                        // Close the dataset
                        orbitClient.closeDataSet(file.getPath());
                    }
                }
            }
        } catch (Exception e) {
            // Stop the busy cursor
            CursorManager.clearBusyCursor();
            Message.printError("KernelDensitySidePanel", e, "Error while checking the source");
        }

        // Stop the busy cursor and return
        CursorManager.clearBusyCursor();
        return toReturn;
    }

    /**
     * Update the enabled state of the components.
     *
     * @param reset True if the progress bar has to be reset
     */
    private void updateEnabledStates(boolean reset) {
        try {
            // State of saving
            if (saving) {
                sourceField.setEnabled(false);
                sourceBrowseAction.setEnabled(false);
                bandwidthLabel.setEnabled(false);
                bandwidthField.setEnabled(false);
                transparencyLabel.setEnabled(false);
                transparencySlider.setEnabled(false);
                transparencyValueLabel.setEnabled(false);
                showAction.setEnabled(false);
                clearAction.setEnabled(false);
                targetField.setEnabled(false);
                targetBrowseAction.setEnabled(false);
                startAction.setEnabled(false);
                cancelAction.setEnabled(true);
                return;
            }

            // Enable the source field and action
            sourceField.setEnabled(true);
            sourceBrowseAction.setEnabled(true);

            // Source not empty
            boolean sourceNotEmpty = ManageProjectUtils.hasInput(sourceField);

            // Enable or disable the components
            if (!sourceNotEmpty) {
                bandwidthLabel.setEnabled(false);
                bandwidthField.setEnabled(false);
                transparencyLabel.setEnabled(false);
                transparencySlider.setEnabled(false);
                transparencyValueLabel.setEnabled(false);
                showAction.setEnabled(false);
                clearAction.setEnabled(false);
                targetField.setEnabled(false);
                targetBrowseAction.setEnabled(false);
                startAction.setEnabled(false);
                cancelAction.setEnabled(false);
            } else {
                bandwidthLabel.setEnabled(true);
                bandwidthField.setEnabled(true);
                // The raster is only assigned during render, so these components stay disabled
                // until at least one render has succeeded after show.
                if (raster != null) {
                    transparencyLabel.setEnabled(true);
                    transparencySlider.setEnabled(true);
                    transparencyValueLabel.setEnabled(true);
                } else {
                    transparencyLabel.setEnabled(false);
                    transparencySlider.setEnabled(false);
                    transparencyValueLabel.setEnabled(false);
                }
                // This check opens and closes the source dataset on each call, and it runs on
                // every key release in the source field.
                boolean sourceOK = isSourceValid();

                // Show and clear actions
                showAction.setEnabled(sourceOK);
                clearAction.setEnabled(raster != null);

                // Start properties
                if (raster != null) {
                    startAction.setEnabled(true);
                    targetField.setEnabled(true);
                    targetBrowseAction.setEnabled(true);
                } else {
                    startAction.setEnabled(false);
                    targetField.setEnabled(false);
                    targetBrowseAction.setEnabled(false);
                }

                // Cancel property
                cancelAction.setEnabled(false);

                // Reset progress
                if (reset) progressBar.resetTask();

            }
        } catch (Exception e) {
            Message.printError("KernelDensitySidePanel", e, "Error while updating the components");
        }
    }

    /**
     * Invoked when an action occurs.
     *
     * @param action Action
     */
    @Override
    public void actionPerformed(ToolAction action) {
        // Title and parent component
        String title;

        // Source browse action
        if (action == sourceBrowseAction) {
            title = Settings.getLanguage("torvibex_tools.kernel_density.select.dataset.title", "Select Point Dataset");
            // A null result leaves the field as it was, but the states are refreshed anyway.
            String fileName = DataLicenseTypeRestrictions.selectReadDataset(title, panel, null, null, null);
            if (fileName != null) {
                // Set the file name to the text field
                sourceField.setText(fileName);
            }

            // Update the components
            updateEnabledStates(true);
        }

        // Target browse action
        if (action == targetBrowseAction) {
            title = Settings.getLanguage("torvibex_tools.kernel_density.select.target.title", "Select Target Dataset");
            // The current target text is passed in as the starting location of the chooser.
            String lastDirectory = targetField.getText();
            String fileName = FileSelection.selectWriteRaster(
                    title,
                    panel,
                    lastDirectory,
                    true,
                    true,
                    null,
                    null);

            // Set the file name to the text field
            if (fileName != null) targetField.setText(fileName);
        }

        // Show action
        else if (action == showAction) {
            // Busy cursor
            CursorManager.setBusyCursor();

            // Try to calculate the overlay information
            I_DataSet dataSet = null;
            try {
                // Create the dataset
                String sourceName = sourceField.getText();
                File sourceFile = new File(sourceName);
                dataSet = orbitClient.openDataSet(sourceFile.getPath());

                // Update the view definition
                ViewDefinition viewDef = viewportComponent.getViewport().getViewDefinition();
                // The view is fitted to the dataset bounds expressed in the view CRS and enlarged
                // by a fraction of 0.2 so that points on the edge stay visible.
                SpatialBounds systemBounds = dataSet.getBounds().copy();
                CoordinateTransform systemTransform = ViewTransform.create(dataSet.getDataSetDescription().getCRS(), viewDef.getCRS());
                // When no transform is returned, the bounds are used as they are.
                if (systemTransform != null) systemBounds.transform(systemTransform, false);
                systemBounds.extendFraction(0.2, false);
                viewDef.setBoundsSystemArea(systemBounds);
                viewportComponent.getViewport().setViewDefinition(viewDef);
                viewportComponent.render();

                // Kernel bandwidth
                double bandwidth = bandwidthField.getDouble();

                // Get the model
                Model model = dataSet.getModel(1L);

                // Get the legend if possible
                Legend tempLegend = null;
                String fileNameLegend = DefaultLegends.getDensityLegend();
                File legendFile = new File(fileNameLegend);
                // The density legend file is optional. Without it, tempLegend stays null and
                // render creates a default legend.
                if (legendFile.exists()) {
                    tempLegend = LegendStore.readLegend(fileNameLegend);
                }
                final double finalBandwidth = bandwidth;

                // Build the kernel density
                final Legend finalLegend = tempLegend;
                final Model finalModel = model;
                // Clearing first drops the previous raster, legend and cached colour operation, so
                // the next render rebuilds the colouring from the new legend.
                resetOverlay();
                KernelDensity tempKD = null;
                // A model with no objects builds no KernelDensity. The overlay then stays empty,
                // and the raster stays null, so saving remains disabled.
                if (model.getObjectCount() != 0) {
                    tempKD = new KernelDensity();

                    // Add the objects
                    DataSetUnit dataSetUnit = DataSetUnit.fromName("dummy", new Model[]{finalModel}, null);
                    tempKD.addPoints(dataSetUnit, finalModel.getId());
                    tempKD.finishedAddingPoints(finalBandwidth, 1.0);
                }
                kernelDensity = tempKD;
                legend = finalLegend;
                densityReady = true;

                // Close the dataset
                I_DataSet openedDataSet = dataSet;
                dataSet = null;
                openedDataSet.close();
                orbitClient.closeDataSet(openedDataSet.getDataSetName());

                // Render the viewport, changes of state
                needsRefresh = true;
                viewportComponent.render();

                // Clear target field and check the source
                targetField.setText("");
                // A failed check only logs an error and leaves the target field empty, but the
                // overlay already built is kept.
                boolean sourceOK = isSourceValid();
                if (!sourceOK) {
                    Message.printError("KernelDensitySidePanel", "The source file is not OK");
                } else {
                    // The default target is the source path with an ers extension and "kde_"
                    // before the base name. For example, /data/pts.shp gives /data/kde_pts.ers
                    // when split3 yields the directory, the base name and the extension.
                    String sourceFileAsERS = Files.replaceExtension(sourceField.getText(), "ers");

                    File ersFile = new File(sourceFileAsERS);

                    String[] split = Files.split3(ersFile.getPath());
                    String fileName = split[1];
                    String targetFileName = split[0] + "kde_" + fileName + split[2];
                    File targetFile = new File(targetFileName);
                    targetField.setText(targetFile.getPath());
                }


            } catch (Exception e) {
                Message.printError("KernelDensitySidePanel", e, "Error while showing overlay");
                if (dataSet != null) {
                    try {
                        dataSet.close();
                        orbitClient.closeDataSet(dataSet.getDataSetName());
                    } catch (Exception ex) {
                        Message.printError("KernelDensitySidePanel", ex, "Error while closing dataset");
                    }
                }
            }

            // End busy cursor
            CursorManager.clearBusyCursor();
        }

        // Clear action
        else if (action == clearAction) {
            // Busy cursor
            CursorManager.setBusyCursor();

            try {
                // Reset some stuff
                resetOverlay();
                targetField.setText("");
                updateEnabledStates(true);
                // The slider returns to the same default of 75 that the constructor uses, which
                // gives an opacity of 0.75.
                transparencySlider.getModel().setValue(75);
                updateOpacity();
                viewportComponent.render();
            } catch (Exception e) {
                Message.printError("KernelDensitySidePanel", e, "Error while clearing overlay");
            }

            // End busy cursor
            CursorManager.clearBusyCursor();
        }

        // Start
        else if (action == startAction) {
            // Busy cursor
            CursorManager.setBusyCursor();


            try {
                // Saving needs a raster, which only exists after a render that followed show.
                if (raster == null) Message.printError("KernelDensitySidePanel", "Can't saving KDE raster");
                else {
                    String targetName = targetField.getText();
                    Message.print("KernelDensitySidePanel", "Saving KDE raster with target location '" + targetName + "'");
                    final String finalTargetName = targetName;

                    // Save the raster
                    {
                        // Setting saving before the state update disables everything except cancel
                        // for the duration of the write.
                        saving = true;
                        updateEnabledStates(false);
                        Message.print("KernelDensitySidePanel", "Saving KDE raster (" + raster.getWidth() + "," + raster.getHeight() + ") to '" + finalTargetName + "'");
                        Properties properties = new Properties();
                        ImageWriteManager.setTransform(properties, raster.getGeoTransform());
                        // The write reports to the progress bar's monitor, which is the same
                        // monitor the cancel action asks to stop.
                        ImageWriteManager.write(finalTargetName, raster, properties, progressBar.getMonitor());
                        // The geotransform is written both into the image properties and as a
                        // separate georeference file next to the target.
                        GeoreferenceFile.write(finalTargetName, raster.getGeoTransform());

                        // Save the legend
                        String legendFileName = Files.replaceExtension(finalTargetName, "olg");
                        LegendStore.writeLegend(legendFileName, "KDE", legend, false);
                        saving = false;
                        updateEnabledStates(false);

                        // Finish the task
                        progressBar.getMonitor().finishTask();
                    }
                }
            } catch (Exception e) {
                Message.printError("KernelDensitySidePanel", e, "Error while saving KDE raster overlay");
                saving = false;
                updateEnabledStates(false);
            }

            // End busy cursor
            CursorManager.clearBusyCursor();
        }

        // Cancel action
        else if (action == cancelAction) {
            // Cancel is disabled at once so that only one cancel request reaches the monitor.
            cancelAction.setEnabled(false);
            progressBar.getMonitor().requestCancel();
        }
    }

    /**
     * Reset the current overlay.
     */
    private void resetOverlay() {
        // With densityReady false and kernelDensity null, render returns early. With
        // colorOperation null, the colouring is rebuilt on the next show.
        densityReady = false;
        kernelDensity = null;
        legend = null;
        colorOperation = null;
        minSample = 0;
        maxSample = 0;
        minSample = 0;
        raster = null;
    }

    /**
     * Return the main panel.
     *
     * @return Main panel
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Invoked when a key has been pressed. See the class description for {@link KeyEvent} for a definition of
     * a key pressed event.
     *
     * @param e Event
     */
    @Override
    public void keyPressed(KeyEvent e) {
    }

    /**
     * Invoked when a key has been released. See the class description for {@link KeyEvent} for a definition of
     * a key released event.
     *
     * @param e Event
     */
    @Override
    public void keyReleased(KeyEvent e) {
        // Check the source field
        if (sourceField == e.getSource()) {
            // Only key releases in the source field trigger a refresh, and each one also
            // revalidates the source.
            updateEnabledStates(true);
        }
    }

    /**
     * Invoked when a key has been typed. See the class description for {@link KeyEvent} for a definition of
     * a key typed event.
     *
     * @param e Event
     */
    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Render the overlay.<br>
     * The graphics must not be modified unless specifically allowed by the implementor. The view definition and the
     * layer graphics ars already configured and may not be changed. The worklist contains the objects that will be
     * rendered during this rendering cycle. The implementor may only render the objects that are part of this
     * collection.
     *
     * @param g              Graphics
     * @param viewDef        View definition (transform)
     * @param layerGraphicss Layer graphics
     */
    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition viewDef, TreeMap layerGraphicss) {
        try {
            // Check if the raster is ready
            if (!densityReady) {
                return;
            }

            // Check the kernel density
            if (kernelDensity == null) {
                return;
            }

            // Check if there is a system transform
            if (!viewDef.hasSystemArea()) {
                return;
            }

            // Get the dimension and the transform
            int viewWidth = viewDef.getViewWidth();
            int viewHeight = viewDef.getViewHeight();
            AffineTransform viewTransform = viewDef.getWorkSet().getRenderToSystemTransform();

            // Get the image
            raster = kernelDensity.calculateAsRaster(viewWidth, viewHeight, viewTransform, null);

            // Normalize the image
            KernelDensity.normalize(raster, 1.0);

            // Get the buffer
            DoubleRaster doubleRaster = (DoubleRaster) raster.getRaster();

            // Double raster
            double[] dRaster = doubleRaster.getDoubleBuffer();

            // Get the special samples
            SpecialSamples specialSamples = new SpecialSamples();

            // If no legend create one
            if (legend == null) {
                // Create the legend
                legend = KernelDensity.createLegend(1L, 3, new Color[]{Color.YELLOW, Color.GREEN, Color.RED}, true, raster);
            }

            // Create the color operation if needed
            if (colorOperation == null) {
                // The colour operation is built once from the first theme of the legend and cached
                // until resetOverlay clears it. minSample comes from the first range and maxSample
                // from the last, so the ranges must be in ascending order.
                colorOperation = ImageStyle.createThematicColoring(legend.get(0).getModifierSet().find("Image.ThematicColor", null));
                ThematicColorOperation.Theme[] ranges = colorOperation.getRanges();
                minSample = ranges[0].getSample0();
                maxSample = ranges[ranges.length - 1].getSample1();
            }

            // Alpha
            int alpha = (int) (255 * opacity);
            if (alpha < 0) alpha = 0;
            else if (alpha > 255) alpha = 255;
            alpha = alpha << 24;

            // Array that will serve to build the image
            int[] pixels = new int[viewWidth * viewHeight];

            // Pixel
            int location = 0;
            // location walks the buffer row by row, so it equals y * viewWidth + x and matches the
            // layout of dRaster and of the ARGB image.
            for (int y = 0; y < viewHeight; y++) {
                for (int x = 0; x < viewWidth; x++) {
                    // Output color
                    int outputColor;

                    // Sample
                    double sample = dRaster[location];

                    // If the sample value is zero, then we set transparent
                    if (sample == 0) {
                        pixels[location] = 0;
                    } else {
                        // Check the minimum or maximum values
                        if (sample < minSample) outputColor = 0x00FFFFFF;
                        else if (sample > maxSample) outputColor = 0x00000000;
                        else {
                            // Get the color
                            outputColor = colorOperation.getColor(sample, specialSamples) & 0x00FFFFFF;
                        }

                        // Set in the pixel array
                        pixels[location] = alpha | outputColor;
                    }

                    // Increment the location
                    location++;
                }
            }

            // Create the image
            Image image = BufferedImageFactory.createARGBInt(viewWidth, viewHeight, pixels, false);

            // Draw
            g.drawImage(image, 0, 0, null);

            // Refresh
            if (needsRefresh) {
                needsRefresh = false;
                updateEnabledStates(true);
            }
        } catch (Exception e) {
            Message.printError("KernelDensitySidePanel", e, "Error while rendering KDE raster overlay");
        }
    }

    /**
     * Update the opacity.
     */
    private void updateOpacity() {
        // The slider range 0..100 maps to an opacity of 0.0..1.0. For example, 75 gives 0.75,
        // which is shown as "0.75".
        opacity = (double) transparencySlider.getModel().getValue() / 100d;
        transparencyValueLabel.setText("" + Numbers.doubleToString(opacity, 2));
        viewportComponent.render();
    }

    /**
     * Invoked when the target of a change listener's source changes its state.
     *
     * @param e Change event
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        if (e.getSource() == transparencySlider) {
            updateOpacity();
        }
    }

    /**
     * Invoked when a text has been drop in a text field.
     *
     * @param field Text field
     * @return True, if the drop could be done
     */
    @Override
    public boolean dropText(JTextField field) {
        // Check the field
        if (sourceField == field) {
            // Enabled
            if (!sourceField.isEnabled()) return false;

            // The value must be valid
            String name = field.getText();
            // A name rejected by the licence check is refused before the states are updated.
            if (!DataLicenseTypeRestrictions.checkFileName(name)) return false;

            // Update the states
            updateEnabledStates(true);

            // OK
            return true;
        }

        // Not OK
        return false;
    }
}
