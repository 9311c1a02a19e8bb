package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.app.ext.panorama.client.action.NextPreviousImage;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessTemplateStep;
import com.torvibex.app.ext.panorama.project.wizard.AddRunStep;
import com.torvibex.app.ext.panorama.project.wizard.AddRunWizard;
import com.torvibex.app.ext.panorama.project.wizard.CloseRunWizard;
import com.torvibex.app.ext.panorama.project.wizard.GenerateDataMappingResourceWizard;
import com.torvibex.app.ext.panorama.project.wizard.ImportRunWizard;
import com.torvibex.app.ext.panorama.project.wizard.OptimizeRunWizard;
import com.torvibex.app.ext.panorama.project.wizard.ProcessImageryRunWizard;
import com.torvibex.app.ext.panorama.project.wizard.RemoveRunWizard;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerMenuItem;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.ActionToolBar;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunction;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.WizardStepList;
import com.torvibex.toolx.license.engine.StandardValidation;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeListener;

/**
 * Panorama viewer controller. It opens the run wizards, dispatches toolbar and menu actions to the
 * open photo viewers, and reports whether a new run may be opened or closed while a procedure is
 * on screen.
 */
public final class PanoramaViewer implements IPanoramaViewer, LayerUseContext, ITaskListener, ViewerGroup, ViewerPreferences, PlacePointFunction3DListener, ViewGroundPositionProvider, ViewPointFunctionListener, ViewportFunctionManager.FunctionListener, PlacePointFunctionListener, ToolAction.ConsumerListener, CursorManager.I_CursorSetter, ActionListener, ChangeListener {

    private Context context;

    private PanoramaPreferencesPanel preferencesPanel;

    private UIFDesktop desktop;

    private StandardWizard.Context wizardContext;

    private MappingManager.Context mappingContext;

    private StandardWizard mappingWizard;
    private StandardWizard closeRunWizard;
    private StandardWizard importRunWizard;
    private StandardWizard addRunWizard;
    private StandardWizard measureWizard;
    private StandardWizard removeRunWizard;
    private I_WizardStep[] templateSteps;

    private StandardWizard consolidationWizard;
    private StandardWizard generateDataMappingResourceWizard;

    private String annotationsStepName;
    private boolean active;

    private JButton activateViewButton;
    private JButton clearAllButton;
    private JButton setupButton;
    private JButton setupAnnotationsButton;
    private ActionToolBar.Button measureButton;
    private JRadioButton withTimerRadio;
    private JRadioButton loopRadioButton;
    private PlacePointFunction openViewFunction2D;
    private PlacePointFunction3D openViewFunction3D;
    private PlacePointFunction3D openViewFunctionGL;
    private ViewPointFunction focusViewFunction2D;
    private ViewPointFunction focusViewFunction3D;
    private ViewPointFunction focusViewFunctionGL;
    private int currentMode;
    private NextPreviousImage nextPreviousImage;
    private ArrayList<PhotoViewer> photoViewers;


    /**
     * Every wizard is built once on first use and kept. Each call initialises it again before
     * showing it, so no state carries over from the last time it was shown.
     */
    public final void closeRun() {
        try {
            if (closeRunWizard == null) {
                closeRunWizard = CloseRunWizard.createCloseRunWizard(wizardContext, this);
            }
            CloseRunWizard.initialiseCloseRunWizard(closeRunWizard);
            wizardContext.showWizard(closeRunWizard, closeRunWizard.getComponent());
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while closing Mapping Resource");
        }
    }


    public final void importRun() {
        try {
            if (importRunWizard == null) {
                importRunWizard = ImportRunWizard.createImportRunWizard(wizardContext, this);
            }
            ImportRunWizard.initialiseImportRunWizard(importRunWizard);
            wizardContext.showWizard(importRunWizard, importRunWizard.getComponent());
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while creating Mapping Resource");
        }
    }


