package com.torvibex.orbit.core.render.symbol.vector;

import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.itemio.ItemInput;
import com.torvibex.tool.itemio.ItemInputStream;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Reads vector symbols (.ovs). The resource is text; each line holds one instruction:
 * <br>{@code width <w>}: the width of the outlines that follow (symbol units, default 0.05);
 * <br>{@code fill <path>}, {@code outline <path>} or {@code both <path>}: a shape filled, outlined
 * or both. A path uses the commands M x y, L x y, C x1 y1 x2 y2 x y, Q x1 y1 x y and Z, in symbol
 * units (centered on 0, one unit wide, y up). Lines starting with # are comments.
 */
public final class VectorSymbolReader {

    private VectorSymbolReader() {
    }

    /**
     * @param resourceName A resource name.
     * @return True for a vector symbol.
     */
    public static boolean acceptsResource(String resourceName) {
        return resourceName.toLowerCase().endsWith(".ovs");
    }

    /**
     * Reads a vector symbol.
     * @param name The symbol name.
     * @param resourceName The resource.
     * @param resourcePool The resources of the library.
     * @param properties The properties of the symbol.
     * @return The symbol.
     * @throws Exception if it cannot be read.
     */
    public static VectorSymbol read(String name, String resourceName, ResourcePool resourcePool, Properties properties) throws Exception {
        ArrayList<Shape> fills = new ArrayList<Shape>(), outlines = new ArrayList<Shape>();
        float width = 0.05f;
        ItemInput input = resourcePool.readResource(resourceName);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ItemInputStream(input), "UTF-8"));
            String line;
            int number = 0;
            while ((line = reader.readLine()) != null) {
                number++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                int space = line.indexOf(' ');
                String keyword = space < 0 ? line : line.substring(0, space);
                String rest = space < 0 ? "" : line.substring(space + 1);
                if (keyword.equalsIgnoreCase("width")) {
                    width = Float.parseFloat(rest.trim());
                } else if (keyword.equalsIgnoreCase("fill") || keyword.equalsIgnoreCase("outline") || keyword.equalsIgnoreCase("both")) {
                    Shape shape = parsePath(rest);
                    if (!keyword.equalsIgnoreCase("outline")) {
                        fills.add(shape);
                    }
                    if (!keyword.equalsIgnoreCase("fill")) {
                        outlines.add(shape);
                    }
                } else {
                    throw new IllegalArgumentException("VectorSymbolReader : Unknown instruction '" + keyword + "' on line " + number + " of " + resourceName);
                }
            }
        } finally {
            resourcePool.closeRead(input);
        }
        return new VectorSymbol(name, properties, fills, outlines, width);
    }

    /** Parses a path of M, L, C, Q and Z commands. */
    static Path2D.Double parsePath(String text) {
        String[] tokens = text.trim().replace(",", " ").split("\\s+");
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        int i = 0;
        while (i < tokens.length) {
            String command = tokens[i++].toUpperCase();
            switch (command) {
                case "M": path.moveTo(d(tokens, i), d(tokens, i + 1)); i += 2; break;
                case "L": path.lineTo(d(tokens, i), d(tokens, i + 1)); i += 2; break;
                case "Q": path.quadTo(d(tokens, i), d(tokens, i + 1), d(tokens, i + 2), d(tokens, i + 3)); i += 4; break;
                case "C": path.curveTo(d(tokens, i), d(tokens, i + 1), d(tokens, i + 2), d(tokens, i + 3), d(tokens, i + 4), d(tokens, i + 5)); i += 6; break;
                case "Z": path.closePath(); break;
                default: throw new IllegalArgumentException("VectorSymbolReader : Unknown path command '" + command + "'");
            }
        }
        return path;
    }

    private static double d(String[] tokens, int i) {
        if (i >= tokens.length) {
            throw new IllegalArgumentException("VectorSymbolReader : Missing coordinate in path");
        }
        return Double.parseDouble(tokens[i]);
    }
}
