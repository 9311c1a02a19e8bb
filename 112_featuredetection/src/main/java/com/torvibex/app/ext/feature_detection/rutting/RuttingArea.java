/*
 * Tracks, for one feature area, the smallest and largest rutting angles at or above a threshold,
 * and the point where each was found. Angles come either from GridMap cells through
 * setRuttingInfo, or from scanning point coordinates through a SingleTrajectoryReader in
 * scanAreaAndSetInfo, which can instead write per-point attribute files. Results are exposed as
 * model definitions, a legend array of attribute values, and point or area objects converted
 * between two coordinate systems. Whether a max-angle point exists decides, through isNull,
 * between real angles and the missing-value marker.
 */
package com.torvibex.app.ext.feature_detection.rutting;

import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;

import java.util.ArrayList;
import java.util.List;

public class RuttingArea {
	private int featureId;
	private SpatialArea area;
	/**
	 * These values are copied into the legend by position from index 0, so they line up with the
	 * first attributes of the set.
	 */
	private Object[] attributeValues;
	private Model model;
	
	/**
	 * The angle doubles default to 0. A null point, not the angle value, marks "not set yet".
	 */
	private double minAngle;
	private Coord3dDouble minAnglePoint;
	private double maxAngle;
	private Coord3dDouble maxAnglePoint;
	
	public RuttingArea(int featureId, SpatialArea area, Object[] attributeValues, Model model) {
		this.featureId = featureId;
		this.area = area;
		this.attributeValues = attributeValues;
		this.model = model;
	}
	
	/**
	 * Cells with no angle or with an angle below minAngle are skipped, and the first accepted cell
	 * sets both extremes. For angles 3, 7 and 5 with minAngle 4, the result is min 5 and max 7.
	 * The stored point is the cell centre at its average height.
	 */
	protected void setRuttingInfo(GridMap gridMap, double minAngle) {
		for(GridMap.GridCell cell:gridMap.getListOfCells()){
			if(cell.isNull())continue;
			if(cell.getAngle()<minAngle)continue;
			
			if(minAnglePoint==null||cell.getAngle()<this.minAngle){
				this.minAngle = cell.getAngle();
				this.minAnglePoint = cell.getCoordinate3D();
			}
			
			if(maxAnglePoint==null||cell.getAngle()>this.maxAngle){
				this.maxAngle = cell.getAngle();
				this.maxAnglePoint = cell.getCoordinate3D();
			}
			
		}
		
	}

