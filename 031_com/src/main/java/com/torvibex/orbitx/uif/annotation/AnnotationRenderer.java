/*
 * Draws annotation datasets over a map viewport and answers geometric questions about their
 * objects. renderViewportOverlay is the entry point for drawing: for each dataset from the
 * function context it computes view bounds via computeBounds, then either draws a text callout,
 * translucent boxes via fillAndDrawObjects, or the full rendering via renderDataSet. findObjects,
 * getRenderBounds, getDataSetRenderBounds and getDataSetSystemBounds use legend setups prepared
 * against a RenderManager to hit-test and measure objects, and zoomToDataSet fits the viewport to
 * the result. getHiddenObjects and modifyLayerList let the map suppress datasets that are
 * themselves stored as map objects, so they are not drawn twice.
 */
package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.RenderBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.modifier.ValueRange;
import com.torvibex.orbit.core.render.style.BasicStyle;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionContext;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The renderer to present annotations in a viewport.
 */
final public class AnnotationRenderer implements I_ViewportOverlay {

	/** The annotation function context */
	private AnnotationFunctionContext functionContext;

    /** Callout display? */
    private boolean calloutIfTooSmall;


    /**
     * Callouts start enabled; only setCalloutIfTooSmall changes that.
     */
    public AnnotationRenderer(AnnotationFunctionContext context) { 

        functionContext = context;
        calloutIfTooSmall = true;

    }

    public final boolean getCalloutIfTooSmall() {

        return calloutIfTooSmall;

    }

    /**
     * Read on every pass of renderViewportOverlay, so a change shows on the next repaint.
     */
    public final void setCalloutIfTooSmall(boolean isOn) {

        calloutIfTooSmall = isOn;

    }

    /**
     * Unions the view-space bounds of every object in every model of the dataset, so the caller
     * can judge how large the whole dataset appears. A fresh RenderManager is built per model and
     * its legend setup is prepared before any object is measured, since getRenderBounds depends on
     * that preparation.
     */
    private static SpatialBounds computeBounds(AnnotationDataSet annoData,
        ViewDefinition viewDefn) {

        // Get the transform from annotation data storage to the view.
        CoordinateTransform trans;

        trans = ViewTransform.create(annoData.getStorage().getCRS(),
            viewDefn.getCRS());

        // Starts empty; if no object yields bounds, the caller's isValid check rejects it and the
        // dataset is skipped.
        SpatialBounds bounds = new SpatialBounds();

        DataSetUnit dataSet = annoData.getDataSet();
        Model[] models = annoData.getModels();
        Legend legend = annoData.getLegend();

        RenderBounds objBnds;
        LegendSetup legendS;
        ModelDefinition mDefn;
        Model model;
        RenderManager rManager;
        for (int mIndex = 0; mIndex < models.length; mIndex++) {

            model = models[mIndex];
            mDefn = model.getDefinition();

            // Create the setup for this model.
            legendS = legend.getForModel(model.getId());

            // Prepare the legend setup.
            rManager = RenderManager.createForLayerList(dataSet, null, viewDefn,
                null);
            legendS.prepareForRendering(rManager);

            for (int oIndex = 0; oIndex < model.getObjectCount(); oIndex++) {

                try {

                    // Bounds come out in the storage CRS and are moved into the view CRS with the
                    // transform created above, then turned into spatial bounds at the view's
                    // inverse scale.
                    objBnds = legendS.getRenderBounds(rManager, dataSet, mDefn,
                        model.getObject(oIndex));

                    objBnds = ViewTransform.dataSetToViewRenderBounds(objBnds,
                        trans);

                    bounds.add(objBnds.getSpatialBounds(
                        viewDefn.getInverseScale()));

				} catch (Exception e) {

                    // A failing object is logged and left out of the union, so one bad object does
                    // not lose the bounds of the rest.
                    Message.printError("AnnotationRenderer", e, "Error while " +
                        "rendering object");

				}

            } // for (int oIndex)

        } // for (int mIndex)

        return bounds;
    }

