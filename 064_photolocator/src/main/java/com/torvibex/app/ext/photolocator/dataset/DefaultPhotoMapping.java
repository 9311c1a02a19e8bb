package com.torvibex.app.ext.photolocator.dataset;

import com.torvibex.app.ext.photolocator.I_PhotoLocatorSettings;
import com.torvibex.app.ext.photolocator.memo.TextMemo;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.app.ext.photolocator.thumb.I_ThumbnailProvider;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.style.TextValue;
import com.torvibex.orbit.core.render.style.TextValueAttachment;
import com.torvibex.orbit.core.render.style.TextValueCodec;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.annotation.AnnotationStorage;
import com.torvibex.orbitx.uif.annotation.AttributeLink;
import com.torvibex.orbitx.uif.annotation.UnscaledTexts;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This implementation of <code>I_PhotoMapping</code> creates a mapping that
 * contains 'Name','Image',... and definable memo attributes.
 *
 */
public class DefaultPhotoMapping implements I_PhotoMapping {

    /**
     * Fixed attributes are rebuilt by setDataSet and memo attributes by setMemo. getAttributes
     * lists the fixed ones first, then the memo ones. Prefix that stands for the dataset's parent
     * directory in stored image paths.
     */
    public static final String RELATIVE_PREFIX = "<DATASETDIR>";
    public static final String PROJECT_NAME_DEFAULT = "Default";
    public static final String ATTRIBUTE_NAME = "Name";
    public static final String ATTRIBUTE_PROJECT = "Project";
    public static final String ATTRIBUTE_IMAGE = "Image";
    public static final String ATTRIBUTE_ORIENTATION = "Orientation";
    public static final String ATTRIBUTE_ORIENTED = "Oriented";
    public static final String ATTRIBUTE_THUMB = "Thumbnail";

    private I_PhotoLocatorSettings settings;
    private List<AttributeDefinition> fixedAttributes;
    private List<AttributeDefinition> memoAttributes;

    private I_ThumbnailProvider thumbnailProvider;
    private Model[] thumbnailTemplate;
    private TextMemo memo;
    private String dataSet;

    /**
     * Create a new default photo mapping.
     * @param thumbnailProvider The thumbnail provider. This provider is used
     * to get the thumbnail images for the photo's.
     */
    public DefaultPhotoMapping(I_ThumbnailProvider thumbnailProvider){
        this.thumbnailProvider = thumbnailProvider;
        this.fixedAttributes = new ArrayList<AttributeDefinition>();
        this.memoAttributes = new ArrayList<AttributeDefinition>();

        // Fills the fixed attributes with the five base attributes; no Thumbnail attribute is
        // added while there is no dataset name.
        this.setDataSet(null);
    }

    /**
     * Set the importer settings.
     * @param settings The settings.
     */
    @Override
    public void setSettings(I_PhotoLocatorSettings settings){
        this.settings = settings;
    }

    /**
     * Get the importer settings.
     * @return Obtain the settings.
     */
    public I_PhotoLocatorSettings getSettings(){
        return this.settings;
    }

    @Override
    public void setDataSet(String dataSet){
        this.dataSet = dataSet;

        // Cleared first so repeated calls replace the list instead of appending duplicates.
        this.fixedAttributes.clear();
        AttributeDefinition nameAttribute = new AttributeDefinition(ATTRIBUTE_NAME, null, 8, null);
        AttributeDefinition imageAttribute = new AttributeDefinition(ATTRIBUTE_IMAGE, null, 8, null);
        AttributeDefinition projectAttribute = new AttributeDefinition(ATTRIBUTE_PROJECT, null, 8, null);
        AttributeDefinition orientationAttribute = new AttributeDefinition(ATTRIBUTE_ORIENTATION, null, 7, null);
        AttributeDefinition orientedAttribute = new AttributeDefinition(ATTRIBUTE_ORIENTED, null, 1, null);

        this.fixedAttributes.add(nameAttribute);
        this.fixedAttributes.add(imageAttribute);
        this.fixedAttributes.add(projectAttribute);
        this.fixedAttributes.add(orientationAttribute);
        this.fixedAttributes.add(orientedAttribute);

        // Marks Image as holding a url.
        AttributeContentTypes.defineProperty(imageAttribute, "url", true);

        if(dataSet != null){
            //In case of ovf file, add annotations to associate pictures ! 
            boolean isOvf = dataSet.toLowerCase().endsWith("ovf");
            if(isOvf){
                AttributeDefinition thumbAttribute = new AttributeDefinition(ATTRIBUTE_THUMB, null, 8, null);
                AttributeContentTypes.defineProperty(thumbAttribute, "annotations", true);
                AttributeContentTypes.defineProperty(thumbAttribute, "active-annotations", true);
                this.fixedAttributes.add(thumbAttribute);
            }
        }
    }

