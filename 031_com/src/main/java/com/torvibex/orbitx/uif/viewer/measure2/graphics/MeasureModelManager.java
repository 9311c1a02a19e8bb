package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.layer.ViewLayerList;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.symbol3D.Symbol3D;
import com.torvibex.orbitx.uif.viewer.symbol3D.SymbolDeclaration;
import com.torvibex.orbitx.uif.viewer.symbol3D.SymbolFactory;
import com.torvibex.tool.message.Message;

import java.awt.Image;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

/**
 * The 3D models that can be placed in measured boxes (annotation objects): the list of models of
 * the symbol factory, their sizes, and their placements in the GL viewers. A placement shows a
 * model scaled and turned to fill a box.
 */
public class MeasureModelManager {

    private final MeasureManager measureManager;
    private final SymbolFactory symbolFactory;
    /* Thumbnails already read, by URI. */
    private final HashMap<String, Image> thumbnails = new HashMap<String, Image>();
    /* The placement layer of each viewer. */
    private final HashMap<MapViewer, PlacementLayer> layers = new HashMap<MapViewer, PlacementLayer>();

    /**
     * @param measureManager The measure manager
     * @param symbolFactory  The factory of the 3D models (may be null: no models)
     */
    public MeasureModelManager(MeasureManager measureManager, SymbolFactory symbolFactory) {
        this.measureManager = measureManager;
        this.symbolFactory = symbolFactory;
    }

    /**
     * @return the models that can be placed
     */
    public ArrayList<Measure3DModel> get3DModels() {
        ArrayList<Measure3DModel> models = new ArrayList<Measure3DModel>();
        if (symbolFactory == null) {
            return models;
        }
        for (SymbolDeclaration declaration : symbolFactory.listSymbols()) {
            models.add(new Measure3DModel(declaration.getId(), declaration.getName(), declaration.getThumbnail()));
        }
        return models;
    }

    /**
     * @param thumbnailURI The URI of a thumbnail image
     * @return the image, null when it cannot be read
     */
    public Image get3DModelThumbnail(String thumbnailURI) {
        if (thumbnailURI == null) {
            return null;
        }
        Image image = thumbnails.get(thumbnailURI);
        if (image == null) {
            try {
                image = ImageIO.read(new URL(thumbnailURI));
            } catch (Exception e) {
                Message.printError("MeasureModelManager", e, "Unable to read thumbnail '" + thumbnailURI + "'");
                return null;
            }
            if (image != null) {
                thumbnails.put(thumbnailURI, image);
            }
        }
        return image;
    }

    /**
     * Load a model so that it can be sized and placed (in the GL viewer of the measure manager).
     *
     * @param modelResourceId The model resource id, null for none
     */
    public void loadSymbol(String modelResourceId) {
        readSymbol(measureManager.getGLViewer(), modelResourceId);
    }

    /**
     * @param viewer          The viewer the model is shown in
     * @param modelResourceId The model resource id
     * @return the half sizes of the model along X, Y and Z, null when it has no size
     */
    public OPoint3D getSizeSpatialBox(MapViewer viewer, String modelResourceId) {
        Symbol3D symbol = readSymbol(viewer, modelResourceId);
        if (symbol == null || symbol.getBounds() == null || !symbol.getBounds().isValid()) {
            return null;
        }
        SpatialBounds bounds = symbol.getBounds();
        return new OPoint3D(bounds.getSizeX() / 2, bounds.getSizeY() / 2, bounds.getSizeZ() / 2, false);
    }

    /**
     * Show a model in a box of a viewer; an existing placement with the same id is replaced.
     *
     * @param viewer          The GL viewer
     * @param box             The box, in the CRS of the viewer
     * @param modelResourceId The model resource id
     * @param placementId     The id of the placement
     */
    public void addSymbolPlacement(MapViewer viewer, SpatialBox box, String modelResourceId, String placementId) {
        if (viewer == null || box == null || placementId == null) {
            return;
        }
        Symbol3D symbol = readSymbol(viewer, modelResourceId);
        if (symbol == null) {
            return;
        }
        PlacementLayer layer = getPlacementLayer(viewer);
        if (layer == null) {
            return;
        }
        layer.put(placementId, new Placement(symbol.getView(viewer, true).listLayers(), getTransform(box, symbol.getBounds())));
        viewer.getViewComponent().render(false);
    }

