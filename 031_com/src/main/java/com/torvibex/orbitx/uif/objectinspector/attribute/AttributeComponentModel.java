package com.torvibex.orbitx.uif.objectinspector.attribute;

import com.torvibex.orbit.core.attributes.SystemAttributes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.model.definition.join.JoinDefinition;
import com.torvibex.orbit.core.model.definition.join.JoinedAttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.objectinspector.ObjectController;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the object inspector. Each row is one attribute definition. Columns 0 to 2 show
 * its name, label and type, and every further column holds one AttributeRow, so column c reads
 * attributeRows[c - 3]. In classification mode, the row count, the column count, the names and the
 * values all come from the classification instead.
 */
public final class AttributeComponentModel extends AbstractTableModel {
    
    /** Display characteristics of the table */
    private int mode = MODE_ATTRIBUTES;
    
    public static final int MODE_ATTRIBUTES = 10;

    public static final int MODE_STATISTICS = 20;
    
    /**
     * Mode where attribute values are shown following a classification 
     */
    public static final int MODE_CLASSIFICATION = 30;
    
    private AttributeComponent attributeComponent;
    
    /** To treat the use of direct component (checkbox, combo box,...) */
    private ObjectDirectUse objectDirectUse;
    
    /** Column headers */
    private String fieldHeader;

    private String labelHeader;

    private String typeHeader;

    private String valueHeader;

    private AttributeSetDefinition attributeSetDefinition;

    private AttributeDefinition[] attributeDefinitions;

    private AttributeRow[] attributeRows;

    private boolean editable;
    
    /** The edited Object that is treated */
    private SpatialInformationObject editedObject;  

    /** 
     * Optional classification data
     */
    private AttributeClassification classification;
    
    /**
     * Creates a new AttributeComponentModel object.
     */
    AttributeComponentModel(AttributeComponent attributeComponent, ObjectDirectUse objectDirectUse) {
        this.attributeComponent = attributeComponent;
        this.objectDirectUse = objectDirectUse;

        this.fieldHeader = Settings.getLanguage("objectinspector.actablecolumn.field",
                "Field");
        this.labelHeader = Settings.getLanguage("objectinspector.actablecolumn.userfield",
                "Label");
        this.typeHeader = Settings.getLanguage("objectinspector.actablecolumn.type",
                "Type");
        this.valueHeader = Settings.getLanguage("objectinspector.actablecolumn.value",
                "Value");

    }

    /**
     * Returns the attribute definitions of the set, leaving out system
     * attributes unless they are requested.
     */
    private static AttributeDefinition[] filterDefinitions(
        AttributeSetDefinition asd, boolean useSystemAttrs) {
        if (asd == null) {
            return null;
        }

        ArrayList a = new ArrayList();

        for (int i = 0; i < asd.size(); i++) {
            AttributeDefinition ad = asd.get(i);

            if (useSystemAttrs || !SystemAttributes.isSystemAttributeDefinition(ad)) {
                a.add(ad);
            }
        }

        return (AttributeDefinition[]) a.toArray(new AttributeDefinition[0]);
    }

    /**
     * The structure event must come first: showColumns then works on the columns rebuilt from the
     * new column count.
     */
    private void updateColumns() {
        fireTableStructureChanged();
        attributeComponent.showColumns();
    }

    public final void showAttributes(SpatialInformationObject selectedObject,
        AttributeSetDefinition asd, AttributeSet[] see, boolean showSystem) {
        attributeSetDefinition = asd;

        // An empty set array clears the table rather than leaving it with only the three
        // descriptive columns.
        if (see.length == 0) {
            clearAttributes();
        } else {
            attributeDefinitions = filterDefinitions(attributeSetDefinition,
                showSystem);

            attributeRows = new AttributeRow[see.length];

            for (int i = 0; i < see.length; i++) {
                attributeRows[i] = new AttributeRow(selectedObject,
                    attributeSetDefinition, attributeDefinitions, see[i]);
            }

            // The mode is switched only after the rows are built, so the structure event below
            // sees the new data.
            mode = MODE_ATTRIBUTES;
            updateColumns();
        }
    }

