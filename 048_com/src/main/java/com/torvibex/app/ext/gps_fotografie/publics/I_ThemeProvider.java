/*
 * Supplies the names of the available themes and a description for each theme name.
 */
package com.torvibex.app.ext.gps_fotografie.publics;

import java.util.List;

public interface I_ThemeProvider {
	
	public List<String> getAvailableThemes();

	public String getThemeDescription(String s);

}
