package com.torvibex.app.torvibex.tool.search_geocode;

/**
 * A proposal shown while the user types a search: the text shown and the value searched when it
 * is chosen.
 */
public final class SuggestionResult {

    private final String label;
    private final String value;

    /**
     * @param label the text shown in the list of proposals
     * @param value the value searched when the proposal is chosen
     */
    public SuggestionResult(String label, String value) {
        this.label = label;
        this.value = value;
    }

    /**
     * @return the text shown in the list of proposals
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the value searched when the proposal is chosen
     */
    public String getValue() {
        return value;
    }
}