    /**
     * Draws each object's view bounds as a rectangle: first filled with fillCmpst, then outlined
     * with drawCmpst. Colour and stroke come from the caller's graphics state. Object bounds are
     * derived exactly as in computeBounds.
     */
    private static void fillAndDrawObjects(Graphics2D graphics,
        Composite drawCmpst, Composite fillCmpst, AnnotationDataSet annoData,
        ViewDefinition viewDefn) {

        // Get the transform from annotation data storage to the view.
        CoordinateTransform trans;

        trans = ViewTransform.create(annoData.getStorage().getCRS(),
            viewDefn.getCRS());

        DataSetUnit dataSet = annoData.getDataSet();
        Model[] models = annoData.getModels();
        Legend legend = annoData.getLegend();

        RenderBounds objBnds;
        LegendSetup legendS;
        ModelDefinition mDefn;
        Model model;
        RenderManager rManager;
        for (int mIndex = 0; mIndex < models.length; mIndex++) {

            model = models[mIndex];
            mDefn = model.getDefinition();

            // Create the setup for this model.
            legendS = legend.getForModel(model.getId());

            // Prepare the legend setup.
            rManager = RenderManager.createForLayerList(dataSet, null, viewDefn,
                null);
            legendS.prepareForRendering(rManager);

            for (int oIndex = 0; oIndex < model.getObjectCount(); oIndex++) {

                try {

                    objBnds = legendS.getRenderBounds(rManager, dataSet, mDefn,
                        model.getObject(oIndex));

                    objBnds = ViewTransform.dataSetToViewRenderBounds(objBnds,
                        trans);

                    SpatialBounds sysBnds = objBnds.getSpatialBounds(
                        viewDefn.getInverseScale());

                    // Fill background
                    graphics.setComposite(fillCmpst);
                    graphics.fill(sysBnds.getRectangle());

                    // Draw border
                    graphics.setComposite(drawCmpst);
                    graphics.draw(sysBnds.getRectangle());

				} catch (Exception e) {

                    Message.printError("AnnotationRenderer", e, "Error while " +
                        "rendering object");

				}

            } // for (int oIndex)

        } // for (int mIndex)

    }

    /**
     * Renders every object of one dataset through the ordinary rendering pipeline. A one-layer
     * list names the dataset, and that layer carries the storage-to-view transform when one
     * exists, so the RenderManager draws objects in the view CRS.
     */
    public static void renderDataSet(Graphics2D g2D,
        AnnotationDataSet annoData, ViewDefinition viewDefn) throws Exception {

        // Get the transform from annotation data set to the view.
        CoordinateTransform trans;

        trans = ViewTransform.create(annoData.getStorage().getCRS(),
            viewDefn.getCRS());

        // Get the annotation dataset, and create a basic list
        // with just that one data set, but configure it to use
        // the transform to the client CRS if necessary.
        DataSetUnit dataSet = annoData.getDataSet();

        DataSetLayer layer;
        layer = new DataSetLayer(dataSet.getDataSetName());
        // A null transform means no conversion is applied and the layer keeps its default
        // coordinates.
        if (trans != null) layer.setCoordinateTransform(trans);

        LayerList layerList = new LayerList();
        layerList.add(layer);

        // Render all objects in the dataset.
        RenderManager rManager = RenderManager.createForView(viewDefn);
        rManager.render(dataSet, layerList, new ViewGraphics(g2D));

	}

