package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.format.e57.E57PointCloudProvider;
import com.torvibex.orbitx.pointcloud.format.las.file.LASReader;
import com.torvibex.orbitx.pointcloud.format.laszip.LasLibReader;
import com.torvibex.orbitx.pointcloud.format.ocp.file.OCPReader;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.vortex.VortexProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;

/**
 * Contains methods for reading point cloud data.
 */
public final class StandardReaders {

    /**
     * Utility class, not to be instantiated
     */
    private StandardReaders() {
        //do nothing
    }

    /**
     * Check if the file can be opened
     *
     * @param path Path to the file
     * @return True if the path is a supported point cloud file, false otherwise
     */
    public static boolean canOpen(String path) {
        // Extension checks ignore case, but the original path is passed on. canOpen covers only
        // the formats findReader handles plus test grids. findProvider tries further providers
        // after it.
        String p = path.toLowerCase();
        if (p.endsWith(".opc")) {
            return true;
        }
        if (p.endsWith(".las")) {
            return true;
        }
        if (p.endsWith(".laz")) {
            return true;
        }
        if (p.endsWith(".ocp")) {
            return true;
        }
        if (TestGridProvider.canOpen(path)) {
            return true;
        }
        return false;
    }

    /**
     * Only OPC counts as fast; LAS, LAZ and OCP do not.
     */
    public static boolean isFastFormat(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".opc")) {
            return true;
        }
        return false;
    }

    /**
     * Reads a supported point cloud file
     *
     * @param fileName the full path to the file to be read
     * @return a parser for the file passed in
     */
    public static PointCloudReader findReader(String fileName) throws Exception {
        // Stays null for any other extension, so callers must check; getReader does.
        PointCloudReader reader = null;
        String p = fileName.toLowerCase();
        if (p.endsWith(".opc")) {
            reader = OPCFile.createReader(fileName);
        } else if (p.endsWith(".ocp")) {
            reader = new OCPReader(fileName);
        } else if (p.endsWith(".laz")) {
            // ".laz" always goes to LasLibReader. A ".las" name also does when isLazFile reports
            // compressed content, which is why that check precedes the plain ".las" branch.
            reader = new LasLibReader(fileName);
        } else if (p.endsWith(".las") && LasLibReader.isLazFile(fileName)) {
            reader = new LasLibReader(fileName);
        } else if (p.endsWith(".las")) {
            reader = new LASReader(fileName);
        }
        return reader;
    }

    /**
     * Reads a supported point cloud file
     *
     * @param filename the full path to the file to be read
     * @return a reader for the file passed in
     * @throws RuntimeException if no reader can be found for the file format
     */
    public static PointCloudReader getReader(String filename) throws Exception {
        PointCloudReader res = findReader(filename);
        if (res == null) {
            throw new RuntimeException("PointCloudDataSet : No reader for point cloud file '" + filename + "'");
        }
        return res;
    }

    /**
     * Reads an array of supported point cloud files
     *
     * @param filenames the full paths to the files to be read
     * @return an array of parsers for the files passed in
     */
    public static PointCloudReader[] getReaders(String[] filenames) throws Exception {
        PointCloudReader[] readers = new PointCloudReader[filenames.length];
        // The first file without a reader throws and aborts the loop; no partial array is
        // returned.
        for (int i = 0; i < filenames.length; i++) {
            readers[i] = getReader(filenames[i]);
        }
        return readers;
    }

    /**
     * Reads the specified point cloud file.
     *
     * @param filename the path to the file to be read
     * @param req      an optional read request
     * @return a supported point cloud provider or null.
     */
    public static PointCloudProvider findProvider(String filename, ReadRequest req) throws Exception {
        // Test grids are checked before canOpen, which also accepts them, so they never reach the
        // findReader path.
        if (TestGridProvider.canOpen(filename)) {
            return TestGridProvider.open(filename);
        }
        if (canOpen(filename)) {
            return StandardProvider.create(findReader(filename), true, req);
        }
        if (E57PointCloudProvider.canOpen(filename)) {
            return new E57PointCloudProvider(filename);
        }
        if (TextFileProvider.canOpen(filename)) {
            return TextFileProvider.open(filename);
        }
        if (VortexProvider.canOpen(filename)) {
            return VortexProvider.open(filename);
        }
        if (filename.toLowerCase().endsWith(".slpk")) {
            // Loaded by name at run time. If the class is absent, Class.forName throws
            // ClassNotFoundException, which propagates to the caller.
            return (PointCloudProvider) Class.forName("com.torvibex.orbitx.i3s.PointCloudProviderSLPK").getConstructor(String.class).newInstance(filename);
        }
        if (PLYProvider.canOpen(filename)) {
            return PLYProvider.open(filename);
        }
        // Null means no provider matched; getProvider turns this into an exception.
        return null;
    }

    /**
     * Reads the specified point cloud file.
     *
     * @param filename the path to the file to be read
     * @param req      an optional read request
     * @return a supported point cloud provider.
     * @throws RuntimeException if no provider can be found.
     */
    public static PointCloudProvider getProvider(String filename, ReadRequest req) throws Exception {
        PointCloudProvider res = findProvider(filename, req);
        if (res == null) {
            throw new RuntimeException("PointCloudDataSet : No provider for point cloud file '" + filename + "'");
        }
        return res;
    }
}
