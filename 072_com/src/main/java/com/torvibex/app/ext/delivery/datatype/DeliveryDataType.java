package com.torvibex.app.ext.delivery.datatype;

import com.torvibex.app.ext.delivery.control.ControlCenter;
import com.torvibex.app.ext.delivery.model.OpenDelivery;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.tool.ogc.WellKnownText;
import com.torvibex.orbitx.interactive.path3D.model.WKTObject;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A delivery project stored in one xml-file with a SETTINGS root. Static getters read one key from
 * any delivery file, and the instance getters pass the current xmlFile. Every getter parses the
 * file again, so values saved by the setters are seen at once. A missing file or key yields the
 * getter's default, while a parse error is thrown.
 */
public final class DeliveryDataType {
	// data type properties
    public static final String NAME = "Orbit Delivery";
    public static final String USERNAME = "Delivery";
    
    // values and defaults for the xml-file
    public static final String SOURCE_TYPE_CATALOG_LIST = "CatalogList";
    public static final String SOURCE_TYPE_SEGMENT = "Segment";
    
    public static final String OPTION_TYPE_ORBIT_RUN = "OrbitRun";
    public static final String OPTION_TYPE_EXPORT = "Export";
    
    public static final String VECTOR_FORMAT_OVT = "ovt";
    public static final String IMAGE_FORMAT_OMI = "omi";
    
    /**
     * The original and processed type constants use the same strings, so a value read for one
     * compares equal to the matching constant of the other.
     */
    public static final String IMAGE_ORIGINAL_TYPE_MOVE = "move";
    public static final String IMAGE_ORIGINAL_TYPE_COPY = "copy";
    
    public static final String IMAGE_PROCESSED_TYPE_MOVE = "move";
    public static final String IMAGE_PROCESSED_TYPE_COPY = "copy";
    public static final String IMAGE_PROCESSED_TYPE_PROCESS = "process";
    
    /**
     * Each default is written into new files and also passed to Numbers as the fallback when the
     * element is read back.
     */
    public static final int IMAGE_PROCESSED_QUALITY = 75;
    public static final int IMAGE_PROCESSED_PIXELSIZE = 24;
    public static final String IMAGE_PROCESSED_COMPRESSION = "average";
    public static final int IMAGE_PROCESSED_THRESHOLD = 180;
    
    public static final String POINT_CLOUD_FORMAT_OPC = "opc";
    
    public static final String POINT_CLOUD_TYPE_MOVE = "move";
    public static final String POINT_CLOUD_TYPE_COPY = "copy";
    public static final String POINT_CLOUD_TYPE_PROCESS = "process";
    
    /**
     * Written as the text "true" or "false".
     */
    public static final boolean POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP = true;
    public static final boolean POINT_CLOUD_STRIP_ATTRIBUTES_RGB = true;
    public static final boolean POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY = true;
    
    public static final int POINT_CLOUD_FILTER_POINTS = 1;
    
    public static final double POINT_CLOUD_DENSITY = 1.0;
    
    // parameters of the data type
    private ControlCenter controlCenter;
    /**
     * Set together with xmlFile; renameXMLFile builds the new path from it.
     */
    private File directory;
    /**
     * Must be set by createNewProject or openProject before any instance method that reads it is
     * called.
     */
    private File xmlFile;
    /**
     * Rebuilt from WKT by setFenceBoundryArea; null when the text is blank or isn't an area.
     */
    private SpatialArea fenceBoundryArea;
    private SpatialLine segmentSpatialLine;
    /**
     * Set and cleared together with segmentSpatialLine.
     */
    private String segmentSpatialLineCRS;
    /**
     * Mirrors the names in catalogRuns and serves as the duplicate check; both lists are always
     * changed together.
     */
    private ArrayList<String> deliveryRunNames;
    /**
     * Kept in memory only. The run files in the xml-file come only from the array passed to
     * setValuesInXMLFile.
     */
    private ArrayList<ProjectDeclaration> catalogRuns;
    private Project segmentRun;
    
    /**
     * constructor
     */
    public DeliveryDataType(ControlCenter controlCenter) {
        this.controlCenter = controlCenter;
        deliveryRunNames = new ArrayList<String>();
        catalogRuns = new ArrayList<ProjectDeclaration>();
    }
    
    /**
     * Get current open xml-file
     * @return 
     */
    public final File getXMLFile(){
    	return xmlFile;
    }
    
    /**
     * Test if a run file already added to the dlivery run list
     * @param name
     * @return 
     */
    public final boolean isDeliveryRun(String name){
        // The name is the identity of a catalog run; two declarations with the same name count as
        // one.
        if(deliveryRunNames.contains(name))return true;
        else return false;
    }
    
    /**
     * Get array of ProjectDeclaration objects
     * @return 
     */
    public final ProjectDeclaration[] getCatalogRuns(){
        // Returns a new array, so changing it doesn't change the delivery list.
        return catalogRuns.toArray(new ProjectDeclaration[0]);
    }
    
    /**
     * Test if some catalog-lists are in the delivery list
     * @return 
     */
    public final boolean hasCatalogRuns(){
        if(catalogRuns.size() > 0)return true;
        else return false;
    }
    
    /**
     * Add a ProjectDeclartion object as catalog to the delivery list
     * @param pd
     */
    public final void addCatalogRun(ProjectDeclaration pd){
        // A declaration whose name is already listed is ignored, which keeps both lists in step.
        String id = pd.getName();
        if(!isDeliveryRun(id)){
            catalogRuns.add(pd);
            deliveryRunNames.add(pd.getName());
        }
    }
    
    /**
     * Remove a catalog from the delivery list
     * @param pd
     */
    public final void removeCatalogRun(ProjectDeclaration pd){
        String id = pd.getName();
        if(isDeliveryRun(id)){
        	Message.print("DeliveryDataType", "Remove catalog " +
        			"Mapping Resource '"+id+"'");
	        // Only the first declaration with that name is removed; addCatalogRun never adds a
	        // second one.
	        for(int i=0; i<catalogRuns.size(); i++){
	            ProjectDeclaration resource = catalogRuns.get(i);
	            if(resource.getName().equals(id)){
	                catalogRuns.remove(i);
	                break;
	            }
	        }
	        // Removes the name by value, using the Object overload, not by index.
	        deliveryRunNames.remove(id);
        }
    }
    
    /**
     * Remove all catalog lists from delivery list
     */
    public final void clearCatalogLists(){
    	catalogRuns.clear();
    	deliveryRunNames.clear();
    }
    
    /**
     * Get the project declaration of a segment project
     * @return 
     */
    public final Project getSegmentRun(){
        return segmentRun;
    }
    
    /**
     * Set the project declaration of a segment project
     * @param p
     */
    public final void setSegmentRun(Project p){
        segmentRun = p;
    }
    
