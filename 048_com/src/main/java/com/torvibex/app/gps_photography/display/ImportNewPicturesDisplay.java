/*
 * Builds a fixed-size window panel where the user picks a folder and imports the photos in it. The
 * choose-directory click stores the folder in selectedDirectory, but only when the chosen path
 * exists and is a directory. The import click reads that field, loads the folder through a new
 * PhotoBrowser and then does one of two things. It either copies each photo into the library
 * folder or registers the folder with the import manager. With tag detection on, it also sorts
 * photos by the result of checkMemoValues into two counts and two name lists, and saves them as an
 * ImportHistory entry. Until a valid folder is chosen, an import click only blanks the count
 * labels.
 */
package com.torvibex.app.gps_photography.display;

import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.client.PhotoBrowser;
import com.torvibex.app.gps_photography.model.ImportHistory;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.app.gps_photography.thumb.DefaultThumbnailProvider;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Acts both as the window content and as the listener for its two buttons; actionPerformed tells
 * the buttons apart by event source.
 */
public class ImportNewPicturesDisplay implements ComponentWindow.Content, ActionListener {
    /**
     * The title is looked up once, when the instance is created.
     */
    private String title = Settings.getLanguage("gps_photography.sidebar.import.new.pictures.title", "Import New Pictures");
    private GPSPhotography photography;
    private ComponentWindow componentWindow;
    private JPanel contentPanel;
    /**
     * Destination folder for copied photos, read once in the constructor from getDataImagesPath.
     */
    private File libraryDirectory;
    private JButton chooseDirectoryButton;
    private JCheckBox detectTagsCheckBox;
    private JRadioButton moveToLibraryButton;
    private JRadioButton keepOriginalButton;
    private JButton importButton;
    private JLabel importedCountLabel;
    private JLabel associatedCountLabel;
    private JLabel unassociatedCountLabel;
    /**
     * Set only by the choose-directory click, and only to an existing directory; it is reset to
     * null at the start of every choose click.
     */
    private File selectedDirectory;

    public ImportNewPicturesDisplay(GPSPhotography photography) {
        this.photography = photography;
        // Read once here, so each copy made by this display uses the path that was current at
        // construction.
        this.libraryDirectory = this.photography.getDataImagesPath();

        //Button for choose import directory
        chooseDirectoryButton = OrbitComponents.createButton(OrbitNaming.getTextChooseDirectory());
        // Both buttons share this listener; actionPerformed compares the event source with each
        // field to decide which branch runs.
        chooseDirectoryButton.addActionListener(this);

        //Labels for show number of imported photo
        importedCountLabel = OrbitComponents.createLabel("");
        // The three count labels start empty and are only ever filled through updateCountLabels.
        importedCountLabel.setFont(importedCountLabel.getFont().deriveFont(Font.BOLD));

        associatedCountLabel = OrbitComponents.createLabel("");
        associatedCountLabel.setFont(associatedCountLabel.getFont().deriveFont(Font.BOLD));

        unassociatedCountLabel = OrbitComponents.createLabel("");
        unassociatedCountLabel.setFont(unassociatedCountLabel.getFont().deriveFont(Font.BOLD));

        //Checkbox for detection of tags
        detectTagsCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("gps_photography.sidebar.import.new.pictures.checkbox.detect.tags", "Detect Tags and Associate automatically"));

        //Radiobuttons for choose	the library or not
        moveToLibraryButton = OrbitComponents.createRadioButton(
                Settings.getLanguage("gps_photography.sidebar.import.new.pictures.radiobutton.pictures.to.library", "Move Pictures to Library"));

        keepOriginalButton = OrbitComponents.createRadioButton(
                Settings.getLanguage("gps_photography.sidebar.import.new.pictures.radiobutton.original.location", "Keep pictures in original location"));

        //Group of two radiobuttons
        ButtonGroup radioButtonGroup = new ButtonGroup();
        // The group makes the two radio buttons exclusive. The import branch only checks
        // moveToLibraryButton, so any state where it is unselected is handled as keep-in-place.
        radioButtonGroup.add(moveToLibraryButton);
        radioButtonGroup.add(keepOriginalButton);

