/*
 * A DataSource subtype that adds no behaviour of its own; it only passes its initializer to
 * DataSource.
 */
package com.torvibex.toolx.jdsa;

import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;

/**
 * Ingres JDBC data source.
 */
public class IngresJdbcDataSource extends DataSource {

	public IngresJdbcDataSource(I_DataObjectInitializer dataObjectInitializer) throws Exception{
		super(dataObjectInitializer);
	}
}