    /**
	 * Draws all annotation datasets over the viewport.
	 */
    @Override
    public final void renderViewportOverlay(Graphics2D g2D, ViewDefinition view,
        TreeMap overlapMap) {

        // The graphics are set to system coordinates below; the device transform is given back
        // afterwards, so the overlays drawn next still get component coordinates; the view gets its
        // own device transform back, as the map renders with it.
        java.awt.geom.AffineTransform deviceTransform = g2D.getTransform();
        // The view's own device transform is saved separately because it is overwritten below and
        // must be put back in the finally block along with the graphics transform.
        java.awt.geom.AffineTransform viewDeviceTransform = view.getDeviceTransform();
	    try {

            // Returning inside the try still runs the finally block, so both transforms are
            // restored on every exit path.
            if (!view.hasSystemArea()) return;

            AnnotationDataSet[] dataSets = functionContext.getAllDataSets();
            if (dataSets.length == 0) return;

            // Store the current device transform in the view.
            view.setDeviceTransform(g2D.getTransform());

            // Set geometric transform to display system coordinates.
            g2D.setTransform(view.getWorkSet().getSystemToDeviceTransform());

			AnnotationDataSet annoData;
			SpatialBounds bounds;
            SpatialInformationObject obj;

            // Go through all data sets. Subsequent data sets are
            // rendered over previously rendered ones.
            for (int d = 0; d < dataSets.length; d++) {

				annoData = dataSets[d];
				// Empty datasets are skipped before any bounds are computed.
				if (!annoData.hasObjects()) continue;

                bounds = computeBounds(annoData, view);
                if (!bounds.isValid()) continue;

				// If configured and the object size too small,
				// create an object callout and
				// render that one right away.
                if (calloutIfTooSmall) {
				    // System sizes are converted to render units. For example, bounds of 5 by 3
				    // system units at a system-to-render scale of 2 give 10 by 6 render units.
				    // Both are below 20, so a callout is drawn; if either side reached 20, the
				    // dataset would render normally.
				    double w = bounds.getSizeX()*view.getWorkSet().getSystemToRenderScale();
				    double h = bounds.getSizeY()*view.getWorkSet().getSystemToRenderScale();
                    if (w < 20 && h < 20) {
    	                // The callout text is the storage label, anchored at the centre of the
    	                // dataset bounds, with an offset of 40 by 20 render units converted back
    	                // into system units.
    	                obj = ScaledTexts.createTextObject(
                            1L,
							403,
                            SpatialPoint.create(Annotations.COORDINATE_MODEL,
                                Annotations.COORDINATE_MODEL.createXY(
                                bounds.getMinX()+0.5*bounds.getSizeX(),
                                bounds.getMinY()+0.5*bounds.getSizeY())),
							annoData.getStorage().getLabel(),
                            new Point2D.Double(
                                40*view.getWorkSet().getRenderToSystemScale(),
                                20*view.getWorkSet().getRenderToSystemScale()),
                            view);
						AnnotationDataSet calloutDataSet;
						calloutDataSet =
							new AnnotationDataSet(
							AnnotationStorage.linkToFile("dummy"));
						calloutDataSet.addObject(obj);
						getObjectRenderBounds(calloutDataSet, obj, view);
                        AnnotationRenderer.renderDataSet(g2D, calloutDataSet,
                            view);
						// The callout replaces the dataset's own rendering, so neither overlay
						// boxes nor full objects are drawn for it.
						continue;
                    }
                }

				// Overlay mode?
                if (functionContext.isOverlayMode()) {

                    // Fill the object bounds translucently and draw their borders.
                    Composite drawCmpst = g2D.getComposite();
                    // SRC_OVER at alpha 0.1 blends the gray fill at one tenth opacity, so the map
                    // stays visible under the boxes, while the border uses the caller's existing
                    // composite.
                    AlphaComposite fillCmpst = AlphaComposite.getInstance(
                        AlphaComposite.SRC_OVER, 0.1F);
                    // The stroke width is one render unit expressed in system units, so the border
                    // keeps the same on-screen thickness at any zoom.
                    g2D.setStroke(new BasicStroke((float)(1.0 *
                        view.getWorkSet().getRenderToSystemScale())));
                    g2D.setColor(Color.gray);
                    fillAndDrawObjects(g2D, drawCmpst, fillCmpst, annoData, view);
                    // Restores the composite so later datasets and overlays do not inherit the
                    // translucent fill.
                    g2D.setComposite(drawCmpst);

				} else {

                    AnnotationRenderer.renderDataSet(g2D, annoData, view);

                }

            } // for annoData

		} catch (Exception e) {

			// An error here ends the loop, so the remaining datasets are not drawn on this pass;
			// the finally block still restores the transforms.
			Message.printError("AnnotationRenderer", e, "Error while " +
				"rendering an annotation dataset");

        } finally {

            g2D.setTransform(deviceTransform);
            view.setDeviceTransform(viewDeviceTransform);

        }

	}

    /**
     * Builds a RenderManager whose layer list holds one DataSetLayer named by the shared
     * annotation dataset name, bound to this dataset's data and the given view.
     */
    private static RenderManager createRenderManager(AnnotationDataSet annoDS,
        ViewDefinition view) {
        LayerList list = new LayerList();
        list.add(new DataSetLayer(AnnotationDataSet.getDataSetName()));
        return RenderManager.createForLayerList(annoDS.getDataSet(), list, view,
            null);
    }