    @Override
    public String getDataSet(){
        return this.dataSet;
    }

    @Override
    public void setMemo(TextMemo memo){
        // Cleared even when memo is null, so a null memo removes all memo attributes. The memo
        // list is non-empty only while memo is non-null, which getValues relies on.
        this.memoAttributes.clear();
        this.memo = memo;

        if(this.memo != null){
            for(String memoName : this.memo.getNames()){
                AttributeDefinition memoAttribute = new AttributeDefinition(memoName, null, 8, null);
                this.memoAttributes.add(memoAttribute);
            }
        }
    }

    @Override
    public TextMemo getMemo() {
        return this.memo;
    }

    @Override
    public AttributeDefinition[] getAttributes(){
        List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
        attributes.addAll(this.fixedAttributes);
        attributes.addAll(this.memoAttributes);
        return attributes.toArray(new AttributeDefinition[0]);
    }

    @Override
    public AttributeDefinition findAttribute(String name){
        //Search in the fixed attributes.
        for(AttributeDefinition attribute : this.fixedAttributes){
            if(attribute.getName().equals(name)){
                return attribute;
            }
        }

        //Search in the memo attributes.
        for(AttributeDefinition attribute : this.memoAttributes){
            if(attribute.getName().equals(name)){
                return attribute;
            }
        }

        //The Attribute has not been found.
        return null;
    }

    @Override
    public void setValues(I_DataSet dataSet, ModelDefinition modelDefinition, SpatialInformationObject info, AttributeSetDefinition attributeSetDefinition, Photo photo){

        photo.setObjectId(info.getObjectId());

        // Only the first attribute set is read. An object with no sets leaves the photo's
        // direction untouched. Orientation must hold a Double and Oriented a Boolean.
        if(info.getAttributeSetCount()>0) {
            //Get the object attributes (only one set)
            Object[] values = info.getAttributeSetAt(0).getRawObjects();

            Double direction = (Double) values[attributeSetDefinition.indexOf(ATTRIBUTE_ORIENTATION)];
            Boolean hasDirection = (Boolean) values[attributeSetDefinition.indexOf(ATTRIBUTE_ORIENTED)];
            photo.setDirection(direction);
            photo.setHasDirection(hasDirection);
        }
    }

