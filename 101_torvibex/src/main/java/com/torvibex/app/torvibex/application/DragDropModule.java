package com.torvibex.app.torvibex.application;

import com.torvibex.app.torvibex.tool.geocode.GeocodeWizard;
import com.torvibex.app.torvibex.tool.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.torvibex.util.DragOpenResource;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.datatype.DataTypeRegistry;
import com.torvibex.orbit.core.rendergl.layer.DataSetGL;
import com.torvibex.orbit.core.rendergl.layer.DriverFactoryGL;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.orbitx.pointcloud.format.e57.E57PointCloudProvider;
import com.torvibex.orbitx.pointcloud.format.vortex.VortexProvider;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.pointcloud.util.TextFileProvider;
import com.torvibex.orbitx.uif.application.UIFWorkspaceElement;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.overlay.NavigationOverlay;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.tool.Files;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.image.ext.tiff.TIFFReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

public final class DragDropModule implements DragOpenResource.Target {
    /** MainModule reference. */
    private MainModule mainModule;
    /** ViewModule reference. */
    private ViewModule viewModule;
    /** Drag support to open resources. */
    private DragOpenResource dragOpenResource;

    /**
     * Create a new DragDropModule.
     * @param mainModule MainModule reference.
     * @param viewModule ViewModule reference.
     */
    DragDropModule(MainModule mainModule, ViewModule viewModule) {
        this.mainModule = mainModule;
        this.viewModule = viewModule;
        final UIFDesktop desktop = this.viewModule.getDesktop();
        List managedComponents = new ArrayList();
        // The 2D viewport is always a drop target; 3D and GL components are added only when their
        // viewers exist.
        managedComponents.add(desktop.getViewportComponent2D().getComponent());
        if (this.viewModule.getViewer3D() != null) {
            managedComponents.add(desktop.getViewerComponent3D().getComponent());
        }
        if (this.viewModule.getViewerGL() != null) {
            managedComponents.add(desktop.getViewerComponentGL().getComponent());
        }
        this.dragOpenResource = new DragOpenResource(managedComponents, this);
        // Drops on the dataset list go through the same handler as drops on the viewers.
        this.viewModule.getDataSetList().addDropListener(this.dragOpenResource);
    }

    /**
     * Try to create an *.ord file from CRS found in header if necessary.
     * Open 'ops' files in Point Cloud Selection sidebar.
     * Not possible to open 'opa' or 'opd' files with drag&drop.
     * @param mainModule Main module.
     * @param viewModule View module.
     * @param files Input files.
     * @return Remaining files.
     */
    private static String[] filterPointCloudFiles(MainModule mainModule, ViewModule viewModule, String[] files) {
        // valid only for one point cloud file.
        if (files.length != 1) {
            // Point cloud handling applies only to a single file; with zero or several files all
            // pass through unchanged.
            return files;
        }
        String opcFile = files[0];
        if (Files.hasExtension(opcFile, "opc")) {
            String ordFile = Files.replaceExtension(opcFile, "ord");
            // An existing ord file is never overwritten; only a missing one is created from the
            // CRS in the header.
            if (!FileSystem.exists(ordFile)) {
                try {
                    // try to read CRS in opc header
                    String crsCode = PointCloudUtils.getCRSHeader(opcFile);
                    if (crsCode != null) {
                        Message.print("DragDropModule", "Create ord file from CRS '"+crsCode+"' in header.");
                        DataSetCRS.setResourceCRS(opcFile, crsCode);
                    } else {
                        Message.printWarning("DragDropModule", "No CRS found in header!");
                    }
                } catch (Exception ex) {
                    // A failure here is only logged; the opc file is still returned so it is
                    // opened afterwards.
                    Message.printError("DragDropModule", ex, "Error while creating new ord file with CRS in header.");
                }
            }
        } else if (Files.hasExtension(opcFile, "ops")) {
            Message.print("DragDropModule", "Try to open "+opcFile+" in Point Cloud Selection sidebar.");
            // OPS file
            I_DataSet pc = viewModule.getDataSetList().findPrimaryPointCloudDataSet();
            if (pc != null) {
                ViewingPointCloudSelectionSettings defaultSettings = new ViewingPointCloudSelectionSettings(true);
                mainModule.getActionCenter().changeSelectionInPointCloudSelectionSidebar(pc, opcFile, defaultSettings);
            } else {
                Message.printWarning("DragDropModule", "No primary point cloud dataset selected in datasetlist!");
            }
            // An ops file is consumed even when no primary point cloud dataset exists, so it is
            // never opened as a dataset.
            return new String[]{};
        } else if (Files.hasExtension(opcFile, "opa")) {
            Message.print("DragDropModule", "Not possible to open "+opcFile+" in Orbit via drag&drop.");
            // opa and opd files are consumed with a message and never opened.
            return new String[]{};
        } else if (Files.hasExtension(opcFile, "opd")) {
            Message.print("DragDropModule", "Not possible to open "+opcFile+" in Orbit via drag&drop.");
            return new String[]{};
        }
        return files;
    }

