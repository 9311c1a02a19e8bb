package com.torvibex.tool.asset;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class can be used to handle Asset snapshot entries. They are stored in a file of XML format. 
 */
public class AssetSnapshots
{
	private static String recordsTag = "RECORDS";
	private static String recordTag = "RECORD";
	private static String nameTag = "NAME"; 
	private static String orientationTag = "ORIENTATION"; 
	private static String tiltTag = "TILT"; 
	private static String fovTag = "FOV"; 
	private static String orbitResourceIdTag = "ORBIT_RESOURCE_ID"; 
	private static String orbitPhotoIdTag = "ORBIT_PHOTO_ID"; 
	private static String minXTag = "MINX"; 
	private static String minYTag = "MINY"; 
	private static String maxXTag = "MAXX";
	private static String maxYTag = "MAXY";
	private static String createdTag = "CREATED";
	private static String coordXTag = "COORD_X";
	private static String coordYTag = "COORD_Y";
	private static String coordZTag = "COORD_Z";
	private static String typeTag = "TYPE";
	
	/** List of snapshot records */
	private ArrayList<AssetSnapshot> snapshots = new ArrayList<AssetSnapshot>();
	
	/** True when the last read of the snapshots file stopped on an error */
	private boolean readFailed = false;
	
	/**
	 * Update the list of snapshot entries based on the file with snapshots.
	 * @param snapshotsFile File with snapshot data.
	 */
	public void updateSnapshots(File snapshotsFile)
	{
		// The list is cleared first, so a null, missing or unreadable file leaves it empty rather
		// than holding stale entries. If an exception stops the read partway, the records read
		// before it stay in the list.
		snapshots.clear();
		readFailed = false;
		
		try
		{
			if (snapshotsFile != null)
			{	
				Message.print("AssetSnapshots", "Path to file with snapshots = "+snapshotsFile.getPath());

				if (snapshotsFile.exists())
				{	
					// Open the document
					Document doc = XMLDocuments.readDocument(snapshotsFile.getAbsolutePath());
					if (doc != null)
					{	
						// All records tags
						Node recordsNode = XMLDocuments.getChild(doc, recordsTag);
						if (recordsNode != null)
						{	
							// Only the first child of each tag is read and any repeats are
							// ignored. A record with no NAME or no TYPE is logged and skipped, so
							// every loaded snapshot has a name and a type.
							for (Node recordNode : XMLDocuments.getChildren(recordsNode, recordTag))
							{
								// Name
								String name = null;
								Node[] nameNodes = XMLDocuments.getChildren(recordNode, nameTag);
								if (nameNodes != null && nameNodes.length > 0) name = nameNodes[0].getTextContent();
								if (name == null) Message.printError("AssetSnapshots", "No name!");
								else
								{
									// Type
									String type = null;
									Node[] typeNodes = XMLDocuments.getChildren(recordNode, typeTag);
									if (typeNodes != null && typeNodes.length > 0) type = typeNodes[0].getTextContent();
									if (type == null) Message.printError("AssetSnapshots", "No type!");
									else
									{
										// Orientation
										double orientation = 0;
										Node[] orientationNodes = XMLDocuments.getChildren(recordNode, orientationTag);
										// A missing ORIENTATION, TILT or FOV tag leaves the value
										// at 0.
										if (orientationNodes != null && orientationNodes.length > 0) orientation = Numbers.getDouble(orientationNodes[0].getTextContent(), 0.0);

										// Tilt
										double tilt = 0;
										Node[] tiltNodes = XMLDocuments.getChildren(recordNode, tiltTag);
										if (tiltNodes != null && tiltNodes.length > 0) tilt = Numbers.getDouble(tiltNodes[0].getTextContent(), 0.0);

										// FOV
										double fov = 0;
										Node[] fovNodes = XMLDocuments.getChildren(recordNode, fovTag);
										if (fovNodes != null && fovNodes.length > 0) fov = Numbers.getDouble(fovNodes[0].getTextContent(), 0.0);

										// Orbit resource ID
										String orbitResourceId = null;
										Node[] orbitResourceIdNodes = XMLDocuments.getChildren(recordNode, orbitResourceIdTag);
										if (orbitResourceIdNodes != null && orbitResourceIdNodes.length > 0) orbitResourceId = orbitResourceIdNodes[0].getTextContent();

										// Orbit photo ID
										String orbitPhotoId = null;
										Node[] orbitPhotoIdNodes = XMLDocuments.getChildren(recordNode, orbitPhotoIdTag);
										if (orbitPhotoIdNodes != null && orbitPhotoIdNodes.length > 0) orbitPhotoId = orbitPhotoIdNodes[0].getTextContent();

										// MINX
										double minX = -1;
										Node[] minXNodes = XMLDocuments.getChildren(recordNode, minXTag);
										if (minXNodes != null && minXNodes.length > 0) minX = Numbers.getDouble(minXNodes[0].getTextContent(), -1.0);

										// MINY
										double minY = -1;
										Node[] minYNodes = XMLDocuments.getChildren(recordNode, minYTag);
										if (minYNodes != null && minYNodes.length > 0) minY = Numbers.getDouble(minYNodes[0].getTextContent(), -1.0);

										// MAXX
										double maxX = -1;
										Node[] maxXNodes = XMLDocuments.getChildren(recordNode, maxXTag);
										if (maxXNodes != null && maxXNodes.length > 0) maxX = Numbers.getDouble(maxXNodes[0].getTextContent(), -1.0);

										// MAXY
										double maxY = -1;
										Node[] maxYNodes = XMLDocuments.getChildren(recordNode, maxYTag);
										if (maxYNodes != null && maxYNodes.length > 0) maxY = Numbers.getDouble(maxYNodes[0].getTextContent(), -1.0);

										Rectangle2D.Double pixelBounds = null;
										// Bounds are built only when all four are present and
										// non-negative; otherwise they stay null. Width and height
										// are spans, so MINX 10 and MAXX 50 give x 10 and width
										// 40.
										if (minX >= 0 && minY >= 0 && maxX >= 0 && maxY >= 0)
											pixelBounds = new Rectangle2D.Double(minX, minY, maxX-minX, maxY-minY);

										// Creation date
										String created = null;
										Node[] createdNodes = XMLDocuments.getChildren(recordNode, createdTag);
										if (createdNodes != null && createdNodes.length > 0) created = createdNodes[0].getTextContent();
										// The creation date is never null after loading; an absent
										// tag becomes an empty string.
										if (created == null) created = "";

										// coordX
										double coordX = 0;
										Node[] coordXNodes = XMLDocuments.getChildren(recordNode, coordXTag);
										if (coordXNodes != null && coordXNodes.length > 0) coordX = Numbers.getDouble(coordXNodes[0].getTextContent(), 0.0);

										// coordY
										double coordY = 0;
										Node[] coordYNodes = XMLDocuments.getChildren(recordNode, coordYTag);
										if (coordYNodes != null && coordYNodes.length > 0) coordY = Numbers.getDouble(coordYNodes[0].getTextContent(), 0.0);

										// coordZ
										double coordZ = 0;
										Node[] coordZNodes = XMLDocuments.getChildren(recordNode, coordZTag);
										if (coordZNodes != null && coordZNodes.length > 0) coordZ = Numbers.getDouble(coordZNodes[0].getTextContent(), 0.0);

										// No shape is stored in the file
										AssetSnapshot snapshot = new AssetSnapshot(name, orientation, tilt, fov, 
												null, orbitResourceId, orbitPhotoId, pixelBounds, created, coordX, coordY, coordZ, type);
										snapshots.add(snapshot);
									}
								}
							}
						}
					}
				}
			}	
		}
		catch(Exception exc)
		{
			// Read errors are logged and not thrown, so callers cannot tell a failed read from an
			// empty file.
			Message.printError("AssetSnapshots", exc, "Error while reading snapshots.");
			readFailed = true;
		}
	}
	
