package com.torvibex.app.tool.scanviewer;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.widget.WidgetContainer;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * This tool provides a simple viewer for TorviBex
 */
public final class ScanViewer implements CursorManager.I_CursorSetter, WindowListener {

    /**
     * The title to set on the application window
     */
    private static String TITLE = "Scanviewer ";

    /**
     * The handle to the client
     */
    private I_OrbitClient client;

    /**
     * The scanviewer's single module
     */
    private ViewModule viewModule;

    /**
     * The action center that holds the actions
     */
    private ActionCenter actionCenter;

    /**
     * The bar of buttons
     */
    private OToolBar toolBar;

    /**
     * A component for managing an orbit dataset
     */
    private I_DataSet dataSet;

    /**
     * The frame containing the scanviewer
     */
    private JFrame frame;

    /**
     * True if the application has been exited
     */
    private boolean exited;

    /**
     * Constructor 0;
     * Creates a new scanviewer
     * @param client
     * @param viewportName 
     * @param showFrame Whether to show a frame
     * @throws Exception
     */
    public ScanViewer(I_OrbitClient client, String viewportName, boolean showFrame) throws Exception {

        //SETUP INTERNAL VARIABLES

        this.client = client;
        // With no client supplied, the viewer creates and opens its own. exit closes only the
        // dataset and viewport, never the client.
        if(this.client == null){
            this.client = OrbitClientFactory.create();
            this.client.open();
        }

        //CREATE A VIEW MODULE

        viewModule = new ViewModule(this, viewportName);

        //CREATE AN ACTION CENTER FOR THE RENDER OF THE VIEW MODULE

        actionCenter = new ActionCenter(this, viewModule.getFunctionManager());

        //CREATE A TOOLBAR

        this.toolBar = OrbitComponents.createToolBar();
        // Needs the view module's function manager to already hold the standard group, so the view
        // module must be created first.
        actionCenter.addToolButtons(toolBar);

        //CREATE A FRAME IF REQUESTED

        if(showFrame) {

            ScanViewer sv = this;
            JFrame f;

            //Create a frame and listen to its window events
            (f = OrbitComponents.createFrame(TITLE)).addWindowListener(sv);

            //Set the frame icon
            Image icon;
            // A null default icon leaves the frame's own icon in place.
            if((icon = MessageDialog.getDefaultFrameIcon()) != null) f.setIconImage(icon);

            //Add a toolbar and the view component to the content pane
            f.getContentPane().setLayout(new BorderLayout());
            f.getContentPane().add(sv.toolBar, BorderLayout.NORTH);
            f.getContentPane().add(sv.viewModule.getPanel(), BorderLayout.CENTER);
            // The view panel has no size of its own: packed without one the frame is 1x1.
            sv.viewModule.getPanel().setPreferredSize(new Dimension(800, 600));
            // The frame is sized here but is only shown by openDataSet after a successful open.
            f.pack();

            //Make sure that the message dialog library uses this frame by default
            MessageDialog.setDefaultFrame(f);
                    
            //Register the frame with the cursor manager
            CursorManager.addCursorSetter(sv);

            //Add the frame
            frame = f;
        }

        //ACTIVATE THE ZOOM IN FUNCTION

        viewModule.getFunctionManager().setActiveFunction(viewModule.getFunctionGroup().getZoomInFunction());

        Message.print("ScanViewer", "The scan viewer has been created successfully");
    }

    /**
     * Constructor 1
     * @param client The client to use
     * @param viewportName The name of the viewport
     * @throws Exception
     */
    public ScanViewer(I_OrbitClient client, String viewportName) throws Exception {
        // Always shows a frame.
        this(client, viewportName, true);
    }

    /**
     * Returns the client
     * @return
     */
    final I_OrbitClient getClient() {
        return client;
    }

    /**
     * Returns the component containing buttons
     * @return
     */
    public final JComponent getToolBar() {
        return toolBar;
    }

    /**
     * Returns the widget container associated with the scan viewer
     * @return
     */
    public final WidgetContainer getWidgetContainer() {
        return viewModule.getWidgetContainer();
    }

    /**
     * Returns the component used to view the data set
     * @return
     */
    public final JComponent getViewComponent() {
        return viewModule.getPanel();
    }

