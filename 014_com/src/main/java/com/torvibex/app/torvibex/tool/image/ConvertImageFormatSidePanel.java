/*
 * Builds a side panel that converts raster images, from one file or from every matching file in a
 * directory, into a chosen writable format, and can pass a source and target CRS to the converter.
 * User input arrives through the ToolAction, Swing action, key and drop handlers. These update the
 * source and save fields and then mostly call updateTargetName, refreshWriterOptions and
 * updateEnabled, in that order, so the save path, the writer options and the enabled state agree.
 * Start runs doConversion on a worker thread, which reads the same fields, builds properties for
 * each file and calls ImageConvertor through convertFile. The conversionThread field marks the
 * busy state, and suppressEvents stops handlers from reacting to selections the code makes itself.
 */
package com.torvibex.app.torvibex.tool.image;

import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.torvibex.tool.util.BrowseManagePanel;
import com.torvibex.app.torvibex.tool.util.WildcardHandler;
import com.torvibex.app.util.imageconvertor.ImageConvertor;
import com.torvibex.orbit.core.coordinate.system.CRSSourceTarget;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.formats.GeoDataFormats;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.DropTextField;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.toolx.image.ext.imageio.IIOWriter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Registers itself as the listener for its own tool actions, dropped text, combo and button
 * actions, and key events on the save field, so every handler below dispatches by comparing the
 * event source with its fields.
 */
