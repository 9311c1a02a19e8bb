/*
 * A search control for intersections of two named features. getPanel builds a horizontal panel
 * with two text fields and a shared result label. Every option, value and search call is forwarded
 * to the SearchQuery, and unlike the other controls this one also forwards showIntersections and
 * doSearchWithIntersections. The second component is kept only by getPanel, so
 * clearSecondComponent and focusSecondComponent must not be called before getPanel has run.
 */
package com.torvibex.app.ext.search_location.types;

import com.torvibex.app.ext.search_location.components.SearchIntersectionComponent;
import com.torvibex.app.ext.search_location.components.SearchIntersectionComponent2;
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
public class SearchIntersection extends SearchControl{

    /**
     * Query
     */
    private SearchQuery query;

    /**
     * Second text field
     */
    private SearchIntersectionComponent2 secondComponent;

    //index of the attribute number
    public static final int ATTRIBUTE_INDEX = 1;

    /**
     * Constructor
     */
    public SearchIntersection(SearchQuery query){
        this.query = query;
    }

    public String getType(){
        return SearchTypes.TYPE_INTERSECTION;
    }

    /**
     * Every call builds fresh components and replaces secondComponent, so clear and focus act on
     * the panel built most recently.
     */
    public JPanel getPanel(){
        JPanel panel = OrbitComponents.createPanel(new HorizontalLayout());
        JLabel label = SearchUtils.getSearchLabel();
        // The first component is built before the second because the second is created with it and
        // with the label.
        final SearchIntersectionComponent first = SearchUtils.getSearchIntersectionComponent(this);
        panel.add(SearchUtils.getSearchIntersectionTextField(first), HorizontalLayout.place(0));
        // Kept in a field, unlike the first component, so the clear and focus calls can reach it
        // later.
        secondComponent = SearchUtils.getSearchIntersectionComponent2(this, first, label);
        panel.add(SearchUtils.getSearchIntersectionTextField(secondComponent), HorizontalLayout.place(2));
        panel.add(label, HorizontalLayout.place(2));
        return panel;
    }

    /****************** QUERY ******************/
    public String getOption(int nb) {
        return query.getOption(nb);
    }
    public String getOptionString(){
        // SearchUtils joins the query's options into one string. The overload below leaves out
        // those listed in ignore.
        return SearchUtils.getOptionString(query.getOptions());
    }
    public String getOptionString(String[] ignore){
        return SearchUtils.getOptionString(query.getOptions(), ignore);
    }
    public int numberOfOptions(){
        // The size of the query's option list, which bounds the indexes passed to the per-option
        // methods.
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
        // Candidate intersections come from the query's showIntersection.
        return query.showIntersection(option);
    }
    public void doSearchWithIntersections(Coordinate[] coordinates) {
        // The chosen coordinates are passed straight to the query for the actual search.
        query.doSearchWithIntersections(coordinates);
    }

    public void clearSecondComponent(){
        // secondComponent is null until getPanel has been called.
        secondComponent.clear();
    }

    public void focusSecondComponent() {
        secondComponent.focus();
    }
}
