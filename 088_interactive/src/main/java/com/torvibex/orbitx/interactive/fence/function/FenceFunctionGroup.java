package com.torvibex.orbitx.interactive.fence.function;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.fence.Fence;
import com.torvibex.orbitx.interactive.fence.FenceDataSet;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.dataseteditor.handles.HandleBoxManager;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * The functions that draw and edit the fence on the 2D map. The fence is one area of one or
 * more parts, in the coordinates of the map, kept in a {@link FenceDataSet}. Its parts can be
 * drawn, removed, merged and buffered, its points moved, added and removed, and each change can
 * be undone. The fence is drawn on the map; outside it the map can be hidden with a
 * transparency.
 */
public final class FenceFunctionGroup implements ViewportFunctionGroup, I_ViewportOverlay {

    /** Unique name of the function group: {@value}. */
    public static final String NAME = "FenceFunctionGroup";

    /** Distance in pixels within which a point or edge is hit. */
    private static final double HIT_DISTANCE = 5.0;

    /**
     * Told when the fence changes.
     */
    public interface FenceListener {
        /**
         * The fence has changed.
         * @param fenceFunctionGroup the group
         * @param fenceDataSet the fence
         */
        void changedFence(FenceFunctionGroup fenceFunctionGroup, FenceDataSet fenceDataSet);
    }

    /**
     * Told when the settings of the fence change.
     */
    public interface StateListener {
        /** The buffer distance has changed. */
        void fenceBufferDistanceChanged(FenceFunctionGroup fenceFunctionGroup, double bufferDistance);

        /** The fence was shown or hidden. */
        void fenceVisibilityChanged(FenceFunctionGroup fenceFunctionGroup, boolean fenceVisible);

        /** The map outside the fence was shown or hidden. */
        void fenceOutsideHiddenChanged(FenceFunctionGroup fenceFunctionGroup, boolean fenceOutsideHidden);

        /** The transparency of the hidden outside has changed. */
        void fenceOutsideTransparencyChanged(FenceFunctionGroup fenceFunctionGroup, double outsideTransparency);
    }

    /** What a fence function does. */
    private enum Mode {
        ADD_REMOVE_PART, MOVE_POINT, ADD_POINT, REMOVE_POINT, ADD_REMOVE_SELECTED_PART, REMOVE_PART,
        MERGE_PARTS, SELECT_OBJECTS, REMOVE_FENCE, PARALLEL_POINT, PARALLEL_DISTANCE, UNDO
    }

    private final DataSetEditor dataSetEditor;
    private final FenceDataSet dataSet;
    private final Deque<SPath> undoPaths;
    private final ArrayList<FenceListener> fenceListeners;
    private final ArrayList<StateListener> stateListeners;
    private final ArrayList<FenceFunction> functions;
    private final FenceFunction addRemovePart;
    private final FenceFunction movePoint;
    private final FenceFunction addPoint;
    private final FenceFunction removePoint;
    private final FenceFunction addRemoveSelectedPart;
    private final FenceFunction removePart;
    private final FenceFunction mergeParts;
    private final FenceFunction selectObjects;
    private final FenceFunction removeFence;
    private final FenceFunction parallelPoint;
    private final FenceFunction parallelDistance;
    private final FenceFunction undo;
    private final ToolAction toggleFenceVisibilityAction;
    private final ToolAction toggleFenceOutsideHiddenAction;
    private boolean enabled;
    private boolean fenceVisible;
    private boolean fenceOutsideHidden;
    private double fenceOutsideTransparency;
    private double bufferDistance;

