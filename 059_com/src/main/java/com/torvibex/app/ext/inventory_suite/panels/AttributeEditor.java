package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.model.definition.AttributeValueListProvider;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.combobox.SearchableComboBoxInTable;
import com.torvibex.tool.ui.combobox.SearchableComboBoxInTableListener;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * De AttributeEditor wordt opgeroepen om correct voor elke kolom,
 * een geschikte bewerkings mogelijkheid te voorzien  
 */
final class AttributeEditor extends DefaultCellEditor
	implements SearchableComboBoxInTableListener,
			   ActionListener{

	private UpdatePanel updatePanel;

	//----------------------------------
	// INSTANCE VARIABLES
	//----------------------------------
	/**
	 * Component die aan de  kolommen gekoppeld zijn 
	 * --> Editor
	 */
	private Component[] cellComponents;

	/**
	 * kolom aan welk editor een component wordt meegegeven 
	 */
	private int editingColumn;

	private InventorySuiteClient client;

	private String dataSetName;

	//----------------------------------
	// CONSTRUCTORS
	//----------------------------------
	/**
	 * Constructor
	 */
	AttributeEditor(UpdatePanel updatePanel_,InventorySuiteClient client_,String name){
		// This text field is used for editing only when cellComponents holds no component for
		// the row.
		super(OrbitComponents.createTextField(""));

		try{
			this.updatePanel = updatePanel_;
			this.client = client_;
			this.dataSetName = name;
			I_DataSet dataSet = client.getDesktop().getOrbitClient().findDataSet(dataSetName);
			ModelDefinition modelDefinition = 
				dataSet.getModelDefinition(InventorySuiteClient.ATTRIBUTESET_ID);
			AttributeSetDefinition attributeSetDefinition = 
				modelDefinition.findAttributeSetId(InventorySuiteClient.ATTRIBUTESET_ID);

			//cellcomponenten initialiseren
			cellComponents = new Component[updatePanel.getAantalwaarden()];

			// One slot is used per shown value. The index advances only for attributes whose name
			// appears among the column names.
			int index =0;
			AttributeDefinition attributeDefinition = null;

			String[] kolomNamen = updatePanel.getKolomNamen();
			for (int i = 0;i<attributeSetDefinition.size();i++){
				Vector<ItemHolder> itemHolders = null;
				attributeDefinition = attributeSetDefinition.get(i);
				String naam = attributeDefinition.getName();


				//Is naam van de attribute ook opgenomen in de kolomnaambeschrijving? 
				boolean isAttr = false;
				for (int j = 0;j<kolomNamen.length;j++){
					if (naam.equals(kolomNamen[j])){
						isAttr = true;
					}
				}

				if (isAttr){
					//Maak nu de kolomwaarden van de ItemHolder 
					//eerst op gebaseerd op de Attribute Definition
					AttributeValueList avylist = attributeDefinition.getAllowedValues(); 
					if (avylist != null) {
						itemHolders = createItemHolders(attributeDefinition,avylist);
					}

					//Als je weet dat het attribuut een dynamische AttributeValueListProvider heeft,vind 
					//je hier de AttributeList
					AttributeValueListProvider avylistprovider = //Eerst de AttributeDefinition ophalen 
						attributeDefinition.getAllowedValuesProvider();
					// A value-list provider replaces any fixed value list, but only while an
					// object is selected. Without a selected object, the fixed list, or no list,
					// is kept.
					if (avylistprovider != null){
						//Haal nu de geselecteerde SpatialObject-wrapper op 
						//en dus ook het SpatialObject
						ObjectWrapper objectWrapper = client.getObjectWrapper();
						if (objectWrapper != null){
							SpatialInformationObject spatialObject = objectWrapper.getObject();
							// Only the object's first attribute set is passed to the provider.
							AttributeSet attributeSet = spatialObject.getAttributeSetAt(0);
							avylist = avylistprovider.findValueList(modelDefinition,
									attributeSetDefinition,
									attributeDefinition,
									spatialObject,
									attributeSet);
							// A provider that finds no list still yields a combo box, only with no
							// items.
							if (avylist == null){
								avylist = new AttributeValueList();
							}
							itemHolders = createItemHolders(attributeDefinition,avylist);
						}
					}


					//De component wordt opgezet
					//rekeninghoudend met de kolomwaarden
					if (itemHolders != null){
						SearchableComboBoxInTable cmb = 
							new SearchableComboBoxInTable(this,itemHolders);
						cellComponents[index] = cmb;
					}else{	
						// Without a value list, type 1 gets a checkbox whose clicks reach
						// actionPerformed, and every other type gets a plain text field.
						if (attributeDefinition.getType() == 1){
							JCheckBox ckBox = OrbitComponents.createCheckBox();
							ckBox.addActionListener(this);
							ckBox.setBorder(new EmptyBorder(0,5,0,0));
							cellComponents[index] = ckBox;
						}else{
							cellComponents[index] = 
								OrbitComponents.createTextField();
						}
					}

					//verhoog de index
					index++;
				}//end if 
			}//end for 
		}catch(Exception e){
			// Any failure is only logged. Slots not filled by then stay null, and the whole array
			// stays null if the failure came before it was allocated.
			Message.printError("AttributeEditor",e,"Error Attribute editor");
		}
	}

	private Component componentAt(int i){
		return cellComponents == null ? null : cellComponents[i];
	}

	private static Vector<ItemHolder> createItemHolders(AttributeDefinition attributeDefinition2,
			AttributeValueList avylist){
		Vector<ItemHolder> itemHolders = new Vector<ItemHolder>();
		for (int k = 0;k<avylist.size();k++){
			Object value = avylist.get(k);
			String valueText = attributeDefinition2.valueToString(value);

			//Het label wordt naast de waarde getoond indien het ervan verschilt
			String label = avylist.getLabel(k);
			String description = null;
			// Worked example: value 3 with label "Oak" shows "Oak (3)". With an empty or blank
			// label, or with label "3", it shows "3".
			if (label.trim().length() == 0){
				description = valueText;
			}else{
				if (label.equals(valueText)){
					description = valueText;
				}else{
					description = label+" ("+valueText+")"; 
				}
			}
			
			itemHolders.add(
					new ItemHolder(value,description,label));
		}

		return itemHolders;
	}


	/*
	 * (non-Javadoc)
	 * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent
	 * (javax.swing.JTable, java.lang.Object, boolean, int, int)
	 */
	@Override
	public final Component getTableCellEditorComponent(JTable table,
			Object value,
			boolean isSelected,
			int row,
			int column){
		// The component is looked up by row, so row i is edited with cellComponents[i], the
		// component built for the i-th attribute in the set whose name is among the column names.
		editingColumn = row;
		Component component = componentAt(editingColumn);
		if (component == null){
			return super.getTableCellEditorComponent(table,value,isSelected,row,column);
		}
		if(component instanceof SearchableComboBoxInTable){   
			SearchableComboBoxInTable panIcon = (SearchableComboBoxInTable)component;
			// The value is turned into text with ""+value, so a null cell reads "null". When no
			// label matches, the text from the previous edit stays.
			String selectedLabel = panIcon.getSelectedLabel(""+value);
			if (selectedLabel != null){
				panIcon.setText(selectedLabel);
			}
		}else{
			if (component instanceof JCheckBox){
				JCheckBox ckBox = (JCheckBox)component;
				boolean selected = Numbers.getBoolean(""+value,false);
				ckBox.setSelected(selected);
			}else{
				JTextField textField = (JTextField)component;
				textField.setText(""+value);
			}
		}
		return component;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.CellEditor#getCellEditorValue()
	 */
	@Override
	public final Object getCellEditorValue(){
		// Returns a String for combo boxes and text fields, but a Boolean for checkboxes.
		Component component = componentAt(editingColumn);
		if (component == null){
			return super.getCellEditorValue();
		}
		if (component instanceof SearchableComboBoxInTable){
			SearchableComboBoxInTable panIcon = (SearchableComboBoxInTable)component;
			String label = panIcon.getText();
			String value = panIcon.checkInput(label);
			return value;
		}else{
			if (component instanceof JCheckBox){
				JCheckBox ckBox = (JCheckBox)component;
				boolean b = ckBox.isSelected();
				return b;
			}else{
				JTextField textField = (JTextField)component;
				String value = textField.getText();
				return value;
			}
		}
	}


	/**
	 * De estafette overnemen van de actionEvents om te tracheren
	 * dat ergens op een JCheckBox is geklikt
	 */
	@Override
	public final void actionPerformed(ActionEvent event) {
		// Slot i is matched to kolomNamen[i], so the column names must list the shown attributes
		// in the same order as the attribute set. The new value goes to the panel at once and the
		// view refreshes without waiting for the table to stop editing.
		for (int i = 0;i<cellComponents.length;i++){
			if (cellComponents[i] instanceof JCheckBox){
				JCheckBox ckBox = (JCheckBox)cellComponents[i];
				if (ckBox == event.getSource()){
					Boolean b = ckBox.isSelected();

					String[] kolomNamen = updatePanel.getKolomNamen();
					String kolomNaam = kolomNamen[i];
					updatePanel.updateValueWithColumn(kolomNaam,b);
					updatePanel.refreshView(true);
					return;
				}
			}
		}
	}


	/**
	 * De estafette overnemen van de event afkomstig van het SearchableComboBoxInTable
	 * die is ontvangen nadat er iets is geselecteerd
	 * @param sccbi : de SearchableComboBoxInTable
	 */
	@Override
	public final void selectItemFromSearchableComboBox(SearchableComboBoxInTable sccbi) {
		// This uses the same row mapping as actionPerformed: the chosen value is written under
		// kolomNamen[i] and the view is refreshed at once.
		for (int i = 0;i<cellComponents.length;i++){
			if (cellComponents[i] instanceof SearchableComboBoxInTable){
				SearchableComboBoxInTable sccbit = 
					(SearchableComboBoxInTable)cellComponents[i];
				if (sccbit == sccbi){
					String value = sccbit.getSelectedValue();
					String kolomNaam = updatePanel.getKolomNamen()[i];				
					updatePanel.updateValueWithColumn(kolomNaam,value);
					updatePanel.refreshView(true);
					return;
				}
			}
		}
	}

}
