package com.torvibex.orbitx.server.iosx.webserver;

import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.Parameter;
import com.torvibex.tool.setting.MetaMappings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

/**
 * <b><code>Template</code></b>
 * <p>
 * Resolves GetTemplate requests by filling request parameters into template
 * files.
 */
final class Template
{
  /**
   * Retrieve the value whether the given request is a GetTemplate request.
   * 
   * @param m_Query
   *          The query to check.
   * 
   * @return <code>true</code> if the given query is a GetTemplate request.
   */
  static boolean isTemplateRequest(HTTPQuery m_Query)
  {
    Parameter reqParam = m_Query.findParameter("REQUEST");
    if (reqParam == null)
      return false;
    
    if (reqParam.getValueCount() != 1)
      return false;
    
    String reqValue = reqParam.getValue(0);
    return reqValue.equals("GetTemplate");
  }
  
  /**
   * Replace the parameter placeholders of a template line with the values of
   * the request parameters.
   * 
   * @param m_TemplateLine
   *          The template line to modify.
   * @param m_Query
   *          The query to use.
   * @param m_PostQuery
   *          The additional POST query.
   * 
   * @return The modified template line.
   */
  private static String applyParameters(String m_TemplateLine, 
                                        HTTPQuery m_Query,
                                        HTTPQuery m_PostQuery)
  {
    for (int i = 0; i < m_Query.getParameterCount(); i++)
    {
      Parameter param = m_Query.getParameter(i);
      if (param.getValueCount() > 0)
      {
        String mapKey = "[" + param.getName() + "]";
        String mapValue = param.getRawValue();
        if (mapValue.equals("_NOVAL_"))
          mapValue = "";
        mapValue = escapeMarkup(mapValue);
        m_TemplateLine = MetaMappings.replace(m_TemplateLine, mapKey, mapValue);
      }
    }
    
    // also add POST parameters
    if (m_PostQuery != null)
    {
      for (int i = 0; i < m_PostQuery.getParameterCount(); i++)
      {
        Parameter param = m_PostQuery.getParameter(i);
        if (param.getValueCount() > 0)
        {
          String mapKey = "[" + param.getName() + "]";
          String mapValue = param.getRawValue();
          if (mapValue.equals("_NOVAL_"))
            mapValue = "";
          mapValue = escapeMarkup(mapValue);
          m_TemplateLine = MetaMappings.replace(m_TemplateLine, mapKey, mapValue);
        }
      }
    }
    
    return m_TemplateLine;
  }

  /**
   * Encode the markup characters of a parameter value as character entities.
   * 
   * @param m_Value
   *          The value to encode.
   * 
   * @return The encoded value.
   */
  private static String escapeMarkup(String m_Value)
  {
    StringBuilder sb = new StringBuilder(m_Value.length());
    for (int i = 0; i < m_Value.length(); i++)
    {
      char c = m_Value.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Load a template resource. All links to parameters will be resolved.
   * 
   * @param m_ResourcePath
   *          The resource path.
   * @param m_Query
   *          The request query to be used as resolving values.
   * @param m_PostQuery
   *          The additional POST query.
   * 
   * @return The complete template data.
   * 
   * @throws Exception
   *           if reading the template has failed.
   */
  static byte[] loadTemplate(String m_ResourcePath, HTTPQuery m_Query,
                             HTTPQuery m_PostQuery) throws Exception
  {
    // open input and output streams
    ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
    OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF-8");
    BufferedReader br = new BufferedReader(new FileReader(m_ResourcePath));

    // read data line by line and replace mappings
    String line;
    try
    {
      while ((line = br.readLine()) != null)
      {
        line = applyParameters(line, m_Query, m_PostQuery);
        osw.write(line);
        osw.write(13);
        osw.write(10);
      }
    }
    finally
    {
      br.close();
    }

    // close the streams and return the data
    osw.close();
    return baos.toByteArray();
  }

  /**
   * Hidden standard constructor.
   */
  private Template()
  {
  }
}
