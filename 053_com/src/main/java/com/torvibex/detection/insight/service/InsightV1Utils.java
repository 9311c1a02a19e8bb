/*
 * Reads and writes version 1.0 insight XML: 3D box objects under Scene/Learning/Objects3D, and 2D
 * boxes listed per image. createModel defines the ten attributes that getSIO fills when it turns
 * an Object3D element into a box object. appendObject3DElement and fillInObject3DElement read
 * those same attributes back to write or update Object3D elements. readShots builds the
 * shot-id-to-image-path map that read2DBoxes must be given to resolve each ObjectsInImage entry.
 * export ties the writing path together: it builds the Scene/Learning/Objects3D skeleton, derives
 * a local CRS centred on the dataset, converts every box object and writes the file unless the run
 * was cancelled.
 */
package com.torvibex.detection.insight.service;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.insight.model.Insight2DBox;
import com.torvibex.detection.insight.scene.ContextSceneUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBoxUtil;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class provides utilities to read and write 3D feature of insight format version 1.0.<br>
 *
 */
final class InsightV1Utils {

    /**
     * Check if the given version is this version.
     */
    protected static boolean thisVersion(String version) {
        // Only the exact string "1.0" matches; null gives false instead of throwing, and variants
        // such as "1" or " 1.0" are rejected.
        return version == null ? false : version.equals("1.0");
    }

    /**
     * Get the 'Learning' child element of the given element.
     */
    protected static Element getLearningElement(Element element) {
        return XMLDocuments.getChildElement(element, "Learning");
    }

    /**
     * Append the 'Learning' element to the given XML document.
     */
    protected static Element appendLearningElement(Document document) {
        // Creates the document's Scene element, tags it with version "1.0" so thisVersion accepts
        // the file on reading, and nests Learning inside it; the returned Learning element is the
        // parent that appendObjects3DElement and the SRS definition are attached to.
        Element sceneElement = XMLDocuments.appendElement(document, "Scene", null);
        ContextSceneUtils.addVersion(sceneElement, "1.0");
        Element learningElement = XMLDocuments.appendElement(sceneElement, "Learning", null);
        return learningElement;
    }

    /**
     * Append the 'Objects3D' element to the given parent element.
     */
    protected static Element appendObjects3DElement(Element learningElement) {
        Element object3DsElement = XMLDocuments.appendElement(learningElement, "Objects3D", null);
        return object3DsElement;
    }

    /**
     * Get the 'Object3D' elements below the 'Objects3D' child of the given parent element.
     */
    protected static Element[] getObject3DElements(Element parentElement) {
        Element object3DsElement = XMLDocuments.getChildElement(parentElement, "Objects3D");
        // Looks up Objects3D first and then its Object3D children, so Object3D elements placed
        // directly under the parent are not returned.
        return XMLDocuments.getChildren2(object3DsElement, "Object3D");
    }

    /** Create model for insight 3d feature */
    protected static Model createModel() {
        // The ten attribute definitions below are added in the same order as the value array that
        // getSIO passes to AttributeSet.create, so adding, removing or reordering one here means
        // changing that array too.
        AttributeSetDefinition attributeSetDefinition = new AttributeSetDefinition(
                AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
                "Attributes");
        attributeSetDefinition.add(new AttributeDefinition("Id", null, 8, null));
        attributeSetDefinition.add(new AttributeDefinition("LabelInfo.LabelId", null, 8, null));
        attributeSetDefinition.add(new AttributeDefinition("Box3D.xmin", null, 7, null));
        attributeSetDefinition.add(new AttributeDefinition("Box3D.ymin", null, 7, null));
        attributeSetDefinition.add(new AttributeDefinition("Box3D.zmin", null, 7, null));
        attributeSetDefinition.add(new AttributeDefinition("Box3D.xmax", null, 7, null));
        attributeSetDefinition.add(new AttributeDefinition("Box3D.ymax", null, 7, null));
        attributeSetDefinition.add(new AttributeDefinition("Box3D.zmax", null, 7, null));
        // The two list attributes hold comma-joined ids, for example "3,5" and "10,11", which
        // getSIO builds from ImageObjectReference children and appendObject3DElement splits again
        // pair by pair.
        attributeSetDefinition.add(new AttributeDefinition("ImageObjectReference.ImageId.List", null, 8, null));
        attributeSetDefinition.add(new AttributeDefinition("ImageObjectReference.ObjectId.List", null, 8, null));

        // The model uses the 3D coordinate model, which getSIO reads back through
        // getCoordinateModel to build each box.
        ModelDefinition modelDefinition = new ModelDefinition(1L, "Model", CoordinateModel.CM_3D,
                6, 2);
        modelDefinition.addAttributeSet(attributeSetDefinition);

        return Model.create(modelDefinition);
    }

