package com.torvibex.app.torvibex.tool.pointcloud;

import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.torvibex.tool.util.BrowseManagePanel;
import com.torvibex.orbit.core.coordinate.system.CRSSourceTarget;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.pointcloud.util.PointCloudWriteOptionsListener;
import com.torvibex.orbitx.pointcloud.util.PointCloudWriteOptionsPanel;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.formats.GeoDataFormats;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The 'Convert Point Cloud' tab: converts a point cloud file, or the part of an open point cloud
 * inside a box or a selection, to another point cloud format (OPC, LAS, LAZ, E57, POD), from the
 * source CRS into the target CRS.
 */
public class ConvertPointCloudSidePanel implements PointCloudWriteOptionsListener, ToolAction.Listener,
        DropTextField.TargetListener, ActionListener, KeyListener {

    private static final String LOG = "ConvertPointCloudSidePanel";

    /** The formats read, parallel to their descriptions. */
    private static final String[] extensions = {"las", "laz", "txt", "pts", "xyz", "csv", "e57", "opc", "pod", "ply"};
    private static final String[] formatDescriptions = {"Laser exchange format", "LASzip exchange format", "Ascii Text format",
            "Points format", "XYZ format", "Comma-Separated Values format", "ASTM E57 format", "Orbit Point Cloud",
            "Pointools POD format", "Polygon File Format"};

    static final String dialogTitle = Settings.getLanguage("torvibex_tools.convertpointcloud.dialog.title", "Convert Point Cloud");

    private final BrowseManagePanel browsePanel;
    private final UIFDesktop desktop;
    private final JPanel panel;
    private final ToolAction sourceFileBrowseAction;
    private final ToolAction targetBrowseAction;
    private final ToolAction startAction;
    private final ToolAction cancelAction;
    private final JTextField sourceFileField;
    private final JTextField targetField;
    private final JLabel clipLabel;
    private final JButton sourceCRSButton;
    private final JButton targetCRSButton;
    private final JTextField sourceCRSField;
    private final JTextField targetCRSField;
    private final JComboBox<ItemHolder> formatComboBox;
    private final JCheckBox addResultCheckBox;
    private final JCheckBox overwriteCheckBox;
    private final JLabel overwriteRedDotLabel;
    private final PointCloudWriteOptionsPanel writeOptionsPanel;
    private final ToolProgressBar progressBar;
    /* The box or selection file the source is clipped to (set with an open point cloud). */
    private SpatialBox clipBox;
    private String selectionFile;
    /* True while a conversion runs. */
    private volatile boolean processing;

    /**
     * Create the 'Convert Point Cloud' tab.
     *
     * @param browsePanel the panel holding the tab
     */
    public ConvertPointCloudSidePanel(BrowseManagePanel browsePanel) {
        this.browsePanel = browsePanel;
        this.desktop = browsePanel.getDesktop();

        // >>>>> ACTIONS <<<<<
        startAction = ManageProjectUtils.getStartAction(this);
        cancelAction = ManageProjectUtils.getCancelAction(this);
        // Each browse button has its own action: they are told apart by identity.
        sourceFileBrowseAction = ManageProjectUtils.getBrowseAction(this);
        targetBrowseAction = ManageProjectUtils.getBrowseAction(this);

        // >>>>> SOURCE & TARGET <<<<<
        sourceFileField = OrbitComponents.createTextFieldNotEditable();
        targetField = OrbitComponents.createTextField();
        targetField.addKeyListener(this);
        new DropTextField(sourceFileField, this);
        new DropTextField(targetField, this);
        clipLabel = OrbitComponents.createLabel("");
        progressBar = new ToolProgressBar();

        sourceCRSButton = OrbitLookAndFeel.getCRSSelectionButton();
        sourceCRSButton.addActionListener(this);
        sourceCRSField = OrbitLookAndFeel.getCRSSelectionTextField();
        targetCRSButton = OrbitLookAndFeel.getCRSSelectionButton();
        targetCRSButton.addActionListener(this);
        targetCRSField = OrbitLookAndFeel.getCRSSelectionTextField();

        // The target formats are those the point cloud writers write.
        formatComboBox = OrbitComponents.createComboBox();
        List<ItemHolder> formats = ManageProjectUtils.getFormatHolders(StandardWriters.getFileExtensions());
        formatComboBox.setModel(new DefaultComboBoxModel<ItemHolder>(formats.toArray(new ItemHolder[0])));
        formatComboBox.addActionListener(this);

        addResultCheckBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true);
        overwriteCheckBox = ManageProjectUtils.getCheckBoxOverwriteExisting(this);
        overwriteRedDotLabel = ManageProjectUtils.getRedDotLabelOverwriteExisting();
        writeOptionsPanel = new PointCloudWriteOptionsPanel(true, true);
        writeOptionsPanel.addWriteOptionsEditorListener(this);

        // >>>>> LAYOUT <<<<<
        JPanel sourceSidebar = OrbitLookAndFeel.createSideBarPanel();
        sourceSidebar.add(ManageProjectUtils.fileSelectionPanel(sourceFileField, sourceFileBrowseAction), VerticalLayout.place(0, true, false));
        sourceSidebar.add(clipLabel, VerticalLayout.place(0, true, false));
        sourceSidebar.add(OrbitLookAndFeel.getCRSSelectionPanel(sourceCRSField, sourceCRSButton), VerticalLayout.place(5, true));
        JPanel sourcePanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        sourcePanel.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
        sourcePanel.add(sourceSidebar, VerticalLayout.place(5, true));

        JPanel formatPanel = OrbitComponents.createPanel(new HorizontalLayout());
        formatPanel.add(ManageProjectUtils.getLabelFormat(), HorizontalLayout.place(0));
        formatPanel.add(formatComboBox, HorizontalLayout.place(0));
        JPanel overwritePanel = OrbitComponents.createPanel(new HorizontalLayout());
        overwritePanel.add(overwriteCheckBox, HorizontalLayout.place(0));
        overwritePanel.add(overwriteRedDotLabel, HorizontalLayout.place(0));
        JPanel targetSidebar = OrbitLookAndFeel.createSideBarPanel();
        targetSidebar.add(formatPanel, VerticalLayout.place(0, true, false));
        targetSidebar.add(ManageProjectUtils.fileSelectionPanel(targetField, targetBrowseAction), VerticalLayout.place(5, true, false));
        targetSidebar.add(OrbitLookAndFeel.getCRSSelectionPanel(targetCRSField, targetCRSButton), VerticalLayout.place(5, true));
        targetSidebar.add(overwritePanel, VerticalLayout.place(5, true));
        targetSidebar.add(addResultCheckBox, VerticalLayout.place(0, true));
        JPanel targetPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
        targetPanel.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
        targetPanel.add(targetSidebar, VerticalLayout.place(5, true));

        JPanel targetOptionsPanel = OrbitLookAndFeel.createSideBarPanel();
        targetOptionsPanel.add(writeOptionsPanel.getOptionsPanel(), VerticalLayout.place(0, true));
        JPanel targetOptionsOuter = OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
        targetOptionsOuter.add(ManageProjectUtils.getHeadingTargetOptions(), VerticalLayout.place(0));
        targetOptionsOuter.add(targetOptionsPanel, VerticalLayout.place(5, true));

        JPanel actionPanel = ManageProjectUtils.actionPanel(OrbitNaming.getConvertText(), startAction.createButton(),
                cancelAction.createButton(), progressBar.getComponent());

        panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5F));
        panel.add(sourcePanel, VerticalLayout.place(5, 0.5F, true, false));
        panel.add(targetPanel, VerticalLayout.place(5, 0.5F, true, false));
        panel.add(targetOptionsOuter, VerticalLayout.place(5, 0.5F, true, true));
        panel.add(actionPanel, VerticalLayout.place(5, 0.5F, true, false));

        updateEnabled(true);
    }

    /**
     * @return the component of the tab
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Convert (part of) an open point cloud: the points inside a box, or those of a selection file.
     *
     * @param dataSet the point cloud dataset
     * @param box the box the points are clipped to (null for none)
     * @param selectionFile the selection file of the points to keep (null for none)
     */
    public void setPointCloudDataSet(I_DataSet dataSet, SpatialBox box, String selectionFile) {
        if (processing) {
            Message.printWarning(LOG, "Already processing!");
            return;
        }
        String source = dataSet.getDataSetName();
        Message.print(LOG, "Set the source '" + source + "' (box " + (box != null) + ", selection '" + selectionFile + "')");
        setSource(source, box, selectionFile);
    }

    /**
     * Take a file dropped on another tab when this tab reads it.
     *
     * @param file the file
     * @return true when the file became the source of this tab
     */
    public boolean tryToSetThisTab(File file) {
        if (processing || !ManageProjectUtils.isFileWithExtension(extensions, file)) {
            return false;
        }
        if (!DataLicenseTypeRestrictions.checkFileName(file.getAbsolutePath())) {
            return false;
        }
        setSource(file.getAbsolutePath(), null, null);
        return true;
    }

    /* Set the source, its CRS and a target beside it. */
    private void setSource(String source, SpatialBox box, String selectionFile) {
        this.clipBox = box;
        this.selectionFile = selectionFile;
        sourceFileField.setText(source);
        clipLabel.setText(box != null ? Settings.getLanguage("torvibex_tools.convertpointcloud.box", "Points inside the box")
                : selectionFile != null ? Settings.getLanguage("torvibex_tools.convertpointcloud.selection", "Selected points") : "");
        String sourceCRS = BrowseManagePanel.getSourceCRS(source, desktop.getViewport());
        sourceCRSField.setText(sourceCRS);
        targetCRSField.setText(CRSSourceTarget.getTargetCRS(sourceCRS));
        targetField.setText(targetFileName(source, getSelectedFormat(), box != null || selectionFile != null));
        writeOptionsPanel.setBlockSizeOption(PointCloudUtils.getMetricCellSize(source));
        updateEnabled(true);
    }

    /**
     * The target file proposed for a source: beside it, with the extension of the format; a
     * clipped part or a format equal to the source's gets a suffix, so the source is kept.
     *
     * @param source the source file
     * @param format the target format
     * @param part true when only a part of the source is converted
     * @return the target file
     */
    static String targetFileName(String source, String format, boolean part) {
        String base = Files.trimExtension(source);
        if (part || Files.hasExtension(source, format)) {
            base = base + (part ? "_part" : "_converted");
        }
        return base + "." + format;
    }

    /* The extension of the selected target format. */
    private String getSelectedFormat() {
        ItemHolder item = (ItemHolder) formatComboBox.getSelectedItem();
        return item == null ? "opc" : ((String) item.getObject()).toLowerCase();
    }

    /* Enable the controls that fit the state of the tab. */
    private void updateEnabled(boolean resetProgress) {
        boolean idle = !processing;
        boolean hasSource = ManageProjectUtils.hasInput(sourceFileField);
        sourceFileBrowseAction.setEnabled(idle);
        formatComboBox.setEnabled(idle);
        targetField.setEnabled(idle && hasSource);
        targetBrowseAction.setEnabled(idle && hasSource);
        sourceCRSButton.setEnabled(idle && hasSource);
        sourceCRSField.setEnabled(idle && hasSource);
        targetCRSButton.setEnabled(idle && hasSource);
        targetCRSField.setEnabled(idle && hasSource);
        overwriteCheckBox.setEnabled(idle && hasSource);
        addResultCheckBox.setEnabled(idle && hasSource);
        if (idle && hasSource) {
            writeOptionsPanel.updateTargetFormatOptions(getSelectedFormat());
            writeOptionsPanel.enabledComponents(true);
        } else {
            writeOptionsPanel.disabledComponents();
        }

        /* The target must be a file of the selected format in an existing folder. */
        String target = targetField.getText().trim();
        boolean targetOK = false;
        if (hasSource && Files.hasExtension(target, getSelectedFormat())) {
            File parent = new File(target).getAbsoluteFile().getParentFile();
            targetOK = parent != null && parent.isDirectory() && Files.trimExtension(new File(target).getName()).length() > 0;
        }
        boolean overwriteOK = ManageProjectUtils.checkOverwriteExistingRedDot(overwriteCheckBox, overwriteRedDotLabel, targetOK, target);
        startAction.setEnabled(idle && hasSource && overwriteOK);
        cancelAction.setEnabled(processing);
        if (resetProgress) {
            progressBar.resetTask();
        }
    }

    /**
     * Convert a point cloud file, or a part of it, to another point cloud file.
     *
     * @param source the point cloud file
     * @param selectionFile the selection file of the points to keep (an OPC source only), null for all
     * @param box the box the points are clipped to, null for none
     * @param sourceCRS the CRS of the source (null or blank: the CRS recorded for it)
     * @param targetCRS the CRS of the target (null or blank: the source CRS)
     * @param target the file to write; its extension gives the format
     * @param writeOptions the write options (may be null)
     * @param writeClassification true to write the classes of the points
     * @param splitByClassification true to write one OPC for each class
     * @param client the client the split results are opened in (may be null)
     * @param monitor the progress monitor (may be null)
     * @return null on success, else the code of the failure or {@link OPCFile#CANCELLED_BY_USER}
     * @throws Exception when the source cannot be read or the target not written
     */
    public static Code convert(String source, String selectionFile, SpatialBox box, String sourceCRS, String targetCRS,
                               String target, Properties writeOptions, boolean writeClassification,
                               boolean splitByClassification, I_OrbitClient client, ProgressMonitor monitor) throws Exception {
        String fromCRS = sourceCRS != null && sourceCRS.trim().length() > 0 ? sourceCRS.trim() : DataSetCRS.getResourceCRS(source);
        String toCRS = targetCRS != null && targetCRS.trim().length() > 0 ? targetCRS.trim() : fromCRS;
        Message.print(LOG, "Convert '" + source + "' (" + fromCRS + ") to '" + target + "' (" + toCRS + ")");
        PointCloudProvider provider = PointCloudUtils.createProvider(source, "3D", box, selectionFile, null);
        if (provider == null) {
            return new Code(2, "The point cloud '" + source + "' cannot be read");
        }
        Properties options = writeOptions != null ? writeOptions : new Properties();
        Code code = PointCloudUtils.processFile(true, provider, CRSTransform.isNeeded(fromCRS, toCRS), fromCRS, toCRS, target,
                options, writeClassification, splitByClassification, client, monitor);
        if (splitByClassification) {
            provider.close();
        } else if (code == null) {
            PointCloudStyle.writeOrdAndOlg(source, target, toCRS, null, null,
                    GeoDataFormats.isOrbitStorageFormat(Files.getExtension(target)), writeClassification);
        }
        return code;
    }

    @Override
    public void actionPerformed(ToolAction action) {
        if (action == sourceFileBrowseAction) {
            String title = Settings.getLanguage("torvibex_tools.convertpointcloud.select.file.title", "Select File");
            String file = DataLicenseTypeRestrictions.selectReadFile(title, panel, sourceFileField.getText(), extensions,
                    formatDescriptions, true);
            if (file != null) {
                setSource(file, null, null);
            }
        } else if (action == targetBrowseAction) {
            Properties properties = new Properties();
            properties.put("overwrite", overwriteCheckBox.isSelected());
            String format = getSelectedFormat();
            String file = FileSelection.selectWriteFile(null, panel, targetField.getText(), new String[] {format},
                    new String[] {format.toUpperCase()}, properties);
            if (file != null) {
                overwriteCheckBox.setSelected((Boolean) properties.get("overwrite"));
                targetField.setText(file);
            }
            updateEnabled(true);
        } else if (action == startAction) {
            start();
        } else if (action == cancelAction) {
            cancelAction.setEnabled(false);
            progressBar.getMonitor().requestCancel();
        } else {
            updateEnabled(true);
        }
    }

    /* Run the conversion on its own thread. */
    private void start() {
        final String source = sourceFileField.getText();
        final String target = targetField.getText().trim();
        final String sourceCRS = sourceCRSField.getText();
        final String targetCRS = targetCRSField.getText();
        final String format = getSelectedFormat();
        final Properties writeOptions = writeOptionsPanel.getTargetWriteOptions(format);
        // 1 = write the classes, 2 = one file for each class.
        int classification = Numbers.getInteger(writeOptions.getProperty("classification"), 0);
        final boolean split = classification == 2;
        final boolean addResult = addResultCheckBox.isSelected();
        final I_OrbitClient client = addResult && split ? desktop.getOrbitClient() : null;
        final SpatialBox box = clipBox;
        final String selection = selectionFile;
        processing = true;
        updateEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Code code;
                try {
                    code = convert(source, selection, box, sourceCRS, targetCRS, target, writeOptions, classification == 1, split,
                            client, progressBar.getMonitor());
                } catch (Exception e) {
                    Message.printError(LOG, e, "Error while converting the point cloud");
                    code = new Code(3, e.getMessage() != null ? e.getMessage() : e.toString());
                }
                processing = false;
                updateEnabled(false);
                if (code == null) {
                    progressBar.getMonitor().finishTask();
                    if (addResult && !split) {
                        desktop.addResult(format, target, dialogTitle);
                    }
                } else if (code != OPCFile.CANCELLED_BY_USER) {
                    MessageDialog.printAndShowError(dialogTitle, code.getDescription());
                }
            }
        }, "ConvertPointCloud").start();
    }

    @Override
    public boolean dropText(JTextField dropTarget) {
        if (processing) {
            return false;
        }
        File dropped = new File(dropTarget.getText());
        if (dropTarget == sourceFileField) {
            if (!dropped.isFile()) {
                return false;
            }
            if (!tryToSetThisTab(dropped)) {
                // A file of another kind is offered to the other tabs.
                browsePanel.tryToSetOtherTab(panel, dropped);
                return false;
            }
            return true;
        }
        if (dropTarget == targetField && targetField.isEnabled()) {
            String path = dropped.isDirectory()
                    ? new File(dropped, new File(targetFileName(sourceFileField.getText(), getSelectedFormat(), false)).getName()).getPath()
                    : Files.replaceExtension(dropped.getPath(), getSelectedFormat());
            targetField.setText(path);
            updateEnabled(true);
            return true;
        }
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (processing) {
            return;
        }
        if (event.getSource() == sourceCRSButton) {
            String code = BrowseManagePanel.chooseCRS(desktop, sourceCRSField.getText());
            if (code != null) {
                sourceCRSField.setText(code);
            }
        } else if (event.getSource() == targetCRSButton) {
            String code = BrowseManagePanel.chooseCRS(desktop, targetCRSField.getText());
            if (code != null) {
                targetCRSField.setText(code);
            }
        } else if (event.getSource() == formatComboBox && ManageProjectUtils.hasInput(sourceFileField)) {
            // The target follows the format.
            targetField.setText(Files.replaceExtension(targetField.getText(), getSelectedFormat()));
        }
        updateEnabled(true);
    }

    @Override
    public void propertyChanged() {
        updateEnabled(true);
    }

    @Override
    public void keyReleased(KeyEvent event) {
        updateEnabled(true);
    }

    @Override
    public void keyPressed(KeyEvent event) {
    }

    @Override
    public void keyTyped(KeyEvent event) {
    }
}
