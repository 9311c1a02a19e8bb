/*
 * Writes a StandardImage as a tiled file with a three-letter format name, a file record, one image
 * record per level, then the tile directories and tile data. writeFileOutput reads the options
 * (pixel size, compression, multiresolution, rgb_raster), turns 16-bit RGB or ARGB sources into
 * 8-bit ARGB, picks a color map and calls writeFile. writeFile chooses the tile size, version and
 * flags, then calls writeLevel for each level, and writeReducedLevels for extra halved levels when
 * asked. Every level goes to its own temporary tile-directory and tile-data outputs. Once all
 * levels are done, writeFile computes every offset, writes the structures in order and appends the
 * temporary outputs, checking the stream position before each part.
 */
package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardImageMR;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteProgress;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.BandCachedImage;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.image.images.SingleLevelImage;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.util.ColorMap;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.itemio.FileOutputFile;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.CountedOutputStream;
import com.torvibex.toolx.image.ext.oif.compression.Compression;
import com.torvibex.toolx.image.ext.oif.compression.CompressionManager;
import com.torvibex.toolx.image.ext.oif.compression.JPEGCompressed;
import com.torvibex.toolx.image.ext.oif.compression.PNGCompressed;
import com.torvibex.toolx.image.ext.oif.compression.Uncompressed;
import com.torvibex.toolx.image.ext.oif.compression.ZLIBCompressed;
import com.torvibex.toolx.image.ext.oif.model.FileBuffer;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecordData;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;

public final class OIFWriter implements I_ImageWriter {

	/**
	 * Switches most diagnostic messages on or off; the summary messages in writeFile and
	 * writeFileOutput print whatever its value.
	 */
	public static boolean LOG=true;
	/**
	 * Exactly three characters, because writeFile copies it as the first three header bytes; it is
	 * also used in the description and format list.
	 */
	private String formatName;

	public OIFWriter()
	{
		this("OIF");
	}

	public OIFWriter(String formatName)
	{
		// Enforces the three-character rule up front, so the header written later in writeFile
		// always starts with exactly three name bytes.
		if (Strings.length(formatName)!=3)
			throw new IllegalArgumentException("OIFWriter : Format name '"+formatName+"' should be 3 characters");
		this.formatName=formatName;
	}

	/**
	* Checks if an image with this sample and color models will be presented
	* as an image or as a raster.
	*/
	public static boolean isTypeImage(ImageSampleModel sampleModel, ImageColorModel colorModel)
	{
		if (FileRecord.isTypeRaster2(sampleModel,colorModel))
			return(false);
		return(true);
	}

	/**
	* An image is a tilemap when its levels are not plain half-size reductions
	* of the full image starting at the origin.
	*/
	private static boolean isTilemap(StandardImage image) throws Exception
	{
		// Only multi-resolution images can be tilemaps; every other image is written as a single
		// level, with optional reduced levels added later.
		if (!(image instanceof StandardImageMR)) return(false);

		StandardImageMR mrImage=(StandardImageMR)image;

		final int baseWidth=mrImage.getWidth();
		final int baseHeight=mrImage.getHeight();

		int width=baseWidth;
		int height=baseHeight;

		// Each level must start at the origin, and both its image size and its level extent must
		// equal the expected halved size. For a 1000x800 base, level 1 must be 500x400 and level 2
		// must be 250x200. The first mismatch marks the image as a tilemap.
		for (int level=0;level<mrImage.getLevelCount();level++)
		{
			Point2D.Double imageOffset=mrImage.getImageOffset(level);
			Point2D.Double imageSize=mrImage.getImageSize(level);
			Point2D.Double levelExtent=mrImage.getLevelExtent(level);

			if (imageOffset.x!=0)
				return(true);
			if (imageOffset.y!=0)
				return(true);
			if (imageSize.x!=width)
				return(true);
			if (imageSize.y!=height)
				return(true);
			if (levelExtent.x!=width)
				return(true);
			if (levelExtent.y!=height)
				return(true);

			// Integer halving, so a 1001-wide base expects 500 at the next level; a source that
			// rounds that level up to 501 is classified as a tilemap.
			width=width/2;
			height=height/2;
		}

		return(false);
	}

