package com.torvibex.app.ext.oblique.client.manager;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.tool_photo.datatype.PhotoSetDataType;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.HashMap;

/** This class is used to sort the photos by direction and camera-name. */
public final class ViewDirection
{
        /** This method computes the standard-deviation of the specified values */
    public static double getStandardDeviation(double[] values)
    {
            // Compute the average value
        double sum = 0.0;
        // This is the population deviation: it divides by n, not n-1. For {0, 2}: avg 1, sqerr 2,
        // qavg 1, sd 1. An empty array gives 0/0, which is NaN.
        for(int i=0; i<values.length; i++){ sum += values[i]; }
        double avg = sum / values.length;

            // Compute the quadratic error
        double sqerr = 0.0;
        for(int i=0; i<values.length; i++){
            double d = values[i] - avg;
            sqerr += d * d;
        }

            // Compute the standard deviation
        double qavg = sqerr / values.length;
        double sd = Math.sqrt(qavg);
        return sd;
    }

        /** This method computes the standard-deviation of the pans of all the
         *  photos given in the specified photo project */
    public static double getStandardDeviationPan(PhotoProject photoproject)
    {
        // This check prevents getPhoto(0) from being called on an empty project.
        if(photoproject.getPhotoCount()==0){ return 0.0; }

        double startpan = PhotoProject.getAbsolutePan(photoproject.getPhoto(0));
        double[] pans = new double[photoproject.getPhotoCount()];
        for(int i=0; i<pans.length; i++){
            DataSetObject dso = photoproject.getPhoto(i);
            double pan = PhotoProject.getAbsolutePan(dso);
            double d = pan - startpan;
            // The two loops wrap the difference into (-180, 180]. For example, a start of 350 and
            // a pan of 10 give -340, then 380, then 20. Without the wrap, photos on either side of
            // north would look 340 degrees apart.
            while(d<180.0){ d += 360.0; }
            while(d>180.0){ d -= 360.0; }
            pans[i] = d;
        }

        return getStandardDeviation(pans);
    }

        /** This method returns true if the first angle is near the second angle */
    public static boolean isNear(double angle, double center, double radius)
    {
        double d = angle - center;
        // Wraps into (-180, 180], so a center such as reference+180 may lie outside 0..360. Angle
        // 5 and center 355 give d = 10.
        while(d<180.0){ d += 360.0; }
        while(d>180.0){ d -= 360.0; }

        // The comparison is strict, so a difference exactly equal to radius does not count as
        // near.
        if(Math.abs(d)<radius){ return true; }
        return false;
    }

