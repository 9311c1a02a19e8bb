package com.torvibex.app.ext.mapping.util.pointcloud;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * A mapping session: the user clicks an object in a photo of a mapping resource and the object is
 * measured in the resource's point cloud, as the panorama and oblique viewers do it.
 */
class MappingSessionTest {

    @Test
    void objectClickedInThePhotoIsMeasuredInThePointCloud(@TempDir File resource) throws Exception {
        /* The resource: a 200 x 100 photo of its planar camera and the facade point cloud. */
        File camera = new File(resource, "planar1");
        camera.mkdirs();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", new File(camera, "img_001.jpg"));
        File opc = Facade.write(resource);

        ArrayList<File> imageTypes = MappingUtil.getImageTypeDirectories(resource);
        assertEquals(1, imageTypes.size());
        Integer[] size = MappingUtil.getWidthAndHeightOfFirstImageFile(imageTypes.get(0), ".jpg");
        assertArrayEquals(new Integer[] {200, 100}, size);

        /* The photo was taken 5 m before the facade, 1.5 m high, looking north with a 60 degree view. */
        Coord3dDouble position = new Coord3dDouble(155005, Facade.Y - 5, 1.5);
        ViewProjection photo = new ViewProjection(new OPoint3D(position.getX(), position.getY(), position.getZ(), false), Facade.CRS, 0, 0, 0,
                ViewRasterPerspective.create(1, size[0], size[1], ViewRasterPerspective.getPixelSizeForFOV(size[0], 60, 1)));
        /* The object is at pixel (150, 30), right of and above the photo centre. */
        double pan = photo.getPanAt(150, 30);
        double tilt = photo.getTiltAt(150, 30);

        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            I_DataSet cloud = Facade.open(client, opc);
            PointCloudMeasurement object = new LocalPointCloud(cloud).getIntersection(Facade.CRS, position, pan, tilt);

            /* The ray through the pixel meets the facade plane 5 m north. */
            assertNotNull(object);
            double range = 5 / (Math.cos(Math.toRadians(tilt)) * Math.cos(Math.toRadians(pan)));
            Coord3dDouble p = object.getPosition();
            assertEquals(Facade.CRS, object.getCRS());
            assertEquals(Facade.Y, p.getY(), 0.05);
            assertEquals(155005 + range * Math.cos(Math.toRadians(tilt)) * Math.sin(Math.toRadians(pan)), p.getX(), 0.05);
            assertEquals(1.5 + range * Math.sin(Math.toRadians(tilt)), p.getZ(), 0.05);
            assertEquals(0, object.getDistance(), 0.05);

            /* The ground under the object is the foot of the facade. */
            assertEquals(0.0, GroundHeight.calculateGroundHeight(cloud, Facade.CRS, p.getX(), p.getY(), 0.5), 1e-6);

            /* The object in WGS84, as the mapping service reports it. */
            object.transformTo("4326");
            assertEquals("4326", object.getCRS());
            assertEquals(5.387, object.getPosition().getX(), 0.001);
            assertEquals(52.155, object.getPosition().getY(), 0.001);
        } finally {
            client.close();
        }
    }
}
