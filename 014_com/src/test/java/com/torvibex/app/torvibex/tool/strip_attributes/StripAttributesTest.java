package com.torvibex.app.torvibex.tool.strip_attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.app.torvibex.tool.TestMaps;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.attribute.AttributeSet;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Stripping attributes of vector files, as the strip attributes panel runs it: the selected
 * attributes are kept (or removed) with their values, in another file or in the source itself.
 */
class StripAttributesTest {

    @TempDir
    Path dir;

    @Test
    void keepsOrRemovesTheSelectedAttributes() throws Exception {
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        set.add(new AttributeDefinition("Name", null, 8, null));
        set.add(new AttributeDefinition("Kind", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, "Poles", CoordinateModel.CM_2D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model poles = Model.create(definition);
        poles.addObject(TestMaps.point(1, 10, 10, new AttributeSet(1, 1, new Object[] {"P1", "wood"})), false);
        File source = new File(TestMaps.writeDataSet(dir.resolve("poles.ovf").toString(), "28992", poles));

        /* Keep "name" (case ignored) in a new file. */
        File kept = dir.resolve("kept.ovf").toFile();
        StripAttributesEngine.strip(null, null, null, new File[] {source}, new File[] {kept},
                new ArrayList<String>(List.of("name")), null);
        Model model = TestMaps.open(kept.getPath()).getModel(1L);
        AttributeSetDefinition keptSet = model.getDefinition().getAttributeSet(0);
        assertEquals(1, keptSet.size());
        assertEquals("Name", keptSet.get(0).getName());
        assertEquals("P1", model.getObject(0).getAttribute(model.getDefinition(), "Attributes", "Name"));
        /* The result keeps the CRS of its source. */
        assertEquals("28992", MemoryDataSet.loadFile(kept.getPath()).getDataSetDescription().getCRS());

        /* Remove both in the source itself: the emptied set goes with them. */
        Map<String, Object> options = new HashMap<String, Object>();
        options.put(StripAttributesEngine.OPTION_RETAIN_OR_REMOVE, Boolean.FALSE);
        StripAttributesEngine.strip(null, null, null, new File[] {source}, new File[] {source},
                new ArrayList<String>(List.of("Name", "Kind")), options);
        assertEquals(0, TestMaps.open(source.getPath()).getModel(1L).getDefinition().getAttributeSetCount());
    }
}
