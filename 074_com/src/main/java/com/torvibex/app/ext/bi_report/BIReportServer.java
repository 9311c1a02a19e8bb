/*
 * Handles three request types from the client extension over one shared database connection. Slot
 * 0 of the incoming DataObject selects one of three jobs: reading two columns of a table as
 * category pairs, inserting system report rows, or creating and filling a data table. openModule
 * must run first, because it opens the connection named by the DATASOURCENAME setting, which every
 * handler uses. Code 0 replies with a list of serialized categories, or null. Codes 1 and 2 reply
 * with a single boolean slot. getNameReport is a public lookup in the same system reports table,
 * outside the request dispatch.
 */
package com.torvibex.app.ext.bi_report;

import com.torvibex.app.edl.module.ModuleReply;
import com.torvibex.app.edl.module.ModuleRequest;
import com.torvibex.app.edl.module.server.AbstractModuleServer;
import com.torvibex.app.edl.module.server.I_ModuleContext;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.bi_report.model.BIParameters;
import com.torvibex.app.ext.bi_report.model.Category;
import com.torvibex.app.ext.bi_report.model.InsertRecord;
import com.torvibex.app.ext.bi_report.model.SystemReport;
import com.torvibex.app.ext.bi_report.server.query.QueryEOSPlugin;
import com.torvibex.tool.connection.Column;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.sql.SQLTable;

import java.util.ArrayList;

/**
 * De server kant van de BI Report Module.
 */
public class BIReportServer extends AbstractModuleServer

{
	/**
	 * Table used by insertSystemReports and getNameReport. Neither method creates it; both return
	 * early when it is missing.
	 */
	public static final String TABLE_SYSTEM_REPORTS = "system_reports";

	/**
	 * Column list passed to insert2 together with each SystemReport record in insertSystemReports.
	 * Its order is the order in which the columns are named for every row.
	 */
	public static String[] COLUMNS_SYSTEM_REPORTS =
			{
					BIParameters.TABLE_PARAMETER_SR_TYPE,
					BIParameters.TABLE_PARAMETER_SR_TITLE,
					BIParameters.TABLE_PARAMETER_SR_CRITERIA,
					BIParameters.TABLE_PARAMETER_SR_NAME_REPORT,
					BIParameters.TABLE_PARAMETER_SR_DATE_REPORT,
					BIParameters.TABLE_PARAMETER_SR_YEAR,
					BIParameters.TABLE_PARAMETER_SR_MONTH,
					BIParameters.TABLE_PARAMETER_SR_WEEK,
					BIParameters.TABLE_PARAMETER_SR_AREA,
					BIParameters.TABLE_PARAMETER_SR_CATEGORY,
					BIParameters.TABLE_PARAMETER_SR_POINTER,
					BIParameters.TABLE_PARAMETER_SR_NUMBER_OF_ELEMENTS,
					BIParameters.TABLE_PARAMETER_SR_GROUP_NAME,
					BIParameters.TABLE_PARAMETER_SR_USER_NAME,
					BIParameters.TABLE_PARAMETER_SR_TYPE_REPORT,
					BIParameters.TABLE_PARAMETER_SR_NAME_DATASET,
					BIParameters.TABLE_PARAMETER_SR_NAME_LEGEND
			};

	private I_ModuleContext moduleContext;
	private DataObjectMap moduleConfig;

	private String dataSourceName;
	/**
	 * Opened once in openModule and shared by every table operation of this server.
	 */
	private DatabaseConnection connection;

	/**
	 * Created in openModule with the module configuration and a reference back to this server.
	 */
	private QueryEOSPlugin queryPlugin;

	public BIReportServer()
	{
	}

	@Override
	public void openModule(I_ModuleContext moduleContext, DataObjectMap config) throws Exception {
		try
		{
			this.moduleContext = moduleContext;
			this.moduleConfig = config;

			// the name of the datasource
			dataSourceName = moduleConfig.getString("DATASOURCENAME", null);
			Message.print("BIReportServer", "DATASOURCENAME : "+dataSourceName);

			connection = ConnectionManager.openShared(dataSourceName);
			if (connection == null)
			{
				throw new RuntimeException("BIReportServer : Connection '" + dataSourceName + "' not open!");
			}
			Message.print("BIReportServer", "Connection is open");

			Message.print("BIReportServer", "Activated BI Report EOS Plugin");
			// Reached only when the connection opened. Any earlier exception goes to the catch
			// below, which logs it and does not rethrow.
			queryPlugin = new QueryEOSPlugin(moduleConfig, this);

		}
		catch (Exception e)
		{
			Message.printError("BIReportServer", e, "Error BI Report Server.");
		}
	}

