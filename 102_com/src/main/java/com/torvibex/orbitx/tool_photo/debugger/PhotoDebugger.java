/*
 * Builds a Swing panel for nudging the vehicle pose, camera mount pose and, for planar cameras,
 * the intrinsics of a photo image's projection, re-rendering the viewer after each change.
 * getPanel lazily runs createParameters and then createPanel, so one PhotoParameter row exists per
 * adjustable value, each holding its own current and initial value. A row's buttons or numeric
 * field change its value and call back updateParameter, which finds the target by comparing the
 * row's label, writes the new value into the projection or camera, recenters the viewer and
 * renders. A checkbox swaps the camera's pixel-grid correction between the one found at
 * construction and none. The comma-separated header and value strings read the parameter list, so
 * getPanel must have run before they are called.
 */
package com.torvibex.orbitx.tool_photo.debugger;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbitx.photo.photo.GridCorrection;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Tool to fine tune the parameters of a photo image projection (plus, minus and reset buttons per parameter)
 */
public final class PhotoDebugger implements ActionListener {

    /**
     * Each label is both the text shown on a row and that row's identity: updateParameter and
     * getValue2 pick the affected value by comparing a parameter's name with these strings.
     */
    private static final String posXLabel = Settings.getLanguage("photodebugger.parameter.posx", "PosX");
    private static final String posYLabel = Settings.getLanguage("photodebugger.parameter.posy", "PosY");
    private static final String posZLabel = Settings.getLanguage("photodebugger.parameter.posz", "PosZ");
    private static final String panLabel = Settings.getLanguage("photodebugger.parameter.pan", "Pan");
    private static final String tiltLabel = Settings.getLanguage("photodebugger.parameter.tilt", "Tilt");
    private static final String rollLabel = Settings.getLanguage("photodebugger.parameter.roll", "Roll");
    private static final String leverXLabel = Settings.getLanguage("photodebugger.parameter.leverx", "LeverX");
    private static final String leverYLabel = Settings.getLanguage("photodebugger.parameter.levery", "LeverY");
    private static final String leverZLabel = Settings.getLanguage("photodebugger.parameter.leverz", "LeverZ");
    private static final String leverPanLabel = Settings.getLanguage("photodebugger.parameter.leverpan", "LeverPan");
    private static final String leverTiltLabel = Settings.getLanguage("photodebugger.parameter.levertilt", "LeverTilt");
    private static final String leverRollLabel = Settings.getLanguage("photodebugger.parameter.leverroll", "LeverRoll");
    private static final String pixelSizeLabel = Settings.getLanguage("photodebugger.parameter.pixelsize", "Pixelsize");
    private static final String focalLabel = Settings.getLanguage("photodebugger.parameter.focal", "Focal");
    private static final String ppxLabel = Settings.getLanguage("photodebugger.parameter.ppx", "PP X");
    private static final String ppyLabel = Settings.getLanguage("photodebugger.parameter.ppy", "PP Y");
    /**
     * Scales convert stored values to shown values by dividing, value / scale, and typed offsets
     * back by multiplying; a focal of 0.035 with focalScale 0.001 is shown as about 35, a pixel
     * size of 0.0000065 with pixelSizeScale 0.000001 as about 6.5.
     */
    private static double positionScale = 1.0;
    private static double focalScale = 0.001;
    private static double pixelSizeScale = 0.000001;
    private static double angleScale = 1.0;
    private static double originScale = 1.0;
    private PhotoImage image;
    /**
     * The grid correction the camera had when the debugger was built, kept so the checkbox can put
     * it back after it has been cleared.
     */
    private GridCorrection gridCorrection;
    private Viewer viewer;
    /**
     * Code of the base CRS of the viewer's view CRS; when set, the PosX and PosY rows show the
     * viewer position in this CRS instead of their raw value, and when null they fall back to
     * value / scale.
     */
    private String baseCRSCode;
    private ArrayList<PhotoParameter> parameters;
    private JCheckBox gridCheckBox;
    private JPanel panel;
    /**
     * Blanked by updateParameter on every change; the outer caller gets it through getSavedLabel.
     */
    private JLabel savedLabel;

