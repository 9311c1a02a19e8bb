/*
 * Provides a Swing panel for measuring control points in photos and estimating camera calibration
 * corrections from those measurements. The constructor loads control points from the project's
 * adjustment folder and wraps the context's photos in one in-memory photo project. Choosing a
 * camera in the combo box loads that camera's measurement file, or, if there is none, projects
 * each control point into the photos to create one. The table, the photo viewer and its overlay
 * all read the shared measurements list and the selected measurement, and Measure and Clear each
 * save the file. Calculate passes the measurements to PhotoAdjustment, then shows adjusted camera
 * values, per-measurement reprojection distances and average errors.
 */
package com.torvibex.orbitx.tool_photo.adjustments;

import com.torvibex.app.tool.scanviewer.ScanViewer;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.tool_photo.adjustments.PhotoAdjustment.ControlPoint;
import com.torvibex.orbitx.tool_photo.adjustments.PhotoAdjustment.Measurement;
import com.torvibex.orbitx.tool_photo.adjustments.PhotoAdjustment.Parameters;
import com.torvibex.orbitx.tool_photo.adjustments.PhotoAdjustment.Photo;
import com.torvibex.orbitx.tool_photo.adjustments.PhotoAdjustment.Settings;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.widget.I_ViewportWidget;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.TrackedFileReader;
import com.torvibex.tool.io.TrackedFileWriter;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Acts as the listener for every button and the camera combo box, dispatching on the event source.
 * It is also an overlay on its own photo viewer, marking the selected measurement there.
 */
public final class PhotoAdjustmentPanel implements I_ViewportOverlay, ActionListener {

  // Static //

  /** Column names */
  private static final String[] columnNames = new String[] {
    "Control", "Photo", "Pr.x", "Pr.y", "M.x", "M.y", "Error", "Adjusted"
  };

  /** Determines if the specified project supports the planar adjustment panel */
  public static boolean canOpen(File projectDirectory) {
    // Checks the same relative path that the constructor loads its control points from.
    File file = new File(projectDirectory, "adjustment/control_points.ovf");
    return file.exists();
  }

  // Instance //

  /** The context */
  private Context context;

  /** The control point data set */
  private MemoryDataSet dataSet;

  /** List of control points */
  private ControlPoint[] controlPoints;

  /** The label to show the number of control points */
  private JLabel countLabel;

  /** List of photos */
  private ObjectWrapper[] photoWrappers;

  /** The photo project */
  private PhotoProject project;

  /** List of photos */
  private Photo[] photos;

  /** The camera combo box */
  private JComboBox cameraBox;

  /** The list of measurements */
  private ArrayList<Measurement> measurements;

  /** The measurement table */
  private JTable measurementTable;

  /** The show button */
  private JButton showButton;

  /** The measure button */
  private JButton measureButton;

  /** The clear button */
  private JButton clearButton;

  /** The log button */
  private JButton logButton;

  /** The photo viewer */
  private ScanViewer photoViewer;

  /** The selected measurement */
  private Measurement selectedMeasurement;

  /** The focal field */
  private JTextField focalField;

  /** The adjusted focal field */
  private JTextField focalAdjustedField;

  /** The PP X field */
  private JTextField ppXField;

  /** The adjusted PP X field */
  private JTextField ppXAdjustedField;

  /** The PP Y field */
  private JTextField ppYField;

  /** The adjusted PP Y field */
  private JTextField ppYAdjustedField;

  /** The lever X field */
  private JTextField leverXField;

  /** The adjusted lever X field */
  private JTextField leverXAdjustedField;

  /** The lever Y field */
  private JTextField leverYField;

  /** The adjusted lever Y field */
  private JTextField leverYAdjustedField;

  /** The lever Z field */
  private JTextField leverZField;

  /** The adjusted lever Z field */
  private JTextField leverZAdjustedField;

  /** The lever pan field */
  private JTextField leverPanField;

  /** The adjusted lever pan field */
  private JTextField leverPanAdjustedField;

  /** The lever tilt field */
  private JTextField leverTiltField;

  /** The adjusted lever tilt field */
  private JTextField leverTiltAdjustedField;

  /** The lever roll field */
  private JTextField leverRollField;

  /** The adjusted lever roll field */
  private JTextField leverRollAdjustedField;

  /** The focal adjust check */
  private JCheckBox focalAdjustCheck;

  /** The pp adjust check */
  private JCheckBox ppAdjustCheck;

  /** The lever pos adjust check */
  private JCheckBox leverPosAdjustCheck;

  /** The lever angle adjust check */
  private JCheckBox leverAngleAdjustCheck;

  /** The average pixel error */
  private JLabel pixelErrorLabel;

  /** The adjusted average pixel error */
  private JLabel adjustedErrorLabel;

  /** The calculate button */
  private JButton calculateButton;

  /** The adjustment parameters */
  private Parameters adjustmentParameters;

  /** The calculation log */
  private JTextArea logArea;

  /** The main panel */
  private JPanel mainPanel;

  /** The dialog */
  private JDialog dialog;


