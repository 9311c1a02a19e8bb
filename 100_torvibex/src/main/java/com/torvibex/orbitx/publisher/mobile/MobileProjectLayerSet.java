/*
 * Holder grouping a project's layers into four lists (view, point cloud, extra view and 3D Tiles),
 * each created empty by the constructor.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbitx.c3dtiles.C3DTilesLayer;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLayer;

import java.util.ArrayList;

public class MobileProjectLayerSet {
    /**
     * Package-private, so same-package code fills these lists directly.
     */
    ArrayList<ViewLayer> viewLayers;
    ArrayList<PointCloudLayer> pointCloudLayers;
    ArrayList<ViewLayer> extraViewLayers;
    ArrayList<C3DTilesLayer> c3dTilesLayers;

    public MobileProjectLayerSet() {
        viewLayers = new ArrayList<>();
        pointCloudLayers = new ArrayList<>();
        extraViewLayers = new ArrayList<>();
        c3dTilesLayers = new ArrayList<>();
    }
}
