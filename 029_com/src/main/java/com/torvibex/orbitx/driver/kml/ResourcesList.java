package com.torvibex.orbitx.driver.kml;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects embedded files in the order added; duplicate paths are kept as separate items.
 */
public class ResourcesList
{
	class Item
	{
		public String	path;
		public byte[]	data;

		public Item(String path, byte[] data)
		{
			this.path = path;
			this.data = data;
		}
	}

	private List<Item>	items;

	public void addResource(String path, byte[] data)
	{
		if (items == null)
		{
			items = new ArrayList<Item>();
		}
		items.add(new Item(path, data));
	}
}
