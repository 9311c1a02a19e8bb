package com.torvibex.orbitx.uif.mapping;

import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Manager for cross-communication between the theme inventory and other parts, such as the main
 * desktop frame.
 * 
 * @see IThemeInventoryDownListener
 * 
 */
final public class ThemeInventoryManager {

	// INTERN FIELDS
	
	/** List of available theme-inventory down listeners. */
	private ArrayList<IThemeInventoryDownListener> themeDownListeners;
		
	// GLOBAL FIELDS
	
	public static boolean THEMES_AVAILABLE = false;
	
	// @Constructor ---+--------------------+---------------------------------------------------------
	/**                 CONSTRUCTOR          				 					    	      		 	 */
	// ----------------+--------------------+----------------------------------------------------------
	
	/**
	 * Standard Constructor
	 */
	public ThemeInventoryManager () {		
	    // The list is created here and never reassigned, so no method needs a null check.
	    themeDownListeners = new ArrayList<IThemeInventoryDownListener>();		
	}

	// @Methods ---+---------------------+---------------------------------------------------------
	/**            METHODS        		 					    	      		 	 */
	// ----------------+--------------------+----------------------------------------------------------
	
	// @Delegated Methods
		
    /**
     * Add the given theme-inventory down listener.
     * 
     * @param themeDownListener
     *     Theme-Inventory down listener
     */
    public final void addDownListener (IThemeInventoryDownListener themeDownListener) {
        
    	Message.print("ThemeInventoryManager", "Add theme-inventory down listener" + 
    			themeDownListener);
    	// Duplicates are not checked, so a listener added twice is called twice. Callers must pass
    	// a non-null listener, because a stored null would make every later dispatch throw a
    	// NullPointerException.
    	themeDownListeners.add(themeDownListener);
    	Message.print("ThemeInventoryManager", themeDownListeners.size() + " theme-inventory " + 
    			"down listeners");
    }

    /**
     * Remove the given theme-inventory down listener
     * 
     * @param themeDownListener
     *     Theme-Inventory down listener
     * 
     */
    public final void removeDownListener (IThemeInventoryDownListener themeDownListener) {
        
    	Message.print("ThemeInventoryManager", "Remove theme-inventory down listener");
    	// Only the first entry equal to the given listener is removed.
    	themeDownListeners.remove(themeDownListener);
    	Message.print("ThemeInventoryManager", themeDownListeners.size() + " theme-inventory " + 
    			"down listeners");
    }
	
	/**
	 * Tells the desktop, if an open theme can be exported over the theme inventory.
	 * 
	 * @return
	 *     true, if a listener can open the export wizard
	 */
	public final boolean canOpenExportThemeWizard () {
		
    	// Dispatch iterates over an array copy, so listeners may add or remove listeners during
    	// the call without breaking the loop.
    	IThemeInventoryDownListener[] listeners = themeDownListeners.toArray(
    			new IThemeInventoryDownListener[0]);

    	// Pass the call of this method on to the theme inventory down listeners
		for (IThemeInventoryDownListener listener : listeners) {
			
			// The first listener answering true ends the search. With no listeners the result is
			// false.
			if (listener.canOpenExportWizard()) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Shows the export theme wizard for the data set with the given name.
	 * 
	 * @param name
	 *     Name of data set
	 */
	public final void openExportThemeWizard (String name) {

    	Message.print("ThemeInventoryManager", "Number of theme-inventory-down-listeners : " + 
    			themeDownListeners.size());
    	IThemeInventoryDownListener[] listeners = themeDownListeners.toArray(
    			new IThemeInventoryDownListener[0]);

    	// Pass the call of this method on to the theme inventory down listeners
		for (IThemeInventoryDownListener listener : listeners) {
			
			// Every listener is called with the name, and no listener's result stops the others.
			// With no listeners the request is silently dropped.
			listener.openExportWizard(name);
		}
	}

    /**
     * Shows the open theme wizard to import a theme over the theme inventory.
     */
	public final void showOpenThemeWizard () {

    	Message.print("ThemeInventoryManager", "Number of theme-inventory-down-listeners : " + 
    			themeDownListeners.size());
    	IThemeInventoryDownListener[] listeners = themeDownListeners.toArray(
    			new IThemeInventoryDownListener[0]);

    	// Pass the call of this method on to the theme inventory down listeners
		for (IThemeInventoryDownListener listener : listeners) {
			
			// As with the export wizard, every listener receives the call.
			listener.showOpenThemeWizard();
		}
	}

    /**
     * Tells the desktop, if a theme can be closed in the theme inventory.
     * 
     * @return
     *     true, if a listener reports that the theme can be closed
     */
	public final boolean canCloseTheme () {
		
    	Message.print("ThemeInventoryManager", "Number of theme-inventory-down-listeners : " + 
    			themeDownListeners.size());
    	IThemeInventoryDownListener[] listeners = themeDownListeners.toArray(
    			new IThemeInventoryDownListener[0]);

    	// Pass the call of this method on to the theme inventory down listeners
		for (IThemeInventoryDownListener listener : listeners) {
			
			// The theme counts as closable as soon as any one listener agrees. Later listeners are
			// not asked.
			if (listener.canCloseTheme()) {
				
				return true;
			}
		}
		
		return false;
	}

}
