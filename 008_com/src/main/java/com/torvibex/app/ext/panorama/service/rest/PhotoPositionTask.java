/*
 * Collects panorama photo positions from the server projects a user can list, and finds the ones
 * closest to a given point. `find` narrows the projects by name and parses an optional photo id of
 * the form project/run/photoId@modelId:objectId. For each project it then either reads the
 * "Panorama" dataset through area and attribute filters, or asks the project type for its online
 * photos. It passes the matched objects to `addPositions`, which builds one `PhotoPosition` per
 * object with a coordinate for each requested CRS code. `findClosest` builds a temporary local
 * plane at the source point and calls `find` with a growing square until enough positions turn up,
 * then sorts them by distance from the static `origin`. The local CRS is dropped in a finally
 * block, even when the search throws.
 */
package com.torvibex.app.ext.panorama.service.rest;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.service.ServerProjectManager;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.transform.FilteredModel;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.AreaFilter;
import com.torvibex.orbit.core.filter.ext.AttributeFilter;
import com.torvibex.orbit.core.filter.ext.CombinedObjectFilter;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Stateless helper: every method is static, and the only static field is the fixed `origin` used
 * for sorting by distance.
 */
public class PhotoPositionTask {

    /**
     * Find the first maxCount photo positions with the given photo filters
     * found
     * @param manager
     * @param user
     * @param mappingUser
     * @param projectNames
     * @param filter
     * @param crsCodes
     * @param useRawCoordinate
     * @param maxCount
     * @return
     */
    public static List<PhotoPosition> find(ServerProjectManager manager,Login user,MappingUser mappingUser ,String[] projectNames, PhotoPositionFilter filter, String[] crsCodes, boolean useRawCoordinate ,int maxCount)
    throws Exception{
        //search all photo locations
        List<PhotoPosition> result = new ArrayList<>();

        // find the projects
        List<ServerProject> projects = new ArrayList<>();
        // Copies the listed projects into an ArrayList, because the list from Arrays.asList is
        // fixed in size and the filter below removes entries.
        projects.addAll(Arrays.asList(manager.listProjects(user)));

        if(projectNames != null){
            // Walks backwards, so removing an entry never shifts one that has not been visited
            // yet. When projectNames is null, every listed project is kept.
            for(int i = projects.size() - 1; i >= 0; i--){
                ServerProject sp = projects.get(i);
                if(Strings.indexOf(projectNames, sp.getProjectName()) == -1){
                    projects.remove(sp);
                }
            }
        }

        //parse photoId if present
        String photoId = null; //without modelId and objectId
        String[] attrNameGroup = null; //photo id attribute name pair
        Long objectId = null;
        Long modelId = null;
        String runName = null;
        String preProjectName = null;
        // Without searchPhotoId, all of the parsed values below stay null, and only the spatial
        // filter can start a search.
        if(filter.searchPhotoId != null ){
            photoId = filter.searchPhotoId;
            int keySeperator = photoId.indexOf("@");
            if(keySeperator != -1) //photoId contains object modelid and object objectid
            {
                // The text after "@" is split on ":" into model id and object id. A part that is
                // not numeric makes Long.parseLong throw NumberFormatException out of find.
                String[] components = Strings.split(photoId.substring(keySeperator + 1), ":");
                photoId = photoId.substring(0, keySeperator);
                modelId = Long.parseLong(components[0]);
                objectId = Long.parseLong(components[1]);
            }
            // The first slash separates the project name. For example, "P1/R2/IMG7@3:42" gives
            // modelId 3, objectId 42, project "P1" and leaves "R2/IMG7".
            int runSeperatorOld = photoId.indexOf("/");
            if(runSeperatorOld != -1) //photoId contains project name
            {
                //need extract projectName
                preProjectName = photoId.substring(0, runSeperatorOld);
                photoId = photoId.substring(runSeperatorOld + 1);
            }
            // A second slash separates the run name, so "R2/IMG7" gives run "R2" and photoId
            // "IMG7". With only one slash, as in "P1/IMG7", the run name stays null.
            int runSeperator = photoId.indexOf("/");
            if(runSeperator != -1) //photoId contains run name
            {
                runName = photoId.substring(0, runSeperator);
                photoId = photoId.substring(runSeperator + 1);
            }
        }

        // A search needs either valid bounds together with a search CRS, or a photo id that names
        // a project. A photo id without a project prefix and without bounds is cancelled, and find
        // returns an empty list.
        if((filter.searchBounds == null || !filter.searchBounds.isValid() || ( filter.searchCRS == null ) ) && !(preProjectName!=null && photoId!=null)){ //no valid search region
            Message.printWarning("PhotoPositionTask","Canceled search : no spatial or photoId filter set.");
        } else {

            //read all photos
            List<ObjectWrapper> models = new ArrayList<>();
            Message.print("PhotoPositionTask","Reading photo positions...");

            // Projects are visited in listing order, and the loop stops as soon as maxCount
            // positions have been collected.
            Iterator<ServerProject> iter = projects.iterator();
            while( iter.hasNext() ){
                ServerProject sproject = iter.next();
                //only the project named in the photoId, its subruns are checked later
                if(filter.searchPhotoId!=null && preProjectName !=null){
                    // When the photo id names a project, every other project is skipped. The match
                    // ignores case.
                    if(!sproject.getProjectName().equalsIgnoreCase(preProjectName))
                        continue;
                }
                Project project = sproject.getProject();
                // Projects without online photos are read directly from their "Panorama" dataset,
                // one run at a time.
                if(!project.getType().hasOnlinePhotos())
                {
                    List<Project> subruns = new ArrayList<>();
                    GroupProject groupProject = null;
                    // A group project contributes each of its runs. Any other project is treated
                    // as its own single run.
                    if( project.getType() instanceof GroupProject){
                        groupProject = (GroupProject) project.getType();
                        subruns.addAll(Arrays.asList(groupProject.getRuns()));
                    } else {
                        subruns.add(project);
                    }
                    //find dataset by name
                    I_DataSet panorama = project.getType().getDataSet( "Panorama");
                    // Without a "Panorama" dataset, there is nothing to read for this project.
                    if(panorama==null)
                    {
                        Message.printWarning("PhotoPositionTask","Skipped project '" + sproject.getProjectName() + "' : Photo position dataset not found.");
                        continue;
                    }
                    //if photoId filter does not specify a run name no need to move further.
                    if(filter.searchPhotoId!=null && (subruns.size()>1) && runName==null)
                    {
                        // In a project with several runs, a photo id without a run name is
                        // ambiguous, so the project is skipped instead of searching every run.
                        Message.printWarning("PhotoPositionTask","Found multiple Mapping Resources in project '" + sproject.getProjectName() + "' but photoId filter '" + filter.searchPhotoId + "' does not specify a runName.");
                        continue;
                    }
                    // The dataset's native CRS is used for reading, for the area filter and as the
                    // source CRS of every coordinate that addPositions converts.
                    String nativeCRS = panorama.getDataSetDescription().getCRS();
                    // With no spatial filter, the view covers empty bounds. It is replaced once
                    // the area filter is built.
                    ViewDefinition viewDef= ViewDefinition.createForBounds(new SpatialBounds(),nativeCRS);
                    AreaFilter areaFilter=null;
                    //run = possible Resources
                    Iterator<Project> subIter = subruns.iterator();
                    while( subIter.hasNext() ){
                        AttributeFilter attrFilter = null;
                        Project subrun = subIter.next();
                        if(filter.searchPhotoId!=null && runName != null){
                            //just read data of resource specified by filter.searchPhotoId
                            //check extracted run name validity
                            if(!subrun.getName().equalsIgnoreCase(runName))
                                continue;
                        }
                        //check bounds!
                        if(filter.searchBounds!=null)
                        {
                            // When bounds are searched, a run is read only if its envelope is
                            // valid and overlaps the search bounds in 2D after transformation into
                            // the search CRS.
                            CRSSpatialBounds runBounds = subrun.getEnvelopeBounds();
                            if(runBounds.getBounds().isValid()){
                                //read only the region included in the filter search region
                                if(!runBounds.transformTo(filter.searchCRS ).getBounds().hasOverlap2D(filter.searchBounds))
                                    continue; //do not read bounds at all!
                            } else {
                                continue; //do not read file w/o bounds!
                            }
                        }

                        // The area filter is built once per project, since every run in the
                        // project shares the same dataset and therefore the same native CRS.
                        if(filter.searchBounds!=null && areaFilter==null) { //create area filter once (the same for all subruns in the same dataset !)
                            SpatialBounds areaBounds = new SpatialBounds();
                            // The bounds are copied, so that transforming them into the native CRS
                            // leaves the caller's filter bounds unchanged.
                            areaBounds.add(filter.searchBounds.copy()); //create local copy to apply transform
                            if(!filter.searchCRS.equals( nativeCRS))
                                areaBounds.transform(new CRSTransform(filter.searchCRS, nativeCRS), false);
                            areaFilter = new AreaFilter(areaBounds);
                            //view update needed for area filter !
                            viewDef = ViewDefinition.createForBounds(areaBounds,nativeCRS);

                        }
                        //modify modelDef according to subrun !
                        ModelDefinition modelDef = panorama.getModelDefinitions()[0];
                        // In a group project, each run has its own model in the shared dataset.
                        // Otherwise the dataset's first model definition is used.
                        if( groupProject !=null)
                        {
                            modelDef = panorama.getModelDefinition(groupProject.findGroupModelId( "Panorama", subrun));
                        }
                        // A model id from the photo id limits reading to that one model. Runs
                        // backed by any other model are skipped.
                        if( modelId != null && modelId.longValue() != modelDef.getId())
                            continue;

                        // An object id takes precedence over the photo id. Here modelId equals
                        // modelDef's id, because of the check above.
                        if(objectId != null){ //use objectId
                            attrFilter = new AttributeFilter(panorama.getDataSetName(), modelId,
                                    "{MetaAttributes}",
                                    ModelDefinition.META_OBJECT_ID.getName(),
                                    new Object[]{objectId});
                        } else if(photoId != null) {
                            // The project type supplies the two-element attribute name pair under
                            // which the photo id is stored.
                            attrNameGroup = subrun.getType().getPhotoAttributeName( null , "PhotoId");
                            attrFilter = new AttributeFilter(panorama.getDataSetName(),
                                    modelDef.getId(),
                                    attrNameGroup[0],
                                    attrNameGroup[1],
                                    new Object[]{photoId});
                        }
                        //else w/o filter --> search all photos
                        List<ObjectFilter> filters = new ArrayList<>();
                        // With neither an area filter nor an attribute filter, the list stays
                        // empty and every photo of the model is read.
                        if(areaFilter!=null) filters.add(areaFilter);
                        if(attrFilter!=null) filters.add(attrFilter);

                        CombinedObjectFilter combinedFilter = new CombinedObjectFilter(
                                1,
                                filters.toArray(new ObjectFilter[0]));
                        // The iterator reads the model through the view, which is the area bounds
                        // when an area filter exists.
                        ModelIterator iterator = panorama.getModel(modelDef.getId(),viewDef,true,true,null);
                        FilteredModel fmodel = new FilteredModel(panorama,iterator, combinedFilter);
                        Model model = null;
                        // Blocks are read until nextBlock returns null. Each object is wrapped
                        // with its dataset and model definition, so the later lookups can resolve
                        // attributes.
                        while((model = fmodel.nextBlock())!=null){
                            for(int i=0;i<model.getObjectCount();i++){
                                SpatialInformationObject obj = model.getObject(i);
                                models.add(new ObjectWrapper(panorama, modelDef,obj));
                            }
                        }
                        // Closes the filtered model after the last block has been read.
                        fmodel.close();

                        // find the photo position of each photo
                        addPositions(result,models,mappingUser, sproject, project, useRawCoordinate, nativeCRS, crsCodes, maxCount);
                        // clean up
                        models.clear();

                        //early exit?
                        if(maxCount > 0 && result.size() >= maxCount)
                            break;
                    }//subruns
            }else{
                    // find the photo positions through the project type
                    ObjectWrapper[] photos =
                            project.getType().findPhotos("Panorama", mappingUser, filter.searchCRS ,filter.searchBounds, false);
                    // Projects with online photos get their positions through the project type
                    // instead of the dataset read above. The ids parsed from the photo id filter
                    // them as above: the object id first, else the photo id.
                    for(int i = 0; i < photos.length; i++)
                        if(objectId != null ? modelId.longValue() == photos[i].getModelId() && objectId.longValue() == photos[i].getObjectId()
                                : photoId == null || photoId.equals(project.getPhotoAttributeValue(photos[i], "PhotoId", "")))
                            models.add(photos[i]);
                    // Online photos are matched against the parsed ids: model and object id when
                    // an object id was given, otherwise the PhotoId attribute value, and all
                    // photos when there is no photo id.
                    Message.print("PhotoPositionTask","Read " + models.size() + " dynamic photo positions.");

                    // find the photo position of each photo
                    I_DataSet panorama = project.getType().getDataSet( "Panorama");
                    // Online photos also take their native CRS from the project's "Panorama"
                    // dataset description.
                    addPositions(result,models,mappingUser, sproject, project, useRawCoordinate, panorama.getDataSetDescription().getCRS(), crsCodes, maxCount);
                    // clean up
                    models.clear();
                }

                //early exit?
                if(maxCount > 0 && result.size() >= maxCount)
                    break;
            }
            // The count reports every position collected across all projects, capped at maxCount
            // when that is positive.
            Message.print("PhotoPositionTask","Found " + result.size() + " photo positions.");
        }

        // The list is empty when the search was cancelled or nothing matched.
        return result;
    }

