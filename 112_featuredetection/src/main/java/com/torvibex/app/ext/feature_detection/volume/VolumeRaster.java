/*
 * Builds a cut/fill raster that holds the height difference between a surface dataset and a ground
 * reference, which is a second dataset or a fixed height. The raster can be limited to a 2D fence,
 * and each cell's volume is added to MDouble totals owned by the caller. The constructor does all
 * of the work: it derives bounds, cell size, raster size and geotransform, then creates Surface
 * samplers on that grid. It calls computeRaster to fill the grid and wraps the grid in a
 * RasterImage. After that, getColorImage and export colour the values between maxCut and maxFill,
 * which computeRaster sets. export can write a raw raster with a legend, a coloured picture and a
 * TIN, each on request.
 */
package com.torvibex.app.ext.feature_detection.volume;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialImage;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.AttributeQuery;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.modifier.ValueRange;
import com.torvibex.orbit.core.render.renderer.AreaRenderer;
import com.torvibex.orbit.core.render.renderer.ImageRenderer;
import com.torvibex.orbit.core.render.style.ImageStyle;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.operation.ThematicColorOperation;
import com.torvibex.tool.image.raster.DoubleRaster;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class is used to calculate and manage raster for volume.
 */
public final class VolumeRaster {
  
  /**
   * Fully transparent colour; the legend maps the invalid-height sentinel to it.
   */
  private static final Color    TRANSPARENT    = new Color(0, 0, 0, 0);
  
  private I_DataSet             surfaceDataSet;
  
  private Surface               surface;
  
  /**
   * Used as the ground height of every cell only when no ground dataset is given.
   */
  private double                groundHeight;
  
  private I_DataSet             groundDataSet;
  
  private Surface               groundSurface;
  
  private SPath                 fence2D;
  
  /**
   * Area built from the fence; computeRaster tests cell centres against it, while the fence path
   * itself only supplies the bounds.
   */
  private Area                  fenceArea;
  
  /**
   * Cell edge length in dataset units, the same in x and y; computed from the bounds when the
   * constructor receives 0.
   */
  private double                cellSize;
  
  /**
   * Caller-owned totals; this class only increases them and never resets them, so a reused holder
   * adds up several runs.
   */
  private MDouble               fillVolume;
  
  /**
   * Receives negative volumes, so the cut total grows toward minus infinity.
   */
  private MDouble               cutVolume;
  
  private String                rasterCRS;
  
  private int                   width          ;
  
  private int                   height         ;
  
  private AffineTransform       geoTransform   ;
  
  /**
   * Sentinel for cells without a value, taken from TIN.INVALID_HEIGHT; cells outside the fence
   * keep it too.
   */
  private double                invalidHeight  ;
  
  private DoubleRaster          raster;
  
  private RasterImage           rasterImage;
  
  /**
   * Largest positive difference; stays 0 if no cell is above the ground.
   */
  private double                maxFill;
  
  /**
   * Most negative difference; stays 0 if no cell is below the ground.
   */
  private double                maxCut;

  /**
   * Centre x, y and surface height of each valid cell, in row-major order.
   */
  private ArrayList<OPoint3D>   positions;
  
