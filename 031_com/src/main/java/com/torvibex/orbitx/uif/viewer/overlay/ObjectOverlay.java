package com.torvibex.orbitx.uif.viewer.overlay;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ZModel;
import com.torvibex.orbit.core.coordinate.ZModelHorizontal;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.modifier.DynamicRangeMap;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.style.BasicStyle;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Object overlay on a viewport.
 * 
 */
public final class ObjectOverlay implements I_ViewportOverlay {
    /** Parent viewer. */
    private Viewer viewer;
    /** Parent Orbit desktop. */
    private UIFDesktop desktop;
    /** Render parameters. */
    private RenderParameters parameters;
    /** Object overlay context. */
    private ObjectOverlayContext context;

    /**
     * Creates an object overlay.
     * 
     * @param viewer parent viewer
     * @param desktop parent desktop
     * @param parameters render parameters
     * @param context object overlay context
     */
    public ObjectOverlay(Viewer viewer, UIFDesktop desktop, RenderParameters parameters, ObjectOverlayContext context) {
        this.viewer = viewer;
        this.desktop = desktop;
        this.parameters = parameters;
        this.context = context;
    }

    /**
     * Checks if this data-set can support object overlay.
     * Point cloud, TIN/DEM and mesh data-sets are not supported; otherwise at least
     * one model must have spatial object type 1, 5 or 6.
     * 
     * @param dataSet data-set
     * @return if object overlay is possible
     */
    public static boolean canOverlay(I_DataSet dataSet) {
        // Any exception makes the data-set unsupported, after logging. Point cloud, TIN/DEM and
        // mesh data-sets are rejected before their models are read.
        try {
            if (ResourceUtils.isPointCloudDataSet(dataSet)) {
                return false;
            }
            else if (ResourceUtils.isTinDemDataSet(dataSet)) {
                return false;
            }
            else if (ResourceUtils.isMeshDataSet(dataSet)) {
                return false;
            }
            else {
                // One supported model is enough. A data-set with no model definitions is
                // unsupported.
                boolean supported = false;
                ModelDefinition[] definitions = dataSet.getModelDefinitions();
                for (int i = 0; i < definitions.length; i++) {
                    boolean isPoint = definitions[i].getSpatialObjectType() == 1;
                    boolean isLine = definitions[i].getSpatialObjectType() == 5;
                    boolean isPolygon = definitions[i].getSpatialObjectType() == 6;
                    if (isPoint || isLine || isPolygon) {
                        supported = true;
                    }
                }
                return supported;
            }
        }
        catch (Exception ex2) {
        	Message.printError("ObjectOverlay", ex2, "Error while checking for possible overlay");
            return false;
        }
    }

    /**
     * Returns the object overlay cache of the viewer, creating it if needed.
     * 
     * @param viewer viewer
     * @return object overlay cache
     */
    static ObjectOverlayCache getOverlayCache(MapViewer viewer) {
        // The cache lives as a viewer property and is created on first use, so this method never
        // returns null.
        ObjectOverlayCache cache = (ObjectOverlayCache)viewer.getProperty("ObjectOverlayCache");
        if (cache == null) {
        	cache = new ObjectOverlayCache();
            viewer.setProperty("ObjectOverlayCache", cache);
        }
        return cache;
    }

    /**
     * Selects the Z model: none for models with a z component, else the reference model.
     * 
     * @param definition model definition
     * @param referenceModel reference model
     * @return Z model
     */
    private static ZModel selectModel(ModelDefinition definition, ZModel referenceModel) {
        // Models with their own z are projected with no Z model. Flat models take the fixed height
        // of the reference model.
        if (definition.getCoordinateModel().hasComponent("z")) {
            return null;
        }
        return referenceModel;
    }

