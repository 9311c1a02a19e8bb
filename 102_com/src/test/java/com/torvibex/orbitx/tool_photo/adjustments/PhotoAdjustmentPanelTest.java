/*
 * Drives the photo adjustment panel as a user would, and separately checks the adjustment rules
 * without any user interface. The first test writes a project of two photos and a control point
 * file into a temporary directory and opens the panel through a proxy context. It selects the
 * camera, then replaces the measurement file with pixels projected by a camera turned 0.5 degree
 * further, and runs Calculate. The helpers all and find reach the controls by type and text in
 * depth-first order, so they depend on the labels and the order the panel builds.
 */
package com.torvibex.orbitx.tool_photo.adjustments;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The photo adjustment panel as a user works with it: the control points of the project are found
 * in the photos of the chosen camera, the user measures where they really are, and Calculate
 * adjusts the camera so that the control points land on the measured pixels. Needs a display (the
 * photo viewer of the panel).
 */
class PhotoAdjustmentPanelTest {

    /**
     * One CRS code is used by the photo project, by each projection and by the control point
     * resource, so photos and control points share a reference system.
     */
    private static final String CRS = "31370";

    /**
     * JUnit gives each test a fresh directory, which serves as the project directory for
     * photos.ovf and for the adjustment folder.
     */
    @TempDir
    Path dir;

    /** The camera of the photos: 2000 x 1000 pixels with a focal of 1000 pixels. */
    private static final PlanarCamera CAMERA = new PlanarCamera("cam", 2000, 1000, 0.5, 0.5, 0.1, 0.0001);

    /** Control points east of the photos, in the CRS of the project. */
    private static final double[][] CONTROLS = {{1050, 1990, 5}, {1050, 2010, 14}, {1060, 2000, 10}, {1045, 2020, 8}};

