/*
 * Tests CSV export of a one-object, three-dimensional model with a default attribute set of two
 * attributes into a temporary file. The result is a header row and one row per object. Fields are
 * separated by semicolons, and the attribute columns are named "set.attribute".
 */
package com.torvibex.orbit.tool.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export of the objects of a dataset to a CSV file.
 */
class CSVExportTest {

    @TempDir
    Path folder;

    @Test
    void writesOneRowPerObjectWithItsAttributes() throws Exception {
        // The set name "Attributes" becomes the prefix of each attribute column in the header.
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        set.add(new AttributeDefinition("Name", null, 8, null));
        set.add(new AttributeDefinition("Height", null, 7, null));
        ModelDefinition definition = new ModelDefinition(1, "Poles", CoordinateModel.CM_3D, 1, 0);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        // Object 7 at (1.5, 2, 3) with a name holding the separator and a double height.
        model.addObject(new SpatialInformationObject(7, SpatialPoint.create(CoordinateModel.CM_3D, CoordinateModel.CM_3D.createXYZ(1.5, 2, 3)),
                new AttributeSet[] {AttributeSet.create(set, 1, new Object[] {"pole; east", Double.valueOf(4.25)}, true)}), true);
        File csv = new File(folder.toFile(), "poles.csv");

        // The null last argument is accepted here; the file is written at the given path.
        CSVExport.exportObjects(new DataSetUnit("poles", new Model[] {model}, null), csv.getPath(), null);

        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(2, lines.size());
        // Model name and object id come first, then X, Y and Z, since the model is 3D.
        assertEquals("Model;ObjectId;X;Y;Z;Attributes.Name;Attributes.Height", lines.get(0));
        // Coordinates are written as doubles, so 2 becomes "2.0"; the value containing ';' is
        // quoted so it stays one field.
        assertEquals("Poles;7;1.5;2.0;3.0;\"pole; east\";4.25", lines.get(1));
    }
}
