/*
 * Keeps a point dataset in the file bluranderase.ovf inside the extension's metadata directory,
 * holding one point per photo with the photo id, user name and creation time as attributes.
 * createDataSetIfNotExists builds that file with model 1, and the write and delete methods expect
 * that model when they open the file. The write and delete methods open the file in a private
 * orbit client, change it, save only when something changed, and close it again. The dataset-list
 * methods work on the application's own orbit client, so the list shows the file's saved state
 * only after an open or refresh. Errors are printed and never thrown; the boolean methods return
 * false on failure.
 */
package com.torvibex.app.ext.blurring.control;

import com.torvibex.app.ext.blurring.BlurringExtension;
import com.torvibex.app.ext.blurring.objects.BlurViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.util.blurring.AnnotateImageObject;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.detector.dataset.AnnotatedDataSet;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObjects;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps no blur data in memory; every method derives the file path again from the extension's
 * current metadata directory.
 */
public class BlurDescriptionDataSet
{
    /** attribute id NAME */
    public static final String ATTR_NAME = "NAME";

    /** attribute id name */
    public static final String AD_NAME = "Name";

    /** attribute id USER */
    public static final String ATTR_USER = "USER";

    /** attribute id name */
    public static final String AD_USER = "User";

    /** attribute id CR_DATE */
    public static final String ATTR_DATE = "CR_DATE";

    /** attribute id name */
    public static final String AD_DATE = "Created Date";


    /** reference to the blurring extension */
    private BlurringExtension extension;

    /** reference to the application */
    private Application application;

    /** reference to the orbit-client */
    private I_OrbitClient orbitClient;

    /** path of the dataset opened in the dataset-list */
    private String dataSetPath;


    /**
     * Create an object for the blur descriptions.
     *
     * @param extension
     */
    public BlurDescriptionDataSet(BlurringExtension extension)
    {
        this.extension = extension;
        // The application supplies the shared orbit client and the dataset list used by the
        // dataset-list methods.
        this.application = this.extension.getApplication();

        // create an orbit client session
        try
        {
            // Writes and deletes go through this private client, while the dataset-list methods
            // use the application's client.
            this.orbitClient = OrbitClientFactory.create();
            this.orbitClient.open();
        }
        catch(Exception e)
        {
            // If creating or opening fails, the error is only printed; later calls that use
            // orbitClient then fail inside their own try blocks and report it there.
            Message.printError("BlurDescriptionDataSet", e, "Error while open an intern orbit client.");
        }
    }


    /**
     * Get the blur description ovf-file in the given folder.
     *
     * @param outputFolder output folder
     * @return the ovf-file or null
     */
    private static File getBlurDescriptionFile(File outputFolder)
    {
        // A null directory yields null, and every caller treats that as nothing to do: void
        // methods return, boolean methods return false.
        if(outputFolder == null)
            return null;

        // The file name is fixed, so there is one description dataset per metadata directory.
        return new File(outputFolder, "bluranderase.ovf");
    }

    /**
     * Close the dataset with the blur descriptions in the dataset-list.
     */
    public void closeDataSetInDataSetList()
    {
        try
        {
            // dataSetPath is the path this object last opened in the list; it is closed only if
            // still open there, and is cleared either way.
            if(dataSetPath != null)
            {
                if(application.getOrbitClient().findDataSet(dataSetPath) != null)
                    application.getOrbitClient().closeDataSet(dataSetPath);
                dataSetPath = null;
            }

            // The current file path is also closed, which covers a dataset opened without setting
            // dataSetPath or a path that differs from the stored one.
            File outputFile = getBlurDescriptionFile(this.extension.getMetaDataDirectory());
            if(outputFile == null)
                return;

            String datasetName = outputFile.getAbsolutePath();
            // The findDataSet check keeps closeDataSet from being called for a dataset that is not
            // open.
            if(application.getOrbitClient().findDataSet(datasetName) != null)
                application.getOrbitClient().closeDataSet(datasetName);
        }
        catch(Exception e)
        {
            Message.printError("BlurDescriptionDataSet", e, "Error while close blur description dataset in datasetlist.");
        }
    }

