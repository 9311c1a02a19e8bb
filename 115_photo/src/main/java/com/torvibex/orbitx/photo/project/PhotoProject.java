/*
 * Keeps a set of photos as 3D point objects in an in-memory model, wrapped by a dataset that
 * carries the project CRS. Each photo's attributes sit in one attribute set named "Attributes",
 * whose layout comes from PhotoAttributes. Projects are filled in one of four ways: by a
 * registered Type reader from a path, by wrapping an existing model, by building an empty model
 * from a definition, or through addPhoto. The static helpers read and write single attributes of a
 * DataSetObject and turn a photo into a PhotoCamera, PhotoProjection or PhotoImage. writeToFile
 * and readFromFile go through an Orbit client, and createPhotoProjections must run before
 * getPhotoProjection is used.
 */
package com.torvibex.orbitx.photo.project;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoCameraFactory;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.rendergl.PhotoShaderFactory;

import java.awt.Dimension;

/**
 * Model, dataSet, fileName and crs travel together: the dataset wraps the model, and setContent
 * and close replace all four at once.
 */
public final class PhotoProject
{
    // general data
    private String fileName;
    /**
     * Project CRS; addPhoto compares incoming photos against it, while the static helpers read the
     * CRS stored on the photo's dataset description instead.
     */
    private String crs;

    // 3D model + dataset
    private Model model;
    /**
     * Built around the single model, with a description named after the project file plus
     * ".photoset".
     */
    private MemoryDataSet dataSet;

    /**
     * Stays null until createPhotoProjections fills it, one entry per model object at the same
     * index.
     */
    private PhotoProjection[] projections;

    /**
     * Builds an empty model from createModelDefinition and wraps it in a dataset, then hands the
     * path to the first registered Type whose canRead accepts it. The crs field is left null here
     * unless the reader sets it. If no type accepts the path, the project is left empty.
     */
    public PhotoProject(String path) throws Exception
    {
        this.fileName = path;

        // create model (fill model later)
        this.model = Model.create(createModelDefinition());
        
        // create dataset (add model later)
        this.dataSet = new MemoryDataSet(new DataSetDescription(fileName + ".photoset"), DataSetPermissions.FULL_EDITING, new Model[] { model }, null);

        // Registers the built-in file reader before the type list is fetched, so it is among the
        // candidates checked below.
        PhotoProjectTypes.addType(FileType.class.getName());

        Type[] types;

        for (Type t : (types = PhotoProjectTypes.getAllTypes()))
        {
            if (t.canRead(path))
            {
                t.read(path, this);
                // Only the first matching reader runs, so a reader listed earlier shadows any
                // later one for the same path.
                break;
            }
        }
    }

    /**
     * Wraps the given model as it is, with no copy, and copies the CRS onto the new dataset's
     * description so the helpers that read the dataset see the same value as getCRS.
     */
    public PhotoProject(String fileName, String crs, Model model)
    {
        this.fileName = fileName;
        this.crs = crs;

        // create model
        this.model = model;

        // create dataset
        this.dataSet = new MemoryDataSet(new DataSetDescription(fileName + ".photoset"), DataSetPermissions.FULL_EDITING, new Model[] { this.model }, null);
        dataSet.getDataSetDescription().setCRS(this.crs);
    }

    /**
     * Starts with an empty model built from the given definition. addPhoto and the helpers look up
     * an attribute set named "Attributes", which createModelDefinition provides.
     */
    public PhotoProject(String fileName, String epsg, ModelDefinition definition)
    {
        // general data
        this.fileName = fileName;
        this.crs = epsg;

        // create model
        this.model = Model.create(definition);

        // create dataset
        this.dataSet = new MemoryDataSet(new DataSetDescription(fileName + ".photoset"), DataSetPermissions.FULL_EDITING, new Model[] { model }, null);
        dataSet.getDataSetDescription().setCRS(this.crs);
    }

    /**
     * Drops every reference; after this, calls that touch the model or dataset throw
     * NullPointerException.
     */
    public final void close()
    {
        this.fileName = null;
        this.crs = null;
        this.model = null;
        this.dataSet = null;
    }

    /**
     * Copies references, not data, so both projects then share one model and dataset. The
     * projections array is not taken over.
     */
    public final void setContent(PhotoProject project)
    {
        this.fileName = project.fileName;
        this.crs = project.crs;
        this.model = project.model;
        this.dataSet = project.dataSet;
    }

    public final String getFileName()
    {
        return this.fileName;
    }
    
    public final String getCRS()
    {
        return this.crs;
    }

    /**
     * Updates the field and the dataset description together, so getCRS and getPositionCRS of this
     * project's photos stay equal.
     */
    public final void setCRS(String crs)
    {
        this.crs = crs;
        dataSet.getDataSetDescription().setCRS(this.crs);
    }

