package com.torvibex.app.ext.feature_detection.line_of_sight;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.photo.project.PhotoAttributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Class defining a single view position. Consists of a 3D position, a
 * FOV (defined by width and height), a view direction (defined by pan,
 * tilt and roll) and an ID. The pan, tilt and roll values are stored as given.
 */
public class ViewPosition {
	
	/** Name used to define a View ID attribute */
	private static String ID_ATTRIBUTE = "OrbitId";
	/** Name used to define an FOV width attribute */
	private static String FOV_WIDTH_ATTRIBUTE = "OrbitFOVWidth";
	/** Name used to define an FOV height attribute */
	private static String FOV_HEIGHT_ATTRIBUTE = "OrbitFOVHeight";
	/** Name used to define a pan attribute, if used */
	private static String PAN_ATTRIBUTE = PhotoAttributes.ORIENTATION_PAN.getName();
	/** Name used to define a tilt attribute, if used */
	private static String TILT_ATTRIBUTE = PhotoAttributes.ORIENTATION_TILT.getName();
	/** Name used to define a roll attribute, if used */
	private static String ROLL_ATTRIBUTE = PhotoAttributes.ORIENTATION_ROLL.getName();
	/** Default value for FOV width */
	private static double DEFAULT_FOV_WIDTH = 90.0;
	/** Default value for FOV height */
	private static double DEFAULT_FOV_HEIGHT = 90.0;
	/** Default value for pan */
	private static double DEFAULT_PAN = 0.0;
	/** Default value for tilt */
	private static double DEFAULT_TILT = 0.0;
	/** Default value for roll */
	private static double DEFAULT_ROLL = 0.0;
	
	/** Identifier of this view */
	private Integer objectId;
	/** 3D location */
	private Coord3dDouble position;
	/** FOV width (degrees) */
	private double fovWidth;
	/** FOV height (degrees) */
	private double fovHeight;
	/** Pan (degrees) */
	private double pan;
	/** Tilt (degrees) */
	private double tilt;
	/** Roll (degrees) */
	private double roll;
	/** List of attribute values found */
	private Object[] attributeValues;
	/** Name of vector layer containing info for this view */
	private String vectorCreated;
	/** Name of selection of files created from this view */
	private String selectionCreated;
	/** Spatial area representing this view position */
	private SpatialArea viewArea;

	/**
	 * Simple constructor
	 * @param id
	 * @param pos
	 * @param width
	 * @param height
	 * @param pan
	 * @param tilt
	 * @param roll
	 * @param attributes
	 */
	public ViewPosition(int id,Coord3dDouble pos,double width,
			double height,double pan,double tilt,double roll,Object[] attributes){
		// Values are stored as given, with no range check or unit conversion; attributes may be
		// null, as getViewPositions0 passes.
		this.objectId = id;
		this.position = pos;
		this.fovHeight = height;
		this.fovWidth = width;
		this.pan = pan;
		this.tilt = tilt;
		this.roll = roll;
		this.attributeValues = attributes;
		// Each construction prints six lines to standard output, once per view read from a file.
		System.out.println("***** new view position");
		System.out.println("***** fov width " + width);
		System.out.println("***** fov height " + height);
		System.out.println("***** pan " + pan);
		System.out.println("***** tilt " + tilt);
		System.out.println("***** roll " + roll);
	}
	
	/** Returns the 3D position of this view */
	protected Coord3dDouble getPosition(){
		return this.position;
	}
	
	/** Returns the horizontal FOV width (degrees) */
	protected double getFOVWidth(){
		return this.fovWidth;
	}
	
	/** Returns the vertical FOV height (degrees) */
	protected double getFOVHeight(){
		return this.fovHeight;
	}
	
	/** Returns the pan (degrees) */
	protected double getPan(){
		return this.pan;
	}
	
	/** Returns the tilt (degrees) */
	protected double getTilt(){
		return this.tilt;
	}
	
	/** Returns the roll (degrees) */
	protected double getRoll(){
		return this.roll;
	}
	
	/** Returns the ID of this view (if not set, the given default is stored and returned) */
	protected int getID(int defaultID){
		// The default is stored on first use, so later calls return it whatever default they pass.
		if(this.objectId == null){
			this.objectId = defaultID;
		}
		return this.objectId;
	}
	
