/*
 * A sidebar window panel that lists the tag manager's tags and lets the user add, remove or rename
 * them. Selecting a list entry copies its tag into the text field. The Add button adds the field
 * text as a new tag, Remove deletes the selected tag, and Enter in the field renames the selected
 * tag to the field text. After each change, resetView clears the field, rebuilds the list from the
 * tag manager, reruns the control center search and repaints the map. The list reflects the tag
 * manager only once fillTagsListModel has been called, and componentWindow is set only when
 * addedToWindow runs.
 */
package com.torvibex.app.gps_photography.display;

import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.Components;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The widget on the sidebar that allows to manage tags of the loaded photos.
 */
public class ManageTagsDisplay implements ComponentWindow.Content, ActionListener, KeyListener, ListSelectionListener {

    /**
     * Resolved once per instance with "Manage Tags" as the fallback, and returned by
     * getWindowTitle.
     */
    private String title = Settings.getLanguage("gps_photography.sidebar.manage.tags.title", "Manage Tags");
    private GPSPhotography gpsPhotography;
    private ComponentWindow componentWindow;

    private JPanel panel;
    private JList tagList;
    private JTextField tagField;
    private JButton addButton;
    private JButton removeButton;

    public ManageTagsDisplay(GPSPhotography gpsPhotography){
        this.gpsPhotography = gpsPhotography;

        this.tagList = OrbitComponents.createList();
        // Single selection means getSelectedValue always names the one tag that Remove and Enter
        // act on.
        this.tagList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // valueChanged copies the selected tag into the field, which is how a rename starts.
        this.tagList.addListSelectionListener(this);

        this.tagField = OrbitComponents.createTextField(16);
        // keyReleased watches this field for Enter to rename the selected tag.
        this.tagField.addKeyListener(this);

        this.addButton = OrbitComponents.createButton(Settings.getLanguage("gps_photography.sidebar.manage.tags.button.add", "Add"));
        this.addButton.addActionListener(this);

        this.removeButton = OrbitComponents.createButton(Settings.getLanguage("gps_photography.sidebar.manage.tags.button.remove", "Remove"));
        this.removeButton.addActionListener(this);

        JLabel tagLabel = OrbitComponents.createLabel(Settings.getLanguage("gps_photography.sidebar.manage.tags.label.tag", "Selected Tag") + " : ");
        JScrollPane listScrollPane = OrbitComponents.createScrollPane(this.tagList);
        listScrollPane.setPreferredSize(new Dimension(100, 120));

        JPanel fieldPanel = OrbitComponents.createPanel(new HorizontalLayout());
        fieldPanel.add(tagLabel, HorizontalLayout.place(0));
        fieldPanel.add(this.tagField, HorizontalLayout.place(2));

        JPanel fieldBar = OrbitComponents.createPanel(new FlowLayout());
        fieldBar.add(fieldPanel);

        JPanel buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
        buttonPanel.add(this.addButton, HorizontalLayout.place(0));
        buttonPanel.add(this.removeButton, HorizontalLayout.place(2));

        JPanel buttonBar = OrbitComponents.createPanel(new FlowLayout());
        buttonBar.add(buttonPanel);

        this.panel = OrbitComponents.createPanel(new BorderLayout());
        this.panel.add(listScrollPane, BorderLayout.NORTH);
        this.panel.add(fieldBar, BorderLayout.CENTER);
        this.panel.add(buttonBar, BorderLayout.SOUTH);
        this.panel.setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    /**
     * Fill the model of the tag list by the available tags.
     */
    public void fillTagsListModel(){
        // A new model is built on every call and swapped in, so the list mirrors the tag manager
        // exactly instead of being patched entry by entry.
        DefaultListModel model = new DefaultListModel();
        String[] tags = this.gpsPhotography.getTagManager().getTags();
        // A null tag array yields an empty list rather than an exception.
        if(tags != null){
            for(int num = 0; num < tags.length; num ++){
                String tag = tags[num];
                // The tag is both the label and the stored object, and Remove and rename read it
                // back through getObject.
                ItemHolder item = new ItemHolder(tag, tag);
                model.addElement(item);
            }
        }
        // JList.setModel clears the selection, so after every refresh no tag is selected.
        this.tagList.setModel(model);
    }

    @Override
    public void addedToWindow(ComponentWindow window) {
        this.componentWindow = window;

        Window internal = this.componentWindow.getWindow();
        // The preferred size of 300x200 is set before pack so that the window is sized to it.
        Components.setPreferredWidth(this.panel, 300);
        Components.setPreferredHeight(this.panel, 200);
        // Only a JFrame or a JDialog is made non-resizable and packed; any other Window type is
        // left unchanged.
        if (internal instanceof JFrame) {
            JFrame frame = (JFrame) internal;
            frame.setResizable(false);
            frame.pack();
        } else if (internal instanceof JDialog) {
            JDialog dialog = (JDialog) internal;
            dialog.setResizable(false);
            dialog.pack();
        }
    }

    @Override
    public ComponentWindow getComponentWindow() {
        return this.componentWindow;
    }

    @Override
    public JComponent getWindowComponent() {
        return this.panel;
    }

    @Override
    public Cursor getWindowCursor() {
        return null;
    }

    @Override
    public String getWindowTitle() {
        return this.title;
    }

    /**
     * Reset the view and rebuild the list of tags.
     */
    private void resetView(){
        // The field is emptied so the next typed text starts fresh.
        this.tagField.setText("");
        this.fillTagsListModel();
        // The search is rerun and the map repainted after every tag change.
        this.gpsPhotography.getControlCenter().search();
        this.gpsPhotography.repaintMap();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Adding tag
        if(event.getSource() == this.addButton){
            String tag = this.tagField.getText();
            // Whitespace-only text is ignored, but the untrimmed text is what gets checked and
            // stored, so " a " keeps its spaces.
            if(tag.trim().length() == 0) return;

            boolean exists = this.gpsPhotography.getTagManager().containsTag(tag); // test if the tag already exists in the list
            if(exists){
                String title = Settings.getLanguage("gps_photography.sidebar.manage.tags.warning.title", "Manage Tags");
                String message = Settings.getLanguage("gps_photography.sidebar.manage.tags.warning.message", "The tag already exists!");
                // On a duplicate only a warning appears, with no parent window; the field keeps
                // its text and the list is not rebuilt.
                MessageDialog.showWarningDialog(null, message, title);
            }
            else{
                this.gpsPhotography.getTagManager().addTag(tag);
                this.resetView();
            }
        }

        // Removing tag
        if(event.getSource() == this.removeButton){
            Object value = this.tagList.getSelectedValue();
            // Remove does nothing when no tag is selected.
            if(value == null) return;

            ItemHolder item = (ItemHolder) value;
            Object object = item.getObject();
            if(object == null) return;

            // The object is the tag String that fillTagsListModel placed in the ItemHolder.
            String tag = (String) object;
            this.gpsPhotography.getTagManager().removeTag(tag);
            this.resetView();
        }
    }

    @Override
    public void keyPressed(KeyEvent event) {

    }

    @Override
    public void keyReleased(KeyEvent event) {
        int code = event.getKeyCode();

        // Editing tag
        if(event.getSource() == this.tagField){
            // Enter renames rather than adds, so without a selected tag it does nothing.
            if(code == KeyEvent.VK_ENTER) {
                Object value = this.tagList.getSelectedValue();
                if(value == null) return;

                ItemHolder item = (ItemHolder) value;
                Object object = item.getObject();
                if(object == null) return;

                String oldTag = (String) object;
                String newTag = this.tagField.getText();
                // A blank new name is ignored; unlike Add, there is no duplicate check before
                // updateTag.
                if(newTag.trim().length() == 0) return;

                this.gpsPhotography.getTagManager().updateTag(oldTag, newTag);
                this.resetView();
            }
        }
    }

    @Override
    public void keyTyped(KeyEvent event) {

    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        if(event.getSource() == this.tagList){
            // The field is cleared first so that a deselection, which leaves no value, also leaves
            // the field empty.
            this.tagField.setText("");

            Object value = this.tagList.getSelectedValue();
            if(value == null) return;

            ItemHolder item = (ItemHolder) value;
            Object object = item.getObject();
            if(object == null) return;

            String tag = (String) object;
            this.tagField.setText(tag);
        }
    }
}
