/*
 * Builds the search bar: a combo box of search queries next to a result panel, plus a map overlay
 * added to the desktop's 2D viewport. `fillComboBox` fills the combo box, with a "- Choose -"
 * entry first. Picking a query loads its stored autocomplete values from an ini file and resets
 * its search values. It then creates a `SearchControl` matching the query's type string and shows
 * that control's panel in the result panel. `setLocation` moves the overlay's marker and
 * re-renders the viewport.
 */
package com.torvibex.app.ext.search_location.components;

import com.torvibex.app.ext.search_location.SearchLocationExtension;
import com.torvibex.app.ext.search_location.model.SearchQuery;
import com.torvibex.app.ext.search_location.overlay.SearchMap2DOverlay;
import com.torvibex.app.ext.search_location.types.SearchAddressRange;
import com.torvibex.app.ext.search_location.types.SearchControl;
import com.torvibex.app.ext.search_location.types.SearchCoordinate;
import com.torvibex.app.ext.search_location.types.SearchGeocodingService;
import com.torvibex.app.ext.search_location.types.SearchIntersection;
import com.torvibex.app.ext.search_location.types.SearchLocation;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class SearchPanel
	implements ItemListener
{
	/** Layout horizontal. */
	public static final int LAYOUT_HORIZONTAL = 0;
	/** Layout vertical. */
	public static final int LAYOUT_VERTICAL = 1;
	
	/** Search location extension. */
	private SearchLocationExtension extension;
	/** Main panel. */
	private JPanel panel;
	/** Combo box. */
	private JComboBox<ItemHolder> comboBox;
	/** Result panel. */
	private JPanel resultPanel;
	/** Map overlay. */
	private SearchMap2DOverlay overlay;
	/** Search location control. */
	private SearchControl searchControl;
	
	/**
	 * Create a new SearchPanel.
	 * @param s Search location extension.
	 * @param layout Layout.
	 */
	public SearchPanel(SearchLocationExtension s, int layout)
	{
		extension = s;
		
		comboBox = OrbitComponents.createComboBox();
		comboBox.addItemListener(this);
		
		resultPanel = OrbitComponents.createPanel(new BorderLayout());
		
		JPanel cp = OrbitComponents.createPanel(new BorderLayout());
		cp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JPanel p;
		// Any layout value other than `LAYOUT_HORIZONTAL` falls through to the vertical layout.
		if(layout == LAYOUT_HORIZONTAL)
		{
			p = OrbitComponents.createPanel(new HorizontalLayout());
			p.add(comboBox, HorizontalLayout.place(0));
			p.add(resultPanel, HorizontalLayout.place(5));
		}
		else
		{
			p = OrbitComponents.createPanel(new VerticalLayout());
			p.add(comboBox, VerticalLayout.place(0));
			p.add(resultPanel, VerticalLayout.place(5));
		}
		cp.add(p, BorderLayout.CENTER);
		
		panel = OrbitComponents.createPanel(new BorderLayout());
		panel.add(cp, BorderLayout.NORTH);
		
		// The overlay is registered once, here, so the extension must already supply a desktop
		// with a 2D viewport when the panel is built.
		overlay = new SearchMap2DOverlay(extension);
		UIFDesktop desktop = getDesktop();
		desktop.getViewportComponent2D().addOverlay(overlay);
	}
	
	/**
	 * Get desktop.
	 * @return UIF desktop.
	 */
	public UIFDesktop getDesktop()
	{
		return extension.getDesktop();
	}
	
	/**
	 * Get Orbit client.
	 * @return Orbit client.
	 */
	public I_OrbitClient getOrbitClient()
	{
		return extension.getOrbitClient();
	}
	
	/**
	 * Get main panel.
	 * @return Main panel.
	 */
	public JPanel getComponent()
	{
		return panel;
	}
	
	/**
	 * Set location.
	 * @param point Coordinates for map overlay.
	 * Use null to clear map overlay.
	 */
	public void setLocation(CRSSpatialObject point)
	{
		overlay.setLocation(point);
		// The viewport is rendered again so the changed or cleared overlay shows at once.
		getDesktop().getViewportComponent2D().render(false);
	}
	
	/**
	 * Fill combo box with search queries.
	 */
	public void fillComboBox(ArrayList<SearchQuery> searchQueries)
	{
		DefaultComboBoxModel<ItemHolder> m =
			new DefaultComboBoxModel<ItemHolder>();
		// The placeholder holds a null object; selecting it leaves `searchControl` null, so the
		// result panel is emptied.
		String name = "- Choose -";
		ItemHolder holder = new ItemHolder(null, name);
		m.addElement(holder);
		
		for(int i=0 ; i<searchQueries.size() ; i++)
		{
			SearchQuery sq = searchQueries.get(i);
			String nm = sq.getLabel();
			ItemHolder h = new ItemHolder(sq, nm);
			m.addElement(h);
		}
		
		comboBox.setModel(m);
	}
	
	/**
	 * Read autocomplete values from a file.
	 * Return null if no values are available.
	 * @param pattern Pattern for file name.
	 * @param name Name.
	 * @return Autocomplete values.
	 */
	private static ArrayList<String> readAutocompleteValues(String pattern,
		String name)
	{
		try
		{
			// When the resolved directory does not exist, null is returned with no message; only a
			// missing file inside it is reported.
			String pp = Settings.replaceMetaMappings(pattern);
			File path = new File(pp);
			
			if(!path.exists())
			{
				return null;
			}
			
			// The file is named after the query's data set, so data set "streets" reads
			// "streets.ini" from that directory.
			File f = new File(path, name + ".ini");
			
			if(!f.exists())
			{
				Message.print(
					"SearchPanel",
					"No file with autocomplete values : " + f.getAbsolutePath());
				return null;
			}
			
			Properties prop = Resources.getProperties(f.getAbsolutePath());
			// Only the property keys become values, and their values are ignored. The list follows
			// the `Properties` hash order, not the order of lines in the file.
			Set keys = prop.keySet();
			ArrayList<String> list = new ArrayList<String>();

			Iterator<Object> it = keys.iterator();
			while (it.hasNext())
			{
				Object o = it.next();
				String key = o.toString();
				list.add(key);
			}

			return list;
		}
		catch(Exception ex)
		{
			// Any failure is logged and ends in null, the same result as having no file.
			Message.printError(
				"SearchPanel", ex, "Error while get autocomplete values.");
		}
		
		return null;
	}
	
	/**
	 * Callback method for combo box.
	 * @param e Item event.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		// A selection change fires DESELECTED for the old item and SELECTED for the new one, so
		// skipping DESELECTED makes the rebuild run once per change.
		if(e.getStateChange() == ItemEvent.DESELECTED)
		{
			return;
		}
		
		Object o = e.getSource();
		if(comboBox == o)
		{
			// The map marker from the previous query is cleared before switching.
			setLocation(null);
			ItemHolder h = (ItemHolder) comboBox.getSelectedItem();
			Object ho = h.getObject();
			CursorManager.setBusyCursor();
			// The old control is dropped first. A type string matching none of the five cases
			// leaves it null, and the result panel stays empty.
			searchControl = null;
			if(ho != null)
			{
				SearchQuery sq = (SearchQuery)ho;
				String pattern =
					extension.getExtensionHome();
				ArrayList<String> storedValues =
					readAutocompleteValues(pattern, sq.getDataSet());
				// A null list, meaning no stored values, is passed through as is.
				sq.setStoredAutocompleteValues(storedValues);
				// An empty array resets any values left from an earlier use of the same query, so
				// reselecting it starts fresh.
				sq.setSearchValues(new AttributeRestrictionItem[0]);
				String type = sq.getType();
				if(type.equals("Location"))
				{
					searchControl = new SearchLocation(sq);
				}
				else if(type.equals("Intersection"))
				{
					searchControl = new SearchIntersection(sq);
				}
				else if(type.equals("AddressRange"))
				{
					searchControl = new SearchAddressRange(sq);
				}
				else if(type.equals("GeocodingService"))
				{
					searchControl = new SearchGeocodingService(sq);
				}
				else if(type.equals("Coordinate"))
				{
					searchControl = new SearchCoordinate(sq);
				}
			}
			resultPanel.removeAll();
			if(searchControl != null)
			{
				resultPanel.add(searchControl.getPanel());
			}
			// After removing and adding children, `revalidate` lays the panel out again and
			// `repaint` draws it.
			resultPanel.revalidate();
			resultPanel.repaint();
			CursorManager.clearBusyCursor();
		}
	}
}
