package com.torvibex.tool.status;

/**
 * A status code: a number with a description.
 */
public final class Code {

    private final int identifier;
    private final String description;

    /**
     * Create a code.
     *
     * @param identifier  the number
     * @param description the description
     */
    public Code(int identifier, String description) {
        this.identifier = identifier;
        this.description = description;
    }

    /**
     * @return the number of the code
     */
    public int getIdentifier() {
        return identifier;
    }

    /**
     * @return the description of the code
     */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "[Code:" + identifier + ",'" + description + "']";
    }
}