    /**
     * fromDirectory may be null, in which case the add-run step keeps its initialised state.
     */
    public final void addRun(File fromDirectory) {
        try {
            if (addRunWizard == null) {
                addRunWizard = AddRunWizard.createAddRunWizard(wizardContext, this);
            }
            AddRunWizard.initialiseAddRunWizard(addRunWizard);
            wizardContext.showWizard(addRunWizard, addRunWizard.getComponent());
            // This runs after initialise and show, so the given directory is applied on top of the
            // freshly initialised step.
            if (fromDirectory != null) {
                AddRunStep step = AddRunWizard.getAddRunStep(addRunWizard);
                step.setStep(fromDirectory);
            }
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while adding Mapping Resource");
        }
    }


    /**
     * With no open project this only logs a message and opens nothing.
     */
    public final void optimizeRun() {
        try {
            Project project = getProject();
            if (project == null) {
                Message.print("PanoramaViewer", "No Mapping Resource is open!");
                return;
            }
            // measureWizard holds the optimize-run wizard. prepareTaskManager may already have
            // created it, and both paths share this one instance.
            if (measureWizard == null) {
                measureWizard = OptimizeRunWizard.createOptimizeRunWizard(wizardContext, this);
            }
            OptimizeRunWizard.initialiseOptimizeRunWizard(measureWizard);
            wizardContext.showWizard(measureWizard, measureWizard.getComponent());
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while optimizing Mapping Resource");
        }
    }

    /**
     * Only the three wizard names below refresh the catalog. A null wizard, a null internal name
     * or any other name is ignored. Nothing is sent when no project is open.
     */
    public final void informCatalogWhenClosingWizard(I_Wizard wizard) {
        if (wizard == null) {
            return;
        }
        String wName = wizard.getInternalName();
        if (wName == null) {
            return;
        }
        Project project = null;
        if (wName.equals("Setup")
                || wName.equals("ProcessImageryMappingResource")
                || wName.equals("GenerateDataMappingResource")) {
            project = getProject();
            if (project != null) {
                informCatalogListenerWhenChangingRuns(new ProjectDeclaration[]{project.getDeclaration()});
            }
        }
    }

    /**
     * False until both the wizard context and the import wizard exist, i.e. before the first
     * importRun.
     */
    public final boolean isShowingWizardImportRun() {
        if ((wizardContext != null) && (importRunWizard != null)) {
            return wizardContext.isShowingWizard(importRunWizard, importRunWizard.getComponent());
        }
        return false;
    }

    /**
     * Builds the wizards that can run as background tasks ahead of time, then registers this
     * object as a task listener. If the task manager is missing, the wizards are still built.
     */
    public final void prepareTaskManager() {
        try {
            if (consolidationWizard == null) {
                consolidationWizard = ProcessImageryRunWizard.createProcessImageryRunWizard(wizardContext, this);
            }
            if (generateDataMappingResourceWizard == null) {
                generateDataMappingResourceWizard = GenerateDataMappingResourceWizard.createGenerateDataMappingResourceWizard(wizardContext, this);
                // templateSteps is captured only when the wizard is created, here or in
                // generateDataMappingResource. Each later initialise gets back this original step
                // array.
                templateSteps = generateDataMappingResourceWizard.getSteps();
            }
            if (measureWizard == null) {
                measureWizard = OptimizeRunWizard.createOptimizeRunWizard(wizardContext, this);
            }
            TaskManager tm = getTaskManager();
            if (tm != null) {
                tm.addTaskListener(this);
            }
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while prepare task manager");
        }
    }


    public final void processImageryRun() {
        try {
            if (consolidationWizard == null) {
                consolidationWizard = ProcessImageryRunWizard.createProcessImageryRunWizard(wizardContext, this);
            }
            ProcessImageryRunWizard.initialiseProcessImageryRunWizard(consolidationWizard, this);
            wizardContext.showWizard(consolidationWizard, consolidationWizard.getComponent());
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while creating 'process-imagery' Mapping Resource");
        }
    }