    /**
     * Create the group and draw the fence on the viewport of the editor.
     * @param dataSetEditor the data set editor of the 2D map
     * @param type 0 for a fence area, any other value for a fence line
     */
    public FenceFunctionGroup(DataSetEditor dataSetEditor, int type) {
        this.dataSetEditor = dataSetEditor;
        this.dataSet = new FenceDataSet(type != 0);
        this.undoPaths = new ArrayDeque<SPath>();
        this.fenceListeners = new ArrayList<FenceListener>();
        this.stateListeners = new ArrayList<StateListener>();
        this.functions = new ArrayList<FenceFunction>();
        this.enabled = true;
        this.fenceVisible = true;
        this.fenceOutsideTransparency = 0.5;
        this.bufferDistance = 1.0;
        addRemovePart = new FenceFunction(Mode.ADD_REMOVE_PART, "Add/Remove Part", "Draw a part: outside the fence it is added, inside it is cut out");
        movePoint = new FenceFunction(Mode.MOVE_POINT, "Move Point", "Drag a point of the fence");
        addPoint = new FenceFunction(Mode.ADD_POINT, "Add Point", "Click on an edge of the fence to add a point");
        removePoint = new FenceFunction(Mode.REMOVE_POINT, "Remove Point", "Click on a point of the fence to remove it");
        addRemoveSelectedPart = new FenceFunction(Mode.ADD_REMOVE_SELECTED_PART, "Add/Remove Selected", "Add the selected areas to the fence, or cut them out when they lie inside it");
        removePart = new FenceFunction(Mode.REMOVE_PART, "Remove Part", "Click inside a part of the fence to remove it");
        mergeParts = new FenceFunction(Mode.MERGE_PARTS, "Merge Parts", "Merge the overlapping parts of the fence");
        selectObjects = new FenceFunction(Mode.SELECT_OBJECTS, "Select Objects", "Keep only the selected objects inside the fence");
        removeFence = new FenceFunction(Mode.REMOVE_FENCE, "Remove Fence", "Remove the fence");
        parallelPoint = new FenceFunction(Mode.PARALLEL_POINT, "Parallel Edge", "Drag an edge of the fence parallel to itself");
        parallelDistance = new FenceFunction(Mode.PARALLEL_DISTANCE, "Buffer", "Widen the fence by the buffer distance (narrow it when negative)");
        undo = new FenceFunction(Mode.UNDO, "Undo", "Undo the last change of the fence");
        toggleFenceVisibilityAction = ToolAction.create("fence.visibility", "fence.visibility",
                Settings.getLanguage("interactive.fence.visibility", "Show Fence"),
                Settings.getLanguage("interactive.fence.visibility.tooltip", "Show or hide the fence"),
                new ToolAction.Listener() {
                    @Override
                    public void actionPerformed(ToolAction action) {
                        setFenceVisible(!fenceVisible);
                    }
                });
        toggleFenceOutsideHiddenAction = ToolAction.create("fence.outside", "fence.outside",
                Settings.getLanguage("interactive.fenceeditor.hide.outside", "Hide Outside"),
                Settings.getLanguage("interactive.fenceeditor.hide.outside.tooltip", "Hide the map outside the fence"),
                new ToolAction.Listener() {
                    @Override
                    public void actionPerformed(ToolAction action) {
                        setFenceOutsideHidden(!fenceOutsideHidden);
                    }
                });
        I_ViewportComponent viewport = getViewport();
        if (viewport != null) {
            viewport.addOverlay(this);
        }
    }

    /** Get the viewport of the editor (null without editor). */
    private I_ViewportComponent getViewport() {
        ViewportFunctionManager manager = getManager();
        return manager == null ? null : manager.getViewportComponent();
    }

    /** Get the fence. */
    public FenceDataSet getDataSet() {
        return dataSet;
    }

    /** Add a listener told when the fence changes. */
    public void addFenceListener(FenceListener listener) {
        fenceListeners.add(listener);
    }

    /** Add a listener told when the settings change. */
    public void addListener(StateListener listener) {
        stateListeners.add(listener);
    }

    /** Get the function that draws a part to add or cut out. */
    public FenceFunction getAddRemovePart() {
        return addRemovePart;
    }

