/*
 * Stand-in for FME Objects (COM.safe.fmeobjects), the Java interface of a host program that no
 * package registry serves. It has only the members that part 045_com (driver.fme) calls, written
 * from those calls; its readers and writers do the work themselves for the formats it knows.
 */
package COM.safe.fmeobjects;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads AutoCAD drawings in their DXF text form (binary drawings are refused). Each entity of the
 * ENTITIES section becomes a feature whose feature type is its layer, with the attributes
 * autocad_entity ("autocad_" and the entity name), autocad_layer, autocad_layer_type ("frozen" or
 * "thawed"), autocad_entity_handle, autocad_entity_visibility ("visible" or "invisible") and
 * autocad_color (the colour index, layer colours resolved). Each layer of the LAYER table (and
 * each other layer used) gives a schema feature.
 * <p>
 * Geometry: POINT a point; LINE, open LWPOLYLINE and POLYLINE a line, closed ones and SOLID an
 * area (arc segments of polylines are read straight); CIRCLE an fme_ellipse and ARC an fme_arc
 * (centre, fme_primary_axis, fme_secondary_axis, fme_rotation, fme_start_angle, fme_sweep_angle in
 * degrees); TEXT and MTEXT an fme_text (fme_text_string, fme_text_size, fme_rotation in degrees).
 * Other entities (dimensions, hatches, regions, ...) come without geometry.
 * <p>
 * Directives: RESOLVE_BLOCKS "yes" puts the entities of a block in place of each INSERT (moved,
 * scaled and rotated; layer "0" and colour BYBLOCK taken from the INSERT), else an INSERT is a
 * point with autocad_block_name; VISIBLE_ATTRIBUTES_AS_TEXT "yes" makes the visible attributes
 * (ATTRIB) of an INSERT texts.
 */
final class DrawingReader extends DataSetReader
{
  /* Deepest nesting of block references that is resolved. */
  private static final int MAXIMUM_NESTING = 16;

  /** One group code with its value. */
  private static final class Group
  {
    final int code;
    final String value;

    Group(int code, String value)
    {
      this.code = code;
      this.value = value;
    }
  }

  /** One record (entity, table entry, ...): its name and the groups that follow it. */
  private static final class Entity
  {
    final String type;
    final List<Group> groups = new ArrayList<Group>();
    /* The vertices of a POLYLINE, the attributes of an INSERT. */
    final List<Entity> subEntities = new ArrayList<Entity>();

    Entity(String type)
    {
      this.type = type;
    }

    String text(int code, String defaultValue)
    {
      for (Group group : groups)
        if (group.code == code)
          return group.value;
      return defaultValue;
    }

    double number(int code, double defaultValue)
    {
      String value = text(code, null);
      return (value == null) ? defaultValue : Double.parseDouble(value.trim());
    }

    int integer(int code, int defaultValue)
    {
      String value = text(code, null);
      return (value == null) ? defaultValue : Integer.parseInt(value.trim());
    }
  }

  /** A layer of the LAYER table. */
  private static final class Layer
  {
    int color = 7;
    boolean frozen = false;
  }

  /** A block: its base point and entities. */
  private static final class Block
  {
    double[] base = { 0, 0, 0 };
    final List<Entity> entities = new ArrayList<Entity>();
  }

  /** A placement of block entities: x' = a x + b y + c, y' = d x + e y + f, z' = s z + g. */
  private static final class Placement
  {
    final double a, b, c, d, e, f, s, g;

    Placement(double a, double b, double c, double d, double e, double f, double s, double g)
    {
      this.a = a; this.b = b; this.c = c; this.d = d; this.e = e; this.f = f; this.s = s; this.g = g;
    }

    static final Placement NONE = new Placement(1, 0, 0, 0, 1, 0, 1, 0);

    double[] apply(double x, double y, double z)
    {
      return new double[] { a * x + b * y + c, d * x + e * y + f, s * z + g };
    }

