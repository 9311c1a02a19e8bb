package com.torvibex.orbitx.uif.objectinspector.attribute;

import javax.swing.SwingConstants;

/**
 * Helpers of the attribute editors and renderers.
 */
public final class EditingUtils {

    private EditingUtils() {
    }

    /**
     * Gets the text alignment of a value of an attribute type: numbers (types 2 to 7: Int1, Int2,
     * Int4, Int8, Float4, Float8) are right aligned, other values left aligned.
     *
     * @param attributeType the attribute type
     * @return {@link SwingConstants#RIGHT} or {@link SwingConstants#LEFT}
     */
    public static int getTextFieldAlignmentForAttributeType(int attributeType) {
        return (attributeType >= 2 && attributeType <= 7) ? SwingConstants.RIGHT : SwingConstants.LEFT;
    }
}
