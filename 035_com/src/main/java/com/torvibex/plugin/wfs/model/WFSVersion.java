package com.torvibex.plugin.wfs.model;

import com.torvibex.plugin.wsc.model.WSCVersion;

public class WFSVersion {
	public static final WSCVersion V100=new WSCVersion(1,0,0);
	public static final WSCVersion V110=new WSCVersion(1,1,0);
	public static final WSCVersion V200=new WSCVersion(2,0,0);
	
	/**
	 * Parses a version and checks if it is supported
	 * @param vesionString version string (1.0.0, 1.1.0 or 2.0.0)
	 * @return a supported WFS version or null if not supported
	 */
	public static WSCVersion parseSupported(String vesionString){
		// Returns the shared constants, so callers can compare the result with ==.
		WSCVersion res=WSCVersion.parse(vesionString);
		if (res==null) return null;
		if (res.equals(V200)) return V200;
		if (res.equals(V110)) return V110;
		if (res.equals(V100)) return V100;
		return null;
	}

	/**
	 * Returns the list of supported versions
	 * @return an array with the supported versions
	 */
	public static WSCVersion[] getSupported(){
		// Lists 2.0.0 first, then 1.1.0. 1.0.0 is still accepted by parseSupported but not listed
		// here.
		return new WSCVersion[]{V200,V110};
	}

	
	private WFSVersion(){}
}