  /** Creates a new instance */
  public PhotoAdjustmentPanel(Context context) throws Exception {
    // Any failure while loading control points, photos or the layout propagates to the caller,
    // because the constructor declares Exception.
    this.context = context;

    Message.print("PhotoAdjustmentPanel",
      "Creating the planar adjustment panel");
    Message.print("PhotoAdjustmentPanel",
      "Project '" + this.context.getProjectDirectory() + "'");
    // Each ControlPoint gets its index in file order, the data set CRS and the matching object
    // from the model.
    File file = new File(this.context.getProjectDirectory(),
        "adjustment/control_points.ovf");
    dataSet = MemoryDataSet.loadFile(file.getPath());
    String crs = dataSet.getDataSetDescription().getCRS();
    // Only the first model is read, so the data set needs at least one model.
    Model model = dataSet.getModels()[0];
    controlPoints = new ControlPoint[model.getObjectCount()];
    for (int i = 0; i < controlPoints.length; i++) {
      controlPoints[i] = new ControlPoint(i, crs, model.getObject(i));
    }
    // The photo list must not be empty, because the CRS and model definition for the in-memory
    // project are taken from its first entry.
    photoWrappers = this.context.getPhotoList();
    crs = photoWrappers[0].getDataSet().getDataSetDescription().getCRS();
    project = new PhotoProject("dummy", crs,
        Model.create(photoWrappers[0].getModelDefinition()));
    for (ObjectWrapper ow: photoWrappers) {
      project.addPhoto(ow.asDataSetObject());
    }
    // Each Photo keeps the index i. The Show action uses that index to pick the matching wrapper
    // from photoWrappers, which relies on the project listing photos in the order they were added
    // above.
    photos = new Photo[project.getPhotoCount()];
    for (int i = 0; i < photos.length; i++) {
      photos[i] = new Photo(i, project.getPhoto(i));
    }
    // Starts empty; measurements are filled only when a real camera is chosen in the combo box.
    measurements = new ArrayList<Measurement>();
    // Built last because the count label needs the loaded control points and the camera list needs
    // the loaded project.
    buildLayout();
  }

