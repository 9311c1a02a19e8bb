/*
 * Converts viewer data objects (bounds, colors, coordinates and paths, errors, time spans, lists,
 * maps, map objects, measure properties and states, notifications) to a compact text form and
 * back. serialize first turns an object into a tree of maps with encodeValue, each map carrying a
 * "_c" class tag, then writes that tree with appendMap as braces holding key:value pairs separated
 * by ';', each value marked by a prefix (n, bT/bF, i, f, s). deserialize takes the reverse path:
 * parseMap rebuilds the tagged map tree from the text, and decodeValue dispatches on "_c" to the
 * matching decoder. Top-level null, booleans, integers, doubles and strings skip the map step and
 * become a single prefixed token. String values are escaped so that the structural characters
 * never appear raw inside them.
 */
package dalratra.mapping3d.sdk.viewer;

import com.torvibex.tool.Strings;

/**
 * All members are static and the class has no fields, so calls share no state and every encode or
 * decode builds fresh maps, lists and builders.
 */
public class SerializeUtil {
   
   /**
    * Encodes a bounding box as a data map
    * @param bounds
    * @return 
    */
   private static AMap<Object> encodeBounds (
         Bounds bounds
         )
   {
      // Every encoder starts with a new AMap built with "_o" and stores a class tag under "_c";
      // decodeValue reads that tag, "B" here, to choose decodeBounds.
      AMap<Object> map = new AMap<Object>("_o");
      map.setString("_c","B");
      // Only crs is optional; all six extents and both flags are always written, so a decoded box
      // has the same numbers even when they are zero.
      if (bounds.crs != null)
      {
         map.setString("c",bounds.crs);
      }
      map.setFloat("x0",bounds.minX);
      map.setFloat("y0",bounds.minY);
      map.setFloat("z0",bounds.minZ);
      map.setFloat("x1",bounds.maxX);
      map.setFloat("y1",bounds.maxY);
      map.setFloat("z1",bounds.maxZ);
      map.setBoolean("3",bounds.is3D);
      map.setBoolean("v",bounds.valid);

      return map;
   }
   
   /**
    * Decodes a data map as a bounding box
    * @param data
    * @return 
    */
   private static Bounds decodeBounds  (
         Object      data
         )
   {
      // A null input means the field was absent from the enclosing map, since callers use
      // getObject2 with a null default; returning null lets them assign absent fields directly.
      if (data == null)
      {
         return null;
      }
 
      // Any non-null data must be a map, because the cast throws ClassCastException otherwise; the
      // same holds for every decoder here.
      IMap map = (IMap)data;
      
      // The constructor argument does not matter because every field is overwritten from the map
      // below; absent keys fall back to 0.0, false or null.
      Bounds bounds = new Bounds(null);
      bounds.crs = map.getString2("c",null);
      bounds.minX = map.getFloat2("x0",0.0);
      bounds.minY = map.getFloat2("y0",0.0);
      bounds.minZ = map.getFloat2("z0",0.0);
      bounds.maxX = map.getFloat2("x1",0.0);
      bounds.maxY = map.getFloat2("y1",0.0);
      bounds.maxZ = map.getFloat2("z1",0.0);
      bounds.is3D = map.getBoolean2("3",false);
      bounds.valid = map.getBoolean2("v",false);
      
      return bounds;
   }

   /**
    * Encodes a color as a data map
    * @param color
    * @return 
    */
   private static AMap<Object> encodeColor (
         Color color
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      map.setString("_c","O");
      map.setInt("r",color.red);
      map.setInt("g",color.green);
      map.setInt("b",color.blue);
      // Alpha 255 is left out to shorten the output, and decodeColor restores it through its
      // default of 255, so an opaque color (10,20,30,255) is stored as r, g and b alone.
      if (color.alpha != 255)
      {
         map.setInt("a",color.alpha);
      }
      
      return map;
   }

   /**
    * Decodes a data map as a color
    * @param data
    * @return 
    */
   private static Color decodeColor  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      
      // The zero alpha passed here never survives, since alpha is set from "a" with a default of
      // 255 below.
      Color color = new Color(0,0,0,0);
      color.red = map.getInt2("r",0);
      color.green = map.getInt2("g",0);
      color.blue = map.getInt2("b",0);
      color.alpha = map.getInt2("a",255);
      
