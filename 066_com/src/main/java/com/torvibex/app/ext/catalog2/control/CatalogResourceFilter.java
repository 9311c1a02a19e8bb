package com.torvibex.app.ext.catalog2.control;

import com.torvibex.app.ext.catalog2.resources.model.ResourceData;
import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.mapping3d.session.upload.filter.FilterAllItem;
import com.torvibex.mapping3d.session.upload.filter.FilterSingleFile;
import com.torvibex.mapping3d.session.upload.filter.ResourceFilter;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.util.ArrayList;

/**
 * Utility class to manage the resources in the catalog
 */
public final class CatalogResourceFilter {

    /**
     * List of all the extensions supported by the catalog, including 2D and 3D data
     */
    private static final String[] allExtensions = new String[] {

        // TorviBex formats

        ".ovf", // Feature collection
        ".ovt", // Local feature collection
        ".oxf", // Label collection
        ".ovs", // Feature store
        ".shp", // Shapefile
        ".gpx", // GPS data
        ".dwg", // AutoCAD 3D data - can contain elevation information
        ".dxf", // AutoCAD 3D data
        ".dgn", // MicroStation 3D data
        ".kml", // Google Earth 3D data
        ".kmz", // Google Earth 3D data
        ".odb", // Object database
        ".owfs", // TorviBex Web Feature Service

        ".opc", // TorviBex Point cloud

        ".3dtiles", // 3D Tileset

        ".w3sm", // Collada 3D model
        ".obj", // Wavefront OBJ
        ".gltf", // glTF
        ".glb", // glTF binary

        // TorviBex

        ".omi", // TorviBex raster

        // OSGeo formats

        ".adf", // ESRI floating point DEM
        ".dem", // GMT ASCII DEM data or floating point DTED DEM
        ".ers", // ERMAPPER data
        ".flt", // ERMAPPER compressed wavelet data
        ".hgt", // SRTM data files
        ".img", // ERDAS data

        ".rst", // PCIDisk 7 data
        ".oif",

        // 2D images

        ".bmp", // Bitmap
        ".gif", // GIF

        ".jpg", // JPEG
        ".png", // PNG
        ".sid", // LizardTech MrSID

        ".ecw", // ERDAS Compressed Wavelet
        ".jp2", // JPEG-2000

        ".tif", // Tagged Image File Format
        ".tiff", // Tagged Image File Format

        // Map files

        ".otm", // TorviBex Tile Map
        ".owms", // TorviBex Web Map Service
        ".owmts", // TorviBex Web Map Tile Service

        ".ocr"
    };

    /**
     * Private constructor, static methods are directly invoked
     */
    private CatalogResourceFilter() {
    }

    /**
     * Returns true if the extension is supported by the catalog
     * @param is3D If true the filter must apply to 3D extensions else it must apply to all extensions
     * @param fileExtension   File extension
     * @return true if the extension is supported by the catalog
     */
    public static boolean canAddToCatalog(boolean is3D, String fileExtension) {
        // Null is rejected up front and never matches any entry.
        if (fileExtension == null) {
            return false;
        }
        String[] currentList;
        if(is3D){
            // The 3D list holds the point cloud format plus the mesh formats. The mesh entries are
            // the same as in is3DModelOrMesh, which has no .opc.
            currentList = new String[] {
                    ".opc", // TorviBex Point cloud
                    ".3dtiles", // 3D Tileset
                    ".w3sm", // Collada 3D model
                    ".obj", // Wavefront OBJ
                    ".gltf", // GlTF
                    ".glb" // GlTF binary
            };
        }else {
            currentList = allExtensions;
        }
        for(int i = 0; i < currentList.length; i++){
            // The caller passes the extension without a dot. It is prefixed here and compared
            // ignoring case, so "SHP" and "shp" both match ".shp", while ".shp" would be tested as
            // "..shp" and fail.
            if ((currentList[i]).equalsIgnoreCase("." + fileExtension)) {
                return true;
            }
        }

        return false;

    }

