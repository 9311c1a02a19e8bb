package com.torvibex.app.ext.catalog.filter;

import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.app.ext.catalog.tabs.GenericTab;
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
 * Static predicates and helpers that decide which generic resources, extensions and properties the
 * catalog accepts, shows or sends to optimization.
 */
public final class CatalogGenericFilter {

    // All the extensions that are authorized to be added to the catalog.
    private static final String[] SUPPORTED_EXTENSIONS = new String[] {".ovf",".ovt",".oxf",".ovs",".shp",".gpx",".dwg",".dxf",
            ".dgn",".kml",".kmz",".odb",".owfs",".opc",".3dtiles",".w3sm",".obj",".gltf",".glb",".omi",
            ".adf",".dem",".ers",".flt",".hgt",".img",".rst",".oif",".bmp",".gif",".jpg",".png",".sid",
            ".ecw",".jp2",".tif",".tiff",".otm",".owms",".owmts",".ocr",".geojson"};

    private CatalogGenericFilter() {
    }

    /**
     * Check if the given extension is present or not in the authorized ones.
     * @param extension {@link String} The file extension to test.
     * @return true if the extension is present false otherwise.
     */
    public static boolean canAddToCatalog(boolean is3D,final String extension) {
        // A null extension is never authorized. Otherwise the extension is expected without its
        // leading dot, since one is prepended before comparing.
        if (extension == null)
            return false;

        String [] extensions;
        // In 3D mode only the six mesh and point cloud formats are accepted. Each of them also
        // appears in SUPPORTED_EXTENSIONS, so 3D mode only narrows the set.
        if(!is3D)
            extensions = SUPPORTED_EXTENSIONS;
        else
            extensions = new String[] {".opc",".3dtiles",".w3sm",".obj",".gltf",".glb"};

        for (int i = 0; i < extensions.length; i++) {
            // Case is ignored here, so "SHP" matches ".shp". The other format checks in this class
            // compare case-sensitively.
            if (extensions[i].equalsIgnoreCase("." + extension))
                return true;
        }
        return false;
    }

    /**
     * Check if the given resource can be added to the resource list if it contains mesh information only.
     * @param meshResourcesOnly determine if the resources we want to add contains mesh information only.
     * @param resource {@link GenericResource} To check.
     * @return true if the generic resource can be added, false otherwise.
     */
    public static boolean canAddResourceToTheList(boolean meshResourcesOnly, final GenericResource resource) {
        // The resource list contains resources in 2D & 3D.
        if (!meshResourcesOnly)
            return true;

        // Only reached when mesh-only resources are requested. The resource must then be non-null.
        String groupType = resource.getGroupType();

        if (groupType == null)
            return false;

        // Point clouds count as mesh-only content here, alongside meshes. Vector, image or unknown
        // group types are refused.
        if (groupType.equals("pointcloud"))
            // This resource is a point cloud, so we can add it.
            return true;
        else if (groupType.equals("mesh"))
            // This resource is a mesh, so we can add it.
            return true;
        return false;
    }

    /**
     * Check if the given resource can be shown in the tab on argument.
     * @param tab {@link GenericTab} The type of tab.
     * @param resource {@link GenericResource} To check.
     * @return true if the generic resource can be shown, false otherwise.
     */
    public static boolean canShowResourceInTab(GenericTab tab, final GenericResource resource) {
        String groupType = resource.getGroupType();

        // The all tab wins before the null check, so resources without a group type appear only in
        // that tab.
        if (tab.isAllSelected())
            // We need to display the whole resources.
            return true;
        else if (groupType == null)
            return false;
        // We need to display only a particular part of resources.
        else if (tab.isVectorSelected()) {
            // The vector and point cloud branches fall through to the final false on a mismatch.
            // The mesh and image branches return directly with the same result.
            if (groupType.equals("vector"))
                // The resource is a vector one.
                return true;
        } else if (tab.isPointCloudSelected()) {
            if (groupType.equals("pointcloud"))
                // The resource is a point cloud one.
                return true;
        } else if (tab.isMeshSelected()) {
            // The resource is a mesh one.
            return groupType.equals("mesh");
        } else if (tab.isImageRasterSelected()) {
            // The resource is an image or raster one.
            return groupType.equals("image");
        }
        return false;
    }

