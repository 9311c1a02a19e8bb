package com.torvibex.toolx.datatable.ascii;

import com.torvibex.tool.Dates;
import com.torvibex.tool.Files;
import com.torvibex.tool.Times;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileOutputStream;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resource;
import com.torvibex.tool.resource.ext.FileResource;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RecordList;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.BufferedQueryResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 *  Data table in ASCII file.
 */

public class ASCIIFile implements I_Table
  {
  /**
   * These are mode codes, not the byte values of CR or LF.
   */
  public final static int LINEBREAK_DOS = 10;
  public final static int LINEBREAK_UNIX = 20;
  public final static int LINEBREAK_MAC = 30;

  public final static int DEFAULT_LINEBREAK = LINEBREAK_DOS;
  public final static byte DEFAULT_SEPARATOR = ';';
  /**
   * 0 means no quoting. Quote stripping is skipped when the quote is 0.
   */
  public final static byte DEFAULT_QUOTE = 0;

  /**
   * Array order is the detection priority used by detectSeparator and detectQuote.
   */
  private static byte[] candidateSeparators;
  private static byte[] candidateQuotes;

  private Resource resource;

  private byte separator;
  private byte quote;
  private ColumnDefinition[] columns;
  private int linebreak;

  /**
   * Set only when column names come from the first line. Queries and copies then skip that line.
   */
  protected boolean firstLineContainsFieldNames;

  private boolean keepDMLBackups = false;

  /**
   * Scratch line buffer shared by readLines, query and copyWithColumns.
   */
  private byte[] buffer;


  static
    {
    candidateSeparators = new byte[] { '\t', ';', ',', ' ' };
    candidateQuotes = new byte[] { '\"', '\'' };
    }


  /**
   *  Open a data table as ASCII file.
   *
   *@param  path       Location of the table file.
   *@param  separator  Field separater character;
   *      auto-detected if not specified ('\t', ';', ',' or ' ').
   *@param  quote      Field quote character '\'' or '\"'; auto-detected if not specified.
   *@param  fields     Column field definitions;
   *      auto-detected if not specified (first line = field names).
   *@param  linebreak  LINEBREAK_DOS or LINEBREAK_UNIX or LINEBREAK_MAC;
   *      auto-detected if not specified.
   *@throws  Exception  If a standard exception occurs.
   */
  public ASCIIFile(String path, Byte separator, Byte quote,
   ColumnDefinition[] fields, Integer linebreak)
    throws Exception
    {
    this(new FileResource(path), separator, quote, fields, linebreak);
    }


  /**
   *  Open a data table as ASCII file.
   *
   *@param  resource   Location of the table file.
   *@param  separator  Field separater character;
   *      auto-detected if not specified ('\t', ';', ',' or ' ').
   *@param  quote      Field quote character '\'' or '\"'; auto-detected if not specified.
   *@param  fields     Column field definitions;
   *      auto-detected if not specified (first line = field names).
   *@param  linebreak  LINEBREAK_DOS or LINEBREAK_UNIX or LINEBREAK_MAC;
   *      auto-detected if not specified.
   *@throws  Exception  If a standard exception occurs.
   */
  public ASCIIFile(Resource resource, Byte separator, Byte quote,
   ColumnDefinition[] fields, Integer linebreak)
    throws Exception
    {
    this. resource = resource;

    // Runs before the first read so the sampled lines and the detected format come from the
    // recovered file.
    recoverBackup();

    byte[] firstLine = null;
    List lines = readLines(10);
    if (lines.size() > 0)
      firstLine = (byte[]) lines.get(0);
    // Separator must be set before detectQuote, which strips separator bytes from the line.
    if (separator == null)
      this. separator = detectSeparator(firstLine);
    else
      this. separator = separator.byteValue();
    if (quote == null)
      this. quote = detectQuote(firstLine);
    else
      this. quote = quote.byteValue();

    if (linebreak == null)
      {
      Integer lb = null;

      if (firstLine != null)
        {
        // readLines strips the line ends, so the bytes that end the first line are read from the file.
        BufferedInputStream in = new BufferedInputStream(resource.getInputStream(), 128);
        int c = in. read();
        while ((c >= 0) && (c != '\n') && (c != '\r'))
          c = in. read();
        int c2 = in. read();
        in. close();
        if ((c == '\r') && (c2 == '\n'))
          lb = DEFAULT_LINEBREAK; // Normal DOS file format (13,10);
        else if (c == '\n')
          lb = LINEBREAK_UNIX;
        else if (c == '\r')
          lb = LINEBREAK_MAC;
        else
          {
          // Invalid file format
          lb = DEFAULT_LINEBREAK;
          }
        }
      else
        lb = DEFAULT_LINEBREAK;
      this. linebreak = lb.intValue();
      }
    else
      this. linebreak = linebreak.intValue();

    if (fields == null)
      {
      firstLineContainsFieldNames = true;
      this. columns = parseColumnNames(firstLine);
      }
    else
      this. columns = fields;
    }


  /**
   * Replaces the layout without touching the file. Parsing follows these columns from then on.
   */
  public void setFields(ColumnDefinition[] fields)
    {
    this. columns = fields;
    }


  /**
   *  Describe the type of end-of-line (CR and LF combinations) used.
   *
   *@param  lineBreak  One of the LINEBREAK constants.
   *@return            Type of end-of-line (CR and LF combinations) used.
   * 
   */
  public static String describeLineBreak(int lineBreak)
    {
    if (lineBreak == LINEBREAK_MAC)
      return "MAC";
    else if (lineBreak == LINEBREAK_UNIX)
      return "UNIX";
    else if (lineBreak == LINEBREAK_DOS)
      return "DOS";
    return "Unknown linebreak mode";
    }


  /**
   *  Create a new ASCII table file containing a header line of field names.
   *
   *@param  path       Location of the table file.
   *@param  separator  Field separator character.
   *@param  quote      Field quote character (0 = none).
   *@param  fields     Column fields.
   *@param  linebreak  Value typing the end-of-line (CR and LF combinations) used.
   *@return            Data table in ASCII file.
   *@throws  Exception  Error creating data table.
   */
  public static ASCIIFile createTable(String path, byte separator, byte quote,
   ColumnDefinition[] fields, int linebreak)
    throws Exception
    {
    OutputStream out = FileSystem.openOutputStream(path);
    BufferedOutputStream out2 = new BufferedOutputStream(out, 128);

    // Header names are written unquoted even when a quote character is given.
    for (int i = 0; i < fields.length; i++)
      {
      if (i > 0)
        out2. write(separator);

      ColumnDefinition field = fields[i];
      String name = field. getName();
      int length = name.length();
      for (int c = 0; c < length; c++)
        out2. write((byte) name.charAt(c));
      }

    if (linebreak == LINEBREAK_UNIX)
      out2. write('\n');
    else if (linebreak == LINEBREAK_MAC)
      out2. write('\r');
    else if (linebreak == LINEBREAK_DOS)
      {
      out2. write('\r');
      out2. write('\n');
      }

    // The header must be on disk before the constructor samples it.
    out2. flush();
    out2. close();
    return new ASCIIFile(path, Byte.valueOf(separator), Byte.valueOf(quote), fields,
     Integer.valueOf(linebreak));
    }


  /**
   *  Read lines of text from file.
   *
   *@param  maxLines   Maximum number of lines to read.
   *@return  List of lines of text
   *@throws  Exception  If a standard exception occurs.
   */
  private List readLines(int maxLines)
    throws Exception
    {
    if (!resource.canInput())
      throw new RuntimeException("ASCIIFile : Unable to read file '" +
       resource.getLocation() + "'");

    if (buffer == null)
      buffer = new byte[1024];

    BufferedInputStream in = new BufferedInputStream(resource.getInputStream(),
     128);

    boolean end = false;
    List list = new ArrayList();

    // Stops after maxLines non-empty lines. The constructor asks for 10 but uses only the first.
    outerloop : while (!(list.size() >= maxLines))
      {
      // Read the line
      int i = 0;
      while (true)
        {
        int c = in. read();
        if (c < 0)
          {
          end = true;
          break;
          }

        // A run of CR and LF bytes of any length counts as one line end, so blank lines never
        // appear as records. "a\r\n\r\nb" yields the lines "a" and "b".
        if ((c == '\n') || (c == '\r'))
          {
          // Skip end-of-line characters such as DOS/UNIX \r\n
          while (true)
            {
            // mark(1) and reset push back the first byte of the next line after the line-end run.
            in. mark(1);
            int c2 = in. read();
            if (c2 < 0)
              {
              end = true;
              break;
              }
            if ((c2 != '\n') && (c2 != '\r'))
              {
              in. reset();
              break;
              }
            }
          break;
          }

        // The buffer doubles when full (1024, 2048, 4096 ...). It is a field reused across calls
        // and never shrinks, so calls on one instance must not overlap.
        if (i == buffer. length)
          {
          byte[] newBuffer = buffer;
          buffer = new byte[newBuffer. length << 1];
          System.arraycopy(newBuffer, 0, buffer, 0, newBuffer. length);
          }
        buffer[i] = (byte) c;
        i++;
        }

      // An empty read at end of file adds no line.
      if ((i == 0) && end)
        break outerloop;

      // Add the line to the buffer
      if (i > 0)
        {
        byte[] buffer2 = Arrays.copyOf(buffer, i);
        list.add(buffer2);

        // A last line with no trailing line break is still kept.
        if (end)
          break outerloop;
        }
      }

    in. close();
    return list;
    }


  /**
   *  Detect field separator character.
   *
   *@param  line   Text line.
   *@return        Detected field separator character.
   */
  private static byte detectSeparator(byte[] line)
    {
    // With no first line, the result is ';', the same as DEFAULT_SEPARATOR.
    if (line == null)
      return ';';
    
    // Candidate order is priority, not position in the line. "a;b\tc" gives tab even though ';'
    // comes first.
    for (byte candidate : candidateSeparators)
      for (int i = 0; i < line. length; i++)
        if (line[i] == candidate)
          return candidate;

    return DEFAULT_SEPARATOR;
    }


  /**
   *  Detect field quote character.
   *
   *@param  line   Text line.
   *@return        Detected field quote character.
   */
  private byte detectQuote(byte[] line)
    {
    if (line == null)
      return 0;
    
    String line2 = "";
    // With separators removed, a quoted header reduces to one quote at each end. "\"a\";\"b\""
    // becomes "\"a\"\"b\"", which gives '"'.
    for (int i = 0; i < line. length; i++)
      if (line[i] != separator)
        line2 += (char) line[i];

    // Returns 0 (no quoting) unless the first and last remaining characters are the same candidate
    // quote.
    if (line2. length() > 0)
      for (byte c : candidateQuotes)
        if ((line2. charAt(0) == c) && (line2. charAt(line2. length() - 1) == c))
          return c;

    return DEFAULT_QUOTE;
    }


  /**
   *  Parse column fields from line of text.
   *
   *@param  line           First line of text.
   *@return                Array of column fields.
   */
  private ColumnDefinition[] parseColumnNames(byte[] line)
    {
    ArrayList names = new ArrayList();

    int lineLength = line. length;

    int s1 = 0;
    while (true)
      {
      int s2 = s1;
      while ((s2 < lineLength) && (line[s2] != separator))
        s2++;

      // Remove quotes if necessary
      char[] chars = new char[s2 - s1];
      for (int i = 0; i < chars. length; i++)
        chars[i] = (char) (line[s1 + i] & 255);
      String value = new String(chars);
      if ((quote != 0) && (value. length() > 2) &&
       (value. charAt(0) == quote) &&
       (value. charAt(value. length() - 1) == quote))
        value = value. substring(1, value. length() - 1);

      // Generate a name if empty value
      if (value. length() == 0)
        {
        // Generated names are 1-based by position. ";b" gives "Column1" and "b".
        value = "Column" + (names. size() + 1);
        Message.printWarning("ASCIIFile", "Found column with empty name, " +
         "using name '" + value + "'.");
        }

      // Add the column name to the list
      names. add(value);

      if (separator == ' ')
        while ((s2 < lineLength) && (line[s2] == separator))
          s2++;
      else
        s2++;
      // A trailing separator adds no empty column. "a;b;" gives two columns.
      if (s2 >= lineLength)
        break;

      s1 = s2;
      }

    // Convert array list to field name array; all columns are text (type 8)
    ColumnDefinition[] columns = new ColumnDefinition[names. size()];
    for (int c = 0; c < columns. length; c++)
      columns[c] = new ColumnDefinition((String) names. get(c),
       8, 100);

    return columns;
    }


  /**
   *  Provide the data table name.
   *
   *@return    Data table name.
   */
  public String getTableName()
    {
    return resource.getLocation();
    }


  /**
   *  Remove all records/rows.
   *
   *@throws  Exception  If a standard exception occurs.
   */
  public void removeAll()
    throws Exception
    {
    throw new RuntimeException("ASCIIFile : Not yet implemented");
    }


  /**
   *  Remove records/rows that match the filter.
   *
   *@param  filter  Filter (null = all).
   *@throws  Exception  If a standard exception occurs.
   */
  public void remove(RowFilter filter)
    throws Exception
    {
    throw new RuntimeException("ASCIIFile : Not yet implemented");
    }


  /**
   *  Insert a record/row.
   *
   *@param  values     Values to insert.
   *@throws  Exception  If a standard exception occurs.
   */
  public void insert(Object[] values)
    throws Exception
    {
    String location = resource.getLocation();
    // The stream is opened and closed for each row, so batch insertion gives no saving.
    // prepareInsert returns null and insertPrepared just calls insert.
    TrackedFileOutputStream out = new TrackedFileOutputStream(location, true);
    BufferedOutputStream out2 = new BufferedOutputStream(out, 128);
    // Values are written raw. The quote is never added, so a value holding the separator or a line
    // break changes the field count when read back.
    for (int i = 0; i < values.length; i++)
      {
      if (i > 0)
        out2. write(separator);
      Object value = values[i];
      String str;
      // Null is written as an empty field.
      if (value == null)
        str = "";
      else if (value instanceof String)
        str = (String) value;
      else
        str = value.toString();

      int length = str. length();
      for (int c = 0; c < length; c++)
        out2. write((byte) str.charAt(c));
      }

    // A linebreak value other than the three constants writes no line end.
    if (linebreak == LINEBREAK_UNIX)
      out2. write('\n');
    else if (linebreak == LINEBREAK_MAC)
      out2. write('\r');
    else if (linebreak == LINEBREAK_DOS)
      {
      out2. write('\r');
      out2. write('\n');
      }

    out2. flush();
    out2. close();
    }


  /**
   *  Prepare for multiple record/row insertions.
   *
   *@return             Always null.
   *@throws  Exception  If a standard exception occurs.
   */
  public Object prepareInsert()
    throws Exception
    {
    return null;
    }


  /**
   *  Insert record/row, first prepared with prepareInsert().
   *
   *@param  preparedNote  Object prepared with prepareInsert().
   *@param  values        Values to insert.
   *@throws  Exception    If a standard exception occurs.
   */
  public void insertPrepared(Object preparedNote, Object[] values)
    throws Exception
    {
    insert(values);
    }


  /**
   *  Close preparation for multiple record/row insertions.
   *
   *@param  preparedNote  Object prepared with prepareInsert().
   *@throws  Exception    If a standard exception occurs.
   */
  public void closeInsertPreparation(Object preparedNote)
    throws Exception
    {
    }


  private static Object valueByName(String[] names, Object[] values, String field)
    {
    // Case-insensitive. The first duplicate wins, and no match gives null.
    for (int i = 0; i < names.length; i++)
      if (names[i]. equalsIgnoreCase(field))
        return values[i];
    return null;
    }


  /**
   *  Insert a record/row with column names specified.
   *
   *@param  names      Column names.
   *@param  values     Values to insert.
   *@param  optJdbcTypes  Optional. Corresponding jdbc type values.
   *@return            Always null.
   *@throws  Exception  If a standard exception occurs.
   */
  public Object[] insert2(String[] names, Object[] values, String[] optJdbcTypes)
      throws Exception
    {
    // Names and values pair by position, so the lengths must match.
    if (names. length != values. length)
      throw new IllegalArgumentException("ASCIIFile : The number of names " +
       names. length + " does not match the number of values " + values.length);

    ColumnDefinition[] fields = getColumnDefinitions();
    Object[] values2 = new Object[fields.length];
    // Each table column takes the first name that matches it, ignoring case. Columns with no match
    // are written empty, and names that match no column are dropped.
    for (int i = 0; i < fields.length; i++)
      values2[i] = valueByName(names, values, fields[i]. getName());

    insert(values2);
    return null;
    }


  /**
   *  Prepare for multiple record/row insertions.
   *
   *@param  names      Column names.
   *@param  optJdbcTypes  Optional. Corresponding jdbc type values.
   *@return             Object that can be passed to insertPrepared2().
   *@throws  Exception  If a standard exception occurs.
   */
  public Object prepareInsert2(String[] names, String[] optJdbcTypes)
    throws Exception
    {
    // insertPrepared2 unpacks index 0 as the names and index 1 as the types.
    return new Object[] { names, optJdbcTypes};
    }


  /**
   *  Insert a record/row with column names specified, first prepared with
   *  prepareInsert2().
   *
   *@param  preparedNote  Object prepared with prepareInsert2().
   *@param  values        Values to insert.
   *@return            Always null.
   *@throws  Exception  If a standard exception occurs.
   */
  public Object[] insertPrepared2(Object preparedNote, Object[] values)
    throws Exception
    {
    Object[] prepared = (Object[]) preparedNote;
    return insert2((String[]) prepared[0], values, (String[]) prepared[1]);
    }


  /**
   *  Close preparation for multiple record/row insertions.
   *
   *@param  preparedNote  Object prepared with prepareInsert2().
   *@throws  Exception    If a standard exception occurs.
   */
  public void closeInsertPreparation2(Object preparedNote)
    throws Exception
    {
    }


  /**
   *  Update first record/row that matchs the filter.
   *
   *@param  names      Names of columns to update.
   *@param  values     Values to update.
   *@param  filter     Filter (null = first).
   *@throws  Exception  If a standard exception occurs.
   */
  public void update(String[] names, Object[] values, RowFilter filter)
    throws Exception
    {
    throw new RuntimeException("ASCIIFile : Not yet implemented");
    }


  /**
   *  Column definitions of the table.
   *
   *@return                I_Table column definitions.
   *@throws  Exception  If a standard exception occurs.
   */
  @Override
  public ColumnDefinition[] getColumnDefinitions()
    throws Exception
    {
    return columns;
    }


  /**
   *  Column definition for a column name.
   *
   *@param  columnName     Column name.
   *@return                I_Table column definition for the column, null if not found.
   *@throws  Exception  If a standard exception occurs.
   */
  public ColumnDefinition getColumnDefinition(String columnName)
    throws Exception
    {
    // Case-insensitive. Gives null when the name is absent, whereas indexOfColumn throws.
    for (int i = 0; i < columns. length; i++)
      if (columns[i]. getName(). equalsIgnoreCase(columnName))
        return columns[i];
    return null;
    }


  /**
   *  Default value for the column field type.
   *
   *@param  type  Constant defining field type.
   *@return       Default value for the column field type.
   */
  private static Object defaultValue(int type)
    {
    // Type codes: 2 byte, 3 short, 4 int, 5 long, 6 float, 7 double,
    // 8 text, 9 date, 10 date-time
    switch (type)
      {
      case 2:
        return (byte) 0;
      case 3:
        return (short) 0;
      case 4:
        return 0;
      case 5:
        return 0L;
      case 6:
        return 0f;
      case 7:
        return 0d;
      case 8:
        return "";
      // Date types default to the current time, so an empty date cell differs on every read.
      case 9:
        return new Date();
      case 10:
        return new Date();
      }
    // Unknown type codes default to null.
    return null;
    }


  /**
   *  Convert value from string to column field type.
   *
   *@param  value      Value from file.
   *@param  type       Column field type.
   *@return            Converted value.
   *@throws  Exception  If a standard exception occurs.
   */
  private Object convertValue(String value, int type)
    throws Exception
    {
    // Empty fields get the type default instead of a parse error.
    if ((value == null) || (value. length() == 0))
      return defaultValue(type);

    try
      {
      switch (type)
        {
        case 2:
          return new Byte(value);
        case 3:
          return new Short(value);
        case 4:
          return new Integer(value);
        case 5:
          return new Long(value);
        case 6:
          return new Float(value);
        case 7:
          return new Double(value);
        case 8:
          return value;
        case 9:
          return Dates.parseDate(value, new Date());
        case 10:
          return Dates.parseDateTime(value, new Date());
        }
      }
    catch (RuntimeException e)
      {
      Message.printError("ASCIIFile", "Unable to convert value '" + value + "' to field type " + type);
      return defaultValue(type);
      }
    // Reached only for a type code not listed above.
    return null;
    }


  /**
   *  From record buffer, unescape values and parse to object array.
   *
   *@param  buffer     Data buffer.
   *@param  length     Length of data in buffer.
   *@return            Array of objects.
   *@throws  Exception  If a standard exception occurs.
   */
  private Object[] parseRecord(byte[] buffer, int length)
    throws Exception
    {
    // Exactly one value per column. Fields beyond the column count are ignored. Missing trailing
    // fields read as empty and get the type default. "1;2" with three int columns gives [1, 2, 0].
    Object[] row = new Object[columns.length];
    int s1 = 0;
    for (int i = 0; i < row.length; i++)
      {
      int s2 = s1;
      while ((s2 < length) && (buffer[s2] != separator))
        s2++;

      // Remove quotes if necessary
      char[] chars = new char[s2 - s1];
      for (int c = 0; c < chars. length; c++)
        chars[c] = (char) (buffer[s1 + c] & 255);
      String value = new String(chars);
      // Quotes are stripped only when both ends carry the quote and the value is longer than two
      // characters. Inner quotes and separators inside quotes are not handled.
      if ((quote != 0) && (value. length() > 2) && 
       (value. charAt(0) == quote) && 
       (value. charAt(value. length() - 1) == quote))
        value = value. substring(1, value. length() - 1);

      // Convert and add field to record
      row[i] = convertValue(value, columns[i]. getType());

      // A space separator collapses runs of spaces. Any other separator is skipped singly, so ";;"
      // gives an empty field.
      if (separator == ' ')
        {
        // Count multiple separators as one
        while ((s2 < length) && (buffer[s2] == separator))
          s2++;
        }
      else
        s2++;

      s1 = s2;
      }
    return row;
    }


  /**
   *  Get field index for the column field name.
   *
   *@param  fieldName  Field name.
   *@return            Column index, otherwise an exception is thrown.
   */
  private int indexOfColumn(String fieldName)
    {
    // Case-insensitive. The first match wins.
    for (int i = 0, length = columns.length; i < length; i++)
      if (columns[i]. getName(). equalsIgnoreCase(fieldName))
        return i;
    throw new RuntimeException("ASCIIFile : Unable to find field name '" +
     fieldName + "' in file '" + resource.getLocation() + "'");
    }


  /**
   *  Use field indexes to select values from the row.
   *
   *@param  values     Row values.
   *@param  indexes    Field indexes.
   *@return            Field values.
   *@throws  Exception  If a standard exception occurs.
   */
  private static Object[] selectValues(Object[] values, int[] indexes)
    throws Exception
    {
    Object[] values2 = new Object[indexes.length];
    // Output follows the order of indexes, which follows the column filter.
    for (int i = 0, length = values2.length; i < length; i++)
      values2[i] = values[indexes[i]];
    return values2;
    }


  /**
   *  Check if the object array matches the row filter and field indexes.
   *
   *@param  values     Row values.
   *@param  filter     Row filter.
   *@param  indexes    Field indexes corresponding to fields in the row filter.
   *@return            Row matches.
   *@throws  Exception  If a standard exception occurs.
   */
  private static boolean matchesFilter(Object[] values, RowFilter filter, int[] indexes)
    throws Exception
    {
    // A null index array means no filter, so every row matches.
    if (indexes == null)
      return true; // All

    // Restriction i is checked at indexes[i]. All restrictions must pass.
    for (int i = 0, length = filter.getRestrictionCount(); i < length; i++)
      {
      Object value = values[indexes[i]];
      if (!filter.getRestriction(i).checkRestriction(value))
        return false;
      }
    return true;
    }


  /**
   *  Query the table.
   *
   *@param  limit               Record limit passed to the query result.
   *@param  outputColumnFilter  Columns to output (null = all).
   *@param  filter              Row filter (null = all).
   *@param  orderByFields       Sort order passed to the record list (null = unsorted).
   *@return                     Fields (sub-list) and rows (sub-list).
   *@see                  I_QueryResult
   */
  @Override
  public I_QueryResult query(int limit, ColumnFilter outputColumnFilter,
   RowFilter filter, int[] orderByFields)
    throws Exception
    {
    ASCIIFile p = this;

    int[] outputFields;
    if (outputColumnFilter == null)
      {
      // Retrieve all
      outputFields = new int[p.columns.length];
      for (int i = 0, length = outputFields.length; i < length; i++)
        outputFields[i] = i;
      }
    else
      {
      outputFields = new int[outputColumnFilter.getColumnNameCount()];
      for (int i = 0, length = outputFields.length; i < length; i++)
        outputFields[i] = p.indexOfColumn(outputColumnFilter.getColumnName(i));
      }

    int[] filterFields;
    if (filter == null)
      // All
      filterFields = null; 
    else
      {
      RowFilter f = filter;
      filterFields = new int[f.getRestrictionCount()];
      for (int i = 0; i < filterFields.length; i++)
        filterFields[i] = p.indexOfColumn(f.getRestriction(i).getColumnName());
      }

    BufferedInputStream in = new BufferedInputStream(resource.getInputStream(),
     16384);

    // Convert field index list to field name list
    ColumnDefinition[] columnsAfterRetrieve = new ColumnDefinition[outputFields.length];
    for (int j = 0; j < outputFields.length; j++)
      columnsAfterRetrieve[j] = p.columns[outputFields[j]];

    RecordList records = new RecordList();
    BufferedQueryResult result = new BufferedQueryResult(columnsAfterRetrieve,
     records);

    if (p.buffer == null)
      p.buffer = new byte[1024];

    // Read line of text
    boolean firstLine = true;
    boolean end = false;
    while (!end)
      {
      // Read the line
      int i = 0;
      while (true)
        {
        int c = in. read();
        if (c < 0)
          {
          end = true;
          break;
          }

        if ((c == '\n') || (c == '\r'))
          {
          // Skip end-of-line characters such as DOS/UNIX \r\n
          while (true)
            {
            in. mark(1);
            int c2 = in. read();
            if (c2 < 0)
              {
              end = true;
              break;
              }
            if ((c2 != '\n') && (c2 != '\r'))
              {
              in. reset();
              break;
              }
            }
          break;
          }

        if (i == p.buffer. length)
          {
          byte[] newBuffer = p.buffer;
          p.buffer = new byte[newBuffer. length << 1];
          System.arraycopy(newBuffer, 0, p.buffer, 0, newBuffer. length);
          }
        p.buffer[i] = (byte) c;
        i++;
        }

      if (firstLine)
        {
        // The header line is consumed, not parsed as a record.
        if (firstLineContainsFieldNames)
          {
          firstLine = false;
          continue;
          }
        firstLine = false;
        }

      if ((i == 0) && end)
        break;

      // Add the line to the buffer
      if (i > 0)
        {
        Object[] row = p.parseRecord(p.buffer, i);

        // The filter is checked against the full parsed row before column selection, so
        // restrictions may name columns that are not output.
        if (matchesFilter(row, filter, filterFields))
          {
          if (outputColumnFilter != null)
            row = selectValues(row, outputFields);

          // Every matching row goes to addRecord along with the limit. The file is still read to
          // its end.
          result. addRecord(row, limit);
          }

        if (end)
          break;
        }
      }

    in. close();

    // Sorting happens after all rows are collected.
    if (orderByFields != null)
      result.getRecordList().sort(orderByFields);
    return result;
    }


  /**
   *  Keep all DML backup for debugging during testing.
   *
   *@return    Keep all DML backup during testing if true.
   */
  public boolean getKeepDMLBackups()
    {
    return keepDMLBackups;
    }


  /**
   *  Keep all DML backup for debugging during testing.
   *
   *@param  keepDMLBackups  Keep all DML backup during testing if true.
   */
  public void setKeepDMLBackups(boolean keepDMLBackups)
    {
    this. keepDMLBackups = keepDMLBackups;
    }


  /**
   * Restores a consistent table file after an interrupted insertColumns. That method writes the
   * edit file, renames the table to the backup, renames the edit file to the table, then deletes
   * the backup. If the table file exists, any edit or backup file is a leftover and is deleted. If
   * the table is missing but both edit and backup exist, the edit file was finished before the
   * backup rename, so it is promoted. If only the backup exists, it is moved back. Timestamped
   * backups kept by keepDMLBackups have other names and are not touched here.
   */
  private void recoverBackup()
    throws Exception
    {
    if (FileSystem.exists(getFilePath()))
      {
      if (FileSystem.exists(getEditFileName()))
        if (!FileSystem.deleteFile(getEditFileName()))
          throw new Exception("Error deleting '" + getEditFileName() + "'");
      if (FileSystem.exists(getBackupFileName()))
        if (!FileSystem.deleteFile(getBackupFileName()))
          throw new Exception("Error deleting '" + getBackupFileName() + "'");
      return;
      }

    if (FileSystem.exists(getBackupFileName()) && 
      FileSystem.exists(getEditFileName()))
      {
      if (!FileSystem.renameFile(getEditFileName(), getFilePath()))
        throw new Exception("Error moving '" + getEditFileName() + "' to '" + 
         getFilePath() + "'");
      if (!FileSystem.deleteFile(getBackupFileName()))
        throw new Exception("Error deleting '" + getBackupFileName() + "'");
      return;
      }

    if (FileSystem.exists(getBackupFileName()))
      if (!FileSystem.renameFile(getBackupFileName(), getFilePath()))
        throw new Exception("Error moving '" + getBackupFileName() + "' to '" + 
         getFilePath() + "'");
    }


  private String getFilePath()
    {
    return resource.getLocation();
    }


  private String getEditFileName()
    {
    return Files.addNameSuffix(resource.getLocation(), "_edit");
    }


  private String getBackupFileName()
    {
    return Files.addNameSuffix(resource.getLocation(), "_backup");
    }


  public void insertColumns(ColumnDefinition[] columns)
    throws Exception
    {
    recoverBackup();

    // Delete edit file name if exists
    String editFileName = getEditFileName();
    // copyWithColumns refuses to overwrite an existing target.
    if (FileSystem.exists(editFileName))
      FileSystem.deleteFile(editFileName);

    String backupFileName = getBackupFileName();
    if (keepDMLBackups)
      backupFileName = Files.addNameSuffix(resource.getLocation(), "_backup_" +
       Times.currentTimeMillis());

    ASCIIFile outputTable;
    String newFilePath = getFilePath();
    // Without a table file, the new layout is written straight to the table path with no edit or
    // backup steps.
    if (!FileSystem.exists(newFilePath))
      // If file doesn't exist, create new empty file
      outputTable = copyWithColumns(newFilePath, columns);
    else
      {
      // Order matters for recoverBackup. The complete copy must exist before the table is renamed
      // away, so an interruption at any step leaves files that recoverBackup can resolve.
      outputTable = copyWithColumns(editFileName, columns);

      // Move current file to backup
      if (!FileSystem.renameFile(getFilePath(), backupFileName))
        throw new Exception("Error moving '" + getFilePath() + "' to '" + 
         backupFileName + "'");

      // Move edit file to current
      if (!FileSystem.renameFile(getEditFileName(), getFilePath()))
        throw new Exception("Error moving '" + getEditFileName() + "' to '" + 
         getFilePath() + "'");

      // Remove backup file
      if (!keepDMLBackups)
        if (!FileSystem.deleteFile(backupFileName))
          throw new Exception("Error deleting '" + backupFileName + "'");
      }

    // Takes the column list of the rewritten file so this instance matches the new layout.
    setFields(outputTable.getColumnDefinitions());
    Message.print("ASCIIFile", "Inserted " + columns.length + " columns into '" +
     getFilePath() + "'.");
    }


  private ASCIIFile copyWithColumns(String location, ColumnDefinition[] columns)
    throws Exception
    {
    // Refuses to overwrite, so a stale edit file must be removed first.
    if (FileSystem.exists(location))
      throw new RuntimeException("Target table file already exists: '" + 
       location + "'");

    // Create a new ASCII file with the extra specified columns
    List newFields = new ArrayList(Arrays.asList(this.columns));
    // New columns are appended in reverse order. Existing [a, b] plus new [x, y] gives [a, b, y,
    // x].
    for (int i = columns.length - 1; i >= 0; i--)
      newFields. add(columns[i]);
    ASCIIFile outputTable = ASCIIFile.createTable(location, separator, quote,
     (ColumnDefinition[]) newFields. toArray(new ColumnDefinition[0]), linebreak);


    BufferedInputStream in = new BufferedInputStream(resource.getInputStream(),
     16384);

    if (buffer == null)
      buffer = new byte[1024];

    // Read line of text
    boolean firstLine = true;
    boolean end = false;
    while (!end)
      {
      // Read the line
      int i = 0;
      while (true)
        {
        int c = in. read();
        if (c < 0)
          {
          end = true;
          break;
          }

        if ((c == '\n') || (c == '\r'))
          {
          // Skip end-of-line characters such as DOS/UNIX \r\n
          while (true)
            {
            in. mark(1);
            int c2 = in. read();
            if (c2 < 0)
              {
              end = true;
              break;
              }
            if ((c2 != '\n') && (c2 != '\r'))
              {
              in. reset();
              break;
              }
            }
          break;
          }

        if (i == buffer. length)
          {
          byte[] newBuffer = buffer;
          buffer = new byte[newBuffer. length << 1];
          System.arraycopy(newBuffer, 0, buffer, 0, newBuffer. length);
          }
        buffer[i] = (byte) c;
        i++;
        }

      if (firstLine)
        {
        if (firstLineContainsFieldNames)
          {
          firstLine = false;
          continue;
          }
        firstLine = false;
        }

      if ((i == 0) && end)
        break;

      // Add the line to the buffer
      if (i > 0)
        {
        // Rows are reparsed by column type and written back with toString. In an int column "007"
        // becomes "7", and an empty or unparsable number becomes "0".
        List newValues = new ArrayList(Arrays.asList(parseRecord(buffer, i)));
        // One empty cell per new column, written as an empty string by insert.
        for (int j = columns.length - 1; j >= 0; j--)
          newValues. add(null);

        outputTable. insert(newValues. toArray());

        if (end)
          break;
        }
      }

    in. close();
    return outputTable;
    }


  public boolean createIndex(String indexName, String[] columns)
    throws Exception
    {
    // Indexes are not implemented on ASCII files
    return false;
    }


  public boolean dropIndex(String indexName)
    throws Exception
    {
    // Indexes are not implemented on ASCII files
    return false;
    }


  public void close()
    throws Exception
    {
    }


  /**
   *  Open an existing data table, auto-detecting separator, quote and line break.
   *
   *@param  name          Location of the table file.
   *@param  fieldsHint    Column field definitions; read from the first line if null.
   *@return               Data table.
   *@throws  Exception  If a standard exception occurs.
   */
  public static I_Table openReadDataTable(String name,
    ColumnDefinition[] fieldsHint)
    throws Exception
    {
    return new ASCIIFile(name, null, null, fieldsHint, null);
    }


  /**
   *  Create a new data table with the default separator, quote and line break.
   *
   *@param  name          Location of the table file.
   *@param  fieldsHint    Column field definitions.
   *@return               Data table.
   *@throws  Exception  If a standard exception occurs.
   */
  public static I_Table openWriteDataTable(String name,
    ColumnDefinition[] fieldsHint)
    throws Exception
    {
    // DEFAULT_QUOTE is 0, so new tables are written without quoting.
    return createTable(name, DEFAULT_SEPARATOR, DEFAULT_QUOTE, fieldsHint, DEFAULT_LINEBREAK);
    }
  }