	protected void setVectorCreated(String layerID){
		this.vectorCreated = layerID;
	}
	
	protected void setSelectionCreated(String selectionID){
		this.selectionCreated = selectionID;
	}
	
	/**
	 * Takes a file containing a series of view positions and returns
	 * a list of ViewPosition objects corresponding to that data source.
	 * If the fovWidth or fovHeight fields are not present, 90 is used as the default
	 * If the file or its CRS cannot be read, or no models are found,
	 * then null is returned
	 */
	protected static ViewPosition[] getViewPositions0(String path,String crsWKT){
		// Returns null only on load or CRS failure or when there are no models; models without
		// objects give an empty array.
		List<ViewPosition> list = new ArrayList<ViewPosition>();
		// read the dataset
		MemoryDataSet set = null;
		try {
			set = MemoryDataSet.loadFile(path);
		} catch (Exception e) {
			return null;
		}
		// read the source CRS
		String sourceCRS = null;
		try {
			sourceCRS = DataSetCRS.getResourceCRS(path);
		} catch (Exception e) {
			return null;
		}
		// get the models 
		Model[] models = set.getModels();
		if(models==null || models.length==0){
			return null;
		}
		// get list of positions
		for(Model m : models){
			ModelDefinition definition = m.getDefinition();
			// Only the first attribute set is searched; indexOf gives -1 when a field is absent,
			// which keeps the default.
			AttributeSetDefinition attdef = definition.getAttributeSet(0);
			// get indexes
			int idIndex = attdef.indexOf(ID_ATTRIBUTE);
			int fovWIndex = attdef.indexOf(FOV_WIDTH_ATTRIBUTE);
			int fovHIndex = attdef.indexOf(FOV_HEIGHT_ATTRIBUTE);
			int panIndex = attdef.indexOf(PAN_ATTRIBUTE);
			int tiltIndex = attdef.indexOf(TILT_ATTRIBUTE);
			int rollIndex = attdef.indexOf(ROLL_ATTRIBUTE);
			// read values
			List<SpatialInformationObject> objectList = m.listObjects();
			for(int i=0;i<objectList.size();i++){
				SpatialInformationObject obj =objectList.get(i);
				Coordinate[] co = obj.getSpatialObject().listCoordinates();
				// Only the first coordinate is used, and it must be a Coord3dDouble or the cast
				// throws ClassCastException.
				Coord3dDouble coords = (Coord3dDouble)co[0];
				AttributeSet set1 = obj.getAttributeSetAt(0);
				Object[] att = set1.getRawObjects();
				// read values
				int id = (int)obj.getObjectId();
				double height = DEFAULT_FOV_HEIGHT;
				double width = DEFAULT_FOV_WIDTH;
				// These literals match DEFAULT_PAN, DEFAULT_TILT and DEFAULT_ROLL, which are not
				// read here.
				double pan = 0;
				double tilt = 0;
				double roll = 0;
				if(idIndex != -1){
					// Unboxing casts: the stored value must be an Integer here and a Double below;
					// a null, Float or Long value throws.
					id = (int)att[idIndex];
				}
				if(fovWIndex != -1){
					width = (double)att[fovWIndex];
				}
				if(fovHIndex != -1){
					height = (double)att[fovHIndex];
				}
				if(panIndex != -1){
					pan = (double)att[panIndex];
				}
				if(tiltIndex != -1){
					tilt = (double)att[tiltIndex];
				}
				if(rollIndex != -1){
					roll = (double)att[rollIndex];
				}
				// transform parameters
				coords = CRSTransform.transformCoordinate(coords, sourceCRS, crsWKT);
				// add to collection
				ViewPosition vp = new ViewPosition(id,coords,width,height,pan,tilt,roll,null);
				list.add(vp);
			}
		}
		return list.toArray(new ViewPosition[list.size()]);
	}
	
	
	/**
	 * Takes a file containing a series of view positions and adds
	 * the corresponding ViewPosition objects to the given list.
	 * Returns the first model containing a view position.
	 * If the fovWidth or fovHeight fields are not present, 90 is used as the default
	 * If the file or its CRS cannot be read, or no models are found,
	 * then null is returned
	 */
	protected static Model getViewPositions(String path,String crsWKT,List<ViewPosition> views){
		// read the dataset
		MemoryDataSet set = null;
		try {
			set = MemoryDataSet.loadFile(path);
		} catch (Exception e) {
			return null;
		}
		// read the source CRS
		String sourceCRS = null;
		try {
			sourceCRS = DataSetCRS.getResourceCRS(path);
		} catch (Exception e) {
			return null;
		}
		// get the models 
		Model[] models = set.getModels();
		if(models==null || models.length==0){
			return null;
		}
		// get list of positions
		Model m1 = null;
		// Views are appended to the caller's list; an exception part way leaves earlier views in
		// it.
		for(Model m : models){
			ModelDefinition definition = m.getDefinition();
			AttributeSetDefinition attdef = definition.getAttributeSet(0);
			// get indexes
			int idIndex = attdef.indexOf(ID_ATTRIBUTE);
			int fovWIndex = attdef.indexOf(FOV_WIDTH_ATTRIBUTE);
			int fovHIndex = attdef.indexOf(FOV_HEIGHT_ATTRIBUTE);
			int panIndex = attdef.indexOf(PAN_ATTRIBUTE);
			int tiltIndex = attdef.indexOf(TILT_ATTRIBUTE);
			int rollIndex = attdef.indexOf(ROLL_ATTRIBUTE);
			// read values
			List<SpatialInformationObject> objectList = m.listObjects();
			for(int i=0;i<objectList.size();i++){
				SpatialInformationObject obj =objectList.get(i);
				Coordinate[] co = obj.getSpatialObject().listCoordinates();
				Coord3dDouble coords = (Coord3dDouble)co[0];
				AttributeSet set1 = obj.getAttributeSetAt(0);
				Object[] att = set1.getRawObjects();
				// read values
				int id = (int)obj.getObjectId();
				double height = DEFAULT_FOV_HEIGHT;
				double width = DEFAULT_FOV_WIDTH;
				double pan = 0;
				double tilt = 0;
				double roll = 0;
				if(idIndex != -1){
					id = (int)att[idIndex];
				}
				if(fovWIndex != -1){
					width = (double)att[fovWIndex];
				}
				if(fovHIndex != -1){
					height = (double)att[fovHIndex];
				}
				if(panIndex != -1){
					pan = (double)att[panIndex];
				}
				if(tiltIndex != -1){
					tilt = (double)att[tiltIndex];
				}
				if(rollIndex != -1){
					roll = (double)att[rollIndex];
				}
				// transform parameters
				coords = CRSTransform.transformCoordinate(coords, sourceCRS, crsWKT);
				// add to collection
				ViewPosition vp = new ViewPosition(id,coords,width,height,pan,tilt,roll,att);
				views.add(vp);
				// The first model with at least one object is returned; models with no objects are
				// never returned, and null is returned when none has objects.
				if(m1==null){
					m1 = m;
				}
			}
		}
		return m1;
	}
	