    /**
     * Returns the frame containing the scanviewer
     * @return
     */
    public final JFrame getFrame() {
        return frame;
    }

    /**
     * Open a server-based or memory-based dataset
     * @param dataSetName
     * @return
     */
    public final boolean openDataSet(String dataSetName) {
        // Null location and connection details open the dataset by name, and the local legend
        // lookup then applies.
        return openDataSet(dataSetName, null, null, null, null);
    }

    /**
     * Opens a server-based dataset or a file-based dataset
     * @param dataSetName
     * @param serverLocation
     * @param connectionName
     * @param connectionVariable
     * @param connectionType
     * @return
     */
    public final boolean openDataSet(String dataSetName, DataSetLocation serverLocation, String connectionName, String connectionVariable, String connectionType) {

        //CLOSE THE CURRENT DATASET IF NECESSARY

        if(dataSet != null) closeDataSet();
        
        //OPEN THE DATASET

        try{
            Message.print("ScanViewer", "Opening dataset '" + dataSetName + "'");
            if(serverLocation != null) Message.print("ScanViewer", "Dataset server is '" + serverLocation.getLocation() + "'");
            // If this throws, any previous dataset has already been closed, so dataSet stays null
            // and false is returned.
            dataSet = client.openDataSet(dataSetName, serverLocation, connectionName, connectionVariable, connectionType);
        }
        catch(Exception e){
            Message.printError("ScanViewer", e, "Error while trying to open dataset '" + dataSetName + "'");
            return false;
        }

        //OPEN THE LEGEND FILE LOCALLY IF IT EXISTS AND THE DATASET EXISTS LOCALLY

        if(serverLocation == null) {
            // Legend errors are only logged. The dataset stays open without the legend and the
            // open still succeeds.
            try{

                //Check if the file exists locally.
                //Test if a file at the dataset's location exists locally.

                String layerListFileName = getDataSetLayerListFileName(dataSetName);

                //If a file exists, then load and apply the layer list

                if(layerListFileName != null && layerListFileName.length() > 0) {
                    // Only a non-empty name reaches here, which means both the dataset file and
                    // its legend file exist.
                    Message.print("ScanViewer", "Adding local legend '" + layerListFileName + "'");
                    dataSet.setLegend(LegendStore.readLegend(layerListFileName));
                    dataSet.setLegendFileName(layerListFileName);
                }
            }
            catch(Exception e){
                Message.printError("ScanViewer", e, "Error while adding legend to dataset '" + dataSetName + "'");
            }
        }

        //ZOOM OUT

        try{
            // Zoom errors are only logged; the open still returns true.
            viewModule.zoomOut();
        }
        catch(Exception e){
            Message.printError("ScanViewer", e, "Error while zooming out");
        }

        //SET THE TITLE

        String title = null;
        // Any exception or a null user name falls back to the dataset name for the title.
        try {

            //use the user name if possible
            title = dataSet.getDataSetDescription().getUserName();

        } catch (Exception e) {
            Message.printError("ScanViewer", e, "Error while getting username of '" + dataSetName + "'");
        }
        if(title == null) title = dataSetName; //otherwise use the archive name

        //set the user name
        if (    frame != null) frame.setTitle(TITLE + " " + title);
         // The frame first becomes visible here, so a viewer whose opens all fail never shows its
         // frame.
         if(frame !=null) frame.setVisible(true);

        return true;

    }

    /**
     * Returns the ".olg" legend file next to a local dataset file, or an empty string if there is none
     * @param dataSetName
     * @return
     */
    private static String getDataSetLayerListFileName(String dataSetName) {
        // Names that are not local files return an empty string, which the caller treats as having
        // no legend.
        if(!new File(dataSetName).exists()) return "";
        int lastIndexOf = dataSetName.lastIndexOf('.');
        if(lastIndexOf < dataSetName.length() - new File(dataSetName).getName().length()) lastIndexOf = -1;
        // For example, "/data/city.osd" gives "/data/city.olg", while "/data/city" gives
        // "/data/city.olg" by appending the suffix.
        String legendFileName = lastIndexOf < 0 ? dataSetName + ".olg" : dataSetName.substring(0, lastIndexOf) + ".olg";
        return !new File(legendFileName).exists() ? "" : legendFileName;
    }


