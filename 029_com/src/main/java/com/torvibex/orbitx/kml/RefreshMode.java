/*
 * Fixed set of three refresh-mode codes with a lookup from a text code to the shared instance,
 * returning null for any unmatched code.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.tool.Strings;

public class RefreshMode {
	public static final RefreshMode
		onChange=  new RefreshMode("onChange"),
		onInterval=new RefreshMode("onInterval"),
		onExpire=  new RefreshMode("onExpire");
	
	
	/**
	 * Search order for valueOf; any new constant must also be listed here.
	 */
	public static final RefreshMode [] List=new RefreshMode [] {onChange, onInterval, onExpire };
	
	public static RefreshMode valueOf(String code) {
		for(RefreshMode mode : List) {
			if(Strings.equals(mode.getCode(), code)) return mode;
		}
		return null;
	}
	
	private String code;
	
	private RefreshMode(String code) {
		this.code=code;
	}
	
	public String getCode() {
		return code;
	}
	
	public String toString() {
		return this.code;
	}
}