    /**
     * Open the dataset with the blur descriptions in the dataset-list.
     */
    public void openDataSetInDataSetList()
    {
        try
        {
            File outputFile = getBlurDescriptionFile(this.extension.getMetaDataDirectory());
            if(outputFile == null)
                return;

            String datasetName = outputFile.getAbsolutePath();
            // Opens only when the dataset is not open yet; if it already is, nothing changes and
            // dataSetPath is left as it was.
            if(application.getOrbitClient().findDataSet(datasetName) == null)
            {
                I_DataSet dataSet = application.getOrbitClient().openDataSet(datasetName);
                if(dataSet != null)
                {
                    this.dataSetPath = datasetName;

                    // get item in dataset-list and update surface
                    DataSetList datasetList = application.getDataSetList();
                    // The list item is looked up by the dataset's own name, not by the file path.
                    DataSetItem dataSetItem = datasetList.find(dataSet.getDataSetName());
                    if(dataSetItem != null)
                    {
                        // A newly opened description dataset is made the selected and visible item
                        // so the user sees it at once.
                        datasetList.setSelected(dataSetItem);
                        dataSetItem.setVisible(true);
                        datasetList.refreshDisplay();
                    }
                }
            }
        }
        catch(Exception e)
        {
            Message.printError("BlurDescriptionDataSet", e, "Error while open blur description dataset in datasetlist.");
        }
    }

    /**
     * Refresh the dataset with the blur descriptions in the dataset-list.
     */
    public void refreshDataSetInDataSetList()
    {
        try
        {
            File outputFile = getBlurDescriptionFile(this.extension.getMetaDataDirectory());
            if(outputFile == null)
                return;
            String datasetName = outputFile.getAbsolutePath();
            DataSetList datasetList = application.getDataSetList();
            // Refreshes only when the dataset already appears in the list under its file path;
            // otherwise nothing is opened.
            DataSetItem dataSetItem = datasetList.find(datasetName);
            if(dataSetItem == null)
                return;
            // Selection and visibility are read before closing, so the item found after reopening
            // can get them back.
            boolean selected = dataSetItem.isSelected();
            boolean visible = dataSetItem.isVisible();

            // close dataset
            application.getOrbitClient().closeDataSet(datasetName);
            dataSetPath = null;

            // open dataset
            I_DataSet dataSet = application.getOrbitClient().openDataSet(datasetName);
            if(dataSet != null)
            {
                this.dataSetPath = datasetName;

                // get item in dataset-list and update surface
                dataSetItem = datasetList.find(dataSet.getDataSetName());
                if(dataSetItem != null)
                {
                    // Only true states are set again; a false state is left as the reopened item
                    // has it.
                    if(selected)
                        datasetList.setSelected(dataSetItem);

                    if(visible)
                        dataSetItem.setVisible(true);

                    datasetList.refreshDisplay();
                }
            }
        }
        catch(Exception e)
        {
            Message.printError("BlurDescriptionDataSet", e, "Error while refresh blur description dataset in datasetlist.");
        }
    }

