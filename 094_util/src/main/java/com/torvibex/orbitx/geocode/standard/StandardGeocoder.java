package com.torvibex.orbitx.geocode.standard;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbitx.geocode.model.GeocodeResult;
import com.torvibex.orbitx.geocode.model.InformationObject;
import com.torvibex.orbitx.geocode.publics.I_Geocoder;
import com.torvibex.orbitx.geocode.util.IndexedDataSet;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The standard geocoder: finds an address in a dataset of places (for example address points),
 * each value of the information object restricting one attribute of the places. Its parameters:
 * <ul>
 * <li>"dataset": the resource of the places (meta mappings such as &lt;SYSTEMPATH&gt; allowed);
 * "driver" the class of its resource driver (else the driver is found from the resource);</li>
 * <li>"model": the id of the model of the places (else the first model);</li>
 * <li>"attributeset": the attribute set of the attributes ("Attributes" when absent);</li>
 * <li>"key.NAME=ATTRIBUTE": the attribute that the value NAME of an information object must
 * equal, one parameter a key;</li>
 * <li>"crs": the CRS code of the positions (else that of the dataset).</li>
 * </ul>
 * The dataset is read into memory once and its attributes are indexed as they are first asked.
 */
public final class StandardGeocoder implements I_Geocoder {

    private static final String KEY_PREFIX = "key.";

    private DataSetUnit dataSetUnit;
    private IndexedDataSet indexedDataSet;
    private long modelId;
    private String attributeSetName;
    /** The attribute of each key (in lower case). */
    private final TreeMap<String, String> attributes = new TreeMap<String, String>();
    private String crs;

    /**
     * Creates a geocoder that {@link #open} prepares.
     */
    public StandardGeocoder() {
    }

    @Override
    public void open(Properties properties) throws Exception {
        /* The keys and their attributes. */
        for (String name : properties.stringPropertyNames()) {
            if (name.toLowerCase().startsWith(KEY_PREFIX) && name.length() > KEY_PREFIX.length()) {
                attributes.put(name.substring(KEY_PREFIX.length()).toLowerCase(), properties.getProperty(name));
            }
        }
        if (attributes.isEmpty()) {
            throw new IllegalArgumentException("StandardGeocoder : No 'key.NAME' parameters name the attributes to match");
        }
        attributeSetName = properties.getProperty("attributeset", "Attributes");

        /* Read the places into memory. */
        String resource = Settings.replaceMetaMappings(properties.getProperty("dataset"));
        if (resource == null || resource.length() == 0) {
            throw new IllegalArgumentException("StandardGeocoder : No 'dataset' parameter names the places");
        }
        Message.print("StandardGeocoder", "Reading the places of '" + resource + "'");
        ResourceDataSet resourceDataSet = new ResourceDataSet(new DataSetDescription(resource), null,
                DataSetPermissions.NO_EDITING, resource, properties.getProperty("driver"), null, null);
        try {
            Model[] models = readModels(resourceDataSet);
            if (models.length == 0) {
                throw new IllegalArgumentException("StandardGeocoder : Dataset '" + resource + "' has no models");
            }
            String modelParameter = properties.getProperty("model");
            modelId = (modelParameter == null) ? models[0].getId() : Long.parseLong(modelParameter.trim());
            crs = properties.getProperty("crs", resourceDataSet.getDataSetDescription().getCRS());
            dataSetUnit = new DataSetUnit(resourceDataSet.getDataSetDescription(), models, null);
        } finally {
            resourceDataSet.close();
        }
        if (dataSetUnit.findModel(modelId) == null) {
            throw new IllegalArgumentException("StandardGeocoder : Dataset '" + resource + "' has no model " + modelId);
        }
        indexedDataSet = new IndexedDataSet(dataSetUnit);
    }

    /* The models of a dataset, each read whole. */
    private static Model[] readModels(DataSet dataSet) throws Exception {
        ArrayList<Model> models = new ArrayList<Model>();
        for (ModelDefinition definition : dataSet.getModelDefinitions()) {
            Model model = Model.create(definition);
            ModelIterator iterator = dataSet.getModelContent(definition.getId());
            try {
                Model block;
                while ((block = iterator.nextBlock()) != null) {
                    for (int i = 0; i < block.getObjectCount(); i++) {
                        model.addObject(block.getObject(i), false);
                    }
                }
            } finally {
                iterator.close();
            }
            models.add(model);
        }
        return models.toArray(new Model[0]);
    }

    @Override
    public synchronized GeocodeResult geocode(InformationObject informationObject) throws Exception {
        if (indexedDataSet == null) {
            throw new IllegalStateException("StandardGeocoder : The geocoder is not open");
        }

        /* One restriction item for each key that has a value. */
        AttributeRestriction restriction = new AttributeRestriction(modelId);
        for (String key : attributes.keySet()) {
            String value = informationObject.getValue(key);
            if (value != null && value.trim().length() > 0) {
                restriction.add(new AttributeRestrictionItem(attributeSetName, attributes.get(key), new Object[]{value.trim()}));
            }
        }
        if (restriction.getRestrictionCount() == 0) {
            return GeocodeResult.notFound(informationObject.getIdentifier(), "No values for the keys " + attributes.keySet());
        }

        /* The first place (lowest object id) is the answer. */
        SpatialInformationObject[] places = indexedDataSet.getObjects(modelId, restriction);
        if (places.length == 0) {
            return GeocodeResult.notFound(informationObject.getIdentifier(), "No place matches '" + informationObject.getText() + "'");
        }
        SpatialInformationObject place = places[0];
        CRSCoordinate position = new CRSCoordinate(crs, place.getSpatialObjectBounds().getCenter3D());
        return GeocodeResult.found(informationObject.getIdentifier(), position, label(place, informationObject), places.length);
    }

    /* The matched attributes of a place, in the order of the information object's keys,
       separated by ", ". */
    private String label(SpatialInformationObject place, InformationObject informationObject) throws Exception {
        ModelDefinition definition = dataSetUnit.getModelDefinition(modelId);
        StringBuilder label = new StringBuilder();
        for (String key : informationObject.getKeys()) {
            String attribute = attributes.get(key.toLowerCase());
            if (attribute == null) {
                continue;
            }
            Object value = place.getNamedAttributeValue(dataSetUnit, definition, attributeSetName, attribute);
            if (value == null) {
                continue;
            }
            if (label.length() > 0) {
                label.append(", ");
            }
            label.append(value);
        }
        return label.toString();
    }

    @Override
    public synchronized void close() {
        indexedDataSet = null;
        dataSetUnit = null;
    }
}