    /** Get the function that moves a point. */
    public FenceFunction getMovePoint() {
        return movePoint;
    }

    /** Get the function that adds a point on an edge. */
    public FenceFunction getAddPoint() {
        return addPoint;
    }

    /** Get the function that removes a point. */
    public FenceFunction getRemovePoint() {
        return removePoint;
    }

    /** Get the function that adds or cuts out the selected areas. */
    public FenceFunction getAddRemoveSelectedPart() {
        return addRemoveSelectedPart;
    }

    /** Get the function that removes a part. */
    public FenceFunction getRemovePart() {
        return removePart;
    }

    /** Get the function that merges the parts. */
    public FenceFunction getMergeParts() {
        return mergeParts;
    }

    /** Get the function that keeps only the selected objects inside the fence. */
    public FenceFunction getSelectObjects() {
        return selectObjects;
    }

    /** Get the function that removes the fence. */
    public FenceFunction getRemoveFence() {
        return removeFence;
    }

    /** Get the function that moves an edge parallel to itself. */
    public FenceFunction getParallelPoint() {
        return parallelPoint;
    }

    /** Get the function that widens the fence by the buffer distance. */
    public FenceFunction getParallelDistance() {
        return parallelDistance;
    }

    /** Get the function that undoes the last change. */
    public FenceFunction getUndo() {
        return undo;
    }

    /** Get the action that shows or hides the fence. */
    public ToolAction getToggleFenceVisibilityAction() {
        return toggleFenceVisibilityAction;
    }

    /** Get the action that hides or shows the map outside the fence. */
    public ToolAction getToggleFenceOutsideHiddenAction() {
        return toggleFenceOutsideHiddenAction;
    }

    /** Return true when the fence is shown. */
    public boolean isFenceVisible() {
        return fenceVisible;
    }

    /** Show or hide the fence. */
    public void setFenceVisible(boolean visible) {
        if (visible == fenceVisible) {
            return;
        }
        fenceVisible = visible;
        for (StateListener listener : new ArrayList<StateListener>(stateListeners)) {
            listener.fenceVisibilityChanged(this, visible);
        }
        repaint();
    }

    /** Return true when the map outside the fence is hidden. */
    public boolean isFenceOutsideHidden() {
        return fenceOutsideHidden;
    }

    private void setFenceOutsideHidden(boolean hidden) {
        fenceOutsideHidden = hidden;
        for (StateListener listener : new ArrayList<StateListener>(stateListeners)) {
            listener.fenceOutsideHiddenChanged(this, hidden);
        }
        repaint();
    }

    /** Get the transparency of the hidden outside, from 0 (opaque) to 1 (transparent). */
    public double getFenceOutsideTransparency() {
        return fenceOutsideTransparency;
    }

    /** Set the transparency of the hidden outside, from 0 (opaque) to 1 (transparent). */
    public void setFenceOutsideTransparency(double transparency) {
        double value = Math.max(0.0, Math.min(1.0, transparency));
        if (value == fenceOutsideTransparency) {
            return;
        }
        fenceOutsideTransparency = value;
        for (StateListener listener : new ArrayList<StateListener>(stateListeners)) {
            listener.fenceOutsideTransparencyChanged(this, value);
        }
        repaint();
    }

    /** Get the buffer distance (map units) of the buffer function. */
    public double getBufferDistance() {
        return bufferDistance;
    }

    /** Set the buffer distance (map units); null is ignored. */
    public void setBufferDistance(Double distance) {
        if (distance == null || distance == bufferDistance) {
            return;
        }
        bufferDistance = distance;
        for (StateListener listener : new ArrayList<StateListener>(stateListeners)) {
            listener.fenceBufferDistanceChanged(this, distance);
        }
    }