	private I_Table openTable(String tableName) throws Exception
	{
		// Returns null instead of throwing when the table does not exist, and each caller turns
		// that into its own reply.
		if (ConnectionManager.tableExists(connection, tableName) == false)
			return null;

		return new SQLTable(connection, tableName);
	}

	public void closeModule() throws Exception
	{
		moduleConfig = null;
		moduleContext = null;
	}

	public String getModuleName()
	{
		return "BI Report";
	}

	public String getModuleDescription()
	{
		return "De module die de 'BI Report' beheert.";
	}

	/*
	 * -----------------------------------------------------------------------
	 * Request ophalen van de dataClient (DE CATEGORIEEN)
	 * ------------------------------------------------------------------------
	 */
	private DataObject queryCategories(DataObject data) throws Exception
	{
		// Reads the layout built by BIReportClient.getCategory: slot 1 holds the table, and slots
		// 2 and 3 name the two columns to read.
		String tableName = data.getString(1);
		String attCategory = data.getString(2);
		String categoryField = data.getString(3);

		// Only these two columns are selected, in this order, so result index 1 is the category
		// and index 2 its field.
		ColumnFilter fields = new ColumnFilter(new String[]
				{ attCategory, categoryField });

		I_Table sqlTable;

		sqlTable = openTable(tableName);
		// A missing table answers null, which the client treats as no categories for that
		// attribute.
		if (sqlTable == null)
			return null;

		// No row filter or ordering is given, so every row becomes one entry, duplicates included:
		// 500 rows give 500 categories.
		I_QueryResult res = sqlTable.query(0, fields, null, null);
		ArrayList<Category> cat = new ArrayList<Category>();
		Category category;
		String cat_str = null;
		String cat_field = null;
		while (res.next())
		{
			cat_str = res.getString(1);
			// SQL nulls become the text "NULL", so each pair always holds two strings.
			// getValueObjectCategorie on the client maps a null lookup value to the same text.
			if (cat_str == null)
				cat_str = "NULL";
			cat_field = res.getString(2);
			if (cat_field == null)
				cat_field = "NULL";
			category = new Category(cat_str, cat_field);
			cat.add(category);
		}
		res.close();
		sqlTable.close();

		// Each Category is serialized into its own slot, which getCategory on the client unpacks
		// by index.
		DataObject categories = new DataObject(cat.size());
		for (int i = 0; i < cat.size(); i++)
			categories.setDataObject(i, cat.get(i).getDataObject());

		return categories;
	}

	public String getNameReport(String dataset_name) throws Exception {
	    // Returns the report name of the row whose dataset column equals dataset_name. It is null
	    // when the table is missing or no row matches.
	    ColumnFilter fields = new ColumnFilter(new String[] { BIParameters.TABLE_PARAMETER_SR_NAME_REPORT });
	    I_Table sqlTable = openTable(TABLE_SYSTEM_REPORTS);
	    if (sqlTable == null)
	      return null;
	    RowFilter rowOne = new RowFilter();
	    rowOne.addRestriction(BIParameters.TABLE_PARAMETER_SR_NAME_DATASET, new String[] { dataset_name });
	    I_QueryResult res = sqlTable.query(0, fields, rowOne, null);
	    String name_report = null;
	    // The loop keeps overwriting, so with several matching rows the last one read decides.
	    while (res.next()) {
	      name_report = res.getString(1);
	    }
	    res.close();
	    sqlTable.close();
	    return name_report;
	  }

	/*
	 * ----------------------------------------------------------------------
	 * Vullen van de 'system_reports' table met data
	 * -----------------------------------------------------------------------
	 */
	private DataObject insertSystemReports(DataObject data) throws Exception{
		I_Table sqlTable;

		// A missing system reports table is answered with false rather than an error.
		sqlTable = openTable(TABLE_SYSTEM_REPORTS);

		if( sqlTable == null){
			DataObject da = new DataObject(1);
			da.setBoolean(0, false);
			return da;
		}

		SystemReport systemReport;
			// Index 0 holds the request code, so reports start at 1. A request holding only the
			// code inserts nothing and still answers true.
			for (int i = 1; i < data.size(); i++) {
				systemReport = new SystemReport(data.getDataObject(i));

				//insert in de tabel
				sqlTable.insert2(COLUMNS_SYSTEM_REPORTS,systemReport.getRecord(),null);

			}

		sqlTable.close();

		DataObject da = new DataObject(1);
		da.setBoolean(0,true);
		return da;
	}

