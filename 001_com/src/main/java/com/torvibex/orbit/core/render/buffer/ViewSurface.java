package com.torvibex.orbit.core.render.buffer;

import com.torvibex.orbit.core.object.DataSetObject;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Which object was drawn at each pixel of a view, for picking objects under the mouse.
 */
public final class ViewSurface {

    private final int width, height;
    private final int[] objectIndex;
    private final ArrayList<DataSetObject> objects = new ArrayList<DataSetObject>();

    /**
     * Creates an empty surface.
     * @param width The view width.
     * @param height The view height.
     */
    public ViewSurface(int width, int height) {
        this.width = width;
        this.height = height;
        this.objectIndex = new int[width * height];
        Arrays.fill(objectIndex, -1);
    }

    /** @return The width. */
    public int getWidth() {
        return width;
    }

    /** @return The height. */
    public int getHeight() {
        return height;
    }

    /** Forgets all objects. */
    public synchronized void clear() {
        Arrays.fill(objectIndex, -1);
        objects.clear();
    }

    /**
     * Records the object drawn at a pixel; pixels outside the surface are ignored.
     * @param x The column.
     * @param y The row.
     * @param object The object (null clears the pixel).
     */
    public synchronized void setObject(int x, int y, DataSetObject object) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return;
        }
        if (object == null) {
            objectIndex[y * width + x] = -1;
            return;
        }
        int index = objects.size() - 1;
        if (index < 0 || objects.get(index) != object) {
            objects.add(object);
            index = objects.size() - 1;
        }
        objectIndex[y * width + x] = index;
    }

    /**
     * Returns the objects drawn in a rectangle, each once, in the order they were drawn.
     * @param rectangle The pixel rectangle.
     * @return The objects (empty if none).
     */
    public synchronized ArrayList<DataSetObject> findObjects(Rectangle rectangle) {
        Rectangle r = rectangle.intersection(new Rectangle(0, 0, width, height));
        boolean[] found = new boolean[objects.size()];
        for (int y = r.y; y < r.y + r.height; y++) {
            for (int x = r.x; x < r.x + r.width; x++) {
                int index = objectIndex[y * width + x];
                if (index >= 0) {
                    found[index] = true;
                }
            }
        }
        ArrayList<DataSetObject> result = new ArrayList<DataSetObject>();
        for (int i = 0; i < found.length; i++) {
            if (found[i] && !result.contains(objects.get(i))) {
                result.add(objects.get(i));
            }
        }
        return result;
    }
}
