/*
 * Maps geodatabase field type codes to attribute sizes, and converts model values into the Java
 * type a field of that code takes. FeatureClassWrapper uses the size to decide which fields become
 * attributes, and uses the conversion before each setValue.
 */
package com.torvibex.orbitx.driver.arcgis.geodatabase;

import com.torvibex.tool.Dates;

final class AttributeConvertor {
    private AttributeConvertor() {
    }

    /**
     * A result of 0 marks the type as unsupported. Every code other than 0 to 5 and 12 gets 0, and
     * such a field is left out of the model.
     */
    static int sizeOfType(int type) {
        switch (type) {
            case 0:
                return 4; // short
            case 1:
                return 4; // int
            case 2:
                return 6; // float
            case 3:
                return 7; // double
            case 4:
                return 8; // string
            case 5:
                return 8; // date, kept as string
            case 12:
                return 8; // kept as string
            default:
                return 0; // not supported
        }
    }

    /**
     * Returns null for null input and for any type code without a case.
     */
    static Object convertValue(int type, Object value) {
        if (value == null) {
            return null;
        }
        switch (type) {
            default:
                return null;
            case 0:
                if (value instanceof Short) { // Short
                    return (Short)value;
                } else if (value instanceof Number) { // Number (e.g. another short)
                    // Other numbers are narrowed with the usual Java conversion, so an Integer
                    // 70000 becomes the short 4464.
                    return new Short(((Number)value).shortValue());
                } else {
                    // Non-numeric values are parsed from their text, so text such as 'abc' throws
                    // NumberFormatException.
                    return new Short(value.toString());
                }
            case 1:
                if (value instanceof Integer) { // Integer
                    return (Integer)value;
                } else if (value instanceof Number) { // Number (e.g. another integer)
                    return new Integer(((Number)value).intValue());
                } else {
                    return new Integer(value.toString());
                }
           case 2:
                if (value instanceof Float) { // Float
                    return (Float)value;
                } else if (value instanceof Number) { // Number (e.g. another float)
                    return new Float(((Number)value).floatValue());
                } else {
                    return new Float(value.toString());
                }
            case 3: // Double
                if (value instanceof Double) { // double
                    return (Double)value;
                } else if (value instanceof Number) { // Number (e.g. another integer)
                    return new Double(((Number)value).doubleValue());
                } else {
                    return new Double(value.toString());
                }
            case 4: // String
                return value.toString();
            case 5: // Date
                return Dates.parseDate(value.toString(), null);
            case 12:
                return value.toString();
        }
    }
}
