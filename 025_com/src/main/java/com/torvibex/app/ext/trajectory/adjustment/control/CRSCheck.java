package com.torvibex.app.ext.trajectory.adjustment.control;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.tool.message.Message;

/**
 * A collection of static util functions to check photo CRS.
 */
public final class CRSCheck {

    private static final String CRSCHECK = "CRSCheck";

    /**
     * Creates a LocalGeographicPlane CRS (micro local CRS) at the given location in the given projection
     * @param projection projection in which the crs should be created CRS on which to base the LocalGeoGraphicPlane
     * @param coordinate position of project center
     * @return new CRS for this projection
     */
    private static String createLocalCRS(String projection, Coordinate coordinate) {
        try {
            //transform center to 4326
            Coordinate trs4326 = new CRSTransform(projection, "4326").transform(coordinate);
            // The centre is rounded to 0.1 degree, so nearby centres (such as the points of one
            // trajectory) share one local CRS whose plane stays within a few km of each of them.
            double center4326X = Math.round(trs4326.getX() * 10) / 10.0;
            double center4326Y = Math.round(trs4326.getY() * 10) / 10.0;
            // The lookup key depends on the source projection and the rounded centre.
            String photoLocalCRSName = "local:" + projection + ":" + center4326X + "," + center4326Y;
            //look for this local crs in the CRSFactory
            CRS photoLocalCRS = CRSFactory.findDynamicCRSByName(photoLocalCRSName);
            // Once a local CRS with this name exists, it is returned as is, since it was created
            // for this same rounded centre.
            if (photoLocalCRS != null) {
                return photoLocalCRS.getCode() + "";
            }
            //convert center from degrees to radians: lambda (longitude), phi (latitude)
            double localLambda = center4326X * 0.017453292519943295;
            double localPhi = center4326Y * 0.017453292519943295;
            CRS localGeoGraphicPlan = LocalGeoGraphicPlane.createLocalCRS(photoLocalCRSName,
                    CRSFactory.getCRS("4326"), localLambda, localPhi, true);

            Message.print(CRSCHECK,"Created photo local CRS (" + localGeoGraphicPlan.getCode() + ") at ("
                    + center4326X + "," + center4326Y + ")");
            return localGeoGraphicPlan.getCode() + "";

        } catch (Exception e) {
            // Every failure, including one in the transform or the factory, reaches the caller
            // unchecked.
            throw new RuntimeException(CRSCHECK + " : Error while making local photo crs", e);
        }

    }

    /**
     * Checks if photo projection respects the unit necessary for photo projection
     * Igf not, creates a new crs working on this projection
     * @param projection     photo projection SRID
     * @param centerVector center of photo projection
     * @return Valid projection, which should be used a main
     *         photo projection (might be different from the original CRS, if creation of local CRS was necessary)
     */
    public static String getLocalCRS(String projection, Coordinate centerVector) {
            try {
                // Projected CRSs pass through unchanged. Only a non-projected CRS is replaced by
                // the code of a local plane.
                if (!CRS.getCRS(projection).isProjected()) {
                    Message.print(CRSCHECK,"Creating local CRS");
                    projection = createLocalCRS(projection, centerVector);
                } else {
                    Message.print(CRSCHECK,"Using projected CRS as local CRS");
                    //nothing to do, projection is fine
                }

            } catch (Exception e) {
                throw new RuntimeException(CRSCHECK + " : Error while getting local photo crs", e);
            }
            return projection;
    }
}
