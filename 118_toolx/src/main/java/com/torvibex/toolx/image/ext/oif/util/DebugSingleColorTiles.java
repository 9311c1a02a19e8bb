package com.torvibex.toolx.image.ext.oif.util;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.image.ext.oif.OIFImage;
import com.torvibex.toolx.image.ext.oif.OIFReader;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.util.Iterator;
import java.util.TreeMap;

/*
 * Count the tiles of each compression type in an OMI file.
 */

public final class DebugSingleColorTiles {

	/**
	 * Main method.
	 * @param args Command line arguments.
	 */
	static public void main(final String[] args) throws Exception {
		try {
			// Get command line arguments.
			Arguments arguments = new Arguments(args);
			
			// Initialize defaults.
			Start.init(arguments);

			Message.print("DebugSingleColorTiles","Start");
			
			// Open OMI file.
			String fileName = "D:/issues/2021.10.12.black.omi.tiles/ORTHO_PIXAERO.omi";
			// Two handles on the same file. getTiles reads through this raw input and takes the
			// reader's file record, so both must be open before any tile is read.
			RandomAccessFileInput input = new RandomAccessFileInput(fileName);
			input.open();
			OIFReader reader = new OIFReader("OMI");
			reader.open(fileName);
			
			// Get first image.
			OIFImage image = (OIFImage)reader.getImage(0);
			Message.print("DebugSingleColorTiles",
				"Found image size (" + image.getWidth() + "," + image.getHeight() + ")");

			// Tile type statistics.
			TreeMap typeCountMap = new TreeMap();

			// Read each level.
			for (int il = 0; il < image.getLevelCount(); il++) {
				// Get this level.
				ImageRecord imageRecord = image.getLevelImageRecord(il);
				Message.print("DebugSingleColorTiles",
					"Found level " + il + " size (" + imageRecord.getWidth() + "," +
						imageRecord.getHeight() + ")");

				// Read each row of tiles.
				for (int iy = 0; iy < imageRecord.getTileCountY(); iy++) {
					// Each request fetches a whole tile row: it starts at column 0 and spans the
					// level's full tile count in X.
					int startX = 0;
					int countX = imageRecord.getTileCountX();
					TileRecord[] tileRecords = imageRecord.getTiles(
						input, reader.getFileRecord(),
						startX, iy, countX
					);
					Message.print("DebugSingleColorTiles",
						" > read " + tileRecords.length + " tiles of row " + iy);

					// Read each tile.
					for (int it = 0; it < tileRecords.length; it++) {
						TileRecord tileRecordObject = tileRecords[it];

						// Get tile type.
						int tileType = tileRecordObject.getCompressionType();
						// Boxed so the type can be used as a TreeMap key.
						Integer tileTypeObject = new Integer(tileType);

						// Increment count for this tile type.
						Integer count = (Integer)typeCountMap.get(tileTypeObject);
						// The first tile of a type starts at zero, so the map only ever holds
						// types actually seen.
						if (count == null) {
							count = 0;
						}
						typeCountMap.put(tileTypeObject, new Integer(count.intValue() + 1));
					}
				}
			}
			
			// Close OMI file.
			reader.close();
			// Closed after the reader, once every row of every level has been counted.
			input.close();
			
			// List type count.
			Iterator it = typeCountMap.keySet().iterator();
			// TreeMap keeps its keys sorted, so types are listed in ascending numeric order.
			while(it.hasNext()) {
				Integer tileTypeObject = (Integer)it.next();
				Message.print("DebugSingleColorTiles",
					"Type '" + TileRecord.getCompressionTypeName(tileTypeObject) +
					"' tile count is " + typeCountMap.get(tileTypeObject));
			}

			Message.print("DebugSingleColorTiles", "Done");
			Start.exit(0);
		}
		catch (Exception e) {
			Message.printError("DebugSingleColorTiles", e, "Error");
			// Any exception ends the run with exit code 1. A complete run exits with 0.
			Start.exit(1);
		}
	}

}
