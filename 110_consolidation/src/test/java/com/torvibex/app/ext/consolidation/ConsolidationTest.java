/*
 * Exercises the consolidation extension end to end on a small Mapping Resource that makeRun writes
 * into a temporary directory: two panorama images, their imported locations and a six-point
 * trajectory. One test applies a moved and a removed trajectory segment through
 * ConsolidateRun.process and reads back the new resource's trajectory, photo locations, images and
 * the source's processed log. Others cover ConsolidationCheck, the option readers, the refusal
 * messages, the side bar panel with its list of earlier consolidations, template parameters and a
 * failing task. Program interfaces come from java.lang.reflect.Proxy answers keyed by method name,
 * and private fields are read or set by reflection.
 */
package com.torvibex.app.ext.consolidation;

import com.torvibex.app.ext.consolidation.consolidation.ConsolidationCheck;
import com.torvibex.app.ext.consolidation.control.ControlCenter;
import com.torvibex.app.ext.consolidation.process.ConsolidateRun;
import com.torvibex.app.ext.consolidation.process.CreateNewOrbitRun;
import com.torvibex.app.ext.consolidation.process.ConsolidationParameters;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions2;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.trajectory.publics.ITrajectoryExtension;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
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
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TControlPoint;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.status.StatusList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Consolidation of a Mapping Resource: its trajectory adjustments (a segment moved, a segment
 * removed) are applied to the trajectory and the photo locations of a new Mapping Resource,
 * which gets the images and the logs; the checks on what can be consolidated, the options and
 * the refusals of a consolidation; the extension as the program opens it.
 */
class ConsolidationTest {

    /**
     * A fresh directory for each test, used as the system path, the user data path and the parent
     * of every resource written.
     */
    @TempDir
    Path dir;

    /**
     * Runs before each test, so each one starts with its own system path and freshly loaded
     * drivers.
     */
    @BeforeEach
    void start() throws Exception {
        // Points the program's system path at the temporary directory, so no files outside it are
        // read or written.
        Start.init(new String[] {"-systempath:" + dir});
        // Maps the <USERDATAPATH> placeholder in settings to the temporary directory as well.
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        /* The drivers of the program (OVF, OVT, CSV) come with the extensions. */
        ExtensionManager.initialize();
    }