    /**
     * Returns true if the file extension is supported by the list tab
     * @param is3D If true the filter must apply to 3D extensions else every resource is accepted
     * @param resource {@link ResourceData}
     * @return true if the extension is supported by the list tab
     */
    public static boolean canAddResourceToTheList(boolean is3D, ResourceData resource){
        if(!is3D){
            return true;
        }else{
            // When is3D is false the resource is never read, so every resource is listed, even one
            // with a null type. In 3D mode a null type yields false.
            return canAddToCatalog(is3D, resource.getType());
        }

    }

    /**
     * Returns true if the resource can be shown in the specified tab
     * @param tabName Tab name
     * @param resource {@link ResourceData}
     * @return true if the resource can be shown in the specified tab
     */
    public static boolean canShowResourceInTab(String tabName, ResourceData resource) {
        // The type is read before the tab is checked, so resource must be non-null even for the
        // "type_all" tab.
        String type = resource.getType();
        // A null tab name behaves like "type_all" and shows every resource.
        if (tabName == null || tabName.equals("type_all")) {
            return true;
        } else if (tabName.equals("type_vector")) {
            if (type == null) {
                return false;
            }

            String[] resources = new String[] {
                ".ovf", // Feature collection
                ".ovt", // Local feature collection
                ".oxf", // Label collection
                ".ovs", // Feature store
                ".shp", // Shapefile
                ".gpx", // GPS data
                ".dwg", // AutoCAD 3D data - can contain elevation information
                ".dxf", // AutoCAD 3D data
                ".dgn", // MicroStation 3D data
                ".kml", // Google Earth 3D data
                ".kmz", // Google Earth 3D data
                ".odb", // Object database
                ".owfs"    // TorviBex Web Feature Service
            };
            for (int i = 0; i < resources.length; i++) {
                // Tab matching is exact and case-sensitive, unlike canAddToCatalog. A type of
                // "SHP" is not shown in the vector tab.
                if (resources[i].equals("." +type)) {
                    return true;
                }
            }
            return false;
        } else if (tabName.equals("type_pointcloud")) {
            if (type == null) {
                return false;
            }
            String[] resources = new String[] {
                    // TorviBex formats
                    ".opc"  //TorviBex point cloud
            };
            for (int i = 0; i < resources.length; i++) {
                if (resources[i].equals("." +type)) {
                    return true;
                }
            }
            return false;
        } else if (tabName.equals("type_mesh")) {
            if (type == null) {
                return false;
            }

            String[] resources = new String[] {
                ".3dtiles", // 3D Tileset
                ".w3sm",    // Collada 3D model
                ".obj",     // Wavefront OBJ
                ".gltf",    // GlTF model
                ".glb"      // GlTF binay file 
            };
            for (int i = 0; i < resources.length; i++) {
                if (resources[i].equals("." +type)) {
                    return true;
                }
            }
            return false;
        } else if (tabName.equals("type_image_raster")) {
            if (type == null) {
                return false;
            }

            String[] resources = new String[] {
                ".omi",     // TorviBex Image
                ".adf",     // ESRI floating point DEM
                ".dem",     // GMT ASCII DEM data or floating point DTED DEM
                ".ers",     // ERMAPPER data
                ".flt",     // ERMAPPER compressed wavelet data
                ".hgt",     // SRTM data files
                ".img",     // ERDAS data
                ".rst",     // PCIDisk 7 data
                ".oif",
                ".bmp",     // Bitmap
                ".gif",     // GIF
                ".jpg",     // JPEG
                ".png",     // PNG
                ".sid",     // LizardTech MrSID
                ".ecw",     // ERDAS Compressed Wavelet
                ".jp2",     // JPEG-2000
                ".tif",     // Tagged Image File Format
                ".tiff",    // Tagged Image File Format
                ".otm",     // TorviBex Tile Map
                ".owms",    // TorviBex Web Map Service
                ".owmts"    // TorviBex Web Map Tile Service
            };
            for (int i = 0; i < resources.length; i++) {
                if (resources[i].equals("." +type)) {
                    return true;
                }
            }
            return false;
        } else {
            // Unknown tab names show nothing. Types that are in no tab list, such as "ocr", appear
            // only under "type_all".
            return false;
        }
    }

