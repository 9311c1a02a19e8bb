package com.torvibex.app.orbit.tablecopy;

import com.torvibex.orbit.system.dataset.driver.request.WriteOptions;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.ColumnValue;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.TableManager;

import java.text.SimpleDateFormat;
import java.util.Properties;

/**
 * Class for copying the records of one table to another.
 */
public final class TableCopy {
  /** Format used for recognising dates. */
  private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

  /** Source table. */
  private String sourceName;

  /** Target table. */
  private String targetName;

  /** Names of the columns to copy. */
  private String columnNames;

  /** Row filter specification. */
  private String rowFilterSpec;

  /** Sort order specification. */
  private String sortOrderSpec;

  /** Column types and formats. */
  private Properties options;

  /** Column with record Ids. */
  private String recordIdColumn;


  /**
   * Creates a TableCopy instance.
   * @param sourceName Source table name.
   * @param targetName Target table name.
   * @param columnNames Optional names of the columns that will be copied.
   * @param rowFilterSpec Optional row filter specification.
   * @param sortOrderSpec Optional sort order specifiction.
   * @param options Column types and formats.
   */
  public TableCopy(String sourceName, String targetName,
    String columnNames, String rowFilterSpec, String sortOrderSpec,
    Properties options) throws Exception {

    this.sourceName = sourceName;
    this.targetName = targetName;
    this.columnNames = columnNames;
    this.rowFilterSpec = rowFilterSpec;
    this.sortOrderSpec = sortOrderSpec;
    this.options = options;
  }

  /**
   * Sets the name of the column with record Ids.
   * @param columnName Name of the column with record Ids.
   */
  public final void setRecordIdColumn(String columnName) {
    // When set, an INT4 column with this name is added first in the target and numbered from 1.
    recordIdColumn = columnName;
  }

  /**
   * Reads all the data from a table to check the maximum string length of the string columns.
   * @param sourceTable Source table.
   * @param sourceColumnDefinitions Column definitions of the columns that will be copied.
   * @exception Exception Thrown when the table could not be read.
   */
  private static void checkStringLengths(I_Table sourceTable, ColumnDefinition[] sourceColumnDefinitions) throws Exception {
    // Holds one maximum per selected column. Entries for non-string columns stay 0.
    int stringLengths[] = new int[sourceColumnDefinitions.length];


    // *** Get all the string columns and check the string lengths ***
    Message.print("TableCopy", "Checking maximum string lengths");

    // This is a full extra read of the source before the copy, limited to the selected columns.
    I_QueryResult sourceQueryResult = sourceTable.query(0,
      new ColumnFilter(sourceColumnDefinitions), null, null);
    ColumnDefinition sourceColumnDefinition = null;
    long recordCount = 0;
    Object value = null;

    while (sourceQueryResult.next()) {
      for (int i = 0; i < sourceColumnDefinitions.length; i++) {
        sourceColumnDefinition =
          sourceColumnDefinitions[i];

        // Type 8 is a string column
        if (sourceColumnDefinition.getType() == 8) {
          // Query result columns count from 1, so definition i is read at i + 1.
          value = sourceQueryResult.getObject(i + 1);

          if (value != null) {
            stringLengths[i] = Math.max(value.toString().length(),
              stringLengths[i]);
          }
        }
      }

      recordCount++;

      if ((recordCount % 1000) == 0) {
        Message.print("TableCopy", "Checked " + recordCount + " records");
      }

    } //while (sourceQueryResult.next()) {...

    sourceQueryResult.close();

    Message.print("TableCopy", "Checked all " + recordCount + " records");


    // Replace the string column definitions with ones that have the measured length
    for (int i = 0; i < sourceColumnDefinitions.length; i++) {
      // The array is changed in place, so the caller's definitions carry the new lengths
      // afterwards.
      sourceColumnDefinition = sourceColumnDefinitions[i];

      if (sourceColumnDefinition.getType() == 8) {
        // For example, defined length 0 with a longest value of 37 gives 37, while defined length
        // 50 with a longest value of 37 keeps 50.
        int correctStringLength = stringLengths[i];

        // Keep the defined length when it is larger
        if (correctStringLength < sourceColumnDefinition.getLength()) {
          correctStringLength = sourceColumnDefinition.getLength();
        }

        Message.print("TableCopy", "Column '" + sourceColumnDefinition.getName() +
          "' gets string length " + correctStringLength +
          " (" + stringLengths[i] + " max)");


        // Create a newer column definition with the new size
        sourceColumnDefinitions[i] = new ColumnDefinition(
          sourceColumnDefinition.getName(),
          sourceColumnDefinition.getType(),
          correctStringLength,
          sourceColumnDefinition.getFormat());
      }

    } //for (int i = 0; i < sourceColumnDefinitions.length; i++) {...
  }

