package com.torvibex.orbitx.uif.datasetproperties.general;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetProperties;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.tags.DataSetTags;
import com.torvibex.orbitx.pointcloud.format.opc.file3.ResetCRS;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.crschooser.CRSUtil;
import com.torvibex.orbitx.uif.datasetlist.ResourceDataType;
import com.torvibex.orbitx.uif.datasetproperties.DataSetPropertiesView;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.util.DataSetUtil;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.scalerange.ScaleRangeSelection;
import com.torvibex.orbitx.uif.util.tags.TagsChooser;
import com.torvibex.orbitx.uif.util.tags.TagsManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitBorders;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * General properties view of the layer
 */
public class DataSetGeneralProperties implements ToolAction.Listener {
	private I_DataSet dataSet;
	private UIFDesktop desktop;

	private JComponent component;

	private JPanel propertiesPanel;
	private JLabel nameLabel;
	private JTextField nameField;
	private JLabel fileTypeLabel;
	private JLabel fileNameLabel;
	private JLabel spacerLabel;
	private ToolAction openLocationAction;
	private JButton openLocationButton;
	private JLabel formatLabel;
	private JLabel formatValueLabel;
	private JLabel typeLabel;
	private JLabel typeValueLabel;
	private JLabel locationLabel;
	private JLabel locationValueLabel;

	private JLabel crsLabel;
	private JLabel crsValueLabel;
    private JLabel additionalCrsValueLabel;
	private ToolAction chooseCrsAction;
    private ToolAction applyMapCrsAction;
	private JPanel crsPanel;

	private JLabel crsHeaderLabel;
	private JLabel crsHeaderValueLabel;
	private ToolAction changeCrsHeaderAction;
	private ToolAction clearCrsHeaderAction;
	private JPanel crsHeaderPanel;

	private JTextField tagsField;
	private ToolAction chooseTagsAction;

    private ScaleRangeSelection scaleRangeSelection;