    public final DataSet getPhotoDataSet()
    {
        // return data set
        return this.dataSet;
    }

    public final Model getPhotoModel()
    {
        // return model
        return this.model;
    }

    /**
     * Counts the model's objects, which is the index range used by getPhoto and the loops below.
     */
    public final int getPhotoCount()
    {
        return this.model.getObjectCount();
    }

    /**
     * Wraps the model object at a zero-based index in a new DataSetObject on every call, so two
     * calls give distinct wrappers of the same object.
     */
    public final DataSetObject getPhoto(int index)
    {
        return new DataSetObject(this.dataSet, this.model.getDefinition(), model.getObject(index));
    }

    /**
     * Builds the whole array up front from getPhotoCount, giving one wrapper per photo in model
     * order.
     */
    public final DataSetObject[] listPhotos()
    {
        DataSetObject[] photos = new DataSetObject[getPhotoCount()];

        for (int i = 0; i < photos.length; i++)
        {
            photos[i] = getPhoto(i);
        }

        return photos;
    }

    /**
     * Makes one attribute set with the default id named "Attributes", holding every entry of
     * PhotoAttributes.ALL_ATTRIBUTES in array order, and adds it to a 3D model definition with id
     * 1.
     */
    public static ModelDefinition createModelDefinition()
    {
        AttributeSetDefinition asdef = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

        for (int i = 0; i < PhotoAttributes.ALL_ATTRIBUTES.length; i++)
        {
            asdef.add(PhotoAttributes.ALL_ATTRIBUTES[i]);
        }

        ModelDefinition mdldef = new ModelDefinition(1, "Model", CoordinateModel.CM_3D, 1, 0);

        mdldef.addAttributeSet(asdef);

        return mdldef;
    }

    /**
     * Validates the input, builds a 3D point from the projection's position, and fills a default
     * attribute array with ids, file name and timestamp. The camera and projection then write
     * their own values into the same array before the object is added. groupID and timestamp may
     * be null.
     */
    public final DataSetObject addPhoto(String photoID, String groupID, String fileName, String timestamp, PhotoProjection photo)
    {
        // check parameters
        if (photoID == null)
        {
            throw new IllegalArgumentException("PhotoProject : Photo identifier is null");
        }
        
        if (fileName == null)
        {
            throw new IllegalArgumentException("PhotoProject : Photo file name is null");
        }
        
        if (photo == null)
        {
            throw new IllegalArgumentException("PhotoProject : Photo projection is null");
        }
        
        // The CRS names are compared ignoring case, so "EPSG:4326" matches "epsg:4326". A project
        // whose crs is null fails this check, because equalsIgnoreCase(null) returns false.
        if (! photo.getPositionCRS().equalsIgnoreCase(getCRS()))
        {
            throw new IllegalArgumentException("PhotoProject : Photo CRS '" + photo.getPositionCRS() +
                                               "' differs from project CRS '"  + getCRS() + "'");
        }

        // create spatial information object
        SpatialPoint geometry = SpatialPoint.create(CoordinateModel.CM_3D, photo.getPosition().getCoordinate());

        // create information object
        SpatialInformationObject object;

        // The set name matches the one created in createModelDefinition.
        AttributeSetDefinition adef = model.getDefinition().findAttributeSet("Attributes");

        AttributeDefinition[] adefs = adef.list();

        // photo object
        Object[] aobjs = AttributeSet.createDefault(adef, 0).getRawObjects();
        aobjs[PhotoAttributes.indexOf(adefs, PhotoAttributes.PHOTO_ID)] = photoID;
        aobjs[PhotoAttributes.indexOf(adefs, PhotoAttributes.PHOTO_GROUP_ID)] = groupID;
        aobjs[PhotoAttributes.indexOf(adefs, PhotoAttributes.FILE_NAME)] = fileName;
        aobjs[PhotoAttributes.indexOf(adefs, PhotoAttributes.TIMESTAMP)] = timestamp;

        // camera object
        photo.getCamera().setObjectAttributes(adefs, aobjs);
        
        // projection object
        photo.setObjectAttributes(adefs, aobjs);

        // create spatial information object
        object = SpatialInformationObject.create(this.model.getObjectCount() + 1, geometry, AttributeSet.create(adef, 0, aobjs, true));

        // The new object's id is the count before adding plus one, so with 3 photos the next one
        // gets id 4 and ids follow insertion order from 1.
        this.model.addObject(object, true);

        // return data-set object
        return new DataSetObject(dataSet, model.getDefinition(), object);
    }

