/*
 * Identifies mesh and I3S inputs by name suffix or by the layers' own canOpen checks, opens 3D
 * Tiles or GLTF layers to read their CRS and bounds, and writes a .ord descriptor beside I3S
 * files. openViewLayer blocks until a layer is ready and yields null on failure or an unsupported
 * name. resolveCRS picks a CRS from a fixed order of sources. checkFilesNextGLFile chains these:
 * it opens the layer, resolves the CRS, chooses a user name and data type, and writes the
 * descriptor only when none exists yet.
 */
package com.torvibex.orbitx.c3dtiles.util;

import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.c3dtiles.C3DTilesLayer;
import com.torvibex.orbitx.gltf.GLTFLayer;
import com.torvibex.orbitx.i3s.SceneLayer;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.Code;

import java.io.File;

/**
 * Some utilities for manipulating mesh files (3D Tiles, GLTF and I3S layers)
 *
 */
public final class MeshUtils {

    //SHARED STATUS
    public static final Code CANCELLED_BY_USER = new Code(100, "Cancelled by user");
    public static final Code ERROR = new Code(101, "Error");

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private MeshUtils() {
        //nothing there
    }

    //////////////////////////////////
    //FILE TYPE

    public static boolean is3DTilesFile(String fileName) {
        if (fileName == null) return false;
        return (Strings.endsWith(fileName, ".3dtiles"));
    }

    public static boolean isW3sm(String fileName) {
        if (fileName == null) return false;
        return (Strings.endsWith(fileName, ".w3sm"));
    }

    /**
     * Unlike its neighbours there is no null guard here, and the answer comes entirely from the
     * two layers' canOpen checks.
     */
    public static boolean isMeshFile(String fileName) {
        return (C3DTilesLayer.canOpen(fileName) || GLTFLayer.canOpen(fileName));
    }

    public static boolean isPackedFile(String fileName) {
        if (fileName == null) return false;
        return (Strings.endsWith(fileName, ".slpk"));
    }

    public static boolean isUnpackedFile(String fileName) {
        if (fileName == null) return false;
        // Matches the unpacked scene layer document by its whole file name, not only an extension.
        return (Strings.endsWith(fileName, "3dSceneLayer.json.gz"));
    }

    public static boolean isOnlineService(String fileName) {
        if (fileName == null) return false;
        return (Strings.endsWith(fileName, ".i3s"));
    }

    /**
     * True for any of the three I3S forms, using the same suffixes as isPackedFile, isUnpackedFile
     * and isOnlineService.
     */
    public static boolean isI3SFormat(String fileName) {
        if (fileName == null) return false;
        if (Strings.endsWith(fileName, ".slpk")) return true;
        if (Strings.endsWith(fileName, "3dSceneLayer.json.gz")) return true;
        if (Strings.endsWith(fileName, ".i3s")) return true;
        return false;
    }

    public static boolean isOnlineServiceDataSet(I_DataSet dataSet) {
        // The placeholder is expanded first so the suffix test sees the real name rather than the
        // placeholder text.
        String absName = dataSet.getDataSetName();
        //replace the placeholder with its content
        if (GLUtils.endsWithPlaceholder(absName)) {
            absName = GLUtils.replacePlaceHolder(absName);
        }
        return isOnlineService(absName);
    }

    public static boolean isUnpackedDataSet(I_DataSet dataSet) {
        String absName = dataSet.getDataSetName();
        //replace the placeholder with its content
        if (GLUtils.endsWithPlaceholder(absName)) {
            absName = GLUtils.replacePlaceHolder(absName);
        }
        return isUnpackedFile(absName);
    }

    //////////////////////////////////
    //LAYER OPEN : getting info from layer

    private static ViewLayer openViewLayer(String fileName) {
        // Only the first layer type whose canOpen accepts the name is built, so 3D Tiles wins over
        // GLTF. Any exception while building or waiting is logged and becomes null.
        try {
            ViewLayer layer = null;
            if (C3DTilesLayer.canOpen(fileName)) {
                layer = new C3DTilesLayer(fileName, null, null);
                // Blocks the calling thread until the layer reports ready, so the bounds and CRS
                // read afterwards come from a loaded layer.
                layer = layer.isReady().waitFor();
                Message.print("MeshUtils", "Opened C3D Tiles layer '" + fileName + "'");
            } else if (GLTFLayer.canOpen(fileName)) {
                layer = new GLTFLayer(fileName);
                layer = layer.isReady().waitFor();
                Message.print("MeshUtils", "Opened GLTF layer '" + fileName + "'");
            }
            // Still null when neither layer type accepts the name.
            return layer;
        } catch (Exception ex) {
            Message.printError("MeshUtils", ex, "Error while get view layer.");
            return null;
        }
    }

