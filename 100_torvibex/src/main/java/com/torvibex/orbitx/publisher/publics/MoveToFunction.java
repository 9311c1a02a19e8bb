package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.render.buffer.ViewSurface;
import com.torvibex.orbitx.publisher.publics.model.ViewIntersectionResult;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.SimpleClick;
import com.torvibex.orbitx.uif.viewer.functions.SimpleClickListener;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

/**
 * A crosshair function. On each click it finds the object near the cursor and the view
 * intersection at the click pixel, and passes both to every listener.
 */
public final class MoveToFunction extends AbstractFunction implements SimpleClickListener
{
	//**************************************************************************
	//
	//	Constants
	//
	//**************************************************************************

	private final static String SOURCE = "MoveToFunction";
	
	//**************************************************************************
	//
	//	Attributes
	//
	//**************************************************************************

	/** The function name */
	public final static String NAME = "MoveToFunction";

	private M3DWorkspace workspace;
	private MapViewer viewer;
  private ViewportFunctionGroup group;
  private Cursor cursor;
  private SimpleClick click;
	private ArrayList<MoveToFunctionListener> listeners;
	
	/**
   * Creates a new MoveToFunction for a given workspace and viewer.
   *
   * @param workspace a M3DWorkspace the function is applied to.
   * @param viewer a MapViewer on which the function is handled.
   * @param group a ViewportFunctionGroup containing the function.
   * @param listener a MoveToFunctionListener to inform on clicks, may be null.
   */
	public MoveToFunction(M3DWorkspace workspace,MapViewer viewer,ViewportFunctionGroup group,MoveToFunctionListener listener)
	{
		this.workspace=workspace;
		this.viewer=viewer;
		this.group=group;
		this.cursor=new Cursor(Cursor.CROSSHAIR_CURSOR);
		this.click=new SimpleClick(viewer,this,this);
		this.listeners=new ArrayList<MoveToFunctionListener>();
		
		// A null listener is ignored here and in addListener and removeListener.
		if(listener!=null)
			addListener(listener);
	}

	/** reads the Viewer this function operates on */
	public final MapViewer getViewer() {return viewer;}

	/**
	 * Adds a listener for the clicks in this viewer.
	 * @param listener the listener to add
	 */
	public final void addListener(MoveToFunctionListener listener)
	{
	  if(listener==null)return;
	  listeners.add(listener);
	}
	
	/**
	 * Removes a listener for the clicks in this viewer.
	 * @param listener the listener to remove
	 */
	public final void removeListener(MoveToFunctionListener listener)
	{
	  if(listener==null)return;
	  listeners.remove(listener);
	}
  
  public final ViewportFunctionGroup getGroup()
  {
    return group;
  }

  public final Cursor getActiveCursor()
  {
    return cursor;
  }
	
  @Override
  public final String getName()
  {
    return NAME;
  }

  /**
   * Intentionally does nothing; enabling has no effect on this function.
   */
  public final void setEnabled(boolean enabled)
  {
  }
  
  public final void activate()
  {
    // Clearing removes the gestures of any previously active function. The click gesture goes in
    // first, then the pan gestures, so panning still works while this function is active.
    viewer.getViewComponent().getMouseController().clearGestures();
    viewer.getViewComponent().getMouseController().addGesture(click);
    
    PanFunction3D panFunction = (PanFunction3D)viewer.getViewFunctionManager().findFunction("StandardFunctions","PanFunction3D");
    // If no pan function is registered, only clicks are handled.
    if(panFunction!=null)
    {
    	for(MouseGesture gesture : panFunction.getBasicGestures(true))
    	{
	      viewer.getViewComponent().getMouseController().addGesture(gesture);
    	}
    }
  }
  
  /**
   * Finds the first object in a pixel area of the view.
   * 
   * @param x x-position the left side of the selection area in GL pixel coordinates
   * @param y y-position the upper side of the selection area in GL pixel coordinates
   * @param width width of the selection area in pixels
   * @param height height of the selection area in pixels
   * @param showFencePopupMenu not used
   * @param showObjectPopupMenu not used
   * @return a wrapper for the first object found, or null if none was found or an error occurred
   */
  public final ObjectWrapper selectInArea(int x,int y,int width,int height,boolean showFencePopupMenu,boolean showObjectPopupMenu)
  {
		try
		{
			Message.print(SOURCE,"Selecting objects at GL pixel area (" + x + "," + y + ") size " + width + "x" + height);
  		
			Rectangle glPixelArea = new Rectangle(x,y,width,height);

			//Find the view surface
    	ViewSurface viewSurface = this.viewer.getViewComponent().getViewSurface();
    	if(viewSurface==null)
    	{
    		Message.print(SOURCE,"No view surface to select objects");
    		return null;
    	}
    	
    	//Find the selected objects
	    ArrayList<DataSetObject> selectedObjects = viewSurface.findObjects(glPixelArea);
      // Only the first object is used; which one comes first depends on the order returned by
      // findObjects.
      if(selectedObjects.size()<=0)
      {
			  return null;
      }
      else
      {
  			DataSetObject selectedObject = selectedObjects.get(0);
				return ObjectWrapper.fromObject(selectedObject);
      }
		}
		catch(Exception exception)
		{
			Message.printError(SOURCE,exception,"Error while selecting objects");
		}
		return null;
  }

  public final void doMouseClicked(SimpleClick simpleClick,MouseEvent mouseEvent)
  {
    handleClick(mouseEvent);
  }

  public final void handleClick(MouseEvent mouseEvent)
  {
    // Searches a 17x17 pixel square centred on the click. A click at (100,50) covers x 92..108 and
    // y 42..58.
    ObjectWrapper wrapper = selectInArea(mouseEvent.getX()-8,mouseEvent.getY()-8,17,17,mouseEvent.isShiftDown(),mouseEvent.isControlDown());
    // The intersection is taken at the exact click pixel, not over the search square.
    ViewIntersectionResult result = M3DWorkspace.getViewIntersectionAtPixel(workspace,viewer,mouseEvent.getX(),mouseEvent.getY(),false,true);
    
    final ObjectWrapper objectWrapperClone = wrapper;
    final boolean isControl = mouseEvent.isControlDown();
    final boolean isShift = mouseEvent.isShiftDown();
    final MoveToFunction function = this;
    
		// Listeners are copied first, so a listener may add or remove listeners during
		// notification without breaking the loop.
		MoveToFunctionListener[] listenersClone = this.listeners.toArray(new MoveToFunctionListener[0]);
		for(int i=0;i<listenersClone.length;i++)
		{
		  // Listeners are called even when both the object and the intersection are null. Each
		  // call is isolated so that one failing listener does not stop the others.
		  try
		  {
			  listenersClone[i].moveToLocationChanged(function,objectWrapperClone,result,isControl,isShift);
		  }
		  catch(Exception ex)
		  {
		  	Message.printError(SOURCE,ex,"Error while informing selection listener");
		  }
		}
  }
}