        //Button for import all pictures in the selected directory
        importButton = OrbitComponents.createButton(Settings.getLanguage("gps_photography.sidebar.import.new.pictures.button.import", "Import"));
        importButton.addActionListener(this);

        //Label for button
        String labelText = Settings.getLanguage(
                "gps_photography.sidebar.import.new.pictures.label",
                "Select a folder and press the button below to import the photos. Choose to keep the pictures in original location or to move the pictures to the library.");
        JPanel buttonLabelPanel = OrbitComponents.createPanel(new BorderLayout());
        JTextArea labelArea = OrbitComponents.createTextArea(labelText);
        labelArea.setBackground(OrbitColor.GRAY_7);
        buttonLabelPanel.add(labelArea);

        //Panel for radiobuttons
        JPanel radioButtonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        radioButtonPanel.add(moveToLibraryButton, HorizontalLayout.place(0));
        radioButtonPanel.add(keepOriginalButton, HorizontalLayout.place(5));

        //Panel for button
        JPanel chooseDirectoryPanel = OrbitComponents.createPanel(new FlowLayout());
        chooseDirectoryPanel.add(chooseDirectoryButton);

        //Panel for counts
        JPanel countsPanel = OrbitComponents.createPanel(new VerticalLayout());
        countsPanel.add(importedCountLabel, VerticalLayout.place(0));
        countsPanel.add(associatedCountLabel, VerticalLayout.place(0));
        countsPanel.add(unassociatedCountLabel, VerticalLayout.place(0));

        JPanel countPanel = OrbitComponents.createPanel(new FlowLayout());
        countPanel.add(countsPanel);

        //Panel for import button
        JPanel importPanel = OrbitComponents.createPanel(new FlowLayout());
        importPanel.add(importButton);

        //Panel for options
        JPanel middlePanel = OrbitComponents.createPanel(new VerticalLayout());
        middlePanel.add(detectTagsCheckBox, VerticalLayout.place(5, true, false));
        middlePanel.add(radioButtonPanel, VerticalLayout.place(2, true, false));
        middlePanel.add(importPanel, VerticalLayout.place(5, true, false));
        middlePanel.add(countPanel, VerticalLayout.place(2, true, false));

