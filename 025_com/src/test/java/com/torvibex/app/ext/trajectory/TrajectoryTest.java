/*
 * Tests trajectory adjustment at three levels. The first is the offsets written into a trajectory
 * file. The second is the helpers that pick a control point's trajectory line and build a local
 * plane. The third is the extension's checks on a Mapping Resource's files and on its licence.
 * Each test first calls Start.init with the temporary directory as the system path. The file test
 * also adds the OVF driver and removes it in finally. The trajectory is a 3D point model whose
 * GPS-TIME attribute holds the time and whose TA-DX, TA-DY and TA-DZ attributes hold the offsets.
 */
package com.torvibex.app.ext.trajectory;

import com.torvibex.app.ext.trajectory.adjustment.control.CRSCheck;
import com.torvibex.app.ext.trajectory.adjustment.execute.AdjustedTrajectory;
import com.torvibex.app.ext.trajectory.adjustment.model.ControlPointWithTrajectoryLines;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TControlPoint;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Trajectory adjustment: the offsets of an adjusted segment are recorded in the trajectory points
 * of its time range; a Mapping Resource can be consolidated once a segment is removed, or adjusted
 * with its adjusted point cloud; the extension opens only with its licence.
 */
class TrajectoryTest {

    @TempDir
    Path dir;

    @Test
    void adjustmentOffsetsAreRecordedInTheTrajectoryPointsOfItsTimeRange() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        try {
            /* A trajectory: a point each second from 99 s to 103 s, without offsets yet. */
            AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
            // The order of these attributes fixes where values are read later: the time at index
            // 0, the offsets at 1 to 3.
            for (String name : new String[] {"GPS-TIME", "TA-DX", "TA-DY", "TA-DZ"}) {
                set.add(new AttributeDefinition(name, null, 7, null));
            }
            ModelDefinition definition = new ModelDefinition(1, "Trajectory", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
            definition.addAttributeSet(set);
            Model model = Model.create(definition);
            // Five points 5 m apart in x, at times 99, 100, 101, 102 and 103 s, all with zero
            // offsets.
            for (int i = 0; i < 5; i++) {
                SpatialPoint point = SpatialPoint.create(CoordinateModel.CM_3D, CoordinateModel.CM_3D.createXYZ(600000 + 5 * i, 5700000, 50));
                model.addObject(new SpatialInformationObject(i + 1, point,
                        new AttributeSet[] {new AttributeSet(1, 1, new Object[] {99.0 + i, 0.0, 0.0, 0.0})}), true);
            }
            DataSetDescription description = new DataSetDescription("trajectory");
            // The data set carries the same CRS code, 32631, as the control point.
            description.setCRS("32631");
            String file = dir.resolve("trajectory.ovf").toString();
            OrbitClientFactory.writeDataSet(file, new MemoryDataSet(description, DataSetPermissions.FULL_EDITING, new Model[] {model}, null));

            /* The segment from 100 s to 102 s moved by its control point (1, 2, 3 m), kept up to its ends. */
            TAdjustment adjustment = new TAdjustment("Adjust", 100, 102);
            adjustment.setStartCap(1);
            adjustment.setEndCap(1);
            // The control point at 101 s holds the offset (1,2,3) against a zero point.
            adjustment.addPoint(101, new TControlPoint("32631", new OPoint3D(1, 2, 3, false), new OPoint3D(0, 0, 0, false)));
            // calculate runs before adjust so that the adjustment is computed before it is applied
            // to the file.
            adjustment.calculate();
            // The file is rewritten at its own path, which is read back below.
            AdjustedTrajectory.adjust(new TAdjustments(adjustment), file, new ProgressMonitor());

            List<String> offsets = new ArrayList<>();
            Model read = MemoryDataSet.loadFile(file).getModels()[0];
            for (int i = 0; i < read.getObjectCount(); i++) {
                Object[] values = read.getObject(i).getAttributeSetAt(0).getRawObjects();
                offsets.add(values[1] + "/" + values[2] + "/" + values[3]);
            }
            // The points at 100, 101 and 102 s get (1,2,3) and those at 99 and 103 s stay zero, so
            // both end times of the segment are included.
            assertEquals(List.of("0.0/0.0/0.0", "1.0/2.0/3.0", "1.0/2.0/3.0", "1.0/2.0/3.0", "0.0/0.0/0.0"), offsets);
        } finally {
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    @Test
    void theBestLineOfAControlPointIsTheNearestEvenAtZeroDistance() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        /* Two lines of one pass: the first centred on the control point, the second 10 m away. */
        TrajectoryLine onPoint = new TrajectoryLine(0, "32631", new Coord3dDouble(600000, 5700000, 50), new Coord3dDouble(600002, 5700000, 50), 0, 0, 100, 101, null, null);
        TrajectoryLine away = new TrajectoryLine(1, "32631", new Coord3dDouble(600010, 5700000, 50), new Coord3dDouble(600012, 5700000, 50), 0, 0, 101, 102, null, null);
        ControlPointWithTrajectoryLines lines = new ControlPointWithTrajectoryLines(null);
        lines.addTrajectoryLine(onPoint, 5);
        lines.addTrajectoryLine(away, 5);
        // Both lines end up under a single key, which is taken as the pass.
        String pass = lines.keys().iterator().next();
        // The query point lies on the first line at zero distance, 9 m from the second, and the
        // first line must still be chosen.
        assertEquals(onPoint, lines.getBestTrajectoryLine(pass, new Coord3dDouble(600001, 5700000, 50), "32631"));
    }

    @Test
    void theLocalPlaneOfAGeographicCentreLiesAtThatCentre() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        // A first call for another centre, (2, 48), so the check below shows that the plane
        // follows the centre passed in.
        CRSCheck.getLocalCRS("4326", new Coord3dDouble(2.0, 48.0, 0));
        Coord3dDouble centre = new Coord3dDouble(10.02, 50.03, 0);
        Coordinate local = new CRSCoordinate("4326", centre).transformTo(CRSCheck.getLocalCRS("4326", centre)).getCoordinate();
        // The centre, transformed into its own local plane, must lie within 5 km of the origin in
        // x and in y; the coordinate is printed if it does not.
        assertTrue(Math.abs(local.getX()) < 5000 && Math.abs(local.getY()) < 5000, local.toString());
    }

