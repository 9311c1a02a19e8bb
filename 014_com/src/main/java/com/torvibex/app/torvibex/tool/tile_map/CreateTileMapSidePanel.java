/*
 * Turns one georeferenced image into a tile map folder by way of TileMapWriter. The browse
 * overrides pick an image file as the source and a directory as the target. The default target is
 * derived from the first source. The process method checks that the image has a world file and can
 * be read, and passes the text typed in the coordinate system field on to the writer. It returns a
 * message with the tile count, or null when no tile was written.
 */
package com.torvibex.app.torvibex.tool.tile_map;

import com.torvibex.app.torvibex.tool.dataset.DataSetToolSidePanel;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Side panel of the create-tile-map tool: a georeferenced image (with its world file) is cut into
 * a tile map folder in the Tile Map Service layout (see {@link TileMapWriter}).
 */
public class CreateTileMapSidePanel extends DataSetToolSidePanel {

    /* The coordinate system written in the tile map resource. */
    private final JTextField crsField;

    /**
     * Create the create tile map side panel.
     * @param desktop the desktop of the application
     */
    public CreateTileMapSidePanel(UIFDesktop desktop) {
        super(desktop, "CreateTileMapSidePanel",
                new String[]{Settings.getLanguage("torvibex_tools.create_tile_map.source", "Georeferenced image")}, false);
        crsField = OrbitComponents.createTextField(12);
        JPanel options = OrbitComponents.createPanel(new HorizontalLayout());
        options.add(optionLabel("torvibex_tools.create_tile_map.crs", "Coordinate system"), HorizontalLayout.place(0));
        options.add(crsField, HorizontalLayout.place(5));
        build(options);
    }

    @Override
    protected boolean listsResult() {
        return false;
    }

    @Override
    protected String browseSource(int index, String current) {
        return FileSelection.selectReadFile(null, null, current, new String[]{"png", "jpg", "jpeg", "tif", "tiff", "gif", "bmp"});
    }

    @Override
    protected String browseTarget(String current) {
        return FileSelection.selectWriteDirectory(null, null, current);
    }

    @Override
    protected String getDefaultTarget(String[][] sources) {
        // With no source chosen there is nothing to name the folder after. Otherwise the target is
        // a folder beside the image, named after the image name with its extension trimmed and
        // "_tiles" appended.
        if (sources[0].length == 0) {
            return null;
        }
        File source = new File(sources[0][0]);
        return new File(source.getParentFile(), Files.trimExtension(source.getName()) + "_tiles").getPath();
    }

    @Override
    protected String process(String[][] sources, String target, ProgressMonitor monitor) throws Exception {
        // Only the first path of the first source list is processed.
        String source = sources[0][0];
        AffineTransform geoReference = GeoreferenceFile.read(source);
        // The world file is checked before the pixels are read, so a missing georeference fails
        // without loading the image.
        if (geoReference == null) {
            throw new IllegalArgumentException(Settings.getLanguage("torvibex_tools.create_tile_map.no_georeference",
                    "The image has no world file:") + " " + source);
        }
        BufferedImage image = ImageReadManager.readBufferedImage(source);
        if (image == null) {
            throw new IllegalArgumentException(Settings.getLanguage("torvibex_tools.create_tile_map.no_image",
                    "The image cannot be read:") + " " + source);
        }
        // A blank field becomes null, and the writer then writes an empty SRS element.
        String crs = crsField.getText().trim();
        int tiles = TileMapWriter.write(image, geoReference, crs.length() == 0 ? null : crs,
                Files.trimExtension(new File(source).getName()), new File(target), monitor);
        // The writer returns -1 when cancelled and 0 when the image covered no tile; both give
        // null instead of a count message.
        if (tiles <= 0) {
            return null;
        }
        return Settings.getLanguage("torvibex_tools.create_tile_map.done", "Tiles written:") + " " + tiles;
    }
}