    /** Create spatial information object from the given {@code Object3D} element */
    protected static SpatialInformationObject getSIO(
            ModelDefinition modelDefinition, Element object3DElement, CRSTransform transform) {
        // Looks up the attribute set by the name "Attributes", the name createModel gives it, so
        // the model definition passed in is expected to come from createModel or use the same
        // layout.
        AttributeSetDefinition as = modelDefinition.findAttributeSet("Attributes");
        CoordinateModel coordinateModel = modelDefinition.getCoordinateModel();
        Element el = object3DElement;

        // Id and label default to "" when missing, but Long.parseLong further down throws
        // NumberFormatException on an empty or non-numeric Id, so every Object3D needs a numeric
        // Id.
        String idStr = XMLDocuments.getChildValue(el, "Id", "");
        String label = XMLDocuments.getChildValue(el, "LabelInfo/LabelId", "");

        // A missing box value falls back to "0.0", so an element without RotatedBox3D yields a
        // zero-size box at the origin; a present but non-numeric value makes the Double
        // constructor throw NumberFormatException.
        Double xmin = new Double(XMLDocuments.getChildValue(el, "RotatedBox3D/Box3D/xmin", "0.0"));
        Double ymin = new Double(XMLDocuments.getChildValue(el, "RotatedBox3D/Box3D/ymin", "0.0"));
        Double zmin = new Double(XMLDocuments.getChildValue(el, "RotatedBox3D/Box3D/zmin", "0.0"));
        Double xmax = new Double(XMLDocuments.getChildValue(el, "RotatedBox3D/Box3D/xmax", "0.0"));
        Double ymax = new Double(XMLDocuments.getChildValue(el, "RotatedBox3D/Box3D/ymax", "0.0"));
        Double zmax = new Double(XMLDocuments.getChildValue(el, "RotatedBox3D/Box3D/zmax", "0.0"));

        String imgIds = "";
        String objIds = "";
        // Joins the ImageId and ObjectId of each ImageObjectReference into two parallel comma
        // lists; references (3,10) and (5,11) give "3,5" and "10,11". A comma is added before
        // every entry except the first, so the lists never begin with a comma.
        Element imgObjRefs = XMLDocuments.getChildElement(el, "ImageObjectReferences");
        if(imgObjRefs != null) {
            boolean first = true;
            for (Element imgObjRef: XMLDocuments.getChildren2(imgObjRefs, "ImageObjectReference")) {
                if(!first) imgIds += ",";
                if(!first) objIds += ",";
                first = false;
                imgIds += XMLDocuments.getChildValue(imgObjRef, "ImageId", "");
                objIds += XMLDocuments.getChildValue(imgObjRef, "ObjectId", "");
            }
        }

        // The values are in the exact order of the definitions in createModel: Id, LabelId, the
        // six box bounds, then the two id lists.
        AttributeSet attributeSet = AttributeSet.create(as, 0L,
                new Object[]{idStr, label,
                        xmin, ymin, zmin, xmax, ymax, zmax,
                        imgIds, objIds}, true);

        // The box is built in file coordinates and only then transformed, so the attribute values
        // keep the untransformed numbers from the XML while the geometry is in the target CRS.
        SpatialArea spatialArea = SpatialBoxUtil.getNewSpatialBoxXYZ(coordinateModel, xmin, ymin, zmin, xmax, ymax, zmax);
        if(transform != null) {
            spatialArea.transform(transform, false);
        }

        SpatialInformationObject sio = SpatialInformationObject.create(Long.parseLong(idStr), spatialArea, attributeSet);
        return sio;
    }