    public PhotoDebugger(PhotoImage image, Viewer viewer) {
        this.image = image;
        this.viewer = viewer;
        gridCorrection = this.image.getCamera().getPixelGridCorrection();
        savedLabel = OrbitComponents.createLabel("");
        // The -1 default together with the >= 0 check skips the CRS lookup when the view CRS
        // yields no usable integer code, leaving baseCRSCode null; a null CRS or null base CRS
        // also leaves it null.
        int crsCode = Numbers.getInteger(viewer.getViewCRS(), -1);
        if (crsCode >= 0) {
            CRS crs = CRSFactory.findCRSByCode(crsCode);
            if (crs != null) {
                CRS baseCRS = crs.getBaseCRS();
                if (baseCRS != null) {
                    baseCRSCode = baseCRS.getStringCode();
                }
            }
        }
    }

    /**
     * Snapshots the projection's current frames and camera values as each row's initial value,
     * which the reset button and the numeric offset field work from. Adding order fixes both the
     * on-screen row order and the column order of the comma-separated strings; 12 rows are built,
     * or 16 when the camera is a PlanarCamera. Positions use step 1.0 and angles step 0.1, before
     * the click modifier factor.
     */
    protected final void createParameters() {
        parameters = new ArrayList<PhotoParameter>();
        ReferenceFrame projectionVehicleFrame = image.getProjection().getVehicleFrame();
        ReferenceFrame projectionCameraFrame = image.getProjection().getCameraMountFrame();

        // vehicle parameters
        parameters.add(new PhotoParameter(
                posXLabel,
                projectionVehicleFrame.getOrigin().getX(),
                1.0,
                positionScale,
                baseCRSCode));
        // PosX and PosY receive baseCRSCode so that, when it is set, their display follows the
        // viewer position in the base CRS rather than the raw frame coordinate.
        parameters.add(new PhotoParameter(
                posYLabel,
                projectionVehicleFrame.getOrigin().getY(),
                1.0,
                positionScale,
                baseCRSCode));
        // PosZ gets a null CRS code, so it always shows value / positionScale.
        parameters.add(new PhotoParameter(
                posZLabel,
                projectionVehicleFrame.getOrigin().getZ(),
                1.0,
                positionScale,
                null));
        // Angles step by 0.1 with scale 1, so a plain click (factor 0.1) turns by 0.01 and the
        // shown number equals the stored angle.
        parameters.add(new PhotoParameter(
                panLabel,
                projectionVehicleFrame.getPan(),
                0.1,
                angleScale,
                null));
        parameters.add(new PhotoParameter(
                tiltLabel,
                projectionVehicleFrame.getTilt(),
                0.1,
                angleScale,
                null));
        parameters.add(new PhotoParameter(
                rollLabel,
                projectionVehicleFrame.getRoll(),
                0.1,
                angleScale,
                null));

        // camera mount parameters
        parameters.add(new PhotoParameter(
                leverXLabel,
                projectionCameraFrame.getOrigin().getX(),
                1.0,
                positionScale,
                null));
        parameters.add(new PhotoParameter(
                leverYLabel,
                projectionCameraFrame.getOrigin().getY(),
                1.0,
                positionScale,
                null));
        parameters.add(new PhotoParameter(
                leverZLabel,
                projectionCameraFrame.getOrigin().getZ(),
                1.0,
                positionScale,
                null));
        parameters.add(new PhotoParameter(
                leverPanLabel,
                projectionCameraFrame.getPan(),
                0.1,
                angleScale,
                null));
        parameters.add(new PhotoParameter(
                leverTiltLabel,
                projectionCameraFrame.getTilt(),
                0.1,
                angleScale,
                null));
        parameters.add(new PhotoParameter(
                leverRollLabel,
                projectionCameraFrame.getRoll(),
                0.1,
                angleScale,
                null));

        // planar camera parameters
        if (image.getProjection().getCamera() instanceof PlanarCamera){
            // The four intrinsics rows exist only for a PlanarCamera, which is what lets
            // updateParameter cast to PlanarCamera without checking. With the plain factor 0.1,
            // pixel size moves by 0.00000001 (shown as 0.01 at scale 0.000001), focal by 0.00001
            // (shown as 0.01 at scale 0.001) and each principal point coordinate by 0.0002.
            PlanarCamera planarCamera = (PlanarCamera) image.getProjection().getCamera();
            parameters.add(new PhotoParameter(
                    pixelSizeLabel,
                    planarCamera.getPixelSize(),
                    0.0000001,
                    pixelSizeScale,
                    null));
            parameters.add(new PhotoParameter(
                    focalLabel,
                    planarCamera.getFocal(),
                    0.0001,
                    focalScale,
                    null));
            parameters.add(new PhotoParameter(
                    ppxLabel,
                    planarCamera.getOriginX(),
                    0.002,
                    originScale,
                    null));
            parameters.add(new PhotoParameter(
                    ppyLabel,
                    planarCamera.getOriginY(),
                    0.002,
                    originScale,
                    null));
        }
    }