  /** Builds the layout */
  private void buildLayout() throws Exception {
    // Assembles three areas: the camera choice, table and buttons on the west, the photo viewer in
    // the center, and the parameter form with the log on the east.
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    //
    JPanel subPanel = new JPanel(new VerticalLayout());
    panel.add(subPanel, BorderLayout.NORTH);
    subPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    //
    countLabel =
      OrbitComponents.createLabel("The number of control points is: "
        + controlPoints.length + " (CRS "
        + dataSet.getDataSetDescription().getCRS() + ")");
    subPanel.add(countLabel, VerticalLayout.place(3));
    //
    Message.print("PhotoAdjustmentPanel", "Finding cameras");
    String[] cameraNames;
    // A TreeSet drops duplicate camera names and sorts them, so each camera appears once and in
    // string order.
    TreeSet<String> set = new TreeSet<String>();
    for (int i = 0; i < project.getPhotoCount(); i++) {
      String cameraName = PhotoProject.getCameraName(project.getPhoto(i));
      set.add(cameraName);
    }
    cameraNames = set.toArray(new String[0]);
    Message.print("PhotoAdjustmentPanel",
      "Found cameras '" + Strings.join(cameraNames, ",") + "'");
    //
    ItemHolder[] holders = new ItemHolder[1 + cameraNames.length];
    // The first entry carries a null object, so the camera branch of actionPerformed ignores it
    // and no measurement file is touched until a real camera is chosen.
    holders[0] = new ItemHolder(null, "Choose");
    for (int i = 0; i < cameraNames.length; i++) {
      holders[i + 1] = new ItemHolder(cameraNames[i], cameraNames[i]);
    }
    cameraBox = OrbitComponents.createComboBox(
      OrbitComponents.ComboBoxStyle.Plain, holders);
    cameraBox.addActionListener(this);
    //
    JPanel line = new JPanel(new HorizontalLayout());
    line.add(OrbitComponents.createLabel("Camera:"),
      HorizontalLayout.place(5));
    line.add(cameraBox, HorizontalLayout.place(5));
    subPanel.add(line, VerticalLayout.place(5));
    //
    measurementTable =
      OrbitComponents.createTable(new DefaultTableModel(new Object[0][],
        columnNames));
    measurementTable.setPreferredSize(new Dimension(600, 400));
    panel.add(new JScrollPane(measurementTable), BorderLayout.CENTER);
    //
    JPanel panel2 = new JPanel(new VerticalLayout());
    panel2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    panel.add(panel2, BorderLayout.SOUTH);
    //
    showButton = OrbitComponents.createButton("Show");
    showButton.addActionListener(this);
    measureButton = OrbitComponents.createButton("Measure");
    measureButton.addActionListener(this);
    clearButton = OrbitComponents.createButton("Clear");
    clearButton.addActionListener(this);
    logButton = OrbitComponents.createButton("Log projection");
    logButton.addActionListener(this);
    line = new JPanel(new HorizontalLayout());
    line.add(showButton, HorizontalLayout.place(5));
    line.add(measureButton, HorizontalLayout.place(5));
    line.add(clearButton, HorizontalLayout.place(5));
    line.add(logButton, HorizontalLayout.place(5));
    panel2.add(line, VerticalLayout.place(5));
    //
    JPanel viewerPanel = new JPanel(new BorderLayout());
    // Pan is made the active tool and every widget is removed, so the viewer shows only the photo.
    photoViewer = new ScanViewer(null, "PhotoViewer", false);
    photoViewer.getFunctionManager().setActiveFunction(
      photoViewer.getStandardFunctions().getPanFunction());
    for (I_ViewportWidget widget
        : photoViewer.getWidgetContainer().listWidgets()) {
      photoViewer.getWidgetContainer().removeWidget(widget);
    }
    // Registering this panel as an overlay makes renderViewportOverlay draw the crosshair and
    // markers on top of the photo.
    photoViewer.getFunctionManager().getViewportComponent()
      .addOverlay(this);
    viewerPanel.add(photoViewer.getViewComponent());
    //
    JPanel formPanel = new JPanel(new BorderLayout());
    formPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    JPanel panel3 = new JPanel(new VerticalLayout());
    formPanel.add(panel3, BorderLayout.NORTH);
    panel3.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    //
    focalField = OrbitComponents.createTextField(12);
    focalAdjustedField = OrbitComponents.createTextField(12);
    focalAdjustCheck = OrbitComponents.createCheckBox("Adjust?");
    ppXField = OrbitComponents.createTextField(12);
    ppXAdjustedField = OrbitComponents.createTextField(12);
    ppAdjustCheck = OrbitComponents.createCheckBox("Adjust?");
    ppYField = OrbitComponents.createTextField(12);
    ppYAdjustedField = OrbitComponents.createTextField(12);
    leverXField = OrbitComponents.createTextField(12);
    leverXAdjustedField = OrbitComponents.createTextField(12);
    leverPosAdjustCheck = OrbitComponents.createCheckBox("Adjust?");
    leverAngleAdjustCheck = OrbitComponents.createCheckBox("Adjust?");
    leverYField = OrbitComponents.createTextField(12);
    leverYAdjustedField = OrbitComponents.createTextField(12);
    leverZField = OrbitComponents.createTextField(12);
    leverZAdjustedField = OrbitComponents.createTextField(12);
    leverPanField = OrbitComponents.createTextField(12);
    leverPanAdjustedField = OrbitComponents.createTextField(12);
    leverTiltField = OrbitComponents.createTextField(12);
    leverTiltAdjustedField = OrbitComponents.createTextField(12);
    leverRollField = OrbitComponents.createTextField(12);
    leverRollAdjustedField = OrbitComponents.createTextField(12);
    // Four columns give each row a label, the current value, an Adjust check or an empty label,
    // and the adjusted value. One check covers a whole group: PP X and Y, lever X, Y and Z, or
    // pan, tilt and roll. The empty labels fill the third column for the remaining rows of a group
    // so the grid stays aligned.
    JPanel cameraPanel = new JPanel(new TableLayout(4));
    cameraPanel.add(OrbitComponents.createLabel("Focal:"));
    cameraPanel.add(focalField);
    cameraPanel.add(focalAdjustCheck);
    cameraPanel.add(focalAdjustedField);
    cameraPanel.add(OrbitComponents.createLabel("PP X:"));
    cameraPanel.add(ppXField);
    cameraPanel.add(ppAdjustCheck);
    cameraPanel.add(ppXAdjustedField);
    cameraPanel.add(OrbitComponents.createLabel("PP Y:"));
    cameraPanel.add(ppYField);
    cameraPanel.add(OrbitComponents.createLabel(""));
    cameraPanel.add(ppYAdjustedField);
    cameraPanel.add(OrbitComponents.createLabel("Lever X:"));
    cameraPanel.add(leverXField);
    cameraPanel.add(leverPosAdjustCheck);
    cameraPanel.add(leverXAdjustedField);
    cameraPanel.add(OrbitComponents.createLabel("Lever Y:"));
    cameraPanel.add(leverYField);
    cameraPanel.add(OrbitComponents.createLabel(""));
    cameraPanel.add(leverYAdjustedField);
    cameraPanel.add(OrbitComponents.createLabel("Lever Z:"));
    cameraPanel.add(leverZField);
    cameraPanel.add(OrbitComponents.createLabel(""));
    cameraPanel.add(leverZAdjustedField);
    cameraPanel.add(OrbitComponents.createLabel("Lever Pan:"));
    cameraPanel.add(leverPanField);
    cameraPanel.add(leverAngleAdjustCheck);
    cameraPanel.add(leverPanAdjustedField);
    cameraPanel.add(OrbitComponents.createLabel("Lever Tilt:"));
    cameraPanel.add(leverTiltField);
    cameraPanel.add(OrbitComponents.createLabel(""));
    cameraPanel.add(leverTiltAdjustedField);
    cameraPanel.add(OrbitComponents.createLabel("Lever Roll:"));
    cameraPanel.add(leverRollField);
    cameraPanel.add(OrbitComponents.createLabel(""));
    cameraPanel.add(leverRollAdjustedField);
    panel3.add(cameraPanel, VerticalLayout.place(5));
    // This label and the one below are rewritten by runAdjustment with the averages before and
    // after adjustment.
    pixelErrorLabel =
      OrbitComponents.createLabel("The average pixel error: 0.0");
    panel3.add(pixelErrorLabel, VerticalLayout.place(7, true));
    adjustedErrorLabel =
      OrbitComponents.createLabel(
        "The average error after adjustment: 0.0");
    panel3.add(adjustedErrorLabel, VerticalLayout.place(3, true));
    calculateButton = OrbitComponents.createButton("Calculate");
    calculateButton.addActionListener(this);
    JPanel panel4 = new JPanel(new HorizontalLayout());
    panel4.add(calculateButton, HorizontalLayout.place(5));
    panel3.add(panel4, VerticalLayout.place(6));
    // Read-only target for both the optimisation log from Calculate and the per-measurement debug
    // output from Log projection.
    logArea = OrbitComponents.createTextArea();
    logArea.setOpaque(true);
    logArea.setBackground(Color.WHITE);
    logArea.setEditable(false);
    panel3.add(OrbitComponents.createLabel("Calculation log:"),
      VerticalLayout.place(5));
    formPanel.add(new JScrollPane(logArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
      JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS),
      BorderLayout.CENTER);
    //
    mainPanel = new JPanel(new BorderLayout());
    mainPanel.setPreferredSize(new Dimension(1400, 600));
    mainPanel.add(panel, BorderLayout.WEST);
    mainPanel.add(viewerPanel, BorderLayout.CENTER);
    mainPanel.add(formPanel, BorderLayout.EAST);
  }