    /**
     * Appends a reference for each object of the model whose rendering, as the prepared legend
     * setup computes it, overlaps the bounds. The model is wrapped in its own one-model
     * DataSetUnit under the shared dataset name, which is the name recorded in each
     * ObjectReference. Objects that throw are logged and left out.
     */
    private static void collectOverlappingObjects(RenderManager rManager,
        Model model, LegendSetup legendS, SpatialBounds bounds,
        ArrayList<ObjectReference> list) {

        legendS.prepareForRendering(rManager);

        DataSetUnit dataSet = DataSetUnit.fromName(
            AnnotationDataSet.getDataSetName(), new Model[] { model }, null);

        SpatialInformationObject obj;
        int oCount = model.getObjectCount();
        for (int o = 0; o < oCount; o++) {

            obj = model.getObject(o);

            try {

                if (legendS.hasRenderOverlap(rManager, dataSet,
                    model.getDefinition(), obj, null, bounds)) {

                    list.add(new ObjectReference(
                        AnnotationDataSet.getDataSetName(), model.getId(),
                        obj.getObjectId()));

                }

			} catch (Exception e) {

                Message.printError("AnnotationRenderer", e, "Error while " +
                    "checking overlap");

			}

        }

    }

    /**
     * Hit-tests every dataset against the bounds and returns references in the order found, or an
     * empty array when nothing overlaps or there are no datasets.
     */
    public final ObjectReference[] findObjects(SpatialBounds bounds) {

        ArrayList<ObjectReference> list = new ArrayList<ObjectReference>();

        ViewDefinition view =
            functionContext.getManager().getViewDefinition();
        AnnotationDataSet[] dataSets = functionContext.getAllDataSets();
        AnnotationDataSet annoDS;

        RenderManager rManager;
        Legend legend;
        Model[] models;
        Model t;
        for (int ds = 0; ds < dataSets.length; ds++) {

            annoDS = dataSets[ds];

            // Check the models in a fixed order.
            rManager = createRenderManager(annoDS, view);
            legend = annoDS.getLegend();
            models = annoDS.getModels();
            // Models are visited in the order 4, 3, 0, 1, 2, so references from model 4 come first
            // in the result. This indexing requires each dataset to have at least five models, and
            // any model past index 4 is never checked.
            models = new Model[] {
                models[4],
                models[3],
                models[0],
                models[1],
                models[2]
            };

            for (int m = 0; m < 5; m++) {
                t = models[m];
                collectOverlappingObjects(rManager, t,
                    legend.getForModel(t.getId()), bounds, list);
            }

        } // for ds

        return list.toArray(new ObjectReference[0]);

    }

    /**
     * Measures one object in view terms, using the model definition and legend setup that the
     * dataset holds for that object.
     */
    private static RenderBounds getObjectRenderBounds(AnnotationDataSet annoData,
        SpatialInformationObject obj, ViewDefinition viewDefn) throws Exception {

        DataSetUnit dataSet = annoData.getDataSet();
        ModelDefinition modelDefn = annoData.getModelDefinition(obj);

        // Access the right legend setup for the annotation dataset.
        LegendSetup legendSetup;
        legendSetup = annoData.getLegendSetup(obj);

        return legendSetup.getViewRenderBounds(viewDefn, dataSet, modelDefn,
            obj);
    }

    /**
     * Returns the object's bounds in AWT component coordinates, or null when the dataset is null
     * or any step throws. The path is view render bounds, then storage-to-view CRS transform, then
     * spatial bounds at the view's inverse scale, then the transform manager's component
     * conversion.
     */
    public final Rectangle2D.Double getRenderBounds(
        AnnotationDataSet annoDS, SpatialInformationObject obj) {

        if (annoDS == null) return null;

        try {

            I_ViewportComponent vp =
                functionContext.getManager().getViewportComponent();

            ViewDefinition view = vp.getViewDefinition();

            // Get bounds of the object in client CRS.
            RenderBounds viewBnd;
            viewBnd = getObjectRenderBounds(annoDS, obj, view);

            // Get the transform from the annotation dataset CRS to the client CRS
            // and transform the render bounds to the client CRS.
            CoordinateTransform trans;
            trans = ViewTransform.create(annoDS.getStorage().getCRS(),
                view.getCRS());
            if (trans != null) {
                // The transform is applied to copy(), so it acts on that object rather than on the
                // one getObjectRenderBounds returned.
                viewBnd = viewBnd.copy();
                viewBnd.transform(trans, false);
            }

            // Get the AWT component bounds
            SpatialBounds sysBnds;
            sysBnds = viewBnd.getSpatialBounds(view.getInverseScale());
            return functionContext.getManager().getTransformManager().toComponent(
                sysBnds);

		} catch (Exception e) {

			Message.printError("AnnotationRenderer", e, "Error while getting " +
				"bounds");
			return null;

        }
	}

