package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.orbit.publics.Fence;
import com.torvibex.app.ext.orbit.publics.FenceEditor;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Files;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 *   WizardStep
 *      This class represents the envelope step.
 */
public final class EnvelopeStep
    implements FenceEditor.Context, FenceEditor.Listener, MeasureListener, WorkspaceElementListener, I_WizardStep2,
               ActionListener
    {

///////////////////////////////////////
// Attributes
///////////////////////////////////////

    private PanoramaViewer        panoramaViewer        ;
    private JPanel                panel                 ;
    private MeasureManager        measureManager        ;
    private FenceEditor           fenceEditor           ;
    private JPanel                buttonPanel           ;
    private JButton               reprocessButton       ;
    private JButton               focusButton           ;
    private JButton               fenceButton           ;
    private JButton               saveButton2D          ;
    private JButton               editButton            ;
    private JButton               saveButton3D          ;
    private JButton               cancelButton          ;
    private CRSSpatialObject      displayEnvelope       ;



///////////////////////////////////////
// Constructor
///////////////////////////////////////

    /**
     * Constructor
     * @param panoramaViewer Panorama viewer
     */
    public EnvelopeStep(PanoramaViewer panoramaViewer)
        {
        // Save the panorama viewer
        this.panoramaViewer = panoramaViewer;

        // Create the main component
        panel = WizardStyle.getPanel();

        // Add a title to the step
        WizardStyle.stepTitle(panel, getDescription());

        // Add the text introduction
        String introduction;
        // Each literal is the default passed to Settings.getLanguage with its language key.
        introduction = "Edit resource envelope, used as coverage on reference view at small scales.";
        introduction = Settings.getLanguage("ext_panorama.generic.envelope.text", introduction);
        WizardStyle.text(panel, introduction, 5);

        // Create the button panel
        buttonPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5F));

        String t;

        // Create the re-process button
        t = "Reprocess";
        t = Settings.getLanguage("ext_panorama.generic.envelope.button.reprocess", t);
        reprocessButton = OrbitComponents.createButton(t);
        reprocessButton.addActionListener(this);

        // Create the zoom button
        t = "Focus";
        t = Settings.getLanguage("ext_panorama.generic.envelope.button.focus", t);
        focusButton = OrbitComponents.createButton(t);
        focusButton.addActionListener(this);

        // Create the edit button
        t = "Edit";
        t = Settings.getLanguage("ext_panorama.generic.envelope.button.edit", t);
        editButton = OrbitComponents.createButton(t);
        editButton.addActionListener(this);

        // Create the save 3D button
        t = "Save";
        t = Settings.getLanguage("ext_panorama.generic.envelope.button.save", t);
        saveButton3D = OrbitComponents.createButton(t);
        saveButton3D.addActionListener(this);

        // Create the save 2D button
        t = "Save";
        t = Settings.getLanguage("ext_panorama.generic.envelope.button.save", t);
        saveButton2D = OrbitComponents.createButton(t);
        saveButton2D.addActionListener(this);

        // Create the cancel button
        t = "Cancel";
        t = Settings.getLanguage("ext_panorama.generic.envelope.button.cancel", t);
        cancelButton = OrbitComponents.createButton(t);
        cancelButton.addActionListener(this);

        // Create the fence editor
        fenceEditor = new FenceEditor(panoramaViewer.getContext().getApplication(), this);
        // The fence stays hidden until openedFenceEditor shows it. Its visibility is one of the
        // two inputs that updateButtonVisibility uses to choose the editing mode.
        fenceEditor.getFence().setVisible(false);
        fenceEditor.setClearPrevious(false);
        fenceEditor.setMovePointActionActive(true);

        // Add components to the interface
        WizardStyle.components(panel, new JComponent []{buttonPanel}, 8);

        // Add the step to be a listener of the fence editor
        fenceEditor.setFenceListener(this);
        }