    /**
     * Add a part to a fence, or cut it out when the part lies inside the fence (its first point
     * is inside). Overlapping parts are merged.
     * @param fence the fence (may be empty)
     * @param part a closed part
     * @return the new fence
     */
    public static SPath addOrRemovePart(SPath fence, SPath part) {
        Area area = toArea(fence);
        Area partArea = toArea(part);
        Coordinate first = part.getCoordinate(0);
        if (area.contains(first.getX(), first.getY())) {
            area.subtract(partArea);
        } else {
            area.add(partArea);
        }
        return toPath(area);
    }

    /**
     * Widen a fence by a distance (narrow it when the distance is negative).
     * @param fence the fence
     * @param distance distance in map units
     * @return the new fence
     */
    public static SPath buffer(SPath fence, double distance) {
        Area area = toArea(fence);
        if (distance == 0 || area.isEmpty()) {
            return toPath(area);
        }
        Area outline = new Area(new BasicStroke((float) (2 * Math.abs(distance)), BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND).createStrokedShape(area));
        if (distance > 0) {
            area.add(outline);
        } else {
            area.subtract(outline);
        }
        return toPath(area);
    }

    /** Get the area enclosed by a path (even-odd: holes cut out). */
    private static Area toArea(SPath path) {
        Area area = new Area();
        for (SPart part : path.listParts()) {
            Coordinate[] coordinates = part.listCoordinates();
            if (coordinates.length < 3) {
                continue;
            }
            java.awt.geom.Path2D.Double polygon = new java.awt.geom.Path2D.Double();
            polygon.moveTo(coordinates[0].getX(), coordinates[0].getY());
            for (int i = 1; i < coordinates.length; i++) {
                polygon.lineTo(coordinates[i].getX(), coordinates[i].getY());
            }
            polygon.closePath();
            area.exclusiveOr(new Area(polygon));
        }
        return area;
    }

    /** Get the closed parts of the outline of an area. */
    private static SPath toPath(Area area) {
        SPath path = new SPath(Fence.COORDINATE_MODEL);
        PathIterator iterator = area.getPathIterator(null, 0.01);
        double[] values = new double[6];
        ArrayList<Coordinate> ring = new ArrayList<Coordinate>();
        while (!iterator.isDone()) {
            int type = iterator.currentSegment(values);
            if (type == PathIterator.SEG_MOVETO) {
                ring.clear();
                ring.add(new Coord2dDouble(values[0], values[1]));
            } else if (type == PathIterator.SEG_LINETO) {
                ring.add(new Coord2dDouble(values[0], values[1]));
            } else if (type == PathIterator.SEG_CLOSE && ring.size() >= 3) {
                path.addPart(SPart.fromCoordinates(ring.toArray(new Coordinate[0]), true));
            }
            iterator.next();
        }
        return path;
    }

    /** Keep the current fence for undo and set a new one. */
    private void changeFence(SPath path) {
        undoPaths.push(dataSet.getPath().copy(true));
        dataSet.setPath(path);
        fireFenceChanged();
    }

    private void fireFenceChanged() {
        for (FenceListener listener : new ArrayList<FenceListener>(fenceListeners)) {
            listener.changedFence(this, dataSet);
        }
        repaint();
    }

    private void repaint() {
        I_ViewportComponent viewport = getViewport();
        if (viewport != null) {
            viewport.getComponent().repaint();
        }
    }

    /** Do a function that needs no clicks; return false for the functions that do. */
    private boolean runDirect(Mode mode) {
        SPath fence = dataSet.getPath();
        switch (mode) {
            case MERGE_PARTS:
                changeFence(toPath(toArea(fence)));
                return true;
            case REMOVE_FENCE:
                changeFence(new SPath(Fence.COORDINATE_MODEL));
                return true;
            case PARALLEL_DISTANCE:
                changeFence(buffer(fence, bufferDistance));
                return true;
            case UNDO:
                if (!undoPaths.isEmpty()) {
                    dataSet.setPath(undoPaths.pop());
                    fireFenceChanged();
                }
                return true;
            case ADD_REMOVE_SELECTED_PART:
                addRemoveSelected();
                return true;
            case SELECT_OBJECTS:
                keepSelectedInside();
                return true;
            default:
                return false;
        }
    }

