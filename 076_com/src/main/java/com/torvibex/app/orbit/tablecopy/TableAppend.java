package com.torvibex.app.orbit.tablecopy;

import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.TableManager;

/**
 * Class for appending the records of one table to another table.
 */
public final class TableAppend {
  /** Source table. */
  private String sourceName;

  /** Target table. */
  private String targetName;


  /**
   * Creates a TableAppend instance.
   * @param sourceName Name of the source table.
   * @param targetName Name of the target table.
   * @exception Exception Declared for callers; not thrown by the assignments.
   */
  public TableAppend(String sourceName, String targetName) throws Exception {
    // Only stores the names. Nothing is opened until copy().
    this.sourceName = sourceName;
    this.targetName = targetName;
  }

  /**
   * Appends the records of the source table to the target table.
   * @exception Exception Thrown when a table could not be opened or the records could not be copied.
   */
  public final void copy() throws Exception {
    // *** Open the source ***
    Message.print("TableAppend", "Opening source table '" + sourceName + "'");

    I_Table sourceTable = null;

    // A null from the table manager becomes an exception, so main exits with code 1.
    if ((sourceTable = TableManager.openReadTable(sourceName)) == null) {
      throw new RuntimeException("TableAppend : Unable to open source table '" + sourceName + "'");
    }

    // Retrieve the source column definitions
    Message.print("TableAppend", "Getting source column definitions");
    ColumnDefinition[] sourceColumnDefinitions = sourceTable.getColumnDefinitions();
    Message.print("TableAppend", "The source columns are :");

    for (int i = 0; i < sourceColumnDefinitions.length; i++) {
      Message.print("TableAppend", "Column " + (i + 1) + " : " + sourceColumnDefinitions[i]);
    }


    // *** Open the target ***
    Message.print("TableAppend", "Opening source table '" + targetName + "'");

    I_Table targetTable = null;

    if ((targetTable = TableManager.openReadTable(targetName)) == null) {
      throw new RuntimeException("TableAppend : Unable to open target table '" + targetName + "'");
    }

    // Retrieve the target column definitions
    Message.print("TableAppend", "Getting target column definitions");
    ColumnDefinition[] targetColumnDefinitions = targetTable.getColumnDefinitions();
    Message.print("TableAppend", "The target columns are :");

    for (int i = 0; i < targetColumnDefinitions.length; i++) {
      Message.print("TableAppend", "Column " + (i + 1) + " : " + targetColumnDefinitions[i]);
    }

    // Only the number of columns is compared
    if (targetColumnDefinitions.length != sourceColumnDefinitions.length) {
      // Names and types are never compared, so values go to the target by column position. A count
      // mismatch is only reported; main still prints "Finished" and exits with 0.
      Message.print("TableAppend", "Source and target tables have different amount of columns");
      targetTable.close();
      sourceTable.close();
      return;
    }

    // *** Append the records ***
    Object[] values = new Object[targetColumnDefinitions.length];
    // The insert preparation is opened once for all records and closed before the target table.
    Object preparation = null;
    I_QueryResult sourceQueryResult = null;
    try {
      preparation = targetTable.prepareInsert();
      Message.print("TableAppend", "Appending records...");

      sourceQueryResult = sourceTable.query(0, null, null, null);
      long recordCount = 0;

      // The same values array is refilled for every record before it is inserted.
      while (sourceQueryResult.next()) {
        for (int i = 0; i < targetColumnDefinitions.length; i++) {
          // Result columns count from 1.
          values[i] = sourceQueryResult.getObject(i + 1);


          // Remove trailing spaces from string columns
          if (values[i] instanceof String) {
            // Strips only trailing spaces, so "ABC   " becomes "ABC". Leading spaces and non-string
            // values stay as they are.
            values[i] = Strings.rtrim((String) values[i]);
          }
        }

        targetTable.insertPrepared(preparation, values);
        recordCount++;

        // Progress is shown every 250 records, and the final total after the loop.
        if ((recordCount % 250) == 0) {
          Message.print("TableAppend", "Appended " + recordCount + " records");
        }
      } //while (sourceQueryResult.next()) {...

      Message.print("TableAppend", "Appended all " + recordCount + " records");
    } finally {
      // *** Close insert preparation ***
      if (preparation != null) {
        targetTable.closeInsertPreparation(preparation);
      }


      // *** Close all tables ***
      targetTable.close();
      if (sourceQueryResult != null) {
        sourceQueryResult.close();
      }
      sourceTable.close();
    }
  }

  /**
   * Copies the records of one table to another.
   * @param arguments Startup arguments.
   */
  public static void main(String[] arguments) {
    // Any exception, from parsing to copying, ends in exit code 1.
    try {
      // Parse the command line arguments
      Arguments argument = new Arguments(arguments);


      // Apply arguments
      Start.init(argument);


      // Parse required parameters
      String sourceName = argument.getValue("source");
      String targetName = argument.getValue("target");


      // Check required arguments
      if (sourceName == null || targetName == null) {
        System.out.println("Application syntax : -source:TABLENAME -target:TABLENAME");
        System.out.println();
        System.out.println("where TABLENAME is one of the following :");
        System.out.println("  SQL:datasourcename:tablename");
        System.out.println("  DBF:filename");
        System.out.println("  ASCII:filename");
        System.out.println();
        System.out.println("Example : tableappend -source:SQL:sample_dbserver:kad_percelen -target:DBF:C:\\temp\\kad_percelen.dbf");

        // Exit code 2 marks a usage error. System.exit inside the try never reaches the catch.
        System.exit(2);
      }


      // *** Copy the records ***
      TableAppend appender = new TableAppend(sourceName, targetName);
      appender.copy();

      Message.print("TableAppend", "Finished");
      Start.exit(0);
    } catch (Exception e) {
      Message.printError("TableAppend", e, "Error while running table append");

      Start.exit(1);
    }
  }
}