///////////////////////////////////////
// Private methods
///////////////////////////////////////

    /**
     * Rebuild the button panel
     */
    private void rebuildButtonPanel()
        {
        // Remove the old components
        buttonPanel.removeAll();

        // Add the re-process button
        buttonPanel.add(reprocessButton, HorizontalLayout.place(0));

        // Add the focus, edit and fence buttons
        buttonPanel.add(focusButton, HorizontalLayout.place(0));
        buttonPanel.add(editButton, HorizontalLayout.place(0));
        if(fenceButton != null)
            {
            buttonPanel.add(fenceButton, HorizontalLayout.place(0));
            }

        // Add the save and cancel buttons
        buttonPanel.add(saveButton3D, HorizontalLayout.place(0));
        buttonPanel.add(saveButton2D, HorizontalLayout.place(0));
        buttonPanel.add(cancelButton, HorizontalLayout.place(0));

        // Revalidate and repaint
        buttonPanel.revalidate();
        // After removeAll, Swing needs revalidate for the layout and then repaint to show the new
        // contents.
        buttonPanel.repaint();
        }

    /**
     * Update button visibility
     */
    private void updateButtonVisibility()
        {
        // Define the normal and the editing mode
        boolean isEnvelopeExisting;
        isEnvelopeExisting = displayEnvelope != null;

        boolean isFenceVisible;
        isFenceVisible = fenceEditor.getFence().isVisible();

        boolean isEditing;
        // Editing mode is on when a measured area is held in displayEnvelope or the fence is
        // visible. Either one alone swaps the reprocess, focus and edit buttons for save and
        // cancel.
        isEditing = isEnvelopeExisting || isFenceVisible;

        // Set the components visibility
        if(isEditing)
            {
            reprocessButton.setVisible(false);
            focusButton.setVisible(false);
            editButton.setVisible(false);
            fenceButton.setVisible(false);
            saveButton3D.setVisible(true);
            saveButton2D.setVisible(true);
            cancelButton.setVisible(true);
            }
        else
            {
            reprocessButton.setVisible(true);
            focusButton.setVisible(true);
            editButton.setVisible(true);
            fenceButton.setVisible(true);
            saveButton3D.setVisible(false);
            saveButton2D.setVisible(false);
            cancelButton.setVisible(false);
            }
        }



///////////////////////////////////////
// I_WizardStep2 methods
///////////////////////////////////////

    /**
     * Get the user name associated to the step
     * @return Return the user name associated to the step
     */
    public final String getUserName()
        {
        String result;
        result = "Envelope";
        result = Settings.getLanguage("ext_panorama.envelope.name", result);
        return result;
        }

    /**
     * Get the description of the step
     * @return Return the description of the step
     */
    public final String getDescription()
        {
        String result;
        result = "Edit Envelope";
        result = Settings.getLanguage("ext_panorama.envelope.description", result);
        return result;
        }

    /**
     * Get the main component of the step
     * @return Return the main component of the step
     */
    public final JComponent getComponent()
        {
        return panel;
        }

    /**
     * Get the help component
     * @return Return the help component
     */
    public final JComponent getHelpComponent()
        {
        // This step has no help component.
        return null;
        }

    /**
     * Indicates if the step is enabled
     * @return True if the step is enabled
     */
    public final boolean isEnabled()
        {
        return true;
        }

    /**
     * Indicates if the step is completed
     * Return true if the step is completed
     *
     * @return boolean
     */
    public final boolean isCompleted()
        {
        // The step never blocks the wizard. It is always completed and always lets the wizard
        // proceed.
        return true;
        }

    public final void activatedStep()
        {
        }

    /**
     * Indicates if the action can proceed
     * If the return value is false, then the next button is not enabled
     *
     * @return boolean
     */
    public final boolean canProceed()
        {
        return true;
        }



