package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

// Class holding a "Fixed Condition List": SQL conditions every row of a table must meet.
public final class FixedConditionList
{
	private final String[] conditions;

	public FixedConditionList ( String[] conditions ){
		this.conditions = conditions;
	}

	// Reads the conditions of a FIXED_CONDITIONS key: its own value and the value of each child
	// (e.g. "CONDITION=STATUS<>'deleted'"); a missing key gives an empty list.
	static FixedConditionList a(DataKey key) {
		ArrayList<String> list = new ArrayList<String>();
		if (key != null) {
			add(list, key.getValue());
			for (DataKey child : key.listChildren())
				add(list, child.getValue());
		}
		return new FixedConditionList(list.toArray(new String[0]));
	}

	private static void add(ArrayList<String> list, String condition) {
		if (condition == null || condition.trim().length() == 0)
			return;
		Message.print("FixedConditionList", "Adding fixed condition '" + condition.trim() + "'");
		list.add(condition.trim());
	}

	// Method to add where restrictions, each condition bracketed
	public final void addRestrictions(ArrayList<String> list ){
		for (String condition : conditions){
			list.add("(" + condition + ")");
		}
	}
}
