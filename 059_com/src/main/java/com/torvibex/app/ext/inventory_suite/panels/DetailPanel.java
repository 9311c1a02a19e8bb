package com.torvibex.app.ext.inventory_suite.panels;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.uif.annotation.AnnotationDataSet;
import com.torvibex.orbitx.uif.annotation.AnnotationStorage;
import com.torvibex.orbitx.uif.annotation.AttributeLink;
import com.torvibex.orbitx.uif.annotation.AttributeLinkCloser;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;

/**
 * Paneel voor de aanpassing van attributen. De Inventaristatie 
 * kan ook vertoond worden op de kaart als annotatie.
 * <p>
 * De implementatie van ObjectListListener laat toe om bij wijziging van de selectie
 * naargelang de casus, ook  gepast de attributen van de object te wijzigen
 * 
 */
public class DetailPanel implements ObjectListListener, 
ToolAction.Listener {

	//----------------------------------
	// INSTANCE VARIABLES
	//----------------------------------
	private InventorySuiteClient client;
	/**
	 * Main panel
	 */
	private JPanel mainPanel;
	
	/**
	 * Label waarop de nodige informatie vervat zit over het 
	 * Inventarisatie Item ofwel GeselecteerdeObject
	 */
	private JLabel objectLabel;
	private UpdatePanel updatePanel;
	
	/**
	 * Show/Hide Annotation
	 */
	private ToolAction toolAction;
	/**
	 * Knop die de ruimtelijke attributen al annotaties toont 
	 */
	private JToggleButton showAnnotationButton;
	private OToolBar memorizeToolbar;
	
	/**
	 * Mag er worden geluisterd naar de selectie van de kaart?
	 */
	private boolean listenToSelection = true;

	/**
	 * AnnotationDataSet
	 */
	private AnnotationDataSet annotationDataSet;

	
	/**
	 * Constructor
	 * @param client_
	 */
	public DetailPanel(InventorySuiteClient client_){
		this.client = client_;
		client.getDesktop().getSelectedObjectList().addListener(this);
		toolAction = ToolActionFactory.create("","inventarisatie_suite.tab.data.button.toon","Show annotation","",this);
		// The action stays disabled until setLabelPanel receives a non-null s2.
		toolAction.setEnabled(false);
		showAnnotationButton = toolAction.createToggleButton(false,true,false,true);

		
		objectLabel = OrbitComponents.createLabel();

		//DE updatepanel zal de attributen op de formulieren tonen en de mogelijkheid voorzien ze aan te passen		
		updatePanel = new UpdatePanel(client);
		
		JPanel infoCriteriaesPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT,5,0));
		infoCriteriaesPanel.add(OrbitComponents.createLabel(Settings.getLanguage("inventarisatie_suite.tab.data.label",
		"Inventory item")+" : "));
		
		infoCriteriaesPanel.add(objectLabel);
		
		infoCriteriaesPanel.add(showAnnotationButton);
		
		infoCriteriaesPanel.setBorder(new EmptyBorder(5,0,5,0));
		
		JPanel toolbarPanel = OrbitComponents.createPanel(new BorderLayout());
		
		toolbarPanel.add(infoCriteriaesPanel,BorderLayout.WEST);
		
		//Voeg de memorizeToolbar toe
		this.memorizeToolbar = updatePanel.getMemorizeToolbar();
		if (this.memorizeToolbar != null){
			toolbarPanel.add(this.memorizeToolbar,BorderLayout.EAST);
		}
		
		mainPanel = OrbitComponents.createPanel(new BorderLayout());
		mainPanel.add(toolbarPanel,BorderLayout.NORTH);
		mainPanel.add(updatePanel.getComponent(),BorderLayout.CENTER);

		// The memorize toolbar is added to the layout but starts hidden.
		setMemorizeToolbarVisible(false);
	}

	/**
	 * Indien deze parameter op TRUE staat dan luistert het paneel
	 * naar de changeObjects vanuit de kaart-selectie
	 * @param listenToSelection_
	 */
	public void setListenToSelection(boolean listenToSelection_){
		this.listenToSelection = listenToSelection_;
	}
	

	/**
	 * De AnnotationDataSet ledigen
	 */
	public void clearAnnotationDataSet(){
		// This only drops the reference; an open data set stays open in the annotation function
		// group.
		this.annotationDataSet = null;
	}
	
	/**
	 * Returns true als er wordt geluisterd naar de kaart-selectie
	 * @return
	 */
	public boolean getListenToSelection(){
		return this.listenToSelection;
	}

	/**
	 * Toon de annotaties of verberg ze
	 * @param show : TRUE is toon de annotatie
	 */
	public void setShowAnnotations(boolean show){
		if (!show){
			showAnnotationButton.setText(Settings.getLanguage("inventarisatie_suite.tab.data.button.toon","Show annotation"));
		}else{
			showAnnotationButton.setText(Settings.getLanguage("inventarisatie_suite.tab.data.button.verberg","Hide annotation"));
		}
		showAnnotationButton.setSelected(show);
	}
	
	/**
	 * Is de memorizeToolbar ZICHTBAAR?
	 * @param toolbarVisible : TRUE -->  zichtbaar
	 */
	public void setMemorizeToolbarVisible(boolean toolbarVisible){
		if (this.memorizeToolbar != null){
			this.memorizeToolbar.setVisible(toolbarVisible);
		}
	}

	/**
	 * Komponent 
	 * @return component
	 */
	public JComponent getComponent(){
		return mainPanel;
	}

	/**
	 * De UpdatePanel
	 * @return updatePanel
	 */
	public UpdatePanel getUpdatePanel(){
		return updatePanel;
	}

	/**
	 * In de ExtenstionsWerkSpace kan een wizardAssistant paneel worden geplaats.
	 * @param wizardAssistantPanel : TRUE --> het wizardAssistant paneel wordt leeggemaakt,
	 * 								FALSE --> panel2 van het UpdatePanel wordt er geplaatst
	 */
	public void setWizardAssistantPanel(boolean wizardAssistantPanel){
		// TRUE removes the wizard panel. FALSE shows panel2 of the update panel at 200 by 200 with
		// a 38 pixel top margin.
		if (wizardAssistantPanel){
			client.getWorkspace().setWizardAssistantPanelFromExtensions(null);
		}else{
			JComponent comp = getUpdatePanel().getPanel2();
			comp.setPreferredSize(new Dimension(200,200));
			comp.setBorder(new EmptyBorder(38,0,0,0));
			client.getWorkspace().setWizardAssistantPanelFromExtensions(comp);
		}
	}

	/**
	 * Deze methode set de labels op
	 * @param s1 : tekst 1
	 * @param s2 : tekst 2
	 */
	public void setLabelPanel(String s1,String s2){
		// Every new label resets the annotation toggle and closes an open annotation data set. The
		// toggle is enabled only when s2 is non-null, and a null s1 shows "-". Example:
		// "Tree","12" shows "Tree 12", while "Tree",null shows "Tree null".
		showAnnotationButton.setSelected(false);
		showAnnotationButton.setText(Settings.getLanguage("inventarisatie_suite.tab.data.button.toon","Show annotation"));
		closeCurrentAnnotationDataSet();
		objectLabel.setText((s1==null)? "-" : (s1+" "+s2));
		toolAction.setEnabled((s2!=null));
		objectLabel.repaint();
	}

	
	
	
	//----------------------------------
	// OBJECTLISTLISTENER
	//----------------------------------
	@Override
	public void changedActiveObject(ObjectList objectList) {}
	
	/**
	 * Hier wordt de hele tool op nul gezet.
	 */
	public void clear(){
		showAnnotationButton.setSelected(false);
		showAnnotationButton.setText(Settings.getLanguage("inventarisatie_suite.tab.data.button.toon","Show annotation"));
		closeCurrentAnnotationDataSet();
		toolAction.setEnabled(false);
		
		// A null theme and object id are passed, so the update panel shows no inventory.
		updatePanel.toonInventaris(null,null,true);
	}

	@Override
	public void changedObjects(ObjectList spatialObjects) {
		if (spatialObjects != null){
			Message.print("DetailPanel","-Object List : "+spatialObjects.size());
		}
		
		Message.print("DetailPanel","Listen to selection : "+listenToSelection);
		
		// With selection listening off, a map selection never changes the current object. It only
		// reloads the inventory when one of the selected objects has the current theme and object
		// id, and it stops at the first such match.
		if (!listenToSelection){
			
			try{
				if (spatialObjects == null){
					return;
				}
				
				for (int i = 0;i<spatialObjects.size();i++){
					//Haal eerst en vooral het SpatialInformationObject op
					ObjectWrapper ow = spatialObjects.get(i);
					if (ow == null){
						continue;
					}
					String dataSetName = ow.getDataSetName();
					ModelDefinition modelDefinition =
						client.getModelDefinition(dataSetName);
					String objId = InventorySuiteClient.getOG_OBJ_ID(modelDefinition,ow);
					String description = client.getDescriptionByDataSetName(dataSetName);
					if (description == null){
						continue;
					}
					String theme = client.getThemeByDescription(description);
					if (theme == null){
						continue;
					}

					String defObjId = client.getObjId();
					String defTheme = client.getObjectTheme();

					// Both the current object id and the current theme must be set before any
					// object can match.
					if (defObjId != null && defTheme != null){
						if (defTheme.equals(theme)){
							if (defObjId.equals(objId)){
								updatePanel.toonInventaris(defTheme,defObjId,true);
								break;
							}
						}
					}
				}
			}catch(Exception e){
				Message.printError("DetailPanel",e,"Update Inventory Object");
			}

		}else{
			try{
				if (spatialObjects == null){
					client.clearPanels();
					client.setObjectTheme(null);
					client.setSelectedObjectId(null);
					return;
				}
				//		Controle op het juiste objectList-type
				if (spatialObjects.size() != 1){
					// Anything other than exactly one selected object clears the panels and the
					// current theme and object id.
					client.clearPanels();
					client.setObjectTheme(null);
					client.setSelectedObjectId(null);
					return;
				}

				//ObjectWrapper vervat het SpatialInformationObject
				ObjectWrapper ow = spatialObjects.get(0);
				// These early returns keep the previous theme and object id; only a null list or a
				// selection size other than one clears them.
				if (ow == null){
					return;
				}

				//DataSet vinden
				String dataSetName = ow.getDataSetName();
				String theTheme = client.getThemeByDataSetName(dataSetName);
				if (theTheme == null){
					return;
				}
				
				ModelDefinition modelDefinition =
					client.getModelDefinition(dataSetName);

				
				String objId = InventorySuiteClient.getOG_OBJ_ID(modelDefinition,ow);
				String description = client.getDescriptionByDataSetName(dataSetName);
				if (description == null){
					return;
				}
				// The theme stored is the one found through the description, not theTheme looked
				// up from the data set name.
				String theme = client.getThemeByDescription(description);
				client.setObjectTheme(theme);
				client.setSelectedObjectId(objId);

			}catch(Exception e){
				Message.printError("DetailPanel",e,"Changed objects");
			}
		}
	}

	//----------------------------------
	// ACTION
	//----------------------------------
	@Override
	public void actionPerformed(ToolAction action) {
		// Other tool actions are ignored.
		if (action == this.toolAction){
		try{
			if (showAnnotationButton.isSelected()){
				String objectId = client.getSelectedObjectId();
				String defTheme = client.getObjectTheme();
				
				Message.printDebug("DetailPanel","Theme : "+defTheme);
				String dataSetName =
					client.getDataSetNameByTheme(defTheme);
				
				Message.printDebug("DetailPanel","Corresponding DS : "+dataSetName);
				
				ObjectWrapper wrapper = client.findObject(dataSetName,objectId);
				
				
				AttributeLink attributeLink = client.getAttributeLink(wrapper);
				
				AnnotationStorage annStorage = AnnotationStorage.linkToAttribute(attributeLink);

				String viewCS = client.getClientManager().getViewport().getViewDefinition().getCRS();
				// Annotations only open when the view has a CRS and it equals the CRS of the
				// annotation storage. Otherwise nothing is opened and the button text is left
				// unchanged.
				if (viewCS == null || viewCS.length() == 0 ){
					return;
				}
				if (!viewCS.equals(annStorage.getCRS())){
					Message.print("DetailPanel","Annotation-CRS '"+annStorage.getCRS()+"' is not equal to the View-CRS '"+viewCS+"'");
					return;
				}

				AnnotationFunctionGroup annotationFunctionGroup = client.getAnnotatieFuncties();
				
				// The data set is loaded before it is opened in the function group, and the select
				// function is started on it right after.
				annotationDataSet = new AnnotationDataSet(annStorage);
				annotationDataSet.load(annotationFunctionGroup);
				
				//Het dataSet wordt geopend
				annotationFunctionGroup.openDataSet(annotationDataSet);
				annotationFunctionGroup.getSelectFunction().getStartAction().doAction();
				
				//Annotatietools vertonen
				client.getWorkspace().setElementVisible("torvibex_tools_annotation");
				
				//Annotation-link
				ObjectList objectList = client.getClientManager().getSelectedObjectList();
				// The closer gets the map selection list, the function group and the data set just
				// opened; no reference to it is kept here.
				new AttributeLinkCloser(objectList,
						annotationFunctionGroup,annotationDataSet);
						
				
				showAnnotationButton.setText(Settings.getLanguage("inventarisatie_suite.tab.data.button.verberg","Hide annotation"));
			}else{
				AnnotationFunctionGroup annotationFunctionGroup = client.getAnnotatieFuncties();
				AnnotationDataSet annDataSet = annotationFunctionGroup.getCurrentDataSet();
				if (annDataSet != null){
					// Clearing the field first makes the closeCurrentAnnotationDataSet call below
					// return at once, so the data set is saved and closed only through the group's
					// actions.
					annotationDataSet = null;
					annotationFunctionGroup.getSaveDataSetAction().doAction();	
					annotationFunctionGroup.getCloseDataSetAction().doAction();
				}
				closeCurrentAnnotationDataSet();

				//Annotatietools verbergen
				client.getWorkspace().setElementVisible(null);
				client.activatedSelectFunction();

				showAnnotationButton.setText(Settings.getLanguage("inventarisatie_suite.tab.data.button.toon","Show annotation"));
			}
			
		}catch(Exception e){
			Message.printError("DetailPanel", e, "Error bij het ophalen van een annotatie dataset.");
		}
		}		
	}

	/**
	 * This only acts while this panel holds an annotation data set. It then closes whatever data
	 * set the group has open, which need not be that one, and clears the field. Changes are saved
	 * first unless that data set is read-only, as AttributeLinkCloser does.
	 */
	private void closeCurrentAnnotationDataSet(){
		if (annotationDataSet == null){
			return;
		}
		AnnotationFunctionGroup annotationFunctionGroup = client.getAnnotatieFuncties();
		AnnotationDataSet annDataSet = annotationFunctionGroup.getCurrentDataSet();
		annotationDataSet = null;
		if (annDataSet != null){
			if (annDataSet.getHasChanged() && !annDataSet.isReadOnly()){
				annotationFunctionGroup.getSaveDataSetAction().doAction();
			}
			annotationFunctionGroup.closeDataSet(annDataSet);
		}
	}
}
