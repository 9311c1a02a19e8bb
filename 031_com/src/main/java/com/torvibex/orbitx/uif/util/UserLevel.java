package com.torvibex.orbitx.uif.util;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

/**
 * The level of the user interface: 0 basic, 1 intermediate, 2 expert (every option shown). It is
 * read from the setting "uif.user.level" (2 when not set).
 */
public final class UserLevel {

	/** The highest level. */
	private static final int EXPERT = 2;

	private UserLevel() {
	}

	/**
	 * @return the level of the user interface, from 0 (basic) to 2 (expert)
	 */
	public static int getUserLevel() {
		int level = Numbers.getInteger(Settings.get("uif.user.level", "" + EXPERT), EXPERT);
		return Math.max(0, Math.min(EXPERT, level));
	}
}