///////////////////////////////////////
// Static methods
///////////////////////////////////////

    /**
     * Get the CRS of the viewport
     * @return Return the CRS of the viewport
     */
    private static String getViewportCRS(PanoramaViewer panoramaViewer)
        {
        // Returns null when there is no 2D viewport or it has no view definition. Every caller
        // treats null as a reason to stop quietly.
        I_ViewportComponent vc = panoramaViewer.getViewportComponent2D();
        if(vc == null)
            {
            return null;
            }
        ViewDefinition vd = vc.getViewDefinition();
        if(vd == null)
            {
            return null;
            }
        return vd.getCRS();
        }

    /**
     * Get the envelope spatial object
     * @param dataSet Data set
     * @return Return the envelope spatial object
     */
    private static SpatialObject getEnvelopeSpatialObject(I_DataSet dataSet)
        {
        // Control
        if(dataSet == null)
            {
            return null;
            }

        try
            {
            // Get the model
            Model model = dataSet.getModel(1L);
            if(model == null)
                {
                return null;
                }
            // An empty model gives null. Otherwise only the first object is read and any further
            // objects are ignored.
            if(model.getObjectCount() == 0)
                {
                return null;
                }

            // Get the spatial object
            SpatialInformationObject spatialInformationObject = model.getObject(0);
            SpatialObject spatialObject = spatialInformationObject.getSpatialObject();
            if(spatialObject == null)
                {
                return null;
                }

            // Control
            if(!(spatialObject instanceof SpatialArea))
                {
                return null;
                }

            // OK
            return spatialObject;
            }
        catch(Exception e)
            {
            // Any failure is logged and reported as null, the same as a missing envelope, so
            // callers need only one check.
            Message.printError(EnvelopeStep.class.getSimpleName(), e, "Error while get spatial object of the display envelope dataset");
            return null;
            }
        }

    /**
     * Get the envelope spath
     * @param panoramaViewer Panorama viewer
     * @param dataSet Data set
     * @return Return the envelope spath
     */
    private static SPath getEnvelopeSPath(PanoramaViewer panoramaViewer, I_DataSet dataSet)
        {
        try
            {
            // Get the spatial object
            SpatialObject spatialObject = getEnvelopeSpatialObject(dataSet);
            if(spatialObject == null)
                {
                return null;
                }

            // Get the spath
            SpatialArea spatialArea = (SpatialArea)spatialObject;
            SPath spath = spatialArea.getPath();

            // Control
            if(spath.getPartCount() != 1)
                {
                return null;
                }

            // Get the viewport CRS
            String viewportCRS = getViewportCRS(panoramaViewer);
            if(viewportCRS == null)
                {
                return null;
                }

            // Get the data set CRS
            String dataSetCRS = dataSet.getDataSetDescription().getCRS();
            if(dataSetCRS == null)
                {
                return null;
                }

            // Get the CRS transform
            CRSTransform crsTransform;
            // The path goes from the data set CRS to the 2D viewport CRS, so the fence lines up
            // with the view it is edited in.
            crsTransform = new CRSTransform(dataSetCRS, viewportCRS);

            // OK
            SPath result;
            // The CRS transform is applied to the copy, not to spath, which belongs to the data
            // set model.
            result = spath.copy(true);
            result.transform(crsTransform, false);
            return result;
            }
        catch(Exception e)
            {
            Message.printError(EnvelopeStep.class.getSimpleName(), e, "Error while get spath of the display envelope dataset");
            return null;
            }
        }

    /**
     * Stop the envelope edition
     */
    private void stopEnvelopeEditing()
        {
        // Deactivate fence editor
        if(fenceEditor.isActive())
            {
            fenceEditor.deactivate();
            }
        fenceEditor.getFence().setVisible(false);
        fenceEditor.getFence().clearPath();

        // Remove workspace element listener
        panoramaViewer.getContext().getApplication().getWorkspace().removeElementListener(this);

        // Remove the measure listener
        getMeasureManager2().removeMeasureListener(this);

        // Deactivate measure manager
        getMeasureManager2().stop();

        // Initialize the display envelope
        displayEnvelope = null;

        // Update button visibility
        updateButtonVisibility();
        }

    /**
     * Open the display envelope file
     */
    private void openDisplayEnvelopeFile()
        {
        try
            {
            // Get the project data type
            MoMaDataType projectDataType;
            projectDataType = panoramaViewer.getContext().getProjectDataType();

            // Get the display envelope file
            Project project;
            project = projectDataType.getProject();
            String displayEnvelopeFile;
            displayEnvelopeFile = project.getProjectFileName();
            Project.getExistingDisplayEnvelopeFile(displayEnvelopeFile);
            }
        catch(Exception e)
            {
            Message.printError(EnvelopeStep.class.getSimpleName(), e, "Error while open display envelope dataset");
            }
        }

    /**
     * Get the measure manager
     * @return Return the measure manager
     */
    private MeasureManager getMeasureManager2()
        {
        // The desktop's measure manager is looked up on first use and cached after that.
        if(measureManager == null)
            {
            measureManager = panoramaViewer.getDesktop().getMeasureManager();
            }
        return measureManager;
        }



