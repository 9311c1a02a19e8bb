/*
 * A DataSource subtype with no behaviour of its own; it only passes its initializer to DataSource.
 */
package com.torvibex.toolx.jdsa;

import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;

/**
 * ODBC JDBC data source.
 */
public class OdbcJdbcDataSource extends DataSource {

	public OdbcJdbcDataSource(I_DataObjectInitializer dataObjectInitializer) throws Exception{
		super(dataObjectInitializer);
	}
}
