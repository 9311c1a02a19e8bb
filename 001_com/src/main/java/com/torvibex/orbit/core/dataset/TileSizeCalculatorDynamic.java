package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.message.Message;

/**
 * A dynamic tileSize calculator with customized min tiles size and target
 * grid size.
 * The tileSize is the longest side of the dataset bounds, divided by
 * the target grid size.
 * The min tile size is expressed in meters: it is measured in a local
 * metric CRS and converted to the dataset CRS. If the calculated tileSize
 * is lower, the min tile size value is used.
 *
 */
public class TileSizeCalculatorDynamic extends TileSizeCalculator {


    /** The min size of a tile in meters */
    private double minTileSize;

    /** The targeted number of cells */
    private int targetGridSize;


    /**
     * Default constructor
     */
    public TileSizeCalculatorDynamic(int targetGridSize, double minTileSize){
        this.minTileSize = minTileSize;
        this.targetGridSize = targetGridSize;
        Message.print("TileSizeCalculatorDynamic","Minimum tileSize: "+minTileSize);
        Message.print("TileSizeCalculatorDynamic","Target grid size: "+this.targetGridSize);
    }

    /**
     * Initialize the tileSize calculator.
     * Default value for minTileSize (in meters): 100.
     * Default value for targetGridSize: 25.
     *
     * @return A new instance of the default TileSizeCalculator
     */
    public static TileSizeCalculatorDynamic createDefault(){
        return new TileSizeCalculatorDynamic(25, 100);
    }

    /**
     * Calculate tileSize : equal to the longest side dataset divided by the target grid size.
     * The value must be always bigger than the minTileSize (in meters).
     * @param dataSet The target dataset
     * @return The tileSize
     * @throws Exception
     */
    @Override
        public double getTileSize(DataSet dataSet)  throws Exception {

        String crs;
        double d;
        SpatialBounds b;
        String local;
        double ret;

        crs = dataSet.getDataSetDescription().getCRS();
        b = dataSet.getBounds();

        // The -1 makes TileCachedDataSet leave its grid unbuilt, so the dataset lists no blocks.
        if (!b.isValid()) {
            return -1;
        }

        local = null;
        try {
            // A metric plane centred on the dataset, used to express minTileSize in dataset CRS
            // units at that location.
            local=LocalGeoGraphicPlane.createMetricCRS(crs,b.getCenter3D());

            CRSCoordinate p1, p2;
            p1 = new CRSCoordinate(local, new Coord2dDouble(0, 0)).transformTo(crs);
            // The distance between these two points is minTileSize meters converted to dataset
            // units. It is used as the lower bound.
            p2 = new CRSCoordinate(local, new Coord2dDouble(minTileSize, 0)).transformTo(crs);

            d = CoordinateUtils.distance2D(
                p1.getCoordinate(), p2.getCoordinate());
            double l = Math.max(b.getSizeX(),b.getSizeY());

            // Example: bounds 1000 by 400 with target 25 gives round(40) = 40. If d is 100, the
            // result is 100. Rounding to whole units can give 0 in small-unit CRSs, and then d is
            // used.
            ret = Math.max(d, Math.round(l/targetGridSize));
            Message.print("TileSizeCalculatorDynamic","Dataset bounds: "+b+" (crs "+crs+")");
            Message.print("TileSizeCalculatorDynamic","Calculated tileSize: "+ret);
        } finally{
            // The temporary local CRS is dropped even when a transform throws.
            if (local!=null) {
                LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(local), true);
            }
        }

        return ret;
    }
}
