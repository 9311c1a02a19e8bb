package com.torvibex.app.ext.imagecalculator.syntax;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Splits a raster expression into the tokens the expression editor colours: functions and logical
 * functions (the keywords of the pads, without regard to case), numbers, image references
 * ([name] or [name:band], up to the closing bracket), operators and parentheses; any other word is
 * an unknown name.
 */
public final class FormulaScanner {

    /** A function of the formula pad. */
    public static final int FUNCTION = 1;
    /** A function of the logic pad. */
    public static final int LOGIC = 2;
    /** A number. */
    public static final int NUMBER = 3;
    /** An image reference, brackets included. */
    public static final int IMAGE = 4;
    /** An operator, parenthesis or comma. */
    public static final int OPERATOR = 5;
    /** A word that is no known function. */
    public static final int UNKNOWN = 6;

    /** One token: where it starts in the text, its length and its kind. */
    public static final class Token {
        private final int start;
        private final int length;
        private final int type;

        Token(int start, int length, int type) {
            this.start = start;
            this.length = length;
            this.type = type;
        }

        /** @return the position of the first character */
        public int getStart() {
            return start;
        }

        /** @return the number of characters */
        public int getLength() {
            return length;
        }

        /** @return the kind: {@link #FUNCTION}, {@link #LOGIC}, {@link #NUMBER}, {@link #IMAGE}, {@link #OPERATOR} or {@link #UNKNOWN} */
        public int getType() {
            return type;
        }
    }

    private final Set<String> functions = new HashSet<String>();
    private final Set<String> logicFunctions = new HashSet<String>();

    /**
     * Create a scanner for the keywords of the pads.
     *
     * @param functionKeywords the functions of the formula pad (operators among them are ignored)
     * @param logicKeywords    the functions of the logic pad
     */
    public FormulaScanner(String[] functionKeywords, String[] logicKeywords) {
        addWords(functionKeywords, functions);
        addWords(logicKeywords, logicFunctions);
    }

    /* Only keywords that are words can match a word of the text. */
    private static void addWords(String[] keywords, Set<String> set) {
        if (keywords == null) {
            return;
        }
        for (String keyword : keywords) {
            if (keyword != null && keyword.length() > 0 && Character.isLetter(keyword.charAt(0))) {
                set.add(keyword.toLowerCase(Locale.ROOT));
            }
        }
    }

    /**
     * Scan a text.
     *
     * @param text the expression
     * @return the tokens in text order; white space belongs to no token
     */
    public List<Token> scan(String text) {
        List<Token> tokens = new ArrayList<Token>();
        int pos = 0;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            int start = pos;
            if (Character.isWhitespace(c)) {
                pos++;
                continue;
            }
            if (c == '[') {
                /* A reference runs to its closing bracket, or to the end of an unfinished one. */
                int end = text.indexOf(']', pos);
                pos = (end < 0) ? text.length() : end + 1;
                tokens.add(new Token(start, pos - start, IMAGE));
            } else if (Character.isDigit(c) || c == '.') {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                tokens.add(new Token(start, pos - start, NUMBER));
            } else if (Character.isLetter(c)) {
                while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
                    pos++;
                }
                String word = text.substring(start, pos).toLowerCase(Locale.ROOT);
                int type = functions.contains(word) ? FUNCTION : (logicFunctions.contains(word) ? LOGIC : UNKNOWN);
                tokens.add(new Token(start, pos - start, type));
            } else {
                pos++;
                tokens.add(new Token(start, 1, OPERATOR));
            }
        }
        return tokens;
    }
}