    private static String resolveCRS(ViewLayer layer) {
        if (layer == null) {
            return null;
        }
        // For 3D Tiles the preference order is the I3S scene layer CRS, then the CRS of the
        // original file, then the data bounds below.
        if (layer instanceof C3DTilesLayer) {
            //get from the I3S scene layer if we can
            C3DTilesLayer c3dt = (C3DTilesLayer) layer;
            SceneLayer sceneLayer = c3dt.getSceneLayerI3S();
            if (sceneLayer != null && sceneLayer.getCRS() != null) {
                return sceneLayer.getCRS();
            }
            //get from the original file CRS
            if (c3dt.getOriginalFileCRS() != null) {
                return c3dt.getOriginalFileCRS();
            }
        }
        //get from layer bounds
        CRSSpatialBounds bounds = layer.getDataBounds();
        if (bounds == null) return null;
        return bounds.getCRS();
    }

    /**
     * @return The CRS of the file (or null if unknown)
     */
    public static String getCRS(String fileName) {
        return resolveCRS(openViewLayer(fileName));
    }

    /**
     * Get the bounds of the file (or null if the layer cannot be opened or has no bounds)
     */
    public static CRSSpatialBounds getBounds(String fileName) {
        // A fresh layer is opened and loaded on every call; nothing is cached between calls.
        ViewLayer layer = openViewLayer(fileName);
        if (layer == null) {
            return null;
        }
        CRSSpatialBounds bounds = layer.getDataBounds();
        return bounds;
    }

    public static CRSSpatialBounds getBounds(I_DataSet dataSet) {
        if (dataSet == null) {
            return null;
        }
        // Only names ending in a placeholder are resolved; any other dataset name yields null
        // without opening anything.
        String absName = dataSet.getDataSetName();
        //replace the placeholder with its content
        if (GLUtils.endsWithPlaceholder(absName)) {
            return getBounds(GLUtils.replacePlaceHolder(absName));
        }
        //normal file
        return null;
    }

    //////////////////////////////////
    //CHECK FILES > create the .ord descriptor

    public static boolean checkFilesNextGLFile(String fileName, String layerName) {
        try {
            // Non-I3S names return false; every other outcome short of an exception returns true.
            if (!isI3SFormat(fileName)) {
                return false;
            }
            //we create the .ord descriptor next to the file if it does not already exist
            File ordFile = new File(Files.replaceExtension(fileName, "ord"));
            // An existing descriptor is left untouched and the method still reports success.
            if (!ordFile.exists()) {
                //Create .ord
                //get view layer
                ViewLayer layer = openViewLayer(fileName);
                // If the layer cannot be opened, no descriptor is written, yet the method still
                // returns true.
                if (layer != null) {
                    String crsName;
                    DataSetDescription desc = new DataSetDescription(fileName);
                    // A null CRS leaves the descriptor's CRS unset rather than failing.
                    crsName = resolveCRS(layer);
                    if (crsName != null) {
                        desc.setCRS(crsName);
                    }
                    //by default set user name
                    if (layerName != null) {
                        desc.setUserName(layerName);
                    } else {
                        // The unpacked document always carries the same file name, so its parent
                        // folder name is used to tell layers apart.
                        if (isUnpackedFile(fileName)) {
                            //set with the folder name
                            String folder = FileSystem.getParentFile(fileName);
                            String name = FileSystem.getName(folder, false);
                            desc.setUserName(name);
                        } else {
                            //set with the file name
                            String s[] = Files.split3(fileName);
                            desc.setUserName(s[1]);
                        }
                    }
                    //set data type (point cloud or model)
                    DataContentType type = layer.getDataContentType();
                    // Anything other than a point cloud, including a null type, is written as
                    // MESH.
                    if (type != null && type == DataContentTypes.POINTCLOUD) {
                        desc.setDataType("PointCloud");
                    } else {
                        desc.setDataType("MESH");
                    }
                    // The descriptor is written with an empty array of model definitions.
                    ResourceDescriptor.writeFile(ordFile.getAbsolutePath(), desc, new ModelDefinition[0]);
                }
            }
            return true;
        } catch (Exception ex) {
            // Errors from opening, describing or writing are logged and reported as false.
            Message.printError("MeshUtils", ex, "Error while check GL file.");
            return false;
        }
    }
}