  /** Returns the component */
  public final Component getComponent() {
    // Returns the panel built in the constructor, for embedding without a dialog.
    return mainPanel;
  }

  /** Returns the dialog */
  public final JDialog getDialog() {
    // Stays null until showInDialog has been called.
    return dialog;
  }

  /** Shows the panel in a dialog */
  public final JDialog showInDialog() {
    // A new dialog is created on each call and replaces the stored reference. Its parent is the
    // window holding the desktop's viewport component.
    dialog =
      MessageDialog.createDialog(Components.getParentWindow(
        context.getDesktop().getViewportComponent().getComponent()),
        "Adjustment", false, mainPanel);
    return dialog;
  }

  /**
   * Fills the JTable with the measurement
   */
  private void fillTable() {
    // Builds one row per measurement in list order, so table model row i is measurements index i.
    // The Adjusted column shows spare, the reprojection distance set by runAdjustment.
    Object[][] data = new Object[measurements.size()][];
    for (int i = 0; i < data.length; i++) {
      Measurement m = measurements.get(i);
      data[i] =
        new Object[] {
            m.controlPoint.name, m.photo.id, m.pixelOrigin.x, m.pixelOrigin.y,
            m.observedPixel.x, m.observedPixel.y, m.error, m.spare
        };
    }
    ((DefaultTableModel) measurementTable.getModel()).setDataVector(data,
      columnNames);
  }

  /**
   * Loads the measurements for the selected camera
   */
  private void loadMeasurements() {
    try {
      // The file name is built from the selected camera name; for example, camera front reads
      // adjustment/measure_front.txt in the project directory.
      String cameraName =
        (String) ((ItemHolder) cameraBox.getSelectedItem()).getObject();
      Message.print("PhotoAdjustmentPanel", "Loading measurements for camera '"
        + cameraName + "'");
      File file =
        new File(context.getProjectDirectory(), "adjustment/measure_"
          + cameraName + ".txt");
      // A missing file leaves the list unchanged. actionPerformed checks for the file first and
      // creates measurements instead.
      if (!file.exists()) {
        return;
      }
      BufferedReader r = new BufferedReader(new TrackedFileReader(file));
      String line = null;
      while ((line = r.readLine()) != null) {
        if (line.length() == 0) {
          continue;
        }
        String[] parts = Strings.split(line, "\t");
        // Lines with fewer than six tab-separated fields are skipped. The seventh field, the error
        // written by saveMeasurements, is ignored, and the error is recomputed by computeError
        // instead.
        if (parts.length < 6) {
          continue;
        }
        // Control point names are matched case-insensitively. The loop has no break, so when names
        // repeat the last matching point wins, and a line naming an unknown point is skipped.
        String pid = parts[0];
        ControlPoint cp = null;
        for (ControlPoint candidate: controlPoints) {
          if (candidate.name.equalsIgnoreCase(pid)) {
            cp = candidate;
          }
        }
        if (cp == null) {
          continue;
        }
        // Photo ids are matched the same way: case-insensitive, with the last match winning, and
        // unknown photos skip the line.
        pid = parts[1];
        Photo photo = null;
        for (Photo candidate: photos) {
          if (candidate.id.equalsIgnoreCase(pid)) {
            photo = candidate;
          }
        }
        if (photo == null) {
          continue;
        }
        // Pixel values must be integers. A non-integer makes parseInt throw, which ends the loop
        // in the catch below and keeps the measurements added before that line.
        int x1 = Integer.parseInt(parts[2]);
        int y1 = Integer.parseInt(parts[3]);
        int x2 = Integer.parseInt(parts[4]);
        int y2 = Integer.parseInt(parts[5]);
        Measurement m = new Measurement();
        m.controlPoint = cp;
        m.photo = photo;
        m.pixelOrigin.x = x1;
        m.pixelOrigin.y = y1;
        m.observedPixel.x = x2;
        m.observedPixel.y = y2;
        // The photo-CRS point is not stored in the file, so it is derived again on each load,
        // before the error is recomputed.
        m.transformToPhotoCrs();
        m.computeError();
        // Loaded entries are appended without clearing, so the camera branch of actionPerformed
        // clears the list first.
        measurements.add(m);
      }
      r.close();
    }
    catch (Exception ex) {
      Message.printError("PhotoAdjustmentPanel", ex,
        "Error while loading measurements");
    }
  }