    public final void showStatistics(AttributeSetDefinition asd, Object[][] attributeanalysis) {
        attributeSetDefinition = asd;
        // Statistics always include system attributes, whatever the caller shows in attribute
        // mode.
        attributeDefinitions = filterDefinitions(attributeSetDefinition, true);
        attributeRows = new AttributeRow[attributeanalysis.length];

        for (int i = 0; i < attributeanalysis.length; i++) {
            // Each analysis entry becomes one value column, named in order by
            // AttributeComponent.getStatisticsNames().
            this.attributeRows[i] = new AttributeRow(attributeanalysis[i]);
        }

        mode = MODE_STATISTICS;
        updateColumns();
    }
    
    /**
     * @param cls Attributes values to display
     */
    public final void showClassification(AttributeClassification cls) {
        // The definitions and rows are kept. The classification must be non-null from here on,
        // because the table methods delegate to it without a check.
        classification = cls;

        mode = MODE_CLASSIFICATION;
        updateColumns();        
    }

    public final AttributeSetDefinition getAttributeSetDefinition() {
        return attributeSetDefinition;
    }

    public final AttributeDefinition getAttributeDefinition(int i) {
        return this.attributeDefinitions[i];
    }
    
    /**
     * Get the AttributeDefinition of an attribute with a given name.
     *
     * @param name the name of the attribute.
     *
     * @return the attribute definition or null.
     */
    public final AttributeDefinition findAttributeDefinition(String name) {
        for (int i = 0; i < attributeDefinitions.length; i++) {
        	AttributeDefinition attrDef = attributeDefinitions[i];
            if (attrDef.getName().equals(name)) {
                return attrDef;
            }
        }
        return null;
    }

    public final Object getAttribute(int i, int j) {
        return this.attributeRows[i].getAttributeValue(j);
    }

    final void clearAttributes() {
        attributeDefinitions = null;
        attributeRows = null;
        // The mode is reset so the table methods stop delegating to a classification and report an
        // empty table.
        mode = MODE_ATTRIBUTES;
       
        updateColumns();
    }
    
    /**
     * Indicates if we can edit the attribute set : we can edit attribute of a table only 
     * when it is not in a join link or target.
     *
     * @return True if the user can modify it.
     */
    public final boolean isAttributeSetEditable() {
    	return editable;
    }
    
    /**
     * Checks if we can edit the values of an attribute set fields.
     *
     * @param jd If not null and a component is in join, we disallow modification
     */
    public final void setEditable(JoinDefinition jd) {
    	// Any join definition at all makes the set read-only. Its content is not inspected.
    	if (jd == null) {
    		editable = true;
    	} else {
    		editable = false; 
    	}
    }
    
    /**
     * Sets the edited object.
     */
    public final void setEditedObject() {
        // Without an active edit function group the previous edited object stays in place.
        if (attributeComponent.getActiveEditACFunctionGroup() == null) {
            return;
        }

        editedObject = getInspector2().getObjectController().getSelectedObject();
    }
    
    /**
     * Retrieves the edited object.
     *
     * @return The edited object.
     */
    public final SpatialInformationObject getEditedObject() {
    	// This reads the controller's current selection, not the editedObject field stored by
    	// setEditedObject().
    	ObjectController c = getInspector2().getObjectController();
        return c.getSelectedObject();
    }
    
