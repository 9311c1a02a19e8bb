/*
 * Converts between JSON text and DataKey trees. Decoding trims the text and strips the outer
 * brackets, then parseMembers splits the members at top-level commas and colons with splitTopLevel
 * and hands each value to parseValue, which recurses into nested objects and arrays and adds
 * DataKey children named after the JSON member. Arrays become repeated sibling children sharing
 * one name, which the decode flags can flag with an "_array_"-prefixed marker child or gather
 * under one node of value type 1024. Encoding walks the tree back through appendObject and
 * appendValue, grouping same-named children and deciding for each value whether to quote it. The
 * public array helpers read and maintain the same marker-child convention.
 */
package com.torvibex.tool.datakey;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;

import java.util.ArrayList;
import java.util.List;

public final class JSON {
    /**
     * Decode flag: each array member also gets an empty-valued marker child named "_array_" plus
     * the member name, so isArrayProperty and encoding treat it as an array even with zero or one
     * element; it wins over FLAG_ARRAY_VALUE_TYPE when both are set.
     */
    public final static int FLAG_MARK_ARRAYS = 1;
    /**
     * Decode flag: each array member becomes one child of value type 1024 that holds the elements,
     * instead of sibling children; it applies only when FLAG_MARK_ARRAYS is not set.
     */
    public final static int FLAG_ARRAY_VALUE_TYPE = 2;

    private JSON() {
    }


    /**
     * Splits at splitChar only outside quoted strings and outside {} or [] nesting, e.g.
     * "a,[1,2],b" records separators -1, 1, 7 and 9 and gives "a", "[1,2]" and "b".
     */
    private static String[] splitTopLevel(String content, String splitChar) {
        // With no splitChar anywhere the content comes back as one piece, which covers empty
        // content too.
        if (Strings.indexOf(content, splitChar) < 0) {
            return new String[]{content};
        }

        List<Integer> separators = new ArrayList<Integer>();
        // The -1 sentinel makes the first piece start at index 0.
        separators.add(-1);

        int nesting_level = 0;
        boolean at_string = false;
        boolean prev_was_escape_char = false;
        for (int i = 0; i < Strings.getLength(content); i++) {
            String c = Strings.charStringAt(content, i);
            // The character after a backslash is skipped, so an escaped quote does not toggle
            // at_string.
            if (prev_was_escape_char) {
                prev_was_escape_char = false;
            } else if (Strings.equals(c, "\\")) {
                prev_was_escape_char = true;
            } else if (Strings.equals(c, "\"")) {
                at_string = !at_string;
            } else if (Strings.equals(c, "{")) {
                if (!at_string) {
                    nesting_level++;
                }
            } else if (Strings.equals(c, "}")) {
                if (!at_string) {
                    nesting_level--;
                }
            } else if (Strings.equals(c, "[")) {
                if (!at_string) {
                    nesting_level++;
                }
            } else if (Strings.equals(c, "]")) {
                if (!at_string) {
                    nesting_level--;
                }
            } else if (Strings.equals(c, splitChar)) {
                if (!at_string && nesting_level == 0) {
                    separators.add(i);
                }
            }
        }
        // The closing sentinel at the length makes the last piece run to the end; the pieces are
        // not trimmed, so callers trim them.
        separators.add(new Integer(Strings.getLength(content)));

        String[] result = new String[separators.size() - 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = Strings.substring(content, separators.get(i) + 1, separators.get(i + 1));
        }
        return result;
    }

