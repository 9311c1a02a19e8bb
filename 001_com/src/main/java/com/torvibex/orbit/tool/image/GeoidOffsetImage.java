/*
 * Wraps a height raster and, whenever a window is grabbed, adds a scaled geoid value to each
 * height sample to convert between orthometric and ellipsoidal heights. Each pixel goes through
 * the source transform to WGS84 coordinates, then through the geoid file's inverse georeference to
 * a fractional geoid pixel, where the offset is bilinearly interpolated from one geoid window read
 * per grab. Size, models, geotransform and buffered image come straight from the wrapped raster,
 * so asBufferedImage shows uncorrected heights. The wrapper closes the height raster and the geoid
 * file together.
 */
package com.torvibex.orbit.tool.image;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/** A version of a StandardImage that transform height samples
    relative to a geoid

*/

public final class GeoidOffsetImage implements StandardImage {

  /**
   * Pass one of these as scale: ellipsoidal height equals orthometric height plus geoid
   * undulation, so +1 adds the geoid value and -1 subtracts it.
   */
  public static final double ORTHOMETRIC_TO_ELLIPSOID = +1;
  public static final double ELLIPSOID_TO_ORTHOMETRIC = -1;

  //******************************************************************
  //Fields
  //******************************************************************

  private StandardImage heightRaster;
  /**
   * Maps height-raster pixel coordinates to WGS84 coordinates, the first half of the
   * pixel-to-geoid mapping used in grab.
   */
  private AffineTransform sourceTransform, sourceInverseTransform;

  private FileImage geoidImage;
  /**
   * Georeference of the geoid file; its inverse turns WGS84 coordinates into fractional geoid
   * pixel coordinates.
   */
  private AffineTransform geoidTransform, geoidInverseTransform;

  /**
   * Multiplier on each interpolated geoid value; with ORTHOMETRIC_TO_ELLIPSOID, a height of 100
   * over a geoid value of 45 becomes 145.
   */
  private double offsetScale;

  //******************************************************************
  // Constructor
  //******************************************************************

  public GeoidOffsetImage(StandardImage _heightRaster, AffineTransform _sourceTransform,
                          String sourceCRS,
                          String geoidFileName, double scale)
                          throws Exception
  {
    // Only code 4326 is accepted because grab feeds source coordinates straight into the geoid's
    // inverse transform with no reprojection.
    if (!sourceCRS.equals("4326"))
      throw new IllegalArgumentException("GeoidOffsetImage : Not yet implemented for non-wgs84 source CRS '"+sourceCRS+"'");
    this.heightRaster=_heightRaster;
    this.sourceTransform=_sourceTransform;
    this.sourceInverseTransform=sourceTransform.createInverse();
    this.offsetScale=scale;
    geoidImage=new FileImage(geoidFileName,0,1.0);
    // If reading or inverting the georeference fails, the geoid file already opened above is
    // closed before the exception propagates.
    try {
      this.geoidTransform=GeoreferenceFile.read(geoidFileName);
      this.geoidInverseTransform=geoidTransform.createInverse();
    } catch (Exception e) {
      geoidImage.close(false);
      geoidImage=null;
      throw e;
    }
    Message.print("GeoidOffsetImage","Created geoid offset image");
    Message.print("GeoidOffsetImage","Geoid file is '"+geoidFileName+"'");
    Message.print("GeoidOffsetImage","Geoid transform is "+geoidTransform);
  }

  //******************************************************************
  // General Methods
  //******************************************************************

  public final StandardImage getHeightRaster()
  {
    return heightRaster;
  }

  //******************************************************************
  // Implementation of image interface
  //******************************************************************

  @Override
  public final int getWidth()
  {
    return heightRaster.getWidth();
  }

  @Override
  public final int getHeight()
  {
    return heightRaster.getHeight();
  }

  @Override
  public final ImageSampleModel getSampleModel()
  {
    return heightRaster.getSampleModel();
  }

  @Override
  public final ImageColorModel getColorModel()
  {
    return heightRaster.getColorModel();
  }

  @Override
  public final AffineTransform getGeoTransform()
  {
    // Reports the wrapped raster's own geotransform, not the sourceTransform passed to the
    // constructor, which serves only the geoid lookup.
    return heightRaster.getGeoTransform();
  }

