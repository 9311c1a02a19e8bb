/*
 * Shows a pair of photos as a stereo view: the left image goes to the left eye buffer and the
 * right image to the right. The "Open Photo Pair" menu action finds the pair near the last cursor
 * position, stores it through Photo2SpatialViewer and activates it. From then on
 * renderDisplayBuffer, setStereoParameters, isViewFilling and getOverlays all read that stored
 * data back. A new Photo2SpatialViewer is built on each call, so this layer keeps no photo state
 * of its own. closePhoto clears the data, and this switches rendering and the close button off
 * again.
 */
package com.torvibex.orbitx.tool_photo.datatype;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.DataTypeLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.project.PhotoPairFinder;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.tool_photo.viewer.Photo2Data;
import com.torvibex.orbitx.tool_photo.viewer.Photo2SpatialViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Layer that implements a synchronised photo-viewer.
 *    - in stereo view, shows the active photo pair
 *    - the "Open Photo Pair" menu item opens the photo pair at the cursor
 *          position and transfers the user into the stereo view.
 */
public final class LayerPhoto2 
extends DataTypeLayer 
implements Viewer.StereoGenerator, ActionListener {

   /** Viewer that uses this layer. */
   private Viewer viewer;
   
   /** Dataset. */
   private PhotoSetDataType dataType;

   /** Rendering parameters, published for outside config. */
   private RenderParameters renderParameters;
   
   /** Overlay plug-in. Closes the photo when active. */
   private CloseButtonOverlay closeOverlay;

   /** "Open Photo Pair" menu item. */
   private JMenuItem menuItem;
   
   /** Control panel. */
   private LayerPhoto2ControlPanel controlPanel;


   /**
    * Constructor.
    */
   public LayerPhoto2 (
         Viewer viewer, PhotoSetDataType dataSet, RenderParameters renderParameters) {
      super (dataSet);
      this.viewer = viewer;
      this.dataType = dataSet;
      this.renderParameters = renderParameters;
      // The overlay keeps this layer, so its click handler can cast back and call closePhoto.
      this.closeOverlay = new CloseButtonOverlay(this);
      // Built once and reused for every context menu. The label comes from Settings, with "Open
      // Photo Pair" as the fallback.
      this.menuItem = OrbitComponents.createMenuItem(
            Settings.getLanguage("ext_photo.open.pair", "Open Photo Pair"));
      // This layer listens to its own item; actionPerformed checks the event source before acting.
      this.menuItem.addActionListener(this);
   }


   /** Gets config parameters. */
   public final RenderParameters getRenderParameters() {
      return renderParameters;
   }


   /** Gets the control panel. */
   public final LayerPhoto2ControlPanel getParameterControlPanel (JFrame parent) {
      // Created on first use and then reused, so the parent passed on later calls is ignored.
      if (controlPanel==null)
         controlPanel = new LayerPhoto2ControlPanel(parent, renderParameters);
      return controlPanel;
   }


   // StereoGenerator
   
   @Override
   public final boolean setStereoParameters (Viewer viewer, ViewDefinition viewDefinition) {

      // returns if no data
      Photo2SpatialViewer spatialViewer = new Photo2SpatialViewer(viewer);
      Photo2Data photoData = spatialViewer.getPhotoData();
      // With no pair loaded, the view definition is left untouched and false tells the viewer that
      // no stereo setup was made.
      if (photoData==null) return false;
   
      // sets parameters
      double focusDistance = viewDefinition.getProjection().getOrigin().getZ() - photoData.getInitialFocusPoint().getZ();
      // Separation is fixed at 1. Focus distance is the height gap between view origin and focus
      // point: origin Z 1500 and focus Z 200 give 1300.
      viewDefinition.setStereoSeparationDistance(1);
      viewDefinition.setStereoFocusDistance(focusDistance);
      return true;
   }


   // Layer stuff

   @Override
   public final String getLabel () {
      return "PhotoPair Image";
   }

   @Override
   public final boolean isDataTypeLayer () {
      return true;
   }

   @Override
   public final DataSetLocation getDataTypeLocation () {
      return dataType.getLocation();
   }

   @Override
   public final DataType getDataType () {
      return dataType;
   }

   @Override
   public final boolean isViewFilling () {

      // returns true if showing photos in stereo mode.
      Photo2SpatialViewer spatialViewer = new Photo2SpatialViewer(viewer);
      // Fills the view only when a pair is loaded and the viewer is in stereo; mono viewing never
      // counts.
      Photo2Data photoData = spatialViewer.getPhotoData();
      if (photoData==null) return false;

      if (!viewer.isStereo()) return false;

      return true;   
   }


   @Override
   public final Layer render (RenderManager manager, ViewGraphics g) throws Exception {
      // This layer draws only into display buffers, through renderDisplayBuffer.
      throw new RuntimeException("LayerPhoto2 : Cannot render to graphics, only to a display buffer");
   }

   @Override
   public final Layer renderDisplayBuffer (RenderManager manager, DisplayBuffer displayBuffer) throws Exception {

      // does nothing if not in stereo
      if (!viewer.isStereo()) return this;

      // returns if no data
      Photo2SpatialViewer spatialViewer = new Photo2SpatialViewer(viewer);
      Photo2Data photoData = spatialViewer.getPhotoData();
      if (photoData==null) return this;

      // render shot (stereo only)
      if (!(displayBuffer instanceof DisplayBufferMono) && displayBuffer instanceof DisplayBufferStereo) {
         DisplayBufferStereo stereoBuffer = (DisplayBufferStereo) displayBuffer;

         // render
         ViewProjection viewProjection = stereoBuffer.getCenterViewProjection();
         // The same formula as setStereoParameters, taken from the center projection, so both
         // images use one focus distance.
         double focusDistance = viewProjection.getOrigin().getZ() - photoData.getInitialFocusPoint().getZ();
         PhotoImage leftPhoto = photoData.getLeftPhotoImage();
         // Gamma is applied just before each draw, so a slider change takes effect on the next
         // render for both images.
         renderParameters.applyTo(leftPhoto);
         // The left photo goes into the left eye buffer, and the right photo into the right one
         // below.
         leftPhoto.renderWorld(viewProjection, focusDistance, stereoBuffer.getLeftViewBuffer().getColorBuffer());         
         PhotoImage rightPhoto = photoData.getRightPhotoImage();
         renderParameters.applyTo(rightPhoto);
         rightPhoto.renderWorld(viewProjection, focusDistance, stereoBuffer.getRightViewBuffer().getColorBuffer());         
      }

      return this;
   }


   final ViewOverlay[] getOverlays () {
      // The same test as isViewFilling, so the close button shows only while a stereo pair is on
      // screen.
      boolean canPut = ( (viewer.isStereo()) && (new Photo2SpatialViewer(viewer).getPhotoData()!=null) );

      // Render close button or nothing
      if (canPut)
         return new ViewOverlay[]{ closeOverlay };
      else
         return new ViewOverlay[]{ };
   }

   /**
    * Gets mouse gestures related to photo render.
    */
   static MouseGesture[] getMouseGestures () {
      // No gestures are offered; an empty array rather than null.
      return new MouseGesture[]{ };  
   }



   // Events


   /**
    * Adds the "Open Photo Pair" item to a context menu.
    */
   final void addToMenu (JPopupMenu contextMenu) {
      // Adds the single shared item. A Swing component has one parent, so adding it to another
      // menu moves it there.
      contextMenu.add(menuItem);
   }


   // ActionListener interface

   @Override
   public final void actionPerformed (ActionEvent e) {
      // Events from any other source are ignored.
      if (e.getSource()==this.menuItem) {
         OPoint3D position = viewer.getViewCursor().getLastPositionPoint();
         // With no cursor position there is nothing to look up, so nothing happens.
         if (position==null) return;
         // The cursor point is expressed in the viewer's CRS.
         CRSCoordinate coordinate = new CRSCoordinate (viewer.getViewCRS(), position.getCoordinate());
         PhotoProject photoProject = dataType.getProject();
         try {
            // finds the photo pair at the cursor position
            CRSCoordinate projectCoordinate = coordinate.transformTo(photoProject.getCRS());
            OPoint3D focusPoint = OPoint3D.fromCoordinate(projectCoordinate.getCoordinate(), false);
            Message.printDebug("LayerPhoto2", "Opening photo-pair at " + focusPoint);
            PhotoPairFinder finder = new PhotoPairFinder(photoProject, projectCoordinate);
            DataSetObject[] photoPair = finder.getPhotoPair();
            // If no pair is found the action ends quietly, and any pair already open stays as it
            // is.
            if (photoPair==null) return;

            // opens both photos
            DataSetObject leftObject = photoPair[0];
            // Element 0 is treated as the left photo and element 1 as the right one.
            DataSetObject rightObject = photoPair[1];
            PhotoImage leftImage = PhotoProject.createPhotoImage(leftObject, null);
            PhotoImage rightImage = PhotoProject.createPhotoImage(rightObject, null);
            Photo2Data photoData = new Photo2Data(
                  dataType, photoProject,
                  leftObject, rightObject,
                  leftImage, rightImage, focusPoint);
            Message.print ("LayerPhoto2", "Switching to photo-pair " + leftObject + "," + rightObject);
            Photo2SpatialViewer spatialViewer = new Photo2SpatialViewer(viewer);
            spatialViewer.setPhotoData(photoData);
            // The data must be stored before activation so the spatial viewer has a pair to switch
            // to.
            spatialViewer.activatePhoto();
         }
         catch (Exception ex) {
            // Any failure, such as a CRS transform or an image load, is logged and not rethrown to
            // the menu event.
            Message.printError("LayerPhoto2", ex, "Error while opening photo pair");
         }
      }
   }


   /**
    * Closes the photo.
    */
   final void closePhoto () {

      Photo2SpatialViewer spatialViewer = new Photo2SpatialViewer(viewer);
      // Clearing the data makes renderDisplayBuffer, isViewFilling and getOverlays all fall back
      // to their no-data paths.
      spatialViewer.setPhotoData(null);
      // The field of view is reset to 90. Unlike LayerPhoto1.stepOutOfPhoto, free-moving mode is
      // not switched on here.
      viewer.setViewFOV(90);
      // Forces a redraw, so the photos and the close button disappear at once.
      viewer.getViewComponent().render(true);
   }


   /**
    * Rendering parameters for this layer.
    */
   public static final class RenderParameters {

      /** Show/hide layer. */
      private boolean visible = true;
      
      /** Gamma correction. 1 = no correction. */
      private float gammaCorrection = 1f;


      /** Returns the visibility status. */
      public final boolean isVisible () {
         return visible;
      }

      /** Hides/shows this layer. */
      public final void setVisible (boolean visible) {
         this.visible = visible;
      }

      /** Gets the gamma correcion. */
      public final float getGammaCorrection () {
         return gammaCorrection;
      }
      
      /** Sets the gamma correction. */
      public final void setGammaCorrection (float gammaCorrection) {
         // Any float is stored as given; the control panel's slider yields values from 0.1 to 10.
         this.gammaCorrection = gammaCorrection;
      }
      
      /** Applies all parameters to target photo-image. */
      public final void applyTo (PhotoImage photoImage) { 
         // Gamma is the only parameter pushed to the image; visibility is not used here.
         photoImage.setGammaCorrection(gammaCorrection);
      }
     
   }

}
