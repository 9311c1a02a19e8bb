package com.torvibex.toolx.datatable.dbf;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RecordList;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.BufferedQueryResult;
import com.torvibex.toolx.datatable.FieldIndexSet;
import com.torvibex.toolx.dbf.DBFField;
import com.torvibex.toolx.dbf.DBFFieldCharacter;
import com.torvibex.toolx.dbf.DBFFieldDate;
import com.torvibex.toolx.dbf.DBFFieldDescriptor;
import com.torvibex.toolx.dbf.DBFFieldFloating;
import com.torvibex.toolx.dbf.DBFFieldFormat;
import com.torvibex.toolx.dbf.DBFFieldNumeric;
import com.torvibex.toolx.dbf.DBFFile;
import com.torvibex.toolx.dbf.DBFHeader;
import com.torvibex.toolx.dbf.DBFRecord;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DBFTable implements I_Table {

    private String tableName;
    private DBFFile dbfFile;
    // Column kinds derived from the DBF field descriptors
    private int[] columnKinds;
    // Column specific indexes used to speed up some queries
    private FieldIndexSet indexes;

    /**
     * Opens a DBF data table
     * @param tableName
     * @throws Exception
     */
    public DBFTable(String tableName) throws Exception {
        this.tableName = tableName;
        // The table name is also used as the file name.
        dbfFile = new DBFFile(tableName);
    }

    /**
     * Wraps an already opened DBF file
     * @param tableName
     * @param dbfFile
     * @throws Exception
     */
    public DBFTable(String tableName, DBFFile dbfFile) throws Exception {
        this.tableName = tableName;
        this.dbfFile = dbfFile;
    }

    /**
     * Creates a new DBF file containing the specified columns and returns it as
     * a table. Note that this requires knowledge about "nice" column lengths.
     * @param version dBASE version number
     * @param fileName file name
     * @param columnDefinitions
     * @return DBFTable
     * @throws java.lang.Exception
     */
    public static DBFTable createDBFTable(
            int version,
            String fileName,
            ColumnDefinition[] columnDefinitions)
            throws Exception
    {
        int columnCount = columnDefinitions.length;
        String[] columnNames = new String[columnCount];
        byte[] columnTypes = new byte[columnCount];
        int[] columnLengths = new int[columnCount];
        int[] columnDecimals = new int[columnCount];
        // Loop over all requested columns
        for (int i = 0; i < columnCount; i++) {
            columnNames[i] = columnDefinitions[i].getName();
            // Truncate name to 11 characters
            if (columnNames[i].length() > 11) {
                // dBASE field names hold at most 11 characters. Two long names can truncate to the
                // same name, e.g. "population_2000" and "population_2010" both become
                // "population_". Lookups then find only the first.
                columnNames[i] = columnNames[i].substring(0, 11);
            }
            DBFFieldFormat dbfFormat;
            boolean useFormat = false;
            // Use DBF-specific format, if any
            if (columnDefinitions[i].getFormat() != null) {
                dbfFormat = DBFFieldFormat.fromFormatString(
                        columnDefinitions[i].getFormat());
                if (dbfFormat != null) {
                    columnTypes[i] = dbfFormat.getType();
                    columnLengths[i] = dbfFormat.getLength();
                    columnDecimals[i] = dbfFormat.getDecimalCount();
                    // Done
                    useFormat = true;
                }
            }

            // If no format is specified, make sensible definitions
            if (!useFormat) {
                columnTypes[i] = toDbfType(columnDefinitions[i].getType());
                switch (columnDefinitions[i].getType()) {
                    case 2:
                        // byte: 3 digits with sign
                        columnLengths[i] = 4;
                        break;
                    case 3:
                        // short: 5 digits with sign
                        columnLengths[i] = 6;
                        break;
                    case 4:
                        // int: 10 digits with sign
                        columnLengths[i] = 11;
                        break;
                    case 5:
                        // long
                        columnLengths[i] = 20;
                        break;
                    case 6:
                        // float
                        columnLengths[i] = 20;
                        break;
                    case 7:
                        // double
                        columnLengths[i] = 20;
                        break;
                    case 8:
                        // Strings: Length specified in the column definition
                        if (columnDefinitions[i].getLength() <= 0) {
                            // Character fields are clamped to 1..254 characters. For example, a
                            // length of 0 becomes 1 and a length of 300 becomes 254.
                            columnLengths[i] = 1;
                        } else if (columnDefinitions[i].getLength() > 254) {
                            // Maximum CHARACTER field length is 254.
                            columnLengths[i] = 254;
                        } else {
                            columnLengths[i] = columnDefinitions[i].getLength();
                        }
                        break;
                    case 9:
                        // Dates: 8 characters in yyyyMMdd format
                        columnLengths[i] = 8;
                        break;
                    case 10:
                        // Timestamps: 19 characters in yyyy-MM-dd HH:mm:ss format
                        columnLengths[i] = 19;
                        break;
                    default:
                        throw new RuntimeException("DBFTable : Unsupported field type " +
                                columnDefinitions[i].getType());
                }

                // Decimal count
                switch (columnDefinitions[i].getType()) {
                    case 6:
                    case 7:
                        // 3 digits after point for float and double
                        columnDecimals[i] = 3;
                        break;
                    default:
                        // Use default
                        columnDecimals[i] = 0;
                        break;
                }
            }
            // Floating-point fields are saved as fixed-decimal numeric fields in version 3
            if ((columnTypes[i] == 70) && (version == DBFFile.VERSION_3)) {
                // The fixed-decimal replacement uses 20 characters with 3 decimals, the same
                // layout given to float and double columns above.
                columnTypes[i] = 78;
                columnLengths[i] = 20;
                columnDecimals[i] = 3;
                Message.print("DBFTable", "Saving field '" + columnNames[i] +
                        "' as fixed-decimal-point value");
            }
        }
        // Create the DBF file with the name
        DBFFile dbfFile = new DBFFile(fileName, version, columnNames, columnTypes,
                columnLengths, columnDecimals);
        // The file name also serves as the table name.
        return new DBFTable(fileName, dbfFile);
    }

    /**
     * Creates a new DBF file containing the specified columns and returns it as
     * a table. Version 4 is used if a column maps to a floating-point field,
     * version 3 otherwise.
     *
     * @param fileName file name
     * @param columnDefinitions
     * @return DBFTable
     * @throws java.lang.Exception
     */
    public static DBFTable createDBFTable(
            String fileName,
            ColumnDefinition[] columnDefinitions)
            throws Exception
    {

        // Iterate over all columns. Check if we have a floating-point column.
        int version = 3;
        for (int i = 0; i < columnDefinitions.length; i++) {
            // The version is chosen before any field is created, because createDBFTable(int, ...)
            // uses it to decide whether 'F' fields are rewritten as 'N'.
            if (toDbfType(columnDefinitions[i].getType()) == 70) {
                version = 4;
            }
        }
        return createDBFTable(version, fileName, columnDefinitions);
    }

    /**
     * Maps a column type to a character identifying this type in a DBF file
     * @param columnType as defined in ColumnDefinition
     * @return byte that is used in DBF files
     */
    private static byte toDbfType(int columnType) {
        switch (columnType) {
            case 2:
                return 78; // 'N'
            case 3:
                return 78;
            case 4:
                return 78;
            case 5:
                return 78;
            case 6:
                return 78;
            case 7:
                return 78;
            case 8:
                return 67; // 'C'
            case 9:
                return 68; // 'D'
            case 10:
                return 67;
            default:
                throw new RuntimeException("DBFTable : Unsupported field type " +
                        columnType);
        }
    }



    /**
     * Retrieves the DateFormat object used to parse the date fields in a
     * dbf table.
     */
    private static SimpleDateFormat dateFormat() {
        // Dates in DBF tables have the format "yyyyMMdd"
        return new SimpleDateFormat("yyyyMMdd");
    }

    /**
     * Retrieves the DateFormat object used to parse the date-time fields in a
     * dbf table.
     */
    private static SimpleDateFormat dateTimeFormat() {
        // Timestamps in DBF tables have the format "yyyy-MM-dd HH:mm:ss"
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Sets the columns to be indexed, or removes the indexes if null.
     *
     * @param indexedColumns
     */
    public void setIndexes(int[] indexedColumns) throws Exception {
   
        if(indexedColumns == null) {
            indexes = null;
            return;
        }
       
        // The record count is read when the indexes are built.
        indexes = new FieldIndexSet(this,dbfFile.getHeader().getRecordCount(),indexedColumns);
    }

    public String getTableName() {
        return tableName;
    }

    // not supported

    public void removeAll() throws Exception {
        throw new RuntimeException("DBFTable : Not yet implemented");
    }

    // not supported
    public void remove(RowFilter rowFilter) throws Exception {
        throw new RuntimeException("DBFTable : Not yet implemented");
    }

    // common for all inserts
    public void insert(Object[] values) throws Exception {
       
        // An index set is sized from the record count when setIndexes runs, so a record appended
        // afterwards would be outside it. Indexes must be removed with setIndexes(null) before
        // inserting, then set again.
        if(indexes != null) {
            throw new RuntimeException("DBFTable : The indexes on the table should be removed before " +
                                       "and set after insertion of a number of records");
        }
       
        DBFRecord record = dbfFile.createEmptyRecord();
        int columnCount = dbfFile.getHeader().getFieldCount();
        // Values are matched to fields by position, so values must have at least one entry per
        // field in the header, or the loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnCount; i++) {
            DBFField field = record.getField(i);
            Object value = values[i];
            // A null value leaves the field as createEmptyRecord produced it.
            if (value != null) {
                if (field instanceof DBFFieldNumeric) {
                    DBFFieldNumeric fieldNumeric = (DBFFieldNumeric) field;
                    // The value is written with its toString form, e.g. Double 1.5 becomes "1.5".
                    // Width and decimals are left to the field.
                    fieldNumeric.setValue(value + "");
                } else if (field instanceof DBFFieldFloating) {
                    DBFFieldFloating fieldFloating = (DBFFieldFloating) field;
                    fieldFloating.setValue(value + "");
                } else if (field instanceof DBFFieldCharacter) {
                    DBFFieldCharacter fieldCharacter = (DBFFieldCharacter) field;
                    // A Date written to a character field uses the 19-character timestamp layout,
                    // matching the length given to kind 10 columns.
                    if (value instanceof java.util.Date) {
                        fieldCharacter.setValue(dateTimeFormat().format((java.util.Date) value));
                    } else {
                        fieldCharacter.setValue(value + "");
                    }
                } else if (field instanceof DBFFieldDate) {
                    DBFFieldDate fieldDate = (DBFFieldDate) field;
                    // A non-null value for a 'D' field must be a java.util.Date, otherwise the
                    // cast throws ClassCastException and nothing is appended.
                    java.util.Date date = (java.util.Date) value;
                    fieldDate.setValue(dateFormat().format(date));
                }

            }
        }
        // All values are converted and set. Now write the DBF record
        dbfFile.appendRecord(record);
    }
   

    public Object prepareInsert() throws Exception {
       return null;
    }

    public void insertPrepared(Object preparedInsert, Object[] values) throws Exception{
       insert(values);
    }

    public void closeInsertPreparation(Object preparedInsert) throws Exception {
       //NOP
    }

    private static Object valueByName(String[] names, Object[] values, String key)
    {
        // Case-insensitive, first match wins for duplicate names. Unlike findFieldIndex, nothing
        // is truncated here, so a name longer than 11 characters never matches a stored field
        // name.
        for(int i = 0; i < names.length; ++i) {
            if(names[i].equalsIgnoreCase(key)) {
                return values[i];
            }
        }

        return null;
    }

    // similar for all inserts with names
    public Object[] insert2(String[] names, Object[] values, String[] idColumnNames) throws Exception {
       // Names and values are paired by position, so their counts must match.
       if(names.length != values.length) {
          throw new IllegalArgumentException("DBFTable : The number of names "+names.length+" " +
                "does not match the number of values " + values.length);
       }
     
       ColumnDefinition[] tableColumns = getColumnDefinitions();
       // Table columns with no matching name get null, which leaves that field empty in insert.
       Object[] orderedValues = new Object[tableColumns.length];
       for (int i = 0; i < tableColumns.length; i++)
            orderedValues[i] = valueByName(names, values, tableColumns[i].getName());

       insert(orderedValues);

       // no "pre-generated" id values
       return null;
    }

    public Object prepareInsert2(String[] names, String[] idColumnNames) throws Exception {
       // insertPrepared2 expects exactly this shape: index 0 the names, index 1 the id column
       // names.
       return new Object[]{ names, idColumnNames };
   }

    public Object[] insertPrepared2(Object preparedInsert, Object[] values) throws Exception {
       Object[] preparedInfo = (Object[])preparedInsert;
       String[] names = (String[])preparedInfo[0];
       String[] idColumnNames = (String[])preparedInfo[1];
       return insert2(names, values, idColumnNames);
    }
   
    public void closeInsertPreparation2(Object preparedInsert) throws Exception {
     //NOP
    }

    // not supported
    public void update(String[] names, Object[] values, RowFilter whereClause) throws Exception {
        throw new RuntimeException("DBFTable : Not yet implemented");
    }

    /**
     * Returns the column types from the DBFHeader
     * @return int[] columns types as defined in ColumnDefinition
     */
    private int[] computeColumnKinds() {
        // Kinds are computed once per table and cached. The field layout read from the header is
        // not changed by this class after opening, so the cache is never reset.
        if (columnKinds == null) {
            // Allocate array of column types
            DBFHeader header = dbfFile.getHeader();
            int fieldCount = header.getFieldCount();
            columnKinds = new int[fieldCount];
            // Fill with column kinds based on their DBF type
            for (int i = 0; i < fieldCount; i++) {
                DBFFieldDescriptor field = header.getFieldDescriptor(i);
                byte dbfType = field.getType();
                int length = field.getLength();
                // Fields with decimals are read as double
                int decimals = field.getDecimalCount();
                // This check comes before the type checks, so an 'N' field with decimals is read
                // as a double, not as an integer kind.
                if (decimals > 0) {
                    columnKinds[i] = 7;
                } // Floating-point field ('F')
                else if (dbfType == 70) {
                    columnKinds[i] = 7;
                // Character field ('C')
                } else if (dbfType == 67) {
                    columnKinds[i] = 8;
                // Date field ('D')
                } else if (dbfType == 68) {
                    columnKinds[i] = 9;
                // Numeric field ('N'): integer kind chosen by length
                } else if (dbfType == 78) {
                    // Integer kind follows the field width. For example, length 2 gives kind 2,
                    // lengths 3 to 4 give kind 3, lengths 5 to 9 give kind 4 and length 10 or more
                    // gives kind 5. Each width's largest value fits its kind; 999999999 (9 digits)
                    // fits an int.
                    if (length > 9) {
                        columnKinds[i] = 5;
                    } else if (length > 4) {
                        columnKinds[i] = 4;
                    } else if (length > 2) {
                        columnKinds[i] = 3;
                    } else {
                        columnKinds[i] = 2;
                    }
                } else {
                    // Any other DBF type gets kind 1, which parseFieldValue does not handle, so
                    // its values read as null.
                    columnKinds[i] = 1;
                }
            }
        }
        return columnKinds;
    }

    /**
     * Get column definitions from the DBF file.
     *
     * @return ColumnDefinition[] indexed from 0
     * @throws java.lang.Exception
     */
    @Override
    public ColumnDefinition[] getColumnDefinitions() throws Exception {
        // Ensure that columnKinds is initialized
        int[] columnKinds = computeColumnKinds();
        DBFHeader header = dbfFile.getHeader();
        int fieldCount = header.getFieldCount();
        ColumnDefinition[] columnDefinitions = new ColumnDefinition[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            DBFFieldDescriptor field = header.getFieldDescriptor(i);
            String columnName = field.getName();
            int columnLength = 0;
            // Only string columns carry a length
            if (columnKinds[i] == 8) {
                columnLength = field.getLength();
            }
            columnDefinitions[i] = new ColumnDefinition(
                    columnName,
                    columnKinds[i],
                    columnLength);
        }
        return columnDefinitions;
    }

    /**
     * Get column definitions from the DBF file. Note that the column
     * name is not case sensitive.
     *
     * @param columnName Name of the column in the DBF file
     * @return Metadata of the column or null if not found.
     * @throws java.lang.Exception
     */
    public ColumnDefinition getColumnDefinition(String columnName)
            throws Exception {
        int fieldIndex = findFieldIndex(columnName);
        if (fieldIndex < 0) {
            return null;
        }
        DBFFieldDescriptor field = dbfFile.getHeader().getFieldDescriptor(fieldIndex);
        // The name is returned as stored in the file, which can differ in case from the argument
        // and be truncated.
        String columnNameResult = field.getName();
        int columnLength = 0;
        int[] columnKinds = computeColumnKinds();
        if (columnKinds[fieldIndex] == 8) {
            columnLength = field.getLength();
        }
        return new ColumnDefinition(
                columnNameResult,
                columnKinds[fieldIndex],
                columnLength);
    }

    /**
     * Finds the zero based index of the specified field name in the table.
     * The specified name is truncated to 11 characters.
     * @param fieldName
     * @return Zero based column index or -1 if the field is not present in
     * the table.
     */
    private int findFieldIndex(String fieldName) {
        // Truncate specified field name to 11 characters
        String truncName = fieldName.length() > 11 ?
            fieldName.substring(0, 11) : fieldName;
        DBFHeader header = dbfFile.getHeader();
        int fieldCount = header.getFieldCount();
        for (int i = 0; i < fieldCount; i++) {
            DBFFieldDescriptor field = header.getFieldDescriptor(i);
            // Get the field's name
            String fieldNameForIndex = field.getName();
            // Case-insensitive, and the first field with the name wins.
            if (fieldNameForIndex.equalsIgnoreCase(truncName)) {
                return i;
            }
        }
        return -1;
    }

    /** Finds the zero based index of the specified field name in the table.
     *  The specified name is truncated to 11 characters.
     * @param fieldName
     * @throws RuntimeException if the field is not present
     * @return Zero based column index
     */
    private int requireFieldIndex(String fieldName)
            throws RuntimeException {
        int index = findFieldIndex(fieldName);
        // Unlike findFieldIndex, an unknown name is an error here, and the message includes the
        // file name.
        if (index < 0) {
            throw new RuntimeException("DBFTable : Unable to find field name '" +
                    fieldName + "' in DBF file '" + dbfFile.getFileName() + "'");
        }
        return index;
    }

    /** Computes an array of indexes corresponding to the columns specified
     *  by the ColumnFilter, in the order of the filter. Returns an array of
     *  all indexes, if the ColumnFilter is null.
     * @param columnFilter
     * @return column indexes in the DBF file for the specified column filter
     */
    private int[] filterColumnIndexes(ColumnFilter columnFilter) {
        // Without a filter every field is selected in file order. An unknown name in a filter
        // throws before any record is read.
        if (columnFilter == null) {
            int fieldCount = dbfFile.getHeader().getFieldCount();
            int[] indices = new int[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                indices[i] = i;
            }
            return indices;
        }
        int cols = columnFilter.getColumnNameCount();
        int[] indices = new int[cols];
        // A column named twice in the filter appears twice in the result.
        for (int i = 0; i < cols; i++) {
            indices[i] = requireFieldIndex(columnFilter.getColumnName(i));
        }
        return indices;
    }

    /** Parses a field value depending on the column type and returns it
     *  as a Java object.
     * @param field object
     * @param columnKind column type as defined in ColumnDefinition
     * @return Object of one of the types Byte,Short,Integer,Long,Float,Double,String,java.util.Date or null
     * @throws Exception
     */
    private Object parseFieldValue(DBFField field, int columnKind)
            throws Exception {
        switch (columnKind) {
            case 2: {
                // An empty value is read as zero
                String stringValue = ((DBFFieldNumeric) field).getValue().trim();
                // Empty and unparsable numeric text both read as zero, so a missing value cannot
                // be told apart from a stored 0.
                if (stringValue.length() == 0) {
                    return Byte.valueOf((byte) 0);
                }
                try {
                    // A width of 2 or less holds at most "99" or "-9", which fits a byte. Wider
                    // text such as "200" fails to parse and reads as 0 with a warning.
                    return new Byte(stringValue);
                } catch (NumberFormatException e) {
                    Message.printWarning("DBFTable", "Cannot parse byte '" + stringValue + "'");
                    return (byte) 0;
                }
            }
            case 3: {
                // An empty value is read as zero
                String stringValue = ((DBFFieldNumeric) field).getValue().trim();
                if (stringValue.length() == 0) {
                    return (short) 0;
                }
                try {
                    return new Short(stringValue);
                } catch (NumberFormatException e) {
                    Message.printWarning("DBFTable", "Cannot parse short '" + stringValue + "'");
                    return (short) 0;
                }
            }
            case 4: {
                // An empty value is read as zero
                String stringValue = ((DBFFieldNumeric) field).getValue().trim();
                if (stringValue.length() == 0) {
                    return 0;
                }
                try {
                    return new Integer(stringValue);
                } catch (NumberFormatException e) {
                    Message.printWarning("DBFTable", "Cannot parse integer '" + stringValue + "'");
                    return 0;
                }
            }
            case 5: {
                // An empty value is read as zero
                String stringValue = ((DBFFieldNumeric) field).getValue().trim();
                if (stringValue.length() == 0) {
                    return 0L;
                }
                try {
                    // Long holds at most 19 digits, so a 20-digit value in a 20-character field
                    // fails to parse and reads as 0 with a warning.
                    return new Long(stringValue);
                } catch (NumberFormatException e) {
                    Message.printWarning("DBFTable", "Cannot parse long '" + stringValue + "'");
                    return 0L;
                }
            }
            case 6: {
                // An empty value is read as zero
                String stringValue;
                // A floating kind can come from an 'N' field with decimals or from an 'F' field,
                // so both field classes are accepted. Kinds 2 to 5 accept only numeric fields and
                // throw ClassCastException otherwise.
                if (field instanceof DBFFieldNumeric) {
                    stringValue = ((DBFFieldNumeric) field).getValue().trim();
                } else {
                    stringValue = ((DBFFieldFloating) field).getValue().trim();
                }
                if (stringValue.length() == 0) {
                    return 0.0f;
                }
                try {
                    return new Float(stringValue);
                } catch (NumberFormatException e) {
                    Message.printWarning("DBFTable", "Cannot parse float '" + stringValue + "'");
                    return 0.0f;
                }
            }
            case 7: {
                // An empty value is read as zero
                String stringValue;
                if (field instanceof DBFFieldNumeric) {
                    stringValue = ((DBFFieldNumeric) field).getValue().trim();
                } else {
                    stringValue = ((DBFFieldFloating) field).getValue().trim();
                }
                if (stringValue.length() == 0) {
                    return 0.0;
                }
                try {
                    return new Double(stringValue);
                } catch (NumberFormatException e) {
                    Message.printWarning("DBFTable", "Cannot parse double '" + stringValue + "'");
                    return 0.0;
                }
            }
            case 8: {
                // Character values are returned untrimmed, unlike every other kind here.
                String stringValue = ((DBFFieldCharacter) field).getValue();
                return stringValue;
            }
            case 9: {
                String stringValue = ((DBFFieldDate) field).getValue().trim();
                // Dates have no zero value, so empty or unparsable text reads as null.
                if (stringValue.length() == 0) {
                    return null;
                }
                try {
                    // SimpleDateFormat is lenient by default, so an out-of-range day or month
                    // rolls over into a later date instead of failing. A new instance is made per
                    // call, so none is shared between threads.
                    SimpleDateFormat dateFormat = dateFormat();
                    java.util.Date date = dateFormat.parse(stringValue);
                    return date;
                } catch (ParseException e) {
                    Message.printWarning("DBFTable", "Cannot parse date '" + stringValue + "'");
                    return null;
                }
            }
            case 10: {
                String stringValue = ((DBFFieldCharacter) field).getValue().trim();
                if (stringValue.length() == 0) {
                    return null;
                }
                try {
                    SimpleDateFormat dateFormat = dateTimeFormat();
                    java.util.Date date = dateFormat.parse(stringValue);
                    return date;
                } catch (ParseException e) {
                    Message.printWarning("DBFTable", "Cannot parse date-time '" + stringValue + "'");
                    return null;
                }
            }
            default:
                return null;
        }
    }

    /**
     * Parses the record and returns an array of objects of standard Java
     * types as defined for implementations of I_Table.
     *
     * @param record Database table record
     * @param selectedColumns Indexes of selected columns
     * @return Column values
     * @throws Exception
     */
    final Object[] readValues(DBFRecord record, int[] selectedColumns)
            throws Exception {
        int[] columnKinds = computeColumnKinds();
        // Get field values from the DBF file and convert to expected java types
        int selectedColumnCount = selectedColumns.length;
        // Values follow the order of selectedColumns, so they line up with the result column
        // definitions built in query.
        Object[] values = new Object[selectedColumnCount];
        for (int i = 0; i < selectedColumnCount; i++) {
            int selectedColumnIndex = selectedColumns[i];
            Object value = parseFieldValue(
                    record.getField(selectedColumnIndex),
                    columnKinds[selectedColumnIndex]);
            values[i] = value;
        }
        return values;
    }

    /**
     * Computes the indexes of fields involved in this row filter
     * Null is returned if the input row filter is null.
     * @param rowFilter
     * @return indexes of field involved in this row filter
     */
    private int[] restrictionColumnIndexes(RowFilter rowFilter) {
        if (rowFilter == null) {
            return null;
        }
        int restrictionCount = rowFilter.getRestrictionCount();
        int[] indices = new int[restrictionCount];
        for (int i = 0; i < restrictionCount; i++) {
            String columnName = rowFilter.getRestriction(i).getColumnName();
            // Set the index of this field in columnIndices
            indices[i] = requireFieldIndex(columnName);
        }
        return indices;
    }

    /**
     * Parses the restricted fields of the record and determines if all
     * restrictions are satisfied.
     *
     * @param record Database table record
     * @param rowFilter restrictions, all of which must be satisfied
     * @param rowFilterColumnIndices Indexes of columns used in the row filter
     */
    final boolean matchesRestrictions(
            DBFRecord record,
            RowFilter rowFilter,
            int[] rowFilterColumnIndices)
            throws Exception {
        // A null index array means the row filter was null, which matches every record.
        if (rowFilterColumnIndices == null) {
            // No restriction set
            return true;
        }
        int[] columnKinds = computeColumnKinds();
        int restrictionCount = rowFilter.getRestrictionCount();
        for (int i = 0; i < restrictionCount; i++) {
            int rowFilterColumnIndex = rowFilterColumnIndices[i];
            Object value = parseFieldValue(
                    record.getField(rowFilterColumnIndex),
                    columnKinds[rowFilterColumnIndex]);
            // Stops at the first failing restriction, so later restricted fields of a rejected
            // record are not parsed.
            if (!rowFilter.getRestriction(i).checkRestriction(value)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public I_QueryResult query(
            int distinct,
            ColumnFilter columnFilter,
            RowFilter rowFilter,
            int[] sortColumns)
            throws Exception {
        // The closed check comes first, because each step below reads the header.
        if(dbfFile == null) {
            throw new RuntimeException("DBFTable : This DBF file has been closed");
        }

        // Field indexes of columns that need to be read to build the result
        int[] fieldIndices = filterColumnIndexes(columnFilter);
        // Field indexes of columns that need to be read to apply the restrictions
        int[] requiredFieldIndices = restrictionColumnIndexes(rowFilter);
        // Table columns in the order in the DBF file
        ColumnDefinition[] tableColumnDefinitions = getColumnDefinitions();
        // Columns in the order of the field indices
        ColumnDefinition[] resultColumnDefinitions =
                new ColumnDefinition[fieldIndices.length];
        // Result columns follow the column filter's order, not the file's order.
        for (int resIndex = 0; resIndex < fieldIndices.length; resIndex++) {
            resultColumnDefinitions[resIndex] = tableColumnDefinitions[fieldIndices[resIndex]];
        }
        // Some information for the record iterator
        DBFHeader header = dbfFile.getHeader();
        int recordCount = header.getRecordCount();
        // Only an unsorted, non-distinct query streams from the file. Any other query reads every
        // matching record into memory before returning.
        if (distinct == 0 && sortColumns == null) {
            // Use direct resultset to DBF file
            return new DBFQueryResult(
                    this,
                    dbfFile,
                    recordCount,
                    indexes,
                    fieldIndices,
                    resultColumnDefinitions,
                    rowFilter,
                    requiredFieldIndices);
        } else {
            Message.print("DBFTable", "Buffering query results");

            // In this buffered path the index set can reject a record before it is read. Surviving
            // records are still checked against every restriction.
            Message.print("DBFTable", "Checking all " + recordCount + " records");
            // Read all data into a buffered result set
            BufferedQueryResult qrb = new BufferedQueryResult(
                    resultColumnDefinitions,
                    new RecordList());

            // Iterate over all records
            for (int i = 0; i < recordCount; i++) {

                // In case of restrictions, use the indexes for early rejection
                if(indexes != null && rowFilter != null && indexes.isRejected(i, rowFilter, requiredFieldIndices)) {
                    continue; // don't read this record
                }

                // Read the DBF record i from the DBF file
                DBFRecord record = dbfFile.readRecord(i);
                // Extract values only if necessary
                if (matchesRestrictions(record, rowFilter, requiredFieldIndices)) {
                    qrb.addRecord(readValues(record, fieldIndices), distinct);
                    // Progress is logged only when a record whose number is a multiple of 1000
                    // matches, so a selective filter may log nothing.
                    if (i % 1000 == 0) {
                        Message.print("DBFTable", "Checked record " + i);
                    }
                }
            }
            Message.print("DBFTable", "Checked all " + recordCount +
                    " records, found " + qrb.getRecordList().size());
            // Sort the buffered result set
            if (sortColumns != null) {
                // Sorting happens after all records are buffered, and sortColumns index the result
                // columns.
                qrb.getRecordList().sort(sortColumns);
            }
            return qrb;
        }
    }

    // not supported

    public boolean createIndex(String indexName, String[] indexColumns) throws Exception {
        return false;
    }

    // not supported
    public boolean dropIndex(String indexName) throws Exception {
        return false;
    }

    /**
     * Frees the underlying resources.
     * @throws java.lang.Exception
     */
    public void close() throws Exception {
        if(dbfFile==null) {
            // Already closed
            return;
        }

        // The field is cleared before closing, so a second close returns early even if the first
        // close threw.
        DBFFile dbfFileToClose = dbfFile;
        dbfFile = null;
        dbfFileToClose.close();
    }

    public void insertColumns(ColumnDefinition[] columnDefinitions) throws Exception {
        throw new RuntimeException("insertColumn is not implemented.");
    }

    public static I_Table openReadDataTable(String fileName) throws Exception
    {
        return new DBFTable(fileName);
    }

    public static I_Table openWriteDataTable(String fileName, ColumnDefinition[] columnDefinitions) throws Exception
    {
        return createDBFTable(fileName, columnDefinitions);
    }


    public static I_Table openWriteDataTable(int version, String fileName, ColumnDefinition[] columnDefinitions) throws Exception
    {
        return createDBFTable(version, fileName, columnDefinitions);
    }
}