        /** This method sorts the given photos into four PhotoProjects dependent
         *  on the image-direction.
         *  @param photoProjectCollection Project for the collected photos.
         *  @param sortedProjects Projects with the photos to sort.
         *  @param referencePan Reference pan for the north direction.
         *  @param maxAngleVariation Maximal angle-difference of a photo's pan
         *      to the reference pan of a direction.
         */
    public static void sortPhotosByDirection(PhotoProject photoProjectCollection,
        ArrayList<PhotoProject> sortedProjects, PhotoSetDataType projectNorth,
        PhotoSetDataType projectSouth, PhotoSetDataType projectWest, PhotoSetDataType projectEast,
        double referencePan, double maxAngleVariation) throws Exception
    {
        Message.print("ViewDirection", "Sorting by image direction (without footprint-dataset)");

        // Create a joined photo project
        for(int i=0; i<sortedProjects.size(); i++){
            // These photos are appended to photoProjectCollection. Any photos already in it are
            // sorted too, because the loop below covers the whole collection.
            PhotoProject pp = sortedProjects.get(i);
            Message.print("ViewDirection", "Photo count : "+pp.getPhotoCount());
            for(int j=0; j<pp.getPhotoCount(); j++){
                photoProjectCollection.addPhoto(pp.getPhoto(j));
            }
        }

        // Get the target projects
        PhotoProject pNorth = projectNorth.getProject();
        PhotoProject pSouth = projectSouth.getProject();
        PhotoProject pWest = projectWest.getProject();
        PhotoProject pEast = projectEast.getProject();

        double referenceNorth = referencePan;
        // With referencePan 10: south 190, west -80 (same as 280), east 100.
        double referenceSouth = referenceNorth + 180.0;
        double referenceWest = referenceNorth - 90.0;
        double referenceEast = referenceNorth + 90.0;

        // Split the photos by direction
        Message.print("ViewDirection", "Photo count all : "+photoProjectCollection.getPhotoCount());
        for(int i=0; i<photoProjectCollection.getPhotoCount(); i++){
            DataSetObject dso = photoProjectCollection.getPhoto(i);
            double dpan = PhotoProject.getAbsolutePan(dso);

            // The tests run in the order N, S, W, E. If maxAngleVariation exceeds 45, the windows
            // overlap and the first match wins. A photo matching no window is logged and not added
            // anywhere.
            if(isNear(dpan, referenceNorth, maxAngleVariation)){
                Message.print("ViewDirection", "Add photo to N with pan "+dpan);
                // Each target gets a new wrapper with the same dataset and object, bound to that
                // target's own model definition.
                pNorth.addPhoto(new DataSetObject(dso.getDataSet(),
                    pNorth.getPhotoModel().getDefinition(), dso.getObject()));
            }else if(isNear(dpan, referenceSouth, maxAngleVariation)){
                Message.print("ViewDirection", "Add photo to S with pan "+dpan);
                pSouth.addPhoto(new DataSetObject(dso.getDataSet(),
                    pSouth.getPhotoModel().getDefinition(), dso.getObject()));
            }else if(isNear(dpan, referenceWest, maxAngleVariation)){
                Message.print("ViewDirection", "Add photo to W with pan "+dpan);
                pWest.addPhoto(new DataSetObject(dso.getDataSet(),
                    pWest.getPhotoModel().getDefinition(), dso.getObject()));
            }else if(isNear(dpan, referenceEast, maxAngleVariation)){
                Message.print("ViewDirection", "Add photo to E with pan "+dpan);
                pEast.addPhoto(new DataSetObject(dso.getDataSet(),
                    pEast.getPhotoModel().getDefinition(), dso.getObject()));
            }else{
                Message.printError("ViewDirection", "Pan "+dpan+" ("
                    +PhotoProject.getFileNames(dso)[0]+") outside valid range for reference "+referencePan);
                Message.printError("ViewDirection", "  Filename photo is '"+PhotoProject.getPhotoId(dso)+"'");
            }
        }

        Message.print("ViewDirection", "New photo count N : "+pNorth.getPhotoCount());
        Message.print("ViewDirection", "New photo count S : "+pSouth.getPhotoCount());
        Message.print("ViewDirection", "New photo count W : "+pWest.getPhotoCount());
        Message.print("ViewDirection", "New photo count E : "+pEast.getPhotoCount());
    }

        /** This method sorts the given photos into four PhotoProjects dependent
         *  on the image-direction.
         *  @param photoModel Model with the footprints of the photos.
         *  @param sortedProjects Projects with the photos to sort.
         */
    public static void sortPhotosByDirection(Model photoModel,
        ArrayList<PhotoProject> sortedProjects, PhotoSetDataType projectNorth,
        PhotoSetDataType projectSouth, PhotoSetDataType projectWest,
        PhotoSetDataType projectEast) throws Exception
    {
        Message.print("ViewDirection", "Sorting by image direction (with footprint-dataset)");

        // Create a map of all photos
        HashMap<String, DataSetObject> photos = new HashMap<String, DataSetObject>();
        for(int i=0; i<sortedProjects.size(); i++){
            PhotoProject pp = sortedProjects.get(i);
            Message.print("ViewDirection", "Photo count : "+pp.getPhotoCount());
            for(int j=0; j<pp.getPhotoCount(); j++){
                DataSetObject dso = pp.getPhoto(j);
                // Photos are keyed by photo id. If an id repeats, the later project's photo
                // replaces the earlier one.
                String n = PhotoProject.getPhotoId(dso);
                photos.put(n, dso);
            }
        }

        // Get the number of footprints
        int fpcount = photoModel.getObjectCount();
        Message.print("ViewDirection", "Photo count in footprint-model : "+fpcount);
        
        // Get the target projects
        PhotoProject pNorth = projectNorth.getProject();
        PhotoProject pSouth = projectSouth.getProject();
        PhotoProject pWest = projectWest.getProject();
        PhotoProject pEast = projectEast.getProject();

        // Iterate the footprints-objects and find their photos to add to the
        // specific photoprojects.
        ModelDefinition md = photoModel.getDefinition();
        String at = "Attributes";
        // Driven by the footprints, not the photos. Photos without a footprint are never added. A
        // photo referenced by several footprints is added once per footprint.
        for(int i=0; i<fpcount; i++){
            SpatialInformationObject sio = photoModel.getObject(i);
            String id = ObliqueViewInterface.getAttributePhotoId(photoModel, sio);
            DataSetObject dso = photos.get(id);
            // A footprint with no matching photo is logged and skipped.
            if(dso==null){
                Message.printError("ViewDirection", "No dataset-object '"+id+"' found!");
                continue;
            }

            // Add the photo to the correct PhotoProject
            String dir = (String)sio.getAttribute(md, at, "OG_DIRECTION");
            // Direction codes are compared exactly and case-sensitively against "N", "S", "W" and
            // "E".
            if("N".equals(dir)){
                pNorth.addPhoto(new DataSetObject(dso.getDataSet(),
                    pNorth.getPhotoModel().getDefinition(), dso.getObject()));
            }else if("S".equals(dir)){
                pSouth.addPhoto(new DataSetObject(dso.getDataSet(),
                    pSouth.getPhotoModel().getDefinition(), dso.getObject()));
            }else if("W".equals(dir)){
                pWest.addPhoto(new DataSetObject(dso.getDataSet(),
                    pWest.getPhotoModel().getDefinition(), dso.getObject()));
            }else if("E".equals(dir)){
                pEast.addPhoto(new DataSetObject(dso.getDataSet(),
                    pEast.getPhotoModel().getDefinition(), dso.getObject()));
            }else{
                Message.printError("ViewDirection", "Footprint-object '"+sio.getObjectId()
                    +"' have wrong direction '"+dir+"'");
            }
        }
        
        Message.print("ViewDirection", "New photo count N : "+pNorth.getPhotoCount());
        Message.print("ViewDirection", "New photo count S : "+pSouth.getPhotoCount());
        Message.print("ViewDirection", "New photo count W : "+pWest.getPhotoCount());
        Message.print("ViewDirection", "New photo count E : "+pEast.getPhotoCount());
    }

