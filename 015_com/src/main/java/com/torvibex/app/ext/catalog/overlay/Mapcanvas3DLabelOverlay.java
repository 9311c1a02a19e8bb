package com.torvibex.app.ext.catalog.overlay;

import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * This class is used to create an I_ViewportOverlay showing name labels in the 3D viewer
 *
 */
public final class Mapcanvas3DLabelOverlay implements I_ViewportOverlay,
        MouseMotionListener {

    /**
     * Catalog control center reference
     */
    private ControlCenter controlCenter;
    /**
     * Mouse position
     */
    private Point mousePosition;

    /**
     * Constructor
     *
     * @param controlCenter
     */
    public Mapcanvas3DLabelOverlay(ControlCenter controlCenter) {

        this.controlCenter = controlCenter;

        //Add overlay and mouse listener to 3D viewer
        ViewerComponent viewportComponent3D = this.controlCenter.getDesktop().getViewerComponent3D();
        viewportComponent3D.addOverlay(this);
        // Mouse motion on the 3D component is tracked so labels can follow the cursor.
        viewportComponent3D.getComponent().addMouseMotionListener(this);
    }

    /*
     * From I_ViewportOverlay interface
     */
    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition vd,
            TreeMap<String, Object> viewProperties) {
        //If there is no system area then quit;
        if (!vd.hasSystemArea()) {
            return;
        }
        //The catalog tab does not show the name labels
        if (!controlCenter.showingNameLabels()) {
            return;
        }
        //Mouse isn't moved yet
        if (mousePosition == null) {
            return;
        }
        //Get overlay objects
        ArrayList<MapOverlayObject> overlayObjects =
                controlCenter.getOverlayObjects();
        //No overlays were available yet
        if ((overlayObjects == null) || (overlayObjects.size() == 0)) {
            return;
        }
        //Get view projection
        ViewProjection viewProjection = vd.getProjection();

        //Get mouse point
        Point2D.Double mouseCoord = new Point2D.Double(mousePosition.getX(),
                mousePosition.getY());

        //Get all overlay objects that mouse is over each of them
        ArrayList<MapOverlayObject> cOverlayObjects = new ArrayList<MapOverlayObject>();
        for (int j = 0; j < overlayObjects.size(); j++) {

            //Get current overlay object
            MapOverlayObject currOverlayObject =
                    overlayObjects.get(j);

            //Intersection between mouse point and current overlay object
            boolean mouseBelongCurrOverlayObj =
                    currOverlayObject.insideArea(mouseCoord);

            //Mouse is over the overlay object. Add it to the list
            if (mouseBelongCurrOverlayObj) {
                cOverlayObjects.add(currOverlayObject);
            }
        }

        for (int i = 0; i < cOverlayObjects.size(); i++) {

            OPoint3D destTestPoint = null;

            //Current mouse position (top left)
            Point mousePos = mousePosition;

            //Get current mouse coordinate
            OLine3D src = OLine3D.create();
            // pixelToWorld fills a line; its first point is used as the world position under the
            // mouse. That point is later projected back with worldToPixel to anchor the label.
            viewProjection.pixelToWorld(mousePos.getX(), mousePos.getY(), src);
            OPoint3D srcPoint = src.getPoint1();
            Coord3dDouble coord3d = srcPoint.getCoordinate();
            CRSCoordinate currMousePos = new CRSCoordinate(viewProjection.getCRS(),
                    coord3d);

            //Record overlay object
            MapOverlayObject currOverlayObject = cOverlayObjects.get(i);

            //Determine if the object is selected or not
            boolean selectedOverlayObject =
                    controlCenter.isSelectedOverlayObject(currOverlayObject);

            //Transform mouse coord according to CRS 
            CRSCoordinate transformedCurrMousePos =
                    currMousePos.transformTo(viewProjection.getCRS());
            Coordinate currMouseCoord = transformedCurrMousePos.getCoordinate();
 
            //Get key name
            String keyName = currOverlayObject.getName();

            //Find string assigned font
            FontRenderContext frc = new FontRenderContext(null, false, false);
            Rectangle2D bounds = g.getFont().getStringBounds(keyName, frc);
            int width = (int) bounds.getWidth();
            int height = (int) bounds.getHeight();

            //Put key label
            OPoint3D destLabelSrcPoint = new OPoint3D(currMouseCoord.getX(),
                    currMouseCoord.getY(), currMouseCoord.getZ(), false);
            OPoint3D destLabelDestPoint = OPoint3D.create();

            boolean transfCoordSucceed =
                    viewProjection.worldToPixel(destLabelSrcPoint,
                    destLabelDestPoint);


            // If projecting back to pixels fails, the label for this object is skipped.
            if (transfCoordSucceed) {
                destTestPoint = destLabelDestPoint;
            }

            if (destTestPoint == null) {
                continue;
            }

            //Put labels, stacked upwards one line per object
            int currX = (int) destTestPoint.getX();
            int currY = (int) destTestPoint.getY();
            // Stacks labels upwards one text height per hit object. With a height of 15, the third
            // label (i = 2) is raised 30 pixels.
            int errorAdd = i * height;

            //Put coordinate information
            g.setColor(Color.WHITE);
            g.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, 1.0f));
            // Opaque white box starting 12 pixels above the baseline. It is 10 pixels wider than
            // the text, for example 70 for 60-pixel text, leaving a 5 pixel margin because the
            // text starts at currX + 5.
            g.fillRect(currX, currY - errorAdd - 12, width + 10, height);

            g.setColor(MapcanvasOverlayUtil.getColor(controlCenter, currOverlayObject, selectedOverlayObject));
            g.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, 0.8f));
            g.drawString(keyName, currX + 5, currY - errorAdd);
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Only stores the position. Labels move on the next render of the 3D viewer.
        mousePosition = e.getPoint();
    }
}