///////////////////////////////////////
// Methods of the I_WizardStep2 interface
///////////////////////////////////////

    /**
     * Process an event
     * The following events must be well managed :
     *   <ul>
     *      <li>activatedStep</li>
     *      <li>deactivatedStep</li>
     *      <li>cancelledWizard</li>
     *      <li>stoppedWizard</li>
     *   </ul>
     *
     * @param event String
     * @param data Object
     */
    public final void processEvent(String event,
                             Object data)
        {
        // When the step is activated
        if(event.equals("activatedStep"))
            {
            // Rebuild button panel
            rebuildButtonPanel();

            // Update button visibility
            updateButtonVisibility();

            // Open the display envelope file
            openDisplayEnvelopeFile();

            // Add the step to be a workspace element listener
            panoramaViewer.getContext().getApplication().getWorkspace().addElementListener(this);

            // Add the step to be a listener of the measure manager
            getMeasureManager2().addMeasureListener(this);

            return;
            }

        // When the step is deactivated
        if(event.equals("deactivatedStep"))
            {
            // Stop envelope editing
            stopEnvelopeEditing();

            return;
            }

        // When the wizard is cancelled
        if(event.equals("cancelledWizard"))
            {
            // Stop envelope editing
            stopEnvelopeEditing();

            return;
            }

        // When the wizard is stopped
        if(event.equals("stoppedWizard"))
            {
            // Stop envelope editing
            stopEnvelopeEditing();

            return;
            }
        }



///////////////////////////////////////
// ActionListener interface
///////////////////////////////////////

    /**
     * Called when an action is performed
     * @param event Event
     */
    @Override
    public final void actionPerformed(ActionEvent event)
        {
        // Reprocess
        if(reprocessButton == event.getSource())
            {
            try
                {
                // Get the project data type
                MoMaDataType projectDataType;
                projectDataType = panoramaViewer.getContext().getProjectDataType();

                // Get the display envelope file
                Project project;
                project = projectDataType.getProject();
                String displayEnvelopeFile;
                displayEnvelopeFile = project.getProjectFileName();
                displayEnvelopeFile = Project.getExistingDisplayEnvelopeFile(displayEnvelopeFile);

                // Delete the existing display envelope
                if(displayEnvelopeFile != null)
                    {
                    Files.deleteFile(new File(displayEnvelopeFile), false);
                    }

                // Check the envelope
                project.checkEnvelope ( true );

                // Check the display envelope file
                project.checkDisplayEnvelope ( );

                // Reset all resources
                projectDataType.resetResources();

                // Open the display envelope file
                openDisplayEnvelopeFile();
                }
            catch(Exception e)
                {
                Message.printError(EnvelopeStep.class.getSimpleName(), e, "Error while do reprocess");
                }
            return;
            }

        // Focus
        if(focusButton == event.getSource())
            {
            try
                {
                // Get the display envelope data set
                I_DataSet dataSet;
                dataSet = null;

                // Get the CRS bounds
                CRSSpatialBounds crsSpatialBounds;
                crsSpatialBounds = null;
                if(dataSet == null)
                    {
                    crsSpatialBounds = null;
                    }
                else if(dataSet.isClosed())
                    {
                    crsSpatialBounds = null;
                    }
                else
                    {
                    String dataSetCRS = dataSet.getDataSetDescription().getCRS();
                    if(dataSetCRS == null)
                        {
                        crsSpatialBounds = null;
                        }
                    else
                        {
                        // The bounds keep the data set CRS so the zoom can place them in the
                        // current view.
                        crsSpatialBounds = new CRSSpatialBounds(dataSetCRS, dataSet.getBounds());
                        }
                    }

                // Do the focus to the display envelope
                ZoomBoundsAction.zoomToBounds(panoramaViewer.getDesktop(), crsSpatialBounds);
                }
            catch(Exception e)
                {
                Message.printError(EnvelopeStep.class.getSimpleName(), e, "Error while do the focus to the display envelope");
                }
            return;
            }

        // Edit
        if(editButton == event.getSource())
            {
            return;
            }

        // Save 3D
        if(saveButton3D == event.getSource())
            {
            try
                {
                // Control
                if(displayEnvelope == null)
                    {
                    return;
                    }
                }
            catch(Exception e)
                {
                Message.printError(EnvelopeStep.class.getSimpleName(), e, "Error while do save 3D");
                }
            return;
            }

        // Save 2D
        if(saveButton2D == event.getSource())
            {
            try
                {
                // Get the path
                SPath path;
                path = fenceEditor.getPath();
                if(path == null)
                    {
                    return;
                    }

                // Save the path
                SPath copy;
                // The copy is taken before the fence path is cleared below, so the saved geometry
                // outlives the fence.
                copy = path.copy(true);

                // Deactivate fence
                if(fenceEditor.isActive())
                    {
                    fenceEditor.deactivate();
                    }

                // Hide the fence
                fenceEditor.getFence().setVisible(false);
                fenceEditor.getFence().clearPath();

                // Update button visibility
                updateButtonVisibility();

                // Set the envelope path
                setEnvelopePath(copy);
                }
            catch(Exception e)
                {
                Message.printError(EnvelopeStep.class.getSimpleName(), e, "Error while do save 2D");
                }
            return;
            }

        // Cancel
        if(cancelButton == event.getSource())
            {
            // Deactivate fence
            if(fenceEditor.isActive())
                {
                fenceEditor.deactivate();
                }

            // Hide the fence
            fenceEditor.getFence().setVisible(false);
            fenceEditor.getFence().clearPath();

            // Hide the measure
            getMeasureManager2().stop();

            // Initialize the display envelope
            displayEnvelope = null;

            // Update button visibility
            updateButtonVisibility();

            return;
            }
        }



