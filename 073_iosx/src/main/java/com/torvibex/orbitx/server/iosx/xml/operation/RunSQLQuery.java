/*
 * Runs a read-only SQL query against a named shared data source and writes the outcome under a
 * QueryResult element. run reads the data source name, query and return mode from child elements.
 * It rejects any statement that does not begin with "select ", then opens the data source and
 * executes the query. The output is either column metadata plus one Row per record, or all values
 * joined into one text. Every failure is reported as an Error child that echoes the data source
 * name and query.
 */
package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.message.Message;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.w3c.dom.Element;

public final class RunSQLQuery implements I_XMLOperation{

    @Override
    public final boolean canRun(I_IOSServer server,I_IOSSession session,Element operationElement,Login login)throws Exception
    {
        // Matching uses the element name only and ignores case, so "runsqlquery" also selects this
        // operation; the server, session and login are not consulted.
        return operationElement.getNodeName().equalsIgnoreCase("RunSQLQuery");
    }
    
    @Override
    public final void run(I_IOSServer server,I_IOSSession session,Element operationElement,Element parentResultElement,Login login)throws Exception
    {
        Message.print("RunSQLQuery","Running a RUN_SQL_QUERY operation");
        Element resultElement;
        // The QueryResult element is appended before any check, so every outcome, including each
        // error, appears as children of it.
        resultElement=XMLDocuments.appendElement(parentResultElement,"QueryResult",null);
        DatabaseConnection dc;
        String query,dataSourceName;
        // A missing DataSourceName or SQLQuery child reads as an empty string; an empty query then
        // fails the SELECT check below.
        dataSourceName=XMLDocuments.getChildValue(operationElement,"DataSourceName","");
        query=XMLDocuments.getChildValue(operationElement,"SQLQuery","");
        String retmode;
        int mode;
        retmode=XMLDocuments.getChildValue(operationElement,"ReturnMode","");
        // Mode 10 gives the full output with metadata, "Compact" chooses 20 and "Values" chooses
        // 30, with case ignored; any other or absent ReturnMode keeps 10.
        mode=10;
        if (retmode.equalsIgnoreCase("Compact"))
        {
            mode=20;
        }
        else if (retmode.equalsIgnoreCase("Values"))
        {
            mode=30;
        }
        // The query is trimmed and lower-cased before the test, so "  Select * from t" passes.
        // "select*from t" or "SELECT" followed by a newline fails, because a space must follow the
        // keyword.
        if (query.trim().toLowerCase().startsWith("select ")==false)
        {
            Message.print("RunSQLQuery","No 'SELECT' query : '"+query+"'");
            Element errorElement;
            errorElement=XMLDocuments.appendElement(resultElement,"Error",null);
            XMLDocuments.appendElement(errorElement,"Message","Only 'SELECT' queries are allowed");
            XMLDocuments.appendElement(errorElement,"DataSourceName",dataSourceName);
            XMLDocuments.appendElement(errorElement,"SQLQuery",query);
            return;
        }        
        // A null from openShared is reported as an unknown data source, and the method returns
        // without running the query.
        dc=ConnectionManager.openShared(dataSourceName);
        if (dc==null)
        {
            Message.print("RunSQLQuery","Datasource not found '"+dataSourceName+"'");
            Element errorElement;
            errorElement=XMLDocuments.appendElement(resultElement,"Error",null);
            XMLDocuments.appendElement(errorElement,"Message","Datasource not found");
            XMLDocuments.appendElement(errorElement,"DataSourceName",dataSourceName);
            XMLDocuments.appendElement(errorElement,"SQLQuery",query);
            return;
        }
        Message.printDebug("RunSQLQuery","Running SQL query '"+query+"'");
        try {
        ResultSet rs=null;
        try {
                // A failure while executing the query, reading metadata or advancing the cursor
                // goes to the handler below, which closes the result set if one was obtained.
                rs=dc.executeQuery(query);
                ResultSetMetaData rsmd;
                rsmd=rs.getMetaData();
                String name,label,type,icolumn,value;
                int columnCount,isColumn,irow;
                columnCount=rsmd.getColumnCount();
                irow=0;
                switch(mode)
                {
                case 10:
                    {
  			Message.print("RunSQLQuery","Returning full result.");
  			Element metadataElement;
  			metadataElement=XMLDocuments.appendElement(resultElement,"MetaData",null);
  			XMLDocuments.appendElement(metadataElement,"DataSourceName",dataSourceName);
  			XMLDocuments.appendElement(metadataElement,"SQLQuery",query);
  			Element columnListElement;
  			columnListElement=XMLDocuments.appendElement(metadataElement,"ColumnList",null);
  			// Column indexes are 1-based as in JDBC; each Column carries its Index so clients can
  			// map it to the C<n> element names used in the rows.
  			for (isColumn=1;isColumn<=columnCount;isColumn++)
  			{
  				icolumn=""+isColumn;
  				name=rsmd.getColumnName(isColumn);
  				label=rsmd.getColumnLabel(isColumn);
 				type=rsmd.getColumnTypeName(isColumn);
 				Element columnElement;
	  			columnElement=XMLDocuments.appendElement(columnListElement,"Column",null);
	  			XMLDocuments.appendElement(columnElement,"Index",icolumn);
	  			XMLDocuments.appendElement(columnElement,"Name",name);
	  			XMLDocuments.appendElement(columnElement,"Label",label);
	  			XMLDocuments.appendElement(columnElement,"Type",type);
  			}
  			Element resultSetElement;
  			resultSetElement=XMLDocuments.appendElement(resultElement,"ResultSet",null);				
  			while(rs.next())
  			{
  				// Errors are caught per row so one bad row does not stop the read. The Row element
  				// already appended stays, possibly with only some columns. irow is not advanced,
  				// so the reported number is the count of rows read so far plus one.
  				try
  				{
		  			Element rowElement;
  					rowElement=XMLDocuments.appendElement(resultSetElement,"Row",null);
  					// Each value is written through getString under C1..Cn, e.g. a row (42, 'x')
  					// becomes <C1>42</C1><C2>x</C2>.
  					for (isColumn=1;isColumn<=columnCount;isColumn++)
  					{
  						value=rs.getString(isColumn);
						XMLDocuments.appendElement(rowElement,"C"+isColumn,value);
  					}
					irow++;
					// Progress is logged after every 100 rows that were read without error.
					if (irow%100==0)
					{
						Message.print("RunSQLQuery","Read "+irow+" rows");
					}
  				}
  				catch(Exception e)
  				{
					Message.printError("RunSQLQuery",e,"Error while appending row");
					XMLDocuments.appendElement(XMLDocuments.appendElement(resultElement,"Error",null),"Message","Error while appending row "+(irow+1)+" : "+e.getMessage());
  				}
  			}
  			Message.print("RunSQLQuery","Read "+irow+" rows ("+columnCount+" columns)");
                        
                    } break;
                case 30:
                {
                    Message.print("RunSQLQuery","Returning only values.");
                    String sep;
                    // The separator defaults to a comma when ValuesSeparator is absent.
                    sep=XMLDocuments.getChildValue(operationElement,"ValuesSeparator",",");
                    StringBuffer sb;
                    sb=new StringBuffer();
                    boolean first;
                    first=true;
                    while(rs.next())
                    {
                        try
                        {
                            for (isColumn=1;isColumn<=columnCount;isColumn++)
                            {
                                // first spans all rows, so the separator goes between every value
                                // and rows are not delimited: rows (a,b) and (c,d) give "a,b,c,d".
                                // StringBuffer appends a null column as the text null.
                                if (first==false)
                                {
                                    sb.append(sep);
                                }
                                sb.append(rs.getString(isColumn));
                                first=false;
                            }
                            irow++;
                            if (irow%100==0)
                                    {
                                            Message.print("RunSQLQuery","Read "+irow+" rows");
                                    }
                        }
                        catch(Exception e)
                        {
                                Message.printError("RunSQLQuery",e,"Error while appending row");
                                XMLDocuments.appendElement(XMLDocuments.appendElement(resultElement,"Error",null),"Message","Error while appending row "+(irow+1)+" : "+e.getMessage());
                        }
                    }
                    // All values go into one ResultSet element appended after the loop, so it is
                    // present, with empty text, even when no row was read.
                    XMLDocuments.appendElement(resultElement,"ResultSet",sb.toString());
                    Message.print("RunSQLQuery","Read "+irow+" rows ("+columnCount+" columns)");
                }
         break;
                default:
                    break;
                }
                // The result set is closed only after the switch completes; an SQLException thrown
                // here goes to the outer handler.
                dc.closeQuery(rs,true);
        }
        catch(SQLException e)
        {
                Message.printError("RunSQLQuery","Failed to run query : "+e.getMessage());
                Element errorElement;
                errorElement=XMLDocuments.appendElement(resultElement,"Error",null);
                XMLDocuments.appendElement(errorElement,"Message","Failed to run query.");
                XMLDocuments.appendElement(errorElement,"Exception",e.getMessage());
                XMLDocuments.appendElement(errorElement,"DataSourceName",dataSourceName);
                XMLDocuments.appendElement(errorElement,"SQLQuery",query);
                // rs is still null when executeQuery itself failed, so there is nothing to close.
                if (rs!=null)
                {
                    dc.closeQuery(rs,true);
                }
                return;
        }
        }
        catch(SQLException e)
        {
                // Only an SQLException that escapes the inner block reaches here, such as one from
                // a closeQuery call; it reports the same fields plus the exception text.
                Message.print("RunSQLQuery","Datasource could not be opened '"+dataSourceName+"'");
                Element errorElement;
                errorElement=XMLDocuments.appendElement(resultElement,"Error",null);
                XMLDocuments.appendElement(errorElement,"Message","Datasource could not be opened.");
                XMLDocuments.appendElement(errorElement,"Exception",e.getMessage());
                XMLDocuments.appendElement(errorElement,"DataSourceName",dataSourceName);
                XMLDocuments.appendElement(errorElement,"SQLQuery",query);
        }        
    }
}
