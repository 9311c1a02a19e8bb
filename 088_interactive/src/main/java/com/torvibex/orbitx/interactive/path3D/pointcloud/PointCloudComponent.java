package com.torvibex.orbitx.interactive.path3D.pointcloud;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Create a component for interactive path 3D UI used for point cloud with:
 * Reference label
 * Message label : add the active dataset as reference
 * Button 'Add' : add the link to the dataset selected in Dataset List
 * Button 'Clear' : clear the link (enable only if has link point cloud)
 *
 */
public class PointCloudComponent implements ActionListener {
    private UIFDesktop desktop;
    private IPointCloudListener listener;
    private String dialogTitle;
    private JPanel panel;
    private boolean enabled;

    private JLabel referenceLabel;
    private JLabel addDatasetLabel;
    private JButton addButton;
    private JButton clearButton;

    public PointCloudComponent(UIFDesktop desktop, IPointCloudListener listener, String dialogTitle) {
        this.desktop = desktop;
        this.listener = listener;
        this.dialogTitle = dialogTitle;

        enabled = false;

        referenceLabel = OrbitComponents.createLabel(OrbitNaming.getTextReference() + " : ");
        addDatasetLabel = OrbitComponents.createLabel(Settings.getLanguage("interactive.path3d.label.add_dataset", "Add active dataset"));
        addButton = OrbitComponents.createButton(Settings.getLanguage("interactive.path3d.button.add_dataset", "Add"));
        addButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.add_dataset.point_cloud.tooltip", "Add the link to the point cloud in Dataset List"));
        addButton.addActionListener(this);
        clearButton = OrbitComponents.createButton(Settings.getLanguage("interactive.path3d.button.clear", "Clear"));
        clearButton.setToolTipText(Settings.getLanguage("interactive.path3d.button.clear.point_cloud.tooltip", "Clear the link to the point cloud"));
        clearButton.addActionListener(this);

        JPanel line1, line2, line3;
        // line 1 : reference source
        line1 = OrbitComponents.createPanel(new HorizontalLayout());
        line1.add(referenceLabel, HorizontalLayout.place(0));
        line1.add(addDatasetLabel, HorizontalLayout.place(0));

        // line 2 : link reference
        line2 = OrbitComponents.createPanel(new HorizontalLayout());
        line2.add(addButton, HorizontalLayout.place(0));
        line2.add(clearButton, HorizontalLayout.place(5));

        // line 3 : button panel
        line3 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        // Wrapping the button row in a centered FlowLayout centers the buttons under the reference
        // line.
        line3.add(line2);

        panel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        panel.add(line1, VerticalLayout.place(0, true));
        panel.add(line3, VerticalLayout.place(5, true));
    }

    public JPanel getComponent() {
        return panel;
    }

    public void enabledComponents(boolean enable) {
        this.enabled = enable;

        if(!enabled) {
            referenceLabel.setEnabled(false);
            addDatasetLabel.setEnabled(false);
            addButton.setEnabled(false);
            clearButton.setEnabled(false);
        } else {
            referenceLabel.setEnabled(true);
            addDatasetLabel.setEnabled(true);
            addButton.setEnabled(true);
            // Read only here; actionPerformed never re-evaluates it, so it keeps this state after
            // Add or Clear until enabledComponents runs again.
            clearButton.setEnabled(listener.hasLinkPointCloud());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == addButton) {
            // Without a data type, Add does nothing and shows no message.
            if(listener.hasDataType()) { // has a type
                DataSetListItem selected = desktop.getDataSetList().getSelected();
                if(selected != null) {
                    String path = selected.getDataSetName();
                    String error;
                    // The selected dataset name is taken as a file path. The listener returns an
                    // error text, or null on success.
                    if((error = listener.addPointCloud(new File(path))) != null) {
                        Message.printError("PointCloudComponent", error);
                        MessageDialog.showErrorDialog(null, error, dialogTitle);
                    }
                    // Refresh runs even when adding failed.
                    listener.refreshPointCloud();
                }
                else {
                    String msg = Settings.getLanguage("interactive.path3d.message.add_dataset.point_cloud", "First select one point cloud dataset in Dataset List!");
                    Message.printWarning("PointCloudComponent",msg);
                    MessageDialog.showWarningDialog(null, msg, dialogTitle);
                }
            }
        }
        else if (e.getSource() == clearButton) {
            // Clear is ignored without a data type, like Add.
            if(listener.hasDataType()) { // has a type
                listener.removePointCloud();
                listener.refreshPointCloud();
            }
        }
    }

    /**
     * Resolved as a child of the given file, so a directory "/d/p" gives "/d/p/point_cloud.ini".
     */
    public static File getPointCloudFile(File shpFile) {
        return(new File(shpFile, "point_cloud.ini"));
    }

    public static File getPointCloudDirectory(File ctrlFile) {
        return(new File(ctrlFile, "point_cloud"));
    }

