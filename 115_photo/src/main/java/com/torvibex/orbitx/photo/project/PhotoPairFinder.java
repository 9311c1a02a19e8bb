package com.torvibex.orbitx.photo.project;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.tool.message.Message;

/**
 * Finds the stereo pair of photos of a project that see a point best: the two photos whose image
 * holds the point closest to its centre, ordered left to right as seen by the first one.
 */
public final class PhotoPairFinder {
    private final PhotoProject project;
    private final CRSCoordinate point;

    /**
     * @param project The photo project.
     * @param point The point.
     */
    public PhotoPairFinder(PhotoProject project, CRSCoordinate point) {
        this.project = project;
        this.point = point;
    }

    /**
     * @return The left and the right photo, or null when fewer than two photos see the point.
     */
    public DataSetObject[] getPhotoPair() throws Exception {
        final BufferPixelPosition pixel = BufferPixelPosition.create();
        final int[] best = { -1, -1 };
        final double[] bestScore = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
        final PhotoProjection[] bestProjection = new PhotoProjection[2];
        for (int i = 0; i < project.getPhotoCount(); i++) {
            final PhotoProjection projection = PhotoProject.createPhotoProjection(project.getPhoto(i), (java.awt.Dimension) null, null);
            final PhotoCamera camera = projection.getCamera();
            if ((camera.getWidth() <= 0) || (camera.getHeight() <= 0)) continue;
            final OPoint3D world = OPoint3D.fromCoordinate(point.transformTo(projection.getPositionCRS()).getCoordinate(), false);
            if (!projection.getPixelPositionWorld(world, pixel, true)) continue;
            // Distance to the image centre, in image sizes
            final double score = Math.hypot(pixel.fx / camera.getWidth() - 0.5, pixel.fy / camera.getHeight() - 0.5);
            if (score < bestScore[0]) {
                best[1] = best[0];
                bestScore[1] = bestScore[0];
                bestProjection[1] = bestProjection[0];
                best[0] = i;
                bestScore[0] = score;
                bestProjection[0] = projection;
            }
            else if (score < bestScore[1]) {
                best[1] = i;
                bestScore[1] = score;
                bestProjection[1] = projection;
            }
        }
        if (best[1] < 0) {
            Message.print("PhotoPairFinder", "Found no photo pair at " + point);
            return null;
        }
        // The photo further to the right of the first one is the right photo
        final OPoint3D right = bestProjection[0].getRightVector();
        final double side0 = right.dotProduct(bestProjection[0].getPosition()), side1 = right.dotProduct(bestProjection[1].getPosition());
        final int left = (side0 <= side1) ? 0 : 1;
        Message.print("PhotoPairFinder", "Found photo pair " + best[left] + "," + best[1 - left] + " at " + point);
        return new DataSetObject[] { project.getPhoto(best[left]), project.getPhoto(best[1 - left]) };
    }
}