	/**
	 * Writes the tiles of one level into two new temporary outputs and appends its ImageRecord.
	 * The outputs are added to the lists in the same order as the records, so writeFile can match
	 * them by index. Returns false after deleting the main output and this level's temporaries if
	 * saving the tiles fails; earlier levels' temporaries are left to the caller.
	 */
	private static boolean writeLevel(int level,StandardImage image,boolean tilemap,ImageSampleModel sampleModel,FileRecord fileRecord,ArrayList<ImageRecord> imageRecords,FileOutput fileOutput,ArrayList<FileOutput> tileDirectoryOutput,ArrayList<FileOutput> tileDataOutput,OIFWriteOptions writeOptions,Properties options,CompressionManager compressionManager,ProgressMonitor progressMonitor,WriteProgress progress,int pixelSize,int tileWidth,int tileHeight) throws Exception
	{
		// The level number in the suffix keeps the temporary outputs of different levels apart.
		FileOutput tileDirectoryOut=fileOutput.openFileOutput(".tile-directory-"+level);
		tileDirectoryOutput.add(tileDirectoryOut);

		FileOutput tileDataOut=fileOutput.openFileOutput(".tile-data-"+level);
		tileDataOutput.add(tileDataOut);

		int imageWidth=image.getWidth();
		int imageHeight=image.getHeight();
		double extentWidth=imageWidth;
		double extentHeight=imageHeight;
		double offsetX=0;
		double offsetY=0;
		// A tilemap level keeps its own size, offset and extent from the source and is read
		// through a single-level view. A plain image uses its full size with a zero offset, and
		// its extent equals its size.
		if (tilemap)
		{
			StandardImageMR mrImage=(StandardImageMR)image;

			Point2D.Double imageOffset=mrImage.getImageOffset(level);
			Point2D.Double imageSize=mrImage.getImageSize(level);
			Point2D.Double levelExtent=mrImage.getLevelExtent(level);

			imageWidth=(int)imageSize.x;
			imageHeight=(int)imageSize.y;
			extentWidth=levelExtent.x;
			extentHeight=levelExtent.y;
			offsetX=imageOffset.x;
			offsetY=imageOffset.y;

			image=new SingleLevelImage(mrImage,level);
		}
		else
		{
			// Caches the source in bands one tile high, so the tile rows are not recomputed for
			// every tile in a row. Images wider than 50000 pixels skip the cache.
			if (image.getWidth()<=50000)
				image=new BandCachedImage(image,tileHeight,2);
		}

		// The final file locations of this level's tile directory and tile data are not known yet;
		// writeFile assigns them through setTileDirectoryLocation and setTileDataLocation after
		// all levels are written.
		ImageRecord imageRecord=new ImageRecord(imageWidth,imageHeight,tileWidth,tileHeight,offsetX,offsetY,extentWidth,extentHeight,0,TileRecord.getSize(fileRecord),0);
		if (LOG) Message.print("OIFWriter","Adding image "+imageRecords.size()+", size ("+imageWidth+","+imageHeight+")");
		if (LOG) Message.print("OIFWriter","Offset ("+offsetX+","+offsetY+") in level size ("+extentWidth+","+extentHeight+")");

		imageRecords.add(imageRecord);

		// The savers read pixels from this raw ARGB copy for image-type files.
		RawIntARGBImage rawImage=ImageARGB32.create(image);

		WriteBufferARGB writeBuffer=new WriteBufferARGB(rawImage);

		int tileCount=imageRecord.getTileCountY()*imageRecord.getTileCountX();
		if (progressMonitor!=null)
			progressMonitor.newTask("Writing Image "+imageRecords.size()+" ...",0,tileCount-1);

		progress.newImage("Image "+imageRecords.size(),imageWidth,imageHeight);

		if (LOG) Message.print("OIFWriter","Writing "+tileCount+" ("+imageRecord.getTileCountX()+","+imageRecord.getTileCountY()+") tiles (size "+tileWidth+","+tileHeight+")");

		boolean imageSaved=false;
		double[] imageRange=null;

		// Raster files give the savers the source image and no ARGB buffer; image files give the
		// buffer and no image. This way each saver reads from exactly one source.
		WriteBufferARGB writeBufferREF=writeBuffer;
		StandardImage imageREF=image;
		if (fileRecord.isTypeRaster())
		{
			writeBufferREF=null;
		}
		else
		{
			imageREF=null;
		}

		// Groups the write settings into one array handed to every saver and compressor; they
		// receive the entries in this index order.
		Object[] setting=new Object[6];
		setting[0]=writeOptions;
		setting[1]=options;
		setting[2]=fileRecord;
		setting[3]=imageRecord;
		setting[4]=pixelSize;
		setting[5]=sampleModel;

		// Uses a long product, because a 50000x50000 level has 2.5 billion pixels, which overflows
		// an int. Levels below 100 million pixels default to one thread; a 10000x10000 level
		// (exactly 100 million) goes multi-threaded.
		long imagePixels=imageWidth*(long)imageHeight;
		boolean singleThreaded=imagePixels<100000000;

		// An explicit singleThreaded option replaces the size-based choice. The global
		// omi.write.threaded=false setting below then forces single-threaded saving regardless of
		// that option.
		if (options.getProperty("singleThreaded",null)!=null)
			singleThreaded=Strings.equalsIgnoreCase(options.getProperty("singleThreaded","false"),"true");

		if (Strings.equalsIgnoreCase(Settings.get("omi.write.threaded","true"),"false"))
			singleThreaded=true;

		if (singleThreaded)
		{
			if (LOG) Message.print("OIFWriter","Single threaded save");

			// Reads, compresses and writes the tiles on the calling thread, then reports the
			// sample range it found.
			SaveInline save=new SaveInline(0L);
			imageSaved=save.writeTiles(level,imageRecord,writeBufferREF,imageREF,compressionManager,setting,fileRecord,tileDataOut.getAppendStream(),tileDirectoryOut.getAppendStream(),progress,progressMonitor);
			imageRange=save.getMinMax();
		}
		else
		{
			// Create the write thread to save the tiles

			int threadCount=Runtime.getRuntime().availableProcessors();
			// At least two threads. Levels under 25 million pixels are capped at four; they only
			// reach this branch when the singleThreaded option is set to false. With 8 processors,
			// a 20M-pixel level uses 4 threads and a 200M-pixel level uses 8.
			if (threadCount<2) threadCount=2;
			if (imagePixels<(25000000))
				if (threadCount>4) threadCount=4;

			if (LOG) Message.print("OIFWriter","Multi threaded save ("+threadCount+" threads)");

			int readThreadCount=threadCount;

			int compressThreadCount=threadCount;

			// The writer's input queue is unbounded, while the compression queue below holds at
			// most 100 tiles, which limits how many uncompressed tiles wait in memory.
			LinkedBlockingDeque<TileRecordData> writeQueue=new LinkedBlockingDeque<TileRecordData>();

			SaveWriteThread writeThread_run=new SaveWriteThread(fileRecord,imageRecord,writeQueue,
				tileDataOut.getAppendStream(),0,tileDirectoryOut.getAppendStream(),progress,progressMonitor);

			LinkedBlockingDeque<TileRecordData> compressQueue=new LinkedBlockingDeque<TileRecordData>(100);

			// A single counter shared by all reader threads, starting at 0 with step 1.
			LongCounter tileCounter=new LongCounter(0,1);

			// The pair 0 and -1 marks "no range found"; if the readers leave it unchanged, the
			// level reports no range and no min or max is stored.
			double[] minmax=new double[2];
			minmax[0]=0;
			minmax[1]=-1;

			ArrayList<SaveReadThread> readThreads=new ArrayList<SaveReadThread>();
			for (int i=0;i<readThreadCount;i++)
				readThreads.add(new SaveReadThread(level,imageRecord,writeBufferREF,imageREF,tileCounter,compressQueue,minmax,writeQueue));

			// Compressors pass finished tiles to this sequencer, which wraps the write queue and
			// is told how many tiles are in each row.
			SaveTileSequencer writeQueueSequencer=new SaveTileSequencer(writeQueue,imageRecord.getTileCountX());

			ArrayList<SaveCompressThread> compressThreads=new ArrayList<SaveCompressThread>();
			for (int i=0;i<compressThreadCount;i++)
				compressThreads.add(new SaveCompressThread(compressQueue,compressionManager,setting,writeQueueSequencer,writeQueue));

			Thread writeThread;

			// Save tiles using thread write pool

			writeThread=new Thread(writeThread_run,"OIFTileWriter");
			// The writer and compressors start before the readers, so the consumers are running
			// before any tile is produced.
			writeThread.start();

			// Start the compress (in background threads)

			for (SaveCompressThread o:compressThreads)
				new Thread(o,"OIFTileCompressor").start();

			// Start read (in the background threads)

			for (SaveReadThread o:readThreads)
				new Thread(o,"OIFTileReader").start();

			// Wait for the write process to complete using this thread

			writeThread.join();

			// Wait for the other threads to complete

			for (SaveReadThread o:readThreads) o.waitForCompletion();

			// One empty tile per compress thread signals the end of the queue

			for (int i=0;i<compressThreads.size();i++) compressQueue.putLast(new TileRecordData());

			// Reached only after the writer thread has been joined, the readers have completed and
			// one empty tile per compressor has been queued to stop them. Success is whatever the
			// writer reports.
			imageSaved=writeThread_run.isSaved();
			imageRange=minmax;

			// The unchanged 0/-1 pair means no sample range was gathered, so none is recorded.
			if ((minmax[0]==0)&&(minmax[1]==-1))
				imageRange=null;
		}

		// Both temporary streams are closed here, but writeFile still reads their byte counts
		// later to lay out the file.
		tileDataOut.getAppendStream().close();
		tileDirectoryOut.getAppendStream().close();

		// Removes the main output and this level's temporaries; the caller removes the temporaries
		// of levels written earlier.
		if (!imageSaved)
		{
			fileOutput.getAppendStream().close();
			fileOutput.delete();
			tileDataOut.delete();
			tileDirectoryOut.delete();

			return(false);

		}

		// Only the first level sets the raster's missing value and its min/max range in the file
		// record.
		if (level==0)
		{
			Double invalidValue=image.getColorModel().getMissingValue();
			if (invalidValue!=null)
				fileRecord.setRasterInvalid(invalidValue);

			if (imageRange!=null)
				fileRecord.setRasterMin(imageRange[0]);

			if (imageRange!=null)
				fileRecord.setRasterMax(imageRange[1]);
		}

		return(true);
	}