    /**
     * Creates view definition.
     * 
     * @param projection view projection
     * @return view definition
     */
    private static ViewDefinition createViewDefinition(ViewProjection projection) {
        int pw = projection.getWidth();
        int ph = projection.getHeight();
        ViewDefinition definition = new ViewDefinition(pw, ph, 0, 3779.5275590551178);
        definition.setPointSystemArea(0.0, 0.0, 0.00026458333333333336, 0.0);
        definition.setAlignmentX(0.0);
        definition.setAlignmentY(0.0);
        // The scale of 1 by -1 flips the y axis between view and device coordinates.
        definition.setDeviceTransform(AffineTransform.getScaleInstance(1.0, -1.0));
        definition.setCRS(projection.getCRS());
        return definition;
    }

    /**
     * Renders data-sets on the overlay.
     * 
     * @param dataSets data-sets
     * @param referenceModel reference model
     * @param overlayCache overlay cache
     * @param definition view definition
     * @param parameters render parameters
     * @param g2 view graphics
     * @param selectedObjectList reference to the list of selected objects
     * @param context object overlay context
     * @throws Exception exception
     */
    private static void renderDataSets(ArrayList<I_DataSet> dataSets, 
    		ZModel referenceModel,
            ObjectOverlayCache overlayCache, 
            ViewDefinition definition, 
            RenderParameters parameters, 
            ViewGraphics g2,
            ObjectList selectedObjectList,
            ObjectOverlayContext context) throws Exception {
        ViewProjection projection = definition.getProjection();
        String crs = projection.getCRS();
        // Without a view CRS nothing can be transformed, so nothing is rendered.
        if (crs == null) {
            return;
        }
        // The cache is queried around this origin, expressed in the view CRS.
        CRSCoordinate projectionOrigin = new CRSCoordinate(crs, projection.getOrigin().getCoordinate());
        ViewDefinition renderDefinition = createViewDefinition(projection);
        for (I_DataSet dataSet : dataSets) {
            // Closed data-sets are not drawn and are evicted from the cache when one is in use.
            if (dataSet.isClosed()) {
                if (overlayCache != null) {
                    overlayCache.removeDataSet(dataSet);
                }
            }
            else {
                boolean canOverlay = canOverlay(dataSet);
                if (canOverlay) {
                    ObjectWrapper[] wrappers;
                    // With no cache, only the objects of this data-set that are in the selected
                    // list are rendered, transformed into the view CRS. With a cache, objects are
                    // fetched around the projection origin within the buffer distance.
                    if (overlayCache == null) {
                        wrappers = ObjectWrapper.transform(selectedObjectList.listDataSet(dataSet.getDataSetName()),
                                ViewTransform.create(dataSet.getDataSetDescription().getCRS(), crs));
                    }
                    else {
                    	wrappers = overlayCache.getObjects(projectionOrigin, parameters.bufferDistance, dataSet);
                    }
                    if (wrappers.length != 0) {
                        Legend legend = dataSet.getLegend();
                        // The unit carries no models and only supplies the legend to the render
                        // manager.
                        DataSetUnit dsu = DataSetUnit.fromName(dataSet.getDataSetName(), new Model[0], legend);
                        RenderManager manager = RenderManager.createForLayerList(dsu, new LayerList(), renderDefinition, null);
                        ModelDefinition[] modelDefinitions = ObjectWrapper.getModels(wrappers, dataSet);
                        for (ModelDefinition modelDefinition : modelDefinitions) {
                            ZModel model = ObjectOverlay.selectModel(modelDefinition, referenceModel);
                            LegendSetup legendSetup = legend.getForModel(modelDefinition.getId());
                            // Models with no legend setup are not rendered.
                            if (legendSetup == null) continue;
                            legendSetup.prepareForRendering(manager);
                            ModifierSet modifiers = new ModifierSet();
                            // The modifier gets the complement of the overlay transparency. The
                            // default of 0.1 gives 0.9.
                            modifiers.add(Modifier.create(BasicStyle._TRANSPARENCY, new Double(1.0 - parameters.getTransparency())));
                            legendSetup.prepareForModifierSet(modifiers, manager);
                            manager.setDynamicRangeMap(new DynamicRangeMap(legendSetup, dataSet));
                            manager.setCustomProperty("SS_RB_V", Boolean.FALSE);
                            manager.setCustomProperty("SS_RB_C", selectedObjectList.getObjectColor());
                            ArrayList<SpatialInformationObject> selectedObjects = new ArrayList<SpatialInformationObject>();
                            SpatialInformationObject[] objects = ObjectWrapper.getObjects(wrappers, dataSet, modelDefinition);
                            for (SpatialInformationObject object : objects) {
                                // Objects rejected by the context are dropped from both passes.
                                // Without a context the restriction flag has no effect.
                                if (context != null && parameters.isRestrictByAttributeValue()) {
                                    if (context.restrictByAttributeValue(modelDefinition, "Attributes", object)) continue;
                                }
                                // Objects in the selection list are only collected here. Drawing
                                // them now as well would render them twice.
                                if (selectedObjectList.containsReference(new ObjectReference(dataSet.getDataSetName(),
                                		modelDefinition.getId(),
                                		object.getObjectId()))) {
                                    selectedObjects.add(object);
                                    continue;
                                }
                                // Projection can give null for an object, and such objects are
                                // skipped.
                                SpatialInformationObject projectedObject = ObjectProjection.projectObject(object, model, projection);
                                if (projectedObject == null) continue;
                                legendSetup.renderZ(manager, dataSet, modelDefinition, projectedObject, null, g2);
                            }
                            // Selected objects skip the first pass and are drawn here afterwards
                            // with the highlight modifiers, so they paint over the unselected
                            // objects of the same model.
                            if (selectedObjects.size() == 0) continue;
                            // SS_RB_V is FALSE for the first pass (set above) and TRUE only for
                            // this highlight pass. It is reset to FALSE for each following model.
                            manager.setCustomProperty("SS_RB_V", Boolean.TRUE);
                            ModifierSet highlightRM = legendSetup.createHighlightModifierSet(selectedObjectList.getObjectColor(), 
                            		selectedObjectList.getObjectLineWidth());
                            legendSetup.prepareForModifierSet(highlightRM, manager);
                            for (SpatialInformationObject selectedObject : selectedObjects) {
                                SpatialInformationObject sio = selectedObject;
                                SpatialInformationObject projectedObject = ObjectProjection.projectObject(sio, model, projection);
                                if (projectedObject == null) continue;
                                legendSetup.renderZ(manager, dataSet, modelDefinition, projectedObject, 
                                		null, 
                                		g2);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Return true if the data-set has 3 coordinate components.
     * 
     * @param dataSet data-set
     * @return true if the data-set has 3 coordinate components
     */
    private static boolean isThreeDimensional(I_DataSet dataSet) {
        // A data-set with no model definitions counts as three-dimensional, because the loop never
        // returns false. Any exception gives false and is logged.
        try {
            ModelDefinition[] definitions = dataSet.getModelDefinitions();
            for (ModelDefinition definition : definitions) {
                if (definition.getCoordinateModel().hasComponent("z")) continue;
                return false;
            }
            return true;
        }
        catch (Exception ex) {
        	Message.printError("ObjectOverlay", ex, "Error while checking for 3D");
            return false;
        }
    }

    /**
     * Renders object overlay on the view-buffer. This method performs following steps:
     * <ol>
     * <li> Create a view definition, using the buffer distance as fetch radius for small tilts
     * <li> Create a layer list for buffered rendering
     * <li> Render the buffered view
     * <li> Merge the rendered view into the view-buffer using the transparency
     * <li> Render the data-set objects
     * </ol>
     * 
     * @param parent parent overlay
     * @param zModel reference z model
     * @param viewBuffer view-buffer to whom object overlay will be merged
     * @param g2 Graphics2D
     * @param definition view definition
     * @param selectedObjectList reference to the list of selected objects
     * @param context object overlay context
     * @throws Exception exception
     */
    private static void renderBuffered(ObjectOverlay parent, 
    		ZModelHorizontal zModel, 
    		ViewBuffer viewBuffer, 
    		Graphics2D g2, 
    		ViewDefinition definition,
            ObjectList selectedObjectList,
            ObjectOverlayContext context) 
    	throws Exception {
        ViewDefinition renderDefinition = definition.copy();
        renderDefinition.setFillBackground(true);
        ViewProjection p = renderDefinition.getProjection();
        // Limit the fetch radius to the buffer distance only while the view tilts by less than 20
        // degrees either way. Steeper views keep the fetch radius of the copied definition.
        if (Math.abs(p.getTilt()) < 20.) {
            renderDefinition.setFetchRadius(parent.parameters.getBufferDistance());
        }
        // The viewer keeps one extra view buffer between renders. It is dropped when its size no
        // longer fits the definition and a new one is created. Otherwise it is restarted with the
        // new definition.
        ViewBuffer viewBuffer2 = (ViewBuffer)parent.viewer.getProperty("ObjectOverlayViewBuffer");
        if (viewBuffer2 != null  && !viewBuffer2.hasSize(renderDefinition)) {
            viewBuffer2 = null;
        }
        if (viewBuffer2 == null) {
            viewBuffer2 = new ViewBuffer(renderDefinition);
        } else {
            viewBuffer2.startRendering(renderDefinition, true);
        }
        LayerList layerList = new LayerList();
        for (I_DataSet dataSet : parent.parameters.getDataSets()) {
            DataSetLayer layer;
            // Data-sets whose models all have a z component are layered without a Z model. All
            // others are placed on the horizontal reference plane.
            if (isThreeDimensional(dataSet)) {
                layer = new DataSetLayer(dataSet, null, null);
            } else {
                layer = new DataSetLayer(dataSet, zModel, null);
            }
            layerList.add(layer);
        }
        I_Viewport vp = parent.viewer.getOrbitClient().openViewport(null, renderDefinition);
        try {
            vp.render(new DisplayBufferMono(viewBuffer2), renderDefinition, layerList, true, true, new TreeMap<String, Object>());
        } finally {
            vp.close();
        }
        Color background = renderDefinition.getBackground();
        if (background == null) {
            background = Color.WHITE;
        }
        // Blend the separately rendered view into the target buffer at the overlay transparency.
        // The background colour is passed with it and falls back to white when the definition has
        // none.
        viewBuffer.getColorBuffer().merge(viewBuffer2.getColorBuffer(), background.getRGB(), parent.parameters.getTransparency());
        // Store the buffer so the next render can reuse it.
        parent.viewer.setProperty("ObjectOverlayViewBuffer", viewBuffer2);
        // No cache is passed, so only objects from the selected list are drawn. They are painted
        // after the merge so they sit on top of the merged image.
        renderDataSets(parent.parameters.getDataSets(),
        		zModel, 
        		null, 
        		renderDefinition, 
        		parent.parameters, 
        		new ViewGraphics(g2), 
                selectedObjectList, 
                context);
    }

    /**
     * Renders object overlay on the viewport.
     * 
     * @param g2 Graphics2D
     * @param definition view definition
     * @param properties properties
     */
    @Override
    public final void renderViewportOverlay(final Graphics2D g2, 
    		final ViewDefinition definition, 
    		final TreeMap<String, Object> properties) {
        // Outside printing the overlay is always drawn. For a print snapshot the viewing manager
        // decides per viewer name.
        Boolean forPrint = (Boolean)properties.get("ForPrint");
        boolean printVisible;
        if (forPrint == null || !forPrint) {
            printVisible = true;
        }
        else {
            printVisible = this.desktop.getViewingManager().isVisibleOnSnapshotWithViewerName(properties, this.viewer.getName());
        }
        if (!printVisible) {
            return;
        }
        // With no data-sets there is nothing to draw.
        if (this.parameters.getDataSets().size() == 0) {
            return;
        }
        try {
            double groundHeight = this.viewer.getGroundHeight();
            // The reference height is the ground height plus the 2D vertical offset. For example,
            // ground 100.0 and offset 2.0 give a fixed z of 102.0.
            ZModelHorizontal zModel = new ZModelHorizontal(groundHeight + this.parameters.getVerticalOffset2D());
            ObjectList selectedObjectList = this.desktop.getSelectedObjectList();
            // When the flag is set, objects are drawn straight through the overlay cache.
            // Otherwise the overlay goes through a separately rendered view buffer, which needs a
            // ViewBuffer in the properties.
            if (this.parameters.bufferedRendering) {
                Message.print("ObjectOverlay", "Rendering buffered object overlay, ground height is " + 
                		groundHeight + ", referenceZ is " + zModel.getFixedZ() + 
                		", buffer distance is " + this.parameters.bufferDistance);
                ObjectOverlay.renderDataSets(this.parameters.getDataSets(), 
                		zModel, 
                		ObjectOverlay.getOverlayCache(this.viewer), 
                		definition, 
                		this.parameters, 
                		new ViewGraphics(g2), 
                		selectedObjectList, 
                		this.context);
            }
            else {
            	Message.print("ObjectOverlay", "Rendering direct object overlay, ground height is " 
            			+ groundHeight + ", referenceZ is " + zModel.getFixedZ());
                ViewBuffer viewBuffer = (ViewBuffer)properties.get("ViewBuffer");
                // Without a target buffer the merge cannot happen, so the render is abandoned
                // after logging.
                if (viewBuffer == null) {
                	Message.printError("ObjectOverlay", "No view buffer to render direct object overlay");
                    return;
                }
                ObjectOverlay.renderBuffered(this, zModel, viewBuffer, g2, definition, selectedObjectList, this.context);
            }
        }
        catch (Exception ex) {
            Message.printError("ObjectOverlay", ex, "Error while rendering object overlay");
        }
    }

    /**
     * Selects objects given a box in viewer view coordinates.
     * This method selects objects withing data-sets loaded.
     * For data-set not supported for object overlay no object are returned.
     * 
     * @param definition view definition
     * @param x coordinate of the pick box
     * @param y coordinate of the pick box
     * @param width width of the pick box
     * @param height height of the pick box
     * @param singleObject if only a single object should be selected
     * @param selectedOnly if only selected objects should be included
     * @return object references
     * @throws Exception exception
     */
    public final ArrayList<ObjectWrapper> selectObjects(final ViewDefinition definition, 
    		final int x, 
    		final int y, 
    		final int width, 
    		final int height, 
    		final boolean singleObject, 
    		final boolean selectedOnly) 
    	throws Exception {
        ArrayList<ObjectWrapper> selectedObjects = new ArrayList<ObjectWrapper>();
        // The pick box spans (x, y) to (x + width, y + height) in view coordinates. For example,
        // 10, 20, 5, 5 gives 10..15 by 20..25.
        SpatialBounds bounds = new SpatialBounds();
        bounds.addXY(x, y);
        bounds.addXY(x + width, y + height);
        ArrayList<I_DataSet> dataSets = this.parameters.getDataSets();
        ObjectList selectedObjectList = this.desktop.getSelectedObjectList();
        ObjectOverlayCache overlayCache = ObjectOverlay.getOverlayCache(this.viewer);
        double groundHeight = this.viewer.getGroundHeight();
        ZModelHorizontal referenceModel = new ZModelHorizontal(groundHeight + this.parameters.getVerticalOffset2D());
        ViewProjection projection = definition.getProjection();
        String crs = projection.getCRS();
        // Without a view CRS the result is null rather than an empty list.
        if (crs == null) {
            return null;
        }
        CRSCoordinate projectionOrigin = new CRSCoordinate(crs, projection.getOrigin().getCoordinate());
        ObjectOverlay.createViewDefinition(projection);
        CoordinateTransform transform = null;
        for (I_DataSet dataSet : dataSets) {
            if (dataSet.isClosed() || !ObjectOverlay.canOverlay(dataSet)) continue;
            // The transform from data-set CRS to view CRS is rebuilt for every data-set and reused
            // below to map hits back.
            transform = ViewTransform.create(dataSet.getDataSetDescription().getCRS(), crs);
            ObjectWrapper[] wrappers;
            if (overlayCache == null) {
                wrappers = ObjectWrapper.transform(selectedObjectList.listDataSet(dataSet.getDataSetName()), transform);
            } else {
            	wrappers = overlayCache.getObjects(projectionOrigin, parameters.bufferDistance, dataSet);
            }
            if (wrappers.length == 0) continue;
            Legend legend = dataSet.getLegend();
            ModelDefinition[] modelDefinitions = ObjectWrapper.getModels(wrappers, dataSet);
            for (ModelDefinition modelDefinition : modelDefinitions) {
                ZModel model = ObjectOverlay.selectModel(modelDefinition, referenceModel);
                LegendSetup legendSetup = legend.getForModel(modelDefinition.getId());
                if (legendSetup == null) continue;
                SpatialInformationObject[] objects = ObjectWrapper.getObjects(wrappers, dataSet, modelDefinition);
                for (SpatialInformationObject object : objects) {
                    if (context != null && parameters.isRestrictByAttributeValue() 
                    		&& context.restrictByAttributeValue(modelDefinition, 
                    				"Attributes", object)) {
                        continue;
                    }
                    // Objects are tested in projected view space against the pick box. Objects
                    // without a projection or without geometry are never picked.
                    SpatialInformationObject projectedObject = ObjectProjection.projectObject(object, model, projection);
                    if (projectedObject == null) continue;
                    SpatialObject so = projectedObject.getSpatialObject();
                    if (so == null || !so.hasOverlap(bounds)) continue;
                    // The unprojected object is mapped back to data-set coordinates, so the
                    // wrapper holds data-set geometry rather than view geometry.
                    SpatialInformationObject dataSetObject = ViewTransform.viewToDataSetObject(object, transform);
                    selectedObjects.add(new ObjectWrapper(dataSet, modelDefinition, dataSetObject));
                }
            }
        }
        Message.print("ObjectOverlay", "Found " + selectedObjects.size() + " selected objects on object overlay");
        return selectedObjects;
    }

    /**
     * Processes changed data-set: for each viewer of the group, the data-set is
     * removed from the overlay cache.
     * 
     * @param viewers viewers on which this data-set is rendered
     * @param dataSet changed data-set
     */
    public static void changedDataSet(ViewerGroup viewers, I_DataSet dataSet) {
        // A null data-set is ignored.
        if (dataSet == null) {
            return;
        }
        MapViewer[] mapViewers = viewers.getViewers();
        for (MapViewer viewer : mapViewers) {
            // This creates an empty cache on viewers that had none, so every viewer of the group
            // ends up with a cache.
            ObjectOverlay.getOverlayCache(viewer).removeDataSet(dataSet);
        }
    }

    /**
     * Render parameters.
     */
    public static class RenderParameters {
        /** Transparency. */
        private double transparency = 0.1;
        /** Flag to use buffered rendering. */
        private boolean bufferedRendering = true;
        /** Buffer distance. */
        private double bufferDistance = 50.;
        /** Step distance. */
        private int stepDistance = 5;
        /** Value of the vertical offset in 2D. */
        private double verticalOffset2D = 0.;
        /** Minimum value of the vertical offset in 2D. */
        private double verticalOffsetMin = -5.;
        /** Maximum value of the vertical offset in 2D. */
        private double verticalOffsetMax = 5.;
        /** Flag to restrict overlay using some attribute value. */
        private boolean restrictByAttributeValue = false;
        /** List of data-sets. */
        private ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();

        /**
         * Returns transparency.
         * 
         * @return transparency
         */
        public double getTransparency() {
            return this.transparency;
        }

        /**
         * Sets transparency.
         * 
         * @param transparency
         */
        public void setTransparency(final double transparency) {
            this.transparency = transparency;
        }

        /**
         * Returns flag to use buffered rendering.
         * 
         * @return flag
         */
        public boolean isBufferedRendering() {
            return this.bufferedRendering;
        }

        /**
         * Sets flag to use buffered rendering.
         * 
         * @param bufferedRendering flag
         */
        public void setBufferedRendering(final boolean bufferedRendering) {
            this.bufferedRendering = bufferedRendering;
        }

        /**
         * Returns buffer distance.
         * 
         * @return buffer distance
         */
        public double getBufferDistance() {
            return this.bufferDistance;
        }

        /**
         * Sets buffer distance.
         * 
         * @param bufferDistance distance
         */
        public void setBufferDistance(double bufferDistance) {
            this.bufferDistance = bufferDistance;
        }

        /**
         * Returns step distance.
         *
         * @return a step distance value
         */
        public int getStepDistance() {
            return stepDistance;
        }

        /**
         * Sets step distance.
         *
         * @param stepDistance a step distance value
         */
        public void setStepDistance(int stepDistance) {
            this.stepDistance = stepDistance;
        }

        /**
         * Returns value of the vertical offset in 2D.
         * 
         * @return a vertical offset
         */
        public double getVerticalOffset2D() {
            return verticalOffset2D;
        }

        /**
         * Sets value of the vertical offset in 2D.
         * 
         * @param verticalOffset2D offset in 2D
         */
        public void setVerticalOffset2D(double verticalOffset2D) {
            this.verticalOffset2D = verticalOffset2D;
        }

        /**
         * Returns minimum value of the vertical offset in 2D.
         * 
         * @return a minimum vertical offset
         */
        public double getVerticalOffsetMin() {
            return verticalOffsetMin;
        }

        /**
         * Returns maximum value of the vertical offset in 2D.
         * 
         * @return a maximum vertical offset
         */
        public double getVerticalOffsetMax() {
            return verticalOffsetMax;
        }

        /**
         * Sets range of the vertical offset in 2D.
         * 
         * @param min minimum vertical offset
         * @param max maximum vertical offset
         */
        public void setVerticalOffsetRange(double min, double max) {
            // Neither bound is checked against the other or against the current offset.
            this.verticalOffsetMin = min;
            this.verticalOffsetMax = max;
        }

        /**
         * Returns flag to restrict overlay using some attribute value.
         * 
         * @return restrict overlay
         */
        public boolean isRestrictByAttributeValue() {
            return restrictByAttributeValue;
        }

        /**
         * Sets flag to restrict overlay using some attribute value.
         * 
         * @param restrictByAttributeValue
         */
        public void setRestrictByAttributeValue(boolean restrictByAttributeValue) {
            this.restrictByAttributeValue = restrictByAttributeValue;
        }

        /**
         * Returns list of data-sets.
         * 
         * @return data-sets
         */
        public ArrayList<I_DataSet> getDataSets() {
            // This is the live list, not a copy, so changes made through it affect rendering
            // directly.
            return this.dataSets;
        }

        /**
         * Adds data-set.
         * 
         * @param dataSet added data-set
         */
        public void addDataSet(I_DataSet dataSet) {
            // The message is logged even when the data-set is already listed. Duplicates are not
            // added again.
            Message.print("ObjectOverlay", "Adding dataset '" + dataSet.getDataSetName() + "'");
            if (!this.dataSets.contains(dataSet)) {
                this.dataSets.add(dataSet);
            }
        }

        /**
         * Removes data-set from the list.
         * 
         * @param dataSet data-set
         */
        public void removeDataSet(I_DataSet dataSet) {
            Message.print("ObjectOverlay", "Removing dataset '" + dataSet.getDataSetName() + "'");
            this.dataSets.remove(dataSet);
        }

        /**
         * Does nothing.
         * 
         * @param viewer viewer
         */
        public void addDataSetLayers(Viewer viewer) {
        }
    }
}