    /**
     * Return the number of sets for this edited object.
     *
     */
    public final int getAttributeSetCount() {
        if (attributeRows == null) {
        	return 0;
        } else {
        	return attributeRows.length;
        }
    }

    
    /**
     * Adds a new set of attributes at the end of the attributes list.
     *
     * @param object The selected object
     *
     * @throws Exception if a problem occurs
     */
    public final void addNewAttributeSet(SpatialInformationObject object)
        throws Exception {
    	if (attributeSetDefinition == null) {
    		throw new Exception();
    	}
        // There is one initial value per definition of the full set, system attributes included.
        // The first allowed value wins; otherwise a zero or false of the coded type is used.
        Object[] o = new Object[attributeSetDefinition.size()];

        for (int i = 0; i < o.length; i++) {        	
        	AttributeDefinition attDef = attributeSetDefinition.get(i);
            AttributeValueList avl = attDef.getAllowedValues();

            if ((avl != null) && (avl.size() > 0)) {
                o[i] = avl.get(0);
            } else {                
                // default value by attribute type code
                switch (attDef.getType()) {
                    case 1:
                        o[i] = Boolean.FALSE;

                        break;

                    case 2:
                        o[i] = new Byte((byte) 0);

                        break;

                    case 6:
                        o[i] = new Float(0.0);

                        break;

                    case 7:
                        o[i] = new Double(0.0);

                        break;

                    case 3:
                        o[i] = new Short((short) 0);

                        break;

                    case 4:
                        o[i] = new Integer(0);

                        break;

                    case 5:
                        o[i] = new Long(0);

                        break;

                    // Any type code not listed starts as an empty string.
                    default:
                        o[i] = new String("");

                        break;
                }
            }
        }
        
        // Set numbers start at 1 and follow the number of value columns shown, e.g. 2 columns give
        // set number 3.
        int setNumber = 1;
        if (attributeRows != null) {
        	setNumber = attributeRows.length + 1;
        }

        object.addAttributeSet(AttributeSet.create(attributeSetDefinition,
                setNumber, o, true));
        
        updateColumns();
    }
        
    /**
     * Delete a set of attributes.
     *
     * @param object The object owner of the attribute to delete.
     * 
     * @throws Exception if a problem occurs
     */
    public final void deleteAttributeSet(SpatialInformationObject object) 
        throws Exception {

        if (attributeComponent.getSelectedAttributeColumn() == -1) {
            Message.printError("AttributeComponentModel",
                "Can't delete attribute set, no set selected.");

            return;
        }

        long i_def = attributeComponent.getSelectedAttrSetDefinition().getId();

        int col = attributeComponent.getSelectedAttributeColumn();
        
        int total = 0;
        
        // Columns count only the object's sets of the selected definition. For example, with sets
        // [A, B, A] and column 1 of definition A, index 2 is removed. At most one set is removed.
        for (int i = 0; i < object.getAttributeSetCount(); i++) {
        	AttributeSet as = object.getAttributeSetAt(i);
        	long id = as.getSetDefinitionId();
            if (id == i_def) {
            	if (total == col) {
            		object.removeAttributeSet(i);
            		break;
            	} 
            	total++;
            }
        	
        }

        updateColumns();
    }
    
    /**
     * Returns the attribute set of the edited object shown in the given
     * column, among the sets of the selected set definition.
     */
    public final AttributeSet getAttributeSet(int col) {
        long i_def = attributeComponent.getSelectedAttrSetDefinition().getId();

        int total = 0;

        // This uses the same column counting as deleteAttributeSet, but over editedObject. It
        // gives null when the column is past the last matching set.
        for (int i = 0; i < editedObject.getAttributeSetCount(); i++) {
        	AttributeSet as = editedObject.getAttributeSetAt(i);
        	long id = as.getSetDefinitionId();
            if (id == i_def) {
                if (total == col) {
                    return as;
                }
                total++;
            }
        }

        return null;
    }
    