    /** Add the selected areas (in the CRS of the map) to the fence or cut them out. */
    private void addRemoveSelected() {
        ObjectList selection = dataSetEditor.getSelectedObjects();
        String viewCRS = getManager().getViewDefinition().getCRS();
        SPath fence = dataSet.getPath().copy(true);
        boolean changed = false;
        for (int i = 0; i < selection.size(); i++) {
            try {
                ObjectWrapper wrapper = selection.get(i);
                SpatialObject object = wrapper.getObject().getSpatialObject();
                if (!(object instanceof SpatialArea)) {
                    continue;
                }
                String crs = wrapper.getDataSet().getDataSetDescription().getCRS();
                if (crs != null && viewCRS != null && !crs.equals(viewCRS)) {
                    object = object.transformCRS(crs, viewCRS);
                }
                SPath part = object.getPath().copy(true);
                part.changeCoordinateModel(Fence.COORDINATE_MODEL);
                fence = addOrRemovePart(fence, part);
                changed = true;
            } catch (Exception e) {
                Message.printError("FenceFunctionGroup", e, "Error while add selected area to the fence");
            }
        }
        if (changed) {
            changeFence(fence);
        }
    }

    /** Remove from the selection the objects whose centre lies outside the fence. */
    private void keepSelectedInside() {
        ObjectList selection = dataSetEditor.getSelectedObjects();
        Area area = toArea(dataSet.getPath());
        String viewCRS = getManager().getViewDefinition().getCRS();
        ArrayList<ObjectWrapper> inside = new ArrayList<ObjectWrapper>();
        for (int i = 0; i < selection.size(); i++) {
            try {
                ObjectWrapper wrapper = selection.get(i);
                SpatialObject object = wrapper.getObject().getSpatialObject();
                String crs = wrapper.getDataSet().getDataSetDescription().getCRS();
                if (crs != null && viewCRS != null && !crs.equals(viewCRS)) {
                    object = object.transformCRS(crs, viewCRS);
                }
                Coord2dDouble centre = object.getCentroid();
                if (area.contains(centre.getX(), centre.getY())) {
                    inside.add(wrapper);
                }
            } catch (Exception e) {
                Message.printError("FenceFunctionGroup", e, "Error while select objects in the fence");
            }
        }
        selection.clear();
        selection.add(inside.toArray(new ObjectWrapper[0]));
    }

