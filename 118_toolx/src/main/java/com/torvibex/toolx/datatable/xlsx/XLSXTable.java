package com.torvibex.toolx.datatable.xlsx;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RecordList;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.BufferedQueryResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * XLSX Table file.
 */

public final class XLSXTable
	implements I_Table
{

	private String fileName;

	// XSSF file
	private XSSFWorkbook workbook;
	private XSSFSheet sheet;

	/**
	 * A missing file is not an error. An empty workbook is made in memory, and nothing is written
	 * until insert().
	 */
	public XLSXTable(String fileName)
		throws Exception
	{
		this.fileName=fileName;
		// Open XLSX file and sheet
		if(FileSystem.exists(fileName)){
			InputStream inp = FileSystem.openInputStream(fileName);
			try {
				this.workbook = new XSSFWorkbook(inp);
			} finally {
				// The constructor has fully read the workbook, so the stream is closed right away.
				inp.close();
			}
		}
		else {
			this.workbook = new XSSFWorkbook();
		}

		// Only the first sheet is used, and a workbook without sheets gets one new sheet.
		if(workbook.getNumberOfSheets()>0) {
			this.sheet=workbook.getSheetAt(0);
		}
		else {
			this.sheet = workbook.createSheet();
		}
		Message.print("XLSXTable","Number of rows : "+sheet.getPhysicalNumberOfRows());
	}

	/**
	 * Gets the name of the table.
	 *
	 * @return Name.
	 */

	public final String getTableName() {
		return fileName;
	}

	/**
	 * Removes all records from this table, without deleting the table itself.
	 */

	public final void removeAll()
		throws Exception
	{
		throw new RuntimeException("XLSXTable : Not yet implemented");
	}

	/**
	 * Removes a set of records from this table.
	 */

	public final void remove(
			RowFilter rowFilter)
			throws Exception
	{
		throw new RuntimeException("XLSXTable : Not yet implemented");
	}

	/**
	 * Inserts a single record.
	 */

	public final void insert(Object values[])
		throws Exception
	{
		try {
			Message.print("XLSXTable", "Create row : " + sheet.getPhysicalNumberOfRows());
			// The new row index follows the last existing row. With no gaps, 5 rows use
			// indexes 0-4 and the new row gets 5.
			Row row = sheet.createRow(sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1);
			int i = 0;
			// Values go into cells 0, 1, 2, ... in array order.
			for (Object fld : values) {
				org.apache.poi.ss.usermodel.Cell cell = row.createCell(i++);
				// Only String, Boolean, Date and Double values are stored. Others, including null
				// and Integer, leave the created cell empty.
				if (fld instanceof String) {
					cell.setCellValue((String) fld);
				} else if (fld instanceof Boolean) {
					cell.setCellValue((Boolean) fld);
				} else if (fld instanceof Date) {
					cell.setCellValue((Date) fld);
				} else if (fld instanceof Double) {
					cell.setCellValue((Double) fld);
				}
			}
			// The whole workbook is rewritten to the file on every insert.
			OutputStream out = FileSystem.openOutputStream(fileName);
			try {
				workbook.write(out);
			} finally {
				out.close();
			}

		} catch(FileNotFoundException fnf) {
			// I/O errors are logged and rethrown, so the caller sees the insert as failed.
			Message.printError("XLSXTable", fnf, "Error while inserting");
			throw fnf;
		} catch(IOException ioe) {
			Message.printError("XLSXTable", ioe, "Error while inserting");
			throw ioe;
		}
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
		throw new RuntimeException("XLSXTable : Not yet implemented");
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
		throw new RuntimeException("XLSXTable : Not yet implemented");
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
		throw new RuntimeException("XLSXTable : Not yet implemented");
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
		throw new RuntimeException("XLSXTable : Not yet implemented");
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
		throw new RuntimeException("XLSXTable : Not yet implemented");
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
		throw new RuntimeException("XLSXTable : Not yet implemented");
	}

	/**
	 * Finishes an insertPrepare2 procedure.
	 */

	public final void closeInsertPreparation2(Object preparation)
			throws Exception
	{
		throw new RuntimeException("XLSXTable : Not yet implemented");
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
		throw new RuntimeException("XLSXTable : Not yet implemented");
	}

	/**
	 * Gets the structure of this table.
	 *
	 * @return All column definitions.
	 */

	public final ColumnDefinition[] getColumnDefinitions()
			throws Exception
	{
		// Callers get null, not an empty array.
		return null;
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
		return null;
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
			int  maxRecords,            // Maximum number of records to load
			ColumnFilter  columns,       // Selected columns.
			RowFilter rowFilter,         // A filter to limit the selection. Can be null.
			int           sortColumns[]    // Indexes of columns to sort.
	)
			throws Exception
	{
		// columns, rowFilter and sortColumns are not used, and every row is returned with all its
		// cells.
		int nbColumn = 0;
		Iterator<Row> rowIterator = sheet.rowIterator();
		// The widest row gives the number of columns
		while(rowIterator.hasNext()){
			Row row = rowIterator.next();
			// Every row, the first one included, is returned as a record by the loop below.
			nbColumn=Math.max(nbColumn, row.getLastCellNum());
		}
		// Create an array of ColumnDefinition objects having dimension
		// equal to number of columns in the sheet
		ColumnDefinition columnDefinitions[] = new ColumnDefinition[nbColumn];
		for (int i = 0; i<nbColumn; i++)
			columnDefinitions[i] =
					new ColumnDefinition("Column"+(i+1),8);

		// Fill query result with all XLSX contents
		BufferedQueryResult result=new BufferedQueryResult(columnDefinitions,new RecordList());
		Message.print("XLSXTable", "Buffering query results with "+nbColumn+" cells");
		for (Iterator<Row> it = sheet.iterator(); it.hasNext(); ) {
			Row row = it.next();
			Iterator<Cell> rowCellIterator = row.cellIterator();
			Object[] cellContents = new Object[nbColumn];
			int fieldIndex = 0;
			// Cells fill positions by their column index.
			while (rowCellIterator.hasNext()) {
				Cell cell = rowCellIterator.next();
				fieldIndex = cell.getColumnIndex();
				if (cell.getCellType() == CellType.STRING) {
					cellContents[fieldIndex] = cell.getStringCellValue();
				}
				// Numeric cells come back as Double, and date cells do too.
				if (cell.getCellType() == CellType.NUMERIC) {
					cellContents[fieldIndex] = cell.getNumericCellValue();
				}
				if (cell.getCellType() == CellType.BOOLEAN) {
					cellContents[fieldIndex] = cell.getBooleanCellValue();
				}
				// Cells of any other type leave null in their slot.
				fieldIndex++;
			}
			Message.print("XLSXTable", "Add record");
			result.addRecord(cellContents,maxRecords);
		}

		return result;
	}

	/**
	 * Creates an index on some columns.
	 */

	public final boolean createIndex(String indexName, String columnNames[])
		throws Exception
	{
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
		// close() sets workbook to null, so later calls return here.
		if (workbook==null)
			return;

		try
		{
			// Errors while closing are logged, not thrown, so the fields below are always cleared.
			workbook.close();
		} catch (Exception e) {
			Message.printError("XLSXTable",e,"Error while closing workbook '"+fileName+"'");
		}
		workbook=null;
		sheet=null;
	}

	@Override
	public final void insertColumns(ColumnDefinition[] columns)
		throws Exception
	{
		throw new RuntimeException("insertColumn is not supported on XLSXTable.");
	}
}
