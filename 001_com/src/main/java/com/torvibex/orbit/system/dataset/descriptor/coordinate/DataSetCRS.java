/*
 * Stores a dataset CRS code, with optional AdditionalCRS and VerticalCRS children, in a DataKey
 * and applies it as a resource operation. A descriptor either loads the key through initialize, or
 * the key is built with create or setCRS. run then copies the codes into a DataSetDescription.
 * getProperties goes the other way: it turns a description's CRS into a fresh key, first trying to
 * add a Z axis unit to a 2D projected CRS. The static helpers read or rewrite a resource
 * descriptor file through this operation.
 */
package com.torvibex.orbit.system.dataset.descriptor.coordinate;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.ResourceOperation;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.setting.Settings;

public final class DataSetCRS implements ResourceOperation {

    /**
     * Root key named "DataSetCRS" whose value is the main CRS code; run reads its "VerticalCRS"
     * child and all its "AdditionalCRS" children. It stays null until create, setCRS or initialize
     * assigns it.
     */
    private DataKey dataKey;

    private MetaMappings metaMappings;

    /**
     * Builds an operation without a descriptor: setCRS fills the key, and the mappings start from
     * a null source.
     */
    public static DataSetCRS create(String crs, String[] additionalCRSs) {
        DataSetCRS dataSetCRS = new DataSetCRS();
        dataSetCRS.dataKey = null;
        dataSetCRS.setCRS(crs, additionalCRSs);
        dataSetCRS.metaMappings = new MetaMappings(null);
        return dataSetCRS;
    }

    /**
     * Replaces the whole key, so any earlier VerticalCRS or AdditionalCRS children are dropped; a
     * null array yields no AdditionalCRS children.
     */
    public final void setCRS(String crs, String[] additionalCRSs) {
        dataKey = new DataKey("DataSetCRS", crs);
        if (additionalCRSs == null) {
            additionalCRSs = new String[0];
        }
        for (int i=0; i<additionalCRSs.length; i++) dataKey.addChild(new DataKey("AdditionalCRS", additionalCRSs[i]));
    }

    @Override
    public final String getName() {
        return "DataSetCRS";
    }

    @Override
    public final boolean acceptsName(String name) {
        return Strings.equalsIgnoreCase(name, getName());
    }

    @Override
    public final void initialize(DataKey dataKey, MetaMappings metaMappings) {
        this.dataKey = dataKey;
        this.metaMappings = metaMappings;
    }

    @Override
    public final DataKey getAllProperties() {
        return dataKey;
    }

    @Override
    public final boolean isDataSetOperation(DataSetDescription dataSetDescription) {
        return true;
    }

    @Override
    public final boolean isModelOperation(ModelDefinition modelDefinition) {
        return false;
    }

    @Override
    public final void run(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) throws Exception {
        // With a null description nothing is changed.
        if (dataSetDescription != null) {      
            // a vertical CRS child turns the dataset CRS into a compound CRS
            DataKey d = dataKey.getChild("VerticalCRS");
            CRS compoundCRS = null;
            // An absent or empty VerticalCRS value skips the compound lookup. For main code "A"
            // and vertical "B" the factory is asked for their compound; if it finds none, a
            // warning naming 'A+B' is printed and the description falls back to plain "A".
            if (d != null && Strings.getLength(d.getValue()) > 0) {
                compoundCRS = CRSFactory.getCompoundCRS(dataKey.getValue(), d.getValue());
                if (compoundCRS == null) Message.printWarning("DataSetCRS", "Compound CRS '"+dataKey.getValue()+"+"+d.getValue()+"' not found");
                }
            if (compoundCRS != null) {
                // The compound CRS is stored by its code, turned into text.
                dataSetDescription.setCRS("" + compoundCRS.getCode());
                }
            else {
                dataSetDescription.setCRS(dataKey.getValue());
                }
            
            DataKey[] additional = dataKey.getChildren("AdditionalCRS");
            String[] additionalCRSs = new String[additional.length];
            for (int i=0; i<additional.length; i++) additionalCRSs[i] = additional[i].getValue();
            // Additional CRSs are set only when at least one child exists, so an empty list leaves
            // the description's earlier additional CRSs as they were.
            if (additionalCRSs.length > 0) dataSetDescription.setAdditionalCRSs(additionalCRSs);
            }
        }

