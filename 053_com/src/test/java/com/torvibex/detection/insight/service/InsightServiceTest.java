/*
 * Tests InsightService against scene XML files written into a temporary directory: convert turns a
 * scene's 3D boxes into a box dataset in a UTM CRS, read2DBoxes collects the 2D boxes of its
 * photos, and export writes box bounds back into a scene. The OVF driver is registered around each
 * test so the .ovf targets can be written and reopened through an Orbit client, which the reading
 * test closes in a finally block.
 */
package com.torvibex.detection.insight.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvibex.detection.insight.model.Insight2DBox;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.tool.XMLDocuments;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * Import of insight scenes: the 3D boxes of a scene into a box dataset, and the 2D boxes found
 * in its photos.
 */
class InsightServiceTest {

    @TempDir
    Path dir;

    @BeforeEach
    void register() {
        // Added before and removed after each test, so this class does not leave the driver
        // registered.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    @AfterEach
    void unregister() {
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    /**
     * Builds one Object3D element with an id, a label id and an axis-aligned box given by its six
     * bounds, nested in RotatedBox3D and Box3D.
     */
    private static String box(String id, String label, double xmin, double ymin, double zmin, double xmax, double ymax, double zmax) {
        return "<Object3D><Id>" + id + "</Id><LabelInfo><LabelId>" + label + "</LabelId></LabelInfo>"
                + "<RotatedBox3D><Box3D><xmin>" + xmin + "</xmin><ymin>" + ymin + "</ymin><zmin>" + zmin + "</zmin>"
                + "<xmax>" + xmax + "</xmax><ymax>" + ymax + "</ymax><zmax>" + zmax + "</zmax></Box3D></RotatedBox3D></Object3D>";
    }

    private File write(String name, String xml) throws Exception {
        File file = dir.resolve(name).toFile();
        // Files.writeString writes UTF-8, matching the encoding the prepended XML declaration
        // names.
        Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml);
        return file;
    }

    @Test
    void convertsTheBoxesOfAScene() throws Exception {
        /* Two boxes in the east-north-up plane at 52.09 N, 5.12 E (UTM zone 31N). */
        File scene = write("scene.xml", "<Scene version=\"1.0\"><Learning><SRSDefinition>ENU:52.0907,5.1214</SRSDefinition><Objects3D>"
                + box("1", "7", -1.5, 2.0, 0.0, -0.5, 3.0, 2.5) + box("2", "3", 10.0, -4.0, 0.2, 12.0, -3.0, 1.2)
                + "</Objects3D></Learning></Scene>");
        File target = dir.resolve("boxes.ovf").toFile();

        // The first box centre is ((-1.5 + -0.5) / 2, (2.0 + 3.0) / 2) = (-1.0, 2.5) in the
        // east-north-up frame, which the bounds check below expects.
        InsightService.convert(scene.getPath(), -1, target.getPath(), true, null);

        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            I_DataSet dataSet = client.openDataSet(target.getPath());
            // The ENU origin lies in UTM zone 31N, so the dataset is written in 32631, with data
            // type box and its objects in model 1.
            assertEquals("32631", dataSet.getDataSetDescription().getCRS());
            assertEquals("box", dataSet.getDataSetDescription().getDataType());
            Model model = dataSet.getModel(1L);
            assertEquals(2, model.getObjectCount());

            /* The first box lies 1 m west and 2.5 m north of the origin, 0 to 2.5 m high. */
            SpatialInformationObject first = model.findObject(1);
            // The scene's label id is kept as the text attribute LabelInfo.LabelId of the
            // Attributes set.
            assertEquals("7", first.getAttribute(model.getDefinition(), "Attributes", "LabelInfo.LabelId"));
            SpatialBounds bounds = first.getSpatialObjectBounds();
            CRSTransform toUtm = CRSTransform.create(CRS.getWGS84_2D(), CRSFactory.getCRS("32631"));
            // The ENU definition gives latitude first, but this coordinate is longitude then
            // latitude, so x is 5.1214.
            Coord3dDouble origin = toUtm.transform(new Coord2dDouble(5.1214, 52.0907));
            // The centre is compared to within 0.2 m, letting the ENU axes and the UTM grid differ
            // slightly, while the heights must match zmin and zmax to 1e-6.
            assertEquals(origin.getX() - 1.0, bounds.getCenter2D().getX(), 0.2);
            assertEquals(origin.getY() + 2.5, bounds.getCenter2D().getY(), 0.2);
            assertEquals(0.0, bounds.getMinZ(), 1e-6);
            assertEquals(2.5, bounds.getMaxZ(), 1e-6);
        } finally {
            client.close();
        }

        /* A scene of an unknown version writes nothing. */
        File other = write("other.xml", "<Scene version=\"9.0\"/>");
        File otherTarget = dir.resolve("other.ovf").toFile();
        InsightService.convert(other.getPath(), -1, otherTarget.getPath(), true, null);
        // An unknown scene version makes convert return without throwing and without creating the
        // target.
        assertFalse(otherTarget.exists());
    }

