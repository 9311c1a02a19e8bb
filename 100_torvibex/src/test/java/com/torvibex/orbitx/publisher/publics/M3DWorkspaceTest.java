package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbitx.uif.viewer.display.BasicViewComponent;
import com.torvibex.orbitx.uif.viewer.MapViewer;

import org.junit.jupiter.api.Test;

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
        assertEquals(1, workspace.getViewerGroup().getViewers().length);

        workspace.removeView(view);
        assertEquals(0, workspace.getViewerGroup().getViewers().length);
    }
}