    /**
     * Reuses the source photo's spatial object and attribute sets under a new id. There is no CRS
     * or attribute check, so the caller has to make sure the source geometry is already in this
     * project's CRS.
     */
    public final DataSetObject addPhoto(DataSetObject photo)
    {
        SpatialInformationObject object = new SpatialInformationObject((this.model.getObjectCount() + 1), photo.getObject().getSpatialObject(),  photo.getObject().listAttributeSets());

        this.model.addObject(object, true);

        // return data-set object
        return new DataSetObject(dataSet, model.getDefinition(), object);
    }

    /*
     * Helper functions
     * ----------------
     */

    public static String getOrbitPhotoId(String cameraName, String photoID)
    {
        // Joins the two parts with a slash: camera "CamA" and photo "0012" give "CamA/0012". A
        // null part becomes the text "null".
        return cameraName + "/" + photoID;        
    }

    public static String getOrbitPhotoIdViaDataSetObject(DataSetObject photo)
    {
        return getOrbitPhotoId(getCameraName(photo), getPhotoId(photo));
    }

    /**
     * Reads the CRS from the dataset that owns the photo, which can differ from any project's crs
     * field, and wraps failures as unchecked exceptions.
     */
    public static String getPositionCRS(DataSetObject photo)
    {
        try { return photo.getDataSet().getDataSetDescription().getCRS(); }
        catch (Exception e) { throw new RuntimeException("PhotoProject : Error while getting photo CRS of " + photo, e); }
    }

    public static OPoint3D getPosition(DataSetObject photo)
    {
        // Takes the first coordinate of the photo's geometry. A geometry that is not a
        // SpatialPoint fails the cast with ClassCastException.
        return OPoint3D.fromCoordinate(((SpatialPoint)photo.getObject().getSpatialObject()).getCoordinate(0), false);
    }

    public static OPoint3D getPosition(DataSetObject photo, String targetCRS) throws Exception
    {
        String sourceCRS = photo.getDataSet().getDataSetDescription().getCRS();

        // Converts from the CRS of the photo's own dataset to targetCRS. The source CRS is not
        // checked for null before the transform.
        return com.torvibex.orbit.core.coordinate.transform.CRSTransform.transformPoint(getPosition(photo), sourceCRS, targetCRS);
    }

    /**
     * Looks up any attribute by name in the "Attributes" set of the photo's model.
     */
    public static Object getAttribute(DataSetObject photo, String atttibuteName)
    {
        return photo.getObject().getAttribute(photo.getModel(), "Attributes", atttibuteName);
    }

    /*
     * Photo identifier functions
     * --------------------------
     */

    public static String getPhotoId(DataSetObject photo)
    {
        // Returns the photo id attribute cast to String, so a stored value of any other type
        // throws ClassCastException.
        return (String)photo.getObject().getAttribute(photo.getModel(), "Attributes", PhotoAttributes.PHOTO_ID.getName());
    }

    /**
     * Linear scan that builds a wrapper for each photo and stops at the first match. It returns -1
     * when nothing matches or the project is empty, and with duplicate ids only the lowest index
     * is found.
     */
    public final int indexOfPhotoId(String photoID)
    {
        int index = -1;

        for (int i = 0; i < getPhotoCount(); i++)
        {
            if (getPhotoId(getPhoto(i)).equals(photoID))
            {
                index = i;
                break;
            }
        }

        return index;
    }

    public final DataSetObject findByPhotoId(String photoID)
    {
        int index = indexOfPhotoId(photoID);

        // Maps the -1 "not found" result to null instead of an exception.
        return (index < 0 ? null : getPhoto(index));
    }

    public static String getPhotoGroupId(DataSetObject photo)
    {
        return (String)photo.getObject().getAttribute(photo.getModel(), "Attributes", PhotoAttributes.PHOTO_GROUP_ID.getName());
    }

    /*
     * Camera functions
     * ----------------
     */

    public static String getCameraName(DataSetObject photo)
    {
        // This camera name is also the first part of the id built by
        // getOrbitPhotoIdViaDataSetObject.
        return (String)photo.getObject().getAttribute(photo.getModel(), "Attributes", PhotoAttributes.CAMERA_NAME.getName());
    }

    public static String getCameraDescription(DataSetObject photo)
    {
        return (String)photo.getObject().getAttribute(photo.getModel(), "Attributes", PhotoAttributes.CAMERA_DESCRIPTION.getName());
    }

    public static String getCameraType(DataSetObject photo)
    {
        return (String)photo.getObject().getAttribute(photo.getModel(), "Attributes", PhotoAttributes.CAMERA_TYPE.getName());
    }