      return color;
   }

   /**
    * Encodes a coordinate as a data map
    * @param coord
    * @return 
    */
   private static AMap<Object> encodeCoordinate (
         Coordinate coord
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      map.setString("_c","C");
      if (coord.crs != null)
      {
         map.setString("c",coord.crs);
      }
      // Zero x and y are omitted because decodeCoordinate defaults both to 0.0, so leaving them
      // out loses nothing.
      if (coord.x != 0.0)
      {
         map.setFloat("x",coord.x);
      }
      if (coord.y != 0.0)
      {
         map.setFloat("y",coord.y);
      }
      // z is written only for 3D coordinates, and the "3" flag tells the decoder to read it; a 2D
      // coordinate with x=5, y=0 and z=2 encodes only x and decodes back with z=0.0.
      if (coord.is3D)
      {
         if (coord.z != 0.0)
         {
            map.setFloat("z",coord.z);
         }
         map.setBoolean("3",true);
      }
 
      return map;
   }
   
   /**
    * Decodes a data map as a coordinate
    * @param data
    * @return 
    */
   private static Coordinate decodeCoordinate  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      
      Coordinate coord = new Coordinate(null,0.0,0.0,0.0,false);
      coord.crs = map.getString2("c",null);
      coord.x = map.getFloat2("x",0.0);
      coord.y = map.getFloat2("y",0.0);
      // Reading "3" before z keeps the pairing with encodeCoordinate: without the flag z stays at
      // the 0.0 given to the constructor.
      coord.is3D = map.getBoolean2("3",false);
      if (coord.is3D)
      {
         coord.z = map.getFloat2("z",0.0);
      }
      
      return coord;
   }
   
   /**
    * Encodes a coordinate part as a data map
    * @param part
    * @return 
    */
   private static AMap<Object> encodeCoordinatePart (
         CoordinatePart part
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      map.setString("_c","CL");
      // The point count goes under "c" and each point under its index as a decimal string, so
      // three points give "c"=3 plus keys "0", "1" and "2", each holding a nested coordinate map.
      map.setInt("c",part.points.size());
      for (int i=0; i<part.points.size(); i++)
      {
         Coordinate coord = part.points.get(i);
         map.setObject(Strings.toString(i),encodeCoordinate(coord));
      }
      
      return map;
   }

   /**
    * Decodes a data map as a coordinate part
    * @param data
    * @return 
    */
   private static CoordinatePart decodeCoordinatePart  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      CoordinatePart part = new CoordinatePart();
      // The loop is driven by "c", not by the keys present; a missing index key yields null from
      // getObject2, decodeCoordinate returns null for it, and a null point is added in its place.
      // A missing "c" gives an empty part.
      int c = map.getInt2("c",0);
      for (int i=0; i<c; i++)
      {
         Object obj = map.getObject2(Strings.toString(i),null);
         Coordinate coord = decodeCoordinate(obj);
         part.points.add(coord);
      }
      
      return part;
   }

   /**
    * Encodes a coordinate path as a data map
    * @param path
    * @return 
    */
   private static AMap<Object> encodeCoordinatePath (
         CoordinatePath path
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      map.setString("_c","CP");
      // Same layout as a coordinate part one level up: "c" holds the part count and each index key
      // holds a nested "CL" map.
      map.setInt("c",path.parts.size());
      for (int i=0; i<path.parts.size(); i++)
      {
         CoordinatePart part = path.parts.get(i);
         map.setObject(Strings.toString(i),encodeCoordinatePart(part));
      }

      return map;
   }

   /**
    * Decodes a data map as a coordinate path
    * @param data
    * @return 
    */
   private static CoordinatePath decodeCoordinatePath  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      CoordinatePath path = new CoordinatePath();
      int c = map.getInt2("c",0);
      for (int i=0; i<c; i++)
      {
         Object obj = map.getObject2(Strings.toString(i),null);
         // Parts are decoded directly by decodeCoordinatePart rather than through decodeValue, so
         // the nested "_c" tags are not read here.
         CoordinatePart part = decodeCoordinatePart(obj);
         path.parts.add(part);
      }
      
      return path;
   }

   /**
    * Encodes an error as a data map
    * @param error
    * @return 
    */
   private static AMap<Object> encodeError (
         Error error
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      map.setString("_c","E");
      // Null fields are omitted rather than written, and decodeError reads missing keys back as
      // null, so absent and null mean the same in the text.
      if (error.code != null)
      {
         map.setString("c",error.code);
      }
      if (error.errorMessage != null)
      {
         map.setString("m",error.errorMessage);
      }
      
      return map;
   }
   
   /**
    * Decodes a data map as an error
    * @param data
    * @return 
    */
   private static Error decodeError  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      
      Error error = new Error(null,null);
      error.code = map.getString2("c",null);
      error.errorMessage = map.getString2("m",null);
      
      return error;
   }

   /**
    * Encodes a time span as a data map
    * @param span
    * @return 
    */
   private static AMap<Object> encodeTimeSpan (
         TimeSpan span
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      map.setString("_c","TS");
      // start and stop are kept as strings under "a" and "b", each only when non-null.
      if (span.start != null)
      {
         map.setString("a",span.start);
      }
      if (span.stop != null)
      {
         map.setString("b",span.stop);
      }
      
      return map;
   }
   
   /**
    * Decodes a data map as a time span
    * @param data
    * @return 
    */
   private static TimeSpan decodeTimeSpan  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      
      TimeSpan span = new TimeSpan(null,null);
      span.start = map.getString2("a",null);
      span.stop = map.getString2("b",null);
      
      return span;
   }

   /**
    * Encodes a list as a data map
    * @param list
    * @return 
    */
   private static AMap<Object> encodeList (
         IList list
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      // Lists carry three bookkeeping keys besides the elements: "_c" set to "AL", "_t" with the
      // list's generic type for rebuilding it, and "_s" with the size.
      map.set("_c","AL");
      map.setString("_t",list.getGenericType());
      map.setInt("_s",list.size());
      for (int i=0; i<list.size(); i++)
      {
         Object obj = list.getObject(i);
         // Each element goes through encodeValue, so nested lists, maps and domain objects are
         // encoded recursively, and one element of an unsupported type makes the whole call throw.
         Object val = encodeValue(obj);
         map.set(Strings.toString(i),val);
      }
      
      return map;
   }

   /**
    * Decodes a data map as a list
    * @param data
    * @return 
    */
   private static IList decodeList  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      String type = map.getString2("_t",null);
      // Collections.createList picks the list from the stored generic type name; elements are then
      // decoded and appended in index order from 0 to "_s" minus one.
      IList list = Collections.createList(type);
      int s = map.getInt2("_s",0);
      for (int i=0; i<s; i++)
      {
         // decodeValue is used here, unlike in the coordinate decoders, because list elements can
         // be of any supported type and are identified by being primitives or by their own "_c"
         // tags.
         Object obj = decodeValue(map.getObject2(Strings.toString(i),null));
         list.addObject(obj);
      }
      
      return list;
   }

   /**
    * Encodes a map as a data map
    * @param inpmap
    * @return 
    */
   private static AMap<Object> encodeMap (
         IMap inpmap
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      map.set("_c","AM");
      map.set("_t",inpmap.getGenericType());
      // Entries are copied under their own keys next to the "_c" and "_t" tags, which is why
      // decodeMap must skip those two keys when rebuilding.
      AList<String> list = inpmap.listKeys();
      for (int i=0; i<list.size(); i++)
      {
         Object obj = inpmap.getObject2(list.get(i),null);
         // Each value is encoded recursively in the same way as a list element.
         Object val = encodeValue(obj);
         map.set(list.get(i),val);
      }
      
      return map;
   }

   /**
    * Decodes a data map as a map
    * @param data
    * @return 
    */
   private static IMap decodeMap  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      String type = map.getString2("_t",null);
      // Collections.createMap builds the output map from the stored generic type name.
      IMap outmap = Collections.createMap(type);
      AList<String> list = map.listKeys();
      for (int i=0; i<list.size(); i++)
      {
         // the "_c" and "_t" tags written by encodeMap are not entries of the map
         if (Strings.equals(list.get(i),"_c") || Strings.equals(list.get(i),"_t"))
         {
            continue;
         }
         Object obj = decodeValue(map.getObject2(list.get(i),null));
         outmap.setObject(list.get(i),obj);
      }
      
      return outmap;
   }

   /**
    * Encodes a map object as a data map
    * @param mapobj
    * @return 
    */
   private static AMap<Object> encodeMapObject (
         MapObject mapobj
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      map.setString("_c","M");
      // Each of the seventeen fields handled here is written only when non-null or non-zero, and
      // the short keys must match those read in decodeMapObject.
      if (mapobj.spatialPoint != null)
      {
         // Nested geometries and colors are stored as full tagged maps by the matching encoder.
         map.setObject("sp",encodeCoordinate(mapobj.spatialPoint));
      }
      if (mapobj.spatialLine != null)
      {
         map.setObject("sl",encodeCoordinatePath(mapobj.spatialLine));
      }
      if (mapobj.spatialArea != null)
      {
         map.setObject("sa",encodeCoordinatePath(mapobj.spatialArea));
      }
      if (mapobj.resourceId != null)
      {
         map.setString("ri",mapobj.resourceId);
      }
      if (mapobj.objectType != null)
      {
         map.setString("ot",mapobj.objectType);
      }
      if (mapobj.objectId != null)
      {
         map.setString("oi",mapobj.objectId);
      }
      if (mapobj.label != null)
      {
         map.setString("l",mapobj.label);
      }
      if (mapobj.labelPosition != null)
      {
         map.setObject("lp",encodeCoordinate(mapobj.labelPosition));
      }
      // A zero font size, line width or symbol size is left out; the decoder's 0.0 default brings
      // it back, so zero and absent mean the same.
      if (mapobj.labelFontSize != 0)
      {
         map.setFloat("lfs",mapobj.labelFontSize);
      }
      if (mapobj.labelFontName != null)
      {
         map.setString("lfn",mapobj.labelFontName);
      }
      if (mapobj.labelColor != null)
      {
         map.setObject("lc",SerializeUtil.encodeColor(mapobj.labelColor));
      }
      if (mapobj.color != null)
      {
         map.setObject("c",SerializeUtil.encodeColor(mapobj.color));
      }
      if (mapobj.fillColor != null)
      {
         map.setObject("fc",SerializeUtil.encodeColor(mapobj.fillColor));
      }
      if (mapobj.lineWidth != 0)
      {
         map.setFloat("lw",mapobj.lineWidth);
      }
      if (mapobj.symbolName != null)
      {
         map.setString("yn",mapobj.symbolName);
      }
      if (mapobj.symbolPath != null)
      {
         map.setObject("yp",encodeCoordinatePath(mapobj.symbolPath));
      }
      if (mapobj.symbolSize != 0)
      {
         map.setFloat("ys",mapobj.symbolSize);
      }

      return map;
   }

   /**
    * Decodes a data map as a map object
    * @param data
    * @return 
    */
   private static MapObject decodeMapObject  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      
      MapObject mapobj = new MapObject();
      // Each nested value is decoded by its own decoder, which returns null when the key is
      // absent, so omitted geometry and colors come back as null.
      mapobj.spatialPoint = decodeCoordinate(map.getObject2("sp",null));
      mapobj.spatialLine = decodeCoordinatePath(map.getObject2("sl",null));
      mapobj.spatialArea = decodeCoordinatePath(map.getObject2("sa",null));
      mapobj.resourceId = map.getString2("ri",null);
      mapobj.objectType = map.getString2("ot",null);
      mapobj.objectId = map.getString2("oi",null);
      mapobj.label = map.getString2("l",null);
      mapobj.labelPosition = decodeCoordinate(map.getObject2("lp",null));
      mapobj.labelFontSize = map.getFloat2("lfs",0.0);
      mapobj.labelFontName = map.getString2("lfn",null);
      mapobj.labelColor = SerializeUtil.decodeColor(map.getObject2("lc",null));
      mapobj.color = SerializeUtil.decodeColor(map.getObject2("c",null));
      mapobj.fillColor = SerializeUtil.decodeColor(map.getObject2("fc",null));
      mapobj.lineWidth = map.getFloat2("lw",0.0);
      mapobj.symbolName = map.getString2("yn",null);
      mapobj.symbolPath = decodeCoordinatePath(map.getObject2("yp",null));
      mapobj.symbolSize = map.getFloat2("ys",0.0);

      return mapobj;
   }

   /**
    * Encodes a measure property as a data map
    * @param prop
    * @return 
    */
   private static AMap<Object> encodeMeasureProperty (
         MeasureProperty prop
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      map.setString("_c","MP");
      if (prop.name != null)
      {
         map.setString("n",prop.name);
      }
      if (prop.label != null)
      {
         map.setString("l",prop.label);
      }
      if (prop.value != null)
      {
         map.setString("v",prop.value);
      }
      if (prop.unit != null)
      {
         map.setString("u",prop.unit);
      }
      
      return map;
   }
   
   /**
    * Decodes a data map as a measure property
    * @param data
    * @return 
    */
   private static MeasureProperty decodeMeasureProperty  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      
      MeasureProperty prop = new MeasureProperty(null,null,null,null);
      prop.name = map.getString2("n",null);
      prop.label = map.getString2("l",null);
      prop.value = map.getString2("v",null);
      prop.unit = map.getString2("u",null);
      return prop;
   }
   
   /**
    * Encodes a measure state as a data map
    * @param state
    * @return 
    */
   private static AMap<Object> encodeMeasureState (
         MeasureState state
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      map.setString("_c","MS");
      // isComplete is written only when true; the decoder's false default covers the other case.
      if (state.isComplete)
      {
         map.setBoolean("i",true);
      }
      if (state.spatialPoint != null)
      {
         map.setObject("c",encodeCoordinate(state.spatialPoint));
      }
      if (state.spatialLine != null)
      {
         map.setObject("l",encodeCoordinatePath(state.spatialLine));
      }
      if (state.spatialArea != null)
      {
         map.setObject("a",encodeCoordinatePath(state.spatialArea));
      }
      if (state.mode != null)
      {
         map.setString("m",state.mode);
      }
      // properties and mapObjects are encoded as generic lists, so each element goes through
      // encodeValue and keeps its own class tag.
      if (state.properties != null)
      {
         map.setObject("r",encodeList(state.properties));
      }
      if (state.mapObjects != null)
      {
         map.setObject("o",encodeList(state.mapObjects));
      }
      
      return map;
   }
   
   /**
    * Decodes a data map as a measure state
    * @param data
    * @return 
    */
   private static MeasureState decodeMeasureState  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      
      MeasureState state = new MeasureState();
      state.isComplete = map.getBoolean2("i",false);
      state.spatialPoint = decodeCoordinate(map.getObject2("c",null));
      state.spatialLine = decodeCoordinatePath(map.getObject2("l",null));
      state.spatialArea = decodeCoordinatePath(map.getObject2("a",null));
      state.mode = map.getString2("m",null);
      // decodeList returns an IList, cast here to AList; the concrete list comes from the "_t"
      // name stored at encode time.
      state.properties = (AList)decodeList(map.getObject2("r",null));
      state.mapObjects = (AList)decodeList(map.getObject2("o",null));

      return state;
   }
   
   /**
    * Encodes a notification as a data map
    * @param note
    * @return 
    */
   private static AMap<Object> encodeNotification (
         Notification note
         )
   {
      AMap<Object> map = new AMap<Object>("_o");
      map.setString("_c","NO");
      if (note.type != null)
      {
         map.setString("t",note.type);
      }
      if (note.code != null)
      {
         map.setString("c",note.code);
      }
      if (note.message != null)
      {
         map.setString("d",note.message);
      }
 
      return map;
   }
   
   /**
    * Decodes a data map as a notification
    * @param data
    * @return 
    */
   private static Notification decodeNotification  (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
 
      IMap map = (IMap)data;
      
      Notification note = new Notification(null,null,null);
      // A missing "t" decodes as "info", so a notification encoded with a null type comes back
      // with type "info" rather than null.
      note.type = map.getString2("t","info");
      note.code = map.getString2("c",null);
      note.message = map.getString2("d",null);

      return note;
   }
   
   /**
    * Decodes a data map as an object
    * @param data
    * @return 
    */
   private static Object decodeValue (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
      
      // Primitives pass through unchanged; they reach here as list elements or map values read
      // back from the text.
      if (data instanceof Boolean)
      {
         return data;
      }
      
      if (data instanceof Integer)
      {
         return data;
      }
      
      if (data instanceof Double)
      {
         return data;
      }
      
      if (data instanceof String)
      {
         return data;
      }
      
      // Anything else is taken to be a tagged map; a non-map value throws ClassCastException.
      IMap map = (IMap)data;
      String objclass = map.getString2("_c",null);
      // A map without a "_c" tag decodes to null instead of failing.
      if (objclass == null)
      {
         return null;
      }
      else if (Strings.equals(objclass,"AL"))
      {
         // "AL" and "AM" are checked first; the other tags are the ones each encoder writes.
         return decodeList(map);
      }
      else if (Strings.equals(objclass,"AM"))
      {
         return decodeMap(map);
      }
      else if (Strings.equals(objclass,"B"))
      {
         return decodeBounds(map);
      }
      else if (Strings.equals(objclass,"O"))
      {
         return decodeColor(map);
      }
      else if (Strings.equals(objclass,"C"))
      {
         return decodeCoordinate(map);
      }
      else if (Strings.equals(objclass,"CL"))
      {
         return decodeCoordinatePart(map);
      }
      else if (Strings.equals(objclass,"CP"))
      {
         return decodeCoordinatePath(map);
      }
      else if (Strings.equals(objclass,"E"))
      {
         return decodeError(map);
      }
      else if (Strings.equals(objclass,"M"))
      {
         return decodeMapObject(map);
      }
      else if (Strings.equals(objclass,"MP"))
      {
         return decodeMeasureProperty(map);
      }
      else if (Strings.equals(objclass,"MS"))
      {
         return decodeMeasureState(map);
      }
      else if (Strings.equals(objclass,"TS"))
      {
         return decodeTimeSpan(map);
      }
      else if (Strings.equals(objclass,"NO"))
      {
         return decodeNotification(map);
      }
      else
      {
         // An unknown tag is an error, so text carrying a class tag not listed here cannot be
         // deserialized.
         throw new RuntimeException("Cannot deserialize object class: '" + objclass + "'");
      }
   }
   
   /**
    * Encodes an object as a data map
    * @param data
    * @return 
    */
   private static Object encodeValue (
         Object      data
         )
   {
      if (data == null)
      {
         return null;
      }
      
      // The four primitive types are returned as they are, because appendMap writes them directly
      // with their own prefixes.
      if (data instanceof Boolean)
      {
         return data;
      }
      
      if (data instanceof Integer)
      {
         return data;
      }
      
      if (data instanceof Double)
      {
         return data;
      }

      if (data instanceof String)
      {
         return data;
      }
      
      // Lists and maps are matched before the domain types; AList and AMap are tested as well as
      // IList and IMap, and both paths reach the same encoder.
      if (data instanceof AList)
      {
         return encodeList((IList)data);
      }
      
      if (data instanceof IList)
      {
         return encodeList((IList)data);
      }
      
      if (data instanceof AMap)
      {
         return encodeMap((IMap)data);
      }
      
      if (data instanceof IMap)
      {
         return encodeMap((IMap)data);
      }
      
      if (data instanceof Bounds)
      {
         return encodeBounds((Bounds)data);
      }
      
      if (data instanceof Color)
      {
         return encodeColor((Color)data);
      }
      
      if (data instanceof Coordinate)
      {
         return encodeCoordinate((Coordinate)data);
      }
      
      if (data instanceof CoordinatePart)
      {
         return encodeCoordinatePart((CoordinatePart)data);
      }
      
      if (data instanceof CoordinatePath)
      {
         return encodeCoordinatePath((CoordinatePath)data);
      }
      
      if (data instanceof Error)
      {
         return encodeError((Error)data);
      }
      
      if (data instanceof MapObject)
      {
         return encodeMapObject((MapObject)data);
      }
      
      if (data instanceof MeasureProperty)
      {
         return encodeMeasureProperty((MeasureProperty)data);
      }
      
      if (data instanceof MeasureState)
      {
         return encodeMeasureState((MeasureState)data);
      }

      if (data instanceof TimeSpan)
      {
         return encodeTimeSpan((TimeSpan)data);
      }
      
      if (data instanceof Notification)
      {
         return encodeNotification((Notification)data);
      }
      
      // Any other type, including other numeric types such as Long or Float, is rejected with an
      // exception naming the value.
      throw new RuntimeException("Cannot serialize object: " + data);
   }
   
   /**
    * Determines whether the specified character code need to be escaped when 
    * encoding as a string
    * @param chrcod
    * @return 
    */
   private static boolean needsEscape (
         int chrcod
         )
   {
      // Codes 32 to 127 pass unchanged except four: '~' opens and closes an escape, while '{', '}'
      // and ';' are the characters parseMap scans for, so a raw one inside a string would end the
      // value early or upset the brace depth count.
      if      (chrcod < 32)
      {
         return true;
      }
      else if (chrcod > 127)
      {
         // Codes above 127 are escaped too, so escaped string values contain only codes 32 to 127.
         return true;
      }
      else if (chrcod == '~')
      {
         return true;
      }
      else if (chrcod == '{')
      {
         return true;
      }
      else if (chrcod == '}')
      {
         return true;
      }
      else if (chrcod == ';')
      {
         return true;
      }
      else
      {
         return false;
      }
   }
   
   /**
    * Escapes a string for encoding
    * @param text
    * @return 
    */
   private static String escapeString (
         String text
         )
   {
      // A first pass checks whether any character needs escaping, so the common case returns the
      // input itself without building a copy; an empty string returns at once.
      boolean safechars = true;
      for (int i=0; i<Strings.getLength(text); i++)
      {
         int chrcod = Strings.charCodeAt(text,i);
         if (needsEscape(chrcod))
         {
            safechars = false;
         }
      }
      if (safechars)
      {
         return text;
      }
      
      StringBuilder builder = new StringBuilder();
      for (int i=0; i<Strings.getLength(text); i++)
      {
         int chrcod = Strings.charCodeAt(text,i);
         if (needsEscape(chrcod))
         {
            // Each escaped character becomes its decimal code between tildes, for example "a;b"
            // becomes "a~59~b" and "~" becomes "~126~".
            builder.append("~" + chrcod + "~");
         }
         else
         {
            builder.append(Strings.charCodeToString(chrcod));
         }
      }

      return builder.toString();
   }

   /**
    * Unescapes a string for encoding
    * @param text
    * @return 
    */
   private static String unescapeString (
         String text
         )
   {
      // Only '~' matters here, because escapeString copied every other character through
      // unchanged.
      boolean safechars = true;
      for (int i=0; i<Strings.getLength(text); i++)
      {
         int chrcod = Strings.charCodeAt(text,i);
         if (chrcod == '~')
         {
            safechars = false;
         }
      }
      if (safechars)
      {
         return text;
      }
      
      StringBuilder builder = new StringBuilder();
      for (int i=0; i<Strings.getLength(text); i++)
      {
         int chrcod = Strings.charCodeAt(text,i);
         if (chrcod == '~')
         {
            // The closing '~' is the next one after the opening one, and the digits between them
            // are parsed as a decimal character code; tracing "a~59~b", the '~' at index 1 finds
            // its partner at index 4, "59" gives ';', and the loop resumes at 'b'.
            int i2 = Strings.indexOfFrom(text,"~",i + 1);
            String digits = Strings.substring(text,i + 1,i2);
            builder.append(Strings.charCodeToString(Integer.parseInt(digits)));
            // Setting i to the closing tilde lets the loop's own increment step past it; otherwise
            // the closing '~' would be read as the start of another escape.
            i = i2;
         }
         else
         {
            builder.append(Strings.charCodeToString(chrcod));
         }
      }
      
      return builder.toString();
   }

   /**
    * Appends a map as a string to the specified string builder
    * @param map
    * @param builder 
    */
   private static void appendMap (
         IMap        map,
         StringBuilder builder
         )
   {
      // begin map
      builder.append(Strings.charCodeToString('{'));
      
      // list map keys
      AList<String> list = map.listKeys();
      
      // loop through values
      for (int i=0; i<list.size(); i++)
      {
         // separator
         if (i > 0)
         {
            // ';' separates entries but is never written before the first or after the last, so
            // parseMap ends each value at the next ';' or at the closing '}'.
            builder.append(";");
         }
         
         String key = list.get(i);
         // parseMap takes the key as everything up to the next ':', so a key containing ':' could
         // not be read back and is refused here; keys are otherwise written without escaping.
         if (Strings.indexOf(key,":") >= 0)
         {
            throw new RuntimeException("Property key name '" + key + "' cannot include the ':' character");
         }
         
         Object obj = map.getObject2(key,null);
         
         // key and value separator
         builder.append(key);
         builder.append(":");
         
         // is this a map object?
         boolean isprop = ((obj instanceof AMap) || (obj instanceof IMap));
         
         // value object
         if (obj == null)
         {
            // null
            builder.append("n");
         }
         else if (obj instanceof Boolean)
         {
            // Booleans are written as "bT" or "bF", the same tokens serialize uses for a top-level
            // boolean.
            boolean value = (Boolean)obj;
            if (value)
            {
               // bT
               builder.append("bT");
            }
            else
            {
               // bF
               builder.append("bF");
            }
         }
         else if (obj instanceof Integer)
         {
            // Numbers carry an "i" or "f" prefix followed by Strings.toString of the value, which
            // parseMap reads back with Integer.parseInt or Double.parseDouble.
            builder.append("i" + Strings.toString(obj));
         }
         else if (obj instanceof Double)
         {
            builder.append("f" + Strings.toString(obj));
         }
         else if (obj instanceof String)
         {
            // Strings get an "s" prefix and are escaped so that none of '{', '}', ';' or '~'
            // appears raw in the value.
            builder.append("s" + escapeString(Strings.toString(obj)));
         }
         else
         {
            // A nested map is written inline by recursion with its own braces; parseMap recognises
            // it because its value text starts with '{' rather than one of the prefix letters.
            if (isprop)
            {
               // map object
               appendMap((IMap)obj,builder);
            }
            else
            {
               throw new RuntimeException("Cannot encode to string: value [" + Strings.toString(obj) + "] of key '" + key + "'");
            }
         }
      }
      // end map
      builder.append(Strings.charCodeToString('}'));
   }
   
   /**
    * Parses a map string to a map
    * @param text
    * @param start
    */
   private static AMap<Object> parseMap (
         String text,
         int    start
         )
   {
      // create a map
      AMap<Object> map = new AMap<Object>("_o");
       
      // pos always points at the next unread character; parseMap returns only the map, so a caller
      // parsing a nested map finds its end by counting braces itself. For "{}" the loop body never
      // runs.
      int pos = start;
      // begin map
      if (Strings.charCodeAt(text,pos) != '{')
      {
         throw new RuntimeException("Expected '{' at position " + pos + " of text '" + text + "'");
      }
      pos++;
      
      // loop until end map is encountered
      while (Strings.charCodeAt(text,pos) != '}')
      {
         // get the key text
         int delim = pos;
         // The key runs from pos up to the next ':'; since appendMap refuses keys containing ':',
         // the first one found is the separator.
         int sep = Strings.indexOfFrom(text,":",delim);
         String key = Strings.substring(text,delim,sep);
         
         // get the value text
         int valuestart = sep + 1;
         int scan = sep + 1;
         // depth counts unmatched '{' inside the value so that a ';' or '}' belonging to a nested
         // map does not end the outer value. For "{a:{b:i1};c:n}" the scan for key a passes
         // "{b:i1}", depth going to 1 and back to 0, and stops at the following ';', giving value
         // "{b:i1}".
         int depth = 0;
         int chrcod;
         while (true)
         {
            chrcod = Strings.charCodeAt(text,scan);
            if ((chrcod == ';') && (depth == 0))
            {
               break;
            }
            // At depth 0 a '}' is the end of the enclosing map, so the scan stops before it.
            if ((chrcod == '}') && (depth == 0))
            {
               break;
            }
            if (chrcod == '{')
            {
               depth++;
            }
            // This runs after the depth-0 test above, so only a '}' closing a nested map lowers
            // the depth.
            if (chrcod == '}')
            {
               depth--;
            }
            scan++;
         }
         delim = scan;
         // only skip a value separator, leave the end of the map in place
         if (chrcod == ';')
         {
            scan++;
         }
         // The value excludes the stopping character; pos is left past a ';' or on the '}', which
         // ends the while loop at its next check.
         String value = Strings.substring(text,valuestart,delim);
         pos = scan;
         
         // parse the value string
         if (Strings.equals(value,"n"))
         {
            // "n" is stored as an explicit null under the key.
            map.setObject(key,null);
         }
         else if (Strings.startsWith(value,"b"))
         {
            boolean bval = Strings.equals(value,"bT");
            // Inside a map, booleans are stored as Boolean objects, the same as top-level values.
            // Any value starting with 'b' other than "bT" becomes false.
            map.setObject(key,Boolean.valueOf(bval));
         }
         else if (Strings.startsWith(value,"i"))
         {
            // The text after the prefix must be a valid decimal integer; Integer.parseInt throws
            // NumberFormatException otherwise and the error passes to the caller.
            int ival = Integer.parseInt(Strings.substringFrom(value,1));
            map.setObject(key,ival);
         }
         else if (Strings.startsWith(value,"f"))
         {
            double fval = Double.parseDouble(Strings.substringFrom(value,1));
            map.setObject(key,fval);
         }
         else if (Strings.startsWith(value,"s"))
         {
            String text2 = unescapeString(Strings.substringFrom(value,1));
            map.setObject(key,text2);
         }
         else
         {
            // Any value not starting with a prefix letter is taken as a nested map and parsed
            // again from its own start in the full text, so the nested parse sees its opening '{';
            // the outer loop has already moved past it through the depth scan.
            map.setObject(key,parseMap(text,valuestart));
         }
      }
      
      // end map
      if (Strings.charCodeAt(text,pos) != '}')
      {
         throw new RuntimeException("Expected '}' at position " + pos + " of text '" + text + "'");
      }
      
      return map;
   }
   
   /**
    * Exports an object into a string that can be imported at a later time
    * @param data
    * @return 
    */
   public static String serialize (
         Object      data
         )
   {
      // A null value becomes "n", the same token appendMap uses for null entries.
      if (data == null)
      {
         return "n";
      }
      
      else if (data instanceof Boolean)
      {
         boolean value = (Boolean)data;
         // Top-level primitives are written as a single prefixed token without braces, using the
         // same tokens as map values; for example 42 gives "i42" and true gives "bT".
         return value ? "bT" : "bF";
      }
      
      else if (data instanceof Integer)
      {
         return "i" + Strings.toString(data);
      }
      
      else if (data instanceof Double)
      {
         return "f" + Strings.toString(data);
      }
      
      else if (data instanceof String)
      {
         return "s" + escapeString(Strings.toString(data));
      }

      // convert data to map
      IMap map = (IMap)encodeValue(data);
 
      // Every other value has been encoded into a tagged map, and a type encodeValue does not
      // support has already thrown. For an opaque color with red 10, green 20 and blue 30 the text
      // holds _c:sO, r:i10, g:i20 and b:i30 inside braces, in the order listKeys returns the keys.
      StringBuilder builder = new StringBuilder();
      appendMap(map,builder);
      return builder.toString();
   }
   
   /**
    * Imports an object from a string
    * @param text
    * @return 
    */
   public static Object deserialize (
         String      text
         )
   {
      // A null text is rejected with an exception, while an empty string decodes to null just like
      // "n".
      if (text == null)
      {
         throw new RuntimeException("Cannot deserialize a null text");
      }
      if (Strings.getLength(text) == 0)
      {
         return null;
      }
 
      // The first character selects the form, as serialize wrote it: "n", "b", "i", "f" and "s"
      // start a single token, and anything else must be a braced map; any "b" value other than
      // "bT" reads as false.
      if (Strings.equals(text,"n"))
      {
         // null
         return null;
      }
      else if (Strings.startsWith(text,"b"))
      {
         // boolean
         if (Strings.equals(text,"bT"))
         {
            // boolean true
            return true;
         }
         else
         {
            // boolean false
            return false;
         }
      }
      else if (Strings.startsWith(text,"i"))
      {
         // integer
         int ival = Integer.parseInt(Strings.substringFrom(text,1));
         // The parsed number is returned boxed, so callers get an Integer; a malformed number
         // throws NumberFormatException.
         return Integer.valueOf(ival);
      }
      else if (Strings.startsWith(text,"f"))
      {
         // float
         double fval = Double.parseDouble(Strings.substringFrom(text,1));
         return Double.valueOf(fval);
      }
      else if (Strings.startsWith(text,"s"))
      {
         // string
         return unescapeString(Strings.substringFrom(text,1));
      }
      else
      {
         // map object
         AMap<Object> map = parseMap(text,0);
         // parseMap gives back the raw tagged map tree, and decodeValue reads its "_c" tag to
         // build the typed object, so a map without "_c" yields null and an unknown tag throws.
         return decodeValue(map);
      }
   }
}
