package com.torvibex.tool.layout;

/**
 * Holds an object together with the title shown for it, e.g. as an item of a combo box or list
 * (its {@link #toString()} is the title), and an optional tool tip.
 */
public class ItemHolder {

    /** Object held. */
    private final Object object;

    /** Title shown for the object. */
    private final String title;

    /** Tool tip shown for the object, or null. */
    private final String tooltip;

    /**
     * Create a holder without tool tip <br>
     * @param object Object held (may be null)
     * @param title Title shown for the object
     */
    public ItemHolder(Object object, String title) {
        this(object, title, null);
    }

    /**
     * Create a holder <br>
     * @param object Object held (may be null)
     * @param title Title shown for the object
     * @param tooltip Tool tip shown for the object (may be null)
     */
    public ItemHolder(Object object, String title, String tooltip) {
        this.object = object;
        this.title = title;
        this.tooltip = tooltip;
    }

    /**
     * Return the object held <br>
     * @return Object
     */
    public Object getObject() {
        return object;
    }

    /**
     * Return the title shown for the object <br>
     * @return Title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Return the tool tip shown for the object <br>
     * @return Tool tip, or null
     */
    public String getTooltip() {
        return tooltip;
    }

    /**
     * Return the index of the first holder whose object equals a value <br>
     * @param holders Holders to search
     * @param value Value to look for (may be null)
     * @return Index of the holder, or -1 if none holds the value
     */
    public static int indexOf(ItemHolder[] holders, Object value) {
        for (int i = 0; i < holders.length; i++) {
            Object object = holders[i] == null ? null : holders[i].getObject();
            if (object == null ? value == null : object.equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return title;
    }
}