    /**
     * If the blur description dataset file does not exists, this dataset will be created.
     * The dataset will not be openend in the dataset-list!
     */
    public void createDataSetIfNotExists()
    {
        try
        {
            File outputFile = getBlurDescriptionFile(this.extension.getMetaDataDirectory());
            if(outputFile == null)
                return;

            // An existing file is never rebuilt, so only the first call for a metadata directory
            // creates the dataset.
            if(outputFile.exists() == false)
            {
                // define model
                String datasetName = outputFile.getPath();
                // The dataset is opened in the private client, given its model, saved and closed,
                // and stays out of the dataset list.
                I_DataSet dataSet = orbitClient.openDataSet(datasetName);
                CoordinateModel coordModel = CoordinateModel.CM_3D;
                // The model id 1 is the id that every write and delete method asks for with
                // getModel(1L).
                ModelDefinition modelDef = new ModelDefinition(1L, "Model", coordModel, 1, 0);

                // attribute set
                AttributeSetDefinition setDef = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
                // Attributes are added in the order NAME, USER, CR_DATE;
                // createBlurDescriptionObject passes its values in that same order: photo id, user
                // name, date string.
                AttributeDefinition attDef = new AttributeDefinition(ATTR_NAME, null, 8, null);
                attDef.setUserName(AD_NAME);
                setDef.add(attDef);
                attDef = new AttributeDefinition(ATTR_USER, null, 8, null);
                attDef.setUserName(AD_USER);
                setDef.add(attDef);
                attDef = new AttributeDefinition(ATTR_DATE, null, 8, null);
                attDef.setUserName(AD_DATE);
                setDef.add(attDef);
                modelDef.addAttributeSet(setDef);

                // create an own default model object
                Model model = Model.create(modelDef);
                dataSet.setModels(new Model[] {model});

                // write surface to ovf-file
                DataSetDescription datasetDesc = new DataSetDescription(datasetName);
                datasetDesc.setUserName("Blur Descriptions");
                // The extension's mapping CRS is used when set, otherwise the code 4326; the write
                // methods later read this CRS back as the target for transformed photo positions.
                String crs = extension.getMappingCRS();
                if(crs != null)
                    datasetDesc.setCRS(crs);
                else
                    datasetDesc.setCRS("4326");
                // The description and model definition go to a file beside the dataset with the
                // "ord" extension.
                ResourceDescriptor.writeFile(Files.replaceExtension(datasetName, "ord"), datasetDesc, new ModelDefinition[] {modelDef});

                // copy mapping style
                File file = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/ext/bluranderase/bluranderase.olg"));
                // The style file is copied only when present; without it the dataset is created
                // without a style file.
                if(file.exists())
                    Files.copyFile(file, new File(Files.replaceExtension(datasetName, "olg")), null);

                // save the extended dataset
                dataSet.save();
                // The dataset is closed after saving, so each later write opens the saved file
                // afresh.
                orbitClient.closeDataSet(datasetName);
            }
        }
        catch(Exception e)
        {
            // Failure is only printed; callers get no signal, and later writes fail on their own
            // when opening the file.
            Message.printError("BlurDescriptionDataSet", e, "Error while create blur-descriptions dataset");
        }
    }

    /**
     * Get an object id that no object of the model uses yet.
     *
     * @param model
     * @return next free object id
     */
    private static long getNextObjectId(Model model)
    {
        // Starting from the object count and taking the highest id gives, for example, ids {1, 5}:
        // count 2, highest 5, result 6; an empty model gives 1. Every object is scanned on each
        // call.
        final int objectCount = model.getObjectCount();
        long maxId = objectCount;
        for(int i = 0; i < objectCount; i++)
            maxId = Math.max(maxId, model.getObject(i).getObjectId());
        return maxId + 1;
    }

    /**
     * Close the blur description dataset in the private orbit client.
     */
    private void closeDataSetInOrbitClient()
    {
        try
        {
            File outputFile = getBlurDescriptionFile(this.extension.getMetaDataDirectory());
            // Uses the same absolute path as the write methods; any exception is swallowed because
            // this only runs on error paths where the dataset may not be open.
            if(outputFile != null)
                orbitClient.closeDataSet(outputFile.getAbsolutePath());
        }
        catch(Exception e)
        {
            // nothing open to close
        }
    }

    /**
     * Create a blur-description-object
     *
     * @param model
     * @param crsTo
     * @param pw
     * @param photoId
     * @param username
     * @return new object
     * @throws Exception
     */
    private static SpatialInformationObject createBlurDescriptionObject(Model model, String crsTo, ObjectWrapper pw, String photoId, String username) throws Exception
    {
        // The new object id is one more than the highest id in use, and at least one more than the
        // current object count; for example, 3 objects with ids up to 3 give id 4.
        SpatialInformationObject obj = new SpatialInformationObject(getNextObjectId(model), null, null);

        // The default attribute set id is the one createDataSetIfNotExists used for its
        // definition.
        ModelDefinition modelDef = model.getDefinition();
        AttributeSetDefinition setDef = modelDef.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);