public class ConvertImageFormatSidePanel implements ToolAction.Listener,
        DropTextField.TargetListener, ActionListener, KeyListener {

    private BrowseManagePanel   browsePanel;
    private UIFDesktop          desktop;
    private JPanel              panel;
    private JPanel              optionsPanel;
    private JTextField          sourceFileField;
    private JTextField          sourceDirectoryField;
    private JTextField          saveField;
    /**
     * Shared with the worker thread: convertFile passes its monitor to the converter, Cancel sends
     * its request to the same monitor, and the worker finishes the task when doConversion ends.
     */
    ToolProgressBar             progressBar;
    private ToolAction          startAction;
    private ToolAction          cancelAction;
    private ToolAction          browseSourceFileAction;
    private ToolAction          sourceFileAction;
    private ToolAction          browseSourceDirectoryAction;
    private ToolAction          sourceDirectoryAction;
    private ToolAction          browseSaveAction;
    /**
     * Items hold the extension String as their object (see loadReadableFormats), so code reading
     * this combo casts to String. The selected format decides which files in a directory or
     * wildcard set are converted.
     */
    private JComboBox           sourceFormatCombo;
    /**
     * Items hold ImageFormat objects from getWritableItems, so code reading this combo casts to
     * ImageFormat; they are the same items stored in writeItems.
     */
    private JComboBox           targetFormatCombo;
    /**
     * Lowercase extension the options panel was last built for, or null when no writer exists for
     * the selected one; it gives the output extension in buildTargetFile, the fallback type
     * property, and the writer probe in updateEnabled.
     */
    private String              currentExtension;
    /**
     * Editor from the writer of currentExtension. When it gives properties, they become the
     * conversion properties, and updateEnabled toggles its components; it is null when no writer
     * was found.
     */
    private WriteOptionsEditor  writeOptionsEditor;
    /**
     * Same items as the target combo model, kept so refreshWriterOptions and
     * endsWithWriterExtension can scan them without reading the combo model.
     */
    private List<ItemHolder>    writeItems;
    private JRadioButton        directoryModeButton;
    private JRadioButton        fileModeButton;
    private JTextField          sourceCRSField;
    private JButton             sourceCRSButton;
    private JTextField          targetCRSField;
    private JButton             targetCRSButton;
    // Other boxes.
    private JCheckBox           includeSubfoldersBox;
    private JCheckBox           reorganiseSubfoldersBox;
    private JCheckBox           overwriteBox;
    private JCheckBox           addResultBox;
    // Labels
    private JLabel              sourceFormatLabel;
    private JLabel              targetFormatLabel;
    private JLabel              overwriteWarningLabel;

    /**
     * Busy flag for the whole panel. It is set on the event thread by the Start action and set
     * back to null on the event thread once the worker's doConversion has returned or thrown.
     */
    Thread                      conversionThread;

    // Static cache
    private static String[]     readExtensions;
    /**
     * Filled together with readExtensions by loadReadableFormats in the unsorted read order, so
     * index i of both arrays describes one format. Both go to the directory browse dialog and the
     * source property helpers, and each new panel overwrites them.
     */
    private static String[]     readFormatNames;

    /**
     * Set while code changes combo selections itself, so that actionPerformed and keyReleased
     * return at once; without it, selecting a target item inside refreshWriterOptions would fire
     * the combo handler and re-enter refreshWriterOptions.
     */
    private boolean             suppressEvents;


    /**
     * Creates the actions, fields and combos first, then assembles the layout, and only then
     * selects the default target format, because that selection can fire the target combo handler,
     * which touches nearly every field. The last three calls seed the save field, the options
     * panel and the enabled state.
     */
    public ConvertImageFormatSidePanel(BrowseManagePanel browsePanel)
    {
        this.browsePanel = browsePanel;
        this.desktop = browsePanel.getDesktop();
        startAction = ManageProjectUtils.getStartAction(this);
        cancelAction = ManageProjectUtils.getCancelAction(this);
        browseSourceDirectoryAction = ManageProjectUtils.getBrowseAction(this);
        browseSourceFileAction = ManageProjectUtils.getBrowseAction(this);
        browseSaveAction = ManageProjectUtils.getBrowseAction(this);
        sourceDirectoryAction = ManageProjectUtils.getSourceDirectoryAction(this);
        sourceFileAction = ManageProjectUtils.getSourceFileAction(this);
        // Components for the file selection
        sourceDirectoryField = OrbitComponents.createTextFieldNotEditable();
        sourceFileField = OrbitComponents.createTextFieldNotEditable();
        // Components for the destination selection.
        saveField = OrbitComponents.createTextField();
        saveField.addKeyListener(this);
        // Options panel
        optionsPanel = OrbitComponents.createPanel(new BorderLayout());
        // Components for the progress monitoring
        progressBar = new ToolProgressBar();
        // Components for the source file format.
        sourceFormatCombo = OrbitComponents.createComboBox();
        // Loading the read formats also fills the static readExtensions and readFormatNames
        // arrays, which the directory browse and drop handlers use later.
        List<ItemHolder> items0 = loadReadableFormats();
        ItemHolder[] allItemArray = new ItemHolder[items0.size()];
        allItemArray = items0.toArray(allItemArray);
        sourceFormatCombo.setModel(new DefaultComboBoxModel<>(allItemArray));
        sourceFormatCombo.addActionListener(this);
        // Components for the destination file format.
        targetFormatCombo = OrbitComponents.createComboBox();
        // The same list becomes writeItems and the target model, so both hold identical items in
        // sorted order.
        items0 = writeItems = getWritableItems(true, true);
        allItemArray = new ItemHolder[items0.size()];
        allItemArray = items0.toArray(allItemArray);
        targetFormatCombo.setModel(new DefaultComboBoxModel<>(allItemArray));
        targetFormatCombo.addActionListener(this);
        // Enable file drop for the field selection.
        new DropTextField(sourceDirectoryField, this);
        new DropTextField(sourceFileField, this);
        new DropTextField(saveField, this);

        directoryModeButton = sourceDirectoryAction.createRadioButton(false, true, false, true);
        fileModeButton = sourceFileAction.createRadioButton(true, true, false, true);

        // Group the source mode buttons.
        ButtonGroup sourcetype = new ButtonGroup();
        // The group makes file mode and directory mode exclusive; most handlers below branch on
        // which of the two is selected.
        sourcetype.add(directoryModeButton);
        sourcetype.add(fileModeButton);

        // Other boxes.
        includeSubfoldersBox = ManageProjectUtils.getCheckBoxIncludeSubfolders(this);
        // Read only when target files are built for a directory with subfolders; updateEnabled
        // enables it only in directory mode with include subfolders checked.
        reorganiseSubfoldersBox = ManageProjectUtils.getCheckBoxReorganiseSubfolders(null, true);
        overwriteBox = ManageProjectUtils.getCheckBoxOverwriteExisting(this);
        // Passed with the overwrite box to checkOverwriteExistingRedDot in updateEnabled, which
        // decides whether Start can be enabled.
        overwriteWarningLabel = ManageProjectUtils.getRedDotLabelOverwriteExisting();
        JPanel overwritePanel = OrbitComponents.createPanel(new HorizontalLayout());
        overwritePanel.add(overwriteBox,
                HorizontalLayout.place(0));
        overwritePanel.add(overwriteWarningLabel,
                HorizontalLayout.place(0));
        addResultBox = ManageProjectUtils.getCheckBoxAddResultToDataSetList(null, true);
        // Labels
        sourceFormatLabel = ManageProjectUtils.getLabelFormat();
        targetFormatLabel = ManageProjectUtils.getLabelFormat();
        sourceCRSButton = OrbitLookAndFeel.getCRSSelectionButton();
        // Both CRS buttons report to actionPerformed(ActionEvent), which opens the chooser and
        // writes the result into the matching field.
        sourceCRSButton.addActionListener(this);
        sourceCRSField = OrbitLookAndFeel.getCRSSelectionTextField();
        JPanel sourceCRSPanel = OrbitLookAndFeel.getCRSSelectionPanel(sourceCRSField, sourceCRSButton);

        targetCRSButton = OrbitLookAndFeel.getCRSSelectionButton();
        targetCRSButton.addActionListener(this);
        targetCRSField = OrbitLookAndFeel.getCRSSelectionTextField();
        JPanel targetCRSPanel = OrbitLookAndFeel.getCRSSelectionPanel(targetCRSField, targetCRSButton);

        // Panel containing the source file selection.
        JPanel sourceSideBar = OrbitLookAndFeel.createSideBarPanel();
        JPanel sourceFileSelection = ManageProjectUtils.fileSelectionPanel(sourceFileField, browseSourceFileAction);
        sourceSideBar.add(fileModeButton, VerticalLayout.place(0, true, false));
        sourceSideBar.add(sourceFileSelection, VerticalLayout.place(0, true, false));

        // Panel containing the source directory selection.
        JPanel sourceDirectorySelection = ManageProjectUtils.fileSelectionPanel(sourceDirectoryField, browseSourceDirectoryAction);
        sourceSideBar.add(directoryModeButton, VerticalLayout.place(5, true, false));
        sourceSideBar.add(sourceDirectorySelection, VerticalLayout.place(0, true, false));
        sourceSideBar.add(includeSubfoldersBox, VerticalLayout.place(0, true, false));
        sourceSideBar.add(sourceCRSPanel, VerticalLayout.place(5, true));

        // Global panel for the source part.
        JPanel sourcePanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        sourcePanel.add(ManageProjectUtils.getHeadingSource(), VerticalLayout.place(0, true));
        sourcePanel.add(sourceSideBar, VerticalLayout.place(5, true));

        // Format selection panel for source.
        JPanel sourceFormatSelectionPanel = OrbitComponents.createPanel(new HorizontalLayout());
        sourceFormatSelectionPanel.add(sourceFormatLabel, HorizontalLayout.place(0));
        sourceFormatSelectionPanel.add(sourceFormatCombo, HorizontalLayout.place(0));
        JPanel sourceOptionsPanel = ManageProjectUtils.sourceOptionsPanel(sourceFormatSelectionPanel);


        // Panel containing the destination.

        JPanel saveSideBar = OrbitLookAndFeel.createSideBarPanel();
        JPanel saveSelection = ManageProjectUtils.fileSelectionPanel(saveField, browseSaveAction);
        saveSideBar.add(saveSelection, VerticalLayout.place(0, true, false));
        saveSideBar.add(targetCRSPanel, VerticalLayout.place(5, true));
        saveSideBar.add(reorganiseSubfoldersBox, VerticalLayout.place(2, true, false));
        saveSideBar.add(overwritePanel, VerticalLayout.place(0, true, false));
        saveSideBar.add(addResultBox, VerticalLayout.place(0, true, false));
        // Create the global panel for the destination
        JPanel saveGlobalPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        saveGlobalPanel.add(ManageProjectUtils.getHeadingTarget(), VerticalLayout.place(0, true));
        saveGlobalPanel.add(saveSideBar, VerticalLayout.place(5, true));
        // Adding all target elements
        JPanel targetPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.0f));
        targetPanel.add(ManageProjectUtils.targetOptionsPanel(targetFormatLabel, targetFormatCombo, optionsPanel), VerticalLayout.place(0, true, false));

        // Buttons
        JPanel actionPanel = ManageProjectUtils.actionPanel(OrbitNaming.getConvertText(), startAction.createButton(), cancelAction.createButton(), progressBar.getComponent());
        // Main panel holding all parts.
        panel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5f));
        panel.add(sourcePanel, VerticalLayout.place(5, 0.5f, true, false));
        panel.add(sourceOptionsPanel, VerticalLayout.place(5, 0.5f, true, false));
        panel.add(saveGlobalPanel, VerticalLayout.place(5, 0.5f, true, false));
        panel.add(targetPanel, VerticalLayout.place(5, 0.5f, true, true));
        panel.add(actionPanel, VerticalLayout.place(5, 0.5f, true, false));

        // Null selects the default extension; see selectTargetFormat.
        selectTargetFormat((String) null);


        updateEnabled(true, true, null);
        updateTargetName();
        refreshWriterOptions();
    }


    /**
     * Get a list of writable image formats for the gui.
     * @return The list of value for the javax.swing.JComboBox
     */
    private static List<ItemHolder> getWritableItems(
            boolean filterByLicense,
            boolean replaceIIOWriter)
    {
        // Collects every registered writer and moves the one whose class name equals IIOWriter's
        // to the end. Because the first writer to offer an extension wins below, any other writer
        // of the same extension takes precedence over it. The match uses the exact class name, so
        // a subclass keeps its place.
        List<I_ImageWriter> writers = new ArrayList<>();
        I_ImageWriter lastWriterIIO = null;

        for (I_ImageWriter writer : ImageWriteManager.getAllWriters())
        {
            if (writer.getClass().getName().equals(IIOWriter.class.getName()))
            {
                // The IIO writer is added last.
                lastWriterIIO = writer;
            }
            else {
                writers.add(writer);
            }
        }

        if (lastWriterIIO != null)
            writers.add(lastWriterIIO);

        // Under a license with export restrictions, only the extensions that
        // GeoDataFormats.isOrbitStorageFormat accepts are offered.
        boolean hasRestrictions = Resources.hasExportRestrictions(
                Resources.getLicenseType());

        List<ItemHolder> items = new ArrayList<>();
        // Keys are the lowercase extensions already offered, so a later format with the same
        // extension is skipped.
        Map<String, Object> existingExtensions = new HashMap<>();

        for (I_ImageWriter writer: writers)
        {
            ImageFormat[] imageFormats = writer.getFormats();

            for (ImageFormat imageFormat : imageFormats)
            {
                imageFormat.isMultiResolution();
                imageFormat.isMultiResolution();
                // Lowercasing makes the duplicate check and the tiff exclusion ignore case; for
                // example 'TIF' and 'tif' collapse into one item titled 'TIF'.
                String extension =
                        imageFormat.getFileExtension().toLowerCase();

                if (existingExtensions.containsKey(extension))
                    continue;

                if (hasRestrictions
                        && !GeoDataFormats.isOrbitStorageFormat(extension))
                    continue;

                // The "tiff" extension is skipped.
                if (extension.equals("tiff"))
                    continue;

                // The title is the uppercase extension and the object is the ImageFormat itself;
                // selectTargetFormat, getTargetExtension and refreshWriterOptions rely on that
                // when they cast.
                items.add(new ItemHolder(imageFormat,
                        extension.toUpperCase()));
                existingExtensions.put(extension, Boolean.TRUE);
            }
        }

        // Sort and return the result.

        java.util.Collections.sort(items, new Comparator<ItemHolder>()
        {
            @Override
            public int compare(ItemHolder holder1, ItemHolder holder2)
            {
                // Orders items by title, so the combo lists formats alphabetically by uppercase
                // extension, for example JPG before PNG before TIF, whatever the writer order.
                return holder1.getTitle().compareTo(holder2.getTitle());
            }
        });
        return items;
    }

    /**
     * Get a List of formats that the user may read.
     */
    private static List<ItemHolder> loadReadableFormats()
    {
        // Get the image formats.
        List<ItemHolder> formats = new ArrayList<>();
        List<String> exts = new ArrayList<>();
        List<String> names = new ArrayList<>();

        // Load the image format details.

        for (Object item :
            FileSelection.getImageReadFormats(
                true,
                true,
                null,
                ImageBlackList.getImageBlackList(null)))
        {
            ImageFormat format = (ImageFormat) item;
            String ext = format.getFileExtension();
            String title = ext.toUpperCase();
            // Unlike the target combo, the object stored here is the extension String with its
            // case unchanged, so updateEnabled casts source combo items to String and compares
            // them ignoring case.
            formats.add(new ItemHolder(ext, title));
            exts.add(ext);
            names.add(format.getName());
        }

        // Prepare the result arrays.

        readExtensions = exts.toArray(new String[0]);
        // The arrays are built before sorting, so they keep the read-format order while the
        // returned list is sorted by title.
        readFormatNames = names.toArray(new String[0]);

        // Sort and return the result.

        java.util.Collections.sort(formats, new Comparator<ItemHolder>()
        {
            @Override
            public int compare(ItemHolder holder1, ItemHolder holder2)
            {
                return holder1.getTitle().compareTo(holder2.getTitle());
            }
        });
        return formats;
    }

    /**
     * Update the target name, where we must save the file (or the
     * destination path name).
     */
    private void updateTargetName()
    {
        // In file mode the save path becomes the source path with the target extension. With no
        // source yet it becomes '.' plus the extension, for example '.omi', which updateEnabled
        // rejects because that file has no parent directory. In directory mode the save field
        // mirrors the source directory, or is cleared when the source is blank.
        if(fileModeButton.isSelected()){
            String targetExtension = getTargetExtension();
            String fileName = sourceFileField.getText();
            if (fileName.trim().length() != 0) {
                String extensionReplaced = Files.replaceExtension(fileName, targetExtension);
                saveField.setText(extensionReplaced);
            } else  {
                // Only the '.' and the current target extension.
                saveField.setText("." + targetExtension);
            }
        }
        else if(directoryModeButton.isSelected()){
            String dirName = sourceDirectoryField.getText();
            if (dirName.trim().length() == 0) {
                saveField.setText("");
            } else {
                saveField.setText(dirName);
            }
        }
    }

    /**
     * Select the indicated format in the image combo box.
     * @param extension Extension of the new selection.
     */
    private void selectTargetFormat(String extension)
    {
        // Null falls back to 'omi'. The match ignores case; when no item matches, the current
        // selection is kept, and a match may fire the target combo handler.
        if (extension == null)
            extension = "omi";

        for (int i = 0; i < targetFormatCombo.getItemCount(); i++)
        {
            @SuppressWarnings("unchecked")
            ItemHolder holder = (ItemHolder)targetFormatCombo.getItemAt(i);
            ImageFormat format = (ImageFormat)holder.getObject();
            String ext = format.getFileExtension();
            if (ext.equalsIgnoreCase(extension))
            {
                targetFormatCombo.setSelectedIndex(i);
                break;
            }
        }


    }

    @Override
    public void actionPerformed(ToolAction action)
    {

        // Dispatches by identity on the action. Switching the source mode rebuilds the save path
        // from the new mode's source and re-reads the source CRS from the first source file.
        if (action == sourceDirectoryAction) {
            updateTargetName();
            refreshWriterOptions();
            updateEnabled(true, true, null);
            return;
        }
        if (action == sourceFileAction) {
            updateTargetName();
            refreshWriterOptions();
            updateEnabled(true, true, null);
            return;
        }

        if (action == browseSourceDirectoryAction) {
            // Recupere le nom du repertoire source depuis le champ source field.
            String oldFileName = sourceDirectoryField.getText();
            // The dialog fills these properties; after checkSourceFileProperties they reach
            // updateEnabled, which reads 'file_extension' to select the matching source format.
            Properties properties = new Properties();
            String fileName = DataLicenseTypeRestrictions.selectReadDirectoryExt(null,
                    panel,
                    oldFileName,
                    readExtensions,
                    readFormatNames,
                    properties);
            if (fileName != null) {
                // If the user has changed source directory, initialize sourceCRS field and targetCRS field.
                String defaultCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
                // A new source resets both CRS fields to the viewport default before updateEnabled
                // tries to replace the source one with the first file's CRS.
                sourceCRSField.setText(defaultCRS);
                targetCRSField.setText(defaultCRS);
                sourceDirectoryField.setText(fileName);
                properties = ManageProjectUtils.checkSourceFileProperties(properties, directoryModeButton.isSelected(), sourceDirectoryField, readExtensions, includeSubfoldersBox.isSelected());
                updateTargetName();
            }
            updateEnabled(true, true, properties);
            return;
        }
        if (action == browseSourceFileAction) {
            String oldImageName = sourceFileField.getText();
            String[] blackList = ImageBlackList.getImageBlackList(null);
            String sourceFileName = DataLicenseTypeRestrictions.selectReadImage(
                    Settings.getLanguage("torvibex_tools.convertimage.select.file.title", "Select File"),
                    panel,
                    oldImageName,
                    true,
                    true,
                    null,
                    blackList);
            if (sourceFileName != null) {
                // If the user has changed source file, initialise sourceCRS field and targetCRS field.
                String defaultCRS = BrowseManagePanel.getDefaultCRS(desktop.getViewport());
                sourceCRSField.setText(defaultCRS);
                targetCRSField.setText(defaultCRS);
                sourceFileField.setText(sourceFileName);
                updateTargetName();
                refreshWriterOptions();
            }
            updateEnabled(true, true, null);
            return;
        }
        if (action == browseSaveAction) {
            if (fileModeButton.isSelected()){
                String fileName = saveField.getText();
                // An empty save path is seeded with '.omi', so the dialog receives a name that
                // carries the default extension.
                if(fileName.equals("")) {
                    fileName=".omi";
                }
                Properties properties = new Properties();
                // The overwrite choice goes to the dialog under 'overwrite' and is read back
                // afterwards, so the dialog can change the checkbox.
                properties.put("overwrite", overwriteBox.isSelected());
                String saveFileName = FileSelection.selectWriteImage(Settings.getLanguage("torvibex_tools.convertimage.save.file.title", "Save File"),
                        panel,
                        fileName,
                        properties);
                if (saveFileName != null) {
                    Boolean overwrite = (Boolean)properties.get("overwrite");
                    overwriteBox.setSelected(overwrite);
                    // The chosen file's extension picks the target format, which may fire the
                    // combo handler and rewrite the save field; saveField is set afterwards, so
                    // the chosen name wins.
                    String extension = Files.getExtension(saveFileName);
                    selectTargetFormat(extension);
                    saveField.setText(saveFileName);
                    refreshWriterOptions();
                }
                // updateSourceCRS is false here, so choosing a destination leaves the CRS fields
                // as they are.
                updateEnabled(true, false, null);
                return;
            }
            if (directoryModeButton.isSelected()){
                String saveDirectoryName;
                saveDirectoryName = FileSelection.selectWriteDirectory(Settings.getLanguage("torvibex_tools.convertimage.save.directory.title", "Save Directory"),
                        panel,
                        null);
                if(saveDirectoryName != null)
                {
                    saveField.setText(saveDirectoryName);
                    refreshWriterOptions();
                }
                updateEnabled(true, false, null);
                return;
            }
        }
        if (action == startAction) {
            // Only one conversion at a time: a second Start while the thread field is set does
            // nothing.
            if (conversionThread == null) {
                conversionThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String title = Settings.getLanguage("torvibex_tools.convertimage.dialog.title", "Image conversion");
                        // Any Throwable is caught so the worker still reaches finishTask and the
                        // reset below; when the message is empty, the exception class name is used
                        // instead.
                        try {
                            doConversion();
                        } catch (Throwable e) {
                            String msg = e.getMessage();
                            if (msg == null || msg.length() == 0) {
                                msg = e.getClass().getName();
                            }
                            Message.printError("ConvertImageFormatSidePanel", msg);
                            MessageDialog.showErrorDialog(panel, "Image conversion error : " + msg, title);
                        }
                        progressBar.getMonitor().finishTask();
                        // The busy flag is cleared and the controls re-enabled on the event
                        // thread, the same thread where the flag is set and read.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                conversionThread = null;
                                updateEnabled(true, false, null);
                            }
                        });

                    }
                });
                conversionThread.start();
                // Runs after the field is set, so updateEnabled takes its busy branch and only
                // Cancel stays enabled.
                updateEnabled(true, false, null);
            }
            return;
        }
        if (action == cancelAction) {
            // Cancel disables itself and only asks the shared monitor to stop; the busy state ends
            // when doConversion returns.
            cancelAction.setEnabled(false);
            progressBar.getMonitor().requestCancel();
            return;
        }
    }

    private static boolean isReadableImage(File file)
    {
        // Builds the image read filters with the black list applied and lets
        // acceptFileWithExtension test the file against them; tryToSetThisTab and dropText use the
        // result to refuse files this panel cannot read.
        FileFilter[] filters = FileSelection.getImageReadFilters(
                true,
                true,
                null,
                ImageBlackList.getImageBlackList(null));
        return ManageProjectUtils.acceptFileWithExtension(filters, file);
    }

    /**
     * Collect all file with handled extensions from the source directory.
     * @param directory The source directory, or one of its sub directories.
     * @param sourceFiles The list that will store all values.
     */
    private void collectSourceFiles(File directory, ArrayList<File> sourceFiles)
    {
        // listFiles gives null when the path is not a readable directory, which ends this branch
        // quietly. A file that matches the source combo's format is collected, and anything else
        // that is a directory is searched in turn, so the walk is depth-first in listing order.
        File[] files = directory.listFiles();
        if (files == null)
            return;
        for (File file : files)
        {
            if (ManageProjectUtils.checkExtension(sourceFormatCombo, file)) {
                sourceFiles.add(file);
            } else if (file.isDirectory())
            {
                collectSourceFiles(file, sourceFiles);
            }
        }
    }

    /**
     * @param sourceDirectory The source directory (or null).
     * @param targetDirectory The target directory.
     * @param sourceFile A file stored in the source directory or
     * one of its sub directories.
     * @return The matching target file.
     */
    private File buildTargetFile(
            File sourceDirectory,
            File targetDirectory,
            File sourceFile)
    {
        // With a source directory and reorganise checked, the source path minus the source
        // directory path is appended to the target directory, which keeps the subfolder layout.
        // For example source '/in', file '/in/a/b.tif' and target '/out' give '/out//a/b.tif'
        // before Files.replaceExtension applies currentExtension. Otherwise only the file name is
        // kept, so every file lands directly in the target directory.
        if ((sourceDirectory != null)
                && reorganiseSubfoldersBox.isSelected())
        {
            String fromDirPath = sourceDirectory.getPath();
            String fullPath = sourceFile.getPath();
            String relativePath = fullPath.replace(fromDirPath, "");
            String targetPath = targetDirectory.getPath() + "/" +
                    relativePath;
            targetPath = Files.replaceExtension(
                    targetPath,
                    currentExtension);
            return new File(targetPath);
        }
        String targetPath = targetDirectory.getPath() + "/" +
                sourceFile.getName();
        targetPath = Files.replaceExtension(
                targetPath,
                currentExtension);
        return new File(targetPath);
    }

    /**
     * Configures the conversion properties.
     * @return Conversion properties.
     */
    private Properties buildConversionProperties()
    {
        Properties properties;
        // The editor's properties are used when it gives any; otherwise a fresh set holds only
        // 'type' with currentExtension. In both cases the CRS keys are added only when both fields
        // are non-blank, so a lone CRS value is never passed on.
        if ((writeOptionsEditor != null)
                && (writeOptionsEditor.getProperties() != null)) {
            properties = writeOptionsEditor.getProperties();
        }
        else {
            properties = new Properties();
            properties.put("type", currentExtension);
        }
        // Update properties with source CRS and target CRS one (if they exist).
        String source_crs = sourceCRSField.getText();
        Message.print("ConvertImageFormatSidePanel", "Source CRS = " + source_crs);
        String target_crs = targetCRSField.getText();
        Message.print("ConvertImageFormatSidePanel", "Target CRS = " + target_crs);
        if ( ((source_crs != null) && (target_crs != null))
                && ((source_crs.trim().length() != 0) && (target_crs.trim().length() != 0)) )
        {
            Message.print("ConvertImageFormatSidePanel", "We have CRS-transformation.");
            properties.put("SourceCRS", source_crs);
            properties.put("TargetCRS", target_crs);
        }
        return properties;
    }

    /**
     * Launch the conversion of a file or a list of files from/into a directory.
     * @throws Exception
     */
    protected void doConversion() throws Exception
    {
        // Runs on the worker thread and reads the mode, fields and boxes as they stand at that
        // moment.
        if (fileModeButton.isSelected())
        {
            Message.print("ConvertImageFormatSidePanel", "- SOURCE FILE -");
            String sourceFileName = sourceFileField.getText();
            sourceFileName = sourceFileName.trim();
            String destinationFileName = saveField.getText();
            destinationFileName = destinationFileName.trim();
            // Wildcard enabled for Source File Name.
            WildcardHandler wildcard = WildcardHandler.create(sourceFileName, destinationFileName);
            if (wildcard == null)
            {
                File destinationFile = new File(destinationFileName);
                // overwriteExisting decides for each target whether to write; when it gives false,
                // the file is skipped without any report here.
                boolean overwriteExisting = ManageProjectUtils.overwriteExisting(overwriteBox, destinationFile);
                Message.print("ConvertImageFormatSidePanel", "Overwrite existing? " + overwriteExisting);
                if (overwriteExisting)
                {
                    Properties p = buildConversionProperties();
                    convertFile(sourceFileName, destinationFileName, p);
                }
                return;
            }
            File[] sourceTreated = wildcard.getSourceFiles();
            Message.print("ConvertImageFormatSidePanel", "Converting " + sourceTreated.length + " source files.");
            for (File sourceFile : sourceTreated)
            {
                if (ManageProjectUtils.checkExtension(sourceFormatCombo, sourceFile)) {
                    File destinationFile = wildcard.getTargetFile(sourceFile);
                    boolean overwriteExisting = ManageProjectUtils.overwriteExisting(overwriteBox, destinationFile);
                    Message.print("ConvertImageFormatSidePanel", "Overwrite existing file ? " + overwriteExisting);
                    if (overwriteExisting){
                        Properties p = buildConversionProperties();
                        WriteStatus status = convertFile(sourceFile.getPath(), destinationFile.getPath(), p);
                        // Error code 1 from any file stops the remaining files; convertFile has
                        // already reported the other codes, and the loop goes on after them.
                        if ((status != null)
                                && (status.getErrorCode() == 1))
                        {
                            break;
                        }
                    }
                }
            }
            return;
        }
        if (directoryModeButton.isSelected())
        {
            Message.print("ConvertImageFormatSidePanel", "- SOURCE DIRECTORY -");
            String sourceDirectoryName = sourceDirectoryField.getText();
            String destinationDirectoryName = saveField.getText();
            File sourceDirectory = new File(sourceDirectoryName);
            File destinationDirectory = new File(destinationDirectoryName);
            // Nothing happens, and no message is shown, when either directory is missing.
            if(sourceDirectory.exists() && destinationDirectory.exists())
            {
                boolean includeSubfolders = includeSubfoldersBox.isSelected();
                Message.print("ConvertImageFormatSidePanel", "Include subfolders? " + includeSubfolders);
                if (!includeSubfolders)
                {
                    // Without subfolders only direct children are considered, and each one still
                    // needs the source combo's extension.
                    File[] sourceTreated = sourceDirectory.listFiles();
                    Message.print("ConvertImageFormatSidePanel", "Converting " + sourceTreated.length + " source files.");
                    for (File sourceFile : sourceTreated) {
                        if (ManageProjectUtils.checkExtension(sourceFormatCombo, sourceFile)) {
                            File destinationFile = buildTargetFile(null, destinationDirectory, sourceFile);
                            boolean overwrite = ManageProjectUtils.overwriteExisting(overwriteBox, destinationFile);
                            Message.print("ConvertImageFormatSidePanel", "Overwrite existing? " + overwrite);
                            if (overwrite) {
                                Properties p = buildConversionProperties();
                                WriteStatus status = convertFile(sourceFile.getPath(), destinationFile.getPath(), p);
                                if ((status != null)
                                        && (status.getErrorCode() == 1)) {
                                    break;
                                }
                            }
                        }
                    }
                    return;
                }
                // The user has checked the 'include subfolders' checkbox
                // => retrieve all file in the source directory and subfolders.
                ArrayList<File> sourceTreated = new ArrayList<File>();
                // collectSourceFiles has already filtered by extension, so this loop converts each
                // collected file; buildTargetFile gets the source directory so that reorganise can
                // keep the relative subfolders.
                collectSourceFiles(sourceDirectory, sourceTreated);
                Message.print("ConvertImageFormatSidePanel", "Converting " + sourceTreated.size() + " source files.");
                for (int i = 0; i < sourceTreated.size(); i++)
                {
                    File sourceFile = sourceTreated.get(i);
                    File destinationFile = buildTargetFile(
                            sourceDirectory,
                            destinationDirectory,
                            sourceFile);
                    File destinationFileSubDirectory = destinationFile.getParentFile();
                    // Create sub directories if required.
                    if(!destinationFileSubDirectory.exists()){
                        destinationFile.getParentFile().mkdirs();
                    }
                    boolean overwriteExisting = ManageProjectUtils.overwriteExisting(overwriteBox, destinationFile);
                    Message.print("ConvertImageFormatSidePanel", "Overwrite existing? " + overwriteExisting);
                    if (overwriteExisting) {
                        Properties p = buildConversionProperties();
                        WriteStatus status = convertFile(sourceFile.getPath(), destinationFile.getPath(), p);
                        if ((status != null)
                                && (status.getErrorCode() == 1)) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Convert one file into another file
     * @param sourceFileName Source file name.
     * @param destinationFileName Target file name.
     * @param properties Properties of the conversion.
     * @return The convertion status.
     * @throws Exception
     */
    private WriteStatus convertFile(String sourceFileName,
            String destinationFileName,
            Properties properties) throws Exception
    {
        Message.print("ConvertImageFormatSidePanel", "Converting file " + sourceFileName + " to " +
                destinationFileName);

        // The shared progress monitor is passed so the progress bar follows the conversion and
        // Cancel can reach it.
        WriteStatus status = ImageConvertor.convertImage(
                sourceFileName,
                destinationFileName,
                properties,
                progressBar.getMonitor());
        Message.print("ConvertImageFormatSidePanel", "Write status : " + status);


        // A null status counts as success and is the only case that offers the result to the data
        // set list. Codes 2 to 6 each log the problem and show an error dialog, while any other
        // code, including 1, is only returned.
        if (status != null)
        {
            switch (status.getErrorCode())
            {
                case 2 :
                {
                    Message.printError("ConvertImageFormatSidePanel", "Invalid image type : " + status.getErrorMessage());
                    String title = Settings.getLanguage("gim.error", "Error");
                    MessageDialog.showErrorDialog(null,
                            "Invalid image type : " + status.getErrorMessage(),
                            title);
                }
                break;
                case 3 :
                {
                    Message.printError("ConvertImageFormatSidePanel", "Invalid pixelsize : " + status.getErrorMessage());
                    String title = Settings.getLanguage("gim.error", "Error");
                    MessageDialog.showErrorDialog(null,
                            "Invalid pixelsize : " + status.getErrorMessage(),
                            title);
                }
                break;
                case 4 :
                {
                    Message.printError("ConvertImageFormatSidePanel", "The given image is too large (+500MB uncompressed) for this (free) version of the ECW compressor");
                    String title = Settings.getLanguage("gim.error", "Error");
                    MessageDialog.showErrorDialog(null,
                            Settings.getLanguage("gim.ecw.file.too.large", "The given image is too large (+500MB uncompressed) " +
                                    "for this (free) version of the ECW compressor"),
                            title);
                }
                break;
                case 5 :
                {
                    Message.printError("ConvertImageFormatSidePanel", "The given image is too small : " + status.getErrorMessage());
                    String title = Settings.getLanguage("gim.error", "Error");
                    MessageDialog.showErrorDialog(null,
                            "The given image is too small : " + status.getErrorMessage(),
                            title);
                }
                break;
                case 6 :
                {
                    Message.printError("ConvertImageFormatSidePanel", "Undefined error : " + status.getErrorMessage());
                    String title = Settings.getLanguage("gim.error", "Error");
                    MessageDialog.showErrorDialog(
                            null,
                            "Undefined error : " + status.getErrorMessage(),
                            title);
                }
                break;
                default :
                    break;
            }
        }
        else
        {
            // addResultBox is passed along with the new file, so the helper can act on the box's
            // state.
            ManageProjectUtils.addTargetResultToDataSetList(desktop, addResultBox, new File[]{new File(destinationFileName)}, false);
        }
        // Returned so the batch loops in doConversion can stop on error code 1.
        return status;
    }

    /**
     * Refresh the options display according to the currently selected
     * image format in the target image combo box.
     */
    private void refreshWriterOptions()
    {
        try
        {
            // The outer try makes sure suppressEvents is cleared and the options panel is laid out
            // again, even on the early return below.
            suppressEvents = true;

            String extension = getTargetExtension();
            // Rebuilding is skipped when the selected extension equals currentExtension, so
            // repeated calls from key events keep the same editor and the values entered in it.
            if ((currentExtension != null)
                    && currentExtension.equals(extension))
                return;

            optionsPanel.removeAll();
            // The writer is looked up from a dummy file name, for example 'dummy.png' for 'png';
            // null means no writer handles that extension.
            I_ImageWriter writer = ImageWriteManager.createWriter("dummy." + extension);
            if (writer != null)
            {
                try
                {
                    suppressEvents = true;

                    // Selects the first target item whose format accepts the current save path, so
                    // a typed name such as 'out.jpg' can switch the combo; suppressEvents keeps
                    // that selection from re-entering this method.
                    search: {
                        for (ItemHolder holder : writeItems)
                        {
                            @SuppressWarnings("unchecked")
                            ImageFormat format = (ImageFormat)holder.getObject();
                            if (format.acceptsFile(saveField.getText()))
                            {
                                targetFormatCombo.setSelectedItem(holder);
                                break search;
                            }
                        }
                    }
                }
                finally
                {
                    suppressEvents = false;
                }

                currentExtension = extension;
                writeOptionsEditor =
                        writer.getWriteOptionsEditor(extension);
                // A writer without an options component gets a placeholder label instead, so the
                // panel is not left empty when a writer exists.
                if ((writeOptionsEditor != null)
                        && (writeOptionsEditor.getComponent() != null))
                {
                    JComponent optionsComponent = writeOptionsEditor.getComponent();
                    OrbitLookAndFeel.setBackgroundColor(optionsComponent);
                    optionsPanel.add(optionsComponent, BorderLayout.CENTER);
                }
                else {
                    optionsPanel.add(
                            ManageProjectUtils.centerPanel(
                                OrbitComponents.createH5Label(
                                    "No options available.")));
                }
            }
            else
            {
                // With no writer, both currentExtension and the editor are cleared, so the next
                // call always rebuilds and updateEnabled finds no writer; an empty extension
                // leaves the panel blank.
                currentExtension = null;
                writeOptionsEditor = null;
                if (extension.length() != 0)
                {
                    optionsPanel.add(ManageProjectUtils.centerPanel(OrbitComponents.createH4Label(
                            "No writer available for '" + extension +
                            "' files.")));
                }
            }
        }
        finally
        {
            suppressEvents = false;
            // Revalidate and repaint are needed because children were removed and added after the
            // panel may already be shown.
            optionsPanel.revalidate();
            optionsPanel.repaint();
            optionsPanel.doLayout();
        }
    }

    /**
     * Updates the fields, according to any change in fields.
     * @param resetProgress If true, the progress should be reset.
     */
    protected void updateEnabled(boolean resetProgress,
            boolean updateSourceCRS,
            Properties properties) {
        // While a conversion runs, every input is disabled and only Cancel is enabled. The method
        // returns before the checks below, so the progress bar is not reset either.
        if (conversionThread != null) {

            fileModeButton.setEnabled(false);

            directoryModeButton.setEnabled(false);
            sourceDirectoryField.setEnabled(false);
            browseSourceDirectoryAction.setEnabled(false);

            sourceFileField.setEnabled(false);

            browseSourceFileAction.setEnabled(false);
            saveField.setEnabled(false);
            browseSaveAction.setEnabled(false);
            includeSubfoldersBox.setEnabled(false);
            reorganiseSubfoldersBox.setEnabled(false);
            overwriteBox.setEnabled(false);
            addResultBox.setEnabled(false);
            sourceFormatCombo.setEnabled(false);
            sourceFormatLabel.setEnabled(false);
            targetFormatCombo.setEnabled(false);
            targetFormatLabel.setEnabled(false);
            if(writeOptionsEditor != null){
                writeOptionsEditor.enabledComponents(false);
            }
            sourceCRSButton.setEnabled(false);
            sourceCRSField.setEnabled(false);
            targetCRSButton.setEnabled(false);
            targetCRSField.setEnabled(false);
            startAction.setEnabled(false);
            cancelAction.setEnabled(true);

            return;
        }

        // Outside a conversion the mode radio buttons are always enabled, and each source field
        // and browse action follows its own mode.
        boolean sourceFileSelectionEnabled   = this.fileModeButton.isSelected();
        boolean sourceDirSelectionEnabled   = this.directoryModeButton.isSelected();
        boolean sourceFileIsValid   = ManageProjectUtils.hasInput(sourceFileField);
        boolean sourceDirIsValid   = ManageProjectUtils.hasInput(sourceDirectoryField);

        fileModeButton.setEnabled(true);

        directoryModeButton.setEnabled(true);
        sourceDirectoryField.setEnabled(sourceDirSelectionEnabled);
        browseSourceDirectoryAction.setEnabled(sourceDirSelectionEnabled);
        includeSubfoldersBox.setEnabled(sourceDirSelectionEnabled);

        sourceFileField.setEnabled(sourceFileSelectionEnabled);
        browseSourceFileAction.setEnabled(sourceFileSelectionEnabled);

        // The destination side, the target format and the CRS controls stay disabled until the
        // active mode's source field has input; the source format combo stays usable in directory
        // mode, where it filters the files.
        if (((sourceFileSelectionEnabled && !sourceFileIsValid)) ||
                ((sourceDirSelectionEnabled && !sourceDirIsValid)))
        {
            saveField.setEnabled(false);
            browseSaveAction.setEnabled(false);
            reorganiseSubfoldersBox.setEnabled(false);
            overwriteBox.setEnabled(false);
            addResultBox.setEnabled(false);
            sourceFormatCombo.setEnabled(sourceDirSelectionEnabled);
            sourceFormatLabel.setEnabled(sourceDirSelectionEnabled);
            targetFormatCombo.setEnabled(false);
            targetFormatLabel.setEnabled(false);
            if(writeOptionsEditor != null){
                writeOptionsEditor.enabledComponents(false);
            }
            sourceCRSButton.setEnabled(false);
            sourceCRSField.setEnabled(false);
            targetCRSButton.setEnabled(false);
            targetCRSField.setEnabled(false);

        }
        else
        {
            saveField.setEnabled(true);
            browseSaveAction.setEnabled(true);
            // Reorganise is enabled only in directory mode with include subfolders checked;
            // includeSubfoldersBox has its own case in actionPerformed, so toggling it reruns this
            // method.
            if (sourceFileSelectionEnabled){
                reorganiseSubfoldersBox.setEnabled(false);
            } else {
                reorganiseSubfoldersBox.setEnabled(includeSubfoldersBox.isSelected());
            }
            overwriteBox.setEnabled(true);
            addResultBox.setEnabled(true);
            sourceFormatCombo.setEnabled(sourceDirSelectionEnabled);
            sourceFormatLabel.setEnabled(sourceDirSelectionEnabled);
            targetFormatCombo.setEnabled(true);
            targetFormatLabel.setEnabled(true);
            if(writeOptionsEditor != null){
                writeOptionsEditor.enabledComponents(true);
            }
            sourceCRSButton.setEnabled(true);
            sourceCRSField.setEnabled(true);
            targetCRSButton.setEnabled(true);
            targetCRSField.setEnabled(true);
        }



        // Modification du champ "addResultBox" => visible seulement pour les formats de stockage Orbit.
        String extension = this.currentExtension;
        // The add-result box is shown only when GeoDataFormats.isOrbitStorageFormat accepts
        // currentExtension, which is null when no writer exists.
        boolean writeExistingFormat = GeoDataFormats.isOrbitStorageFormat(extension);
        addResultBox.setVisible(writeExistingFormat);

        // Modification du champ "sourceFormatCombo" selon les valeurs de "sourceFileField" et "sourceDirectoryField".
        ConvertImageFormatSidePanel thisPanel = this;
        // The source combo is moved to the source file's extension in file mode, or to the
        // 'file_extension' property in directory mode; suppressEvents keeps the selection from
        // re-entering this method through the combo handler.
        if (fileModeButton.isSelected())
        {
            String fileName = thisPanel.sourceFileField.getText();
            if (fileName != null && fileName.trim().length() > 0)
            {
                String extensionSourceFile = Files.getExtension(fileName);
                for (int i = 0; i < thisPanel.sourceFormatCombo.getItemCount(); i++)
                {
                    ItemHolder holder = (ItemHolder) thisPanel.sourceFormatCombo.getItemAt(i);
                    String ext = (String) holder.getObject();
                    if (ext.equalsIgnoreCase(extensionSourceFile))
                    {
                        thisPanel.suppressEvents = true;
                        thisPanel.sourceFormatCombo.setSelectedIndex(i);
                        thisPanel.suppressEvents = false;
                        break;
                    }
                }
            }
        }
        else
        {
            if (thisPanel.directoryModeButton.isSelected() && (properties != null))
            {
                    // The source file selection is disabled. 'properties' contains information about source directory.
                    String extensionSourceFile = properties.getProperty("file_extension");
                    if (extensionSourceFile != null)
                    {
                        for (int i = 0; i < thisPanel.sourceFormatCombo.getItemCount(); i++)
                        {
                            ItemHolder holder = (ItemHolder) thisPanel.sourceFormatCombo.getItemAt(i);
                            String ext = (String) holder.getObject();
                            if (ext.equalsIgnoreCase(extensionSourceFile))
                            {
                                thisPanel.suppressEvents = true;
                                thisPanel.sourceFormatCombo.setSelectedIndex(i);
                                thisPanel.suppressEvents = false;
                                break;
                            }
                        }
                    }
            }
        }

        // The file list depends on the source combo set just above, so the combo must be synced
        // first; the first entry feeds the CRS update and the list size decides whether Start can
        // be enabled.
        ArrayList<String> sourceFileStringList = ManageProjectUtils.getFileList(sourceFileSelectionEnabled, sourceDirSelectionEnabled, sourceFileField, sourceDirectoryField, sourceFormatCombo, includeSubfoldersBox.isSelected());
        Message.print("ConvertImageFormatSidePanel", "Number of source files : " + sourceFileStringList.size());
        for(int i = 0; i < sourceFileStringList.size(); i++){
            Message.print("ConvertImageFormatSidePanel", "Source file " + i + " : '" + sourceFileStringList.get(i) + "'");
        }

        // Modification du champ "sourceCRSField" => le sourceCRS est celui du premier fichier source.
        if (updateSourceCRS)
        {

            // Will do nothing if the file list is empty
            if(sourceFileStringList.size() > 0){

                // The first source file's CRS fills the source field, and the target field gets
                // the value CRSSourceTarget derives from it, which replaces any manual choice;
                // callers pass updateSourceCRS false to keep manual edits.
                String firstImagePath = sourceFileStringList.get(0);
                String sourceCRSfield = BrowseManagePanel.getSourceCRS(firstImagePath, desktop.getViewport());
                Message.print("ConvertImageFormatSidePanel", "SOURCE CRS is : " + sourceCRSfield);
                sourceCRSField.setText(sourceCRSfield);
                String targetCRSfield = CRSSourceTarget.getTargetCRS(sourceCRSfield);
                targetCRSField.setText(targetCRSfield);
            }
        }

        // On verifie que saveField.getText() est complet (fichier valide ou extension)
        int numberOfFileToBeReady = 0;
        boolean targetOK = false;
        if(sourceFileStringList.size() > 0){
            // Start needs at least one source file; this count is only ever 0 or 1.
            numberOfFileToBeReady = 1;
        }

        String targetFileName = saveField.getText();
        writeExistingFormat = false;
        I_ImageWriter imageWriter;
        // The writer is probed with a dummy name, as in refreshWriterOptions; without a writer the
        // target is never accepted.
        imageWriter = ImageWriteManager.createWriter("dummy."+currentExtension);
        if(imageWriter != null){
            writeExistingFormat = true;
        }
        if (writeExistingFormat && (targetFileName.trim().length() != 0)){
            // In directory mode the save path must be an existing directory. In file mode it must
            // end with some writer extension, have an existing parent and carry currentExtension
            // with a non-empty name before it; for example '/data/out.omi' passes when /data
            // exists, while '.omi' alone fails because it has no parent.
            if(directoryModeButton.isSelected()){
                File targetDirectory = new File(targetFileName);
                if(targetDirectory.isDirectory() && targetDirectory.exists()){
                    targetOK = true;
                }
            } else if(fileModeButton.isSelected()){
                File targetFile = new File(targetFileName);
                if (endsWithWriterExtension(writeItems, targetFile.getPath())){
                    File directory = targetFile.getParentFile();
                    if(directory != null && directory.exists()){
                        String fileName = targetFile.getName();
                        // Every occurrence of '.' plus the extension is removed, so 'a.omi' leaves
                        // 'a' while '.omi' leaves an empty name.
                        String fileNameWithoutExt = fileName.replace("." + currentExtension, "");
                        if (Files.hasExtension(targetFile.getPath(), currentExtension) && fileNameWithoutExt.trim().length()!=0){
                            targetOK = true;
                        }
                    }

                }
            }
        }

        // The helper gets targetOK, the overwrite box, the red-dot label, the mode, the source
        // files and the target name, and its result gates Start together with the file count.
        boolean isReady = ManageProjectUtils.checkOverwriteExistingRedDot(
                                                                    overwriteBox,
                                                                    overwriteWarningLabel,
                                                                    targetOK,
                                                                    directoryModeButton.isSelected(),
                                                                    fileModeButton.isSelected(),
                                                                    sourceFileStringList,
                                                                    currentExtension,
                                                                    targetFileName);


        startAction.setEnabled(numberOfFileToBeReady != 0 && isReady);
        // Outside a conversion Cancel is always disabled; the busy branch is the only place in
        // this method that enables it.
        cancelAction.setEnabled(false);

        // resetProgress clears the progress bar; every caller in this class passes true.
        if (resetProgress)
            progressBar.resetTask();
    }

    /**
     * Test if the given path ends with a writer extension.
     */
    private static boolean endsWithWriterExtension(List<ItemHolder> writers, String path){
        // Accepts the path when it ends with '.' plus the extension of any writer item. The test
        // is case-sensitive, so 'out.PNG' does not match an extension given as 'png'.
        boolean endsWithWriterExtension = false;
        for(int i = 0; i < writers.size(); i++){
            ItemHolder holder = writers.get(i);
            ImageFormat imageFormat = (ImageFormat)holder.getObject();
            String extension = imageFormat.getFileExtension();
            if(path.endsWith("." + extension)){
                endsWithWriterExtension = true;
                break;
            }
        }
        return endsWithWriterExtension;
    }

    /**
     * Get the user interface.
     */
    public JPanel getPanel()
    {
        return panel;
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        // Not used.
    }

    @Override
    public void keyReleased(KeyEvent event)
    {
        // Only key releases in the save field matter here: typing can change the implied format,
        // so the options and the enabled state are refreshed without touching the CRS fields.
        if (suppressEvents)
            return;

        if (event.getSource() == saveField)
        {
            refreshWriterOptions();
            updateEnabled(true, false, null);
        }
    }

    @Override
    public void keyTyped(KeyEvent e)
    {
        // Not used.
    }

    /**
     * @return The currently selected extension
     * (in the target combo box).
     */
    private String getTargetExtension()
    {
        // Assumes the target combo has a selection; the extension is lowercased to match
        // currentExtension and the writer lookup.
        @SuppressWarnings("unchecked")
        ItemHolder holder = (ItemHolder)targetFormatCombo.getSelectedItem();
        ImageFormat format = (ImageFormat)holder.getObject();
        String extension =
                format.getFileExtension().toLowerCase();
        return extension;
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Returns at once while the code itself is changing combo selections.
        if (suppressEvents)
            return;

        // A new source format changes which files count as sources, so only the enabled state and
        // the file list are rerun.
        if (event.getSource() == sourceFormatCombo)
        {
            updateEnabled(true, false, null);
            return;
        }

        if (event.getSource() == targetFormatCombo)
        {
            try
            {
                // In file mode the save path's extension follows the new format: an existing
                // extension goes through Files.replaceExtension, and a path without one, for
                // example '/data/out' with 'png', becomes '/data/out.png'. Directory mode leaves
                // the save field alone.
                suppressEvents = true;
                if (fileModeButton.isSelected()){
                    final String extension = getTargetExtension();
                    String targetPath = saveField.getText();
                    String targetExtension = Files.getExtension(targetPath);
                    if (targetExtension != null){
                        // Extension of the target field => replace-it.
                        targetPath = Files.replaceExtension(targetPath, extension);
                        saveField.setText(targetPath);
                    } else {
                        // No extension for the target field => add one.
                        targetPath += "." + extension;
                        saveField.setText(targetPath);
                    }
                }
                else if (directoryModeButton.isSelected()) {

                }

            }
            finally
            {
                suppressEvents = false;
            }
            // Called after suppressEvents is cleared; refreshWriterOptions sets it again while it
            // selects items.
            refreshWriterOptions();
            updateEnabled(true, false, null);
            return;
        }

        if (event.getSource() == includeSubfoldersBox)
        {
            updateEnabled(true, false, null);
            return;
        }

        if (event.getSource() == overwriteBox)
        {
            updateEnabled(true, false, null);
            return;
        }


        if (event.getSource() == sourceCRSButton)
        {
            String sourceCRSValue = sourceCRSField.getText();
            // The target CRS is recomputed from the chosen source CRS, while choosing a target CRS
            // leaves the source untouched.
            String sourceCRS = BrowseManagePanel.chooseCRS(desktop,sourceCRSValue);
            sourceCRSField.setText(sourceCRS);
            String targetCRSValue = CRSSourceTarget.getTargetCRS(sourceCRS);
            targetCRSField.setText(targetCRSValue);
            return;
        }

        if (event.getSource() == targetCRSButton)
        {
            String targetCRSValue = targetCRSField.getText();
            String targetCRS = BrowseManagePanel.chooseCRS(desktop, targetCRSValue);
            targetCRSField.setText(targetCRS);
            return;
        }

    }

    /**
     * Uses the given data set as the source file.
     */
    public void setImageDataSet(I_DataSet imageDataSet)
    {
        // Null is ignored; during a conversion an error dialog is shown and nothing changes.
        if (imageDataSet == null)
        {
            return;
        }

        if (conversionThread != null)
        {
            Message.printError("ConvertImageFormatSidePanel", "There is already converting an image.");
            String title = Settings.getLanguage("torvibex_tools.convertimage.dialog.error.title", "Image conversion");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("torvibex_tools.convertimage.dialog.error.message2", "There is already converting an image."), title);
            return;
        }

        // Forces file mode with the data set name as the source and the default target format,
        // then runs the usual refresh chain with the source CRS read again.
        fileModeButton.setSelected(true);
        sourceFileField.setText(imageDataSet.getDataSetName());
        selectTargetFormat(null);
        updateTargetName();
        refreshWriterOptions();
        updateEnabled(true, true, null);
    }

    /**
     * Uses the given file as the source file, if readable.
     */
    public boolean tryToSetThisTab(File file)
    {
        // Returns false and leaves the panel untouched while busy or when the file fails the read
        // filters, so the caller can try another tab.
        if (conversionThread != null)
            return false;
        if (!isReadableImage(file))
            return false;


        // The file field is enabled only in file mode, so file mode is selected here only when the
        // panel was in directory mode.
        if(sourceFileField.isEnabled()){
            // Don't force source file selection choice
        } else {
            fileModeButton.setSelected(true);
        }
        sourceFileField.setText(file.getAbsolutePath());

        updateTargetName();
        refreshWriterOptions();
        updateEnabled(true, true, null);

        return true;
    }

    /*
     *  Enable File Drop for import and a simple drag for the export panel.
     */
    @Override
    public boolean dropText(JTextField textField)
    {
        // Drops are refused while converting. Each branch checks the dropped text in its own field
        // and returns true only when the panel accepted it.
        if (conversionThread != null)
            return false;
        if (sourceFileField == textField)
        {
            // Récupération du nom texte , du fichier
            String sourceFileName = textField.getText();
            // Replace a trailing placeholder.
            if (GLUtils.endsWithPlaceholder(sourceFileName))
            {
                sourceFileName = GLUtils.replacePlaceHolder(sourceFileName);
            }
            // Check Restrictions
            if (!DataLicenseTypeRestrictions.checkFileName(sourceFileName))
            {
                // A name that the license rules refuse, or that does not name an existing file,
                // stays in the field as dropped and the drop returns false.
                return false;
            }
            File sourceFile = new File(sourceFileName);
            if (!sourceFile.isFile())
            {
                return false;
            }
            // Fichier non lisible ici : on essaie un autre onglet.
            if (!isReadableImage(sourceFile))
            {
                // The file is handed to the browse panel, which can try its other tabs, and this
                // drop reports false.
                browsePanel.tryToSetOtherTab(getPanel(), sourceFile);
                return false;
            }

            /* SaveAs field modification, for indicated to save the result image
             * in the target field*/
            saveField.setText("");
            updateEnabled(true, true, null);
            /* Set the selected choice, according to a file insert
             * in the source file field */
            if(sourceFileField.isEnabled()){
                 // Don't force source file selection choice
            } else {
                fileModeButton.setSelected(true);
            }
            // updateTargetName runs after the mode is settled, so the rebuilt save path follows
            // the mode in effect.
            updateTargetName();
            refreshWriterOptions();
            updateEnabled(true, true, null);
            return true;
        }
        if (sourceDirectoryField == textField)
        {
            File sourceDirectory = new File(textField.getText());
            if (!sourceDirectory.isDirectory())
            {
                return false;
            }

            /* SaveAs field modification, for indicated to save the result image
             * in the target field*/
            saveField.setText("");
            updateEnabled(true, true, null);
            /* Set the selected choice, according to a directory insert
             * in the source directory field */
            if(sourceDirectoryField.isEnabled()){
                 // Don't force source directory selection choice
            } else {
                directoryModeButton.setSelected(true);
            }
            updateTargetName();
            refreshWriterOptions();
            // Properties describing the dropped directory's files give updateEnabled the
            // 'file_extension' to select in the source combo.
            Properties properties = ManageProjectUtils.getSourceFileProperties(
                                                                directoryModeButton.isSelected(),
                                                                sourceDirectoryField,
                                                                readExtensions,
                                                                includeSubfoldersBox.isSelected());
            updateEnabled(true, true, properties);
            return true;
        }
        if (saveField == textField)
        {
            // If edit-control are disabled don't edit here.
            if (!saveField.isEnabled())
            {
                return false;
            }

            // fileName stays null, and the drop is refused, unless the text names an existing file
            // in file mode; in directory mode a path that is not a directory is replaced by its
            // parent, which may be null.
            String fileName = null;
            File inputFile = new File(textField.getText());
            if(fileModeButton.isSelected()){
                if (inputFile.isFile())
                {
                    // On teste si le fichier est en mode Target img. (test de l'extension).
                    String targetExtension = getTargetExtension();
                    // An existing file keeps its path only when it already has the target
                    // extension; otherwise its absolute path is given the target extension, so a
                    // drop here leaves the selected format unchanged.
                    if (Files.hasExtension(inputFile.getAbsolutePath(), targetExtension))
                    {
                        fileName = inputFile.getPath();
                    }
                    else
                    {
                        // Application du set extension.
                        fileName = Files.replaceExtension(
                                inputFile.getAbsolutePath(),
                                targetExtension);
                    }
                }
            } else if(directoryModeButton.isSelected()){
                if (inputFile.isDirectory())
                {
                    fileName = inputFile.getPath();
                } else {
                    fileName = inputFile.getParent();
                }
            }

            // Set the field (if not null).
            if (fileName != null)
            {
                saveField.setText(fileName);
                updateEnabled(true, false, null); // Allow to update enability in the same way as keyReleased
                return true;
            }
        }

        return false;
    }
}