    /**
     * Remove a placement.
     *
     * @param viewer      The viewer, null for all viewers
     * @param placementId The id of the placement
     */
    public void removeSymbolPlacement(MapViewer viewer, String placementId) {
        for (MapViewer v : layers.keySet().toArray(new MapViewer[0])) {
            if (viewer == null || viewer == v) {
                if (layers.get(v).remove(placementId)) {
                    v.getViewComponent().render(false);
                }
            }
        }
    }

    /**
     * Move a placement into a new box (in every viewer that shows it).
     *
     * @param box         The box, in the CRS of the viewers
     * @param placementId The id of the placement
     */
    public void setTransform(SpatialBox box, String placementId) {
        for (MapViewer viewer : layers.keySet()) {
            Placement placement = layers.get(viewer).get(placementId);
            if (placement != null) {
                String crs = viewer.getViewCRS();
                SpatialBox viewBox = (crs == null || crs.equals(box.getCRS())) ? box : box.transformToCRS(crs);
                placement.transform = getTransform(viewBox, placement.bounds);
                viewer.getViewComponent().render(false);
            }
        }
    }

    /* The loaded model of an id, null when unknown or not loadable. */
    private Symbol3D readSymbol(MapViewer viewer, String modelResourceId) {
        if (symbolFactory == null || modelResourceId == null) {
            return null;
        }
        Symbol3D symbol = symbolFactory.readSymbol(modelResourceId);
        if (symbol == null) {
            SymbolDeclaration declaration = symbolFactory.getSymbolDeclaration(modelResourceId);
            if (declaration == null) {
                Message.printWarning("MeasureModelManager", "Unknown 3D model '" + modelResourceId + "'");
                return null;
            }
            try {
                symbolFactory.loadSymbol(declaration, viewer);
            } catch (Exception e) {
                Message.printError("MeasureModelManager", e, "Unable to load 3D model '" + modelResourceId + "'");
                return null;
            }
            symbol = symbolFactory.readSymbol(modelResourceId);
        }
        return symbol;
    }

    /* The placement layer of a viewer, added to its GL layers when needed. */
    private PlacementLayer getPlacementLayer(MapViewer viewer) {
        ViewRenderManager renderManager = viewer.getViewComponent().getGLRenderManager();
        if (renderManager == null) {
            return null;
        }
        PlacementLayer layer = layers.get(viewer);
        if (layer == null) {
            layer = new PlacementLayer();
            layers.put(viewer, layer);
        }
        // The layer list may have been rebuilt since the layer was added.
        ViewLayerList list = renderManager.getLayerList();
        boolean present = false;
        for (ViewLayer l : list.listLayers()) {
            if (l == layer) {
                present = true;
                break;
            }
        }
        if (!present) {
            list.addLayer(layer);
        }
        return layer;
    }