	/**
	 * Adds halved levels one at a time, each scaled from the tiles of the level just written,
	 * until the next level would be too small. For tile size 200 and a 1000x600 image, it writes
	 * 500x300 and 250x150 and then stops, because 125x75 is smaller than a tile in both
	 * directions.
	 */
	private static boolean writeReducedLevels(FileOutput fileOutput,ArrayList<FileOutput> tileDirectoryOutput,ArrayList<FileOutput> tileDataOutput,OIFWriteOptions writeOptions,Properties options,FileRecord fileRecord,ArrayList<ImageRecord> imageRecords,ImageSampleModel sampleModel,ImageColorModel colorModel,CompressionManager compressionManager,ProgressMonitor progressMonitor,WriteProgress progress,int pixelSize) throws Exception
	{
		for (;;)
		{
			ImageRecord lastImageRecord=imageRecords.get(imageRecords.size()-1);

			int tileWidth=lastImageRecord.getTileWidth();
			int tileHeight=lastImageRecord.getTileHeight();

			// Level size

			int levelWidth=Numbers.divInt(lastImageRecord.getWidth(),2);
			int levelHeight=Numbers.divInt(lastImageRecord.getHeight(),2);

			// Stops when both halves are below one tile, or when either side is 16 pixels or less.
			if ((levelWidth<tileWidth)&&(levelHeight<tileHeight)) break;

			if ((levelWidth<=16)||(levelHeight<=16)) break;

			// The next level is scaled from the tiles of the last written level

			FileOutput directoryInput=tileDirectoryOutput.get(tileDirectoryOutput.size()-1);
			FileOutput dataInput=tileDataOutput.get(tileDataOutput.size()-1);

			StandardImage lastImage;
			if (!fileRecord.isTypeRaster())
			{
				lastImage=new ScaledNextLevelImage(directoryInput.openRandomInput(),dataInput.openRandomInput(),
					fileRecord,lastImageRecord,writeOptions);
			}
			else
			{
				lastImage=new ScaledNextLevelRaster(directoryInput.openRandomInput(),dataInput.openRandomInput(),
					fileRecord,lastImageRecord,sampleModel,colorModel);
			}

			// The record count equals the next level number, because every successful writeLevel
			// call appends exactly one record.
			boolean issuccess=writeLevel(imageRecords.size(),lastImage,false,sampleModel,fileRecord,
				imageRecords,fileOutput,tileDirectoryOutput,tileDataOutput,writeOptions,options,compressionManager,progressMonitor,
				progress,pixelSize,tileWidth,tileHeight);

			// writeLevel has already deleted the failed level's temporaries (the last list
			// entries), so only the earlier ones are removed here.
			if (!issuccess)
			{
				lastImage.close(true);
				for (int i=0;i<tileDataOutput.size()-1;i++)
				{
					tileDirectoryOutput.get(i).delete();
					tileDataOutput.get(i).delete();
				}
				return(false);
			}

			lastImage.close(true);
		}

		return(true);
	}

