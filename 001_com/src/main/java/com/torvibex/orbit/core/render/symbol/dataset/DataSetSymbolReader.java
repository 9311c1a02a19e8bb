package com.torvibex.orbit.core.render.symbol.dataset;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.factory.ADataSetFactory;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.ItemInput;

import java.util.Properties;

/**
 * This class can read a dataset symbol from a resource.
 */
public final class DataSetSymbolReader {

    private DataSetSymbolReader() {
    }

    /**
     * Determine if this is a symbol resource that we can read.
     * @param resourceName resource
     * @return true if acceptable
     */
    public static boolean acceptsResource(String resourceName) {
        // resourceName must not be null. The match ignores case, so "Site.OVF" is accepted as well
        // as "site.ovf".
        String name = resourceName.toLowerCase();
        return (name.endsWith(".ovf"));
    }

    /**
     * Read the symbol.
     * @param id symbol id
     * @param resourceName resource
     * @param resourcePool resource pool
     * @param context project context
     * @param dataSetFactory factory
     * @return symbol
     * @throws Exception if there is an error while reading the data set
     */
    public static DataSetSymbol read(String id, String resourceName, ResourcePool resourcePool, Properties context, ADataSetFactory dataSetFactory) throws Exception {
        DataSet dataSet = dataSetFactory.openADataSet(null, null, resourcePool, resourceName, false, null);
        // The factory could not open the data set, so there is no symbol and the caller gets null
        // rather than an exception.
        if (dataSet == null) {
            return null;
        }
        Model[] models = ModelMerger.createModels(dataSet);
        // The default legend is always built, so a symbol has one even when no legend file exists.
        Legend legend = LegendFactory.createDefaultModelsLegend(new DataSetDescription(resourceName), models);

        // Check if we can open a legend file:
        String legendResource = FileSystem.replaceExtension(resourceName, "olg");
        // A legend file with the same name and the extension olg replaces the default legend
        // entirely. If that resource exists but cannot be opened, the default legend stays.
        if (resourcePool.hasResource(legendResource)) {
            ItemInput is = resourcePool.readResource(legendResource);
            if (is != null) {
                try {
                    legend = LegendStore.readLegendFromStream(is);
                } finally {
                    resourcePool.closeRead(is);
                }
            }
        }

        return new DataSetSymbol(id, models, legend, context);
    }
}
