/*
 * Writes one property comparison filter, either a null test or a less-than-or-equal or
 * greater-than-or-equal test against a literal, in the filter namespace and prefix for the WFS
 * version. The constructor accepts only the three condition constants, compared without regard to
 * case. addToXML maps the stored condition to the matching element name.
 */
package com.torvibex.plugin.wfs.orbit;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.NamespaceUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Strings;

import org.w3c.dom.Element;

public final class FilterComparison extends Filter {
	public static final String CON_IsNull = "IsNull";
	public static final String CON_IsLessThanOrEqual = "IsLessThanOrEqual";
	public static final String CON_IsGreaterThanOrEqual = "IsGreaterThanOrEqual";
	
	private String propertyName;
	
	private String condition;
	private String literal; //for conditions requiring a Literal element. e.g. IsGreaterThanOrEqual, IsLessThanOrEqual

	public FilterComparison(String propertyName, String condition, String literal) {
		// The condition is stored as given. For example, "isnull" is accepted here and later
		// matched the same case-insensitive way; any condition that matches none of the constants
		// throws here.
		if (Strings.equalsIgnoreCase(condition, CON_IsNull)
				||Strings.equalsIgnoreCase(condition, CON_IsLessThanOrEqual)
				||Strings.equalsIgnoreCase(condition, CON_IsGreaterThanOrEqual)) {
			//OK
		} else {
			throw new IllegalArgumentException("FilterProperty : Invalid property filter condition '" + condition + "'");
		}
		
		// The literal is stored without checks; the IsNull branch never writes it.
		this.propertyName = propertyName; this.condition = condition; this.literal = literal;
	}

	@Override
	public final void addToXML(Element target, CRSPreferences crsPreferences, WSCVersion version) {
		
		String filterNS = NamespaceUtil.getFilterNamespaceURIForWFSVersion(version);
		String filterPrefix = NamespaceUtil.getFilterNamespacePrefixForWFSVersion(version);
		
		// Element names differ from the constants. IsLessThanOrEqual becomes
		// PropertyIsLessThanOrEqualTo, and IsGreaterThanOrEqual becomes
		// PropertyIsGreaterThanOrEqualTo.
		if (Strings.equalsIgnoreCase(this.condition, FilterComparison.CON_IsNull)) {
			
			Element propertyIsNullEl = XMLUtil.appendElementNS(target, filterNS, filterPrefix + "PropertyIsNull", null);
			
			XMLUtil.appendElementNS(propertyIsNullEl, filterNS, filterPrefix + "PropertyName", this.propertyName);
			
		} else if (Strings.equalsIgnoreCase(this.condition, FilterComparison.CON_IsLessThanOrEqual)) {
			Element propertyIsLEEl = XMLUtil.appendElementNS(target, filterNS, filterPrefix + "PropertyIsLessThanOrEqualTo", null);
			
			XMLUtil.appendElementNS(propertyIsLEEl, filterNS, filterPrefix + "PropertyName", this.propertyName);
			XMLUtil.appendElementNS(propertyIsLEEl, filterNS, filterPrefix + "Literal", this.literal);
			
		} else if (Strings.equalsIgnoreCase(this.condition, FilterComparison.CON_IsGreaterThanOrEqual)) {
			
			Element propertyIsGtEl = XMLUtil.appendElementNS(target, filterNS, filterPrefix + "PropertyIsGreaterThanOrEqualTo", null);
			
			XMLUtil.appendElementNS(propertyIsGtEl, filterNS, filterPrefix + "PropertyName", this.propertyName);
			XMLUtil.appendElementNS(propertyIsGtEl, filterNS, filterPrefix + "Literal", this.literal);
		} else {
		
		// This branch is not reached for objects built by the constructor, because it already
		// rejects other conditions and the private field is set only there.
		throw new RuntimeException("FilterProperty : Invalid property filter condition '" + this.condition + "'");
		}
		
	}

}
