package com.torvibex.orbitx.interactive.path3D;

import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbit.tool.spatial.line.Lines;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.pointcloud.util.Drape2D;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.measure.DistanceMeasureFunction;
import com.torvibex.orbitx.uif.measure.MeasureFunctionGroup;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * ControlManager class, control an 3D path.
 */
public final class ControlManager {

    /** Application for constrol manager */
    private Application application;

    /** 3D path component for constrol manager */
    private PathComponent pathComponent;

    /** 3D path controller */
    private PathController pathController;

    /** 3D fence component for constrol manager */
    private FenceComponent fenceComponent;

    /** 3D fence controller */
    private FenceController fenceController;

    /**
     * Create an instance of ControlManager class.
     * @param application : application
     * @param pathComponent : 3D path component
     * @param fenceComponent : 3D fence component
     */
    protected ControlManager(Application application, PathComponent pathComponent,
                             FenceComponent fenceComponent) {
        this.application = application;
        this.pathComponent = pathComponent;
        this.fenceComponent = fenceComponent;
        // The controllers are created last and receive this manager, so the application and both
        // components are already set when they are built.
        this.pathController = new PathController(this);
        this.fenceController = new FenceController(this);
    }

    /**
     * Get the application.
     * @return : application
     */
    public final Application getApplication() {
        return application;
    }

    /**
     * Get the path component.
     * @return : 3D path component
     */
    public final PathComponent getPathComponent() {
        return pathComponent;
    }

    /**
     * Get the fence component.
     * @return : 3D fence component
     */
    public final FenceComponent getFenceComponent() {
        return fenceComponent;
    }

    /**
     * Get the 3D path controller.
     * @return : 3D path controller
     */
    public final PathController getPathController() {
        return pathController;
    }

    /**
     * Get the 3D fence controller.
     * @return : 3D fence controller
     */
    public final FenceController getFenceController() {
        return fenceController;
    }

    /**
     * Get the suffix name.
     * @return : suffix name
     */
    public final String getSuffixName() {
        // When both components are set, the fence suffix takes precedence over the path suffix.
        if (fenceComponent != null) {
            return fenceComponent.getSuffixName();
        }
        if (pathComponent != null) {
            return pathComponent.getSuffixName();
        }
        return null;
    }

    /**
     * Get the thickness.
     * @return : thickness
     */
    public final double getThickness() {
        // A fence always uses 0.5 and ignores any thickness. A path falls back to 0.5 when its
        // thickness is zero or negative.
        if (fenceComponent != null) {
            return 0.5;
        }
        if (pathComponent != null) {
            double thickness = pathComponent.getThickness();
            if (thickness <= 0.0) {
                return 0.5;
            }
            return thickness;
        }
        return 0.5;
    }

    public static Color getConstructionColor() {
        return Color.BLUE;
    }

    /**
     * Each plain getter delegates to its construction counterpart, so changing a construction
     * value changes both.
     */
    public static Color getColor() {
        return getConstructionColor();
    }

    public static Color getConstructionFillColor() {
        return Color.WHITE;
    }

    public static Color getFillColor() {
        return getConstructionFillColor();
    }

    public static int getConstructionStroke() {
        return 2;
    }

    /**
     * The float getters widen the integer construction values, for example a stroke of 2 becomes
     * 2.0f.
     */
    public static float getStroke() {
        return getConstructionStroke();
    }

    public static int getConstructionOutlineStroke() {
        return 0;
    }

    public static float getOutlineStroke() {
        return getConstructionOutlineStroke();
    }

    public static int getConstructionComposite() {
        return 1;
    }

    public static float getComposite() {
        return getConstructionComposite();
    }

    public static int getConstructionFillComposite() {
        return 0;
    }

    public static float getFillComposite() {
        return getConstructionFillComposite();
    }

    public static Image getConstructionImage() {
        return Resources.getImage("vertex_handler_gray.png");
    }

    public static Image getImage() {
        return Resources.getImage("vertex_handler_gray.png");
    }

    public static Image getConstructionCursorImageName() {
        return Resources.getImage("cursor_draw_small.gif");
    }

    /**
     * Get the UI desktop.
     * @return : UI desktop
     */
    public final UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    /**
     * Is the desktop showing the 3D view.
     * @return : Is a 3D map view ?
     */
    public final boolean isView3D() {
        return getDesktop().isView3D();
    }

    /**
     * Get the workspace.
     * @return : workspace of application
     */
    public final Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    /**
     * Get the selected object list.
     * @return : Selected object list
     */
    public final ObjectList getObjectList() {
        return getDesktop().getSelectedObjectList();
    }

