package com.torvibex.app.ext.trajectory.adjustment.part;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * Helper class to calculate the map position array for a given trajectory
 * file.
 */
public class PositionRange {
    /* ********************************************************************** */
    /* Public methods	                                                      */
    /* ********************************************************************** */
    /**
     * Get position list for the given trajectory file.
     *
     * @param trajectoryFile The trajectory file object.
     * @return The position list in the positioning system used for the trajectory.
     */
	public static CRSCoordinate[] getPositionRange(File trajectoryFile) {
        // create list for position range
        ArrayList<CRSCoordinate> positionRange = new ArrayList<CRSCoordinate>();
		File pathFile = null;
		I_OrbitClient orbitClient = null;
		I_DataSet dataSet = null;
		// Never returns null. A missing path file, a failed data set or an exception all yield an
		// empty array, or the positions collected so far.
		try {
            pathFile = PathController.getPathFile(trajectoryFile);
			// error or missing path file
			if (pathFile == null || (!pathFile.exists()))
				return positionRange.toArray(new CRSCoordinate[0]);
            // create orbit client
			I_OrbitClient client = OrbitClientFactory.create();
			// The client is closed in the finally block once it has been opened.
			client.open();
			orbitClient = client;
			// open dataSet
			if ((dataSet = orbitClient.openDataSet(pathFile.getPath())) == null)
				return positionRange.toArray(new CRSCoordinate[0]);

            ArrayList<DataSetPathLine> dataSetPathLines = loadPathLines(dataSet);
			// Only each line's start point is kept, plus the end point of the last line. This
			// assumes consecutive lines meet, so 3 lines give 4 positions. Each position carries
			// the data set's CRS.
			if (dataSetPathLines.size() > 0) {
				// save start and end positions
				for (int i = 0; i < dataSetPathLines.size(); i++) {
                    // get next path line
                    DataSetPathLine nextLap = dataSetPathLines.get(i);
                    // get line
                    OLine3D targetLine = nextLap.getLine();
                    // create start coordinate
                    OPoint3D p0 = targetLine.getPoint0();
                    Coord3dDouble startCoordinate = new Coord3dDouble(p0.getX(), p0.getY(), p0.getZ());
                    // add start position to list
                    CRSCoordinate startPosition = new CRSCoordinate(nextLap.getCRS(), startCoordinate);
                    positionRange.add(startPosition);
                    // check if last segment
                    if (i == dataSetPathLines.size() - 1) {
                        // create end coordinate
                        OPoint3D p1 = targetLine.getPoint1();
                        Coord3dDouble endCoordinate = new Coord3dDouble(p1.getX(), p1.getY(), p1.getZ());
                        // add end position to list
                        CRSCoordinate endPosition = new CRSCoordinate(nextLap.getCRS(), endCoordinate);
                        positionRange.add(endPosition);
                    }
				}
			}
        } catch (Exception exception) {
			// Positions added before the failure are still returned.
			Message.printError("PositionRange", exception, "Error while get position range");
		} finally {
			if (orbitClient != null) {
				try {
					// close data set
					if (dataSet != null)
						orbitClient.closeDataSet(pathFile.getPath());
					// close orbit client
					orbitClient.close();
				} catch (Exception exception) {
					Message.printError("PositionRange", exception, "Error while get position range");
				}
			}
		}
        // return array from position list
		return positionRange.toArray(new CRSCoordinate[0]);
	}
    /* -------------------------------------------------------------------------- */
    /* Private methods			                                                  */
    /* -------------------------------------------------------------------------- */
	/*
	 * Helper method that initialises the list of path lines from the
	 * given data set.
	 */
	private static ArrayList<DataSetPathLine> loadPathLines(I_DataSet dataSet) {
		// create path line list
		ArrayList<DataSetPathLine> pathLineList = new ArrayList<DataSetPathLine>();
		try {
			Message.print("PositionRange", "Create list with path-lines from dataset '" + dataSet.getDataSetName() + "'");
            // get model
            Model model = dataSet.getModel(1L);
			// get coordinate reference system of path file
			String crs = dataSet.getDataSetDescription().getCRS();
			// create list
			int objCount = model.getObjectCount();
			// Model objects are read in stored order. That order becomes the order of the
			// positions.
			for (int i = 0; i < objCount; i++) {
				// get spatial information object from model
				SpatialInformationObject spatialInformationObject = model.getObject(i);
                // initialize path line
				DataSetPathLine dsl = null;
				Object gpsTime1 = spatialInformationObject.getAttribute(model.getDefinition(), "Attributes", "GPS_TIME_1");
				Object gpsTime2 = spatialInformationObject.getAttribute(model.getDefinition(), "Attributes", "GPS_TIME_2");
				// Objects that lack either GPS time attribute, or hold non-string values, are
				// skipped without notice.
				if (gpsTime1 instanceof String && gpsTime2 instanceof String) {
					SpatialObject geometry = spatialInformationObject.getSpatialObject();
					if (geometry instanceof SpatialLine) {
						OPoint3D p0;
						OPoint3D p1;
						OLine3D sLine;

						SpatialLine spatialLine = (SpatialLine) geometry;
						SPath path = spatialLine.getPath();
						// Only the first part's start and end are used, so interior vertices of a
						// multi-vertex line are ignored. The cast to Coord3dDouble requires 3D
						// coordinates.
						SPart spart = path.getPart(0);
						Coord3dDouble startPoint = (Coord3dDouble) spart.getStartCoordinate();
						Coord3dDouble endPoint = (Coord3dDouble) spart.getEndCoordinate();
						p0 = new OPoint3D(startPoint.getX(), startPoint.getY(), startPoint.getZ(), false);
						p1 = new OPoint3D(endPoint.getX(), endPoint.getY(), endPoint.getZ(), false);
						sLine = new OLine3D(p0, p1, true);
						// Times stay as strings here and are converted by callers.
						dsl = new DataSetPathLine(sLine, crs, gpsTime1.toString(), gpsTime2.toString());
					}
				}
				// line found ?
				if (dsl != null) {
					pathLineList.add(dsl);
				}
			}
			Message.print("PositionRange", "Number of path-lines : " + pathLineList.size());
		} catch (Exception exception) {
			// An exception on any object ends the scan, and the lines collected up to it are
			// returned.
			Message.printError("PositionRange", exception, "Error while get list dataset path lines.");
		}
		return pathLineList;
	}
}