    /** Fill in given 'Object3D' element with infos from the given spatial information object */
    protected static void fillInObject3DElement(
            ModelDefinition modelDefinition, SpatialInformationObject spatialInfoObject, Element[] object3DElements,
            CRSTransform transform) {
        // Shares its checks and corner extraction with appendObject3DElement; the difference is
        // that this method writes into an existing Object3D element found by Id instead of
        // appending a new one.
        SpatialObject sp = spatialInfoObject.getSpatialObject();

        if(sp instanceof SpatialArea == false) {
            Message.printWarning("InsightV1Utils", "No spatial area!");
            return;
        }

        // The transform is applied to the result of copy(), not to the spatial object held by
        // spatialInfoObject, so exporting does not move the caller's geometry.
        SpatialArea spatialArea = (SpatialArea)sp.copy();
        if(transform != null) {
            spatialArea.transform(transform, false);
        }
        SPath path = spatialArea.getPath();
        int numOfParts = path.getPartCount();
        // Each check below logs a warning and returns without touching the XML, so a malformed
        // object is skipped rather than stopping a batch.
        if(numOfParts != 6) {
            Message.printWarning("InsightV1Utils", "Spatial area has no 6 parts!");
            return;
        }

        Object idobj = spatialInfoObject.getAttribute(modelDefinition, "Attributes", "Id");
        if(idobj == null) {
            Message.printWarning("InsightV1Utils", "No attribute 'Id' found!");
            return;
        }
        String idStr = idobj.toString();

        // Parts 4 and 5 are read as bottom and top faces, which assumes the part layout of a
        // six-faced box; any other geometry has already been rejected by the part count check.
        SPart bottomPart = path.getPart(4); //bottom
        int bottomNbrOfCoords = bottomPart.getCoordinateCount();
        if(bottomNbrOfCoords != 4) {
            Message.printWarning("InsightV1Utils", "Bottom part has no 4 coordinates!");
            return;
        }

        SPart topPart = path.getPart(5); //top
        int topNbrOfCoords = topPart.getCoordinateCount();
        if(topNbrOfCoords != 4) {
            Message.printWarning("InsightV1Utils", "Top part has no 4 coordinates!");
            return;
        }

        // The bounds are taken by corner position: bottom corner 0 gives xmin, zmin and ymax,
        // corner 1 gives xmax, corner 2 gives ymin, and top corner 0 gives zmax. This relies on
        // the corner order of the box faces, so a box with a different corner order would get
        // swapped bounds.
        double xmin = bottomPart.getCoordinate(0).getX();
        double ymin = bottomPart.getCoordinate(2).getY();
        double zmin = bottomPart.getCoordinate(0).getZ();

        double xmax = bottomPart.getCoordinate(1).getX();
        double ymax = bottomPart.getCoordinate(0).getY();
        double zmax = topPart.getCoordinate(0).getZ();

        Object labelInfoObj = spatialInfoObject.getAttribute(modelDefinition, "Attributes", "LabelInfo.LabelId");
        // Unlike appendObject3DElement, the label stays null when absent, and null means the
        // existing LabelId text is left unchanged.
        String labelInfo = null;
        if(labelInfoObj != null) {
            labelInfo = labelInfoObj.toString();
        }

        //search for object with same id
        for (int i=0; i<object3DElements.length; i++) {
            Element obj3dEl = object3DElements[i];
            String idStr2 = XMLDocuments.getChildValue(obj3dEl, "Id", "");
            
            // Ids are compared as strings, so "7" and "07" do not match. Only the first matching
            // element is updated, and if none matches the method returns with no change and no
            // warning.
            if(idStr2.equals(idStr)) {
                //update the spatial area
                Element rotBoxEl = XMLDocuments.getChildElement(obj3dEl, "RotatedBox3D");
                Element box3dEl = XMLDocuments.getChildElement(rotBoxEl, "Box3D");
                Element xminEl = XMLDocuments.getChildElement(box3dEl, "xmin");
                xminEl.setTextContent(xmin+"");
                Element yminEl = XMLDocuments.getChildElement(box3dEl, "ymin");
                yminEl.setTextContent(ymin+"");
                Element zminEl = XMLDocuments.getChildElement(box3dEl, "zmin");
                zminEl.setTextContent(zmin+"");
                Element xmaxEl = XMLDocuments.getChildElement(box3dEl, "xmax");
                xmaxEl.setTextContent(xmax+"");
                Element ymaxEl = XMLDocuments.getChildElement(box3dEl, "ymax");
                ymaxEl.setTextContent(ymax+"");
                Element zmaxEl = XMLDocuments.getChildElement(box3dEl, "zmax");
                zmaxEl.setTextContent(zmax+"");

                //update the attributes
                if(labelInfo != null) {
                    Element lInfoEl = XMLDocuments.getChildElement(obj3dEl, "LabelInfo");
                    Element labelInfoEl = XMLDocuments.getChildElement(lInfoEl, "LabelId");
                    labelInfoEl.setTextContent(labelInfo);
                }
                // Returning here stops the search, so later elements that share the same Id keep
                // their old values.
                return; //found correct element and updated it
            }
        }
    }