	/**
	 * Create a new instance of GeneralProperties
	 *
	 * @param desktop Desktop
	 */
	public DataSetGeneralProperties(UIFDesktop desktop) {
		this.desktop = desktop;

		// Every action reports to this object; actionPerformed dispatches by comparing action
		// identity.
		openLocationAction = ToolActionFactory.create("", "datasetproperties.general.open_file_location", "Open File Location", "Open the location of the file.", this);

        chooseTagsAction = ToolActionFactory.create("", "datasetproperties.general.choosetags", "Choose", "Choose Tags for this resource.", this);

		chooseCrsAction = ToolActionFactory.create("", "datasetproperties.general.choosecrs", "Choose", "Choose a CRS for this dataset.", this);
        applyMapCrsAction = ToolActionFactory.create("", "datasetproperties.general.applymapcrs", "Apply to Map CRS", "Apply dataset CRS to Map CRS.", this);

		changeCrsHeaderAction = ToolActionFactory.create("", "datasetproperties.general.change_crs_header", "Change", "Change the Point Cloud CRS header", this);
		clearCrsHeaderAction = ToolActionFactory.create("", "datasetproperties.general.clear_crs_header", "Clear", "Clear the Point Cloud CRS header", this);

		nameLabel = OrbitComponents.createLabel(Settings.getLanguage("datasetproperties.general.username.label", "Display Name"));
		fileTypeLabel = OrbitComponents.createLabel(Settings.getLanguage("datasetproperties.general.file.label", "File"));
		spacerLabel = OrbitComponents.createLabel(" ");
		formatLabel = OrbitComponents.createLabel(Settings.getLanguage("datasetproperties.general.format.label", "Format"));
		typeLabel = OrbitComponents.createLabel(Settings.getLanguage("datasetproperties.general.type.label", "Type"));
		locationLabel = OrbitComponents.createLabel(Settings.getLanguage("datasetproperties.general.location.label", "Location"));
		crsLabel = OrbitComponents.createLabel(Settings.getLanguage("datasetproperties.general.crs.label", "CRS"));
		crsHeaderLabel = OrbitComponents.createLabel(Settings.getLanguage("datasetproperties.general.crs_header.label", "CRS Header"));

		nameField = OrbitComponents.createTextField(24);
        tagsField = OrbitComponents.createTextField(24);

		fileNameLabel = OrbitComponents.createLabel();
		formatValueLabel = OrbitComponents.createLabel();
		typeValueLabel = OrbitComponents.createLabel();
		locationValueLabel = OrbitComponents.createLabel();

		crsValueLabel = OrbitComponents.createLabel();
		crsHeaderValueLabel = OrbitComponents.createLabel();
        additionalCrsValueLabel = OrbitComponents.createLabel();

		openLocationButton = openLocationAction.createButton();
		// All action buttons get the same preferred height of 22.
		Components.setPreferredHeight(openLocationButton, 22);

		JButton tagsButton = chooseTagsAction.createButton();
        Components.setPreferredHeight(tagsButton, 22);

		JButton chooseCrsButton = chooseCrsAction.createButton();
		Components.setPreferredHeight(chooseCrsButton, 22);

        JButton applyMapCrsButton = applyMapCrsAction.createButton();
        Components.setPreferredHeight(applyMapCrsButton, 22);

		JButton changeCrsHeaderButton = changeCrsHeaderAction.createButton();
		Components.setPreferredHeight(changeCrsHeaderButton, 22);

		JButton clearCrsHeaderButton = clearCrsHeaderAction.createButton();
		Components.setPreferredHeight(clearCrsHeaderButton, 22);

		crsPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
		crsPanel.add(crsValueLabel, HorizontalLayout.place(0));
		crsPanel.add(chooseCrsButton, HorizontalLayout.place(3));
        crsPanel.add(applyMapCrsButton, HorizontalLayout.place(3));
        crsPanel.add(additionalCrsValueLabel, HorizontalLayout.place(0));

		crsHeaderPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
		crsHeaderPanel.add(crsHeaderValueLabel, HorizontalLayout.place(0));
		crsHeaderPanel.add(changeCrsHeaderButton, HorizontalLayout.place(3));
		crsHeaderPanel.add(clearCrsHeaderButton, HorizontalLayout.place(3));

		propertiesPanel = OrbitComponents.createPanel(new TableLayout(2));
		propertiesPanel.setBorder(OrbitBorders.createTitledBorder(Settings.getLanguage("datasetproperties.general.title", "Properties")));

		// Creates Tags panel and put the text and button inside.
        JPanel tagsPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        tagsPanel.add(tagsField, HorizontalLayout.place(0));
        tagsPanel.add(tagsButton, HorizontalLayout.place(3));

        // Creates the panel containing the tags panel
        JPanel tagsContainerPanel = OrbitComponents.createPanel(new TableLayout(1));
        tagsContainerPanel.setBorder(OrbitBorders.createTitledBorder(Settings.getLanguage("datasetproperties.general.tags.title", "Tags")));
        tagsContainerPanel.add(tagsPanel);

		scaleRangeSelection = new ScaleRangeSelection();

		JPanel panel = OrbitComponents.createPanel(new BorderLayout());
		panel.add(propertiesPanel, BorderLayout.NORTH);
		panel.add(tagsContainerPanel, BorderLayout.CENTER);

        panel.add(scaleRangeSelection.getComponent(), BorderLayout.SOUTH);

		// Create the main component and add the panel in it.
		component = OrbitComponents.createPanel(new BorderLayout());
		component.add(panel, BorderLayout.CENTER);

		String title = Settings.getLanguage("datasetproperties.scalerange.title", "Scale Range Limits");
		scaleRangeSelection.getComponent().setBorder(OrbitBorders.createTitledBorder(title));

        // Shows the properties.
		updateView();
	}


	/**
	 * Returns the component of this view.
	 *
	 * @return Panel to be added in the UI.
	 */
	public JComponent getComponent() {
		return component;
	}


	/**
	 * Layout the fields in the Properties panel.
	 */
	private void layout() {
		// TableLayout(2) fills two columns, so components must be added in label/value pairs.
		// spacerLabel fills the label column so the open-location button sits under the file name.
		propertiesPanel.removeAll();

		propertiesPanel.add(nameLabel);
		propertiesPanel.add(nameField);

		propertiesPanel.add(fileTypeLabel);
		propertiesPanel.add(fileNameLabel);

		propertiesPanel.add(spacerLabel);
		propertiesPanel.add(openLocationButton);

		propertiesPanel.add(formatLabel);
		propertiesPanel.add(formatValueLabel);

		propertiesPanel.add(typeLabel);
		propertiesPanel.add(typeValueLabel);

		propertiesPanel.add(locationLabel);
		propertiesPanel.add(locationValueLabel);

		propertiesPanel.add(crsLabel);
		propertiesPanel.add(crsPanel);

		// The CRS header row exists only for point clouds, so the row set depends on the dataset.
		// That is why the panel is emptied and rebuilt on every refresh.
		boolean isPointCloud = ResourceUtils.isPointCloudDataSet(dataSet);

		if (isPointCloud) {
			propertiesPanel.add(crsHeaderLabel);
			propertiesPanel.add(crsHeaderPanel);
		}

		propertiesPanel.revalidate();
		propertiesPanel.repaint();
	}