    /**
     * Check if the generic resource on argument contains 3D information (model or mesh data).
     * @param resource {@link GenericResource} To check.
     * @return true if the generic resource contains 3D information.
     */
    public static boolean is3DModelOrMesh(final GenericResource resource) {
        String format = resource.getFormat();

        if (format == null)
            return false;

        String [] ext3DModel = {".3dtiles",".w3sm",".obj",".gltf",".glb"};
        for (int i = 0; i < ext3DModel.length; i++) {
            // Unlike canAddToCatalog, this comparison is case-sensitive, and ".opc" point clouds
            // are not treated as 3D models or meshes.
            if (ext3DModel[i].equals("." + format))
                return true;
        }
        return false;
    }

    /**
     * Check if the given property of a generic resource can be shown or not in the details panel.
     * @param propName The name of the property.
     * @return true if the given property can be shown in the details panel, false otherwise.
     */
    public static boolean canShowPropertyInDetailsPanel(String propName) {
        // Property names are matched exactly, except the two startsWith prefixes. Any name not
        // listed falls to the final false, so a new property stays hidden until added with true.
        // "_image_count" is hidden while "image_count" is shown, because the match is exact.
        if (propName == null)
            return false;

        if (propName.equals ("content_type"))
            return true;

        if (propName.equals ("resource_created_by"))
            return false;

        if (propName.equals ("resource_last_updated_by"))
                return false;

        if (propName.equals ("collection_job"))
            return false;

        if (propName.equals ("collection_comment"))
            return false;

        if (propName.equals ("copyright"))
            return false;

        if (propName.equals ("copyright_url"))
            return false;

        if (propName.equals ("collection_start"))
            return false;

        if (propName.equals ("collection_stop"))
            return false;

        if (propName.equals ("collection_vehicle"))
            return false;

        if (propName.equals ("collection_system"))
            return false;

        if (propName.equals ("collection_driver"))
            return false;

        if (propName.equals ("collection_operator"))
            return false;

        if (propName.equals ("collection_timezone"))
            return false;

        if (propName.equals ("crs"))
            return true;

        if (propName.equals ("tags"))
            return true;

        if (propName.equals ("wgsbounds_minx"))
            return false;

        if (propName.equals ("wgsbounds_miny"))
            return false;

        if (propName.equals ("wgsbounds_minz"))
            return false;

        if (propName.equals ("wgsbounds_maxx"))
            return false;

        if (propName.equals ("wgsbounds_maxy"))
            return false;

        if (propName.equals ("wgsbounds_maxz"))
            return false;

        if (propName.equals ("format_version"))
            return true;

        if (propName.equals ("last_modified_date"))
            return true;

        if (propName.equals ("box_dataset"))
            return true;

        if (propName.equals ("thumbnail"))
            return false;

        if (propName.equals ("metadata_url"))
            return false;

        if (propName.equals ("provider_url"))
            return false;

        if (propName.equals ("version"))
            return false;

        if (propName.equals ("camera_height"))
            return false;

        if (propName.equals ("trajectory_crs"))
            return false;

        if (propName.equals ("trajectory_length"))
            return false;

        if (propName.equals ("trajectory_timestamp"))
            return false;

        if (propName.equals ("pointcloud_crs"))
            return true;

        if (propName.equals ("pointcloud_crs_header"))
            return true;

        if (propName.equals ("pointcloud_version"))
            return true;

        if (propName.equals ("pointcloud_point_count"))
            return true;

        if (propName.equals ("pointcloud_intensity"))
            return true;

        if (propName.equals ("pointcloud_rgb"))
            return true;

        if (propName.equals ("pointcloud_timestamp"))
            return true;

        if (propName.equals ("pointcloud_timestamp_min"))
            return true;

        if (propName.equals ("pointcloud_timestamp_max"))
            return true;

        if (propName.equals ("pointcloud_level_count"))
            return true;

        if (propName.equals ("pointcloud_tile_grid_origin_x"))
            return true;

        if (propName.equals ("pointcloud_tile_grid_origin_y"))
            return true;

        if (propName.equals ("pointcloud_tile_grid_origin_z"))
            return true;

        if (propName.equals ("pointcloud_tile_size_x"))
            return true;

        if (propName.equals ("pointcloud_tile_size_y"))
            return true;

        if (propName.equals ("pointcloud_tile_size_z"))
            return true;

        // The prefix covers one property per level, e.g. "pointcloud_level_number_3".
        // "pointcloud_level_count" does not start with this prefix and is matched above.
        if (propName.startsWith ("pointcloud_level_number_"))
            return true;

        if (propName.equals ("pointcloud_classification_number"))
            return true;

        // Same per-item prefix scheme for classification counts, e.g.
        // "pointcloud_classification_count_2".
        if (propName.startsWith ("pointcloud_classification_count_"))
            return true;

        if (propName.equals ("panorama_crs"))
            return false;

        if (propName.equals ("panorama_position_count"))
            return false;

        if (propName.equals ("panorama_timestamp"))
            return false;

        if (propName.equals ("planar_crs"))
            return false;

        if (propName.equals ("planar_position_count"))
            return false;

        if (propName.equals ("planar_timestamp"))
            return false;

        if (propName.equals ("dtm_available"))
            return false;

        if (propName.equals ("dtm_crs"))
            return false;

        if (propName.equals ("footprints_available"))
            return false;

        if (propName.equals ("footprints_count"))
            return false;

        if (propName.equals ("footprints_crs"))
            return false;

        if (propName.equals ("ortho_available"))
            return false;

        if (propName.equals ("ortho_crs"))
            return false;

        if (propName.equals ("mesh_available"))
            return false;

        if (propName.equals ("mesh_crs"))
            return false;

        if (propName.equals ("_image_count"))
            return false;

        if (propName.equals ("object_count"))
            return true;

        if (propName.equals ("object_point_count"))
            return true;

        if (propName.equals ("object_line_count"))
            return true;

        if (propName.equals ("object_area_count"))
            return true;

        if (propName.equals ("object_spatial_type"))
            return true;

        if (propName.equals ("pixelsize"))
            return true;

        if (propName.equals ("image_count"))
            return true;

        if (propName.equals ("type"))
            return true;

        if (propName.equals ("files"))
            return true;

        if (propName.equals ("volume_size"))
            return true;

        if (propName.equals ("can_be_upload"))
            return false;

        if (propName.equals ("check_date"))
            return false;

        if (propName.equals ("check_reason"))
            return false;

        if (propName.equals ("data_control"))
            return false;

        return false;
    }

