package com.torvibex.app.ext.clash_detection.manager;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Turns the trajectory paths of a dataset into straight segments in a local metric CRS and
 * projects points onto them.
 */
public class TrajectManager {

	/**
	 * Name of the log-package.
	 */
	private static final String PN_MANAGER="TrajectManager";

	/**
	 * Metric CRS.
	 */
	private String metricCRS;

	/**
	 * Lines of the trajectories in a metric CRS.
	 */
	private ArrayList<OLine3D> metricLines;

	/**
	 * Paths of the trajectories in a metric crs.
	 */
	private ArrayList<SPath> metricPaths;

	/**
	 * Constructor.
	 */
	public TrajectManager(){

		metricLines=new ArrayList<OLine3D>();
		metricPaths=new ArrayList<SPath>();

	}

	//---------------------------------
	// Private static functionalities
	//---------------------------------

	/**
	 * Returns the CRS of a dataset. Returns null if no CRS is available.
	 * @param dataSet Data-set to use.
	 * @return CRS of this data-set.
	 */
	private static String getDataSetCRS(I_DataSet dataSet){

		String crs;
		DataSetDescription info;

		if(dataSet==null)return(null);

		try{
			info=dataSet.getDataSetDescription();
			if(info==null)return(null);
			crs=info.getCRS();
			return(crs);
		}
		catch(Exception e){

			Message.printError(PN_MANAGER,e,"Error while get CRS of the path"+
				" dataset");
		}
		return(null);
	}

	//----------------------------------
	// Functionalities of the handler
	//----------------------------------

	/**
	 * Returns the metric CRS.
	 * @return Metric CRS.
	 */
	public String getMetricCRS(){

		return(metricCRS);
	}

	/**
	 * Fills the list with metric lines of the trajectories and creates 
	 * the metric CRS.
	 * @param paths Path-data set which contains all paths.
	 */
	public void createNewList(I_DataSet paths){

		int i,j,objectCount;
		String crs;
		Coordinate point0,point1;
		LineSegment[] segments;
		LineSegment segment;
		Model pathModel;
		SpatialInformationObject spatialObject;
		SpatialObject object;
		SPath path,metricSPath;
		OLine3D metricLine;
		CRSTransform transform;

		try{
			// Cleared first so that a failure or early return leaves empty lists. metricCRS keeps
			// its previous value when the dataset has no CRS.
			metricLines.clear();
			metricPaths.clear();

			crs=getDataSetCRS(paths);
			if(crs==null)return;
			Message.print(PN_MANAGER,"CRS of the path dataset is : "+crs);

			// The metric plane is centred on the 3D centre of the dataset's bounds.
			metricCRS=LocalGeoGraphicPlane.createMetricCRS(crs,
				paths.getBounds().getCenter3D());
			Message.print(PN_MANAGER,"Metric CRS is : -"+metricCRS);

			pathModel=paths.getModel(1L);
			if(pathModel==null)return;
			transform=new CRSTransform(crs,metricCRS);

			objectCount=pathModel.getObjectCount();
			for(i=0;i<objectCount;i++){

				spatialObject=pathModel.getObject(i);
				object=spatialObject.getSpatialObject();
				path=object.getPath();

				metricSPath=path.copy(true);
				metricSPath.transform(transform,false);

				// Add the path segments to the metric list

				segments=LineSegmentIterator.getPathSegments(metricSPath);

				for(j=0;j<segments.length;j++){

					segment=segments[j];

					point0=segment.getPoint0();
					point1=segment.getPoint1();
					metricLine=OLine3D.fromCoordinates(point0,point1);
					metricLines.add(metricLine);

					// Add also the spath

					metricSPath=new SPath(CoordinateModel.CM_3D);
					metricSPath.moveTo(point0);
					metricSPath.lineTo(point1);
					metricPaths.add(metricSPath);
				}
			}
			Message.print(PN_MANAGER,"Number of metric lines to use : "+
				metricLines.size());
		}
		catch(Exception e){

			Message.printError(PN_MANAGER,e,"Error while creating new list.");
		}
	}

	/**
	 * Returns all metric spaths as array.
	 * @return All metric paths.
	 */
	public SPath[] getMetricSPaths(){

		SPath[] paths;

		paths=metricPaths.toArray(new SPath[0]);
		return(paths);
	}

	/**
	 * Returns only the first element of the line-list.
	 * @return First element of the line-list.
	 */
	public OLine3D getFirstMetricLine(){

		OLine3D line;

		if(metricLines.size()==0)return(null);
		line=metricLines.get(0);
		return(line);
	}

