/*
 * Copies one table to another from the command line. Arguments are parsed and the core classes are
 * started first. The source and target specs and the optional settings are then read and passed to
 * TableCopy, whose copy() does the transfer. A missing source or target prints the usage text and
 * exits with status 2. Success exits with 0, and any exception is reported and exits with 1.
 */
package com.torvibex.app.orbit.tablecopy;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.util.Properties;

public class TableCopyMain {

    /**
     * TableCopyMain entry point.
     * 
     * @param args command line parameters
     */
    public static void main(String[] args) {
        try {

            // read command line
            Arguments arg = new Arguments(args);

            // initialize all core classes
            Start.init(arg);

            // get parameters
            String tableFrom = arg.getValue("source");
            String tableTo = arg.getValue("target");

            // These three default to an empty string, so TableCopy never receives null for them;
            // properties and recordid stay null when absent.
            String columns = arg.getValue("columns", "");
            String rows = arg.getValue("rows", "");
            String orderBy = arg.getValue("order", "");
            String property_str = arg.getValue("properties");
            String recordId_str = arg.getValue("recordid");

            // The check runs after Start.init, so the core classes are already started even when
            // the usage text is shown.
            if (tableFrom == null || tableTo == null) {
                System.out.println("Application syntax : -source:TABLENAME -target:TABLENAME -recordid:COLUMNNAME");
                System.out.println();
                System.out.println("where TABLENAME is one of the following :");
                System.out.println("  SQL:datasourcename:tablename");
                System.out.println("  DBF:filename");
                System.out.println("  ASCII:filename");
                System.out.println();
                System.out.println("and COLUMNNAME is the name of an optional 'recordid' column");
                System.out.println();
                System.out.println("Example : tablecopy -source:SQL:sample_dbserver:kad_percelen -target:DBF:C:\\temp\\kad_percelen.dbf");
                System.exit(2);
            }


            // read properties
            Properties property = new Properties();
            // Without -properties an empty Properties object is passed instead of null.
            if (property_str != null)
                property = Arguments.getProperties(property_str);

            TableCopy tableCopy = new TableCopy(tableFrom, tableTo, columns, rows, orderBy, property);
            // The record-id column is set only when -recordid is given, and before copy() runs.
            if(recordId_str != null){
                tableCopy.setRecordIdColumn(recordId_str);
            }
            tableCopy.copy();


            // done
            Message.print("TableCopyMain", "Finished");
            Start.exit(0);

        } catch (Exception e) {
            Message.printError("TableCopyMain", e, "Error while making table copy");
            Start.exit(1);
        }
    }
    
}
