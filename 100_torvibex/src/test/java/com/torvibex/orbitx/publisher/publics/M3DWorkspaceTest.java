package com.torvibex.orbitx.publisher.publics;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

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
}