    @Override
    public ViewportFunctionManager getManager() {
        return dataSetEditor == null ? null : dataSetEditor.getFunctionManager();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ViewportFunction[] getFunctions() {
        return functions.toArray(new ViewportFunction[0]);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        for (FenceFunction function : functions) {
            function.getStartAction().setEnabled(enabled);
        }
        toggleFenceVisibilityAction.setEnabled(enabled);
        toggleFenceOutsideHiddenAction.setEnabled(enabled);
    }

    @Override
    public DataSetEditor getDataSetEditor() {
        return dataSetEditor;
    }

    /** The fence functions draw their own handles: the group has no handle box manager. */
    @Override
    public HandleBoxManager getHandleBoxManager() {
        return null;
    }

    /** The fence tools are placed in the side bar: the group has no tool bar window. */
    @Override
    public ChildWindow getToolBar() {
        return null;
    }

    @Override
    public void close() {
        I_ViewportComponent viewport = getViewport();
        if (viewport != null) {
            viewport.removeOverlay(this);
        }
        for (FenceFunction function : functions) {
            function.close();
        }
    }

    @Override
    public boolean hasDisplayHotspot() {
        return false;
    }

    @Override
    public void findDisplayHotspot(MouseEvent event) {
    }

    @Override
    public void doClickDisplayHotspot() {
    }

    /** Draw the fence and, when hidden, cover the map outside it. */
    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> properties) {
        if (!fenceVisible || !view.hasSystemArea()) {
            return;
        }
        SPath fence = dataSet.getPath();
        if (fence.getPartCount() == 0) {
            return;
        }
        Composite composite = g.getComposite();
        Stroke stroke = g.getStroke();
        Color color = g.getColor();
        try {
            AffineTransform systemToRender = view.getWorkSet().getSystemToRenderTransform();
            Shape shape = systemToRender.createTransformedShape(toArea(fence));
            if (fenceOutsideHidden) {
                Area outside = new Area(new Rectangle(0, 0, view.getViewWidth(), view.getViewHeight()));
                outside.subtract(new Area(shape));
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) (1.0 - fenceOutsideTransparency)));
                g.setColor(Color.WHITE);
                g.fill(outside);
            }
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
            g.setStroke(new BasicStroke(2.0f));
            g.setColor(Fence.COLOR);
            g.draw(shape);
        } finally {
            g.setComposite(composite);
            g.setStroke(stroke);
            g.setColor(color);
        }
    }

    /**
     * A fence function: its start action activates it on the 2D map, or (for merging, removing
     * the fence, buffering, undo and the selection functions) does it at once.
     */
    public final class FenceFunction extends AbstractFunction implements ToolAction.Listener, I_ViewportOverlay,
            MouseListener, MouseMotionListener {

        private final Mode mode;
        private final String name;
        private final ToolAction startAction;
        /** Points of the part being drawn (map coordinates). */
        private final List<Point2D.Double> drawnPoints;
        private Point2D.Double cursor;
        /** Part and index of the point being dragged, or of the first point of the edge. */
        private int dragPart = -1;
        private int dragIndex = -1;
        private Point2D.Double dragStart;
        private SPath dragFence;

        private FenceFunction(Mode mode, String name, String toolTip) {
            this.mode = mode;
            this.name = name;
            this.startAction = ToolAction.create("fence." + mode.name().toLowerCase(), "fence." + mode.name().toLowerCase(),
                    Settings.getLanguage("interactive.fence." + mode.name().toLowerCase(), name),
                    Settings.getLanguage("interactive.fence." + mode.name().toLowerCase() + ".tooltip", toolTip), this);
            this.drawnPoints = new ArrayList<Point2D.Double>();
            functions.add(this);
        }

        /** Get the action that starts this function. */
        public ToolAction getStartAction() {
            return startAction;
        }

        @Override
        public ToolAction getAction() {
            return startAction;
        }

        @Override
        public void actionPerformed(ToolAction action) {
            if (!enabled || runDirect(mode)) {
                return;
            }
            ViewportFunctionManager manager = getManager();
            if (manager != null) {
                manager.setActiveFunction(this);
            }
        }

        @Override
        public ViewportFunctionGroup getGroup() {
            return FenceFunctionGroup.this;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setEnabled(boolean enabled) {
            startAction.setEnabled(enabled);
        }

        @Override
        public Cursor getActiveCursor() {
            Cursor cursor = super.getActiveCursor();
            return cursor != null ? cursor : Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }

        @Override
        public void activate() {
            drawnPoints.clear();
            I_ViewportComponent viewport = getViewport();
            viewport.addOverlay(this);
            viewport.getComponent().addMouseListener(this);
            viewport.getComponent().addMouseMotionListener(this);
        }

        @Override
        public void deactivate() {
            I_ViewportComponent viewport = getViewport();
            viewport.removeOverlay(this);
            viewport.getComponent().removeMouseListener(this);
            viewport.getComponent().removeMouseMotionListener(this);
            drawnPoints.clear();
            dragFence = null;
            repaint();
        }

        /** Convert a mouse position to map coordinates. */
        private Point2D.Double toSystem(MouseEvent event) {
            Point2D.Double point = new Point2D.Double();
            getManager().getViewDefinition().getWorkSet().getRenderToSystemTransform()
                    .transform(new Point2D.Double(event.getX(), event.getY()), point);
            return point;
        }

        /** Convert map coordinates to pixels. */
        private Point2D.Double toPixel(double x, double y) {
            Point2D.Double point = new Point2D.Double();
            getManager().getViewDefinition().getWorkSet().getSystemToRenderTransform()
                    .transform(new Point2D.Double(x, y), point);
            return point;
        }

        /** Find the point (edge=false) or edge start (edge=true) of the fence near a mouse position. */
        private int[] find(SPath fence, MouseEvent event, boolean edge) {
            SPart[] parts = fence.listParts();
            for (int p = 0; p < parts.length; p++) {
                Coordinate[] coordinates = parts[p].listCoordinates();
                for (int i = 0; i < coordinates.length; i++) {
                    Point2D.Double a = toPixel(coordinates[i].getX(), coordinates[i].getY());
                    if (!edge) {
                        if (a.distance(event.getX(), event.getY()) <= HIT_DISTANCE) {
                            return new int[] {p, i};
                        }
                        continue;
                    }
                    Coordinate next = coordinates[(i + 1) % coordinates.length];
                    Point2D.Double b = toPixel(next.getX(), next.getY());
                    if (Line2D.ptSegDist(a.x, a.y, b.x, b.y, event.getX(), event.getY()) <= HIT_DISTANCE) {
                        return new int[] {p, i};
                    }
                }
            }
            return null;
        }

        /** Get a fence with the coordinates of one part replaced. */
        private SPath replacePart(SPath fence, int partIndex, List<Coordinate> coordinates) {
            SPath result = new SPath(Fence.COORDINATE_MODEL);
            SPart[] parts = fence.listParts();
            for (int p = 0; p < parts.length; p++) {
                if (p != partIndex) {
                    result.addPart(parts[p].copy(true));
                } else if (coordinates.size() >= 3) {
                    result.addPart(SPart.fromCoordinates(coordinates.toArray(new Coordinate[0]), true));
                }
            }
            return result;
        }

        private List<Coordinate> partCoordinates(SPath fence, int partIndex) {
            List<Coordinate> list = new ArrayList<Coordinate>();
            for (Coordinate c : fence.getPart(partIndex).listCoordinates()) {
                list.add(c.copy());
            }
            return list;
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            if (!isActive() || !SwingUtilities.isLeftMouseButton(event)) {
                return;
            }
            SPath fence = dataSet.getPath();
            Point2D.Double point = toSystem(event);
            if (mode == Mode.ADD_REMOVE_PART) {
                if (event.getClickCount() >= 2) {
                    if (drawnPoints.size() >= 3) {
                        ArrayList<Coordinate> ring = new ArrayList<Coordinate>();
                        for (Point2D.Double p : drawnPoints) {
                            ring.add(new Coord2dDouble(p.x, p.y));
                        }
                        changeFence(addOrRemovePart(fence, SPath.fromPart(SPart.fromCoordinates(ring.toArray(new Coordinate[0]), true))));
                    }
                    drawnPoints.clear();
                } else {
                    drawnPoints.add(point);
                }
            } else if (mode == Mode.ADD_POINT) {
                int[] hit = find(fence, event, true);
                if (hit != null) {
                    List<Coordinate> coordinates = partCoordinates(fence, hit[0]);
                    coordinates.add(hit[1] + 1, new Coord2dDouble(point.x, point.y));
                    changeFence(replacePart(fence, hit[0], coordinates));
                }
            } else if (mode == Mode.REMOVE_POINT) {
                int[] hit = find(fence, event, false);
                if (hit != null) {
                    List<Coordinate> coordinates = partCoordinates(fence, hit[0]);
                    coordinates.remove(hit[1]);
                    changeFence(replacePart(fence, hit[0], coordinates));
                }
            } else if (mode == Mode.REMOVE_PART) {
                SPart[] parts = fence.listParts();
                for (int p = parts.length - 1; p >= 0; p--) {
                    if (SPath.fromPart(parts[p]).contains(point.x, point.y)) {
                        changeFence(replacePart(fence, p, new ArrayList<Coordinate>()));
                        break;
                    }
                }
            }
            repaint();
        }

        @Override
        public void mousePressed(MouseEvent event) {
            if (!isActive() || !SwingUtilities.isLeftMouseButton(event)) {
                return;
            }
            if (mode != Mode.MOVE_POINT && mode != Mode.PARALLEL_POINT) {
                return;
            }
            SPath fence = dataSet.getPath();
            int[] hit = find(fence, event, mode == Mode.PARALLEL_POINT);
            if (hit != null) {
                dragPart = hit[0];
                dragIndex = hit[1];
                dragStart = toSystem(event);
                dragFence = fence.copy(true);
            }
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            if (dragFence == null) {
                return;
            }
            dataSet.setPath(draggedFence(toSystem(event)));
            repaint();
        }

        /** Get the fence with the dragged point or edge moved to a position. */
        private SPath draggedFence(Point2D.Double position) {
            List<Coordinate> coordinates = partCoordinates(dragFence, dragPart);
            if (mode == Mode.MOVE_POINT) {
                coordinates.set(dragIndex, new Coord2dDouble(position.x, position.y));
            } else {
                /* Move the edge along its normal by the component of the drag on that normal. */
                Coordinate a = coordinates.get(dragIndex);
                Coordinate b = coordinates.get((dragIndex + 1) % coordinates.size());
                double dx = b.getX() - a.getX();
                double dy = b.getY() - a.getY();
                double length = Math.hypot(dx, dy);
                if (length > 0) {
                    double nx = -dy / length;
                    double ny = dx / length;
                    double offset = (position.x - dragStart.x) * nx + (position.y - dragStart.y) * ny;
                    coordinates.set(dragIndex, new Coord2dDouble(a.getX() + offset * nx, a.getY() + offset * ny));
                    coordinates.set((dragIndex + 1) % coordinates.size(),
                            new Coord2dDouble(b.getX() + offset * nx, b.getY() + offset * ny));
                }
            }
            return replacePart(dragFence, dragPart, coordinates);
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            if (dragFence == null) {
                return;
            }
            SPath moved = draggedFence(toSystem(event));
            dataSet.setPath(dragFence);
            dragFence = null;
            changeFence(moved);
        }

        @Override
        public void mouseMoved(MouseEvent event) {
            if (isActive() && mode == Mode.ADD_REMOVE_PART && !drawnPoints.isEmpty()) {
                cursor = toSystem(event);
                repaint();
            }
        }

        @Override
        public void mouseEntered(MouseEvent event) {
        }

        @Override
        public void mouseExited(MouseEvent event) {
        }

        /** Draw the part being drawn and the points of the fence. */
        @Override
        public void renderViewportOverlay(Graphics2D g, ViewDefinition view, TreeMap<String, Object> properties) {
            if (!isActive()) {
                return;
            }
            Color color = g.getColor();
            g.setColor(Fence.COLOR);
            for (Coordinate c : dataSet.getPath().listCoordinates()) {
                Point2D.Double p = toPixel(c.getX(), c.getY());
                g.fillRect((int) p.x - 3, (int) p.y - 3, 7, 7);
            }
            Point2D.Double previous = null;
            ArrayList<Point2D.Double> drawn = new ArrayList<Point2D.Double>(drawnPoints);
            if (cursor != null && !drawn.isEmpty()) {
                drawn.add(cursor);
            }
            for (Point2D.Double point : drawn) {
                Point2D.Double p = toPixel(point.x, point.y);
                if (previous != null) {
                    g.drawLine((int) previous.x, (int) previous.y, (int) p.x, (int) p.y);
                }
                previous = p;
            }
            g.setColor(color);
        }
    }
}
