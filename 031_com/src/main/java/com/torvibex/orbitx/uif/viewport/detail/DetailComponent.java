package com.torvibex.orbitx.uif.viewport.detail;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * A magnifier of a viewport: a small view that shows the area under the mouse pointer of the
 * main viewport, enlarged by a fixed factor, with the layers of the main viewport.
 */
public final class DetailComponent implements ViewportListener {

    /** The size in pixels of the detail view */
    private static final int SIZE = 160;

    /** The main viewport component */
    private I_ViewportComponent mainComponent;
    /** The magnification of the detail view */
    private double magnification;
    /** The viewport component of the detail view */
    private ViewportComponent detailComponent;

    /**
     * Open the detail view of a viewport component.
     * @param mainComponent - the main viewport component
     * @param magnification - the magnification of the detail view (for instance 4.0)
     * @throws Exception if the detail viewport cannot be opened
     */
    public DetailComponent(I_ViewportComponent mainComponent, double magnification) throws Exception {
        this.mainComponent = mainComponent;
        this.magnification = magnification;
        // The detail viewport has the resolution, unit and CRS of the main viewport
        I_Viewport mainViewport = mainComponent.getViewport();
        ViewDefinition mainView = mainViewport.getViewDefinition();
        ViewDefinition detailView = new ViewDefinition(SIZE, SIZE, mainView.getSystemUnit(), mainView.getRenderResolution());
        detailView.setCRS(mainView.getCRS());
        I_Viewport detailViewport = mainViewport.getOrbitClient().openViewport(mainViewport.getViewName() + ":detail", detailView);
        detailViewport.addListener(this);
        detailComponent = new ViewportComponent(detailViewport, true, true);
        detailComponent.setBackground(Color.white);
        detailComponent.setPreferredSize(new Dimension(SIZE, SIZE));
        // Follow the mouse over the main view
        mainComponent.getComponent().addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                showDetail(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                showDetail(e);
            }
        });
    }

    /** Get the component showing the detail view. */
    public JComponent getComponent() {
        return detailComponent;
    }

    /** Show nothing until the mouse moves over the main view again. */
    public void clear() {
        I_Viewport viewport = detailComponent.getViewport();
        ViewDefinition view = viewport.getViewDefinition();
        view.clearSystemArea();
        viewport.setViewDefinition(view);
        detailComponent.render();
    }

    /** Center the detail view on the position of the mouse in the main view. */
    private void showDetail(MouseEvent e) {
        ViewDefinition mainView = mainComponent.getViewport().getViewDefinition();
        if (!mainView.hasSystemArea() || !detailComponent.isShowing()) {
            return;
        }
        Point2D.Double center = mainComponent.componentToSystem(new Point2D.Double(e.getX(), e.getY()));
        I_Viewport viewport = detailComponent.getViewport();
        ViewDefinition view = viewport.getViewDefinition();
        view.setCRS(mainView.getCRS());
        view.setPointSystemArea(center.x, center.y, mainView.getScale() * magnification, mainView.getOrientation());
        viewport.setViewDefinition(view);
        detailComponent.render();
    }

    /** Show the layers of the main view. */
    @Override
    public void viewportPreRender(I_Viewport viewport) {
        viewport.setLayerList(mainComponent.getViewport().getLayerList());
    }

    /** See {@link ViewportListener#viewportPostRender(I_Viewport)}: nothing to do. */
    @Override
    public void viewportPostRender(I_Viewport viewport) {
        // The rendering is shown by the detail component.
    }
}
