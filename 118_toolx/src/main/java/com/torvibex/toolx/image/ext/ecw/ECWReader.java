/*
 * Reads ECW and JPEG 2000 images through a native C library that is loaded once through JNA and
 * configured on first use. open() checks the path, borrows a native file view, and copies the
 * size, band count, cell size, origin, datum and projection into an info record; getImageInfo
 * turns that record into an affine georeference. Region reads check their bounds, borrow the same
 * view, set the wanted extent and output size on it, optionally wait for its blocks, and copy RGB
 * lines into ARGB ints or packed bytes through a per-thread native line buffer. All readers share
 * a static list of open views, ordered from least to most recently used, which tries to hold at
 * most 256 views by closing the oldest unused ones. close() removes and closes this reader's own
 * view.
 */
package com.torvibex.toolx.image.ext.ecw;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.library.Library;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;
import com.torvibex.tool.setting.Settings;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public final class ECWReader
implements I_ImageReader
{
	private static ImageFormat ecwFormat = new ImageFormat ("Enhanced Compression Wavelet","ecw",true,true,true);
	private static ImageFormat jp2Format = new ImageFormat ("JPEG 2000","jp2",true,true,true);
	
	/**
	 * Guards library loading and the native calls made here; in the shown code openFiles is always
	 * taken before lock, never inside it, which keeps the two monitors in one order.
	 */
	private static final Object lock = new Object();
	private static LibNCSECWClient nativeLibrary = null;
	/**
	 * Set after the first attempt whether or not it succeeded, so a failed load is not retried and
	 * nativeLibrary stays null.
	 */
	private static boolean libraryLoaded = false;
	// A native line buffer used while reading, one per thread
	private static ThreadLocal<Memory> lineBuffer = new ThreadLocal<Memory>();
	//
	private static final ArrayList<OpenFile> openFiles = new ArrayList<OpenFile> (256);
		//
		// Structure to keep track of open files
	static final class OpenFile
	{
		/**
		 * Owner of the view; the list is searched by this reference, so each reader should appear
		 * in at most one entry.
		 */
		private ECWReader reader;
		private Pointer handle;
		/**
		 * True between acquireFileHandle and releaseFileHandle; the eviction loop never closes an
		 * entry while it is true.
		 */
		private boolean inUse;
		/**
		 * Leaves inUse false; each caller sets it explicitly.
		 */
		private OpenFile(ECWReader nReader,Pointer nHandle)
		{ reader = nReader;handle = nHandle; }
	}
	private String path;
	/**
	 * Null means the reader is closed; checkOpen relies on this.
	 */
	private ECWInfo info;
	//
	// Try to load the library
	private static LibNCSECWClient loadLibrary()
	{
		// Has no locking of its own, so every caller in this class calls it inside synchronized
		// (lock).
		if (libraryLoaded)
			return nativeLibrary;
		if (nativeLibrary == null)
		{
			String name = Settings.get
				("ecw.c_api.library","NCSEcw.dll");
			File file = Library.findLibrary (name);
			if (file != null && file.exists())
			{
				try
				{
					String path = file.getCanonicalPath();
					Message.print ("ECWReader",
						"Loading the native ECW C-API library '"+
						path+"'");
					// The synchronized wrapper makes JNA serialize every call into the library
					// across threads.
					nativeLibrary = (LibNCSECWClient)
					Native.synchronizedLibrary (
					Native.load (path,LibNCSECWClient.class));
				}
				catch (Exception e)
				{
					Message.printError ("ECWReader",e,"Exception while loading ECW library");
				}
				catch (java.lang.UnsatisfiedLinkError e)
				{
					Message.printError ("ECWReader",e,"Error while loading ECW library");
				}
			}
			if (nativeLibrary == null)
			{
				Message.printError ("ECWReader",
					"Unable to load the native ECW C-API library '"+name+"'");
			}
			else
			{
				IntByReference major = new IntByReference(0);
				IntByReference minor = new IntByReference(0);
				nativeLibrary.NCSGetLibVersion (major,minor);
				Message.print ("ECWReader","Library version is "+
					major.getValue()+"."+minor.getValue());
				//
				// Adjust the max size of the
				// ECW cache
				int maxmb = Numbers.getInteger (Settings.get ("ecw.cache.maxmem"),0);
				// Clamps the setting to 200..1000 MB; a missing or unparsable value gives 0 and
				// becomes 200. The upper bound also keeps the next product in int range:
				// 1000*1024*1024 = 1,048,576,000, below 2,147,483,647.
				if (maxmb < 200) maxmb = 200;
				if (maxmb > 1000) maxmb = 1000;
				int max = maxmb*1024*1024;
				int err = nativeLibrary.NCSSetConfig (2,max);
				Message.print ("ECWReader","Set ECW max cache size to "+maxmb+"MB" +
					" (error:"+err+","+LibNCSError.getName(err)+")");
				//
				// Validate the cache size if possible
				IntByReference got = new IntByReference(0);
				// Reads back the same configuration key 2 that was just set, so the value can be
				// compared.
				err = nativeLibrary.NCSGetConfig (2,got);
				if (err != 0)
				{
					Message.print ("ECWReader","Error "+err+" ("+LibNCSError.getName(err)+
						") while getting ECW max cache size");
				}
				// Also runs after a failed read; got then keeps its initial 0 and is reported as a
				// mismatch.
				if (got.getValue() != max)
				{
					Message.printError ("ECWReader","Cache size should be "+max+", not "+got.getValue());
				}
				else
					Message.print("ECWReader","Cache size has been validated");
			}
			libraryLoaded = true;
		}
		return nativeLibrary;
	}
	public static boolean isAvailable()
	{
		synchronized (lock)
		{
			return (loadLibrary() != null);
		}
	}
	public final String getDescription()
	{ return "[ECW Reader to '"+path+"']"; }
	@Override
	public final ImageFormat[] getFormats()
	{
		// Returns no formats when the library cannot be loaded, so neither extension is offered.
		if (!ECWReader.isAvailable())
			return new ImageFormat[0];
		return new ImageFormat [] {ecwFormat,jp2Format};
	}
	//
	// Open a C-Api view on a file
	private static Pointer openView (String path)
		throws Exception
	{
		synchronized (lock)
		{
			LibNCSECWClient lib = loadLibrary();
			if (lib == null) return null;
			PointerByReference structRef = new PointerByReference();
			int error = lib.NCSOpenFileViewA (path, structRef, null);
			// A non-zero code is failure; LibNCSError.getText turns it into the text in the
			// exception.
			if (error != 0)
				throw new RuntimeException ("ECWReader : "+
				"Unable to open ECW image '"+path+
				"' ("+LibNCSError.getText(error)+")");
			Pointer ptr = structRef.getValue();
			if (ptr == null)
				throw new RuntimeException ("ECWReader : "+
				"Failed to open ECW image '"+path+"'");
			Message.print ("ECWReader","Opened ECW image '"+path+"'");
			return ptr;
		}
	}
	//
	// Close a C-Api view on a file
	private static void closeView (String path,Pointer ptr)
	{
		// Failures are logged rather than thrown, so close() and eviction go on to clear their
		// entries.
		try
		{
			synchronized (lock)
			{
				LibNCSECWClient lib = loadLibrary();
				if (lib == null) return;
				lib.NCSCloseFileView (ptr);
				Message.print ("ECWReader","Closed ECW image '"+path+"'");
			}
		}
		catch (Exception e)
		{
			Message.printError ("ECWReader",e,"Error while closing ECW image");
		}
	}
	//
	// Get the ECW file informations
	private static ECWInfo readFileInfo (String path,Pointer filePtr)
		throws Exception
	{
		synchronized (lock)
		{
			LibNCSECWClient lib = loadLibrary();
			if (lib == null)
				throw new RuntimeException ("ECWReader : "+
				"Library is null");
			PointerByReference fileRef = new PointerByReference();
			// The returned structure belongs to the open view; its fields are copied into an
			// ECWInfo before the lock is released.
			int error = lib.NCSGetViewFileInfo (filePtr,fileRef);
			if (error != 0)
				throw new RuntimeException ("ECWReader : "+
				"Unable to get ECW file info '"+path+
				"' ("+LibNCSError.getText(error)+")");
			Pointer infoPtr = fileRef.getValue();
			if (infoPtr == null)
				throw new RuntimeException ("ECWReader : "+
				"No ECW file info '"+path+"'");
			// Gather info
			LibNCSFileInfo fileInfo = new LibNCSFileInfo (infoPtr);
			if (Settings.isDebug())
				fileInfo.printInfo();
			return new ECWInfo (fileInfo.nSizeX,
				fileInfo.nSizeY,
				fileInfo.nBands,
				fileInfo.nCompressionRate,
				fileInfo.eCellSizeUnits,
				fileInfo.fCellIncrementX,
				fileInfo.fCellIncrementY,
				fileInfo.fOriginX,
				fileInfo.fOriginY,
				fileInfo.szDatum,
				fileInfo.szProjection);
		}
	}
	//
	// Using a file as input
	@Override
	public final void open (String path)
		throws Exception
	{
		// Paths starting with "ecwp:", in any letter case, skip the local existence check and go
		// straight to the library.
		if (!path.toLowerCase().startsWith ("ecwp:"))
		{
			if (!new File(path).exists())
			{
				throw new FileNotFoundException ("ECWReader : "+
					"File not found '"+path+"'");
			}
		}
		if (!isAvailable())
		{
			throw new FileNotFoundException ("ECWReader : "+
				"ECW reading not available '"+path+"'");
		}
		// Closes any view this reader held before, so reopening with a new path does not leave the
		// old view in the pool.
		close();
		this.path = path;
		// No entry exists after close(), so this opens a new view; the finally block marks it
		// unused instead of closing it, and later region reads reuse it.
		Pointer filePtr = acquireFileHandle (this);
		try
		{
		// Get informations from the ECW file, or a connection to the server
		info = null;
		if (info == null)
		{
			info = readFileInfo (path,filePtr);
			Message.print ("ECWReader",
				"Image size ("+info.sizeX+","+info.sizeY+")");
			Message.print ("ECWReader","Band count "+info.bands+
				", compression rate "+info.compressionRate);
			Message.print ("ECWReader","Cell size unit "+info.cellSizeUnits+
				", datum '"+info.datum+"', projection '"+info.projection+"'");
			Message.print ("ECWReader","Origin ("+info.originX+","+info.originY+")");
			Message.print ("ECWReader","Size ("+info.cellIncrementX+","+info.cellIncrementY+")");
		}
		}
		finally
		{
			releaseFileHandle (this,filePtr);
		}
	}
	@Override
	public final void open (RandomItemInput input)
		throws Exception
	{
		// hasFile gives the file path, or null when the input is not file-backed.
		String path = input.hasFile();
		if (path == null)
			throw new RuntimeException ("ECWReader : "+
				"Cannot read ECW from a non-file input");
		open (path);
	}
	@Override
	public final void close()
		throws Exception
	{
		ECWReader me = this;
		synchronized (openFiles)
		{
			// Stops at the first match, since acquireFileHandle keeps one entry per reader.
			for (int i = openFiles.size()-1; i >= 0; i--)
			{
				OpenFile open = openFiles.get(i);
				if (open.reader == me)
				{
					openFiles.remove (i);
					Message.print ("ECWReader","Closing ECW file handle '"+open.reader.path+"' "+
						"("+openFiles.size()+" still open)");
					closeView (open.reader.path,open.handle);
					// Cleared so the detached entry no longer references this reader or the closed
					// view.
					open.reader = null;
					open.handle = null;
					open.inUse = false;
					break;
				}
			}
		}
		// After this, every accessor fails in checkOpen until open() succeeds again.
		path = null;
		info = null;
	}
	private void checkOpen()
		throws RuntimeException
	{
		if (info == null)
			throw new RuntimeException ("ECWReader : "+
				"This reader is not open");
	}
	@Override
	public final int getImageCount()
		throws Exception
	{ checkOpen();return 1; }
	@Override
	public final ImageInfo getImageInfo (int imageIndex)
		throws Exception
	{
		checkOpen();
		// The "RAW" substitutes only drive the test below; ImageInfo receives the original values,
		// which may be null.
		String datum = info.datum;if (datum == null) datum = "RAW";
		String proj = info.projection;if (proj == null) proj = "RAW";
		//
		// A raw file with unit cells at the origin
		// has no georeference
		AffineTransform affine;
		AffineTransform inverse;
		// Treated as ungeoreferenced only when datum and projection are both RAW, both increments
		// are exactly 1.0 and the origin is (0,0).
		if (datum.equals("RAW") &&
			proj.equals("RAW") && info.cellIncrementX == 1.0 &&
			info.cellIncrementY == 1.0 && info.originX == 0.0 &&
			info.originY == 0.0)
		{
			Message.print("ECWReader","The (raw) ECW file "+
				"has no georeference information");
			affine = null;
			inverse = null;
		}
		else
		{
			// Maps pixel (col,row) to (originX + col*incX, originY + row*incY); with origin
			// (1000,5000) and increments (2,-2), pixel (10,20) maps to (1020,4960). createInverse
			// throws if either increment is zero.
			affine = new AffineTransform (info.cellIncrementX,0.0,
				0.0,info.cellIncrementY,info.originX,info.originY);
			inverse = affine.createInverse();
		}
		// Cell size units: 1 meters, 2 degrees, 3 feet
		String units = null;
		// Any other unit code leaves units null.
		if (info.cellSizeUnits == 1)
			units = "METERS";
		else if (info.cellSizeUnits == 2)
			units = "DEGREES";
		else if (info.cellSizeUnits == 3)
			units = "FEET";
		// Always described as 3-band 8-bit RGB, matching the RGB line call that both read paths
		// use, whatever the file's band count.
		return new ImageInfo (0,info.sizeX,info.sizeY,
			new double[] {},
			StandardModels.SM_3BAND_8BIT,StandardModels.CM_RGB,info.projection,info.datum,
			units,affine,inverse,null);
	}
	@Override
	public final StandardImage getImage (int imageIndex)
		throws Exception
	{
		checkOpen();
		// Full image at factor 1.0, since a null factor is replaced below.
		return getImage
			(imageIndex,0,0,info.sizeX,info.sizeY,null);
	}
	@Override
	public final StandardImage getImage (int imageIndex,
		int x,int y,int width,int height,MDouble factor)
		throws Exception
	{
		checkOpen();
		if (factor == null)
		{
			factor = new MDouble (1.0);
		}
		return new ECWImage (this,info,x,y,
			width,height,factor.get());
	}
	private static Memory getLineBuffer (int size)
	{
		// One buffer per thread that only grows. A 1000-pixel line needs 3000 bytes; a later
		// 500-pixel line reuses those 3000 bytes, and a 2000-pixel line replaces the buffer with a
		// 6000-byte one.
		Memory mem = lineBuffer.get();
		if (mem == null)
		{
			mem = new Memory (size);
			Message.print ("ECWReader",
				"Allocating new line buffer "+size);
			lineBuffer.set (mem);
		}
		else if (mem.size() < size)
		{
			mem = new Memory (size);
			Message.print ("ECWReader",
				"Allocating bigger line buffer "+size);
			lineBuffer.set (mem);
		}
		return mem;
	}
	//
	// Used before reading to ensure that the library has taken
	// its due time to cache the required region
	private static void waitForView (LibNCSECWClient lib,
		Pointer filePtr)
		throws Exception
	{
		// Waiting is off unless the setting is "true", compared ignoring case.
		if (!Settings.get("ecw.wait.for.view","false").equalsIgnoreCase("true"))
		{
			return;
		}
		PointerByReference viewRef = new PointerByReference();
		int error = lib.NCSGetViewInfo (filePtr,viewRef);
		if (error != 0)
			throw new RuntimeException ("ECWReader : "+
				"Error while getting view info ("+
				LibNCSError.getText(error)+")");
		Pointer viewPtr = viewRef.getValue();
		LibNCSSetViewInfo viewInfo = new LibNCSSetViewInfo (viewPtr);
		int count = 0;
		while (true)
		{
			viewInfo.readField ("nBlocksInView");
			int inView = viewInfo.nBlocksInView;
			viewInfo.readField ("nBlocksAvailable");
			int available = viewInfo.nBlocksAvailable;
			// Polls every 250 ms; the loop stops once count passes 240, after 241 sleeps of about
			// 60 seconds in total, even if blocks are still missing. Interrupts are swallowed.
			if (available >= inView)
				break;
			try { Thread.sleep (250);} catch(InterruptedException e){}
			count++;
			if (count > 240) break; // 60 seconds
		}
		if (count > 0)
			Message.print ("ECWReader","Waited "+(count/4)+" seconds to load ECW view");
	}
	private void readLinesToInts (LibNCSECWClient lib,
		Pointer filePtr,int width,int height,int[] buffer)
		throws Exception
	{
		// Read each line and convert the RGB bytes to ARGB pixels
		int canvasSize = 3*width;
		// Three bytes per pixel, one line at a time, reused for every line.
		Memory canvas = getLineBuffer (canvasSize);
		//
		int linesIndex = 0;
		byte[] linesBuffer = new byte [canvasSize];
		for (int i = 0; i < height; i++)
		{ // Read the line
			int error = lib.NCSReadViewLineRGB (filePtr,canvas);
			if (error != 0)
				throw new RuntimeException ("ECWReader : "+
				"Error while reading line '"+path+
				"' ("+LibNCSError.getText(error)+")");
			canvas.read (0L,linesBuffer,0,canvasSize);
			int bufferIndex = 0;
			for (int j = 0; j < width; j++)
			{ // Copy the RGB levels
				int r = (linesBuffer[bufferIndex++]&0xff);
				int g = (linesBuffer[bufferIndex++]&0xff);
				int b = (linesBuffer[bufferIndex++]&0xff);
				// Opaque ARGB; r=0x12, g=0x34, b=0x56 gives 0xff123456. Pixels are stored row by
				// row, filling width*height entries from index 0.
				buffer[linesIndex++] = 0xff000000|(r<<16)|(g<<8)|(b);
			}
		}
	}
	final void readRegionInts (int x,int y,int w,int h,int ww,int hh,int[] buffer)
		throws Exception
	{
		// Rules: the start point is inside the image, w and h are positive, the region ends within
		// the image, the output is no larger than the region, and the buffer holds ww*hh ints.
		// With sizeX 1000, x=900 and w=200, x+w is 1100 and the call is rejected.
		if (x < 0 || x >= info.sizeX)
			throw new IllegalArgumentException ("ECWReader : "+
				"X "+x+" not in range "+"(0,"+info.sizeX+")");
		if (y < 0 || y >= info.sizeY)
			throw new IllegalArgumentException ("ECWReader : "+
				"Y "+y+" not in range "+"(0,"+info.sizeY+")");
		if (w <= 0)
			throw new IllegalArgumentException ("ECWReader : "+
			"Invalid width "+w);
		if (h <= 0)
			throw new IllegalArgumentException ("ECWReader : "+
			"Invalid height "+h);
		if (x+w > info.sizeX)
			throw new IllegalArgumentException ("ECWReader : "+
				"X+width "+(x+w)+" not in range "+"(0,"+info.sizeX+")");
		if (y+h > info.sizeY)
			throw new IllegalArgumentException ("ECWReader : "+
				"Y+height "+(y+h)+" not in range "+"(0,"+info.sizeY+")");
		if (ww > w)
			throw new IllegalArgumentException ("ECWReader : "+
				"Target width "+ww+" cannot exceed read width "+w);
		if (hh > h)
			throw new IllegalArgumentException ("ECWReader : "+
				"Target height "+hh+" cannot exceed read height "+h);
		if (buffer.length < ww*hh)
			throw new IllegalArgumentException ("ECWReader : "+
				"Buffer too small "+buffer.length+" for "+ww*hh+" pixels");
		// Acquired before taking lock, keeping the openFiles-then-lock order.
		Pointer filePtr = acquireFileHandle (this);
		try
		{
		synchronized (lock)
		{
			LibNCSECWClient lib = loadLibrary();
			if (lib == null)
				throw new RuntimeException ("ECWReader : "+
				"Library is null");
			// Apply the extents and parameters to the file
			int bands = info.bands;
			// Requests every band, numbered 0..bands-1.
			int[] list = new int [bands];
			for (int i = 0; i < bands; i++)
				list[i] = i;
			// End coordinates are inclusive, so x=0 and w=100 cover columns 0..99; ww by hh is the
			// output size the library scales the region to.
			int error = lib.NCSSetFileView (filePtr,bands,list,x,y,x+w-1,y+h-1,ww,hh);
			if (error != 0)
				throw new RuntimeException ("ECWReader : "+
				"Unable to set ECW file view '"+path+"' ("+
				LibNCSError.getText(error)+")");
			waitForView (lib,filePtr);
			// Reading stays inside the lock, so no other thread can set a different view on the
			// shared library between setup and the last line.
			readLinesToInts (lib,filePtr,ww,hh,buffer);
		}
		}
		finally
		{
			releaseFileHandle (this,filePtr);
		}
	}
	private void readLinesToBytes (LibNCSECWClient lib,
		Pointer filePtr,int width,int height,byte[] buffer)
		throws Exception
	{
		int canvasSize = 3*width;
		Memory canvas = getLineBuffer (canvasSize);
		for (int i = 0; i < height; i++)
		{
			int error = lib.NCSReadViewLineRGB (filePtr,canvas);
			if (error != 0)
				throw new RuntimeException ("ECWReader : "+
				"Error while reading line '"+path+
				"' ("+LibNCSError.getText(error)+")");
			// Line i starts at byte i*3*width, so the buffer ends up as packed RGB rows.
			canvas.read (0L,buffer,i*canvasSize,canvasSize);
		}
	}
	final void readRegionBytes (int x,int y,int w,int h,int ww,int hh,byte[] buffer)
		throws Exception
	{
		if (x < 0 || x >= info.sizeX)
			throw new IllegalArgumentException ("ECWReader : "+
				"X "+x+" not in range "+"(0,"+info.sizeX+")");
		if (y < 0 || y >= info.sizeY)
			throw new IllegalArgumentException ("ECWReader : "+
				"Y "+y+" not in range "+"(0,"+info.sizeY+")");
		if (w <= 0)
			throw new IllegalArgumentException ("ECWReader : "+
			"Invalid width "+w);
		if (h <= 0)
			throw new IllegalArgumentException ("ECWReader : "+
			"Invalid height "+h);
		if (x+w > info.sizeX)
			throw new IllegalArgumentException ("ECWReader : "+
				"X+width "+(x+w)+" not in range "+"(0,"+info.sizeX+")");
		if (y+h > info.sizeY)
			throw new IllegalArgumentException ("ECWReader : "+
				"Y+height "+(y+h)+" not in range "+"(0,"+info.sizeY+")");
		if (ww > w)
			throw new IllegalArgumentException ("ECWReader : "+
				"Target width "+ww+" cannot exceed read width "+w);
		if (hh > h)
			throw new IllegalArgumentException ("ECWReader : "+
				"Target height "+hh+" cannot exceed read height "+h);
		// Three bytes per pixel; the message reports pixels, not bytes.
		if (buffer.length < 3*ww*hh)
			throw new IllegalArgumentException ("ECWReader : "+
				"Byte buffer too small "+buffer.length+" for "+ww*hh+" pixels");
		Pointer filePtr = acquireFileHandle (this);
		try
		{
		synchronized (lock)
		{
			LibNCSECWClient lib = loadLibrary();
			if (lib == null)
				throw new RuntimeException ("ECWReader : "+
				"Library is null");
			// Apply the extents and parameters to the file
			int bands = info.bands;
			int[] list = new int [bands];
			for (int i = 0; i < bands; i++)
				list[i] = i;
			int error = lib.NCSSetFileView (filePtr,bands,list,x,y,x+w-1,y+h-1,ww,hh);
			if (error != 0)
				throw new RuntimeException ("ECWReader : "+
				"Unable to set ECW file view '"+path+"' ("+
				LibNCSError.getText(error)+")");
			waitForView (lib,filePtr);
			readLinesToBytes (lib,filePtr,ww,hh,buffer);
		}
		}
		finally
		{
			releaseFileHandle (this,filePtr);
		}
	}
	//
	// Get the file handle of a reader, opening a new one
	// and closing unused ones when too many files are open
	private static Pointer acquireFileHandle (ECWReader reader)
		throws Exception
	{
		synchronized (openFiles)
		{
			for (int i = openFiles.size()-1; i >= 0; i--)
			{
				OpenFile open = openFiles.get(i);
				if (open.reader == reader)
				{
					// Moves the matched entry to the end, keeping the list ordered from least to
					// most recently used, so eviction scans from index 0.
					if (i < openFiles.size()-1)
					{
						openFiles.remove (i);
						openFiles.add (open);
					}
					open.inUse = true;
					return open.handle;
				}
			}
			// At most 256 files are kept open
			while (openFiles.size() > 255)
			{
				int index = -1; // Find the oldest unused file
				// Picks the lowest index not in use, which is the least recently used free view.
				for (int i = 0; i < openFiles.size(); i++)
				{
					OpenFile open = openFiles.get(i);
					if (!open.inUse)
					{
						index = i;break;
					}
				}
				if (index >= 0)
				{
					OpenFile open = openFiles.remove (index);
					Message.print ("ECWReader","Closing ECW file handle '"+open.reader.path+"'");
					closeView (open.reader.path,open.handle);
					open.reader = null;
					open.handle = null;
				}
				else // All open files are in use
				{
					Message.printWarning ("ECWReader",
						openFiles.size()+" ECW files are open and in use, crash possible");
					break;
				}
			}
			Message.print ("ECWReader","Opening ECW file handle '"+reader.path+"' "+
				"("+(1+openFiles.size())+" open)");
			// If openView throws, nothing is added to the list.
			Pointer filePtr = openView (reader.path);
			OpenFile open = new OpenFile (reader,filePtr);
			open.inUse = true;
			openFiles.add (open);
			return filePtr;
		}
	}
	private static void releaseFileHandle (ECWReader reader,Pointer filePtr)
		throws Exception
	{
		// Marks the view unused instead of closing it; it stays open for reuse until close() or
		// eviction.
		synchronized (openFiles)
		{
			for (int i = openFiles.size()-1; i >= 0; i--)
			{
				OpenFile open = openFiles.get(i);
				if (open.reader == reader)
				{
					open.inUse = false;
					return; // OK cached
				}
			}
			// The handle is not in the list anymore,
			// so save it in the list again
			OpenFile open = new OpenFile (reader,filePtr);
			open.inUse = false;
			openFiles.add (open);
		}
	}
}
