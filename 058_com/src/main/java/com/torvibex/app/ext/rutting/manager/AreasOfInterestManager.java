/*
 * Stores the control panel and file it is constructed with, and has openDataSets and closeDataSets
 * methods whose bodies are empty.
 */
package com.torvibex.app.ext.rutting.manager;

import com.torvibex.app.ext.rutting.control.ControlPanel;

import java.io.File;

public class AreasOfInterestManager
{
	private ControlPanel controlPanel;
	private File file;

	public AreasOfInterestManager(ControlPanel controlPanel, File file)
	{
		this.controlPanel = controlPanel;
		this.file = file;
	}

	public void openDataSets()
	{
	}

	public void closeDataSets()
	{
	}
}
