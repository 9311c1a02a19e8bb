/*
 * Builds the catalog panel's header and body. A combo chooses between mapping and reference
 * resources, a row of radio buttons picks the type within that side, and the matching CatalogTab
 * supplies the header's centre strip and the main view. No separate state is kept:
 * getSelectedCatalogTab works out the active tab from the combo and radio selections on every
 * call. setPluginPanel must run before any event is handled, because it creates the tabs array
 * that switchType and the combo handler walk. Each radio event goes through switchType, and the
 * combo handler does an equivalent refresh. Both stop selection on all tabs, rebuild the panels
 * and repaint the map canvas.
 */
package com.torvibex.app.ext.catalog2.control;

import com.torvibex.app.ext.catalog2.model.CatalogTypeViewer;
import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public final class CatalogPluginPanel implements ToolAction.Listener, ActionListener
{
	private ControlCenter controlCenter;

	private JPanel mainPanel;
	
	private ToolAction selectAction;
	
	/**
	 * One tab per CatalogTypeViewer, in the viewers' order. It stays null until setPluginPanel
	 * runs.
	 */
	private CatalogTab[] tabs;
	
	private JPanel northPanel;
	/**
	 * Holds the combo, the type radios and the select button. setNorthPanel clears northPanel
	 * first, so it re-adds this panel every time.
	 */
	private JPanel westPanel;
	private JComboBox resourceTypeCombo;
	/**
	 * setTypesButtons rebuilds this row with either the mapping radios or the reference radios,
	 * never both.
	 */
	private JPanel typeButtonsPanel;
	private JRadioButton noneMappingRadio;
	private JRadioButton uasMappingRadio;
	private JRadioButton indoorMappingRadio;
	private JRadioButton mobileMappingRadio;
	private JRadioButton obliqueMappingRadio;
	private JRadioButton terrestrialMappingRadio;
	private JRadioButton noneReferenceRadio;
	private JRadioButton allReferenceRadio;
	private JRadioButton vectorRadio;
	private JRadioButton imageRasterRadio;
	private JRadioButton pointCloudRadio;
	private JRadioButton meshRadio;
	private JButton selectButton;

	private JPanel centerPanel;

	public CatalogPluginPanel(ControlCenter controlCenter)
	{
		this.controlCenter = controlCenter;
		
		// Create the actions
		selectAction = ToolActionFactory.create("",
												"catalog.panel.overview.button.select",
												"Select",
												"Select on Map Canvas",
		                                        new ImageIcon(Resources.getImage("action_select.gif")),
		                                        this);
		
	    // DefaultComboBoxModel selects the first element added, so the panel starts on mapping
	    // resources. The rest of the class compares the ItemHolder keys, not the translated
	    // labels.
	    DefaultComboBoxModel model = new DefaultComboBoxModel();
	    model.addElement(new ItemHolder("resource_mapping",
	    		Settings.getLanguage("catalog.tab.resource_type.mapping", "Mapping Resources")));
	    model.addElement(new ItemHolder("resource_reference",
	    		Settings.getLanguage("catalog.tab.resource_type.reference", "Reference Resources")));
		resourceTypeCombo = OrbitComponents.createComboBox(model);
		resourceTypeCombo.addActionListener(this);

		// Create the mapping radio buttons
		noneMappingRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.tab.radiobutton.none", "None"));
		noneMappingRadio.addActionListener(this);
		// Both None radios start selected. Before any choice is made, getSelectedCatalogTab
		// returns null and the header shows no tab strip.
		noneMappingRadio.setSelected(true);
		
		uasMappingRadio = OrbitComponents.createRadioButton(MappingManager.getMappingShortDescription("uas"));
		uasMappingRadio.addActionListener(this);

		indoorMappingRadio = OrbitComponents.createRadioButton(MappingManager.getMappingShortDescription("indoor"));
		indoorMappingRadio.addActionListener(this);

		mobileMappingRadio = OrbitComponents.createRadioButton(MappingManager.getMappingShortDescription("mobile"));
		mobileMappingRadio.addActionListener(this);

		obliqueMappingRadio = OrbitComponents.createRadioButton(MappingManager.getMappingShortDescription("oblique"));
		obliqueMappingRadio.addActionListener(this);

		terrestrialMappingRadio = OrbitComponents.createRadioButton(MappingManager.getMappingShortDescription("terrestrial"));
		terrestrialMappingRadio.addActionListener(this);

		// Create the reference radio buttons 
		noneReferenceRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.tab.radiobutton.none", "None"));
		noneReferenceRadio.addActionListener(this);
		noneReferenceRadio.setSelected(true);
		
		allReferenceRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.tab.radiobutton.all", "All"));
		allReferenceRadio.addActionListener(this);
		
		vectorRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.tab.radiobutton.vector", "Vector"));
		vectorRadio.addActionListener(this);
		
		pointCloudRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.tab.radiobutton.pointcloud", "Point Cloud"));
		pointCloudRadio.addActionListener(this);

		meshRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.tab.radiobutton.mesh", "Mesh"));
		meshRadio.addActionListener(this);

		imageRasterRadio = OrbitComponents.createRadioButton(Settings.getLanguage("catalog.tab.radiobutton.image_raster", "Image / Raster"));
		imageRasterRadio.addActionListener(this);

		// Two separate groups keep one selection per resource type, so switching the combo back
		// restores the earlier radio. For example, pick Mobile, switch to reference, then switch
		// back to mapping, and the mobile tab is shown again.
		ButtonGroup mappingGroup = new ButtonGroup();
		mappingGroup.add(noneMappingRadio);
		mappingGroup.add(uasMappingRadio);
		mappingGroup.add(indoorMappingRadio);
		mappingGroup.add(mobileMappingRadio);
		mappingGroup.add(obliqueMappingRadio);
		mappingGroup.add(terrestrialMappingRadio);

		ButtonGroup referenceGroup = new ButtonGroup();
		referenceGroup.add(noneReferenceRadio);
		referenceGroup.add(allReferenceRadio);
		referenceGroup.add(vectorRadio);
		referenceGroup.add(pointCloudRadio);
		referenceGroup.add(meshRadio);
		referenceGroup.add(imageRasterRadio);

		// Create the west north part
		selectButton = selectAction.createButton(false, true, true);
		// The header is 35 pixels tall with 5-pixel borders top and bottom, which leaves 25
		// pixels. The 24x24 size and zero margins keep the icon button inside that.
		selectButton.setPreferredSize(new Dimension(24, 24));
		selectButton.setMargin(new Insets(0, 0, 0, 0));
		
		typeButtonsPanel = OrbitComponents.createPanel(new HorizontalLayout());
		
		westPanel = OrbitComponents.createPanel(new HorizontalLayout());
		westPanel.setBorder(new EmptyBorder(0, 0, 0, 30));
		westPanel.add(resourceTypeCombo, HorizontalLayout.place(0));
		westPanel.add(typeButtonsPanel, HorizontalLayout.place(20));
		westPanel.add(selectButton, HorizontalLayout.place(10));

		northPanel = OrbitComponents.createPanel(new BorderLayout());
		northPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		Components.setPreferredHeight(northPanel, 35);
		
		centerPanel = OrbitComponents.createPanel(new BorderLayout());
		
		// Create the main panel
		mainPanel = OrbitComponents.createPanel(new BorderLayout());
		mainPanel.add(northPanel, BorderLayout.NORTH);
		mainPanel.add(centerPanel, BorderLayout.CENTER);
	}

	/**
	 * returns the main panel
	 * 
	 * @return The Main Panel
	 */
	public final JComponent getComponent()
	{
		return mainPanel;
	}

	/**
	 * Set the types buttons radios
	 */
	private void setTypesButtons()
	{
	    // Cleared first because the row holds only one side's radios. The radio objects are
	    // reused, so their selection survives each rebuild.
	    typeButtonsPanel.removeAll();

	    String resourceType = getSelectedResourceType();
		if (resourceType.equals("resource_reference"))
		{
			typeButtonsPanel.add(noneReferenceRadio, HorizontalLayout.place(0));
			typeButtonsPanel.add(allReferenceRadio, HorizontalLayout.place(10));

			// In simplified import/upload mode only None, All, Point Cloud and Mesh are shown, and
			// the vector and image/raster radios stay out of the row.
			if (!controlCenter.isSimplifiedImportUpload())
			{
				typeButtonsPanel.add(vectorRadio, HorizontalLayout.place(10));
				typeButtonsPanel.add(imageRasterRadio, HorizontalLayout.place(10));
			}

			typeButtonsPanel.add(pointCloudRadio, HorizontalLayout.place(10));
			typeButtonsPanel.add(meshRadio, HorizontalLayout.place(10));
		}
		else
		{
			typeButtonsPanel.add(noneMappingRadio, HorizontalLayout.place(0));

			// A mapping radio is added only if the control center has that catalog type. With no
			// mapping types available, the row shows just None.
			if (controlCenter.hasCatalogType("catalog_uas_mapping"))
			{
				typeButtonsPanel.add(uasMappingRadio, HorizontalLayout.place(10));
			}

			if (controlCenter.hasCatalogType("catalog_indoor_mapping"))
			{
				typeButtonsPanel.add(indoorMappingRadio, HorizontalLayout.place(10));
			}

			if (controlCenter.hasCatalogType("catalog_mobile_mapping"))
			{
				typeButtonsPanel.add(mobileMappingRadio, HorizontalLayout.place(10));
			}

			if (controlCenter.hasCatalogType("catalog_oblique_mapping"))
			{
				typeButtonsPanel.add(obliqueMappingRadio, HorizontalLayout.place(10));
			}

			if (controlCenter.hasCatalogType("catalog_terrestrial_mapping"))
			{
				typeButtonsPanel.add(terrestrialMappingRadio, HorizontalLayout.place(10));
			}
		}

		// The children changed after the last layout, so revalidate lays the row out again and
		// repaint clears the removed radios.
		typeButtonsPanel.revalidate();
		typeButtonsPanel.repaint();
	}

	/**
	 * Set the north panel
	 */
	private void setNorthPanel()
	{
	    northPanel.removeAll();
	    northPanel.add(westPanel, BorderLayout.WEST);

		// The select button is enabled only while a tab is active. With None chosen, the header
		// shows only the west controls.
		CatalogTab catalogTab = getSelectedCatalogTab();
		if (catalogTab != null)
		{
			selectButton.setEnabled(true);
			northPanel.add(catalogTab.getNorthPanel(), BorderLayout.CENTER);
		}
		else
		{
			selectButton.setEnabled(false);
		}

        northPanel.revalidate();
        northPanel.repaint();
	}

	/**
	 * Set the center panel
	 */
	private void setCenterPanel()
	{
	    // With no active tab, the centre stays empty after removeAll.
	    centerPanel.removeAll();

	    CatalogTab catalogTab = getSelectedCatalogTab();
		if (catalogTab != null)
		{
			JComponent component = catalogTab.getComponent();
			centerPanel.add(component, BorderLayout.CENTER);
		}

        centerPanel.revalidate();
        centerPanel.repaint();
	}

	/**
	 * Select a resource type
	 * 
	 * @param resourceType
	 */
	private void selectResourceType(String resourceType)
	{
		// Matches on the ItemHolder key, not the label. An unknown key leaves the current
		// selection untouched.
		for (int index = 0; index < resourceTypeCombo.getModel().getSize(); index++)
		{
			Object object = resourceTypeCombo.getModel().getElementAt(index);
			if (object != null)
			{
				ItemHolder itemHolder = (ItemHolder) object;
				String itemObject = (String) (itemHolder.getObject());

				if (itemObject.equals(resourceType))
				{
					// Setting the index fires the combo's ActionEvent, so actionPerformed rebuilds
					// the radios and panels for the new resource type.
					resourceTypeCombo.setSelectedIndex(index);
					return;
				}
			}
		}	
	}
	
	/**
	 * Select a catalog type
	 * 
	 * @param catalogType
	 */
	public final void setSelectedCatalogType(String catalogType)
	{
		if (catalogType == null)
		{
			return;
		}

		// Each branch selects its radio before the resource type, so the combo event fired by
		// selectResourceType already sees the intended radio; switchType then pushes the type. For
		// example, catalog_uas_mapping selects the UAS radio, the mapping entry and type_aerial.
		// An unknown catalogType changes nothing.
		if (catalogType.equals("catalog_resources"))
		{
			allReferenceRadio.setSelected(true);
			selectResourceType("resource_reference");
			switchType("type_all");
		}
		else if (catalogType.equals("catalog_uas_mapping"))
		{
			uasMappingRadio.setSelected(true);
			selectResourceType("resource_mapping");
			switchType("type_aerial");
		}
		else if (catalogType.equals("catalog_indoor_mapping"))
		{
			indoorMappingRadio.setSelected(true);
			selectResourceType("resource_mapping");
			switchType("type_indoor");
		}
		else if (catalogType.equals("catalog_mobile_mapping"))
		{
			mobileMappingRadio.setSelected(true);
			selectResourceType("resource_mapping");
			switchType("type_mobile");
		}
		else if (catalogType.equals("catalog_oblique_mapping"))
		{
			obliqueMappingRadio.setSelected(true);
			selectResourceType("resource_mapping");
			switchType("type_oblique");
		}
		else if (catalogType.equals("catalog_terrestrial_mapping"))
		{
			terrestrialMappingRadio.setSelected(true);
			selectResourceType("resource_mapping");
			switchType("type_terrestrial");
		}
	}

	/**
	 * Return the selected resource types
	 * 
	 * @return String
	 */
	public final String getSelectedResourceType()
	{
		// Relies on the combo always having a selection, which the constructor's model provides.
		Object object = resourceTypeCombo.getSelectedItem();
		ItemHolder itemHolder = (ItemHolder) object;
		String itemObject = (String) (itemHolder.getObject());
		return itemObject;
	}

	/**
	 * Retourne la catalog tab qui est sélectionnée
	 * 
	 * @return CatalogTab
	 */
	public final CatalogTab getSelectedCatalogTab()
	{
		String resourceType = getSelectedResourceType();

		// On the reference side, every radio except None maps to the single catalog_resources tab.
		// All, Vector, Mesh and the rest differ only in the type that switchType passes to
		// setTypeReference.
		if (resourceType.equals("resource_reference"))
		{
			if (noneReferenceRadio.isSelected())
			{
				return null;
			}
			return getCatalogTab("catalog_resources");
		}
		else if (resourceType.equals("resource_mapping"))
		{
			if (noneMappingRadio.isSelected())
			{
				return null;
			}
			else if (uasMappingRadio.isSelected())
			{
				return getCatalogTab("catalog_uas_mapping");
			}
			else if (indoorMappingRadio.isSelected())
			{
				return getCatalogTab("catalog_indoor_mapping");
			}
			else if (mobileMappingRadio.isSelected())
			{
				return getCatalogTab("catalog_mobile_mapping");
			}
			else if (obliqueMappingRadio.isSelected())
			{
				return getCatalogTab("catalog_oblique_mapping");
			}
			else if (terrestrialMappingRadio.isSelected())
			{
				return getCatalogTab("catalog_terrestrial_mapping");
			}
		}

		// Reached for a resource key other than the two combo keys, or when no mapping radio is
		// selected.
		return null;
	}

	/**
	 * Return the catalog tab with the catalog type
	 * 
	 * @param catalogType
	 * @return CatalogTab
	 */
	public final CatalogTab getCatalogTab(String catalogType)
	{
		if (catalogType == null)
		{
			return null;
		}

		// Linear scan that returns the first tab whose type matches, or null if no tab has that
		// type.
		for (int index = 0; index < tabs.length; index++)
		{
			CatalogTab catalogTab = tabs[index];
			String tabType = catalogTab.getCatalogType();

			if (tabType.equals(catalogType))
			{
				return catalogTab;
			}
		}

		return null;
	}

	/**
	 * Create the catalog plugin panel
	 * 
	 * @param viewers
	 */
	public final void setPluginPanel(CatalogTypeViewer[] viewers)
	{
		// Replaces any previous tabs. The radio row is filled from the control center's catalog
		// types before each tab's setTab runs, and setNorthPanel then shows the header for the
		// current selection.
		tabs = new CatalogTab[viewers.length];

		for (int index = 0; index < viewers.length; index++)
		{
			CatalogTypeViewer viewer = viewers[index];
			
			Message.print("CatalogPluginPanel", "- Create tab for catalog type : " + viewer.getCatalogType());

			CatalogTab catalogTab = new CatalogTab(controlCenter, viewer);
			tabs[index] = catalogTab;
		}
		
		setTypesButtons();
		
		for (int index = 0; index < tabs.length; index++)
		{
			CatalogTab catalogTab = tabs[index];
			catalogTab.setTab();
		}
		
		setNorthPanel();
	}

	/**
	 * Switch to the given type for the selected resource type and refresh the panels
	 */
	public final void switchType(String type)
	{
		// The type goes to whichever side the combo shows. The None radios pass null here.
		String resourceType = getSelectedResourceType();
		if (resourceType.equals("resource_reference"))
		{
			controlCenter.setTypeReference(type);
		}
		else if (resourceType.equals("resource_mapping"))
		{
			controlCenter.setTypeMapping(type);
		}

		// Stops any selection in progress on every tab before the view changes.
		for (int index = 0; index < tabs.length; index++)
		{
			tabs[index].stopSelecting();
		}

		setNorthPanel();
		setCenterPanel();

		// Read after the panels are rebuilt. With no active tab, the control center's table type
		// is set to null instead.
		CatalogTab catalogTab = getSelectedCatalogTab();
		if (catalogTab != null)
		{
			catalogTab.switchType();
		}
		else
		{
			controlCenter.setTableType(null);
		}

		// Sub-tab panels and the map canvas are refreshed last, once the tab state is settled.
		controlCenter.setSubTabPanels();
        controlCenter.repaintMapcanvas();
	}

	@Override
	public final void actionPerformed(ActionEvent e)
	{
		// Unlike switchType, this sends no type to the control center. The new side's radios keep
		// their earlier selection, and the table type is set before the radio row is rebuilt.
		if (resourceTypeCombo == e.getSource())
		{
			CatalogTab catalogTab = getSelectedCatalogTab();
			if (catalogTab != null)
			{
				catalogTab.setTableType();
			}
			else
			{
				controlCenter.setTableType(null);
			}

			for (int index = 0; index < tabs.length; index++)
			{
				tabs[index].stopSelecting();
			}

			setTypesButtons();
			setNorthPanel();
			setCenterPanel();

			catalogTab = getSelectedCatalogTab();
			if (catalogTab != null)
			{
				catalogTab.switchType();
			}

			controlCenter.setSubTabPanels();
	        controlCenter.repaintMapcanvas();
		}
		else if (noneMappingRadio == e.getSource())
		{
			// Both None radios call switchType with null, which leaves no active tab.
			switchType(null);
		}
		else if (uasMappingRadio == e.getSource())
		{
			switchType("type_aerial");
		}
		else if (indoorMappingRadio == e.getSource())
		{
			switchType("type_indoor");
		}
		else if (mobileMappingRadio == e.getSource())
		{
			switchType("type_mobile");
		}
		else if (obliqueMappingRadio == e.getSource())
		{
			switchType("type_oblique");
		}
		else if (terrestrialMappingRadio == e.getSource())
		{
			switchType("type_terrestrial");
		}
		else if (noneReferenceRadio == e.getSource())
		{
			switchType(null);
		}
		else if (allReferenceRadio == e.getSource())
		{
			switchType("type_all");
		}
		else if (vectorRadio == e.getSource())
		{
			switchType("type_vector");
		}
		else if (pointCloudRadio == e.getSource())
		{
			switchType("type_pointcloud");
		}
		else if (meshRadio == e.getSource())
		{
			switchType("type_mesh");
		}
		else if (imageRasterRadio == e.getSource())
		{
			switchType("type_image_raster");
		}
	}

	@Override
	public final void actionPerformed(ToolAction action)
	{
		// Only the select action is handled, and it starts selection on the control center.
		if (action == selectAction)
		{
			controlCenter.startSelecting();
		}
	}

}