        Date date = new Date();
        // The creation time is stored as a string formatted with DATETIME_FORMAT, taken when each
        // object is built.
        String dateString = AttributeContentTypes.DATETIME_FORMAT.format(date);
        // The value array must follow the definition order NAME, USER, CR_DATE, or values land in
        // the wrong attributes.
        obj.addAttributeSet(AttributeSet.create(setDef, 0L, new Object[] {photoId, username, dateString}, true));

        // set object geometry
        String crsFrom = pw.getDataSet().getDataSetDescription().getCRS();
        SpatialInformationObject originalObject = pw.getObject();
        Object position;
        CoordinateModel coordinateModel = modelDef.getCoordinateModel();
        // A 2D model takes the centroid of the photo geometry; any other model takes the 3D centre
        // of its bounds, which applies to the CM_3D model built by createDataSetIfNotExists.
        if(coordinateModel.same(CoordinateModel.CM_2D))
            position = originalObject.getSpatialObject().getCentroid();
        else
            position = originalObject.getSpatialObjectBounds().getCenter3D();
        // The position is transformed from the photo's CRS into the description dataset's CRS and
        // stored as one point.
        obj.setSpatialObject(SpatialPoint.create(coordinateModel, CRSTransform.transformCoordinate((Coordinate)position, crsFrom, crsTo)));