  /** Saves the measurements */
  private void saveMeasurements() {
    try {
      // Writes the file for the selected camera from the full list on each call. Each line has
      // seven tab-separated fields: control point name, photo id, origin x and y, observed x and
      // y, and error. loadMeasurements reads the first six back.
      String cameraName =
        (String) ((ItemHolder) cameraBox.getSelectedItem()).getObject();
      Message.print("PhotoAdjustmentPanel", "Saving measurements for camera '"
        + cameraName + "'");
      File file =
        new File(context.getProjectDirectory(), "adjustment/measure_"
          + cameraName + ".txt");
      Message.print("PhotoAdjustmentPanel", "Writing measurement file '" + file
        + "'");
      BufferedWriter w = new BufferedWriter(new TrackedFileWriter(file));
      // Unmeasured entries are written with an observed pixel of 0 and 0, which the rest of the
      // panel treats as not measured.
      for (Measurement m: measurements) {
        w.write(m.controlPoint.name);
        w.write("\t");
        w.write(m.photo.id);
        w.write("\t");
        w.write("" + m.pixelOrigin.x);
        w.write("\t");
        w.write("" + m.pixelOrigin.y);
        w.write("\t");
        w.write("" + m.observedPixel.x);
        w.write("\t");
        w.write("" + m.observedPixel.y);
        w.write("\t");
        w.write("" + m.error);
        w.newLine();
      }
      w.close();
    }
    catch (Exception ex) {
      Message.printError("PhotoAdjustmentPanel", ex,
        "Error while saving measurements");
    }
  }

  /**
   * Creates the measurements for the selected camera
   */
  private void createMeasurements() {
    String cameraName =
      (String) ((ItemHolder) cameraBox.getSelectedItem()).getObject();
    Message.print("PhotoAdjustmentPanel", "Creating measurements for camera '"
      + cameraName + "'");
    // Control point positions are in this data set CRS and are transformed into each photo's
    // position CRS before projecting.
    final String crs = dataSet.getDataSetDescription().getCRS();
    // One pixel buffer is shared by every projection in this method, so it holds only the most
    // recent result.
    BufferPixelPosition pixelPoint = BufferPixelPosition.create();
    Message.print("PhotoAdjustmentPanel", "Checking " + controlPoints.length
      + " control points");
    Message.print("PhotoAdjustmentPanel", "Checking " + photos.length
      + " photos");
    for (int i = 0; i < controlPoints.length; i++) {
      final ControlPoint cp = controlPoints[i];
      // p and tmp are also used by the comparator below, which writes each transformed position
      // into tmp.
      final OPoint3D p =
        cp.position.copy(true);
      final OPoint3D tmp = OPoint3D.create();
      ArrayList<Photo> arr = new ArrayList<Photo>();
      // The camera type is decided from the first photo only. For panorama cameras every photo is
      // a candidate, whatever camera name is chosen. Otherwise only photos of the chosen camera
      // that see the point are collected.
      if (photos.length > 0
        && photos[0].projection.getCamera() instanceof PanoramaCamera) {
        for (int j = 0; j < photos.length; j++) {
          arr.add(photos[j]);
        }
        // Keep only the 20 photos closest to the control point
        if (arr.size() > 20) {
          Collections.sort(arr, new Comparator<Photo>() {
            @Override
            public int compare(Photo p1, Photo p2) {
              // Each comparison transforms the point twice, once per photo, because the two photos
              // may use different position CRSs.
              CRSTransform.transformPointTo(p, tmp, crs, p1.projection.getPositionCRS());
              double d1 = p1.projection.getPosition().getDistance(tmp);
              CRSTransform.transformPointTo(p, tmp, crs, p2.projection.getPositionCRS());
              double d2 = p2.projection.getPosition().getDistance(tmp);
              if (d1 < d2) {
                return -1;
              }
              else if (d1 > d2) {
                return 1;
              }
              else {
                return 0;
              }
            }
          });
          arr.subList(20, arr.size()).clear();
        }
      }
      else {
        for (int j = 0; j < photos.length; j++) {
          final Photo photo = photos[j];
          // Photos of other cameras are skipped, compared case-insensitively against the selected
          // name.
          if (!PhotoProject.getCameraName(photo.dataObject).equalsIgnoreCase(cameraName)) {
            continue;
          }
          CRSTransform.transformPointTo(p, tmp, crs, photo.projection
            .getPositionCRS());
          // A photo is kept only if the projection succeeds and the pixel falls inside the camera
          // image.
          boolean b1 = photo.projection.getPixelPositionWorld(tmp, pixelPoint, true);
          if (b1 && photo.projection.getCamera().isInside(pixelPoint)) {
            arr.add(photo);
          }
        }
      }
      // The projection is repeated for each kept photo because pixelPoint was overwritten by later
      // photos. For the panorama candidates this is also the only visibility check.
      for (Photo photo: arr) {
        CRSTransform.transformPointTo(p, tmp, crs, photo.projection
          .getPositionCRS());
        boolean b1 = photo.projection.getPixelPositionWorld(tmp, pixelPoint, true);
        if (!b1 || !photo.projection.getCamera().isInside(pixelPoint)) {
          continue;
        }
        Measurement m = new Measurement();
        m.controlPoint = cp;
        m.photo = photo;
        // The projected pixel becomes the origin, and an observed pixel of 0 and 0 marks the
        // measurement as not yet measured by the user.
        m.pixelOrigin.x = pixelPoint.ix;
        m.pixelOrigin.y = pixelPoint.iy;
        m.observedPixel.x = 0;
        m.observedPixel.y = 0;
        m.error = 0;
        m.transformToPhotoCrs();
        measurements.add(m);
        Message.print("PhotoAdjustmentPanel",
          "Adding control point '" + cp.name
            + "' for photo '" + photo.id + "'");
      }
    }
    // Saving here means the next selection of this camera loads the file instead of creating
    // measurements again.
    saveMeasurements();
  }

