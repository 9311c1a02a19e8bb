/*
 * Checks three behaviours of a workspace built with a null first argument and false. A new
 * resource order appends the resources it omits. Adding and removing a plain view is tracked
 * through the workspace's viewer group. M3DWorkspaceUtil.getTagsWithinViewDistance returns only
 * the tags of resources close to the view's position. The taggedAt helper builds map object
 * resources with one point and a fixed one-tag list.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.publisher.mapobject.MapObjectResource;
import com.torvibex.orbitx.uif.viewer.display.BasicViewComponent;
import com.torvibex.orbitx.uif.viewer.MapViewer;

import dalratra.mapping3d.sdk.viewer.Coordinate;
import dalratra.mapping3d.sdk.viewer.MapObject;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The resources of a 3D workspace.
 */
class M3DWorkspaceTest {

    /** A new resource order puts the resources it leaves out after those it names. */
    @Test
    void resourcesLeftOutOfANewOrderComeLast() throws Exception {
        M3DWorkspace workspace = new M3DWorkspace(null, false);
        M3DResource a = M3DResourceFactory.createMapObjectResource(workspace);
        M3DResource b = M3DResourceFactory.createMapObjectResource(workspace);
        M3DResource other = M3DResourceFactory.createMapObjectResource(workspace);
        // Added in the order a, other, b; setting the order {a, b} must give a, b, other, so the
        // omitted resource moves to the end rather than keeping its slot.
        workspace.addResource(a).addResource(other).addResource(b);

        workspace.setResourceOrder(new M3DResource[] {a, b});
        assertArrayEquals(new M3DResource[] {a, b, other}, workspace.listResources());
    }

    /** A view leaves a workspace made without the dynamic components (slices, measures). */
    @Test
    void aViewLeavesAWorkspaceWithoutDynamicComponents() throws Exception {
        M3DWorkspace workspace = new M3DWorkspace(null, false);
        MapViewer viewer = new MapViewer(new Properties());
        viewer.setViewComponent(new BasicViewComponent(viewer, true));
        M3DView view = M3DView.createPlain(viewer);
        workspace.addView(view);
        // The viewer group holds one viewer per added view: 1 after adding, 0 again after removal.
        assertEquals(1, workspace.getViewerGroup().getViewers().length);

        workspace.removeView(view);
        assertEquals(0, workspace.getViewerGroup().getViewers().length);
    }

    /** Within a view distance, only the tags of resources near the position of a view are given. */
    @Test
    void tagsWithinAViewDistanceComeFromResourcesNearAView() throws Exception {
        M3DWorkspace workspace = new M3DWorkspace(null, false);
        MapViewer viewer = new MapViewer(new Properties());
        viewer.setViewComponent(new BasicViewComponent(viewer, true));
        viewer.setViewerId("view");
        workspace.addView(M3DView.createPlain(viewer));
        // 4326 is WGS84 longitude/latitude and 32631 is UTM zone 31N, whose coordinates are in
        // metres; the view position must be given in the latter, so the point is transformed
        // first.
        Coord3dDouble at = new CRSCoordinate("4326", new Coord3dDouble(4.35, 50.85, 0)).transformTo("32631").getCoordinate();
        // The viewer stands 100 above the "near" resource's point, at zero horizontal distance,
        // well inside 1000. The "far" resource lies one degree of longitude east, about 70 km at
        // latitude 50.85, far outside.
        viewer.setViewPosition("32631", new OPoint3D(at.getX(), at.getY(), 100, false), false);
        workspace.addResource(taggedAt(workspace, "near", 4.35)).addResource(taggedAt(workspace, "far", 5.35));

        assertEquals(List.of("near"), M3DWorkspaceUtil.getTagsWithinViewDistance(workspace, null, false, null, 1000.0));
    }

    /** A map object resource at a place, with one tag. */
    private static M3DResource taggedAt(M3DWorkspace workspace, String tag, double longitude) throws Exception {
        // getTags is overridden to return the single tag whatever the type, sort and inclusion
        // arguments, so only the object's position decides whether the tag is returned.
        MapObjectResource resource = new MapObjectResource(workspace) {
            @Override
            public ArrayList<String> getTags(String type, boolean sorted, String[] inclusions, boolean inclusion) {
                return new ArrayList<>(List.of(tag));
            }
        };
        MapObject object = new MapObject();
        // WGS84 point at the given longitude and at the same latitude as the view, 50.85.
        object.spatialPoint = Coordinate.fromXY("4326", longitude, 50.85);
        resource.addMapObject(object, false);
        return resource;
    }
}