  /**
   * - tolerance: A positive number.
   * Don't show any cut or fill as long as the magnitude is less than tolerance.
   * Fill = surface is above the ground
   * Cut = surface is below the ground
   * @param cellSize: Used to specify the raster cell size. 
   * If equal to 0, the cell size will be automatically decided 
   * so that the resulting raster has about 1000x1000 cells.
   */
  public VolumeRaster(I_DataSet surfaceDataSet, double groundHeight, I_DataSet groundDataSet, double tolerance, SPath fence2D, double cellSize,
      MDouble fillVolume, MDouble cutVolume) throws Exception {
    Message.print("VolumeRaster", "Start calculating volume");
    this.surfaceDataSet = surfaceDataSet;
    this.groundHeight = groundHeight;
    Message.print("VolumeRaster", "Ground height : " + this.groundHeight);
    this.groundDataSet = groundDataSet;
    this.fence2D = fence2D;
    this.cellSize = cellSize;
    this.fillVolume = fillVolume;
    this.cutVolume = cutVolume;
    if (this.fence2D != null) {
      this.fenceArea = new Area(this.fence2D);
    }
    SpatialBounds bounds;
    // With a fence the raster covers only the fence bounds; otherwise it covers the whole surface
    // dataset.
    if (this.fence2D != null) {
      bounds = this.fence2D.addBounds(new SpatialBounds());
    }
    else {
      bounds = this.surfaceDataSet.getBounds();
    }
    Message.print("VolumeRaster", "Raster area bounds are " + bounds);
    if (cellSize == 0.0) {
      // Picks a square cell so the area holds about one million cells, e.g. a 2000 by 500 extent
      // gives sqrt(1000000 / 1000000) = 1.0, so the raster is 2000 x 500.
      this.cellSize = Math.sqrt(bounds.getSizeX() * bounds.getSizeY() / 1000.0 / 1000.0);
      Message.print("VolumeRaster", "Calculated default cell size " + this.cellSize
          + " for raster area " + "(" + bounds.getSizeX() + "," + bounds.getSizeY() + ")");
    }
    this.rasterCRS = this.surfaceDataSet.getDataSetDescription().getCRS();
    Message.print("VolumeRaster", "Raster CRS is " + this.rasterCRS);

    this.invalidHeight = TIN.INVALID_HEIGHT;
    // Raster size and transformation
    this.width = (int) (bounds.getSizeX() / this.cellSize);
    this.height = (int) (bounds.getSizeY() / this.cellSize);
    Message.print("VolumeRaster", "Raster size is " + this.width + "x" + this.height);
    // Maps pixel (col, row) to x = minX + col * cellSize and y = maxY - row * cellSize, so row 0
    // lies at the top (maximum y).
    this.geoTransform = new AffineTransform(this.cellSize, 0.0, 0.0, -this.cellSize, bounds.getMinX(), bounds.getMaxY());
    Message.print("VolumeRaster", "Raster geo-transform is " + this.geoTransform);

    // Surface extraction
    Message.print("VolumeRaster", "Creating surface");
    // Surface and ground are built on the same grid and transform, so both samples for a cell come
    // from the same location.
    surface = Surface.create(this.surfaceDataSet, this.geoTransform, this.width, this.height, this.invalidHeight);
    
    if (groundDataSet != null) {
      Message.print("VolumeRaster", "Creating ground surface");
      this.groundSurface = Surface.create(this.groundDataSet, this.geoTransform, this.width, this.height, this.invalidHeight);
    }

    // Compute the cut and fill
    computeRaster(tolerance);
    // Create an image
    this.rasterImage = new RasterImage(this.raster, this.raster.getColorModel(), this.geoTransform);

    Message.print("VolumeRaster", "- Created volume -");
  }
  
  private void computeRaster(double tolerance) throws Exception {
    // Row-major grid indexed as row * width + col, filled with the sentinel so skipped or
    // unsampled cells stay invalid.
    double[] data = new double[this.height * this.width];
    for (int i = 0; i < data.length; ++i) {
      data[i] = this.invalidHeight;
    }

    // These objects are allocated once and reused for every cell; the loop sets only coord2D and
    // passes coord to the surfaces.
    Point2D.Double point = new Point2D.Double();
    Coord3dDouble coord2D = new Coord3dDouble(0.0, 0.0, 0.0);
    CRSCoordinate coord = new CRSCoordinate(this.rasterCRS, coord2D);
    int numInvalidSurface = 0;
    int numInvalidGroundSurface = 0;
    int numValid = 0;
    this.maxCut = 0.0;
    this.maxFill = 0.0;
    this.positions = new ArrayList<OPoint3D>();
    for (int row = 0; row < this.height; ++row) {
      for (int col = 0; col < this.width; ++col) {
        // Adding 0.5 samples the cell centre, e.g. with cellSize 2, minX 100 and maxY 50, cell (0,
        // 0) maps to (101, 49).
        point.x = col + 0.5;
        point.y = row + 0.5;
        geoTransform.transform(point, point);
        // A cell is used only when its centre lies inside the fence, so cells cut by the fence
        // edge may be left out.
        if (this.fenceArea == null || this.fenceArea.contains(point.x, point.y)) {
          coord2D.setX(point.x);
          coord2D.setY(point.y);

          double cutFill;
          double surfaceHeight = this.surface.getSurfaceHeight(coord, this.invalidHeight);
          double groundSurfaceHeight = this.groundHeight;
          if (this.groundSurface != null) {
            groundSurfaceHeight = this.groundSurface.getSurfaceHeight(coord, this.invalidHeight);
          }
          // A cell missing both heights is counted in both invalid counters; cells outside the
          // fence are not counted at all.
          if (surfaceHeight == this.invalidHeight) {
            ++numInvalidSurface;
          }
          if (groundSurfaceHeight == this.invalidHeight) {
            ++numInvalidGroundSurface;
          }
          if (surfaceHeight != this.invalidHeight && groundSurfaceHeight != this.invalidHeight) {
            cutFill = surfaceHeight - groundSurfaceHeight;
            // Don't show any cut or fill as long as the magnitude is less than tolerance.
            if (Math.abs(cutFill) < tolerance) {
              // E.g. with tolerance 0.05, a difference of 0.03 becomes 0 but still counts as
              // valid; -0.08 is kept.
              cutFill = 0.0;
            }
            data[row * this.width + col] = cutFill;
            ++numValid;

            if (cutFill > 0.0 && cutFill > this.maxFill) {
              this.maxFill = cutFill;
            }
            if (cutFill < 0.0 && cutFill < this.maxCut) {
              this.maxCut = cutFill;
            }
            // Volume is the difference times the cell area, e.g. 0.5 on 2-unit cells adds 2.0 to
            // fill and -0.5 adds -2.0 to cut; a zero difference adds 0 to fill.
            double volume =  cutFill * cellSize * cellSize;
            if (volume < 0) {
              this.cutVolume.increase(volume);
            }
            else {
              this.fillVolume.increase(volume);
            }
            // Stores the surface height, not the difference.
            OPoint3D position = new OPoint3D(coord2D.getX(), coord2D.getY(), surfaceHeight, false);
            this.positions.add(position);
          }
        }
      }
    }
    Message.print("VolumeRaster", "Created raster");
    Message.print("VolumeRaster", "Found " + numValid + " valid pixels");
    Message.print("VolumeRaster", "Found " + numInvalidSurface + " invalid surface pixels");
    Message.print("VolumeRaster", "Found " + numInvalidGroundSurface + " invalid ground-surface pixels");
    Message.print("VolumeRaster", "Maximum fill is " + this.maxFill);
    Message.print("VolumeRaster", "Maximum cut is " + this.maxCut);
    ImageSampleModel sampleModel = new ImageSampleModel(1, 1, 109, 5, false);
    ImageColorModel colorModel = new ImageColorModel(new String[]{"Gray"}, null, this.invalidHeight, this.invalidHeight, false);
    this.raster = new DoubleRaster(sampleModel, colorModel, this.width, this.height, data);
  }

