package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileSystem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class for checking if the results of a mapping project will be accepted 
 * into the cloud storage.
 */
public final class WebCompatible {

	/**
	 * Check if a data set can be added to the cloud storage.
	 * @param filename DataSet filename to check
	 * @return <code>ErrorCode</code> If the data set is valid, then return <code>null</code>, else
	 * return an error code
	 * @throws Exception 
	 */
	public static ErrorCode checkDataSet(String filename) throws Exception {
		
		// Checks run in this order and the first failure's code is returned. Null means the data
		// set is accepted.
		if ( filename == null ) {
			return ErrorCode.create(1014, "No filename");
		}
		
		
		// The CRS is checked before the extension, so an unsupported file without a CRS reports
		// 1015, not 1016. An empty CRS string counts as missing.
		String datasetcrs = DataSetCRS.getResourceCRS(filename);
		boolean haveCRS = datasetcrs != null; 
		if ( datasetcrs != null ) {
			if ( datasetcrs.length() == 0 ) {
				haveCRS = false;
			}
		}
		if ( !haveCRS ) {
			return ErrorCode.create(1015, "No CRS");
		}
		
		// Extensions match case-insensitively. The 1016 message shows the lowercased name. Plain
		// ".obj" or ".opf" is rejected; only the ".texmesh." forms pass.
		String s = filename.toLowerCase();
		
		if ( s.endsWith(".ovf") ) {
			return null;
		}
		
		if ( s.endsWith(".ovt") ) {
			return null;
		}
			
		if ( s.endsWith(".omi") ) {
			return null;
		}

		if ( s.endsWith(".otm") ) {
			return null;
		}
			
		if ( s.endsWith(".opc") ) {
			return null;
		}
			
		if ( s.endsWith(".owfs") ) {
			return null;
		}
			
		if ( s.endsWith(".texmesh.obj") ) {
			return null;
		}
			
		if ( s.endsWith(".texmesh.opf") ) {
			return null;
		}
		
		return ErrorCode.create(1016, "Invalid file format: '" + s + "'");
	
	}

	
	
	/**
	 * Check if a mapping project can be accepted in to the cloud storage,
	 * based on the cloud entry of the project's metadata file.
	 * @param filename Name of the mapping project file
	 * @return <code>ErrorCode</code> If the mapping project is valid, then return <code>null</code>, else
	 * return an error code
	 * @throws Exception 
	 */
	public static ErrorCode checkMappingProject(String filename) throws Exception {

		// The metadata file is resolved as "metadata/metadata.xml" next to the project file.
		String metadataFilename = FileSystem.getSiblingFile(filename, "metadata/metadata.xml");
		if ( !FileSystem.exists(metadataFilename) ) {
			return ErrorCode.create(1017, "Unable to find metadata file '" + metadataFilename + "'");
		}
		
		Document doc = XMLDocuments.readDocument(metadataFilename);
		if ( doc == null ) {
			return ErrorCode.create(1018, "Unable to read metadata file '" + metadataFilename + "'");
		}
		
		Element root = XMLDocuments.getDocumentElement(doc);
		Element cloudElement = XMLDocuments.getChildElement(root, "Cloud");
		
		if ( cloudElement == null ) {
			return ErrorCode.create(1019, "Unable to find cloud metadata in the metadata file");
		}

		// The value must be exactly "true", case-sensitive. A missing element counts as "false".
		// CheckReason is added to the message, or left empty when absent.
		String canbeupload = XMLDocuments.getChildValue(cloudElement, "CanBeUpload", "false");
		if ( !canbeupload.equals("true") ) {
			return ErrorCode.create(1020, "The cloud metadata entry does not indicate a web compatible run (" +XMLDocuments.getChildValue(cloudElement, "CheckReason", "") + ")" );
		}
		
		
		return null;
		
	}
	
}
