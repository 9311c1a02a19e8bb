/*
 * Runs one wizard step in which the user draws a point, line, area or box geometry with the suite
 * client's measure manager, and the result is stored as a new or updated inventory item. The
 * constructor builds the panels, and processEvent("activatedStep") fills the button area. Pressing
 * a measure button with a numeric action command starts measuring and registers this step as a
 * measure listener. The manager then calls measuredPositions or measuredObject, which pass the
 * geometry to registerPoint, registerLine or registerArea and mark the step completed when the
 * client call succeeds. The measuring and listenerAdded flags are shared by these paths:
 * finishMeasuring, deactivation, cancel and stop clear them again.
 */
package com.torvibex.app.ext.inventory_suite.stappen;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.I_InventoryItemWizard;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlPanel;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureListener;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.AbstractWizardStep;
import com.torvibex.tool.wizard2.I_WizardStep2;
import com.torvibex.tool.wizard2.WizardStyle;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

 public final class GeometryStep extends AbstractWizardStep implements MeasureListener, I_WizardStep2, ActionListener {
   private InventorySuiteClient suiteClient;
   private I_InventoryItemWizard wizard;
   private JButton finishButton;
   /**
    * True from the moment a numeric measure command is handled until finishMeasuring runs; it
    * decides which buttons refreshButtons shows and whether panorama snapshots are taken after a
    * measurement.
    */
   private boolean measuring;
   private JPanel buttonPanel;
   private JPanel pointPanel;
   private JPanel linePanel;
   private JPanel areaPanel;
   private JPanel boxesPanel;
   /**
    * Set only when this step is added as a measure listener and cleared only in
    * removePanoramaStep, so the listener is never registered twice and is removed at most once.
    */
   private boolean listenerAdded;
   /**
    * Fixed at construction; when true, the step edits the item identified by the client's object
    * id instead of creating one, and activatedStep skips its hand-off handling.
    */
   private boolean updateMode = false;
   private JButton nextObjectButton;

   public GeometryStep(InventorySuiteClient client, I_InventoryItemWizard wizard, String title, String description, boolean updateMode) {
      super(wizard, title, description);
      this.updateMode = updateMode;
      this.suiteClient = client;
      this.wizard = wizard;
      JPanel stepPanel = WizardStyle.stepPanel();
      WizardStyle.text(stepPanel, Settings.getLanguage("inventarisatie_suite.step.position.text", "Teken het object op kaart. Na het intekenen kunnen we de positie of contour bewaren."), 5);
      this.finishButton = OrbitComponents.createButton(Settings.getLanguage("inventarisatie_suite.step.position.button.draw.panorama2", "Finish drawing"));
      this.finishButton.addActionListener(this);
      // Measure button panels per spatial object type: point, line, area and boxes
      this.pointPanel = this.suiteClient.getMeasureManager().getPanelWithMeasureButtons(1, this, null, null);
      this.linePanel = this.suiteClient.getMeasureManager().getPanelWithMeasureButtons(5, this, null, null);
      this.areaPanel = this.suiteClient.getMeasureManager().getPanelWithMeasureButtons(6, this, null, null);
      this.boxesPanel = this.suiteClient.getMeasureManager().getPanelWithMeasureButtons(7, this, null, null);
      // Starts empty; refreshButtons swaps the finish button or one of the measure panels into it
      // each time the state changes.
      this.buttonPanel = OrbitComponents.createPanel(new HorizontalLayout());
      WizardStyle.components(
         stepPanel, new JComponent[]{this.buttonPanel}, 8
      );
      this.measuring = false;
      JPanel panel = MeasureControlPanel.getPanelMeasurePreferences(this.suiteClient.getDesktop());
      WizardStyle.components(
         stepPanel,
         new JComponent[]{panel},
         5);
      // Created in both modes because refreshButtons toggles its enabled state unconditionally,
      // but it is only placed in the layout below when updateMode is true.
      this.nextObjectButton = this.wizard.getNextObjectAction().createButton();
      if (this.updateMode) {
         stepPanel.add(
            Components.assembleColumn(
               new Insets(0, 0, 10, 10),
               1.0F,
               true,
               Components.assembleRow(null, 1.0F, true, this.nextObjectButton)
            ),
            VerticalLayout.place(5, true, true)
         );
      }

      JPanel panel2;
      WizardStyle.component(panel2 = super.generateBasicComponent(), stepPanel, VerticalLayout.place(5, true, true));
      super.setComponent(panel2);
      // In update mode the step starts completed, so the user can move on without drawing anything
      // new.
      this.setCompleted(false);
      if (this.updateMode) {
         this.setCompleted(true);
      }
   }

   /**
    * Rebuilds the button area from scratch. While measuring, only the finish button is shown and
    * the next-object button is disabled, so the user cannot leave mid-drawing. Otherwise the boxes
    * panel takes priority over the client's object type. Types 1, 5 and 6 pick the point, line or
    * area panel, and any other type leaves the area empty.
    */
   private void refreshButtons() {
      this.buttonPanel.removeAll();
      if (this.measuring) {
         this.buttonPanel.add(this.finishButton, HorizontalLayout.place(0));
         this.nextObjectButton.setEnabled(false);
      } else {
         if (this.suiteClient.hasBoxes()) {
            this.buttonPanel.add(this.boxesPanel, HorizontalLayout.place(0));
         } else {
            int spatialObjectType;
            if ((spatialObjectType = this.suiteClient.getSpatialObjectType()) == 1) {
               this.buttonPanel.add(this.pointPanel, HorizontalLayout.place(0));
            } else if (spatialObjectType == 5) {
               this.buttonPanel.add(this.linePanel, HorizontalLayout.place(0));
            } else if (spatialObjectType == 6) {
               this.buttonPanel.add(this.areaPanel, HorizontalLayout.place(0));
            }
         }

         this.nextObjectButton.setEnabled(true);
      }

      // The panel's children change after it may already be visible, so layout and painting must
      // be redone here.
      this.buttonPanel.revalidate();
      this.buttonPanel.repaint();
   }

   /**
    * Clears only the completed flag; measuring state and listener registration are left untouched.
    */
   public final void reset() {
      this.setCompleted(false);
   }

   /**
    * In create mode, consumes values that the wizard handed over before this step was shown: a
    * pre-measured object (ignored when boxes are used), a panorama viewer and a photo-snapshot
    * request. Each is cleared after use, so a later activation does not apply it again.
    */
   public final void activatedStep() {
      if (!this.updateMode) {
         MeasureObject measureObject;
         if (!this.suiteClient.hasBoxes() && (measureObject = this.wizard.getMeasureObject()) != null) {
            String crs = measureObject.getCRS();
            SpatialObject spatialObject = measureObject.getSpatialObject();
            int type = spatialObject.getType();
            Message.printDebug("GeometryStep", "Using measured object.");
            // The measure manager is reset before the stored geometry is registered, so earlier
            // drawing state is not mixed in.
            this.suiteClient.resetMeasureManager();

            try {
               if (type == 1) {
                  this.registerPoint(crs, new Coordinate[]{((SpatialPoint)spatialObject).getCoordinate(0)}, measureObject.getAttributes());
               } else if (type == 5) {
                  this.registerLine(crs, ((SpatialLine)spatialObject).getPath(), measureObject.getAttributes());
               } else if (type == 6) {
                  this.registerArea(crs, ((SpatialArea)spatialObject).getPath(), measureObject.getAttributes());
               }

               this.isCompleted();
               // Reached only when registration throws nothing; after an exception the measured
               // object stays in the wizard and is offered again on the next activation.
               this.wizard.clearMeasuredObject();
            } catch (Exception e) {
               Message.printError("GeometryStep", e, "Error using measured object.");
            }
         }

         IPanoramaViewer panoramaViewer;
         if ((panoramaViewer = this.wizard.getAddPanoramaSnapshots()) != null) {
            this.suiteClient.addPanoramaSnapshots(panoramaViewer, false, false, false);
            this.wizard.clearAddPanoramaSnapshots();
         }

         if (this.wizard.getAddPhotoSnapshot()) {
            this.suiteClient.addPhotoSnapshot();
            this.wizard.clearAddPhotoSnapshot();
         }
      }
   }

   /**
    * Does nothing unless this step attached itself in actionPerformed. In that case it detaches
    * the listener, stops the manager and turns off single-measure mode, so repeated calls are
    * harmless.
    */
   public final void removePanoramaStep() {
      if (this.listenerAdded) {
         this.listenerAdded = false;
         this.suiteClient.getMeasureManager().removeMeasureListener(this);
         this.suiteClient.getMeasureManager().stop();
         this.suiteClient.getMeasureManager().setOneMeasureFunctionActivated(false);
      }
   }

   public final void setPossibilityToEditingFeatures(boolean enabled) {
      this.suiteClient.getMeasureManager().setPossibilityToEditingFeatures(enabled);
   }

   /**
    * Only acts while measuring. The listener is detached only for types 1, 5 and 6; for any other
    * type it stays attached until processEvent calls removePanoramaStep on activation, cancel or
    * stop.
    */
   private void finishMeasuring() {
      if (this.measuring) {
         this.measuring = false;
         this.refreshButtons();
         int spatialObjectType;
         if ((spatialObjectType = this.suiteClient.getSpatialObjectType()) == 1 || spatialObjectType == 5 || spatialObjectType == 6) {
            this.removePanoramaStep();
         }
      }
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      // The finish button's event then also goes through the numeric check below; only an action
      // command that parses to a non-negative integer starts measuring.
      if (event.getSource() == this.finishButton) {
         this.finishMeasuring();
      }

      String actionCommand;
      int mode;
      // Numbers.getInteger returns -1 for text that is not a number, so a command "5" gives mode 5
      // and starts measuring, while a command such as "finish" gives -1 and is ignored.
      if ((mode = Numbers.getInteger(actionCommand = event.getActionCommand(), -1)) >= 0) {
         mode = Integer.parseInt(actionCommand);
         Message.print("GeometryStep", "MEASURE MODE : " + mode);
         this.measuring = true;
         this.refreshButtons();
         int startMode = mode;
         GeometryStep step = this;
         step.suiteClient.getMeasureManager().start(startMode);
         Message.print("GeometryStep", "Show measurements on the viewers");

         try {
            String objectTheme = step.suiteClient.getObjectTheme();
            String dataSetName = step.suiteClient.getDataSetNameByTheme(objectTheme);
            I_DataSet themeDataSet = step.suiteClient.getThemeDataSet(objectTheme);
            ObjectWrapper wrapper;
            // When the client's current object id resolves to an object in the theme's data set,
            // its geometry and the data set's CRS are passed to the measure manager; without a
            // match, measuring starts with no prior geometry.
            if ((wrapper = step.suiteClient.findObject(dataSetName, step.suiteClient.getObjId())) != null) {
               String crs = themeDataSet.getDataSetDescription().getCRS();
               SpatialObject spatialObject = wrapper.getObject().getSpatialObject();
               step.suiteClient.getMeasureManager().setNewSpatialObject(crs, spatialObject);
            }

            step.suiteClient.getMeasureManager().setOneMeasureFunctionActivated(true);
         } catch (Exception e) {
            Message.printError("GeometryStep", e, "Error while show measurements on the viewers");
         }

         PanoramaExtensionUtils.mappingTabToFront(step.suiteClient.getApplication());
         GeometryStep listenerStep = step;
         // Guarded by listenerAdded, so pressing several measure buttons in a row still leaves
         // exactly one registration of this step.
         if (!step.listenerAdded) {
            listenerStep.listenerAdded = true;
            listenerStep.suiteClient.getMeasureManager().addMeasureListener(listenerStep);
         }
      }
   }

   /**
    * The branch depends on updateMode and whether the client has an object id. In update mode with
    * no id, nothing is written and the step stays as it was. In create mode with no id, the item
    * is created with the attributes. With an id in either mode, the attributes go to the update
    * panel's function columns and only the coordinates go to updateItemPoint. Exceptions are
    * logged, and the completed flag is only ever set to true here.
    */
   private void registerPoint(String crs, Coordinate[] coordinates, LinkedHashMap<String, String> attributes) {
      try {
         boolean success = false;
         if (this.updateMode) {
            if (this.suiteClient.getObjId() != null) {
               this.suiteClient.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(attributes);
               success = this.suiteClient.updateItemPoint(crs, coordinates);
            }
         } else if (this.suiteClient.getObjId() == null) {
            success = this.suiteClient.createItemPoint(crs, coordinates, attributes);
         } else {
            this.suiteClient.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(attributes);
            success = this.suiteClient.updateItemPoint(crs, coordinates);
         }

         Message.printDebug("GeometryStep", "Success: " + success);
         if (success) {
            this.setCompleted(true);
            Message.printDebug("GeometryStep", "Success: " + this.isCompleted());
         }
      } catch (Exception e) {
         Message.printError("GeometryStep", e, "Error applying point registration.");
      }
   }

   /**
    * Follows the same create-or-update table as registerPoint, using the line path instead of
    * coordinates.
    */
   private void registerLine(String crs, SPath path, LinkedHashMap<String, String> attributes) {
      try {
         boolean success = false;
         if (this.updateMode) {
            if (this.suiteClient.getObjId() != null) {
               this.suiteClient.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(attributes);
               success = this.suiteClient.updateItemLine(crs, path);
            }
         } else if (this.suiteClient.getObjId() == null) {
            success = this.suiteClient.createItemLine(crs, path, attributes);
         } else {
            this.suiteClient.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(attributes);
            success = this.suiteClient.updateItemLine(crs, path);
         }

         if (success) {
            this.setCompleted(true);
         }
      } catch (Exception e) {
         Message.printError("GeometryStep", e, "Error applying line registration.");
      }
   }

   /**
    * Follows the same create-or-update table as registerPoint, using the area path instead of
    * coordinates.
    */
   private void registerArea(String crs, SPath path, LinkedHashMap<String, String> attributes) {
      try {
         boolean success = false;
         if (this.updateMode) {
            if (this.suiteClient.getObjId() != null) {
               this.suiteClient.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(attributes);
               success = this.suiteClient.updateItemArea(crs, path);
            }
         } else if (this.suiteClient.getObjId() == null) {
            success = this.suiteClient.createItemArea(crs, path, attributes);
         } else {
            this.suiteClient.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(attributes);
            success = this.suiteClient.updateItemArea(crs, path);
         }

         if (success) {
            this.setCompleted(true);
         }
      } catch (Exception e) {
         Message.printError("GeometryStep", e, "Error applying area registration.");
      }
   }

   @Override
   public final void measuredPositions(MeasureManager manager) {
      MeasureObject measurePosition;
      if ((measurePosition = manager.getMeasurePosition()) == null) {
         Message.printWarning("GeometryStep", "No correct point measurement (positions)!");
      } else if (this.suiteClient.getSpatialObjectType() != 1) {
         Message.printWarning("GeometryStep", "No POINT type!");
      } else {
         // Captured before registerPoint runs, so the flag given to addPanoramaSnapshots reflects
         // whether an object id existed before this registration.
         boolean existing = this.suiteClient.getObjId() != null;
         this.registerPoint(measurePosition.getCRS(), new Coordinate[]{measurePosition.getCoordinate(true)}, measurePosition.getAttributes());
         // Snapshots are only added during an active drawing session, not when the step is idle.
         if (this.measuring) {
            this.suiteClient
               .addPanoramaSnapshots(this.suiteClient.getPanoramaIntegration().checkPanoramaTabVisibility(), existing, true, false);
         }
      }
   }

   @Override
   public final void measuredObject(MeasureManager manager) {
      String crs;
      if (this.suiteClient.hasBoxes()) {
         MeasureObject measureObject;
         if ((measureObject = manager.getMeasureObject()) == null) {
            Message.printWarning("GeometryStep", "No correct measure object!");
            return;
         }

         crs = measureObject.getCRS();
         if ((measureObject = manager.getSpatialObject2(this.suiteClient.getSpatialObjectType(), crs)) == null) {
            Message.printWarning("GeometryStep", "No correct measurement (object)!");
            return;
         }

         SpatialObject spatialObject = measureObject.getSpatialObject();
         boolean existing = this.suiteClient.getObjId() != null;
         if (spatialObject.getType() == 1) {
            this.registerPoint(crs, spatialObject.listCoordinates(), measureObject.getAttributes());
         } else if (spatialObject.getType() == 5) {
            this.registerLine(crs, spatialObject.getPath(), measureObject.getAttributes());
         } else if (spatialObject.getType() == 6) {
            this.registerArea(crs, spatialObject.getPath(), measureObject.getAttributes());
         }

         if (this.measuring) {
            this.suiteClient
               .addPanoramaSnapshots(this.suiteClient.getPanoramaIntegration().checkPanoramaTabVisibility(), existing, true, false);
         }
      } else {
         MeasureObject measureObject;
         if ((measureObject = manager.getMeasureObject()) == null) {
            Message.printWarning("GeometryStep", "No correct measurement (object)!");
            return;
         }

         crs = measureObject.getCRS();
         SpatialObject spatialObject = measureObject.getSpatialObject();
         boolean existing = this.suiteClient.getObjId() != null;
         if (spatialObject.getType() == 5) {
            this.registerLine(crs, spatialObject.getPath(), measureObject.getAttributes());
         } else if (spatialObject.getType() == 6) {
            this.registerArea(crs, spatialObject.getPath(), measureObject.getAttributes());
         } else if (spatialObject.getType() == 1) {
            if (this.suiteClient.getSpatialObjectType() != 1) {
               Message.printWarning("GeometryStep", "No POINT type!");
               return;
            }

            SpatialPoint point;
            // The coordinate is cast to Coord3dDouble, so a point whose first coordinate is of
            // another class throws here, outside any try block.
            Coord3dDouble coordinate = (Coord3dDouble)(point = (SpatialPoint)spatialObject).getCoordinate(0);
            this.registerPoint(crs, new Coordinate[]{coordinate}, measureObject.getAttributes());
         }

         if (this.measuring) {
            this.suiteClient
               .addPanoramaSnapshots(this.suiteClient.getPanoramaIntegration().checkPanoramaTabVisibility(), existing, true, false);
         }
      }
   }

   @Override
   public final boolean canSendSelectionFileToPointCloudSelectionSidebar(MeasureManager manager) {
      return true;
   }

   @Override
   public final void startedMeasure(MeasureManager manager) {
   }

   @Override
   public final void stoppedMeasure(MeasureManager manager) {
   }

   @Override
   public final void deactivatingMeasureFunction(MeasureManager manager) {
   }

   @Override
   public final void measuredPoint(MeasureManager manager, ViewerMeasurement measurement) {
   }

   @Override
   public final void replaceMeasure(MeasureManager manager) {
   }

   @Override
   public final boolean canProceed() {
      return true;
   }

   @Override
   public final void processEvent(String eventName, Object data) {
      if (eventName.equals("activatedStep")) {
         this.removePanoramaStep();
         this.suiteClient.getPanoramaIntegration().updateState();
         this.refreshButtons();
      }

      if (eventName.equals("deactivatedStep")) {
         this.finishMeasuring();
      }

      if (eventName.equals("cancelledWizard")) {
         this.removePanoramaStep();
      }

      if (eventName.equals("stoppedWizard")) {
         this.removePanoramaStep();
      }
   }
}
