package com.torvibex.app.ext.panorama.client;
import com.torvibex.app.ext.mapping.client.RearrangeView;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerGroupListener;
import com.torvibex.orbitx.uif.viewer.ViewerMenuItem;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.GestureFocusTo;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunction;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.tool.Angles;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.ui.component.OAdvancedSlider;
import com.torvibex.tool.wizard2.StandardWizard;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.w3c.dom.Element;

/**
 * Acts as the viewer group, the preference source and the listener for the placement, focus and
 * tool events of all photo viewers. Mode 1 is add mode and mode 2 is focus mode; other modes make
 * the point handlers do nothing.
 */
public final class PanoramaViewer implements IPanoramaViewer, LayerUseContext, ITaskListener, ViewerGroup,
        ViewerPreferences, PlacePointFunction3DListener, ViewGroundPositionProvider, ViewPointFunctionListener,
        ViewportFunctionManager.FunctionListener, PlacePointFunctionListener, ToolAction.ConsumerListener,
        CursorManager.I_CursorSetter, ActionListener, ChangeListener
{
   //the owner application
   private Context context;

   //configuration
   private Element configurationElement;
	
   //desktop
   private UIFDesktop desktop;   

   //wizard context
   private StandardWizard.Context wizardContext;

   //tool actions
   private ToolAction activateOpenViewAction;
   private ToolAction secondaryAction;
   
   //toolbar items
   private JButton activateViewButton;       
   private JButton resetAllButton;       
   private JButton clearAllButton; 
   private JCheckBox syncCheckBox;

   //slider
   private OAdvancedSlider gammaSlider;  
   
   //the current mode
   private int currentMode;
   
   //the PhotoViewers
   private ArrayList<PhotoViewer> photoViewers;      
   
   //listen to some events from the viewers
   private ArrayList<IViewerListener> viewerListeners;

   //listen to some events from the projects
   private ArrayList<IProjectListener> projectListeners;
   
   //the listeners of the viewer group
   private ArrayList<ViewerGroupListener> viewerGroupListeners;   

   //menu items
   private JMenuItem firstMenuItem;
   private ViewerMenuItem viewer3DMenuItem;
   private ViewerMenuItem viewerGLMenuItem;
   
   public final void pointPlaced(PlacePointFunction function, Point2D.Double p) 
   { 
	   if (currentMode == 1) //add mode
	   {
		   ViewDefinition vd = getViewDefinition();
		   Component comp = getViewComponent();
		   
		   // The cursor position is null when the viewing manager can't supply one. The placed
		   // point, taken as being in the view CRS, is used then.
		   CRSCoordinate crsPos = getDesktop().getViewingManager().getCursorPosition(comp, vd.getCRS());
		   if (crsPos==null)
		   {
			   crsPos = new CRSCoordinate(vd.getCRS(), new Coord2dDouble(p.x, p.y));	      
		   }

	                try {
                               addPhotosInView(comp, vd, crsPos, true, null, null);
                       } catch (Exception e) {
                                                Message.printError(PanoramaViewer.class.getSimpleName(), e, "Error while adding photo");
                                        }
	   }
   }

   public final void pointClicked(PlacePointFunction function) 
   { 
	   //nothing to do
   }

   public final void pointDragged(PlacePointFunction function, Point p1, Point p2) 
   {
	   if (currentMode == 1) //add mode
	   {
		   //get the delta of the drag operation
		   Point2D.Double dp1 = function.screenToSystem(p1);
		   Point2D.Double dp2 = function.screenToSystem(p2);	   
		   // Converts the drag vector into a heading in degrees, clockwise from the +y axis.
		   // Dragging toward +y gives atan2(d,0)=90° and a heading of 0; toward +x gives 90;
		   // toward -x gives 90-180=-90. The result is not wrapped into 0..360.
		   double di = (dp2.getY() - dp1.getY());
		   double dj = (dp2.getX() - dp1.getX()); 
		   
		   //to degree
		   Double angle = Math.atan2(di,dj);		   
		   angle = (90.0 - (angle / Math.PI * 180.0));
		   
		   Component component = getViewComponent();
		   ViewDefinition vd = getViewDefinition();
		   // The photo is placed at the start of the drag, and the drag only sets the viewing
		   // direction.
		   CRSCoordinate pos = new CRSCoordinate(vd.getCRS(), new Coord2dDouble(dp1.x, dp1.y));	      

		   try {
			   addPhotosAtLocation(component, vd, pos, null, false, angle, vd.is3D(), null, false, null);
		   } catch (Exception e) {
			   Message.printError(PanoramaViewer.class.getSimpleName(), e, "Error while adding photo");
		   }	     
	   }	   
   }

   public final boolean canDraggingWithLeftMouseButton(PlacePointFunction function) 
   {
	   return false;
   }

   public final void pointPlaced(PlacePointFunction3D function, OPoint3D p) 
   { 
	   
	   if (currentMode == 1) //add mode
	   {
		   ViewDefinition vd = getViewDefinition();

		   //create coordinate
		   CRSCoordinate coordCrs = new CRSCoordinate(vd.getCRS(), p.getCoordinate());	      		   	
		   
		   try {
			   //find the view
			   Component component = getViewComponent();
			   CRSCoordinate position = null;
			   // A view position is passed only for UAS mapping, so other projects place photos
			   // without one.
			   if (isUASMapping()) { //only for uas project
			      position = getViewPosition();			         	   
			   }

			   addPhotosAtLocation(component, vd, coordCrs, position, true, null, false, null, false, null);
		   } catch (Exception e) {
			   Message.printError(PanoramaViewer.class.getSimpleName(), e, "Error while adding photo");
		   }		  
	   }	   
   }

   public final void finishedPointPlacement(PlacePointFunction3D function) 
   {
	   //nothing to do
   }

   /**
    * convert 'src'-Coordinate to 'trgDataSet'-Coordinate
    * @param src
    * @param trgDataSet
    * @param dataSet used if 'trgDataSet' is null
    * @return Coordinate of the given dataset
    */
   private static CRSCoordinate convertToDataSetCoordinate(CRSCoordinate src, I_DataSet trgDataSet, I_DataSet dataSet)
   {
	   // Returns src unchanged when both datasets are null or the transform fails. Callers always
	   // get a coordinate back, though it may be in the source CRS.
	   CRSCoordinate crsCoord = src;

	   //convert coordinates
	   I_DataSet planarDataSet = trgDataSet;
	   // trgDataSet takes priority, and dataSet is only the fallback.
	   if (planarDataSet==null)
	   {
		   planarDataSet = dataSet;
	   }

	   if (planarDataSet != null)
	   {
		   try {
			   CoordinateTransform ct = ViewTransform.createForDataSet(planarDataSet.getDataSetDescription(), src.getCRS());
			   Coordinate dsCoord = ViewTransform.viewToDataSetCoordinate(src.getCoordinate(), ct);
			   String dsCrs = planarDataSet.getDataSetDescription().getCRS();

			   crsCoord = new CRSCoordinate(dsCrs, dsCoord);
		   } catch (Exception e) {
			   Message.printError(PanoramaViewer.class.getSimpleName(), e, "Error while converting coordinate");
			   crsCoord = src;
		   }
	   }
	   return crsCoord;  
   }


   public final void viewPointPlaced(ViewPointFunction function, CRSCoordinate pos) 
   {
	   if (currentMode == 2) //focus mode
	   {
		   //convert coordinates
		   CRSCoordinate crsCoord = convertToDataSetCoordinate(pos, getPanoramaPhotoDataSet(), getPlanarDataSet());

		   // Ctrl with ground mapping aims each viewer by computing its angles. In every other
		   // case GestureFocusTo does the focusing.
		   if (desktop.getKeyboardManager().getCtrlStatus())//Ctrl
		   {
			   //if the mapping is to the ground...
			   if (isGroundMapping(this)) 
			   {
				   for(int i = 0; i < photoViewers.size(); i ++) 
				   {
					   PhotoViewer photoViewer = photoViewers.get(i);

					   CRSCoordinate coord = null;
					   try 
					   {
						   // coord is null only when pos was null, and such viewers are skipped.
						   coord = (crsCoord==null) ? null : crsCoord.transformTo(photoViewer.getSpatialViewer().getViewCRS());
						   			   
						   if (coord != null) 
						   {
							   Viewer viewer = photoViewer.getSpatialViewer();

							   if(photoViewer.getPlanarDataSet() != null) 
							   {
								   Double x2 = coord.getCoordinate().getX();
								   Double y2 = coord.getCoordinate().getY();						   						   

								   //focus (seek for optimal lookAt-direction)
								   Point2D.Double newLookAtPos = new Point2D.Double(x2, y2);
								   OPoint3D viewPos = viewer.getViewPosition();
								   
								   //compute the pan angle
								   double dx = newLookAtPos.getX() - viewPos.getX();
								   double dy = newLookAtPos.getY() - viewPos.getY();
								   double pan = Math.atan2(dy, dx);
								   pan = Angles.radToDeg(Math.PI / 2.0 - pan);								   

								   //set the view angles
								   double tilt = 0.0;
								   viewer.setViewAngles(pan, tilt, calculateFieldOfView(viewPos, newLookAtPos));
							   }							   
							   else
							   {
						           OPoint3D position = null;
						           
						           //absolute position
						           position = viewer.getViewPosition();	
						           // A viewer with no view position is left unchanged.
						           if(position != null){
						        	   OPoint3D merc = OPoint3D.fromCoordinate(coord.getCoordinate(), true);
						        	   
								   	    //calculate pan of view
									    double pan2 = ViewProjection.getPanAngle(merc.subtract(position));

									    //set the view angles
									    double tilt = 0.0;
									    viewer.setViewAngles(pan2, tilt,
									    		calculateFieldOfView(position, new Point2D.Double(merc.getX(), merc.getY())));
								   }

							   }
						   }
					   } catch(Exception ex) {
						   Message.printError(PanoramaViewer.class.getSimpleName(), ex, "Error while focusing viewer");
					   }
				   }
			   }
			   else
			   {
				   for(int i = 0; i < photoViewers.size(); i++) 
				   {
					   PhotoViewer photoViewer = photoViewers.get(i);
					   GestureFocusTo.focusToCoordinate(photoViewer.getSpatialViewer(), crsCoord, 0.0, true);
				   }
			   }
		   }
		   else
		   {
			   for (int i = 0; i < photoViewers.size(); i++) 
			   {
				   PhotoViewer photoViewer = photoViewers.get(i);
				   GestureFocusTo.focusToCoordinate(photoViewer.getSpatialViewer(), crsCoord, 
						   0.0, true);
			   }
		   }		   
		   
	       // Repaints once, after all viewers are re-aimed, whichever branch ran.
	       repaintViewport();
	   }	   
   }   

   public final int getViewerCount() 
   {
      return photoViewers.size();
   }

   public final IPhotoViewer getViewer(int i) 
   {
      // Throws IndexOutOfBoundsException when i is outside 0..getViewerCount()-1.
      return photoViewers.get(i);
   } 	
   
   public final Viewer[] listAllViewers() 
   {
      Viewer[] viewerList = new Viewer[photoViewers.size()];
      
      for (int i = 0; i < viewerList.length; i++) 
      {
         viewerList[i] = photoViewers.get(i).getSpatialViewer();
      }
      
      return viewerList;
   }   
   
   /**
    * The first viewer in the list counts as the left one. Returns null when no viewers are open.
    */
   public final PhotoViewer getLeftViewer() 
   {
      if (photoViewers.size() == 0) {
         return null;
      }
      else {
         return photoViewers.get(0);
      }
   }
   
   @Override
   public final void addViewerListener(IViewerListener listener) 
   {
      viewerListeners.add(listener);
   }

   @Override
   public final void removeViewerListener(IViewerListener listener) 
   {
      viewerListeners.remove(listener);
   }   

   /**
    * called if Viewer list changes...
    */
   public final void informViewerListeners()
   {
	   // Works on a snapshot, so a listener may add or remove listeners while it is being notified
	   // without a ConcurrentModificationException.
	   IViewerListener[] listeners = viewerListeners.toArray(new IViewerListener[0]);
	   for (IViewerListener l : listeners) 
	   { 
		   l.changedViewers(this); 
	   }
	   
	   //inform listeners of the Viewer-group
	   ViewerGroupListener[] vgListeners = viewerGroupListeners.toArray(new ViewerGroupListener[0]);
	   // Group listeners are told after the viewer listeners.
	   for (ViewerGroupListener l : vgListeners) 
	   { 
		   l.changedViewers(this); 
	   }	   
   }

   /**
    * called if Viewer mode changes...
    * @param viewer 
    * 
    */
   public final void informViewerModeListeners(PhotoViewer viewer) 
   {
	   IViewerListener[] listeners = viewerListeners.toArray(new IViewerListener[0]);
	   for (IViewerListener l : listeners) 
	   { 
		   l.changedViewerMode(this, viewer); 
	   }  
   }
   
   /**
    * Refreshes the toolbar state and then the minimum view depths.
    */
   public final void setComponents()
   {
	   updateToolbarEnabledState();
	   setMinimumViewDepthPointCloud();
	   setMinimumViewDepthVectorOverlay();
   }

   /**
    * listeners project-changes...
    * @param listener
    */   
   @Override
   public final void addProjectListener(IProjectListener listener) 
   {
	 projectListeners.add(listener);
   }

   @Override
   public final void removeProjectListener(IProjectListener listener) 
   {
	 projectListeners.remove(listener);
   }

   /**
    * informs all listeners about changed/new project
    */
   public final void informProjectListeners()
   {
	   IProjectListener[] listeners = projectListeners.toArray(new IProjectListener[0]);
	   for (IProjectListener l : listeners) 
	   {
		   l.changedProject(this);
	   }
   }
   
   public final void enabledComponents()
   {
	   PanoramaViewer pv = this;
	   
	   //menu items
	   if (getProjectDataType()==null) { 		   
		   // Menu items may not be created yet, so each one is null-checked. They are enabled only
		   // while a project data type exists.
		   if (pv.firstMenuItem != null) {
			   pv.firstMenuItem.setEnabled(false);
		   }
		   
		   if (pv.viewer3DMenuItem != null) {
			   pv.viewer3DMenuItem.setEnabled(false);
		   }
		   
		   if (pv.viewerGLMenuItem != null) {
			   pv.viewerGLMenuItem.setEnabled(false);
		   }	
	   }
	   else {
		   if (pv.firstMenuItem != null) {
			   pv.firstMenuItem.setEnabled(true);
		   }
		   
		   if (pv.viewer3DMenuItem != null) {
			   pv.viewer3DMenuItem.setEnabled(true);
		   }
		   
		   if (pv.viewerGLMenuItem != null) {
			   pv.viewerGLMenuItem.setEnabled(true);
		   }	
	   }
	   
	   updateToolbarEnabledState();
   }   
	   
   /**
    * Without a project every item is disabled. With one, opening a view is allowed, but activating
    * a view, clearing and gamma also need at least one photo viewer.
    */
   private void updateToolbarEnabledState()
   {
	   //toolbar-items
	   if (getProjectDataType()==null) { 
		   activateOpenViewAction.setEnabled(false);
		   activateViewButton.setEnabled(false);
		   clearAllButton.setEnabled(false);   
		   gammaSlider.setEnabled(false);
	   }
	   else {
		   activateOpenViewAction.setEnabled(true);
		   if (getPhotoViewerCount()==0)
		   {
			   activateViewButton.setEnabled(false);
			   clearAllButton.setEnabled(false);
			   gammaSlider.setEnabled(false);
		   }
		   else
		   {
			   activateViewButton.setEnabled(true);
			   clearAllButton.setEnabled(true);  
			   gammaSlider.setEnabled(true);
		   }
	   }	   
   }

   @Override
   public final void repaintAllViewers(boolean repaintBefore) 
   {
      for (int i = 0; i < photoViewers.size(); i++) 
      {
         PhotoViewer viewer = photoViewers.get(i);
         
         // repaintBefore is passed straight on to the render call.
         viewer.getSpatialViewer().getViewComponent().render(repaintBefore);
      }      
   }

   public final void repaintAllViewers()
   {
      repaintAllViewers(false);
   }
   
   public final void reloadPhotos()
   {
      for (int i = 0; i < photoViewers.size(); i++) 
      {
         PhotoViewer viewer = photoViewers.get(i);
         viewer.reloadPhoto();
      }      
   }
   
   public final void setAutoPlayThroughPhotos() 
   {
	   // A single try wraps the whole loop, so an exception in one viewer skips the remaining
	   // viewers.
	   try {
		   for (int i=0; i<photoViewers.size(); i++) 
		   {
			   PhotoViewer viewer = photoViewers.get(i);
			   viewer.setAutoPlayThroughPhoto();
		   }
	   } catch(Exception ex) {
		   Message.printError(PanoramaViewer.class.getSimpleName(), ex, "Error while set auto-play-through photos.");
	   }
   }   
   
   @Override
   public final void changedLayer(Layer layer) 
   {
      // A layer change redraws the photo viewers with repainting first, then the map viewport.
      repaintAllViewers(true);
      
      repaintViewport();
   }   
   
   public final void setViewersToPanMode() 
   {
      for (int i = 0; i < photoViewers.size(); i++) 
      {      	
         PhotoViewer viewer = photoViewers.get(i);
         
         Viewer v = viewer.getSpatialViewer();
         // Uses the 2D PanFunction, whereas turning measure mode off selects PanFunction3D.
         v.setActiveFunction(v.getViewFunctionManager().findFunction(PanFunction.class));
      }      
      
      //inform the listeners about the new mode
      for (int i = 0; i < photoViewers.size(); i++) 
      {
         informViewerModeListeners(photoViewers.get(i));
      }         
   }
   
   public final void setViewersToMeasureMode(boolean selected) 
   {
      for (int i = 0; i < photoViewers.size(); i++) 
      {      	
         PhotoViewer viewer = photoViewers.get(i);
         
         Viewer v = viewer.getSpatialViewer();       
         if (selected) {
            v.setActiveFunction(v.getViewFunctionManager().findFunction(MeasureFunction3D.class));
         }
         else {
             v.setActiveFunction(v.getViewFunctionManager().findFunction(PanFunction3D.class));        	 
         }
      }
      
      //inform the listeners about the new mode
      for (int i = 0; i < photoViewers.size(); i++) 
      {
         informViewerModeListeners(photoViewers.get(i));
      }         
   }   
   
   public final void componentResized(ComponentEvent e) 
   {
	   refreshPanelViewers();        
   }

   public final void componentMoved(ComponentEvent e) 
   {
      //ignore
   }

   public final void componentHidden(ComponentEvent e) 
   {
      //ignore
   }

   public final void componentShown(ComponentEvent e) 
   {
	   //ignore
   }

   /**
    * returns if sync is selected
    * @return 
    * 
    */
   public final boolean areViewersSynchronized() 
   {
      // The sync state is read straight from the checkbox each time and is not cached.
      return syncCheckBox.isSelected();
   }

   /************************************************************************************************ ViewerGroup ***************************************************************************************/
   public final ViewerComponent[] listViewers() 
   {
	   //copy to ViewerComponent array
	   ViewerComponent[] vcList = new ViewerComponent[photoViewers.size()];
	   // The array order matches photoViewers, so index i is the same viewer as in getViewer(i).
	   for (int i = 0; i < vcList.length; i++) 
	   {
		   vcList[i] = photoViewers.get(i).getSpatialViewer().getViewComponent();
	   }
	 
	   return vcList;
   }

   private boolean readSmartZoomPreference()
   {
	   // Returns true only when the "uif" package exists and "MapSmartZoomDirection" is false. A
	   // missing manager or package, a true value or an exception all give false. isInverseZoom
	   // uses this result as it is.
	   boolean result = false;

	   try {
		   PreferenceManager preferenceManager = getPreferenceManager();
		   if (preferenceManager==null) { return false; };

		   PreferencePackage pp = preferenceManager.getPackage("uif");
		   if (pp != null) 
		   {
			   result = pp.getBoolean("MapSmartZoomDirection");
			   if (!result) { return true; }	    
		   }
	   } catch (Exception e) {
		   Message.printError(PanoramaViewer.class.getSimpleName(), e, "Error while getting 'smartzoom-direction' setting");
	   }

	   return false;   
   }
   
   @Override
   public final void stateChanged(ChangeEvent e) 
   {
	   // Events from any other source are ignored.
	   if (e.getSource() == gammaSlider.getChangeEventSource()) 
	   {
		   PanoramaViewer pv = this;
		   MoMaDataType mmDT = pv.context.getProjectDataType();
		   
		   // Without a project data type the slider value is dropped and nothing is repainted.
		   if (mmDT!=null)
		   {
			   float value = (float) pv.gammaSlider.getValue();      
			   // The gamma is stored in the project's render parameters, so it applies to all
			   // viewers on the repaint that follows.
			   pv.context.getProjectDataType().getPanoramaRenderParameters().setGammaCorrection(value);
			   pv.repaintAllViewers(true);
		   }
	   }
   }

   @Override
   public final Viewer[] getViewers() 
   {
	   return this.listAllViewers();
   }

   public final void renderViewers(boolean buffered) 
   {
      //update the photo viewers
      if (buffered) {
         // Buffered rendering refreshes the photo images first, so the components render the new
         // images.
         for (PhotoViewer pv: photoViewers) {
        	 pv.updateImage();
         }    	 
      }

      //update viewer components
      for (Viewer v: getViewers()) {
         ViewerComponent vc = v.getViewComponent();
         vc.render(buffered);
      }
   }

   @Override
   public final void addGroupListener(ViewerGroupListener l) 
   {
      viewerGroupListeners.add(l);
   }

   public final void removeGroupListener(ViewerGroupListener l) 
   {
	   viewerGroupListeners.remove(l);
   }

   @Override
   public final ViewerGroupListener[] getGroupListeners() 
   {
      // Returns a copy, so changes to the array do not affect the registered listeners.
      return viewerGroupListeners.toArray(new ViewerGroupListener[0]);
   }

   /************************************************************************************************ ViewerPreferences ***************************************************************************************/
   
   public final MapViewer findReferenceViewer() 
   {
      // There is never a reference map viewer in this group.
      return null;
   }    
   
   public final MapViewer findViewerById(String id) 
   {
      // No lookup by id is offered, and the result is always null.
      return null;
   }    
   
   public final boolean isInverseZoom() 
   {
      // Inverse zoom is true exactly when smart-zoom direction is set to off.
      return readSmartZoomPreference();
   }   
   
   public final boolean canSwitchBetweenPlanarsByPan() 
   {
      return getPreferencesPanel().switchPlanars();
   }   

   public final boolean canNavigateClosestPlanarOptions() 
   {
      return getPreferencesPanel().navigationClosestPlanarOptions();
   }   

   public final boolean canNavigateNearbyPlanarOptions() 
   {
      return getPreferencesPanel().navigationNearbyPlanarOptions();
   }   

   public final boolean canRotatePlanarImageNorthUp() 
   {
      return getPreferencesPanel().rotateImageNorthUp();
   }     

   public final boolean openImageViaPhotoPosition() 
   {
      return getPreferencesPanel().openImageViaPhotoPosition();
   }    

   public final double getMinimumSearchDistanceOpenImage() 
   {
      return getPreferencesPanel().getMinimumSearchDistanceOpenImage();
   }       

   public final double getMaximumSearchDistanceOpenImage() 
   {
      return getPreferencesPanel().getMaximumSearchDistanceOpenImage();
   }       

   public final double getMaximumSearchDistancePhotoPositions() 
   {
      return getPreferencesPanel().getMaximumSearchDistancePhotoPositions();
   }       

   public final String[] getImageDirections() 
   {
      return getPreferencesPanel().getImageDirections();
   }    

   public final int getAutoPlayThroughSpeed() 
   {
      return getPreferencesPanel().getAutoPlayThroughSpeed();
   }       

   public final boolean canSyncViews() 
   {
      return context.canSyncViews();
   }

   public final boolean canSyncMaps() 
   {
      return context.canSyncMaps();
   }  
   
   public final boolean canFollowZoom() 
   {
      return context.canFollowZoom();
   }   
   
   public final boolean canForceEqualZoom() 
   {
      return context.canForceEqualZoom();
   }

   public final String showViewsInTab() 
   {
      return context.showViewsInTab();
   }   
   
   public final boolean canDisplayViewingDirection() 
   {
      return context.canDisplayViewingDirection();
   }
   
   public final boolean canRearrangeViews() 
   {
      return context.canRearrangeViews();
   }

   public final void setRearrangeViews(ArrayList<RearrangeView> rearrangeViews) 
   {
      context.setRearrangeViews(rearrangeViews);
   }   
}