    public final void generateDataMappingResource() {
        try {
            if (generateDataMappingResourceWizard == null) {
                generateDataMappingResourceWizard = GenerateDataMappingResourceWizard.createGenerateDataMappingResourceWizard(wizardContext, this);
                templateSteps = generateDataMappingResourceWizard.getSteps();
            }
            // The steps captured at creation are passed in on every call, not the wizard's current
            // step list.
            GenerateDataMappingResourceWizard.initialiseGenerateDataMappingResourceWizard(generateDataMappingResourceWizard, templateSteps, this);
            wizardContext.showWizard(generateDataMappingResourceWizard, generateDataMappingResourceWizard.getComponent());
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while creating wizard for 'generate-data' Mapping Resource");
        }
    }


    /**
     * Acts only while the generate-data wizard is on screen. It jumps to the first
     * ProcessTemplateStep and does nothing if there is none.
     */
    public final void showTemplateStep() {
        if (generateDataMappingResourceWizard != null && generateDataMappingResourceWizard.getComponent().isShowing()) {
            WizardStepList stepList = generateDataMappingResourceWizard.getStepList();
            for (int i = 0; i < stepList.size(); i++) {
                I_WizardStep step = stepList.get(i);
                if (step instanceof ProcessTemplateStep) {
                    stepList.setStep(step);
                    return;
                }
            }
        }
    }


    public final void removeRun() {
        try {
            if (removeRunWizard == null) {
                removeRunWizard = RemoveRunWizard.createRemoveRunWizard(wizardContext, this);
            }
            RemoveRunWizard.initialiseRemoveRunWizard(removeRunWizard);
            wizardContext.showWizard(removeRunWizard, removeRunWizard.getComponent());
            // Focus is requested only after the wizard has been shown.
            RemoveRunWizard.setFocusOnComponent(removeRunWizard);
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while removing Mapping Resource");
        }
    }


    /**
     * canEditAnnotations is forwarded as is. The annotations step is shown only when requested,
     * and only after the properties editor has been opened.
     */
    public final void setup(boolean requestAnnotationsStep, String annotationsStep, boolean canEditAnnotations) {
        /* Set project parameters */
        try {
            Project project = context.getProject();
            if (project == null) {
                Message.print("PanoramaViewer", "No project to setup");
                return;
            }
            // Some project types have no setup wizard. For those this returns after logging, and
            // the annotations step is not shown either.
            boolean b = project.getType().canEditProjectProperties();
            Message.print("PanoramaViewer", "Can edit project properties : " + b);

            if (b == false) {
                Message.print("PanoramaViewer", "This type of project has no 'setup' wizard");
                return;
            }

            project.getType().editProjectProperties(this);

            if (requestAnnotationsStep == true) {
                project.getType().showAnnotationsStep(annotationsStep, canEditAnnotations);
            }
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error during project setup");
        }
    }

    @Override
    public final boolean canOpenAnotherRun() {
        // Blocked while any procedure wizard is visible or while the project type forbids another
        // run. The user gets a warning dialog and false is returned.
        if (canOpenNewWizard() == false) {
            Message.printError("PanoramaViewer", "Can't open Mapping Resource because procedure is open!");
            String title = Settings.getLanguage("ext_panorama.open.run.title", "Open Mapping Resource");
            String message = Settings.getLanguage("ext_panorama.open.run.message.block", "Close the opened procedure prior to open another Run.");
            MessageDialog.showWarningDialog(getComponent(), message, title);
            return false;
        }
        return true;
    }