    /** Append single 'Object3D' element to given parent element using given spatial information object and transform */
    protected static void appendObject3DElement(
            ModelDefinition modelDefinition, SpatialInformationObject spatialInfoObject, Element objects3DElement,
            CRSTransform transform) {
        // Performs the same validation and bound extraction as fillInObject3DElement, then appends
        // a complete new Object3D element instead of updating one.
        SpatialObject sp = spatialInfoObject.getSpatialObject();

        if(sp instanceof SpatialArea == false) {
            Message.printWarning("InsightV1Utils", "No spatial area!");
            return;
        }

        SpatialArea spatialArea = (SpatialArea)sp.copy();
        if(transform != null) {
            spatialArea.transform(transform, false);
        }
        SPath path = spatialArea.getPath();
        int numOfParts = path.getPartCount();
        if(numOfParts != 6) {
            Message.printWarning("InsightV1Utils", "Spatial area has no 6 parts!");
            return;
        }

        Object idobj = spatialInfoObject.getAttribute(modelDefinition, "Attributes", "Id");
        if(idobj == null) {
            Message.printWarning("InsightV1Utils", "No attribute 'Id' found!");
            return;
        }
        String idStr = idobj.toString();

        SPart bottomPart = path.getPart(4); //bottom
        int bottomNbrOfCoords = bottomPart.getCoordinateCount();
        if(bottomNbrOfCoords != 4) {
            Message.printWarning("InsightV1Utils", "Bottom part has no 4 coordinates!");
            return;
        }

        SPart topPart = path.getPart(5); //top
        int topNbrOfCoords = topPart.getCoordinateCount();
        if(topNbrOfCoords != 4) {
            Message.printWarning("InsightV1Utils", "Top part has no 4 coordinates!");
            return;
        }

        double xmin = bottomPart.getCoordinate(0).getX();
        double ymin = bottomPart.getCoordinate(2).getY();
        double zmin = bottomPart.getCoordinate(0).getZ();

        double xmax = bottomPart.getCoordinate(1).getX();
        double ymax = bottomPart.getCoordinate(0).getY();
        double zmax = topPart.getCoordinate(0).getZ();

        Object labelInfoObj = spatialInfoObject.getAttribute(modelDefinition, "Attributes", "LabelInfo.LabelId");
        // The label defaults to "" so a LabelId element is always written, even for objects
        // without a label attribute.
        String labelInfo = "";
        if(labelInfoObj != null) {
            labelInfo = labelInfoObj.toString();
        }

        // The elements are appended in the order Id, LabelInfo, RotatedBox3D,
        // ImageObjectReferences, and the child paths match the ones getSIO reads back.
        Element obj3DEl = XMLDocuments.appendElement(objects3DElement, "Object3D", null);

        XMLDocuments.appendElement(obj3DEl, "Id", idStr);

        Element labelInfoEl = XMLDocuments.appendElement(obj3DEl, "LabelInfo", null);
        XMLDocuments.appendElement(labelInfoEl, "LabelId", labelInfo);

        Element rotBoxEl = XMLDocuments.appendElement(obj3DEl, "RotatedBox3D", null);
        Element box3DEl = XMLDocuments.appendElement(rotBoxEl, "Box3D", null);
        // Bounds are written with Java's default double-to-string form, which Double parsing in
        // getSIO accepts again.
        XMLDocuments.appendElement(box3DEl, "xmin", xmin+"");
        XMLDocuments.appendElement(box3DEl, "ymin", ymin+"");
        XMLDocuments.appendElement(box3DEl, "zmin", zmin+"");
        XMLDocuments.appendElement(box3DEl, "xmax", xmax+"");
        XMLDocuments.appendElement(box3DEl, "ymax", ymax+"");
        XMLDocuments.appendElement(box3DEl, "zmax", zmax+"");

        // ImageObjectReferences is appended before the id lists are checked, so an object with no
        // references, or with mismatched lists, still gets an empty ImageObjectReferences element.
        Element imgObjRefsEl = XMLDocuments.appendElement(obj3DEl, "ImageObjectReferences", null);
        Object imgIdsList = spatialInfoObject.getAttribute(modelDefinition, "Attributes", "ImageObjectReference.ImageId.List");
        if(imgIdsList == null) imgIdsList = "";
        // String.split drops trailing empty strings, so "1,2," becomes two ids. An empty list
        // gives no ids, so no reference is written for it.
        String[] imgIds = imgIdsList.toString().isEmpty() ? new String[0] : imgIdsList.toString().split(",");
        Object objIdsList = spatialInfoObject.getAttribute(modelDefinition, "Attributes", "ImageObjectReference.ObjectId.List");
        if(objIdsList == null) objIdsList = "";
        String[] objIds = objIdsList.toString().isEmpty() ? new String[0] : objIdsList.toString().split(",");
        if(imgIds == null || objIds == null) return;
        // The two lists are paired by position, so counts must match; "3,5" with "10" logs an
        // error and writes no reference pairs for this object.
        if(imgIds.length != objIds.length) {
            Message.printError("InsightV1Utils",
                    "Number of image ids is not equal to number of object ids!");
            return;
        }
        // Writes one ImageObjectReference per pair; "3,5" with "10,11" gives the pairs (3,10) and
        // (5,11).
        for(int i=0; i<imgIds.length; i++) {
            Element imgObjRefEl = XMLDocuments.appendElement(
                    imgObjRefsEl, "ImageObjectReference", null);

            XMLDocuments.appendElement(imgObjRefEl, "ImageId", imgIds[i]);

            XMLDocuments.appendElement(imgObjRefEl, "ObjectId", objIds[i]);
        }
    }

