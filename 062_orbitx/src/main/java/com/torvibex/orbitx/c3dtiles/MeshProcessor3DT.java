/*
 * Opens a 3D tiles mesh as a layer and walks its tile tree depth first from the root. For each
 * texture image of a processed tile's glTF content, it collects that texture's triangles, drops
 * those not fully inside the layer's data bounds, and passes the rest with the image to a
 * TriangleProcessor. process sets up the layer and brackets the walk with startTriangleProcessing
 * and stopTriangleProcessing, closing the layer even when the walk fails. processTile recurses
 * over children, sharing one reusable triangle list and five mutable counters across the whole
 * walk. main reads command-line arguments and, for the mesh_to_pointcloud tool, runs this on leaf
 * tiles only with a MeshToPointCloud processor.
 */
package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.orbitx.c3dtiles.tools.MeshToPointCloud;
import com.torvibex.orbitx.gltf.GLTFRenderer;
import com.torvibex.orbitx.gltf.Image;
import com.torvibex.orbitx.gltf.MeshRenderer;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class is a mesh processing triangle by triangle.
 *
 *
 */
public final class MeshProcessor3DT {

    /** Mesh path name (.gltf/.b3dm/.glb) */
    private String meshPath;

    /** TriangleProcessor used to process triangle by triangle */
    private TriangleProcessor triangleProcessor;

    /** The processing is only on leaf tiles */
    private boolean leafOnly;

    /**
     * Only stores its arguments; the mesh is opened later, when process is called.
     */
    public MeshProcessor3DT(
            String meshPath,
            TriangleProcessor triangleProcessor,
            boolean leafOnly
    ) throws Exception {
        this.meshPath = meshPath;
        this.triangleProcessor = triangleProcessor;
        this.leafOnly = leafOnly;
    }

    /**
     * Remove all triangles partially or fully outside volume.
     * @param trianglesFloat list of triangles
     * @param volumeBox the volume bounds
     * @return the number of triangles removed
     */
    public static int filterTrianglesByVolume(ArrayList<TextureTriangle> trianglesFloat, SpatialBounds volumeBox) {
        // A null volume means no filtering: the list is left unchanged and 0 is reported.
        if(volumeBox == null) {
            return 0;
        }

        // begin of the operation
        int triangleRemoved = 0;

        // remove all triangles outside the volume
        int triangleSize = trianglesFloat.size();
        // Walks from the last index down, so removing an element never shifts a triangle that has
        // not been visited yet; with 3 triangles the index goes 2, 1, 0.
        for (int i=0; i < triangleSize; i++) {
            int index = triangleSize - 1 -i;
            TextureTriangle triangle = trianglesFloat.get(index);


            boolean p0 = volumeBox.containsPoint3D(triangle.getPoint0().getPosition());
            boolean p1 = volumeBox.containsPoint3D(triangle.getPoint1().getPosition());
            boolean p2 = volumeBox.containsPoint3D(triangle.getPoint2().getPosition());
            // A triangle is kept only when all three vertices lie inside the box, so a single
            // outside vertex is enough to remove it.
            boolean all_inside = p0 && p1 && p2;

                    // remove the triangle
            if (!all_inside) {
                // Removal by index shifts only later elements, and those were already checked.
                trianglesFloat.remove(index);
                triangleRemoved++;
            }
        }

        return triangleRemoved;
    }