    /**
     * Appends one PhotoPosition per wrapped object to result. It stops as soon as result reaches a
     * positive maxCount, so the caller only needs a final size check.
     */
    private static void addPositions(List<PhotoPosition> result , List<ObjectWrapper> models ,MappingUser mappingUser ,ServerProject sproject, Project project, boolean useRawCoordinate, String nativeCRS, String[] crsCodes, int maxCount)
    throws Exception{
        for(ObjectWrapper model : models) {
            // get the coordinate
            Coordinate c = getPhotoCoordinate(sproject, mappingUser, nativeCRS, model, useRawCoordinate);
            // create position and add
            PhotoPosition pos = new PhotoPosition();
            pos.object = model;
            pos.project = sproject;
            pos.projectUser = mappingUser;
            // Builds the photo id in the same layout that find parses, but without a run name. For
            // example, "P1/IMG7@3:42" parses back to project P1, model 3 and object 42.
            pos.photoId = sproject.getProjectName() + "/" + project.getPhotoAttributeValue( model, "PhotoId", "") + "@" + model.getModelId()+":"+model.getObjectId();
            pos.timestamp = project.getPhotoAttributeValue( model, "Timestamp", "");
            pos.groundLevelOffset  = project.getPhotoAttributeValue(model, "GroundLevelOffset", "");
            // The CRS of the object's own dataset is kept so that findClosest can recompute
            // coordinates after the temporary CRS is gone.
            pos.originalCRS = model.getDataSet().getDataSetDescription().getCRS();
            // add the requested crs
            for(String crsCode : crsCodes){

                // When the code equals the native CRS, the coordinate is stored untransformed.
                // Other codes receive a transformation of c.copy() from the native CRS.
                if(nativeCRS.equals(crsCode)) {
                    pos.coordinates.put(nativeCRS , c);
                } else {
                    pos.coordinates.put(crsCode, CRSTransform.transformCoordinate(c.copy(), nativeCRS, crsCode));
                }
            }
            // When maxCount is zero or negative, nothing is capped and every object is added.
            result.add(pos);

            // early exit?
            if(maxCount > 0 && result.size() >= maxCount)
                return;
        }

    }