    /** Read shots of the given XML root element */
    protected static HashMap<String,String> readShots(Element rootElement, ProgressMonitor progressMonitor) {
        // Keys are shot ids taken from the id attribute and values are ImagePath texts;
        // read2DBoxes uses this map to turn each ImageId into an image path.
        HashMap<String,String> shotMap = new HashMap<>();

        Element shotsElement = XMLDocuments.getChildElement(rootElement, "Shots");
        Element[] shotElements = XMLDocuments.getChildren2(shotsElement, "Shot");
        int nbrOfShotElements = shotElements.length;
        if(progressMonitor != null) {progressMonitor.newTask("Read shots", 0.0, nbrOfShotElements);}
        for (int i=0; i<nbrOfShotElements; i++) {
            if(progressMonitor != null) { progressMonitor.positionWithMessage(i, "Read shots " + (i+1) + "/" + nbrOfShotElements); }
            // The position is reported before the cancel check, so on cancel the map holds only
            // the shots read so far and is still returned.
            if(progressMonitor != null && progressMonitor.shouldCancel()) break; //canceling
            Element shotElement = shotElements[i];
            // A Shot without an id attribute gives the empty string as its key, since DOM
            // getAttribute returns "" for a missing attribute.
            String idStr = shotElement.getAttribute("id");
            String imgPath = XMLDocuments.getChildValue(shotElement, "ImagePath", "");
            Message.print("InsightV1Utils", "Add shot : " + idStr + " --> " + imgPath);
            // A repeated shot id replaces the earlier path, so the last Shot with that id wins.
            shotMap.put(idStr, imgPath);
        }
        Message.print("InsightV1Utils", "Number of shots = " + shotMap.size());
        return shotMap;
    }