	/**
	* Copies a temporary tile directory to the output, moving the tile data
	* locations to the final position of the tile data in the file.
	*/
	private static void copyTileDirectory(FileRecord fileRecord,ImageRecord imageRecord,FileOutput fromTileDirectory,FileOutput toTileDirectory,boolean closeInput) throws Exception
	{
		// Copies a level's temporary tile directory into the output, record by record. Each tile's
		// data location is stored relative to the level's own data output, so the level's final
		// tile data location is added to it. For example, 1200 within a level whose data starts at
		// 50000 becomes 51200. That location must be set before this is called, and the temporary
		// directory is deleted afterwards.
		final long fromOffset=0;
		InputStream fromStream=new BufferedInputStream(fromTileDirectory.openInputStream(fromOffset),1048576);

		final byte[] toRecord=new byte[TileRecord.getSize(fileRecord)];
		FileBuffer toBuffer=new FileBuffer(toRecord,0);
		TileRecord toTileRecord=new TileRecord(0,0,0,0);

		for (int y1=0;y1<imageRecord.getTileCountY();y1++)
		{
			for (int x1=0;x1<imageRecord.getTileCountX();x1++)
			{
				// One fixed-size record is read per tile into a buffer that is reused for every
				// tile.
				for (int i=0;i<toRecord.length;i++)
					toRecord[i]=(byte)fromStream.read();

				// Translate to write record

				toBuffer.setPosition(0);
				TileRecord.readInto(fileRecord,toBuffer,toTileRecord);

				final long newLocation=imageRecord.getTileDataLocation()+toTileRecord.getDataLocation();
				toTileRecord.setDataLocation(newLocation);

				TileRecord.write(fileRecord,toTileRecord,toTileDirectory.getAppendStream());
			}
		}

		fromStream.close();

		fromTileDirectory.delete();
	}