    private void processTile(
        C3DTilesLayer c3dTiles,
        Tile tile,
        ArrayList<TextureTriangle> trianglesFloat,
        MInteger tileCount,
        MInteger leafCount,
        MInteger triangleCount,
        MInteger triangleFilterCount,
        MInteger textureCount
    ) throws Exception {

        // read tile content
        tile.readContent();
        // Counts every visited tile, including inner tiles skipped when leafOnly is set.
        tileCount.increase();

        // tile is a leaf
        if(tile.getChildCount() == 0) {
            leafCount.increase();
        }

        boolean processTile = true;
        // With leafOnly, inner tiles still have their content read and their children visited, but
        // their triangles are not processed.
        if(leafOnly) {
            if(tile.getChildCount() != 0) {
                processTile = false;
            }
        }

        if (processTile) {
            // get tile content
            TileContentFormat content = tile.getContent();

            // read gltf file
            GLTFRenderer gltfRenderer = null;

            // get tile content when format 3DTiles
            if(content instanceof FormatB3DM) {
                // Content that is neither B3DM nor glTF leaves gltfRenderer null, so the tile adds
                // no triangles but its children are still walked.
                FormatB3DM b3dm = (FormatB3DM) content;
                gltfRenderer = b3dm.getGLTFRenderer();
            }

            if(content instanceof FormatGLTF) {
                FormatGLTF gltf = (FormatGLTF) content;
                gltfRenderer = gltf.getGLTFRenderer();
            }

            if (gltfRenderer != null) {

                // read all textures
                for (Image texture : gltfRenderer.getModel().getImages()) {
                    // Counts each image before it is read, so an image that fails below is still
                    // counted.
                    textureCount.increase();

                    // get texture image
                    ImageLoader imageLoader = texture.getImageLoader();
                    BufferedImage textureImage = null;
                    if (imageLoader != null) {
                        textureImage = imageLoader.getBufferedImage();
                    }
                    // A missing loader or unreadable image aborts the whole walk; process still
                    // stops the processor and closes the layer in its finally block.
                    if (textureImage == null) {
                        Message.print("MeshProcessor3DT", "Failed to read a texture image");
                        throw new Exception("Failed to read a texture image");
                    }

                    // reset list
                    trianglesFloat.clear();

                    // get textured triangles
                    gltfRenderer.getMeshTriangles(null, trianglesFloat, texture.getName());

                    // Taken before filtering, so triangleCount is the total and
                    // triangleFilterCount the removed part of it.
                    int trianglesFloatSize = trianglesFloat.size();
                    triangleCount.add(trianglesFloatSize);

                    // filter triangles for this volume
                    SpatialBounds volumeBox = c3dTiles.getDataBounds().getBounds();
                    // The same layer-wide data bounds are used for every tile and texture, so
                    // triangles outside the tileset's declared bounds are treated as outliers.
                    int filteredSize = filterTrianglesByVolume(trianglesFloat, volumeBox);
                    if(filteredSize > 0) {
                        Message.print("MeshProcessor3DT", "Removed " + filteredSize + " triangles from "+trianglesFloatSize);
                    }
                    triangleFilterCount.add(filteredSize);

                    // process all triangles
                    for(TextureTriangle triangle : trianglesFloat) {
                        // Triangles are passed one at a time, each with the texture image it was
                        // collected for.
                        triangleProcessor.processTriangle(triangle, textureImage);
                    }

                    // reset list
                    trianglesFloat.clear();
                }
            }
        }

        // process all children
        if(tile.getChildCount() > 0) {
            // Children are processed after their parent, reusing the same list and counters, and a
            // tile's content is cleared only once its whole subtree is done, so ancestors' content
            // stays loaded during deeper recursion.
            for(Tile childTile : tile.getChildren()) {
                processTile(c3dTiles, childTile, trianglesFloat, tileCount, leafCount, triangleCount, triangleFilterCount, textureCount);
            }
        }

        // clear tile content
        tile.clearContent();
    }

