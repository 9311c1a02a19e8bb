package com.torvibex.app.tool.scanviewer;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewStateWidget;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.orbitx.uif.viewport.widget.WidgetContainer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Owns one client viewport and the component, function group, widgets and panel that display it
 * for a ScanViewer.
 */
class ViewModule {

    private ScanViewer viewer;
    private I_Viewport viewport;
    private String viewportName;
    private I_ViewportComponent viewportComponent;
    private WidgetContainer widgetContainer;
    private ViewportFunctionManager functionManager;
    private StandardFunctionGroup functionGroup;
    private DataSetList dataSetList;
    private JPanel panel;

    ViewModule(ScanViewer viewer, String viewportName) throws Exception {

        this.viewer = viewer;
        this.viewportName = viewportName;

        // Must exist before the StandardFunctionGroup, which is built from it.
        dataSetList = new DataSetList(this.viewer.getClient(), false);

        double initialScale;

        //CREATE THE VIEWPORT

        int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
        // Pixels per metre of screen. For example, at 96 dpi this is 100 * 96 / 2.54 ≈ 3779.5.
        initialScale = 100.0 * screenResolution/2.54; //screen scale

        ViewDefinition vd = new ViewDefinition(500, 500, 0, initialScale);
        // The viewport is opened under a prefixed name, and close must build the same name to find
        // it.
        this.viewport = this.viewer.getClient().openViewport("scanviewport_" + this.viewportName, vd);

        //CREATE A COMPONENT FOR THE VIEW

        //Create a viewport component for rendering
        this.viewportComponent = new ViewportComponent(this.viewport, true, true);
        this.viewportComponent.getComponent().setBackground(Color.white);

        //Create the function manager
        this.functionManager = new ViewportFunctionManager(this.viewportComponent);

        //Create an standard suite of functionalities for viewing and setting the setup list
        this.functionGroup = new StandardFunctionGroup(this.functionManager, dataSetList);
        // The group must be registered here before ActionCenter looks it up in this manager.
        this.functionManager.add(this.functionGroup);

        //Create a widget container with a view state widget (for zoom)
        this.widgetContainer = new WidgetContainer(this.viewportComponent);
        this.widgetContainer.addWidget(new ViewStateWidget(null, this.widgetContainer));

        //CREATE A PANEL CONTAINING THE COMPONENT FOR RENDERING THE IMAGE

        this.panel = OrbitComponents.createPanel(new BorderLayout());
        this.panel.add(this.widgetContainer.getComponent(), BorderLayout.CENTER);

    }

    final JComponent getPanel() {
        return panel;
    }

    /**
     * Shows only the viewer's current dataset and fits the view to its bounds. With no dataset,
     * the viewport's layers and view are left unchanged.
     */
    final void zoomOut() throws Exception {

        //CREATE A NEW LAYER SETUP LIST

        LayerList list = null;

        //ASSOCIATE THE CORRECT LAYER SETUP FOR EACH DATASET IN THE DATASET LIST
        list = new LayerList();
        I_DataSet activeDataSet = viewer.getDataSet();
        if(activeDataSet == null){
            Message.print("ViewModule", "There is no dataset to add to the LayerSetupList");
            list = null;
        }
        else{
            list.add(new DataSetLayer(activeDataSet.getDataSetName()));
            Message.print("ViewModule", "Dataset '" + activeDataSet.getDataSetName() + "' is visible");
        }

        //SET A NEW LAYERLIST TO THE VIEWPORT

        if(list == null) return;
        viewport.setLayerList(list);

        //ZOOM OUT

        //Get the bounds of the dataset
        SpatialBounds bounds = viewer.getDataSet().getBounds();

        //Update the view's definition
        ViewDefinition vd = viewport.getViewDefinition();
        // Fits the view to the whole extent of the dataset just put in the layer list.
        vd.setBoundsSystemArea(bounds);
        viewport.setViewDefinition(vd);

        //Render the viewport after a zoom out
        viewportComponent.render();
    }

    /**
     * Centers the viewport at a given location
     * @param c
     * @throws Exception
     */
    final void panTo(Coordinate c) throws Exception {
        ViewDefinition vd = viewport.getViewDefinition();
        // Keeps the current scale and orientation and moves only the centre.
        vd.setPointSystemArea(c.getX(), c.getY(), vd.getScale(), vd.getOrientation());
        viewport.setViewDefinition(vd);
        viewportComponent.render();
    }

    final ViewportFunctionManager getFunctionManager(){
        return functionManager;
    }

    final WidgetContainer getWidgetContainer(){
        return widgetContainer;
    }

    final StandardFunctionGroup getFunctionGroup(){
        return functionGroup;
    }

    final void close(){
        try{
            // Errors are logged rather than thrown, so ScanViewer.exit still disposes the frame
            // and marks itself exited.
            viewer.getClient().closeViewport("scanviewport_" + viewportName);
        }
        catch(Exception e){
            Message.printError("ViewModule", e, "Error while closing client");
        }
    }

}