    public static String getCameraSubtype(DataSetObject photo)
    {
        return (String)photo.getObject().getAttribute(photo.getModel(), "Attributes", PhotoAttributes.CAMERA_SUBTYPE.getName());
    }

    public static int getCameraWidth(DataSetObject photo)
    {
        Object obj = photo.getObject().getAttribute(photo.getModel(), "Attributes", PhotoAttributes.CAMERA_WIDTH.getName());

        // Parses the text form of the value, so both a stored number and numeric text work. A
        // missing value gives 0, and non-numeric text throws NumberFormatException.
        return (obj == null ? 0 : java.lang.Integer.parseInt(obj.toString()));
    }

    public static int getCameraHeight(DataSetObject photo)
    {
        Object obj = photo.getObject().getAttribute(photo.getModel(), "Attributes", PhotoAttributes.CAMERA_HEIGHT.getName());

        // Same parsing as getCameraWidth: null gives 0.
        return (obj == null ? 0 : java.lang.Integer.parseInt(obj.toString()));
    }

    /**
     * Picks the file layout from the camera type and subtype. It returns six names for cube
     * panoramas and one name for every other camera.
     */
    public static String[] getFileNames(DataSetObject photo)
    {
        // check camera type
        String type    = getCameraType(photo);

        String subtype = getCameraSubtype(photo);

        // Both comparisons ignore case, so "panorama" with "CUBE2" also takes the six-face path.
        if (type.equalsIgnoreCase("Panorama") && (subtype.equalsIgnoreCase("Cube") || subtype.equalsIgnoreCase("Cube2")))
        {
            // cube faces: front, left, right, back, up, down
            String[] fileNames = new String[6];

            // Slots are filled out of textual order, but the resulting array order is front 0,
            // left 1, right 2, back 3, up 4, down 5.
            fileNames[0] = (String)photo.getObject().getAttribute(photo.getModel(),
                                                                  "Attributes",
                                                                  PhotoAttributes.FILE_NAME_FRONT.getName());

            fileNames[3] = (String)photo.getObject().getAttribute(photo.getModel(),
                                                                  "Attributes",
                                                                  PhotoAttributes.FILE_NAME_BACK.getName());

            fileNames[1] = (String)photo.getObject().getAttribute(photo.getModel(),
                                                                  "Attributes",
                                                                  PhotoAttributes.FILE_NAME_LEFT.getName());

            fileNames[2] = (String)photo.getObject().getAttribute(photo.getModel(),
                                                                  "Attributes",
                                                                  PhotoAttributes.FILE_NAME_RIGHT.getName());

            fileNames[4] = (String)photo.getObject().getAttribute(photo.getModel(),
                                                                  "Attributes",
                                                                  PhotoAttributes.FILE_NAME_UP.getName());

            fileNames[5] = (String)photo.getObject().getAttribute(photo.getModel(),
                                                                  "Attributes",
                                                                  PhotoAttributes.FILE_NAME_DOWN.getName());

            // return file names
            return fileNames;
        }
        else
        {
            // set file names
            String fileName = (String)photo.getObject().getAttribute(photo.getModel(),
                                                                     "Attributes",
                                                                     PhotoAttributes.FILE_NAME.getName());

            // return file names
            return new String[] { fileName };
        }
    }

    /**
     * Builds each path by plain string joining, so folderName needs its own trailing separator:
     * "/data/" + "img1" + ".jpg" gives "/data/img1.jpg". The array from getFileNames is changed in
     * place and returned.
     */
    public static String[] getFullFileNames(DataSetObject photo, String folderName, String suffix)
    {
        String[] fileNames = getFileNames(photo);

        for (int i = 0; i < fileNames.length; i++)
        {
            fileNames[i] = folderName + fileNames[i] + suffix;
        }

        return fileNames;
    }