    /** Read labels from given XML element. Returns map which key = labelId and value = name */
    private static HashMap<String,String> readLabels(Element rootElement) {
        // Feeds read2DBoxes, which turns each LabelId into a name through this map.
        HashMap<String,String> labelMap = new HashMap<>();

        Element labelsElement = XMLDocuments.getChildElement(rootElement, "Labels");
        Element[] labelElements = XMLDocuments.getChildren2(labelsElement, "Label");
        for (int i=0; i<labelElements.length; i++) {
            Element labelElement = labelElements[i];
            String idStr = XMLDocuments.getChildValue(labelElement, "Id", null);
            String nameStr = XMLDocuments.getChildValue(labelElement, "Name", null);
            // Labels lacking an Id or a Name are dropped; a repeated Id keeps the last Name seen.
            if(idStr != null && nameStr != null) {
                labelMap.put(idStr, nameStr);
            }
        }
        Message.print("InsightV1Utils", "Number of labels = " + labelMap.size());
        return labelMap;
    }

    /**
     * Read 2d boxes.<br>
     * @param rootElement xml root element.
     * @param shotMap hash map where key = shotId and value = imagePath.
     * @param progressMonitor optional progress monitor.
     * @return array list with 2d box objects.
     */
    protected static ArrayList<Insight2DBox> read2DBoxes(
            Element rootElement, HashMap<String,String> shotMap, ProgressMonitor progressMonitor) {
        ArrayList<Insight2DBox> list = new ArrayList<Insight2DBox>();
        // Labels are read from the same root element, so they must sit in the document passed
        // here, not in a separate file.
        HashMap<String,String> labelMap = readLabels(rootElement);

        Element objectsInImagesElement = XMLDocuments.getChildElement(rootElement, "ObjectsInImages");
        Element[] objectsInImageElements = XMLDocuments.getChildren2(objectsInImagesElement, "ObjectsInImage");
        int nbrOfObjectsInImageElements = objectsInImageElements.length;
        Message.print("InsightV1Utils", "Number of elements 'ObjectsInImage' = " + nbrOfObjectsInImageElements);
        if(progressMonitor != null) {progressMonitor.newTask("Read boxes", 0.0, nbrOfObjectsInImageElements);}
        for (int i=0; i<nbrOfObjectsInImageElements; i++) {
            if(progressMonitor != null) { progressMonitor.positionWithMessage(i, "Read boxes " + (i+1) + "/" + nbrOfObjectsInImageElements); }
            if(progressMonitor != null && progressMonitor.shouldCancel()) break; //canceling
            Element objectsInImageElement = objectsInImageElements[i];
            String imageId = XMLDocuments.getChildValue(objectsInImageElement, "ImageId", null);
            // An ObjectsInImage without ImageId, or whose ImageId has no entry in shotMap, is
            // skipped with all its Object2D children.
            if(imageId == null) {Message.printWarning("InsightV1Utils", "No 'image id' found!"); continue;}

            String imagePath = shotMap.get(imageId);
            if(imagePath == null) {Message.printWarning("InsightV1Utils", "No 'image path' found!"); continue;}

            Element objects2DElement = XMLDocuments.getChildElement(objectsInImageElement, "Objects2D");
            Element[] object2DElements = XMLDocuments.getChildren2(objects2DElement, "Object2D");
            Message.print("InsightV1Utils", "Image name '"+FileSystem.getName(imagePath, false)+"' :  Number of elements 'Object2D' = " + object2DElements.length);
            for (int j=0; j<object2DElements.length; j++) {
                Element object2DElement = object2DElements[j];

                String labelId = null;
                String labelName = null;
                String probabilityStr = null;
                // A missing LabelId, or one absent from the label map, leaves labelName null; the
                // box is still kept.
                labelId = XMLDocuments.getChildValue(object2DElement, "LabelInfo/LabelId", null);
                if(labelId != null) {
                    labelName = labelMap.get(labelId);
                }
                // Confidence is passed on as raw text and may be null; it is not parsed here.
                probabilityStr = XMLDocuments.getChildValue(object2DElement, "LabelInfo/Confidence", null);

                Element box2DElement = XMLDocuments.getChildElement(object2DElement, "Box2D");
                String xminStr = XMLDocuments.getChildValue(box2DElement, "xmin", null);
                // A box missing any of the four bounds is skipped with a warning, while the other
                // boxes of the same image are still read.
                if(xminStr == null) {Message.printWarning("InsightV1Utils", "No 'x min' found!"); continue;}
                String yminStr = XMLDocuments.getChildValue(box2DElement, "ymin", null);
                if(yminStr == null) {Message.printWarning("InsightV1Utils", "No 'y min' found!"); continue;}
                String xmaxStr = XMLDocuments.getChildValue(box2DElement, "xmax", null);
                if(xmaxStr == null) {Message.printWarning("InsightV1Utils", "No 'x max' found!"); continue;}
                String ymaxStr = XMLDocuments.getChildValue(box2DElement, "ymax", null);
                if(ymaxStr == null) {Message.printWarning("InsightV1Utils", "No 'y max' found!"); continue;}

                // The bounds are present at this point but may still be non-numeric, in which case
                // Double.parseDouble throws NumberFormatException and the whole read ends.
                double xmin = Double.parseDouble(xminStr);
                double ymin = Double.parseDouble(yminStr);
                double xmax = Double.parseDouble(xmaxStr);
                double ymax = Double.parseDouble(ymaxStr);

                // Each box records the resolved image path rather than the image id, so shot
                // lookup is already done for callers.
                list.add(new Insight2DBox(imagePath, xmin, ymin, xmax, ymax,
                        labelName, probabilityStr));
            }
        }
        Message.print("InsightV1Utils", "Number of 2D boxes = " + list.size());
        return list;
    }