    /**
     * Needs createParameters to have run first, since it reads the parameters list; each row's own
     * panel is stacked vertically and the grid checkbox comes last.
     */
    protected final void createPanel() {

        // create panel for the parameters
        panel = OrbitComponents.createPanel(new VerticalLayout());

        // set empty border
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        // add all parameters
        for (int i = 0; i < parameters.size(); i++) {
            PhotoParameter param = parameters.get(i);
            panel.add(param.getComponent(), VerticalLayout.place(5, true));
        }

        // add the grid correction checkbox
        gridCheckBox = OrbitComponents.createCheckBox(
                Settings.getLanguage("photodebugger.checkbox.pixel_grid", "Pixel grid correction"));
        // With no grid correction at construction the checkbox is disabled and unselected, so the
        // user cannot turn on a null correction; otherwise it starts selected to match the
        // camera's current state.
        gridCheckBox.setEnabled(gridCorrection != null);
        gridCheckBox.setSelected(gridCorrection != null);
        gridCheckBox.addActionListener(this);
        panel.add(gridCheckBox, VerticalLayout.place(4, true));
    }

    /**
     * Builds the rows and panel only on the first call; later calls return the same panel, so
     * initial values are those read at that first call.
     */
    public final JPanel getPanel() {
        if (panel == null) {
            createParameters();
            createPanel();
        }
        return panel;
    }

    public final JLabel getSavedLabel() {
        return savedLabel;
    }