	/**
	 * Returns only the first point of the first metric line of the metric list.
	 * @return First metric point of the line-list.
	 */
	public OPoint3D getFirstMetricPoint(){

		OLine3D line;
		OPoint3D point;

		line=getFirstMetricLine();
		if(line==null)return(null);
		point=line.getPoint0();
		return(point);
	}

	/**
	 * Searches the metric-line which has the nearest point to the given metric
	 * point.
	 * @param point Metric point to use.
	 * @return The metric line which has the nearest point.
	 */
	public OLine3D getMetricProjectionLine(OPoint3D point){

		int i,best;
		double proj,dist,bestDist,bestProj;
		OLine3D line;
		OPoint3D onLine,nearest;

		// Returns the segment with the smallest distance to the point, measured to the nearest
		// point within the segment. On equal distance the earlier segment in list order wins.
		best=-1;
		bestDist=0;
		bestProj=0;
		for(i=0;i<metricLines.size();i++){

			line=metricLines.get(i);
			onLine=line.getProjectionPoint(point);

			// Nearest point within the segment

			proj=line.getProjection(onLine);
			if(proj<0)nearest=line.getPoint0();
			else if(proj>1)nearest=line.getPoint1();
			else nearest=onLine;
			dist=OLine3D.fromCoordinates(point.getCoordinate(),
				nearest.getCoordinate()).getLength();
			if(best<0||dist<bestDist){
				best=i;
				bestDist=dist;
				bestProj=proj;
			}
		}
		if(best>=0&&!(best==0&&bestProj<0)&&
			!(best==metricLines.size()-1&&bestProj>1))return(metricLines.get(best));
		// Points before the start or past the end are caught by lines extended 2 CRS units beyond
		// the outer ends. For example, with a first segment (0,0)-(10,0), the extension runs
		// (-2,0)-(0,0); point (-1,3) projects to (-1,0) with proj 0.5, while (-3,0) gives proj
		// below 0 and, unless the end extension matches, null.
		if(metricLines.size()>0){

			// We check the first point and the last point. 
			// The point could lay before or after the fist
			// or last point. So calculate a new line to check

			line=metricLines.get(0);
			// The returned extension is a new line and is not part of metricLines.
			line=OLine3D.fromCoordinates(line.getPointAtDistance(-2.).
				getCoordinate(),line.getPoint0().getCoordinate());

			onLine=line.getProjectionPoint(point);
			proj=line.getProjection(onLine);
			if(proj>=0&&proj<1.)return(line); // No '=1' to prevent double hits.

			// Now the last point

			line=metricLines.get(metricLines.size()-1);
			line=OLine3D.fromCoordinates(line.getPoint1().getCoordinate(),
				line.getPointAtDistance(line.getLength()+2.).getCoordinate());

			onLine=line.getProjectionPoint(point);
			proj=line.getProjection(onLine);
			if(proj>=0&&proj<1.)return(line); // No '=1' to prevent double hits.
		}
		return(null);
	}

	/**
	 * Returns the point in the metric crs nearest on the line.
	 * @param point_src Source point in which we search the nearest
	 * 	points.
	 * @return Projection point.
	 */
	public OPoint3D getMetricProjectionPoint(CRSCoordinate point_src){

		OLine3D line;
		OPoint3D pos;
		CRSCoordinate point_metric;

		// Needs createNewList to have set metricCRS first. The result stays in the metric CRS.
		point_metric=point_src.transformTo(metricCRS);
		pos=OPoint3D.fromCoordinate(point_metric.getCoordinate(),true);
		line=getMetricProjectionLine(pos);
		if(line==null)return(null);
		pos=line.getProjectionPoint(pos);

		return(pos);
	}

	/**
	 * Searches the line in the source crs where the given point in the source
	 * crs laid on.
	 * @param point Source point to use.
	 * @return The line with and startpoint which has a minimal distance.
	 */
	public OLine3D getProjectionLine(CRSCoordinate point){

		OLine3D line_metric;
		CRSTransform transform; // From metric to source
		CRSCoordinate coordinate_metric;
		OPoint3D point_metric;

		coordinate_metric=point.transformTo(metricCRS);
		point_metric=OPoint3D.fromCoordinate(coordinate_metric.getCoordinate(),true);

		line_metric=getMetricProjectionLine(point_metric);
		if(line_metric==null)return(null);
		// Only the two endpoints are transformed back to the point's CRS, so the result is the
		// straight line between them in that CRS.
		transform=new CRSTransform(metricCRS,point.getCRS());
		return(OLine3D.fromCoordinates(
			transform.transform(line_metric.getPoint0().getCoordinate()),
			transform.transform(line_metric.getPoint1().getCoordinate())));
	}
}
