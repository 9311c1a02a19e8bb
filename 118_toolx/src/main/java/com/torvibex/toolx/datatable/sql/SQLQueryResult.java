/*
 * Wraps a JDBC ResultSet and the connection that produced it, so callers can read rows through
 * I_QueryResult using 1-based column numbers. The constructor copies each column's
 * ColumnDefinition once. next() moves the cursor, and the typed getters read the current row;
 * getObject picks a getter from the column's type code. close() hands the result set back to the
 * connection and clears both references, so getters must not be called after it.
 */
package com.torvibex.toolx.datatable.sql;

import com.torvibex.tool.Strings;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_QueryResult;

import java.sql.ResultSet;
import java.util.Date;

/**
 * This is the implementation of I_QueryResult for SQL databases.
 */

final class SQLQueryResult
	implements I_QueryResult
{
	private SQLTable tablein;
	private SQLColumn columnsin[];
	private ColumnDefinition columnDefinitions[];
	private DatabaseConnection conin;
	private ResultSet resultSetin=null;

	SQLQueryResult(
		SQLTable tablein, SQLColumn columnsin[],
		DatabaseConnection connectionin, ResultSet resultSetin
	)
	{
		this.tablein=tablein;
		this.columnsin=columnsin;
		this.conin=connectionin;
		this.resultSetin=resultSetin;

		// The definitions array follows the order of columnsin, so the definition at index i
		// belongs to column i+1.
		columnDefinitions=new ColumnDefinition[this.columnsin.length];
		for (int i=0; i<this.columnsin.length; i++)
			columnDefinitions[i]=this.columnsin[i].getColumnDefinition();
	}

	public final ColumnDefinition[] getColumnDefinitions() {
		return columnDefinitions;
	}

	public final boolean next()
		throws Exception
	{
		return resultSetin.next();
	}

	public final void close()
		throws Exception
	{
		// A null connection means the result is already closed, so a second close() returns
		// without calling closeQuery again.
		if (conin==null)
			return;

		conin.closeQuery(resultSetin,true);
		resultSetin=null;
		this.conin=null;
	}

	public final byte getByte(int column)
		throws Exception
	{
		// Column numbers are 1-based like JDBC, so column 1 reads columnsin[0].
		SQLColumn hcolumn=columnsin[column-1];

		// Logical SQL columns are read as boolean and turned into 1 or 0; for example, true gives
		// byte 1.
		if (hcolumn.getSqlType().isLogical())
		{
			boolean value=resultSetin.getBoolean(column);
			return (value)?((byte)1):((byte)0);
		}

		return resultSetin.getByte(column);
	}

	public final short getShort(int column)
		throws Exception
	{
		return resultSetin.getShort(column);
	}

	public final int getInt(int column)
		throws Exception
	{
		return resultSetin.getInt(column);
	}

	public final long getLong(int column)
		throws Exception
	{
		return resultSetin.getLong(column);
	}

	public final float getFloat(int column)
		throws Exception
	{
		return resultSetin.getFloat(column);
	}

	public final double getDouble(int column)
		throws Exception
	{
		return resultSetin.getDouble(column);
	}

	public final String getString(int column)
		throws Exception
	{
		// The connection reads the string, and trailing blanks are then cut off.
		return Strings.rtrim(conin.getString(resultSetin,column));
	}

	public final java.util.Date getDate(int column)
		throws Exception
	{
		return resultSetin.getDate(column);
	}

	public final java.util.Date getDateTime(int column)
		throws Exception
	{
		return resultSetin.getTimestamp(column);
	}

	public final Object getObject(int column)
		throws Exception
	{
		SQLColumn hcolumn=columnsin[column-1];
		int type=hcolumn.getColumnDefinition().getType();

		switch (type)
		{
			// Type codes 2 to 10 each choose one getter, and numeric results are boxed; any other
			// code falls through to return null.
			case 2:
				return new Byte(getByte(column));
			case 3:
				return new Short(getShort(column));
			case 4:
				return new Integer(getInt(column));
			case 5:
				return new Long(getLong(column));
			case 6:
				return new Float(getFloat(column));
			case 7:
				return new Double(getDouble(column));
			case 8:
				return getString(column);
			case 9:
				return getDate(column);
			case 10:
				return getDateTime(column);
		}

		return null;
	}

	public final Object[] getObjects()
		throws Exception
	{
		// Slot i holds the value of column i+1.
		Object values[]=new Object[columnsin.length];
		for (int i=0; i<columnsin.length; i++)
			values[i]=getObject(i+1);
		return values;
	}
}
