package com.torvibex.toolx.datatable.sql;

import com.torvibex.tool.connection.Column;
import com.torvibex.tool.table.ColumnDefinition;

import java.sql.Types;

/**
 * A column of an SQL table: the database column and its table column definition.
 */
final class SQLColumn
{
	/**
	 * The JDBC type of a column.
	 */
	static final class SqlType
	{
		private final int type;

		SqlType(int type)
		{
			this.type=type;
		}

		/**
		 * True for a boolean type (BOOLEAN or BIT).
		 */
		final boolean isLogical()
		{
			return (type==Types.BOOLEAN) || (type==Types.BIT);
		}
	}

	private final Column column;
	private final ColumnDefinition columnDefinition;

	SQLColumn(Column column, ColumnDefinition columnDefinition)
	{
		this.column=column;
		this.columnDefinition=columnDefinition;
	}

	/**
	 * The database column.
	 */
	final Column getColumn()
	{
		return column;
	}

	/**
	 * The table column definition.
	 */
	final ColumnDefinition getColumnDefinition()
	{
		return columnDefinition;
	}

	/**
	 * The column name.
	 */
	final String getName()
	{
		return column.getName();
	}

	/**
	 * The JDBC type of the column.
	 */
	final SqlType getSqlType()
	{
		return new SqlType(column.getSQLType());
	}
}