  /**
   * Clears the data for the selected measurement
   */
  private void clearSelectedMeasurement() {
    int row;
    // Nothing happens without a selected row. The view row is converted to a model row, which
    // equals the measurements index because fillTable adds rows in list order.
    if ((row = measurementTable.getSelectedRow()) < 0) {
      return;
    }
    int index;
    if ((index = measurementTable.convertRowIndexToModel(row)) >= measurements
      .size()) {
      return;
    }
    Measurement m = measurements.get(index);
    // Resetting to 0 and 0 returns the measurement to the unmeasured state, so drawMarker hides
    // its green marker and runAdjustment skips it.
    m.observedPixel.x = 0;
    m.observedPixel.y = 0;
    fillTable();
    saveMeasurements();
  }

  /**
   * Runs the adjustment for the measurements
   */
  private void runAdjustment() {
    try {
      Message.print("PhotoAdjustmentPanel", "Doing adjustment");
      // The four checks are copied into the settings passed to optimise, and the name comes from
      // the context camera type.
      Settings settings = new Settings();
      settings.name = context.getCameraType();
      settings.adjustFocal = focalAdjustCheck.isSelected();
      settings.adjustPrincipalPoint = ppAdjustCheck.isSelected();
      settings.adjustLeverArm = leverPosAdjustCheck.isSelected();
      settings.adjustRotation = leverAngleAdjustCheck.isSelected();
      Message.print("PhotoAdjustmentPanel", "Adjust focal? " + settings.adjustFocal);
      Message.print("PhotoAdjustmentPanel", "Adjust PP? " + settings.adjustPrincipalPoint);
      Message.print("PhotoAdjustmentPanel", "Adjust lever pos? "
        + settings.adjustLeverArm);
      Message.print("PhotoAdjustmentPanel", "Adjust lever angles? "
        + settings.adjustRotation);
      // optimise writes its log into a buffered writer over a StringWriter. The flush is needed
      // before toString, otherwise buffered text would be missing from the log area.
      StringWriter writer = new StringWriter();
      BufferedWriter writer2 = new BufferedWriter(writer);
      adjustmentParameters = PhotoAdjustment.optimise(settings, measurements, writer2);
      writer2.flush();
      logArea.setText(writer.toString());
      // The adjusted camera values are shown for the first measurement's photo. An empty list or a
      // non-planar camera ends the calculation with an exception, which the catch below logs.
      PhotoProjection p =
        PhotoAdjustment.adjust(measurements.get(0).photo.projection,
          adjustmentParameters);
      PlanarCamera cam = (PlanarCamera) p.getCamera();
      focalAdjustedField.setText("" + cam.getFocal());
      ppXAdjustedField.setText("" + cam.getOriginX());
      ppYAdjustedField.setText("" + cam.getOriginY());
      leverXAdjustedField.setText("" + p.getCameraMountFrame().getOrigin().getX());
      leverYAdjustedField.setText("" + p.getCameraMountFrame().getOrigin().getY());
      leverZAdjustedField.setText("" + p.getCameraMountFrame().getOrigin().getZ());
      leverPanAdjustedField.setText("" + p.getCameraMountFrame().getPan());
      leverTiltAdjustedField.setText("" + p.getCameraMountFrame().getTilt());
      leverRollAdjustedField.setText("" + p.getCameraMountFrame().getRoll());
      // Each measurement is reprojected with its own photo's adjusted projection. Reference and
      // spare are reset first, so values from an earlier run do not survive. Unmeasured entries
      // and failed projections keep them at zero.
      for (Measurement m: measurements) {
        p =
          PhotoAdjustment.adjust(m.photo.projection, adjustmentParameters);
        m.pixelReference.x = 0;
        m.pixelReference.y = 0;
        m.spare = 0;
        if (m.observedPixel.x == 0 && m.observedPixel.y == 0) {
          continue;
        }
        BufferPixelPosition pixel = BufferPixelPosition.create();
        boolean b;
        if ((b = p.getPixelPositionWorld(m.pointInPhotoCrs.copy(true), pixel, true))) {
          m.pixelReference.x = pixel.ix;
          m.pixelReference.y = pixel.iy;
          int dx = m.observedPixel.x - m.pixelReference.x;
          int dy = m.observedPixel.y - m.pixelReference.y;
          // spare is the rounded distance between the observed and reprojected pixels; for
          // example, observed (110, 204) and reference (107, 200) give dx 3, dy 4 and 5.
          m.spare = (int) Math.round(Math.sqrt(dx * dx + dy * dy));
        }
      }
      fillTable();
      // Repainting lets the overlay show the new blue reference marker for the selected
      // measurement.
      photoViewer.getViewComponent().repaint();
      // The first average passes null parameters, for the error before adjustment; the second
      // passes the optimised parameters. Both are shown with one decimal.
      double error = PhotoAdjustment.averageError(measurements, null, false, null);
      pixelErrorLabel.setText("The average pixel error: "
        + Numbers.doubleToString(error, 1));
      error =
        PhotoAdjustment.averageError(measurements, adjustmentParameters, false, null);
      adjustedErrorLabel.setText("The average error after adjustment: "
        + Numbers.doubleToString(error, 1));
    }
    catch (Exception ex) {
      Message.printError("PhotoAdjustmentPanel", ex,
        "Error while showing measurement");
    }
  }

