/*
 * Pairs an int code with a label and shows the label as its text. It converts to and from a
 * two-slot DataObject, with slot 0 holding the code and slot 1 the label.
 */
package com.torvibex.app.edl.util;

public final class CodeLabel
{
    private int code;

    private String label;

    /** Constructor. */
    public CodeLabel(int c, String l)
    {
        if (l == null)
        {
            throw new IllegalArgumentException("CodeLabel : Label is null");
        }

        code = c;
        label = l;
    }

    /** Constructor from a dataobject. */
    public CodeLabel(DataObject d)
    {
        // Reads the slots in the same order that getDataObject writes them.
        code = d.getInt(0);
        label = d.getString(1);
    }

    /**
     * @return The dataobject representation of this object.
     */
    public final DataObject getDataObject()
    {
        // Two slots: 0 for the code and 1 for the label.
        DataObject d = new DataObject(2);

        d.setInt(0, code);
        d.setString(1, label);

        return d;
    }

    public final int getCode()
    {
        return code;
    }

    public final String getLabel()
    {
        return label;
    }

    @Override
    public final String toString()
    {
        return getLabel();
    }
}