    /**
     * Export given box dataset to given insight file using given progress monitor.
     * @param boxDataSetPath box dataset resource path.
     * @param targetPath target insight file path.
     * @param progressMonitor optional progress monitor.
     * @throws Exception on failure.
     */
    public static void export(String boxDataSetPath, String targetPath, ProgressMonitor progressMonitor) throws Exception {
        // The XML skeleton is built before the dataset is opened; if the dataset checks fail, the
        // document is simply discarded and no file is written.
        Document doc = XMLDocuments.newDocument();
        Element learningElement = InsightV1Utils.appendLearningElement(doc);
        Element objects3DElement = InsightV1Utils.appendObjects3DElement(learningElement);

        // The client is closed in the finally block, whether the loop finishes, is cancelled or
        // throws.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {

        Message.print("InsightV1Utils", "Read box dataset '"+boxDataSetPath+"'");
        I_DataSet boxDataSet = client.openDataSet(boxDataSetPath);
        DataSetDescription desc = boxDataSet.getDataSetDescription();
        String ft = desc.getDataType();
        // By operator precedence this throws when the type is null, or when it is neither the
        // volume nor the box feature type.
        if(ft == null || ft.equals(DetectorManager.FEATURETYPE_VOLUME) == false && ft.equals(DetectorManager.FEATURETYPE_BOX) == false) {
            throw new RuntimeException("InsightV1Utils : No box dataset");
        }

        // Create local crs for export
        String srsXmlCrs = desc.getCRS();
        // The dataset CRS is required because both the WGS84 centre and the local transform below
        // are computed from it.
        if(srsXmlCrs == null) {
            throw new RuntimeException("InsightV1Utils : No box dataset CRS");
        }
        SpatialBounds bds = boxDataSet.getBounds();
        // The 2D centre of the dataset bounds is converted to WGS84 to get the longitude and
        // latitude that anchor the local CRS.
        CRSTransform trws84 = CRSTransform.create(CRS.getCRS(srsXmlCrs), CRS.getWGS84_2D());
        Coord3dDouble coord = trws84.transform(bds.getCenter2D());
        double lon_deg = coord.getX();
        double lat_deg = coord.getY();
        // The same SRS definition text is written into the Learning element and used to create the
        // local CRS, so the file states the frame its coordinates are in.
        String srs_def = InsightSRSUtils.getSrsDefinition(lon_deg, lat_deg);
        InsightSRSUtils.appendSrsDefinitionElement(learningElement, srs_def);
        Message.print("InsightV1Utils", "Created local crs at lon: " + lon_deg + ", lat: " + lat_deg);
        // The local CRS is centred on the dataset centre, so exported coordinates are relative to
        // that point rather than in the dataset's own CRS.
        CRS deg_local_crs = LocalGeoGraphicPlane.createDegLocalCRS(
                srs_def, CRS.getWGS84_2D(), lon_deg, lat_deg, true);

        Message.print("InsightV1Utils", "Create CRS transformation from '"+srsXmlCrs+"' to '"+deg_local_crs.getStringCode()+"'");
        // This transform is passed to appendObject3DElement, which applies it to a copy of each
        // box before reading its bounds.
        CRSTransform tresb  = CRSTransform.create(CRS.getCRS(srsXmlCrs), deg_local_crs);

        // Only model 1 is exported; objects in any other model of the dataset are ignored.
        Model model = boxDataSet.getModel(1L);
        ModelDefinition md = model.getDefinition();
        int numOfObjects = model.getObjectCount();
        Message.print("InsightV1Utils", "Found " + numOfObjects + " box objects");
        if(progressMonitor != null) {progressMonitor.newTask("Exporting...", 0.0, numOfObjects);}
        for (int i=0; i<numOfObjects; i++) {
            // Here the cancel check comes before the position update, unlike readShots and
            // read2DBoxes; objects already appended stay in the document, but the check after the
            // loop stops the file from being written.
            if(progressMonitor != null && progressMonitor.shouldCancel()) break; //canceling
            if(progressMonitor != null) { progressMonitor.positionWithMessage(i, "Exporting " + (i+1) + "/" + numOfObjects + " object(s)"); }

            SpatialInformationObject sio = model.getObject(i);

            // Objects rejected by appendObject3DElement only log a warning, so the export
            // continues and the file just lacks those objects.
            InsightV1Utils.appendObject3DElement(md, sio, objects3DElement, tresb);
        }

        } finally {
            client.close();
        }

        // A cancelled export returns without writing, so an existing target file is left as it
        // was.
        if (progressMonitor != null && progressMonitor.shouldCancel()) {
            return;
        }

        //write output file
        Message.print("InsightV1Utils", "Writing target xml file '" + targetPath + "'");
        // The whole document is written in one call at the end, so a failure before this point
        // leaves no partial file behind.
        XMLDocuments.writeDocument(doc, targetPath, true);
    }
}