  /**
   * Each source is checked in its own if. The Show and Log branches return from the whole method
   * when no valid row is selected.
   */
  @Override
  public final void actionPerformed(ActionEvent event) {
    if (event.getSource() == cameraBox) {
      String name =
        (String) ((ItemHolder) cameraBox.getSelectedItem()).getObject();
      Message.print("PhotoAdjustmentPanel", "Selected camera '" + name + "'");
      // The placeholder entry has a null object and is ignored.
      if (name != null) {
        // The list and selection are cleared before loading, since loading and creating both
        // append. Repainting removes the old markers.
        measurements.clear();
        selectedMeasurement = null;
        photoViewer.getViewComponent().repaint();
        File file =
          new File(context.getProjectDirectory(), "adjustment/measure_"
            + name + ".txt");
        if (file.exists()) {
          loadMeasurements();
        }
        else {
          createMeasurements();
        }
        fillTable();
        // The original camera values come from the first measurement's projection, the same source
        // runAdjustment uses for the adjusted values. With no measurements the fields are emptied.
        if (measurements.size() == 0) {
          focalField.setText("");
          ppXField.setText("");
          ppYField.setText("");
          leverXField.setText("");
          leverYField.setText("");
          leverZField.setText("");
          leverPanField.setText("");
          leverTiltField.setText("");
          leverRollField.setText("");
        }
        else {
          PhotoProjection p = measurements.get(0).photo.projection;
          PlanarCamera cam = (PlanarCamera) p.getCamera();
          focalField.setText("" + cam.getFocal());
          ppXField.setText("" + cam.getOriginX());
          ppYField.setText("" + cam.getOriginY());
          leverXField.setText("" + p.getCameraMountFrame().getOrigin().getX());
          leverYField.setText("" + p.getCameraMountFrame().getOrigin().getY());
          leverZField.setText("" + p.getCameraMountFrame().getOrigin().getZ());
          leverPanField.setText("" + p.getCameraMountFrame().getPan());
          leverTiltField.setText("" + p.getCameraMountFrame().getTilt());
          leverRollField.setText("" + p.getCameraMountFrame().getRoll());
        }
      }
    }
    // Selects the row's measurement for the overlay and for Measure, then opens its photo image in
    // the viewer, with a warning when the image file is missing.
    if (event.getSource() == showButton) {
      try {
        int row;
        if ((row = measurementTable.getSelectedRow()) < 0) {
          return;
        }
        int index;
        if ((index = measurementTable.convertRowIndexToModel(row)) >= measurements
          .size()) {
          return;
        }
        selectedMeasurement = measurements.get(index);
        // photo.index indexes photoWrappers, matching the order in which the constructor added the
        // wrappers to the project.
        String photoFile =
          context.getPhotoFileName(photoWrappers[selectedMeasurement.photo.index]);
        File file = new File(photoFile);
        if (!file.exists()) {
          Message.printWarning("PhotoAdjustmentPanel", "Photo image '"
            + photoFile + "' not found");
          return;
        }
        Message.print("PhotoAdjustmentPanel", "Opening photo file '" + photoFile
          + "'");
        photoViewer.openDataSet(photoFile);
      }
      catch (Exception ex) {
        Message.printError("PhotoAdjustmentPanel", ex,
          "Error while showing measurement");
      }
    }
    // Measures at the viewer center, where the yellow crosshair is drawn, so the photo is panned
    // until the target lies under the crosshair.
    if (event.getSource() == measureButton) {
      if (selectedMeasurement != null) {
        int cx = photoViewer.getViewComponent().getWidth() / 2;
        int cy = photoViewer.getViewComponent().getHeight() / 2;
        Point2D.Double p = new Point2D.Double(cx, cy);
        ViewDefinition view =
          photoViewer.getFunctionManager().getViewportComponent()
            .getViewport().getViewDefinition();
        // The render-to-system transform maps the center from screen to image coordinates, and y
        // is flipped against the camera height to get the pixel row. For example, height 3000 and
        // image y 1000 give pixel y 2000. drawMarker applies the reverse steps.
        view.getWorkSet().getRenderToSystemTransform().transform(p, p);
        p.y =
          selectedMeasurement.photo.projection.getCamera().getHeight()
            - p.y;
        selectedMeasurement.observedPixel.x = (int) Math.round(p.x);
        selectedMeasurement.observedPixel.y = (int) Math.round(p.y);
        // The error is recomputed and the file is saved right away, so each measurement is kept on
        // disk as soon as it is taken.
        selectedMeasurement.computeError();
        fillTable();
        saveMeasurements();
      }
    }
    if (event.getSource() == clearButton) {
      clearSelectedMeasurement();
    }
    if (event.getSource() == calculateButton) {
      runAdjustment();
    }
    // Writes the debug calculation for the selected row into the log area, passing null
    // parameters. The flush is needed before reading the StringWriter.
    if (event.getSource() == logButton) {
      try {
        int row;
        if ((row = measurementTable.getSelectedRow()) < 0) {
          return;
        }
        int index;
        if ((index = measurementTable.convertRowIndexToModel(row)) >= measurements
          .size()) {
          return;
        }
        Measurement measurement = measurements.get(index);
        StringWriter writer = new StringWriter();
        BufferedWriter writer2 = new BufferedWriter(writer);
        PhotoAdjustment.writeDebug(measurement, null, writer2);
        writer2.flush();
        logArea.setText(writer.toString());
      }
      catch (Exception ex) {
        Message.printError("PhotoAdjustmentPanel", ex,
          "Error while logging calculation");
      }
    }
  }