    /**
     * Open GL datasets.
     * @param mainModule Main application module.
     * @param viewModule View module.
     * @param files Input files.
     * @return Remaining files.
     */
    private static String[] openGLDataSets(MainModule mainModule, ViewModule viewModule, String[] files) {
        ArrayList<String> remainingFiles = new ArrayList<String>();
        for (String file : files) {
            // skip meshes used by Orbit without JSON file and online services without INI file
            if ((GLUtils.isOrbitUsedMesh(file) && !GLUtils.hasJsonFile(file))
                    || (MeshUtils.isOnlineService(file) && !GLUtils.hasIniFile(file))) {
                // Skipped files are not kept in the remaining files, so they are not opened at
                // all.
                continue;
            }
            // add GL dataset
            if (GLUtils.isGLDataSet(file)) {
                try {
                    final String inputFile = file;
                    final ViewModule v = viewModule;
                    final MainModule m = mainModule;
                    Message.print("DragDropModule", "Adding GL dataset '" + inputFile + "'");

                    // check files next to the GL file
                    boolean success = MeshUtils.checkFilesNextGLFile(inputFile, null);
                    if (!success) {
                        // The GL check runs only when the mesh check reports false.
                        success = GLUtils.checkFilesNextGLFile(inputFile, null, null);
                    }
                    Message.print("DragDropModule", "File '"+inputFile+"' has been checked? "+success);

                    final I_DataSet orbitDS = GLUtils.openPlaceholderDataSet(v.getOrbitClient(), inputFile);
                    // add to catalog
                    if (orbitDS != null && UIFWorkspaceElement.isActive2("torvibex_add_to_catalog")) {
                        Message.print("DragDropModule", "Add GL dataset to catalog");
                        m.getActionCenter().addDataSetToCatalog(orbitDS, false);
                    }
                    DataSetItem dataSetItem = orbitDS != null ? v.getDataSetList().find(orbitDS.getDataSetName()) : null;
                    if (dataSetItem != null) {
                        // attach the GL layer and show the item
                        dataSetItem.addDataSetGL(new DataSetGL(inputFile));
                        dataSetItem.setVisible(true);
                    }
                    Message.print("DragDropModule", "GL dataset '" + inputFile + "' added to Orbit.");
                } catch (Exception ex) {
                    // A GL file that fails is not passed on to the other openers.
                    Message.printError("DragDropModule", ex, "Error while adding GL dataset");
                }
            } else {
                // check files next to a file accepted by the GL driver factory
                if (DriverFactoryGL.acceptsFile(file)) {
                    // Files accepted by the GL driver factory are checked but still kept, so they
                    // open through the resource drivers.
                    GLUtils.checkFilesNextGLFile(file, null, null);
                }
                // keep the other files to open them later.
                remainingFiles.add(file);
            }
        }
        // Returns a new array with only the non-GL files, in drop order.
        return remainingFiles.toArray(new String[0]);
    }

