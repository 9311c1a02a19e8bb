package com.torvibex.orbitx.uif.mapping;

/**
 * Accepts the calls made by the {@link ThemeInventoryManager} for cross-communication between the
 * theme inventory and other parts, such as the main desktop frame.
 * 
 * @see ThemeInventoryManager
 * 
 */
public interface IThemeInventoryDownListener {
	
	/**
	 * Tells the desktop, if an open theme can be exported over the theme inventory.
	 * 
	 * @return
	 *     true, if the export wizard can be opened
	 */
	public boolean canOpenExportWizard ();

	/**
	 * Shows the export theme wizard for the data set with the given name.
	 * 
	 * @param name
	 *     Name of data set
	 */
	public void openExportWizard (String name);
	
	/**
	 * Shows the open theme wizard to import a theme over the theme inventory.
	 */
	public void showOpenThemeWizard ();
	
	/**
	 * Tells the desktop, if a theme can be closed in the theme inventory.
	 * 
	 * @return
	 *     true, if the theme can be closed
	 */
	public boolean canCloseTheme ();
	
}
