/*
 * A search control for the coordinate type that keeps a SearchQuery but does not consult it in any
 * method. Its panel is a freshly made panel, its option strings are empty, and its value,
 * autocomplete and search methods return fixed results. Calls that would change the query have
 * empty bodies.
 */
package com.torvibex.app.ext.search_location.types;

import com.torvibex.app.ext.search_location.model.SearchCoordinateIntersection;
import com.torvibex.app.ext.search_location.model.SearchQuery;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.tool.ui.OrbitComponents;

import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * This class is the representation of the panel at the center of the plugin
 */
public class SearchCoordinate extends SearchControl{

    /**
     * Query
     */
    private SearchQuery query;

    /**
     * Constructor
     */
    public SearchCoordinate(SearchQuery query){
        this.query = query;
    }

    public String getType(){
        return SearchTypes.TYPE_COORDINATE;
    }

    public JPanel getPanel(){
        // A new panel is made on each call, and no components are added here.
        return OrbitComponents.createPanel();
    }

    /****************** QUERY ******************/
    public String getOption(int nb) {
        return null;
    }
    public String getOptionString(){
        // Both option-string forms return an empty string whatever is passed to ignore.
        return "";
    }
    public String getOptionString(String[] ignore){
        return "";
    }
    public int numberOfOptions(){
        return -1;
    }
    public boolean exactMatch(int i){
        return false;
    }
    public ArrayList<String> getAutocompleteValues(int i){
        // A new list is returned on each call, so a caller adding to it does not change later
        // results.
        return new ArrayList<String>();
    }
    public ArrayList<String> getLabelValues(int i){
        return new ArrayList<String>();
    }
    public boolean hasStoredAutocompleteValues(int i){
        return false;
    }
    public AttributeRestrictionItem getAttributeRestrictionItem(int i, String t){
        return null;
    }
    public void setSearchValues(AttributeRestrictionItem[] items){

    }
    public void clearSearchValues(int i){

    }
    public void clearLocation(){

    }
    public boolean doSearch(String option){
        // Reports no result for any option.
        return false;
    }
    public ArrayList<SearchCoordinateIntersection> showIntersections(String option){
        return null;
    }
    public void doSearchWithIntersections(Coordinate[] coordinates) {

    }

    public void clearSecondComponent(){

    }
    public void focusSecondComponent() {

    }
}
