package com.torvibex.app.gps_photography.publics;

import java.util.List;

/**
 * 
 * Interface responsible for communication between themes and the plugin. 
 *
 */
public interface I_ThemeProvider {
	
	/**
	 * Gives a theme description matching with a known theme name.
	 * @param themeName theme name.
	 * @return theme label.
	 */
	public String getThemeDescription(String themeName);
	
	/**
	 * Gives the list of available themes.
	 * @return list of themes.
	 */
	public List<String> getAvailableThemes();

}