    /**
     * Rename xml-file
     * @param name
     * @return 
     */
    public final boolean renameXMLFile(String name){
    	boolean result = false;
    	
    	try {
			// Blank names are rejected before the file system is touched.
			if(name == null || name.trim().length() == 0)return false;
			
			if(!xmlFile.exists())return false;
			
			// create the new file
			File fn = new File(buildXmlPath(directory, name));
			
			// An existing target is never overwritten; the call returns false.
			if(fn.exists())return false;
			
			// first, release the used xmlFile
			FileMonitor.releaseFile(xmlFile.getPath());
			
			// rename file
			Files.copyFile(xmlFile, fn, null);
			
			// If delete fails, xmlFile keeps pointing at the old file, the copy stays beside it
			// and the result is false.
			if(xmlFile.delete()){
				xmlFile = fn;
				result = true;
			}
		} catch (Exception e) {
			// Any exception is logged and reported as false, not rethrown.
			Message.printError("DeliveryDataType", e, 
					"Error while rename xml file");
		}
    	
    	return result;
    }
    
    /**
     * Build xml-file path
     * @param directory
     * @param name
     * @return 
     */
    private static String buildXmlPath(File directory, String name){
    	// The name must come without an extension. A directory with path d and the name
    	// delivery_004 give d/delivery_004.xml; the separator is always '/'.
    	StringBuilder buffer = new StringBuilder();
    	buffer.append(directory.getPath());
    	buffer.append("/");
    	buffer.append(name);
    	buffer.append(".xml");
    	return buffer.toString();
    }
    
    /**
     * close the project
     * @return
     * @throws Exception 
     */
    public final boolean closeProject() throws Exception {
        // Always returns true and changes no state.
        return true;
    }
    
    /**
     * Delete the project
     * @return
     * @throws Exception 
     */
    public final boolean deleteProject() throws Exception {
        // Released first so the delete can succeed. On failure the result is false and xmlFile is
        // unchanged.
        FileMonitor.releaseFile(xmlFile.getPath());
        if(xmlFile.delete()){
            return true;
        }
        return false;
    }
    
    /**
     * Create new project
     * @param dir
     * @return
     * @throws Exception 
     */
    public final boolean createNewProject(File dir) throws Exception {
    	// dir is expected to be an existing directory. It also becomes the base for paths built
    	// later by renameXMLFile.
    	directory = dir;
    	File location = directory;
    	
    	// look for the last delivery-file
        File[] files = location.listFiles();
        if(files == null)return false;
        // Sorted by path, so the zero-padded numbers are scanned in ascending order.
        Arrays.sort(files);
        // Zero means no numbered file has been found yet, so the first new file is delivery_001.
        int lastIdx = 0;
        
        // Finds the highest delivery number in an unbroken run starting at 1. A file counts only
        // when its number is exactly one above the highest so far, and the first numbered file
        // that doesn't fit ends the scan. With the sorted files, delivery_001 and delivery_002
        // give lastIdx 2, while delivery_002 alone ends the scan with lastIdx 0.
        for(int i=0; i<files.length; i++){
        	File f = files[i];
        	boolean isDirectory = f.isDirectory();
        	
        	if(!isDirectory){
        		String[] path = Files.split3(f.getPath());
        		String file = path[1];
        		
        		// first test if the second part starts with 'delivery_'
        		if(file.startsWith("delivery_")){
        			
        			// now the file is valid, so get the number
        			String yearStr = file.substring(
        					file.indexOf("_")+1, 
        					file.length());
                    
                    int year = Numbers.getInteger(yearStr, -1);
                    
                    // Zero, negative numbers and the -1 default for a suffix that isn't a number
                    // are skipped without ending the scan.
                    if(year > 0){
                    // now the file is valid, test if the number is one more of the last
                    int last = year-1;
                    if(last == lastIdx){
	                    	if(year > lastIdx){
	                		lastIdx = year;
	                    	}
                    }else break;
                    }
        		}
        	}
        }
        
        xmlFile = null;
        // Numbers stop at three digits. Once 999 has been counted, no file is chosen, xmlFile
        // stays null and the method returns false.
        if((lastIdx+1) != 1000){
        	lastIdx++;
        	
        	// create a new file
        	StringBuilder buffer = new StringBuilder();
        	// Pads to three digits so names compare by number when sorted as text: 7 gives
        	// delivery_007, 42 gives delivery_042, 123 gives delivery_123.
        	if(lastIdx >= 100){
	    			buffer.append("delivery_");
	    			buffer.append(lastIdx);
	    		}
	    		else if(lastIdx >= 10){
	    			buffer.append("delivery_0");
	    			buffer.append(lastIdx);
	    		}
	    		else {
	    			buffer.append("delivery_00");
	    			buffer.append(lastIdx);
	    		}
    		File newFile = new File(buildXmlPath(location, buffer.toString()));
			xmlFile = newFile;
        }
        
        if(xmlFile != null){
        	// An existing file with the chosen name is never overwritten. The method then returns
        	// false, but xmlFile already points at that file.
        	if(!xmlFile.exists()){
        		// If the name was taken between the check and this call, createNewFile returns
        		// false and nothing is written.
        		if(!xmlFile.createNewFile()){
    				return false;
    			}
        		
        		File newFile = xmlFile;
        		DocumentBuilderFactory dbf = XMLDocuments.newDocumentBuilderFactory();
    			DocumentBuilder db = dbf.newDocumentBuilder();
    			Document doc = db.newDocument();
    			// Layout of a new file: a SETTINGS root with one child per key, each holding its
    			// default. Getters find every key through findSingleChild, so each key must appear
    			// exactly once.
    			Element rootElement = doc.createElement("SETTINGS");
    	        doc.appendChild(rootElement);
    	        
    	        Element doc2=doc.getDocumentElement();
    	        
    	        addTextElement(doc, doc2, "PROCESS_DONE", "false");
    	        // Dates are stored in Date.toString() form, in the local time zone. Nothing in
    	        // this class parses them back.
    	        addTextElement(doc, doc2, "CREATED_DATE", (new Date()).toString());
    	        addTextElement(doc, doc2, "MODIFIED_DATE", (new Date()).toString());
    	        addTextElement(doc, doc2, "SOURCE_TYPE", SOURCE_TYPE_CATALOG_LIST);
    	        addTextElement(doc, doc2, "SOURCE_CATALOG_USE_FENCE", "false");
    	        addTextElement(doc, doc2, "SOURCE_CATALOG_FENCE_BOUNDRY", "");
    	        addTextElement(doc, doc2, "SOURCE_CATALOG_FENCE_BOUNDRY_CRS", "");
    	        // Created empty. addRunFiles fills it later and writes nothing if this element is
    	        // missing.
    	        doc2.appendChild(doc.createElement("SOURCE_CATALOG_RUN_FILES"));
    	        addTextElement(doc, doc2, "SOURCE_SEGMENT_PATH", "");
    	        addTextElement(doc, doc2, "SOURCE_SEGMENT_PATH_CRS", "");
    	        addTextElement(doc, doc2, "SOURCE_SEGMENT_START_TIME", "");
    	        addTextElement(doc, doc2, "SOURCE_SEGMENT_STOP_TIME", "");
    	        addTextElement(doc, doc2, "SOURCE_SEGMENT_RUN", "");
    	        addTextElement(doc, doc2, "SOURCE_TEMPLATE_NAME", "");
    	        addTextElement(doc, doc2, "SOURCE_TEMPLATE_CRS", "");
    	        addTextElement(doc, doc2, "SOURCE_TEMPLATE_CRS2", "");
    	        addTextElement(doc, doc2, "SOURCE_TEMPLATE_CAMERA_HEIGHT", "");
    	        addTextElement(doc, doc2, "SOURCE_TEMPLATE_TIMESTAMP_OFFSET", "");
    	        addTextElement(doc, doc2, "TARGET_NAME", "");
    	        addTextElement(doc, doc2, "TARGET_LOCATION", "");
    	        addTextElement(doc, doc2, "OPTION_TYPE", OPTION_TYPE_ORBIT_RUN);
    	        addTextElement(doc, doc2, "VECTOR_FORMAT", VECTOR_FORMAT_OVT);
    	        addTextElement(doc, doc2, "IMAGE_FORMAT", IMAGE_FORMAT_OMI);
    	        // New files get true, while getImageOriginal returns false when the element is
    	        // missing.
    	        addTextElement(doc, doc2, "IMAGE_ORIGINAL", "true");
    	        // New files get COPY, while getImageOriginalType falls back to MOVE.
    	        addTextElement(doc, doc2, "IMAGE_ORIGINAL_TYPE", IMAGE_ORIGINAL_TYPE_COPY);
    	        addTextElement(doc, doc2, "IMAGE_PROCESSED", "true");
    	        // New files get COPY, while getImageProcessedType falls back to MOVE.
    	        addTextElement(doc, doc2, "IMAGE_PROCESSED_TYPE", IMAGE_PROCESSED_TYPE_COPY);
    	        addTextElement(doc, doc2, "IMAGE_PROCESSED_BLURRING", "false");
    	        addTextElement(doc, doc2, "IMAGE_PROCESSED_QUALITY", ""+IMAGE_PROCESSED_QUALITY);
    	        addTextElement(doc, doc2, "IMAGE_PROCESSED_PIXELSIZE", ""+IMAGE_PROCESSED_PIXELSIZE);
    	        addTextElement(doc, doc2, "IMAGE_PROCESSED_COMPRESSION", IMAGE_PROCESSED_COMPRESSION);
    	        addTextElement(doc, doc2, "IMAGE_PROCESSED_THRESHOLD", ""+IMAGE_PROCESSED_THRESHOLD);
    	        addTextElement(doc, doc2, "POINT_CLOUD_FORMAT", POINT_CLOUD_FORMAT_OPC);
    	        // New files get COPY, while getPointCloudType falls back to MOVE.
    	        addTextElement(doc, doc2, "POINT_CLOUD_TYPE", POINT_CLOUD_TYPE_COPY);
    	        addTextElement(doc, doc2, "POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP", 
    	        		""+POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP);
    	        addTextElement(doc, doc2, "POINT_CLOUD_STRIP_ATTRIBUTES_RGB", 
    	        		""+POINT_CLOUD_STRIP_ATTRIBUTES_RGB);
    	        addTextElement(doc, doc2, "POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY", 
    	        		""+POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY);
    	        addTextElement(doc, doc2, "POINT_CLOUD_FILTER_POINTS", ""+POINT_CLOUD_FILTER_POINTS);
    	        // Stored as "1.0", the string form of the double.
    	        addTextElement(doc, doc2, "POINT_CLOUD_DENSITY", ""+POINT_CLOUD_DENSITY);
    	        addTextElement(doc, doc2, "CREATE_IMAGE_SUB_DIRS", "false");
    	        
    	        XMLDocuments.writeDocument(doc, newFile.getPath(), true);
    			return true;
            }
        }
    	
    	return false;
    }
    
