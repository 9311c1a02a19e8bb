package com.torvibex.app.ext.search_location.types;

import com.torvibex.app.ext.search_location.model.SearchCoordinateIntersection;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;

import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Abstract search control
 */
public abstract class SearchControl {

    /**
     * Get the type of the search control
     * @return the type
     */
    public abstract String getType();

    /**
     * Get the panel of the method
     * @return the panel
     */
    public abstract JPanel getPanel();

    /*********** Query methods ***********/

    /**
     * Return the description of the search option
     * @param nb index of the option
     * @return the description
     */
    public abstract String getOption(int nb);

    /**
     * Get the option string
     * @return the option String
     */
    public abstract String getOptionString();

    /**
     * Get the option string where some of the method are ignored
     * @param ignore methods to ignore
     * @return the option String
     */
    public abstract String getOptionString(String[] ignore);

    /**
     * Return the number of search options
     * @return the number of search options
     */
    public abstract int numberOfOptions();

    /**
     * Return true if the parameter is an exact match
     * @param i option id who is neccessary to choose
     * @return true if an exact math, false otherwise
     */
    public abstract boolean exactMatch(int i);

    /**
     * Return a list of the possible autocompletion values for a specified parameter
     * @param i parameter is neccessary to autoexplete
     * @return the list of values
     */
    public abstract ArrayList<String> getAutocompleteValues(int i);

    /**
     * Return a list of the possible label values for a specified parameter
     * @param i parameter is neccessary to get label values
     * @return the list of values
     */
    public abstract ArrayList<String> getLabelValues(int i);

    /**
     * Return true if the parameter has calculated autocompletion values
     * @param i parameter is neccessary to say if there is autocompletion values
     * @return true if there are, false otherwise
     */
    public abstract boolean hasStoredAutocompleteValues(int i);

    /**
     * Return the attribute restriction item to add to query
     * @param i index of the parameter
     * @param f the formatter
     */
    public abstract AttributeRestrictionItem getAttributeRestrictionItem(int i, String f);

    /**
     * Set the search values of the panel
     * @param items the attribute restriction item
     */
    public abstract void setSearchValues(AttributeRestrictionItem[] items);

    /**
     * Clear the search value of a specific parameter
     * @param k the parameter index
     */
    public abstract void clearSearchValues(int k);

    /**
     * Clear the location if new values are defined
     */
    public abstract void clearLocation();

    /**
     * Done the search located
     * @param type view in 2D/3D
     * @return true if there are a result, false otherwise
     */
    public abstract boolean doSearch(String type);

    /**
     * Show the intersections between elements
     * @param type 2D/3D
     * @return the possible intersections
     */
    public abstract ArrayList<SearchCoordinateIntersection> showIntersections(String type);

    /**
     * Do a search with a set of coordinates
     * @param coordinates coordinates
     */
    public abstract void doSearchWithIntersections(Coordinate[] coordinates);

    /**
     * Clear second component
     */
    public abstract void clearSecondComponent();

    /**
     * Focus on second component
     */
    public abstract void focusSecondComponent();
}