    /**
     * Returns the data set managed by the scanviewer (or null if no data set is open)
     * @return a dataset object
     */
    public final I_DataSet getDataSet() {
        return dataSet;
    }

    /**
     * Closes the dataset
     */
    public final void closeDataSet() {

        //CHECK THAT WE HAVE A DATASET TO CLOSE

        if(dataSet == null)return;

        //CLOSE THE DATASET

        try {
            // The dataset is dropped even if the client fails to close it, so the next open starts
            // with no dataset.
            client.closeDataSet(dataSet.getDataSetName());
        } catch (Exception e) {
            Message.printError("ScanViewer", e, "Error while closing dataset");
        }
        dataSet = null;
    }

    /**
     * Returns an object that introspects the functions that are visible in the scan viewer
     * @return
     */
    public final ViewportFunctionManager getFunctionManager() {
        return viewModule.getFunctionManager();
    }

    /**
     * Returns an object than can more easily be used to introspect the functions that are visible in the scan viewer
     * @return
     */
    public final StandardFunctionGroup getStandardFunctions() {
        return viewModule.getFunctionGroup();
    }

    /**
     * Zooms out the viewport
     * @throws Exception
     */
    public final void doZoomOut() throws Exception {
        viewModule.zoomOut();
    }

    /**
     * Centers the viewport at the given system coordinate
     * @param coord
     * @throws Exception
     */
    public final void doPanTo(Coordinate coord) throws Exception {
        viewModule.panTo(coord);
    }

    /**
     * General method to execute an action in the scan viewer
     * @param action
     * @param arguments
     * @return
     * @throws Exception
     */
    public final Object[] doAction(String action, Object[] arguments) throws Exception {
        // Only "PanTo" (any case) is handled, and it expects a Coordinate in arguments[0]. Other
        // actions do nothing, and every call returns null.
        if(action.equalsIgnoreCase("PanTo")){
            Coordinate point = (Coordinate) arguments[0];
            viewModule.panTo(point);
        }

        return null;
    }

    /**
     * Exits the scanviewer
     */
    public final void exit() {

        //SET THE CURSOR TO 'BUSY'

        CursorManager.setBusyCursor();

        //CLOSE DOWN EVERYTHING

        Message.print("ScanViewer", "Exiting scan viewer");
        // The dataset is closed before its viewport. Failures in either step are logged and do not
        // stop the exit.
        closeDataSet();
        viewModule.close();
        // Clearing frame makes the cursor callbacks and later exits skip the disposed frame.
        if(frame != null) { frame.dispose(); frame = null; }
        CursorManager.clearBusyCursor();

        //SET THE APPLICATION TO 'EXITED'

        exited = true;
    }

    /**
     * Returns true if the application has been exited
     * @return
     */
    public final boolean hasExited(){
        return exited;
    }

    /**
     * Reference: Java documentation
     * @param e
     */
    public final void windowActivated(WindowEvent e) {
    }

    /**
     * Reference: Java documentation
     * @param e
     */
    public final void windowClosed(WindowEvent e){
    }

    /**
     * Reference: Java documentation
     * @param e
     */
    public final void windowClosing(WindowEvent e) {
        // Closing the window runs the full exit, which also disposes the frame.
        exit();
    }

    /**
     * Reference: Java documentation
     * @param e
     */
    public final void windowDeactivated(WindowEvent e) { }

    /**
     * Reference: Java documentation
     * @param e
     */
    public final void windowDeiconified(WindowEvent e) { }

    /**
     * Reference: Java documentation
     * @param e
     */
    public final void windowIconified(WindowEvent e) { }

    /**
     * Reference: Java documentation
     * @param e
     */
    public final void windowOpened(WindowEvent e) { }

    /**
     * Reference: I_CursorSetter API
     */
    public final void setBusyCursor() {
        // Does nothing when no frame was requested or after exit has cleared it.
        if(frame != null) frame.setCursor(new  Cursor(Cursor.WAIT_CURSOR));
    }


    /**
     * Reference: I_CursorSetter API
     */
    public final void clearBusyCursor() {
        if(frame != null) frame.setCursor(Cursor.getDefaultCursor());
    }

}