	/**
	 * Maak een nieuwe data tabel aan.
	 * @param data
	 * @return
	 */
	private DataObject createDataTable(DataObject data)
	{
		try
		{
			// Layout from BIReportClient.createTable: slot 1 is the table name, and slot 2 is the
			// InsertRecord with names, lengths, optional types, rows and index columns.
			String dataTableName = data.getString(1);
			InsertRecord insertRecord = new InsertRecord(data.getDataObject(2));
			String[] columnNames = insertRecord.getColumnNames();
			int[] columnLengths =  insertRecord.getColumnLengths();
			// Names and lengths must pair up one to one. A mismatch answers false before anything
			// touches the database.
			if(columnNames.length != columnLengths.length)
			{
				Message.printError("BIReportServer", "Aantal kolomnamen komt niet overeen met aantal kolomlengtes!");
				DataObject dataObject = new DataObject(1);
				dataObject.setBoolean(0, false);
				return dataObject;
			}

			int[] columnTypes = insertRecord.getColumnTypes();
			// Types are optional. When given, they need one entry per column; when null, the
			// default types below apply.
			if(columnTypes!=null)
			{
				if(columnNames.length != columnTypes.length)
				{
					Message.printError("BIReportServer", "Aantal kolomnamen komt niet overeen met aantal kolomtypes!");
					DataObject dataObject = new DataObject(1);
					dataObject.setBoolean(0, false);
					return dataObject;
				}
			}

			int numberOfRecords = insertRecord.size();
			Message.print("BIReportServer", "Aantal records om toe te voegen : "+numberOfRecords);

			I_Table newTable=null;

			// An existing table keeps its columns and is only emptied, so the incoming names and
			// values have to fit it. The create branch runs only for a new table.
			if(ConnectionManager.tableExists(connection, dataTableName))
			{
				Message.print("BIReportServer", "De tabel '"+dataTableName+"' bestaat reeds, alle records eerst verwijderen.");
				newTable = new SQLTable(connection, dataTableName);
				// delete alle records uit de table
				newTable.removeAll();
			}
			else
			{
				Message.print("BIReportServer", "Aanmaken van een tabel met naam '"+dataTableName+"'.");
				String pkColumn = null;
				String pkName = null;
				ArrayList<String> columnNamesArray = new ArrayList<String>();
				ArrayList<String> columnTypesArray = new ArrayList<String>();
				// Without explicit types, the PARAMETER_ID column gets type code 4 and becomes the
				// primary key, and every other column gets code 1. Each length comes from
				// columnLengths at the same index.
				if(columnTypes == null)
				{
					// details geven (alle strings behalve niet de id (integer))
					for(int i=0; i<columnNames.length; i++)
					{
						String coln = columnNames[i];
						if(coln.equals(BIParameters.PARAMETER_ID)) // ID IS OOK PRIMARY KEY
						{
							Column column = new Column(coln, 4, "");
							columnTypesArray.add(connection.getColumnTypeName(column.getSQLType(), columnLengths[i]));
							pkColumn = coln;
							pkName = dataTableName+"_"+coln;
						}
						else
						{
							Column column = new Column(coln, 1, "");
							columnTypesArray.add(connection.getColumnTypeName(column.getSQLType(), columnLengths[i]));
						}
						columnNamesArray.add(coln);
					}
				}
				else
				{
					// details zoals gewenst
					for(int i=0; i<columnNames.length; i++)
					{
						String coln = columnNames[i];
						// Explicit types are used as given. The PARAMETER_ID column still becomes
						// the primary key, named from the table and column, so table "sales" with
						// id column "nr" gives "sales_nr".
						int coltype = columnTypes[i];
						Column column = new Column(coln, coltype, "");
						columnTypesArray.add(connection.getColumnTypeName(column.getSQLType(), columnLengths[i]));
						if(coln.equals(BIParameters.PARAMETER_ID)) // ID IS OOK PRIMARY KEY
						{
							pkColumn = coln;
							pkName = dataTableName+"_"+coln;
						}
						columnNamesArray.add(coln);
					}
				}

				// Maak lege tabel aan.
				String createTable = connection.getCreateTable(dataTableName, columnNamesArray, columnTypesArray, pkColumn, pkName);
				// Creeer tabel
				connection.execute(createTable, true);
				// Opened only after execute has created the table, so both branches reach the
				// insert with a table object.
				newTable = new SQLTable(connection, dataTableName);
			}

			// Zet alle records (Strings) om in getypte records.
			Object queryPrepare = newTable.prepareInsert2(columnNames, new String[]{BIParameters.PARAMETER_ID});
			// The prepared insert and the table are closed before a conversion or insert error is
			// rethrown to the outer catch, which answers false.
			try
			{

			if(columnTypes == null)
			{
				Object[] values;
				String[] record;
				for(int i=0; i<numberOfRecords; i++)
				{
					record = insertRecord.get(i);
					values = new Object[record.length];
					String str;
					for(int k=0; k<record.length; k++)
					{
						str = record[k];
						// A non-numeric first value such as "x" throws NumberFormatException,
						// which ends the whole load with a false reply.
						if(k==0)
						{
							// eerste kolom is altijd id hierdoor int
							values[k] = Integer.parseInt(str);
						}
						else
						{
							values[k] = str;

						}
					}
					newTable.insertPrepared2(queryPrepare, values);
				}
			}
			else
			{
				Object[] values;
				String[] record;
				for(int i=0; i<numberOfRecords; i++)
				{
					record = insertRecord.get(i);
					values = new Object[record.length];
					String str;
					for(int k=0; k<record.length; k++)
					{
						str = record[k];
						// Any type code other than 4, 6 or 1 inserts null for that value. An
						// unparsable number, such as "1,5" for code 6, throws and fails the whole
						// load.
						int coltype = columnTypes[k];
						// integer format
						if(coltype == 4)
						{
							values[k] = Integer.parseInt(str);
						}
						// decimal format
						else if(coltype == 6)
						{
							values[k] = Double.parseDouble(str);
						}
						// string format
						else if(coltype == 1)
						{
							values[k] = str;
						}
						else
						{
							values[k] = null;
						}
					}
					newTable.insertPrepared2(queryPrepare, values);
				}
			}

			}
			catch (Exception e)
			{
				newTable.closeInsertPreparation2(queryPrepare);
				newTable.close();
				throw e;
			}
			// Rows inserted before a failure stay in the table, because this method does not
			// remove them.
			newTable.closeInsertPreparation2(queryPrepare);

			// Maak de indexen aan
			String[] indexName = insertRecord.getIndexColumnNames();
			if(indexName!=null)
			{
				String ind;
				for(int i=0; i<indexName.length; i++)
				{
					ind = indexName[i];
					// The index name is table, column and "_index", so table "sales" and column
					// "area" give "sales_area_index".
					String fi = dataTableName+"_"+ind+"_index";
					Message.print("BIReportServer", "Aanmaken index '"+fi+"' op tabel '"+dataTableName+"'");
					// A failing index is logged and skipped, so the remaining indexes are still
					// attempted and the reply stays true.
					try
					{
						newTable.createIndex(fi, new String[]{ind});
					}
					catch (Exception e)
					{
						Message.printError("BIReportServer", e, "Kan de index '"+fi+"' van tabel '"+dataTableName+"' niet aanmaken");
					}
				}
			}

			newTable.close();

			DataObject da = new DataObject(1);
			da.setBoolean(0, true);
			return da;
		}
		catch(Exception e)
		{
			// Exceptions from parsing, SQL or the table calls all end here and produce the same
			// false reply as a validation failure.
			Message.printError("BIReportServer", e, "Error while create table");
			DataObject dataObject = new DataObject(1);
			dataObject.setBoolean(0, false);
			return dataObject;
		}
	}

	public ModuleReply processRequest(ModuleRequest request) throws Exception
	{
		DataObject data = request.getDataObject();

		// Slot 0 selects the handler: 0 queryCategories, 1 insertSystemReports, 2 createDataTable.
		// Each reply wraps the handler's DataObject, which for code 0 is null when the table is
		// missing.
		int method = data.getInt(0);
		switch (method)
		{
			case 0:
				data = queryCategories(data);
				return new ModuleReply(data);
			case 1:
				data = insertSystemReports(data);
				return new ModuleReply(data);
			case 2:
				data = createDataTable(data);
				return new ModuleReply(data);
			default:
				// Any other code is rejected by throwing rather than by answering.
				throw new RuntimeException("BIReportServer : Unsupported request type " + method);
		}
	}
}
