package com.torvibex.orbit.core.coordinate.system;

import java.util.ArrayList;

/**
 * A node of well-known text: a keyword with bracketed arguments, or a leaf (a quoted text with
 * its quotes, a number or an enumeration word).
 */
public final class WellKnownTextNode {
    private final String name;
    private final ArrayList<WellKnownTextNode> arguments = new ArrayList<>();

    /**
     * Creates a node.
     *
     * @param arguments the first arguments, or null for none
     */
    public WellKnownTextNode(String name, WellKnownTextNode[] arguments) {
        this.name = name;
        if (arguments != null) for (WellKnownTextNode a : arguments) this.arguments.add(a);
    }

    /**
     * Parses well-known text; brackets may be [ ] or ( ).
     *
     * @throws IllegalArgumentException when the text is not well formed
     */
    public static WellKnownTextNode parse(String text) {
        int[] position = {0};
        WellKnownTextNode node = parseNode(text, position);
        skipSpaces(text, position);
        if (position[0] != text.length()) {
            throw new IllegalArgumentException("WellKnownTextNode : Unexpected text at " + position[0] + " in '" + text + "'");
        }
        return node;
    }

    private static void skipSpaces(String text, int[] position) {
        while (position[0] < text.length() && Character.isWhitespace(text.charAt(position[0]))) position[0]++;
    }

    private static WellKnownTextNode parseNode(String text, int[] position) {
        skipSpaces(text, position);
        int start = position[0];
        if (start >= text.length()) throw new IllegalArgumentException("WellKnownTextNode : Unexpected end of '" + text + "'");
        if (text.charAt(start) == '"') {
            int end = start + 1;
            while (true) {
                end = text.indexOf('"', end);
                if (end < 0) throw new IllegalArgumentException("WellKnownTextNode : Unclosed quote in '" + text + "'");
                if (end + 1 < text.length() && text.charAt(end + 1) == '"') {
                    end += 2;
                    continue;
                }
                break;
            }
            position[0] = end + 1;
            return new WellKnownTextNode(text.substring(start, end + 1), null);
        }
        int end = start;
        while (end < text.length() && "[](),".indexOf(text.charAt(end)) < 0) end++;
        WellKnownTextNode node = new WellKnownTextNode(text.substring(start, end).trim(), null);
        position[0] = end;
        skipSpaces(text, position);
        if (position[0] < text.length() && (text.charAt(position[0]) == '[' || text.charAt(position[0]) == '(')) {
            char close = text.charAt(position[0]) == '[' ? ']' : ')';
            position[0]++;
            skipSpaces(text, position);
            if (position[0] < text.length() && text.charAt(position[0]) == close) {
                position[0]++;
                return node;
            }
            while (true) {
                node.addArgument(parseNode(text, position));
                skipSpaces(text, position);
                if (position[0] >= text.length()) throw new IllegalArgumentException("WellKnownTextNode : Unclosed bracket in '" + text + "'");
                char c = text.charAt(position[0]++);
                if (c == close) break;
                if (c != ',') throw new IllegalArgumentException("WellKnownTextNode : Expected ',' at " + (position[0] - 1) + " in '" + text + "'");
            }
        }
        return node;
    }

    /** Gets the keyword or the leaf text. */
    public String getName() {
        return name;
    }

    /** Adds an argument. */
    public void addArgument(WellKnownTextNode argument) {
        arguments.add(argument);
    }

    /**
     * Gets an argument.
     *
     * @throws IllegalArgumentException when the node has no such argument
     */
    public WellKnownTextNode getArgument(int index) {
        if (index < 0 || index >= arguments.size()) {
            throw new IllegalArgumentException("WellKnownTextNode : " + name + " has no argument " + index);
        }
        return arguments.get(index);
    }

    /** Gets an argument, or null when the node has no such argument. */
    public WellKnownTextNode getOptionalArgument(int index) {
        return index >= 0 && index < arguments.size() ? arguments.get(index) : null;
    }

    /** Gets the first argument with a keyword (ignoring case), or null. */
    public WellKnownTextNode getArgumentByName(String keyword) {
        for (WellKnownTextNode a : arguments) if (a.name.equalsIgnoreCase(keyword)) return a;
        return null;
    }

    /** Gets all arguments with a keyword (ignoring case). */
    public WellKnownTextNode[] getArgumentsByName(String keyword) {
        ArrayList<WellKnownTextNode> list = new ArrayList<>();
        for (WellKnownTextNode a : arguments) if (a.name.equalsIgnoreCase(keyword)) list.add(a);
        return list.toArray(new WellKnownTextNode[0]);
    }

    /** Writes the node as well-known text. */
    public String asString() {
        if (arguments.isEmpty()) return name;
        StringBuilder b = new StringBuilder(name).append('[');
        for (int i = 0; i < arguments.size(); i++) {
            if (i > 0) b.append(',');
            b.append(arguments.get(i).asString());
        }
        return b.append(']').toString();
    }

    @Override
    public String toString() {
        return asString();
    }
}