  /** Draws a measurement position as an X */
  private void drawMarker(Graphics2D g, ViewDefinition vd, Point p) {
    // Null and 0,0 pixels are not drawn, because 0,0 marks a value that is not set.
    if (p == null) {
      return;
    }
    if (p.x == 0 && p.y == 0) {
      return;
    }
    // Reverses the Measure conversion: y is flipped against the camera height of the selected
    // measurement's photo, then mapped to the screen. Callers must ensure that selectedMeasurement
    // is not null.
    Point2D.Double p2 = new Point2D.Double(p.x, selectedMeasurement.photo.projection.getCamera().getHeight() - p.y);
    vd.getWorkSet().getSystemToRenderTransform().transform(p2, p2);
    g.setStroke(new BasicStroke(2));
    // Two diagonal lines spanning 10 pixels each form the X, centered on the point.
    g.draw(new Line2D.Double(p2.x - 5, p2.y - 5, p2.x + 5, p2.y + 5));
    g.draw(new Line2D.Double(p2.x + 5, p2.y - 5, p2.x - 5, p2.y + 5));
  }

  /**
   * Draws nothing until a measurement is selected. The yellow cross marks the viewer center used
   * by Measure. Red marks the projected origin, blue the reprojection from the adjusted
   * parameters, and green the observed pixel.
   */
  @Override
  public final void renderViewportOverlay(Graphics2D g, ViewDefinition wd,
    TreeMap paintQueue)
  {
    if (selectedMeasurement == null) {
      return;
    }
    g.setColor(Color.YELLOW);
    int cx = photoViewer.getViewComponent().getWidth() / 2;
    int cy = photoViewer.getViewComponent().getHeight() / 2;
    g.setStroke(new BasicStroke(2));
    g.draw(new Line2D.Double(cx, cy - 5, cx, cy + 5));
    g.draw(new Line2D.Double(cx - 5, cy, cx + 5, cy));
    g.setColor(Color.RED);
    drawMarker(g, wd, selectedMeasurement.pixelOrigin);
    g.setColor(Color.BLUE);
    drawMarker(g, wd, selectedMeasurement.pixelReference);
    g.setColor(Color.GREEN);
    drawMarker(g, wd, selectedMeasurement.observedPixel);
  }

  // Inner classes //

  /**
   * Context
   */
  public static interface Context {

    /** Returns the desktop */
    public UIFDesktop getDesktop();

    /**
     * Returns the project directory
     * 
     * @return the directory
     */
    public File getProjectDirectory();

    /** Returns the camera type */
    public String getCameraType() throws Exception;

    /** Returns the photo list */
    public ObjectWrapper[] getPhotoList() throws Exception;

    /** Returns the photo file for the specified photo */
    public String getPhotoFileName(ObjectWrapper photo) throws Exception;

  }


}
