package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControl;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;

import java.awt.event.MouseEvent;

/**
 * This Java class contains several methods needed to select, modify or
 * delete handles of measure objects, both of existing results and while drawing.
 */
public class EditUtil
{
  private MeasureManager measureManager;
  private MeasureControl measureControl;
  private boolean drawing;

  /**
   * The index fields carry hits from a can... call to the matching action call; -1 means nothing
   * was found.
   */
  private int replaceObjectIndex;
  private int replaceHandleIndex;
  private int removeObjectIndex;
  private int removeHandleIndex;
  private int segmentIndex;

  /**
   * This constructor initializes a new edit helper in order to select and edit
   * existing results or measurements while drawing.
   * 
   * @param measureManager
   *          The measure manager.
   * @param measureControl
   *          The measure control holding the results.
   * @param drawing
   *          Whether editing is allowed while drawing.
   */
  public EditUtil( MeasureManager measureManager, MeasureControl measureControl,
    boolean drawing )
  {
    this.measureManager = measureManager;
    this.measureControl = measureControl;
    this.drawing = drawing;
  }

  /**
   * This method returns the measure objects of the measure control if
   * they exist. An empty object array is returned if no objects are defined.
   */
  private MeasureObject[] getMeasureObjectsOrEmpty()
  {
    // A null array from the control is turned into an empty one, so callers can loop without a
    // null check.
    MeasureObject[] measureObjects = this.measureControl.getMeasureObjects();
    if( measureObjects == null )
      return new MeasureObject[ 0 ];
    else
      return measureObjects;
  }

  /**
   * This method clears the saved state of the measure control and then sets
   * the labels.
   */
  private void refreshMeasurements()
  {
    // Saved state is cleared before labels are set, so the labels are recomputed from the edited
    // objects.
    this.measureControl.clearSaved();
    this.measureControl.setLabels();
  }

  /**
   * This method returns the spatial threshold for selecting an object in the
   * graphic attributes of the measure manager.
   */
  private int getLimitedImageValue2()
  {
    GraphicAttributes graphicAttributes =
      this.measureManager.getMeasureGraphicAttributes()
        .getGraphicAttributes();
    return graphicAttributes.getLimitedImageValue();
  }

  /**
   * This method verifies, if the user can replace a measure handle in the
   * current viewer. It searches for spatial objects at the current mouse
   * location and stores the result.
   */
  public boolean canReplaceMeasureHandle( ViewerComponent viewerComponent,
    ViewerMeasurement[] viewerMeasurements, MouseEvent event )
  {
    // Reset first, so a failed search leaves no stale target for replaceMeasureHandle.
    this.replaceObjectIndex = -1;
    this.replaceHandleIndex = -1;
    // Without results, the measurement being drawn is edited instead, and only if this helper was
    // created for drawing.
    if( !this.measureControl.hasResults() )
    {
      if( !this.drawing )
        return false;
      
      this.replaceHandleIndex =
        DrawUtil.hasMeasureHandleWhenDrawing( viewerMeasurements,
          viewerComponent, event );
      if( this.replaceHandleIndex >= 0 )
        return true;
      else
        return false;
    }
    else
    {
      /*Get the CRS of current map viewer.*/
      String CRS_MAP_VIEW = viewerComponent.getMapViewer()
        .getViewCRS();
      /*Get spatial threshold.*/
      int limitedImageValue = getLimitedImageValue2();
      /*Get measure objects for view.*/
      MeasureObject[] measureObjects = getMeasureObjectsOrEmpty();
      // The first object with a handle within the threshold wins, so array order decides between
      // overlapping objects.
      for( int i = 0; i < measureObjects.length; i++ )
      {
        MeasureObject measureObject = measureObjects[i];
        // Objects are transformed to the viewer's CRS so that their handles can be compared with
        // the mouse position in that viewer.
        SpatialObject spatialObject =
          measureObject.transformTo( CRS_MAP_VIEW )
            .getObject();
        int replaceHandleIndex =
          DrawUtil.hasLimitedMeasureHandle( spatialObject, viewerComponent,
            event, limitedImageValue );
        if( replaceHandleIndex >= 0 )
        {
          this.replaceObjectIndex = i;
          this.replaceHandleIndex = replaceHandleIndex;
          break;
        }
      }
      if( this.replaceObjectIndex >= 0 )
        return true;
      else
        return false;
    }
  }

