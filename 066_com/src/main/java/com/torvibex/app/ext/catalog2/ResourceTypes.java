/*
 * Holds the two string keys for resource kinds.
 */
package com.torvibex.app.ext.catalog2;

public final class ResourceTypes
{
	public static final String RESOURCE_TYPE_MAPPING = "resource_mapping";
	public static final String RESOURCE_TYPE_REFERENCE = "resource_reference";
}
