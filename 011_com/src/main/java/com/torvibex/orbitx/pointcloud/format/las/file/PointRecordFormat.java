package com.torvibex.orbitx.pointcloud.format.las.file;

/**
 * The point data record formats 0 to 10 of the ASPRS LAS standard: their size and which fields
 * they hold, with the byte offsets of those fields.
 */
public final class PointRecordFormat
{	private static final int[] SIZES = {20,28,26,34,57,63,30,36,38,59,67};

	private PointRecordFormat() {}

	/**
	 * The record size of a format without extra bytes, e.g. 20 for format 0 and 34 for format 3.
	 */
	public static int getDefaultRecordSize(int format)
	{ if (format<0||format>=SIZES.length) { throw new RuntimeException("PointRecordFormat : Unknown LAS point format "+format); }
	  return SIZES[format];
	}

	/** True for the formats 6 to 10 of LAS 1.4. */
	static boolean isExtended(int format)
	{ return format>=6;
	}

	static boolean hasGpsTime(int format)
	{ return format!=0&&format!=2;
	}

	static boolean hasColor(int format)
	{ return format==2||format==3||format==5||format==7||format==8||format==10;
	}

	/** The offset of the GPS time in a record, or -1. */
	static int getGpsTimeOffset(int format)
	{ if (!hasGpsTime(format)) { return -1; }
	  return (isExtended(format)?22:20);
	}

	/** The offset of the red value in a record, or -1. */
	static int getColorOffset(int format)
	{ switch (format)
	  { case 2: return 20;
	    case 3: case 5: return 28;
	    case 7: case 8: case 10: return 30;
	    default: return -1;
	  }
	}
}
