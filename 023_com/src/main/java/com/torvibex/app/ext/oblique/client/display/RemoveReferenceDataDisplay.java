package com.torvibex.app.ext.oblique.client.display;

import com.torvibex.app.ext.oblique.project.local.wizard.ImportReferenceDataStep;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Display to remove a reference data.
 */

public class RemoveReferenceDataDisplay
	implements ComponentWindow.Content, ActionListener {

	private String title;
	private ImportReferenceDataStep step;
	private ComponentWindow componentWindow;
	private JPanel panel;
	private JList list;
	private JButton removeButton;

	/**
	 * Create the display
	 */

	public RemoveReferenceDataDisplay(ImportReferenceDataStep step) {
		super();
		this.title = Settings.getLanguage("oblique.display.remove.reference.data.title",
		"Remove reference data");
		this.step = step;
		list = OrbitComponents.createList();
		// Only one entry can be selected, so a single Remove click deletes the files of exactly
		// one reference data.
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		removeButton = OrbitComponents.createButton(
		Settings.getLanguage("oblique.display.remove.reference.data.button.remove",
		"Remove"));
		removeButton.addActionListener(this);
		JScrollPane scrollPane = OrbitComponents.createScrollPane(list);
		scrollPane.setPreferredSize(new Dimension(100, 120));
		JPanel px = OrbitComponents.createPanel(new HorizontalLayout());
		px.add(removeButton, HorizontalLayout.place(0));
		JPanel py = OrbitComponents.createPanel(new FlowLayout());
		py.add(px);
		panel = OrbitComponents.createPanel(new BorderLayout());
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(py, BorderLayout.SOUTH);
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
	}
	
	/**
	 * Add the file to the reference data list
	 * @param refDataList
	 * @param file
	 * @param name
	 */

	private static void addToReferenceData(ArrayList<ReferenceData> refDataList, File file, String name) {
	    // Matching is by exact, case-sensitive name. The first group with that name takes the
	    // file, otherwise a new group is appended, so list order follows the order in which names
	    // are first seen.
	    for (int i = 0; i < refDataList.size(); i++) {
    	    ReferenceData refData = refDataList.get(i);
    	    if (refData.isName(name)) {
    	        refData.addFile(file);
    	        return;
    	    }
	    }
	    ReferenceData refData = new ReferenceData(name);
	    refData.addFile(file);
	    refDataList.add(refData);
	}

	/**
	 * Fill the remove list model
	 */

	public void fillRemoveListModel() {
	    // Load all reference data into the list model
	    DefaultListModel listModel = new DefaultListModel();
		    String folderReferenceData = step.getFolderReferenceData();
		if (folderReferenceData != null) {
		    File folderRef = new File(folderReferenceData);
	        if (folderRef.exists()) {
	            // Group the files of the reference data by base name
	            File[] files = folderRef.listFiles();
	            ArrayList<ReferenceData> refDataList = new ArrayList<ReferenceData>();
	            for (int i = 0; i < files.length; i++) {
	                File file = files[i];
	                String name = file.getName();
	                // Files that share a base name form one entry, e.g. 'site.tif' and 'site.tfw'
	                // both become 'site'. A trailing dot left after the extension is replaced is
	                // dropped so such names still match.
	                name = Files.replaceExtension(name, "");
	                if (name.endsWith(".")) {
	                    name = name.substring(0, name.length()-1);
	                }
	                addToReferenceData(refDataList, file, name);
	            }
	            for (int i = 0; i < refDataList.size(); i++) {
	                ReferenceData refData = refDataList.get(i);
	                // The entry holds its ReferenceData as the object; actionPerformed reads it
	                // back from there to find the files to delete.
	                listModel.addElement(new ItemHolder(refData, refData.getName()));
	            }
	        }
		}
	    // The model is replaced even when nothing was found, so an unset or missing folder clears
	    // the previous entries.
	    list.setModel(listModel);
	}

	/**
	 * Called when added to the ComponentWindow
	 * 
	 * @param componentWindow
	 */

	public void addedToWindow(ComponentWindow componentWindow) {
		this.componentWindow = componentWindow;
		Window w = this.componentWindow.getWindow();
		// The panel has a fixed 200 by 200 size and the host window is packed to it and made
		// non-resizable, whether it is a frame or a dialog.
		Components.setPreferredWidth(panel, 200);
		Components.setPreferredHeight(panel, 200);
		if (w instanceof JFrame) {
			JFrame frame = (JFrame) w;
			frame.setResizable(false);
			frame.pack();
		} else if (w instanceof JDialog) {
			JDialog dialog = (JDialog) w;
			dialog.setResizable(false);
			dialog.pack();
		}
	}

	/**
	 * Returns the ComponentWindow to which we are related to
	 * 
	 * @return ComponentWindow
	 */

	public ComponentWindow getComponentWindow() {
		return componentWindow;
	}

	public JComponent getWindowComponent() {
		return panel;
	}

	public Cursor getWindowCursor() {
		return null;
	}

	public String getWindowTitle() {
		return title;
	}

	public static final class ReferenceData {
	    
	    private String name;
	    private ArrayList<File> files;
	    
	    public ReferenceData(String name) {
	        super();
	        this.name = name;
	        files = new ArrayList<File>();
	    }

	    /**
	     * Get name property
	     * @return The name property
	     */

	    public final String getName() {
	        return name;
	    }

	    /**
	     * Check if the given name is the name property.
	     * @param nameCmp
	     */

	    public final boolean isName(String nameCmp) {
	        return name.equals(nameCmp);
	    }

	    /**
	     * Add a file to the reference data
	     * @param file
	     */

	    public final void addFile(File file) {
	        files.add(file);
	    }

	    /**
	     * Get files property
	     * @return The files property
	     */

	    public final ArrayList<File> getFiles() {
	        return files;
	    }

	}

    /**
     * Some action was performed
     * @param ae
     */

    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == removeButton) {
            Object v = list.getSelectedValue();
            // No selection, or an entry without an object, means there is nothing to remove.
            if (v == null) {
                return;
            }
            
            ItemHolder ih = (ItemHolder)v;
            Object o = ih.getObject();
            if (o == null) {
                return;
            }

            ReferenceData refData = (ReferenceData)o;
            ArrayList<File> files = refData.getFiles();
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                Message.print("RemoveReferenceDataDisplay", "Deleting file '"+file.getPath()+"'");
                // Every file of the group is deleted from disk, one by one, with no confirmation
                // step.
                if (!file.delete()) {
                    Message.printError("RemoveReferenceDataDisplay", new IOException("Could not delete file '"+file.getPath()+"'"), "Error while removing reference data");
                }
            }

			try {
				// The list is rebuilt from the folder first so the removed entry disappears, then
				// the data type resources and the step components are refreshed. Failures here are
				// only logged; the deletes have already been attempted by then.
				fillRemoveListModel();
				step.getObliqueDataType().resetResources();
				step.updateComponents();
			} catch (Exception e) {
                Message.printError("RemoveReferenceDataDisplay", e, "Error while refreshing after remove reference data");
			}
        }
    }

}