    /* This placement after another: first inner, then this. */
    Placement after(Placement inner)
    {
      return new Placement(a * inner.a + b * inner.d, a * inner.b + b * inner.e, a * inner.c + b * inner.f + c,
                           d * inner.a + e * inner.d, d * inner.b + e * inner.e, d * inner.c + e * inner.f + f,
                           s * inner.s, s * inner.g + g);
    }

    /* An angle in degrees after placing. */
    double angle(double degrees)
    {
      double r = Math.toRadians(degrees);
      return Math.toDegrees(Math.atan2(d * Math.cos(r) + e * Math.sin(r), a * Math.cos(r) + b * Math.sin(r)));
    }

    /* A length across the direction of an angle (text heights) after placing. */
    double height(double degrees, double length)
    {
      double r = Math.toRadians(degrees);
      return length * Math.hypot(-a * Math.sin(r) + b * Math.cos(r), -d * Math.sin(r) + e * Math.cos(r));
    }

    /* A length along x (radii) after placing. */
    double length(double length)
    {
      return length * Math.hypot(a, d);
    }
  }

  private final Map<String, Layer> layers = new LinkedHashMap<String, Layer>();
  private final Map<String, Block> blocks = new LinkedHashMap<String, Block>();
  private boolean resolveBlocks;
  private boolean attributesAsText;

  /**
   * @param cacheFeatures true to keep the features of each drawing read
   * @param settings the directives of every open
   */
  DrawingReader(boolean cacheFeatures, Map<String, String> settings)
  {
    super(cacheFeatures, settings);
  }

  /* A yes or no directive. */
  private static boolean yes(Map<String, String> directives, String name)
  {
    String value = directives.get(name);
    return value != null && value.trim().equalsIgnoreCase("yes");
  }

  @Override
  Content read(String dataSet, Map<String, String> directives) throws IOException
  {
    resolveBlocks = yes(directives, "RESOLVE_BLOCKS");
    attributesAsText = yes(directives, "VISIBLE_ATTRIBUTES_AS_TEXT");
    layers.clear();
    blocks.clear();

    /* The records of the drawing, by section. */
    List<Entity> records = records(Files.readAllBytes(Paths.get(dataSet)));
    List<Entity> entities = new ArrayList<Entity>();
    String section = null;
    Block block = null;
    for (Entity record : records)
    {
      if (record.type.equals("SECTION"))
        section = record.text(2, "");
      else if (record.type.equals("ENDSEC"))
        section = null;
      else if (record.type.equals("EOF"))
        break;
      else if ("TABLES".equals(section) && record.type.equals("LAYER"))
      {
        Layer layer = new Layer();
        layer.color = Math.abs(record.integer(62, 7));
        layer.frozen = (record.integer(70, 0) & 1) != 0;
        layers.put(record.text(2, "0"), layer);
      } else if ("BLOCKS".equals(section) && record.type.equals("BLOCK"))
      {
        block = new Block();
        block.base = new double[] { record.number(10, 0), record.number(20, 0), record.number(30, 0) };
        blocks.put(record.text(2, ""), block);
      } else if ("BLOCKS".equals(section) && record.type.equals("ENDBLK"))
        block = null;
      else if ("BLOCKS".equals(section) && block != null)
        add(block.entities, record);
      else if ("ENTITIES".equals(section))
        add(entities, record);
    }

    /* The features, the entities of blocks in place of their references. */
    Content content = new Content();
    for (Entity entity : entities)
      addFeatures(content, entity, Placement.NONE, null, 0, 0);

    /* A schema feature a layer: those of the table, then the others used. */
    LinkedHashMap<String, Boolean> names = new LinkedHashMap<String, Boolean>();
    for (String name : layers.keySet())
      names.put(name, Boolean.TRUE);
    for (Feature feature : content.data)
      names.put(feature.getFeatureType(), Boolean.TRUE);
    for (String name : names.keySet())
    {
      Feature schema = new Feature();
      schema.setFeatureType(name);
      content.schema.add(schema);
    }
    return content;
  }

