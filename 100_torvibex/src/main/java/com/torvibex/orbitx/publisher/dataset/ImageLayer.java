package com.torvibex.orbitx.publisher.dataset;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.ImageRenderer;
import com.torvibex.orbit.core.rendergl.geomodel.GeometryModelLayer;
import com.torvibex.orbit.core.rendergl.geomodel.TextureModel;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.tool.image.tile.TiledImageFactory;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.tile.OIFTileReader;

import java.awt.Color;
import java.awt.geom.AffineTransform;

/**
 * Creates an image layer from an image resource.
 * <p/>
 *
 */
public final class ImageLayer {
    /**
     * Static helpers only; never instantiated.
     */
    private ImageLayer() {
    }

    /**
     * Test if a resource can be opened as an image layer
     *
     * @param path Resource path.
     * @return True if viewable.
     */
    public static boolean isImageResource(String path) {
        //--- OMI File ---
        if (path.endsWith(".omi"))
            return true;

        //--- OTM File ---
        if (path.endsWith(".otm"))
            return true;

        return false;
    }

    /**
     * Creates a viewer layer for the viewable item.
     *
     * @param viewer    View.
     * @param path      Resource path.
     * @param modifiers Modifier set.
     */
    public static ViewLayer createResourceLayer(IMapViewer viewer, String path, ModifierSet modifiers) throws Exception {
        Message.print("ImageLayer", "Loading image resource '" + path + "'");

        //create dataset description
        DataSetDescription description = new DataSetDescription(path);

        //load the resource description
        DataSetFactory.loadResourceDescription(path, description);

        //first try to read the CRS
        String crs = description.getCRS();

        //try to read the geo transform
        AffineTransform transform = null;

        String worldFile = GeoreferenceFile.getWorldFileName(path);
        // A world file takes precedence over any transform stored in the image.
        Boolean existsWorldFile = FileSystem.existsAsync(worldFile).waitFor();
        if (existsWorldFile)
            transform = GeoreferenceFile.readAsync(path).waitFor();

        //now read dataset image
        Message.print("ImageLayer", "Opening image reader for file '" + path + "'");

        //now read the image from the file
        TiledImageSet imageReader = TiledImageFactory.getImageReader(path);
        TiledImageSet imageSet = imageReader.openFileAsync(path);

        //once again try to read the CRS and geo transform
        if (transform == null)
            transform = imageSet.getTiledImage(0).getGeoTransform();

        if (crs == null)
            crs = imageSet.getCRS();

        // The legend applies only to OIF readers with a .olg file beside the image and at least
        // one entry. Only the first entry's modifier set is used.
        if (imageSet instanceof OIFTileReader) {
            //read legend
            OIFTileReader reader = (OIFTileReader) imageSet;
            if (FileSystem.fileExists(FileSystem.replaceExtension(path, ".olg"))) {
                //read legend
                Message.print("ImageLayer", "Reading legend from filesystem");
                Legend legend = LegendStore.readLegend(FileSystem.replaceExtension(path, ".olg"));
                if (legend != null) {
                    Message.print("ImageLayer", "Read legend");
                    if (legend.size() > 0) {
                        //extract image renderer
                        ImageRenderer renderer = new ImageRenderer();
                        ParameterDescription transparentColor = renderer.getParameterManager().find("Image.TransparentColor");
                        ParameterDescription transparentColorMargin = renderer.getParameterManager().find("Image.TransparentColorMargin");
                        ParameterDescription useTransparentColor = renderer.getParameterManager().find("Image.UseTransparentColor");

                        //modify the appropriate values
                        ModifierSet set = legend.get(0).getModifierSet();
                        Color color = (Color) set.getDefaultValue(transparentColor);
                        Integer isTransparent = (Integer) set.getDefaultValue(useTransparentColor);
                        Integer margin = (Integer) set.getDefaultValue(transparentColorMargin);
                        // Packs RGB into 0xRRGGBB and drops alpha, e.g. (255, 128, 0) gives
                        // 0xFF8000 = 16744448.
                        int colorValue = color.getRed() << 16 | color.getGreen() << 8 | color.getBlue();

                        reader.setTransparentColor(colorValue);
                        reader.setTransparentColorMargin(margin);
                        // Transparency is enabled only when the legend value is exactly 1.
                        reader.setHasTransparentColor(isTransparent.intValue() == 1);

                        Message.print("ImageLayer", "Transparent color use: " + isTransparent.intValue());
                        Message.print("ImageLayer", "Transparent color: " + colorValue);
                        Message.print("ImageLayer", "Transparent color margin: " + margin.intValue());
                        Message.print("ImageLayer", "Applied legend");
                    }
                }
            }
        }

        Message.print("ImageLayer", "Opened image '" + path + "'");
        Message.print("ImageLayer", "Geo transform is " + transform);
        Message.print("ImageLayer", "CRS is " + crs);

        //create layer
        TextureModel textureModel = new TextureModel(0, path, imageSet, crs, transform);
        // The plane model is built for this viewer's id, so the layer belongs to that viewer.
        return new GeometryModelLayer(viewer, path, textureModel.createPlaneModel(viewer.getViewerId()), textureModel, null);
    }
}