    /**
     * Returns the object's point coordinate when useRawCoordinate is set. Otherwise it returns the
     * photo projection's position in nativeCRS, falling back to the point coordinate when no
     * projection exists. The cast fails with ClassCastException when the spatial object is not a
     * SpatialPoint.
     */
    private static Coordinate getPhotoCoordinate(ServerProject sproject, MappingUser mappingUser, String nativeCRS, ObjectWrapper model, boolean useRawCoordinate)
    throws Exception
    {
        Coordinate c;
        if(useRawCoordinate) {
            // use the spatial object coordinate (normally = position)
            SpatialPoint sp = (SpatialPoint) model.getObject().getSpatialObject();
            c = sp.getCoordinate(0);
        } else {
            // calculate the position from the photo projection
            PhotoProjection p = sproject.getProject().getType().getPhotoProjection(mappingUser, model, nativeCRS, false, false);
            if(p != null) {
                c = p.getPosition().getCoordinate();
            } else {
                // no photo projection: use the spatial object coordinate
                SpatialPoint sp = (SpatialPoint) model.getObject().getSpatialObject();
                c = sp.getCoordinate(0);
            }
        }
        return c;
    }

    /**
     * The search plane in findClosest is built at the source point, and the search square is
     * centred on 0,0. The distance of a position from this origin therefore measures its distance
     * from the source.
     */
    private static Coordinate origin = new Coord3dDouble(0.0,0.0,0.0); // temp location to measure distances

