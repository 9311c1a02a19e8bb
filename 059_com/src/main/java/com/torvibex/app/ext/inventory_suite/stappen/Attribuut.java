package com.torvibex.app.ext.inventory_suite.stappen;

/**
 * An attribute of a theme: its name, its title (label shown to the user) and its type code
 * (8 text, 4 whole number, 7 decimal number, 1 boolean).
 */
public class Attribuut {

    /** Type code of a boolean attribute. */
    public static final int TYPE_BOOLEAN = 1;
    /** Type code of a whole-number attribute. */
    public static final int TYPE_INTEGER = 4;
    /** Type code of a decimal-number attribute. */
    public static final int TYPE_DOUBLE = 7;
    /** Type code of a text attribute. */
    public static final int TYPE_TEXT = 8;

    private final String naam;
    private final String titel;
    private final int type;

    /**
     * @param naam the attribute name
     * @param titel the label shown to the user; the name when null
     * @param type the type code
     */
    public Attribuut(String naam, String titel, int type) {
        this.naam = naam;
        this.titel = titel == null ? naam : titel;
        this.type = type;
    }

    /** @return the attribute name */
    public String getNaam() { return naam; }

    /** @return the label shown to the user */
    public String getTitel() { return titel; }

    /** @return the type code */
    public int getType() { return type; }

    @Override
    public String toString() {
        return titel;
    }
}
