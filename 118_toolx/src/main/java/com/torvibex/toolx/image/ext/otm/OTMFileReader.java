/*
 * Reads a plain-text .otm file of key/value lines, builds the TileFormat named by its Format
 * value, derives an ImageInfo (pixel size, zoom factors, georeference) and exposes one
 * OTMFileLevel per tile level through TiledImageSet. openFile or openFileAsync stores the file
 * name and runs load, which must complete before getters that read config or tileFormat are
 * called; closeFile clears that state again. Static helpers list the supported format names and
 * the configuration fields an editor shows for each one. decodeTileData hands back a slice of a
 * tile's loaders, not pixel data.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Transforms;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.image.util.ImageLoaderURL;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// ======================================================================
/**
 * OTM file reader.
 */
public final class OTMFileReader
implements  TiledImageSet
{

   /**
    * Fixed for every format: images always report four packed 8-bit bands in ARGB, and
    * getSamplesPerPixel, getSampleDataType and the model getters all derive from these two.
    */
   static final ImageSampleModel sampleModel = StandardModels.SM_4BAND_8BIT_PACKED;
   static final ImageColorModel  colorModel  = StandardModels.CM_ARGB ;


   public static boolean acceptsFile( final String fileName )
   {
      // Case-insensitive suffix test, so "World.OTM" is accepted.
      return Strings.endsWith( Strings.toLowerCase(fileName), ".otm" );
   }

   public static String [] getFormats()
   {
      // A new array on each call; isFormat checks against exactly these names, so load's extra
      // names (BingMaps, wms, wmts) count as unknown to getConfigDefinitions.
      return new String[]
      {
            "GoogleMaps", "VirtualEarth",
            "Oracle", "OpenStreetMap",
            "Generic", "TileMapService"
      };
   }

   public static boolean showDiskCacheName(
      final String format
   )
   {
      // Only GoogleMaps and VirtualEarth hide the disk-cache field; any other name, listed or not,
      // returns true.
      if ( Strings.equalsIgnoreCase( format, "GoogleMaps" )  ) return false;
      if ( Strings.equalsIgnoreCase( format, "VirtualEarth" )) return false;
      return true;
   }

   public static boolean isFormat(
      final String format
   )
   {
      // Case-insensitive linear scan over getFormats.
      final String [] f = getFormats();
      for ( int i=0; i<f.length; i++ )
      {
         if ( Strings.equalsIgnoreCase( format, f[i] ) ) return true;
      }
      return false;
   }

   public static String getNameConfigMapUrl()
   {
      // Must match the key load reads the base URL from, which is the literal "MapUrl".
      return "MapUrl";
   }

   public static OTMConfigDefinition [] getConfigDefinitions(
      final String format
   )
   {
      // Format and MapUrl are always added; Levels (default 1) and DiskCacheName only for names
      // from getFormats, and DiskCacheName not for GoogleMaps or VirtualEarth. For example
      // "Oracle" yields four definitions, "GoogleMaps" three and "wms" two.
      final boolean is = isFormat( format );
      final ArrayList<OTMConfigDefinition> a = new ArrayList();

      a.add( new OTMConfigDefinition( "Format", 0,
            "Format",
            "The name of the format",
            format, false
            ));

      a.add( new OTMConfigDefinition( getNameConfigMapUrl() , 2,
            "Base URL",
            "Enter the base URL of the web resource (required).",
            "", true
            ));

      if ( is ) a.add( new OTMConfigDefinition( "Levels", 1,
            "Levels",
            "Enter the levels of the web resource (optional).",
            Integer.valueOf(1), true
            ));

      if ( is && showDiskCacheName( format ) ) a.add( new OTMConfigDefinition( "DiskCacheName", 0,
            "Disk Cache",
            "Enter the disk cache name of the web resource (optional).",
            "", true
            ));

      return a.toArray( new OTMConfigDefinition[0] );
   }

   // ********************************************************************
   // ********************************************************************
   // ********************************************************************

   private int          ready    = 0;
   /**
    * Set by openFile or openFileAsync before load runs, cleared by closeFile.
    */
   private String       fileName = null;
   /**
    * Parsed key/value lines; the transparency and alpha getters read it directly, so they need a
    * completed load.
    */
   private DataKey      config   = null;
   private TileFormat   tileFormat = null;
   private ImageInfo    imageInfo  = null;

   // Georeference read from the .geo file next to the OTM file,
   // or else the transform of the image info.
   private AffineTransform georeference = null;

   /**
    * Indexed by position in tileFormat.getLevels(); getTiledImage maps overview levels onto it in
    * reverse.
    */
   private OTMFileLevel [] levels;

   public OTMFileReader()
   {
      super();
   }

   public final void openFile(
      final String                       fileName
   ) throws Exception
   {
      // Loads synchronously; any exception from parsing, probing or format creation propagates to
      // the caller.
      this.fileName = fileName;
      this.load();
   }

   private static DataKey readConfig(
      final String fileName
   ) throws Exception
   {
      final DataKey dk = new DataKey( "", "" );
      final ArrayList<String> a = FileSystem.readWholeTextFile( fileName );
      final Iterator<String> it = a.iterator();
      while ( it.hasNext() )
      {
         final String line = it.next();
         // Each line splits at its first '=', or at its first space when there is none; both sides
         // are trimmed, so "Levels = 18" and "Levels 18" both give key "Levels", value "18".
         int i = Strings.indexOf( line, "=" );
         if (i<0) i = Strings.indexOf( line , " " );
         dk.addChild( new DataKey(
            Strings.trim( Strings.substring(line, 0, i) ),
            Strings.trim( Strings.substringFrom(line, i+1) )
         ));
      }
      return dk;
   }

   static ImageInfo createImageInfo(
      final TileFormat                   tileFormat,
      final AffineTransform              geoRef
   ) throws Exception
   {
      final ArrayList<TileLevel> all = tileFormat.getLevels();

      // 1. Compute image width and height from the top level.

      final TileLevel toplevel = all.get( all.size()-1 );
      // The last entry of getLevels is taken as the full-resolution level and defines the image
      // size; an empty level list makes get(-1) throw IndexOutOfBoundsException.
      final int imageWidth     = toplevel.getImageSizeX();
      final int imageHeight    = toplevel.getImageSizeY();

      Message.print("OTMFileReader", "Level count: "+tileFormat.getLevels().size());
      Message.print("OTMFileReader", "Tile size: ("+ toplevel.getTileSizeX()+","+toplevel.getTileSizeY()+")");
      Message.print("OTMFileReader", "Image size: ("+ imageWidth+","+imageHeight+")");

      // 2. Compute zoom factors array.

      double[] zoomFactors = new double[ all.size() ];
      // Walks from the last level down to level 0 copying zoom values; as soon as a level's zoom
      // is exactly half the one before it, the array is dropped to null and the walk stops. Zooms
      // [1.0, 0.5, 0.25] give null at the first check (0.5*0.5 == 0.25), while [1.0, 0.4] are kept
      // as they are. The test uses exact double equality.
      for ( int i=0; i<all.size(); i++ )
      {
         final int ii = all.size()-1-i;
         zoomFactors[ ii ] = all.get( ii ).getZoomLevel();
         // no zoom factors when a level has exactly half the zoom of the previous one.
         if ( ii > 0 )
         {
            if ( 0.5 * all.get( ii-1 ).getZoomLevel()
               == all.get( ii   ).getZoomLevel()
               )
            {
               zoomFactors = null;
               break;
            }
         }
      }


      // 3. Compute the georeference.

      final AffineTransform gt;

      // The .geo transform is copied and then scaled on both axes by level 0's zoom, so with zoom
      // 0.25 the world size of one image pixel shrinks to a quarter.
      if ( geoRef != null )
      {
         //...3.a. The georeference of the .geo file prevails over any other,
         //        scaled by the zoom level of the first level.

         final double resX  = all.get( 0 ).getZoomLevel();
         final double resY  = resX;
         gt = Transforms.copy( geoRef );
         gt.scale( resX, resY );

         Message.print("OTMFileReader", 
            "Using .geo georeference." );

      }
      else if ( tileFormat.getGeoReference() != null )
      {
         //...3.b. Use the georeference of the tile format.

         gt = tileFormat.getGeoReference();

         // The tile format's own transform is used as is, without a copy or scaling.
         Message.print("OTMFileReader", 
            "Using TileFormat georeference." );

      }
      else // uses Spheric transform.
      {
         //...3.c. No georeference given, so we select Spheric.

         final double mppToplevel = tileFormat.getEarthRadius()
            * (2.0 * Math.PI) / imageWidth; // meters/pixel at top level, approx.

         // Meters per pixel is the equator length over the image width: radius 6378137 and width
         // 256 give about 156543 m/px. The y axis is flipped and the origin is set at (-W/2, +H/2)
         // pixels in meters, so the image centre maps to (0,0); for 256x256 the origin is about
         // (-20037508, 20037508).
         gt = new AffineTransform(
            mppToplevel, 0.0,            0.0,           -mppToplevel,
            -0.5 * (double) imageWidth  * mppToplevel,
             0.5 * (double) imageHeight * mppToplevel //top-down
         );

         Message.print("OTMFileReader", 
            "Using Spheric georeference." );

      }
      Message.print("OTMFileReader", "GeoTransform: "+gt);


      // 4. Create the ImageInfo instance.

      // Create an empty properties.
      final Properties extraProperties = new Properties();

      // createInverse throws NoninvertibleTransformException for a singular transform, for example
      // one scaled by a zero zoom, and that exception leaves this method.
      final ImageInfo ii = new ImageInfo(
         0,
         imageWidth,
         imageHeight,
         zoomFactors,
         sampleModel,
         colorModel,
         null,
         null,
         null,
         gt,
         gt.createInverse(),
         extraProperties
      );

      // The CRS always comes from the tile format, whichever georeference branch was taken.
      ii.setCRS( tileFormat.getCRS() );

      return ii;
   }

   private static int fetchLevelCount(
      final String                             imageUrl
   ) throws Exception
   {
      int levelCount = 0;
      final String probeUrl;
      // Only URLs containing "ImageTileService" are probed; any other URL returns 0, which load
      // then passes on as the level count.
      if ( Strings.indexOf( imageUrl,
               "ImageTileService" ) >= 0 )
      {
         probeUrl = imageUrl + "/0/0/0.info";
         final HTTPDownloader httpd = new HTTPDownloader();
         final Properties props = new Properties(),
            ret = new Properties();

         Message.print("OTMFileReader", 
            "Fetching level count " +
            "from OTM '"+probeUrl+"'" );

         final String mode = "GET";
         // Blocks on waitFor until the XML download of base + "/0/0/0.info" finishes; a null
         // result leaves the count at 0.
         final Object result =
         httpd.downloadAsync(
            mode, probeUrl, props, null, ret, "XML"
         ).waitFor();

         Document doc;
         Element  docElement;
         if ( (doc = (Document)result) != null )
         {
            docElement = XMLDocuments.getDocumentElement( doc );
            // A missing or non-numeric levelCount child yields the default 0.
            levelCount = Numbers.getInteger(
                  XMLDocuments.getChildValue( docElement, "levelCount", null ),
                  0
                  );

            Message.print("OTMFileReader", 
               "Found level count "+levelCount );

         }
      }
      return levelCount;
   }

   private void load() throws Exception
   {
      Message.print("OTMFileReader", 

         "Opening OTM file '"+fileName+"'"+
         " (with .geo fix)"

         );

      // Read the configuration of the OTM file.
      config = readConfig( this.fileName );

      // Levels defaults to "1" and non-numeric text makes parseInt throw NumberFormatException;
      // the value -1 triggers a network probe of the first URL below.
      int levelCount = Integer.parseInt( config.getChildValue( "Levels", "1" ) );
      // MapUrl may hold several URLs separated by single spaces; some formats get the whole
      // string, others the split array.
      final String fileUrl = config.getChildValue( "MapUrl", "" ),
                   mapUrls[] = Strings.split( Strings.trim( fileUrl ), " " );
      Message.print("OTMFileReader", "OTM url is '"+fileUrl+"'");

      // support levels=-1 meaning, dynamically derive the total
      // level count.
      if ( levelCount == -1 ) levelCount = fetchLevelCount( mapUrls[0] );

      // The FORMAT value.
      final String format = config.getChildValue( "Format", "" );

      // Create the corresponding TileFormat...
      this.tileFormat = null;

      // A missing Format stops loading before any format object is built.
      if ( Strings.getLength( format )==0 )
      {
         throw new RuntimeException(
            "OTMFileReader : Missing tile image 'FORMAT' value from '"+
            fileName + "'"
            );
      }
      // Format names match case-insensitively; BingMaps and TileMapService ignore the level count.
      if ( Strings.equalsIgnoreCase( format, "GoogleMaps" ) )
      {
         tileFormat = new FormatGoogleMaps(
            levelCount, fileUrl, config );
      }
      else if ( Strings.equalsIgnoreCase( format, "VirtualEarth" ) )
      {
         tileFormat = new FormatVirtualEarth(
            levelCount, fileUrl );
      }
      else if ( Strings.equalsIgnoreCase( format, "BingMaps" ) )
      {
         tileFormat = new FormatBingMaps( config );
      }
      else if ( Strings.equalsIgnoreCase( format, "Oracle" ) )
      {
         tileFormat = new FormatOracle(
            levelCount, fileUrl, config );
      }
      else if ( Strings.equalsIgnoreCase( format, "OpenStreetMap" ) )
      {
         tileFormat = new FormatOpenStreetMap(
            levelCount, mapUrls, config );
      }
      else if ( Strings.equalsIgnoreCase( format, "Generic" ) )
      {
         tileFormat = FormatGeneric.create(
            levelCount, mapUrls, config );
      }
      else if ( Strings.equalsIgnoreCase( format, "TileMapService" ) )
      {
         tileFormat = new FormatTileMapService( fileUrl );
      }
      else if ( Strings.equalsIgnoreCase( format, "wms" ) )
      {
         // wms and wmts classes are loaded by name at run time; when they are not on the
         // classpath, Class.forName throws ClassNotFoundException and load fails.
         tileFormat =
            (TileFormat) Class.forName(
               "com.torvibex.orbit.tool.image.otm.FormatWMS2"
               ).newInstance();

         tileFormat.configure( levelCount, mapUrls, config );
      }
      else if ( Strings.equalsIgnoreCase( format, "wmts" ) )
      {
         //late binding...
         final TileFormatFactory eic = (TileFormatFactory) Class.forName(
            "com.torvibex.plugin.wmts.orbit.FormatWMTS"
         ).newInstance();
         tileFormat = eic.createTileFormat( fileName, format, config, mapUrls );
      }

      // Reached when no branch matched, so an unknown name fails here after being logged.
      if ( tileFormat == null )
      {
         Message.print("OTMFileReader", "Invalid tile image format '"+format+"' from '"+fileName+"'" ); 
         throw new RuntimeException(
            "OTMFileReader : Invalid tile image format '"+format+"' from '"+fileName+"'"
            );
      }

      // initialize may return a different instance, and every later step must use the returned
      // one.
      tileFormat = tileFormat.initialize();

      // read external georeference if found,
      // so that we can link the ImageInfo below
      // with the correct georef. If not found leave it
      // at null (and then we try to use the georef from tileFormat
      // if provided. If still not found we use Spheric
      // coordinates).

      final String geoFile = FileSystem.replaceExtension( this.fileName, "geo" );
      final boolean exists = FileSystem.exists( geoFile );
      this.georeference = null;

      // The .geo file has the same base name as the OTM file; its async read is waited on, so this
      // still blocks.
      if ( exists )
      {
         this.georeference = 
            GeoreferenceFile.readWorldFileAsync( geoFile ).waitFor();
      }

      if ( exists )
      {
         Message.print("OTMFileReader", "Found external georeference: "+this.georeference);
      }

      // Create the ImageInfo.
      imageInfo = createImageInfo(
         this.tileFormat,
         // external georeference if found; see step 3 within that method.
         this.georeference
         );

      // Without a .geo file the getter falls back to the image info's transform, the tile-format
      // or spherical one.
      if ( georeference == null ) georeference = imageInfo.getTransform();

      // Done preparing the reader, now create the levels.
      this.levels = new OTMFileLevel[ tileFormat.getLevels().size() ];
      // Each level receives its list index and the reversed index; with three levels, index 0 gets
      // 2 and index 2 gets 0.
      for ( int i=0; i<levels.length; i++ )
      {
         this.levels[i] = new OTMFileLevel(
            this,
            i,
            // ilevel (reversed)
            levels.length-1-i
            );
      }

      Message.print("OTMFileReader", "Opened OTM '"+fileName+"'" );

      // Set only at the very end, so isFileReady stays false when any step above threw.
      this.ready = 1;
   }


   public final TiledImageSet openFileAsync(
      final String fileName
   ) throws Exception
   {
      // Runs the same blocking load as openFile and returns this reader as the set.
      this.fileName = fileName;
      this.load();
      return this;
   }

   public final void closeFile()
      throws Exception
   {
      // After this, getters that read config or tileFormat need another open call first.
      this.ready    = 0;
      this.fileName = null;
      this.config   = null;
      this.tileFormat  = null;
      this.imageInfo   = null;
      this.georeference = null;
   }

   final TileFormat getTileFormat(
   )
   {
      return tileFormat;
   }

   final AffineTransform getGeoReference()
   {
      return georeference;
   }

   public final String getFileName()
   {
      return this.fileName;
   }

   public final boolean isFileReady()
   {
      if ( this.ready == 1 ) return true;
      else
      return false;
   }

   public final int getVersion()
   {
      return 0;
   }

   public final boolean isMultiResolution()
   {
      return true;
   }

   public final int getSamplesPerPixel()
   {
      return sampleModel.getBandCount();
   }

   public final int getSampleDataType()
   {
      return sampleModel.getSampleDataType();
   }

   public final ImageSampleModel getSampleModel()
   {
      return sampleModel;
   }

   public final ImageColorModel getColorModel()
   {
      return colorModel;
   }

   public final Double getRasterBackground()
   {
      return null;
   }

   public final Double getRasterMissingValue()
   {
      return null;
   }

   public final double [] getMinMaxRasterSample()
   {
      return null;
   }

   public final boolean hasTransparentColor()
   {
      // Only a value equal to "true", ignoring case, enables it; a missing key or any other text
      // disables it.
      return Strings.equalsIgnoreCase(
         this.config.getChildValue( "UseTransparentColor", "false" ), "true" );
   }

   public final int getTransparentColor()
   {
      // An empty or unparsable value falls back to black, so getRGB yields opaque black,
      // 0xFF000000.
      final Color color = Colors.parseColor(
         this.config.getChildValue( "TransparentColor", "" ),
            Color.BLACK
      );
      return color.getRGB();
   }

   public final int getTransparentColorMargin()
   {
      return this.config.getChildIntValue( "TransparentColorMargin", 0 );
   }

   public final boolean hasAlphaChannel()
   {
      return Strings.equalsIgnoreCase(
         this.config.getChildValue( "UseAlphaChannel", "false" ), "true" );
   }

   public final String getCRS()
   {
      return this.tileFormat.getCRS();
   }

   public final Rectangle2D getSpatialBounds()
   {
      return this.tileFormat.getSpatialBounds();
   }

   public final int getTiledImageCount()
   {
      return this.tileFormat.getLevels().size();
   }

   public final TiledImage getTiledImage(
      final int                     overviewLevel
   )
   {
      // Overview 0 is the last level; with three levels overview 0 reads levels[2], which was
      // built with reversed index 0.
      final int ilevel =
         this.tileFormat.getLevels().size() - 1 - overviewLevel; // reversed

      return this.levels[ ilevel ];
   }

   public final int getTileHeaderDataSize(
      final TileData                tileData,
      final int                     compressionCode
   )
   {
      return 0;
   }

   public final int getTileDataSize(
      final TileData                tileData,
      final int                     compressionCode
   )
   {
      return 0;
   }

   public static String [] getImageFormats()
   {
      // Exactly the extensions that getTileContentTypeFromExtension maps to a MIME type.
      return new String [] {
         "gif",
         "png",
         "jpg",
         "jpeg",
         "tif",
         "tiff"
      };
   }

   public static String getTileContentTypeFromExtension(
      final String                      extension
   )
   {
      // Case-insensitive; jpg and jpeg both give image/jpeg, and any other extension gives null.
      if ( Strings.equalsIgnoreCase( extension, "gif" ) )  return "image/gif";
      if ( Strings.equalsIgnoreCase( extension, "png" ) )  return "image/png";
      if ( Strings.equalsIgnoreCase( extension, "jpg" ) )  return "image/jpeg";
      if ( Strings.equalsIgnoreCase( extension, "jpeg" ) ) return "image/jpeg";
      if ( Strings.equalsIgnoreCase( extension, "tif" ) )  return "image/tiff";
      if ( Strings.equalsIgnoreCase( extension, "tiff" ) ) return "image/tiff";
      return null;
   }

   public final String getTileContentType(
      final TileData                tileData,
      final int                     compressionCode
   )
   {
      // Assumes the loader for this compression code is an ImageLoaderURL; a loader of another
      // type makes the cast throw ClassCastException.
      final ImageLoaderURL url = (ImageLoaderURL) (Object)
         tileData.getTileLoader( compressionCode );
      final String extension =
         FileSystem.getExtension( url.getURL() );
      if ( extension == null ) return null;
      return getTileContentTypeFromExtension( extension );
   }

   public final ImageLoader [] decodeTileData(
      final int                           screenWidth,
      final int                           screenHeight,
      final int                           compressionCode,
      final int                           x,
      final int                           y,
      final TileData                      tileData,
      final int                           loaderOffset,
      final int                           loaderCount
   )
   {
      final ImageLoader [] tileLoaders = tileData.getTileLoaders();
      final ImageLoader [] loaders = new ImageLoader[ loaderCount ];

      // creates a subset of the loader array just containing
      // the tile files to decode.

      for ( int i=0; i<loaderCount; i++
      )
      {
         loaders[i] = tileLoaders[ loaderOffset+i ];
      }

      return loaders;
   }
}