    /**
     * Open the FileNames to the dataSetList.
     * @param mainModule Main application module.
     * @param viewModule View module.
     * @param fileNames The name of the file to open.
     * @param select {@code true} to make the opened {@link I_DataSet}s visible, {@code false} to do nothing with.
     * @param addToCatalog {@code true} to add newly opened {@link I_DataSet}s to the catalog.
     */
    private static void openLocalResources(MainModule mainModule, ViewModule viewModule,
                                    List<String> fileNames, boolean select, boolean addToCatalog) {
        try {
            CursorManager.setBusyCursor();
            // sort files by name, ignoring case.
            Collections.sort(fileNames, new Comparator<String>() {
                @Override
                public int compare(String file1, String file2) {
                    File ef1 = new File(file1);
                    File ef2 = new File(file2);
                    return ef1.getName().compareToIgnoreCase(ef2.getName());
                }
            });
            // open in descending order
            Collections.reverse(fileNames);
            ResourceDriverInfo[] resourceDriverInfo = ResourceDriverManager.getResourceDriverInfo();
            for (int i = 0; i < fileNames.size(); i++) {
                // Each file has its own try so one failing file is logged and the rest still open.
                try {
                    String resource = fileNames.get(i);
                    File resourceFile = new File(resource);
                    final ResourceDriverInfo mimeType;
                    // CSV files without an .import.ini file are not opened with a resource driver.
                    if (Files.hasExtension(resource, "csv") &&
                            !(new File(resource + ".import.ini").exists()) ) {
                        mimeType = null;
                    } else {
                        mimeType = ResourceDriverManager.findReadDriver(resourceDriverInfo, resource);
                    }
                    // The workspace test comes before the driver test, so an ogw file is never
                    // opened as a dataset even when a read driver matches it.
                    if (Files.hasExtension(resourceFile.getName(), "ogw")) {
                        // when we open a workspace, we try to load it.
                        if (resourceFile.exists() && resourceFile.canRead()) {
                            // this is an TorviBexWorkspace
                            final boolean ok = mainModule.openWorkspace(resourceFile.getPath());
                            // The layout and extensions are restored only when the workspace call
                            // returns true.
                            if (ok) {
                                mainModule.setDiplayLayoutAndExtensionsAfterLoadingWorkspace();
                            }
                        } else {
                            Message.printError("DragDropModule", "Workspace file cannot be opened or read.");
                        }
                    } else if (mimeType != null) {
                        Message.print("DragDropModule", "Opening local dataset '" + resourceFile.getPath() + "'");
                        // search if name exist the datasets
                        I_DataSet orbitDS = viewModule.getOrbitClient().findDataSet(resourceFile.getPath());
                        // A dataset already open under the same path is reused; only a newly
                        // opened one may be added to the catalog.
                        if (orbitDS == null) {
                            DataSetLocation dl = new DataSetLocation("LOCAL", resourceFile.getParent(), resourceFile.getParentFile().getName());
                            orbitDS = viewModule.getOrbitClient().openDataSet(resourceFile.getPath(), dl, null, null, null);
                            if (addToCatalog && orbitDS != null && UIFWorkspaceElement.isActive2("torvibex_add_to_catalog")) {
                                Message.print("DragDropModule", "Add dataset to catalog (automatically)");
                                mainModule.getActionCenter().addDataSetToCatalog(orbitDS, false);
                            }
                        }
                        // When openDataSet returns null, orbitDS is still passed to find here.
                        if (select) {
                            final DataSetListItem dataSetItem = viewModule.getDataSetList().find(orbitDS);
                            if (dataSetItem != null) {
                                if (!dataSetItem.isVisible()) {
                                    dataSetItem.setVisible(true);
                                }
                            }
                        }
                    } else if (DataTypeRegistry.canOpen(resource)) {
                        // opening resource as datatype.
                        Message.print("DragDropModule", "Opening local datatype '" + resource + "'");
                        DataType dataType = DataTypeRegistry.open(resource, null, viewModule.getOrbitClient(),
                                mainModule.getApplication(), mainModule.getApplication().getServerLogin(), null);
                        if (dataType != null) {
                            viewModule.getOrbitClient().addDataType(dataType);
                        }
                    } else if (GeocodeWizard.canImport(resourceFile)) {
                        // opening resource in wizard.
                        boolean wizardWorked = ((GeocodeWizard) mainModule.getActionCenter()
                                .getGeocodeWizardWindow().getWizard()).doImport(resourceFile);
                        if (!wizardWorked) {
                            String title = Settings.getLanguage("torvibex.geocode.question.dialog.title", "Import & Geocode");
                            String message1 = Settings.getLanguage("torvibex.geocode.question.dialog.message1", "The file");
                            String message2 = Settings.getLanguage("torvibex.geocode.question.dialog.message2", "was recognized as a file for the Geocode & Import wizard,");
                            String message3 = Settings.getLanguage("torvibex.geocode.question.dialog.message3", "but the wizard failed to import the data automatically.");
                            String message4 = Settings.getLanguage("torvibex.geocode.question.dialog.message4", "Open the wizard for a manual import ?");
                            int answer = MessageDialog.showQuestionDialog(null, message1 + " '" + resourceFile.getName() + "' " + message2
                                    + "\n" + message3 + "\n" + message4, title, 1);
                            // Only an answer of 1 shows the wizard; any other answer cancels the
                            // wizard and hides its window.
                            if (answer == 1) {
                                // The user wants to import the file in the wizard.
                                mainModule.getActionCenter().getGeocodeWizardWindow().show();
                            } else {
                                // The user wants to reset the wizard
                                ((GeocodeWizard) mainModule.getActionCenter().getGeocodeWizardWindow().getWizard()).cancel();
                                mainModule.getActionCenter().getGeocodeWizardWindow().hide();
                            }
                        }
                    } else if (mimeType == null) {
                        Message.print("DragDropModule", "Failed to find a resource driver for file '" + resource + "'");
                    }
                } catch (Exception ex) {
                    Message.printError("DragDropModule", ex, "Error opening file '" + fileNames.get(i) + "'");
                }
            }
        } catch (Exception ex) {
            Message.printError("DragDropModule", ex, "Error retrieving resource drivers!");
        } finally {
            CursorManager.clearBusyCursor();
            viewModule.getDataSetList().update();
        }
    }

