package com.torvibex.orbitx.pointcloud.format.opc;

import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.TileDataFilter;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.Properties;

/**
 * What to write to an OPC file: the source points, their CRS, the target options and the write
 * options (cell size, density filter, 8-bit intensity, GPS time offset).
 */
public final class WriteRequest
{	private PointCloudProvider pointCloud;
	private String pointCloudCRS;
	private String quality;
	private Properties targetOptions;
	private double cellSize;
	private int densityFilterThreshold;
	private boolean intensity8;
	private double timeOffset;

	/**
	 * @param pointCloud the source points.
	 * @param pointCloudCRS their CRS code (null for the CRS of the target file).
	 * @param quality the name of the quality preset, only reported.
	 * @param targetOptions target write options (overriding the options file), or null.
	 */
	public WriteRequest(PointCloudProvider pointCloud,String pointCloudCRS,String quality,Properties targetOptions)
	{ this.pointCloud    = pointCloud;
	  this.pointCloudCRS = pointCloudCRS;
	  this.quality       = quality;
	  this.targetOptions = targetOptions;
	  this.densityFilterThreshold = -1;
	}

	/**
	 * Takes the write options of the target file ('.write.options.ini' beside it, then the
	 * target options): block.size, density.filter.threshold, intensity.8bit and TimeOffset.
	 */
	public final void readFromFile(String outputPath) throws Exception
	{ Properties p = new Properties();
	  Properties fileOptions = StandardWriters.getWriteProperties(outputPath);
	  if (fileOptions!=null) { p.putAll(fileOptions); }
	  if (this.targetOptions!=null) { p.putAll(this.targetOptions); }
	  Message.print("WriteRequest","Write options (quality '"+this.quality+"'): "+p);
	  this.cellSize = Numbers.getDouble(p.getProperty(StandardWriters.OPTION_BLOCK_SIZE),this.cellSize);
	  this.densityFilterThreshold = Numbers.getInteger(p.getProperty(StandardWriters.OPTION_DENSITY_FILTER_THRESHOLD),this.densityFilterThreshold);
	  String intensity = p.getProperty(StandardWriters.OPTION_INTENSITY_8BIT);
	  if (intensity!=null) { this.intensity8 = Strings.equalsIgnoreCase(intensity,"true")||intensity.equals("1"); }
	  this.timeOffset = Numbers.getDouble(p.getProperty(StandardWriters.PROPERTY_TIME_OFFSET),this.timeOffset);
	}

	public final PointCloudProvider getPointCloud()   { return this.pointCloud; }
	public final String getPointCloudCRS()            { return this.pointCloudCRS; }
	public final void setPointCloudCRS(String crs)    { this.pointCloudCRS = crs; }
	public final Properties getTargetOptions()        { return this.targetOptions; }
	/** The filter applied to each tile before it is written: none for a request, the density filter comes from the options. */
	public final TileDataFilter getTileDataFilter()   { return null; }
	/** The level 0 cell size in meters; 0 to detect it. */
	public final double getCellSize()                 { return this.cellSize; }
	/** The density filter threshold; negative to use the setting. */
	public final int getDensityFilterThreshold()      { return this.densityFilterThreshold; }
	/** True to clamp intensities to 0..255. */
	public final boolean getIntensity8()              { return this.intensity8; }
	/** Seconds added to the GPS times. */
	public final double getTimeOffset()               { return this.timeOffset; }
	public final void setTimeOffset(double offset)    { this.timeOffset = offset; }
}