    @Test
    void reportsAVersion4ImportThatCannotBeSaved() throws Exception {
        File scene = write("scene4.xml", "<ContextScene version=\"4.0\"><SpatialReferenceSystems><SRS id=\"0\">"
                + "<Definition>ENU:52.0907,5.1214</Definition></SRS></SpatialReferenceSystems><Annotations><Objects3D>"
                + "<SRSId>0</SRSId><Objects><Object3D id=\"1\"><RotatedBox3D><Box3D><xmin>0</xmin><ymin>0</ymin><zmin>0</zmin>"
                + "<xmax>1</xmax><ymax>1</ymax><zmax>1</zmax></Box3D></RotatedBox3D></Object3D></Objects></Objects3D>"
                + "</Annotations></ContextScene>");
        /* The target folder is a plain file, so the dataset cannot be written. */
        File target = dir.resolve("scene4.xml").resolve("boxes.ovf").toFile();

        // The scene is valid but the target's parent is the scene file itself, so saving fails;
        // convert must throw and leave no target behind.
        assertThrows(Exception.class, () -> InsightService.convert(scene.getPath(), 7, target.getPath(), true, null));
        assertFalse(target.exists());
    }

    @Test
    void readsThe2DBoxesOfThePhotos() throws Exception {
        File scene = write("scene2d.xml", "<Scene version=\"1.0\">"
                + "<Shots><Shot id=\"4\"><ImagePath>photos/a.jpg</ImagePath></Shot></Shots>"
                + "<Learning><Labels><Label><Id>1</Id><Name>car</Name></Label></Labels><ObjectsInImages>"
                + "<ObjectsInImage><ImageId>4</ImageId><Objects2D>"
                + "<Object2D><LabelInfo><LabelId>1</LabelId><Confidence>0.9</Confidence></LabelInfo>"
                + "<Box2D><xmin>0.25</xmin><ymin>0.5</ymin><xmax>0.5</xmax><ymax>0.75</ymax></Box2D></Object2D>"
                + "<Object2D><LabelInfo><LabelId>9</LabelId></LabelInfo>"
                + "<Box2D><xmin>0.0</xmin><ymin>0.0</ymin><xmax>0.1</xmax><ymax>0.1</ymax></Box2D></Object2D>"
                + "<Object2D><Box2D><xmin>0.1</xmin><ymin>0.1</ymin></Box2D></Object2D>"
                + "</Objects2D></ObjectsInImage>"
                + "<ObjectsInImage><ImageId>5</ImageId><Objects2D><Object2D><Box2D><xmin>0</xmin><ymin>0</ymin><xmax>1</xmax><ymax>1</ymax></Box2D></Object2D></Objects2D></ObjectsInImage>"
                + "</ObjectsInImages></Learning></Scene>");

        // Of the four Object2D elements, the one without xmax and ymax is dropped, and so is the
        // one in image 5, which has no Shot; the box with the unknown label 9 is kept.
        ArrayList<Insight2DBox> boxes = InsightService.read2DBoxes(scene.getPath(), null);

        /* A box without all its bounds and the boxes of an unknown photo are left out. */
        assertEquals(2, boxes.size());
        Insight2DBox car = boxes.get(0);
        // The image path comes from the Shot whose id matches ImageId 4.
        assertEquals("photos/a.jpg", car.getImagePath());
        assertEquals("car", car.getLabelName());
        // The confidence is kept as the element's text.
        assertEquals("0.9", car.getConfidence());
        // Bounds are fractions of the image: for 4000 x 2000, x = 0.25 * 4000 = 1000, y = 0.5 *
        // 2000 = 1000, width = (0.5 - 0.25) * 4000 = 1000, height = (0.75 - 0.5) * 2000 = 500.
        assertEquals(new Rectangle(1000, 1000, 1000, 500), car.getPixelRectangle(new Dimension(4000, 2000)));
        // Label 9 has no Label entry, so this box has no label name.
        assertNull(boxes.get(1).getLabelName());
    }

    @Test
    void exportsTheBoxesBackIntoTheScene() throws Exception {
        File scene = write("scene.xml", "<Scene version=\"1.0\"><Learning><SRSDefinition>ENU:52.0907,5.1214</SRSDefinition><Objects3D>"
                + box("1", "7", -1.5, 2.0, 0.0, -0.5, 3.0, 2.5) + "</Objects3D></Learning></Scene>");
        File boxes = dir.resolve("boxes.ovf").toFile();
        // The box dataset is made by convert first, so export reads back what the import wrote.
        InsightService.convert(scene.getPath(), -1, boxes.getPath(), true, null);

        /* Each bound comes back, ymin and ymax apart. */
        File exported = dir.resolve("exported.xml").toFile();
        InsightService.export(scene.getPath(), boxes.getPath(), exported.getPath(), null);
        // With one box in the scene, the first element of each bound name belongs to that box.
        Document document = XMLDocuments.readDocument(exported.getPath());
        String[] names = {"xmin", "ymin", "zmin", "xmax", "ymax", "zmax"};
        double[] expected = {-1.5, 2.0, 0.0, -0.5, 3.0, 2.5};
        for (int i = 0; i < names.length; i++) {
            // Each exported bound must equal the original to within 0.01, so the trip into the UTM
            // dataset and back returns the ENU values.
            assertEquals(expected[i], Double.parseDouble(document.getElementsByTagName(names[i]).item(0).getTextContent()), 0.01,
                    names[i]);
        }
    }
}

