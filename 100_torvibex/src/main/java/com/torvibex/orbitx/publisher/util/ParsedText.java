/*
 * Token node built by ParserUtil's tokenizer, holding a type code, optional text and, for groups,
 * child tokens; toString prints the tree recursively.
 */
package com.torvibex.orbitx.publisher.util;

import com.torvibex.tool.Strings;

import java.util.ArrayList;
import java.util.List;

class ParsedText {

	private int type = -1;

	private String text = null;

	List<ParsedText> children;

	/**
	 * Index of the opening bracket within ParserUtil.GroupCharsOpen; set on a group's placeholder
	 * head token.
	 */
	int groupIndex;

	public ParsedText(int type, String text) {
		this.type = type;
		this.text = text;
	}

	public String toString() {
		List<String> result = new ArrayList<String>();

		if (type != -1)
			result.add(ParserUtil.describeType(type));

		if (text != null)
			result.add("text='" + text + "'");

		if (children != null) {
			List<String> res1 = new ArrayList<String>();
			for (ParsedText t : children) {
				res1.add(t.toString());
			}

			result.add("tokens=[" + Strings.join(res1, ",") + ']');
		}

		return "[" + "ParsedText" + '(' + Strings.join(result, ",") + ']';
	}

}