    /**
     * Escapes quote, backslash and the five short control escapes; '/' and characters 32 to 255
     * pass through unchanged.
     */
    private static String escapeString(String str) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Strings.getLength(str); i++) {
            String chr_sign = Strings.charStringAt(str, i);
            int chr_code = Strings.charCodeAt(str, i);
            if (Strings.equals(chr_sign, "\"")) {
                sb.append("\\");
                sb.append("\"");
            } else if (Strings.equals(chr_sign, "\\")) {
                sb.append("\\");
                sb.append("\\");
            } else if (chr_code == 8) {
                sb.append("\\b");
            } else if (chr_code == 9) {
                sb.append("\\t");
            } else if (chr_code == 10) {
                sb.append("\\n");
            } else if (chr_code == 12) {
                sb.append("\\f");
            } else if (chr_code == 13) {
                sb.append("\\r");
            } else if (chr_code < 32 || chr_code > 255) {
                String code_hex = Strings.toUpperCase(Integer.toHexString(chr_code));
                sb.append("\\u");
                for (int j = Strings.getLength(code_hex); j < 4; j++) {
                    sb.append("0");
                }
                sb.append(code_hex);
            } else {
                sb.append(chr_sign);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses escapeString and also accepts the escaped slash form.
     */
    private static String unescapeString(String str) {
        // Text without a backslash is returned as the same instance.
        if (Strings.indexOf(str, "\\") < 0) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        boolean prev_char_is_escape = false;
        int pos = 0;
        while (pos < Strings.getLength(str)) {
            String c = Strings.charStringAt(str, pos);
            pos++;
            if (prev_char_is_escape) {
                if (Strings.equals(c, "\"")) {
                    sb.append('"');
                } else if (Strings.equals(c, "\\")) {
                    sb.append('\\');
                } else if (Strings.equals(c, "/")) {
                    sb.append('/');
                } else if (Strings.equals(c, "b")) {
                    sb.append(Strings.charCodeToString(8));
                } else if (Strings.equals(c, "f")) {
                    sb.append(Strings.charCodeToString(12));
                } else if (Strings.equals(c, "n")) {
                    sb.append(Strings.charCodeToString(10));
                } else if (Strings.equals(c, "r")) {
                    sb.append(Strings.charCodeToString(13));
                } else if (Strings.equals(c, "t")) {
                    sb.append(Strings.charCodeToString(9));
                } else if (Strings.equals(c, "u")) {
                    // Reads the four characters after 'u' as a hex code and moves pos past them.
                    String utf16_staw = Strings.substring(str, pos, pos + 4);
                    int utf16_code = Numbers.fromHexString(utf16_staw);
                    sb.append(Strings.charCodeToString(utf16_code));
                    pos += 4;
                } else {
                    // Any other escape letter is rejected; pos then points just past that letter.
                    throw new IllegalArgumentException("JSON : Invalid JSON escape character in '" + str + "' (pos " + pos + ")");
                }
                prev_char_is_escape = false;
            } else if (Strings.equals(c, "\\")) {
                prev_char_is_escape = true;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Adds the parsed form of one JSON value to key as children named name, recursing for arrays
     * and objects.
     */
    private static void parseValue(DataKey key, int flags, String name, String value) {
        value = Strings.trim(value);
        // The keywords are matched in any letter case but stored with the spelling found in the
        // text.
        if (Strings.equalsIgnoreCase(value, "true")) {
            //true
            key.addChild(new DataKey(name, value));
        } else if (Strings.equalsIgnoreCase(value, "false")) {
            //false
            key.addChild(new DataKey(name, value));
        } else if (Strings.equalsIgnoreCase(value, "null")) {
            //null
            key.addChild(new DataKey(name, null));
        } else if (Strings.startsWith(value, "\"") && Strings.endsWith(value, "\"")) {
            //String
            value = Strings.substring(value, 1, Strings.getLength(value) - 1);
            // The quotes are removed first, so only the inner escapes are decoded.
            value = unescapeString(value);
            key.addChild(new DataKey(name, value));
        } else if (Strings.startsWith(value, "[") && Strings.endsWith(value, "]")) {
            //Array
            if ((flags & FLAG_MARK_ARRAYS) == FLAG_MARK_ARRAYS) {
                // With this flag the marker sits beside the elements, which are still added to the
                // same key as siblings.
                key.addChild(new DataKey("_array_" + name, ""));
            } else if ((flags & FLAG_ARRAY_VALUE_TYPE) == FLAG_ARRAY_VALUE_TYPE) {
                // key is replaced, so the elements below become children of the new array node
                // instead of siblings.
                key = key.addChild(new DataKey(name, null));

                // value type 1024 marks an array
                key.setValueType(1024);
            }

            value = Strings.trim(Strings.substring(value, 1, Strings.getLength(value) - 1));
            String[] values;
            // An empty array yields no elements; without either flag nothing at all is added, so
            // the member vanishes from the tree.
            if (Strings.getLength(value) == 0) {
                values = new String[0];
            } else {
                values = splitTopLevel(value, ",");
            }
            for (int i = 0; i < values.length; i++) {
                // Elements are parsed under the same name, so without flags nested arrays flatten,
                // e.g. [[1,2],[3]] gives three siblings.
                parseValue(key, flags, name, values[i]);
            }
        } else if (Strings.startsWith(value, "{") && Strings.endsWith(value, "}")) {
            //Object
            value = Strings.trim(Strings.substring(value, 1, Strings.getLength(value) - 1));

            // Objects become a child with value "" whose children are the members.
            key = key.addChild(new DataKey(name, ""));
            parseMembers(key, flags, value);
        } else if (Numbers.isDecimalNumber(value)) {
            //Decimal number
            key.addChild(new DataKey(name, value));
        } else {
            // Any other text, such as an unquoted word, is rejected.
            throw new IllegalArgumentException("JSON : Error in JSON value '" + value + "'");
        }
    }

    /**
     * Parses the comma-separated name-value pairs of one object body into children of key; an
     * empty body adds nothing.
     */
    private static void parseMembers(DataKey key, int flags, String members) {
        if (Strings.getLength(members) == 0) {
            return;
        }
        for (String member : splitTopLevel(members, ",")) {
            // Colons inside quoted strings or nested brackets do not split, so each member must
            // have exactly one top-level colon.
            String[] member_parts = splitTopLevel(member, ":");
            if (member_parts.length != 2) {
                throw new IllegalArgumentException("JSON : Error in JSON name-value pair '" + member + "'");
            }
            String name = Strings.trim(member_parts[0]);
            if (!Strings.startsWith(name, "\"") || !Strings.endsWith(name, "\"")) {
                throw new IllegalArgumentException("JSON : Error in JSON name tag '" + name + "'");
            }
            name = Strings.substring(name, 1, Strings.getLength(name) - 1);
            // Member names are unquoted and unescaped the same way as string values.
            name = unescapeString(name);
            String value = Strings.trim(member_parts[1]);

            parseValue(key, flags, name, value);
        }
    }

    /**
     * Writes the children of key named path as one JSON value, with the quoted name and a colon in
     * front when addPath is set. When isArray is false there must be at least one such child, and
     * only the first is written.
     */
    private static void appendValue(StringBuilder json, DataKey key, String path, boolean isArray, boolean addPath) {
        String jsonName = "\"" + escapeString(path) + "\"";
        DataKey[] children = key.getChildren(path);
        if (!isArray) {
            DataKey prop = children[0];
            // A child that has children of its own is written as a nested object, whatever its
            // value.
            if (prop.getChildCount() != 0) {
                //Object
                if (addPath) {
                    json.append(jsonName);
                }
                if (addPath) {
                    json.append(":");
                }

                appendObject(json, prop);
            } else if (prop.getValue() != null && !Strings.equalsIgnoreCase(prop.getValue(), "true") && !Strings.equalsIgnoreCase(prop.getValue(), "false") && !Strings.equalsIgnoreCase(prop.getValue(), "null")) {
                //Non-null value

                // true when the value is written as is, without quotes
                boolean unquoted;
                // Value types 8 and 9 are always quoted and types 2 to 7 are written raw; other
                // types are judged from the text below.
                if (prop.getValueType() == 8) {
                    unquoted = false;
                } else if (prop.getValueType() == 9) {
                    unquoted = false;
                } else if (prop.getValueType() == 2 || prop.getValueType() == 3 ||
                        prop.getValueType() == 4 || prop.getValueType() == 5 ||
                        prop.getValueType() == 6 || prop.getValueType() == 7) {
                    unquoted = true;
                } else {
                    String prop_value = prop.getValue();
                    if (Strings.startsWith(prop_value, "\"")) {
                        unquoted = false;
                    } else if (Numbers.isDecimalNumber(prop_value)) {
                        // Whole numbers stay unquoted only if they have at most 9 characters and
                        // survive an int round trip, e.g. "42" stays raw, while "007" turns into
                        // "7" and "1234567890" is too long, so both are quoted; the length limit
                        // keeps parseInt inside the int range.
                        if(Strings.indexOf(prop_value, ".") < 0){
                            if(Strings.getLength(prop_value) <= 9){
                                int int_value = Integer.parseInt(prop_value);
                                String int_value_st = "" + int_value;
                                unquoted = Strings.equals(int_value_st, prop_value);
                            }
                            else {
                                unquoted = false;
                            }
                        }
                        else {
                            // Numbers with a decimal point are written raw.
                            unquoted = true;
                        }
                    } else {
                        unquoted = false;
                    }
                }

                if (!unquoted) {
                    //Quote, start
                    String prop_value = prop.getValue();

                    boolean force_string = false;
                    // A value already wrapped in quotes loses them before escaping so they are not
                    // doubled, e.g. a stored "x" with its quotes is written as the string x.
                    if (Strings.getLength(prop_value) >= 2 && Strings.startsWith(prop_value, "\"") && Strings.endsWith(prop_value, "\"")) {
                        force_string = true;
                    }
                    if (force_string) {
                        prop_value = Strings.substring(prop_value, 1, Strings.getLength(prop_value) - 1);
                    }

                    if (addPath) {
                        json.append(jsonName);
                    }
                    if (addPath) {
                        json.append(":");
                    }
                    json.append("\"");
                    json.append(escapeString(prop_value));
                    json.append("\"");
                    //Quote, end
                } else {
                    if (addPath) {
                        json.append(jsonName);
                    }
                    if (addPath) {
                        json.append(":");
                    }
                    if (prop.getValue() == null) {
                        json.append("null");
                    } else {
                        json.append(prop.getValue());
                    }
                }
            } else {
                // Null values are written as null, and the true, false and null keywords as
                // stored, without quotes.
                if (addPath) {
                    json.append(jsonName);
                }
                if (addPath) {
                    json.append(":");
                }
                if (prop.getValue() == null) {
                    json.append("null");
                } else {
                    json.append(prop.getValue());
                }
            }
        } else {
            if (addPath) {
                json.append(jsonName);
            }
            if (addPath) {
                json.append(":");
            }
            json.append("[");
            for (int i = 0; i < children.length; i++) {
                // Each element is put into a fresh nameless parent, so the recursive call finds
                // exactly one child under path and writes it without a name.
                DataKey keyWrapper = new DataKey("", "");
                keyWrapper.addChild(children[i]);

                if (i > 0) {
                    json.append(",");
                }
                appendValue(json, keyWrapper, path, false, false);
            }
            json.append("]");
        }
    }

    /**
     * Writes key as a JSON object of its children, or as an array when key is a root array.
     */
    private static void appendObject(StringBuilder json, DataKey key) {
        // Root arrays, marked by type 1024 or an "_array_" child, are written as an array of their
        // children named "".
        if (key.getValueType() == 1024 || key.getChild("_array_") != null) {
            appendValue(json, key, "", true, false);
            return;
        }
        json.append("{");
        String[] paths = key.getChildNames();
        List<String> paths2 = new ArrayList<String>();
        // The marker prefix is stripped and duplicate names dropped, keeping first-seen order,
        // e.g. names a, _array_b, b, b give members a and b, so repeated siblings become one
        // member.
        for (String name : paths) {
            if (name.startsWith("_array_")) {
                name = name.substring(Strings.getLength("_array_"));
            }
            if (!paths2.contains(name)) {
                paths2.add(name);
            }
        }
        paths = paths2.toArray(new String[0]);
        boolean first = true;

        for (int i = 0; i < paths.length; i++) {
            if (!first) {
                json.append(",");
            }

            // isArrayProperty decides per member whether its children form a JSON array.
            appendValue(json, key, paths[i], isArrayProperty(key, paths[i]), true);

            first = false;
        }
        json.append("}");
    }

    /**
     * Without flags, arrays inside objects decode to plain repeated siblings with no marker.
     */
    public static DataKey decode(String json) throws IllegalArgumentException {
        return decodeWithFlags(json, 0);
    }

    public static DataKey decodeWithFlags(String json, int flags) throws IllegalArgumentException {
        // These checks run before trimming, so only the exact strings return null here.
        if (json == null) {
            return null;
        }
        if (json.equals("")) {
            return null;
        }
        if (json.equals("null")) {
            return null;
        }
        json = Strings.trim(json);

        if (Strings.startsWith(json, "{") && Strings.endsWith(json, "}")) {
            //Object
            json = Strings.substring(json, 1, Strings.getLength(json) - 1);

            // The root object is a nameless node with value "".
            DataKey obj = new DataKey("", "");
            parseMembers(obj, flags, json);
            return obj;
        } else if (Strings.startsWith(json, "[") && Strings.endsWith(json, "]")) {
            //Array
            DataKey obj = new DataKey("", "");
            // A root array gets type 1024 whatever the flags are.
            obj.setValueType(1024);
            if ((flags & FLAG_MARK_ARRAYS) == FLAG_MARK_ARRAYS) {
                obj.addChild(new DataKey("_array_", ""));
            }

            json = Strings.trim(Strings.substring(json, 1, Strings.getLength(json) - 1));
            if (Strings.getLength(json) == 0) {
                return obj;
            }

            // Each element is decoded with decodeWithFlags, so it must be an object, an array or a
            // quoted string; a bare number or true reaches the final throw.
            String[] children_strings = Strings.splitAdvanced(json, ",", "{", "}", "'\"");
            if (children_strings.length == 0) {
                return obj;
            }
            for (String child_string : children_strings) {
                obj.addChild(decodeWithFlags(child_string, flags));
            }

            return obj;
        } else if (Strings.startsWith(json, "\"") && Strings.endsWith(json, "\"")) {
            //String
            json = Strings.substring(json, 1, Strings.getLength(json) - 1);
            // Top-level strings lose their quotes but, unlike values inside objects, are not
            // unescaped; single quotes are accepted here as well.
            return new DataKey("", json);
        } else if (Strings.startsWith(json, "'") && Strings.endsWith(json, "'")) {
            //String
            json = Strings.substring(json, 1, Strings.getLength(json) - 1);
            return new DataKey("", json);
        }
        throw new IllegalArgumentException("JSON : Invalid JSON '" + json + "'");
    }

    /**
     * A key with no children and no array marking encodes as "{}".
     */
    public static String encode(DataKey obj) throws IllegalArgumentException {
        StringBuilder json = new StringBuilder();
        appendObject(json, obj);

        return json.toString();
    }

    /**
     * Writes each key as one array element without its name, wrapped in a nameless parent as in
     * the array branch of appendValue.
     */
    public static String encodeList(DataKey[] children) throws IllegalArgumentException {
        StringBuilder json = new StringBuilder();
        json.append("[");

        for (int i = 0; i < children.length; i++) {
            DataKey keyWrapper = new DataKey("", "");
            keyWrapper.addChild(children[i]);

            if (i > 0) {
                json.append(",");
            }
            appendValue(json, keyWrapper, children[i].getName(), isArrayProperty(keyWrapper, children[i].getName()), false);
        }

        json.append("]");

        return json.toString();
    }

    /**
     * Also true when only a marker exists, i.e. an empty array set by setArrayValue or decoded
     * with FLAG_MARK_ARRAYS.
     */
    public static boolean hasProperty(DataKey obj, String path) {
        if (obj.hasChild(path)) {
            return true;
        }
        if (isArrayProperty(obj, path)) {
            return true;
        }
        return false;
    }

    /**
     * A marker child always makes path an array; otherwise two or more children do, and a single
     * child only if its value is the literal text "[]".
     */
    private static boolean isArrayProperty(DataKey obj, String path) {
        DataKey[] children = obj.getChildren(path);
        boolean isArray = obj.getChild("_array_" + path) != null;
        if (!isArray) {
            if (children.length > 1) {
                isArray = true;
            }
            if (children.length == 1) {
                String value = children[0].getValue();
                isArray = value != null && value.equals("[]");
            }
        }
        return isArray;
    }

    /**
     * Returns null for a missing or single-valued property, and an empty array when only the
     * marker exists, which tells an empty array apart from a missing one.
     */
    public static DataKey[] getArrayValue(DataKey obj, String path) {
        if (isArrayProperty(obj, path)) {
            return obj.getChildren(path);
        }
        return null;
    }

    public static void setArrayListValue(DataKey obj, String path, List<DataKey> children) {
        setArrayValue(obj, path, children == null ? null : children.toArray(new DataKey[0]));
    }

    /**
     * Replaces all children named path; only given children whose name equals path are added, e.g.
     * children named "tags" and "x" for path "tags" add just the first.
     */
    public static void setArrayValue(DataKey obj, String path, DataKey[] children) {
        obj.removeChildren(obj.getChildren(path));
        if (children != null) {
            if (obj.getChild("_array_" + path) == null) {
                obj.addChild(new DataKey("_array_" + path, ""));
            }
            for (DataKey child : children) {
                if (Strings.equals(child.getName(), path)) {
                    obj.addChild(child);
                }
            }
        } else {
            // A null array removes the marker too, so with the old children already gone the
            // property is absent.
            clearArray(obj, path);
        }
    }

    /**
     * Only the marker is removed; element children stay, and two or more of them still count as an
     * array.
     */
    public static void clearArray(DataKey obj, String path) {
        DataKey array_marker = obj.getChild("_array_" + path);
        if (array_marker != null) {
            obj.removeChild(array_marker);
        }
    }

    /**
     * Like getArrayValue, but a single plain child is returned as a one-element array; null still
     * means the property is absent.
     */
    public static DataKey[] getArrayValueLegacy(DataKey obj, String path) {
        DataKey[] children = getArrayValue(obj, path);
        if (children == null && obj.hasChild(path)) {
            children = new DataKey[]{obj.getChild(path)};
        }
        return children;
    }
}
