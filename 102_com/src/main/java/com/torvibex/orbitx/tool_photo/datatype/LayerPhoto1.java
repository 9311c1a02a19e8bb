package com.torvibex.orbitx.tool_photo.datatype;

import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.graphics.ViewOverlay;
import com.torvibex.orbit.core.render.layer.DataTypeLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.tool_photo.viewer.Photo1Data;
import com.torvibex.orbitx.tool_photo.viewer.Photo1SpatialViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

/**
 * Layer that shows a single photo in the viewer, with a close button
 * overlay while the view is at the photo position.
 */
public final class LayerPhoto1 
extends DataTypeLayer 
implements ActionListener {

   /** Viewer that uses this layer. */
   private Viewer viewer;
   
   /** Dataset. */
   private PhotoSetDataType dataType;

   /** Rendering parameters, published for outside config. */
   private RenderParameters renderParameters;
   
   /** Overlay plug-in. Closes the photo when active. */
   private CloseButtonOverlay closeOverlay;

   /** Control panel. */
   private LayerPhoto1ControlPanel controlPanel;
   
   /** Hand cursor. */
   private Cursor cursor;
   

   /**
    * Constructor.
    */
   public LayerPhoto1 (
         Viewer viewer, PhotoSetDataType dataSet, RenderParameters renderParameters) {
      super (dataSet);
      this.viewer = viewer;
      this.dataType = dataSet;
      this.renderParameters = renderParameters;
      this.closeOverlay = new CloseButtonOverlay(this);
      this.cursor = new Cursor(Cursor.HAND_CURSOR);
   }


   /** Gets config parameters. */
   public final RenderParameters getRenderParameters() {
      return renderParameters;
   }


   /** Gets the control panel. */
   public final LayerPhoto1ControlPanel getParameterControlPanel (JFrame parent) {
      if (controlPanel==null)
         controlPanel = new LayerPhoto1ControlPanel(parent,renderParameters);
      return controlPanel;
   }


   // Layer stuff

   @Override
   public final String getLabel () {
      return "Photo Image";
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

   /**
    * True only for a loaded panorama photo in mono. Other camera types may not cover the whole
    * view.
    */
   @Override
   public final boolean isViewFilling () {
      // returns true only if showing a panorama photo in mono mode.
      Photo1SpatialViewer spatialViewer = new Photo1SpatialViewer(viewer);
      // The photo state is read through a new Photo1SpatialViewer on each call rather than kept in
      // this layer.
      Photo1Data photoData = spatialViewer.getPhotoData();
      if (photoData==null) return false;
      if (viewer.isStereo()) return false;
      PhotoImage photoImage = photoData.getPhotoImage();
      return (photoImage.getCamera() instanceof PanoramaCamera);
   }


   @Override
   public final Layer render (RenderManager manager, ViewGraphics g) throws Exception {
      // This layer draws only into display buffers, so callers must use renderDisplayBuffer.
      throw new RuntimeException("LayerPhoto1 : Cannot render to graphics, only to a display buffer");
   }

   @Override
   public final Layer renderDisplayBuffer (RenderManager manager, DisplayBuffer displayBuffer) throws Exception {

      // does nothing in stereo or free-moving mode
      if (viewer.isStereo()) return this;
      // In free-moving mode the view can be away from the shot position, so nothing is drawn.
      if (viewer.isFreeMoving()) return this;

      // returns if no data
      Photo1SpatialViewer spatialViewer = new Photo1SpatialViewer(viewer);
      Photo1Data photoData = spatialViewer.getPhotoData();
      if (photoData==null) return this;

      // render shot (mono only)
      PhotoImage photoImage = photoData.getPhotoImage();
      // Stereo buffers are skipped; this layer draws in mono only.
      if (displayBuffer instanceof DisplayBufferMono) {
         DisplayBufferMono monoBuffer = (DisplayBufferMono) displayBuffer;

         // render only if we're in shoot mode
         if (monoBuffer.getViewProjection().getOrigin().isEqual(photoImage.getProjection().getPosition())) {
            // Drawn only when the view origin equals the photo's capture position. Gamma is
            // reapplied on every frame so slider changes show on the next render.
            renderParameters.applyTo(photoImage);
            photoImage.render(
                  monoBuffer.getViewProjection(),
                  monoBuffer.getViewBuffer().getColorBuffer());
         }
      }

      return this;
   }


   /**
    * The close button appears only in mono, not free-moving, with a photo loaded, the view at the
    * photo position, and canClose set. Otherwise an empty array is returned, never null.
    */
   final ViewOverlay[] getOverlays () {

      // Is the photo drawn over the whole screen?
      boolean isPhotoTakenFullScreen;
      if (viewer.isStereo())
         isPhotoTakenFullScreen = false;
      else if (viewer.isFreeMoving())

         // If viewFreeMoving enabled, we are for sure not shooting the image
         isPhotoTakenFullScreen = false;
      else {

         Photo1SpatialViewer spatialViewer = new Photo1SpatialViewer(viewer);
         Photo1Data photoData = spatialViewer.getPhotoData();
         if (photoData==null) isPhotoTakenFullScreen = false;
         else {

            // Checks if viewer-origin and photo-origin are the same.
            ViewProjection projection = viewer.getViewComponent().getDisplayViewProjection();
            PhotoImage photoImage = photoData.getPhotoImage();
            if (!photoImage.getProjection().getPosition().isEqual(projection.getOrigin()))
               isPhotoTakenFullScreen = false;
            else
               isPhotoTakenFullScreen = true;
         }

      }


      // Render the close button
      if ((isPhotoTakenFullScreen) && (renderParameters.canClose))
         return new ViewOverlay[]{ closeOverlay };
      else
         return new ViewOverlay[]{ };
   }

   /**
    * Gets mouse gestures related to photo render.
    */
   static MouseGesture[] getMouseGestures () {
      return new MouseGesture[]{ };  
   }



   // Events

   /**
    * Loads a specific image.
    */
   public static void stepIntoPhoto (
         Viewer viewer,
         PhotoSetDataType layerPhoto, PhotoProject photoProject,
         DataSetObject photoObject) {

      // Failures are logged, not rethrown. If one occurs after setPhotoData, the data stays set
      // without activatePhoto having completed.
      try {

         viewer.getViewComponent().getDisplayViewProjection();

         // opens the image
         PhotoImage photoImage = PhotoProject.createPhotoImage(photoObject, null);
         Photo1Data photoData = new Photo1Data(
               layerPhoto, photoProject,
               photoObject,
               photoImage, null);
         Message.print ("LayerPhoto1", "Switching to photo " + photoObject);
         Photo1SpatialViewer spatialViewer = new Photo1SpatialViewer(viewer);
         spatialViewer.setPhotoData(photoData);
         spatialViewer.activatePhoto();
      }
      catch (Exception e) {
         Message.printError("LayerPhoto1", e, "Error while clicking photo");
      }
   }

   /**
    * Loads an already-prepared photo.
    */
   public static void stepIntoPhoto (
         Viewer viewer,
         PhotoSetDataType layerPhoto, PhotoProject photoProject,
         DataSetObject photoObject, PhotoImage photoImage) {
            // Same as the overload above, but uses the given image instead of creating one from
            // photoObject.
            try {
               Photo1Data photoData = new Photo1Data(
                     layerPhoto, photoProject,
                     photoObject, photoImage, null);
               Message.print ("LayerPhoto1", "Switching to photo " + photoObject);
               Photo1SpatialViewer spatialViewer = new Photo1SpatialViewer(viewer);
               spatialViewer.setPhotoData(photoData);
               spatialViewer.activatePhoto();
            }
            catch (Exception e) {
               Message.printError("LayerPhoto1", e, "Error while clicking photo");
            }
  }



   // ActionListener interface

   @Override
   public final void actionPerformed (ActionEvent e) {
   }


   /**
    * Closes a photo and restores the default view .
    */
   public static void stepOutOfPhoto (Viewer viewer) {
      // The data is cleared and free-moving set before the render, so renderDisplayBuffer and
      // getOverlays see no photo and the photo and close button vanish on that redraw.
      Photo1SpatialViewer spatialViewer = new Photo1SpatialViewer(viewer);
      spatialViewer.setPhotoData(null);
      viewer.setViewFOV(90);
      viewer.setFreeMoving();
      viewer.getViewComponent().render(true);
   }
   
   
   /**
    * Closes the photo.
    */
   final void closePhoto () {
      // Delegates to the static path, so the close button behaves like any other step-out.
      stepOutOfPhoto (viewer);
   }


   /**
    * Rendering parameters for this layer.
    */
   public static final class RenderParameters {

      /** Show/hide layer. */
      private boolean visible = true;
      
      /** Whether the photo can be closed with the close button. */
      private boolean canClose = true;
      
      /** Gamma correction. 1 = no correction. */
      private float gammaCorrection = 1;



      /** Returns the visibility status. */
      public final boolean isVisible () {
         return visible;
      }

      /** Hides/shows this layer. */
      public final void setVisible (boolean visible) {
         this.visible = visible;
      }
      
      /** Gets the state of the close button. */
      public final boolean getCanClose () {
         return canClose;
      }
      
      /** Enables or disables closing the photo. */
      public final void setCanClose (boolean canClose) {
         this.canClose = canClose;
      }

      /** Gets the gamma correcion. */
      public final float getGammaCorrection () {
         return gammaCorrection;
      }
      
      /** Sets the gamma correction. */
      public final void setGammaCorrection (float gammaCorrection) {
         this.gammaCorrection = gammaCorrection;
      }
      
      /** Applies all parameters to target photo-image. */
      public final void applyTo (PhotoImage photoImage) { 
         // Only gamma reaches the image. canClose is read directly by getOverlays, and visible is
         // not applied here.
         photoImage.setGammaCorrection(gammaCorrection);
      }
      
   }
   
}
