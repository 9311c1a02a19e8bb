package com.torvibex.orbit.core.coordinate.system;

/**
 * A named registry element, such as an area or a datum; sorted by name, then code.
 */
public class CRSElement implements Comparable<CRSElement> {
    private final int code;
    private final String name;

    /** Creates an element. */
    public CRSElement(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /** Gets the code. */
    public int getCode() {
        return code;
    }

    /** Gets the name. */
    public String getName() {
        return name;
    }

    @Override
    public int compareTo(CRSElement other) {
        int c = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(name), String.valueOf(other.name));
        return c != 0 ? c : Integer.compare(code, other.code);
    }

    @Override
    public String toString() {
        return name + " (" + code + ")";
    }
}