    @Test
    void aRunCanBeConsolidatedOnceASegmentIsRemovedOrAdjusted() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        // The extension is built directly, without the manager, because only its file check is
        // used.
        TrajectoryExtension extension = new TrajectoryExtension();
        File run = dir.resolve("run1").toFile();
        File omr = new File(run, "orbit_mm_run.omr");
        run.mkdirs();
        // The run's version line decides too: with version=3 the checks below apply, and version=2
        // is refused at the end.
        Files.write(omr.toPath(), "version=3\n".getBytes(StandardCharsets.UTF_8));

        /* No adjustment directory, or only a selected segment: nothing to consolidate. */
        assertFalse(extension.canBeConsolidated(omr));
        File segment = new File(run, "trajectory_adjustment/segment_001");
        segment.mkdirs();
        File ommta = new File(segment, "segment.ommta");
        // The segment's SubType decides; a merely selected segment is not enough.
        Files.write(ommta.toPath(), "SubType=Selected\n".getBytes(StandardCharsets.UTF_8));
        assertFalse(extension.canBeConsolidated(omr));

        /* Adjusted: only with its adjusted point cloud. */
        Files.write(ommta.toPath(), "SubType=Adjusted\n".getBytes(StandardCharsets.UTF_8));
        // An adjusted segment without its point cloud is still refused.
        assertFalse(extension.canBeConsolidated(omr));
        File adjusted = new File(segment, "adjusted/pointcloud/pointcloud.opc");
        adjusted.getParentFile().mkdirs();
        // Even an empty point cloud file makes the adjusted segment acceptable.
        Files.write(adjusted.toPath(), new byte[0]);
        assertTrue(extension.canBeConsolidated(omr));

        /* Removed: always; but a run of another version never. */
        Files.write(ommta.toPath(), "SubType=Removed\n".getBytes(StandardCharsets.UTF_8));
        // A removed segment is accepted with no further files.
        assertTrue(extension.canBeConsolidated(omr));
        Files.write(omr.toPath(), "version=2\n".getBytes(StandardCharsets.UTF_8));
        // The same removed segment is refused once the run's version is 2.
        assertFalse(extension.canBeConsolidated(omr));
    }

    @Test
    void extensionOpensOnlyWithItsLicence() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        // initialize runs the registrations, after which the extension's class name is listed.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(TrajectoryExtension.class.getName()));
        // The proxy answers false for boolean methods and null for all others, standing for a main
        // module with no service and no settings.
        Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (p, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        /* As the program's main module opens it: no service, no settings. */
        Exception refused = null;
        try {
            // Creating the extension is expected to throw because of the missing licence.
            new AppExtensionManager(application).createExtension(TrajectoryExtension.class.getName(), null, "trajectory",
                    dir.resolve("ext").toString(), null, 0, null, null);
        } catch (Exception e) {
            refused = e;
        }
        assertNotNull(refused);
        // String.valueOf turns a null message into "null", so the check fails by assertion rather
        // than by NullPointerException.
        assertTrue(String.valueOf(refused.getMessage()).contains("No license covers module '262'"), refused.getMessage());
    }
}