	/**
	 * Clears the fields of properties.
	 */
	private void clearFields() {
		nameField.setText("");
		tagsField.setText("");
		fileNameLabel.setText("");
		formatValueLabel.setText("");
		typeValueLabel.setText("");
		locationValueLabel.setText("");
		crsValueLabel.setText("");
		// With no dataset or no description, every CRS and header action is disabled.
		chooseCrsAction.setEnabled(false);
        applyMapCrsAction.setEnabled(false);
        additionalCrsValueLabel.setText("");
		crsHeaderValueLabel.setText("");
		changeCrsHeaderAction.setEnabled(false);
		clearCrsHeaderAction.setEnabled(false);
        scaleRangeSelection.setShowAlways();
	}


	/**
	 * Returns the tags associated to the resource.
     *
     * @param file The mapping project file if exists, null else.
     *
     * @param dataSet DataSet, could be local.
     * @return The tags of the dataset.
	 */
	private static String readTags(File file, I_DataSet dataSet) {
		// Tags come from the mapping project file when one is given, otherwise from the dataset
		// description. Any exception is logged and null is returned.
		try {
			if (file != null) {
				return DataSetTags.getTags(file.getAbsolutePath());
			} else {
				return dataSet.getDataSetDescription().getTags();
			}
		} catch(Exception e) {
			Message.printError("DataSetGeneralProperties", e, "Error while get tags.");
			return null;
		}
	}


