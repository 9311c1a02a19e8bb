package com.torvibex.orbitx.pointcloud.datatype;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.AbstractDataType;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JPopupMenu;

/**
 * Class of pointcloud data type.
 */
public final class PointCloudDataType
        extends AbstractDataType
        implements DataType {

    /* Static datatype identifier. */
    public static final String TYPE = "pointcloud";

    /* Properties of the application. */
    private Properties properties;

    /* Parameter values for rendering. */
    private PointCloudLayer.RenderParameters renderParameters;
    /* Parameter control panel. */
    private PointCloudLayerControlPanel controlPanel;

    /* Image file name. */
    private String imageFileName;

    /* Client connection to orbit. */
    private I_OrbitClient orbitClient;
    /* Opened pointcloud datasets. */
    private ArrayList<DataSet> dataSets;


    ///////////////////////////////////////////////////
    // Instance
    ///////////////////////////////////////////////////

    /**
     * Creates new instance of pointcloud data type.
     */
    public PointCloudDataType(
            DataSetLocation location,
            Properties properties)
            throws Exception {
        super(location);

        this.properties = properties;
        Message.print(this.getClass().getSimpleName(),
                "Creating pointcloud datatype '" +
                        location.getLocation() + "'");

        // Open orbit client connection.
        orbitClient = OrbitClientFactory.create();
        // The client must be open before addPointCloudDataSet(String), which opens the dataset
        // through it.
        orbitClient.open();

        // Create parameter values for rendering.
        renderParameters = new
                PointCloudLayer.RenderParameters();

        // Location is the pointcloud dataset name.
        String locationName = location.getLocation();
        // The list must exist before addPointCloudDataSet, which reads and appends to it.
        dataSets = new ArrayList<DataSet>();

        try {
            addPointCloudDataSet(locationName);
        } catch (Exception e) {
            try {
                orbitClient.close();
            } catch (Exception ce) {
                Message.printError(this.getClass().getSimpleName(),
                        ce, "Error while closing orbit client");
            }
            throw e;
        }

        // The display name is the location name without path and extension. For example,
        // "data/scan.las" becomes "scan".
        location.setUserName(Files.trimPathAndExtension(locationName));
    }

    public PointCloudDataType(
            DataSetLocation location,
            DataSet dataSet,
            Properties properties)
            throws Exception {
        super(location);

        this.properties = properties;

        // Open orbit client connection.
        orbitClient = OrbitClientFactory.create();
        orbitClient.open();

        // Create parameter values for rendering.
        renderParameters = new
                PointCloudLayer.RenderParameters();

        // Add first dataset.
        dataSets = new ArrayList<DataSet>();
        // A null dataset leaves the list empty. getCRS then throws until a dataset is added.
        if (dataSet != null) {
            addPointCloudDataSet(dataSet);
        }
    }


    ///////////////////////////////////////////////////
    // Render
    ///////////////////////////////////////////////////

    /**
     * Returns current pointcloud parameters.
     */
    public final PointCloudLayer.RenderParameters
    getRenderParameters() {
        return renderParameters;
    }

    /**
     * Creates a control panel for setting the pointcloud parameters.
     */
    public final PointCloudLayerControlPanel
    getRenderParameterControlPanel(
            Component parent,
            boolean isPointCloudLayer,
            String userFilePath) {

        // Show a control panel.
        if (controlPanel == null) {

            // Create main control panel.
            JFrame frame = (JFrame)
                    Components.getParentFrame(parent);
            // Created once and cached. Later calls return this panel and ignore their own parent,
            // isPointCloudLayer and userFilePath.
            controlPanel = new PointCloudLayerControlPanel(
                    1,
                    frame,
                    renderParameters,
                    this,
                    true,
                    true
            );

            // Set boolean for colorizable types in combo box.
            controlPanel.setColorTypeComboBox();

            // Set initial colorization if not specified by user legend file.
            boolean userFileSet = controlPanel.setUserPointCloudLegendFile
                    (userFilePath);
            // A user legend file takes precedence over the default initial colorization.
            if (userFileSet) {
                controlPanel.refreshComponents();
            } else {
                controlPanel.setInitialColorization(isPointCloudLayer);
            }

            // Set position of control panel relative to the parent.
            if (parent.isShowing()) {
                // getLocationOnScreen throws IllegalComponentStateException for a component not on
                // screen, hence the isShowing check. The dialog is offset 30 pixels right and down
                // from the parent.
                Point p = parent.getLocationOnScreen();
                controlPanel.getDialog().setLocation(
                        p.x + 30,
                        p.y + 30
                );
            }
        }
        return controlPanel;
    }


    ///////////////////////////////////////////////
    // Datasets
    ///////////////////////////////////////////////

    /**
     * Returns opened datasets.
     */
    public final DataSet[] getPointCloudDataSets() {
        // Returns a new array, so changes to it do not alter the opened list.
        return dataSets.toArray(new DataSet[0]);
    }

    /**
     * Returns true if a dataset with the given name is opened.
     */
    public final boolean isPointCloudAvailable(String dataSetName) {
        if (dataSetName == null) {
            return false;
        }
        for (int i = 0; i < dataSets.size(); i++) {
            DataSet dataSet = dataSets.get(i);
            String curName = dataSet.getDataSetName();
            // Exact, case-sensitive name match.
            if (curName.equals(dataSetName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an opened DataSet.
     */
    public final void addPointCloudDataSet(DataSet dataSet)
            throws Exception {

        Message.print(this.getClass().getSimpleName(),
                "Adding pointcloud dataset '" +
                        dataSet.getDataSetName() + "'");

        // Verify CRS with first dataset.
        if (dataSets.size() > 0) {
            // Every dataset must share the CRS of the first. The strings are compared exactly, so
            // differently written but equal CRS strings are rejected and the dataset is not added.
            String crs1 = dataSets.get(0).getDataSetDescription().getCRS();
            String crs2 = dataSet.getDataSetDescription().getCRS();
            if (!crs2.equals(crs1)) {
                throw new RuntimeException("PointCloudDataType : New pointcloud dataset CRS " +
                        crs2 + " does not match first CRS " + crs1 + " (" +
                        dataSets.get(0).getDataSetName() + ")");
            }
        }

        dataSets.add(dataSet);
    }

    /**
     * Removes an opened DataSet.
     */
    public final boolean removePointCloudDataSet(
            DataSet dataSet,
            boolean close)
            throws Exception {
        // Removal uses equals. The method returns true even when the dataset was not in the list.
        dataSets.remove(dataSet);
        if (close) {
            dataSet.close();
        }
        return true;
    }

    /**
     * Opens and adds a DataSet.
     */
    public final DataSet addPointCloudDataSet(String dataSetName)
            throws Exception {
        Message.print(this.getClass().getSimpleName(),
                "Adding pointcloud dataset '" +
                        dataSetName + "'");
        I_DataSet dataSet = orbitClient.openDataSet(dataSetName);
        try {
            addPointCloudDataSet(dataSet);
        } catch (Exception e) {
            try {
                dataSet.close();
            } catch (Exception ce) {
                Message.printError(this.getClass().getSimpleName(),
                        ce, "Error while closing dataset");
            }
            throw e;
        }
        return dataSet;
    }

    /**
     * Removes a DataSet by name.
     */
    public final boolean removePointCloudDataSet(
            String dataSetName,
            boolean close)
            throws Exception {
        I_DataSet dataSet;
        // The lookup goes through the client, not the local list. An unknown name returns false
        // without touching the list.
        if ((dataSet = orbitClient.findDataSet(dataSetName)) == null) {
            return false;
        }
        return removePointCloudDataSet(dataSet, close);
    }


    ///////////////////////////////////////////////
    // DataType
    ///////////////////////////////////////////////

    /**
     * Returns image filename.
     */
    public final String getImageFileName() {
        return imageFileName;
    }

    /**
     * Sets image filename.
     */
    public final void setImageFileName(String fileName) {
        imageFileName = fileName;
    }

    /**
     * Returns type identifier.
     */
    public final String getDataTypeIdentifier() {
        return TYPE;
    }

    /**
     * Returns the spatial reference information of the datatype.
     */
    public final String getCRS() throws Exception {
        // All datasets share the first one's CRS (see addPointCloudDataSet). With no datasets this
        // throws IndexOutOfBoundsException.
        return dataSets.get(0).getDataSetDescription().getCRS();
    }

    /**
     * Returns the spatial geographic bounds information of the data type.
     */
    public final SpatialBounds getSpatialBounds()
            throws Exception {
        // Union of all dataset bounds. With no datasets the result is a fresh, empty
        // SpatialBounds.
        SpatialBounds b = new SpatialBounds();
        for (DataSet dataSet : dataSets) {
            b.add(dataSet.getBounds());
        }
        return b;
    }

    /**
     * Gets types embedded as sub-groups in this datatype.
     */
    public final DataType[] getEmbeddedDataTypes() {
        return new DataType[0];
    }

    /**
     * Creates layers associated with this datatype.
     */
    public final Layer[] createLayers(Object parent) {
        // The layer gets this same renderParameters instance, so edits made through the control
        // panel reach the layer.
        return new Layer[]{new PointCloudLayer(this,
                getLocation(), renderParameters)};
    }

    /**
     * Returns true if the provided layer was created by this datatype.
     */
    public final boolean hasCreatedLayer(Layer layer) {
        if (!(layer instanceof PointCloudLayer))
            return false;
        PointCloudLayer pcLayer = (PointCloudLayer) layer;
        DataSetLocation location = pcLayer.getDataTypeLocation();
        // A layer belongs to this datatype when its recorded location matches this one.
        return location.same(this.getLocation());
    }

    /**
     * Edits the parameters of the specified layer.
     */
    public final void editLayerParameters(
            Layer layer,
            Component parent,
            LayerUseContext context) {
        if ((!(layer instanceof PointCloudLayer)))
            return;
        PointCloudLayer pcLayer = (PointCloudLayer) layer;
        PointCloudLayerControlPanel controlPanel =
                pcLayer.getParameterControlPanel(parent,
                        false, null);
        controlPanel.setLayerUseContext(
                pcLayer,
                context,
                false);
        controlPanel.setVisible(true);
    }

    /**
     * Returns a list of mouse gestures supported by a specified layer.
     */
    public final MouseGesture[] getLayerMouseGestures(Layer layer) {
        return new MouseGesture[0];
    }

    /**
     * Returns overlay objects that are to be added to the screen,
     * given the specified validated layer.
     */
    public final ViewOverlay[] getLayerOverlays(Layer layer) {
        return new ViewOverlay[0];
    }

    /**
     * Allows layers to add their own menu items.
     */
    public final void addLayerActions(
            Layer layer,
            JPopupMenu menu) {
    }

    @Override
    public final void closeGroup() throws Exception {

        for (DataSet dataSet : dataSets) {
            // Each close is guarded so one failing dataset does not stop the rest, or the client,
            // from closing.
            try {
                dataSet.close();
            } catch (Exception e) {
                Message.printError(this.getClass().getSimpleName(),
                        e, "Error while closing dataset");
            }
        }
        dataSets.clear();

        if (orbitClient != null) {
            try {
                orbitClient.close();
            } catch (Exception e) {
                Message.printError(this.getClass().getSimpleName(),
                        e, "Error while closing orbit client");
            }
        }
        // Nulled so that a repeated closeGroup skips the client close through the null check
        // above.
        orbitClient = null;

        // The superclass is closed last, after this type's own datasets and client.
        super.closeGroup();
    }


    ///////////////////////////////////////////////
    // Data checks
    ///////////////////////////////////////////////

    /**
     * Checks if the first pointcloud dataset contains color data.
     *
     * @see HasColorCheck#hasColor2
     */
    public final boolean hasColor() throws Exception {
        // Only the first dataset is checked. Its name is passed to the file-based check rather
        // than sampling points.
        if (dataSets.size() == 0)
            return false;
        return HasColorCheck.hasColor2(dataSets.get(0).getDataSetName());
    }

    /**
     * Checks if the first pointcloud dataset contains intensity data.
     *
     * @see HasColorCheck#hasIntensity2
     */
    public final boolean hasIntensity() throws Exception {
        if (dataSets.size() == 0)
            return false;
        return HasColorCheck.hasIntensity2(dataSets.get(0).getDataSetName());
    }

    /**
     * Checks if the first pointcloud dataset contains classification data.
     *
     * @see HasColorCheck#hasClassification2
     */
    public final boolean hasClassification() throws Exception {
        if (dataSets.size() == 0)
            return false;
        return HasColorCheck.hasClassification2(dataSets.get(0).getDataSetName());
    }

}