	private static WriteStatus writeFile(String formatName,OIFWriteOptions writeOptions,Properties options,FileOutput fileOutput,StandardImage image,int pixelSize,int[] colorMap,int colorCount,ProgressMonitor progressMonitor,WriteProgress progress) throws Exception
	{
		// A color map must have exactly colorCount entries.
		if (colorMap!=null)
			if (!(colorMap.length==colorCount))
				throw new IllegalArgumentException("OIFWriter : Invalid color count "+colorCount+" for map length "+colorMap.length);

		ImageSampleModel sampleModel=image.getSampleModel();
		int dimensions=sampleModel.getSamplesPerPixel();
		int dataType=sampleModel.getSampleDataType();

		sampleModel=new ImageSampleModel(dimensions,1,dataType,0,false);

		ImageColorModel colorModel=image.getColorModel();
		int width=image.getWidth();
		int height=image.getHeight();

		int tileSize=0;

		// A positive tilesize option wins. Otherwise the image is counted in 200-pixel tiles:
		// 75000 or more such tiles switch to 400-pixel tiles. A 60000x60000 image has
		// 300x300=90000 tiles and gets 400; a 20000x20000 image has 10000 and gets 200.
		int tileSizeInt=Numbers.getInteger((options==null?"":options.getProperty("tilesize")),0);
		if (tileSizeInt>0)
		{
			tileSize=tileSizeInt;
		}
		else
		{
			int xTileCnt=width/200;
			if (xTileCnt<=0) xTileCnt=1;
			int yTileCnt=height/200;
			if (yTileCnt<=0) yTileCnt=1;
			int tileCnt=xTileCnt*yTileCnt;

			if (tileCnt>=75000)
			{
				tileSize=400;
			}
			else
			{
				tileSize=200;
			}
		}

		boolean tilemap=OIFWriter.isTilemap(image);

		if (LOG) Message.print("OIFWriter","Source image is tilemap? "+tilemap);

		int version;
		// Starts from the configured default (4 if unset). Rasters and RGB-encoded rasters are
		// raised to at least 3, tilemaps are forced to 4, and export-restricted licenses are
		// raised to at least 4. With a default of 2, a raster becomes 3, or 4 if it is a tilemap.
		int defaultVersion=Integer.parseInt(Settings.get("omi.write.default.version","4"));

		if (isTypeImage(sampleModel,colorModel))
		{
			version=defaultVersion;
		}
		else
		{
			version=defaultVersion;

			if (defaultVersion<3)
				version=3;
		}

		if (writeOptions.getRGBRaster()&&(version<3))
			version=3;

		if (tilemap)
			version=4;

		int licenseType=Resources.getLicenseType();

		if (Resources.hasExportRestrictions(licenseType))
		{
			if (version<4)
				version=4;
		}

		if (LOG) Message.print("OIFWriter","Writing version "+version+", tile-size "+tileSize);

		FileRecord fileRecord=new FileRecord(0,version);
		fileRecord.setLicenseType(licenseType);
		fileRecord.setBitsPerPixel(pixelSize);
		fileRecord.setSamplesPerPixel(dimensions);
		fileRecord.setSampleDataType(dataType);

		// An image stores the sample layout of its pixel size, from which readers take the pixel
		// size back: one band of 1 or 8 bits, or 3 or 4 bands of 8 bits.
		if (isTypeImage(sampleModel,colorModel))
		{
			fileRecord.setSamplesPerPixel((pixelSize==32)?4:((pixelSize==24)?3:1));
			fileRecord.setSampleDataType((pixelSize==1)?101:102);
		}

		// A color map is stored only in version 2 files with 1- or 8-bit pixels.
		if (version==2)
			if ((pixelSize==1)||(pixelSize==8))
				fileRecord.setColorMap(colorMap);

		// A codec is fixed in the file only when exactly one coder is allowed, as with the png,
		// jpg, zlib and none compression options.
		Compression[] allowedCoders=writeOptions.getAllowedCoders();
		if (allowedCoders!=null)
			if (allowedCoders.length==1)
				fileRecord.setSingleCodec(allowedCoders[0].getCompressionType());

		// Flags : 1 = height encoded as RGB, 2 = compression info, 4 = tilemap

		int flags=0;

		if (writeOptions.getRGBRaster())
			flags=flags+1;

		// The compression-info bit is set by default. With a fixed codec, the codec decides, and
		// it is asked after the RGB bit has been added, so that bit can affect its answer.
		boolean flagIsCompressionInfo=true;
		if (fileRecord.getSingleCodec()!=0)
			flagIsCompressionInfo=CompressionManager.getCodec(fileRecord.getSingleCodec()).usesCompressionInfo(flags);

		if (flagIsCompressionInfo)
			flags=flags+2;

		if (tilemap)
			flags=flags+4;

		fileRecord.setFlags(flags);

		CompressionManager compressionManager=new CompressionManager();

		// Resets the coder statistics that are printed after writing when LOG is on.
		compressionManager.resetStatistics(fileRecord,sampleModel,pixelSize,writeOptions);

		ArrayList<ImageRecord> imageRecords=new ArrayList<ImageRecord>();

		ArrayList<FileOutput> tileDirectoryOutput=new ArrayList<FileOutput>();
		ArrayList<FileOutput> tileDataOutput=new ArrayList<FileOutput>();

		// A plain image writes level 0 and, optionally, halved levels; a tilemap writes every
		// source level with its own geometry.
		if (!tilemap)
		{
			// Write the image data

			if (LOG) Message.print("OIFWriter","Writing non-tilemap");

			boolean success=writeLevel(0,image,false,sampleModel,fileRecord,imageRecords,fileOutput,tileDirectoryOutput,tileDataOutput,
				writeOptions,options,compressionManager,progressMonitor,progress,pixelSize,tileSize,tileSize);

			if (!success)
			{
				fileOutput.getAppendStream().close();
				fileOutput.delete();
				return(new WriteStatus(1));
			}

			// Save sub-resolutions if needed

			if (writeOptions.isMultiResolution())
			{
				boolean successWrite=OIFWriter.writeReducedLevels(fileOutput,tileDirectoryOutput,tileDataOutput,
					writeOptions,options,fileRecord,imageRecords,sampleModel,colorModel,compressionManager,progressMonitor,progress,pixelSize);

				if (!successWrite)
				{
					fileOutput.delete();
					return(new WriteStatus(1));
				}
			}
		}
		else
		{
			// Write the image data

			if (LOG) Message.print("OIFWriter","Writing tilemap");

			StandardImageMR mrImage=(StandardImageMR)image;

			for (int level=0;level<mrImage.getLevelCount();level++)
			{
				boolean success=writeLevel(level,mrImage,true,sampleModel,fileRecord,imageRecords,fileOutput,tileDirectoryOutput,tileDataOutput,
					writeOptions,options,compressionManager,progressMonitor,progress,pixelSize,tileSize,tileSize);

				if (!success)
				{
					// The failed level's temporaries were already removed by writeLevel, so only
					// the levels before it are deleted here.
					for (int i=0;i<tileDataOutput.size()-1;i++)
					{
						tileDirectoryOutput.get(i).delete();
						tileDataOutput.get(i).delete();
					}
					fileOutput.delete();
					return(new WriteStatus(1));
				}
			}
		}

		// Store the image records in the file record

		fileRecord.setImageRecords((ImageRecord[])imageRecords.toArray(new ImageRecord[0]));

		// These summary messages are printed whether or not LOG is set.
		Message.print("OIFWriter", "File version is "+fileRecord.getVersion());
		Message.print("OIFWriter", "Fixed single codec is "+fileRecord.getSingleCodec());

		if (writeOptions.getAllowedCoders()!=null)
			Message.print("OIFWriter", "Limited write codecs: "+writeOptions.getAllowedCoders().length);
		else
			Message.print("OIFWriter", "All write codecs allowed");
		Message.print("OIFWriter", "Type raster? "+fileRecord.isTypeRaster());
		Message.print("OIFWriter", "Bits per pixel? "+pixelSize);
		Message.print("OIFWriter", "Lossy allowed? "+writeOptions.isLossyAllowed());

		Message.print("OIFWriter", "Tile record size is "+TileRecord.getSize(fileRecord));
		Message.print("OIFWriter", "Flag ENCODE_HEIGHT_AS_RGB? "+((flags&1)==1));
		Message.print("OIFWriter", "Flag COMPRESSION_INFO? "+((flags&2)==2));
		Message.print("OIFWriter", "Flag TILEMAP? "+((flags&4)==4));

		// Header : format name, version digit, file record offset and size

		CountedOutputStream fileStream=fileOutput.getAppendStream();

		// The fourth byte is the version as an ASCII digit, so version 4 is written as '4'.
		FileBuffer.writeByte(fileStream,Strings.charCodeAt(formatName,0));
		FileBuffer.writeByte(fileStream,Strings.charCodeAt(formatName,1));
		FileBuffer.writeByte(fileStream,Strings.charCodeAt(formatName,2));
		FileBuffer.writeByte(fileStream,Strings.charCodeAt("0",0)+fileRecord.getVersion());

		final int fileRecordSize=FileRecord.getSize(fileRecord);
		// 16 bytes: four for the name and version, then the long offset and the int size. The
		// position check before FileRecord.write fails if the header has a different length.
		final long fileRecordOffset=16;

		FileBuffer.writeLong(fileStream,fileRecordOffset);
		FileBuffer.writeInt(fileStream,fileRecordSize);
		fileRecord.setFileRange(new FileRange(fileRecordOffset,fileRecordSize));
		Message.print("OIFWriter", "File record range is "+fileRecord.getFileRange());

		// Compute the image record ranges

		long offset=fileRecordOffset+fileRecordSize;
		// Image records follow the file record back to back, in level order.
		final int imageRecordSize=ImageRecord.getSize(fileRecord);
		for (int i=0;i<fileRecord.getImageRecordCount();i++)
		{
			ImageRecord imageRecord=fileRecord.getImageRecord(i);
			imageRecord.setFileRange(new FileRange(offset,imageRecordSize));
			Message.print("OIFWriter", "Image record["+i+"] range is "+imageRecord.getFileRange());

			offset=offset+imageRecordSize;
		}

		// Compute the tile directory locations

		for (int i=0;i<fileRecord.getImageRecordCount();i++)
		{
			// Tile directories are laid out from the last level back to the first, each taking as
			// many bytes as its temporary output holds. With three levels, the order is directory
			// 2, 1, 0, followed by data 2, 1, 0.
			int index=fileRecord.getImageRecordCount()-1-i;
			ImageRecord imageRecord=fileRecord.getImageRecord(index);

			FileOutput ftile=tileDirectoryOutput.get(index);
			long fsize=ftile.getAppendStream().getCount();

			imageRecord.setTileDirectoryLocation(offset);
			imageRecord.setTileDirectoryRecordSize(TileRecord.getSize(fileRecord));
			Message.print("OIFWriter", "Image record["+index+"] tile directory location is "+imageRecord.getTileDirectoryLocation());

			offset=offset+fsize;
		}

		// Compute the tile data locations

		for (int i=0;i<fileRecord.getImageRecordCount();i++)
		{
			// Tile data starts after all directories, in the same reverse level order.
			int index=fileRecord.getImageRecordCount()-1-i;
			ImageRecord imageRecord=fileRecord.getImageRecord(index);

			FileOutput ftile=tileDataOutput.get(index);
			long fsize=ftile.getAppendStream().getCount();

			imageRecord.setTileDataLocation(offset);
			Message.print("OIFWriter", "Image record["+index+"] tile data location is "+imageRecord.getTileDataLocation());

			offset=offset+fsize;
		}

		// Write the structure to the file

		// Write the file record

		if (fileStream.getCount()!=fileRecord.getFileRange().getOffset())
			throw new RuntimeException("OIFWriter : Expected file record location "+fileRecord.getFileRange().getOffset()+", not "+fileStream.getCount());
		FileRecord.write(fileRecord,fileStream);

		// Write the image records

		for (int i=0;i<fileRecord.getImageRecordCount();i++)
		{
			ImageRecord imageRecord=fileRecord.getImageRecord(i);

			if (fileStream.getCount()!=imageRecord.getFileRange().getOffset())
				throw new RuntimeException("OIFWriter : Expected image record location "+imageRecord.getFileRange().getOffset()+", not "+fileStream.getCount());
			ImageRecord.write(fileRecord,imageRecord,fileStream);
		}

		// Write the tile directories

		for (int i=0;i<fileRecord.getImageRecordCount();i++)
		{
			int index=fileRecord.getImageRecordCount()-1-i;
			ImageRecord imageRecord=fileRecord.getImageRecord(index);
			FileOutput ftile=tileDirectoryOutput.get(index);

			Message.print("OIFWriter", "Appending tile directory ["+index+"] size "+ftile.getAppendStream().getCount());

			if (fileStream.getCount()!=imageRecord.getTileDirectoryLocation())
				throw new RuntimeException("OIFWriter : Expected tile directory location "+imageRecord.getTileDirectoryLocation()+", not "+fileStream.getCount());
			// Rebases each tile's data location using the tile data location computed above, then
			// deletes the temporary directory.
			copyTileDirectory(fileRecord,imageRecord,ftile,fileOutput,true);
		}

		// Write the tile data

		for (int i=0;i<fileRecord.getImageRecordCount();i++)
		{
			int index=fileRecord.getImageRecordCount()-1-i;
			ImageRecord imageRecord=fileRecord.getImageRecord(index);
			FileOutput fdata=tileDataOutput.get(index);

			Message.print("OIFWriter", "Appending tile data ["+index+"] size "+fdata.getAppendStream().getCount());

			if (fileStream.getCount()!=imageRecord.getTileDataLocation())
				throw new RuntimeException("OIFWriter : Expected tile data location "+imageRecord.getTileDataLocation()+", not "+fileStream.getCount());
			// Appends this level's temporary tile data unchanged; its size was already counted
			// when the offsets were computed.
			fdata.appendTo(fileStream,true);
		}

		Message.print("OIFWriter","Written version "+version+" file");

		fileStream.close();

		// Print compression statistics

		if (LOG) compressionManager.printStatistics(fileRecord,sampleModel,pixelSize,writeOptions);

		progress.done();

		// The byte count is still read after closing, giving the final file size.
		if (LOG) Message.print("OIFWriter","Written image ("+image.getWidth()+","+image.getHeight()+"), filesize is "+fileStream.getCount());

		// Success returns null; the failure paths above return WriteStatus(1).
		return(null);
	}


