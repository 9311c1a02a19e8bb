/*
 * Reads and writes kmz archives through a single zip entry named doc.kml. save writes the
 * serialized file into that entry and closes the archive; saveKeepOpen leaves the archive open for
 * the caller; load returns the file parsed from that entry.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.io.FileSystem;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.w3c.dom.Document;

public class KMZ {
	private static String entryName="doc.kml";
	
	public static void save(KMLFile file, String fileName) throws Exception {
		ZipOutputStream zipStream= new ZipOutputStream(FileSystem.openOutputStream(fileName));
		try {
        zipStream.putNextEntry(new ZipEntry(entryName));

        Document doc = XMLDocuments.newDocument();
        file.serialize(doc);
        XMLDocuments.writeDocument(doc, zipStream, true);
        zipStream.closeEntry();
		} finally {
        zipStream.close();
		}
	}
	
	public static KMLFile load(String fileName) throws Exception {
		ZipInputStream zipStream= new ZipInputStream(FileSystem.openInputStream(fileName));
		try {
		
		ZipEntry z=null;
		ZipEntry next;
		
        do {
        	next = zipStream.getNextEntry();
        	// The entry name must match exactly, so an archive whose kml entry has any other name
        	// gives null.
        	if(next!=null && next.getName().equals(entryName)) {
        		z=next;
        		break;
        	}
        } while(next!=null);
        
        if(z!=null) {
        	// The zip stream now points at the matched entry's data, and the document's root
        	// element is deserialized.
        	Document doc = XMLDocuments.readDocument(zipStream);
        	KMLFile out = new KMLFile();
        	out.deserialize(doc.getDocumentElement());
        	return out;
        } else {
        	return null;
        }
		} finally {
			zipStream.close();
		}
	}
	
	public static ZipOutputStream saveKeepOpen(KMLFile file, String fileName) throws Exception {
		ZipOutputStream zipStream= new ZipOutputStream(FileSystem.openOutputStream(fileName));
		try {
        zipStream.putNextEntry(new ZipEntry(entryName));

        Document doc = XMLDocuments.newDocument();
        file.serialize(doc);
        XMLDocuments.writeDocument(doc, zipStream, true);
        zipStream.closeEntry();
		} catch(Throwable e) {
			// The stream is closed here only on failure; after success, the caller owns the
			// returned stream and must close it.
			zipStream.close();
			throw e;
		}
        
        return zipStream;
	}
	
	
}