    /*
     * The transform that maps the model bounds onto a box: the model is scaled along the axes of
     * the box to its sizes, turned to its directions and centred on it.
     */
    private static Transform3D getTransform(SpatialBox box, SpatialBounds bounds) {
        double bx = bounds == null || bounds.getSizeX() <= 0 ? 1 : bounds.getSizeX() / 2;
        double by = bounds == null || bounds.getSizeY() <= 0 ? 1 : bounds.getSizeY() / 2;
        double bz = bounds == null || bounds.getSizeZ() <= 0 ? 1 : bounds.getSizeZ() / 2;
        // Side centers: 20 bottom, 21 left (-X), 22 right (+X), 23 front (-Y), 24 back (+Y), 25 top.
        OPoint3D center = box.getBoxCenterPoint();
        OPoint3D ex = box.getRibCenterPoint(22).subtract(box.getRibCenterPoint(21)).scale(0.5 / bx);
        OPoint3D ey = box.getRibCenterPoint(24).subtract(box.getRibCenterPoint(23)).scale(0.5 / by);
        OPoint3D ez = box.getRibCenterPoint(25).subtract(box.getRibCenterPoint(20)).scale(0.5 / bz);
        OPoint3D modelCenter = bounds == null ? OPoint3D.ZERO
                : new OPoint3D(bounds.getCenterX(), bounds.getCenterY(), bounds.getCenterZ(), false);
        // The model center goes to the box center.
        OPoint3D translation = center.subtract(ex.scale(modelCenter.getX())).subtract(ey.scale(modelCenter.getY()))
                .subtract(ez.scale(modelCenter.getZ()));
        return Transform3D.createWithColumns(ex, ey, ez, translation);
    }

    /* A model shown in a box: the layers of the model and their transform. */
    private static final class Placement {
        private final ArrayList<ViewLayer> modelLayers;
        private final SpatialBounds bounds;
        private Transform3D transform;

        private Placement(ArrayList<ViewLayer> modelLayers, Transform3D transform) {
            this.modelLayers = modelLayers;
            this.transform = transform;
            SpatialBounds b = new SpatialBounds();
            for (ViewLayer layer : modelLayers) {
                CRSSpatialBounds dataBounds = layer.getDataBounds();
                if (dataBounds != null) {
                    b.add(dataBounds.getBounds());
                }
            }
            this.bounds = b;
        }
    }

    /* The request of the placement layer: the requests of the model layers of each placement. */
    private static final class PlacementRequest extends RenderRequest {
        private final ArrayList<ViewLayer> requestLayers = new ArrayList<ViewLayer>();
        private final ArrayList<RenderRequest> requests = new ArrayList<RenderRequest>();
    }

    /* A GL layer drawing the placed models of a viewer. */
    private static final class PlacementLayer extends ViewLayer {
        private final LinkedHashMap<String, Placement> placements = new LinkedHashMap<String, Placement>();

        private synchronized void put(String id, Placement placement) {
            placements.put(id, placement);
        }

        private synchronized Placement get(String id) {
            return placements.get(id);
        }

        private synchronized boolean remove(String id) {
            return placements.remove(id) != null;
        }

        @Override
        public String getResourceName() {
            return "SymbolPlacements";
        }

        @Override
        public DataContentType getDataContentType() {
            return DataContentTypes.DATA;
        }

        /** The placed models have no data bounds of their own. */
        @Override
        public CRSSpatialBounds getDataBounds() {
            return null;
        }

        @Override
        public synchronized RenderRequest prepareToRender(FrameDefinition frameDefinition, GLGraphics g,
                                                         ViewRenderManager viewRenderManager, ViewDefinition view,
                                                         Transform3D parentTransform) {
            PlacementRequest request = new PlacementRequest();
            request.view = view;
            request.frameDefinition = frameDefinition;
            for (Placement placement : placements.values()) {
                Transform3D transform = parentTransform == null ? placement.transform
                        : Transform3D.multiply2(parentTransform, placement.transform);
                for (ViewLayer layer : placement.modelLayers) {
                    RenderRequest r = layer.prepareToRender(frameDefinition, g, viewRenderManager, view, transform);
                    if (r != null) {
                        request.requestLayers.add(layer);
                        request.requests.add(r);
                    }
                }
            }
            return request;
        }

        @Override
        public void render3D(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
            PlacementRequest r = (PlacementRequest) request;
            for (int i = 0; i < r.requests.size(); i++) {
                r.requestLayers.get(i).render3D(g, viewRenderManager, r.requests.get(i));
            }
        }

        @Override
        public synchronized void doGarbageCollect(ViewRenderManager viewRenderManager) {
            for (Placement placement : placements.values()) {
                for (ViewLayer layer : placement.modelLayers) {
                    layer.doGarbageCollect(viewRenderManager);
                }
            }
        }
    }
}
