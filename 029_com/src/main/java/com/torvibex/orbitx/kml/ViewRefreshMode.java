/*
 * Fixed set of four refresh-mode constants, each carrying the code text that toString and getCode
 * return. valueOf scans List in order and returns the constant whose code matches, or null when
 * none does.
 */
package com.torvibex.orbitx.kml;

import com.torvibex.tool.Strings;

public class ViewRefreshMode {
	public static final ViewRefreshMode never=new ViewRefreshMode("never");
	public static final ViewRefreshMode onStop=new ViewRefreshMode("onStop");
	public static final ViewRefreshMode onRequest=new ViewRefreshMode("onRequest");
	public static final ViewRefreshMode onRegion=new ViewRefreshMode("onRegion");
	/**
	 * valueOf searches only this array, so a new constant must also be listed here.
	 */
	public static final ViewRefreshMode[] List={
		never,
		onStop,
		onRequest,
		onRegion
	};
	private String code;
	private ViewRefreshMode(String code){
		this.code=code;
	}
	public String getCode(){
		return code;
	}
	public static ViewRefreshMode valueOf(String code){
		for(ViewRefreshMode vrm:List){
			if (Strings.equals(vrm.getCode(), code)){
				return vrm;
			}
		}
		return null;
	}
	public String toString(){
		return code;
	}
}