    /**
     * Reads the six mount offsets, three translations and three angles, and builds a
     * ReferenceFrame from them. It returns null as soon as any of the six is missing from the
     * model definition.
     */
    public static ReferenceFrame getCameraMount(DataSetObject photo)
    {
        // get attributes
        AttributeSetDefinition adef = photo.getModel().findAttributeSet("Attributes");

        AttributeDefinition[] adefs = adef.list();

        // The values come from the first attribute set and line up with adefs, so each index found
        // below points into this array.
        Object[] aobjs = photo.getObject().getAttributeSetAt(0).getObjects(photo.getObject(), adef);

        int dxIndex   = PhotoAttributes.checkIndexOf(adefs, PhotoAttributes.CAMERA_DELTA_X);

        // Each checkIndexOf result is tested right away, so a missing delta stops the method
        // before later lookups or casts run.
        if (dxIndex < 0) return null;

        int dyIndex   = PhotoAttributes.checkIndexOf(adefs, PhotoAttributes.CAMERA_DELTA_Y);

        if (dyIndex < 0) return null;

        int dzIndex   = PhotoAttributes.checkIndexOf(adefs, PhotoAttributes.CAMERA_DELTA_Z);

        if (dzIndex < 0) return null;

        int dpanIndex = PhotoAttributes.checkIndexOf(adefs, PhotoAttributes.CAMERA_DELTA_PAN);

        if (dpanIndex < 0) return null;

        int dtiltIndex = PhotoAttributes.checkIndexOf(adefs, PhotoAttributes.CAMERA_DELTA_TILT);

        if (dtiltIndex < 0) return null;

        int drollIndex = PhotoAttributes.checkIndexOf(adefs, PhotoAttributes.CAMERA_DELTA_ROLL);

        if (drollIndex < 0) return null;
        
        // return orientation
        double dx   = ((Double)aobjs[dxIndex]).doubleValue();

        // Each value is cast to Double and unboxed, so a defined attribute holding a null value
        // throws NullPointerException instead of returning null.
        double dy   = ((Double)aobjs[dyIndex]).doubleValue();

        double dz   = ((Double)aobjs[dzIndex]).doubleValue();

        double pan  = ((Double)aobjs[dpanIndex]).doubleValue();

        double tilt = ((Double)aobjs[dtiltIndex]).doubleValue();

        double roll = ((Double)aobjs[drollIndex]).doubleValue();

        // return reference frame
        return new ReferenceFrame(new OPoint3D(dx, dy, dz, false), pan, tilt, roll);
    }

    public static boolean hasCameraMount(DataSetObject photo)
    {
        // get orientation
        ReferenceFrame mount = getCameraMount(photo);

        // Passes the mount, or null when a delta attribute is missing, straight to
        // PhotoProjection.isZero and negates the result.
        return (! PhotoProjection.isZero(mount));
    }

    public static double getVehiclePan(DataSetObject photo)
    {
        // Unboxes the stored Double, so a missing or non-Double value throws.
        return ((Double)photo.getObject().getAttribute(photo.getModel(),
                                                       "Attributes",
                                                       PhotoAttributes.ORIENTATION_PAN.getName())).doubleValue();
    }

    /**
     * Unlike the other angle getters, this returns null when the driving direction attribute is
     * not defined in the model, and the stored Double otherwise, which may itself be null.
     */
    public static Double getDrivingDirection(DataSetObject photo)
    {
        // get attribute set
        ModelDefinition    mdef = photo.getModel();

        AttributeSetDefinition asdef = mdef.findAttributeSet("Attributes");

        AttributeDefinition[] adefs = asdef.list();

        int index = PhotoAttributes.checkIndexOf(adefs, PhotoAttributes.DRIVING_DIRECTION);

        if (index < 0) return null;

        // get driving direction
        return (Double)photo.getObject().getAttribute(mdef,
                                                      "Attributes",
                                                      PhotoAttributes.DRIVING_DIRECTION.getName());
    }

    /**
     * Writes the pan into the photo's first attribute set at the position of ORIENTATION_PAN in
     * the "Attributes" definition.
     */
    public static void setVehiclePan(DataSetObject photo, double pan)
    {
        // get attribute set
        AttributeSetDefinition asdef = photo.getModel().findAttributeSet("Attributes");

        AttributeSet as = photo.getObject().getAttributeSetAt(0);

        // set pan angle
        as.setObject(asdef, PhotoAttributes.indexOf(asdef.list(), PhotoAttributes.ORIENTATION_PAN), pan);        
    }

    public static double getDeltaPan(DataSetObject photo)
    {
        return ((Double)photo.getObject().getAttribute(photo.getModel(),
                                                       "Attributes",
                                                       PhotoAttributes.CAMERA_DELTA_PAN.getName())).doubleValue();
    }

    /**
     * Without a mount the vehicle pan is the answer. With a mount, a projection is built from the
     * photo's attributes, with no image size and no label, and its pan is returned, so the mount's
     * effect is whatever PhotoProjection computes. Any failure is rethrown unchecked.
     */
    public static double getAbsolutePan(DataSetObject photo)
    {
        try
        {
            // photo has camera mount?
            if (! hasCameraMount(photo))
                return getVehiclePan(photo);

            // create photo projection
            PhotoProjection projection;
            
            // The null size becomes 0x0 inside createPhotoProjection, which is enough when only
            // the angles are read.
            projection = createPhotoProjection(photo, (java.awt.Dimension)null, (String)null);

            // return pan angle
            return projection.getPan();
        }
        catch (Exception e)
        {
            throw new RuntimeException("PhotoProject : Error while getting absolute angle of " + photo, e);            
        }
    }