	// ========================================================================================================


	public final String getDescription()
	{
		return("Orbit "+formatName+" Writer");
	}

	public final ImageFormat[] getFormats()
	{
		ImageFormat imageFormat1=new ImageFormat("Orbit Image File",""+formatName,false,false,false);

		return(new ImageFormat[]{ imageFormat1 });
	}

	public final WriteStatus canWrite(String imageName,int imageWidth,int imageHeight)
	{
		// Returns null for every name and size.
		return null;
	}

	public final void printPropertyInfo(String formatName)
	{
		// Prints the options only when asked about this writer's own format name, compared without
		// regard to case.
		if (!Strings.equalsIgnoreCase(formatName,this.formatName))
			return;

		Message.print("OIFWriter", "Writing 1-bit "+this.formatName+" images :");
		Message.print("OIFWriter", "    type : oif");
		Message.print("OIFWriter", "    pixelsize : 1");
		Message.print("OIFWriter", "    threshold : [1..255] (default 240)");
		Message.print("OIFWriter", "    multiresolution : [false|true]");

		Message.print("OIFWriter", "Writing 8-bit "+this.formatName+" images :");
		Message.print("OIFWriter", "    type : oif");
		Message.print("OIFWriter", "    pixelsize : 8");
		Message.print("OIFWriter", "    multiresolution : [false|true]");

		Message.print("OIFWriter", "Writing 24-bit "+this.formatName+" images :");
		Message.print("OIFWriter", "    type : oif");
		Message.print("OIFWriter", "    pixelsize : 24");
		Message.print("OIFWriter", "    compression : [none|high|average|low]");
		Message.print("OIFWriter", "    multiresolution : [false|true]");

		Message.print("OIFWriter", "Writing 32-bit "+this.formatName+" images :");
		Message.print("OIFWriter", "    type : oif");
		Message.print("OIFWriter", "    pixelsize : 32");
		Message.print("OIFWriter", "    compression : [none|high|average|low]");
		Message.print("OIFWriter", "    multiresolution : [false|true]");
	}