  /**
   * This method replaces a measure handle in the current viewer. If a result
   * exists, this method replac the point in the list of measure objects.
   * Otherwise, it changes the point in the list of vector handles.
   */
  public void replaceMeasureHandle( ViewerComponent viewerComponent,
    ViewerMeasurement[] viewerMeasurements, MouseEvent event )
  {
    // Must take the same branch as canReplaceMeasureHandle, because the stored indexes belong to
    // that branch.
    if( !this.measureControl.hasResults() )
    {
      if( !this.drawing )
        return;
      DrawUtil.replaceMeasureHandleWhenDrawing( this.replaceHandleIndex,
        viewerMeasurements, viewerComponent, event.getPoint() );
    }
    else
    {
      if( this.replaceObjectIndex >= 0 )
      {
        // The stored index assumes the object list has not changed since canReplaceMeasureHandle.
        MeasureObject[] measureObjects = getMeasureObjectsOrEmpty();

        MeasureObject measureObject =
          measureObjects[this.replaceObjectIndex];
        // The object is changed in place; its array slot is not reassigned.
        MeasureObjectUtil.replaceMeasureHandle( this.replaceHandleIndex,
          measureObject, viewerComponent, event.getPoint() );
        refreshMeasurements();
      }
    }
  }

  /**
   * This method checks if the delete-request can be done. This is possible under
   * certain conditions, searching for vetrices of objects to delete. True is
   * returned, if at least a spatial object or an ViewerMeasurement can be
   * removed.
   */
  public boolean canRemoveMeasureHandle( ViewerComponent viewerComponent,
    MouseEvent event, int minPoints )
  {
    this.removeObjectIndex = -1;
    this.removeHandleIndex = -1;
    if( !this.measureControl.hasResults() )
    {
      if( !this.drawing )
        return false;
      
      ViewerMeasurement[] viewerMeasurements =
        this.measureManager.getViewerMeasurements( viewerComponent );
      // Removal needs more than minPoints measurements; for example, with minPoints 2, three
      // points allow a removal and two do not.
      if( viewerMeasurements.length <= minPoints )
        return false;
      
      this.removeHandleIndex =
        DrawUtil.hasMeasureHandleWhenDrawing( viewerMeasurements,
          viewerComponent, event );
      if( this.removeHandleIndex >= 0 )
        return true;
      else
        return false;
    }
    else
    {
      String CRS_MAP_VIEW = viewerComponent.getMapViewer()
        .getViewCRS();
      int limitedImageValue = getLimitedImageValue2();
      MeasureObject[] measureObjects = getMeasureObjectsOrEmpty();
      for( int i = 0; i < measureObjects.length; i++ )
      {
        MeasureObject measureObject = measureObjects[i];
        Coordinate[] coordinates = measureObject.listCoordinates();
        // Objects with minPoints or fewer coordinates are skipped, so a removal never leaves fewer
        // than minPoints.
        if( coordinates.length > minPoints )
        {
          SpatialObject object =
            measureObject.transformTo( CRS_MAP_VIEW )
              .getObject();
          int removePointIndex =
            DrawUtil.hasLimitedMeasureHandle( object, viewerComponent, event,
              limitedImageValue );
          if( removePointIndex >= 0 )
          {
            this.removeObjectIndex = i;
            this.removeHandleIndex = removePointIndex;
            break;
          }
        }
      }
      if( this.removeObjectIndex >= 0 )
        return true;
      else
        return false;
    }
  }