        return obj;
    }

    /**
     * This method will write a photoviewer-list to the blur-description dataset.
     * The dataset will be opend, closed and saved!
     *
     * @param photoViewerList
     * @return success
     */
    public boolean writeBlurDescription(ArrayList<BlurViewer> photoViewerList)
    {
        try
        {
            // A null or empty list returns false before the dataset is opened.
            if(photoViewerList == null || photoViewerList.size() == 0)
                return false;

            File outputFile = getBlurDescriptionFile(this.extension.getMetaDataDirectory());
            if(outputFile == null)
                return false;

            // changed decides both whether to save and the return value, so the result is false
            // also when every photo is already recorded.
            boolean changed = false;

            // get model to save object
            I_DataSet dataSet = orbitClient.openDataSet(outputFile.getAbsolutePath());
            // The target CRS is read from the stored dataset, i.e. the CRS set when the file was
            // created.
            String crsTo = dataSet.getDataSetDescription().getCRS();
            Model model = dataSet.getModel(1L);
            ModelDefinition modelDef = model.getDefinition();

            // One user name is taken for the whole batch.
            String username = Start.getUsername();

            for(int i = 0; i < photoViewerList.size(); i++)
            {
                BlurViewer blurViewer = photoViewerList.get(i);
                IPhotoViewer photoViewer = blurViewer.getPhotoViewer();
                ObjectWrapper pw = photoViewer.getMapObject();
                // Viewers without a map object are skipped, since the point position comes from
                // that object.
                if(pw != null)
                {
                    String photoId = photoViewer.getPhotoId();
                    Message.print("BlurDescriptionDataSet", "Photo-ID : " + photoId);

                    if(photoId != null)
                    {
                        // check if already saved
                        AttributeRestriction restriction = new AttributeRestriction(modelDef.getId());
                        // Finds objects whose NAME equals the photo id; any match means the photo
                        // is skipped and no second point is added for it.
                        restriction.add(new AttributeRestrictionItem("Attributes", ATTR_NAME, new Object[] {photoId}, false));
                        ObjectHolder[] holders = dataSet.findObjects(restriction);
                        if(holders.length == 0)
                        {
                            Message.print("BlurDescriptionDataSet", "Save blur-description for photo ID '" + photoId + "'");
                            model.addObject(createBlurDescriptionObject(model, crsTo, pw, photoId, username), true);

                            changed = true;
                        }
                    }
                }
            }

            // save
            if(changed)
                dataSet.save();

            // The dataset is closed whether or not anything was saved.
            orbitClient.closeDataSet(outputFile.getAbsolutePath());

            return changed;
        }
        catch(Exception e)
        {
            Message.printError("BlurDescriptionDataSet", e, "Error while write blur-description");
            // Closes the private copy so the next call opens the file afresh.
            closeDataSetInOrbitClient();
            return false;
        }
    }

    /**
     * This method will write a photo-wrapper-list to the blur-description dataset.
     * The dataset will be opend, closed and saved!
     *
     * @param photoWrapperList
     * @return success
     */
    public boolean writeBlurDescriptionsWithPhotoWrappers(ArrayList<ObjectWrapper> photoWrapperList)
    {
        try
        {
            Message.print("BlurDescriptionDataSet", "Write photo wrappers to blur description dataset");

            if(photoWrapperList == null || photoWrapperList.size() == 0)
                return false;

            Project project = extension.getProject();
            // Without a project this returns false before the dataset is opened.
            if(project == null)
                return false;

            File outputFile = getBlurDescriptionFile(this.extension.getMetaDataDirectory());
            if(outputFile == null)
                return false;

            boolean changed = false;

            // get model to save object
            I_DataSet dataSet = orbitClient.openDataSet(outputFile.getAbsolutePath());
            String crsTo = dataSet.getDataSetDescription().getCRS();
            Model model = dataSet.getModel(1L);
            ModelDefinition modelDef = model.getDefinition();

            String username = Start.getUsername();

            Message.print("BlurDescriptionDataSet", "Name project : " + project.getName());

            ProjectType projectType = project.getType();
            // Only a LocalProject gets descriptions; any other project type opens and closes the
            // dataset, adds nothing and returns false.
            if(projectType instanceof LocalProject)
            {
                LocalProject lp = (LocalProject)projectType;
                int photoWrapperCount = photoWrapperList.size();

                Message.print("BlurDescriptionDataSet", "Number of photos : " + photoWrapperCount);
                for(int i = 0; i < photoWrapperCount; i++)
                {
                    ObjectWrapper pw = photoWrapperList.get(i);
                    if(pw != null)
                    {
                        // The photo id comes from the panorama viewer for the wrapper, not from a
                        // photo viewer as in writeBlurDescription.
                        String photoId = extension.getPanoramaViewer().getPhotoId(pw);
                        Message.print("BlurDescriptionDataSet", "Photo-ID : " + photoId);
                        if(photoId != null)
                        {
                            // check if already saved
                            AttributeRestriction restriction = new AttributeRestriction(modelDef.getId());
                            restriction.add(new AttributeRestrictionItem("Attributes", ATTR_NAME, new Object[] {photoId}, false));
                            ObjectHolder[] holders = dataSet.findObjects(restriction);
                            if(holders.length == 0)
                            {
                                Message.print("BlurDescriptionDataSet", "Save blur-description for photo ID '" + photoId + "'");
                                model.addObject(createBlurDescriptionObject(model, crsTo, pw, photoId, username), true);

                                changed = true;
                            }

                            // check the blurring files of the photo in the local project
                            String[] imageFileNames = lp.getPhotoImageFileNames(pw);
                            if(imageFileNames != null && imageFileNames.length != 0)
                            {
                                // The folder name, camera name, first image file name and photo
                                // coordinate are passed to checkBlurringFiles.
                                String projectFolderName = project.getPhotoName(pw);
                                String cameraName = PhotoProject.getCameraName(pw.asDataSetObject());
                                CRSCoordinate center = null;
                                String crsFrom = pw.getDataSet().getDataSetDescription().getCRS();
                                SpatialInformationObject tmpObject = pw.getObject();
                                // The photo coordinate is taken in the CRS of the photo's own
                                // dataset, not transformed to the description CRS.
                                center = AnnotatedDataSet.getPhotoCoord(crsFrom, tmpObject);

                                // Only the first image file name is passed, even when the photo
                                // has several.
                                lp.checkBlurringFiles(projectFolderName, cameraName, imageFileNames[0], center);
                            }
                        }
                    }
                }

                // save
                if(changed)
                    dataSet.save();

            }

            orbitClient.closeDataSet(outputFile.getAbsolutePath());

            return changed;
        }
        catch(Exception e)
        {
            Message.printError("BlurDescriptionDataSet", e, "Error while write blur-description with photo wrappers");
            closeDataSetInOrbitClient();
            return false;
        }
    }

    /**
     * This method will write a blur annotation object list to the blur-description dataset.
     * The dataset will be opend, closed and saved!
     *
     * @param blurAnnotateImageObjectList
     * @param progressMonitor
     * @return success
     */
    public boolean writeBlurDescriptionWithBlurAnnotationObjects(ArrayList<AnnotateImageObject> blurAnnotateImageObjectList, ProgressMonitor progressMonitor)
    {
        try
        {
            Message.print("BlurDescriptionDataSet", "Write blur annotation objects to blur description dataset");

            if(blurAnnotateImageObjectList == null || blurAnnotateImageObjectList.size() == 0)
                return false;

            int blurAnnotateImageObjectCount = blurAnnotateImageObjectList.size();
            Message.print("BlurDescriptionDataSet", "Number of blur annotation objects : " + blurAnnotateImageObjectCount);

            File outputFile = getBlurDescriptionFile(this.extension.getMetaDataDirectory());
            if(outputFile == null)
            {
                Message.printError("BlurDescriptionDataSet", "No ovf file found to write blur annotation objects!");
                return false;
            }

            boolean changed = false;

            // get model to save object
            I_DataSet dataSet = orbitClient.openDataSet(outputFile.getAbsolutePath());
            String crsTo = dataSet.getDataSetDescription().getCRS();
            Model model = dataSet.getModel(1L);

            // get existing PhotoIds
            final int objectCount = model.getObjectCount();
            final ArrayList<String> existingPhotoIdList = new ArrayList<String>();
            for(int i = 0; i < objectCount; i++)
            {
                SpatialInformationObject objectTmp = model.getObject(i);
                // The attribute is cast to String; a value of another type throws and ends in the
                // catch below.
                Object photoIdAttributeObject = objectTmp.getAttribute(model.getDefinition(), "Attributes", ATTR_NAME);
                if(photoIdAttributeObject != null)
                {
                    String photoIdAttr = (String)photoIdAttributeObject;
                    if(existingPhotoIdList.contains(photoIdAttr) == false)
                        existingPhotoIdList.add(photoIdAttr);
                }
            }
            Message.print("BlurDescriptionDataSet", "Number of existing photo-id's in blur description dataset : " + existingPhotoIdList.size());

            String username = Start.getUsername();

            // The task spans the object count and the position is set to the index before each
            // item, so the last position reported is count minus one.
            if(progressMonitor != null)
                progressMonitor.newTask("Write descriptions", 0.0, blurAnnotateImageObjectCount);
            for(int i = 0; i < blurAnnotateImageObjectCount; i++)
            {
                if(progressMonitor != null)
                    progressMonitor.position(i);

                AnnotateImageObject aio = blurAnnotateImageObjectList.get(i);
                ObjectWrapper pw = aio.getPhotoWrapper();
                String photoId = extension.getPanoramaViewer().getPhotoId(pw);
                // Objects without a photo id are reported as errors and skipped; ids already
                // recorded are skipped with a plain message.
                if(photoId == null)
                {
                    Message.printError("BlurDescriptionDataSet", "No photo ID found!");
                    continue;
                }
                else if(existingPhotoIdList.contains(photoId))
                {
                    Message.print("BlurDescriptionDataSet", "Photo ID already in list!");
                    continue;
                }

                // new blur-description
                model.addObject(createBlurDescriptionObject(model, crsTo, pw, photoId, username), false);

                changed = true;

                // Adding the id here makes a second annotation object for the same photo in this
                // list skip too.
                existingPhotoIdList.add(photoId);
            }

            // save
            if(changed)
                dataSet.save();

            orbitClient.closeDataSet(outputFile.getAbsolutePath());

            return changed;
        }
        catch(Exception e)
        {
            Message.printError("BlurDescriptionDataSet", e, "Error while write blur-description with blur annotation objects");
            closeDataSetInOrbitClient();
            return false;
        }
    }

    /**
     * This method will delete objects in the blur description dataset.
     * The dataset will be opend, closed and saved!
     *
     * @param ignorePhotoWrapperList
     * @param progressMonitor
     * @return success
     */
    public boolean deleteObjectsInBlurDescriptionDataSet(ArrayList<ObjectWrapper> ignorePhotoWrapperList, ProgressMonitor progressMonitor)
    {
        try
        {
            Message.print("BlurDescriptionDataSet", "Delete objects in blur description dataset");

            File outputFile = getBlurDescriptionFile(this.extension.getMetaDataDirectory());
            if(outputFile == null)
            {
                return false;
            }

            // Photo ids in this list mark objects to keep; every other object is removed, and a
            // null or empty list removes all objects.
            ArrayList<String> ignorePhotoIdList = new ArrayList<String>();
            int photoWrapperCount = 0;
            if(ignorePhotoWrapperList != null)
            {
                photoWrapperCount = ignorePhotoWrapperList.size();
                for(int i = 0; i < photoWrapperCount; i++)
                {
                    ObjectWrapper pw = ignorePhotoWrapperList.get(i);
                    String photoId = extension.getPanoramaViewer().getPhotoId(pw);
                    Message.print("BlurDescriptionDataSet", "Photo-ID : " + photoId);
                    // Wrappers whose photo id is null add nothing, so they protect no object.
                    if(photoId != null)
                        ignorePhotoIdList.add(photoId);
                }
            }

            Message.print("BlurDescriptionDataSet", "Number of photo ids to ignore : " + ignorePhotoIdList.size());

            // get model to remove objects from
            I_DataSet dataSet = orbitClient.openDataSet(outputFile.getAbsolutePath());
            Model model = dataSet.getModel(1L);
            ModelDefinition modelDef = model.getDefinition();

            // get object ids to remove from blur description dataset
            final ArrayList<Long> removeObjectIdList = new ArrayList<Long>();
            final int objectCount = model.getObjectCount();
            if(progressMonitor != null)
                progressMonitor.newTask("Delete descriptions", 0.0, objectCount);
            // Ids are collected first and removed afterwards in one change, so the index loop runs
            // over an unchanged model.
            for(int i = 0; i < objectCount; i++)
            {
                if(progressMonitor != null)
                    progressMonitor.position(i);

                SpatialInformationObject objectTmp = model.getObject(i);
                Object photoIdAttributeObject = objectTmp.getAttribute(modelDef, "Attributes", ATTR_NAME);
                // Objects without a NAME value are removed; values are compared as strings through
                // toString.
                if(photoIdAttributeObject != null && ignorePhotoIdList.contains(photoIdAttributeObject.toString()))
                    continue;

                removeObjectIdList.add(objectTmp.getObjectId());
            }

            // When nothing is to be removed, no change is made and no save happens.
            if(removeObjectIdList.size() > 0)
            {
                long[] objectIdArray = new long[removeObjectIdList.size()];
                for(int i = 0; i < objectIdArray.length; i++)
                    objectIdArray[i] = removeObjectIdList.get(i);
                RemoveObjects removeObjects = new RemoveObjects(model.getId(), objectIdArray);
                // All removals go into one RemoveObjects change for model 1, wrapped in a change
                // list.
                dataSet.change(DataSetChangeList.fromChange(removeObjects), true);

                dataSet.save();
            }

            orbitClient.closeDataSet(outputFile.getAbsolutePath());

            // true means the run finished, not that anything was removed, unlike the write
            // methods, which return whether something changed.
            return true;
        }
        catch(Exception e)
        {
            Message.printError("BlurDescriptionDataSet", e, "Error while delete objects in blur description dataset");
            // Closes the private copy so the next call opens the file afresh.
            closeDataSetInOrbitClient();
            return false;
        }
    }
}