	/**
	 * Write the snapshots file to disk. 
	 * @param snapshotsFile File with snapshot data.
	 */
	public void storeSnapshots(File snapshotsFile)
	{
		// Error control
		if (snapshotsFile == null) 
		{
			// With no file, nothing is written and the in-memory list is left as it is.
			Message.printError("AssetSnapshots", "Can't store the snapshots file!");
			return;
		}
		
		// Write the file
		try
		{	
			// New document
			Document doc = XMLDocuments.newDocument();
			
			// RECORDS
			Element recordsElement = XMLDocuments.appendElement(doc, recordsTag, null);

			// Loop over all the snapshots
			for (int i = 0; i < snapshots.size(); i++)
			{
				// Snapshot
				AssetSnapshot snapshot = snapshots.get(i);
				
				// Append the record element
				Element recordElement = XMLDocuments.appendElement(recordsElement, recordTag, null);
				
				// Write the name
				XMLDocuments.appendElement(recordElement, nameTag, snapshot.getName());
				
				// Orientation
				XMLDocuments.appendElement(recordElement, orientationTag, ""+snapshot.getOrientation());
				
				// Tilt
				XMLDocuments.appendElement(recordElement, tiltTag, ""+snapshot.getTilt());
				
				// FOV
				XMLDocuments.appendElement(recordElement, fovTag, ""+snapshot.getFov());

				// Orbit resource ID
				String mediaId = snapshot.getOrbitResourceId();
				// The resource and photo IDs are written only when set, so a null stays null when
				// the file is read back.
				if (mediaId != null)
					XMLDocuments.appendElement(recordElement, orbitResourceIdTag, mediaId);

				// Orbit photo ID
				String photoId = snapshot.getOrbitPhotoId();
				if (photoId != null)
					XMLDocuments.appendElement(recordElement, orbitPhotoIdTag, photoId);
				
				// Pixel bounds
				Rectangle2D.Double pixelBounds = snapshot.getPixelBounds();
				// Bounds are stored as rounded whole pixels, so a round trip changes 10.4 to 10.
				// With no bounds, the four tags are omitted and a later read gives null bounds
				// again.
				if (pixelBounds != null)
				{	
					// MINX
					XMLDocuments.appendElement(recordElement, minXTag, ""+Math.round(pixelBounds.getMinX()));
					
					// MINY
					XMLDocuments.appendElement(recordElement, minYTag, ""+Math.round(pixelBounds.getMinY()));
					
					// MAXX
					XMLDocuments.appendElement(recordElement, maxXTag, ""+Math.round(pixelBounds.getMaxX()));
					
					// MAXY
					XMLDocuments.appendElement(recordElement, maxYTag, ""+Math.round(pixelBounds.getMaxY()));
				}
					
				// Creation date/time
				XMLDocuments.appendElement(recordElement, createdTag, snapshot.getCreated());
				
				// coordX
				XMLDocuments.appendElement(recordElement, coordXTag, ""+snapshot.getCoordX());
				
				// coordY
				XMLDocuments.appendElement(recordElement, coordYTag, ""+snapshot.getCoordY());
				
				// coordZ
				XMLDocuments.appendElement(recordElement, coordZTag, ""+snapshot.getCoordZ());
				
				// Type
				XMLDocuments.appendElement(recordElement, typeTag, snapshot.getType());
			}
			
			Message.print("AssetSnapshots", "Store snapshots to : "+snapshotsFile.getPath());

			// Write the file
			XMLDocuments.writeDocument(doc, snapshotsFile.getPath(), true);
		}
		catch(Exception exc)
		{
			// The in-memory list is kept even when writing fails, so it can differ from the file
			// afterwards.
			Message.printError("AssetSnapshots", exc, "Error while writing snapshots.");
		}
	}
	
