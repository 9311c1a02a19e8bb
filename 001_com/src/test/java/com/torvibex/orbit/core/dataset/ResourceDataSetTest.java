/*
 * Checks that a ResourceDataSet applies its descriptor file to models placed in its buffer, and
 * that the legend read from the file next to the resource still refers to the attribute set those
 * models end up with. StaticDriver supplies a fixed point model. The test writes a descriptor that
 * turns set 1 into "Labels" with an expression attribute, and a legend whose symbol name is taken
 * from Labels.Name.
 */
package com.torvibex.orbit.core.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ParameterContentType;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceDataSetTest {

    /** A statically read resource: one point model with the attribute Attributes.Name. */
    public static final class StaticDriver implements ResourceDriver {
        private DataSet context;
        private String name;
        public DataSet getContext() { return context; }
        public void setContext(DataSet context) { this.context = context; }
        public ResourceDriverInfo getDriverInfo() { return null; }
        /**
         * The resource name is kept so that readResource can name its dataset after it.
         */
        public void openResource(ResourcePool pool, String name, Properties properties) { this.name = name; }
        public void closeResource() { }
        public void resetResource() { }
        public boolean hasDynamicReading() { return false; }
        public boolean canReadResource() { return true; }
        /**
         * Each read builds a new model whose set 1 is still named "Attributes", as it is before
         * the descriptor is applied.
         */
        public DataSet readResource(boolean background) {
            return DataSetUnit.fromName(name, new Model[] {Model.create(definition("Attributes", null))}, null);
        }
        public boolean canWriteResource() { return false; }
        public void writeResource(DataSet dataSet, boolean checkOnly, StatusList statuses) { }
    }

    /**
     * The model and set ids are always 1, so the descriptor, the buffer model and the legend setup
     * all refer to the same model and set.
     */
    private static ModelDefinition definition(String setName, String expression) {
        AttributeSetDefinition set = new AttributeSetDefinition(1, setName);
        AttributeDefinition attribute = new AttributeDefinition("Name", null, 3, null);
        // With a null expression, Name stays a plain attribute; the descriptor version computes it
        // from Attributes.Name.
        attribute.setExpression(expression);
        set.add(attribute);
        return ModelDefinition.create(1, "Points", CoordinateModel.CM_2D, 1, ModelDefinition.POINT, new AttributeSetDefinition[] {set});
    }

    /**
     * The descriptor adds the function attribute Labels.Name and the legend file symbolises on it:
     * after new models are put in the buffer, the legend read again keeps naming the set that the
     * models have.
     */
    @Test
    void theFileLegendFitsNewModelsWithTheDescriptorApplied(@TempDir File dir) throws Exception {
        String resource = new File(dir, "points.test").getPath();
        // The descriptor gives set 1 the name "Labels" and defines Name as upper(Attributes.Name).
        ResourceDescriptor.writeFile(resource, new DataSetDescription(resource),
                new ModelDefinition[] {definition("Labels", "upper(Attributes.Name)")});
        Modifier symbol = Modifier.create(ParameterDescription.create("Symbol.Name", "The name of the symbol", 3,
                ParameterContentType.STRING, ""), "");
        // The symbol name is read from Labels.Name, a set that exists only once the descriptor is
        // applied.
        symbol.setAttributeQuery(AttributeQuery.create("Labels", "Name"));
        ModifierSet modifiers = new ModifierSet();
        modifiers.add(symbol);
        // The legend file has the same base name as the resource, in the same directory.
        LegendStore.writeLegend(new File(dir, "points.olg").getPath(), "Points",
                new Legend("Points", false, new LegendSetup[] {new LegendSetup(1, new PointRenderer(), modifiers)}), false);

        ResourceDataSet dataSet = new ResourceDataSet(new DataSetDescription(resource), null, DataSetPermissions.FULL_EDITING,
                resource, StaticDriver.class.getName(), null, null);
        // The buffer receives models whose set is still called "Attributes". The check that
        // follows shows the descriptor renamed it to "Labels".
        dataSet.setModelBuffer(new Model[] {Model.create(definition("Attributes", null))}, false);
        Legend legend = dataSet.getLegend();
        assertEquals("Labels", dataSet.getModelBuffer()[0].getDefinition().getAttributeSet(1).getName());
        // The legend setup for model 1 still points at "Labels", which matches the set now present
        // in the buffered models.
        assertEquals("Labels", legend.getForModel(1).getModifierSet().get(0).getAttributeQuery().getAttributeSetName());
        dataSet.close();
    }
}
