package com.torvibex.tool.http.query;

/**
 * A parameter of an HTTP query: its name, its raw (decoded) value and its values split on commas.
 */
public final class Parameter {
private final String name;
private final String rawValue;
private final String[] values;

/**
 * Constructor.
 * @param name the decoded name.
 * @param rawValue the decoded value, or null for a parameter given without '='.
 * @param values the decoded comma-separated values (empty for a parameter without '=').
 */
public Parameter(String name, String rawValue, String[] values)
	{
	this.name = name;
	this.rawValue = rawValue;
	this.values = (values == null) ? new String[0] : values;
	}

/**
 * Gets the name.
 */
public final String getName()
	{
	return name;
	}

/**
 * Gets the whole value, or null if the parameter was given without '='.
 */
public final String getRawValue()
	{
	return rawValue;
	}

/**
 * Gets the number of comma-separated values.
 */
public final int getValueCount()
	{
	return values.length;
	}

/**
 * Gets one of the comma-separated values.
 */
public final String getValue(int i)
	{
	return values[i];
	}

/**
 * Gets the comma-separated values (the array itself, not a copy).
 */
public final String[] getValues()
	{
	return values;
	}
}
