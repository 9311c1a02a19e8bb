package com.torvibex.app.ext.trajectory.adjustment.part;

import com.torvibex.app.ext.trajectory.TrajectoryExtension;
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
 * Helper class to load the start and end time of a trajectory file
 */
public class TimeRange {
    /* ********************************************************************** */
    /* Public methods	                                                      */
    /* ********************************************************************** */
	/**
	 * Gets the start, end GPS time of the given trajectory file.
	 *
	 * @param trajectoryFile The trajectory file.
	 * @return The start, end GPS time of the given trajectory file, or null.
	 */
	public static double[] getTimeRange(File trajectoryFile) {
		// Stays null unless the path file and data set open, at least one line loads and both
		// times convert.
		double[] gpsTimeRange = null;
		I_OrbitClient orbitClient = null;
		I_DataSet dataSet = null;
		File pathFile = null;
		try {
            // get path file
            pathFile = PathController.getPathFile(trajectoryFile);
			// error or missing path file
			if (pathFile == null || (!pathFile.exists()))
				return null;

            // create orbit client
			orbitClient = OrbitClientFactory.create();
			orbitClient.open();

			// open data set
			dataSet = orbitClient.openDataSet(pathFile.getPath());
			// error while data set is loading
			if (dataSet == null)
				return null;

			ArrayList<DataSetPathLine> dataSetPathLines = loadPathLines(dataSet);
			// The start comes from the first line's GPS_TIME_1 and the end from the last line's
			// GPS_TIME_2, with no min/max search, so model order must be chronological. Example:
			// lines (100,110), (110,120), (120,130) give [100,130].
			if (dataSetPathLines.size() > 0) {
				DataSetPathLine startLap = dataSetPathLines.get(0);
				DataSetPathLine endLap = dataSetPathLines.get(dataSetPathLines.size() - 1);
				// get start/end time
				String startTime = startLap.getGPSTime1();
				// If a conversion throws, the array is not yet created and null is returned.
				double startGPSTime = TrajectoryExtension.getGPSTime(startTime);
				String endTime = endLap.getGPSTime2();
				double endGPSTime = TrajectoryExtension.getGPSTime(endTime);
                // create time range array
				gpsTimeRange = new double[2];
				gpsTimeRange[0] = startGPSTime;
				gpsTimeRange[1] = endGPSTime;
			}
        } catch (Exception exception) {
			Message.printError("TimeRange", exception, "Error while get time range");
		} finally {
			if (orbitClient != null) {
				try {
					// close data set
					if (dataSet != null)
						orbitClient.closeDataSet(pathFile.getPath());
					// close orbit client
					orbitClient.close();
				} catch (Exception exception) {
					Message.printError("TimeRange", exception, "Error while get time range");
				}
			}
		}
		return gpsTimeRange;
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
			Message.print("TimeRange", "Create list with path-lines from dataset '" + dataSet.getDataSetName() + "'");
            // get model
            Model model = dataSet.getModel(1L);
			// get coordinate reference system of path file
			String crs = dataSet.getDataSetDescription().getCRS();
			// create list
			int objCount = model.getObjectCount();
			for (int i = 0; i < objCount; i++) {
				// get spatial information object from model
				SpatialInformationObject spatialInformationObject = model.getObject(i);
                // initialize path line
				DataSetPathLine dsl = null;
				Object gpsTime1 = spatialInformationObject.getAttribute(model.getDefinition(), "Attributes", "GPS_TIME_1");
				Object gpsTime2 = spatialInformationObject.getAttribute(model.getDefinition(), "Attributes", "GPS_TIME_2");
				// Same filtering as PositionRange: both GPS time attributes must be strings and
				// the geometry a line. Only the first part's end points are used.
				if (gpsTime1 instanceof String && gpsTime2 instanceof String) {
					SpatialObject geometry = spatialInformationObject.getSpatialObject();
					if (geometry instanceof SpatialLine) {
						OPoint3D p0;
						OPoint3D p1;
						OLine3D sLine;

						SpatialLine spatialLine = (SpatialLine) geometry;
						SPath path = spatialLine.getPath();
						SPart spart = path.getPart(0);
						Coord3dDouble startPoint = (Coord3dDouble) spart.getStartCoordinate();
						Coord3dDouble endPoint = (Coord3dDouble) spart.getEndCoordinate();
						p0 = new OPoint3D(startPoint.getX(), startPoint.getY(), startPoint.getZ(), false);
						p1 = new OPoint3D(endPoint.getX(), endPoint.getY(), endPoint.getZ(), false);
						sLine = new OLine3D(p0, p1, true);
						dsl = new DataSetPathLine(sLine, crs, gpsTime1.toString(), gpsTime2.toString());
					}
				}
				// line found ?
				if (dsl != null) {
					pathLineList.add(dsl);
				}
			}
			Message.print("TimeRange", "Number of path-lines : " + pathLineList.size());
		} catch (Exception exception) {
			// A failure ends the scan, and only the lines before it are returned, which can shift
			// the end time.
			Message.printError("TimeRange", exception, "Error while get list dataset path lines.");
		}
		return pathLineList;
	}
}