    /**
     * Change a value of an attributeSet
     *
     * @param allViews do we apply this modification on all attributeSet that have this joinedDefinition 
     * (or only on the selected data).
     */
    public final void changeAttributeSet(SpatialInformationObject object,
        JoinedAttributeDefinition[] joinedAttrDefs, String[] propertyNames, Object[] propertyValues, 
        boolean allViews) {
        // getting the selected attributeSet
        int col = attributeComponent.getSelectedAttributeColumn();

        // getting all sets of attributes
        int total = 0;
        
        // Sets of other definitions neither match nor advance the column counter.
        for (int i = 0; i < object.getAttributeSetCount(); i++) {
        	AttributeSet as = object.getAttributeSetAt(i);
        	long id = as.getSetDefinitionId();
            if (id != attributeSetDefinition.getId()) {
                continue;
            }

            // With allViews every set of this definition is changed. Otherwise only the one at the
            // selected column is changed, and the method returns right after it.
            if ((total == col) || allViews) {
                // we found a match
                for (int k = 0; k < joinedAttrDefs.length; k++) { // over joined attribute
                	JoinedAttributeDefinition jad = joinedAttrDefs[k];
                	String colName = jad.getColumnName();
                	// The new value is found by the joined column name in propertyNames. The
                	// target slot is found by the joined attribute name in the set definition.
                	int l = 0;
                    for (; l < propertyNames.length; l++) {
                        if (colName.equals(propertyNames[l])) {
                            break;
                        }
                    }

                    String colName2 = jad.getAttributeName();

                    Object objToAdd = null;

                    int m = 0;
                    for (; m < attributeSetDefinition.size(); m++) {
                    	AttributeDefinition attrDef = attributeSetDefinition.get(m);
                        if (colName2.equals(attrDef.getName())) {
                            // The raw property value is converted to the attribute's type before
                            // it is stored.
                            objToAdd = AttributeTypes.getValue(attrDef,
                                    propertyValues[l]);

                            break;
                        }
                    }

                    as.setObject(attributeSetDefinition, m, objToAdd);
                }

                fireTableDataChanged();
                
                if (!allViews) {
                    return;
                }
            }

            total++;
        }
    }
    
    /**
     * Checks if the keyField of the object (given in parameter) is a key of the
     * joinDefinition defined if the model.If no joinDefinition is defined, the
     * keyField is not a key.
     */
    public static boolean isFieldAKeyForJoinDef(ModelDefinition modelDef,
    		AttributeSetDefinition attrSetDef, AttributeDefinition attrDefToCheck) {
    	// A null set or attribute means "not a key". modelDef itself must be non-null.
    	if (attrSetDef == null) {
    		return false;
    	}
    	
    	if (attrDefToCheck == null) {
    		return false;
    	}
    	
        for (int i = 0; i < modelDef.getJoinDefinitionCount(); i++) {
        	JoinDefinition jd = modelDef.getJoinDefinition(i);
        	JoinedAttributeDefinition[] joinedDefs = jd.getJoinedFields();
            for (int j = 0; j < joinedDefs.length; j++) {
                String attDefToCheck = joinedDefs[j].getAttributeName();

                if (attDefToCheck == null) {
                    continue;
                }

                // Both the set name and the attribute name are compared without regard to case.
                if (attrSetDef.getName().equalsIgnoreCase(joinedDefs[j].getAttributeSetName())) {
                	if (attDefToCheck.equalsIgnoreCase(attrDefToCheck.getName())) {
                		  return true;
                	}
                }
            }
        }

        return false;
    }
    
    /**
     * Checks if the given attribute is a joined column in the target attribute
     * set of one of the join definitions of the model.
     */
    public static boolean isFieldATargetForJoinDef(ModelDefinition modelDef,
    		AttributeSetDefinition attrSetDef, AttributeDefinition attrDefToCheck) {
    	
    	// Both definitions and modelDef must be non-null here. Unlike isFieldAKeyForJoinDef, this
    	// method does no null checks.
    	String attrName = attrDefToCheck.getName();
    	String attrSetName = attrSetDef.getName();
    	
    	for (int i = 0; i < modelDef.getJoinDefinitionCount(); i++) {
        	JoinDefinition jd = modelDef.getJoinDefinition(i);
        	
        	String targetAttrSet = jd.getTargetAttributeSetName();
        	
        	// a join definition without target attribute set is skipped
        	if (targetAttrSet == null) {
        		continue;
        	}
        	JoinedAttributeDefinition[] fields = jd.getJoinedFields();
        	for (int j = 0; j < fields.length; j++) {
        		JoinedAttributeDefinition jf = fields[j];
        		// A target is matched by the joined column name, not by the joined attribute name.
        		String targetAttr = jf.getColumnName();
        		
        		if (targetAttrSet.equalsIgnoreCase(attrSetName)) {
        			if (targetAttr.equalsIgnoreCase(attrName)) {
        				return true;
        			}
        		}
        	}
        }
        return false;
    }
    