    /**
     * Unions the legend render bounds of every object across all models, using one RenderManager
     * for the whole dataset. It returns null when the dataset has no objects or every object
     * failed.
     */
    public final RenderBounds getDataSetRenderBounds(AnnotationDataSet annoDS) {

        RenderManager rManager = createRenderManager(annoDS,
            functionContext.getManager().getViewDefinition());
        DataSetUnit dataSet = (DataSetUnit)rManager.getDataSetManager();

        RenderBounds allBounds, objBounds;
        allBounds = null;

        Legend legend = annoDS.getLegend();
        LegendSetup legendS;

        Model model;
        Model[] models = annoDS.getModels();

        SpatialInformationObject obj;
        for (int m = 0; m < models.length; m++) {

            model = models[m];
            legendS = legend.getForModel(model.getId());
            legendS.prepareForRendering(rManager);

            for (int o = 0; o < model.getObjectCount(); o++) {

                obj = model.getObject(o);

                try {

                    objBounds = legendS.getRenderBounds(rManager, dataSet,
                        model.getDefinition(), obj);

                    // The first bounds are copied before being used as the accumulator, so the
                    // later add calls act on the copy rather than on the first object's bounds.
                    if (allBounds == null) allBounds = objBounds.copy();
                    else allBounds.add(objBounds);

                }
                catch (Exception e) {

                    Message.printError("AnnotationRenderer", e,
                        "Error while getting render bounds");

                }

            }

        }

        return allBounds;

    }

	/**
     * Returns the bounds of the dataset including the objects' decorations
     * in system coordinates, scaled to fit into the current view.
     *
     * @return the system bounds, or null if the dataset has no render bounds
	 */
    public final SpatialBounds getDataSetSystemBounds(AnnotationDataSet annoDS) {

        RenderBounds rendBnds;
        rendBnds = getDataSetRenderBounds(annoDS);
        if (rendBnds == null) return null;

        I_ViewportComponent vp =
            functionContext.getManager().getViewportComponent();
        ViewDefinition view = vp.getViewDefinition();
        double ref = view.getScale();

        int innerWidth = view.getViewWidth();
        int innerHeight = view.getViewHeight();

		// Decoration sizes are in render units; multiplying by the render resolution turns them
		// into view pixels so they can be taken off the view size. Casting to int truncates each
		// one.
		double s1 = view.getRenderResolution();

        int leftDeco = (int)(rendBnds.getOuterLeft() * s1);
        int rightDeco = (int)(rendBnds.getOuterRight() * s1);
        int topDeco = (int)(rendBnds.getOuterTop() * s1);
        int bottomDeco = (int)(rendBnds.getOuterBottom() * s1);

        // Negative results are clamped to zero. A zero inner size then makes the matching ratio
        // below fall back to the current scale.
        innerWidth -= leftDeco + rightDeco;
        if (innerWidth < 0) innerWidth = 0;
        innerHeight -= topDeco + bottomDeco;
        if( innerHeight < 0 ) innerHeight = 0;

        // Convert the inner width and inner height to render units.
        double innerW = innerWidth / s1;
        double innerH = innerHeight / s1;

        // Set up the scaling coefficients.
        double innerSizeX = rendBnds.getInner().getSizeX();
        double innerSizeY = rendBnds.getInner().getSizeY();
        double xp = 0.0;
        // Worked example: an 800 by 600 view at resolution 2, with outer decorations of 10, 10, 5
        // and 5 render units, leaves 760 by 580 pixels. That is 380 by 290 render units. An inner
        // size of 1900 by 580 gives xp 0.2 and yp 0.5.
        if (!(innerW <= 0.0) && !(innerSizeX <= 0.0)) {
            xp = innerW / innerSizeX;
        }
        else {
            xp = ref;
        }
        double yp = 0.0;
        if (!(innerH <= 0.0) && !(innerSizeY <= 0.0)) {
            yp = innerH / innerSizeY;
        }
        else {
            yp = ref;
        }
        // The smaller ratio is chosen so both axes fit. In the example ref is 0.2 and the bounds
        // are taken at inverse scale 5. A non-positive result falls back to the view's current
        // scale.
        ref = Math.min(xp, yp);
        if (ref <= 0.0) ref = view.getScale();

        return rendBnds.getSpatialBounds(1.0 / ref);

	}