    /**
     * Shows the properties of the dataset in the UI.
     */
    private void updateView() {
		// Returns when the UI has not been built yet. The constructor calls this only after
		// component is assigned.
		if (component == null) {
			return;
		}

        // Lays out the properties' fields to be displayed.
		layout();

        // Gets values to be shown
        if (dataSet != null) {

			// Get existing MappingProjectFile if needed; null else.
			File mappingProjectFile = MappingManager.getMappingProjectFile(desktop, dataSet);

            // Get the file's description.
            DataSetDescription description = null;
            DataSetProperties properties = null;
			String tags = null;
			// If any of these reads throws, description or properties stay null and the null check
			// below clears all fields instead of showing partial values.
			try {
                description = dataSet.getDataSetDescription();
                properties = dataSet.getDataSetProperties();
				tags = readTags(mappingProjectFile, dataSet);
			} catch (Exception e) {
				Message.printError("DataSetGeneralProperties", "Error while updating general properties");
			}

            // Enables/disables actions in the content depending of the file's properties.
            boolean local = dataSet.isLocal();
            // The whole component is enabled only for a local dataset whose description and
            // properties were both read. Otherwise every control is disabled.
            if (local && description != null && properties != null) {
                Components.setEnabled(component, true);
            } else {
                Components.setEnabled(component, false);
            }

            // Clear properties fields and returns if no description or no properties
            if (description == null || properties == null) {
                clearFields();
                return;
            }

			crsValueLabel.setText(CRSUtil.describeCRS(description.getCRS()));
            additionalCrsValueLabel.setText(describeAdditionalCrs(description));

			// Resets the header row before the point-cloud check so values or enabled state from a
			// previous point-cloud dataset never remain.
			crsHeaderLabel.setEnabled(false);
            crsHeaderValueLabel.setText("");
            crsHeaderValueLabel.setEnabled(false);
            changeCrsHeaderAction.setEnabled(false);
            clearCrsHeaderAction.setEnabled(false);

			if (ResourceUtils.isPointCloudDataSet(description)) {
				crsHeaderLabel.setEnabled(true);
				String crsHeader = PointCloudUtils.getCRSHeader(dataSet.getDataSetName());
				crsHeaderValueLabel.setText(CRSUtil.describeCRS(crsHeader));
				crsHeaderValueLabel.setEnabled(true);
				// If a mapping project file exists, we cannot change CRS in the dataset itself.
				if (mappingProjectFile != null) {
					changeCrsHeaderAction.setEnabled(false);
					clearCrsHeaderAction.setEnabled(false);
				} else {
					changeCrsHeaderAction.setEnabled(true);
					clearCrsHeaderAction.setEnabled(crsHeader != null);
				}
			}

            // Display the name.
            nameField.setText(description.getUserName());

			// Display the tags.
			tagsField.setText(tags);

            // Display the file type.
            if (local) {
                // The same label shows "File" for local datasets and "DataSet" otherwise.
                fileTypeLabel.setText(Settings.getLanguage("datasetproperties.general.file.label", "File"));
            } else {
                fileTypeLabel.setText(Settings.getLanguage("datasetproperties.general.dataset.label", "DataSet"));
            }

			// Display the file name, with placeholders replaced for mixed reality meshes.
			String fileName = description.getDataSetName();
			// Mixed reality mesh names contain placeholders, which are replaced before display.
			// Open-location does the same before taking the parent folder.
			if (ResourceUtils.isMixedRealityMesh(dataSet)) {
				fileName = GLUtils.replacePlaceHolder(fileName);
			}
			fileNameLabel.setText(fileName);

            // Display the formats, if exists.
            String storageFormat = description.getStorageFormat();
            // A null format becomes "" so toLowerCase() always has a string to work on.
            if (storageFormat == null) {
                // Clear the field if no format.
                storageFormat = "";
            }
            formatValueLabel.setText(storageFormat.toLowerCase());

			// Display the type.
			String type = ResourceDataType.getDataSetType(dataSet);
            typeValueLabel.setText(type);

            // Displays the location.
			DataSetLocation location = dataSet.getDataSetLocation();
			// Shown as type, then " ; ", then the location.
			locationValueLabel.setText(location.getType() + " ; " + location.getLocation());

			// Set the scale range info.
			if (mappingProjectFile != null) {
				// If there is a mapping project file, clear the field and disables scaleRangeSelection.
				scaleRangeSelection.clear();
				scaleRangeSelection.setEnabled(false);
			} else {
				// Otherwise, display the info.
				scaleRangeSelection.set(location, description);
			}

            // With a mapping project file, renaming also needs the dataset's own file to exist,
            // since the name is saved into that file. The CRS is never chosen here.
            if (mappingProjectFile != null) {
				// We can rename the resource only if there is a local file associated
				// to the resource; its CRS cannot be chosen.
				nameField.setEnabled(location.isLocal() && FileSystem.exists(dataSet.getDataSetName()));
				chooseCrsAction.setEnabled(false);
			} else {
				// We can rename the existing resource only if it is local.
				nameField.setEnabled(location.isLocal());
				// We can choose CRS only if the resource is local.
				chooseCrsAction.setEnabled(location.isLocal());
			}

			// We can modify the tags if the related resource is local.
            tagsField.setEnabled(location.isLocal());
            chooseTagsAction.setEnabled(location.isLocal());

			// Applying to the map needs a dataset CRS, so this is enabled only when getCRS() is
			// non-null.
			applyMapCrsAction.setEnabled(description.getCRS()!=null);
        } else {
            // Clear the fields if no dataset
            clearFields();
        }
    }


    /**
     * Returns the Additional CRSs of a DataSetDescription as String.
     *
     * @param description DataSetDescription
     * @return Additional CRSs as String.
     */
    private static String describeAdditionalCrs(DataSetDescription description) {
        // Each additional CRS code gets an "EPSG:" prefix. For example {"4326", "3857"} gives
        // "Additional CRS : EPSG:4326, EPSG:3857", using the label from Settings. A null or empty
        // array gives "".
        List<String> eventCrsName = new ArrayList<String>();

        String[] eventCrs = description.getAdditionalCRSs();
        if (eventCrs != null) {
            for (String additionalCrs : eventCrs) {
                eventCrsName.add("EPSG:" + additionalCrs);
            }
        }

        if (eventCrsName.size() == 0) {
            return "";
        }
        String results = Settings.getLanguage("datasetproperties.general.additionalcrs.label", "Additional CRS");
        results += " : " + Strings.join(eventCrsName.toArray(new String[]{}), ", ");
        return results;
    }


	/**
	 * Clears the displayed object.
	 */
	public void clearObject() {
		dataSet = null;
		updateView();
	}