     /**
     * Get the values to store for the given photo. These values can be of type text,
     * boolean or numerical.
     * @param dataSet The dataset.
     * @param modelDefinition The modelDefinition.
     * @param attributeSetDefinition The attribute set definition.
     * @param photo The photo.
     * @return The object values.
     */
    @Override
    public Object[] getValues(I_DataSet dataSet, ModelDefinition modelDefinition, AttributeSetDefinition attributeSetDefinition, Photo photo){

        String name = photo.getName();
        String uniqueValue = this.getUniquePhotoValue(dataSet, this.settings, photo);
        String project = this.settings.getProjectName();

        // A photo stored without a project name goes under "Default".
        if(project == null){
            project = PROJECT_NAME_DEFAULT;
        }

        Double direction = photo.getDirection();
        Boolean hasDirection = photo.hasDirection();
        // Fixed placeholder; the thumbnail content itself is attached through an AttributeLink in
        // postSetupObject.
        String thumb = "thumbnail:xxx";

        if(this.settings.getCustomLocation() != null){
            uniqueValue = determineCustomLocation(this.settings.getCustomLocation(), photo);
        }else{
            //If the dataset is "local", we are storing file names,
            //in this case store a 'relative' name for the picture path.
            if(dataSet.isLocal()){
                uniqueValue = getRelativeFileName(dataSet.getDataSetName(), uniqueValue, RELATIVE_PREFIX);
            }
        }

        //Now, normally our attribute set contains all 'standard' attributes.
        Object[] values = new Object[attributeSetDefinition.size()];
        for(int i=0;i<this.fixedAttributes.size();i++){
            AttributeDefinition attributeDefinition = this.fixedAttributes.get(i);
            int index = attributeSetDefinition.indexOf(attributeDefinition.getName());
            // Expects isValid to have returned true for this attribute set; a missing name aborts
            // the whole write.
            if(index==-1){
                throw new RuntimeException("A validated attribute was not found in the given attributeset : "+attributeDefinition.getName());
            }
            if(attributeDefinition.getName().equals(ATTRIBUTE_NAME)){
                values[index] = name;
            }else if(attributeDefinition.getName().equals(ATTRIBUTE_IMAGE)){
                // Image holds the same value getUniquePhotoValue computes, which is what
                // getUniqueObjectAttribute points lookups at.
                values[index] = uniqueValue;
            }else if(attributeDefinition.getName().equals(ATTRIBUTE_PROJECT)){
                values[index] = project;
            }else if(attributeDefinition.getName().equals(ATTRIBUTE_ORIENTATION)){
                values[index] = direction;
            }else if(attributeDefinition.getName().equals(ATTRIBUTE_ORIENTED)){
                values[index] = hasDirection;
            }else if(attributeDefinition.getName().equals(ATTRIBUTE_THUMB)){
                values[index] = thumb;
            }
        }
        
        for(int i=0;i<this.memoAttributes.size();i++){
            AttributeDefinition attributeDefinition = this.memoAttributes.get(i);
            int index = attributeSetDefinition.indexOf(attributeDefinition.getName());
            if(index==-1){
                throw new RuntimeException("A validated memo attribute was not found in the given attributeset : "+attributeDefinition.getName());
            }
            values[index] = this.memo.getValue(attributeDefinition.getName(), photo.getMemoValues());
        }

        return values;
    }

    /**
     * Build the photo path in the given custom location.
     * @param customLocation The custom location.
     * @param photo The photo.
     * @return The photo path in the custom location.
     */
    public static String determineCustomLocation(String customLocation, Photo photo) {
        // Example: "c:/temp/" and photo file "IMG_1.jpg" give "c:/temp/IMG_1.jpg". Only the file
        // name is kept, not its folders.
        customLocation = Strings.rtrim(customLocation, '/');
        return customLocation + "/" + photo.getFile().getName();
    }

    @Override
    public void postSetupObject(ObjectWrapper wrapper, AttributeSetDefinition attributeSetDefinition, Photo photo) {
        // Only attribute sets that define Thumbnail get a thumbnail link.
        if(attributeSetDefinition.find(ATTRIBUTE_THUMB) == null){
            //Nothing to do, there's no thumbnail defined ! 
            return;
        }
        
        //The thumbnail template is loaded only once and copied for each photo.
        try {       
            // The template is cached after the first success. A failed load leaves it null, so the
            // next call retries and logs the warning below.
            if(this.thumbnailTemplate == null){
                this.thumbnailTemplate = loadThumbnailTemplate(this.settings.getTemplateDir());
            }
        } catch (Exception exception) {
            Message.printError("DefaultAttributeMapping", exception, "Error while loading thumbnail template!");
        }

        if(this.thumbnailTemplate != null){
            I_DataSet dataSet = wrapper.getDataSet();
            ModelDefinition modelDefinition = wrapper.getModelDefinition();
            Model[] template = this.thumbnailTemplate;
            long objectId = wrapper.getObjectId();

            //Only ovf datasets get a thumbnail AttributeLink.
            if(Files.getExtension(dataSet.getDataSetName()).equals("ovf")){
                this.settings.getTemplateDir();
                try {
                    // Works on a deep copy, so the cached template is never changed by one photo's
                    // text.
                    Model[] models = copyAndAdjustThumbnailTemplate(this.thumbnailProvider, template, photo);
                    AttributeSetDefinition thumbnailAttributeSetDefinition = attributeSetDefinition;
                    AttributeLink link = new AttributeLink(dataSet.getOrbitClient(), dataSet.getDataSetName(), modelDefinition.getId(), objectId, thumbnailAttributeSetDefinition.getName(), ATTRIBUTE_THUMB, 0);
                    link.setModels(models);
                } catch (Exception exception) {
                    Message.printError("DefaultAttributeMapping", exception, "Error while generating attribute dataset for thumbnail.  Thumb annotation will be empty.");
                }
            }
        }else{
            Message.printWarning("DefaultAttributeMapping", "Cannot set thumbnail : template not loaded.");
        }
    }

