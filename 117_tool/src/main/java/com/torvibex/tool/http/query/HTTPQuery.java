/*
 * Parses a request URI once, in the constructor, into three parts: a prefix before the first '?',
 * the raw query string after it, and a list of Parameter objects built from the '&'-separated
 * pieces. Each piece is URL-decoded as UTF-8. A value is also split on commas, literal or %2C,
 * into a values array, and the whole decoded value is passed along too. Lookups go through
 * findParameter, which is case-insensitive and takes the first match, and the definition-based
 * getters fall back to the definition's default. The remote address and the streams start null and
 * are attached later through setters.
 */
package com.torvibex.tool.http.query;

import com.torvibex.tool.message.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * HTTP query holder.
 */

public final class HTTPQuery {
private String uri;
private String prefix;
private String query;
private ArrayList<Parameter> parameters;
private SocketAddress remoteSocketAddress;
private InputStream queryInputStream;
private OutputStream queryOutputStream;

/**
 * A null URI throws. A malformed percent escape in any piece makes URLDecoder throw, and that
 * propagates out of the constructor.
 */
public HTTPQuery(String uri)
	throws Exception
	{
	// Check the URI
	if (uri == null) throw new IllegalArgumentException("HTTPQuery : URI is null");
	
	// Initialize variables
	this.uri = uri;
	this.remoteSocketAddress = null;
	this.queryInputStream = null;
	this.queryOutputStream = null;
	
	// Parse the query
	parseQuery();
	}

public final void print()
	{
	Message.print("HTTPQuery","Query URI = '"+uri+"'");
	Message.print("HTTPQuery","Query prefix = '"+prefix+"'");
	Message.print("HTTPQuery","Query string = '"+query+"'");
	Message.print("HTTPQuery","Query parameter count = "+getParameterCount());
	int i;
	for (i = 0; i < getParameterCount(); i++)
		Message.print("HTTPQuery","Query parameter["+i+"] = "+getParameter(i).getName()+" : '"+
			getParameter(i).getRawValue()+"'");
	}

public final String getURI()
	{
	return uri;
	}

public final String getPrefix()
	{
	return prefix;
	}

public final String getQuery()
	{
	return query;
	}

public final int getParameterCount()
	{
	return parameters.size();
	}

public final Parameter getParameter(int i)
	{
	return parameters.get(i);
	}

/**
 * With duplicate names, the one that appeared first in the query wins, for example "a=1&A=2" finds
 * value 1. Returns null when no name matches.
 */
public final Parameter findParameter(String name)
	{
	int i;
	for (i = 0; i < parameters.size(); i++)
		{
		Parameter p = parameters.get(i);
		if (p.getName().equalsIgnoreCase(name))
			{
			return p;
			}
		}
	return null;
	}

public final Parameter findParameter(ParameterDefinition parameterDefinition)
	{
	String name = parameterDefinition.getName();
	return findParameter(name);
	}

/**
 * Consecutive separators give empty parts, but a trailing separator adds no empty last part, and
 * an empty string gives an empty array. For example, "a,,b," gives ["a","","b"].
 */
private static String[] split(String s, char c)
	{
	// Split a string into parts separated by the character
    ArrayList<String> ret = new ArrayList<String>();
    int x;
    while (s.length() > 0)
	    {
	    x = s.indexOf(c);
	    if (x < 0)
		    {
		    ret.add(s);
		    s = "";
		    }
	    else
		    {
		    ret.add(s.substring(0,x));
		    s = s.substring(x+1);
		    }
	    }
    return ret.toArray(new String[0]);
    }

/**
 * Empty pieces, such as those made by "&&", are skipped. Because the test needs x > 0, a piece
 * like "=5" has no name before '=' and becomes a name-only parameter called "=5".
 */
private void parseParameter(String p)
	throws Exception
	{
	// Parse a single parameter to name=value format and add to the parameter list
	if (p.length() == 0) return;
	int x = p.indexOf('=');
	if (x > 0)
		{
		String name = p.substring(0,x);
		name = URLDecoder.decode(name,"UTF-8");
		String value = p.substring(x+1);
		// Encoded commas are turned into literal ones before splitting, so "a%2Cb" yields values
		// ["a","b"], while the whole value decodes to "a,b".
		String splitValue = value.replace("%2C",",");
		splitValue = splitValue.replace("%2c",",");
		ArrayList<String> list = new ArrayList<String>();
		String[] q = split(splitValue,',');
		for (int i = 0; i < q.length; i++)
			{
			String t = q[i];
			list.add(URLDecoder.decode(t,"UTF-8"));
			}
		String[] values = list.toArray(new String[0]);
		parameters.add(new Parameter(name,URLDecoder.decode(value,"UTF-8"),values));
		}
	else
		{
		// A piece without '=' gets a null value and an empty values array.
		String name = p;
		name = URLDecoder.decode(name,"UTF-8");
		parameters.add(new Parameter(name,null,new String[0]));
		}	
	}

private void parseQuery()
	throws Exception
	{
	// Only the first '?' splits the URI, so any later '?' stays in the query string.
	int x = uri.indexOf('?');
	if (x < 0)
		{
		prefix = uri;
		query = "";
		}
	else
		{
		prefix = uri.substring(0,x);
		query = uri.substring(x+1);
		}
	String s[] = split(query,'&');
	parameters = new ArrayList<Parameter>();
	int i;
	for (i = 0; i < s.length; i++)
		{
		String p = s[i];
		parseParameter(p);
		}
	}

/**
 * A name-only parameter has a null raw value, so it also falls back to the definition's default.
 */
public final String getParameterValue(ParameterDefinition parameterDefinition)
	{
	Parameter p = findParameter(parameterDefinition);
	if (p != null && p.getRawValue() != null) return p.getRawValue();
	return parameterDefinition.getDefaultValue();
	}

/**
 * Unlike getParameterValue, a name-only parameter returns its empty array here rather than the
 * default. The result is null only when the parameter is absent and there is no default.
 */
public final String[] getParameterValues(ParameterDefinition parameterDefinition)
	{
	Parameter p = findParameter(parameterDefinition);
	if (p != null) return p.getValues();
	if (parameterDefinition.getDefaultValue() == null) return null;
	String[] q = new String[1];
	q[0] = parameterDefinition.getDefaultValue();
	return q;
	}

/**
 * Returns true only for "true" in any case or exactly "1", and false otherwise, including when
 * there is no value.
 */
public final boolean getBooleanParameterValue(ParameterDefinition parameterDefinition)
	{
	String value = getParameterValue(parameterDefinition);
	if (value == null) value = parameterDefinition.getDefaultValue();
	if (value != null && (value.equalsIgnoreCase("true") || value.equals("1")))
		{
		return true;
		}
	else
		{
		return false;
		}
	}

/**
 * Removes only the first case-insensitive match. The new value is then reparsed as a raw
 * "name=value" piece, so it is URL-decoded and comma-split and lands at the end of the list.
 */
public final void _setParameterValue(String name,String value)
	throws Exception
	{
	Parameter p = findParameter(name);
	if (p != null) parameters.remove(p);
	parseParameter(name+"="+value);
	}

public final SocketAddress getRemoteSocketAddress()
	{
	return remoteSocketAddress;
	}

public final void setRemoteSocketAddress(SocketAddress a)
	{
	remoteSocketAddress = a;
	}

public final InputStream getQueryInputStream()
	{
	return queryInputStream;
	}

public final void setQueryInputStream(InputStream s)
	{
	queryInputStream = s;
	}

public final OutputStream getQueryOutputStream()
	{
	return queryOutputStream;
	}

public final void setQueryOutputStream(OutputStream s)
	{
	queryOutputStream = s;
	}
}
