package com.torvibex.app.ext.publisher.mapping;

import java.util.Comparator;

/**
 * A resource sorter. A resource sorter is used for sorting a list of resources.
 */
final class ResourceSorter implements Comparator<AResource> {

	private String sortKey;

	ResourceSorter(String sortKey) {
		this.sortKey = sortKey;
	}

	@Override
	public final int compare(AResource o1, AResource o2) {

		// Orders by resource name only, using String.compareTo, which is case-sensitive.
		int c = o1.getResourceName().compareTo(o2.getResourceName());
		return c;

	}

}