  @Override
  public final ImageSampleRaster grab(int x, int y, int width, int height) throws Exception
  {
    // The window's top-left corner is mapped to geoid pixels, floored and clamped at zero to give
    // the first geoid column and row to read.
    Point2D.Double point=new Point2D.Double(x,y);
    sourceTransform.transform(point,point);
    geoidInverseTransform.transform(point,point);
    int geoidX0=(int)Math.floor(point.x);
    int geoidY0=(int)Math.floor(point.y);
    if (geoidX0<0) geoidX0=0;
    if (geoidY0<0) geoidY0=0;
    point=new Point2D.Double(x+width,y+height);
    sourceTransform.transform(point,point);
    geoidInverseTransform.transform(point,point);
    // The bottom-right corner is ceiled plus one so interpolation has its right and lower
    // neighbours, then clamped to the geoid size; a corner at 10.2 gives 12.
    int geoidX1=(int)Math.ceil(point.x)+1;
    int geoidY1=(int)Math.ceil(point.y)+1;
    if (geoidX1>geoidImage.getWidth()) geoidX1=geoidImage.getWidth();
    if (geoidY1>geoidImage.getHeight()) geoidY1=geoidImage.getHeight();
    ImageSampleRaster geoidRaster=null;
    RasterCursor geoidCursor=null;
    ImageSampleRaster heightRaster=null;
    SampleValue.create(0.0);
    try {
    // An empty or fully outside window leaves geoidRaster and geoidCursor null, so every offset is
    // zero and only the no-data cleanup changes heights.
    if ((geoidX1>geoidX0)&&(geoidY1>geoidY0))
    {
      geoidRaster=geoidImage.grab(geoidX0,geoidY0,geoidX1-geoidX0,geoidY1-geoidY0);
      geoidCursor=geoidRaster.createCursor();
    }
    // This local shadows the field: it is a fresh grab of the requested window, adjusted in place
    // and returned to the caller unclosed.
    heightRaster=this.heightRaster.grab(x,y,width,height);
    SpecialSamples specials=heightRaster.getColorModel().getSpecialSamples();
    RasterCursor heightCursor=heightRaster.createCursor();
    SampleValue sample=SampleValue.create(0.0);
    Point2D.Double s=new Point2D.Double();
    for (int j=0; j<height; j++)
    for (int i=0; i<width; i++) {
      heightCursor.setPosition(i,j);
      heightRaster.getSample(heightCursor,0,sample,specials);
      double h=sample.getValue();
      // no-data height marker
      if (h==-32768.0) h=0;
      // Like the -32768 marker, the missing-value sentinel becomes zero height, so such pixels
      // come out as the bare scaled geoid offset instead of staying no-data.
      if (h==WriteOptions.MISSING_VALUE_D) h=0;
      // Uses the pixel's top-left corner, the same convention as the window corners computed
      // above.
      s.x=x+i; s.y=y+j;
      sourceTransform.transform(s,s);
      geoidInverseTransform.transform(s,s);
      // Converts to coordinates local to the grabbed geoid window. A pixel that still falls
      // outside it is clamped to the window edge.
      s.x-=geoidX0; s.y-=geoidY0;
      if (geoidRaster!=null) {
        s.x=Math.max(0,Math.min(s.x,geoidRaster.getWidth()-1));
        s.y=Math.max(0,Math.min(s.y,geoidRaster.getHeight()-1));
      }
      double offset=getGeoidOffset(geoidCursor,geoidRaster,s.x,s.y);
      // Only band 0 is read and written back, through the same cursor position.
      sample.setValue(h+offsetScale*offset);
      heightRaster.setSample(heightCursor,0,sample,specials);
    }
    } catch (Exception e) {
      // On failure the partly adjusted height window is closed too, since the caller never
      // receives it.
      if (heightRaster!=null) heightRaster.close();
      throw e;
    } finally {
    // On success only the geoid window is closed here.
    if (geoidRaster!=null)
      geoidRaster.close();
    }
    return heightRaster;
  }

  /**
   * Bilinearly interpolates band 0 at a fractional geoid pixel; a null window or cursor gives
   * zero. At (2.25, 5.5) with v00=10, v10=14, v01=12, v11=16 the weights 0.375, 0.125, 0.375,
   * 0.125 give 3.75+1.75+4.5+2 = 12.
   */
  private double getGeoidOffset(RasterCursor cursor, ImageSampleRaster raster, double geoidX, double geoidY) {
    if (raster == null) return 0;
    if (cursor == null) return 0;

    // grab clamps coordinates into the window before calling, so these checks only catch positions
    // outside it.
    if (geoidX<0||geoidX>=raster.getWidth())
      throw new RuntimeException("GeoidOffsetImage : Invalid pixel x "+geoidX+" for width "+raster.getWidth());
    if (geoidY<0||geoidY>=raster.getHeight())
      throw new RuntimeException("GeoidOffsetImage : Invalid pixel y "+geoidY+" for height "+raster.getHeight());
    int i=(int)geoidX, j=(int)geoidY;
    double wx=geoidX-i, wx2=1.0-wx;
    double wy=geoidY-j, wy2=1.0-wy;
    // On the last column or row the missing neighbours copy edge values, so interpolation falls
    // back to linear along one axis, or to the single corner sample.
    boolean flagX=(i+1)<raster.getWidth();
    boolean flagY=(j+1)<raster.getHeight();
    float v00=raster.getFloat4(cursor.setPosition(i,j),0);
    float v01=v00, v10=v00, v11=v00;
    if (flagX&&flagY) {
      v10=raster.getFloat4(cursor.setPosition(i+1,j),0);
      v01=raster.getFloat4(cursor.setPosition(i,j+1),0);
      v11=raster.getFloat4(cursor.setPosition(i+1,j+1),0);
    } else if (flagX) {
      v10=raster.getFloat4(cursor.setPosition(i+1,j),0);
      v01=v00; v11=v10;
    } else if (flagY) {
      v01=raster.getFloat4(cursor.setPosition(i,j+1),0);
      v10=v00; v11=v01;
    }
    return wx2*wy2*v00+wx*wy2*v10+wx2*wy*v01+wx*wy*v11;
  }

  @Override
  public final BufferedImage asBufferedImage() throws Exception
  {
    return heightRaster.asBufferedImage();
  }

  @Override
  public final void close(boolean flush)
  {
    // Both fields are nulled after closing, so a second close does nothing.
    if (heightRaster!=null) heightRaster.close(flush);
    heightRaster=null;
    if (geoidImage!=null) geoidImage.close(flush);
    geoidImage=null;
  }

  //******************************************************************
}

//**************************************************************
