/*
 * Draws a button image at the top-right corner of the view and registers the same rectangle as a
 * clickable hotspot that this object handles. Each render call draws the image and adds a new
 * hotspot to the list passed in the overlay parameters. A click on that hotspot closes the photo
 * of the owning layer; the layer must be a LayerPhoto1 or a LayerPhoto2 for the click to do
 * anything. The image is loaded once and then shared by all instances.
 */
package com.torvibex.orbitx.tool_photo.datatype;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.render.display.DisplayHotspotRectangle;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.DataTypeLayer;
import com.torvibex.tool.resource.Resources;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.TreeMap;

/**
 * Overlay that displays a "close" button on the side of the view.
 */
final class CloseButtonOverlay implements DisplayHotspotHandler, ViewOverlay {

   /**
    * Shared by every instance. It stays null while loading fails, so each render tries the load
    * again.
    */
   private static BufferedImage cachedImage = null;
   
   /** Layer whose photo is closed on click. */
   private DataTypeLayer layer;
   
   /** Cursor on mouseover */
   private Cursor cursor;


   /** Creates a new overlay. */
   CloseButtonOverlay (DataTypeLayer layer) {
      this.layer = layer;
      cursor = new Cursor(Cursor.HAND_CURSOR);
   }
   
   
   @Override
   public final void renderViewportOverlay (Graphics2D g2D,
                                            ViewDefinition viewDefinition,
                                            TreeMap<String,Object> overlayParams) {
      // Wraps the raw Graphics2D so that both entry points go through one drawing path.
      renderOverlay (new ViewGraphics(g2D), viewDefinition, overlayParams);
   }
   
   @Override
   public final void renderOverlay (ViewGraphics g,
                                    ViewDefinition viewDefinition,
                                    Map<String,Object> overlayParams) {
      // Expects the parameters to hold a DisplayHotspotList under "HotspotList"; the hotspot built
      // below is added to it.
      DisplayHotspotList hotspotList = (DisplayHotspotList) overlayParams.get("HotspotList");
   
      // Load hud image. 
      BufferedImage hudImage;
      if (cachedImage != null)
         hudImage = cachedImage;
      else {
         hudImage = Resources.getBufferedImage("mmpano_viewer_pointcloud.png");
         cachedImage = hudImage;
      }
      
      // If hud image available ...	
      if (hudImage != null) {
         
         // Draw on top right corner.
         int cornerX = viewDefinition.getViewWidth() - hudImage.getWidth();
         // Example: a view 800 wide and an image 64 wide give cornerX 736. The image then spans x
         // 736 to 800 from the top edge, and the hotspot below covers that same rectangle.
         AffineTransform transform = AffineTransform.getTranslateInstance(cornerX, 0.0);
         g.drawImage(null, transform, 0.0, hudImage);
         
         // Add to displayable hotspot.
         hotspotList.add(new DisplayHotspotRectangle(
               this,      // hotspot handler 
               "close",   // hotspot ID
               0.0,       // hotspot depth
               null,      // hotspot info
               cornerX, 0, hudImage.getWidth(), hudImage.getHeight()) );
      }

   }

   
   // DisplayHotspotHandler interface items.
   
   @Override
   public final boolean hasCursor (DisplayHotspot hotspot) {
      return true;
   }
   
   @Override
   public final Cursor getCursor (DisplayHotspot hotspot) {
      // The hand cursor made in the constructor is used for every hotspot, since hasCursor always
      // returns true.
      return cursor;
   }

   @Override
   public final void mouseEntered (DisplayHotspot hotspot, MouseEvent e) {
      // do nothing   
   }

   @Override
   public final void mouseExited (DisplayHotspot hotspot, MouseEvent e) {
      // do nothing   
   }

   @Override
   public final void mouseMoved (DisplayHotspot hotspot, MouseEvent e) {
      // do nothing   
   }

   @Override
   public final boolean acceptsClick (DisplayHotspot hotSpot, MouseEvent e) {
      // Every click on the hotspot is accepted and passed on to doClick.
      return true;
   }

   @Override
   public final void doClick (DisplayHotspot hotSpot, MouseEvent e) {
      // The field holds only the base DataTypeLayer type, so each photo layer kind is tested and
      // cast in turn; any other layer is ignored.
      if (layer instanceof LayerPhoto1)
         ((LayerPhoto1)this.layer).closePhoto();
      
      if (layer instanceof LayerPhoto2)
         ((LayerPhoto2)this.layer).closePhoto();
   }

   
}
