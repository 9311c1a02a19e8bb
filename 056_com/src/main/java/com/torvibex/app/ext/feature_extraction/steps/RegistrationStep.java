/*
 * Turns measurements taken in the map viewers into features of the dataset marked recordable in
 * the dataset list, as one step of a wizard. startRegistration hooks this step into the dataset
 * list, the client and the measure manager, and stopRegistration undoes exactly those hooks, so
 * the two must be called in pairs. Each time the step starts, refresh reads the recordable
 * dataset, its spatial type and its description, and shows the matching measure-button panel.
 * Measure callbacks store the measured geometry and either commit a new feature or update the one
 * already registered. The Clear button deletes the registered feature, and Next forgets it so the
 * next measurement creates another.
 */
package com.torvibex.app.ext.feature_extraction.steps;

import com.torvibex.app.ext.feature_extraction.FeatureExtractionClient;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.dataseteditor.transaction.CommitResult;
import com.torvibex.orbitx.uif.dataseteditor.transaction.NewObject;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.ModelItem;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlPanel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunctionLibrary;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Listens to dataset events, recordable-item changes, measure results and button clicks; all of
 * them feed the shared fields below, which refresh resets.
 */
public
final					class		RegistrationStep
							extends		AbstractWizardStep
							implements	I_DataSetListener,
									DataSetList.Listener,
									MeasureListener,
									ActionListener
{
	// Client
	
	private FeatureExtractionClient			client;
	
	// Control
	
	private DataSetList				dataSetList;
	
	/**
	 * Runs the dataset model's one-time measure functions on a feature just before it is
	 * committed, in both addObject and updateObject.
	 */
	private MeasureAttributeFunctionLibrary		measureFunctionLibrary;
	
	// Panel
	
	private JLabel					datasetLabel;
							
	/**
	 * Filled by refresh with the type, CRS and coordinate-model summary from describeDataSet.
	 */
	private JLabel					descriptionLabel;
	
	/**
	 * Enabled only while registeredObject is non-null; updateButtons keeps it in step with that
	 * field.
	 */
	private JButton					clearButton;
	
	/**
	 * Shares Clear's enabled state, since both buttons only make sense once a feature has been
	 * committed.
	 */
	private JButton					nextButton;
	
	/**
	 * Holds at most one child: the point, line or area panel chosen by objectType, or a blank
	 * placeholder when no dataset is usable.
	 */
	private JPanel					measureContainer;
	
	/**
	 * Built once for measure type 1; the line and area panels below use types 5 and 6, the same
	 * codes as the model's spatial object type.
	 */
	private JPanel					pointMeasurePanel;
	
	private JPanel					linePanel;
	
	private JPanel					areaPanel;
	
	// Recordable
	
	private ModelItem				recordable;
	
	/**
	 * Null means no usable recordable dataset. refresh sets it only after every check passes, and
	 * refreshMeasurePanel and closingDataSet both branch on it.
	 */
	private String					recordableDataSetName;
	
	/**
	 * Spatial type of the recordable model, or -1 when none is known. It decides which panel is
	 * shown and which measurements the callbacks accept.
	 */
	private int					objectType;
	
	// Measure
	
	private boolean					measuring;
	
	/**
	 * Last integer action command received; it is passed straight to startMeasuring.
	 */
	private int					measureType;
	
	/**
	 * Either "point" or "object", set by the measure callbacks. It chooses whether addObject and
	 * updateObject read pointCoordinate or spatialObject. refresh resets it to null, so no object
	 * can be built until a new measurement arrives.
	 */
	private String					measureKind;
	
	/**
	 * Set by measuredPositions and read only when measureKind is "point".
	 */
	private CRSCoordinate				pointCoordinate;
	
	/**
	 * Set by measuredObject for lines and areas, and read only when measureKind is "object".
	 */
	private CRSSpatialObject			spatialObject;
	
	// Object
	
	private ObjectWrapper				registeredObject;
	

	//////////////////////////////////////////////////////////////
	// INITIALISATION
	//////////////////////////////////////////////////////////////
	

	public RegistrationStep(FeatureExtractionClient client, I_Wizard wizard,
				String stepInformation, String stepDescription)
	{
		// The superclass receives the wizard and the texts; the panel built below is handed over
		// at the end through setComponent.
		super (wizard, stepInformation, stepDescription);
		
		// Client
		
		this.client = client;

		// Library
		
		this.measureFunctionLibrary = new MeasureAttributeFunctionLibrary();
		
		// Control
		
		this.dataSetList = this.client.getDesktop().getDataSetList();

		// Panel
		
		JPanel basicPanel = WizardStyle.stepPanel();
		
		
		// Localised text, with the English string as fallback when no translation exists.
		String last = Settings.getLanguage("feature_extraction.registration.step.text",
						"Measure new objects in record-enabled datasets");
		
		WizardStyle.text(basicPanel, last + " : ", 5);
		
		
		// Both labels start empty; refresh writes their real text each time the step starts.
		this.datasetLabel = OrbitComponents.createLabel("");
		
		this.descriptionLabel = OrbitComponents.createLabel("");
		
		
		String title = Settings.getLanguage("feature_extraction.registration.step.button.clear",
						"Clear Object");
		
		this.clearButton = OrbitComponents.createButton(title);
		
		// Both buttons share this listener, and actionPerformed tells them apart by event source.
		this.clearButton.addActionListener(this);
		
		title = Settings.getLanguage("feature_extraction.registration.step.button.register.next", "Next Object");
		
		this.nextButton = OrbitComponents.createButton(title);
		
		this.nextButton.addActionListener(this);
		
		
		// From MeasureManager (measure types: 1 point, 5 line, 6 area)
		
		this.pointMeasurePanel = this.client.getMeasureManager().
			getPanelWithMeasureButtons(1, this,
							null, null);
		
		// Passing this step as the listener routes the measure buttons' action events to
		// actionPerformed, where their integer commands start measuring.
		this.linePanel = this.client.getMeasureManager().
			getPanelWithMeasureButtons(5, this,
							null, null);
		
		this.areaPanel = this.client.getMeasureManager().
			getPanelWithMeasureButtons(6, this,
			null, null);
		
		// Measure
		
		this.measureContainer = OrbitComponents.createPanel(new HorizontalLayout());
		
		// Component
		
		WizardStyle.components(basicPanel, new JComponent[]{this.datasetLabel}, 5);
		
		WizardStyle.components(basicPanel, new JComponent[]{this.descriptionLabel}, 5);
		
		// The container sits between the description and the buttons, so swapping its child never
		// moves the other rows.
		WizardStyle.components(basicPanel, new JComponent[]{this.measureContainer}, 10);
		
		JPanel buttonsPanel = OrbitComponents.createPanel(new HorizontalLayout());
		
		// Next is placed first and Clear five units after it.
		buttonsPanel.add(this.nextButton, HorizontalLayout.place(0));
		
		buttonsPanel.add(this.clearButton, HorizontalLayout.place(5));
		
		WizardStyle.components(basicPanel, new JComponent[]{buttonsPanel}, 5);
		
		
		// Measure preferences come from the desktop and are shown under the buttons.
		JPanel settingPanel = MeasureControlPanel.
				getPanelMeasurePreferences(this.client.getDesktop());
		
		WizardStyle.components(basicPanel, new JComponent[]{settingPanel}, 5);
		
		
		//---
		
		JPanel basicComponent = generateBasicComponent();
		
		WizardStyle.component(basicComponent, basicPanel);
		
		// Registers the finished component with the wizard step; nothing is visible before this
		// call.
		setComponent(basicComponent);
	}
	

	//////////////////////////////////////////////////////////////
	// MEASURE
	//////////////////////////////////////////////////////////////
	

	private void refreshMeasurePanel()
	{
		// Emptied first so that only one panel is shown after each refresh.
		this.measureContainer.removeAll();
		
		// With a name set but a type other than 1, 5 or 6, the container is left empty, because
		// refresh accepts any type that is not negative.
		if (this.recordableDataSetName != null)
		{
			// Spatial object types: 1 point, 5 line, 6 area
			
			if (this.objectType == 1)
			{
				this.measureContainer.add(this.pointMeasurePanel, HorizontalLayout.place(0));
			}
			else if (this.objectType == 5)
			{
				this.measureContainer.add(this.linePanel, HorizontalLayout.place(0));
			}
			else if (this.objectType == 6)
			{
				this.measureContainer.add(this.areaPanel, HorizontalLayout.place(0));
			}
		}
		else
		{
			JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
			
			// The blank placeholder has a fixed height of 25, so the layout keeps its height while
			// no panel is shown.
			Components.setPreferredHeight(panel, 25);
			
			this.measureContainer.add(panel, HorizontalLayout.place(0));
		}
		
		//---
		
		this.measureContainer.revalidate();
		
		// Needed after changing children; without revalidate and repaint the old panel stays on
		// screen.
		this.measureContainer.repaint();
	}
	

	//////////////////////////////////////////////////////////////
	// START Alg
	//////////////////////////////////////////////////////////////
	

	public final void				startRegistration()
	{
		// Must run before measurements can reach this step; the wizard calls startStep separately
		// to fill the panel.
		Message.print("RegistrationStep", "- Start Registration");
		
		// Through these two registrations, a change of recordable item or the closing of the
		// dataset triggers refresh.
		this.dataSetList.addListener(this);
		
		this.client.getApplication().getOrbitClient().addDataSetListener(this);
		
		// From MeasureManager
		
		this.client.getMeasureManager().setIgnoreAutomaticallyCopyToFeature(true);
		
		// Both manager settings are set back to their opposite values in stopRegistration, so
		// skipping that call leaves the manager in registration mode.
		this.client.getMeasureManager().setPossibilityToEditingFeatures(false);
		
		// From here on, measuredObject and measuredPositions receive every measurement result.
		this.client.getMeasureManager().addMeasureListener(this);
	}
	
	public final void				stopRegistration()
	{
		Message.print("RegistrationStep", "- Stop Registration");
		
		// Mirrors startRegistration one call for one call, in the same order.
		this.dataSetList.removeListener(this);
		
		this.client.getApplication().getOrbitClient().removeDataSetListener(this);
		
		// From MeasureManager
		
		this.client.getMeasureManager().setIgnoreAutomaticallyCopyToFeature(false);
		
		this.client.getMeasureManager().setPossibilityToEditingFeatures(true);
		
		this.client.getMeasureManager().removeMeasureListener(this);
	}
	
	public final void				startStep()
	{
		// Re-reads the recordable dataset each time the step is shown, since it may have changed
		// while the step was hidden.
		refresh();
	}
	
	public final void				stopStep()
	{
		// Only measuring stops here; the listeners stay until stopRegistration.
		stopMeasuring();
	}
	

	//////////////////////////////////////////////////////////////
	// RECORDABLE DATASET
	//////////////////////////////////////////////////////////////
	

	//
	// getRecordableDataSet
	//
	// Get the DataSet of the recordable item
	//
	
	private I_DataSet				getRecordableDataSet()
	{
		// Guards the case where the desktop returned no list, in which case no dataset can be
		// found.
		if (this.dataSetList == null)
		{
			return(null);
		}
		
		// Side effect: caches the recordable item in a field. getObjectType, addObject,
		// updateObject and deleteObject read that field, so this method must run first.
		this.recordable = this.dataSetList.getRecordable();
		
		if (this.recordable == null)
		{
			return(null);
		}
		
		I_DataSet dst = this.recordable.getDataSet();
		
		return(dst);
	}
	
	/**
	 * Depends on the recordable item cached by a previous getRecordableDataSet call; dst is only
	 * checked for null. Any missing part or exception gives -1, which refresh treats as unusable.
	 */
	private int			getObjectType(I_DataSet dst)
	{
		try
		{
			if (dst == null)
			{
				return(-1);
			}
			else if (this.recordable == null)
			{
				return(-1);
			}
		
			ModelDefinition model = this.recordable.getModel();
			if (model == null)
			{
				return(-1);
			}
			
			// One of the codes 1, 5 or 6 that the rest of the class compares against; other values
			// pass through unchanged.
			int type = model.getSpatialObjectType();
			
			return(type);
		}
		catch (Exception e)
		{
			Message.printError("RegistrationStep", e, "Get spatial object type");
		}
		
		return(-1);
	}
	
	
	//
	// getModelDefinition
	//
	// Static
	//
	
	public static ModelDefinition	getModelDefinition(I_DataSet dataSet)
	{
		// A failing call is logged and handled the same way as an empty result, so callers only
		// need to test for null.
		ModelDefinition[] definitions = null;
		
		try
		{
			definitions = dataSet.getModelDefinitions();
		}
		catch (Exception e)
		{
			Message.printError("RegistrationStep", e, "Error while get model definition.");
		}
		
		if (definitions == null || definitions.length == 0)
		{
			return(null);
		}
		
		// Only the first definition is ever described; any further definitions are ignored.
		return(definitions[0]);
	}

	
	//
	// describeDataSet
	//
	// - Type Object
	// - CRS
	// - Coordinate-Model
	//
	
	private static String		describeDataSet(I_DataSet dataSet)
	{
		// Stays empty if anything below throws, so the label then shows nothing.
		String text = "";
		
		try
		{
			String typeObject = null;
			
			String coordinateModel = null;
			
			// Example: an area model with CM_3DM and CRS "X" yields "Areas - CRS X - 3D".
			ModelDefinition modelDefinition = getModelDefinition(dataSet);
			
			if (modelDefinition == null)
			{
				typeObject = "<no definition model>";
				
				coordinateModel = "<no coordinate model>";
			}
			else
			{
				// Type
				
				int type = modelDefinition.getSpatialObjectType();
				
				if (type == 1)
				{
					typeObject = "Points";
				}
				else if (type == 5)
				{
					typeObject = "Lines";
				}
				else if (type == 6)
				{
					typeObject = "Areas";
				}
				else
				{
					typeObject = "<wrong data type>";
				}
				
				// Coordinate Model
				
				CoordinateModel cm = modelDefinition.getCoordinateModel();
				
				if (cm == null)
				{
					coordinateModel = "empty";
				}
				else if (cm.same(CoordinateModel.CM_2D))
				{
					coordinateModel = "2D";
				}
				else if (cm.same(CoordinateModel.CM_2DM))
				{
					// 2DM is reported as "2D", just as 3DM is reported as "3D" below.
					coordinateModel = "2D";
				}
				else if (cm.same(CoordinateModel.CM_3D))
				{
					coordinateModel = "3D";
				}
				else if (cm.same(CoordinateModel.CM_3DM))
				{
					coordinateModel = "3D";
				}
				else
				{
					coordinateModel = "<wrong coordinate model>";
				}
			}
			
			// CRS
			
			String crs = dataSet.getDataSetDescription().getCRS();
			
			// The CRS is read from the dataset description even when there is no model definition.
			if (crs == null)
			{
				crs = "CRS Undefined";
			}
			else
			{
				crs = "CRS " + crs;
			}
			
			//---
			
			text = typeObject + " - " + crs + " - " + coordinateModel;
		}
		catch (Exception e)
		{
			Message.printError("RegistrationStep", e, "Error while get description");
		}
		
		return(text);
	}
		
		
	//////////////////////////////////////////////////////////////
	// REFRESH
	//////////////////////////////////////////////////////////////
	

	//
	// refresh
	//
	
	private void			refresh()
	{
		// Stop
		
		stopMeasuring();
		
		// Clear
		
		this.recordableDataSetName = null;
		
		// Clearing these fields first means an early return below leaves the step in a "no
		// dataset" state rather than keeping stale values.
		this.objectType = -1;
		
		this.measureKind = null;
		
		this.registeredObject = null;
		
		// Dataset label
		
		String text = Settings.getLanguage("feature_extraction.registration.step.text.dataset", "DataSet");
		
		// The label is reset to its bare caption; the dataset name is added only once every check
		// passes.
		this.datasetLabel.setText(text + " : ");
		
		// Description label
		
		String description = Settings.getLanguage("feature_extraction.registration.step.text.description",
					"The decription of the dataset");
		
		this.descriptionLabel.setText(description);
		
		
		// Refresh
		
		updateButtons();
		
		
		// Called early so that the blank placeholder is shown if any check below returns.
		refreshMeasurePanel();
		
		I_DataSet dst = getRecordableDataSet();
		
		if (dst == null)
		{
			Message.printWarning("RegistrationStep", "No recordable dataset!");
			
			return;
		}
		
		// A read-only dataset stops here, before recordableDataSetName is set, so no panel is
		// offered.
		if (dst.isContentEditable() == false)
		{
			Message.printError("RegistrationStep", "The dataset is not editable");
			
			return;
		}
		
		this.objectType = getObjectType(dst);
		
		// getObjectType relies on the recordable item cached by getRecordableDataSet just above.
		if (this.objectType < 0)
		{
			Message.printWarning("RegistrationStep", "No spatial object type!");
			
			return;
		}
		
		// Set only after the dataset, its editability and its type have all been checked.
		this.recordableDataSetName = dst.getDataSetName();
		
		// Local datasets fall back to the file-name part of the dataset name when no user name is
		// set; remote ones always show their user name.
		if (dst.isLocal())
		{
			String name = dst.getUserName();
			
			if (name == null)
			{
				name = new File(dst.getDataSetName()).getName();
			}
			
			text = text + " : " + name;
		}
		else
		{
			text = text + " : " + dst.getUserName();
		}
		
		this.datasetLabel.setText(text);
		
		this.descriptionLabel.setText(describeDataSet(dst));
		
		//---
		
		refreshMeasurePanel();
		
		// registeredObject was reset above, so both buttons end disabled until a feature is
		// committed.
		updateButtons();
	}
	
	
	//
	// Measure
	//
	
	private void			stopMeasuring()
	{
		// Acts only after startMeasuring has set the flag, so repeated calls are harmless.
		if (this.measuring)
		{
			Message.print("RegistrationStep", "Stop measure");
			
			this.measuring = false;
			
			// From MeasureManager
			
			this.client.getMeasureManager().stop();
			
			this.client.getMeasureManager().setMeasureFunctionActivated(false);
			
			//---
			
			refreshMeasurePanel();
		}
	}
	
	private void			updateButtons()
	{
		// Both buttons share one state: disabled with no committed feature, enabled once one
		// exists.
		if (this.registeredObject == null)
		{
			this.clearButton.setEnabled(false);
			
			this.nextButton.setEnabled(false);
		}
		else
		{
			this.clearButton.setEnabled(true);
			
			this.nextButton.setEnabled(true);
		}
	}
	
	

	//////////////////////////////////////////////////////////////
	// ACTION
	//////////////////////////////////////////////////////////////
	

	//
	// Clear, next object and measure type commands
	//
	
	@Override
	public final void		actionPerformed(ActionEvent ae)
	{
		try
		{
			// updateButtons runs after the delete, so a failed deletion leaves registeredObject
			// set and both buttons enabled.
			if (this.clearButton == ae.getSource())
			{
				deleteObject();
				
				updateButtons();
				
				// Clears the measured geometry from the manager so the deleted feature's outline
				// is no longer drawn.
				this.client.getMeasureManager().clear();
				
				this.client.repaintMaps();
			}
			
			// The committed feature stays in the dataset; only the reference is dropped, so the
			// next measurement creates a new feature instead of updating this one.
			if (this.nextButton == ae.getSource())
			{
				this.registeredObject = null;
				
				updateButtons();
				
				this.client.getMeasureManager().clear();
				
				this.client.getDesktop().getSelectionManager().getSelectedObjects().clear();
				
				this.client.repaintMaps();
			}
			
			// Checked for every event after the button checks; any command that parses as an
			// integer, for example "5", starts measuring with that type.
			String number = ae.getActionCommand();
			
			if (isInteger(number))
			{
				this.measureType = Integer.parseInt(number);
				
				startMeasuring(this.measureType);
			}
		}
		catch (Exception e)
		{
			Message.printError("RegistrationStep", e, "Error while registration action");
		}
	}
	
	
	//
	// isInteger
	//
	
	private static boolean		isInteger(String number)
	{
		// Integer.parseInt throws on null, blank, non-digit or out-of-range input, so "12" gives
		// true while null, "12a" and "99999999999" give false.
		try
		{
			Integer.parseInt(number);
			
			return(true);
		}
		catch (Exception e)
		{
			return(false);
		}
	}
	

	//////////////////////////////////////////////////////////////
	// CRS
	//////////////////////////////////////////////////////////////
	

	private String			getCrs(I_DataSet dst)
	{
		// Uses the dataset CRS and falls back to the 2D viewport's view CRS; it returns null if
		// both are missing or an error occurs.
		String crs = null;
		
		try
		{
			crs = dst.getDataSetDescription().getCRS();
			
			if (crs == null)
			{
				I_ViewportComponent viewer = this.client.getDesktop().getViewportComponent2D();
				
				if (viewer != null)
				{
					crs = viewer.getViewDefinition().getCRS();
				}
			}
		}
		catch (Exception e)
		{
			Message.printError("RegistrationStep", e, "Error while get CRS.");
		}
		
		return(crs);
	}
	

	//////////////////////////////////////////////////////////////
	// REGISTRATION
	//////////////////////////////////////////////////////////////
	

	//
	// startMeasuring
	//
	
	private void			startMeasuring(int type)
	{
		Message.print("RegistrationStep", "Start measure (" + type + ")");
		
		// The flag lets stopMeasuring know that the manager must be stopped and deactivated.
		this.measuring = true;
		
		// From MeasureManager
		
		this.client.getMeasureManager().start(type);
		
		this.client.getMeasureManager().setMeasureFunctionActivated(true);
		
		//---
		
		refreshMeasurePanel();
	}
	
	
	//
	// addObject
	//
	
	private boolean			addObject()
	{
		// Needs measureKind and its matching geometry field to be set by a measure callback first.
		// Every failure is logged and returns false without committing anything.
		try
		{
			// Cleared first, so any failure leaves no registered feature and the next measurement
			// tries to add one again.
			this.registeredObject = null;
			
			Message.print("RegistrationStep", "Creating new object");
			
			// DataSet
			
			I_DataSet dst = getRecordableDataSet();
			
			if (dst == null)
			{
				Message.printError("RegistrationStep", "No dataset to add to");
				
				return(false);
			}
			else if (this.recordable == null)
			{
				Message.printError("RegistrationStep", "No dataset to add to");
				
				return(false);
			}
			else if (dst.isContentEditable() == false)
			{
				Message.printError("RegistrationStep", "The dataset is not editable");
				
				return(false);
			}
			
			// Model
			
			ModelDefinition model = this.recordable.getModel();
			
			if (model == null)
			{
				Message.printError("RegistrationStep", "No model to add to");
				
				return(false);
			}
			
			// Still null after refresh until a measure callback has run.
			if (this.measureKind == null)
			{
				Message.printError("RegistrationStep", "No measure-type");
				
				return(false);
			}
			
			// CRS
			
			String crs = getCrs(dst);
			
			// Without a CRS the measured geometry cannot be transformed into dataset coordinates.
			if (crs == null)
			{
				Message.printError("RegistrationStep", "No CRS");
				
				return(false);
			}
			
			// Spatial
			
			int type = model.getSpatialObjectType();
			
			CoordinateModel coordinateModel = model.getCoordinateModel();
			
			
			SpatialObject spatial = null;
			
			// A point is moved into the dataset CRS and then built with the model's coordinate
			// model.
			if (this.measureKind.equals("point"))
			{
				CRSCoordinate coordinate = this.pointCoordinate;
				
				coordinate = coordinate.transformTo(crs);
				
				spatial = SpatialPoint.create(coordinateModel, coordinate.getCoordinate());
			}
			else if (this.measureKind.equals("object"))
			{
				CRSSpatialObject crsSpatial = this.spatialObject;
				
				crsSpatial = crsSpatial.transformTo(crs);
				
				SPath path = crsSpatial.getObject().getPath();
				
				// Only line and area models produce geometry from a path; for other types spatial
				// stays null and the check below rejects it.
				if (type == 5)
				{
					spatial = new SpatialLine(path);
				}
				else if (type == 6)
				{
					spatial = new SpatialArea(path);
				}
				
				if (spatial != null)
				{
					// The path keeps the measured coordinate model until it is changed here to the
					// model's one.
					spatial.changeCoordinateModel(coordinateModel);
				}
			}
			
			if (spatial == null)
			{
				Message.printError("RegistrationStep", "No spatial object to add");
				
				return(false);
			}
			else if (type != spatial.getType())
			{
				Message.printError("RegistrationStep", "This model spatial type " + type +
					" does not contain match spatial object type " + spatial.getType());
				
				return(false);
			}

			// Creation Object
			
			SpatialInformationObject creationObject = new SpatialInformationObject(0L, spatial, null);

			// Attribute
			
			Message.print("RegistrationStep", "Adding new object (crs '" + crs + "')");
			
			AttributeSetDefinition definition = null;
			
			// Prefers the attribute set named "Attributes" and falls back to the model's first
			// set. With no set at all, the feature is created without attributes.
			definition = model.findAttributeSet("Attributes");
			
			if (definition == null)
			{
				if (model.getAttributeSetCount() > 0)
				{
					definition = model.getAttributeSet(0);
				}
			}
			
			if (definition != null)
			{
				// Filled with default values, so the new feature has a full set of attributes.
				AttributeSet attributeSet = AttributeSet.createDefault(definition, 0L);
				
				creationObject.addAttributeSet(attributeSet);
			}
			
			// Runs before the commit, so any values these functions compute are stored with the
			// new feature.
			this.measureFunctionLibrary.checkOneTimeMeasureFunctions(dst, model, null,
								creationObject, true, -1);
			
			// Transaction new
			
			Transaction transaction = new Transaction(this.client.getDesktop().getDataSetEditor(),
								"Add Feature Extraction", new ObjectWrapper[]{});
			
			ObjectWrapper newObject = new ObjectWrapper(dst, model, creationObject);
			
			transaction.getNewList().add(new NewObject(newObject));
			
			//---
			
			CommitResult result = transaction.commit();
			
			// Exactly one new object is expected, because exactly one was added to the
			// transaction.
			ObjectWrapper[] list = result.getNewObjects();
			
			if (list.length != 1)
			{
				Message.printError("RegistrationStep", "Unable to get the result object");
				
				return(false);
			}
			else
			{
				this.registeredObject = list[0];
				
				// Selecting the committed feature makes it the current selection in the desktop.
				this.client.getDesktop().getSelectionManager().
					getSelectedObjects().replace(list);
			}
			
			//---
			
			return(true);
		}
		catch (Exception e)
		{
			Message.printError("RegistrationStep", e, "Error while adding object");
		}
		
		return(false);
	}
	
	
	//
	// updateObject
	//
	
	private boolean			updateObject()
	{
		// Uses the same validation and geometry building as addObject, then replaces only the
		// spatial part of the registered feature. Callers call it only when registeredObject is
		// non-null.
		try
		{
			Message.print("RegistrationStep", "Updating object");
			
			// DataSet
			
			I_DataSet dst = getRecordableDataSet();
			
			if (dst == null)
			{
				Message.printError("RegistrationStep", "No dataset to update");
				
				return(false);
			}
			else if (this.recordable == null)
			{
				Message.printError("RegistrationStep", "No dataset to update");
				
				return(false);
			}
			else if (dst.isContentEditable() == false)
			{
				Message.printError("RegistrationStep", "The dataset is not editable");
				
				return(false);
			}
			
			// Model
			
			ModelDefinition model = this.recordable.getModel();
			
			if (model == null)
			{
				Message.printError("RegistrationStep", "No model to update");
				
				return(false);
			}
			
			if (this.measureKind == null)
			{
				Message.printError("RegistrationStep", "No measure-type");
				
				return(false);
			}
			
			// CRS
			
			String crs = getCrs(dst);
			
			if (crs == null)
			{
				Message.printError("RegistrationStep", "No CRS");
				
				return(false);
			}
			
			// Spatial
			
			int type = model.getSpatialObjectType();
			
			CoordinateModel coordinateModel = model.getCoordinateModel();
			
			
			SpatialObject spatial = null;
			
			if (this.measureKind.equals("point"))
			{
				CRSCoordinate coordinate = this.pointCoordinate;
				
				coordinate = coordinate.transformTo(crs);
				
				spatial = SpatialPoint.create(coordinateModel, coordinate.getCoordinate());
			}
			else if (this.measureKind.equals("object"))
			{
				CRSSpatialObject crsSpatial = this.spatialObject;
				
				crsSpatial = crsSpatial.transformTo(crs);
				
				SPath path = crsSpatial.getObject().getPath();
				
				if (type == 5)
				{
					spatial = new SpatialLine(path);
				}
				else if (type == 6)
				{
					spatial = new SpatialArea(path);
				}
				
				if (spatial != null)
				{
					spatial.changeCoordinateModel(coordinateModel);
				}
			}
			
			if (spatial == null)
			{
				Message.printError("RegistrationStep", "No spatial object to add");
				
				return(false);
			}
			else if (type != spatial.getType())
			{
				Message.printError("RegistrationStep", "This model spatial type " + type +
					" does not contain match spatial object type " + spatial.getType());
				
				return(false);
			}

			// Update Object
			
			SpatialInformationObject updateObject = this.registeredObject.getObject();
			
			// A copy is changed, so the stored object is left as it was until the transaction
			// commits.
			updateObject = updateObject.copy(true);
			
			Message.print("RegistrationStep", "Updating object (crs '" + crs + "')");
			
			updateObject.setSpatialObject(spatial);
			
			this.measureFunctionLibrary.checkOneTimeMeasureFunctions(dst, model, null,
								updateObject, true, -1);
			
			// Transaction Update
			
			Transaction transaction = new Transaction(this.client.getDesktop().getDataSetEditor(),
								"Update Feature Extraction");
			
			ObjectWrapper updateWrapper = new ObjectWrapper(dst, model, updateObject);
			
			UpdateObject update = new UpdateObject(updateWrapper);
			
			// Marks the entry as changed for the transaction.
			update.setUpdated();
			
			transaction.getUpdateList().add(new UpdateObject[]{update});
			
			//---
			
			transaction.commit();
			
			// The commit result is not read; registeredObject becomes the wrapper built here.
			this.registeredObject = updateWrapper;
			
			this.client.getDesktop().getSelectionManager().
					getSelectedObjects().replace(new ObjectWrapper[]{updateWrapper});
			
			//---
			
			return(true);
		}
		catch (Exception e)
		{
			Message.printError("RegistrationStep", e, "Error while updating object");
		}
		
		return(false);
	}
	

	//
	// deleteObject
	//
	
	public final boolean		deleteObject()
	{
		// Deletes the feature committed by this step through the dataset editor, then clears the
		// selection. It returns false and logs the reason when there is nothing to delete or the
		// dataset is no longer usable.
		try
		{
			Message.print("RegistrationStep", "Deleting saved object");
			
			if (this.registeredObject == null)
			{
				Message.printError("RegistrationStep", "No object to delete");
				
				return(false);
			}
			
			// DataSet
			
			I_DataSet dst = getRecordableDataSet();
			
			if (dst == null)
			{
				Message.printError("RegistrationStep", "No dataset to delete");
				
				return(false);
			}
			else if (this.recordable == null)
			{
				Message.printError("RegistrationStep", "No dataset to delete");
				
				return(false);
			}
			else if (dst.isContentEditable() == false)
			{
				Message.printError("RegistrationStep", "The dataset is not editable");
				
				return(false);
			}
			
			// Model
			
			ModelDefinition model = this.recordable.getModel();
			
			if (model == null)
			{
				Message.printError("RegistrationStep", "No model to delete to");
				
				return(false);
			}
			
			// Object to delete
			
			SpatialInformationObject updateObject = this.registeredObject.getObject();
			
			// The delete is given a copy of the registered object wrapped for the current dataset
			// and model.
			updateObject = updateObject.copy(true);
			
			Message.print("RegistrationStep", "Deleting object");
			
			ObjectWrapper wrapper = new ObjectWrapper(dst, model, updateObject);
			
			this.client.getDesktop().getDataSetEditor().deleteObjects(new ObjectWrapper[]{wrapper}, true);
			
			//---
			
			this.registeredObject = null;
			
			// The selection is cleared only after a successful delete, so nothing still points at
			// the removed feature.
			this.client.getDesktop().getSelectionManager().getSelectedObjects().clear();
			
			return(true);
		}
		catch (Exception e)
		{
			Message.printError("RegistrationStep", e, "Error while deleting object");
		}
		
		return(false);
	}
	

	//////////////////////////////////////////////////////////////
	// DATASET LISTENER
	//////////////////////////////////////////////////////////////
	

	public final void		changedDataSet(I_DataSet dataSet)
	{
	}
	
	public final void		closedDataSet(String name)
	{
	}
	
	public final void		closingDataSet(I_DataSet dataSet)
	{
		// Reacts only when a dataset was accepted by refresh and that same dataset is closing;
		// refresh then stops measuring and clears the state.
		if (this.recordableDataSetName == null)
		{
			return;
		}
		
		String dataSetName = dataSet.getDataSetName();
		
		if (this.recordableDataSetName.equals(dataSetName))
		{
			Message.print("RegistrationStep", "Closing dataset '" + dataSetName + "'");
			
			refresh();
		}
	}
	
	public final void		copiedDataSet(I_DataSet originDataSet,
						   I_DataSet copyDataSet)
	{
	}
	
	public final void		openedDataSet(I_DataSet dataSet)
	{
	}
	

	//////////////////////////////////////////////////////////////
	// DATASET LIST LISTENER
	//////////////////////////////////////////////////////////////
	

	public final void		changedItem(DataSetList list, int modificationState,
					DataSetListItem item)
	{
	}
	
	public final void		changedItems(DataSetList list)
	{
	}

	/**
	 * Any change of recordable item resets the step; the feature committed to the previous dataset
	 * is no longer tracked.
	 */
	public final void		changedRecordableItem(DataSetList list, DataSetListItem item)
	{
		refresh();
	}
	
	public final void		changedPrimaryItem(DataSetList list, DataSetListItem item)
	{
	}
	
	public final void		moved(DataSetList list, DataSetListItem item)
	{
	}
		
	public final void		save(DataSetList list, DataSetListItem item)
	{
	}

	public final void		showContextMenu(DataSetList list, DataSetListItem item,
					Component component, int x, int y)
	{
	}

	public final void		changedSelectedItem(DataSetList list, DataSetListItem item)
	{
	}
	

	//////////////////////////////////////////////////////////////
	// MEASURE LISTENER
	//////////////////////////////////////////////////////////////
	

	//
	// measuredObject
	//
	
	public final void		measuredObject(MeasureManager manager)
	{
		// Lines are accepted only for line models (5) and areas only for area models (6); any
		// other measured object is ignored.
		MeasureObject measureObject = manager.getMeasureObject();
		
		if (measureObject == null)
		{
			return;
		}
		
		if ((this.objectType == 5) &&
		    (measureObject.isSpatialLine()))
		{
			Message.print("RegistrationStep", "Measure line from 3D-viewer");
			
			//---
			
			this.measureKind = "object";
			
			this.spatialObject = measureObject.getCRSSpatialObject();
			
			// The first accepted measurement adds a feature; later ones update that same feature
			// until Next or Clear resets registeredObject.
			if (this.registeredObject == null)
			{
				addObject();
			}
			else
			{
				updateObject();
			}
			
			// Runs even when add or update failed, so the buttons always match registeredObject.
			this.updateButtons();
		}
		else if ((this.objectType == 6) &&
				(measureObject.isSpatialArea()))
		{
			Message.print("RegistrationStep", "Measure area from 3D-viewer");
			
			//---
			
			this.measureKind = "object";
			
			this.spatialObject = measureObject.getCRSSpatialObject();
			
			if (this.registeredObject == null)
			{
				addObject();
			}
			else
			{
				updateObject();
			}
			
			this.updateButtons();
		}
	}
	

	//
	// measuredPoint
	//
	
	public final void		measuredPoint(MeasureManager manager, ViewerMeasurement measurement)
	{
	}
	

	//
	// measuredPositions
	//
	
	public final void		measuredPositions(MeasureManager manager)
	{
		// Returns early only when the model is not a point model and the position is a point.
		// Other positions go on, and addObject's type check rejects a mismatch.
		MeasureObject measurePosition = manager.getMeasurePosition();
		
		if (measurePosition == null)
		{
			return;
		}
		else if ((this.objectType != 1) && (measurePosition.isSpatialPoint()))
		{
			return;
		}
		
		//---
		
		Message.print("RegistrationStep", "Measure positions from 3D-viewer");
		
		this.measureKind = "point";
		
		this.pointCoordinate = measurePosition.getCRSCoordinate();
		
		//---
		
		if (this.registeredObject == null)
		{
			// Same rule as for lines and areas: add on the first position, update afterwards.
			addObject();
		}
		else
		{
			updateObject();
		}
		
		//---
		
		this.updateButtons();
	}
	
	public final void		startedMeasure(MeasureManager manager)
	{
	}
	
	public final void		stoppedMeasure(MeasureManager manager)
	{
	}
	

	//////////////////////////////////////////////////////////////
	// MEASURE MANAGER PARAMETERS
	//////////////////////////////////////////////////////////////

	
	public final void		deactivatingMeasureFunction(MeasureManager manager)
	{
	}
	
	public final void		replaceMeasure(MeasureManager manager)
	{
	}

	public final boolean		canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager manager)
	{
		// Always returns true, whatever the manager state.
		return(true);
	}
}