	/**
	 * Sets the faces of this object as the view volume.
	 * Currently just sets the area, and ignores any Z differences
	 * @param faces
	 */
	protected void setViewFaces(SPath[] faces){
		// A null or empty array leaves any earlier view area unchanged.
		if(faces==null || faces.length==0){
			return;
		}
		SPart[] returnedParts = new SPart[faces.length];
		// get first part of path
		for(int i=0;i<faces.length;i++){
			// Only the first part of each face is kept; all of them are joined into one area
			// below.
			returnedParts[i] = faces[i].getFirstPart();
		}
		// generate object
		this.viewArea = new SpatialArea(SPath.fromParts(returnedParts));
		
	}
	
	/** Returns true if viewArea is defined, false otherwise */
	protected boolean hasViewFace(){
		if(this.viewArea!=null){
			return true;
		}
		return false;
	}
	
	/** Returns a spatial information object containing the view face, if set */
	protected SpatialInformationObject getViewFacesObject(ModelDefinition definition,String fromCRS,String toCRS){
		if(this.viewArea==null){
			return null;
		}
		// transform
		SpatialArea sa = this.viewArea.transformCRS(fromCRS, toCRS);
		// generate attributes
		AttributeSet attributeSet = AttributeSet.create(definition.getAttributeSet(0), 0L, this.attributeValues, true);
		// return object
		return SpatialInformationObject.create((int)this.objectId, sa, attributeSet);
	}
	
}
