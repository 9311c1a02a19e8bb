/*
 * Holds one grid's header records as parsed by GSBHeader, together with the size and transforms
 * derived from them. computeTransform turns the bounds and steps into a width, a height, and a
 * pixel-to-coordinate transform with its inverse, all of which GSBReader reads.
 */
package com.torvibex.toolx.image.ext.gsb;

import com.torvibex.tool.Transforms;
import com.torvibex.tool.message.Message;

import java.awt.geom.AffineTransform;

final class GridHeader {

    private GSBHeader owner = null;

    String subName = null;
    String parent = null;
    String created = null;
    String updated = null;
    double southLat = 0.0;
    double northLat = 0.0;
    double eastLong = 0.0;
    double westLong = 0.0;
    double latStep = 0.0;
    double longStep = 0.0;
    int sampleCount = 0;
    long headerOffset = 0L;
    long dataOffset = 0L;

    int width = 0;
    int height = 0;
    AffineTransform transform = null;
    AffineTransform inverseTransform = null;

    GridHeader(GSBHeader owner) {
        this.owner = owner;

        subName = null;
        parent = null;
        created = null;
        updated = null;
        southLat = 0.0;
        northLat = 0.0;
        eastLong = 0.0;
        westLong = 0.0;
        latStep = 0.0;
        longStep = 0.0;
        sampleCount = 0;
        headerOffset = 0L;
        dataOffset = 0L;
    }

    final void computeTransform() {
        // Compute raster transform

        westLong = -westLong;
        // Together with the west flip above, these lines negate the longitude values in place, so
        // a second call would undo the flip.
        eastLong = -eastLong;
        longStep = -longStep;
        // The counts include both edges. For example, west 10, east 5 and step 1 become -10, -5
        // and -1, giving width = 1 + round(-5 / -1) = 6.
        width = 1+(int)Math.round((westLong-eastLong)/longStep);
        height = 1+(int)Math.round((northLat-southLat)/latStep);
        if (width*height != this.sampleCount) {
            throw new RuntimeException("GridHeader : Found " + width + "x" + height +
                    " samples, expected " + this.sampleCount);
        }
        double unitScale = owner.getUnitScale();
        Message.print("GridHeader", "Grid west long: " + westLong + " " + owner.gsType + " (" + unitScale * westLong + ")");
        Message.print("GridHeader", "Grid east long: " + eastLong + " (" + unitScale * eastLong + ")");
        Message.print("GridHeader", "Grid south lat: " + southLat + " (" + unitScale * southLat + ")");
        Message.print("GridHeader", "Grid north lat: " + northLat + " (" + unitScale * northLat + ")");
        Message.print("GridHeader", "Grid step long: " + longStep);
        Message.print("GridHeader", "Grid step lat: " + latStep);
        Message.print("GridHeader", "Grid width: " + width);
        Message.print("GridHeader", "Grid height: " + height);
        // Column i maps to unitScale * (eastLong + i * longStep) and row j maps to unitScale *
        // (southLat + (j - 1) * latStep), so row 1, not row 0, lands on southLat.
        this.transform = new AffineTransform(unitScale * longStep, 0.0, 0.0, unitScale * latStep,
                unitScale * (eastLong - 0.0 * longStep), unitScale * (southLat - 1.0 * latStep));
        this.inverseTransform = Transforms.createInverse(this.transform);
    }
}