///////////////////////////////////////
// FenceEditor.Listener interface
///////////////////////////////////////

    /**
     * Set the envelope path
     * @param path SPath
     */
    private void setEnvelopePath(SPath path)
        {
        // Control
        if(path == null)
            {
            return;
            }

        try
            {
            // Control
            if(path.getPartCount() != 1)
                {
                return;
                }
            if(!path.isClosed())
                {
                return;
                }

            // Get the display CRS
            String crs;
            // The path is taken to be in the viewport CRS. It is tagged with that CRS before it is
            // written, and with no 2D view nothing is written.
            crs = getViewportCRS(panoramaViewer);
            if(crs == null)
                {
                return;
                }

            // Create the CRS spatial object
            CRSSpatialObject crsSpatialObject;
            SpatialArea spatialArea = new SpatialArea(path);
            crsSpatialObject = new CRSSpatialObject(crs, spatialArea);

            // Set the display envelope
            MoMaDataType projectDataType;
            projectDataType = panoramaViewer.getContext().getProjectDataType();
            Project project;
            project = projectDataType.getProject();
            // The data is written first and the file is opened after it, so the open sees the new
            // envelope.
            project.writeDisplayEnvelope(crsSpatialObject);

            // Open the display envelope file
            openDisplayEnvelopeFile();
            }
        catch(Exception e)
            {
            Message.printError(EnvelopeStep.class.getSimpleName(), e, "Error while set a new spath");
            }
        }

    /**
     * Called when the user do a set fence with the fence editor
     * @param fence Fence
     */
    public final void setFence(Fence fence)
        {
        // Control
        if(fence == null)
            {
            return;
            }

        try
            {
            // Get the spath
            SPath path = fence.getPath();

            // Set the envelope path
            setEnvelopePath(path);
            }
        catch(Exception e)
            {
            Message.printError(EnvelopeStep.class.getSimpleName(), e, "Error while set a new fence");
            }
        }

    /**
     * Called when the user opens the fence editor
     */
    public final void openedFenceEditor()
        {
        // Get the display envelope SPath
        I_DataSet dataSet;
        dataSet = null;
        SPath spath;
        spath = getEnvelopeSPath(panoramaViewer, dataSet);
        // With no usable envelope path the fence opens empty, so a new ring can be drawn.
        if(spath != null)
            {
            fenceEditor.getFence().setPath(spath);
            }
        else
            {
            fenceEditor.getFence().clearPath();
            }

        // Show the fence
        fenceEditor.getFence().setVisible(true);

        // Update button visibility
        updateButtonVisibility();
        }

    /**
     * Called when the user closes the fence editor
     */
    public final void closedFenceEditor()
        {
        // Hide the fence
        fenceEditor.getFence().setVisible(false);

        // Update button visibility
        updateButtonVisibility();
        }

    /**
     * Called when the user presses a user button
     * @param buttonIndex Button index
     */
    public final void pressedFenceButton(int buttonIndex)
        {
        }

    /**
     * Add a fence button
     * @param fenceButton Fence button
     */
    public final void addFenceButton(JButton fenceButton)
        {
        // The editor's own button gets the same localized label as editButton. A null button is
        // stored but left alone.
        this.fenceButton = fenceButton;
        if(this.fenceButton != null)
            {
            String edit;
            edit = "Edit";
            edit = Settings.getLanguage("ext_panorama.generic.envelope.button.edit", edit);
            this.fenceButton.setText(edit);
            }
        }