    /**
     * Fits the viewport to the dataset's system bounds, or does nothing if it has no render
     * bounds. It then hands the changed view to the viewport and repaints the component.
     */
    public final void zoomToDataSet(AnnotationDataSet annoData, Double limit,
        double margin) {

        SpatialBounds bnds = getDataSetSystemBounds(annoData);
        if (bnds == null) return;

        I_ViewportComponent vc =
            functionContext.getManager().getViewportComponent();
        ViewDefinition view = vc.getViewDefinition();

        // Bounds with zero width or zero height cannot define an area, so the view is centred on
        // them instead. It uses the limit as the scale when one is given, otherwise the current
        // scale.
        if (bnds.getSizeX() == 0 || bnds.getSizeY() == 0) {

            // Bounds without extent: zoom to the center point.
            double newScale = view.getScale();
            if (limit != null) newScale = limit.doubleValue();
            view.setPointSystemArea(
                bnds.getCenterX(),
                bnds.getCenterY(),
                newScale, 0);

        } else {

            if (margin > 0.0) {
                // The margin is split between both sides. For example, margin 0.2 on a width of
                // 100 adds 10 on each side, for a total width of 120.
                double marginX = margin * 0.5 * bnds.getSizeX();
                double marginY = margin * 0.5 * bnds.getSizeY();
                bnds.addXY(
                    bnds.getMinX()-marginX, bnds.getMinY()-marginY);
                bnds.addXY(
                    bnds.getMaxX()+marginX, bnds.getMaxY()+marginY);
            }
            view.setBoundsSystemArea(bnds);
            double newScale = view.getScale();
            // After fitting, a scale above the limit is clamped down to the limit; with a null
            // limit any fitted scale is kept.
            if (limit != null) {
                if (newScale > limit.doubleValue()) {
                    view.setScale(limit.doubleValue());
                }
			}

		} // Scale to dataset.

        vc.getViewport().setViewDefinition(view);
        vc.getComponent().repaint();

    }

    /**
     * Fits the dataset exactly, with no scale limit and no margin.
     */
    public final void zoomToDataSet(AnnotationDataSet annoData) {

        zoomToDataSet(annoData, null, 0.0);

    }

    /**
     * Returns one reference per dataset whose storage is backed by a map object; datasets without
     * a storage object are left out.
     */
    public final ObjectReference[] getHiddenObjects() {

        ArrayList<ObjectReference> list = new ArrayList<ObjectReference>();
        AnnotationDataSet[] dataSets = functionContext.getAllDataSets();
        ObjectReference obj;
        for (int ds = 0; ds < dataSets.length; ds++) {
            obj = dataSets[ds].getStorage()
                .getStorageObject();
            if (obj != null) list.add(obj);
        }

        return list.toArray(new ObjectReference[0]);

    }

    /**
     * Hides each stored annotation object in the map's own rendering, so it appears only through
     * this overlay. For each dataset with a storage object, it looks for the first DataSetLayer
     * whose dataset name matches that object's.
     */
    public final void modifyLayerList(LayerList lList) {

        AnnotationDataSet[] dataSets = functionContext.getAllDataSets();
        AnnotationStorage s;
        ObjectReference obj;
        for (int ds = 0; ds < dataSets.length; ds++) {

            s = dataSets[ds].getStorage();
            if ((obj=s.getStorageObject()) == null) continue;

            String ref = obj.getDataSetName();

            DataSetLayer layer = null;
            Layer l;

            int count = lList.size();
            for (int i = 0; i < count; i++) {

                l = lList.get(i);
                if (l instanceof DataSetLayer &&
                    l.getDataSetName().equals(ref)) {

                    layer = (DataSetLayer)l;
                    break;

                }

            }

            // When no layer matches, the list is left unchanged for that dataset.
            if (layer != null) {

                Modifier m;
                // The modifier queries the meta object-id attribute, and its single value range
                // sets visibility to 0 for the object whose id matches. Each call adds another
                // modifier to the layer, without checking for an existing one.
                m = Modifier.create(BasicStyle._VISIBILITY, 1);
                AttributeDefinition oid = ModelDefinition.META_OBJECT_ID;
                m.setAttributeQuery(AttributeQuery.create("{MetaAttributes}",
                    oid.getName()));

                m.addValueRange(new ValueRange(
                    0, oid, new Long(obj.getObjectId()),
                    null, BasicStyle._VISIBILITY, 0, null,
                    "Annotation"));

                // The layer's ModifierSet is created on first use so the modifier always has
                // somewhere to go.
                if (layer.getModifierSet() == null)
                    layer.setModifierSet(new ModifierSet());
                layer.getModifierSet().add(m);

                Message.print("AnnotationRenderer", "Hiding object " +
                    obj.getObjectId() + " in dataset '" +
                    obj.getDataSetName() + "'");

            }

        } // for ds

    }

}
