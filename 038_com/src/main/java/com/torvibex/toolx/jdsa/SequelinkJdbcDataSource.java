/*
 * A DataSource subtype that adds no behaviour of its own; it only passes its initializer to
 * DataSource.
 */
package com.torvibex.toolx.jdsa;

import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;

/**
 * Sequelink JDBC data source.
 */
public class SequelinkJdbcDataSource extends DataSource {

	public SequelinkJdbcDataSource(I_DataObjectInitializer dataObjectInitializer) throws Exception{
		super(dataObjectInitializer);
	}
}