    /**
     * Determine which type of action we'll apply to optimize the file.
     * @param resource {@link GenericResource} To check.
     * @return A {@link String} that identify the type of optimization to apply (vector, image or pointcloud)
     *         null if no optimization can be applied
     */
    public static String getTypeToOptimize(final GenericResource resource) {
        String format = resource.getFormat();

        // In the simplified application only point cloud optimization is offered, and the vector
        // and image lists are skipped. The three lists share no extension, so their order does not
        // change the result.
        if(!Start.isSimplifiedApplication()) {
            String[] ext2DVector = {".oxf", ".ovs", ".shp", ".gpx", ".dwg", ".dxf", ".dgn", ".kml", ".kmz", ".odb"};
            for (int i = 0; i < ext2DVector.length; i++) {
                // A null format becomes ".null" after concatenation and matches nothing, so the
                // method returns null.
                if (ext2DVector[i].equals("." + format))
                    return "vector";
            }
        }

        String [] extPointCloud = {".opc"};
        for (int i = 0; i < extPointCloud.length; i++) {
            if (extPointCloud[i].equals("." + format))
                return "pointcloud";
        }


        // Same simplified-application gate as the vector list.
        if(!Start.isSimplifiedApplication()) {
            String[] ext2DImage = {".oif", ".bmp", ".gif", ".jpg", ".png", ".sid", ".ecw", ".jp2", ".tif", ".tiff", ".owms", ".owmts"};
            for(int i = 0; i < ext2DImage.length; i++) {
                if(ext2DImage[i].equals("." + format))
                    return "image";
            }
        }
        return null;
    }