    /**
     * Drop one file.
     * @param file File name.
     */
    final void dropOneFile(String file) {
        Message.print("DragDropModule", "Drop one file '"+file+"'");
        List<String> filenames = new ArrayList<String>();
        filenames.add(file);
        dragOpenResource.dropFiles(filenames);
    }

    /**
     * Open drag dropped files.
     * @param fileNames List of files.
     * @param selectOpenedDataSets {@code true} to make the opened
     *                             {@link I_DataSet}s visible, {@code false} to do nothing with.
     * @param addOpenedToCatalog {@code true} to add newly opened {@link I_DataSet}s to the catalog.
     */
    final void openDroppedFiles(String[] fileNames, boolean selectOpenedDataSets, boolean addOpenedToCatalog) {
        final List<String> fileNamesList = new ArrayList<String>();
        // Copied into a fresh list because openLocalResources sorts and reverses the list in
        // place; the caller's array keeps its order.
        for (String file : fileNames) {
            fileNamesList.add(file);
        }
        openLocalResources(mainModule, viewModule, fileNamesList, selectOpenedDataSets, addOpenedToCatalog);
    }

    /**
     * Drop files in TorviBex (called in the EventQueue thread).
     * @param fileNames The name of the dropped files.
     */
    protected final void droppedFiles2(String[] fileNames) {
        // The last location is recorded from the raw drop, before license restrictions may remove
        // the file.
        if (fileNames.length == 1) {
            // register last location to 'opened by drag&drop' location
            FileSelection.setLastLocation(fileNames[0]);
        }
        // apply data license restrictions
        fileNames = DataLicenseTypeRestrictions.checkFileNames(fileNames);
        // check if one file is dropped by an extension
        String[] ffiles1 = null;
        // Extensions get a chance only for a single dropped file, after license filtering. The
        // first listener returning true takes the file, later listeners are not asked, and nothing
        // else is opened.
        if (fileNames.length == 1) {
            String droppedFile = fileNames[0];
            List dropFileExtensionListeners = viewModule.getDataSetList().getDropFileExtensionListener();
            Message.print("DragDropModule",
                    "Number of drop-file extensions to check : " + dropFileExtensionListeners.size());
            for (int i = 0; i < dropFileExtensionListeners.size(); i++) {
                DataSetList.DropFileExtensionListener listener =
                        (DataSetList.DropFileExtensionListener) dropFileExtensionListeners.get(i);
                if (listener.dropFile(droppedFile)) {
                    Message.print("DragDropModule", "File '" + droppedFile + "' is dropped by an extension!");
                    ffiles1 = new String[0];
                    break;
                }
            }
        }
        // check if some files have extensions that must discarded
        if (ffiles1 == null) {
            List<String> keptFiles = new ArrayList<String>();
            for (int i = 0; i < fileNames.length; i++) {
                String droppedFile = fileNames[i];
                if (Files.hasExtension(droppedFile, "omr")) {
                    Message.printWarning("DragDropModule", "Discard omr file!");
                } else if (Files.hasExtension(droppedFile, "oop")) {
                    Message.printWarning("DragDropModule", "Discard oop file!");
                } else if (Files.hasExtension(droppedFile, "oar")) {
                    Message.printWarning("DragDropModule", "Discard oar file!");
                } else {
                    keptFiles.add(droppedFile);
                }
            }
            ffiles1 = keptFiles.toArray(new String[0]);
        }
        // check if one file is a file that can be handled by available optimizing sidebars
        if (ffiles1.length == 1) {
            String droppedFile = ffiles1[0];
            if (TextFileProvider.canOpen(droppedFile)) {
                mainModule.getActionCenter().showAndSetOptimizePointCloudSidebar(droppedFile);
                ffiles1 = new String[0];
            } else if (VortexProvider.canOpen(droppedFile)) {
                mainModule.getActionCenter().showAndSetOptimizePointCloudSidebar(droppedFile);
                ffiles1 = new String[0];
            } else if (E57PointCloudProvider.canOpen(droppedFile)) {
                mainModule.getActionCenter().showAndSetOptimizePointCloudSidebar(droppedFile);
                ffiles1 = new String[0];
            } else if (StandardReaders.canOpen(droppedFile) && !StandardReaders.isFastFormat(droppedFile)
                    && !PointCloudUtils.isOPCFile(droppedFile)) {
                mainModule.getActionCenter().showAndSetOptimizePointCloudSidebar(droppedFile);
                ffiles1 = new String[0];
            }
        }
        // check point cloud files (opc and ops)
        ffiles1 = filterPointCloudFiles(mainModule, viewModule, ffiles1);
        // check if one tiff file dropped requires to open the Image Optimizer.
        if (ffiles1.length == 1 && TIFFReader.canOpen(ffiles1[0])
                && Settings.get("auto.optimize.tiff", "true").equalsIgnoreCase("true")) {
            mainModule.getActionCenter().showAndSetOptimizeImageSidebar(ffiles1[0]);
            ffiles1 = new String[0];
        }
        // check if one mesh file dropped requires to open the Mesh Optimizer.
        if (ffiles1.length == 1 && GLUtils.isPluginMeshFile(ffiles1[0])) {
            mainModule.getActionCenter().showAndSetOptimizeMeshSidebar(ffiles1[0]);
            ffiles1 = new String[0];
        }
        // open GL datasets.
        ffiles1 = openGLDataSets(mainModule, viewModule, ffiles1);
        // open all remaining files.
        openDroppedFiles(ffiles1, true, true);
        // open drag-dropped annotation file (only one possible)
        String file = null;
        // ffiles1 still holds the files passed to openDroppedFiles above, so an oaf file is first
        // tried there and then opened again here as an annotation dataset, and only when it is the
        // single remaining file.
        if ((ffiles1.length == 1) && (Files.hasExtension(ffiles1[0], "oaf"))) {
            file = ffiles1[0];
        }
        // open annotation feature file
        if (file != null) {
            mainModule.getActionCenter().actionPerformed(mainModule.getActionCenter().getShowAnnotationToolBar());
            mainModule.getActionCenter().getAnnotationFunctionGroup().openDataSet(file);
        }
        // collect drag-dropped 3d annotation files
        ArrayList<String> list = new ArrayList<String>();
        // o3a files are collected from all remaining files, not just a single one, after they were
        // also passed to openDroppedFiles.
        if (ffiles1.length > 0) {
            for (int i=0; i<ffiles1.length; i++) {
                if (Files.hasExtension(ffiles1[i], "o3a")) {
                    list.add(ffiles1[i]);
                }
            }
        }
        if (list.size() > 0) {
            // open 3d annotation files in annotation sidebar
            mainModule.getActionCenter().getAnnotationControlPanel().openFiles(list);
        }
        // In a 3D view without view CRS, display the view from the top.
        final UIFDesktop desktop = this.viewModule.getDesktop();
        // The view is set from the top only when the active 3D or GL viewer has no view CRS. This
        // runs even when nothing was opened.
        if (desktop.isView3D()) {
            if (desktop.isViewGL()) {
                if (this.viewModule.getViewerGL().getViewCRS() == null) {
                    // GL viewer
                    NavigationOverlay.doTop(this.viewModule.getViewerGL(), false);
                }
            } else {
                if (this.viewModule.getViewer3D().getViewCRS() == null) {
                    // 3D viewer
                    NavigationOverlay.doTop(this.viewModule.getViewer3D(), false);
                }
            }
        }
    }