    /**
     * Returns true if the resource is a 3D model or a 3D mesh
     * @param resource {@link ResourceData}
     * @return true if the resource is a 3D model or a 3D mesh
     */
    public static boolean is3DModelOrMesh(ResourceData resource) {
        // resource must be non-null. A null type returns false.
        String type = resource.getType();
        if(type == null){
            return false;
        }
        // Same list as the "type_mesh" tab. Point clouds (.opc) are not counted here, though
        // canAddToCatalog accepts them in 3D mode.
        String[] resources = new String[] {
            ".3dtiles", // 3D Tileset
            ".w3sm",    // Collada 3D model
            ".obj",     // Wavefront OBJ
            ".gltf",    // GlTF
            ".glb"      // GlTF binary
        };
        for (int i = 0; i < resources.length; i++) {
            if (resources[i].equals("." +type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the property is available in the details panel
     * @param propertyName Property name
     * @return true if the property is available in the details panel
     */
    public static boolean canShowPropertyInDetailsPanel(String propertyName) {
        // Works as a whitelist: only names that return true below are shown, and any unlisted name
        // is hidden by the final else.
        if ( propertyName == null) {
            return false;
        }
        // All names are compared case-sensitively.
        if (propertyName.equals("content_type")) {
            return true;
        }else if (propertyName.equals("resource_created_by")) {
            // The explicit false branches give the same result as the final else. They only record
            // names that are known and hidden.
            return false;
        }else if (propertyName.equals("resource_last_updated_by")) {
            return false;
        } else if (propertyName.equals("collection_job")) {
            return false;
        } else if (propertyName.equals("collection_comment")) {
            return false;
        } else if (propertyName.equals("copyright")) {
            return false;
        } else if (propertyName.equals("copyright_url")) {
            return false;
        } else if (propertyName.equals("collection_start")) {
            return false;
        } else if (propertyName.equals("collection_stop")) {
            return false;
        } else if (propertyName.equals("collection_vehicle")) {
            return false;
        } else if (propertyName.equals("collection_system")) {
            return false;
        } else if (propertyName.equals("collection_driver")) {
            return false;
        } else if (propertyName.equals("collection_operator")) {
            return false;
        } else if (propertyName.equals("collection_timezone")) {
            return false;
        } else if (propertyName.equals("crs")) {
            return true;
        } else if (propertyName.equals("tags")) {
            return true;
        } else if (propertyName.equals("wgsbounds_minx")) {
            return false;
        } else if (propertyName.equals("wgsbounds_miny")) {
            return false;
        } else if (propertyName.equals("wgsbounds_minz")) {
            return false;
        } else if (propertyName.equals("wgsbounds_maxx")) {
            return false;
        } else if (propertyName.equals("wgsbounds_maxy")) {
            return false;
        } else if (propertyName.equals("wgsbounds_maxz")) {
            return false;
        } else if (propertyName.equals("format_version")) {
            return true;
        } else if (propertyName.equals("thumbnail")) {
            return false;
        } else if (propertyName.equals("metadata_url")) {
            return false;
        } else if (propertyName.equals("provider_url")) {
            return false;
        } else if (propertyName.equals("version")) {
            return false;
        } else if (propertyName.equals("camera_height")) {
            return false;
        } else if (propertyName.equals("trajectory_crs")) {
            return false;
        } else if (propertyName.equals("trajectory_length")) {
            return false;
        } else if (propertyName.equals("trajectory_timestamp")) {
            return false;
        } else if (propertyName.equals("pointcloud_crs")) {
            return true;
        } else if (propertyName.equals("pointcloud_crs_header")) {
            return true;
        } else if (propertyName.equals("pointcloud_version")) {
            return true;
        } else if (propertyName.equals("pointcloud_point_count")) {
            return true;
        } else if (propertyName.equals("pointcloud_intensity")) {
            return true;
        } else if (propertyName.equals("pointcloud_rgb")) {
            return true;
        } else if (propertyName.equals("pointcloud_timestamp")) {
            return true;
        } else if (propertyName.equals("pointcloud_timestamp_min")) {
            return true;
        } else if (propertyName.equals("pointcloud_timestamp_max")) {
            return true;
        } else if (propertyName.equals("pointcloud_level_count")) {
            return true;
        } else if (propertyName.equals("pointcloud_tile_grid_origin_x")) {
            return true;
        } else if (propertyName.equals("pointcloud_tile_grid_origin_y")) {
            return true;
        } else if (propertyName.equals("pointcloud_tile_grid_origin_z")) {
            return true;
        } else if (propertyName.equals("pointcloud_tile_size_x")) {
            return true;
        } else if (propertyName.equals("pointcloud_tile_size_y")) {
            return true;
        } else if (propertyName.equals("pointcloud_tile_size_z")) {
            return true;
        } else if (propertyName.startsWith("pointcloud_level_number_")) {
            return true;
        } else if (propertyName.equals("pointcloud_classification_number")) {
            return true;
        } else if (propertyName.startsWith("pointcloud_classification_count_")) {
            return true;
        } else if (propertyName.equals("panorama_crs")) {
            return false;
        } else if (propertyName.equals("panorama_position_count")) {
            return false;
        } else if (propertyName.equals("panorama_timestamp")) {
            return false;
        } else if (propertyName.equals("planar_crs")) {
            return false;
        } else if (propertyName.equals("planar_position_count")) {
            return false;
        } else if (propertyName.equals("planar_timestamp")) {
            return false;
        } else if (propertyName.equals("dtm_available")) {
            return false;
        } else if (propertyName.equals("dtm_crs")) {
            return false;
        } else if (propertyName.equals("footprints_available")) {
            return false;
        } else if (propertyName.equals("footprints_count")) {
            return false;
        } else if (propertyName.equals("footprints_crs")) {
            return false;
        } else if (propertyName.equals("ortho_available")) {
            return false;
        } else if (propertyName.equals("ortho_crs")) {
            return false;
        } else if (propertyName.equals("mesh_available")) {
            return false;
        } else if (propertyName.equals("mesh_crs")) {
            return false;
        } else if (propertyName.equals("_image_count")) {
            return false;
        } else if (propertyName.equals("object_count")) {
            return true;
        } else if (propertyName.equals("object_point_count")) {
            return true;
        } else if (propertyName.equals("object_line_count")) {
            return true;
        } else if (propertyName.equals("object_area_count")) {
            return true;
        } else if (propertyName.equals("object_spatial_type")) {
            return true;
        } else if (propertyName.equals("pixelsize")) {
            return true;
        } else if (propertyName.equals("image_count")) {
            return true;
        } else if (propertyName.equals("type")) {
            return true;
        } else if (propertyName.equals("volume_size")) {
            return true;
        } else if (propertyName.equals("files")) {
            return true;
        } else if (propertyName.equals("can_be_upload")) {
            return false;
        } else if (propertyName.equals("check_date")) {
            return false;
        } else if (propertyName.equals("check_reason")) {
            return false;
        } else if (propertyName.equals("data_control")) {
            return false;
        }else{
            return false;
        }
    }

    /**
     * Return the type for the optimization (vector, image or pointcloud)
     * @param resource {@link ResourceData}
     * @return The type or null if the resource can not be optimized
     */
    public static String getTypeToOptimize(ResourceData resource) {

        // A null type becomes ".null" in the comparisons below and matches nothing, so the method
        // returns null.
        String type = resource.getType();

        // Vector files are skipped in the simplified application
        if(!Start.isSimplifiedApplication()){
            // This vector list is narrower than the catalog list: .ovf, .ovt and .owfs match none
            // of the lists here and return null.
            String[] vectors = new String[] {
                    ".oxf", // Label collection
                    ".ovs", // Feature store
                    ".shp", // Shapefile
                    ".gpx", // GPS data
                    ".dwg", // AutoCAD 3D data - can contain elevation information
                    ".dxf", // AutoCAD 3D data
                    ".dgn", // MicroStation 3D data
                    ".kml", // Google Earth 3D data
                    ".kmz", // Google Earth 3D data
                    ".odb"  // Object database
            };
            for (int i = 0; i < vectors.length; i++) {
                if (vectors[i].equals("." +type)) {
                    return "vector";
                }
            }
        }
        // Point clouds are optimized in both application modes. In the simplified application this
        // is the only branch that can return non-null.
        String[] content = new String[] {
                ".opc",  //TorviBex point cloud
        };
        for (int i = 0; i < content.length; i++) {
            if (content[i].equals("." +type)) {
                return "pointcloud";
            }
        }
        // Raster files are skipped in the simplified application
        if(!Start.isSimplifiedApplication()){
            // .omi, the formats from .adf to .rst and .otm are not in this list and return null.
            String[] rasters = new String[] {
                    // TorviBex formats
                    ".oif",
                    // GDAL formats
                    ".bmp",     // Bitmap
                    ".gif",     // GIF
                    ".jpg",     // JPEG
                    ".png",     // PNG
                    ".sid",     // LizardTech MrSID
                    ".ecw",     // ERDAS Compressed Wavelet
                    ".jp2",     // JPEG-2000
                    ".tif",     // Tagged Image File Format
                    ".tiff",    // Tagged Image File Format

                    // Map files
                    ".owms",    // TorviBex Web Map Service
                    ".owmts"    // TorviBex Web Map Tile Service
            };
            for (int i = 0; i < rasters.length; i++) {
                if (rasters[i].equals("." +type)) {
                    return "image";
                }
            }
        }
        // Null means the resource is not offered for optimization.
        return null;

    }

    /**
     * Gets the resource type to convert (for the ocr files)
     * @param resource {@link ResourceData}
     * @return the resource type to convert (vector)
     */
    public static String getTypeToConvert(ResourceData resource) {
        // Only "ocr" converts, and it converts to "vector". The match is case-sensitive, and a
        // null type becomes ".null" and returns null.
        String type = "." + resource.getType();
        if(".ocr".equals(type)){
            return "vector";

        }
        return null;
    }


    /**
     * The resource filter
     * Creates a resource filter for the specified file depending on its extension. Null
     * if the file format is unknown.
     * @param f File to scan.
     * @return Resource filter, or null if not found.
     */
    public static FileFilter createResourceFilter(String f) {
        FileFilter ff;

        ff = new FileFilter();
        ff.setScanSubDirectories(false);
        ff.addFilter(new FilterAllItem(false));
        // For every known format, the file itself and its .olg, .ord and .osl sidecars with the
        // same base name are accepted. Subdirectories are not scanned.
        ff.addFilter(new FilterSingleFile(f, true));
        ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "olg"), true));
        ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "ord"), true));
        ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "osl"), true));
        // Extension checks use endsWith and are case-sensitive, so "ROADS.SHP" matches no branch
        // and gets null. f must not be null.
        if (f.endsWith(".shp")) {
            // A shapefile also brings its .shx index, .dbf attribute table and .cpg code page
            // file.
            ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "shx"), true));
            ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "dbf"), true));
            ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "cpg"), true));
            return ff;
        } else if (f.endsWith(".odb")) {
            return ff;
        } else if (f.endsWith(".owms")) {
            return ff;
        } else if (f.endsWith(".owmts")) {
            return ff;
        } else if (f.endsWith(".oif")) {
            return ff;
        } else if (f.endsWith(".ovs")) {
            return ff;
        } else if (f.endsWith(".oxf")) {
            return ff;
        } else if (f.endsWith(".ecw")) {
            return ff;
        } else if (f.endsWith(".bmp")) {
            // Each image format below adds one more sidecar with the listed extension, e.g.
            // photo.jpg also picks photo.jgw.
            ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "bpw"), true));
            return ff;
        } else if (f.endsWith(".gif")) {
            ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "gfw"), true));
            return ff;
        } else if (f.endsWith(".jpg")) {
            ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "jgw"), true));
            return ff;
        } else if (f.endsWith(".png")) {
            ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "pgw"), true));
            return ff;
        } else if (f.endsWith(".sid")) {
            ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "sdw"), true));
            return ff;
        } else if (f.endsWith(".tif")) {
            // .tif and .tiff use the same sidecar extension.
            ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "ftw"), true));
            return ff;
        } else if (f.endsWith(".tiff")) {
            ff.addFilter(new FilterSingleFile(FileSystem.replaceExtension(f, "ftw"), true));
            return ff;
        } else if (f.endsWith(".jp2")) {
            return ff;
        } else if (f.endsWith(".gpx")) {
            return ff;
        } else if (f.endsWith(".dwg")) {
            return ff;
        } else if (f.endsWith(".dxf")) {
            return ff;
        } else if (f.endsWith(".dgn")) {
            return ff;
        } else if (f.endsWith(".kml")) {
            return ff;
        } else if (f.endsWith(".kmz")) {
            return ff;
        } else if (f.endsWith(".obj")) {
            return ff;
        } else if (f.endsWith(".adf")) {
            return ff;
        } else if (f.endsWith(".dem")) {
            return ff;
        } else if (f.endsWith(".ers")) {
            return ff;
        } else if (f.endsWith(".flt")) {
            return ff;
        } else if (f.endsWith(".hgt")) {
            return ff;
        } else if (f.endsWith(".img")) {
            return ff;
        } else if (f.endsWith(".rst")) {
            return ff;
        }  else {
            // Catalog formats that are not listed here, such as .ovf, .opc, .omi, .gltf or .ocr,
            // return null, and getOCRFilterList then adds nothing for that data set.
            return null;
        }
    }

    /**
     * Get the path of a data file relative to the folder of the ocr file
     * @param ordCatPath The path to the ocr file
     * @param file The path to the data file
     * @param j The relative name of the data file
     * @return the relative path of the data file
     */
    private static String getRelativePath(File ordCatPath, File file, String j){
        // ordCatPath is the ocr file. Its parent folder is the base that data paths are made
        // relative to.
        String ordPath = ordCatPath.getParent();
        String path = file.getParent();
        // A data file in the ocr folder itself is stored by its name alone.
        if (path.equals(ordPath)) {
            return j;
        }
        // Removes the ocr folder followed by the platform separator from the data folder path, so
        // the result is relative only when that exact prefix is present. Example: ocr file C:\cat\list.ocr,
        // data file C:\cat\roads\r.shp and j "r.dbf" give "roads/r.dbf". String.replace removes
        // every occurrence of the prefix, not only a leading one.
        path = path.replace(ordPath + File.separator, "");
        // The joiner before the file name is always a forward slash, whatever separator the folder
        // part uses, e.g. "roads\sub/r.dbf" for a deeper folder.
        return path + "/" + j;
    }

    /**
     * Get the file list to add in the ocr file depending on the ord files
     * @param ordList The catalog ord list
     * @param currentPath The current OCR path
     * @return The file list to add in the ocr file
     */
    public static ArrayList<String> getOCRFilterList(ResourceList ordList, File currentPath){
        ArrayList<String> filterList = new ArrayList<>();
        File file;

        //first retrieve the ocr and its ord files contains in the same folder
        String path = currentPath.getAbsolutePath();
        // Picks only the ocr file itself and its .olg and .ord companions with the same base name,
        // from the ocr folder only.
        FileFilter fileFilter = new FileFilter();
        fileFilter.setScanSubDirectories(false);
        fileFilter.addFilter(new FilterAllItem(false));
        fileFilter.addFilter(new FilterSingleFile(path, true));
        fileFilter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(path, "olg"), true));
        fileFilter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(path, "ord"), true));
        ArrayList<String> list = fileFilter.filterFiles(currentPath.getParent());
        // Files from the ocr folder come first, then each data set in ordList order. No duplicate
        // removal is done in this method.
        for(int i = 0; i < list.size(); i++){
            filterList.add(list.get(i));
        }
        //for each ord file, we retrieve all the data files associated to the ord
        for(int i = 0; i < ordList.count(); i++){
            Resource resource = ordList.get(i);
            String name = resource.getDataSetName();
            file = new File(name);
            //First method, using the default filter
            FileFilter ff = ResourceFilter.createDefaultFilter(file.getAbsolutePath());
            if (ff != null) {
                ArrayList<String> tempList = ff.filterFiles(file.getParent());
                for(int j = 0; j < tempList.size(); j++){
                    // Data files are stored relative to the ocr folder, while entries from the
                    // first pass are added exactly as filterFiles returned them.
                    filterList.add(getRelativePath(currentPath, file, tempList.get(j)));
                }
            }
            else{
                //Second method, using the resource filter
                ff = createResourceFilter(file.getAbsolutePath());
                if (ff != null) {
                    ArrayList<String> tempList = ff.filterFiles(file.getParent());
                    for(int j = 0; j < tempList.size(); j++){
                        filterList.add(getRelativePath(currentPath, file, tempList.get(j)));
                    }
                }
            }
        }
        return filterList;
    }
}