	/** Return the snapshots */
	public ArrayList<AssetSnapshot> getSnapshots()
	{
		// This is the live list, and changes made through it are written on the next store.
		// removeSnapshots replaces the list, so a reference taken earlier stops tracking this
		// object.
		return snapshots;
	}

	/**
	 * Add the given snapshots and write the file. 
	 * @param snapshotsFile File with snapshot data.
	 */
	public void addSnapshots(File snapshotsFile, ArrayList<AssetSnapshot> addedSnapshots)
	{
		if (snapshotsFile == null) 
		{
			Message.printError("AssetSnapshots", "No snapshots file!");
			return;
		}
		if (addedSnapshots == null) 
		{
			Message.printError("AssetSnapshots", "No snapshots to add!");
			return;
		}
		
		// The added snapshots
		for (int i = 0; i < addedSnapshots.size(); i++) snapshots.add(addedSnapshots.get(i));
		
		// Write the file
		storeSnapshots(snapshotsFile);
	}
	
	/**
	 * Remove the snapshots with the given names and write the file. 
	 * @param snapshotsFile File with snapshot data.
	 */
	public void removeSnapshots(File snapshotsFile, ArrayList<String> removedSnapshotNames)
	{
		if (snapshotsFile == null) 
		{
			Message.printError("AssetSnapshots", "No snapshots file!");
			return;
		}
		if (removedSnapshotNames == null) 
		{
			Message.printError("AssetSnapshots", "No deleted snapshot names!");
			return;
		}
		
		// The snapshots to keep
		ArrayList<AssetSnapshot> keptSnapshots = new ArrayList<AssetSnapshot>();
		for (int i = 0; i < snapshots.size(); i++)
		{
			AssetSnapshot snapshot = snapshots.get(i);
			// Matching uses equals on the whole name, so every snapshot with a listed name is
			// removed, duplicates included.
			if (!removedSnapshotNames.contains(snapshot.getName())) keptSnapshots.add(snapshot);
		}
		
		snapshots = keptSnapshots;
		
		// Write the file
		storeSnapshots(snapshotsFile);
	}
	
	/**
	 * Remove all the snapshots and write the file. 
	 * @param snapshotsFile File with snapshot data.
	 */
	public void removeAllSnapshots(File snapshotsFile)
	{
		if (snapshotsFile == null) 
		{
			Message.printError("AssetSnapshots", "No snapshots file!");
			return;
		}

		// Delete all
		snapshots.clear();
		
		// Write the file
		storeSnapshots(snapshotsFile);
	}
	
	/**
	 * Change the snapshot name prefix, reading and writing the given file. 
	 * @param snapshotsFile File with snapshot data.
	 * @param oldPrefix Old snapshot prefix.
	 * @param newPrefix New snapshot prefix.
	 */
	public void renameSnapshotsToPrefix(File snapshotsFile, String oldPrefix, String newPrefix)
	{
		// This reloads from the file first, so in-memory changes that were never stored are
		// discarded. Names are non-null here because records without a NAME are skipped on read.
		updateSnapshots(snapshotsFile);
		if (readFailed) return;
		
		for (int i = 0; i < snapshots.size(); i++)
		{
			AssetSnapshot snapshot = snapshots.get(i);
			String name = snapshot.getName();
			// Only the leading prefix is swapped. With old "A_" and new "B_", the name
			// "A_x_A_y" becomes "B_x_A_y".
			if (name.startsWith(oldPrefix))
				snapshot.setName(newPrefix + name.substring(oldPrefix.length()));
		}

		storeSnapshots(snapshotsFile);
	}
}
