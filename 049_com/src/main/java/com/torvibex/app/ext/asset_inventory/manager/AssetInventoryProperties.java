package com.torvibex.app.ext.asset_inventory.manager;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * Get the asset inventory properties
 *
 */
public class AssetInventoryProperties {

    private AssetInventoryProperties() {
    }

    /**
     * Where the resources are saved
     * @param client AssetInventoryClient
     * @return The path where the resources are save.
     */
    public static String getPathSaveAssets(AssetInventoryClient client) {
        // A configured directory is created when missing, while the default USERDATAPATH one is
        // only resolved. Any error gives null.
        try {
            String pathToSave;
            pathToSave = client.getConfiguration().getString("PATH.ASSETS_RESOURCES");
            // Blank or whitespace-only values count as unset.
            if (pathToSave == null || pathToSave.trim().length() == 0) {
                String path;
                // Default is <USERDATAPATH>
                path = "<USERDATAPATH>";
                path = Settings.replaceMetaMappings(path);
                File file;
                file = new File(path);
                pathToSave = file.getCanonicalPath();
                Message.print("AssetInventoryProperties", "Default path to save Asset Resources = " + pathToSave);
            } else {
                File file;
                file = new File(Settings.replaceMetaMappings(pathToSave));
                if (!file.exists()) {
                    file.mkdirs();
                }
                Message.print("AssetInventoryProperties", "Path directory to save Asset Resources = " + file);
                pathToSave = file.getCanonicalPath();
            }
            return pathToSave;
        } catch (Exception ex) {
            Message.printError("AssetInventoryProperties", ex, "Error while get path to save the assets.");
        }
        return null;
    }

    /**
     * To get the name of the file with reserved words.
     * @param client AssetInventoryClient
     * @return The name of the file with reserved words
     */
    public static String getLocationReservedWords(AssetInventoryClient client) {
        String path;
        // Default path
        path = "<SYSTEMPATH>/ext/" + client.getExtensionName() + "/reserved_words.txt";
        path = client.getConfiguration().getString("RESERVED.WORDS",path);

        path = Settings.replaceMetaMappings(path);
        return path;
    }

    /**
     * Null when the extension directory has no templates subdirectory.
     */
    public static String getDirectoryWithLegends(AssetInventoryClient client) {
        File file;
        file = new File(client.getExtensionDirectory(), "templates");
        if (file.exists()) {
            return file.getPath();
        }
        return null;
    }

    public static String getGroupsName(AssetInventoryClient client) {
        String groupName;
        groupName = client.getConfiguration().getString("DATASETGROUPNAME", "Alles");
        return groupName;
    }

    /**
     * Get the quality of snapshots.
     * @param client AssetInventoryClient
     * @return The configured quality, 75 by default
     */
    public static int getSnapshotQuality(AssetInventoryClient client) {
        String value;
        value = client.getConfiguration().getString("SNAPSHOT_QUALITY");
        // 75 is the default handed to Numbers.getInteger; the result is returned without any range
        // check.
        int quality = Numbers.getInteger(value, 75);
        return quality;
    }
}