    /**
     * Returns the CRS string for the key: either resourceCRS unchanged, or resourceCRS plus "+"
     * plus the Z unit code. In the latter case it also writes the compound CRS's string code back
     * into the description. It is called only from getProperties, which catches its exceptions.
     */
    private static String updateZAxisUnit(String resourceCRS, CRS crs, DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) throws Exception {
        // adds the horizontal axis unit as Z axis unit to a 2D projected CRS when the resource has Z values

        // return if automatic Z axis update is disabled
        if (!Settings.get("orbit.apply.default.z.unit", "true").equalsIgnoreCase("true"))
            return resourceCRS;

        // return if none of the ModelDefinitions has a Z component
        if (modelDefinitions.length > 0) {
            // Reached only with at least one definition; an empty array skips this test, so the
            // update still goes ahead without model definitions.
            boolean hasZ = false;
            for (ModelDefinition modelDefinition : modelDefinitions) {
                if (modelDefinition.getCoordinateModel().hasComponentZ()) {
                    hasZ = true;
                }
            }
            if (!hasZ)
                return resourceCRS;
        }

        if (crs == null) return resourceCRS;

        // accept only projected CRS
        if (!crs.isProjectedType()) return resourceCRS;

        // accept only 2D CRS
        if (crs.getAxesCount() != 2) return resourceCRS;

        // only axis unit codes 9002 and 9003 are handled
        int firstAxisUnitCode = crs.getFirstAxisUnitCode();
        // If the first axis unit is 9002 and the factory knows that code, the Z unit becomes 9002,
        // and likewise for 9003. Any other unit code leaves zAxisUnitCode null and the string
        // unchanged.
        Long zAxisUnitCode = null;
        if (firstAxisUnitCode == 9002 && CRSFactory.findCRS("9002") != null)
            zAxisUnitCode = 9002L;
        if (firstAxisUnitCode == 9003 && CRSFactory.findCRS("9003") != null)
            zAxisUnitCode = 9003L;

        if (zAxisUnitCode == null) return resourceCRS;

        // update the resource CRS
        CRS newCRS = CRSFactory.getCompoundCRS(resourceCRS, ""+zAxisUnitCode);
        if (newCRS == null) {
            Message.printWarning("DataSetCRS", "Compound CRS '"+resourceCRS+"+"+zAxisUnitCode+"' not found for auto-update of the Z axis unit");
            return resourceCRS;
        }
        // Side effect: the description now holds the compound CRS, although the caller only asked
        // for properties.
        dataSetDescription.setCRS(newCRS.getStringCode());

        // For resource CRS "A" and unit 9003 this returns "A+9003", the text that goes into the
        // key.
        String updatedCRS = resourceCRS+"+"+zAxisUnitCode;
        Message.print("DataSetCRS", "Updated resource CRS from '"+resourceCRS+"' to '"+updatedCRS+"'");
        return updatedCRS;
    }

    /**
     * Builds a new key from the description rather than from the stored key, so it reflects the
     * description's current CRS. It returns null when the description has no CRS or the factory
     * cannot find it.
     */
    @Override
    public final DataKey[] getProperties(DataSetDescription dataSetDescription, ModelDefinition[] modelDefinitions) {
        String resourceCRS = dataSetDescription.getCRS();
        if (resourceCRS == null) return null;
        CRS crs = CRSFactory.findCRS(resourceCRS);
        if (crs == null) return null;
        DataKey dataKey = null;
        if (crs.hasVerticalComponent()) {
            // A CRS that already has a vertical component is written as "horizontal+vertical", for
            // example "H+V" for codes H and V. Such a CRS is never passed to the Z unit update.
            String pCode = crs.getHorizontalComponent().getCode() + "+" + crs.getVerticalComponent().getCode();
            dataKey = new DataKey("DataSetCRS", pCode);
        } else {
            // automatically update the Z axis unit
            try {
                resourceCRS = updateZAxisUnit(resourceCRS, crs, dataSetDescription, modelDefinitions);
            } catch (Exception ex) {
                Message.printError("DataSetCRS", ex, "Error while updating Z axis unit");
            }
            dataKey = new DataKey("DataSetCRS", resourceCRS);
        }
        String[] additionalCRSs = dataSetDescription.getAdditionalCRSs();
        if (additionalCRSs == null) additionalCRSs = new String[0];
        // Additional CRSs from the description become AdditionalCRS children; a null list adds
        // none.
        for (int i=0; i<additionalCRSs.length; i++) dataKey.addChild(new DataKey("AdditionalCRS", additionalCRSs[i]));
        return new DataKey[] {dataKey};
        }

    /**
     * Left empty: this operation changes no model ids.
     */
    @Override
    public final void offsetModelIds(long offset) {
        }

    /**
     * Returns the CRS that the first DataSetCRS operation of the descriptor would set, found by
     * running it on a throwaway description. This can be a compound code when the stored key has a
     * VerticalCRS child. It returns null when no descriptor can be read or the descriptor has no
     * such operation.
     */
    public static String getResourceCRS(String resourcePath) throws Exception {
        ResourceDescriptor resourceDescription = ResourceDescriptor.read(resourcePath);
        if (resourceDescription == null) return null;
        ResourceOperation[] resourceOperations = resourceDescription.getOperations();
        for (ResourceOperation operation : resourceOperations) {
            if (operation instanceof DataSetCRS) {
                DataSetDescription dataSetDescription = new DataSetDescription("dummy");
                operation.run(dataSetDescription, new ModelDefinition[0]);
                return dataSetDescription.getCRS();
                }
            }
        return null;
        }

    /**
     * Without a readable descriptor, a new file is written holding only this CRS. Otherwise each
     * existing DataSetCRS operation is reset through setCRS, which drops its additional and
     * vertical CRS children; one is added if none existed, and the descriptor is saved. The path
     * is returned unchanged.
     */
    public static String setResourceCRS(String resourcePath, String crs) throws Exception {
        ResourceDescriptor resourceDescription = ResourceDescriptor.read(resourcePath);
        if (resourceDescription == null) {
            DataSetDescription dataSetDescription = new DataSetDescription("dummy");
            dataSetDescription.setCRS(crs);
            ResourceDescriptor.writeFile(resourcePath, dataSetDescription, new ModelDefinition[0]);
            }
        else {
            boolean created = false;
            ResourceOperation[] resourceOperations = resourceDescription.getOperations();
            for (ResourceOperation operation : resourceOperations) {
                if (operation instanceof DataSetCRS) {
                    DataSetCRS ope = (DataSetCRS) operation;
                    ope.setCRS(crs, null);
                    created = true;
                    }
                }
            if (!created) resourceDescription.addOperation(DataSetCRS.create(crs, null));
            resourceDescription.write();
            }
        return resourcePath;
        }

}