    /**
     * Is have selected objects.
     * @return : Is have selected objects ?
     */
    public final boolean hasSelectedObjects() {
        // True as soon as the desktop's selected list holds at least one object.
        if (getObjectList().size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Get the orbitClient of application.
     * @return : orbitClient of application.
     */
    public final I_OrbitClient getOrbitClient() {
        return getApplication().getOrbitClient();
    }

    /**
     * Get the dataset list of desktop.
     * @return : dataset list of the desktop.
     */
    public final DataSetList getDataSetList() {
        return getDesktop().getDataSetList();
    }

    /**
     * Get the viewport component, an extended "Viewer" or an "MapViewer".
     * @return : viewport component
     */
    public final I_ViewportComponent getViewportComponent() {
        return getDesktop().getViewportComponent();
    }

    /**
     * Get the 3D map viewer component if exist.
     * @return : 3D map viewer component
     */
    public final ViewerComponent getViewerComponent3D() {
        return getDesktop().getViewerComponent3D();
    }

    /**
     * Get the viewport component 2D, an extended "Viewer" or an "MapViewer".
     * @return : 2D-Viewport component
     */
    public final I_ViewportComponent getViewportComponent2D() {
        return getDesktop().getViewportComponent2D();
    }

    /**
     * Get the 3D view, an "Map3DViewer".
     * @return : 3D view
     */
    public final Viewer getMap3DViewer() {
        return getViewerComponent3D().getViewer();
    }

    /**
     * Get the view definition of viewport.
     * @return : display view definition
     */
    public final ViewDefinition getViewDefinition() {
        return getViewportComponent().getViewDefinition();
    }

    /**
     * Get the view definition 3D of viewport.
     * @return : display view definition
     */
    public final ViewDefinition getViewDefinition3D() {
        return getViewerComponent3D().getDisplayViewDefinition();
    }

    /**
     * Get the view definition 2D of viewport.
     * @return : display view definition
     */
    public final ViewDefinition getViewDefinition2D() {
        return getViewportComponent2D().getViewDefinition();
    }

    /**
     * Get the standard function group.
     * @return : standard function group.
     */
    public final StandardFunctionGroup getStandardFunctionGroup() {
        ViewportFunctionManager viewportFunctionManager2D = getViewportFunctionManager2D();
        // Unlike getMeasureFunctionGroup, the group is cast without a type check. Null passes
        // through the cast as null.
        return (StandardFunctionGroup)
                viewportFunctionManager2D.findFunctionGroup("StandardFunctionGroup");
    }

    /**
     * Get the basic function group.
     * @return : basic function group.
     */
    public final BasicFunctionGroup getBasicFunctionGroup() {
        ViewportFunctionManager viewportFunctionManager3D = getViewportFunctionManager3D();
        return (BasicFunctionGroup)
                viewportFunctionManager3D.findFunctionGroup("BasicFunctionGroup");
    }

    /**
     * Get the measure function group.
     * @return : measure function group.
     */
    public final MeasureFunctionGroup getMeasureFunctionGroup() {
        ViewportFunctionGroup functionGroup =
                getViewportFunctionManager2D().findFunctionGroup("MeasureFunctionGroup");
        // Returns null both when the group is missing and when a group of another type is
        // registered under this name.
        if (functionGroup == null) {
            return null;
        }
        if (functionGroup instanceof MeasureFunctionGroup) {
            MeasureFunctionGroup measureFunctionGroup = (MeasureFunctionGroup) functionGroup;
            return measureFunctionGroup; 
        }
        return null;
    }

    /**
     * Get the measure distance function.
     * @return : distance measure function.
     */
    public final DistanceMeasureFunction getDistanceMeasureFunction() {
        MeasureFunctionGroup measureFunctionGroup = getMeasureFunctionGroup();
        if (measureFunctionGroup == null) {
            return null;
        }
        return measureFunctionGroup.getDistanceMeasureFunction();
    }

    /**
     * Get the viewport function manager 2D.
     * @return : viewport function manager 2D
     */
    public final ViewportFunctionManager getViewportFunctionManager2D() {
        return getDesktop().getViewportFunctionManager2D();
    }

    /**
     * Get the viewport function manager 3D.
     * @return : viewport function manager 3D
     */
    public final ViewportFunctionManager getViewportFunctionManager3D() {
        return getDesktop().getViewportFunctionManager3D();
    }

    /**
     * Get the Fence function group.
     * @return : fence function group.
     */
    public final FenceFunctionGroup getFenceFunctionGroup() {
        ViewportFunctionManager viewportFunctionManager2D = getViewportFunctionManager2D();
        // The cast has no type check. A missing group gives null.
        FenceFunctionGroup fenceFunctionGroup = (FenceFunctionGroup)
                viewportFunctionManager2D.findFunctionGroup("FenceFunctionGroup");
        return fenceFunctionGroup;
    }

    /**
     * Set pan function.
     */
    public final void setPanFunction() {
        StandardFunctionGroup standardFunctionGroup = getStandardFunctionGroup();
        // Does nothing when the standard group is missing. The 2D manager is then left with its
        // current function.
        if (standardFunctionGroup != null) {
            PanFunction defaultViewportFunction = standardFunctionGroup.getPanFunction();
            getViewportFunctionManager2D().setActiveFunction(defaultViewportFunction);
        }
    }

    /**
     * Set select function.
     */
    public final void setSelectFunction() {
        StandardFunctionGroup standardFunctionGroup = getStandardFunctionGroup();
        if (standardFunctionGroup != null) {
            SelectFunction defaultViewportFunction = standardFunctionGroup.getSelectFunction();
            getViewportFunctionManager2D().setActiveFunction(defaultViewportFunction);
        }
    }

    /**
     * Set pan function 3D (Map).
     */
    public final void setPanFunction3D() {
        ViewportFunctionManager viewportFunctionManager3D = getViewportFunctionManager3D();
        // Only the 3D function manager is changed. The 2D active function stays as it is.
        if (viewportFunctionManager3D != null) {
            PanFunction3D panFunction3D = (PanFunction3D)
                    viewportFunctionManager3D.findFunction(PanFunction3D.class);
            viewportFunctionManager3D.setActiveFunction(panFunction3D);
        }
    }

    /**
     * Get the MeasureFunction3D.
     * @return : MeasureFunction3D.
     */
    public final MeasureFunction3D getMeasureFunction3D() {
        ViewportFunctionManager viewportFunctionManager3D = getViewportFunctionManager3D();
        MeasureFunction3D measureFunction3D = (MeasureFunction3D)
                viewportFunctionManager3D.findFunction(MeasureFunction3D.class);
        return measureFunction3D;
    }

    /**
     * Check coordinate model.
     * @param modelDefinition: 3D model definition
     * @param path : path to verify
     */
    public static void checkCoordinateModel(ModelDefinition modelDefinition, SPath path) {
        // The path is changed in place, and only when its model differs from the definition's.
        CoordinateModel cm = path.getCoordinateModel();
        if (cm.same(modelDefinition.getCoordinateModel())) {
            return;
        }
        path.changeCoordinateModel(modelDefinition.getCoordinateModel());
    }

    /**
     * Get draped z value.
     * @param dataSet : data set
     * @param coordinate2D : coordinate 2D to be draped
     * @param coordCRS : CRS of value
     * @return : z value of draped coordinate.
     */
    public static double getDrapedZValue(DataSet dataSet, double drawOffset,
                                         Coord2dDouble coordinate2D, String coordCRS) {
        // A return of 0.0 does not tell a failed drape from ground at height 0 with no offset.
        try {
            if (dataSet == null) {
                return 0.0;
            }
            Message.print(ControlManager.class.getSimpleName(), "Get drape coordinate with 2D-data " + coordinate2D);
            Coordinate drapedCoordinate = Drape2D.drape(dataSet, coordCRS, coordinate2D, 1.0, 1.0);
            if (drapedCoordinate == null) {
                return 0.0;
            }
            return drapedCoordinate.getZ() + drawOffset;
        } catch (Exception ex) {
            Message.printError(ControlManager.class.getSimpleName(),
                    ex, "Error while get draped coordinate");
        }
        return 0.0;
    }

    /**
     * Get draped coordinate.
     * @param dataSet : data set
     * @param coordinate2D : coordinate 2D to be draped
     * @param coordCRS : CRS of value
     * @return : draped coordinate.
     */
    public static Coord3dDouble getDrapedCoordinate(DataSet dataSet, double drawOffset,
                                                    Coord2dDouble coordinate2D, String coordCRS) {
        // Every fallback (no dataset, no drape result, exception) keeps x and y and sets z to 0
        // with no offset added.
        try {
            if (dataSet == null) {
                return new Coord3dDouble(coordinate2D.getX(), coordinate2D.getY(), 0.0);
            }
            Message.print(ControlManager.class.getSimpleName(), "Get drape coordinate with 2D-data " + coordinate2D);
            Coordinate drapedCoordinate = Drape2D.drape(dataSet, coordCRS, coordinate2D, 1.0, 1.0);
            if (drapedCoordinate == null) {
                return new Coord3dDouble(coordinate2D.getX(), coordinate2D.getY(), 0.0);
            }
            return new Coord3dDouble(drapedCoordinate.getX(), drapedCoordinate.getY(), drapedCoordinate.getZ() + drawOffset);
        } catch (Exception ex) {
            Message.printError(ControlManager.class.getSimpleName(),
                    ex, "Error while get draped coordinate");
        }
        return new Coord3dDouble(coordinate2D.getX(), coordinate2D.getY(), 0.0);
    }

    /**
     * Get draped coordinate.
     * @param dataSet : data set
     * @param coordinate3D : coordinate 3D to be draped
     * @param coordCRS : CRS of value
     * @return : z value of draped coordinate.
     */
    public static double getDrapedZValue(DataSet dataSet, double drawOffset,
                                         Coord3dDouble coordinate3D, String coordCRS) {
        // A non-zero z is taken as already known and returned unchanged. Only z == 0 is draped, so
        // a point truly at height 0 is draped again.
        try {
            if (dataSet == null) {
                return coordinate3D.getZ();
            }
            if (coordinate3D.getZ() != 0) {
                return coordinate3D.getZ();
            }
            Message.print(ControlManager.class.getSimpleName(), "Get drape coordinate with 2D-data " + coordinate3D);
            Coordinate drapedCoordinate = Drape2D.drape(dataSet, coordCRS,
                    new Coord2dDouble(coordinate3D.getX(), coordinate3D.getY()), 1.0, 1.0);
            if (drapedCoordinate == null) {
                return coordinate3D.getZ();
            }
            // The draw offset is added only when draping succeeds. Every fallback returns the
            // input z without the offset.
            return drapedCoordinate.getZ() + drawOffset;
        } catch (Exception ex) {
            Message.printError(ControlManager.class.getSimpleName(),
                    ex, "Error while get draped coordinate");
        }
        return coordinate3D.getZ();
    }

    /**
     * Get draped coordinate.
     * @param dataSet : data set
     * @param coordinate3D : coordinate 3D to be draped
     * @param coordCRS : CRS of value
     * @return : coordinate
     */
    public static Coord3dDouble getDrapedCoordinate(DataSet dataSet, double drawOffset,
                                                    Coord3dDouble coordinate3D, String coordCRS) {
        // With no dataset the same instance is returned, not a copy. Callers that modify the
        // result modify their input.
        if (dataSet == null) {
            return coordinate3D;
        }
        try {
            if (coordinate3D.getZ() != 0) {
                return coordinate3D;
            }
            Message.print(ControlManager.class.getSimpleName(), "Get drape coordinate with 2D-data " + coordinate3D);
            Coordinate drapedCoordinate = Drape2D.drape(dataSet, coordCRS,
                    new Coord2dDouble(coordinate3D.getX(), coordinate3D.getY()), 1.0, 1.0);
            if (drapedCoordinate == null) {
                return coordinate3D;
            }
            // Draping may move x and y as well, so the returned coordinate is a new object built
            // from the draped position.
            return new Coord3dDouble(drapedCoordinate.getX(), drapedCoordinate.getY(), drapedCoordinate.getZ() + drawOffset);
        } catch (Exception ex) {
            Message.printError(ControlManager.class.getSimpleName(),
                    ex, "Error while get draped coordinate");
        }
        return coordinate3D;
    }

    /**
     * Get the 3D path.
     * @param dataSet : data set
     * @param drawOffset : draw offset
     * @param pathCRS : CRS of path
     * @param path : path to verify
     */
    public static void check3DCoordinates(DataSet dataSet, double drawOffset, SPath path, String pathCRS) {
        // Runs only when the path has no Z component. A path that already has Z keeps its heights
        // as they are, even zeros.
        CoordinateModel coordinateModel = path.getCoordinateModel();
        if (!coordinateModel.hasComponent("Z")) {
            path.changeCoordinateModel(CoordinateModel.CM_3D);
            // The path is edited in place. The cast assumes that after the change to CM_3D the
            // iterator yields Coord3dDouble instances.
            CoordinateIterator coordinateIterator = path.getCoordinateIterator();
            while (coordinateIterator.hasNext()) {
                Coord3dDouble coord3d = (Coord3dDouble) coordinateIterator.next();
                // This goes through the 3D overload, so a coordinate whose z is non-zero after the
                // model change keeps it and is not draped.
                double z = getDrapedZValue(dataSet, drawOffset, coord3d, pathCRS);
                coord3d.setZ(z);
            }
        }
    }

    /**
     * Get spatial bounds of data set.
     * @param dataSet : data set
     * @return spatial bounds
     */
    private static CRSSpatialBounds getDataSetBounds(I_DataSet dataSet) throws Exception {
        // Returns null when the dataset, its CRS or its bounds is missing, or when the bounds are
        // invalid. Callers then skip zooming.
        if (dataSet == null) {
            return null;
        }
        String crs = dataSet.getDataSetDescription().getCRS();
        if (crs == null) {
            return null;
        }
        SpatialBounds bounds = dataSet.getBounds();
        if (bounds == null) {
            return null;
        }
        if (!bounds.isValid()) {
            return null;
        }
        CRSSpatialBounds crsSpatialBounds = new CRSSpatialBounds(crs, bounds);
        return crsSpatialBounds;
    }

    /**
     * Pan to project
     * @param desktop : desktop
     * @param dataSet : data set
     */
    public static void panToProject(UIFDesktop desktop, I_DataSet dataSet) throws Exception {
        CRSSpatialBounds crsSpatialBounds = getDataSetBounds(dataSet);
        panToProject(desktop, crsSpatialBounds);
    }

    /**
     * Pan to project
     * @param desktop : desktop
     * @param crsSpatialBounds : CRS spatial bounds
     */
    public static void panToProject(UIFDesktop desktop, CRSSpatialBounds crsSpatialBounds) {
        if (crsSpatialBounds == null) {
            return;
        }
        if (!crsSpatialBounds.getBounds().isValid()) {
            return;
        }
        // In 2D a view without a CRS takes the CRS of the bounds, as in zoomToBoundsOn2DMap.
        if (!desktop.isView3D()) {
            I_ViewportComponent viewportComponent2D = desktop.getViewportComponent2D();
            ViewDefinition viewDefinition = viewportComponent2D.getViewport().getViewDefinition();
            if (viewDefinition.getCRS() == null) {
                viewDefinition.setCRS(crsSpatialBounds.getCRS());
            }
            zoomToBounds(viewportComponent2D, crsSpatialBounds.transformTo(viewDefinition.getCRS()));
        }
        else {
            // In 3D the GL viewer takes precedence when the desktop reports a GL view. Otherwise
            // the standard 3D viewer component is used.
            if (desktop.isViewGL()) {
                MapViewer mapViewer = desktop.getViewerComponentGL().getMapViewer();
                ArrayList<CRSSpatialBounds> boundses3D = new ArrayList<CRSSpatialBounds>();
                boundses3D.add(crsSpatialBounds);
                NavigationActions.doTop(mapViewer, boundses3D);
            }
            else {
                MapViewer mapViewer = desktop.getViewerComponent3D().getMapViewer();
                ArrayList<CRSSpatialBounds> boundses3D = new ArrayList<CRSSpatialBounds>();
                boundses3D.add(crsSpatialBounds);
                NavigationActions.doTop(mapViewer, boundses3D);
            }
        }
    }

    /**
     * Zoom to dataset on 2D-map.
     * @param viewportComponent2D : 2D viewport component
     * @param dataSet : data set
     * @param isZoom : is zoom mode ?
     */
    public static void zoomToDataSetOn2DMap(I_ViewportComponent viewportComponent2D,
                                            I_DataSet dataSet, boolean isZoom) throws Exception {
        if (dataSet == null) {
            return;
        }
        CRSSpatialBounds crsSpatialBounds = getDataSetBounds(dataSet);
        zoomToBoundsOn2DMap(viewportComponent2D, crsSpatialBounds, isZoom);
    }

    /**
     * Zoom to bounds on 2D-map.
     * @param viewportComponent2D : 2D viewport component
     * @param crsSpatialBounds : CRS spatial bounds
     */
    private static void zoomToBounds(I_ViewportComponent viewportComponent2D,
                                             CRSSpatialBounds crsSpatialBounds) {
        // Zooms only when the bounds are already in the view's CRS. A missing or different view
        // CRS returns silently, so callers must transform first.
        if (viewportComponent2D == null) {
            return;
        }
        if (crsSpatialBounds == null) {
            return;
        }
        try {
        ViewDefinition viewDefinition = viewportComponent2D.getViewport().getViewDefinition();
        if (viewDefinition.getCRS() != null) {
            if (!viewDefinition.getCRS().equals(crsSpatialBounds.getCRS())) {
                return;
            }
        }
        else {
            return;
        }
        SpatialBounds spatialBounds = crsSpatialBounds.getBounds();
        // The box is set from the bounds' extremes only. Their z range is ignored.
        viewDefinition.setBoxSystemArea(spatialBounds.getMinX(), spatialBounds.getMinY(),
                spatialBounds.getMaxX(), spatialBounds.getMaxY(), 0.0);
        viewportComponent2D.getViewport().setViewDefinition(viewDefinition);
        viewportComponent2D.render(true);
        } catch (Exception ex) {
            // Failures are logged, not rethrown, so callers are not told that the zoom did not
            // happen.
            Message.printError(ControlManager.class.getSimpleName(), ex,
                    "Error while get zoom to bounds on Map2D.");
        }
    }

    /**
     * Zoom to bounds on 2D-map.
     * @param viewportComponent2D : 2D viewport component
     * @param crsSpatialBounds : CRS spatial bounds
     * @param isZoom : is zoom mode ?
     */
     protected static void zoomToBoundsOn2DMap(I_ViewportComponent viewportComponent2D,
                                             CRSSpatialBounds crsSpatialBounds, boolean isZoom) throws Exception {
        if (viewportComponent2D == null) {
            return;
        }
        if (crsSpatialBounds == null) {
            return;
        }
        if (!crsSpatialBounds.getBounds().isValid()) {
            return;
        }
        if (isZoom) {
            Message.print(ControlManager.class.getSimpleName(), "Zoom to dataset (2D-map)");
            ViewDefinition viewDefinition = viewportComponent2D.getViewport().getViewDefinition();
            // A view without a CRS takes the CRS of the bounds. The later transform is then a
            // no-op and the check in zoomToBounds passes.
            if (viewDefinition.getCRS() == null) {
                viewDefinition.setCRS(crsSpatialBounds.getCRS());
            }
            CRSSpatialBounds crsSpatialBounds2 = crsSpatialBounds.transformTo(viewDefinition.getCRS());
            zoomToBounds(viewportComponent2D, crsSpatialBounds2);
        }
        else {
            // Centre mode moves the origin to the centre of the bounds and keeps the current
            // scale.
            Message.print(ControlManager.class.getSimpleName(), "Center to dataset (2D-map)");
            ViewDefinition viewDefinition = viewportComponent2D.getViewport().getViewDefinition();
            if (viewDefinition.getCRS() == null) {
                viewDefinition.setCRS(crsSpatialBounds.getCRS());
            }
            CRSSpatialBounds crsSpatialBounds2 = crsSpatialBounds.transformTo(viewDefinition.getCRS());
            SpatialBounds spatialBounds = crsSpatialBounds2.getBounds();
            viewDefinition.setOrigin(spatialBounds.getCenterX(), spatialBounds.getCenterY());
            viewportComponent2D.getViewport().setViewDefinition(viewDefinition);
            viewportComponent2D.render(true);
        }
    }

    /**
     * Zoom to dataset on 3D-map.
     * @param mapViewer : 3D map viewer
     * @param dataSet : data set
     * @param isZoom : is zoom mode ?
     */
    protected static void zoomToDataSetOn3DMap(MapViewer mapViewer, I_DataSet dataSet, boolean isZoom) throws Exception {
        if (dataSet == null) {
            return;
        }
        CRSSpatialBounds crsSpatialBounds = getDataSetBounds(dataSet);
        zoomToBoundsOn3DMap(mapViewer, crsSpatialBounds, isZoom);
    }

    /**
     * Zoom to bounds on 3D-map.
     * @param mapViewer : 3D map viewer
     * @param crsSpatialBounds : CRS spatial bounds
     * @param isZoom : is zoom mode ?
     */
    protected static void zoomToBoundsOn3DMap(MapViewer mapViewer,
                                              CRSSpatialBounds crsSpatialBounds, boolean isZoom) throws Exception {
        if (mapViewer == null) {
            return;
        }
        if (crsSpatialBounds == null) {
            return;
        }
        if (!crsSpatialBounds.getBounds().isValid()) {
            return;
        }
        // When isZoom is false nothing happens. There is no centre-only mode on the 3D map.
        if (isZoom) {
            ArrayList<CRSSpatialBounds> crsSpatialBoundses = new ArrayList<CRSSpatialBounds>();
            crsSpatialBoundses.add(crsSpatialBounds);
            NavigationActions.doTop(mapViewer, crsSpatialBoundses);
        }
    }

    /**
     * Get the coordinate transformed to 2D-map CRS.
     * @param viewDefinition : display view definition
     * @param crsDoublePoint : point with CRS
     * @return : transformed coordinate
     */
    public static Coordinate getCoordinate(ViewDefinition viewDefinition, CRSSpatialObject crsDoublePoint) {
        // Assumes the wrapped object is a SpatialPoint and uses only its first coordinate.
        SpatialPoint spatialPoint = (SpatialPoint) crsDoublePoint.getObject();
        String crs1 = crsDoublePoint.getCRS();
        String crs2 = viewDefinition.getCRS();
        Coordinate coordinate = spatialPoint.getCoordinate(0);
        return transformCoordinateToTargetCRS(coordinate, crs1, crs2);
    }

    /**
     * Transform coordinate to a target CRS.
     * @param coordinate : coordinate to transform
     * @param sourceCRS : source CRS
     * @param targetCRS : target CRS
     * @return coordinate transformed.
     */
    public static Coordinate transformCoordinateTo(Coordinate coordinate, String sourceCRS, String targetCRS) {
        return transformCoordinateToTargetCRS(coordinate, sourceCRS, targetCRS);
    }

    /**
     * Transform coordinate to a target CRS.
     * @param oPoint3D : POint3D to transform
     * @param sourceCRS : source CRS
     * @param targetCRS : target CRS
     * @return coordinate transformed.
     */
    public static Coordinate transformCoordinateTo(OPoint3D oPoint3D, String sourceCRS, String targetCRS) {
        // The point's values are copied into a new coordinate before the transform, so the
        // OPoint3D is never changed.
        Coord3dDouble coordinate = new Coord3dDouble(oPoint3D.getX(), oPoint3D.getY(), oPoint3D.getZ());
        return transformCoordinateToTargetCRS(coordinate, sourceCRS, targetCRS);
    }

    /**
     * Transform coordinate to a target CRS.
     * @param coordinate : coordinate to transform
     * @param sourceCRS : source CRS
     * @param targetCRS : target CRS
     * @return coordinate transformed.
     */
    public static Coordinate transformCoordinateToTargetCRS(Coordinate coordinate, String sourceCRS, String targetCRS) {
        // The copy is taken first so the caller's coordinate is never changed. When the CRSs
        // cannot be transformed, the untransformed copy is returned with no error.
        Coordinate copyCoordinate = coordinate.copy();
        boolean canTransform = Transform.canTransform(sourceCRS, targetCRS);
        if (canTransform) {
            CRSCoordinate crsCoordinates = new CRSCoordinate(sourceCRS, copyCoordinate);
            CRSCoordinate crsCoordinateTransformed = crsCoordinates.transformTo(targetCRS);            
            return crsCoordinateTransformed.getCoordinate();
        }
        return copyCoordinate;
    }

    /**
     * Contour to target CRS.
     * @param path : path to contour
     * @param sourceCRS : source CRS
     * @param targetCRS : target CRS
     * @return SPath
     */
    public static SPath contourTo(SPath path, String sourceCRS, String targetCRS) {
        // Works on a deep copy and returns it. When no transform exists between the CRSs, the copy
        // comes back in the source CRS.
        SPath copyPath = path.copy(true);
        boolean canTransform = Transform.canTransform(sourceCRS, targetCRS);
        if (canTransform) {
            CRSTransform crsTransform = new CRSTransform(sourceCRS, targetCRS);
            copyPath.transform(crsTransform, false);
        }
        return copyPath;
    }

    /**
     * Contour to target CRS.
     * @param path : path to contour
     * @param sourceCRS : source CRS
     * @param targetCRS : target CRS
     */
    public static void contourTo2(SPath path, String sourceCRS, String targetCRS) {
        // In-place variant of contourTo: the given path itself is transformed. If no transform
        // exists, it is silently left as is.
        boolean canTransform = Transform.canTransform(sourceCRS, targetCRS);
        if (canTransform) {
            CRSTransform crsTransform = new CRSTransform(sourceCRS, targetCRS);
            path.transform(crsTransform, false);
        }
    }

    /**
     * Get the system 2D coordinate.
     * @param sourceCoordinate : source coordinate
     * @param sourceCRS : source CRS
     * @param targetCRS : target CRS
     * @return : coordinate 2D
     */
    public static Coord2dDouble getSystem2DCoordinate(Coordinate sourceCoordinate,
                                                      String sourceCRS, String targetCRS) {
        Coordinate targetCoordinate = transformCoordinateTo(sourceCoordinate, sourceCRS, targetCRS);
        // Only x and y of the transformed coordinate are kept. Any z is dropped.
        return new Coord2dDouble(targetCoordinate.getX(), targetCoordinate.getY());
    }

    /**
     * Get the system 3D coordinate.
     * @param sourceCoordinate : source coordinate
     * @param sourceCRS : source CRS
     * @param targetCRS : target CRS
     * @return : coordinate 3D
     */
    public static Coord3dDouble getSystem3DCoordinate(Coordinate sourceCoordinate,
                                                     String sourceCRS, String targetCRS) {
        Coordinate targetCoordinate = transformCoordinateTo(sourceCoordinate, sourceCRS, targetCRS);
        // z is read from the transformed coordinate. A 2D input is assumed to report a z value
        // here.
        return new Coord3dDouble(targetCoordinate.getX(),
                targetCoordinate.getY(), targetCoordinate.getZ());
    }

    /**
     * Get the system 2D coordinate from render coordinate.
     * @param renderCoordinate : render coordinate
     * @param sourceCRS : CRS of the returned coordinate
     * @return : coordinate 2D
     */
    public static Coord2dDouble getSystemCoordinate(ViewDefinition viewDefinition,
                                                    Point2D.Double renderCoordinate,
                                                    String sourceCRS) {
        // Two steps: render pixels to the view's system coordinates through the work set's affine
        // transform, then the view CRS to the requested CRS. Despite its name, sourceCRS is the
        // output CRS.
        AffineTransform at = viewDefinition.getWorkSet().getRenderToSystemTransform();		
		Point2D.Double renderPos = new Point2D.Double();
		at.transform(renderCoordinate, renderPos);
        Coordinate sourceCoordinate = new Coord2dDouble(renderPos.x, renderPos.y);
        Coordinate targetCoordinate = transformCoordinateTo(sourceCoordinate, viewDefinition.getCRS(), sourceCRS);
        return new Coord2dDouble(targetCoordinate.getX(), targetCoordinate.getY());
    }

    /**
     * Get the system 3D coordinate from render coordinate.
     * @param renderCoordinate : render coordinate
     * @param sourceCRS : CRS of the returned coordinate
     * @return : coordinate 3D with z set to 0
     */
    public static Coord3dDouble getSystemCoordinate(ViewDefinition viewDefinition,
                                                     OPoint2D renderCoordinate,
                                                     String sourceCRS) {
        AffineTransform at = viewDefinition.getWorkSet().getRenderToSystemTransform();
        Point2D.Double renderPos = new Point2D.Double();
        at.transform(new Point2D.Double(renderCoordinate.getX(), renderCoordinate.getY()), renderPos);
        Coordinate sourceCoordinate = new Coord2dDouble(renderPos.x, renderPos.y);
        Coordinate targetCoordinate = transformCoordinateTo(sourceCoordinate, viewDefinition.getCRS(), sourceCRS);
        return new Coord3dDouble(targetCoordinate.getX(), targetCoordinate.getY(), 0);
    }

    /**
     * Get the render coordinate.
     * @param sourceCoordinate : source coordinate
     * @return : render coordinate
     */
    public static Coord2dDouble getRenderCoordinate(ViewDefinition viewDefinition,
                                                   Coordinate sourceCoordinate, String sourceCRS) {
        // This is the reverse of getSystemCoordinate. The coordinate goes into the view CRS first,
        // then through the system-to-render transform.
        Coordinate targetCoordinate = transformCoordinateToTargetCRS(sourceCoordinate, sourceCRS, viewDefinition.getCRS());
        Point2D p2 = new Point2D.Double(targetCoordinate.getX(),targetCoordinate.getY());
        AffineTransform at = viewDefinition.getWorkSet().getSystemToRenderTransform();
		Point2D.Double p1 = new Point2D.Double();
		at.transform(p2, p1);
        return new Coord2dDouble(p1.getX(), p1.getY());
    }    
    
    /**
     * Exist coordinate in list.
     * @param coordinates : list coordinates
     * @param testCoordinate : coordinate to test
     * @return coordinate exist ?
     */
    public static boolean existingCoordinate(ArrayList<Coordinate> coordinates, Coordinate testCoordinate) {
        // Linear scan using isEqual, not equals. The first match ends the search.
        for (int i = 0; i < coordinates.size(); i++) {
            Coordinate coordinate = coordinates.get(i);
            if (coordinate.isEqual(testCoordinate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the inside system point.
     * @param viewDefinition : view definition
     * @param systemPoints : system points
     * @param mouseEvent : mouse event
     * @param systemCRS : system CRS
     * @return inside system point
     */
    public static Coord3dDouble insideSystemPoint(ViewDefinition viewDefinition, ArrayList<Coord3dDouble> systemPoints,
                                                MouseEvent mouseEvent, String systemCRS) {
        // The first hit in list order wins. When vertices overlap on screen, the earlier one is
        // returned even if a later one is closer.
        for (int i = 0; i < systemPoints.size(); i++) {
            Coord3dDouble systemPoint = systemPoints.get(i);
            boolean intersect = insideSystemPoint(viewDefinition, systemPoint, mouseEvent, systemCRS);
            if (intersect) {
                return systemPoint;
            }
        }
        return null;
    }

    /**
     * Is intersect system point.
     * @param viewDefinition : view definition
     * @param systemCoordinate : system coordinate
     * @param mouseEvent : mouse event
     * @param systemCRS : system CRS
     * @return system point are intersect ? 
     */
    public static boolean insideSystemPoint(ViewDefinition viewDefinition, Coord3dDouble systemCoordinate,
                                            MouseEvent mouseEvent, String systemCRS) {
        Coord2dDouble renderCoordinate = getRenderCoordinate(viewDefinition, new Coord2dDouble(
                                systemCoordinate.getX(), systemCoordinate.getY()), systemCRS);
        // The test is a square of strictly less than 5 pixels on each axis, not a circle. A vertex
        // 5 pixels away on one axis does not count.
        double rx = Math.abs(renderCoordinate.getX() - (double) mouseEvent.getX());
        double ry = Math.abs(renderCoordinate.getY() - (double) mouseEvent.getY());
        if ((rx < 5) && (ry < 5)) {
            return true;
        }
        return false;
    }

    /**
     * Get the inside surface system line.
     * @param viewDefinition : view definition
     * @param surface : if true then is a surface mode, else false.
     * @param systemCoordinates : system coordinates
     * @param mouseEvent : mouse event
     * @param systemCRS : system CRS
     * @return system coordinates, else null
     */
    public static ArrayList<Coord3dDouble> insideSystemLine(ViewDefinition viewDefinition, boolean surface,
                    ArrayList<Coord3dDouble> systemCoordinates, MouseEvent mouseEvent, String systemCRS) {
        // Finds the segment under the mouse and returns a new list with a vertex inserted on it;
        // the given list is never modified. Fewer than two coordinates form no segment, so the
        // result is null. Null is also returned when no segment is hit.
        if (systemCoordinates.size() <= 1) {
            return null;
        }
        for (int i = 0; i < systemCoordinates.size(); i++) {
            Coord3dDouble systemCoordinate = systemCoordinates.get(i);
            Coord3dDouble systemCoordinate2 = null;
            // The last vertex has a following segment only in surface mode, where it closes back
            // to the first vertex. In open-line mode it is skipped.
            if (i == systemCoordinates.size() - 1) { // if last coordinate
                if (surface) { // if surface mode
                    Coord3dDouble systemCoordinateZero = systemCoordinates.get(0);
                    systemCoordinate2 = systemCoordinateZero;
                }
            }
            else {
                Coord3dDouble systemCoordinateNext = systemCoordinates.get(i + 1);
                systemCoordinate2 = systemCoordinateNext;
            }
            if (systemCoordinate2 != null) {
                Coord2dDouble c1 = new Coord2dDouble(systemCoordinate.getX(), systemCoordinate.getY());
                Coord2dDouble c2 = new Coord2dDouble(systemCoordinate2.getX(), systemCoordinate2.getY());
                // Hit testing happens in render space, so the tolerance below is in screen pixels
                // and does not depend on zoom or CRS.
                Coord2dDouble r1 = getRenderCoordinate(viewDefinition, c1, systemCRS);
                Coord2dDouble r2 = getRenderCoordinate(viewDefinition, c2, systemCRS);
                OPoint2D op1 = OPoint2D.fromCoordinate(r1, false);
                OPoint2D op2 = OPoint2D.fromCoordinate(r2, false);
                OLine2D line = new OLine2D(op1, op2, false);
                // The perpendiculars at both ends give the cross direction. Points 2 units either
                // side of each end make a band about 4 pixels wide along the segment.
                OLine2D capStart = line.getPerpendicular(line.getPoint0());
                OLine2D lineStartLeft = new OLine2D(line.getPoint0(), capStart.getPoint1(), false);
                OPoint2D pq1 = lineStartLeft.getPointAtDistance(2);
                OPoint2D pq2 = lineStartLeft.getPointAtDistance(-2);
                OLine2D capEnd = line.getPerpendicular(line.getPoint1());
                OLine2D lineEndLeft = new OLine2D(line.getPoint1(), capEnd.getPoint1(), false);
                OPoint2D pq3 = lineEndLeft.getPointAtDistance(2);
                OPoint2D pq4 = lineEndLeft.getPointAtDistance(-2);
                // The corners are visited pq1, pq2, pq4, pq3 so the outline goes round the band.
                // The order pq1, pq2, pq3, pq4 would cross itself into a bow-tie.
                SPath path = new SPath(CoordinateModel.CM_2D);
                path.moveTo(pq1.getCoordinate());
                path.lineTo(pq2.getCoordinate());
                path.lineTo(pq4.getCoordinate());
                path.lineTo(pq3.getCoordinate());
                path.close();
                if (path.contains(mouseEvent.getPoint())) {
                    OPoint2D oPoint2D = new OPoint2D(mouseEvent.getX(), mouseEvent.getY(), false);
                    // The inserted vertex is the mouse position projected onto the segment, not
                    // the raw click, so it lies exactly on the line.
                    OPoint2D opPrj = line.getProjectionPoint(oPoint2D);
                    // This overload always gives z = 0, so the new vertex carries no height even
                    // when its neighbours have one.
                    Coord3dDouble pc = getSystemCoordinate(viewDefinition, opPrj, systemCRS);
                    ArrayList<Coord3dDouble> newSystemCoordinates = new ArrayList<>();
                    for (int j = 0; j < systemCoordinates.size(); j++) {
                        // The new vertex goes right after index i. For the closing segment of a
                        // surface (i is the last index) it is appended at the end, which still
                        // places it between the last and first vertex.
                        if (j == i) {
                            newSystemCoordinates.add(systemCoordinates.get(j));
                            newSystemCoordinates.add(pc);
                        }
                        else {
                            newSystemCoordinates.add(systemCoordinates.get(j));
                        }
                    }
                    return newSystemCoordinates;
                }
            }
        }
        return null;
    }

    /**
     * Get the surface of area (3D path)
     * @param path : 3D path
     * @param crs : CRS of path
     * @return surface area
     */
    public static String getAreaSurface(SPath path, String crs) {
        if (path == null) {
            return UnitManager.formatUnitValue(0.0, 0, true, true, "\u00b2", null);
        }
        // Area is measured in a temporary metric CRS centred on the first coordinate. This keeps
        // geographic inputs from being measured in degrees.
        String localCRS = LocalGeoGraphicPlane.createMetricCRS(crs, path.getFirstPart().getStartCoordinate());
        SPath transformedPath = contourTo(path, crs, localCRS);
        double surface = Areas.calculateSurfaceArea(transformedPath);
        // The temporary CRS is dropped once the area is known. Each call creates and drops its
        // own.
        LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(localCRS), true);
        double unit_surface = UnitManager.getUnitValue_2(null, null, surface, null);
        return UnitManager.formatUnitValue(unit_surface, 1, true, true, "\u00b2", null);
    }

    /**
     * Get the surface of the areas (3D path list)
     * @param cRSSpatialObjects : 3D path list
     * @return surface of areas
     */
    public static String getAreasSurface(ArrayList<CRSSpatialObject> cRSSpatialObjects) {
        if ((cRSSpatialObjects == null) || (cRSSpatialObjects.size() == 0)) {
            return UnitManager.formatUnitValue(0.0, 0, true, true, "\u00b2", null);
        }
        CRSSpatialObject cRSSpatialObject = cRSSpatialObjects.get(0);
        SpatialObject obj = cRSSpatialObject.getObject();
        String crs = cRSSpatialObject.getCRS();
        // One metric CRS centred on the first object's bounds serves all objects. Each object is
        // converted from its own CRS, so the list may mix CRSs.
        String localCRS = LocalGeoGraphicPlane.createMetricCRS(crs, obj.getBounds().getCenter3D());
        double surface = 0;
        // Areas are summed as they are. Overlapping surfaces count twice.
        for (int i = 0; i < cRSSpatialObjects.size(); i++) {
            CRSSpatialObject  cRSSpatialObject2 = cRSSpatialObjects.get(i);
            SpatialObject obj2 = cRSSpatialObject2.getObject();
            SPath path = obj2.getPath();
            SPath transformedPath = contourTo(path, cRSSpatialObject2.getCRS(), localCRS);
            double lsurface = Areas.calculateSurfaceArea(transformedPath);
            surface += lsurface;
        }
        LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(localCRS), true);
        double unit_surface = UnitManager.getUnitValue_2(null, null, surface, null);
        return UnitManager.formatUnitValue(unit_surface, 1, true, true, "\u00b2", null);
    }

    /**
     * Get the length of path (3D path)
     * @param path : 3D path
     * @param crs : CRS of path
     * @return length of path
     */
    public static String getPathLength(SPath path, String crs) {
        if (path == null) {
            return UnitManager.formatUnitValue(0.0, 0, true, true, null, null);
        }
        // Length is summed per segment in 3D, so height changes add to the result, not only the
        // horizontal run.
        String localCRS = LocalGeoGraphicPlane.createMetricCRS(crs, path.getFirstPart().getStartCoordinate());
        SPath transformedPath = contourTo(path, crs, localCRS);
        double lenght = 0.0;
        LineSegment[] tab_ls = LineSegmentIterator.getPathSegments(transformedPath);
        for (int i = 0; i < tab_ls.length; i++) {
            LineSegment lsi = tab_ls[i];
            lenght += CoordinateUtils.distance3D(lsi.getPoint0(), lsi.getPoint1());
        }
        LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(localCRS), true);
        return UnitManager.getUnitValue1(lenght, 1, true, true, null, null);
    }

    /**
     * Get the length of paths (3D path list)
     * @param cRSSpatialObjects : 3D path list
     * @return length of paths
     */
    public static String getPathsLength(ArrayList<CRSSpatialObject> cRSSpatialObjects) {
        if ((cRSSpatialObjects == null) || (cRSSpatialObjects.size() == 0)) {
            return UnitManager.formatUnitValue(0.0, 0, true, true, null, null);
        }
        CRSSpatialObject cRSSpatialObject = cRSSpatialObjects.get(0);
        SpatialObject obj = cRSSpatialObject.getObject();

        String crs = cRSSpatialObject.getCRS();
        // As for areas, the plane is centred on the first object only. Accuracy drops for objects
        // far from it.
        String localCRS = LocalGeoGraphicPlane.createMetricCRS(crs, obj.getBounds().getCenter3D());
        double lenght = 0.0;
        for (int i = 0; i < cRSSpatialObjects.size(); i++) {
            CRSSpatialObject  cRSSpatialObject2 = cRSSpatialObjects.get(i);
            SpatialObject obj2 = cRSSpatialObject2.getObject();
            SPath path = obj2.getPath();
            SPath transformedPath = contourTo(path, cRSSpatialObject2.getCRS(), localCRS);
            double llenght = 0.0;
            LineSegment[] tab_ls = LineSegmentIterator.getPathSegments(transformedPath);
            for (int j = 0; j < tab_ls.length; j++) {
                LineSegment lsi = tab_ls[j];
                llenght += CoordinateUtils.distance3D(lsi.getPoint0(), lsi.getPoint1());
            }
            lenght += llenght;
        }
        LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(localCRS), true);
        return UnitManager.getUnitValue1(lenght, 1, true, true, null, null);
    }

    /**
     * Get the length of Fence (3D fence)
     * @param path : 3D fence
     * @param crs : CRS of fence
     * @return length of fence
     */
    public static String getFenceLength(SPath path, String crs) {
        if (path == null) {
            return UnitManager.formatUnitValue(0.0, 0, true, true, null, null);
        }
        // The parameter is reassigned to the transformed copy. The caller's path is not changed
        // because contourTo copies it.
        String localCRS = LocalGeoGraphicPlane.createMetricCRS(crs, path.getFirstPart().getStartCoordinate());
        path = contourTo(path, crs, localCRS);
        LineSegment[] tab_ls = LineSegmentIterator.getPathSegments(path);
        double lenght = 0.0;
        for(int i =0; i< tab_ls.length; i++) {
            LineSegment ls = tab_ls[i];
            OLine3D ol3d = OLine3D.fromCoordinates(ls.getPoint0(), ls.getPoint1());
            lenght += ol3d.getLength();
        }
        LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(localCRS), true);
        // Unlike the path length methods, the result is formatted as a fixed value, not as a unit
        // string.
        return UnitManager.getFixedStringValue(lenght, null);
    }
    
        /**
     * Get the length of trajectory
     * @param line : 3D trajectory
     * @return length
     */
    public static String getTrajectoryLength(SpatialLine line, String crs) {
        if (line == null) {
            return UnitManager.formatUnitValue(0.0, 0, true, true, null, null);
        }
        SpatialBounds spatialBounds = line.getBounds();
        // The metric plane is centred on the middle of the line's bounds, not its first vertex.
        String localCRS = LocalGeoGraphicPlane.createMetricCRS(crs, spatialBounds.getCenter3D());
        SPath path = contourTo(line.getPath(), crs, localCRS);
        double length = Lines.getPathLength(path);
        LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(localCRS), true);
        String strUnit;
        // Below 1000 the length is shown with no decimals through the unit manager. From 1000 on
        // it is divided by 1000 and suffixed " km" with one decimal. For example, 2345.6 becomes
        // 2.3456 and is printed with one decimal and " km".
        if (length < 1000) {
            strUnit = UnitManager.getUnitValue1(length, 0, true, true, null, null);
        } 
        else {
            double km_length = length / 1000.0;
            String km_v = Numbers.doubleToString(km_length, 1);
            strUnit = km_v + " km";
        }
        return strUnit;
    }

}