  private RasterImage applyColorTheme(RasterImage image, Color cutColor, Color fillColor) throws Exception {
    // A single theme spans maxCut to maxFill, running from cutColor to fillColor.
    ThematicColorOperation.Theme theme = new ThematicColorOperation.Theme(this.maxCut, this.maxFill, cutColor.getRGB(), fillColor.getRGB());
    ThematicColorOperation operation = new ThematicColorOperation(0, Color.WHITE.getRGB(), new ThematicColorOperation.Theme[] { theme });
    SpecialSamples specialSamples = image.getColorModel().getSpecialSamples();
    ArrayList<String> operationInfo = new ArrayList<String>();
    ImageSampleRaster raster = operation.process(0, 0, image.getWidth(), image.getHeight(), 
        new ImageSampleRaster[] { image.getRaster() }, specialSamples, operationInfo)[0];
    // Reuses the source transform so the coloured image keeps the same georeference.
    return new RasterImage(raster, raster.getColorModel(), this.geoTransform);
  }
  
  
  public final SPath getFence2D() {
    return this.fence2D;
  }
  
  public final I_DataSet getSurfaceDataSet() {
    return this.surfaceDataSet;
  }
  
  public final I_DataSet getGroundDataSet() {
    return this.groundDataSet;
  }
  
  public final double getGroundHeight() {
    return this.groundHeight;
  }

  public final String getRasterCRS() {
    return this.rasterCRS;
  }
  
  public final RasterImage getRasterImage() {
    return this.rasterImage;
  }

  public final ArrayList<OPoint3D> getPositions() {
    ArrayList<OPoint3D> guidePositions = new ArrayList<OPoint3D>();
    int size = this.positions.size();
    int limit = 50000;
    // Steps through the list with a stride of size / 50000 + 1, which never returns more than
    // 50000 points, e.g. 120000 positions give stride 3 and 40000 points; fewer than 50000
    // positions give stride 1 and all of them.
    int diff = size / limit + 1;
    Message.print("VolumeRaster", "Number of 3D-positions : " + size + " (increment : " + diff + ")");
    for (int i = 0; i < size; i += diff) {
      guidePositions.add(this.positions.get(i));
    }
    Message.print("VolumeRaster", "New list of 3D-positions : " + guidePositions.size());
    return guidePositions;
  }

  public final BufferedImage getColorImage(Color cutColor, Color fillColor) throws Exception {
    // Null only if rasterImage was never set; the constructor always sets it before returning.
    if (this.rasterImage == null) {
      return null;
    }
    RasterImage image = this.applyColorTheme(this.rasterImage, cutColor, fillColor);
    return image.asBufferedImage();
  }

