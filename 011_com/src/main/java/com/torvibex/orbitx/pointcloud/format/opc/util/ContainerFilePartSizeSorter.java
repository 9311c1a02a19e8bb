package com.torvibex.orbitx.pointcloud.format.opc.util;

import java.util.Comparator;

/**
 * Orders container parts by size, smallest first (then by name), so the small records and
 * directories come first in the assembled file.
 */
public final class ContainerFilePartSizeSorter implements Comparator<ContainerFilePart>
{
	public final int compare(ContainerFilePart a,ContainerFilePart b)
	{ int c = Long.compare(a.getSize(),b.getSize());
	  if (c!=0) { return c; }
	  return a.getName().compareTo(b.getName());
	}
}