    /**
     * Process the mesh with a consumer.
     * @param monitor a monitor to show the progress
     */
    public final void process(ProgressMonitor monitor) throws Exception {

        Message.print("MeshProcessor3DT", "Processing mesh '"+meshPath+"'");

        // The monitor is optional; with null, no progress is reported.
        if(monitor != null) {
            monitor.newIndeterminateTask(Settings.getLanguage("driver.gltf.process.mesh", "Processing mesh"));
        }

        // init properties
        Properties properties = new Properties();
        properties.setProperty("disable.local.crs", "true");

        // open 3d tiles mesh
        C3DTilesLayer c3dtiles = new C3DTilesLayer(meshPath, properties, null);

        // disable invalid triangle warnings
        MeshRenderer.LOG_INVALID_TRIANGLES = false;

        // start to process triangles
        triangleProcessor.startTriangleProcessing();

        // begin the recursive process at the root tile
        ArrayList<TextureTriangle> trianglesFloat = new ArrayList<>();
        // The recursion starts at the root tile, which reaches every tile through getChildren.
        Tile tile = c3dtiles.getTileSet().getRootTile();

        // start processing recursively
        MInteger tileCount = new MInteger(0);
        MInteger leafCount = new MInteger(0);
        MInteger triangleCount = new MInteger(0);
        MInteger textureCount = new MInteger(0);
        MInteger triangleFilterCount = new MInteger(0);
        // The finally block makes sure stopTriangleProcessing runs and the layer is closed even
        // when processTile throws; finishTask and the summary messages below run only after a
        // successful walk.
        try {
            processTile(c3dtiles,
                tile,
                trianglesFloat,
                tileCount,
                leafCount,
                triangleCount,
                triangleFilterCount,
                textureCount);
        } finally {
            triangleProcessor.stopTriangleProcessing();
            c3dtiles.close(null);
        }

        if(monitor != null) {
            monitor.finishTask();
        }

        // Outlier triangles are those removed by filterTrianglesByVolume, summed over all
        // processed textures.
        int triangleFilterSize = triangleFilterCount.get();
        Message.print("MeshProcessor3DT", "Found "+tileCount.get()+" tiles");
        Message.print("MeshProcessor3DT", "Found "+leafCount.get()+" leafs");
        Message.print("MeshProcessor3DT", "Found "+triangleCount.get()+" triangles");
        Message.print("MeshProcessor3DT", "Found "+triangleFilterSize+" outlier triangles");
        Message.print("MeshProcessor3DT", "Found "+textureCount.get()+" images");
    }

    /**
     * Command line entry point.
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Any exception thrown below, including from argument parsing, is reported and leads to
        // exit code 1.
        try {
            // read arguments
            Arguments arg = new Arguments(args);
            Start.init(arg);

            Message.print("MeshProcessor3DT", "Mesh processor tool");

            // read input file
            String inputFileName = arg.getValue("file","");
            // A missing or empty file argument gives exit code 2.
            if(inputFileName.length() == 0) {
                Message.print("MeshProcessor3DT", "Missing argument 'fileName'");
                Start.exit(2);
            }

            // read tool type
            String toolType = arg.getValue("tool","");

            // process mesh converter to point cloud
            if(toolType.equalsIgnoreCase("mesh_to_pointcloud")) {

                // read arguments
                boolean textureFlipY = arg.getValue("textureFlipY","false").equalsIgnoreCase("true");
                // A non-numeric pixelStep makes parseInt throw, which ends in the catch block with
                // exit code 1.
                int pixelStep = Integer.parseInt(arg.getValue("pixelStep","1"));

                // read mode (1: center, 2: corner, 3: pixel)
                String modeString = arg.getValue("mode","");
                // Matching is case-insensitive, and an empty or unknown mode keeps the default 1
                // (center).
                int mode = 1;
                if(modeString.equalsIgnoreCase("CENTER")) {
                    mode = 1;
                }
                if(modeString.equalsIgnoreCase("CORNER")) {
                    mode = 2;
                }
                if(modeString.equalsIgnoreCase("PIXEL")) {
                    mode = 3;
                }

                // read mesh data
                String outputFileName = FileSystem.replaceExtension(inputFileName, ".points_rgb.xyz");

                // Echoes the resolved settings, with both the mode text and its number, before
                // processing starts.
                Message.print("MeshProcessor3DT", "Source mesh file '"+inputFileName+"'");
                Message.print("MeshProcessor3DT", "Target text file '"+outputFileName+"'");
                Message.print("MeshProcessor3DT", "textureFlipY: "+textureFlipY);
                Message.print("MeshProcessor3DT", "mode: '"+modeString+"' ("+mode+")");
                Message.print("MeshProcessor3DT", "pixelStep: "+pixelStep);

                // create mesh to point cloud process
                MeshToPointCloud meshToPointCloud = new MeshToPointCloud(mode,
                        textureFlipY,
                        outputFileName,
                        pixelStep);

                // process the mesh
                MeshProcessor3DT mesh3DTProcessor = new MeshProcessor3DT(inputFileName, meshToPointCloud, true);
                // Leaf-only processing without a progress monitor.
                mesh3DTProcessor.process(null);
            }

            // done
            Message.print("MeshProcessor3DT", "Done");
            // An empty or unknown tool skips all processing and still prints Done and exits with
            // code 0.
            Start.exit(0);
        }
        catch(Exception e) {
            Message.printError("MeshProcessor3DT", e, "Error");
            Start.exit(1);
        }
    }

}
