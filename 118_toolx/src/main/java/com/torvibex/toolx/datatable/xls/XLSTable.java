package com.torvibex.toolx.datatable.xls;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RecordList;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.BufferedQueryResult;

import java.io.File;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * XLS Table file.
 */

public final class XLSTable
	implements I_Table
{
	/**
	 * The file name is both the table name and the label in error messages.
	 */
	private String fileName;
	private String sheetName;

	// XLS file
	private Workbook workbook;
	private Sheet sheet;

	// The column definitions: one STRING column per sheet column, named Column1 until ColumnN
	private ColumnDefinition columnDefinitions[];

	public XLSTable(String fileName, String sheetName)
		throws Exception
	{
		this.fileName=fileName;
		this.sheetName=sheetName;

		// Open XLS file and sheet
		this.workbook=Workbook.getWorkbook(new File(fileName));
		// A null sheet name selects the first sheet of the workbook.
		if (sheetName==null)
			this.sheet=workbook.getSheet(0);
		else
			this.sheet=workbook.getSheet(sheetName);
		if (this.sheet==null)
		{
			workbook.close();
			throw new RuntimeException(
				"XLSTable : Sheet '"+sheetName+"' not found in XLS file '"+fileName+"'");
		}

		// Create an array of ColumnDefinition objects having dimension
		// equal to number of columns in the sheet

		int nbColumn=sheet.getColumns();
		// Every sheet column gets type code 8, the code SQLQueryResult.getObject reads as a
		// string. This matches the String values that readRow produces.
		columnDefinitions=new ColumnDefinition[nbColumn];
		for (int i=0; i<nbColumn; i++)
			columnDefinitions[i]=
				new ColumnDefinition("Column"+(i+1),8);
	}

	/**
	 * Gets the name of the table.
	 *
	 * @return Name.
	 */

	public final String getTableName() {
		// The file name is returned even when a named sheet was opened.
		return fileName;
	}

	/**
	 * Removes all records from this table, without deleting the table itself.
	 */

	public final void removeAll()
		throws Exception
	{
		throw new RuntimeException("XLSTable : Not yet implemented");
	}

	/**
	 * Removes a set of records from this table.
	 */

	public final void remove(
		RowFilter rowFilter)
		throws Exception
	{
		throw new RuntimeException("XLSTable : Not yet implemented");
	}

	/**
	 * Inserts a single record.
	 */

	public final void insert(Object values[])
		throws Exception
	{
		throw new RuntimeException("XLSTable : Not yet implemented");
	}

	/**
	 * Prepares a data record insert. Fast insertion of data is done using this
	 * method. Every call to this method must be closed by closeInsertPreparation().
	 *
	 * @return A preparation object.
	 */

	public final Object prepareInsert()
		throws Exception
	{
		throw new RuntimeException("XLSTable : Not yet implemented");
	}

	/**
	 * Inserts a record.
	 *
	 * @param preparation Value returned by prepareInsert().
	 * @param values Values of the record.
	 */

	public final void insertPrepared(
		Object preparation,
		Object values[])
		throws Exception
	{
		throw new RuntimeException("XLSTable : Not yet implemented");
	}

	/**
	 * Closes a data record insert preparation. All calls to prepareInsert()
	 * must be closed.
	 *
	 * @param preparation Value returned by prepareInsert().
	 */

	public final void closeInsertPreparation(Object preparation)
		throws Exception
	{
		throw new RuntimeException("XLSTable : Not yet implemented");
	}

	/**
	 * Inserts data in specific columns (a "partial record").
	 * WARNING : Columns not inserted must have a default value or accept empty,
	 * or else it will fail.
	 *
	 * @param columnNames Columns names in which to insert data.
	 * @param values Values of the columns to insert.
	 * @param keyColumnNames Key column(s) to return after insert.
	 * May be null.
	 * @returns Values of the key columns if keyColumnNames is not null.
	 */

	public final Object[] insert2(
		String columnNames[],
		Object values[],
		String keyColumnNames[])
		throws Exception
	{
		throw new RuntimeException("XLSTable : Not yet implemented");
	}

	/**
	 * This method is like prepareInsert() but it allows you to speed up the
	 * insertion of partial record by preparing columns and key columns, and
	 * then calling closeInsertPreparation2().
	 */

	public final Object prepareInsert2(
		String columnNames[],
		String keyColumnNames[])
		throws Exception
	{
		throw new RuntimeException("XLSTable : Not yet implemented");
	}

	/**
	 * This method is like insertPrepared, but the insert operation is considered
	 * a partial insert.
	 */

	public final Object[] insertPrepared2(
		Object preparation,
		Object values[])
		throws Exception
	{
		throw new RuntimeException("XLSTable : Not yet implemented");
	}

	/**
	 * Finishes an insertPrepare2 procedure.
	 */

	public final void closeInsertPreparation2(Object preparation)
		throws Exception
	{
		throw new RuntimeException("XLSTable : Not yet implemented");
	}

	/**
	 * Updates a set of records in this table.
	 */

	public final void update(
		String columnNames[],
		Object values[],
		RowFilter rowFilter)
		throws Exception
	{
		throw new RuntimeException("XLSTable : Not yet implemented");
	}

	/**
	 * Gets the structure of this table.
	 *
	 * @return All column definitions.
	 */

	public final ColumnDefinition[] getColumnDefinitions()
		throws Exception
	{
		return columnDefinitions;
	}

	/**
	 * Get a column structure
	 *
	 * @param name Column name
	 * @return Column definition.
	 */

	public final ColumnDefinition getColumnDefinition(String name)
		throws Exception
	{
		// Try to find column

		int i=ColumnDefinition.indexOf(this.columnDefinitions,name);
		// An unknown name gives null rather than an exception.
		if (i<0)
			return null;
		return columnDefinitions[i];
	}

	/**
	 * Gets an array of column indexes. Column indexes are position of the column
	 * in 'columns'. The result array has the same length as 'columns'.
	 * If 'columns' is null, everything is returned.
	 */

	private static int[] columnIndexes(
		ColumnFilter columns,
		ColumnDefinition columnDefinitions[],
		
		// Error reporting
		String tableName)
	{
		// The result maps each selected position to a sheet column. For example, columns
		// "Column3","Column1" give [2,0].
		int cols[];
		if (columns==null)
		{
			// With no column filter, every column is selected in sheet order: [0,1,...,n-1].
			cols=new int[columnDefinitions.length];
			for (int i=0; i<cols.length; i++)
				cols[i]=i;
			return cols;
		}
		 
		cols=new int[columns.getColumnNameCount()]; 
		for (int i=0; i<cols.length; i++)
		{
			String columnName=columns.getColumnName(i);
			cols[i]=ColumnDefinition.indexOf(columnDefinitions,columnName);

			// An unknown column name fails the whole query rather than being skipped.
			if (cols[i]<0)
			{
				throw new RuntimeException(
					"XLSTable : Column '"+
					columnName+"' not found in XLS sheet '"+
					tableName+"'");
			}
		}
		return cols;
	}

	/**
	 * Gets all filter restriction column indexes. Column indexes are position
	 * of the column in 'columns'.
	 */

	private static int[] restrictionIndexes(
		RowFilter rowFilter,
		ColumnDefinition columnDefinitions[],
		
		// Error reporting
		String tableName)
	{
		// A null result tells matchesFilter there are no restrictions, so it then accepts every
		// row.
		if (rowFilter==null)
			return null;

		// Entry i is the sheet column checked by restriction i, in the filter's own order.
		int cols[]=new int[rowFilter.getRestrictionCount()]; 
		for (int i=0; i<cols.length; i++)
		{
			String columnName=rowFilter.getRestriction(i).getColumnName();
			cols[i]=ColumnDefinition.indexOf(columnDefinitions,columnName);

			if (cols[i]<0)
			{
				throw new RuntimeException(
					"XLSTable : Column '"+
					columnName+"' not found in XLS sheet '"+
					tableName+"'");
			}
		}
		return cols;
	}

	/**
	 * Reads one row.
	 */

	private Object[] readRow(int rowIndex, ColumnDefinition columnDefinitions[])
	{
		Object values[]=new Object[columnDefinitions.length];

		for (int i=0; i<columnDefinitions.length; i++)
		{
			// Get cell contents
			Cell cell=sheet.getCell(i,rowIndex);
			// Every value is a String, and a missing cell becomes the empty string.
			String value=(cell==null)?"":cell.getContents();

			values[i]=value;
		}
		return values;
	}

	/**
	 * Checks if a row matches all restrictions in a filter.
	 */

	private static boolean matchesFilter(Object row[], RowFilter filter, int ids[])
		throws Exception
	{
		// Null ids means no filter. Otherwise ids must have one entry per restriction of the
		// filter.
		if (ids==null)
			return true;
		
		for (int i=0; i<filter.getRestrictionCount(); i++)
		{
			Object value=row[ids[i]];

			if (!filter.getRestriction(i).checkRestriction(value))
				return false;
		}

		return true;
	}

	/**
	 * This is the slowest implementation of query() possible. Usually a file
	 * type will have an optimized version of query().
	 *
	 * @param maxRecords Maximum number of records to load.
	 * @param columns Selected columns.
	 * @param rowFilter A filter to limit the selection. Can be null.
	 * @param sortColumns Indexes of columns used to sort.
	 */

	public final I_QueryResult query(
		int maxRecords,
		ColumnFilter columns,
		RowFilter rowFilter,
		int sortColumns[])
		throws Exception
	{
		// If file closed
		Sheet hsheet=sheet;
		// close() sets sheet to null, so a null sheet means the table is closed.
		if (hsheet==null)
			throw new RuntimeException("XLSTable : This XLS file has been closed");

		// Get all table column definitions
		ColumnDefinition allCols[]=getColumnDefinitions();

		// Compute columns indexes. 'columnIds' will have same length as
		// 'columns'.
		int columnIds[]=columnIndexes(columns,allCols,fileName);

		// Find filter restriction columns indexes
		int restrictionIds[]=restrictionIndexes(rowFilter,allCols,fileName);

		// Get selected columns
		ColumnDefinition subCols[]=new ColumnDefinition[columnIds.length];
		// subCols follows the order of columnIds, so result columns appear in the order requested.
		for (int i=0; i<columnIds.length; i++)
			subCols[i]=allCols[columnIds[i]];

		// Get row numbers
		int nbRows=sheet.getRows();

		// Fill query result with all XLS contents
		Message.print("XLSTable","Buffering query results");
		Message.print("XLSTable","Checking all "+nbRows+" rows");
		// maxRecords is passed to each addRecord call, but the loop itself still reads every row
		// of the sheet.
		BufferedQueryResult result=new BufferedQueryResult(subCols,new RecordList());

		// For all rows
		for (int i=0; i<nbRows; i++)
		{
			// Read row values
			Object row[]=readRow(i,allCols);

			// Check filter and skip this row if not matching
			if (!matchesFilter(row,rowFilter,restrictionIds))
				continue;

			// Get all selected columns
			Object keptRow[]=new Object[columnIds.length];
			// Records keep only the selected columns, so sortColumns index into this selection,
			// not into the sheet.
			for (int j=0; j<columnIds.length; j++)
				keptRow[j]=row[columnIds[j]];

			// Add record to result
			result.addRecord(keptRow,maxRecords);
			// Progress is printed only when a row at a multiple of 1000 also matched the filter,
			// because non-matching rows skip this step.
			if (i%1000==0)
				Message.print("XLSTable","Checked row "+i);
		}

		Message.print("XLSTable","Checked all "+nbRows+" rows, found "+result.getRecordList().size());

		// Sort results
		if (sortColumns!=null)
			result.getRecordList().sort(sortColumns);
		return result;
	}

	/**
	 * Creates an index on some columns.
	 */

	public final boolean createIndex(String indexName, String columnNames[])
		throws Exception
	{
		// Indexes are not supported, and false tells callers that nothing was created.
		return false;
	}

	/**
	 * Drops an index previously created by createIndex(). Does nothing if the
	 * index does not exist.
	 */

	public final boolean dropIndex(String indexName)
		throws Exception
	{
		return false;
	}

	/**
	 * Closes this table and all related resources. Has no effect if already
	 * closed.
	 */

	public final void close()
		throws Exception
	{
		if (workbook==null)
			return;

		// Errors while closing are logged, not thrown. The fields below are therefore always
		// cleared, and a second close() returns early.
		try
		{
			workbook.close();
		} catch (Exception e) {
			Message.printError("XLSTable",e,"Error while closing workbook '"+fileName+"'");
		}
		workbook=null;
		sheet=null;
	}

	@Override
	public final void insertColumns(ColumnDefinition[] columns)
		throws Exception
	{
		throw new RuntimeException("insertColumn is not supported on XLSTable.");
	}
}