    public static double getVehicleTilt(DataSetObject photo)
    {
        return ((Double)photo.getObject().getAttribute(photo.getModel(),
                                                       "Attributes",
                                                       PhotoAttributes.ORIENTATION_TILT.getName())).doubleValue();
    }

    /**
     * Same write path as setVehiclePan, for ORIENTATION_TILT.
     */
    public static void setVehicleTilt(DataSetObject photo, double tilt)
    {
        // get attribute set
        AttributeSetDefinition asdef = photo.getModel().findAttributeSet("Attributes");

        AttributeSet as = photo.getObject().getAttributeSetAt(0);

        // set tilt angle
        as.setObject(asdef, PhotoAttributes.indexOf(asdef.list(), PhotoAttributes.ORIENTATION_TILT), tilt);        
    }

    public static double getDeltaTilt(DataSetObject photo)
    {
        return ((Double)photo.getObject().getAttribute(photo.getModel(),
                                                       "Attributes",
                                                       PhotoAttributes.CAMERA_DELTA_TILT.getName())).doubleValue();
    }

    /**
     * Same flow as getAbsolutePan but returns the projection's tilt.
     */
    public static double getAbsoluteTilt(DataSetObject photo)
    {
        try
        {
            // photo has camera mount?
            if (! hasCameraMount(photo))
                return getVehicleTilt(photo);

            // create photo projection
            PhotoProjection projection;
            
            projection = createPhotoProjection(photo, (java.awt.Dimension)null, (String)null);

            // return tilt angle
            return projection.getTilt();
        }
        catch (Exception e)
        {
            throw new RuntimeException("PhotoProject : Error while getting absolute angle of " + photo, e);            
        }
    }

    public static double getVehicleRoll(DataSetObject photo)
    {
        return ((Double)photo.getObject().getAttribute(photo.getModel(),
                                                       "Attributes",
                                                       PhotoAttributes.ORIENTATION_ROLL.getName())).doubleValue();
    }

    /**
     * Same write path as setVehiclePan, for ORIENTATION_ROLL.
     */
    public static void setVehicleRoll(DataSetObject photo, double roll)
    {
        // get attribute set
        AttributeSetDefinition asdef = photo.getModel().findAttributeSet("Attributes");

        AttributeSet as = photo.getObject().getAttributeSetAt(0);

        // set roll angle
        as.setObject(asdef, PhotoAttributes.indexOf(asdef.list(), PhotoAttributes.ORIENTATION_ROLL), roll);        
    }

    public static double getDeltaRoll(DataSetObject photo)
    {
        return ((Double)photo.getObject().getAttribute(photo.getModel(),
                                                       "Attributes",
                                                       PhotoAttributes.CAMERA_DELTA_ROLL.getName())).doubleValue();
    }

    /**
     * Same flow as getAbsolutePan but returns the projection's roll; every failure still comes out
     * as a RuntimeException despite the throws clause.
     */
    public static double getAbsoluteRoll(DataSetObject photo) throws Exception
    {
        try
        {
            // photo has camera mount?
            if (! hasCameraMount(photo))
                return getVehicleRoll(photo);

            // create photo projection
            PhotoProjection projection;
            
            projection = createPhotoProjection(photo, (java.awt.Dimension)null, (String)null);

            // return roll angle
            return projection.getRoll();
        }
        catch (Exception e)
        {
            throw new RuntimeException("PhotoProject : Error while getting absolute angle of " + photo, e);            
        }
    }

    public static String getImageOrientation(DataSetObject photo)
    {
        // get image orientation
        Object obj = photo.getObject().getAttribute(photo.getModel(),
                                                    "Attributes",
                                                    PhotoAttributes.IMAGE_ORIENTATION.getName());

        // Returns the text form of any stored value, or null when none is stored.
        return  (obj == null ? null : obj.toString());
    }

    public static Dimension getImageSize(DataSetObject photo)
    {
        // get attribute definitions
        AttributeSetDefinition asdef = photo.getModel().findAttributeSet("Attributes");

        AttributeDefinition[] adefs = asdef.list();

        // get attribute values
        Object[] atts = photo.getObject().getAttributeSetAt(0).getObjects(photo.getObject(), asdef);

        // return image size
        return PhotoCamera.getImageSize(adefs, atts);
    }

    public static PhotoProjection createPhotoProjection(DataSetObject photo, Dimension imageSize, String label) throws Exception
    {
        // Turns caching on by default.
        return createPhotoProjection(photo, imageSize, label, true);
    }