    /**
     * Return photo positions of photos close to the requested position
     * @param manager The system
     * @param sourceCRS is the crsCode of the source crs
     * @param sourceCoordinate The starting position
     * @param crsCodes The crs codes of the output coordinates
     * @param maxCount The number of positions to return
     * @param useRawCoordinate Use the spatial object coordinates instead of the imagery position
     */
    public static List<PhotoPosition> findClosest(ServerProjectManager manager , Login user, MappingUser mappingUser ,String[] projectNames ,String sourceCRS, Coordinate sourceCoordinate, String[] crsCodes, int maxCount, boolean useRawCoordinate)
    throws Exception{
        // The settings default to start 50, step 25 and stop 500, in metres. With these values the
        // searched half-widths are 50, 75, … up to 500, which makes at most 19 calls to find.
        double searchStart = Numbers.getInteger(Settings.get("ext_mobile_mapping.photopositionservice.search.start"), 50);
        double searchStep = Numbers.getInteger(Settings.get("ext_mobile_mapping.photopositionservice.search.step"), 25);
        double searchRange = Numbers.getInteger(Settings.get("ext_mobile_mapping.photopositionservice.search.stop"), 500);
        // The sort uses 3D distance only when the source coordinate has Z, and the force2d setting
        // turns that off.
        boolean search3D = CoordinateModel.hasZ(sourceCoordinate);
        if(Numbers.getBoolean(Settings.get( "ext_mobile_mapping.photopositionservice.search.force2d"),false))
            search3D = false; //uses Setting to force 2D search

        // create local crs for search
        CRS geographicCRS = null;
        try {

            // The source is converted to CRS 4326, and its X and Y are taken as longitude and
            // latitude in degrees, then converted to radians for the local plane.
            Coordinate geographic = new CRSTransform(sourceCRS, "4326").transform(sourceCoordinate);
            double longitude = geographic.getX() ;
            double latitude = geographic.getY() ;
            geographicCRS = LocalGeoGraphicPlane.createLocalCRS(null, CRSFactory.getCRS("4326"), longitude*(Math.PI/180), latitude*(Math.PI/180), true);
            // This code names the temporary CRS both in the search filter and as the key of the
            // positions' coordinates map.
            final String geographicCRSCode = "" + geographicCRS.getCode();

            // search
            List<PhotoPosition> positions = new ArrayList<>();
            double range = searchStart;

            // Each pass repeats the whole search over a larger square, instead of only the added
            // ring.
            while(range <= searchRange) {

                Message.print("PhotoPositionTask","Searching distance " + range + "m");

                // Square bounds from -range to +range on both axes, around the local origin.
                SpatialBounds search = new SpatialBounds();
                search.addXY(-range,-range);
                search.addXY(range, range);

                // search positions
                PhotoPositionFilter filter = PhotoPositionFilter.createSpatial(search, geographicCRSCode);
                // The list is cleared because each pass returns every position within the larger
                // square, including those found before.
                positions.clear();
                // Passes maxCount -1 so no position is cut off before sorting, and uses raw
                // coordinates in the local CRS purely for measuring distance.
                positions.addAll(find(manager, user,  mappingUser,projectNames,filter, new String[] {geographicCRSCode}, true, -1));

                // early exit?
                if(positions.size() >= maxCount)
                    break;

                // When the stop value is reached without enough positions, the result of the last
                // and widest search is kept.
                range += searchStep;
            }
            // found closest photos or none
            if(positions.size() > 0) {
                // sort ascending distance
                if(search3D){
                    // Sorts in ascending order of 3D distance from the local origin, so the
                    // nearest photo comes first.
                    Collections.sort(positions, new Comparator<PhotoPosition>() {

                        @Override
                        public int compare(PhotoPosition o1, PhotoPosition o2) {
                            double d1 = CoordinateUtils.distance3D(o1.coordinates.get(geographicCRSCode), origin);
                            double d2 = CoordinateUtils.distance3D(o2.coordinates.get(geographicCRSCode), origin);
                            if(d1 < d2)
                                return -1;
                            // Equal distances compare as 0, which leaves tied positions in their
                            // found order, because Collections.sort is stable.
                            if(d1 == d2)
                                return 0;
                            return 1;
                        }
                    });

                } else {
                    Collections.sort(positions, new Comparator<PhotoPosition>() {

                        @Override
                        public int compare(PhotoPosition o1, PhotoPosition o2) {
                            // Same ordering as above, but measured in the horizontal plane only.
                            double d1 = CoordinateUtils.distance2D(o1.coordinates.get(geographicCRSCode), origin);
                            double d2 = CoordinateUtils.distance2D(o2.coordinates.get(geographicCRSCode), origin);
                            if(d1 < d2)
                                return -1;
                            if(d1 == d2)
                                return 0;
                            return 1;
                        }
                    });
                }

                // Takes the nearest maxCount positions, or all of them when fewer were found. The
                // subList is a view backed by positions.
                List<PhotoPosition> posList=positions.subList(0, Math.min(positions.size(), maxCount));

                for(PhotoPosition pp: posList) {

                    // The local-CRS coordinate is removed, since that CRS is dropped before the
                    // caller sees the result.
                    pp.coordinates.remove(geographicCRSCode);
                    //Calculate coordinates in all requested crsCodes

                    String orignialPositionCRS = pp.originalCRS;
                    // Recomputes the position in the object's original CRS, this time honouring
                    // the caller's useRawCoordinate, which the search itself ignored.
                    Coordinate originalPositionCoordinates = getPhotoCoordinate(pp.project, pp.projectUser,orignialPositionCRS, pp.object, useRawCoordinate);

                    for(String outputCRS : crsCodes){

                        // The coordinate is stored directly when the output code equals the
                        // original CRS, and transformed from a copy otherwise.
                        if(orignialPositionCRS.equals(outputCRS)) {
                            pp.coordinates.put(orignialPositionCRS , originalPositionCoordinates);
                        } else {
                            pp.coordinates.put(outputCRS, CRSTransform.transformCoordinate(originalPositionCoordinates.copy(), orignialPositionCRS, outputCRS));
                        }
                    }
                }
                return posList;
            }
        } finally {
            // clean up local crs
            LocalGeoGraphicPlane.dropLocalCRS(geographicCRS, true);
        }
        // When no positions were found at any range, the result is null rather than an empty list.
        return null;
    }
}
