/*
 * An image-reader entry point for .otm files: open parses the file through DataKeyStore, builds
 * the TileFormat named by its FORMAT value and reads an optional .geo world file. The ImageInfo is
 * built lazily on the first getImageInfo call using OTMFileReader.createImageInfo, and getImage
 * wraps a chosen TileLevel in an OTMImage. open(TileFormat) skips file parsing and uses a format
 * supplied by the caller. Each file holds exactly one image.
 */
package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Files;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.resource.UsesRemoteResources;

import java.awt.geom.AffineTransform;

public final class OTMReader
implements I_ImageReader, UsesRemoteResources
{
   /**
    * One shared descriptor, returned as the only entry of getFormats.
    */
   private static ImageFormat format =
      new ImageFormat( "Orbit Tile Map", "otm",
                       true,
                       false,
                       false
                       );

   /**
    * open(TileFormat) sets this to "file.otm" rather than a real path.
    */
   private String             filePath;
   private DataKey            config;
   private TileFormat         tileFormat;
   /**
    * Cached by getImageInfo and cleared by each open call, so it is rebuilt for the new format.
    */
   private ImageInfo          imageInfo;
   private AffineTransform    georeference;

   public OTMReader()
   {
      super();
   }

   final TileFormat getTileFormat()
   {
      return this.tileFormat;
   }

   public final String getDescription()
   {
      return "[Orbit Tile Map Reader]";
   }

   @Override
   public final ImageFormat [] getFormats()
   {
      final ImageFormat [] a =
         new ImageFormat[]
         {
            format
         };
      return a;
   }

   @Override
   public final void open(
      final String fileName
   ) throws Exception
   {
      // A missing file throws before any field is changed, so an earlier open stays in effect.
      if ( FileSystem.exists( fileName ) == false )
      {
         throw new RuntimeException(
            "OTMReader : Unable to find file '"+fileName+"'"
            );
      }

      this.filePath = fileName;
      this.imageInfo = null;

      // A fresh root on each open, so keys from a previously opened file do not carry over.
      this.config = new DataKey( "", "" );

      this.config.addChildren(
         DataKeyStore.getReadInstance( fileName ).readFromFile(
            fileName, fileName )
         );

      // Levels defaults to 1, and -1 is passed on to the format as is, with no network probe.
      // MapUrl splits on every single whitespace character, so two adjacent spaces leave an empty
      // entry in mapUrls.
      int levelCount = Integer.parseInt( this.config.getChildValue( "Levels", "1" ) );

      // Get the MapUrl string contained in the .otm file, if any.
      final String fileUrl = this.config.getChildValue( "MapUrl", "" ),
                   mapUrls[] = fileUrl.trim().split( "\\s" );

      // The FORMAT value.
      final String format = this.config.getChildValue( "FORMAT", "" );

      // Create the corresponding TileFormat...
      if ( format.equalsIgnoreCase( "GoogleMaps" ) )
      {
         // The key read is "FORMAT", and a missing value ("") matches no branch and reaches the
         // invalid-format exception.
         this.tileFormat = new FormatGoogleMaps(
            levelCount, fileUrl, this.config );
      }
      else if ( format.equalsIgnoreCase( "VirtualEarth" ) )
      {
         this.tileFormat = new FormatVirtualEarth(
            levelCount, fileUrl );
      }
      else if ( format.equalsIgnoreCase( "BingMaps" ) )
      {
         this.tileFormat = new FormatBingMaps( this.config );
      }
      else if ( format.equalsIgnoreCase( "Oracle" ) )
      {
         this.tileFormat = new FormatOracle(
            levelCount, fileUrl, this.config );
      }
      else if ( format.equalsIgnoreCase( "OpenStreetMap" ) )
      {
         this.tileFormat = new FormatOpenStreetMap(
            levelCount, mapUrls, this.config );
      }
      else if ( format.equalsIgnoreCase( "Generic" ) )
      {
         this.tileFormat = FormatGeneric.create(
            levelCount, mapUrls, this.config );
      }
      else if ( format.equalsIgnoreCase( "TileMapService" ) )
      {
         this.tileFormat = new FormatTileMapService( fileUrl );
      }
      else if ( format.equalsIgnoreCase( "wms" ) )
      {
         // Loaded by name at run time; an absent class makes Class.forName throw and open fail.
         this.tileFormat =
            (TileFormat) Class.forName(
               "com.torvibex.orbit.tool.image.otm.FormatWMS2"
               ).newInstance();

         this.tileFormat.configure( levelCount, mapUrls, this.config );
      }
       else if ( format.equalsIgnoreCase( "wmts" ) )
       {
          //late binding...
          final TileFormatFactory eic = (TileFormatFactory) Class.forName(
             "com.torvibex.plugin.wmts.orbit.FormatWMTS"
          ).newInstance();
          this.tileFormat = eic.createTileFormat( this.filePath, format, this.config, mapUrls );
       }
      else
      {
         throw new RuntimeException(
            "OTMReader : Invalid tile image format '"+format+"'"
            );
      }

      // The instance returned by initialize replaces the configured one.
      this.tileFormat = this.tileFormat.initialize();

      // read external georeference if found,
      // so that we can link the ImageInfo below
      // with the correct georef. If not found leave it
      // at null (and then we try to use the georef from tileFormat
      // if provided. If still not found we use Spheric
      // coordinates).

      final String geoFile = Files.replaceExtension( this.filePath, "geo" );
      // Read synchronously; when no .geo file exists the field is reset to null so a previous
      // file's georeference is not reused.
      if ( FileSystem.exists( geoFile ) )
      {
         this.georeference =
            GeoreferenceFile.readWorldFile( geoFile );
      }
      else
      {
         this.georeference = null;
      }
   }

   public final void open( final TileFormat tileFormat )
   {
      // No initialize call and no config change: the format is used as given, and any config from
      // an earlier open is kept.
      this.filePath = "file.otm";
      this.tileFormat = tileFormat;
      this.georeference = null;
      this.imageInfo = null;
   }

   @Override
   public final void open(
      final RandomItemInput rii
   ) throws Exception
   {
      final String fileName;
      // Only inputs backed by a file can be read; the path then goes through open(String),
      // including its existence check.
      if ( (fileName = rii.hasFile()) == null )
      {
         throw new RuntimeException(
            "OTMReader : Cannot read OTM from a non-file input"
            );
      }

      this.open( fileName );
   }

   @Override
   public final void close()
   {
   }

   @Override
   public final int getImageCount() throws Exception
   {
      return 1;
   }

   @Override
   public final ImageInfo getImageInfo(
      final int imageIndex
   ) throws Exception
   {
      if ( this.imageInfo == null )
      {
         // Built once per open and reused afterwards.
         this.imageInfo = OTMFileReader.createImageInfo(
               this.tileFormat, this.georeference
         );
      }
      return this.imageInfo;
   }

   @Override
   public final StandardImage getImage(
      final int                            imageIndex
   ) throws Exception
   {
      final ImageInfo ii = this.getImageInfo( imageIndex );
      // Covers the full image extent at the format's lowest level.
      return new OTMImage(
         this,
         ii,
         this.tileFormat.getLowestLevel(),
         0, 0, ii.getWidth(), ii.getHeight()
      );
   }

   @Override
   public final StandardImage getImage(
      final int                            imageIndex,
      final int                            x,
      final int                            y,
      final int                            width,
      final int                            height,
      MDouble                              scaleFactor
   ) throws Exception
   {
      final ImageInfo ii = this.getImageInfo( imageIndex );

      // scaleFactor is in/out: the caller's request goes in, and the chosen level's zoom is
      // written back. A null argument becomes a local 1.0 the caller never sees.
      if ( scaleFactor == null ) scaleFactor = new MDouble(1.0);

      // pick the level best fitting the requested scale and report its zoom back.
      final TileLevel tl = TileLevel.getLevelBestOverall(
         scaleFactor.get(), this.tileFormat.getLevels() );

      // If the best level has zoom 0.25, the caller's scaleFactor reads 0.25 afterwards, whatever
      // was asked for.
      scaleFactor.set( tl.getZoomLevel() );

      return new OTMImage(
         this,
         ii,
         tl,
         x, y,
         width, height
      );
   }

   public final boolean hasRemoteResources()
   {
      return true;
   }

   final String getDiskCacheName()
   {
      // The tile format's own cache name wins. Next comes the config's DiskCacheName, defaulting
      // to the file path trimmed by Files.trimPathAndExtension. Without config the result is null.
      if ( this.tileFormat.getDiskCacheName() != null )
      {
         return this.tileFormat.getDiskCacheName();
      }
      if ( this.config != null )
      {
         return this.config.getChildValue(
            "DiskCacheName",
            Files.trimPathAndExtension( this.filePath )
         );
      }
      return null;
   }
}
