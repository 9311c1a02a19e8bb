/*
 * Declares the per-view side of a resource. It reports and sets tag and time filters, including
 * their useChildren flags, and shows a top view in a given CRS code. It also exposes layer bounds
 * and view layers, the MapViewer it belongs to, and a promise that resolves when the view is
 * ready.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.promise.APromise;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource View interface.
 *
 */
public interface M3DResourceView {
    public void showTopView(String code);
    public TimePeriod getTimeFilter();
    public boolean getTimeFilterResourceGroupUseChildren();
    public String getTagFilter();
    public boolean getTagFilterResourceGroupUseChildren();
    public void setTimeFilter(TimePeriod timePeriod, boolean useChildren);
    public void setTagFilter(String tagLabel, boolean useChildren);
    public ArrayList<CRSSpatialBounds> getLayerBounds(String crs);
    public List<ViewLayer> getViewLayers();
    /**
     * Readiness is returned as a promise of this view instead of blocking.
     */
    public APromise<M3DResourceView> isReady();
    public MapViewer getViewer();
}