    @Override
    public final boolean canCloseRun() {
        // Uses the same test as canOpenAnotherRun, with its own dialog text.
        if (canOpenNewWizard() == false) {
            Message.printError("PanoramaViewer", "Can't close Mapping Resource because procedure is open!");
            String title = Settings.getLanguage("ext_panorama.close.run.title", "Close Mapping Resource");
            String message = Settings.getLanguage("ext_panorama.close.run.message.block", "Close the opened procedure prior to close Run.");
            MessageDialog.showWarningDialog(getComponent(), message, title);
            return false;
        }
        return true;
    }


    @Override
    public final boolean canOpenImportProcessWizard() {
        // Only the optimize-run wizard is checked here. All other conditions are left to the
        // mapping context.
        if (measureWizard != null && measureWizard.getComponent().isShowing()) {
            return false;
        }
        return mappingContext.canOpenImportProcessWizard();
    }

    /**
     * True only when none of the wizards is on screen and the current project type, if a project
     * is open, allows another run or project. Wizards that were never created count as not
     * showing.
     */
    private boolean canOpenNewWizard() {
        if (mappingWizard != null && mappingWizard.getComponent().isShowing()) {
            return false;
        }
        if (closeRunWizard != null && closeRunWizard.getComponent().isShowing()) {
            return false;
        }
        if (importRunWizard != null && importRunWizard.getComponent().isShowing()) {
            return false;
        }
        if (addRunWizard != null && addRunWizard.getComponent().isShowing()) {
            return false;
        }
        if (measureWizard != null && measureWizard.getComponent().isShowing()) {
            return false;
        }
        if (removeRunWizard != null && removeRunWizard.getComponent().isShowing()) {
            return false;
        }
        if (consolidationWizard != null && consolidationWizard.getComponent().isShowing()) {
            return false;
        }
        if (generateDataMappingResourceWizard != null && generateDataMappingResourceWizard.getComponent().isShowing()) {
            return false;
        }
        if (getProject() != null) {
            boolean canOpenAnotherRun = getProject().getType().canOpenAnotherRunOrProject();
            if (canOpenAnotherRun == false) {
                return false;
            }
        }
        return true;
    }

    /* ACTION */
    private ToolAction activateOpenViewAction;


    /**
     * The boolean from actionPerformed2 is discarded.
     */
    public final void actionPerformed(ToolAction action) {
        actionPerformed2(action);
    }