    /**
     * Identity comparison of both the viewer and the image, an overload rather than an override of
     * Object.equals; callers can use it to tell whether this debugger already serves a given
     * viewer and image pair.
     */
    public final boolean equals(Viewer viewer, PhotoImage photoImage) {
        if (viewer == this.viewer && this.image == photoImage) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return a comma separated list of the names for all photoparameters
     */
    public final String getHeaderPhotoParameters() {
        // Joins parameter names with commas in list order, with no trailing separator; an empty
        // list gives an empty string.
        String strReturn = "";
        for (int i = 0; i < parameters.size(); i++) {
            PhotoParameter param = parameters.get(i);
            if (strReturn.length() == 0) {
                strReturn = strReturn + param.getName();
            } else {
                strReturn = strReturn + "," + param.getName();
            }
        }
        return strReturn;
    }

    /**
     * @return a comma separated list of values for all photoparameters
     */
    public final String getValuesPhotoParameters() {
        // Uses getValue2 rather than the raw value, so PosX and PosY may be viewer coordinates in
        // the base CRS and every other column is divided by its scale, matching what the rows
        // display.
        String strReturn = "";
        for (int i = 0; i < parameters.size(); i++) {
            PhotoParameter param = parameters.get(i);
            if (strReturn.length() == 0) {
                strReturn = strReturn + param.getValue2();
            } else {
                strReturn = strReturn + "," + param.getValue2();
            }
        }
        return strReturn;
    }

    /**
     * Each branch rebuilds a ReferenceFrame that copies three components from the current frame
     * and replaces the one this parameter controls, then stores it back on the projection.
     * Branches are checked in turn and the labels are separate entries, so normally one applies.
     * Frame changes also recenter the viewer on the projection's position; camera changes do not.
     * Every call ends by rendering and clearing savedLabel.
     */
    protected final void updateParameter(PhotoParameter param) {
        PhotoProjection projection = image.getProjection();
        if (param.getName().equals(posXLabel)) {
            ReferenceFrame vehicleFrame = projection.getVehicleFrame();
            projection.setVehicleFrame(new ReferenceFrame(
                    new OPoint3D(param.getValue(), vehicleFrame.getOrigin().getY(), vehicleFrame.getOrigin().getZ(), false),
                    vehicleFrame.getPan(),
                    vehicleFrame.getTilt(),
                    vehicleFrame.getRoll()));
            // Recentering here lets getValue2 read the new PosX/PosY from the viewer position
            // right after this call returns.
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        if (param.getName().equals(posYLabel)) {
            ReferenceFrame vehicleFrame = projection.getVehicleFrame();
            projection.setVehicleFrame(new ReferenceFrame(
                    new OPoint3D(vehicleFrame.getOrigin().getX(), param.getValue(), vehicleFrame.getOrigin().getZ(), false),
                    vehicleFrame.getPan(),
                    vehicleFrame.getTilt(),
                    vehicleFrame.getRoll()));
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        if (param.getName().equals(posZLabel)) {
            ReferenceFrame vehicleFrame = projection.getVehicleFrame();
            projection.setVehicleFrame(new ReferenceFrame(
                    new OPoint3D(vehicleFrame.getOrigin().getX(), vehicleFrame.getOrigin().getY(), param.getValue(), false),
                    vehicleFrame.getPan(),
                    vehicleFrame.getTilt(),
                    vehicleFrame.getRoll()));
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        if (param.getName().equals(panLabel)) {
            ReferenceFrame vehicleFrame = projection.getVehicleFrame();
            projection.setVehicleFrame(new ReferenceFrame(
                    vehicleFrame.getOrigin(),
                    param.getValue(),
                    vehicleFrame.getTilt(),
                    vehicleFrame.getRoll()));
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        if (param.getName().equals(tiltLabel)) {
            ReferenceFrame vehicleFrame = projection.getVehicleFrame();
            projection.setVehicleFrame(new ReferenceFrame(
                    vehicleFrame.getOrigin(),
                    vehicleFrame.getPan(),
                    param.getValue(),
                    vehicleFrame.getRoll()));
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        if (param.getName().equals(rollLabel)) {
            ReferenceFrame vehicleFrame = projection.getVehicleFrame();
            projection.setVehicleFrame(new ReferenceFrame(
                    vehicleFrame.getOrigin(),
                    vehicleFrame.getPan(),
                    vehicleFrame.getTilt(),
                    param.getValue()));
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        // Lever rows change the camera mount frame in the same way the rows above change the
        // vehicle frame, keeping the mount's other components as they are.
        if (param.getName().equals(leverXLabel)) {
            ReferenceFrame mountFrame = projection.getCameraMountFrame();
            projection.setCameraMountFrame(new ReferenceFrame(
                    new OPoint3D(param.getValue(), mountFrame.getOrigin().getY(), mountFrame.getOrigin().getZ(), false),
                    mountFrame.getPan(),
                    mountFrame.getTilt(),
                    mountFrame.getRoll()));
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        if (param.getName().equals(leverYLabel)) {
            ReferenceFrame mountFrame = projection.getCameraMountFrame();
            projection.setCameraMountFrame(new ReferenceFrame(
                    new OPoint3D(mountFrame.getOrigin().getX(), param.getValue(), mountFrame.getOrigin().getZ(), false),
                    mountFrame.getPan(),
                    mountFrame.getTilt(),
                    mountFrame.getRoll()));
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        if (param.getName().equals(leverZLabel)) {
            ReferenceFrame mountFrame = projection.getCameraMountFrame();
            projection.setCameraMountFrame(new ReferenceFrame(
                    new OPoint3D(mountFrame.getOrigin().getX(), mountFrame.getOrigin().getY(), param.getValue(), false),
                    mountFrame.getPan(),
                    mountFrame.getTilt(),
                    mountFrame.getRoll()));
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        if (param.getName().equals(leverPanLabel)) {
            ReferenceFrame mountFrame = projection.getCameraMountFrame();
            projection.setCameraMountFrame(new ReferenceFrame(
                    mountFrame.getOrigin(),
                    param.getValue(),
                    mountFrame.getTilt(),
                    mountFrame.getRoll()));
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        if (param.getName().equals(leverTiltLabel)) {
            ReferenceFrame mountFrame = projection.getCameraMountFrame();
            projection.setCameraMountFrame(new ReferenceFrame(
                    mountFrame.getOrigin(),
                    mountFrame.getPan(),
                    param.getValue(),
                    mountFrame.getRoll()));
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        if (param.getName().equals(leverRollLabel)) {
            ReferenceFrame mountFrame = projection.getCameraMountFrame();
            projection.setCameraMountFrame(new ReferenceFrame(
                    mountFrame.getOrigin(),
                    mountFrame.getPan(),
                    mountFrame.getTilt(),
                    param.getValue()));
            viewer.setViewPosition(projection.getPositionCRS(), projection.getPosition());
        }
        // The cast cannot meet a non-planar camera, because these rows are only created when the
        // camera is a PlanarCamera.
        if (param.getName().equals(pixelSizeLabel)) {
            PlanarCamera planarCamera = (PlanarCamera)  image.getProjection().getCamera();
            planarCamera.setPixelSize(param.getValue());
        }
        if (param.getName().equals(focalLabel)) {
            PlanarCamera planarCamera = (PlanarCamera) image.getProjection().getCamera();
            planarCamera.setFocal(param.getValue());
        }
        if (param.getName().equals(ppxLabel)) {
            PlanarCamera planarCamera = (PlanarCamera) image.getProjection().getCamera();
            planarCamera.setOriginX(param.getValue());
        }
        if (param.getName().equals(ppyLabel)) {
            PlanarCamera planarCamera = (PlanarCamera) image.getProjection().getCamera();
            planarCamera.setOriginY(param.getValue());
        }
        // Forces a re-render so the image reprojects with the updated values, for camera changes
        // as well as frame changes.
        viewer.getViewComponent().render(true);
        Message.print("PhotoDebugger", "Debugger photo image repaint");
        savedLabel.setText("");
    }

    /**
     * Only the grid checkbox reports here: selecting it restores the correction saved at
     * construction, unselecting sets none, and both re-render at once.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == gridCheckBox) {
            image.getCamera().setPixelGridCorrection(gridCheckBox.isSelected() ? gridCorrection : null);
            viewer.getViewComponent().render(true);
        }
    }

    /**
     * One adjustable value together with its row of controls; as an inner class it reaches the
     * outer viewer and updateParameter directly. value holds the value in projection units, while
     * initialValue stays fixed for reset and for the offset shown in the numeric field.
     */
    protected final class PhotoParameter implements ActionListener, KeyListener {

        private String name;
        private double value;
        private double initialValue;
        private double step;
        private double scale;
        private String crsCode;
        private JTextField valueField;
        private JButton increaseButton;
        private JButton decreaseButton;
        private JButton resetButton;
        private ONumericTextField numericField;
        private JPanel panel;

        /**
         * Builds its components inside the constructor, so getValue2 already runs here and uses
         * the outer viewer, which the outer constructor sets before any row can exist.
         */
        protected PhotoParameter(String name, double initValue, double step, double scale, String crsCode) {
            this.name = name;
            this.value = initValue;
            this.initialValue = initValue;
            this.step = step;
            this.scale = scale;
            this.crsCode = crsCode;
            createComponents();
        }

        protected final void createComponents() {

            // label
            JLabel label = new JLabel(name + " : ");
            // Every label gets the same 70-pixel preferred width so the value fields of all rows
            // line up.
            Components.setPreferredWidth(label, 70);

            // text field
            valueField = OrbitComponents.createTextFieldNotEditable(14);
            // Read-only display of the current shown value; it is updated only through refresh.
            valueField.setText("" + getValue2());

            // increase button
            increaseButton = OrbitComponents.createButton("+");
            Components.setPreferredHeight(increaseButton, 18);
            increaseButton.addActionListener(this);

            // decrease button
            decreaseButton = OrbitComponents.createButton("-");
            Components.setPreferredHeight(decreaseButton, 18);
            decreaseButton.addActionListener(this);

            // reset button
            resetButton = OrbitComponents.createButton("0");
            Components.setPreferredHeight(resetButton, 18);
            resetButton.addActionListener(this);
            
            // numeric textfield
            numericField = OrbitComponents.createNumericTextField(0.0, 6, 14);
            numericField.addKeyListener(this);

            // create panel
            panel = OrbitComponents.createPanel(new HorizontalLayout());
            // Row order is label, shown value, plus, minus, reset, then the offset field.
            panel.add(label, HorizontalLayout.place(2));
            panel.add(valueField, HorizontalLayout.place(2));
            panel.add(increaseButton, HorizontalLayout.place(2));
            panel.add(decreaseButton, HorizontalLayout.place(2));
            panel.add(resetButton, HorizontalLayout.place(2));
            panel.add(numericField, HorizontalLayout.place(2));
        }

        public final JPanel getComponent() {
            return panel;
        }

        public final String getName() {
            return name;
        }

        public final double getValue() {
            return value;
        }

        /**
         * When a CRS code is set, PosX and PosY return the viewer's view position in that CRS,
         * which depends on updateParameter having already recentered the viewer; other names, or a
         * null code, return value / scale.
         */
        protected final double getValue2() {
            if (crsCode != null) {
                Coordinate viewPosition = viewer.getViewPosition(crsCode);
                if (getName().equals(posXLabel)) {
                    return viewPosition.getX();
                }
                if (getName().equals(posYLabel)) {
                    return viewPosition.getY();
                }
            }
            return value / scale;
        }

        /**
         * Pushes the value into the projection first so getValue2 sees the recentered viewer, then
         * updates both fields; with a focal initial value of 0.035 and value 0.03501 the offset
         * field shows about 0.01.
         */
        private void refresh() {
            updateParameter(this);
            valueField.setText("" + getValue2());
            numericField.setText("" + (value - initialValue) / scale);
        }

        private void adjust(double dStep) {
            value += dStep;
            refresh();
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            // The click factor multiplies the step: plain 0.1, Shift 1, Ctrl 0.01, Ctrl+Shift 10.
            // The combined check must come first, otherwise the Shift-only branch would catch
            // Ctrl+Shift. For pan with step 0.1, a plain click moves 0.01 and Ctrl+Shift moves
            // 1.0.
            double dFactor = 0.1;
            if (((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) && ((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK)) {
                dFactor = 10;
            } else if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) {
                dFactor = 1;
            } else if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                dFactor = 0.01;
            }
            if (e.getSource() == increaseButton) {
                adjust(step * dFactor);
            }
            if (e.getSource() == decreaseButton) {
                adjust(-step * dFactor);
            }
            if (e.getSource() == resetButton) {
                // Reset adds the difference to the initial value, so it goes through the same
                // adjust and refresh path as a step and leaves value back at initialValue.
                adjust(initialValue - value);
            }
        }

        /**
         * Required by KeyListener; only key releases are handled.
         */
        @Override
        public final void keyPressed(KeyEvent e) {
            // nothing to do.
        }

        @Override
        public final void keyReleased(KeyEvent e) {
            // Only Enter applies the field; the typed number is an offset in shown units from the
            // initial value, not an absolute value. With a focal initial value of 0.035 and 2
            // typed, value becomes 0.035 + 2 * 0.001 = 0.037.
            if (e.getSource() == numericField) {
                char keyChar = e.getKeyChar();
                if (keyChar == KeyEvent.VK_ENTER) // if press return key
                {
                    double d = numericField.getDouble();
                    value = initialValue + d * scale;
                    refresh();
                }
            }
        }

        /**
         * Required by KeyListener; unused here.
         */
        @Override
        public final void keyTyped(KeyEvent e) {
            // nothing to do.
        }
    }
}
