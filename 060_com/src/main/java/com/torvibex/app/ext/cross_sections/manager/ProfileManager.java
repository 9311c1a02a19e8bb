package com.torvibex.app.ext.cross_sections.manager;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.models.ProfileObject;
import com.torvibex.app.ext.cross_sections.models.ProfileSIO;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.tab.models.ProfilePoint;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Reads and writes the profile points of a section, stored as objects of model 1 in a per-section
 * dataset file. Public methods catch every exception and log it instead of throwing, so callers
 * never see a failure.
 */
public class ProfileManager {

    // GUI
    private ControlPanel controlPanel;


    /**
     * Profile MANAGER class
     *
     * Look for the profile manager to manage all the work about the profile: add a profile-point, count profile-points, get profile-points, distance to a profile...
     *
     **/
    public ProfileManager(ControlPanel controlPanel){
        this.controlPanel = controlPanel;
    }

    /**
     * Add a profile-point
     * @param length
     * @param z
     */
    public void addProfilePoint(double length, double z){
        try{

            // Print
            Message.print("ProfileManager", "Add profile-point with length '" + length + "' and z '" + z + "'");

            // Get the dataType
            SectionsDataType dataType = controlPanel.getDataType();
            // With no data type, section or profile object, the call returns without logging or
            // changing anything.
            if(dataType == null) return;

            // Get the selected section
            Section section = controlPanel.getSelectedSection();
            if(section == null) return;

            // Get the selected section-ID
            int id = section.getNumber();

            // Get the profile-OVF or create the profile-dataset
            ProfileObject profileObject = section.getProfileObject();
            if(profileObject == null) return;
            String datasetFileName = profileObject.getProfileOvfFileName();
            if(datasetFileName==null) {
                // The file name is derived from the section number, so each section gets its own
                // profile dataset.
                datasetFileName =  dataType.getProfileOvfFileName(id);
                File fileProfile = new File(datasetFileName);

                // Create the dataset
                try{
                    Message.print("ProfileManager", "Creating profile-dataset");

                    // Create the new model
                    CoordinateModel cmInput = CoordinateModel.CM_3D;
                    // Model id 1 must match the getModel(1) calls used everywhere else in this
                    // class.
                    ModelDefinition mdInput = new ModelDefinition((long) 1, "Model", cmInput, 1, 0);
                    Model newModel = Model.create(mdInput);


                    // Create the Attributeset "Attributes"
                    AttributeSetDefinition asDefinition = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,"Attributes");
                    // These two attribute names are read back by name in
                    // getProfilePointsFromDataSet. Their order must match the values array built
                    // when a point is added.
                    asDefinition.add(new AttributeDefinition("created_user",null, 8, null));
                    asDefinition.add(new AttributeDefinition("created_date",null, 8, null));
                    mdInput.addAttributeSet(asDefinition);
                    Message.print("ProfileManager", "New profile-model : " + newModel);

                    // Open the profile dataset
                    I_DataSet docDataSet = dataType.openDataSet(fileProfile.getPath());
                    if(docDataSet!=null){
                        // Create the dataSetDescription
                        DataSetDescription description = new DataSetDescription(fileProfile.getPath());
                        description.setUserName(Settings.getLanguage("cross_sections.dataset.profile.username","Profile"));
                        String crs = dataType.getPointCloudCRS();
                        Message.print("ProfileManager", "The CRS of the profile-dataset is : " + crs);
                        description.setCRS(crs);

                        // Save the models of the dataset
                        docDataSet.setDataSetDescription(description);
                        docDataSet.setModels(new Model[]{newModel});
                        docDataSet.save();

                        // Write the ORD descriptor file
                        File ofile = new File(Files.replaceExtension(fileProfile.getPath(),"ord"));
                        // Any existing ORD descriptor is removed before the new one is written for
                        // this dataset.
                        if(ofile.exists()) ofile.delete();
                        ModelDefinition [] mDefinition = new ModelDefinition[] {newModel.getDefinition()};
                        ResourceDescriptor.writeFile(ofile.getPath(), description, mDefinition);
                        dataType.closeDataSet(fileProfile.getPath());
                    }
                    else return;
                }
                catch (Exception e){
                    Message.printError("ProfileManager",e, "Error while creating profile-dataset");
                    return;
                }

                // Set the profile-ovf-file-name
                profileObject.setProfileOvfFileName(datasetFileName);
            }

            // Goal : transform coordinate from distance&z to x&y&z

            // Get the coordinate of the section
            OPoint2D c1 = section.getCoordLeft();
            OPoint2D c2 = section.getCoordRight();

            // Get the perpendicular coordinate of the section
            OLine2D line = new OLine2D(c1, c2, false);
            // Maps the 1D length onto a planar point of the line from the left to the right
            // section coordinate. z is carried over unchanged.
            OPoint2D perpendicularCoord = line.getPointAtDistance(length);

            // Create the coord3D
            Coord3dDouble coord = new Coord3dDouble(perpendicularCoord.getX(), perpendicularCoord.getY(), z);

            // Transform the coordinate from the metric CRS to the point-cloud CRS
            String profileCRS = dataType.getPointCloudCRS();
            // Points are stored in the point-cloud CRS but entered in the metric CRS.
            // getProfilePointsFromDataSet converts them back the other way, so both directions
            // must use the same pair of CRS.
            String sourceCRS = dataType.getMetricCRS();
            String targetCRS = profileCRS;
            coord = ControlPanel.transformCoordinate(coord, sourceCRS, targetCRS);

            // Add the profile-point in the profile-ovf-dataset
            try {
                Message.print("ProfileManager", "Add profile-point to dataset '" + datasetFileName + "'");

                // Open and get the dataset
                I_DataSet docDataSet = dataType.openDataSet(datasetFileName);
                if(docDataSet!=null){

                    // Get the "Model"
                    Model model = docDataSet.getModel(1);

                    // Create a new SpatialPoint with the coordinate
                    CoordinateModel cmInput = CoordinateModel.CM_3D;
                    SpatialPoint point = SpatialPoint.create(cmInput, coord);

                    // Create a new SpatialInformationObject
                    SpatialInformationObject sio = new SpatialInformationObject(model.getMaxObjectId() + 1, point, null);

                    // Get the attribute-set definition
                    ModelDefinition definition = model.getDefinition();
                    AttributeSetDefinition asDefinition = definition.findAttributeSet("Attributes");
                    String user = Start.getUsername();
                    // The date is stored as a formatted string and is read back with a String
                    // cast.
                    String date = AttributeContentTypes.DATETIME_FORMAT.format(new Date());
                    // Positional values: user first, then date, in the order of the attribute
                    // definitions above.
                    Object[] values = new Object[]{user, date};
                    AttributeSet attributeSet = AttributeSet.create(asDefinition, AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, values, true);
                    sio.addAttributeSet(attributeSet);
                    model.addObject(sio, true);

                    // Save changes
                    docDataSet.save();
                    dataType.closeDataSet(datasetFileName);
                }
            }
            catch (Exception e){
                Message.printError("ProfileManager",e, "Error while adding profile-point to dataset");
            }
        }
        catch (Exception e){
            Message.printError("ProfileManager",e, "Error while adding profile-point");
        }
    }

    /**
     *  UPDATE a profile-point
     * @param objectID
     * @param length
     * @param z
     */
    public void updateProfilePoint(int objectID, double length, double z){
        try{
            // Print
            Message.print("ProfileManager", "Update profile-point with length '" + length + "' and z '" + z + "'");

            // Get the profile-point-dataset-file-name from the profile-object
            SectionsDataType dataType = controlPanel.getDataType();
            if(dataType == null) return;
            Section section = controlPanel.getSelectedSection();
            if(section == null) return;
            ProfileObject profileObject = section.getProfileObject();
            if(profileObject == null) return;
            String profilePointDatasetFileName = profileObject.getProfileOvfFileName();
            if(profilePointDatasetFileName==null) return;

            // Open the profile-point-dataset
            I_DataSet docDataSet = dataType.openDataSet(profilePointDatasetFileName);
            if(docDataSet!=null){

                // Get the model and get the spatial information object
                Model model = docDataSet.getModel(1);
                SpatialInformationObject sio = model.findObject(objectID);
                if(sio!=null){

                    // Goal : transform coordinate from distance&z to x&y&z

                    // Get the coordinate of the section
                    OPoint2D c1 = section.getCoordLeft();
                    OPoint2D c2 = section.getCoordRight();

                    // Get the perpendicular coordinate of the section
                    OLine2D line = new OLine2D(c1, c2, false);
                    OPoint2D perpendicularCoord = line.getPointAtDistance(length);

                    // Create the coord3D
                    Coord3dDouble coord = new Coord3dDouble(perpendicularCoord.getX(), perpendicularCoord.getY(), z);

                    // Transform the coordinate from the metric CRS to the point-cloud CRS
                    String profileCRS = dataType.getPointCloudCRS();
                    String sourceCRS = dataType.getMetricCRS();
                    String targetCRS = profileCRS;
                    coord = ControlPanel.transformCoordinate(coord, sourceCRS, targetCRS);

                    // Add the coordinate to the spatial-information-object
                    SpatialPoint sp = (SpatialPoint) sio.getSpatialObject();
                    // Replaces coordinate 0 in place. The cast assumes every object in the model
                    // holds a SpatialPoint, which is the only kind addProfilePoint writes.
                    sp.setCoordinate(0, coord);


                }
                // Save changes
                docDataSet.save();
                dataType.closeDataSet(profilePointDatasetFileName);
            }
        }
        catch (Exception e){
            Message.printError("ProfileManager",e, "Error while updating profile-point");
        }

    }

    /**
     * REMOVE a profile-point
     * @param objectID
     */
    public void removeProfilePoint(int objectID){
        try{
            // Print
            Message.print("ProfileManager", "Remove profile-point with object ID '" + objectID + "'");

            // Get the profile-point-dataset-file-name from the profile-object
            SectionsDataType dataType = controlPanel.getDataType();
            if(dataType == null) return;
            Section section = controlPanel.getSelectedSection();
            if(section == null) return;
            ProfileObject profileObject = section.getProfileObject();
            if(profileObject == null) return;
            String profilePointDatasetFileName = profileObject.getProfileOvfFileName();
            if(profilePointDatasetFileName==null) return;

            // Open the profile-point-dataset
            I_DataSet docDataSet = dataType.openDataSet(profilePointDatasetFileName);
            if(docDataSet!=null){

                // Get the model and remove the spatial information object
                Model model = docDataSet.getModel(1);
                SpatialInformationObject sio = model.findObject(objectID);
                if(sio!=null){
                    // An unknown objectID is silently ignored.
                    model.removeObject(sio);
                }

                // Save changes
                docDataSet.save();
                dataType.closeDataSet(profilePointDatasetFileName);
            }
        }
        catch (Exception e){
            Message.printError("ProfileManager",e, "Error while removing profile-point");
        }

    }

    /**
     * Get a list of SIO (SpatialInformationObjects) from a profile-OVF-dataset
     * @param dataType the current DataType
     * @param profileOvfFileName the profile-ovf file-name
     * @return an arraylist of profile-SIO (Spatial-Information-Objects)
     */
    public static ArrayList<ProfileSIO> getProfilePointsFromDataSet(SectionsDataType dataType, String profileOvfFileName){
        // Never returns null. A null file name, an unopened dataset or an exception gives an empty
        // list; an exception inside the loop gives the points read so far.
        ArrayList<ProfileSIO> lProfilePoints = new ArrayList<ProfileSIO>();
        if(profileOvfFileName ==null ) return lProfilePoints;
        try{
            // ---------** Get the saved profile-points **-----------------------------------------------------------------------

            // Open and get the dataset
            I_DataSet docDataSet = dataType.openDataSet(profileOvfFileName);
            if(docDataSet==null) return lProfilePoints;

            // Stored coordinates are in the point-cloud CRS and are converted back to the metric
            // CRS, so callers can measure them against section coordinates.
            String sourceCRS = dataType.getPointCloudCRS();

            // Get the model
            Model model = docDataSet.getModel(1);
            int nbAddedProfilePoints = model.getObjectCount();
            // Points are returned in dataset storage order, not sorted by position.
            for(int i=0; i<nbAddedProfilePoints; i++){
                SpatialInformationObject csio = model.getObject(i);
                SpatialPoint sobject = (SpatialPoint) csio.getSpatialObject();
                Coord3dDouble coord = (Coord3dDouble) sobject.getCoordinate(0);
                coord = ControlPanel.transformCoordinate(coord, sourceCRS, dataType.getMetricCRS());
                ModelDefinition md = model.getDefinition();
                String user = (String) csio.getAttribute(md, "Attributes", "created_user");
                String date = (String) csio.getAttribute(md,"Attributes", "created_date");
                int id = (int) csio.getObjectId();
                ProfileSIO profileSIO = new ProfileSIO(id, coord, user, date);
                lProfilePoints.add(profileSIO);
            }

            // Close the dataset
            dataType.closeDataSet(profileOvfFileName);

        }
        catch (Exception e){
            Message.printError("ProfileManager",e, "Error while get profile-points from the dataset");
        }
        return lProfilePoints;
    }

    /**
     * Count the number of profile-points in one profile-ovf-dataset
     * @param dataType the current DataType
     * @param profileObject the profile-object
     * @return  the number of profile-points in one profile-ovf-dataset
     */
    public static int countProfilePoints(SectionsDataType dataType, ProfileObject profileObject){
        // Returns 0 for missing inputs, no dataset file, an unopened dataset or an error, so 0
        // does not separate an empty profile from a failure.
        int nbrProfilePoints = 0;
        if(dataType==null || profileObject==null) return nbrProfilePoints;

        try{
            // ---------** Get the saved profile-points **-----------------------------------------------------------------------

            String profileOvfFileName = profileObject.getProfileOvfFileName();
            if(profileOvfFileName ==null ) return nbrProfilePoints;

            // Open and get the dataset
            I_DataSet docDataSet = dataType.openDataSet(profileOvfFileName);
            if(docDataSet==null) return nbrProfilePoints;

            // Get the model
            Model model = docDataSet.getModel(1);

            nbrProfilePoints = model.getObjectCount();

            // Close the dataset
            dataType.closeDataSet(profileOvfFileName);

        }
        catch (Exception e){
            Message.printError("ProfileManager",e, "Error while get number of profile-points");
        }
        return nbrProfilePoints;
    }

    /**
     * Get the number of point-cloud-points for one profile-object
     * @param profileObject
     */
    public static int countCloudPoints(ProfileObject profileObject){
        // Returns 0 when profileObject is null or sizeCloudPoints throws.
        int pointMulti=0;
        if(profileObject==null) return pointMulti;
        try{
            pointMulti = profileObject.sizeCloudPoints();
        }
        catch (Exception e){
            Message.printError("ProfileManager",e, "Error while get number of cloud-points");
        }
        return pointMulti;
    }

    /**
     * Get the distance over the profile between all the profile-points
     * @param dataType the current data-type
     * @param profileObject the profile-object to get all the available profile-points
     * @return the distance over the profile
     */
    public static double getDistanceOverProfile(SectionsDataType dataType, ProfileObject profileObject){
        double dTotal = 0.;

        try{
            if(dataType != null && profileObject != null){
                // ---------** Get the saved profile-points **-----------------------------------------------------------------------

                String profileOvfFileName = profileObject.getProfileOvfFileName();
                if(profileOvfFileName ==null ) return dTotal;

                // Returns an ArrayList with all profile-points
                ArrayList<ProfileSIO> arrayProfilePoints = getProfilePointsFromDataSet(dataType, profileOvfFileName);
                if(arrayProfilePoints.size()==0) return dTotal;
                for(int i=0; i<arrayProfilePoints.size(); i++){
                    // Skipping the last index keeps i+1 inside the list.
                    if(arrayProfilePoints.size()-1 != i){
                        Coord3dDouble p1 = arrayProfilePoints.get(i).getCoord();
                        Coord3dDouble p2 = arrayProfilePoints.get(i+1).getCoord();
                        OPoint3D op1 = new OPoint3D(p1.getX(), p1.getY(), p1.getZ(), false);
                        OPoint3D op2 = new OPoint3D(p2.getX(), p2.getY(), p2.getZ(), false);
                        dTotal+=op1.getDistance(op2);
                    }
                }

            }
        }
        catch (Exception e){
            Message.printError("ProfileManager",e, "Error while get distance over profile");
        }
        return dTotal;
    }

    /**
     * Get the distance over the profile between all the profile-points
     * @param dataType the current data-type
     * @param section the section with available profile-points
     * @return the distance over the profile
     */
    public static double getDistanceOverProfile(SectionsDataType dataType, Section section){
        double dTotal = 0.;

        try{
            if(dataType != null && section != null){
                // ---------** Get the saved profile-points **-----------------------------------------------------------------------

                // Returns an ArrayList with all profile-points
                ArrayList<ProfilePoint> arrayProfilePoints = getSortProfilePoints(dataType, section);
                if(arrayProfilePoints.size()==0) return dTotal;
                for(int i=0; i<arrayProfilePoints.size(); i++){
                    if(arrayProfilePoints.size()-1 != i){
                        Coord3dDouble p1 = arrayProfilePoints.get(i).getCoord();
                        Coord3dDouble p2 = arrayProfilePoints.get(i+1).getCoord();
                        OPoint3D op1 = new OPoint3D(p1.getX(), p1.getY(), p1.getZ(), false);
                        OPoint3D op2 = new OPoint3D(p2.getX(), p2.getY(), p2.getZ(), false);
                        dTotal+=op1.getDistance(op2);
                    }
                }

            }
        }
        catch (Exception e){
            Message.printError("ProfileManager",e, "Error while get distance over profile");
        }
        return dTotal;
    }

    /**
     * Get all available profile-points to one section
     * @param dataType the current data-type
     * @param section  the section with available profile-points
     * @return an ArrayList of profile-points (sorted from left to right if it's necessary)
     */
    public static ArrayList<ProfilePoint> getSortProfilePoints(SectionsDataType dataType, Section section){
        ArrayList<ProfilePoint> lProfilePoints= new ArrayList<ProfilePoint>();

        // Get the ProfileObject
        ProfileObject profileObject = section.getProfileObject();
        if(profileObject!=null){

            // Return all the profile-points
            ArrayList<ProfileSIO> lProfilePointsSIO = getProfilePointsFromDataSet(dataType, profileObject.getProfileOvfFileName());
            for(int i=0; i<lProfilePointsSIO.size(); i++){
                ProfileSIO profileSIO = lProfilePointsSIO.get(i);
                // The length is measured on the metric coordinate returned by
                // getProfilePointsFromDataSet.
                double length = section.getLength(profileSIO.getCoord());
                ProfilePoint profilePoint = new ProfilePoint(profileSIO, length);
                lProfilePoints.add(profilePoint);
            }
        }

        // Is the profile orientated from left to right ?
        boolean LeftToRight = dataType.fromLeftToRight();

        // Sort the profile-points from left to right (regarding the length)
        sortProfilePoints(LeftToRight, lProfilePoints);

        return lProfilePoints;
    }

    /**
     * Sort all the profile-points from left to right (regarding the length)
     * @param LeftToRight sort only if the profile is orientated from left to right
     * @param lProfilePoints all the profile-points
     */
    public static void sortProfilePoints(boolean LeftToRight, ArrayList<ProfilePoint> lProfilePoints){
        if(LeftToRight==true){
            // Sort the profile-points from left to right (regarding the length)
            Collections.sort(lProfilePoints, new Comparator<ProfilePoint>() {
                // Compare the two objects
                @Override
                public int compare(ProfilePoint o1, ProfilePoint o2) {
                    if(o1 instanceof ProfilePoint && o2 instanceof ProfilePoint){
                        ProfilePoint node1 = o1;
                        ProfilePoint node2 = o2;
                        double length1 = node1.getLength();
                        double length2 = node2.getLength();
                        // Ascending by length. Unlike Double.compare, NaN and -0.0 compare as
                        // equal here.
                        if(length1>length2) return 1;
                        else if(length1<length2) return -1;
                        else  return 0;
                    }
                    return 0;
                }
            });
        }
    }
}
