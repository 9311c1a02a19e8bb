package com.torvibex.app.ext.panorama.util.blurring;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.Rectangle;
import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * The files of one kind of zones (blur or erase): the configuration of an image directory, which
 * names the zone types ("Types", a comma separated list; "NAME.Suffix" the file suffix of a type),
 * and the zone file of each image and type (the image path without extension, the suffix and
 * ".xml"), holding the photo and its zones in pixels of the image.
 */
final class ZoneFiles {

	// The configuration file name
	private final String configFileName;

	// The root element of a zone file, and the default type name
	private final String rootName;
	private final String defaultType;

	/**
	 * Constructor.
	 *
	 * @param configFileName configuration file name in an image directory
	 * @param rootName       root element of a zone file
	 * @param defaultType    name (and suffix base) of the type of a configuration naming none
	 */
	ZoneFiles(final String configFileName, final String rootName, final String defaultType) {
		this.configFileName = configFileName;
		this.rootName = rootName;
		this.defaultType = defaultType;
	}

	/** @return the configuration file name */
	String getConfigFileName() {
		return configFileName;
	}

	/**
	 * Find the configuration of a directory: in the directory, else in the extension folder.
	 *
	 * @param extensionFolder extension folder, or null
	 * @param folder          directory, or null
	 * @return configuration file, or null
	 */
	File findConfiguration(final String extensionFolder, final File folder) {
		if (folder != null) {
			final File file = new File(folder, configFileName);
			if (file.isFile()) return file;
		}
		if (extensionFolder != null) {
			final File file = new File(extensionFolder, configFileName);
			if (file.isFile()) return file;
		}
		return null;
	}

	/**
	 * Get the configuration of the directory of an image.
	 *
	 * @param imagePath image file
	 * @return configuration file, or null
	 */
	File findConfigurationOf(final String imagePath) {
		if (imagePath == null) return null;
		final String parent = FileSystem.getParentFile(imagePath.replace('\\', '/'));
		return findConfiguration(null, new File(parent.length() == 0 ? "." : parent));
	}

	/**
	 * Read the types of a configuration: {name, suffix} pairs.
	 *
	 * @param config configuration file
	 * @return types (at least one), or null when the file can't be read
	 */
	String[][] readTypes(final File config) {
		final Properties properties = Resources.getProperties(config.getPath());
		if (properties == null) {
			Message.printWarning("ZoneFiles", "Can't read configuration " + config.getPath());
			return null;
		}
		final String types = properties.getProperty("Types", "").trim();
		if (types.length() == 0) {
			return new String[][] {{defaultType, properties.getProperty(defaultType + ".Suffix", "_" + defaultType)}};
		}
		final ArrayList<String[]> result = new ArrayList<String[]>();
		for (String name : types.split(",")) {
			final String type = name.trim();
			if (type.length() == 0) continue;
			result.add(new String[] {type, properties.getProperty(type + ".Suffix", "_" + defaultType + "_" + type).trim()});
		}
		return result.isEmpty() ? null : result.toArray(new String[0][]);
	}

	/**
	 * Get the zone file of an image and a type.
	 *
	 * @param imagePath image file
	 * @param suffix    suffix of the type
	 * @return zone file path
	 */
	static String getZoneFile(final String imagePath, final String suffix) {
		return FileSystem.replaceExtension2(imagePath, suffix + ".xml");
	}

	/**
	 * Read the zones of a zone file.
	 *
	 * @param zoneFile zone file
	 * @return zones (empty when the file does not exist)
	 */
	ArrayList<Rectangle> readZones(final String zoneFile) {
		final ArrayList<Rectangle> zones = new ArrayList<Rectangle>();
		if (!FileSystem.exists(zoneFile)) return zones;
		final DataKey root = DataKeyStore.readFile2(zoneFile);
		if (root == null) return zones;
		for (DataKey zone : root.getChildren("Zone")) {
			final String[] v = zone.getValue() == null ? new String[0] : zone.getValue().trim().split("\\s+");
			if (v.length < 4) continue;
			try {
				zones.add(new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3])));
			} catch (NumberFormatException e) {
				Message.printWarning("ZoneFiles", "Wrong zone '" + zone.getValue() + "' in " + zoneFile);
			}
		}
		return zones;
	}

	/**
	 * Write a zone file.
	 *
	 * @param zoneFile        zone file
	 * @param zones           zones
	 * @param orbitFileName   photo file name, or null
	 * @param orbitCameraName camera name, or null
	 * @param dataType        photo type ("Panorama" or "Planar"), or null
	 * @param coordinate      photo position, or null
	 */
	void writeZones(final String zoneFile, final ArrayList<Rectangle> zones, final String orbitFileName,
			final String orbitCameraName, final String dataType, final CRSCoordinate coordinate) throws Exception {
		final DataKey root = new DataKey(rootName, "");
		final DataKey photo = new DataKey("Photo", "");
		if (orbitFileName != null) photo.addChild(new DataKey("FileName", orbitFileName));
		if (orbitCameraName != null) photo.addChild(new DataKey("CameraName", orbitCameraName));
		if (dataType != null) photo.addChild(new DataKey("DataType", dataType));
		if (coordinate != null && coordinate.getCRS() != null) {
			photo.addChild(new DataKey("CRS", coordinate.getCRS()));
			photo.addChild(new DataKey("X", "" + coordinate.getCoordinate().getX()));
			photo.addChild(new DataKey("Y", "" + coordinate.getCoordinate().getY()));
			photo.addChild(new DataKey("Z", "" + coordinate.getCoordinate().getZ()));
		}
		root.addChild(photo);
		for (Rectangle zone : zones) {
			root.addChild(new DataKey("Zone", zone.x + " " + zone.y + " " + zone.width + " " + zone.height));
		}
		DataKeyStore.writeFile2(zoneFile, rootName, root);
	}

	/**
	 * Read the photo element of a zone file.
	 *
	 * @param zoneFile zone file
	 * @return {file name, camera name, data type}, null values where missing
	 */
	String[] readPhoto(final String zoneFile) {
		final String[] photo = new String[3];
		if (!FileSystem.exists(zoneFile)) return photo;
		final DataKey root = DataKeyStore.readFile2(zoneFile);
		final DataKey key = root == null ? null : root.getChild("Photo");
		if (key == null) return photo;
		photo[0] = key.getChildValue("FileName", null);
		photo[1] = key.getChildValue("CameraName", null);
		photo[2] = key.getChildValue("DataType", null);
		return photo;
	}

	/**
	 * Get the print of the zone files of a directory: a digest of its configuration and of the
	 * names and contents of its zone files, to tell whether two deliveries carry the same zones.
	 *
	 * @param directory image directory
	 * @return print (hexadecimal), or null when the directory has no configuration
	 */
	String getPrint(final File directory) {
		if (directory == null) return null;
		final File config = findConfiguration(null, directory);
		if (config == null) return null;
		final String[][] types = readTypes(config);
		if (types == null) return null;
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(java.nio.file.Files.readAllBytes(config.toPath()));
			final String[] names = directory.list();
			if (names != null) {
				Arrays.sort(names);
				for (String name : names) {
					for (String[] type : types) {
						if (!name.endsWith(type[1] + ".xml")) continue;
						digest.update(name.getBytes("UTF-8"));
						digest.update(java.nio.file.Files.readAllBytes(new File(directory, name).toPath()));
					}
				}
			}
			final StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			Message.printError("ZoneFiles", e, "Error while get print of " + directory);
			return null;
		}
	}
}
