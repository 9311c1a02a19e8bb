/*
 * Wraps child filters in one And, Or or Not element and asks each child to write itself inside it.
 * Because children can be FilterLogic instances too, the filters nest to any depth.
 */
package com.torvibex.plugin.wfs.orbit;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.NamespaceUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Strings;

import java.util.List;

import org.w3c.dom.Element;

public class FilterLogic extends Filter {
	public static final String OPERATOR_AND = "And";
	public static final String OPERATOR_OR = "Or";
	public static final String OPERATOR_NOT = "Not";
	
	public static final String[] OPERATORS = new String[] {OPERATOR_AND, OPERATOR_OR, OPERATOR_NOT};
	
	private String operator;
	private List<Filter> filters;

	public FilterLogic(String operator, List<Filter> filters) {
		// The operator must exactly equal one of OPERATORS, because it is appended unchanged to
		// the version's filter prefix to form the element name.
		if (!Strings.listContains(OPERATORS, operator)) throw new RuntimeException("Invalid operator: " + operator);
		
		this.operator = operator; this.filters = filters;
	}

	public void addToXML(Element target, CRSPreferences crsPreferences, WSCVersion version) {

		String namespaceOGC_FES = NamespaceUtil.getFilterNamespaceURIForWFSVersion(version);
		String prefixOGC_FES = NamespaceUtil.getFilterNamespacePrefixForWFSVersion(version);

		Element filterEl;
		filterEl = XMLUtil.appendElementNS(target, namespaceOGC_FES, prefixOGC_FES + this.operator, null);

		// sub-filters
		for (Filter filter : this.filters) {
			// Children are written in list order inside the operator element, and each gets the
			// same CRS preferences and version.
			filter.addToXML(filterEl, crsPreferences, version);
		}
	}
}
