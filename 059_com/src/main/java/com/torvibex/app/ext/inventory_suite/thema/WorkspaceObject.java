package com.torvibex.app.ext.inventory_suite.thema;

import com.torvibex.app.edl.util.DataObject;

/**
 * A workspace (database schema) of the inventory server in which themes can be stored, as the
 * server lists it to the client.
 */
public class WorkspaceObject {
	private final String name;
	private final String description;

	/**
	 * Creates a workspace.
	 * @param name			name of the workspace (the schema of the theme tables)
	 * @param description	description shown to the user, or null
	 */
	public WorkspaceObject(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Reads a workspace back from the data object made by {@link #getDataObject()}.
	 * @param input the data object
	 */
	public WorkspaceObject(DataObject input) {
		this(input.getString(0), input.isNull(1) ? null : input.getString(1));
	}

	/**
	 * Writes the workspace to a data object, to be sent to the client.
	 * @return the data object
	 */
	public DataObject getDataObject() {
		DataObject out = new DataObject(2);
		out.setString(0, name);
		out.setString(1, description);
		return out;
	}

	/** @return the name of the workspace */
	public String getName() {
		return name;
	}

	/** @return the description of the workspace, or null */
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return (description != null && description.length() > 0) ? description : name;
	}
}
