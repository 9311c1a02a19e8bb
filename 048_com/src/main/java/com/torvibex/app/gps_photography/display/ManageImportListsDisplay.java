/*
 * Lists the import manager's directories, lets the user remove one and, on selection, counts the
 * photos in that directory by tag match. The constructor leaves the list empty;
 * fillImportListModel fills it, and the remove click calls it again. Selecting an entry points the
 * control center's invisible PhotoBrowser at that path and sorts its photos with checkMemoValues,
 * using the same split as the import window. A removal is followed by a new search and a map
 * repaint.
 */
package com.torvibex.app.gps_photography.display;

import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.client.PhotoBrowser;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.app.gps_photography.photolist.PhotoList;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Serves as window content, as the remove button's listener and as the list's selection listener.
 */
public class ManageImportListsDisplay implements ComponentWindow.Content, ActionListener, ListSelectionListener {
    private String title = Settings.getLanguage("gps_photography.sidebar.manage.import.lists.title", "Manage Import Lists");
    private GPSPhotography photography;
    private ComponentWindow componentWindow;
    private JPanel contentPanel;
    /**
     * Every element put in by fillImportListModel is an ItemHolder whose label and value are both
     * the directory path.
     */
    private JList directoryList;
    private JLabel associatedLabel;
    private JLabel unassociatedLabel;
    private JButton removeButton;