	/**
	 * Sets the layer for this view.
	 *
	 * @param dataSet DataSet
	 */
	public void setDataSet(I_DataSet dataSet) {
		try {
			// Refreshes only when DataSetUtil.same reports a different dataset, so setting the
			// same dataset again keeps the current field contents; setProperties forces a refresh.
			// Any exception is logged and this.dataSet may already hold the new value.
			if (!DataSetUtil.same(this.dataSet, dataSet)) {
				// set the layer
				this.dataSet = dataSet;

				// show the properties of the layer
				updateView();
			}
		} catch (Exception e) {
			Message.printError("DataSetGeneralProperties", e, "Error while setting dataset.");
		}
	}



    /**
	 * Updates the properties of the dataset.
     * Nothing to do if no dataset.
	 */
	public void updateProperties() {
		try {
			if (dataSet != null && dataSet.getDataSetDescription() != null) {
				// If it is a mapping project file, we modify it and save it.
				File mappingProjectFile = MappingManager.getMappingProjectFile(desktop, dataSet);
				// Without a mapping project file, name, tags and scale limits are written into the
				// dataset's own descriptor.
				if (mappingProjectFile == null) {
					// Get and edit the description of the dataset.
					DataSetDescription description = dataSet.getDataSetDescription();
					DataSetDescription newDescription = description.copy();

					// get the new scale range limits.
					scaleRangeSelection.get(newDescription.getScaleLimits());

					// set the new name.
					newDescription.setUserName(nameField.getText());

					// Update the tags
					newDescription.setTags(TagsManager.checkStringTags(tagsField.getText()));

					// Save properties of the resource in the dataset file.
                    String dataSetFilePath = dataSet.getDataSetName();
					// The dataset gets the new description only after saving returns. If saving
					// throws, the catch below leaves the dataset's description unchanged.
					DataSetPropertiesView.saveResourceDescriptor(dataSetFilePath, newDescription, dataSet.getModelDefinitions());

					// Set the new DataSetDescription to the DataSet.
					dataSet.setDataSetDescription(newDescription);
				} else {
					// With a mapping project file, only the tags go into the project file. It gets
					// a fresh description and no model definitions.
					DataSetDescription description = new DataSetDescription(mappingProjectFile.getAbsolutePath());

					// Update the tags
					description.setTags(TagsManager.checkStringTags(tagsField.getText()));

					// Save properties of the resource in the mapping project file.
					DataSetPropertiesView.saveResourceDescriptor(mappingProjectFile.getAbsolutePath(), description, new ModelDefinition[0]);

					File fileResource;
					// fileResource is assigned only when the dataset is local. The display name is
					// then saved into the mapped file, and only if that file exists.
					if (dataSet.isLocal() && (fileResource = new File(dataSet.getDataSetName())).exists()) {
						DataSetDescription mappedDescription = dataSet.getDataSetDescription().copy();
						mappedDescription.setUserName(nameField.getText());

						// Save mapped file properties.
						DataSetPropertiesView.saveResourceDescriptor(fileResource.getAbsolutePath(), mappedDescription, dataSet.getModelDefinitions());

						// Set the new DataSetDescription to the DataSet.
						dataSet.setDataSetDescription(mappedDescription);
					}
				}
                // update the view.
                updateView();

                // Repaint the viewport.
                desktop.getViewportComponent().render(true);
			}
		} catch (Exception e) {
			Message.printError("DataSetGeneralProperties", e, "Error while updating dataset properties!");
		}
	}


	/**
	 * Sets the properties in the UI.
	 */
	public void setProperties() {
		// show the properties
		updateView();
	}


