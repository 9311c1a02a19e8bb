package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.model.SpatialBoxObject;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.TreeMap;

/**
 * This class extends the {@link Runnable} in Java. It creates a selection file of the point cloud
 * for a spatial box in a separate thread.
 */
public class BoxSelectionCreator
  implements Runnable
{
  /**
   * Owning manager; supplies the point cloud dataset, the cancel/stop monitor and the last viewer,
   * and receives the resulting selection.
   */
  private MeasureManager measureManager;

  private SpatialBoxObject spatialBoxObject;

  /**
   * Non-null from start() until run() finishes or stop() is called; busy() reports only this
   * field.
   */
  private Thread thread;

  /**
   * This constructor initializes a new box selction creator.
   * @param measureManager Manager.
   */
  public BoxSelectionCreator( MeasureManager measureManager )
  {
    this.measureManager = measureManager;
  }

  /**
   * This method checks if the thread is not null. If it does, the creator is
   * considered busy.
   */
  public synchronized boolean busy()
  {
    if( this.thread != null )
      return true;
    else
      return false;
  }

  /**
   * This method stops the selection creator and clear results.
   */
  public synchronized void stop()
  {
    // Deletes the shared "box.ops" result file, which run() writes to.
    clearResults();
    if( this.measureManager.getCancelStopProgressMonitor() != null )
      this.measureManager.setCancelStopOption( false, false );
    this.thread = null;
  }
  /**
   * This method clear selection result of point cloud.
   */
  private static void clearResults()
  {
    try
    {
      //Temporary file to save detected result of the selection parameters.
      File outputFile = DetectionManager.getTemporarilyFileName( "box.ops" );
      /*In the case that result file is already exist!*/
      if( outputFile.exists() )
      {
        /*Release file from the control of FileMonitor.*/
        FileMonitor.releaseFile( outputFile.getAbsolutePath() );
        /*Delete file and record file delete result.*/
        boolean result = outputFile.delete();
        /*Output error message in the case that file can't be deleted!*/
        if( !result )
        {
          Message.printError( "BoxSelectionCreator", "Can't delete file : "
            + outputFile.getAbsolutePath() );
          // Prints the caller's stack to show which call left the file undeletable.
          Thread.dumpStack();
        }
      }
    }
    catch( Exception e )
    {
      // Failures are only logged, so clearing never throws to stop() or run().
      Message.printError( "BoxSelectionCreator", e, "Error while clear results." );
    }

  }
  /**
   * This method is to start the Runnable.
   * @param spatialBoxObject
   */
  public synchronized void start( SpatialBoxObject spatialBoxObject )
  {
    /*Check for an instance of SpatialBoxObject.*/
    if( spatialBoxObject == null )
      return;
    /*Check if box highlight selection is enabled.*/
    if( ParametersUtils.boxHighlightSelection() )
    {
      // The box is stored before the thread starts so that run() sees it.
      this.spatialBoxObject = spatialBoxObject;
      this.thread = new Thread( this, "BoxSelectionCreator" );
      this.thread.start();
    }

  }

  /**
   * This method launches the selection of the box.
   */
  @Override
  public void run()
  {
    try
    {
      /*Clear results before start selection creator.*/
      clearResults();
      
      /*Get the cancel/stop progress monitor of the MeasureManager.*/
      ProgressMonitor cancelStopProgressMonitor =
        this.measureManager.getCancelStopProgressMonitor();
      if( cancelStopProgressMonitor != null )
        this.measureManager.setCancelStopOption( false, false );
      
      /*Get spatial box of SpatialBoxObject.*/
      SpatialBox spatialBox = null;
      if( this.spatialBoxObject != null )
        spatialBox = this.spatialBoxObject.getSpatialBox();
      if( spatialBox == null )
      {
        Message.printWarning( "BoxSelectionCreator", "No spatial box found!" );
      }
      else
      {
        /*Get point cloud data set in current MeasureManager.*/
        I_DataSet sourceDataSet = this.measureManager.getPointCloudDataSet();
        if( sourceDataSet == null )
        {
          Message.printWarning( "BoxSelectionCreator", "No point cloud dataset found!" );
        }
        else
        {
          Message.print( "BoxSelectionCreator", "Point cloud dataset to use : "
            + sourceDataSet.getDataSetName() );

          /*Get the detector of box.*/
          String detectorName = DetectorManager.FEATURETYPE_BOX;

          Message.print( "BoxSelectionCreator", "Find detector with name : "
            + detectorName );

          FeatureDetector featureDetector =
            DetectorManager.getFeatureDetector( detectorName,
              "semi_automated" );
          // Without a box detector nothing is created and no warning is printed.
          if( featureDetector != null )
          {
            /*Get temporary result file of box.*/
            File targetFile = DetectionManager.getTemporarilyFileName( "box.ops" );
            Message.print( "BoxSelectionCreator", "Target file : " + targetFile.getAbsolutePath() );

            /*Get the view definition of the last viewer.*/
            ViewDefinition viewDefinition = null;
            MapViewer lastViewer = this.measureManager.getLastViewer();
            if( lastViewer != null )
              viewDefinition = lastViewer.getDisplayViewDefinition();
            if( viewDefinition == null )
              Message.printWarning( "BoxSelectionCreator", "No view definition found!" );
            else
              Message.print( "BoxSelectionCreator", "View definition can be used!" );

            /*Get the parameters of box.*/
            Message.print( "BoxSelectionCreator", "Find request parameters with name : "
              + detectorName );
            TreeMap requestParameters =
              PropertiesUtils.getRequestParameters( detectorName );
            /*Get the parameters of the ground.*/
            Message.print( "BoxSelectionCreator", "Find request parameters with name : "
              + DetectorManager.FEATURETYPE_GROUND );
            
            TreeMap parameters =
              PropertiesUtils.getRequestParameters( DetectorManager.FEATURETYPE_GROUND );
            /*Store parameters of box and ground to one TreeMap.*/
            for( Object key : parameters.keySet() )
            {
              // Ground parameters are put after the box parameters, so a ground value replaces a
              // box value that has the same key.
              requestParameters.put( key, parameters.get( key ) );
            }
            /*Print parameters information.*/
            PropertiesUtils.printParameters( requestParameters );

            // Cancel/stop is enabled only while the detector runs; the detector decides whether a
            // progress bar is shown.
            if( cancelStopProgressMonitor != null )
              this.measureManager.setCancelStopOption( true, featureDetector.displayProgressbar() );

            boolean result =
              featureDetector.createSelectionFile( sourceDataSet, targetFile,
                spatialBox.copy(), viewDefinition, requestParameters,
                cancelStopProgressMonitor );
            // The returned flag is only logged; success is decided by whether the file exists.
            Message.print( "BoxSelectionCreator", "Selection file created? " + result );

            // A run that was stopped or replaced by a newer run publishes nothing.
            boolean stopped, idle;
            synchronized( this )
            {
              stopped = this.thread != Thread.currentThread();
              idle = this.thread == null;
              if( stopped && idle && targetFile.exists() )
                Files.deleteFile( targetFile, false );
            }
            if( stopped )
            {
              // A stop before this run switched cancel/stop on leaves it for this run to clear.
              if( idle )
                this.measureManager.setCancelStopOption( false, false );
              return;
            }


            if( cancelStopProgressMonitor != null )
            {
              // A cancelled or stopped run leaves no file behind, so it is reported as "No
              // selection file created!".
              if( cancelStopProgressMonitor.shouldCancel()
                || cancelStopProgressMonitor.shouldStop() )
              {
                if( targetFile.exists() )
                  Files.deleteFile( targetFile, false );
              }
            }
            if( !targetFile.exists() )
            {
              Message.printWarning( "BoxSelectionCreator", "No selection file created!" );
            }
            else
            {
              if( this.spatialBoxObject != null )
                this.spatialBoxObject.addSelectionFile( sourceDataSet.getDataSetName(),
                  targetFile.getAbsolutePath() );

              this.measureManager.setPointCloudSelection( sourceDataSet.getDataSetName(),
                targetFile.getAbsolutePath(), null );

            }
          }
        }
      }

    }
    catch( Exception e )
    {
      Message.printError( "BoxSelectionCreator", e, "Error while create selection file" );
    }
    // Reached after success, warnings or an exception; only the current run switches cancel/stop
    // off and makes the creator idle.
    synchronized( this )
    {
      if( this.thread != Thread.currentThread() )
        return;
      this.thread = null;
    }
    this.measureManager.setCancelStopOption( false, false );
  }

}