        /** for each feature it scans the area collecting the point to analyse */
	protected void scanAreaAndSetInfo(SpatialBounds areaBounds, TrajectoryReader trajectoryReader, 
                String opaId, PointAttribute pcEx_opaR, String opsId, PointAttribute pcEx_opsR, RuttingDetector detector) {
                
                // One reader for this area is shared by the classifier branch, the angle loop and
                // the OPS step.
                SingleTrajectoryReader fromTrajectoryReader = new SingleTrajectoryReader(trajectoryReader, this.area, areaBounds, detector);
                
                //create the OPA and OPS files for each area
                if(detector.params._saveOPAPerArea || detector.params._saveOPAAllAreas){
                    //output the .OPA file directly
                    RuttingClassifier rc = new RuttingClassifier(pcEx_opaR, fromTrajectoryReader,detector);
                    // A failure is printed and swallowed, and the method goes on to the OPS step.
                    try {
                            OPCFile.createAttributeFile(detector.pointCloud.getFileName(), opaId, pcEx_opaR, rc, null);
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
                    
                //else update the min max anglepoint values
                }else{
                        List<Coord3dDouble> coordinateList;
                        // With explicit bounds, points are fetched for the bounds and then kept
                        // only if inside the area path. Without them, the whole bounding box is
                        // used and no path test is applied.
                        if(areaBounds!=null){
                            //keep only the coordinates inside the area
                            List<Coord3dDouble> boundsList = Utils.getCoordinates(detector, areaBounds);
                            coordinateList = new ArrayList<>();
                            for(Coord3dDouble coord3d:boundsList){
                                // A cancel stops the filter, leaving a partial list.
                                if(detector.monitorStopOrCancel())break;
                                if(!area.getPath().contains(coord3d.getX(), coord3d.getY()))continue;
                                coordinateList.add(coord3d);
                            }
                        }else{
                            coordinateList = Utils.getCoordinates(detector, area.getBoundingBox());
                        }
                        for(int i=0;i<coordinateList.size();i++){
                            if(detector.monitorStopOrCancel())break;
                                Double angle = fromTrajectoryReader.getAngle(coordinateList.get(i));
                                // Points the reader gives no angle for are skipped.
                                if(angle==null)continue;
                                this.updateMinMaxRutting(angle, coordinateList.get(i), detector.params._rutting_minAngle);
                        }
                }
		
                // A cancel skips writing the OPS file, while any extremes found so far stay set.
                if(detector.monitorStopOrCancel())return;
                        
		//Create an OPS file for each area.
		if(detector.params._saveOPSPerArea){
			// Unlike the OPA classifier, this one also receives the minimum rutting angle.
			RuttingClassifier opc = new RuttingClassifier(pcEx_opsR, fromTrajectoryReader, detector.params._rutting_minAngle,detector);
			try {
				OPCFile.createAttributeFile(detector.pointCloud.getFileName(), opsId, pcEx_opsR, opc, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Angles below the threshold are ignored. The comparisons are strict, so on a tie the earlier
	 * point is kept. With threshold 4, the inputs 6, 9, 6 give min 6 at the first point and max 9.
	 */
	protected void updateMinMaxRutting(double angle, Coord3dDouble coord3d, double _rutting_minAngle) {
		if(angle<_rutting_minAngle)return;
		if(minAnglePoint==null||angle<minAngle){
			minAnglePoint = coord3d;
			minAngle = angle;
		}
		if(maxAnglePoint==null||angle>maxAngle){
			maxAnglePoint = coord3d;
			maxAngle = angle;
		}
	}

	protected SpatialArea getArea() {
		return area;
	}
	
	/**
	 * When attribute values exist and the feature model has a set, the first set is reused;
	 * otherwise a new default set named "Attributes" is made. The ID, minimum and maximum angle
	 * attributes are added only when no attribute of that name is present, so the values copied by
	 * getModelLegend still line up.
	 */
	protected Model getModelAreas(){
                AttributeSetDefinition attsetDef = null;
		if(this.attributeValues!=null){
                    if(this.model.getDefinition().getAttributeSetCount()>0){
                                //gets one single attribute set, ignoring others
				attsetDef = model.getDefinition().getAttributeSet(0);
                    }
                }
                if(attsetDef==null){
                    attsetDef = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
                }		
		if(attsetDef.indexOf(FeatureAttributes.ID_ATTRIBUTE.getName())<0){
			attsetDef.add(FeatureAttributes.ID_ATTRIBUTE);
		}
		if(attsetDef.indexOf(FeatureAttributes.RUTTING_ANGLE_MINIMUM_ATTRIBUTE.getName())<0){
			attsetDef.add(FeatureAttributes.RUTTING_ANGLE_MINIMUM_ATTRIBUTE);
		}
		if(attsetDef.indexOf(FeatureAttributes.RUTTING_ANGLE_MAXIMUM_ATTRIBUTE.getName())<0){
			attsetDef.add(FeatureAttributes.RUTTING_ANGLE_MAXIMUM_ATTRIBUTE);
		}
		ModelDefinition modelDefinition = ModelDefinition.create(1, "Model", CoordinateModel.CM_3D , 6 , 
				2, new AttributeSetDefinition[]{attsetDef});
		return Model.create(modelDefinition);
	}
	

        /** This creates the model structure to save a result */
	protected Model getModelPoints(){
                AttributeSetDefinition attsetDef = null;
		//take all the similar attributes with the ones on the attribute values array
		if(this.attributeValues!=null){
                    if(this.model.getDefinition().getAttributeSetCount()>0){
				attsetDef = model.getDefinition().getAttributeSet(0);
                    }
                }
                if(attsetDef==null){
                    attsetDef = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
                }		
		//take the two similar attributes that belongs to this particular class
		if(attsetDef.indexOf(FeatureAttributes.ID_ATTRIBUTE.getName())<0){
			attsetDef.add(FeatureAttributes.ID_ATTRIBUTE);
		}
		if(attsetDef.indexOf(FeatureAttributes.RUTTING_ANGLE_MINIMUM_ATTRIBUTE.getName())<0){
			attsetDef.add(FeatureAttributes.RUTTING_ANGLE_MINIMUM_ATTRIBUTE);
		}
		if(attsetDef.indexOf(FeatureAttributes.RUTTING_ANGLE_MAXIMUM_ATTRIBUTE.getName())<0){
			attsetDef.add(FeatureAttributes.RUTTING_ANGLE_MAXIMUM_ATTRIBUTE);
		}
		ModelDefinition modelDefinition = ModelDefinition.create(1, "Model", CoordinateModel.CM_3D 
                        , 1 
                        , 0
                        , new AttributeSetDefinition[]{attsetDef});
		return Model.create(modelDefinition);
	}

	/**
	 * Get an object containing all the values for the attributes of this feature's model
	 * @param modelDefinition
	 * @return
	 */
	protected Object[] getModelLegend(ModelDefinition modelDefinition) {
		// The legend has one slot per attribute. The feature's own values fill it from the start,
		// then ID, minimum and maximum are written at their looked-up indices, overwriting any
		// copied value there. Slots not filled stay null.
		AttributeSetDefinition attsetDef = modelDefinition.findAttributeSet("Attributes");
                AttributeDefinition[] attList = attsetDef.list();
		Object[] legend = new Object[attList.length];
                
		if(this.attributeValues!=null){
			for(int i=0;i<this.attributeValues.length;i++){
				legend[i] = this.attributeValues[i];
			}
		}
		
		int index_id = attsetDef.indexOf(FeatureAttributes.ID_ATTRIBUTE.getName());
		if(index_id>=0){
			legend[index_id]= this.featureId;
		}
		
		// With no max-angle point, both angle slots get the missing-value marker instead of the
		// unset defaults.
		if(isNull()){
			int index_minAng = attsetDef.indexOf(FeatureAttributes.RUTTING_ANGLE_MINIMUM_ATTRIBUTE.getName());
			if(index_minAng>=0)legend[index_minAng]= FeatureAttributes.MISSING_VALUE;
			int index_maxAng = attsetDef.indexOf(FeatureAttributes.RUTTING_ANGLE_MAXIMUM_ATTRIBUTE.getName());
			if(index_maxAng>=0)legend[index_maxAng]= FeatureAttributes.MISSING_VALUE;
		}else{
			int index_minAng = attsetDef.indexOf(FeatureAttributes.RUTTING_ANGLE_MINIMUM_ATTRIBUTE.getName());
			if(index_minAng>=0)legend[index_minAng]= minAngle;
			int index_maxAng = attsetDef.indexOf(FeatureAttributes.RUTTING_ANGLE_MAXIMUM_ATTRIBUTE.getName());
			if(index_maxAng>=0)legend[index_maxAng]= maxAngle;
		}
		return legend;
	}

        /** Adds the point with the maximum angle to the 3D point results */
	protected void getIntermediateResults(ArrayList<DetectedFeature> detectedFeatures, 
			ArrayList<SpatialInformationObject> collecteGeometries, ArrayList<SpatialPoint> collecteMin3D, 
			ArrayList<SpatialLine> collecteMin2D, ArrayList<SpatialArea> collecteParts) {
		//save the point object detected into results
		collecteMin3D.add(new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[]{this.maxAnglePoint}));
	}

        /** if the specified rut angle is missing, true, else false */
	protected boolean isNull() {
		// Min and max are always set together, so checking the max point alone covers both.
		if(this.maxAnglePoint==null)return true;
		return false;
	}

	protected int getFeatureID() {
		return featureId;
	}

	/**
	 * The max-angle point is converted from srid1 to srid2 and paired with this feature's legend,
	 * built on the definition's first attribute set.
	 */
	protected SpatialInformationObject getSpatialInformationObjectPoint(int key,
			ModelDefinition modelDefinition,String srid1, String srid2) {
		SpatialPoint spatialPoint = new SpatialPoint(CoordinateModel.CM_3D, new Coordinate[]{maxAnglePoint});
		spatialPoint = spatialPoint.transformCRS(srid1, srid2);
		return SpatialInformationObject.create(key, spatialPoint, AttributeSet.create(modelDefinition.getAttributeSet(0),0 , this.getModelLegend(modelDefinition), true));
	}
	
	/**
	 * Same as the point form, but the whole area polygon is converted and stored as the geometry.
	 */
	protected SpatialInformationObject getSpatialInformationObjectArea(int key, ModelDefinition modelDefinition, String srid1, String srid2) {
		AttributeSet atts = AttributeSet.create(modelDefinition.getAttributeSet(0), 0, this.getModelLegend(modelDefinition), true);
		SpatialArea transArea = area.transformCRS( srid1, srid2 );
		return SpatialInformationObject.create(key, transArea, atts);
	}

}
