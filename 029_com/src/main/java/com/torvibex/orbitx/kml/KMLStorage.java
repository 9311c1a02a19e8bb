/*
 * Loads and saves KMLFile objects either as plain .kml text or as .kmz zip archives, choosing the
 * format from the file name's extension without regard to case. Plain files are decoded as UTF-8
 * and parsed, while archives are scanned for their first entry with a kml extension. Saving
 * serializes into a new DOM document and writes it either directly or as a single doc.kml zip
 * entry.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileSystem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;

public class KMLStorage {
	public static KMLFile load(String fileName) throws Exception {
		// For example, "Map.KMZ" lowercases to "map.kmz" and goes to the archive branch; any other
		// extension throws.
		if(fileName.toLowerCase().endsWith(".kml")) {
			return parseKmlBytes(FileSystem.readFile(fileName));
		} else if(fileName.toLowerCase().endsWith(".kmz")) {
			return loadKmzFile(fileName);
		} else {
			throw new Exception("KMLStorage: Cannot load file '"+fileName+"' : extension not recognized.");
		}
	}
	
	/**
	 * Same dispatch as load, but for bytes already in memory, so the name only selects the format.
	 */
	public static KMLFile loadFromBytes(String fileName, byte [] data) throws Exception {
		if(fileName.toLowerCase().endsWith(".kml")) {
			return parseKmlBytes(data);
		} else if(fileName.toLowerCase().endsWith(".kmz")) {
			return loadKmzStream(new ByteArrayInputStream(data));
		} else {
			throw new Exception("KMLStorage: Cannot load file '"+fileName+"' : extension not recognized.");
		}
	}
	
	public static String saveKMLText(KMLFile f, boolean indent) throws Exception {		
		Document doc = XMLDocuments.newDocument();
		XMLDocuments.getDocumentElement(doc);
		f.serialize(doc);
		return XMLDocuments.writeDocumentText(doc, indent);
	}
	
	public static void save(KMLFile f, String fileName) throws Exception {
		if(fileName.toLowerCase().endsWith(".kml")) {
			saveKML(f,fileName);
		} else if(fileName.toLowerCase().endsWith(".kmz")) {
			saveKMZ(f, fileName);
		} else {
			throw new Exception("KMLStorage: Cannot save file '"+fileName+"' : extension not recognized.");
		}
	}
	
	public static void saveKML(KMLFile f, String fileName) throws Exception {
		Document doc = XMLDocuments.newDocument();
		f.serialize(doc);
		XMLDocuments.writeDocument(doc, fileName, true);
	}
	
	private static KMLFile loadKmzFile(String fileName) throws Exception {
		return loadKmzStream(FileSystem.openInputStream(fileName));
	}

	private static KMLFile loadKmzStream(InputStream is) throws Exception {
		ZipInputStream zipStream = new ZipInputStream(is);
		try {
			ZipEntry z=null;
			ZipEntry next;
	        do {
	        	next = zipStream.getNextEntry();
	        	// Stops at the first entry whose extension is kml in any case; later entries are
	        	// not read.
	        	if(next!=null && Files.getExtension(next.getName()).equalsIgnoreCase("kml")) {
	        		z=next;
	        		break;
	        	}
	        } while(next!=null);
	        
	        if(z!=null) {
	        	// After getNextEntry the zip stream is positioned at that entry's data, so the
	        	// document is read from it directly.
	        	Document doc = XMLDocuments.readDocument(zipStream,true);
	        	KMLFile out = new KMLFile();
	        	out.deserialize(doc.getFirstChild());
	        	return out;
	        } else {
	        	// An archive with no kml entry returns null instead of throwing.
	        	return null;
	        }
		} finally {
	        zipStream.close();
	        // Both the zip stream and the underlying stream are closed, whether parsing succeeds
	        // or fails.
	        is.close();
		}
	}

	
	public static void saveKMZ(KMLFile file, String fileName) throws Exception {
		saveKMZ(file,fileName,false);
	}
	
	/**
	 * With keepOpen true, the stream is returned still open after the doc.kml entry is closed, and
	 * the caller must close it; otherwise it is closed here and null is returned.
	 */
	public static ZipOutputStream saveKMZ(KMLFile file, String fileName, boolean keepOpen) throws Exception {
		ZipOutputStream zipStream= new ZipOutputStream(FileSystem.openOutputStream(fileName));
		
		try {
			zipStream.putNextEntry(new ZipEntry("doc.kml"));
			Document doc = XMLDocuments.newDocument();
			file.serialize(doc);
			XMLDocuments.writeDocument(doc, zipStream, true);
			zipStream.closeEntry();
		} catch(Throwable e) {
			// On any failure the stream is flushed and closed before the error is rethrown.
			zipStream.flush();
			zipStream.close();
			throw e;
		}
		
		if(!keepOpen) {
			zipStream.flush();
			zipStream.close();
			zipStream=null;
		}
		
		return zipStream;
	}
	
	private static KMLFile parseKmlText(String txt) throws Exception {
		Document xd = XMLDocuments.readDocumentText(txt, true);
		KMLFile out = new KMLFile();
		out.deserialize(XMLDocuments.getFirstChild(xd));
		return out;
	}
	
	private static KMLFile parseKmlBytes(byte [] bytes) throws Exception {
		String txt= Strings.bytesToString(bytes, 0, bytes.length, "UTF-8");
		return parseKmlText(txt);
	}
}
