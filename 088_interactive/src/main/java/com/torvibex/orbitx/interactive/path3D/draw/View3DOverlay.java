/*
 * Draws paths, shapes and results over map viewers. The constructor subscribes to the context's
 * viewer group, and each group change attaches the overlay to the group's viewers that pass the id
 * filter. Rendering pulls the three lists from the context on every pass and hands each non-null
 * one to OverlayDrawUtils, restoring the Graphics2D settings afterwards.
 */
package com.torvibex.orbitx.interactive.path3D.draw;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerGroupListener;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

public final class View3DOverlay implements I_ViewportOverlay, ViewerGroupListener {
    private IOverlayDrawContext context;

    public View3DOverlay(IOverlayDrawContext context) {
        this.context = context;
        ViewerGroup viewerGroup;
        // With no viewer group the overlay is not subscribed here, so it gets no group change
        // calls through this constructor.
        if ((viewerGroup = this.context.getViewerGroup()) != null) {
            viewerGroup.addGroupListener(this);
        }
    }


    @Override
    public void renderViewportOverlay(Graphics2D g2dp, ViewDefinition viewdef, TreeMap<String, Object> sytempobj) {
        // Drawing is skipped when the view has no system area, the context refuses overlays, or no
        // ViewerComponent is stored under the "VIEWER" key.
        if (!viewdef.hasSystemArea()) return;
        if (!context.canRenderOverlay()) return;
        ViewerComponent viewercomp;
        if ((viewercomp = (ViewerComponent) sytempobj.get("VIEWER")) == null) return;

        final ViewerComponent vpc1 = viewercomp;
        final Graphics2D g = g2dp;
        final View3DOverlay me = this;

        // These four settings are saved before drawing and restored in finally, so changes made by
        // the drawing helpers do not leak into later painting, even if one of them throws.
        Stroke st = g.getStroke();
        RenderingHints ri = g.getRenderingHints();
        Color tmpcol = g.getColor();
        Composite ac = g.getComposite();
        try {
            ArrayList paths;
            // The order is paths, then shapes, then results, so later lists are painted over
            // earlier ones where they overlap; each null list is simply skipped.
            if ((paths = me.context.hasPaths()) != null) {
                OverlayDrawUtils.drawPaths3D(g, vpc1, viewdef, paths);
            }
            ArrayList shapes;
            if ((shapes = me.context.hasShapes()) != null) {
                //画出所有需要显示的图层
                OverlayDrawUtils.drawShapes3D(g, vpc1, viewdef, shapes);
            }
            ArrayList results;
            if ((results = me.context.hasResults()) != null) {
                OverlayDrawUtils.drawResults3D(g, vpc1, viewdef, results);
            }
        } finally {
            g.setStroke(st);
            g.setRenderingHints(ri);
            g.setColor(tmpcol);
            g.setComposite(ac);
        }
    }

    @Override
    public void addedViewer(ViewerGroup viewerGroup, MapViewer mapViewer) {

    }

    @Override
    public void changedViewers(ViewerGroup viewerGroup) {
        // The group passed in is replaced by the context's group, so the viewers scanned always
        // come from the context rather than from the caller.
        viewerGroup = context.getViewerGroup();
        MapViewer[] viewers;
        viewers = viewerGroup.getViewers();
        for (int t = 0; t < viewers.length; t++) {
            MapViewer viewer;
            viewer = viewers[t];
            String viewername;
            viewername = viewer.getViewerId();
            // only viewers other than the GL and 3D map canvases get this overlay
            if ((viewername == null || !viewername.equals("mapCanvasGL")) && (viewername == null || !viewername.equals("mapCanvas3D"))) {
                ViewerComponent vpc3d;
                vpc3d = viewer.getViewComponent();
                I_ViewportOverlay[] ops3d;
                ops3d = vpc3d.getDynamicViewOverlays();

                // The identity check keeps this overlay from being added twice to the same viewer
                // when changedViewers runs more than once.
                boolean contains = false;
                for (int i = 0; i < ops3d.length; ++i) {
                    I_ViewportOverlay op3d;
                    op3d = ops3d[i];
                    if (op3d == this) {
                        contains = true;
                        break;
                    }
                }

                if (!contains) {
                    vpc3d.addOverlay(this);
                }
            }

        }
    }

    @Override
    public void removedViewer(ViewerGroup viewerGroup, MapViewer mapViewer) {

    }
}