        //Panel for contents
        contentPanel = OrbitComponents.createPanel(new VerticalLayout());
        contentPanel.add(buttonLabelPanel, VerticalLayout.place(0, true, false));
        contentPanel.add(chooseDirectoryPanel, VerticalLayout.place(0, true, false));
        contentPanel.add(middlePanel, VerticalLayout.place(5, true, false));
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        //Button move selected afterwards
        moveToLibraryButton.setSelected(true);
    }

    /**
     * Sets each label from its count: a negative count blanks the label, exactly 1 uses the
     * singular text key, and any other value, 0 included, uses the plural key. For example (3, -1,
     * -1) shows "3 succesfully imported photos" and leaves the other two labels empty. Passing
     * (-1, -1, -1) clears all three.
     */
    private void updateCountLabels(int importedCount, int associatedCount, int unassociatedCount) {
        if (importedCount < 0) {
            importedCountLabel.setText("");
        } else {
            String countText;
            if (importedCount == 1) {
                countText = importedCount + " " + Settings.getLanguage("gps_photography.sidebar.import.new.pictures.imported.pictures.label1", "succesfully imported photo");
            } else {
                countText = importedCount + " " + Settings.getLanguage("gps_photography.sidebar.import.new.pictures.imported.pictures.label2", "succesfully imported photos");
            }
            importedCountLabel.setText(countText);
        }

        // The associated label follows the same rule: negative blanks it, 1 is singular, and 0 or
        // more than 1 is plural.
        if (associatedCount < 0) {
            associatedCountLabel.setText("");
        } else {
            String countText;
            if (associatedCount == 1) {
                countText = associatedCount + " " + Settings.getLanguage("gps_photography.sidebar.import.new.pictures.associated.pictures.label1", "associated picture");
            } else {
                countText = associatedCount + " " + Settings.getLanguage("gps_photography.sidebar.import.new.pictures.associated.pictures.label2", "associated pictures");
            }
            associatedCountLabel.setText(countText);
        }

        // The unassociated label follows the same rule; in the non-detect branches it is always
        // passed -1 and so stays blank.
        if (unassociatedCount < 0) {
            unassociatedCountLabel.setText("");
        } else {
            String countText;
            if (unassociatedCount == 1) {
                countText = unassociatedCount + " " + Settings.getLanguage("gps_photography.sidebar.import.new.pictures.unassociated.pictures.label1", "unassociated picture");
            } else {
                countText = unassociatedCount + " " + Settings.getLanguage("gps_photography.sidebar.import.new.pictures.unassociated.pictures.label2", "unassociated pictures");
            }
            unassociatedCountLabel.setText(countText);
        }
    }

    /**
     * @see com.torvibex.orbitx.uif.util.ComponentWindow.Content#addedToWindow(com.torvibex.orbitx.uif.util.ComponentWindow)
     */
    @Override
    public void addedToWindow(ComponentWindow componentWindow) {
        // Keeps the window reference for getComponentWindow. It fixes the panel at 360 by 250,
        // then makes a JFrame or JDialog non-resizable and packs it to that size. Any other Window
        // type only gets the preferred size on the panel and is not packed.
        this.componentWindow = componentWindow;

        //Set the preferred size
        Window window = this.componentWindow.getWindow();
        Components.setPreferredWidth(contentPanel, 360);
        Components.setPreferredHeight(contentPanel, 250);

        if (window instanceof JFrame) {
            JFrame frame = (JFrame) window;
            frame.setResizable(false);
            frame.pack();
        } else if (window instanceof JDialog) {
            JDialog dialog = (JDialog) window;
            dialog.setResizable(false);
            dialog.pack();
        }
    }

    /**
     * @see com.torvibex.orbitx.uif.util.ComponentWindow.Content#getComponentWindow()
     */
    @Override
    public ComponentWindow getComponentWindow() {
        // Null until addedToWindow has been called.
        return componentWindow;
    }

    /**
     * @see com.torvibex.orbitx.uif.util.ComponentWindow.Content#getWindowComponent()
     */
    @Override
    public JComponent getWindowComponent() {
        return contentPanel;
    }

    /**
     * @see com.torvibex.orbitx.uif.util.ComponentWindow.Content#getWindowCursor()
     */
    @Override
    public Cursor getWindowCursor() {
        // No custom cursor is supplied for this window.
        return null;
    }

    /**
     * @see com.torvibex.orbitx.uif.util.ComponentWindow.Content#getWindowTitle()
     */
    @Override
    public String getWindowTitle() {
        return title;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Choose-directory branch. Any exception is only logged, so the user sees no dialog and
        // selectedDirectory stays null.
        if (chooseDirectoryButton == e.getSource()) {
            try {
                // The labels and the stored folder are cleared before the dialog opens, so a
                // cancelled or invalid choice leaves nothing to import.
                updateCountLabels(-1, -1, -1);
                selectedDirectory = null;
                String description = OrbitNaming.getTextChooseDirectory();
                // A null result, as when nothing is chosen, skips the block below and leaves
                // selectedDirectory null.
                String selectedText = FileSelection.selectDirectory(description, null, null);

                if (selectedText != null) {
                    //Set directory for import
                    File selectedFile = new File(selectedText);
                    // A path that does not exist, or that names a file, is ignored without any
                    // message.
                    if (selectedFile.exists() && selectedFile.isDirectory()) {
                        selectedDirectory = selectedFile;
                    }
                }
            } catch (Exception ex) {
                Message.printError("ImportNewPicturesDisplay", ex, "Error while choose import directory");
            }
        }

        // A separate if, not else-if; a single event source can match only one of the two buttons.
        if (importButton == e.getSource()) {
            //Import all pictures in directory
            try {
                // The labels are blanked first, so an import that throws partway through ends with
                // empty counts rather than stale ones.
                updateCountLabels(-1, -1, -1);

                // With no folder chosen, the only other step is clearing the busy cursor.
                if (selectedDirectory != null) {
                    //Create photobrowser
                    CursorManager.setBusyCursor();
                    // Each import creates its own PhotoBrowser with a DefaultThumbnailProvider,
                    // separate from any browser held elsewhere in the application.
                    PhotoBrowser importPhotoBrowser = new PhotoBrowser(photography.getApplication().getDesktop(), new DefaultThumbnailProvider());
                    importPhotoBrowser.setDirectory(selectedDirectory);
                    // All thumbnails are loaded before the photo list is read, so the count and
                    // list cover the whole folder.
                    importPhotoBrowser.loadAllThumbnails();
                    PhotoList photoList = importPhotoBrowser.getPhotoList();
                    Message.print("ImportNewPicturesDisplay", "Photo count : " + photoList.getPhotoCount());

                    // An empty folder shows a warning and returns before anything is copied,
                    // registered or recorded in history.
                    if (photoList.getPhotoCount() == 0) {
                        CursorManager.clearBusyCursor();
                        String warningTitle = Settings.getLanguage("gps_photography.import.photos.wizard.warning.title", "Warning");
                        String noPhotosText = Settings.getLanguage("gps_photography.import.photos.wizard.warning.photos.select.folder",
                                "Select a folder with photos");
                        MessageDialog.showWarningDialog(null, noPhotosText, warningTitle);
                        return;
                    }

                    // The checkbox and radio buttons pick one of four paths. Without tag
                    // detection, photos are copied or the folder is registered, and only the
                    // imported count is shown. With detection, the same choice is made, and each
                    // photo is also sorted into associated or unassociated and an ImportHistory
                    // entry is saved. Only the keep-in-place paths call addDirectory.
                    List<Photo> photos = photoList.listPhotos();

                    //Not detect Tags
                    if (!detectTagsCheckBox.isSelected()) {
                        //Should move pictures to library?
                        if (moveToLibraryButton.isSelected()) {
                            //Move to library
                            for (int i = 0; i < photos.size(); i++) {
                                Photo photo = photos.get(i);
                                File photoFile = photo.getFile();
                                String photoName = photo.getName();
                                // Destination is the library folder plus the photo's name. Photos
                                // are copied one by one in list order. An exception stops the
                                // loop, the count labels stay blank and a warning is shown.
                                String destinationFilename = libraryDirectory.getPath() + "/" + photoName;
                                // The separator is added by hand: a library path "/data/images"
                                // and the name "a.jpg" give "/data/images/a.jpg".
                                File destinationFile = new File(destinationFilename);
                                Message.print("ImportNewPicturesDisplay", "Copy '" + photoFile.getPath() + "' to '" + destinationFile.getPath() + "'");
                                //Copy to library directory
                                Files.copyFile(photoFile, destinationFile, null);
                            }

                            // The imported count is the list size and is shown only after every
                            // copy has returned without an exception.
                            updateCountLabels(photos.size(), -1, -1);
                        } else {
                            //Let pictures in original directory
                            updateCountLabels(photos.size(), -1, -1);
                            // The import manager receives the folder path as a string; the labels
                            // are already set before this call.
                            photography.getImportManager().addDirectory(selectedDirectory.getPath());
                        }

                    } else {
                        //Detect Tags
                        String associatedFilenames = "";
                        // Names are joined with ';' in list order, and the first name has no
                        // leading separator. For example, a.jpg and then b.jpg give "a.jpg;b.jpg".
                        String unassociatedFilenames = "";
                        int associatedCount = 0;
                        // Every photo lands in exactly one of the two counts, so in this branch
                        // associatedCount plus unassociatedCount equals photos.size().
                        int unassociatedCount = 0;

                        //Should move pictures to library?
                        if (moveToLibraryButton.isSelected()) {
                            //Move to library
                            for (int i = 0; i < photos.size(); i++) {
                                Photo photo = photos.get(i);
                                File photoFile = photo.getFile();
                                String photoName = photo.getName();
                                String destinationFilename = libraryDirectory.getPath() + "/" + photoName;
                                File destinationFile = new File(destinationFilename);
                                Message.print("ImportNewPicturesDisplay", "Copy '" + photoFile.getPath() + "' to '" + destinationFile.getPath() + "'");
                                //Copy to library directory
                                Files.copyFile(photoFile, destinationFile, null);

                                // Sorting happens after each photo is copied. A photo whose memo
                                // values make checkMemoValues return false is counted as
                                // associated; a true result counts it as unassociated.
                                String[] memoValues = photo.getMemoValues();
                                boolean containsAllValues = photography.getTagManager().checkMemoValues(memoValues);

                                if (!containsAllValues) {
                                    associatedCount++;
                                    // An empty list so far means this is the first name, so no ';'
                                    // goes before it.
                                    if (associatedFilenames.trim().length() == 0) {
                                        associatedFilenames = photoName;
                                    } else {
                                        associatedFilenames = associatedFilenames + ";" + photoName;
                                    }
                                } else {
                                    unassociatedCount++;
                                    if (unassociatedFilenames.trim().length() == 0) {
                                        unassociatedFilenames = photoName;
                                    } else {
                                        unassociatedFilenames = unassociatedFilenames + ";" + photoName;
                                    }
                                }
                            }

                            // Shows the total as the imported count, with the two counts that make
                            // it up.
                            updateCountLabels(photos.size(), associatedCount, unassociatedCount);
                        } else {
                            //Let pictures in original directory
                            for (int i = 0; i < photos.size(); i++) {
                                // Same sorting as the copy branch, but the files stay where they
                                // are.
                                Photo photo = photos.get(i);
                                String photoName = photo.getName();
                                String[] memoValues = photo.getMemoValues();
                                boolean containsAllValues = photography.getTagManager().checkMemoValues(memoValues);

                                if (!containsAllValues) {
                                    associatedCount++;
                                    if (associatedFilenames.trim().length() == 0) {
                                        associatedFilenames = photoName;
                                    } else {
                                        associatedFilenames = associatedFilenames + ";" + photoName;
                                    }
                                } else {
                                    unassociatedCount++;
                                    if (unassociatedFilenames.trim().length() == 0) {
                                        unassociatedFilenames = photoName;
                                    } else {
                                        unassociatedFilenames = unassociatedFilenames + ";" + photoName;
                                    }
                                }
                            }

                            updateCountLabels(photos.size(), associatedCount, unassociatedCount);
                            // Unlike the copy branch, the folder is registered with the import
                            // manager after the counts are shown.
                            photography.getImportManager().addDirectory(selectedDirectory.getPath());
                        }

                        //Add import history
                        ImportHistory importItem = new ImportHistory(selectedDirectory.getPath());
                        // The history entry records the source folder path even when the photos
                        // were copied. Both name strings are stored even when empty, for example
                        // when every photo fell into one group.
                        importItem.setAssociatedPictures(associatedFilenames);
                        importItem.setUnassociatedPictures(unassociatedFilenames);
                        // History is written only with tag detection on, and only once the whole
                        // loop has finished.
                        photography.getImportHistoryManager().addHistory(importItem);
                    }
                }

                // Normal exit; the empty-folder return has already cleared the cursor itself.
                CursorManager.clearBusyCursor();
            } catch (Exception ex) {
                // Any exception from loading, copying or the managers ends up here: it is logged,
                // the cursor is cleared and a warning is shown. Nothing done before the failure is
                // undone here.
                Message.printError("ImportNewPicturesDisplay", ex, "Error while importing new pictures");
                CursorManager.clearBusyCursor();
                String warningTitle = Settings.getLanguage("gps_photography.import.photos.wizard.warning.title", "Warning");
                String errorText = Settings.getLanguage("gps_photography.import.photos.wizard.error",
                        "Error while importing the photos. The import may be incomplete.");
                MessageDialog.showWarningDialog(null, errorText, warningTitle);
            }
        }
    }
}