    /**
     * Returns null when the photo has no location. Otherwise the point uses the model's coordinate
     * model.
     */
    @Override
    public SpatialObject getSpatialObject(I_DataSet dataSet, ModelDefinition modelDefinition, Photo photo) {
        if(photo.hasLocation()){
            Coordinate coordinate = photo.getLocation(modelDefinition.getCoordinateModel());
            SpatialPoint point = new SpatialPoint(modelDefinition.getCoordinateModel(), new Coordinate[]{coordinate});

            return point;
        }
        return null;
    }

    @Override
    public void setSpatialObject(I_DataSet dataSet, ModelDefinition modelDefinition, SpatialObject spatialObject, Photo photo) {
        // Anything other than a point, or a point with no coordinates, leaves the photo's location
        // unchanged; only the first coordinate is used.
        if(spatialObject instanceof SpatialPoint){
            SpatialPoint point = (SpatialPoint)spatialObject;

            if(point.getCoordinateCount()>0){
                Coordinate coordinate = point.getCoordinate(0);
                photo.setLocation(coordinate);
            }
        }
    }

    @Override
    public boolean isValid(I_DataSet dataSet, ModelDefinition modelDefinition, AttributeSetDefinition attributeSetDefinition) {
        boolean ok;

        //Only point models are supported.
        if(modelDefinition.getSpatialObjectType() != 1){
            return false;
        }

        // Valid only for point models whose attribute set contains every fixed and every memo
        // attribute name. The && stops further lookups after the first miss.
        ok = true;

        //Check to see that all our fixed attributes are defined in the attribute set.
        for(AttributeDefinition attributeDefinition : this.fixedAttributes){
            ok = ok && (attributeSetDefinition.find(attributeDefinition.getName()) !=null);
        }

        //Check to see that all our memo attributes are defined in the attribute set.
        for(AttributeDefinition attributeDefinition : this.memoAttributes){
            ok = ok && (attributeSetDefinition.find(attributeDefinition.getName()) !=null);
        }

        return ok;
    }

    /**
     * Try to get a relative name and add a new prefix. If the file name
     * cannot be made relative to the dataset parent, 'fileName' is returned.
     * This is a utility function to make it easy to store references to other
     * files (like the path of the photo) in an relative way.
     * @param dataSetName The name of the dataset (the .OVF or .SHP file ...).
     * @param fileName The name which has to be made relatives.
     * @param prefix The prefix.
     * @return The relative filename.
     */
    public static String getRelativeFileName(String dataSetName, String fileName, String prefix){
        //Check input
        if(fileName == null){
            return fileName;
        }

        // Example: dataset "/data/photos.ovf", file "/data/img/a.jpg", prefix "<DATASETDIR>" gives
        // "<DATASETDIR>/img/a.jpg". A dataset name without a directory, like "photos.ovf", has no
        // parent, and the file name is returned unchanged.
        File directoryFile = new File(dataSetName);

        String parent = directoryFile.getParent();
        if(parent == null){
            return fileName;
        }
        if(parent != null && fileName.startsWith(parent)){
            return prefix+fileName.substring(parent.length());
        }else{
            return fileName;
        }
    }
    
    /**
     * Try to make an absolute path out of said relative path.
     * The prefix should be removed if present.  Once the prefix is removed, replace
     * it with the parent path.  If the relative path does not have the prefix, then
     * the absolute path is the unchanged relative file path and is returned.
     * @param dataSetName The name of the dataset (the .OVF or .SHP)
     * @param fileName The relative filename, which has to be made absolute.
     * @param prefix The prefix.
     * @return The absolute path.
     */
    public static String getAbsoluteFileName(String dataSetName, String fileName, String prefix){
        // Reverses getRelativeFileName. "<DATASETDIR>/img/a.jpg" with dataset "/data/photos.ovf"
        // gives "/data/img/a.jpg". Names without the prefix are returned unchanged.
        File directoryFile = new File(dataSetName);

        String parent = directoryFile.getParent();
        if(parent == null){
            return fileName;
        }
        
        if(fileName.startsWith(prefix)){
            return parent+fileName.substring(prefix.length());
        }
        else{
            return fileName;
        }
    }     


