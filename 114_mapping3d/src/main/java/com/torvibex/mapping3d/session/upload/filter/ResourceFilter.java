/*
 * Builds the file filters that pick which files go into an upload, and tells whether a path is a
 * web visualization resource. isWebResource and createDefaultFilter check the same twenty suffix
 * cases, so any path that isWebResource accepts gets a non-null default filter.
 * createResourceFilter is the main entry: .omr, .oop and .oar files get filters built by probing
 * the fixed folder layout beside them on disk, and other paths fall through to
 * createDefaultFilter. getFileFilter serves a plain file or folder selection, and
 * getDefaultResourceName names a resource from the same extensions. No state is shared; each
 * filter-returning call builds a new FileFilter.
 */
package com.torvibex.mapping3d.session.upload.filter;

import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 utility class to manage filters for uploading data
 */
public final class ResourceFilter {
    /**
     * Private so the class, which has only static members, cannot be instantiated from outside.
     */
    private ResourceFilter(){
    }

    /**
     * predicate for filtering files used for web visualization
     * @param file file path to test
     * @return true if the file is a web resource
     */
    public static boolean isWebResource(String file){
        // The name is only read by the two .ini cases, where the file name prefix decides whether
        // an .ini file counts as a resource.
        String name = FileSystem.getName(file, true);
        // Every matching branch returns true, so the order of these suffix checks does not change
        // the result here, unlike in createDefaultFilter.
        if(file.endsWith(".drapemesh.ovf")){
            return true;
        } else if(file.endsWith(".heightmesh.ovf")){
            return true;
        } else if(file.endsWith(".texmesh.obj")){
            return true;
        } else if(file.endsWith(".texmesh.opf")){
            return true;
        } else if(file.endsWith(".texmesh.ovf")){
            return true;
        } else if(file.endsWith(".omi")){
            return true;
        } else if(file.endsWith(".otm")){
            return true;
        } else if(file.endsWith(".ovf") || file.endsWith(".ovt")){
            return true;
        } else if(file.endsWith(".opc")){
            return true;
        } else if(file.endsWith(".owfs")){
            return true;
        } else if(name.startsWith("vertical_") && file.endsWith(".ini")){
            return true;
        } else if(name.startsWith("projection_grid_") && file.endsWith(".ini")){
            return true;
        } else if(file.endsWith(".ohm")){
            return true;
        } else if(file.endsWith(".omp")){
            return true;
        } else if(file.endsWith(".gltf")){
            return true;
        } else if(file.endsWith(".glb")){
            return true;
        } else if(file.endsWith(".3dtiles")){
            return true;
        } else if(file.endsWith(".w3sm")){
            return true;
        } else if(file.endsWith(".kml")){
            return true;
        } else if(file.endsWith(".geojson")){
            return true;
        }
        // Any other suffix, including a bare .ini file without the vertical_ or projection_grid_
        // prefix, is not a web resource.
        return false;
    }

