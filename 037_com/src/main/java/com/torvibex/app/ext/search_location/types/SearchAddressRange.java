/*
 * A search control for the address-range type. It builds a horizontal panel holding an
 * address-range text field and a result label, and hands the option, autocomplete, search-value
 * and search calls to the SearchQuery given at construction. The text field gets this control and
 * the label from SearchUtils, so input reaches the query through these forwarding methods.
 * showIntersections returns null, and the intersection and second-component methods have empty
 * bodies.
 */
package com.torvibex.app.ext.search_location.types;

import com.torvibex.app.ext.search_location.model.SearchCoordinateIntersection;
import com.torvibex.app.ext.search_location.model.SearchQuery;
import com.torvibex.app.ext.search_location.model.SearchUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.ui.OrbitComponents;

import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is the representation of the panel at the center of the plugin
 */
public class SearchAddressRange extends SearchControl{

    /**
     * Query
     */
    private SearchQuery query;

    //index of the attribute number
    public static final int ATTRIBUTE_INDEX = 2;

    /**
     * Constructor
     */
    public SearchAddressRange(SearchQuery query){
        // Every query method below delegates to this query, so it must be non-null before any of
        // them runs.
        this.query = query;
    }

    public String getType(){
        return SearchTypes.TYPE_ADDRESS_RANGE;
    }

    public JPanel getPanel(){
        JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
        JLabel label = SearchUtils.getSearchLabel();
        // The label is created first because the text field is built with it. The field goes in
        // slot 0 and the label in slot 2.
        panel.add(SearchUtils.getSearchAddressRangeTextField(this, label), HorizontalLayout.place(0));
        panel.add(label, HorizontalLayout.place(2));
        return panel;
    }

    /****************** QUERY ******************/
    public String getOption(int nb) {
        return query.getOption(nb);
    }
    public String getOptionString(){
        // SearchUtils turns the query's options into one string. The overload below leaves out the
        // entries named in ignore.
        return SearchUtils.getOptionString(query.getOptions());
    }
    public String getOptionString(String[] ignore){
        return SearchUtils.getOptionString(query.getOptions(), ignore);
    }
    public int numberOfOptions(){
        // Counts the query's option list, so valid indexes for getOption and the per-option
        // methods run from 0 to this value minus one.
        return query.getOptions().size();
    }
    public boolean exactMatch(int i){
        return query.exactMatch(i);
    }
    public ArrayList<String> getAutocompleteValues(int i){
        return query.getAutocompleteValues(i);
    }
    public ArrayList<String> getLabelValues(int i){
        return query.getLabelValues(i);
    }
    public boolean hasStoredAutocompleteValues(int i){
        return query.hasStoredAutocompleteValues(i);
    }
    public AttributeRestrictionItem getAttributeRestrictionItem(int i, String t){
        return query.getAttributeRestrictionItem(i, t);
    }
    public void setSearchValues(AttributeRestrictionItem[] items){
        // Search values are stored in the query, not in this control.
        query.setSearchValues(items);
    }
    public void clearSearchValues(int i){
        query.clearSearchValues(i);

    }
    public void clearLocation(){
        query.clearlocation();
    }
    public boolean doSearch(String option){
        return query.doSearch(option);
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