    /**
     * Each action is tested in its own if, not an else-if chain. Apart from the open-view and
     * nearby-image actions, an action does nothing unless the tab is visible. The result is always
     * false.
     */
    public final boolean actionPerformed2(ToolAction action) {

        if (action == activateOpenViewAction) {
            Message.print("PanoramaViewer", "'Activate Open View' action");
            // currentMode 1 marks the open-view functions as started. The activate-view button
            // sets 2 for the focus-view functions.
            currentMode = 1;
            if (openViewFunction2D != null) {
                openViewFunction2D.setDrawDragLines(true);
                openViewFunction2D.clearPoints();
                openViewFunction2D.start();
            }
            // The 3D and GL functions start only when their viewer already has a view position.
            // The 2D function always starts.
            if (openViewFunction3D != null && getViewerComponent3D().getViewer().hasViewPosition()) {
                openViewFunction3D.clearPoints();
                openViewFunction3D.doStart();
            }
            if (openViewFunctionGL != null && getViewerComponentGL().getViewer().hasViewPosition()) {
                openViewFunctionGL.clearPoints();
                openViewFunctionGL.doStart();
            }
        }

        if (action == toolAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Open next photo' action");
            // With the timer or loop option selected, stepping is handed to the timer. Otherwise
            // exactly one image is stepped.
            if (withTimerRadio.isSelected() == true
                    || loopRadioButton.isSelected() == true) {
                nextPreviousImage.startTimer(1);
            } else {
                goImageWithOffset(1, null);
            }
        }
        if (action == openPreviousPhotoAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Open previous photo' action");
            if (withTimerRadio.isSelected() == true
                    || loopRadioButton.isSelected() == true) {
                nextPreviousImage.startTimer(-1);
            } else {
                goImageWithOffset(-1, null);
            }
        }
        if (action == closeAllViewersAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Close all viewers' action");
            closeAllViewers();
        }
        if (action == createSnapshotAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Create snapshot' action");
            // Only the left viewer takes a snapshot. Nothing happens when there is none.
            PhotoViewer leftViewer = getLeftViewer();
            if (leftViewer != null) {
                leftViewer.snapshot(1);
            }
        }

        if (action == switchToPointCloudAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Switch view to Point Cloud' action");
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.toPointCloud();
            }
        }
        if (action == switchToImageAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Switch view to image view' action");
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.showPanorama();
            }
        }
        if (action == switchPointCloudVisibilityAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Switch Point Cloud visibility' action");
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.showPointCloud();
            }
        }
        if (action == openViewersJumpUpAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Open viewers with jump up' action");
            // One jump size is read and applied to every viewer. The down action below passes the
            // same value negated.
            int jump = getOpenViewersWithJump();
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.goToNextImageGroupJump(jump);
            }
        }
        if (action == openViewersJumpDownAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Open viewers with jump down' action");
            int jump = getOpenViewersWithJump();
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.goToNextImageGroupJump(-jump);
            }
        }
        if (action == openNearbyImageAction) {
            Message.print("PanoramaViewer", "'Open nearby image via photo position' action");
            getPreferencesPanel().doOpenImageViaPhotoPosition();
        }
        // removeAction rotates every viewer to the right.
        if (action == removeAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Rotate view right' action");
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.doRotateView(true);
            }
        }
        if (action == rotateLeftAction && isTabVisible()) {
            Message.print("PanoramaViewer", "'Rotate view left' action");
            for (int i = 0; i < photoViewers.size(); i++) {
                PhotoViewer pv = photoViewers.get(i);
                pv.doRotateView(false);
            }
        }
        if (action == openNextAlternativeAction && isTabVisible()) {
            // When alternative couples exist, the whole couple is switched. Otherwise each viewer
            // switches its own alternative image.
            if (hasAlternativeCouples()) {
                Message.print("PanoramaViewer", "'Open next alternative couple' action");
                nextAlternativeCouple();
            } else {
                Message.print("PanoramaViewer", "'Open next alternative image' action");
                for (int i = 0; i < photoViewers.size(); i++) {
                    PhotoViewer pv = photoViewers.get(i);
                    pv.doOpenAlternativeImage(true);
                }
            }
        }
        if (action == openPreviousAlternativeAction && isTabVisible()) {

            if (hasAlternativeCouples()) {
                Message.print("PanoramaViewer", "'Open previous alternative couple' action");
                previousAlternativeCouple();
            } else {
                Message.print("PanoramaViewer", "'Open previous alternative image' action");
                for (int i = 0; i < photoViewers.size(); i++) {
                    PhotoViewer pv = photoViewers.get(i);
                    pv.doOpenAlternativeImage(false);
                }
            }
        }
        // The caller cannot tell from this value whether an action was handled.
        return false;
    }

    private ToolAction toolAction;
    private ToolAction openPreviousPhotoAction;
    private ToolAction closeAllViewersAction;
    private ToolAction createSnapshotAction;
    private ToolAction switchToPointCloudAction;
    private ToolAction switchToImageAction;
    private ToolAction switchPointCloudVisibilityAction;
    private ToolAction openViewersJumpUpAction;
    private ToolAction openViewersJumpDownAction;
    private ToolAction openNearbyImageAction;
    private ToolAction removeAction;
    private ToolAction rotateLeftAction;
    private ToolAction openNextAlternativeAction;
    private ToolAction openPreviousAlternativeAction;

    @Override
    public final void actionPerformed(ActionEvent eActionEvent) {
        // Starts whichever focus-view functions exist, without the view-position check used for
        // the open-view functions.
        if (eActionEvent.getSource() == activateViewButton) {
            currentMode = 2;
            if (focusViewFunction2D != null) {
                focusViewFunction2D.doStart();
            }
            if (focusViewFunction3D != null) {
                focusViewFunction3D.doStart();
            }
            if (focusViewFunctionGL != null) {
                focusViewFunctionGL.doStart();
            }
        }

        if (eActionEvent.getSource() == measureButton) {
            // Toggles the measure element: it is shown when hidden, and otherwise null is passed
            // to the workspace.
            boolean b = context.getApplication().getWorkspace().isElementVisible("torvibex_measure");
            if (b == false) {
                context.getApplication().getWorkspace().setElementVisible("torvibex_measure");
            } else {
                context.getApplication().getWorkspace().setElementVisible(null);
            }
        }

        if (eActionEvent.getSource() == setupButton) {
            setup(false, null, false);
        }
        if (eActionEvent.getSource() == setupAnnotationsButton) {
            // The annotations setup passes the current active flag as the permission to edit
            // annotations.
            setup(true, annotationsStepName, active);
        }
        if (eActionEvent.getSource() == clearAllButton) {
            // The call below runs only when no viewer is open and a project data type is set, and
            // its result is not used. closeAllViewers runs in every case.
            if (photoViewers.size() == 0) {
                if (getProjectDataType() != null) {
                    StandardValidation.isInhouse();
                }
            }
            closeAllViewers();
        }

        // firstMenuItem is compared as the event source itself. The 3D and GL entries compare
        // their wrapped JMenuItem instead.
        if (firstMenuItem != null && eActionEvent.getSource() == firstMenuItem) {
            // The viewer is brought to the front before photos are added at the cursor.
            toFront();

            I_ViewportComponent viewportComponent = getViewportComponent2D();
            Component c = viewportComponent.getComponent();
            ViewDefinition viewDefinition = viewportComponent.getViewDefinition();
            CRSCoordinate p = getDesktop().getViewingManager().getCursorPosition(c, viewDefinition.getCRS());
            // When the cursor position cannot be resolved in the view's CRS, the method returns
            // without adding photos.
            if (p == null) {
                return;
            }
            // A failure while adding photos is logged and does not escape the listener.
            try {
                addPhotosInView(c, viewDefinition, p, true, null, null);
            } catch (Exception ex) {
                Message.printError("PanoramaViewer", ex, "Error while adding photo");
            }
        }

        if (viewer3DMenuItem != null && eActionEvent.getSource() == viewer3DMenuItem.getMenuItem()) {
            toFront();

            ViewerComponent viewerComponent = getViewerComponent3D();
            Component c = viewerComponent.getComponent();
            ViewDefinition viewDefinition = viewerComponent.getViewDefinition();
            CRSCoordinate p = getDesktop().getViewingManager().getCursorPosition(c, viewDefinition.getCRS());
            if (p == null) {
                return;
            }
            try {
                addPhotosInView(c, viewDefinition, p, true, null, null);
            } catch (Exception ex) {
                Message.printError("PanoramaViewer", ex, "Error while adding photo");
            }
        }

        if (viewerGLMenuItem != null && eActionEvent.getSource() == viewerGLMenuItem.getMenuItem()) {
            toFront();

            ViewerComponent viewerComponent = getViewerComponentGL();
            Component c = viewerComponent.getComponent();
            ViewDefinition viewDefinition = viewerComponent.getViewDefinition();
            CRSCoordinate p = getDesktop().getViewingManager().getCursorPosition(c, viewDefinition.getCRS());
            if (p == null) {
                return;
            }
            try {
                addPhotosInView(c, viewDefinition, p, true, null, null);
            } catch (Exception ex) {
                Message.printError("PanoramaViewer", ex, "Error while adding photo");
            }
        }
    }

    private JMenuItem firstMenuItem;
    private ViewerMenuItem viewer3DMenuItem;
    private ViewerMenuItem viewerGLMenuItem;
}
