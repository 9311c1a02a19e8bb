/*
 * Drives the cross sections extension with a real Orbit client, files in a temporary directory and
 * a Swing desktop built largely from proxies. The test detector SectionFinder records the
 * parameters of its last run in lastRun, and the assertions read them from there. The first test
 * walks ControlPanel from project to sections, profiles, report tables and PDF, then removes a
 * profile and lets detection fail. The second checks Section.getDeltaHeight alone, and the third
 * checks that the program's extension manager finds and opens the extension.
 */
package com.torvibex.app.ext.cross_sections;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.delivery.ReportSection;
import com.torvibex.app.ext.cross_sections.manager.ProfileManager;
import com.torvibex.app.ext.cross_sections.manager.SectionsManager;
import com.torvibex.app.ext.cross_sections.models.ProfileObject;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.process.PrepareAllProfilesViaDetector;
import com.torvibex.app.ext.cross_sections.tab.models.ProfilePoint;
import com.torvibex.app.ext.report.model.Block;
import com.torvibex.app.ext.report.model.Report;
import com.torvibex.app.ext.report.model.elements.TableDataElement;
import com.torvibex.app.ext.report.model.elements.TableElement;
import com.torvibex.app.ext.report.model.elements.TableRowElement;
import com.torvibex.core.report.model.ReportComponent;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDriver;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.MappingManager;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cross sections of a point cloud along a path, as the side bar panel makes them: a point cloud
 * chosen opens a project beside it, the detector cuts the sections across a path and finds the
 * profile of each, and the report of a section lists its profile points with the distances, height
 * differences and slopes between them, written as PDF by the report manager. Needs a display.
 */
class CrossSectionsTest {

    /**
     * A fresh directory per test holds the system path, the user data, the project, the cloud, the
     * path and the PDF.
     */
    @TempDir
    Path dir;