  public final void export(Color cutColor, Color fillColor, String rasterFile, String pictureFile, String tinFile) throws Exception {
    // Save to raster file
    if (rasterFile != null) {
      Message.print("VolumeRaster", "Saving raster to '" + rasterFile + "'");
      Properties parameters = new Properties();
      ImageWriteManager.setTransform(parameters, this.rasterImage.getGeoTransform());
      // Writes the raw differences and puts the transform both into the writer parameters and into
      // a georeference sidecar file.
      ImageWriteManager.write(rasterFile, this.rasterImage, parameters, null);
      GeoreferenceFile.write(rasterFile, this.rasterImage.getGeoTransform());
      DataSetCRS.setResourceCRS(rasterFile, this.rasterCRS);
      // The legend file has the raster's name with the extension olg.
      String legendFile = Files.replaceExtension(rasterFile, "olg");
      String title = "Volume Cut/Fill Legend";
      LegendSetup legendSetup;
      {
        ImageRenderer style = new ImageRenderer();
        ModifierSet modifierSet = new ModifierSet();
        legendSetup = new LegendSetup(1, style, modifierSet);
        ParameterManager parameterManager = style.getParameterManager();
        Modifier modifier = Modifier.createColorModifier(parameterManager, "Image.ThematicColor", Color.WHITE);
        modifier.setAttributeQuery(AttributeQuery.create("{MetaAttributes}", 
            SpatialImage.META_SAMPLEVALUE.getName()));
        modifierSet.add(modifier);
        // The sentinel value is drawn transparent so invalid cells do not hide what lies beneath
        // them.
        modifier.addValueRange(new ValueRange(0, SpatialImage.META_SAMPLEVALUE, invalidHeight, invalidHeight, 
            ImageStyle._THEMATIC_COLOR, TRANSPARENT, TRANSPARENT, null));
        // Real values map onto the same maxCut..maxFill range and colours as applyColorTheme.
        modifier.addValueRange(new ValueRange(0, SpatialImage.META_SAMPLEVALUE, maxCut, maxFill, 
            ImageStyle._THEMATIC_COLOR, cutColor, fillColor, null));
      }
      Legend legend = new Legend("Volume", false, new LegendSetup[] { legendSetup });
      LegendStore.writeLegend(legendFile, title, legend, false);
    }
    // Save to image file
    if (pictureFile != null) {
      Message.print("VolumeRaster", "Saving image to '" + pictureFile + "'");
      // The picture uses the same thematic colouring as getColorImage.
      RasterImage image = this.applyColorTheme(this.rasterImage, cutColor, fillColor);
      Properties parameters = new Properties();
      ImageWriteManager.setTransform(parameters, image.getGeoTransform());
      ImageWriteManager.write(pictureFile, image, parameters, null);
      GeoreferenceFile.write(pictureFile, image.getGeoTransform());
      DataSetCRS.setResourceCRS(pictureFile, this.rasterCRS);
    }
    // Save to TIN file
    if (tinFile != null) {
      Message.print("VolumeRaster", "Saving TIN to '" + tinFile + "'");
      Model model = Model.create(TIN.createModelDefinition());
      // Triangles come from the difference buffer, so the TIN's heights are cut/fill values, not
      // surface heights.
      TIN.addTrianglesFromRaster(model, this.raster.getDoubleBuffer(), this.width, this.height, this.invalidHeight, this.geoTransform);
      DataSetDescription dataSetDescription = new DataSetDescription(tinFile);
      DataSetPermissions dataSetPermissions = DataSetPermissions.FULL_EDITING;
      Model[] models = new Model[] { model };
      AreaRenderer style = new AreaRenderer();
      ModifierSet modifierSet = new ModifierSet();
      LegendSetup legendSetup = new LegendSetup(1, style, modifierSet);
      ParameterManager parameterManager = style.getParameterManager();
      // The fill colour is cutColor and the gradient colour is fillColor.
      modifierSet.add(Modifier.createColorModifier(parameterManager, "Fill.Color", cutColor));
      modifierSet.add(Modifier.createColorModifier(parameterManager, "Fill.GradientColor", fillColor));
      Legend legend = new Legend("Volume", false, new LegendSetup[] { legendSetup });
      MemoryDataSet dataSet = new MemoryDataSet(dataSetDescription, dataSetPermissions, models, legend);
      // The TIN is saved in the surface's CRS and marked as type TIN3D.
      dataSet.getDataSetDescription().setCRS(this.rasterCRS);
      dataSet.getDataSetDescription().setDataType("TIN3D");
      dataSet.saveFile(tinFile, true, true);
    }
  }
  
}
