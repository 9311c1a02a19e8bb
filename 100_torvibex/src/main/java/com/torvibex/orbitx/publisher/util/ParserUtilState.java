/*
 * Mutable scan state for ParserUtil.tokenize. It holds the source text, the nesting depth and,
 * keyed by depth in a TreeMap, the token list at each depth. It also tracks type, start offset,
 * trim and advance for both the previous and the pending token. It starts at depth 0 with an empty
 * root list, previous type TYPE_BEGIN and no open group (-1).
 */
package com.torvibex.orbitx.publisher.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class ParserUtilState {

	String source;

	int depth;

	/**
	 * The depth-0 list is what tokenize finally returns.
	 */
	Map<Integer, List<ParsedText>> groups;

	char quoteChar;

	int prevType;

	int tokenStart;

	int position;

	int prevStart;

	int prevTrim;

	int groupOpenIndex;

	int curType;

	int curStart;

	int curTrim;

	int curAdvance;

	public ParserUtilState(String source) {
		this.source = source;
		this.depth = 0;
		this.groups = new TreeMap<Integer, List<ParsedText>>();
		this.groups.put(0, new ArrayList<ParsedText>());
		this.quoteChar = 0;
		this.prevType = ParserUtil.TYPE_BEGIN;
		this.tokenStart = 0;
		this.position = 0;
		this.prevStart = 0;
		this.prevTrim = 0;
		this.groupOpenIndex = -1;
		this.curType = -1;
		this.curStart = 0;
		this.curTrim = 0;
		this.curAdvance = 0;
	}
	
}
