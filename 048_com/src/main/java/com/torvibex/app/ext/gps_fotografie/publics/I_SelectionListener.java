/*
 * Callback that receives the photo component that became selected.
 */
package com.torvibex.app.ext.gps_fotografie.publics;

public interface I_SelectionListener {

	public void selectionChanged(I_GPSPhotography selectedComponent);	
}
