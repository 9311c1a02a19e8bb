package com.torvibex.orbit.core.spath;

import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;

import java.util.List;

/**
 * Reads the paths of a vector dataset file (such as an OVF file) through the resource driver of
 * its format.
 */
public final class SPathFile {
    private SPathFile() {
    }

    /**
     * Adds the paths of the areas, or of the lines, of a dataset file to a list, in model and
     * object order; the coordinates stay in the CRS of the file.
     *
     * @param paths the list to add to
     * @param areas true to load the areas (an outline, a zone), false to load the lines (an axis)
     * @param resourceName the name of the file, as a dataset resource name
     * @throws Exception when no driver reads the file or reading fails
     */
    public static void load(List<SPath> paths, boolean areas, String resourceName) throws Exception {
        ResourceDataSet dataSet = new ResourceDataSet(resourceName);
        try {
            for (ModelDefinition definition : dataSet.getModelDefinitions()) {
                ModelIterator iterator = dataSet.getModel(definition.getId(), null, true, false, null);
                try {
                    Model block;
                    while ((block = iterator.nextBlock()) != null) {
                        for (int i = 0; i < block.getObjectCount(); i++) {
                            SpatialObject object = block.getObject(i).getSpatialObject();
                            if (areas ? object instanceof SpatialArea : object instanceof SpatialLine) {
                                // Callers move the paths in place, so they get their own coordinates.
                                paths.add(object.getPath().copy(true));
                            }
                        }
                    }
                } finally {
                    iterator.close();
                }
            }
        } finally {
            dataSet.close();
        }
    }
}