    public final String getSelectedAttributeName() {
        int i = attributeComponent.getSelectedAttributeRow();

        // A selected row past the definitions, or no selection (-1), gives null.
        if (i >= 0) {
            if (i >= attributeDefinitions.length) {
                return null;
            }

            return attributeDefinitions[i].getName();
        }

        return null;
    }

    public final AttributeDefinition getSelectedAttribute() {
        int i = attributeComponent.getSelectedAttributeRow();
        int col = attributeComponent.getSelectedAttributeColumn();

        if (i == -1) {
            Message.printError("AttributeComponentModel",
                "No row selected.");

            return null;
        }

        if (i >= attributeDefinitions.length) {
            Message.printError("AttributeComponentModel",
                "AttributeSetDefinition doesn't define " + i + " attributes!");

            return null;
        }

        // The row is checked first, so a bad row is reported even when no column is selected.
        if (col == -1) {
            return null;
        }

        return attributeDefinitions[i];
    }

    @Override
    public final int getColumnCount() {
        if (mode == MODE_CLASSIFICATION) {
            return classification.getColumnCount();
        }
        
        if ((attributeDefinitions == null) || (attributeRows == null)) {
            return 0;
        }

        // There are three descriptive columns plus one per set, e.g. 2 sets give 5 columns.
        return 3 + attributeRows.length;
    }

    @Override
    public final String getColumnName(int i) {
        if (mode == MODE_CLASSIFICATION) {
            return classification.getColumnName(i);
        }
        
        if (attributeDefinitions == null) {
            return ""; //$NON-NLS-1$
        }

        if (i == 0) {
            return fieldHeader;
        }

        if (i == 1) {
            return labelHeader;
        }

        if (i == 2) {
            return typeHeader;
        }

        // From here on, i is the index of the value column, e.g. table column 4 becomes 1, headed
        // valueHeader + "2".
        i -= 3;

        if (mode == MODE_STATISTICS) {
            return AttributeComponent.getStatisticsNames()[i];
        }

        return valueHeader + (i + 1);
    }

    @Override
    public final int getRowCount() {
        if (mode == MODE_CLASSIFICATION) {
            return classification.getRowCount();
        }
        
        if (attributeDefinitions == null) {
            return 0;
        }

        return attributeDefinitions.length;
    }

    @Override
    public final Object getValueAt(int row, int col) {
        if (mode == MODE_CLASSIFICATION) {
            return classification.getValueAt(row, col);
        }
                
        if (attributeDefinitions == null) {
            return null;
        }

        AttributeDefinition ad = attributeDefinitions[row];

        if (col == 0) {
            return ad.getName();
        }

        if (col == 1) {
            return ad.getUserName();
        }

        if (col == 2) {
            return AttributeTypes.getTypeDescription(ad.getType());
        }

        // Value columns start at 3, so column 3 reads the first AttributeRow.
        return attributeRows[col - 3].getAttributeValue(row);
    }