    /**
     * Builds the camera from the photo's attributes and the image size, then places it at the
     * photo's position in the CRS of the photo's dataset to form the projection. Size, label and
     * cache are passed through unchanged.
     */
    public static PhotoProjection createPhotoProjection(DataSetObject photo, Dimension imageSize, String label, boolean cache) throws Exception
    {
        // default image size
        if (imageSize == null)
        {
            // A null size is replaced by 0x0, so callers that only need angles can pass null.
            imageSize = new Dimension(0,0);
        }

        // get attributes
        AttributeSetDefinition asdef = photo.getModel().findAttributeSet("Attributes");

        AttributeDefinition[] adefs = asdef.list();

        Object[] atts = photo.getObject().getAttributeSetAt(0).getObjects(photo.getObject(), asdef);

        // create photo camera
        PhotoCamera camera = PhotoCameraFactory.createFromObjectAttributes(adefs, atts, imageSize.width, imageSize.height, cache);

        // create photo projection
        String obsCRS = photo.getDataSet().getDataSetDescription().getCRS();

        // The observer is the photo's first coordinate, read the same way as getPosition.
        OPoint3D observer = OPoint3D.fromCoordinate(((SpatialPoint)photo.getObject().getSpatialObject()).getCoordinate(0), false);

        return PhotoProjection.createFromObjectAttributes(obsCRS, observer, adefs, atts, camera, label);
    }

    public static PhotoProjection createPhotoProjection(DataSetObject photo, String[] fileNames, String label) throws Exception
    {
        // Caches and requires that the file exists.
        return createPhotoProjection(photo, fileNames, label, true, true);
    }

    /**
     * Only the first name is checked and measured, which for cube panoramas is the front face. An
     * empty array throws ArrayIndexOutOfBoundsException.
     */
    public static PhotoProjection createPhotoProjection(DataSetObject photo, String[] fileNames, String label, boolean cache, boolean checkFile) throws Exception
    {
        String fileName = fileNames[0];

        // check photo file
        if (! com.torvibex.tool.io.FileSystem.fileExists(fileName))
        {
            // With checkFile off, a missing file gives null instead of an exception, so callers
            // must handle a null projection.
            if (! checkFile)
                return null;
            else
                throw new RuntimeException("PhotoProject : Photo file '" + fileName + "' not found");
        }
            
        // get image size
        Dimension imageSize = com.torvibex.orbitx.photo.photo.PhotoImageFile.getImageSize(fileName);

        // The real pixel size read from the file goes to the camera in place of the 0x0 default.
        return createPhotoProjection(photo, imageSize, label, cache);
    }

    /**
     * Goes through the checking overload, so a missing first file throws before any image object
     * is made.
     */
    public static PhotoImage createPhotoImage(DataSetObject photo, String[] fileNames, String label) throws Exception
    {
        // create photo projection
        PhotoProjection projection = createPhotoProjection(photo, fileNames, label);

        // create photo image
        PhotoImage photoImage = new com.torvibex.orbitx.photo.photo.PhotoImageFile(fileNames, projection);

        return photoImage;
    }

    /**
     * Uses the names as stored in the attributes, with no folder or suffix added.
     */
    public static PhotoImage createPhotoImage(DataSetObject photo, String label) throws Exception
    {
        // get file names
        String[] fileNames = getFileNames(photo);

        // create photo image
        return createPhotoImage(photo, fileNames, label);
    }

    /**
     * Fills the projections array for every current photo, using PhotoShaderFactory with the given
     * size limits in place of PhotoCameraFactory, and the project crs in place of each photo's
     * dataset CRS. Photos added later have no entry until this runs again.
     */
    public final void createPhotoProjections(String label, int maxWidth, int maxHeight)
    {
        // create projections
        this.projections = new PhotoProjection[getPhotoCount()];

        // create cameras
        AttributeSetDefinition asdef = this.model.getDefinition().findAttributeSet("Attributes");

        AttributeDefinition[] adefs = asdef.list();

        // The array length was fixed above, so the loop bound must not change during the loop.
        for (int i = 0; i < getPhotoCount(); i++)
        {
            DataSetObject photo = getPhoto(i);

            // set camera observer position
            String       crs      = this.crs;
            OPoint3D     observer = PhotoProject.getPosition(photo);

            // Reads the raw values of the first attribute set, which this loop pairs with adefs by
            // position.
            Object[] atts = photo.getObject().getAttributeSetAt(0).getRawObjects();

            PhotoCamera   camera     = PhotoShaderFactory.createFromObjectAttributes(adefs, atts, maxWidth, maxHeight);

            PhotoProjection projection = PhotoProjection.createFromObjectAttributes(crs, observer, adefs, atts, camera, label);

            // add projection to list
            this.projections[i] = projection;
        }
    }