///////////////////////////////////////
// WorkspaceElementListener interface
///////////////////////////////////////

    /**
     * Changed workspace element
     * @param ws Workspace
     * @param state State
     * @param element Element
     */
    public final void changedWorkspaceElement(ToolWorkspace ws,
                                              String state,
                                              String element)
        {
        // Control
        if(!state.equals("setElementVisible"))
            {
            return;
            }
        if(element == null)
            {
            return;
            }
        // Switching to the 3D, GL or 2D map view resets things the same way: measuring stops and
        // any measured area is dropped.
        if(element.equals("torvibex_map3D") || element.equals("torvibex_mapGL"))
            {
            // Rebuild button panel
            rebuildButtonPanel();

            // Deactivate measure manager
            getMeasureManager2().stop();

            // Initialize the display envelope
            displayEnvelope = null;

            // Update button visibility
            updateButtonVisibility();
            }
        else if (element.equals("torvibex_map"))
            {
            // Rebuild button panel
            rebuildButtonPanel();

            // Deactivate measure manager
            getMeasureManager2().stop();

            // Initialize the display envelope
            displayEnvelope = null;

            // Update button visibility
            updateButtonVisibility();
            }
        }



///////////////////////////////////////
// MeasureListener interface
///////////////////////////////////////

    /**
     * Measured positions
     * @param measureManager Measure manager
     */
    public final void measuredPositions(MeasureManager measureManager )
        {
        }

    /**
     * Measured object
     * @param measureManager Measure manager
     */
    public final void measuredObject(MeasureManager measureManager )
        {
        // Only an area measurement becomes the display envelope. Storing it switches the buttons
        // into editing mode.
        MeasureObject measureObject = measureManager.getMeasureObject();
        if(measureObject == null)
            {
            return;
            }
        if(!measureObject.isSpatialArea())
            {
            return;
            }
        displayEnvelope = measureObject.getCRSSpatialObject();

        // Update button visibility
        updateButtonVisibility();
        }

    /**
     * Measured point
     * @param measureManager Measure manager
     * @param measurement Measurement
     */
    public final void measuredPoint(MeasureManager measureManager ,
                                    ViewerMeasurement measurement)
        {
        }

    /**
     * Started measure
     * @param measureManager Measure manager
     */
    public final void startedMeasure(MeasureManager measureManager )
        {
        }

    /**
     * Stopped measure
     * @param measureManager Measure manager
     */
    public final void stoppedMeasure(MeasureManager measureManager )
        {
        }

    /**
     * Deactivating measure function
     * @param measureManager Measure manager
     */
    public final void deactivatingMeasureFunction(MeasureManager measureManager )
        {
        }

    /**
     * @param measure Measure
     */
    public final void replaceMeasure(MeasureManager measure)
        {
        }

    /**
     * Indicates if the associated listener can send a selection file to the
     * point cloud selection sidebar
     * @param measureManager Measure manager
     * @return Return true if the associated listener can send a selection file
     */
    public final boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager measureManager)
        {
        // This listener always allows selection files to be sent.
        return true;
        }
    }