  /**
   * This method remove a measure handle in the current map viewer. It
   * changes objects, and a refresh is applied to have new calculated
   * measurements.
   */
  public void removeMeasureHandle( ViewerComponent viewerComponent,
    MouseEvent event )
  {
    if( !this.measureControl.hasResults() )
    {
      if( !this.drawing )
        return;
      if( this.removeHandleIndex >= 0 )
        this.measureManager.removeViewerMeasurement( this.removeHandleIndex );
    }
    else
    {
      if( this.removeObjectIndex >= 0 )
      {
        MeasureObject[] measureObjects = getMeasureObjectsOrEmpty();

        MeasureObject measureObject =
          measureObjects[this.removeObjectIndex];
        MeasureObject newMeasureObject =
          MeasureObjectUtil.removeMeasureHandle( this.removeHandleIndex,
            measureObject );
        // A null result means the handle was not removed; the object is kept and nothing is
        // refreshed.
        if( newMeasureObject != null )
        {
          // Replaces the entry in the array returned by the control with the reduced object.
          measureObjects[this.removeObjectIndex] = newMeasureObject;
          refreshMeasurements();
        }
      }
    }
  }

  /**
   * This method checks if the current point is above a line segment to split.
   * True is retured if at least a line segment had been clicked.
   */
  public boolean aboveLineSegment( ViewerComponent viewerComponent,
    ViewerMeasurement[] viewerMeasurements, MouseEvent event )
  {
    // Set only in the results branch; while drawing it stays -1 and the drawing path handles the
    // insert.
    this.segmentIndex = -1;
    if( !this.measureControl.hasResults() )
    {
      if( !this.drawing )
        return false;

      return DrawUtil.aboveLineSegmentWhenDrawing( viewerMeasurements,
        viewerComponent, event );
    }
    else
    {
      String CRS_MAP_VIEW = viewerComponent.getMapViewer()
        .getViewCRS();
      MeasureObject[] measureObjects = getMeasureObjectsOrEmpty();
      for( int i = 0; i < measureObjects.length; i++ )
      {
        MeasureObject measureObject = measureObjects[i];
        SpatialObject spatialObject =
          measureObject.transformTo( CRS_MAP_VIEW )
            .getObject();
        // The first object with a segment under the cursor is chosen.
        if( DrawUtil.aboveLineSegment( spatialObject, viewerComponent, event ) )
        {
          this.segmentIndex = i;
          break;
        }
      }
      if( this.segmentIndex >= 0 )
        return true;
      else
        return false;
    }
  }

  /**
   * This method adds a new measure handle, if the current point is above a line
   * segment. True is returned if the operation could be done. In a case of
   * success, we have to change the MeasureObjects in the list. Otherwise, we
   * have to insert a new ViewerMeasurement when drawing.
   */
  public boolean addPointWhenAboveLineSegment(MapViewer mapViewer,
    ViewerMeasurement[] viewerMeasurements, MouseEvent event )
  {
    if( !this.measureControl.hasResults() )
    {
      if( !this.drawing )
        return false;
      return DrawUtil.addPointWhenAboveLineSegmentWhenDrawing(
        viewerMeasurements, this.measureManager, mapViewer, event );
    }
    else
    {
      // Depends on a preceding aboveLineSegment call; if no segment was found, no point is added.
      if( this.segmentIndex >= 0 )
      {
        MeasureObject[] measureObjects = getMeasureObjectsOrEmpty();
        MeasureObject measureObject =
          measureObjects[this.segmentIndex];
        MeasureObject newMeasureObject =
          MeasureObjectUtil.addPointWhenAboveLineSegment( measureObject,
            measureManager, mapViewer, event );
        if( newMeasureObject != null )
        {
          measureObjects[this.segmentIndex] = newMeasureObject;
          refreshMeasurements();
          return true;
        }
      }
    }
    // Reached when no segment index is stored or when the insert returned null.
    return false;
  }

}