    /**
     * Copy and update the thumbnail template given the thumbnail information of the given photo.
     * @param thumbnailProvider The thumbnailProvider.
     * @param source The thumbnail template models.
     * @param photo The given photo.
     * @return The updated thumbnail template.
     */
    public static Model[] copyAndAdjustThumbnailTemplate(I_ThumbnailProvider thumbnailProvider, Model[] source, Photo photo) throws Exception{
        Model[] template = new Model[source.length];

        //Create a copy of the template models.
        for(int i=0;i<template.length;i++){
            Model model = source[i];
            Model copyModel = Model.create(model.getDefinition());
            for(SpatialInformationObject info : model.getObjects()){
                // Objects are copied with copy(true) so edits below stay in this photo's models.
                copyModel.addObject(info.copy(true), true);
            }
            template[i] = copyModel;
        }

        final int THUMB_W = 100;
        final int THUMB_H = 100;

        //Generate image
        BufferedImage buffer = thumbnailProvider.getThumbnailNow(photo.getFile(), photo.getUniqueValue()).getImage();
        BufferedImage thumbnail = ImageUtil.toBufferedImage(buffer);
        thumbnail = ImageUtil.resize(thumbnail, THUMB_W, THUMB_H, true);

        TextValueAttachment attachment = TextValueAttachment.createImage(thumbnail, new Properties());
        String content = photo.getDisplayName();
        TextValue textValue = new TextValue(content, new TextValueAttachment[]{attachment});
        // The image travels inside the encoded text value, together with the photo's display name.
        String text = TextValueCodec.encode(textValue);

        Model foundModel = null;
        //The text is stored in the 502 model.
        for(Model model : template){
            // No break, so if several models have id 502 the last one is used. If none matches,
            // the copies are returned without text.
            if(model.getId() ==502){
                foundModel = model;
            }
        }

        if(foundModel != null){
            // Assumes the matching model has at least one object; the callout is anchored at the
            // photo's longitude and latitude.
            SpatialInformationObject info = foundModel.getObject(0);
            UnscaledTexts.TEXT.setString(info, text);
            UnscaledTexts.CALLOUT_X.setDouble(info, photo.getLongitude());
            UnscaledTexts.CALLOUT_Y.setDouble(info, photo.getLatitude());
        }

        return template;
    }

     public static Model[] loadThumbnailTemplate(String templateDir)throws Exception{
        //Load the thumbnail template
        AnnotationStorage storage = AnnotationStorage.linkToFile(templateDir+File.separator + "thumbnail.oaf");
        ViewDefinition viewDefinition = new ViewDefinition(50000, 50000, 1, ViewDefinition.getResolutionFromDPI(72.0, CoordinateUnit._METER.getCode()));
        viewDefinition.setPointSystemArea(20.0, 20.0, 50000.0, 0);
        return storage.getModels(viewDefinition);
    }


    @Override
    public short getUniqueObjectAttributeSet(short s) {
        // Returns the given set unchanged.
        return s;
    }

    @Override
    public String getUniqueObjectAttribute() {
        return ATTRIBUTE_IMAGE;
    }

    @Override
    public String getUniquePhotoValue(I_DataSet dataSet, I_PhotoLocatorSettings settings, Photo photo) {
        // A custom location takes precedence. Otherwise local datasets store a path relative to
        // the dataset's directory, and other datasets store the file's path as is.
        String uniqueValue = photo.getFile().getPath();
        if(settings.getCustomLocation() != null){
            uniqueValue = determineCustomLocation(settings.getCustomLocation(), photo);
        }else{
            //If the dataset is "local", we are storing file names,
            //in this case store a 'relative' name for the picture path.
            if(dataSet.isLocal()){
                uniqueValue = getRelativeFileName(dataSet.getDataSetName(), uniqueValue, RELATIVE_PREFIX);
            }
        }
        return uniqueValue;
    }
}