    /**
     * Open existing project
     * @param aftDir
     * @param aftFile
     * @return
     * @throws Exception 
     */
    public final boolean openProject(File aftDir, File aftFile) throws Exception {
    	// Both fields are replaced before the extension check, so a rejected file still becomes
    	// the current one. Existence isn't checked here; getters on a missing file return their
    	// defaults.
    	directory = aftDir;
    	xmlFile = aftFile;
    	
    	if (!Files.hasExtension(xmlFile.getPath(),
                "xml")) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Create a list with all xml-files of a selected delivery-directory
     * @param deliveryDir
     * @return 
     */
    public static ArrayList<OpenDelivery> getXmlFilesInDeliveryDirectory(File deliveryDir){
    	ArrayList<OpenDelivery> deliveries = new ArrayList<OpenDelivery>();
    	
    	// A null or missing directory gives an empty list, not an error.
    	if(deliveryDir == null)return deliveries;
    	
    	if(deliveryDir.exists()){
    		try {
    			File[] files = deliveryDir.listFiles();
    			// listFiles returns null when the path isn't a directory or can't be read.
    			if(files == null)return deliveries;
    			for (int i = 0; i < files.length; i++) {
    				File file = files[i];
    				// Only regular files ending in xml are listed, in the order listFiles returns
    				// them. Subdirectories are not searched.
    				if(file.isFile() && Files.hasExtension(
    						file.getPath(), "xml")){
    					deliveries.add(new OpenDelivery(file));
    				}
    			}
			} catch (Exception e) {
				// Errors are logged and the files collected so far are returned.
				Message.printError("DeliveryDataType", e,
						"Error while get xml-files of the delivery-directory");
			}
    	}
    	
    	return deliveries;
    }
    
    /**
     * parse the document
     * @param file
     * @return
     * @throws Exception 
     */
    private static Document parseDocument(File file) throws Exception {
    	DocumentBuilderFactory dbf = XMLDocuments.newDocumentBuilderFactory();
    	DocumentBuilder db = dbf.newDocumentBuilder();
    	Document doc = db.parse(file);
    	// Merges adjacent text nodes so each value element holds a single text node.
    	doc.getDocumentElement().normalize();
    	return doc;
    }
    
    /**
     * add a new single text element to a parent element with specific
     * Document context (!)
     * @param doc
     * @param parent
     * @param key
     * @param value 
     */
    private static void addTextElement(Document doc, Element parent, String key, String value){
    	// doc must be the document that owns parent. DOM rejects a node created by another
    	// document with WRONG_DOCUMENT_ERR.
    	Element elem = doc.createElement(key);
    	
    	Text valText = doc.createTextNode(value);
    	elem.appendChild(valText);
    	
    	parent.appendChild(elem);
    }
    
    /**
     * find a single element by tag name
     * @param lookup
     * @param key
     * @return 
     */
    private static Element findSingleChild(Element lookup, String key){
    	// getElementsByTagName searches all descendants, not only direct children, so a nested
    	// element with the same tag also counts.
    	NodeList nodelist = lookup.getElementsByTagName(key);
    	// Missing and repeated keys both give null and log an error. Callers treat null as "use
    	// the default".
    	if(nodelist.getLength() != 1){
    		Message.printError("DeliveryDataType", "Lookup element "+lookup+
    				" does not have the single child '"+
    				key+"' (but "+nodelist.getLength()+" times)");
    		return null;
    	}
        return (Element)nodelist.item(0);
    }
    
    /**
     * set the text content of a single element
     * @param doc
     * @param lookup
     * @param key
     * @param value 
     */
    private static void setElementText(Document doc, Element lookup, 
    		String key, String value){
    	Element e = findSingleChild(lookup, key);
    	// A missing key is appended at the end of the root, so a file lacking a key gains it on
    	// the next save. A key that occurs more than once also gives null here, and one more
    	// element is appended.
    	if(e == null){
    		// add a new element
    		e = doc.createElement(key);
        	Text valText = doc.createTextNode(value);
        	e.appendChild(valText);
        	lookup.appendChild(e);
    	}else{
            // setTextContent replaces all children of the element with one text node.
            e.setTextContent(value);
    	}
    }
    
    /**
     * Remove all children of type element
     * @param parent 
     */
    private static void removeElementChildren(Node parent){
    	NodeList list = parent.getChildNodes();
    	int length = list.getLength();
    	for(int i=0; i<length; i++){
    		Node node = list.item(i);
    		// Text and other non-element nodes are never removed.
    		if(node instanceof Element){
    			if(node.hasChildNodes()){
    				removeElementChildren(node);
    			}
    			parent.removeChild(node);
    		}
    	}
    }
    
    /**
     * add run files to the xml-file
     * @param doc
     * @param lookup
     * @param key
     * @param entry
     * @param _entries 
     */
    private static void addRunFiles(Document doc, Element lookup, 
    		String key, String entry, String[] _entries){
    	// get the delivery main list
    	Element elem = findSingleChild(lookup, key);
    	
    	// If the list element is missing or repeated, nothing is written and no element is
    	// created, unlike setElementText.
    	if(elem != null){
    		// fist, remove the old long nodes!
    		removeElementChildren(elem);
    		
    		// Entries are written in array order, which is the order getRunFiles returns them.
    		// _entries must not be null; an empty array leaves the list empty.
    		for(int i=0; i<_entries.length; i++){
    	    	String str = _entries[i];
    	    	Element elemEntry = doc.createElement(entry);
    	    	Text elemEntryTxt = doc.createTextNode(str);
    	    	elemEntry.appendChild(elemEntryTxt);
    	    	elem.appendChild(elemEntry);
    	    }
    	}
    }
    
    /**
     * get a specific element and parse content
     * @param xmlFile
     * @param key
     * @return 
     */
    private static Element readElement(File xmlFile, String key) throws Exception {
    	// parse the doc
    	if(!xmlFile.exists())return null;
    	// Each call parses the whole file again; parse errors are thrown to the caller.
    	Document doc = parseDocument(xmlFile);
    	Element doc2 = doc.getDocumentElement();
    	return findSingleChild(doc2, key);
    }
    
    /**
     * Clear segment path parameters
     */
    public final void clearSegmentPath() {
    	try {
    		// A missing file returns before the cached segment line is cleared. Errors are logged,
    		// not thrown.
    		if(!xmlFile.exists())return;
    		Document doc = parseDocument(xmlFile);
			Element doc2 = doc.getDocumentElement();
			
			// clear segment path parameters
			setElementText(doc, doc2, "SOURCE_SEGMENT_PATH", "");
			setElementText(doc, doc2, "SOURCE_SEGMENT_PATH_CRS", "");
			// The cached line and its CRS are cleared too, so memory matches the file.
			// SOURCE_SEGMENT_RUN is left as it is.
			setSegmentSpatialLine(null, null);
			setElementText(doc, doc2, "SOURCE_SEGMENT_START_TIME", "");
			setElementText(doc, doc2, "SOURCE_SEGMENT_STOP_TIME", "");
			
			XMLDocuments.writeDocument(doc, xmlFile.getPath(), true);
		} catch (Exception e) {
			Message.printError("DeliveryDataType", e,
					"Error while clear segment path paramaters");
		}
    }
    
    /**
     * Set values for the xml-file
     * @param sourceType
     * @param useFence
     * @param fenceBoundry
     * @param fenceBoundryCRS
     * @param deliveries
     * @param segmentPath 
     */
    public final void setValuesInXMLFile(
    		String sourceType, boolean useFence, String fenceBoundry, String fenceBoundryCRS,
    		String[] deliveries, WKTObject segmentPath, String segmentPathCRS,
    		String segmentRunFile, String templateName, String templateCRS, String templateCRS2,
    		String templateCameraHeight, String templateTimestampOffset, String targetName,
    		String targetLocation, String optionType, String vectorFormat, String imageFormat,
    		boolean iOriginal, String iOriginalType, boolean iProcessed, String iProcessedType,
    		boolean iProcessedBlurring, int iProcessedQuality, int iProcessedPixelsize,
    		String iProcessedCompression, int iProcessedThreshold, String pointCloudFormat,
    		String pointCloudType, boolean stripAttributesTimestamp, boolean stripAttributesRGB,
    		boolean stripAttributesIntensity, int filterPoints, double density, 
    		boolean createSubDirs
    		) throws Exception {
    	
    	Message.print("DeliveryDataType", "Set new values for xml-file : "+xmlFile.getName());
    	
    	// A missing file is logged, and the call returns without creating it.
    	if(!xmlFile.exists()){
    		Message.printError("DeliveryDataType", "xml-file '"+xmlFile.getName()+"' not exists");
    		return;
    	}
    	
    	// parse the doc
    	Document doc = parseDocument(xmlFile);
    	Element doc2 = doc.getDocumentElement();
    	
    	// Refreshed on every save.
    	setElementText(doc, doc2, "MODIFIED_DATE", (new Date()).toString());
    	
    	setElementText(doc, doc2, "SOURCE_TYPE", sourceType);
    	setElementText(doc, doc2, "SOURCE_CATALOG_USE_FENCE", ""+useFence);
    	
    	// add fence boundry if string is not null
    	if(fenceBoundry != null){
    		// A null fenceBoundry leaves the stored fence, its CRS and fenceBoundryArea as they
    		// were. An empty string clears the stored text and the area.
    		setElementText(doc, doc2, "SOURCE_CATALOG_FENCE_BOUNDRY", fenceBoundry);
    		setFenceBoundryArea(fenceBoundry);
    		setElementText(doc, doc2, "SOURCE_CATALOG_FENCE_BOUNDRY_CRS", fenceBoundryCRS);
    	}
    	
    	// add catalog params
    	addRunFiles(doc,doc2,"SOURCE_CATALOG_RUN_FILES",
        		"SOURCE_CATALOG_RUN_FILE", deliveries);
    	
    	// add segment params if spatial is not null
    	WKTObject pathSpatial = segmentPath;
    	// A null segmentPath leaves the stored path, CRS, times and cached line unchanged.
    	// clearSegmentPath is the way to remove them.
    	if(pathSpatial != null){
    		String pathStr = pathSpatial.getWKT();
    		setElementText(doc, doc2, "SOURCE_SEGMENT_PATH", pathStr);
    		setElementText(doc, doc2, "SOURCE_SEGMENT_PATH_CRS", segmentPathCRS);
    		// The cached line is built from the same WKT text written to the file. If that text
    		// can't be read as a line, line and CRS become null while the file keeps the text.
    		setSegmentSpatialLine(pathStr, segmentPathCRS);
    		// GPS times are stored as their string form. The getters read them back as double,
    		// with 0 as the fallback.
    		setElementText(doc, doc2, "SOURCE_SEGMENT_START_TIME", ""+pathSpatial.getStartGPSTime());
    		setElementText(doc, doc2, "SOURCE_SEGMENT_STOP_TIME", ""+pathSpatial.getEndGPSTime());
    	}
    	// Written even when segmentPath is null.
    	setElementText(doc, doc2, "SOURCE_SEGMENT_RUN", segmentRunFile);
    	
    	// add template settings
    	setElementText(doc, doc2, "SOURCE_TEMPLATE_NAME", templateName);
    	setElementText(doc, doc2, "SOURCE_TEMPLATE_CRS", templateCRS);
    	setElementText(doc, doc2, "SOURCE_TEMPLATE_CRS2", templateCRS2);
    	setElementText(doc, doc2, "SOURCE_TEMPLATE_CAMERA_HEIGHT", templateCameraHeight);
    	setElementText(doc, doc2, "SOURCE_TEMPLATE_TIMESTAMP_OFFSET", templateTimestampOffset);
    	
    	// add target settings
    	setElementText(doc, doc2, "TARGET_NAME", targetName);
    	setElementText(doc, doc2, "TARGET_LOCATION", targetLocation);
    	setElementText(doc, doc2, "OPTION_TYPE", optionType);
    	setElementText(doc, doc2, "VECTOR_FORMAT", vectorFormat);
    	setElementText(doc, doc2, "IMAGE_FORMAT", imageFormat);
    	setElementText(doc, doc2, "IMAGE_ORIGINAL", ""+iOriginal);
    	setElementText(doc, doc2, "IMAGE_ORIGINAL_TYPE", iOriginalType);
    	setElementText(doc, doc2, "IMAGE_PROCESSED", ""+iProcessed);
    	setElementText(doc, doc2, "IMAGE_PROCESSED_TYPE", iProcessedType);
    	setElementText(doc, doc2, "IMAGE_PROCESSED_BLURRING", ""+iProcessedBlurring);
    	setElementText(doc, doc2, "IMAGE_PROCESSED_QUALITY", ""+iProcessedQuality);
    	setElementText(doc, doc2, "IMAGE_PROCESSED_PIXELSIZE", ""+iProcessedPixelsize);
    	setElementText(doc, doc2, "IMAGE_PROCESSED_COMPRESSION", iProcessedCompression);
    	setElementText(doc, doc2, "IMAGE_PROCESSED_THRESHOLD", ""+iProcessedThreshold);
    	setElementText(doc, doc2, "POINT_CLOUD_FORMAT", pointCloudFormat);
    	setElementText(doc, doc2, "POINT_CLOUD_TYPE", pointCloudType);
    	setElementText(doc, doc2, "POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP", ""+stripAttributesTimestamp);
    	setElementText(doc, doc2, "POINT_CLOUD_STRIP_ATTRIBUTES_RGB", ""+stripAttributesRGB);
    	setElementText(doc, doc2, "POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY", ""+stripAttributesIntensity);
    	setElementText(doc, doc2, "POINT_CLOUD_FILTER_POINTS", ""+filterPoints);
    	setElementText(doc, doc2, "POINT_CLOUD_DENSITY", ""+density);
    	setElementText(doc, doc2, "CREATE_IMAGE_SUB_DIRS", ""+createSubDirs);
    	
    	// The file is written only once, after all keys are set. An exception part way through
    	// leaves the file as it was.
    	XMLDocuments.writeDocument(doc, xmlFile.getPath(), true);
    }
    
    /**
     * Set the flag 'process done' for this xml-file
     * @throws Exception 
     */
    public final void setProcessDone() throws Exception {
    	setProcessDone(xmlFile);
    }
    
    /**
     * Set the flag 'process done' for this xml-file
     * @param file
     * @throws Exception 
     */
    public static void setProcessDone(File file) throws Exception {
    	// A missing file is ignored without error.
    	if(!file.exists())return;
    	
    	// parse the doc
    	Document doc = parseDocument(file);
    	Element doc2 = doc.getDocumentElement();
    	
    	// Only PROCESS_DONE changes; MODIFIED_DATE keeps its value.
    	setElementText(doc, doc2, "PROCESS_DONE", "true");
    	
    	XMLDocuments.writeDocument(doc, file.getPath(), true);
    }
    
    /**
     * Test if the process was completed before
     * @return 
     */
    public final boolean isProcessDone() throws Exception {
    	Element source = readElement(xmlFile, "PROCESS_DONE");
        // A missing file, a missing key or text that Numbers can't read as a boolean all count as
        // not done.
        if(source == null)return false;
        else return Numbers.getBoolean(source.getTextContent(), false);
    }
    
    /**
     * get the source type
     * @return
     * @throws Exception 
     */
    public final String getSourceType() throws Exception {
    	return getSourceType(xmlFile);
    }
    
    /**
     * get the source type
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getSourceType(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_TYPE");
        // A missing file or key gives the catalog list source type.
        if(source == null)return SOURCE_TYPE_CATALOG_LIST;
        else return source.getTextContent();
    }
    
    /**
     * get the setting if a fence is used
     * @return
     * @throws Exception 
     */
    public final boolean getUseFence() throws Exception {
    	return getUseFence(xmlFile);
    }
    
    /**
     * get the setting if a fence is used
     * @param file
     * @return
     * @throws Exception 
     */
    public static boolean getUseFence(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_CATALOG_USE_FENCE");
        if(source == null)return false;
        else return Numbers.getBoolean(source.getTextContent(), false);
    }
    
    /**
     * Get the selected fence boundry
     * @return
     * @throws Exception 
     */
    public final String getFenceBoundry() throws Exception {
    	return getFenceBoundry(xmlFile);
    }
    
    /**
     * Get the selected fence boundry
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getFenceBoundry(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_CATALOG_FENCE_BOUNDRY");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get the selected fence boundry crs
     * @return
     * @throws Exception 
     */
    public final String getFenceBoundryCRS() throws Exception {
    	return getFenceBoundryCRS(xmlFile);
    }
    
    /**
     * Get the selected fence boundry crs
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getFenceBoundryCRS(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_CATALOG_FENCE_BOUNDRY_CRS");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get the added run files of the xml-file
     * @return
     * @throws Exception 
     */
    public final String[] getRunFiles() throws Exception {
    	return getRunFiles(xmlFile);
    }
    
    /**
     * Get the added run files of the xml-file
     * @param file
     * @return
     * @throws Exception 
     */
    public static String[] getRunFiles(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_CATALOG_RUN_FILES");
        // A missing list element gives an empty array, never null.
        if(source == null)return new String[0];
        else{
        	// Values are returned in document order.
        	NodeList elemList = source.getElementsByTagName("SOURCE_CATALOG_RUN_FILE");
        	if(elemList == null || elemList.getLength() == 0)return new String[0];
        	String[] vals = new String[elemList.getLength()];
        	for (int i = 0, len = elemList.getLength(); i < len; i++) {
				vals[i] = ((Element)elemList.item(i)).getTextContent();
			}
        	return vals;
        }
    }
    
    /**
     * Get the selected segment path of the xml-file
     * @return
     * @throws Exception 
     */
    public final String getSegmentPath() throws Exception {
    	return getSegmentPath(xmlFile);
    }
    
    /**
     * Get the selected segment path of the xml-file
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getSegmentPath(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_SEGMENT_PATH");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get the selected segment path crs of the xml-file
     * @return
     * @throws Exception 
     */
    public final String getSegmentPathCRS() throws Exception {
    	return getSegmentPathCRS(xmlFile);
    }
    
    /**
     * Get the selected segment path crs of the xml-file
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getSegmentPathCRS(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_SEGMENT_PATH_CRS");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get the selected segment path start time of the xml-file
     * @return
     * @throws Exception 
     */
    public final double getSegmentStartTime() throws Exception {
    	return getSegmentStartTime(xmlFile);
    }
    
    /**
     * Get the selected segment path start time of the xml-file
     * @param file
     * @return
     * @throws Exception 
     */
    public static double getSegmentStartTime(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_SEGMENT_START_TIME");
        // 0 when the time is missing or can't be read.
        if(source == null)return 0;
        else return Numbers.getDouble(source.getTextContent(), 0);
    }
    
    /**
     * Get the selected segment path stop time of the xml-file
     * @return
     * @throws Exception 
     */
    public final double getSegmentStopTime() throws Exception {
    	return getSegmentStopTime(xmlFile);
    }
    
    /**
     * Get the selected segment path stop time of the xml-file
     * @param file
     * @return
     * @throws Exception 
     */
    public static double getSegmentStopTime(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_SEGMENT_STOP_TIME");
        if(source == null)return 0;
        else return Numbers.getDouble(source.getTextContent(), 0);
    }
    
    /**
     * Get the segment run file
     * @return
     * @throws Exception 
     */
    public final String getSegmentRunFile() throws Exception {
    	return getSegmentRunFile(xmlFile);
    }
    
    /**
     * Get the segment run file
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getSegmentRunFile(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_SEGMENT_RUN");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get template name
     * @return
     * @throws Exception 
     */
    public final String getTemplateName() throws Exception {
    	return getTemplateName(xmlFile);
    }
    
    /**
     * Get template name
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getTemplateName(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_TEMPLATE_NAME");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get template crs
     * @return
     * @throws Exception 
     */
    public final String getTemplateCrs() throws Exception {
    	return getTemplateCrs(xmlFile);
    }
    
    /**
     * Get template crs
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getTemplateCrs(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_TEMPLATE_CRS");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get template crs 2
     * @return
     * @throws Exception 
     */
    public final String getTemplateCrs2() throws Exception {
    	return getTemplateCrs2(xmlFile);
    }
    
    /**
     * Get template crs 2
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getTemplateCrs2(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_TEMPLATE_CRS2");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get template camera height
     * @return
     * @throws Exception 
     */
    public final String getTemplateCameraHeight() throws Exception {
    	return getTemplateCameraHeight(xmlFile);
    }
    
    /**
     * Get template camera height
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getTemplateCameraHeight(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_TEMPLATE_CAMERA_HEIGHT");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get template timestamp offset
     * @return
     * @throws Exception 
     */
    public final String getTemplateTimestampOffset() throws Exception {
    	return getTemplateTimestampOffset(xmlFile);
    }
    
    /**
     * Get template timestamp offset
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getTemplateTimestampOffset(File file) throws Exception {
    	Element source = readElement(file, "SOURCE_TEMPLATE_TIMESTAMP_OFFSET");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get the target name of the xml-file
     * @return
     * @throws Exception 
     */
    public final String getTargetName() throws Exception {
    	return getTargetName(xmlFile);
    }
    
    /**
     * Get the target name of the xml-file
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getTargetName(File file) throws Exception {
    	Element source = readElement(file, "TARGET_NAME");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get the target location of the xml-file
     * @return
     * @throws Exception 
     */
    public final String getTargetLocation() throws Exception {
    	return getTargetLocation(xmlFile);
    }
    
    /**
     * Get the target location of the xml-file
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getTargetLocation(File file) throws Exception {
    	Element source = readElement(file, "TARGET_LOCATION");
        if(source == null)return "";
        else return source.getTextContent();
    }
    
    /**
     * Get the option type of the xml-file
     * @return
     * @throws Exception 
     */
    public final String getOptionType() throws Exception {
    	return getOptionType(xmlFile);
    }
    
    /**
     * Get the option type of the xml-file
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getOptionType(File file) throws Exception {
    	Element source = readElement(file, "OPTION_TYPE");
        if(source == null)return OPTION_TYPE_ORBIT_RUN;
        else return source.getTextContent();
    }
    
    /**
     * Get the selected vector format
     * @return
     * @throws Exception 
     */
    public final String getVectorFormat() throws Exception {
    	return getVectorFormat(xmlFile);
    }
    
    /**
     * Get the selected vector format
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getVectorFormat(File file) throws Exception {
    	Element source = readElement(file, "VECTOR_FORMAT");
        if(source == null)return VECTOR_FORMAT_OVT;
        else return source.getTextContent();
    }
    
    /**
     * Get the selected image format
     * @return
     * @throws Exception 
     */
    public final String getImageFormat() throws Exception {
    	return getImageFormat(xmlFile);
    }
    
    /**
     * Get the selected image format
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getImageFormat(File file) throws Exception {
    	Element source = readElement(file, "IMAGE_FORMAT");
        if(source == null)return IMAGE_FORMAT_OMI;
        else return source.getTextContent();
    }
    
    /**
     * Get the setting if images in original are copied
     * @return
     * @throws Exception 
     */
    public final boolean getImageOriginal() throws Exception {
    	return getImageOriginal(xmlFile);
    }
    
    /**
     * Get the setting if images in original are copied
     * @param file
     * @return
     * @throws Exception 
     */
    public static boolean getImageOriginal(File file) throws Exception {
    	Element source = readElement(file, "IMAGE_ORIGINAL");
        if(source == null)return false;
        else return Numbers.getBoolean(source.getTextContent(), false);
    }
    
    /**
     * Get the setting how the original copied images are copied
     * @return
     * @throws Exception 
     */
    public final String getImageOriginalType() throws Exception {
    	return getImageOriginalType(xmlFile);
    }
    
    /**
     * Get the setting how the original copied images are copied
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getImageOriginalType(File file) throws Exception {
    	Element source = readElement(file, "IMAGE_ORIGINAL_TYPE");
        if(source == null)return IMAGE_ORIGINAL_TYPE_MOVE;
        else return source.getTextContent();
    }
    
    /**
     * Get the setting if images in processed are copied
     * @return
     * @throws Exception 
     */
    public final boolean getImageProcessed() throws Exception {
    	return getImageProcessed(xmlFile);
    }
    
    /**
     * Get the setting if images in processed are copied
     * @param file
     * @return
     * @throws Exception 
     */
    public static boolean getImageProcessed(File file) throws Exception {
    	Element source = readElement(file, "IMAGE_PROCESSED");
        if(source == null)return false;
        else return Numbers.getBoolean(source.getTextContent(), false);
    }
    
    /**
     * Get the setting how the original processed images are copied
     * @return
     * @throws Exception 
     */
    public final String getImageProcessedType() throws Exception {
    	return getImageProcessedType(xmlFile);
    }
    
    /**
     * Get the setting how the original processed images are copied
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getImageProcessedType(File file) throws Exception {
    	Element source = readElement(file, "IMAGE_PROCESSED_TYPE");
        if(source == null)return IMAGE_PROCESSED_TYPE_MOVE;
        else return source.getTextContent();
    }
    
    /**
     * Get the setting if processed images are blurred
     * @return
     * @throws Exception 
     */
    public final boolean getImageProcessedBlurring() throws Exception {
    	return getImageProcessedBlurring(xmlFile);
    }
    
    /**
     * Get the setting if processed images are blurred
     * @param file
     * @return
     * @throws Exception 
     */
    public static boolean getImageProcessedBlurring(File file) throws Exception {
    	Element source = readElement(file, "IMAGE_PROCESSED_BLURRING");
        if(source == null)return false;
        else return Numbers.getBoolean(source.getTextContent(), false);
    }
    
    /**
     * Get the quality for processed images
     * @return
     * @throws Exception 
     */
    public final int getImageProcessedQuality() throws Exception {
    	return getImageProcessedQuality(xmlFile);
    }
    
    /**
     * Get the quality for processed images
     * @param file
     * @return
     * @throws Exception 
     */
    public static int getImageProcessedQuality(File file) throws Exception {
    	Element source = readElement(file, "IMAGE_PROCESSED_QUALITY");
        if(source == null)return IMAGE_PROCESSED_QUALITY;
        else return Numbers.getInteger(source.getTextContent(), IMAGE_PROCESSED_QUALITY);
    }
    
    /**
     * Get the pixelsize for selected images 
     * @return
     * @throws Exception 
     */
    public final int getImageProcessedPixelsize() throws Exception {
    	return getImageProcessedPixelsize(xmlFile);
    }
    
    /**
     * Get the pixelsize for selected images 
     * @param file
     * @return
     * @throws Exception 
     */
    public static int getImageProcessedPixelsize(File file) throws Exception {
    	Element source = readElement(file, "IMAGE_PROCESSED_PIXELSIZE");
        if(source == null)return IMAGE_PROCESSED_PIXELSIZE;
        else return Numbers.getInteger(source.getTextContent(), IMAGE_PROCESSED_PIXELSIZE);
    }
    
    /**
     * Get the compression for selected images 
     * @return
     * @throws Exception 
     */
    public final String getImageProcessedCompression() throws Exception {
    	return getImageProcessedCompression(xmlFile);
    }
    
    /**
     * Get the compression for selected images 
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getImageProcessedCompression(File file) throws Exception {
    	Element source = readElement(file, "IMAGE_PROCESSED_COMPRESSION");
        if(source == null)return IMAGE_PROCESSED_COMPRESSION;
        else return source.getTextContent();
    }
    
    /**
     * Get the threshold to separate background
     * @return
     * @throws Exception 
     */
    public final int getImageProcessedThreshold() throws Exception {
    	return getImageProcessedThreshold(xmlFile);
    }
    
    /**
     * Get the threshold to separate background
     * @param file
     * @return
     * @throws Exception 
     */
    public static int getImageProcessedThreshold(File file) throws Exception {
    	Element source = readElement(file, "IMAGE_PROCESSED_THRESHOLD");
        if(source == null)return IMAGE_PROCESSED_THRESHOLD;
        else return Numbers.getInteger(source.getTextContent(), IMAGE_PROCESSED_THRESHOLD);
    }
    
    /**
     * Get format to export point clouds
     * @return
     * @throws Exception 
     */
    public final String getPointCloudFormat() throws Exception {
    	return getPointCloudFormat(xmlFile);
    }
    
    /**
     * Get format to export point clouds
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getPointCloudFormat(File file) throws Exception {
    	Element source = readElement(file, "POINT_CLOUD_FORMAT");
        if(source == null)return POINT_CLOUD_FORMAT_OPC;
        else return source.getTextContent();
    }
    
    /**
     * Get type how to export the point clouds
     * @return
     * @throws Exception 
     */
    public final String getPointCloudType() throws Exception {
    	return getPointCloudType(xmlFile);
    }
    
    /**
     * Get type how to export the point clouds
     * @param file
     * @return
     * @throws Exception 
     */
    public static String getPointCloudType(File file) throws Exception {
    	Element source = readElement(file, "POINT_CLOUD_TYPE");
        if(source == null)return POINT_CLOUD_TYPE_MOVE;
        else return source.getTextContent();
    }
    
    /**
     * Get setting if strip 'timestamp' attribute from clouds
     * @return
     * @throws Exception 
     */
    public final boolean getPointCloudStripAttributesTimestamp() throws Exception {
    	return getPointCloudStripAttributesTimestamp(xmlFile);
    }
    
    /**
     * Get setting if strip 'timestamp' attribute from clouds
     * @param file
     * @return
     * @throws Exception 
     */
    public static boolean getPointCloudStripAttributesTimestamp(File file) throws Exception {
    	Element source = readElement(file, "POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP");
        if(source == null)return POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP;
        else return Numbers.getBoolean(source.getTextContent(), POINT_CLOUD_STRIP_ATTRIBUTES_TIMESTAMP);
    }
    
    /**
     * Get setting if strip 'RGB' attribute from clouds
     * @return
     * @throws Exception 
     */
    public final boolean getPointCloudStripAttributesRGB() throws Exception {
    	return getPointCloudStripAttributesRGB(xmlFile);
    }
    
    /**
     * Get setting if strip 'RGB' attribute from clouds
     * @param file
     * @return
     * @throws Exception 
     */
    public static boolean getPointCloudStripAttributesRGB(File file) throws Exception {
    	Element source = readElement(file, "POINT_CLOUD_STRIP_ATTRIBUTES_RGB");
        if(source == null)return POINT_CLOUD_STRIP_ATTRIBUTES_RGB;
        else return Numbers.getBoolean(source.getTextContent(), POINT_CLOUD_STRIP_ATTRIBUTES_RGB);
    }
    
    /**
     * Get setting if strip 'intensity' attribute from clouds
     * @return
     * @throws Exception 
     */
    public final boolean getPointCloudStripAttributesIntensity() throws Exception {
    	return getPointCloudStripAttributesIntensity(xmlFile);
    }
    
    /**
     * Get setting if strip 'intensity' attribute from clouds
     * @param file
     * @return
     * @throws Exception 
     */
    public static boolean getPointCloudStripAttributesIntensity(File file) throws Exception {
    	Element source = readElement(file, "POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY");
        if(source == null)return POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY;
        else return Numbers.getBoolean(source.getTextContent(), POINT_CLOUD_STRIP_ATTRIBUTES_INTENSITY);
    }
    
    /**
     * Get setting to filter points by a number
     * @return
     * @throws Exception 
     */
    public final int getPointCloudFilterPoints() throws Exception {
    	return getPointCloudFilterPoints(xmlFile);
    }
    
    /**
     * Get setting to filter points by a number
     * @param file
     * @return
     * @throws Exception 
     */
    public static int getPointCloudFilterPoints(File file) throws Exception {
    	Element source = readElement(file, "POINT_CLOUD_FILTER_POINTS");
        if(source == null)return POINT_CLOUD_FILTER_POINTS;
        else return Numbers.getInteger(source.getTextContent(), POINT_CLOUD_FILTER_POINTS);
    }
    
    /**
     * Get setting to filter points by a density
     * @return
     * @throws Exception 
     */
    public final double getPointCloudDensity() throws Exception {
    	return getPointCloudDensity(xmlFile);
    }
    
    /**
     * Get setting to filter points by a density
     * @param file
     * @return
     * @throws Exception 
     */
    public static double getPointCloudDensity(File file) throws Exception {
    	Element source = readElement(file, "POINT_CLOUD_DENSITY");
        if(source == null)return POINT_CLOUD_DENSITY;
        else return Numbers.getDouble(source.getTextContent(), POINT_CLOUD_DENSITY);
    }
    
    /**
     * User setting if create image sub-directories for own image files
     * @return
     * @throws Exception 
     */
    public final boolean getCreateImageSubDirs() throws Exception {
    	return getCreateImageSubDirs(xmlFile);
    }
    
    /**
     * User setting if create image sub-directories for own image files
     * @param file
     * @return
     * @throws Exception 
     */
    public static boolean getCreateImageSubDirs(File file) throws Exception {
    	Element source = readElement(file, "CREATE_IMAGE_SUB_DIRS");
        if(source == null)return false;
        else return Numbers.getBoolean(source.getTextContent(), false);
    }
    
    /**
     * Get the recent xml-file
     * @return 
     */
    public final String getRecentFileName(){
        // The full path, not just the name.
        return xmlFile.getPath();
    }
    
    /**
     * Compare if the incoming fileName is the same as the current xml-file
     * @param strFile
     * @return 
     */
    public final boolean sameXMLFile(String strFile){
        // Compares path strings as given, so a relative and an absolute path to the same file are
        // not equal.
        if(xmlFile.getPath().equals(new File(strFile).getPath()))return true;
        else return false;
    }
    
    /**
     * Compare if the incoming fileName is the same as the current xml-file
     * @param file
     * @return 
     */
    public final boolean sameXMLFile(File file){
        if(xmlFile.getPath().equals(file.getPath()))return true;
        else return false;
    }
    
    /**
     * Get name of this project
     * @return 
     */
    public final String getName(){
        // The name is the second part returned by Files.split3, the same part createNewProject
        // reads the number from.
        return getFileName(xmlFile.getPath());
    }
    
    /**
     * Get name of any xml-file name
     * @param fileName
     * @return 
     */
    public static String getFileName(String fileName){
    	String[] split = Files.split3(fileName);
        return split[1];
    }
    
    /**
     * Get the fence boundry area
     * @return 
     */
    public final SpatialArea getFenceBoundryArea(){
    	return fenceBoundryArea;
    }
    
    /**
	 * Set the current fence boundry area
	 * @param fenceBoundry
	 */
	public final void setFenceBoundryArea(String fenceBoundry){
		// Blank text clears the area.
		if(fenceBoundry == null || fenceBoundry.trim().length() == 0){
			fenceBoundryArea = null;
			return;
		}
		
		// then create a new SpatialArea object based on the wkt string
		SpatialObject so = WellKnownText.readObject(fenceBoundry);
		// WKT that reads as anything other than a SpatialArea leaves no fence set.
		if(so == null || !(so instanceof SpatialArea)){
			fenceBoundryArea = null;
			return;
		}
		
		fenceBoundryArea = (SpatialArea)so;
	}
    
    /**
     * Get segment path as spatial line
     * @return 
     */
    public final SpatialLine getSegmentSpatialLine(){
    	return segmentSpatialLine;
    }

	/**
	 * Get segment path as spatial line crs
	 * @return
	 */
	public final String getSegmentSpatialLineCRS() {
		return segmentSpatialLineCRS;
	}
    
    /**
	 * Set the current segment spatial line
	 * @param segmentPath
	 * @param segmentPathCRS
	 */
	public final void setSegmentSpatialLine(String segmentPath, String segmentPathCRS){
		// A blank path clears both the line and its CRS.
		if(segmentPath == null || segmentPath.trim().length() == 0){
			segmentSpatialLine = null;
			segmentSpatialLineCRS = null;
			return;
		}
		
		// then create a new Spatialline object based on the wkt string
		SpatialLine so = PathController.getSpatialObjectFromWKT(
				segmentPath);
		// The CRS is kept only together with a valid line, so the two are always set or null
		// together.
		if(so == null){
			segmentSpatialLine = null;
			segmentSpatialLineCRS = null;
			return;
		}
		
		segmentSpatialLine = so;
		segmentSpatialLineCRS = segmentPathCRS;
	}
}