    /**
     * create a default filter for a specified input file
     * @param file input file/resource
     * @return associated filter
     */
    public static FileFilter createDefaultFilter(String file) {
        // name is read for the .ini prefix checks; name2, taken with the second argument false, is
        // the base for the prefix items of the .ohm, .gltf and .glb cases.
        String name = FileSystem.getName(file, true);
        String name2 = FileSystem.getName(file, false);
        // The filter does not descend into sub-directories unless a branch below turns scanning
        // back on.
        FileFilter filter = new FileFilter();
        filter.setScanSubDirectories(false);
        // A catch-all item flagged false comes first, and single-file items flagged true follow
        // for the selected file and its olg, ord and osl companions, which are added for every
        // supported type.
        filter.addFilter(new FilterAllItem(false));
        filter.addFilter(new FilterSingleFile(file, true));
        filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(file, "olg"), true));
        filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(file, "ord"), true));
        filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(file, "osl"), true));
        // The compound suffixes must be tested before the plain .ovf/.ovt branch, because a
        // .drapemesh.ovf path also ends in .ovf and would otherwise lose its omi companion. For
        // site.drapemesh.ovf, the replace gives site.ovf, and then its extension is swapped for
        // omi.
        if(file.endsWith(".drapemesh.ovf")){
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(file.replace(".drapemesh.", "."),
                    "omi"), true));
        }else if(file.endsWith(".heightmesh.ovf")){
        }else if(file.endsWith(".texmesh.obj")){
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(file.replace(".texmesh.", "."),
                    "omi"), true));
        }else if(file.endsWith(".texmesh.opf")){
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(file.replace(".texmesh.", "."),
                    "omi"), true));
        }else if(file.endsWith(".texmesh.ovf")){
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(file.replace(".texmesh.", "."),
                    "omi"), true));
        }else if(file.endsWith(".omi")){
            // An .omi file gets its .oiw companion as well.
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(file, "oiw"), true));
        }else if(file.endsWith(".otm")){
            // An .otm file gets its .geo companion as well.
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(file, "geo"), true));
        }else if(file.endsWith(".geojson")) {
        }else if(file.endsWith(".ovf") || file.endsWith(".ovt")){
        }else if(file.endsWith(".opc")){
        } else if(file.endsWith(".owfs")){
        } else if(name.startsWith("vertical_") && file.endsWith(".ini")){
            // These .ini companions use replaceExtension2 with a full suffix, including a leading
            // dot or underscore, rather than a bare extension.
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension2(file, ".omi"), true));
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension2(file, ".oiw"), true));
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension2(file, ".ord"), true));
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension2(file, "_projection.prj"), true));
        } else if(name.startsWith("projection_grid_") && file.endsWith(".ini")){
            // A projection grid brings its projection file and one omi/oiw pair for each of the x,
            // y and z components, seven extra items in all.
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension2(file, "_projection.prj"), true));
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension2(file, "_x.omi"), true));
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension2(file, "_x.oiw"), true));
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension2(file, "_y.omi"), true));
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension2(file, "_y.oiw"), true));
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension2(file, "_z.omi"), true));
            filter.addFilter(new FilterSingleFile(FileSystem.replaceExtension2(file, "_z.oiw"), true));
        } else if(file.endsWith(".ohm")){
            // An .ohm file pulls in every file whose name starts with its base name followed by an
            // underscore.
            filter.addFilter(new FilterNamePrefixItem(name2+"_", true));
        } else if(file.endsWith(".omp")){
        } else if(file.endsWith(".gltf")){
            // glTF and GLB files pull in every file sharing the base-name prefix, with no
            // underscore required, unlike the .ohm case.
            filter.addFilter(new FilterNamePrefixItem(name2, true));
        } else if(file.endsWith(".glb")){
            filter.addFilter(new FilterNamePrefixItem(name2, true));
        }
        else if(file.endsWith(".3dtiles")){
            // The five items added above are discarded, and the whole directory tree is taken
            // instead.
            filter.clearFilters();
            filter.addFilter(new FilterAllItem(true));
            filter.setScanSubDirectories(true);
        }
        else if(file.endsWith(".w3sm")){
            filter.clearFilters();
            filter.addFilter(new FilterAllItem(true));
            filter.setScanSubDirectories(true);
        }  else if(file.endsWith(".kml")){
        } else {
            //not supported
            return null;
        }
        // The empty branches above still matter: they keep those types supported with just the
        // common items, and removing one would send that type to the null return.
        return filter;
    }
    /**
     * Builds the filter for an .oop file: the file itself, the envelope and processed directories,
     * and known data files in fixed sub-folders of its parent directory. Existence is checked now,
     * so files created after this call are not added.
     */
    private static FileFilter createProjectFilter(String file){
        FileFilter filter = new FileFilter();
        filter.addFilter(new FilterSingleFile(file, true));
        filter.setScanSubDirectories(true);
        // If the path has no parent, getParentFile returns null, and java.io.File then resolves
        // each child name below as a plain relative path.
        File parent = new File(file).getParentFile();
        // These two directory items are added whether or not the directories exist.
        filter.addFilter(new FilterDirectoryItem("envelope", true));
        filter.addFilter(new FilterDirectoryItem("processed", true));
        File metadataDir = new File(parent, "metadata");
        File metadataFile = new File(metadataDir, "metadata.xml");
        if(metadataFile.exists()){
            filter.addFilter(new FilterSingleFile(metadataFile.getPath(), true));
        }
        // Probes planar1 through planar10 (i runs from 1 to 10). A folder numbered 11 or higher is
        // never looked at.
        for(int i=1;i<11;++i) {
            File planarDir = new File(parent, "planar"+i);
            File file_ovt = new File(planarDir, "locations.ovt");
            if(file_ovt.exists()) {
                filter.addFilter(new FilterSingleFile(file_ovt.getPath(), true));
                File file_ovt_olg = new File(Files.replaceExtension(file_ovt.getPath(), "olg"));
                if(file_ovt_olg.exists()){
                    filter.addFilter(new FilterSingleFile(file_ovt_olg.getPath(), true));
                }
                File file_ovt_ord = new File(Files.replaceExtension(file_ovt.getPath(), "ord"));
                if(file_ovt_ord.exists()) {
                    filter.addFilter(new FilterSingleFile(file_ovt_ord.getPath(), true));
                }
            }
        }
        // For each data file below, its olg/ord companions are added only if the main file exists,
        // and each companion only if it exists itself.
        File pcDir = new File(parent, "pointcloud");
        File file_opc = new File(pcDir, "point_cloud.opc");
        if(file_opc.exists()){
            filter.addFilter(new FilterSingleFile(file_opc.getPath(), true));
            File file_opc_olg = new File(Files.replaceExtension(file_opc.getPath(), "olg"));
            if(file_opc_olg.exists()){
                filter.addFilter(new FilterSingleFile(file_opc_olg.getPath(), true));
            }
            File file_opc_ord = new File(Files.replaceExtension(file_opc.getPath(), "ord"));
            if(file_opc_ord.exists()){
                filter.addFilter(new FilterSingleFile(file_opc_ord.getPath(), true));
            }
        }
        File footDir = new File(parent,"footprints");
        File file_foot = new File(footDir, "footprints.ovt");
        if(file_foot.exists()){
            filter.addFilter(new FilterSingleFile(file_foot.getPath(), true));
            File file_foot_ord = new File(Files.replaceExtension(file_foot.getPath(), "ord"));
            if(file_foot_ord.exists()) {
                filter.addFilter(new FilterSingleFile(file_foot_ord.getPath(), true));
            }
        }
        // The DTM is the only entry here that also carries its omi/oiw companions alongside olg
        // and ord.
        File dtmDir = new File(parent, "dtm");
        File file_dem = new File(dtmDir, "dtm.dem");
        if(file_dem.exists()){
            filter.addFilter(new FilterSingleFile(file_dem.getPath(), true));
            File file_dem_olg = new File(Files.replaceExtension(file_dem.getPath(), "olg"));
            if(file_dem_olg.exists()){
                filter.addFilter(new FilterSingleFile(file_dem_olg.getPath(), true));
            }
            File file_dem_ord = new File(Files.replaceExtension(file_dem.getPath(), "ord"));
            if(file_dem_ord.exists()){
                filter.addFilter(new FilterSingleFile(file_dem_ord.getPath(), true));
            }
            File file_dem_omi = new File(Files.replaceExtension(file_dem.getPath(), "omi"));
            if(file_dem_omi.exists()) {
                filter.addFilter(new FilterSingleFile(file_dem_omi.getPath(), true));
            }
            File file_dem_oiw = new File(Files.replaceExtension(file_dem.getPath(), "oiw"));
            if(file_dem_oiw.exists()){
                filter.addFilter(new FilterSingleFile(file_dem_oiw.getPath(), true));
            }
        }
        File ortDir = new File(parent, "ortho");
        File file_omi = new File(ortDir, "ortho.omi");
        if(file_omi.exists()){
            filter.addFilter(new FilterSingleFile(file_omi.getPath(), true));
            File file_omi_ord = new File(Files.replaceExtension(file_omi.getPath(), "ord"));
            if(file_omi_ord.exists()){
                filter.addFilter(new FilterSingleFile(file_omi_ord.getPath(), true));
            }
            File file_omi_oiw = new File(Files.replaceExtension(file_omi.getPath(), "oiw"));
            if(file_omi_oiw.exists()) {
                filter.addFilter(new FilterSingleFile(file_omi_oiw.getPath(), true));
            }
        }
        // The filter is returned even if none of the probed files exist, leaving the .oop file and
        // the two directory items.
        return filter;
    }
    /**
     * get a standard filter that can be applied to an upload session
     * @param selectedFile selected file or directory
     * @param extension extension to include, or null for all files
     * @param scanSubDirectories whether sub-directories are scanned
     * @param multipleFormats whether the olg/ord/osl companions are included
     * @return associated filter
     */
    public static FileFilter getFileFilter(String selectedFile, String extension, boolean scanSubDirectories, boolean multipleFormats) {
        // Builds a filter from what the user selected: a directory selection is filtered by
        // extension or taken whole, and anything else is treated as one file.
        FileFilter fileFilter = new FileFilter();
        File root = new File(selectedFile);
        // File.isDirectory is false for a path that does not exist, so such a path takes the
        // single-file branch below.
        if(root.isDirectory()){
            fileFilter.setScanSubDirectories(scanSubDirectories);
            // With an extension, every file matching it is included. Otherwise the else branch
            // includes every file.
            if(extension!=null){
                fileFilter.addFilter(new FilterExtensionItem(extension, true));
                if(multipleFormats){
                    // Companion entries are made per matching file that exists now, using the
                    // pattern "*" followed by the extension, with the same depth as the scan. A
                    // file added later gets the extension item but no companions.
                    String[] files = Files.listFiles(root, "*"+extension, scanSubDirectories);
                    for(int i=0;i<files.length;++i){
                        String name = files[i];
                        fileFilter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(name, "olg"), true));
                        fileFilter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(name, "ord"), true));
                        fileFilter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(name, "osl"), true));
                    }
                }
            }else{
                // A null extension means everything under the directory is taken.
                fileFilter.addFilter(new FilterAllItem(true));
            }
            // Without sub-directory scanning, each immediate sub-directory gets a
            // FilterDirectoryItem2 flagged false, the same flag the catch-all in
            // createDefaultFilter uses.
            if(!scanSubDirectories){
                //add a filter item for each sub-directory
                String[] subDirs = Files.listDirectories(root, false);
                for(int i=0;i<subDirs.length;++i){
                    File subDir = new File(subDirs[i]);
                    fileFilter.addFilter(new FilterDirectoryItem2(subDir.getName(), false));
                }
            }
        }else{
            // The single-file path ignores scanSubDirectories and extension and always disables
            // scanning.
            fileFilter.setScanSubDirectories(false);
            fileFilter.addFilter(new FilterSingleFile(selectedFile, true));
            if(multipleFormats){
                fileFilter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(selectedFile, "olg"), true));
                fileFilter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(selectedFile, "ord"), true));
                fileFilter.addFilter(new FilterSingleFile(FileSystem.replaceExtension(selectedFile, "osl"), true));
            }
        }
        return fileFilter;
    }

    /**
     * create a standard filter for a specified resource
     * @param file input file/resource
     * @return associated filter
     */
    public static FileFilter createResourceFilter(String file) {
        // An .omr file anchors a resource folder: its filter takes the file plus whichever known
        // data files exist in the fixed sub-folders of its parent, checked at build time.
        if(file.endsWith(".omr")){
            String resourceFile = file;
            FileFilter filter = new FileFilter();
            filter.addFilter(new FilterSingleFile(resourceFile, true));
            filter.setScanSubDirectories(true);
            // Every sub-folder below is resolved against this parent, so the .omr file must sit at
            // the root of the resource layout.
            File parent = new File(resourceFile).getParentFile();
            File envDir = new File(parent, "envelope");
            File file_ovf = new File(envDir, "envelope.ovf");
            if(file_ovf.exists()){
                filter.addFilter(new FilterSingleFile(file_ovf.getPath(), true));
                File file_ovf_ord = new File(Files.replaceExtension(file_ovf.getPath(), "ord"));
                if(file_ovf_ord.exists()){
                    filter.addFilter(new FilterSingleFile(file_ovf_ord.getPath(), true));
                }
            }
            File file_display_ovf = new File(envDir, "display_envelope.ovf");
            if(file_display_ovf.exists()){
                filter.addFilter(new FilterSingleFile(file_display_ovf.getPath(), true));
                File file_display_ovf_ord = new File(Files.replaceExtension(file_display_ovf.getPath(), "ord"));
                if(file_display_ovf_ord.exists()){
                    filter.addFilter(new FilterSingleFile(file_display_ovf_ord.getPath(), true));
                }
            }
            // The processed directory is added whether or not it exists.
            filter.addFilter(new FilterDirectoryItem("processed", true));
            // The original directory is included only when Settings.isDebug() is on.
            if(Settings.isDebug()) {
                filter.addFilter(new FilterDirectoryItem("original", true));
            }
            File metadataDir = new File(parent, "metadata");
            File metadataFile = new File(metadataDir, "metadata.xml");
            if(metadataFile.exists()){
                filter.addFilter(new FilterSingleFile(metadataFile.getPath(), true));
            }
            // Only panorama1 is probed, unlike the planar folders, which are numbered 1 to 10.
            File panoramaDir = new File(parent, "panorama1");
            File file_ovt_panorama = new File(panoramaDir, "locations.ovt");
            if(file_ovt_panorama.exists()) {
                filter.addFilter(new FilterSingleFile(file_ovt_panorama.getPath(), true));
                File file_ovt_panorama_olg = new File(Files.replaceExtension(file_ovt_panorama.getPath(), "olg"));
                if(file_ovt_panorama_olg.exists()){
                    filter.addFilter(new FilterSingleFile(file_ovt_panorama_olg.getPath(), true));
                }
                File file_ovt_panorama_ord = new File(Files.replaceExtension(file_ovt_panorama.getPath(), "ord"));
                if(file_ovt_panorama_ord.exists()) {
                    filter.addFilter(new FilterSingleFile(file_ovt_panorama_ord.getPath(), true));
                }
            }
            // Same planar1..planar10 probe as in createProjectFilter, with olg/ord companions
            // added only when each exists.
            for(int i=1;i<11;++i) {
                File planarDir = new File(parent, "planar"+i);
                File file_ovt = new File(planarDir, "locations.ovt");
                if(file_ovt.exists()) {
                    filter.addFilter(new FilterSingleFile(file_ovt.getPath(), true));
                    File file_ovt_olg = new File(Files.replaceExtension(file_ovt.getPath(), "olg"));
                    if(file_ovt_olg.exists()){
                        filter.addFilter(new FilterSingleFile(file_ovt_olg.getPath(), true));
                    }
                    File file_ovt_ord = new File(Files.replaceExtension(file_ovt.getPath(), "ord"));
                    if(file_ovt_ord.exists()) {
                        filter.addFilter(new FilterSingleFile(file_ovt_ord.getPath(), true));
                    }
                }
            }
            File pcDir = new File(parent, "pointcloud");
            File file_opc = new File(pcDir, "point_cloud.opc");
            if(file_opc.exists()){
                filter.addFilter(new FilterSingleFile(file_opc.getPath(), true));
                File file_opc_olg = new File(Files.replaceExtension(file_opc.getPath(), "olg"));
                if(file_opc_olg.exists()){

                    filter.addFilter(new FilterSingleFile(file_opc_olg.getPath(), true));
                }
                File file_opc_ord = new File(Files.replaceExtension(file_opc.getPath(), "ord"));
                if(file_opc_ord.exists()){
                    filter.addFilter(new FilterSingleFile(file_opc_ord.getPath(), true));
                }
            }
            // The DTM brings up to four companions (olg, ord, omi, oiw), each added only if
            // present.
            File dtmDir = new File(parent, "dtm");
            File file_dem = new File(dtmDir, "dtm.dem");
            if(file_dem.exists()){
                filter.addFilter(new FilterSingleFile(file_dem.getPath(), true));
                File file_dem_olg = new File(Files.replaceExtension(file_dem.getPath(), "olg"));
                if(file_dem_olg.exists()){
                    filter.addFilter(new FilterSingleFile(file_dem_olg.getPath(), true));
                }
                File file_dem_ord = new File(Files.replaceExtension(file_dem.getPath(), "ord"));
                if(file_dem_ord.exists()){
                    filter.addFilter(new FilterSingleFile(file_dem_ord.getPath(), true));
                }
                File file_dem_omi = new File(Files.replaceExtension(file_dem.getPath(), "omi"));
                if(file_dem_omi.exists()) {
                    filter.addFilter(new FilterSingleFile(file_dem_omi.getPath(), true));
                }
                File file_dem_oiw = new File(Files.replaceExtension(file_dem.getPath(), "oiw"));
                if(file_dem_oiw.exists()){
                    filter.addFilter(new FilterSingleFile(file_dem_oiw.getPath(), true));
                }
            }
            File ortDir = new File(parent, "ortho");
            File file_omi = new File(ortDir, "ortho.omi");
            if(file_omi.exists()){
                filter.addFilter(new FilterSingleFile(file_omi.getPath(), true));
                File file_omi_olg = new File(Files.replaceExtension(file_omi.getPath(), "olg"));
                if(file_omi_olg.exists()){
                    filter.addFilter(new FilterSingleFile(file_omi_olg.getPath(), true));
                }
                File file_omi_ord = new File(Files.replaceExtension(file_omi.getPath(), "ord"));
                if(file_omi_ord.exists()){
                    filter.addFilter(new FilterSingleFile(file_omi_ord.getPath(), true));
                }
                File file_omi_oiw = new File(Files.replaceExtension(file_omi.getPath(), "oiw"));
                if(file_omi_oiw.exists()){
                    filter.addFilter(new FilterSingleFile(file_omi_oiw.getPath(), true));
                }
            }
            // The whole mesh directory is added when it holds either mesh.w3sm or mesh.3dtiles.
            // mesh.3dtiles is checked only when mesh.w3sm is absent, and either one adds the same
            // item.
            File meshDir = new File(parent, "mesh");
            File file_w3sm = new File(meshDir, "mesh.w3sm");
            if(file_w3sm.exists()){
                filter.addFilter(new FilterDirectoryItem("mesh", true));
            }else{
                File file_3dtiles = new File(meshDir, "mesh.3dtiles");
                if(file_3dtiles.exists()){
                    filter.addFilter(new FilterDirectoryItem("mesh", true));
                }
            }
            // trajectory.ovf is preferred; trajectory_consolidated.ovf is taken only when the
            // first is missing, so at most one of the two is included.
            File trajectoryDir = new File(parent, "trajectory");
            File file_trajectory = new File(trajectoryDir, "trajectory.ovf");
            if(file_trajectory.exists()) {
                filter.addFilter(new FilterSingleFile(file_trajectory.getPath(), true));
                File file_trajectory_ord = new File(Files.replaceExtension(file_trajectory.getPath(), "ord"));
                if(file_trajectory_ord.exists()){
                    filter.addFilter(new FilterSingleFile(file_trajectory_ord.getPath(), true));
                }
            }else{
                File file_trajectory2 = new File(trajectoryDir, "trajectory_consolidated.ovf");
                if(file_trajectory2.exists()) {
                    filter.addFilter(new FilterSingleFile(file_trajectory2.getPath(), true));
                    File file_trajectory2_ord = new File(Files.replaceExtension(file_trajectory2.getPath(), "ord"));
                    if(file_trajectory2_ord.exists()){
                        filter.addFilter(new FilterSingleFile(file_trajectory2_ord.getPath(), true));
                    }
                }
            }
            // The simplified trajectory is checked separately and can be included alongside either
            // full trajectory file.
            File trajectoryDir2 = new File(parent, "trajectory_simplified");
            File file_trajectory2 = new File(trajectoryDir2, "trajectory_simplified.ovt");
            if(file_trajectory2.exists()) {
                filter.addFilter(new FilterSingleFile(file_trajectory2.getPath(), true));
                File file_trajectory2_ord = new File(Files.replaceExtension(file_trajectory2.getPath(), "ord"));
                if(file_trajectory2_ord.exists()) {
                    filter.addFilter(new FilterSingleFile(file_trajectory2_ord.getPath(), true));
                }
            }
            return filter;
        }else if(file.endsWith(".oop")){
            // A project file gets the layout-based filter of createProjectFilter.
            return createProjectFilter(file);
        }else if(file.endsWith(".oar")){
            // An .oar file takes every file in its directory tree, with no per-file probing.
            FileFilter filter = new FileFilter();
            filter.setScanSubDirectories(true);
            filter.addFilter(new FilterAllItem(true));
            return filter;
        }else{
            // Any other path gets the type-based default, which is null for unsupported suffixes,
            // so callers must handle a null result.
            return createDefaultFilter(file);
        }
    }

    /**
     * get a default name for a new resource
     * @param selectedFile selected file
     * @return default resource name
     */
    public static String getDefaultResourceName(String selectedFile) {
        // For the three layout-anchored types (.omr, .oop, .oar), the resource is named after the
        // containing folder rather than the file. For data/site/x.omr the parent folder name site
        // is used.
        if(selectedFile.endsWith(".omr")){
            selectedFile = FileSystem.getParentFile(selectedFile);
        }else if(selectedFile.endsWith(".oop")){
            selectedFile = FileSystem.getParentFile(selectedFile);
        }else if(selectedFile.endsWith(".oar")){
            selectedFile = FileSystem.getParentFile(selectedFile);
        }
        // Other selections keep their own path, and the name is taken with the same false argument
        // used for name2 in createDefaultFilter.
        return FileSystem.getName(selectedFile, false);
    }
}