  /**
   * Copies the records of the source table to the target table.
   * @exception Exception Thrown when the target table could not be opened and/or created or the records could not be copied.
   */
  public final void copy() throws Exception {
    // *** Open the source ***
    Message.print("TableCopy", "Opening source table '" + sourceName + "'");

    I_Table sourceTable = null;

    if ((sourceTable = TableManager.openReadTable(sourceName)) == null) {
      throw new RuntimeException("TableCopy : Unable to open source table '" + sourceName + "'");
    }

    I_Table targetTable = null;
    Object preparation = null;
    I_QueryResult sourceQueryResult = null;

    try {


    // *** Get the column definitions ***
    ColumnDefinition[] sourceColumnDefinitions;

    // Names are split on ','. For example, "ID,NAME" selects two columns, and the target columns
    // follow that order.
    if (columnNames != null && columnNames.length() > 0) {
      Message.print("TableCopy", "Copying source columns '" + columnNames + "'");

      String[] strings = Strings.split(columnNames, ",");
      sourceColumnDefinitions = new ColumnDefinition[strings.length];

      for (int i = 0; i < strings.length; i++) {
        sourceColumnDefinitions[i] = sourceTable.getColumnDefinition(strings[i]);
      }

    } else {
      Message.print("TableCopy", "Copying all source columns");
      sourceColumnDefinitions = sourceTable.getColumnDefinitions();
    }

    // Display all the column definitions
    Message.print("TableCopy", "The source columns are :");

    for (int i = 0; i < sourceColumnDefinitions.length; i++) {
      Message.print("TableCopy", "Column " + (i + 1) + " : " + sourceColumnDefinitions[i]);
    }


    // *** Check the maximum string lengths ***
    // Note : only do this when there is at least one string column without
    // specified string length
    boolean needToCheck = false;

    // The extra read runs only if a string column (type 8) has no length. One such column is
    // enough to trigger it.
    for (int i = 0; i < sourceColumnDefinitions.length; i++) {
      if ((sourceColumnDefinitions[i].getType() == 8) &&
        (sourceColumnDefinitions[i].getLength() <= 0)) {
        needToCheck = true;
        break;
      }
    }

    if (needToCheck) {
      checkStringLengths(sourceTable, sourceColumnDefinitions);
    }


    // *** Apply the column options ***

    // Copy the column definitions
    ColumnDefinition[] targetColumnDefinitions = new ColumnDefinition[sourceColumnDefinitions.length];
    // Options below replace entries only in this array. The source definitions used for the query
    // stay as they are.
    System.arraycopy(sourceColumnDefinitions, 0, targetColumnDefinitions, 0, sourceColumnDefinitions.length);

    for (int i = 0; i < targetColumnDefinitions.length; i++) {
      ColumnDefinition columnDefinition = targetColumnDefinitions[i];
      String columnName = columnDefinition.getName();

      // *** Set the field type ***
      String fieldType = WriteOptions.getValue(options,
        "type_" + columnName, null);

      // Option keys are "type_" plus the exact column name. A type option drops any format the
      // column had; a "format_" option is applied after it.
      if (fieldType != null) {
        // Upper-cased so "int4" and "INT4" map to the same type.
        fieldType = fieldType.toUpperCase();


        // Create a copy with the correct field definition
        Message.print("TableCopy", "Setting type of column '" + columnDefinition.getName() + "' to '" + fieldType + "'");

        // Map the type name to the column type code
        int type;

        if (fieldType.startsWith("STRING")) {
          type = 8;
        } else if (fieldType.equals("INT1")) {
          type = 2;
        } else if (fieldType.equals("INT2")) {
          type = 3;
        } else if (fieldType.equals("INT4")) {
          type = 4;
        } else if (fieldType.equals("INT8")) {
          type = 5;
        } else if (fieldType.equals("FLOAT4")) {
          type = 6;
        } else if (fieldType.equals("FLOAT8")) {
          type = 7;
        } else if (fieldType.equals("DATE")) {
          type = 9;
        } else if (fieldType.equals("DATETIME")) {
          type = 10;
        } else {
          throw new RuntimeException("TableCopy : Invalid field type '" + fieldType + "'");
        }

        int length = 0;

        if (fieldType.startsWith("STRING")) {
          // "STRING40" gives length 40, and other types get 0. A bare "STRING" leaves an empty
          // number, and parseInt throws NumberFormatException.
          length = Integer.parseInt(fieldType.substring(6));
        }

        // Now create a copy of the orginal column definition with type and length
        columnDefinition = new ColumnDefinition(columnDefinition.getName(),
          type, length);

        targetColumnDefinitions[i] = columnDefinition;
      }


      // *** Set the field format ***
      String format = WriteOptions.getValue(options, "format_" +
        columnName, null);

      if (format != null) {
        // Create a copy with the correct field definition
        Message.print("TableCopy", "Setting format of column '" + columnDefinition.getName() + "' to '" + format + "'");

        columnDefinition = new ColumnDefinition(columnDefinition.getName(),
          columnDefinition.getType(), columnDefinition.getLength(), format);

        targetColumnDefinitions[i] = columnDefinition;
      }

    } //for (i = 0;...


    // *** Add a table Id column ? ***
    if (recordIdColumn != null) {
      Message.print("TableCopy", "Adding extra 'RecordId' column '" + recordIdColumn + "'");

      ColumnDefinition[] newTargetColumnDefinitions = new ColumnDefinition[1 + targetColumnDefinitions.length];
      // Type 4 is the code the mapping above uses for INT4.
      newTargetColumnDefinitions[0] = new ColumnDefinition(recordIdColumn, 4, 0);
      System.arraycopy(targetColumnDefinitions, 0, newTargetColumnDefinitions, 1, targetColumnDefinitions.length);

      targetColumnDefinitions = newTargetColumnDefinitions;
    }


    // Create the target table with the column definitions list
    Message.print("TableCopy", "Creating target table '" + targetName + "'");

    if ((targetTable = TableManager.openWriteTable(targetName, targetColumnDefinitions)) == null) {
      throw new RuntimeException("TableCopy : Unable to open target table '" + targetName + "'");
    }

    // Retrieve the target column definitions
    targetColumnDefinitions = targetTable.getColumnDefinitions();    
    // From here on the definitions reported by the created table are used, for both the values
    // array size and the type conversion below.
    Message.print("TableCopy", "The target columns that were created are :");

    for (int i = 0; i < targetColumnDefinitions.length; i++) {
      Message.print("TableCopy", "Column " + (i + 1) + " : " + targetColumnDefinitions[i]);
    }


    // *** Check if a row filter was specified ***
    RowFilter rowFilter = null;

    if (rowFilterSpec != null && rowFilterSpec.length() > 0) {
      rowFilter = new RowFilter();
      String[] filters = Strings.split(rowFilterSpec, ";");

      for (String filterSpec : filters) {
        // Each ';'-separated part has the form "COLUMN=v1,v2". For example, "CODE=A,B;CLASS=3"
        // gives two restrictions. A part without '=' makes indexOf return -1, and substring
        // throws.
        int index = filterSpec.indexOf("=");
        String filterColumnName = filterSpec.substring(0, index);
        // Filter and sort columns are looked up only among the selected source columns, not the
        // whole table.
        int filterColumnIndex = ColumnDefinition.indexOf(sourceColumnDefinitions, filterColumnName);

        if (filterColumnIndex < 0) {
          throw new RuntimeException("TableCopy : Row filter column '" + filterColumnName + "' not found");
        }

        ColumnDefinition filterColumn = sourceColumnDefinitions[filterColumnIndex];
        String[] filterValues = Strings.split(filterSpec.substring(index + 1), ",");
        Object[] filterObjects = new Object[filterValues.length];

        for (int j = 0; j < filterObjects.length; j++) {
          // Each value is parsed for the column's type, and dates use the yyyyMMdd format.
          filterObjects[j] = filterColumn.fromString(filterValues[j], dateFormat);
        }

        rowFilter.addRestriction(filterColumnName, filterObjects);
      }
    }


    // *** Check if a sort order was specified ***
    int[] sortOrder = null;

    if (sortOrderSpec != null && sortOrderSpec.length() > 0) {
      String[] sortColumns = Strings.split(sortOrderSpec, ";");
      sortOrder = new int[sortColumns.length];

      // For example, a column at position 2 of the selection becomes sort index 3.
      for (int i = 0; i < sortColumns.length; i++) {
        int columnIndex = ColumnDefinition.indexOf(sourceColumnDefinitions,
          sortColumns[i]);

        if (columnIndex < 0) {
          throw new RuntimeException("TableCopy : Sort order column '" + sortColumns[i] + "' not found");
        }

        // Column indices start with 1
        sortOrder[i] = columnIndex + 1;
      }
    }

    // *** Get all the records from the source table and copy ***
    Object[] values = new Object[targetColumnDefinitions.length];
    // Prepared once for all records and closed before the target table.
    preparation = targetTable.prepareInsert();
    Message.print("TableCopy", "Copying table...");

    // Uses the same column selection as the length check, plus the row filter and sort order.
    sourceQueryResult = sourceTable.query(0,
      new ColumnFilter(sourceColumnDefinitions), rowFilter, sortOrder);
    long recordCount = 0;
    long skippedCount = 0;

    while (sourceQueryResult.next()) {
      for (int i = 0; i < targetColumnDefinitions.length; i++) {
        // Record Ids start with one
        if (recordIdColumn != null && i == 0) {
          // The Id is the source position, because recordCount also counts failed inserts. For
          // example, if record 2 fails, the target holds Ids 1 and 3.
          values[i] = (int) (recordCount + 1);
        } else {
          // Result columns count from 1. With an Id column, target column i takes result column i;
          // without it, result column i + 1. Either way each selected source column keeps its
          // order.
          values[i] = ((recordIdColumn != null) ? sourceQueryResult.getObject(i) : sourceQueryResult.getObject(i + 1));


          // Remove trailing spaces from string columns
          if (values[i] instanceof String) {
            values[i] = Strings.rtrim((String) values[i]);
          }
        }


        // Convert value to the correct type when necessary
        if (!ColumnValue.isTypeCompatible(targetColumnDefinitions[i].getType(), values[i])) {
          // A value that does not fit the target type is rebuilt from its string form.
          values[i] = ColumnValue.getValue("" + values[i], targetColumnDefinitions[i].getType());
        }
      }

      try {
        // A failed insert is logged and counted in skippedCount, but the copy goes on.
        targetTable.insertPrepared(preparation, values);
      } catch (Exception e) {
        Message.printError("TableCopy", e, "Error while inserting record " + recordCount);
        skippedCount++;
      }

      recordCount++;

      // Progress is shown every 250 records, counting failed inserts as well.
      if ((recordCount % 250) == 0) {
        Message.print("TableCopy", "Copied " + recordCount + " records");
      }
    } //while (sourceQueryResult.next()) {...

    Message.print("TableCopy", "Copied all " + recordCount + " records (" + skippedCount + " errors)");


    } finally {
      try {
        // *** Close insert preparation ***
        if (preparation != null) {
          targetTable.closeInsertPreparation(preparation);
        }


        // *** Close all tables ***
        if (targetTable != null) {
          targetTable.close();
        }
      } finally {
        try {
          if (sourceQueryResult != null) {
            sourceQueryResult.close();
          }
        } finally {
          sourceTable.close();
        }
      }
    }
  }
}