    /**
     * Only tests that the point cloud directory of the given file exists. On a miss it logs an error and returns false.
     */
    public static boolean hasPointCloudDirectory(File ctrlFile) {
        if(!getPointCloudDirectory(ctrlFile).exists()) {
            Message.printError("PointCloudComponent", "Can't find the 'point_cloud' directory.");
            return(false);
        }
        return(true);
    }

    /**
     * Check that the point cloud to compare is usable.
     *
     * @return an error message, or null if no error
     */
    public static String checkPointCloud(I_OrbitClient client, File currentFile, File compareFile) {
        try {
            // Check same path

            if ((currentFile != null) && currentFile.getPath().equals(compareFile.getPath())) {
                return "Source point cloud is the same as the point cloud to compare!";
            }

            // Check ord file is present
            File ordFile = new File(Files.replaceExtension(compareFile.getAbsolutePath(),"ord"));
            if (!ordFile.exists()) {
                return "No ord file found : " + ordFile.getAbsolutePath();
            }

            // Check Dataset is point cloud value

            // Open the DataSet
            I_DataSet dataset = client.openDataSet(compareFile.getAbsolutePath());
            if (dataset == null) {
                return "Can't open dataset : " + compareFile.getAbsolutePath();
            }

            try {
                // Method 1 : get crs - check if exist
                String code = dataset.getDataSetDescription().getCRS();
                if (code == null) {
                    client.closeDataSet(compareFile.getAbsolutePath());
                    return "No CRS found!";
                }

                // Method 2 : check the dataset is a point cloud
                if (!ResourceUtils.isPointCloudDataSet(dataset)) {
                    client.closeDataSet(compareFile.getAbsolutePath());
                    return "No point cloud dataset found!";
                }
            }
            catch(Exception ex) {
                client.closeDataSet(compareFile.getAbsolutePath());
                throw ex;
            }

            client.closeDataSet(compareFile.getAbsolutePath());

            // No error
            return null;
        }
        catch(Exception e) {
            Message.printError("PointCloudComponent", e, "Error while check source file (point cloud).");
            return "Error while check source file (point cloud).";
        }
    }

    /**
     * Read the "link" property of a property file.
     *
     * @return the link, or null if missing
     */
    private static String readLinkProperty(File propFile) throws Exception {
        String link;

        // Check property file
        if(!propFile.exists()) {
            return(null);
        }

        // Read property file
        Properties prop;
        prop = Resources.getProperties(propFile.getPath());
        if(prop == null) {
            return(null);
        }

        // Has Link ?
        Object objLink;
        objLink = prop.get("link");
        if(objLink == null) {
            return(null);
        }

        // Link String
        link = objLink.toString();
        return(link);
    }

    public static boolean hasLinkPointCloud(File propFile) {
        try {
            String link = readLinkProperty(propFile);
            if (link == null) {
                return (false);
            }

            // Check source file
            File file;
            file = new File(link);

            // Check file exists
            return (file.exists());
        }
        catch(Exception e) {
            Message.printError("PointCloudComponent", e, "Error while check link point cloud.");
            return(false);
        }
    }

    /**
     * Returns only the last path element of the link, or "" when there is none.
     * getLinkPointCloudFile returns null instead.
     */
    public static String getLinkPointCloudName(File propFile) {
        try {
            String link = readLinkProperty(propFile);
            if (link == null) {
                return ("");
            }

            // Check source file
            File file;
            file = new File(link);

            // return name
            return (file.getName());
        }
        catch(Exception e) {
            Message.printError("PointCloudComponent", e, "Error while get link point cloud name.");
            return("");
        }
    }

    public static String getLinkPointCloudFile(File propFile) {
        try {
            String link = readLinkProperty(propFile);
            if (link == null) {
                return (null);
            }

            // Check source file
            File file;
            file = new File(link);

            // return path
            return (file.getPath());
        }
        catch(Exception e) {
            Message.printError("PointCloudComponent", e, "Error while get link point cloud file.");
            return(null);
        }
    }

    /**
     * Write the link to the source file in the property file.
     *
     * @return an error message, or null if no error
     */
    public static String addPointCloud(File propFile, File sourceFile) {
        try {
            // Create property file
            Properties prop = new Properties();

            // Write source file in property file with link property name
            prop.setProperty("link", sourceFile.getPath());
            Resources.setProperties(propFile.getPath(), prop, "Orbit Point Cloud");

            // No error
            return null;
        }
        catch(Exception e) {
            Message.printError("PointCloudComponent", e, "Error while add point cloud with source file.");
            return "Error while add point cloud with source file.";
        }
    }

    /**
     * Does nothing when the property file is absent.
     */
    public static void removePointCloud(File propFile){
        if (propFile.exists()) {
            Files.deleteFile(propFile, false);
        }
    }
}
