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
            // The lookup key depends only on the source projection, so one local CRS is shared by
            // every centre given with that projection.
            String photoLocalCRSName = "local:" + projection;
            //look for this local crs in the CRSFactory
            CRS photoLocalCRS = CRSFactory.findDynamicCRSByName(photoLocalCRSName);
            // Once a local CRS with this name exists, it is returned as is and the given
            // coordinate is ignored. The plane stays at the first centre it was created for.
            if (photoLocalCRS != null) {
                return photoLocalCRS.getCode() + "";
            }
            //transform center to 4326
            Coordinate trs4326 = new CRSTransform(projection, "4326").transform(coordinate);
            double center4326X = trs4326.getX();
            double center4326Y = trs4326.getY();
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
