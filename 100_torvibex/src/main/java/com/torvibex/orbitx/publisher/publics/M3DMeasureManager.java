/*
 * Connects the workspace's viewer group to a MeasureManager, so measurements can be started from
 * SDK map objects and read back as SDK coordinates. The constructor builds the manager over the
 * group and attaches a measure listener whose technique callers can set. It then registers itself
 * as a group listener, so viewers added or removed later are forwarded to the manager. A symbol
 * factory created by reflection can be given a session afterwards through setSessionSymbolFactory.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.mapping3d.session.Session;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.OrbitEngine;
import com.torvibex.orbitx.publisher.mapobject.MapObjectLayer;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerGroupListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewer.symbol3D.SymbolFactory;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

import dalratra.mapping3d.sdk.viewer.Coordinate;
import dalratra.mapping3d.sdk.viewer.MapObject;

public class M3DMeasureManager implements ViewerGroupListener {

    private M3DWorkspace workspace;
    private MeasureManager measureManager;
    private TestMeasureListener m3dMeasureListener;
    private SymbolFactory symbolFactory;

    public M3DMeasureManager(M3DWorkspace workspace) {
        this.workspace = workspace;
        this.m3dMeasureListener = new TestMeasureListener();
        // OrbitEngine is initialised before the MeasureManager below is constructed.
        OrbitEngine.init();
        try {
            // The symbol factory is loaded by class name. If that fails, the error is only logged
            // and symbolFactory stays null. It is still passed to MeasureManager, and
            // setSessionSymbolFactory does nothing while it is null.
            symbolFactory = (SymbolFactory) Class.forName("com.torvibex.app.ext.cloud3dm.symbols.SymbolFactoryCloud").newInstance();
        } catch (Exception e) {
            Message.printError("ManagedMeasureManager", e, "Error instantiating SymbolFactoryCloud class.");
        }

        // The second constructor argument is passed as null, and symbolFactory may be null here
        // too, per the note above.
        measureManager = new MeasureManager(workspace.getViewerGroup(), null, new UIFDesktop(), symbolFactory);
        measureManager.addMeasurePanelListener(m3dMeasureListener);
        // Registration comes last, after measureManager exists, because the added and removed
        // callbacks use it.
        this.workspace.getViewerGroup().addGroupListener(this);
    }

    public MeasureManager getManager() {
        return measureManager;
    }

    /**
     * The map object is converted into a spatial object in the manager's internal CRS. A point, a
     * line and an area each start the manager with a different code before the object is set. Any
     * other result, including null (instanceof is false for null), leaves the manager untouched.
     */
    public void setMapObject(MapObject mapObject) {
        SpatialObject object = MapObjectLayer.getSpatialObject(mapObject, MeasureManager.INTERN_CRS);
        if (object instanceof SpatialPoint) {
            measureManager.start(1);
            measureManager.setMeasureObject(new MeasureObject(MeasureManager.INTERN_CRS, object));
        }
        if (object instanceof SpatialLine) {
            measureManager.start(36);
            measureManager.setMeasureObject(new MeasureObject(MeasureManager.INTERN_CRS, object));
        }
        if (object instanceof SpatialArea) {
            measureManager.start(11);
            measureManager.setMeasureObject(new MeasureObject(MeasureManager.INTERN_CRS, object));
        }
    }

    public void setSessionSymbolFactory(Session session) {
        if (symbolFactory != null) {
            symbolFactory.init(session);
        }
    }

    public void setMeasureTechnique(int technique) {
        m3dMeasureListener.setMeasureTechnique(technique);
    }

    /**
     * Only measure types 1, 5 and 6 are mapped to a name; every other value returns null.
     */
    public String getMeasureType() {
        if (measureManager.getMeasureType() == 1) {
            return "point";
        } else if (measureManager.getMeasureType() == 5) {
            return "line";
        } else if (measureManager.getMeasureType() == 6) {
            return "area";
        }
        return null;
    }


    public boolean isMeasureFunctionVolume(){
        return measureManager.isMeasureFunctionBox();
    }

    /**
     * p1 and p2 are reused for every measurement instead of allocating per point, and only p1 is
     * read. Measurements whose getPosition reports false for the code are skipped, so the list can
     * be shorter than the measurement count, or empty.
     */
    public ArrayList<Coordinate> getMeasuredCoordinates(String code) {
        ArrayList<Coordinate> coords = new ArrayList<Coordinate>();
        OPoint3D p1 = OPoint3D.create();
        OPoint3D p2 = OPoint3D.create();
        for (PointMeasurement pm : measureManager.getPointMeasurements()) {
            if (pm.getPosition(code, p1, p2)) {
                // The position is wrapped as an SDK coordinate in the requested code and then
                // unwrapped to the SDK Coordinate type the caller receives.
                com.torvibex.orbitx.publisher.publics.SDKCoordinate s1 = SDKUtil.createSDKCoordinateFromStringAndCoordinate(code, p1.getCoordinate(), false);
                Coordinate c1 = SDKCoordinate.unwrap(s1);
                coords.add(c1);
            }
        }
        return coords;
    }

    /**
     * Only individual additions and removals are forwarded, and a bulk change is ignored here.
     */
    @Override
    public void changedViewers(ViewerGroup viewerGroup) {

    }

    @Override
    public void addedViewer(ViewerGroup viewerGroup, MapViewer v) {
        measureManager.addViewer(v);
    }

    @Override
    public void removedViewer(ViewerGroup viewerGroup, MapViewer v) {
        measureManager.removeViewer(v);
    }
}