	public final WriteOptionsEditor getWriteOptionsEditor(String formatName)
	{
		return new OIFWriteOptionsEditor();
	}

	public final WriteStatus write(String fileName,BufferedImage image,Properties options,ProgressMonitor progressMonitor) throws Exception
	{
		// Wraps the BufferedImage and follows the same path as any StandardImage.
		return write(fileName,new WrapperBufferedImage(image),options,progressMonitor);
	}

	public final WriteStatus write(String fileName,StandardImage image,Properties options,ProgressMonitor progressMonitor) throws Exception
	{
		FileOutputFile fileOutput=new FileOutputFile(fileName);

		return writeFileOutput(fileOutput,image,options,progressMonitor);
	}

	public final boolean canWriteStream(String streamName)
	{
		return false;
	}

	public final WriteStatus writeStream(OutputStream stream,StandardImage image, Properties options,ProgressMonitor progressMonitor) throws Exception
	{
		// Streaming is not supported, because the layout needs temporary side outputs and offsets
		// computed after all tiles are written; status 6 carries the message instead.
		return(new WriteStatus(6,0,"Cannot stream "+formatName+" output"));
	}

	public final boolean canWriteFileOutput(String streamName)
	{
		return true;
	}

	public final WriteStatus writeFileOutput(FileOutput fileOutput,StandardImage image,Properties options,ProgressMonitor progressMonitor) throws Exception
	{
		Message.print("OIFWriter","Writing OIF image ("+image.getWidth()+"x"+image.getHeight()+") with options "+options);

		WriteProgress progress=new WriteProgress();

		// Defaults to 24 bits; a non-numeric value makes parseInt throw.
		String pixelSizeStr=options.getProperty("pixelsize","24");
		int pixelSize=Integer.parseInt(pixelSizeStr);

		OIFWriteOptions writeOptions=new OIFWriteOptions();

		boolean multiResolution=Strings.equalsIgnoreCase(options.getProperty("multiresolution","false"),"true");
		writeOptions.setMultiResolution(multiResolution);

		// png, jpg/jpeg, zlib and none each allow a single coder. Any other value, including the
		// default "average", leaves all coders allowed.
		String compression=options.getProperty("compression","average");

		if (Strings.equalsIgnoreCase(compression,"png"))
		{
			Message.print("OIFWriter","Using PNG compression");
			writeOptions.setAllowedCoders(new Compression[]{ new PNGCompressed() });
		}

		if (Strings.equalsIgnoreCase(compression,"jpg") || Strings.equalsIgnoreCase(compression,"jpeg"))
		{
			Message.print("OIFWriter","Using JPG compression");
			writeOptions.setAllowedCoders(new Compression[]{ new JPEGCompressed() });
		}

		if (Strings.equalsIgnoreCase(compression,"zlib"))
		{
			Message.print("OIFWriter","Using ZLIB compression");
			writeOptions.setAllowedCoders(new Compression[]{ new ZLIBCompressed() });
		}

		if (Strings.equalsIgnoreCase(compression,"none"))
		{
			Message.print("OIFWriter","Using no compression");
			writeOptions.setAllowedCoders(new Compression[]{ new Uncompressed() });
		}

		boolean isRGBRaster=Strings.equalsIgnoreCase(options.getProperty("rgb_raster","false"),"true");
		writeOptions.setRGBRaster(isRGBRaster);

		Message.print("OIFWriter", "Image is RGB raster? "+writeOptions.getRGBRaster());

		ImageSampleModel sampleModel=image.getSampleModel();
		ImageColorModel colorModel=image.getColorModel();

		if (LOG) Message.print("OIFWriter", "The number of bands is "+sampleModel.getSamplesPerPixel());

		if (LOG) Message.print("OIFWriter", "The sample type is '"+ImageSampleModel.getSampleTypeDescription(sampleModel.getSampleDataType())+"'");

		if (LOG) Message.print("OIFWriter", "The image is ["+Strings.getClassName(image)+"]");

		// 48-bit RGB images are converted on writing to the 24-bit ARGB

		if (sampleModel.getBandCount()==3 && sampleModel.getBitsPerSample()==16)
		{
			if (LOG) Message.print("OIFWriter", "Writing the 48-bit (16,16,16) RGB image as a 24-bit (8,8,8) RGB");
			image=ImageARGB32.create(image);
			sampleModel=image.getSampleModel();

			pixelSize=24;
		}

		// 64-bit ARGB images are converted on writing to the 24-bit ARGB

		else if (sampleModel.getBandCount()==4 && sampleModel.getBitsPerSample()==16)
		{
			if (LOG) Message.print("OIFWriter", "Writing the 64-bit (16,16,16,16) ARGB image as a 24-bit (8,8,8) RGB");
			image=ImageARGB32.create(image);
			sampleModel=image.getSampleModel();

			pixelSize=24;
		}

		// Write the file

		if (FileRecord.isTypeRaster2(sampleModel,colorModel))
		{
			if (LOG) Message.print("OIFWriter","Writing as raster");

			if (LOG) Message.print("OIFWriter","The missing sample is "+colorModel.getMissingValue());
			if (LOG) Message.print("OIFWriter","Thematic? "+colorModel.hasThematicSamples());

			return writeFile(formatName,writeOptions,options,fileOutput,image,pixelSize,null,0,progressMonitor,progress);
		}

		if (LOG) Message.print("OIFWriter","Writing as image ("+pixelSize+" bit)");

		String imagePath=fileOutput.getDescription();

		{
			StandardImage realImage=image;
			int realPixelSize=pixelSize;
			Properties realOptions=options;
			String realImagePath=imagePath;

			StandardImage theImage=realImage;
			int thePixelSize=realPixelSize;
			Properties theOptions=realOptions;
			String theImagePath=realImagePath;

			// A Properties backed by the caller's options: settings made on it leave the caller's
			// object untouched, and lookups fall back to the originals.
			Properties options_v2=new Properties(theOptions);

			// Without an explicit compression, 24-bit images get their compression from whether they are true-color

			if ((thePixelSize==24) && (theOptions.getProperty("compression")==null))
			{
				if (LOG) Message.print("OIFWriter", "Is image '"+theImagePath+"' true-color ?");
				boolean isTrueColor;

				if (theImage==null)
					isTrueColor=true;
				else
					isTrueColor=ColorMap.isTrueColor(theImage);

				if (isTrueColor)
				{
					if (LOG) Message.print("OIFWriter", "Image '"+theImagePath+"' is true-color");
					options_v2.setProperty("compression","average");
				}
				else
				{
					if (LOG) Message.print("OIFWriter", "Image '"+theImagePath+"' is not true-color");
					options_v2.setProperty("compression","none");
				}
			}

			theOptions=options_v2;

			options=theOptions;
		}

		if (pixelSize==1) // 1-bit indexed
		{
			// Threshold defaults to 240; the two-entry map is opaque black followed by opaque
			// white (0xFFFFFFFF).
			writeOptions.setThreshold(Integer.parseInt(options.getProperty("threshold","240")));

			int argb255=0xFF000000|(0xFF<<16)|(0xFF<<8)|(0xFF);

			int argb0=0xFF000000;

			int[] map=new int[]{ argb0, argb255 };

			return writeFile(formatName,writeOptions,options,fileOutput,image,pixelSize,map,2,progressMonitor,progress);
		}
		else
		if (pixelSize==8) // 8-bit gray
		{
			int[] map=new int[256];
			// Gray ramp with equal red, green and blue, so entry 128 is 0xFF808080.
			for (int i=0;i<256;i++) map[i]=0xFF000000|(i<<16)|(i<<8)|(i);

			return writeFile(formatName,writeOptions,options,fileOutput,image,pixelSize,map,256,progressMonitor,progress);
		}
		else
		if (pixelSize==24)
		{
			// Any value but "none" allows lossy coding: "poor" gives quality 2, "average" gives 1,
			// and anything else (for example "high", "low" or "zlib") gives 0. This reads the
			// compression value taken before the 24-bit default above was set.
			if (!Strings.equalsIgnoreCase(compression,"none"))
			{
				if (Strings.equalsIgnoreCase(compression,"poor"))
					writeOptions.setLossyQuality(2);
				else
				if (Strings.equalsIgnoreCase(compression,"average"))
					writeOptions.setLossyQuality(1);
				else
					writeOptions.setLossyQuality(0);
				writeOptions.setLossyAllowed(true);
			}

			if (LOG) Message.print("OIFWriter","The JPEGQuality is "+options.getProperty("JPEGQuality"));

			return writeFile(formatName,writeOptions,options,fileOutput,image,pixelSize,null,0,progressMonitor,progress);
		}
		else
		if (pixelSize==32)
		{
			// 32-bit images are written with no map and no lossy settings.
			return writeFile(formatName,writeOptions,options,fileOutput,image,pixelSize,null,0,progressMonitor,progress);
		}

		// Any other pixel size is refused with status 3, without writing anything.
		return(new WriteStatus(3));
	}
}
