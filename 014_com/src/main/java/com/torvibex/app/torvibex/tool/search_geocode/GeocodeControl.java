package com.torvibex.app.torvibex.tool.search_geocode;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;

import java.util.ArrayList;

/**
 * One way of searching places with the search field of the tool bar (objects, coordinates, a
 * linear reference...), chosen through its action.
 */
public abstract class GeocodeControl {

    /**
     * @return the name of the search, shown to the user
     */
    public abstract String getName();

    /**
     * @return the action that selects this search (see {@link com.torvibex.tool.ui.search.SearchOption})
     */
    public abstract String getAction();

    /**
     * @return true when the search takes a second value in a second field
     */
    public boolean showSecondField() {
        return false;
    }

    /**
     * @return the only value the first field can take, or null when the user types it
     */
    public String hasOneAttributeValue() {
        return null;
    }

    /**
     * Propose values for a text being typed.
     * @param text the text typed so far
     * @param center the position of the view (may be null)
     * @return the proposals, or null when the search makes none
     */
    public abstract ArrayList<SuggestionResult> loadSuggestions(String text, CRSCoordinate center);

    /**
     * Search places.
     * @param firstValue the value of the first field
     * @param secondValue the value of the second field (may be null)
     * @param extent the position of the view (may be null)
     * @return the places found, or null when the search failed
     */
    public abstract ArrayList<GeocodeResult> loadGeocode(String firstValue, String secondValue, CRSCoordinate extent);
}