    @Override
    public final boolean isCellEditable(int row, int col) {
        // Only attribute mode is editable. Statistics and classification cells never are.
        if (mode == MODE_ATTRIBUTES) {
        	// no definition
            if (attributeDefinitions == null) {
                return false;
            }
            // can't modify "field" column
            if (col == 0) {
                return false;
            }
            // can't modify "label" column
            if (col == 1) {
                return false;
            }
            // can't modify "type" column
            if (col == 2) {
                return false;
            }
            
            // ability to modify in the options
            boolean editingAllowed =
                    getInspector2().getOptions().isEditingAllowed();
            
            if (!editingAllowed) {
            	// this feature in not activated
                return false;
            }
            
            I_DataSet ds = getSelectedDataSet();
            // A failing dataset check counts as not editable, so the table never offers editing it
            // cannot confirm.
            try {
	            if (ds != null) {
	            	if (!ds.isContentEditable()) {
	            		return false;
	            	}
	            }
            } catch (Exception e) {
            	Message.printError("AttributeComponentModel", e, "Error while checking dataset");
            	return false;
            }
            
            AttributeDefinition ad = attributeDefinitions[row];
            if (ad.getExpression() != null) {
            	// there is the expression "field => ..."
                return false;
            }
        
            // The object id attribute stays read-only even when editing is allowed.
            if (SystemAttributes.isNameOgObjId(ad.getName())) {
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * return the row height. Test if it is a modifier set, so possibly return
     * the preferred size
     *
     * @param initialHeight the initial height
     */
    public final int getRowHeight(int row, int initialHeight) {
        // Without direct-use handling every row keeps the table's default height.
        if (objectDirectUse == null) {
            return initialHeight;
        }

        AttributeDefinition attrDef = attributeDefinitions[row];
        // Rows edited through a modifier-set editor take that editor's preferred height, so the
        // component fits in the cell.
        I_ModifierSetEditor modifierSet2 = objectDirectUse.getEditor(attrDef);

        if (modifierSet2 != null) {
            return modifierSet2.getEditorComponent().getPreferredSize().height;
        }

        return initialHeight;
    }

    @Override
    public final void setValueAt(Object value, int row, int col) {
        // i is the index of the set column. Descriptive columns and out-of-range columns or rows
        // are ignored without any message.
        int i = col - 3;

        if ((i < 0) || (i > (attributeRows.length - 1))) {
            return;
        }

        if ((row < 0) || (row > (attributeRows[i].size() - 1))) {
            return;
        }

        Object oldValue = attributeRows[i].getAttributeValue(row);
        // A null old value always goes on to the compatibility check.
        if (oldValue != null) {
        	// no sense to modify with the same value
	        if (oldValue.equals(value)) {
	            return;
	        }
        }

        AttributeDefinition ad = attributeDefinitions[row];

        // Values the definition rejects are reported and dropped. Nothing is stored and no event
        // is sent.
        if (!ad.isCompatible(value)) {
            Message.printError("AttributeComponentModel",
                "New attribute value '" + value + "' (" +
                value.getClass().getName() +
                ") is not compatible with definition " + ad);

            return;
        }

        fireTableCellUpdated(row, col);

        // Only non-null values are written to the row and forwarded to the component for the
        // edited object.
        if ((col > 2) && (value != null)) {
            attributeRows[i].setAttributeValue(row, value);
            
            attributeComponent.changeObject(editedObject, attributeSetDefinition,
                ad, value, i);

            fireTableDataChanged();
            fireTableCellUpdated(row, col);
            
            // check if the modified field is a key with a join definition => show a warning
            JoinDefinition ld = attributeComponent.getLinkedJoinDefinition(ad.getName());
            if (ld != null) {
            	Message.print("AttributeComponentModel", "The field has a link with another table !!!");
            	
            }
        }
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Returns the ObjectInspector from the ObjectViewer.
     *
     * @return The ObjectInspector of the ObjectViewer
     */
    private ObjectInspector getInspector2() {
		// Every inspector lookup goes through the component's object viewer. This model keeps no
		// reference of its own.
		return attributeComponent.getObjectViewer().getInspector();
    }
    
    public final I_DataSet getSelectedDataSet() {
        ObjectController c = getInspector2().getObjectController();

        return c.getSelectedDataSet();
    }
    
    public final ModelDefinition getSelectedModel() {
        ObjectController c = getInspector2().getObjectController();

        return c.getSelectedModel();
    }
}