    /**
     * Determine which type of conversion we'll apply to the OCR file in order to transform it into a vectorial one.
     * @param resource {@link GenericResource} To check.
     * @return A {@link String} that identify the type of conversion to apply (vector)
     *         null if no conversion can be applied
     */
    public static String getTypeToConvert(final GenericResource resource) {
        String format = resource.getFormat();

        // Only ".ocr" files convert, always to "vector". A null format gives ".null" and returns
        // null.
        String [] convertExt = {".ocr"};
        for (int i = 0; i < convertExt.length; i++) {
            if (convertExt[i].equals("." + format))
                // We have an OCR file, we can convert it.
                return "vector";
        }
        return null;
    }

    /**
     * Create the default filter for a resource which can provide additional files (ext files).
     * @param path {@link String} Path of the file we want to apply the filter.
     * @return {@link FileFilter} The filter got, null if no filter can be provided.
     */
    public static FileFilter createResourceFilter(String path) {
        // Create a filter in order to get the other files.
        FileFilter filter = new FileFilter();
        // Only the resource's own folder is scanned, so sidecars must sit next to the resource
        // file.
        filter.setScanSubDirectories(false);
        // The catch-all entry is added before the single-file entries for the resource and its
        // sidecars.
        filter.addFilter(new FilterAllItem(false));

        // Add the file of our resource to the filter.
        filter.addFilter(new FilterSingleFile(path, true));
        // The generic ext files must be taken into account.
        filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                path, "olg"), true));
        // Sidecar names come from swapping the extension, e.g. "roads.shp" gives "roads.olg",
        // "roads.ord" and "roads.osl".
        filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                path, "ord"), true));
        filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                path, "osl"), true));

        // endsWith is case-sensitive, so "ROADS.SHP" matches no branch and gets a null filter.
        // Empty branches still return the filter with the resource and its generic ext files.
        if(path.endsWith(".shp")) {
            // Shapefiles also bring their index, attribute table and code page files, e.g.
            // "roads.shx", "roads.dbf" and "roads.cpg".
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                    path, "shx"), true));
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                    path, "dbf"), true));
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                    path, "cpg"), true));
        } else if(path.endsWith(".odb")) {
        } else if(path.endsWith(".owms")) {
        } else if(path.endsWith(".owmts")) {
        } else if(path.endsWith(".oif")) {
        } else if(path.endsWith(".ovs")) {
        } else if(path.endsWith(".oxf")) {
        } else if(path.endsWith(".ecw")) {
        } else if(path.endsWith(".bmp")) {
            // Each image format adds its own world-file sidecar, e.g. "photo.bmp" gives
            // "photo.bpw".
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                    path, "bpw"), true));
        } else if(path.endsWith(".gif")) {
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                    path, "gfw"), true));
        } else if(path.endsWith(".jpg")){
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                    path, "jgw"), true));
        } else if(path.endsWith(".png")){
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                    path, "pgw"), true));
        } else if(path.endsWith(".sid")) {
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                    path, "sdw"), true));
        } else if(path.endsWith(".tif") || path.endsWith(".tiff")) {
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(
                    path, "ftw"), true));
        } else if(path.endsWith(".jp2")) {
        } else if(path.endsWith(".gpx")) {
        } else if(path.endsWith(".dwg") || path.endsWith(".dxf") || path.endsWith(".dgn")) {
        } else if(path.endsWith(".kml") || path.endsWith(".kmz")) {
        } else if(path.endsWith(".obj")) {
        } else if(path.endsWith(".adf")) {
        } else if(path.endsWith(".dem")) {
        } else if(path.endsWith(".ers")) {
        } else if(path.endsWith(".flt")) {
        } else if(path.endsWith(".hgt")) {
        } else if(path.endsWith(".img")) {
        }  else if(path.endsWith(".rst")) {
        } else {
            // Extensions not listed above return null, and callers must skip the resource.
            // getOCRFilterList checks for this.
            return null;
        }
        return filter;
    }

    /**
     * Build a relative path using the start path given in argument and a resource one.
     * @param startFile {@link File} The starting file.
     * @param resFile {@link File} The resource file.
     * @param toAdd {@link String} The file to add.
     * @return The relative path from the resource to the start one.
     */
    private static String buildRelativePath(final File startFile, final File resFile, final String toAdd) {
        // Both files must have a parent folder. The start folder plus the platform separator is
        // removed from the resource folder, e.g. start "C:\data\job.ocr", resource
        // "C:\data\roads\a.shp", toAdd "a.shx" gives "roads/a.shx".
        String startPath = startFile.getParent();

        String resParentPath = resFile.getParent();
        String fileToAdd = resParentPath.replace((startPath + File.separator), "");
        // A resource in the start folder itself gives toAdd alone.
        if (resParentPath.equals(startPath))
            return toAdd;
        // Otherwise the result uses a forward slash before toAdd, whatever separator the stripped
        // part keeps.
        String retPath = fileToAdd + "/" + toAdd;
        return retPath;
    }

    /**
     * Get the filter for the files associated to the different resource that is in the given list.
     * @param resList {@link ResourceList} The list of resources.
     * @param inputFile {@link File} The file representing the input OCR file.
     * @return {@link ArrayList<String>} The list of paths to add to the .ocr file.
     */
    public static ArrayList<String> getOCRFilterList(final ResourceList resList, final File inputFile) {
        // Get all the files as string.
        ArrayList<String> retList = new ArrayList<>();
        // The absolute path keeps the sidecar names below in the same folder form as the input
        // file.
        String inputFilePath = inputFile.getAbsolutePath();

        FileFilter filter = new FileFilter();
        filter.setScanSubDirectories(false);
        filter.addFilter(new FilterAllItem(false));
        filter.addFilter(new FilterSingleFile(inputFilePath, true));
        filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(inputFilePath, "olg"), true));
        filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(inputFilePath, "ord"), true));

        // The OCR file's own files are added as filterFiles returns them. Only the referenced
        // resources' files go through buildRelativePath.
        ArrayList<String> filterALst = filter.filterFiles(inputFile.getParent());

        for(int i = 0; i < filterALst.size(); i++) {
            retList.add(filterALst.get(i));
        }

        for(int i = 0; i < resList.count(); i++) {
            Resource resource = resList.get(i);

            // OCR can have different type of resources.
            String originLocation = resource.getDataSetName();
            // The dataset name is taken as a file path for each resource, and its parent folder is
            // scanned.
            File resFile = new File(originLocation);
            String resFilePath = resFile.getAbsolutePath();

            // The default upload filter takes precedence. The catalog filter is used only when it
            // returns null, and a resource matched by neither adds nothing.
            FileFilter resFilter = ResourceFilter.createDefaultFilter(resFilePath);
            // Get all the files as strings.
            if(resFilter != null) {
                ArrayList<String> filterList = resFilter.filterFiles(resFile.getParent());
                for(int j = 0; j < filterList.size(); j++) {
                    String toAdd = buildRelativePath(inputFile, resFile, filterList.get(j));
                    // Entries are appended without removing duplicates. Resources sharing files
                    // add them once per resource.
                    retList.add(toAdd);
                }
            } else {
                resFilter = CatalogGenericFilter.createResourceFilter(resFilePath);
                if(resFilter != null) {
                    ArrayList<String> filterList = resFilter.filterFiles(resFile.getParent());
                    for(int j = 0; j < filterList.size(); j++) {
                        String toAdd = buildRelativePath(inputFile, resFile, filterList.get(j));
                        retList.add(toAdd);
                    }
                }
            }
        }
        return retList;
    }
}
