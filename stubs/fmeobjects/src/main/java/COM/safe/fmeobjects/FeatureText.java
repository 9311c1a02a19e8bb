/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The feature text format: features kept in a UTF-8 text file, one a line, fields separated by
 * tabs. The first line is {@value #HEADER}; empty lines and lines starting with '#' are skipped.
 * <pre>
 * SCHEMA   feature-type  name=type ...
 * FEATURE  feature-type  geometry-type  coordinates  name=value ...
 * </pre>
 * The coordinates are "x,y,z" separated by spaces, the parts of a geometry separated by '|' (an
 * empty field: no coordinates). In feature types, names and values '%', tab, line breaks and '='
 * are written as '%' and two hexadecimal digits. A file without SCHEMA lines gets a schema
 * feature (without attributes) for each feature type, in the order they first appear. A feature's
 * fme_type follows its geometry type (1 point, 2 line, 4 or 8 area) unless a field gives one.
 */
final class FeatureText
{
  /** The first line of a feature text file. */
  static final String HEADER = "FEATURETEXT 1";

  // Static class, no instances
  private FeatureText()
  {
  }

  /* Escapes the characters that separate fields and names from values. */
  static String encode(String text)
  {
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '%' || c == '\t' || c == '\n' || c == '\r' || c == '=')
        out.append(String.format("%%%02X", (int) c));
      else
        out.append(c);
    }
    return out.toString();
  }

  /* Undoes encode. */
  static String decode(String text)
  {
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '%' && i + 2 < text.length())
      {
        out.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
        i += 2;
      } else if (c == '%')
        throw new IllegalArgumentException("broken escape in '" + text + "'");
      else
        out.append(c);
    }
    return out.toString();
  }

  /**
   * Reads feature text files.
   */
  static final class Reader extends DataSetReader
  {
    Reader(boolean cacheFeatures, Map<String, String> settings)
    {
      super(cacheFeatures, settings);
    }

    @Override
    Content read(String dataSet, Map<String, String> directives) throws IOException
    {
      Content content = new Content();
      LinkedHashMap<String, Boolean> types = new LinkedHashMap<String, Boolean>();
      try (BufferedReader in = Files.newBufferedReader(Paths.get(dataSet), StandardCharsets.UTF_8))
      {
        String line;
        int number = 0;
        boolean header = false;
        while ((line = in.readLine()) != null)
        {
          number++;
          if (line.trim().isEmpty() || line.startsWith("#"))
            continue;

          /* The header comes first. */
          if (!header)
          {
            if (!line.trim().equals(HEADER))
              throw new IOException("not a feature text file (line " + number + " is not '" + HEADER + "')");
            header = true;
            continue;
          }

          try
          {
            String[] fields = line.split("\t", -1);
            Feature feature = new Feature();
            if (fields[0].equals("SCHEMA") && fields.length >= 2)
            {
              feature.setFeatureType(decode(fields[1]));
              setAttributes(feature, fields, 2);
              content.schema.add(feature);
            } else if (fields[0].equals("FEATURE") && fields.length >= 4)
            {
              feature.setFeatureType(decode(fields[1]));
              feature.setGeometryType(Integer.parseInt(fields[2].trim()));
              /* The FME type of the geometry, unless an fme_type field names another. */
              feature.setStringAttribute("fme_type", fmeType(feature.getGeometryType()));
              setCoordinates(feature, fields[3]);
              setAttributes(feature, fields, 4);
              content.data.add(feature);
              types.put(feature.getFeatureType(), Boolean.TRUE);
            } else
              throw new IllegalArgumentException("not a SCHEMA or FEATURE record");
          } catch (RuntimeException e)
          {
            throw new IOException("line " + number + ": " + e.getMessage(), e);
          }
        }
        if (!header)
          throw new IOException("not a feature text file (empty)");
      }

      /* Without a schema, one schema feature a feature type. */
      if (content.schema.isEmpty())
      {
        for (String type : types.keySet())
        {
          Feature schema = new Feature();
          schema.setFeatureType(type);
          content.schema.add(schema);
        }
      }
      return content;
    }

    /* The fme_type of a geometry type: point, line, area (polygon or donut), else no geometry. */
    private static String fmeType(int geometryType)
    {
      switch (geometryType)
      {
        case 1:
          return "fme_point";
        case 2:
          return "fme_line";
        case 4:
        case 8:
          return "fme_area";
        default:
          return "fme_no_geom";
      }
    }

    /* Sets the name=value fields from a position on. */
    private static void setAttributes(Feature feature, String[] fields, int first)
    {
      for (int i = first; i < fields.length; i++)
      {
        if (fields[i].isEmpty())
          continue;
        int equals = fields[i].indexOf('=');
        if (equals <= 0)
          throw new IllegalArgumentException("attribute '" + fields[i] + "' is not name=value");
        feature.setStringAttribute(decode(fields[i].substring(0, equals)), decode(fields[i].substring(equals + 1)));
      }
    }

    /* Sets the coordinates of the parts of a coordinate field. */
    private static void setCoordinates(Feature feature, String field)
    {
      if (field.trim().isEmpty())
        return;
      for (String part : field.split("\\|"))
      {
        feature.startPart();
        for (String coordinate : part.trim().split(" +"))
        {
          String[] xyz = coordinate.split(",");
          if (xyz.length < 2 || xyz.length > 3)
            throw new IllegalArgumentException("coordinate '" + coordinate + "' is not x,y or x,y,z");
          feature.add3DCoordinate(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]),
                                  xyz.length == 3 ? Double.parseDouble(xyz[2]) : 0.0);
        }
      }
    }
  }

  /**
   * Writes feature text files (the format takes no directives).
   */
  static final class Writer implements IFMEUniversalWriter
  {
    private BufferedWriter out = null;
    private String dataSet = null;

    /* Writes a line, failing unless open. */
    private void line(String text)
    {
      if (out == null)
        throw new IllegalStateException("FME writer is not open");
      try
      {
        out.write(text);
        out.write('\n');
      } catch (IOException e)
      {
        throw new UncheckedIOException("FME writer cannot write '" + dataSet + "': " + e.getMessage(), e);
      }
    }

    /* The name=value fields of the attributes of a feature. */
    private static String attributes(Feature feature)
    {
      StringBuilder fields = new StringBuilder();
      for (Map.Entry<String, String> entry : feature.getAttributes().entrySet())
        fields.append('\t').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
      return fields.toString();
    }

    @Override
    public void open(String dataSet, IFMEStringArray directives)
    {
      /* The format takes no directives; a writer still open is completed first. */
      if (out != null)
        close();
      try
      {
        this.dataSet = dataSet;
        out = Files.newBufferedWriter(Paths.get(dataSet), StandardCharsets.UTF_8);
      } catch (IOException e)
      {
        throw new UncheckedIOException("FME writer cannot create '" + dataSet + "': " + e.getMessage(), e);
      }
      line(HEADER);
    }

    @Override
    public void addSchema(IFMEFeature schemaFeature)
    {
      Feature schema = (Feature) schemaFeature;
      line("SCHEMA\t" + encode(schema.getFeatureType()) + attributes(schema));
    }

    @Override
    public void write(IFMEFeature feature)
    {
      Feature data = (Feature) feature;
      StringBuilder coordinates = new StringBuilder();
      List<List<double[]>> parts = new ArrayList<List<double[]>>(data.getParts());
      parts.removeIf(List::isEmpty);
      for (int p = 0; p < parts.size(); p++)
      {
        if (p > 0)
          coordinates.append('|');
        List<double[]> part = parts.get(p);
        for (int i = 0; i < part.size(); i++)
        {
          double[] c = part.get(i);
          if (i > 0)
            coordinates.append(' ');
          coordinates.append(c[0]).append(',').append(c[1]).append(',').append(c[2]);
        }
      }
      line("FEATURE\t" + encode(data.getFeatureType()) + "\t" + data.getGeometryType() + "\t"
           + coordinates + attributes(data));
    }

    @Override
    public void close()
    {
      if (out == null)
        return;
      try
      {
        out.close();
      } catch (IOException e)
      {
        throw new UncheckedIOException("FME writer cannot complete '" + dataSet + "': " + e.getMessage(), e);
      } finally
      {
        out = null;
      }
    }
  }
}