  /* Adds a record to a list of entities; vertices, attributes and SEQEND go with the entity before. */
  private static void add(List<Entity> entities, Entity record)
  {
    if (record.type.equals("VERTEX") || record.type.equals("ATTRIB") || record.type.equals("SEQEND"))
    {
      if (!entities.isEmpty() && !record.type.equals("SEQEND"))
        entities.get(entities.size() - 1).subEntities.add(record);
      return;
    }
    entities.add(record);
  }

  /* The records of a drawing in DXF text: a record from each group code 0 to the next. */
  private static List<Entity> records(byte[] bytes) throws IOException
  {
    String start = new String(bytes, 0, Math.min(bytes.length, 22), StandardCharsets.ISO_8859_1);
    if (start.startsWith("AC10") || start.startsWith("AutoCAD Binary DXF"))
      throw new IOException("binary drawing; the stand-in reads drawings in DXF text form only");

    /* UTF-8 (newer drawings), else the single-byte code page of older ones. */
    String text;
    try
    {
      text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                                   .decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException e)
    {
      text = new String(bytes, StandardCharsets.ISO_8859_1);
    }

    String[] lines = text.split("\r?\n", -1);
    List<Entity> records = new ArrayList<Entity>();
    Entity record = null;
    for (int i = 0; i + 1 < lines.length; i += 2)
    {
      int code;
      try
      {
        code = Integer.parseInt(lines[i].trim());
      } catch (NumberFormatException e)
      {
        throw new IOException("not a DXF drawing: line " + (i + 1) + " is not a group code ('" + lines[i] + "')");
      }
      /* Texts keep their spaces, other values are trimmed. */
      String value = (code == 1 || code == 3) ? lines[i + 1] : lines[i + 1].trim();
      if (code == 0)
      {
        record = new Entity(value);
        records.add(record);
      } else if (record != null)
        record.groups.add(new Group(code, value));
    }
    if (records.isEmpty())
      throw new IOException("not a DXF drawing: no records");
    return records;
  }

  /* The name of an entity as autocad_entity tells it. */
  private static String entityName(String type)
  {
    if (type.equals("ATTDEF"))
      return "autocad_attr_def";
    if (type.equals("ATTRIB"))
      return "autocad_attribute";
    if (type.equals("ACAD_PROXY_ENTITY"))
      return "autocad_proxy";
    return "autocad_" + type.toLowerCase(Locale.ROOT);
  }

  /* A feature with the attributes every entity has. */
  private Feature common(Entity entity, String layerName, int color)
  {
    Feature feature = new Feature();
    Layer layer = layers.get(layerName);
    feature.setFeatureType(layerName);
    feature.setStringAttribute("autocad_layer", layerName);
    feature.setStringAttribute("autocad_layer_type", (layer != null && layer.frozen) ? "frozen" : "thawed");
    feature.setStringAttribute("autocad_entity", entityName(entity.type));
    feature.setStringAttribute("autocad_entity_handle", entity.text(5, null));
    feature.setStringAttribute("autocad_entity_visibility", entity.integer(60, 0) == 1 ? "invisible" : "visible");
    feature.setIntAttribute("autocad_color", color);
    return feature;
  }

  /* Adds a coordinate after placing. */
  private static void coordinate(Feature feature, Placement placement, double x, double y, double z)
  {
    double[] p = placement.apply(x, y, z);
    feature.add3DCoordinate(p[0], p[1], p[2]);
  }

  /* Adds the point of the groups 10, 20 and 30 (or 11, 21, 31, ...) after placing. */
  private static void point(Feature feature, Placement placement, Entity entity, int code)
  {
    coordinate(feature, placement, entity.number(code, 0), entity.number(code + 10, 0), entity.number(code + 20, 0));
  }

