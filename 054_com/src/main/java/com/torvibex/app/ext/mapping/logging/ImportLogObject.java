package com.torvibex.app.ext.mapping.logging;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;

/**
 * Log entry of the import of a mapping resource: the template used and the CRS.
 */
public final class ImportLogObject implements I_DataObject {

    private static final DataPropertyDefinition infoDefinition = new DataPropertyDefinition("info", "inf", InfoLogObject.class.getName(), false);
    private static final DataPropertyDefinition templateDefinition = new DataPropertyDefinition("template", "p0", "9", false);
    private static final DataPropertyDefinition crsDefinition = new DataPropertyDefinition("crs", "p1", "9", false);
    private static final DataPropertyDefinition exportCrsDefinition = new DataPropertyDefinition("export_crs", "p2", "9", false);
    private static final DataPropertyDefinition[] definitions = { infoDefinition, templateDefinition, crsDefinition, exportCrsDefinition };

    /** Who made the entry, and when. */
    private InfoLogObject info;
    /** The template of the import. */
    private String template = "";
    /** The CRS of the resource. */
    private String crs = "";
    /** The CRS of the export. */
    private String exportCrs = "";

    /**
     * Creates an entry made now.
     * @param user the user who made the entry
     * @param template the template of the import
     * @param crs the CRS of the resource
     * @param exportCrs the CRS of the export
     */
    public ImportLogObject(String user, String template, String crs, String exportCrs) {
        this.info = new InfoLogObject(user);
        this.template = (template == null) ? "" : template;
        this.crs = (crs == null) ? "" : crs;
        this.exportCrs = (exportCrs == null) ? "" : exportCrs;
    }

    /**
     * Creates an entry from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public ImportLogObject(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == infoDefinition) {
            valueSetter.setObject(info);
        }
        else if (definition == templateDefinition) {
            valueSetter.setString(template);
        }
        else if (definition == crsDefinition) {
            valueSetter.setString(crs);
        }
        else if (definition == exportCrsDefinition) {
            valueSetter.setString(exportCrs);
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == infoDefinition) {
            info = (InfoLogObject) valueGetter.getObject();
        }
        else if (definition == templateDefinition) {
            template = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == crsDefinition) {
            crs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == exportCrsDefinition) {
            exportCrs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Get who made the entry, and when.
     * @return the info
     */
    public InfoLogObject getInfo() {
        return info;
    }

    /**
     * Get the template of the import.
     * @return the template of the import, empty when not given
     */
    public String getTemplate() {
        return template;
    }

    /**
     * Get the CRS of the resource.
     * @return the CRS of the resource, empty when not given
     */
    public String getCRS() {
        return crs;
    }

    /**
     * Get the column headers of the entry, parallel to {@link #getObjects()}.
     * @return the headers
     */
    public String[] getHeaders() {
        ArrayList<String> headers = new ArrayList<String>();
        headers.add("Template");
        headers.add("CRS");
        headers.add("Export CRS");
        for (String header : info.getHeaders()) {
            headers.add(header);
        }
        return headers.toArray(new String[0]);
    }

    /**
     * Get the values of the entry, parallel to {@link #getHeaders()}.
     * @return the values
     */
    public String[] getObjects() {
        ArrayList<String> objects = new ArrayList<String>();
        objects.add(template);
        objects.add(crs);
        objects.add(exportCrs);
        for (String object : info.getObjects()) {
            objects.add(object);
        }
        return objects.toArray(new String[0]);
    }
}
