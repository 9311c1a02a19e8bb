package com.torvibex.app.ext.floorplan_builder;

import com.torvibex.orbitx.interactive.construction.function.ConstructionFunctionGroup;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;

/**
 * The construction functions (construction points, lines and circles to snap to) used while
 * drawing the floor plan in the 3D view. The view's construction group is used when it has one;
 * else a group is made for the side bar's dataset editor and registered at the 3D function
 * manager. The side bar enables the functions in the top view only.
 */
final class ConstructionFunctions {

    private final ConstructionFunctionGroup group;

    /**
     * @param desktop The UIF desktop.
     * @param sideBar The side bar, whose dataset editor the constructions snap for.
     */
    ConstructionFunctions(UIFDesktop desktop, FloorplanBuilderSideBar sideBar) {
        ViewportFunctionManager manager = desktop.getViewportFunctionManager3D();
        ViewportFunctionGroup existing = manager.findFunctionGroup(ConstructionFunctionGroup.NAME);
        if (existing instanceof ConstructionFunctionGroup) {
            this.group = (ConstructionFunctionGroup) existing;
        } else {
            this.group = new ConstructionFunctionGroup(desktop, sideBar.getDataSetEditor());
            manager.add(this.group);
        }
    }

    /**
     * @param enable True to enable the construction functions, false to disable them.
     */
    void setComponentsEnabled(boolean enable) {
        group.setEnabled(enable);
    }

}
