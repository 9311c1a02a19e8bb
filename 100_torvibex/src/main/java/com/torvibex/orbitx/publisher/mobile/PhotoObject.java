/*
 * Wraps one photo record from a dataset. create reads the camera name, camera type and photo id
 * from the "Attributes" group and derives the position in three coordinate systems; the group and
 * the other extra fields are filled later through setters. A photo is identified by the triple of
 * dataset name, model id and object id, which both toUniqueString and equalsObject use. The object
 * also carries linked planar photos, a sort distance and an image type for other code, and
 * getWrapper exposes the underlying record for selection.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

public final class PhotoObject {

    private PhotoObject() {
    }

    public static PhotoObject create(MobileProject mProject, String cameraDirectory,
                                     DataSet photoDataSet,
                                     ModelDefinition photoModel,
                                     SpatialInformationObject photoObject, 
                                     String projectCRS) throws Exception {
        PhotoObject object = new PhotoObject();
        object.setRun(mProject);
        object.cameraDirectory = cameraDirectory;
        // Concatenating with "" turns a null attribute into the text "null", so these three fields
        // are never null after create.
        object.cameraName = "" + photoObject.getNamedAttributeValue(photoDataSet, photoModel, "Attributes", PhotoAttributes.CAMERA_NAME.getName());
        object.cameraType = "" + photoObject.getNamedAttributeValue(photoDataSet, photoModel, "Attributes", PhotoAttributes.CAMERA_TYPE.getName());
        object.photoId = "" + photoObject.getNamedAttributeValue(photoDataSet, photoModel, "Attributes", PhotoAttributes.PHOTO_ID.getName());

        String dataCRS = photoDataSet.getDataSetDescription().getCRS();
        object.photoDataSet = photoDataSet;
        object.photoModel = photoModel;
        object.photoObject = photoObject;

        // The spatial object must be a point, and only its first coordinate is used.
        SpatialPoint spatialPoint = (SpatialPoint) photoObject.getSpatialObject();
        object.positionOriginal = new CRSCoordinate(dataCRS, spatialPoint.getCoordinate(0));
        // positionOriginal stays in the dataset CRS; positionWGS84 is the same point transformed
        // to EPSG 4326.
        object.positionWGS84 = object.positionOriginal.transformTo("4326");

        // With no project CRS, the project position is the original coordinate object itself.
        if (projectCRS != null) {
            object.position = object.positionOriginal.transformTo(projectCRS);
        } else {
            object.position = object.positionOriginal;
        }
        return object;
    }

    public final ObjectWrapper getWrapper() {
        return new ObjectWrapper(this.photoDataSet, this.photoModel, this.photoObject);
    }

    public final PhotoObject setRun(MobileProject run) {
        // A project that is not a run is ignored and the current run is kept, so such photos built
        // by create keep a null run.
        if (run instanceof MobileProjectRun) {
            this.run = (MobileProjectRun) run;
        }
        return this;
    }

    public final PhotoObject setGroup(MobileProjectGroup group) {
        // A group whose resource has no id is ignored.
        if (group.getResource().id != null) {
            this.group = group;
        }
        return this;
    }

    public final boolean isPlanarPhoto() {
        if (this.cameraType == null) {
            return false;
        } else {
            // Matching is exact and case-sensitive. Any other camera type, including "null" from a
            // missing attribute, counts as non-planar.
            return this.cameraType.equals("planar");
        }
    }

    public final void setImageType(String str) {
        this.imageType = str;
    }

    public final String getImageType() {
        return this.imageType;
    }

    public final void setSortDistance(Double distance) {
        sortDistance = distance;
    }

    public final Double getSortDistance() {
        return sortDistance;
    }

    public final void setPlanarPhotos(PhotoObject[] photoList) {
        planarPhotos = photoList;
    }

    public final PhotoObject[] getPlanarPhotos() {
        return planarPhotos;
    }

    public MobileProjectRun run = null;
    public MobileProjectGroup group = null;
    public String cameraName = null;
    public String cameraType = null;
    public String cameraDirectory = null;
    public String photoId = null;
    private String imageType;
    private Double sortDistance;
    private PhotoObject[] planarPhotos;
    public CRSCoordinate position = null;
    public CRSCoordinate positionWGS84 = null;
    public CRSCoordinate positionOriginal = null;
    public DataSet photoDataSet = null;
    public ModelDefinition photoModel = null;
    public SpatialInformationObject photoObject = null;

    public final String getNamedAttributeValue(String name) {
        try {
            // Unlike create, a missing value is returned as null rather than as the text "null". A
            // lookup failure is logged and also yields null.
            Object value = photoObject.getNamedAttributeValue(this.photoDataSet, this.photoModel, "Attributes", name);
            if (value == null) {
                return null;
            }
            return "" + value;

        } catch (Exception e) {
            Message.printError("PhotoObject", e, "Error while get named attribute value : " + name);
            return null;
        }
    }

    /**
     * Joins the dataset name, the encoded model id and the encoded object id with underscores;
     * equalsObject compares the same triple.
     */
    public final String toUniqueString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(photoDataSet.getDataSetName());
        buffer.append("_");
        buffer.append(Numbers.longToUniqueString(this.photoModel.getId()));
        buffer.append("_");
        buffer.append(Numbers.longToUniqueString(this.photoObject.getObjectId()));
        return buffer.toString();
    }

    /**
     * Two nulls are equal and one null is not. Otherwise two photos are equal when dataset name,
     * model id and object id all match, whatever their other fields hold.
     */
    public static boolean equalsObject(PhotoObject photoObject1, PhotoObject photoObject2) {
        if ((photoObject1 == null) && (photoObject2 == null)) {
            return true;
        } else if (photoObject1 == null) {
            return false;
        } else if (photoObject2 == null) {
            return false;
        } else if (Strings.equals(photoObject1.photoDataSet.getDataSetName(), photoObject2.photoDataSet.getDataSetName())
                && Numbers.equalsLong(photoObject1.photoModel.getId(), photoObject2.photoModel.getId())
                && Numbers.equalsLong(photoObject1.photoObject.getObjectId(), photoObject2.photoObject.getObjectId())) {
            return true;
        } else {
            return false;
        }
    }
}