    /**
     * Passes 0 for both limits; what zero means is up to PhotoShaderFactory.
     */
    public final void createPhotoProjections(String label)
    {
        createPhotoProjections(label, 0, 0);
    }

    /**
     * Needs a prior call to createPhotoProjections: before that the array is null, and indexes
     * beyond the count at that call throw.
     */
    public final PhotoProjection getPhotoProjection(int index)
    {
        return this.projections[index];
    }

    public static double getTimestamp(DataSetObject photo)
    {
        // get timestamp
        Object obj = photo.getObject().getAttribute(photo.getModel(),
                                                    "Attributes",
                                                    PhotoAttributes.TIMESTAMP.getName());

        // Parses the text form of the stored value, so both numbers and numeric text work. null
        // gives 0.0, and other text throws NumberFormatException.
        return (obj == null ? 0.0 : java.lang.Double.parseDouble("" + obj));
    }

    // I/O
    // ---

    public final void writeToFile(String fileName) throws Exception
    {
        // Saves the model through an Orbit client into the dataset at fileName, closing the
        // dataset and then the client even on failure. The CRS is written separately afterwards,
        // so it is skipped when saving the model throws.
        com.torvibex.orbit.system.client.I_OrbitClient client;

        client = com.torvibex.orbit.system.client.OrbitClientFactory.create();

        client.open();

        try
        {
            // write data model to file
            com.torvibex.orbit.system.client.I_DataSet dataset = client.openDataSet(fileName);

            try
            {
                dataset.setModels(new com.torvibex.orbit.core.model.Model[] { this.model }, true);
            }
            finally
            {
                dataset.close();
            }
        }
        finally
        {
            client.close();
        }

        // write CRS
        DataSetCRS.setResourceCRS(fileName, this.crs);
    }

    /**
     * Opens the dataset through an Orbit client, takes its CRS and the model numbered 1, closes
     * dataset and client, then wraps both in a new project, which also puts the CRS on the new
     * in-memory dataset.
     */
    public static PhotoProject readFromFile(String fileName) throws Exception
    {
        com.torvibex.orbit.system.client.I_OrbitClient client;

        client = com.torvibex.orbit.system.client.OrbitClientFactory.create();

        client.open();

        String crs;

        com.torvibex.orbit.core.model.Model model;

        try
        {
            // get dataset
            com.torvibex.orbit.system.client.I_DataSet dataset = client.openDataSet(fileName);

            // The values are read before close so they stay usable after the dataset is closed.
            try
            {
                // get CRS
                crs = dataset.getDataSetDescription().getCRS();

                // get first model
                model = dataset.getModel(1);
            }
            finally
            {
                // close dataset
                dataset.close();
            }
        }
        finally
        {
            // close client
            client.close();
        }

        // return project data
        return new PhotoProject(fileName, crs, model);
    }

    /**
     * Writes a tab-separated table: a header of X, Y, Z and every attribute name, then one row per
     * photo with its position and attribute values. A 1 MiB buffer is used and the writer is
     * closed in finally even when a write fails.
     */
    public final void exportToCSV(String fileName) throws Exception
    {
        // open file
        java.io.BufferedWriter writer = new java.io.BufferedWriter(new com.torvibex.tool.io.TrackedFileWriter(fileName),
                                                                   1024 * 1024);

        try
        {
            // write header
            writer.write("X" + '\t' + "Y" + '\t' + "Z");

            // Columns follow PhotoAttributes.ALL_ATTRIBUTES, not the model's own definition, so
            // the layout is fixed whatever model the project wraps.
            for (int i = 0; i < PhotoAttributes.ALL_ATTRIBUTES.length; i++)
                writer.write("\t" + PhotoAttributes.ALL_ATTRIBUTES[i].getName());

            writer.newLine();

            // write lines
            for (int i = 0; i < getPhotoCount(); i++)
            {
                DataSetObject photo = getPhoto(i);

                OPoint3D     point = getPosition(photo);

                writer.write(point.getX() + "\t" + point.getY() + "\t" + point.getZ());

                for (int k = 0; k < PhotoAttributes.ALL_ATTRIBUTES.length; k++)
                    writer.write("\t" + getAttribute(photo, PhotoAttributes.ALL_ATTRIBUTES[k].getName()));

                writer.newLine();
            }
        }
        finally
        {
            // close file
            writer.close();
        }
    }

    // Internal types
    // --------------

    public static interface Type
    {
        /**
         * Asked by the path constructor, in registry order, whether this type handles the given
         * path.
         */
        public boolean canRead(String fileName);

        /**
         * Called once, on the first type that accepted the path, with a project whose empty model
         * and dataset already exist.
         */
        public void read(String fileName, PhotoProject project) throws Exception;
    }
}
