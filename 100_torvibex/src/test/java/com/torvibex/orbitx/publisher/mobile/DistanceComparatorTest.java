/*
 * Builds three photo objects over the points of a small GeoJSON file and gives each a search
 * distance, one of them null. It then sorts them with DistanceComparator and checks that the
 * distances come out ascending, with the photo that has no distance placed last.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.tool.extension.ExtensionManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Photos sorted by the distance a search gave them, nearest first.
 */
class DistanceComparatorTest {

    @Test
    void photosWithoutDistanceSortLast(@TempDir Path dir) throws Exception {
        ExtensionManager.initialize();
        /* Three photo positions; the search gave the first none. */
        Path file = Files.writeString(dir.resolve("photos.geojson"), "{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.350,50.850]},\"properties\":{}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.351,50.850]},\"properties\":{}},"
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.352,50.850]},\"properties\":{}}]}");
        ResourceDataSet dataSet = new ResourceDataSet(file.toString());
        Model positions = dataSet.getModelBuffer()[0];
        // Distances match the features by index: feature 0 gets null, 1 gets 3.0 and 2 gets 1.0.
        // Sorted nearest first with null last, this gives 1.0, 3.0, null, the list asserted at the
        // end.
        Double[] distances = {null, 3.0, 1.0};
        List<PhotoObject> photos = new ArrayList<PhotoObject>();
        for (int i = 0; i < distances.length; i++) {
            // Each photo wraps the i-th object of the data set's first model, together with that
            // model's definition; the other arguments are passed as null.
            PhotoObject photo = PhotoObject.create(null, null, dataSet, positions.getDefinition(), positions.getObject(i), null);
            photo.setSortDistance(distances[i]);
            photos.add(photo);
        }
        Collections.sort(photos, new DistanceComparator());
        List<Double> sorted = new ArrayList<Double>();
        // Only the distances are collected and compared, so the check does not depend on which
        // photo object carries which value.
        for (PhotoObject photo : photos)
            sorted.add(photo.getSortDistance());
        assertEquals(Arrays.asList(1.0, 3.0, null), sorted);
    }
}