    public ManageImportListsDisplay(GPSPhotography photography) {
        this.photography = photography;

        //List of directories
        directoryList = OrbitComponents.createList();
        // Single selection makes getSelectedValue the only selected entry, which both handlers
        // rely on.
        directoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        directoryList.addListSelectionListener(this);

        //Button for remove selected directory
        removeButton = OrbitComponents.createButton(Settings.getLanguage("gps_photography.sidebar.manage.import.lists.button.remove", "Remove"));
        removeButton.addActionListener(this);

        associatedLabel = OrbitComponents.createLabel("");
        associatedLabel.setFont(associatedLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC));
        unassociatedLabel = OrbitComponents.createLabel("");
        unassociatedLabel.setFont(unassociatedLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC));

        //Scrollpane for show the list
        JScrollPane listScrollPane = OrbitComponents.createScrollPane(directoryList);
        // Fixes the list area at 100 by 120; contentPanel's size is set separately in
        // addedToWindow.
        listScrollPane.setPreferredSize(new Dimension(100, 120));

        //Panel for labels under the list
        JPanel labelsPanel = OrbitComponents.createPanel(new VerticalLayout());
        labelsPanel.add(associatedLabel, VerticalLayout.place(0));
        labelsPanel.add(unassociatedLabel, VerticalLayout.place(0));

        JPanel labelPanel = OrbitComponents.createPanel(new FlowLayout());
        labelPanel.add(labelsPanel);

        //Panel for button remove
        JPanel removePanel = OrbitComponents.createPanel(new HorizontalLayout());
        removePanel.add(removeButton, HorizontalLayout.place(0));

        JPanel centerPanel = OrbitComponents.createPanel(new FlowLayout());
        centerPanel.add(removePanel);

        //Panel for contents
        contentPanel = OrbitComponents.createPanel(new BorderLayout());
        contentPanel.add(listScrollPane, BorderLayout.NORTH);
        contentPanel.add(labelPanel, BorderLayout.CENTER);
        contentPanel.add(centerPanel, BorderLayout.SOUTH);
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    /**
     * Builds a new model on each call and replaces the old one, which also drops any current
     * selection. A null array from the import manager gives an empty list.
     */
    public void fillImportListModel() {
        DefaultListModel model = new DefaultListModel();
        String[] directories = photography.getImportManager().getDirectories();
        if (directories != null) {
            for (int i = 0; i < directories.length; i++) {
                String directoryText = directories[i];
                // The path is used as both the displayed text and the stored value.
                model.addElement(new ItemHolder(directoryText, directoryText));
            }
        }
        directoryList.setModel(model);
    }

    /**
     * @see com.torvibex.orbitx.uif.util.ComponentWindow.Content#addedToWindow(com.torvibex.orbitx.uif.util.ComponentWindow)
     */
    @Override
    public void addedToWindow(ComponentWindow componentWindow) {
        // Stores the window, sets the panel to 300 by 200, and makes a JFrame or JDialog
        // non-resizable and packs it.
        this.componentWindow = componentWindow;

        //Set the preferred size
        Window window = this.componentWindow.getWindow();
        Components.setPreferredWidth(contentPanel, 300);
        Components.setPreferredHeight(contentPanel, 200);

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
        //Click on the remove button
        if (e.getSource() == removeButton) {
            // With no selection, or an entry without a value, the click does nothing.
            Object selected = directoryList.getSelectedValue();
            if (selected != null) {
                // The cast depends on the model holding only ItemHolders built by
                // fillImportListModel.
                ItemHolder holder = (ItemHolder) selected;
                Object value = holder.getObject();
                if (value != null) {
                    // Steps run in this order: remove the path, rebuild the list, rerun the
                    // control center search and then repaint the map.
                    String directoryText = (String) value;

                    //Remove import directory
                    photography.getImportManager().removeDirectory(directoryText);

                    //Refresh List
                    fillImportListModel();

                    //Refresh search
                    photography.getControlCenter().search();

                    // The repaint comes after the search.
                    photography.repaintMap();
                }
            }
        }
    }

    /**
     * Both labels are cleared first, so every early return leaves them blank, except the
     * missing-directory case, which writes its own message.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getSource() == directoryList) {
            associatedLabel.setText("");
            unassociatedLabel.setText("");

            Object selected = directoryList.getSelectedValue();
            // Null when the selection has been cleared, for example after fillImportListModel
            // replaces the model.
            if (selected == null) {
                return;
            }

            ItemHolder holder = (ItemHolder) selected;
            Object value = holder.getObject();
            if (value == null) {
                return;
            }

            String directoryText = (String) value;
            File directoryFile = new File(directoryText);

            // A directory that no longer exists shows a message in the associated label slot
            // instead of counts.
            if (!directoryFile.exists()) {
                associatedLabel.setText(Settings.getLanguage("gps_photography.sidebar.manage.import.lists.label.not.exists", "directory not exists"));
                unassociatedLabel.setText("");
                return;
            }

            // A path that exists but is a file leaves both labels blank.
            if (!directoryFile.isDirectory()) {
                return;
            }

            //Create photobrowser
            PhotoBrowser importPhotoBrowser = photography.getControlCenter().getInvisiblePhotoBrowser();
            importPhotoBrowser.setDirectory(directoryFile);
            // Every selection change loads all thumbnails on the calling thread, with no busy
            // cursor.
            importPhotoBrowser.loadAllThumbnails();
            PhotoList photoList = importPhotoBrowser.getPhotoList();
            List<Photo> photos = photoList.listPhotos();
            int associatedCount = 0;
            int unassociatedCount = 0;

            for (int i = 0; i < photos.size(); i++) {
                Photo photo = photos.get(i);

                // Null entries are skipped, so the two counts can add up to less than the list
                // size.
                if (photo != null) {
                    String[] memoValues = photo.getMemoValues();
                    // As on import, a false result from checkMemoValues counts as associated and a
                    // true result counts as unassociated.
                    boolean containsAllValues = photography.getTagManager().checkMemoValues(memoValues);

                    if (!containsAllValues) {
                        associatedCount++;
                    } else {
                        unassociatedCount++;
                    }
                }
            }

            // Only a count of exactly 1 uses the singular key: 1 gives "1 associated picture",
            // while 0 gives "0 associated pictures".
            if (associatedCount == 1) {
                associatedLabel.setText(associatedCount + " " + Settings.getLanguage("gps_photography.sidebar.manage.import.lists.label.associated.picture", "associated picture"));
            } else {
                associatedLabel.setText(associatedCount + " " + Settings.getLanguage("gps_photography.sidebar.manage.import.lists.label.associated.pictures", "associated pictures"));
            }

            if (unassociatedCount == 1) {
                unassociatedLabel.setText(unassociatedCount + " " + Settings.getLanguage("gps_photography.sidebar.manage.import.lists.label.unassociated.picture", "unassociated picture"));
            } else {
                unassociatedLabel.setText(unassociatedCount + " " + Settings.getLanguage("gps_photography.sidebar.manage.import.lists.label.unassociated.pictures", "unassociated pictures"));
            }
        }
    }
}