    /**
     * Trajectory points lie every second from 99 s to 104 s at x offsets -5, 0, 5, 10, 15 and 20
     * m. The photos are P1 at 100 s and P2 at 102 s.
     */
    @Test
    void consolidatesTheAdjustedTrajectoryAndPhotosIntoANewMappingResource() throws Exception {
        File run = makeRun(dir.resolve("runs"));
        // The same loaded project serves as the source of the consolidation and as the target of
        // the photo import; the finally block unloads it.
        ServerProject server = ServerProject.loadProject(new File(run, "orbit_mm_run.omr").getPath());
        Project project = server.getProject();
        // Collects every project that the viewer's getRun loads during the consolidation, so the
        // finally block can unload them.
        ArrayList<ServerProject> opened = new ArrayList<>();
        try {
            StatusList problems = new StatusList();
            ImportPhotoPositions2.importPhotos("panorama1", project, new Properties(), problems, null);
            // The problem list is passed as the assertion message, so a failure shows what the
            // import reported.
            assertEquals(0, problems.size(), "" + problems);
            /* The camera's locations as a run keeps them (an OVT file). */
            MemoryDataSet.loadFile(new File(run, "panorama1/locations.ovf").getPath())
                    .saveFile(new File(run, "panorama1/locations.ovt").getPath(), true, false);

            /* The segment up to 101 s moved 1 m east and 2 m north, the one from 101.5 s to 103 s removed. */
            TAdjustment moved = new TAdjustment("Adjust", 99, 101);
            // Both caps are set to 1, and calculate runs only after the control point is added.
            moved.setStartCap(1);
            moved.setEndCap(1);
            // A single control point at 100 s with an offset of (1, 2, 0) shifts the 99 s to 101 s
            // segment by 1 m in x and 2 m in y.
            moved.addPoint(100, new TControlPoint("32631", new OPoint3D(1, 2, 0, false), new OPoint3D(0, 0, 0, false)));
            moved.calculate();
            // The second adjustment removes the span from 101.5 s to 103 s, which holds the
            // trajectory points at 102 s and 103 s.
            TAdjustments adjustments = new TAdjustments(new TAdjustment[] {moved, new TAdjustment("Remove", 101.5, 103)});

            StatusList status = new StatusList();
            File target = dir.resolve("consolidated").toFile();
            target.mkdirs();
            // The new resource is created as target/run1_consolidated. Any problem ends up in
            // status rather than in an exception, which is why the next line checks that it is
            // empty.
            ConsolidateRun.process(viewer(opened), project, adjustments, null, "run1_consolidated", target.getPath(), status,
                    new ProgressMonitor(), "test", false, false, false, false);
            assertEquals(0, status.size(), "" + status);

            /* The trajectory: the points of the adjusted segment moved, the others gone (as the mobile mapping part consolidates). */
            File newRun = new File(target, "run1_consolidated");
            // The consolidated trajectory is stored under its own file name in the trajectory
            // folder of the new resource.
            MemoryDataSet trajectory = MemoryDataSet.loadFile(new File(newRun, "trajectory/trajectory_consolidated.ovf").getPath());
            List<String> points = new ArrayList<>();
            Model model = trajectory.getModels()[0];
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialPoint p = (SpatialPoint) model.getObject(i).getSpatialObject();
                // The coordinates are reduced to whole-metre offsets from (600000, 5700000), so
                // the expected list stays short.
                points.add(Math.round(p.getCoordinate(0).getX() - 600000) + "/" + Math.round(p.getCoordinate(0).getY() - 5700000));
            }
            // Only the points of the adjusted segment remain: -5→-4, 0→1 and 5→6 in x, each with y
            // 0→2. The points at 102 s and 103 s were removed, and 104 s lies in no segment, so it
            // is dropped as well.
            assertEquals(List.of("-4/2", "1/2", "6/2"), points);
            // The trajectory file of the source is not carried over to the new resource under its
            // original name.
            assertFalse(new File(newRun, "trajectory/trajectory.ovf").exists());

            /* The photos: P1 moved with its segment, P2 (taken in the removed one) gone; the images copied. */
            MemoryDataSet locations = MemoryDataSet.loadFile(new File(newRun, "panorama1/locations.ovt").getPath());
            Model photos = locations.getModels()[0];
            // P2 was taken at 102 s, inside the removed span, so only P1's location remains.
            assertEquals(1, photos.getObjectCount());
            // P1 was taken at 100 s, inside the moved segment, so it gains the same 1 m in x:
            // 600000 becomes 600001.
            assertEquals(600001.0, ((SpatialPoint) photos.getObject(0).getSpatialObject()).getCoordinate(0).getX(), 1e-6);
            assertTrue(new File(newRun, "panorama1/original/P1.jpg").isFile());
            // The images of both photos are copied, even P2's, whose location was dropped.
            assertTrue(new File(newRun, "panorama1/original/P2.jpg").isFile());
            // The image is still in the source resource, so it was copied and not moved.
            assertTrue(new File(run, "panorama1/original/P1.jpg").isFile());

            /* The source's log names its consolidation, which the target list then offers. */
            assertEquals(new File(newRun, "orbit_mm_run.omr").getPath(), MappingUtil.getProcessedLogObjects(run)[0].getRun());
        } finally {
            // The projects opened through the viewer are unloaded first, then the source.
            for (ServerProject s : opened) {
                s.unloadProject();
            }
            server.unloadProject();
        }
    }

    /**
     * The checks run against a resource's declaration, the option readers against plain
     * Properties, and the refusals against ConsolidateRun.process.
     */
    @Test
    void whatCanBeConsolidatedAndWhatIsRefused() throws Exception {
        File run = makeRun(dir.resolve("runs"));
        File omr = new File(run, "orbit_mm_run.omr");
        // Taken from a project that the helper unloads straight away, so the declaration is used
        // without an open project.
        ProjectDeclaration declaration = declaration(omr);

        /* A run without adjustments, georeference, deleted photos or points: nothing to do. */
        ConsolidationCheck check = new ConsolidationCheck(null, declaration);
        // A check with no trajectory extension on an untouched run finds nothing to consolidate.
        assertTrue(check.nothingToBeConsolidated());
        assertEquals("Nothing to be consolidated", check.getMessage());

        /* Adjusted segments (as the trajectory extension tells) or deleted points (an "opd" file). */
        ITrajectoryExtension adjusted = proxy(ITrajectoryExtension.class, name -> name.equals("canBeConsolidated") ? Boolean.TRUE : null);
        assertTrue(new ConsolidationCheck(adjusted, declaration).canBeConsolidated());
        File pointCloud = new File(run, "pointcloud/point_cloud.opc");
        pointCloud.getParentFile().mkdirs();
        // Empty point cloud and opd files are written; the assertions that follow need no content
        // in them.
        Files.write(pointCloud.toPath(), new byte[0]);
        Files.write(new File(run, "pointcloud/point_cloud.opd").toPath(), new byte[0]);
        // With no trajectory extension again, the opd file alone is what makes the run
        // consolidatable.
        check = new ConsolidationCheck(null, declaration);
        assertTrue(check.canBeConsolidated());
        assertFalse(check.hasGeoreferenceFile());
        assertTrue(check.getMessage().contains("Deleted points"), check.getMessage());

        /* The options of a delivery; missing ones take their defaults. */
        Properties options = ConsolidationParameters.getProperties("d.xml", "shp", "jpg", "false", "move", "true", "process",
                "true", "las", "process", "true");
        // The same "shp", "move" and "las" values given to getProperties come back through their
        // named getters.
        assertEquals("shp", ConsolidationParameters.getVectorFormat(options));
        assertFalse(ConsolidationParameters.getImageOriginal(options));
        assertEquals("move", ConsolidationParameters.getImageOriginalType(options));
        assertTrue(ConsolidationParameters.getImageProcessedBlurring(options));
        assertEquals("las", ConsolidationParameters.getPointCloudFormat(options));
        assertTrue(ConsolidationParameters.getCreateImageSubDirs(options));
        Properties none = new Properties();
        // Empty Properties give the defaults "ovt", "opc" and "copy".
        assertEquals("ovt", ConsolidationParameters.getVectorFormat(none));
        assertEquals("opc", ConsolidationParameters.getPointCloudFormat(none));
        assertEquals("copy", ConsolidationParameters.getPointCloudType(none));
        // The process2 package has its own ConsolidationParameters with its own argument list;
        // here it is checked only for the optimize flag.
        assertTrue(com.torvibex.app.ext.consolidation.process2.ConsolidationParameters.getImageOptimize(
                com.torvibex.app.ext.consolidation.process2.ConsolidationParameters.getProperties("d.xml", "ovt", "true", "copy",
                        "true", "copy", "true", "false", "opc", "nothing", "false")));

        /* Refusals: no resource, no location or name, a location with files, nothing to consolidate. */
        ServerProject server = ServerProject.loadProject(omr.getPath());
        try {
            Project project = server.getProject();
            IPanoramaViewer viewer = viewer(new ArrayList<>());
            File target = dir.resolve("target").toFile();
            target.mkdirs();
            // A null project is refused first, even though a location, a name and empty
            // adjustments are all given.
            assertEquals("There is no Mapping Resource", refusal(viewer, null, target.getPath(), "new", new TAdjustments(new TAdjustment[0])));
            // A location of a single space counts as empty.
            assertEquals("New Mapping Resource location is empty!", refusal(viewer, project, " ", "new", null));
            assertEquals("New Mapping Resource name is empty!", refusal(viewer, project, target.getPath(), "", null));
            // A one-byte file in target/full makes that directory non-empty, which is refused as a
            // target.
            new File(target, "full").mkdirs();
            Files.write(new File(target, "full/file.txt").toPath(), new byte[1]);
            assertEquals("There are already files in the new Mapping Resource directory",
                    refusal(viewer, project, target.getPath(), "full", new TAdjustments(new TAdjustment[0])));
            // With the opd file removed and no adjustments passed, the run no longer offers
            // anything to consolidate.
            new File(run, "pointcloud/point_cloud.opd").delete();
            assertEquals("No adjustments available for this Mapping Resource!", refusal(viewer, project, target.getPath(), "new", null));
        } finally {
            server.unloadProject();
        }
    }

    @Test
    void extensionOpensOnTheSideBarAndListsExistingConsolidations() throws Exception {
        // The registrations loaded by ExtensionManager.initialize in start() include this
        // extension's class name.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ConsolidationExtension.class.getName()));
        UIFDesktop desktop = new UIFDesktop();
        desktop.setTaskManager(new TaskManager());
        // A one-element array, so the workspace's answer can return the side bar area that is only
        // created after the workspace itself.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : null);
        // The application answers only getWorkspace and getDesktop; everything else gets the proxy
        // defaults.
        AppExtensionManager manager = new AppExtensionManager(application);
        /* As the program's main module opens it (no service, no settings): the licence is checked first. */
        Exception refused = null;
        // Opening the extension through the manager is expected to throw; its message must name
        // the licence module.
        try {
            manager.createExtension(ConsolidationExtension.class.getName(), null, "consolidation", dir.resolve("ext").toString(),
                    null, 0, null, null);
        } catch (Exception e) {
            refused = e;
        }
        assertNotNull(refused);
        assertTrue(String.valueOf(refused.getMessage()).contains("No license covers module '264'"), refused.getMessage());

        /* Behind the check: the panel of the extension on the side bar. */
        ConsolidationExtension extension = new ConsolidationExtension();
        // The private application field is set directly, so the panel can be built without going
        // through createExtension.
        java.lang.reflect.Field applicationField = ConsolidationExtension.class.getDeclaredField("application");
        applicationField.setAccessible(true);
        applicationField.set(extension, application);
        ControlCenter controlCenter = new ControlCenter(extension);
        // Adding the panel is what makes the side bar report extension items.
        sidebar[0].addPanel(new com.torvibex.app.framework.workspace.PluginPanel(extension, controlCenter.getComponent()));
        assertTrue(sidebar[0].hasItemsExtensions());

        /* Without a mobile mapping extension there is no resource to consolidate. */
        controlCenter.setPanel();
        assertEquals("No Mapping extension", find((Container) controlCenter.getComponent(), JTextArea.class).get(0).getText());
        assertFalse(controlCenter.isAdjustedRun());

        /* A consolidation recorded in the log of a resource is offered as target; choosing it fills the target. */
        File run = makeRun(dir.resolve("runs"));
        // An earlier consolidation target that exists on disk, with the version line of a
        // resource.
        File earlier = new File(dir.toFile(), "out/run1_v2/orbit_mm_run.omr");
        earlier.getParentFile().mkdirs();
        Files.write(earlier.toPath(), "version=3\n".getBytes(StandardCharsets.UTF_8));
        // Two entries go into the run's processed log; the second names a project file that does
        // not exist.
        MappingUtil.writeProcessedLogObject(run, "test", earlier.getPath());
        MappingUtil.writeProcessedLogObject(run, "test", new File(dir.toFile(), "gone/orbit_mm_run.omr").getPath());
        ServerProject server = ServerProject.loadProject(new File(run, "orbit_mm_run.omr").getPath());
        try {
            Object processPanel = field(controlCenter, "processPanel");
            Object openList = field(processPanel, "openListManager");
            // The list is built by reflection for the loaded source project; only the target that
            // exists is offered, so the menu holds one item.
            openList.getClass().getMethod("createList", Project.class).invoke(openList, server.getProject());
            JMenu recent = (JMenu) field(processPanel, "recentMenu");
            assertEquals(1, recent.getPopupMenu().getComponentCount());
            JMenuItem item = (JMenuItem) recent.getPopupMenu().getComponent(0);
            // The item is labelled with the name of the target's folder, here run1_v2.
            assertEquals("run1_v2", item.getText());
            /* A resource that can be consolidated (as the trajectory extension tells) takes a target. */
            ITrajectoryExtension adjusted = proxy(ITrajectoryExtension.class, name -> name.equals("canBeConsolidated") ? Boolean.TRUE : null);
            // A check that reports the run as consolidatable is put in place, because only then
            // does choosing a target fill the fields.
            java.lang.reflect.Field check = ControlCenter.class.getDeclaredField("consolidationCheck");
            check.setAccessible(true);
            check.set(controlCenter, new ConsolidationCheck(adjusted, server.getProject().getDeclaration()));
            item.doClick();
            assertEquals("run1_v2", ((javax.swing.JTextField) field(processPanel, "runNameField")).getText());
            // The location becomes the folder that holds run1_v2, that is dir/out.
            assertEquals(earlier.getParentFile().getParent(), ((javax.swing.JTextField) field(processPanel, "locationField")).getText());
        } finally {
            server.unloadProject();
        }
    }

    /**
     * The template's project file declares PARAM_TIMESTAMP_OFFSET and uses it in braces on the
     * photo.timestamp.offset line.
     */
    @Test
    void aNewMappingResourceFromATemplateTakesItsTimestampOffset() throws Exception {
        File template = dir.resolve("template").toFile();
        template.mkdirs();
        Files.write(new File(template, "orbit_mm_run.omr").toPath(),
                "template.parameters=PARAM_TIMESTAMP_OFFSET\nphoto.timestamp.offset={PARAM_TIMESTAMP_OFFSET}\n".getBytes(StandardCharsets.UTF_8));
        File target = dir.resolve("new").toFile();
        target.mkdirs();
        // A private static method, so it is reached by reflection and invoked with a null
        // receiver.
        java.lang.reflect.Method create = CreateNewOrbitRun.class.getDeclaredMethod("createProjectFromTemplate", File.class,
                String.class, String.class, String.class, String.class, String.class, StatusList.class, ProgressMonitor.class);
        create.setAccessible(true);
        StatusList status = new StatusList();
        // The sixth argument, "5", is the timestamp offset; the three nulls before it are the
        // other template values.
        File omr = (File) create.invoke(null, target, template.getPath(), null, null, null, "5", status, new ProgressMonitor());
        assertEquals(0, status.size(), "" + status);
        // The trailing newline in the expected text checks that the whole line became
        // photo.timestamp.offset=5.
        assertTrue(new String(Files.readAllBytes(omr.toPath()), StandardCharsets.UTF_8).contains("photo.timestamp.offset=5\n"));
    }

    @Test
    void aConsolidationTaskThatThrowsIsReportedFailed() throws Exception {
        File run = makeRun(dir.resolve("runs"));
        UIFDesktop desktop = new UIFDesktop();
        desktop.setTaskManager(new TaskManager());
        Application application = proxy(Application.class, name -> name.equals("getDesktop") ? desktop : null);
        ConsolidationExtension extension = new ConsolidationExtension();
        // The private application and panoramaViewer fields are set by reflection; the viewer is
        // the same one the consolidation test uses.
        for (String name : new String[] {"application", "panoramaViewer"}) {
            java.lang.reflect.Field f = ConsolidationExtension.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(extension, name.equals("application") ? application : viewer(new ArrayList<>()));
        }
        /* A task without a new location: the consolidation throws. */
        ProcessTask task = new ProcessTask(new ImportTask("1", "consolidation", "Consolidate_Run", new File(run, "orbit_mm_run.omr").getPath(), ""));
        new ControlCenter(extension).processTask(task);
        // The exception thrown by the consolidation ends up as failed progress on the task rather
        // than escaping processTask.
        assertEquals(TaskSeriesManager.PROGRESS_FAILED, task.getProgress());
    }

    /* The refusal of a consolidation into a target location, as its status message. */
    private static String refusal(IPanoramaViewer viewer, Project project, String location, String name, TAdjustments adjustments) {
        // Each refusal must produce exactly one status entry; its detail text is what the callers
        // compare.
        StatusList status = new StatusList();
        ConsolidateRun.process(viewer, project, adjustments, null, name, location, status, new ProgressMonitor(), "test",
                false, false, false, false);
        assertEquals(1, status.size());
        return status.get(0).getDetail();
    }

    /**
     * A Mapping Resource: a panorama camera with two images taken at 100 s and 102 s, their
     * locations to import, and a trajectory of points each second from 99 s to 104 s, 5 m apart.
     */
    static File makeRun(Path parent) throws Exception {
        // Laid out as run1 under the given parent, with panorama1/original for the images and
        // panorama1/import for the locations file.
        File run = parent.resolve("run1").toFile();
        File original = new File(run, "panorama1/original");
        original.mkdirs();
        // A project file that holds only version=3.
        Files.write(new File(run, "orbit_mm_run.omr").toPath(), "version=3\n".getBytes(StandardCharsets.UTF_8));
        for (String id : new String[] {"P1", "P2"}) {
            // Two black 64×32 JPEG files, named after the photo ids.
            ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", new File(original, id + ".jpg"));
        }
        File locations = new File(run, "panorama1/import/import_locations.csv");
        locations.getParentFile().mkdirs();
        // The header gives the columns the photo import reads. P1 sits at x 600000 at 100 s and P2
        // at x 600010 at 102 s.
        Files.write(locations.toPath(), ("X;Y;Z;OrbitPhotoId;OrbitFileName;OrbitOrientationPan;OrbitOrientationTilt;OrbitOrientationRoll;OrbitTimestamp\r\n"
                + "600000;5700000;52;P1;P1;90;0;0;100\r\n"
                + "600010;5700000;52;P2;P2;90;0;0;102\r\n").getBytes(StandardCharsets.UTF_8));
        // The CSV and the trajectory get the same CRS, the one the control point uses in the
        // consolidation test.
        DataSetCRS.setResourceCRS(locations.getPath(), "32631");

        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        // Each trajectory point carries its time in a single GPS-TIME attribute.
        set.add(new AttributeDefinition("GPS-TIME", null, 7, null));
        ModelDefinition definition = new ModelDefinition(1, "Trajectory", CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        for (int i = 0; i < 6; i++) {
            // x = 599995 + 5·i, so i = 0 gives 599995 at 99 s and i = 5 gives 600020 at 104 s, all
            // at y 5700000 and z 50.
            SpatialPoint point = SpatialPoint.create(CoordinateModel.CM_3D, CoordinateModel.CM_3D.createXYZ(600000 - 5 + 5 * i, 5700000, 50));
            // Object ids run from 1 to 6 and times from 99.0 to 104.0, one per point.
            model.addObject(new SpatialInformationObject(i + 1, point, new AttributeSet[] {new AttributeSet(1, 1, new Object[] {99.0 + i})}), true);
        }
        DataSetDescription description = new DataSetDescription("trajectory");
        description.setCRS("32631");
        File trajectory = new File(run, "trajectory/trajectory.ovf");
        trajectory.getParentFile().mkdirs();
        // The in-memory model is written to trajectory/trajectory.ovf, and the CRS is then
        // recorded for the file.
        OrbitClientFactory.writeDataSet(trajectory.getPath(), new MemoryDataSet(description, DataSetPermissions.NO_EDITING, new Model[] {model}, null));
        DataSetCRS.setResourceCRS(trajectory.getPath(), "32631");
        return run;
    }

    /* The declaration of a Mapping Resource, with its project file. */
    private static ProjectDeclaration declaration(File omr) throws Exception {
        // The project is unloaded in the finally block before the declaration is used.
        ServerProject server = ServerProject.loadProject(omr.getPath());
        try {
            return server.getProject().getDeclaration();
        } finally {
            server.unloadProject();
        }
    }

    /** The panorama viewer: it knows no other runs, makes any run and opens runs from their project file. */
    private static IPanoramaViewer viewer(List<ServerProject> opened) {
        // Only createRun, which gives true, and getRun have answers. getRun loads the project file
        // passed as its first argument and records it in opened.
        return proxy(IPanoramaViewer.class, name -> null, (name, args) -> {
            if (name.equals("createRun")) {
                return Boolean.TRUE;
            }
            if (name.equals("getRun")) {
                ServerProject server = ServerProject.loadProject((String) args[0]);
                opened.add(server);
                return server.getProject();
            }
            return null;
        });
    }

    /**
     * getDeclaredField looks only at the owner's own class, so the field must be declared there
     * and not in a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Walks the component tree depth first and returns matches in that order.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) list.add(type.cast(c));
            if (c instanceof Container) list.addAll(find((Container) c, type));
        }
        return list;
    }

    /**
     * An answer that also sees the call's arguments, used when the method name alone is not
     * enough.
     */
    private interface Answer {
        Object answer(String name, Object[] args) throws Exception;
    }

    /**
     * Answers by method name only, with no answer that sees arguments.
     */
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        return proxy(type, answer, null);
    }

    /* A stand-in of an interface of the program: named answers, else false, empty arrays or null. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer, Answer withArgs) {
        // When withArgs is given it alone decides the answer, and the function given by name is
        // not called.
        return (T) Proxy.newProxyInstance(ConsolidationTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = withArgs != null ? withArgs.answer(method.getName(), args) : answer.apply(method.getName());
            if (value != null) return value;
            Class<?> r = method.getReturnType();
            // A null answer becomes false for boolean methods, an empty array of the right
            // component type for array methods, and null for anything else.
            return r == boolean.class ? Boolean.FALSE : r.isArray() ? Array.newInstance(r.getComponentType(), 0) : null;
        });
    }
}
