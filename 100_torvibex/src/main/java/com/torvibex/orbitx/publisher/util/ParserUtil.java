package com.torvibex.orbitx.publisher.util;

import com.torvibex.tool.Strings;

import java.util.ArrayList;
import java.util.List;

public class ParserUtil {

	public static final int TYPE_BEGIN = 0;

	public static final int TYPE_STRING = 1;

	public static final int TYPE_STRING_END = 2;

	public static final int TYPE_GROUP = 3;

	public static final int TYPE_GROUP_CLOSE = 4;

	public static final int TYPE_SYMBOL = 5;

	public static final int TYPE_IDENTIFIER = 6;

	public static final int TYPE_INTEGER = 7;

	public static final int TYPE_FLOAT = 8;

	public static final int TYPE_SPACE = 9;

	public static final int TYPE_END = 0x40;

	public static final String GroupCharsOpen = "([{";

	public static final String GroupCharsClose = ")]}";

	public static final char StringEscape = '\\';

	public static final String[] Symbols = { ",", "<", ">", "=", "!", "%", ":", "." };

	/**
	 * Human readable description for the given node type.
	 * 
	 * @param type
	 * @return
	 */
	public static String describeType(int type) {
		if (type == TYPE_BEGIN)
			return "begin";
		else if (type == TYPE_STRING)
			return "string";
		else if (type == TYPE_STRING_END)
			return "string-end";
		else if (type == TYPE_GROUP)
			return "group";
		else if (type == TYPE_GROUP_CLOSE)
			return "group-close";
		else if (type == TYPE_SYMBOL)
			return "symbol";
		else if (type == TYPE_IDENTIFIER)
			return "identifier";
		else if (type == TYPE_INTEGER)
			return "integer";
		else if (type == TYPE_FLOAT)
			return "float";
		else if (type == TYPE_SPACE)
			return "space";
		else if (type == TYPE_END)
			return "end";
		else
			return "unknown";
	}

	/**
	 * Tokenize given content [expr]
	 * 
	 * @return the token nodes.
	 */
	public static List<ParsedText> tokenize(String expr) throws Exception {
		ParserUtilState state = new ParserUtilState(expr);
		boolean flush;
		
		for (int i = 0; i < state.source.length() + 1; i++) {
			// .	runs the states of token machine
			flush = false;
			char ch = '\u0000';
			char prevCh = '\u0000';
			if (i < state.source.length()) {
				ch = state.source.charAt(i);
				if (i > 0)
					prevCh = state.source.charAt(i - 1);

				// .	string
				if (state.prevType == TYPE_STRING) {
					if (ch == state.quoteChar && prevCh != StringEscape) {
						state.curType = TYPE_STRING_END;
						state.position += 1; // skip deliminator
					}
				} else { // .	other than string
					if (ch == '"' || ch == '\'') {
						// .	start of string
						if (state.prevType != TYPE_STRING) {
							state.curType = TYPE_STRING;
							state.curStart = 1;
							state.curTrim = 1;
							state.quoteChar = ch;
						}
					} else { // .	other nodes
						// .	group
						if (Strings.contains(GroupCharsOpen, "" + ch)) {
							state.curType = TYPE_GROUP;
							state.groupOpenIndex = GroupCharsOpen.indexOf(ch);
							state.curAdvance = 1;
							flush = true;
						} else if ((state.groupOpenIndex >= 0) && (ch == GroupCharsClose.charAt(state.groupOpenIndex))) {
							state.curType = TYPE_GROUP_CLOSE;
							state.curAdvance = 1;
							flush = true;
						}
						// .	symbol
						else if (Strings.indexOf(Symbols, "" + ch) >= 0) {
							state.curType = TYPE_SYMBOL;
						}
						// .	identifier
						else if (Character.isAlphabetic(ch) || (ch == '_') || (ch == '-')) {
							state.curType = TYPE_IDENTIFIER;
						}
						// .	number
						else if (Character.isDigit(ch)) {
							if ((state.prevType != TYPE_INTEGER) && (state.prevType != TYPE_FLOAT)) {
								state.curType = TYPE_INTEGER;
							}
						}
						// .	number in exponent
						else if (Character.isDigit(ch) || (ch == '+')) {
							if (state.prevType == TYPE_INTEGER) {
								state.prevType = TYPE_FLOAT;
							}
						} else if (containsValue(ch, new int[] { 9, 10, 13, 32 })) {
							state.curType = TYPE_SPACE;
						} else {
							throw new Exception("Unsupported character : '" + ch + "', code "
									+ Character.getNumericValue(ch) + " at index " + i);
						}
					}
				}
			} else {
				state.curType = TYPE_END;
			}

			// .	check if really need to end the type
			if (((state.curType != -1) && (state.prevType != state.curType)) || flush) {
				// .	1) Generate token
				// .	2) Reset the state
				flushToken(state);
				if (flush) {
					// .	1) Generate token
					// .	2) Reset the state
					flushToken(state);
					flush = false;
				}
			}

			state.position += 1;
		}
		return state.groups.get(0);
	}

	/**
	 * 
	 * @param v
	 * @param arr
	 * @return
	 */
	private static boolean containsValue(int v, int[] arr) {
		for (int i : arr) {
			if (v == i) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param value
	 * @param start
	 * @param length
	 * @return
	 */
	private static String safeSubstring(String value, int start, int length) {
		if (value.length() == 0) {
			return "";
		} else {
			if ((start + length) > value.length())
				return "";
			else
				return value.substring(start, start + length);
		}
	}

	/**
	 * 
	 * @param state
	 */
	private static void flushToken(ParserUtilState state) {
		String content = safeSubstring(state.source, state.tokenStart + state.prevStart, state.position - state.prevStart
				- state.prevTrim);

		if (containsValue(state.prevType, new int[] { TYPE_STRING, TYPE_IDENTIFIER, TYPE_INTEGER, TYPE_FLOAT, TYPE_SYMBOL,
				TYPE_SPACE, })) {
			// .	create the token node
			state.groups.get(state.depth).add(new ParsedText(state.prevType, content));

			// .	reset the state
			state.tokenStart += state.position;
		}

		if (state.prevType == TYPE_GROUP) {
			state.depth += 1;

			ParsedText currentToken = new ParsedText(-1, null);
			currentToken.groupIndex = state.groupOpenIndex;

			List<ParsedText> currentGroup = new ArrayList<ParsedText>();
			currentGroup.add(currentToken);
			state.groups.put(state.depth, currentGroup);

			// .	create the token node
			// .	reset the state
			state.tokenStart += state.position;
		} else if (state.prevType == TYPE_GROUP_CLOSE) {
			ParsedText currentToken = state.groups.get(state.depth).get(0);

			state.groups.get(state.depth).remove(0);
			ParsedText groupToken = new ParsedText(ParserUtil.TYPE_GROUP, null);
			groupToken.children = state.groups.get(state.depth);
			state.groups.get(state.depth - 1).add(groupToken);
			state.groups.remove(state.groups.size() - 1);
			state.depth -= 1;

			state.groupOpenIndex = -1;
			if (state.depth > 0)
				state.groupOpenIndex = state.groups.get(state.depth).get(0).groupIndex;

			// .	reset the state
			state.tokenStart += state.position;
		}

		// .	reset the state
		state.prevType = state.curType;
		state.prevStart = state.curStart;
		state.prevTrim = state.curTrim;
		state.position = state.curAdvance;

		state.curType = -1;
		state.curStart = 0;
		state.curTrim = 0;
		state.curAdvance = 0;
	}

}