  /* Makes a feature a text. */
  private static void text(Feature feature, Placement placement, Entity entity, String text, double rotation)
  {
    feature.setStringAttribute("fme_type", "fme_text");
    feature.setGeometryType(1);
    point(feature, placement, entity, 10);
    feature.setStringAttribute("fme_text_string", text);
    feature.setDoubleAttribute("fme_text_size", placement.height(rotation, entity.number(40, 1)));
    feature.setDoubleAttribute("fme_rotation", placement.angle(rotation));
  }

  /* Adds the features of an entity (in a block placed by placement, inside an INSERT). */
  private void addFeatures(Content content, Entity entity, Placement placement, String insertLayer, int insertColor,
                           int nesting)
  {
    /* Layer "0" and BYBLOCK within a block come from the block reference. */
    String layerName = entity.text(8, "0");
    if (insertLayer != null && layerName.equals("0"))
      layerName = insertLayer;
    int color = entity.integer(62, 256);
    if (color == 0 && insertLayer != null)
      color = insertColor;
    if (color == 256)
      color = layers.containsKey(layerName) ? layers.get(layerName).color : 7;

    /* A block reference, resolved or as a point. */
    if (entity.type.equals("INSERT"))
    {
      Block block = blocks.get(entity.text(2, ""));
      if (resolveBlocks && block != null && nesting < MAXIMUM_NESTING)
      {
        double sx = entity.number(41, 1), sy = entity.number(42, 1), sz = entity.number(43, 1);
        double r = Math.toRadians(entity.number(50, 0));
        double a = sx * Math.cos(r), b = -sy * Math.sin(r), d = sx * Math.sin(r), e = sy * Math.cos(r);
        double ix = entity.number(10, 0), iy = entity.number(20, 0), iz = entity.number(30, 0);
        Placement inner = new Placement(a, b, ix - (a * block.base[0] + b * block.base[1]),
                                        d, e, iy - (d * block.base[0] + e * block.base[1]),
                                        sz, iz - sz * block.base[2]);
        Placement resolved = placement.after(inner);
        for (Entity blockEntity : block.entities)
          addFeatures(content, blockEntity, resolved, layerName, color, nesting + 1);
      } else
      {
        Feature feature = common(entity, layerName, color);
        feature.setStringAttribute("fme_type", "fme_point");
        feature.setGeometryType(1);
        feature.setStringAttribute("autocad_block_name", entity.text(2, ""));
        point(feature, placement, entity, 10);
        content.data.add(feature);
      }

      /* Its visible attributes as texts, if asked for. */
      if (attributesAsText)
      {
        for (Entity attribute : entity.subEntities)
        {
          if (!attribute.type.equals("ATTRIB") || (attribute.integer(70, 0) & 1) != 0)
            continue;
          Feature feature = common(attribute, layerName, color);
          feature.setStringAttribute("autocad_attribute_tag", attribute.text(2, ""));
          text(feature, placement, attribute, attribute.text(1, ""), attribute.number(50, 0));
          content.data.add(feature);
        }
      }
      return;
    }

    Feature feature = common(entity, layerName, color);
    switch (entity.type)
    {
      case "POINT":
        feature.setStringAttribute("fme_type", "fme_point");
        feature.setGeometryType(1);
        point(feature, placement, entity, 10);
        break;

      case "LINE":
        feature.setStringAttribute("fme_type", "fme_line");
        feature.setGeometryType(2);
        point(feature, placement, entity, 10);
        point(feature, placement, entity, 11);
        break;

      case "LWPOLYLINE":
      {
        /* The vertices are the 10 and 20 groups in turn, at the elevation. */
        double z = entity.number(38, 0);
        List<double[]> vertices = new ArrayList<double[]>();
        for (Group group : entity.groups)
        {
          if (group.code == 10)
            vertices.add(new double[] { Double.parseDouble(group.value), 0, z });
          else if (group.code == 20 && !vertices.isEmpty())
            vertices.get(vertices.size() - 1)[1] = Double.parseDouble(group.value);
        }
        polyline(feature, placement, vertices, (entity.integer(70, 0) & 1) != 0);
        break;
      }

      case "POLYLINE":
      {
        /* Meshes (16, 64) have no line geometry; face records (128) are no vertices. */
        int flags = entity.integer(70, 0);
        if ((flags & (16 | 64)) != 0)
        {
          feature.setStringAttribute("fme_type", "fme_no_geom");
          break;
        }
        double z = entity.number(30, 0);
        List<double[]> vertices = new ArrayList<double[]>();
        for (Entity vertex : entity.subEntities)
          if (vertex.type.equals("VERTEX") && (vertex.integer(70, 0) & 128) == 0)
            vertices.add(new double[] { vertex.number(10, 0), vertex.number(20, 0),
                                        (flags & 8) != 0 ? vertex.number(30, 0) : z });
        polyline(feature, placement, vertices, (flags & 1) != 0);
        break;
      }

      case "SOLID":
        /* The corners come in the order 1, 2, 4, 3. */
        feature.setStringAttribute("fme_type", "fme_area");
        feature.setGeometryType(4);
        point(feature, placement, entity, 10);
        point(feature, placement, entity, 11);
        point(feature, placement, entity, 13);
        point(feature, placement, entity, 12);
        point(feature, placement, entity, 10);
        break;

      case "CIRCLE":
      case "ARC":
      {
        double radius = placement.length(entity.number(40, 0));
        boolean arc = entity.type.equals("ARC");
        feature.setStringAttribute("fme_type", arc ? "fme_arc" : "fme_ellipse");
        feature.setGeometryType(arc ? 2 : 4);
        point(feature, placement, entity, 10);
        feature.setDoubleAttribute("fme_primary_axis", radius);
        feature.setDoubleAttribute("fme_secondary_axis", radius);
        feature.setDoubleAttribute("fme_rotation", 0.0);
        if (arc)
        {
          double start = entity.number(50, 0), end = entity.number(51, 360);
          double sweep = ((end - start) % 360 + 360) % 360;
          feature.setDoubleAttribute("fme_start_angle", placement.angle(start));
          feature.setDoubleAttribute("fme_sweep_angle", sweep == 0 ? 360 : sweep);
        }
        break;
      }

      case "TEXT":
        text(feature, placement, entity, entity.text(1, ""), entity.number(50, 0));
        break;

      case "MTEXT":
      {
        /* The text comes in 250-character chunks (3), the last one in 1; the direction in 11 and 21. */
        StringBuilder string = new StringBuilder();
        for (Group group : entity.groups)
          if (group.code == 3)
            string.append(group.value);
        string.append(entity.text(1, ""));
        double rotation = entity.number(50, 0);
        if (entity.text(11, null) != null)
          rotation = Math.toDegrees(Math.atan2(entity.number(21, 0), entity.number(11, 1)));
        text(feature, placement, entity, string.toString(), rotation);
        break;
      }

      default:
        /* Entities without a geometry of the stand-in. */
        feature.setStringAttribute("fme_type", "fme_no_geom");
        feature.setGeometryType(0);
        break;
    }
    content.data.add(feature);
  }

  /* Makes a feature a line, or an area when closed (the first vertex repeated at the end). */
  private static void polyline(Feature feature, Placement placement, List<double[]> vertices, boolean closed)
  {
    feature.setStringAttribute("fme_type", closed ? "fme_area" : "fme_line");
    feature.setGeometryType(closed ? 4 : 2);
    for (double[] v : vertices)
      coordinate(feature, placement, v[0], v[1], v[2]);
    if (closed && !vertices.isEmpty())
      coordinate(feature, placement, vertices.get(0)[0], vertices.get(0)[1], vertices.get(0)[2]);
  }
}