    @Test
    void sectionsAlongAPathWithTheirProfilesAndReport() throws Exception {
        // The system path and <USERDATAPATH> both point into the temporary directory, so the files
        // the program writes land there.
        Start.init(new String[] {"-systempath:" + dir});
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        /* Only the test detector answers (the program may have registered others). */
        DetectorManager.clearDetectors();
        DetectorManager.addDetector(SectionFinder.class.getName());
        // The OVF driver opens the path and the profile files, and the point cloud driver opens
        // the .opc cloud; both are removed again in finally.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        ResourceDriverManager.addDriver(PointCloudDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            CrossSectionsExtension extension = new CrossSectionsExtension();
            // properties() gives the detector its two editable parameters; the service and the
            // remaining arguments stay null.
            extension.createExtension(application(client, sidebar), null, "cross_sections", dir.resolve("ext").toString(), null, 0,
                    properties(), null);
            // The control panel is private to the extension, so it is read by reflection.
            ControlPanel panel = (ControlPanel) field(extension, "controlPanel");

            /* The panel shown on the side bar; the point cloud chosen: its project is made beside it. */
            JFrame frame = new JFrame();
            // The panel is shown in a real frame, which needs a display.
            frame.add((JComponent) extension.getPluginPanel().getComponent());
            frame.pack();
            frame.setVisible(true);
            // makeCloud converts a text grid into road.opc, which the client then opens as a
            // dataset.
            I_DataSet cloud = client.openDataSet(makeCloud().getPath());
            panel.openProjectWithDataSet(cloud);
            SectionsDataType project = panel.getDataType();
            assertNotNull(project);
            assertTrue(project.getProjectFile().isFile());
            /* The new project file holds the default settings, so it names its point cloud when opened again. */
            assertEquals(new File(cloud.getDataSetName()).getPath(), SectionsDataType.getSourceFile(project.getProjectFile()));
            assertEquals(SectionFinder.CRS, project.getPointCloudCRS());

            /* Sections along a path (the user's choice; a new project makes a free profile). */
            assertTrue(panel.isRandomProfile());
            // The radio button is reached through two private fields, sectionPanel and then
            // pathRadioButton.
            javax.swing.JRadioButton alongPath = (javax.swing.JRadioButton) field(field(panel, "sectionPanel"), "pathRadioButton");
            alongPath.doClick();
            assertTrue(panel.isCrossSectionAlongPath());
            // The interval the new project holds is accepted.
            assertTrue(panel.hasCorrectInterval());

            /* A path drawn along the road: the detector cuts the sections across it. */
            File pathFile = dir.resolve("path.ovf").toFile();
            SPath line = new SPath(CoordinateModel.CM_3D);
            // A 20 m line along x at y 5700000 and z 9, which crosses the middle of the grid (y
            // 5699995 to 5700004).
            line.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(600000, 5700000, 9), new Coord3dDouble(600020, 5700000, 9)}, false));
            // One line object in a model, written to path.ovf by the test detector's helper.
            Model path = Model.create(new ModelDefinition(1, "Path", CoordinateModel.CM_3D, 5, ModelDefinition.LINE));
            path.addObject(new SpatialInformationObject(1, new SpatialLine(line), new AttributeSet[0]), true);
            SectionFinder.write(pathFile, path);
            SectionsManager sections = panel.getSectionsManager();
            // The detector runs on the opened path; the next asserts read the parameters it was
            // handed from lastRun.
            sections.calculateSections(true, client.openDataSet(pathFile.getPath()));
            assertEquals("true", SectionFinder.lastRun.get("cross_sections_detector.create_sections"));
            assertEquals(pathFile.getPath(), SectionFinder.lastRun.get("detector.trajectory_path"));
            // Detector results go to the project's analyze directory.
            assertEquals(project.getAnalyzeDirectory().getPath(), SectionFinder.lastRun.get("detectedFeatures.results_target_dirpath"));
            assertEquals(2, sections.sizeSections());

            /* The profiles of all sections, then the report of the first one. */
            new PrepareAllProfilesViaDetector(panel, project, new DefaultProgressMonitor()).run();
            assertEquals("true", SectionFinder.lastRun.get("cross_sections_detector.detect_profiles"));
            // String.valueOf makes the check work whether the setting arrives as text or as a
            // number.
            assertEquals("10", String.valueOf(SectionFinder.lastRun.get("cross_sections_detector.min_points")));
            Section first = sections.getSection(1);
            // Three sorted profile points of section 1 are expected.
            List<ProfilePoint> points = ProfileManager.getSortProfilePoints(project, first);
            assertEquals(3, points.size());
            ReportComponent component = new ReportComponent("report_type_profile");
            ReportSection.fillReportInformation(panel, first, component);
            Report report = component.toReport();
            // Each row has the horizontal distance, height difference and slope to the next point,
            // and the last point has none. The slope is 1.000 / 4.001 = 0.2499, shown as 24.99 %.
            assertEquals(List.of(List.of("Point", "X", "Y", "Z", "dXY (m)", "dZ (m)", "Slope (%)"),
                    List.of("1", "600005.000", "5700004.000", "10.000", "4.001", "1.000", "24.99"),
                    List.of("2", "600005.000", "5700000.000", "9.000", "4.001", "1.000", "24.99"),
                    List.of("3", "600005.000", "5699996.000", "10.000", "", "", "")), rows(report, "Details"));
            // Length 8.002 is the sum of the two 4.001 steps, and height 1.000 is 10.000 minus
            // 9.000.
            assertEquals(List.of(List.of("Length", "8.002"), List.of("Height", "1.000")), rows(report, "Profile"));
            // The resource is named after the cloud file road.opc.
            assertEquals(List.of("Name", "road"), rows(report, "Resource").get(0));

            /* The report of the selected section written as PDF through the report manager. */
            panel.setSelectedSection(first);
            File pdf = dir.resolve("profile.pdf").toFile();
            // createReport writes the report of the selected section, set just above.
            panel.createReport(pdf.getPath());
            assertTrue(pdf.isFile());
            // The first four bytes are decoded as ISO-8859-1, one byte per character, and a PDF
            // file starts with %PDF.
            assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4, StandardCharsets.ISO_8859_1));

            /* Without its profile a section reports the header row only. */
            new File(project.getProfileOvfFileName(2)).delete();
            component = new ReportComponent("report_type_profile");
            ReportSection.fillReportInformation(panel, sections.getSection(2), component);
            assertEquals(1, rows(component.toReport(), "Details").size());

            /* Widths from a lines dataset that is missing: no detection, so no sections of the run before. */
            project.getSettingsItem().setSectionWidthOption("2");
            sections.calculateSections(true, client.openDataSet(pathFile.getPath()));
            assertEquals(0, sections.sizeSections());
            frame.dispose();
        } finally {
            // Cleanup runs even when an assert fails, so later tests do not see the drivers or the
            // test detector.
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
            ResourceDriverManager.removeDriver(PointCloudDriver.class.getName());
            DetectorManager.removeDetector(SectionFinder.class.getName());
        }
    }

    @Test
    void deltaHeightOfACloudWithGroundAtSeaLevel() {
        // A random section 10 m long along x and 2 m wide, with 10 and 0.5 as its last two
        // settings.
        Section section = new Section(Section.SECTION_RANDOM, 1, SectionFinder.CRS, new Coord3dDouble(0, 0, 0), new Coord2dDouble(0, 0),
                new Coord2dDouble(10, 0), new Coord2dDouble(0, -1), new Coord2dDouble(10, -1), new Coord2dDouble(10, 1), new Coord2dDouble(0, 1), 10, 0.5);
        ProfileObject profile = new ProfileObject(1);
        // Three points at x 1, 5 and 9 with the values 0, 2 and 1 in the fourth argument.
        profile.addCloudPoint(CloudPoint.create(0, 1, 0, 0, 0, 0));
        profile.addCloudPoint(CloudPoint.create(1, 5, 0, 2, 0, 0));
        profile.addCloudPoint(CloudPoint.create(2, 9, 0, 1, 0, 0));
        section.setProfileObject(profile);
        // 2.0 is the spread 2 − 0 of those three values.
        assertEquals(2.0, section.getDeltaHeight(), 1e-9);
    }

    @Test
    void theProgramOpensTheExtension() throws Exception {
        // Initializing the extension manager loads the registered extensions, which adds
        // CrossSectionsExtension's class name to the application list.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(CrossSectionsExtension.class.getName()));
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            AppExtensionManager manager = new AppExtensionManager(application(client, sidebar));
            /* As the program creates extensions: no service, no settings. */
            manager.createExtension(CrossSectionsExtension.class.getName(), null, "cross_sections", dir.toString(), null, 0, null, null);
            manager.openExtensions();
            assertNotNull(manager.findExtension("cross_sections"));
            // Opening the extension put at least one item into one of the side bar's three groups.
            assertTrue(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            manager.closeExtensions();
        } finally {
            client.close();
        }
    }

    /** The rows of the table of a block of a report, as texts. */
    private static List<List<String>> rows(Report report, String block) {
        // Rows of every table element in every block with the given title, in order. The list is
        // empty when no block matches.
        List<List<String>> rows = new ArrayList<>();
        for (Block b : report.getBlocks()) {
            if (block.equals(b.getTitle())) {
                for (Object element : b.getElements()) {
                    if (element instanceof TableElement) {
                        for (TableRowElement row : ((TableElement) element).getRows()) {
                            rows.add(row.getCells().stream().map(TableDataElement::getText).toList());
                        }
                    }
                }
            }
        }
        return rows;
    }

    /** A point cloud: a 20 x 10 grid of points 1 m apart. */
    private File makeCloud() throws Exception {
        // The key-value text describes a grid of 20 × 10 points 1 m apart, with x from 600000 to
        // 600019, y from 5699995 to 5700004 and z 9.
        File grid = dir.resolve("road.testgrid").toFile();
        Files.write(grid.toPath(), "origin.x=600000\norigin.y=5699995\norigin.z=9\ncount.x=20\ncount.y=10\nspacing=1\n"
                .getBytes(StandardCharsets.UTF_8));
        File opc = dir.resolve("road.opc").toFile();
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        // A null result from writeFile is what the test expects after a good conversion into the
        // CRS of the sections.
        assertNull(OPCFile.writeFile(opc.getPath(), SectionFinder.CRS, source, new Properties(), null));
        // The source is closed only after the OPC file is written.
        source.close();
        return opc;
    }

    /** The extension's settings: the detector with its two editable parameters. */
    private static DataKey properties() {
        // The tree is properties / detectors / cross_section / editable, with one parameter child
        // for each editable setting.
        DataKey properties = new DataKey("properties", null);
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey("cross_section", null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "cross_sections_detector.min_points"));
        editable.addChild(new DataKey("parameter", "cross_sections_detector.smoothing"));
        return properties;
    }

    /** A desktop of the program: map, 3D view (which only renders), tasks, measures, side bar and tabs. */
    private static Application application(I_OrbitClient client, DefaultSideBarArea[] sidebar) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setKeyboardManager(new KeyboardManager(desktop));
        desktop.setMappingManager(new MappingManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // The map window covers the grid and the path in the same CRS.
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(599990, 5699950, 600040, 5700050, 0.0);
        view.setCRS(SectionFinder.CRS);
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        ViewportFunctionManager functions = new ViewportFunctionManager(map);
        StandardFunctionGroup standard = new StandardFunctionGroup(functions, null);
        desktop.setViewportComponent2D(map);
        desktop.setViewportFunctionManager2D(functions);
        I_Viewport viewport3D = client.openViewport("viewer3D", view);
        // The 3D viewer proxy answers only getViewport; the extension only needs it to render.
        desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> name.equals("getViewport") ? viewport3D : null));
        desktop.setViewportFunctionManager3D(new ViewportFunctionManager(new ViewportComponent(client.openViewport("map3D", view), false, false)));
        desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), standard, desktop, null));
        DataSetEditor editor = new DataSetEditor(functions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        functions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        desktop.setViewingManager(new ViewingManager(desktop, new BasicViewerGroup()));
        DefaultTabArea tabs = new DefaultTabArea(false);
        // The lambda reads sidebar[0] only when it is called, so the workspace can exist before
        // the side bar that needs it. The array also lets the test inspect the side bar
        // afterwards.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : name.equals("getTabArea") ? tabs : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The application proxy answers only getWorkspace, getDesktop and getOrbitClient; any
        // other method gets the proxy's default answers.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace : name.equals("getDesktop") ? desktop
                : name.equals("getOrbitClient") ? client : null);
    }

    /**
     * The field is looked up in the object's own class only, not in a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // Answers depend only on the method name. Null becomes an empty array for array return
        // types and false for boolean, and otherwise stays null.
        return (T) Proxy.newProxyInstance(CrossSectionsTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            if (value == null && method.getReturnType().isArray()) {
                return java.lang.reflect.Array.newInstance(method.getReturnType().getComponentType(), 0);
            }
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