        /** This method sorts the given photos into four PhotoProjects dependent
         *  on the camera name.
         *  @param sortedProjects Projects with the photos to sort.
         *  @param cameraNames Names of the four cameras.
         */
    public static void sortPhotosByCamera(ArrayList<PhotoProject> sortedProjects,
        PhotoSetDataType project1, PhotoSetDataType project2,
        PhotoSetDataType project3, PhotoSetDataType project4, String[] cameraNames)
    {
        Message.print("ViewDirection", "Sorting by camera name");

        // Get the target projects
        PhotoProject p1 = project1.getProject();
        PhotoProject p2 = project2.getProject();
        PhotoProject p3 = project3.getProject();
        PhotoProject p4 = project4.getProject();

        // Index i in cameraNames selects project1..project4. Names at index 4 or higher are
        // matched but never added anywhere. A null entry leaves its project unchanged.
        for(int i=0; i<cameraNames.length; i++){
            String name = cameraNames[i];
            if(name==null){ continue; }

            for(int j=0; j<sortedProjects.size(); j++){
                PhotoProject pp = sortedProjects.get(j);
                for(int k=0; k<pp.getPhotoCount(); k++){
                    DataSetObject dso = pp.getPhoto(k);
                    String cn = PhotoProject.getCameraName(dso);
                    // A null camera name never matches. If a name repeats in cameraNames, its
                    // photos are added to each project it maps to.
                    if(!name.equals(cn)){ continue; }

                    // Add the photo to the correct destination
                    if(i==0){
                        ModelDefinition md = p1.getPhotoModel().getDefinition();
                        p1.addPhoto(new DataSetObject(dso.getDataSet(), md, dso.getObject()));
                    }else if(i==1){
                        ModelDefinition md = p2.getPhotoModel().getDefinition();
                        p2.addPhoto(new DataSetObject(dso.getDataSet(), md, dso.getObject()));
                    }else if(i==2){
                        ModelDefinition md = p3.getPhotoModel().getDefinition();
                        p3.addPhoto(new DataSetObject(dso.getDataSet(), md, dso.getObject()));
                    }else if(i==3){
                        ModelDefinition md = p4.getPhotoModel().getDefinition();
                        p4.addPhoto(new DataSetObject(dso.getDataSet(), md, dso.getObject()));
                    }
                }
            }
        }

        Message.print("ViewDirection", "New photo count 1 : "+p1.getPhotoCount());
        Message.print("ViewDirection", "New photo count 2 : "+p2.getPhotoCount());
        Message.print("ViewDirection", "New photo count 3 : "+p3.getPhotoCount());
        Message.print("ViewDirection", "New photo count 4 : "+p4.getPhotoCount());
    }
}