    @Override
    public final void droppedFiles(final String[] fileNames) {
        // ensure to run in event queue thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                droppedFiles2(fileNames);
            }
        });
    }

    /**
     * Show optimize image sidebar if TIFF,
     * Show optimize point cloud sidebar if point cloud, except fast formats and OPC.
     *
     * @param file Input file.
     * @return {@code true} if an optimize sidebar was shown for this file, else {@code false}.
     */
    final boolean showOptimizeSidebar(String file) {
        // A null file shows nothing.
        if (file == null) {
            return false;
        }
        // TIFF is checked before the point cloud providers here, while droppedFiles2 checks point
        // clouds first; a file matching both gets a different sidebar on each path.
        if (TIFFReader.canOpen(file) && Settings.get("auto.optimize.tiff", "true").equalsIgnoreCase("true")) {
            mainModule.getActionCenter().showAndSetOptimizeImageSidebar(file);
            return true;
        } else if (TextFileProvider.canOpen(file)) {
            mainModule.getActionCenter().showAndSetOptimizePointCloudSidebar(file);
            return true;
        } else if (VortexProvider.canOpen(file)) {
            mainModule.getActionCenter().showAndSetOptimizePointCloudSidebar(file);
            return true;
        } else if (E57PointCloudProvider.canOpen(file)) {
            mainModule.getActionCenter().showAndSetOptimizePointCloudSidebar(file);
            return true;
        } else if (StandardReaders.canOpen(file)) {
            // Fast formats and OPC files open directly and get no optimize sidebar.
            if (StandardReaders.isFastFormat(file)) {
                return false;
            }
            if (PointCloudUtils.isOPCFile(file)) {
                return false;
            }
            mainModule.getActionCenter().showAndSetOptimizePointCloudSidebar(file);
            return true;
        }
        return false;
    }
}
