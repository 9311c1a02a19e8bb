package com.torvibex.orbitx.driver.kml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

	/**
	 * Writes each path once as an archive entry, from its first item with data; items without data
	 * are left out.
	 */
	public void write(ZipOutputStream zipStream) throws IOException
	{
		if (items == null)
		{
			return;
		}
		Set<String> written = new HashSet<String>();
		for (Item item : items)
		{
			if (item.data != null && written.add(item.path))
			{
				zipStream.putNextEntry(new ZipEntry(item.path));
				zipStream.write(item.data);
				zipStream.closeEntry();
			}
		}
	}
}
