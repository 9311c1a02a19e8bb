package com.torvibex.orbitx.uif.printlayout.template;

import com.torvibex.orbitx.uif.printmanager.PageManager;
import com.torvibex.orbitx.uif.printmanager.layout.DynamicTemplate;
import com.torvibex.tool.message.Message;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Reads page templates. A template is a properties file ending in ".template":
 * <pre>
 * name=A4 landscape
 * page.width=297
 * page.height=210
 * region.MAP=10,22,200,178
 * </pre>
 * with the page size and each block area (x, y, width, height) in millimetres from the top left
 * of the page. The blocks of a print are placed by their names (MAP, TITLE, SCALE, ...).
 */
public final class TemplateFactory {

    /** The extension of template files */
    public static final String EXTENSION = ".template";

    private static final String REGION_PREFIX = "region.";

    private TemplateFactory() {
    }

    /**
     * Read the templates of a directory, sorted by file name. Files that cannot be read are
     * logged and left out.
     *
     * @return the templates (empty when the directory does not exist)
     */
    public static DynamicTemplate[] checkDirectory(String path) {
        ArrayList<DynamicTemplate> templates = new ArrayList<DynamicTemplate>();
        File[] files = (path == null) ? null : new File(path).listFiles();
        if (files == null) {
            return new DynamicTemplate[0];
        }
        Arrays.sort(files);
        for (File file : files) {
            if (!file.isFile() || !file.getName().toLowerCase().endsWith(EXTENSION)) {
                continue;
            }
            try {
                templates.add(read(file));
            } catch (Exception e) {
                Message.printError("TemplateFactory", e, "Error while reading template '" + file.getPath() + "'");
            }
        }
        return templates.toArray(new DynamicTemplate[0]);
    }

    /** Read a template file. */
    private static DynamicTemplate read(File file) throws Exception {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        PageManager page = new PageManager();
        page.setPageSize(Double.parseDouble(properties.getProperty("page.width", "210").trim()),
                Double.parseDouble(properties.getProperty("page.height", "297").trim()));
        ArrayList<String> keys = new ArrayList<String>(properties.stringPropertyNames());
        java.util.Collections.sort(keys);
        for (String key : keys) {
            if (key.startsWith(REGION_PREFIX)) {
                String[] values = properties.getProperty(key).split(",");
                if (values.length != 4) {
                    throw new IllegalArgumentException("TemplateFactory : Area '" + key + "' needs x,y,width,height");
                }
                page.setRegion(key.substring(REGION_PREFIX.length()), new Rectangle2D.Double(
                        Double.parseDouble(values[0].trim()), Double.parseDouble(values[1].trim()),
                        Double.parseDouble(values[2].trim()), Double.parseDouble(values[3].trim())));
            }
        }
        String name = file.getName().substring(0, file.getName().length() - EXTENSION.length());
        return new DynamicTemplate(properties.getProperty("name", name), file.getPath(), page);
    }

    /**
     * Make the built-in A4 template, used when no template files exist: the map with its legend,
     * scale, scale bar, date and information beside it (landscape) or below it (portrait).
     */
    public static DynamicTemplate createDefault(boolean portrait) {
        PageManager page = new PageManager();
        if (portrait) {
            page.setPageSize(210, 297);
            page.setRegion("TITLE", new Rectangle2D.Double(10, 8, 190, 10));
            page.setRegion("MAP", new Rectangle2D.Double(10, 22, 190, 190));
            page.setRegion("MAP_LEGEND", new Rectangle2D.Double(10, 216, 120, 71));
            page.setRegion("SCALE", new Rectangle2D.Double(135, 216, 65, 6));
            page.setRegion("SCALEBAR", new Rectangle2D.Double(135, 224, 65, 10));
            page.setRegion("DATE", new Rectangle2D.Double(135, 238, 65, 6));
            page.setRegion("INFORMATION3", new Rectangle2D.Double(135, 246, 65, 41));
        } else {
            page.setPageSize(297, 210);
            page.setRegion("TITLE", new Rectangle2D.Double(10, 8, 277, 10));
            page.setRegion("MAP", new Rectangle2D.Double(10, 22, 200, 178));
            page.setRegion("MAP_LEGEND", new Rectangle2D.Double(215, 22, 72, 120));
            page.setRegion("SCALE", new Rectangle2D.Double(215, 146, 72, 6));
            page.setRegion("SCALEBAR", new Rectangle2D.Double(215, 154, 72, 10));
            page.setRegion("DATE", new Rectangle2D.Double(215, 168, 72, 6));
            page.setRegion("INFORMATION3", new Rectangle2D.Double(215, 176, 72, 24));
        }
        return new DynamicTemplate(portrait ? "A4 portrait" : "A4 landscape", null, page);
    }

}