    /**
     * Adds the component and then each of its descendants, depth first and parent before children,
     * to out and returns out, so find picks the first match in that order.
     */
    private static List<Component> all(Component c, List<Component> out) {
        out.add(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                all(child, out);
            }
        }
        return out;
    }

    /**
     * With null text any component of the type matches. Otherwise a button must have exactly the
     * text, or a label must start with it. No match throws AssertionError naming the type and the
     * text.
     */
    private static <T> T find(Component root, Class<T> type, String text) {
        for (Component c : all(root, new ArrayList<Component>())) {
            if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
                    || (c instanceof JLabel && ((JLabel) c).getText().startsWith(text)))) {
                return type.cast(c);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " " + text);
    }

    /** The adjusted lever pan: the fourth cell of the row labelled "Lever Pan:". */
    private static String leverPan(Component root) {
        JLabel label = find(root, JLabel.class, "Lever Pan:");
        Container row = label.getParent();
        int index = java.util.Arrays.asList(row.getComponents()).indexOf(label);
        // index + 3 counts the label as the first cell, so the fourth cell is the adjusted value;
        // if the row's order changes, the cast fails or the wrong field is read.
        return ((JTextField) row.getComponent(index + 3)).getText();
    }

    /** The photo project dataset: two photos looking east from (1000, 2000) and (1000, 2010), 10 m up. */
    private ObjectWrapper[] photos(I_OrbitClient client) throws Exception {
        PhotoProject project = new PhotoProject("photos", CRS, PhotoProject.createModelDefinition());
        // Both photos sit at x 1000 with pan 90, so the control points at x 1045 to 1060 lie in
        // front of them.
        project.addPhoto("p1", "g", "p1.jpg", "0", new PhotoProjection(CAMERA, CRS, new OPoint3D(1000, 2000, 10, false), 90, 0, 0));
        project.addPhoto("p2", "g", "p2.jpg", "1", new PhotoProjection(CAMERA, CRS, new OPoint3D(1000, 2010, 10, false), 90, 0, 0));
        String file = dir.resolve("photos.ovf").toString();
        project.writeToFile(file);
        I_DataSet dataSet = client.openDataSet(file);
        Model model = dataSet.getModel(1);
        ObjectWrapper[] wrappers = new ObjectWrapper[model.getObjectCount()];
        for (int i = 0; i < wrappers.length; i++) {
            // Each object of model 1 is wrapped with the dataset and the model definition; these
            // wrappers are what the proxy context returns from getPhotoList.
            wrappers[i] = new ObjectWrapper((DataSet) dataSet, model.getDefinition(), model.getObject(i));
        }
        return wrappers;
    }

    /** The control points of the project: adjustment/control_points.ovf. */
    private void controlPoints() throws Exception {
        AttributeSetDefinition set = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        set.add(new AttributeDefinition("NAME", "", 8, null));
        // A 3D point model with one NAME attribute of width 8 holds the control points.
        ModelDefinition definition = new ModelDefinition(1, "Controls", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        for (int i = 0; i < CONTROLS.length; i++) {
            // Object ids run from 1, and names run c0 to c3 so that the index into CONTROLS
            // follows the c; the test later parses it back from the measurement file.
            model.addObject(new SpatialInformationObject(i + 1, SpatialPoint.create(CoordinateModel.CM_3D,
                    new Coord3dDouble(CONTROLS[i][0], CONTROLS[i][1], CONTROLS[i][2])), new AttributeSet[] {new AttributeSet(1, 1, new Object[] {"c" + i})}), false);
        }
        // createDirectories also succeeds when the adjustment folder already exists.
        File file = Files.createDirectories(dir.resolve("adjustment")).resolve("control_points.ovf").toFile();
        OVFFile.writeFile(file.getPath(), 1, false, false, false, new Model[] {model});
        // The written file gets the same CRS as the photos.
        DataSetCRS.setResourceCRS(file.getPath(), CRS);
    }

    @Test
    void calculateAdjustsTheCameraToTheMeasuredPixels() throws Exception {
        // Registering the OVF driver lets openDataSet read .ovf files; finally removes it again
        // after the client is closed.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            ObjectWrapper[] photos = photos(client);
            // canOpen stays false until adjustment/control_points.ovf exists, and becomes true
            // once controlPoints has written it.
            assertFalse(PhotoAdjustmentPanel.canOpen(dir.toFile()));
            controlPoints();
            assertTrue(PhotoAdjustmentPanel.canOpen(dir.toFile()));
            // The proxy answers only getProjectDirectory, getPhotoList and getCameraType; every
            // other Context method returns null.
            PhotoAdjustmentPanel.Context context = (PhotoAdjustmentPanel.Context) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {PhotoAdjustmentPanel.Context.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getProjectDirectory": return dir.toFile();
                            case "getPhotoList": return photos;
                            case "getCameraType": return "planar";
                            default: return null;
                        }
                    });
            PhotoAdjustmentPanel panel = new PhotoAdjustmentPanel(context);
            Component root = panel.getComponent();

            /* Choosing the camera finds the control points in its photos and keeps them in a file. */
            JComboBox<?> cameras = find(root, JComboBox.class, null);
            // Selecting index 1 finds each of the 4 control points in both photos, which gives 2 ×
            // 4 = 8 table rows and 8 lines in measure_cam.txt.
            cameras.setSelectedIndex(1);
            JTable table = find(root, JTable.class, null);
            assertEquals(2 * CONTROLS.length, table.getRowCount());
            File file = dir.resolve("adjustment/measure_cam.txt").toFile();
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            assertEquals(2 * CONTROLS.length, lines.size());

            /* The user measures each point where the photo shows it: the camera really looks 0.5 degree further right. */
            List<String> measured = new ArrayList<String>();
            BufferPixelPosition pixel = BufferPixelPosition.create();
            for (String line : lines) {
                String[] parts = line.split("\t");
                int control = Integer.parseInt(parts[0].substring(1));
                // The photo name in the second column picks the camera position: p1 is at y 2000
                // and any other photo at y 2010.
                OPoint3D position = new OPoint3D(1000, parts[1].equals("p1") ? 2000 : 2010, 10, false);
                new PhotoProjection(CAMERA, CRS, position, 90.5, 0, 0).getPixelPositionWorld(
                        new OPoint3D(CONTROLS[control][0], CONTROLS[control][1], CONTROLS[control][2], false), pixel, true);
                // The first four tab-separated columns are kept, and the pixel projected by a
                // camera with pan 90.5 is appended as the measurement.
                measured.add(String.join("\t", parts[0], parts[1], parts[2], parts[3], "" + pixel.ix, "" + pixel.iy));
            }
            Files.write(file.toPath(), measured, StandardCharsets.UTF_8);
            cameras.setSelectedIndex(0);
            // Selecting another camera and then this one again reads the rewritten measurement
            // file back into the table.
            cameras.setSelectedIndex(1);
            // Column 6 is the error before adjustment. A 0.5 degree turn at a focal of 1000 pixels
            // moves a point by about tan(0.5°) × 1000 ≈ 8.7 pixels, hence the check of at least 8.
            int error = (Integer) table.getValueAt(0, 6);
            assertTrue(error >= 8, "error " + error);

            /* Calculate with the lever angles adjusted (the fourth "Adjust?" of focal, principal point, lever position and angles). */
            all(root, new ArrayList<Component>()).stream().filter(c -> c instanceof JCheckBox && "Adjust?".equals(((JCheckBox) c).getText()))
                    .skip(3).map(c -> (JCheckBox) c).findFirst().orElseThrow().setSelected(true);
            find(root, AbstractButton.class, "Calculate").doClick();
            // The adjusted lever pan must recover the 0.5 degree to within 0.05.
            assertEquals(0.5, Double.parseDouble(leverPan(root)), 0.05);
            for (int row = 0; row < table.getRowCount(); row++) {
                // Column 7 is the error after adjustment, and it must be at most one pixel in
                // every row.
                assertTrue((Integer) table.getValueAt(row, 7) <= 1, "adjusted error of row " + row);
            }
            // substring(25) skips "The average pixel error: ", which is 25 characters long, and
            // leaves the number.
            double before = Double.parseDouble(find(root, JLabel.class, "The average pixel error: ").getText().substring(25));
            // substring(36) skips the 36 characters of "The average error after adjustment: ".
            double after = Double.parseDouble(find(root, JLabel.class, "The average error after adjustment: ").getText().substring(36));
            assertTrue(before > 8 && after < 1, before + " -> " + after);
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    @Test
    void adjustmentRules() {
        // The source has a mount frame at (0, 1, 2) with zero angles, so each adjusted value is a
        // known base plus its offset.
        PhotoProjection source = new PhotoProjection(CAMERA, CRS, new ReferenceFrame(new OPoint3D(1000, 2000, 10, false), 90, 0, 0),
                new ReferenceFrame(new OPoint3D(0, 1, 2, false), 0, 0, 0));

        /* No parameters leave the photo as it is; parameters are offsets on camera and mount. */
        assertSame(source, PhotoAdjustment.adjust(source, null));
        PhotoAdjustment.Parameters offsets = new PhotoAdjustment.Parameters();
        offsets.focal = 0.01;
        offsets.ppx = 0.1;
        offsets.leverZ = 0.5;
        offsets.tilt = 2;
        // Offsets add to the source values: focal 0.1 + 0.01 = 0.11, principal point x 0.5 + 0.1 =
        // 0.6, mount z 2 + 0.5 = 2.5, and tilt 0 + 2 = 2.
        PhotoProjection adjusted = PhotoAdjustment.adjust(source, offsets);
        PlanarCamera camera = (PlanarCamera) adjusted.getCamera();
        assertEquals(0.11, camera.getFocal(), 1e-12);
        assertEquals(0.6, camera.getOriginX(), 1e-12);
        assertEquals(2.5, adjusted.getCameraMountFrame().getOrigin().getZ(), 1e-12);
        assertEquals(2.0, adjusted.getCameraMountFrame().getTilt(), 1e-12);
        // The source camera keeps its focal of 0.1, so adjust leaves the source projection's
        // camera unchanged.
        assertEquals(0.1, ((PlanarCamera) source.getCamera()).getFocal(), 1e-12);

        /* A panorama camera has no focal to adjust. */
        PanoramaCamera panorama = new PanoramaCamera("pano", 0, 3600, 1800, 0.5, 0.5);
        PhotoProjection sphere = PhotoAdjustment.adjust(new PhotoProjection(panorama, CRS, new OPoint3D(0, 0, 0, false), 0, 0, 0), offsets);
        // The panorama gets only the principal point offset, 0.5 + 0.1 = 0.6.
        assertEquals(0.6, ((PanoramaCamera) sphere.getCamera()).getOriginX(), 1e-12);

        /* An unmeasured point (pixel 0,0) has no error; a measured one is its distance in whole pixels. */
        PhotoAdjustment.Measurement m = new PhotoAdjustment.Measurement();
        m.pixelOrigin.setLocation(10, 10);
        m.computeError();
        assertEquals(0, m.error);
        m.observedPixel.setLocation(13, 14);
        m.computeError();
        // With the observed pixel at (13, 14) and the origin at (10, 10), the distance is sqrt(3²
        // + 4²) = 5.
        assertEquals(5, m.error);
    }
}