	@Override
	public void actionPerformed(ToolAction action) {
		// Actions are told apart by identity against the fields created in the constructor.
		if (action == openLocationAction) {
			// open the location for the dataset
			try {
				if (dataSet != null && dataSet.getDataSetDescription() != null && dataSet.isLocal()) {
					// If it is a mapping project file, we open the project resource.
					File mappingProjectFile = MappingManager.getMappingProjectFile(desktop, dataSet);
					if (mappingProjectFile != null) {
						// This is java.awt.Desktop; the local variable hides the UIFDesktop field
						// inside this block. The folder opened is the one containing the mapping
						// project file.
						Desktop desktop = Desktop.getDesktop();
						desktop.open(mappingProjectFile.getParentFile());
					} else {
						DataSetDescription description = dataSet.getDataSetDescription();
						String dataSetName = description.getDataSetName();
						if (ResourceUtils.isMixedRealityMesh(dataSet)) {
							dataSetName = GLUtils.replacePlaceHolder(dataSetName);
						}
						Desktop desktop = Desktop.getDesktop();
						// Opens the folder that contains the dataset file, not the file itself.
						desktop.open(new File(dataSetName).getParentFile());
					}
				}
			} catch (Exception e) {
				Message.printError("DataSetGeneralProperties", e, "Error while open file location!");
			}
		} else if(action == chooseCrsAction){
			// choose CRS for the dataset
			try {
				if (dataSet != null && dataSet.getDataSetDescription() != null) {
					// Show CRS dialog
					String crs = CRSChooser.editCRS(desktop, component, dataSet.getDataSetDescription().getCRS());

					DataSetDescription description = dataSet.getDataSetDescription();
					DataSetDescription newDescription = description.copy();
					newDescription.setCRS(crs);

					// Save properties of the resource in the dataset file.
					DataSetPropertiesView.saveResourceDescriptor(dataSet.getDataSetName(), newDescription, dataSet.getModelDefinitions());

					// Set the new DataSetDescription to the DataSet.
					dataSet.setDataSetDescription(newDescription);

					updateView();
					desktop.getViewportComponent().render(true);
				}
			} catch (Exception e) {
				Message.printError("DataSetGeneralProperties", e, "Error while choose CRS of the dataset!");
			}
        } else if (action == applyMapCrsAction) {
            // apply the dataset CRS to the map
            try {
                if (dataSet != null && dataSet.getDataSetDescription() != null) {
                    // The current map CRS is read before the change and passed along with the new
                    // one.
                    String oldCrs = desktop.getViewportComponent().getViewport().getViewDefinition().getCRS();
                    String newCrs = dataSet.getDataSetDescription().getCRS();
                    CRSUtil.setMapCRS(desktop.getViewportComponent(), oldCrs, newCrs);
                }
            } catch (Exception e) {
                Message.printError("DataSetGeneralProperties", e, "Error while apply Map CRS!");
            }
		} else if (action == chooseTagsAction) {
			// Choose tags for the dataset
			try {
				if (dataSet != null && dataSet.getDataSetDescription() != null) {
					// Show Tags dialog
					String tags = TagsChooser.editTags(desktop, component, tagsField.getText());

					// Get existing MappingProjectFile if needed; null else.
					File mappingProjectFile = MappingManager.getMappingProjectFile(desktop, dataSet);

					DataSetDescription newDescription;
					// Without a mapping project file, the tags go into the dataset's descriptor
					// and description.
					if (mappingProjectFile == null) {
						newDescription = dataSet.getDataSetDescription().copy();
						newDescription.setTags(tags);

						// Save properties of the resource in the dataset file.
						DataSetPropertiesView.saveResourceDescriptor(dataSet.getDataSetName(), newDescription, dataSet.getModelDefinitions());

						// Set the new DataSetDescription to the DataSet.
						dataSet.setDataSetDescription(newDescription);
					} else {
						// With a mapping project file, the tags are saved only in that file and
						// the dataset's description is left as it is. updateView then reads them
						// back through readTags.
						newDescription = new DataSetDescription(mappingProjectFile.getAbsolutePath());
						newDescription.setTags(tags);

						// Save the tags in the mapping project file.
						DataSetPropertiesView.saveResourceDescriptor(mappingProjectFile.getAbsolutePath(), newDescription, new ModelDefinition[0]);
					}

					updateView();
					desktop.getViewportComponent().render(true);
				}
			} catch (Exception e) {
				Message.printError("DataSetGeneralProperties", e, "Error while choose Tags of the dataset!");
			}
		} else if (action == changeCrsHeaderAction) {
			try {
				if (dataSet != null) {
					String crsHeader = PointCloudUtils.getCRSHeader(dataSet.getDataSetName());
					String crs = CRSChooser.editCRS(desktop, component, crsHeader);
					// Rewrites the CRS header of the file named by the dataset. updateView then
					// reads the header back.
					ResetCRS.resetFileCRS(dataSet.getDataSetName(), crs);
					updateView();
                }
            } catch (Exception e) {
                Message.printError("DataSetGeneralProperties", e, "Error while changing header CRS!");
            }
        } else if (action == clearCrsHeaderAction) {
            try {
                if (dataSet != null) {
                    // Passing null as the CRS clears the header.
                    ResetCRS.resetFileCRS(dataSet.getDataSetName(), null);
                    updateView();
                }
            } catch (Exception e) {
                Message.printError("DataSetGeneralProperties", e, "Error while clearing header CRS!");
            }
        }
	}
}
