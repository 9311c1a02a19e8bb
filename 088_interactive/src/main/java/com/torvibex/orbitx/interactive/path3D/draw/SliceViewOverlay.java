/*
 * Draws shape overlays on slice viewers: constructing it registers the overlay as the slice view
 * callback of the context's manager, and each slice view change attaches it to the viewers named
 * "vertical". Rendering asks the context for shapes on every pass and hands them to
 * OverlayDrawUtils, leaving the Graphics2D settings as it found them.
 */
package com.torvibex.orbitx.interactive.path3D.draw;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.publics.IOverlayDrawContext;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.clip.ISliceView;
import com.torvibex.orbitx.uif.viewer.clip.SliceView;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

public final class SliceViewOverlay implements I_ViewportOverlay,ISliceView {




    private IOverlayDrawContext context;






    public SliceViewOverlay(IOverlayDrawContext context)
    {
        this.context=context;
        SliceViewManager sliceViewManager;
        // The manager may be absent; then the overlay is not registered as its slice view here.
        if ((sliceViewManager=this.context.getSliceViewManager())!=null)
        {
            sliceViewManager.setInterfaceSliceView(this);
        }
    }



    @Override
    public void renderViewportOverlay(Graphics2D g2dp, ViewDefinition viewdef, TreeMap<String, Object> sytempobj)
    {


        // Any of three checks ends the pass without drawing: a view definition with no system
        // area, a context that refuses overlays, or no ViewerComponent under the "VIEWER" key.
        if (!viewdef.hasSystemArea()) return;
        if (!context.canRenderOverlay()) return;
        ViewerComponent viewercomp;
        if ((viewercomp=(ViewerComponent)sytempobj.get("VIEWER"))==null) return;


        final ViewerComponent vpc1 = viewercomp;
        final Graphics2D g = g2dp;
        final SliceViewOverlay me = this;

        // Stroke, hints, color and composite are saved before drawing and restored in finally, so
        // settings changed while drawing shapes do not carry over to later painting, even if
        // drawing throws.
        Stroke st=g.getStroke();
        RenderingHints ri=g.getRenderingHints();
        Color tmpcol=g.getColor();
        Composite ac=g.getComposite();
        try {
            ArrayList shapes;
            // A null list means there is nothing to draw on this pass.
            if ((shapes=me.context.hasShapes())!=null)
            {
                //画出所有需要显示的图层
                OverlayDrawUtils.drawShapes3D(g,vpc1, viewdef,shapes);
            }


        }finally
        {
            g.setStroke(st);
            g.setRenderingHints(ri);
            g.setColor(tmpcol);
            g.setComposite(ac);
        }

    }

    @Override
    public void updateClipByHeight(SliceView sliceView, Double elevation) {

    }

    @Override
    public void changedSliceViews(Component sender) {
        SliceViewManager sliceViewManager;
        sliceViewManager=this.context.getSliceViewManager();
        Viewer[] viewer;
        viewer = sliceViewManager.getSliceViewers();
        for (int t=0;t<viewer.length;t++) {
            Viewer viewer1;
            viewer1 = viewer[t];
            String viewername;
            viewername = viewer1.getName();
            // Only viewers named exactly "vertical" get the overlay; a viewer with a null name is
            // skipped.
            if (viewername!=null && viewername.equals("vertical"))
            {
                ViewerComponent vpc3d;
                vpc3d = viewer1.getViewComponent();
                I_ViewportOverlay[] ops3d;
                ops3d = vpc3d.getDynamicViewOverlays();


                // The identity check against the viewer's dynamic overlays means repeated change
                // notifications add this overlay at most once per viewer.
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
}
