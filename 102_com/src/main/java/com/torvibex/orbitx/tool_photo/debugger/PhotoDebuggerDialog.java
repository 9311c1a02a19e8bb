/*
 * A non-modal Swing dialog for nudging a photo's projection parameters and watching the viewer
 * re-render with each change. createComponents reads the current vehicle frame, the camera mount
 * frame and, for a planar camera, four intrinsic values into Parameter rows. Each row's +, - and 0
 * buttons change its value and call updateParameter, which writes that one value back into the
 * shared PhotoImage's projection or camera and then renders the Viewer. A checkbox switches the
 * camera's pixel grid correction between the object captured at construction and null.
 */
package com.torvibex.orbitx.tool_photo.debugger;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbitx.photo.photo.GridCorrection;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.Components;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class PhotoDebuggerDialog implements ActionListener {

    //Form the photodebugger

    private static double positionUnit = 1.0;     //m  
    /**
     * Display scale factors: a stored value is divided by its factor before it is shown. For
     * example, a stored focal of 0.035 with focalUnit 0.001 is displayed as 35.0.
     */
    private static double focalUnit = 0.001;      //mm 
    private static double pixelSizeUnit = 0.000001;   //um 
    private static double angleUnit = 1.0;        //deg
    private static double pixelOriginUnit = 1.0;  //pix

    private PhotoImage photoImage;
    /**
     * Captured once from the camera so that unchecking the box, which sets the camera's correction
     * to null, can later be undone; null here means the checkbox stays disabled.
     */
    private GridCorrection gridCorrection;

    private Viewer viewer;

    /**
     * Rows in creation order: six vehicle frame values, six camera mount values, then four planar
     * camera values only if the camera was planar at construction.
     */
    private ArrayList<Parameter> parameters;

    private JCheckBox gridCheckBox;

    private JDialog dialog;

    public PhotoDebuggerDialog(PhotoImage photoImage, Viewer viewer) {
        this.photoImage = photoImage;
        this.viewer = viewer;
        // Read before the dialog exists, because the checkbox handler later replaces the camera's
        // correction and this is the only saved reference to the original.
        this.gridCorrection = this.photoImage.getCamera().getPixelGridCorrection();
        createComponents();
        // dialog is assigned inside createComponents, so that call must come before it is shown.
        dialog.setVisible(true);
    }

    protected final void createComponents() {
        parameters = new ArrayList<Parameter>();

        //Vehicle center
        parameters.add(new Parameter("PosX", photoImage.getProjection().getVehicleFrame().getOrigin().getX(), 1.0, positionUnit));
        // Position rows step by 1.0 stored unit per click and angle rows by 0.1. With a scale of
        // 1.0, the value shown equals the stored value.
        parameters.add(new Parameter("PosY", photoImage.getProjection().getVehicleFrame().getOrigin().getY(), 1.0, positionUnit));
        parameters.add(new Parameter("PosZ", photoImage.getProjection().getVehicleFrame().getOrigin().getZ(), 1.0, positionUnit));
        parameters.add(new Parameter("Pan", photoImage.getProjection().getVehicleFrame().getPan(), 0.1, angleUnit));
        parameters.add(new Parameter("Tilt", photoImage.getProjection().getVehicleFrame().getTilt(), 0.1, angleUnit));
        parameters.add(new Parameter("Roll", photoImage.getProjection().getVehicleFrame().getRoll(), 0.1, angleUnit));
        //Camera mount center
        parameters.add(new Parameter("LeverX", photoImage.getProjection().getCameraMountFrame().getOrigin().getX(), 1.0, positionUnit));
        parameters.add(new Parameter("LeverY", photoImage.getProjection().getCameraMountFrame().getOrigin().getY(), 1.0, positionUnit));
        parameters.add(new Parameter("LeverZ", photoImage.getProjection().getCameraMountFrame().getOrigin().getZ(), 1.0, positionUnit));
        parameters.add(new Parameter("LeverPan", photoImage.getProjection().getCameraMountFrame().getPan(), 0.1, angleUnit));
        parameters.add(new Parameter("LeverTilt", photoImage.getProjection().getCameraMountFrame().getTilt(), 0.1, angleUnit));
        parameters.add(new Parameter("LeverRoll", photoImage.getProjection().getCameraMountFrame().getRoll(), 0.1, angleUnit));
        //Planar camera
        if (photoImage.getProjection().getCamera() instanceof PlanarCamera) {
            // Only this branch creates the Pixelsize, Focal, PP X and PP Y rows, so
            // updateParameter's casts to PlanarCamera run only for a camera that was planar when
            // the dialog was built.
            PlanarCamera camera = (PlanarCamera) photoImage.getProjection().getCamera();
            // Each step is a tenth of one display unit: 0.0000001 for pixel size and 0.0001 for
            // focal, each shown as 0.1. The principal point steps by 1/500 = 0.002 pixel.
            parameters.add(new Parameter("Pixelsize", camera.getPixelSize(), pixelSizeUnit / 10.0, pixelSizeUnit));
            parameters.add(new Parameter("Focal", camera.getFocal(), focalUnit / 10.0, focalUnit));
            parameters.add(new Parameter("PP X", camera.getOriginX(), pixelOriginUnit / 500.0, pixelOriginUnit));
            parameters.add(new Parameter("PP Y", camera.getOriginY(), pixelOriginUnit / 500.0, pixelOriginUnit));
        }


        // One horizontal Parameter row per entry, stacked top to bottom in list order.
        JPanel panel = new JPanel(new VerticalLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        for (Parameter parameter : parameters) {
            panel.add(parameter.getComponent(), VerticalLayout.place(4, true));
        }
        gridCheckBox = new JCheckBox("Pixel grid correction");
        // Without a saved correction there is nothing to restore, so the box starts unchecked and
        // cannot be toggled.
        gridCheckBox.setEnabled(gridCorrection != null);
        gridCheckBox.setSelected(gridCorrection != null);
        gridCheckBox.addActionListener(this);
        panel.add(gridCheckBox, VerticalLayout.place(4, true));

        dialog = MessageDialog.createDialog(null, "Photo Debugger", false, panel);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Only the checkbox registers this listener; each Parameter row handles its own buttons.
        if (e.getSource() == gridCheckBox) {
            if (gridCheckBox.isSelected()) {
                // Reattaches the same GridCorrection instance captured at construction, not a
                // copy.
                photoImage.getCamera().setPixelGridCorrection(gridCorrection);
            } else {
                photoImage.getCamera().setPixelGridCorrection(null);
            }
            // Re-renders so the toggled correction shows in the view at once.
            viewer.getViewComponent().render(true);
        }
    }

    /**
     * Called by a Parameter after each value change and dispatched on the row's name. Row names
     * are distinct, so at most one branch applies. Frame branches build a new ReferenceFrame that
     * copies five of the six components and replaces one, then move the viewer to the projection's
     * new position. Camera branches call a PlanarCamera setter and do not move the viewer. A
     * render and a log message follow in every case.
     */
    protected final void updateParameter(Parameter parameter) {
        //Update camera move or rotation
        PhotoProjection photoProjection = photoImage.getProjection();
        photoProjection.getPosition();
        // Example: PosX changed from 100.0 to 101.0 yields an origin of (101.0, old Y, old Z) with
        // pan, tilt and roll unchanged.
        if (parameter.name.equals("PosX")) {
            ReferenceFrame vehicleFrame = photoProjection.getVehicleFrame();
            photoProjection.setVehicleFrame(
                    new ReferenceFrame(
                            new OPoint3D(parameter.value, vehicleFrame.getOrigin().getY(), vehicleFrame.getOrigin().getZ(), false),
                            vehicleFrame.getPan(), vehicleFrame.getTilt(), vehicleFrame.getRoll()));
            // Keeps the viewer's position following the changed vehicle frame, expressed in the
            // projection's position CRS.
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }
        if (parameter.name.equals("PosY")) {
            ReferenceFrame vehicleFrame = photoProjection.getVehicleFrame();
            photoProjection.setVehicleFrame(
                    new ReferenceFrame(
                            new OPoint3D(vehicleFrame.getOrigin().getX(), parameter.value, vehicleFrame.getOrigin().getZ(), false),
                            vehicleFrame.getPan(), vehicleFrame.getTilt(), vehicleFrame.getRoll()));
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }
        if (parameter.name.equals("PosZ")) {
            ReferenceFrame vehicleFrame = photoProjection.getVehicleFrame();
            photoProjection.setVehicleFrame(
                    new ReferenceFrame(
                            new OPoint3D(vehicleFrame.getOrigin().getX(), vehicleFrame.getOrigin().getY(), parameter.value, false),
                            vehicleFrame.getPan(), vehicleFrame.getTilt(), vehicleFrame.getRoll()));
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }
        if (parameter.name.equals("Pan")) {
            ReferenceFrame vehicleFrame = photoProjection.getVehicleFrame();
            photoProjection.setVehicleFrame(
                    new ReferenceFrame(
                            vehicleFrame.getOrigin(),
                            parameter.value, vehicleFrame.getTilt(), vehicleFrame.getRoll()));
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }
        if (parameter.name.equals("Tilt")) {
            ReferenceFrame vehicleFrame = photoProjection.getVehicleFrame();
            photoProjection.setVehicleFrame(
                    new ReferenceFrame(
                            vehicleFrame.getOrigin(),
                            vehicleFrame.getPan(), parameter.value, vehicleFrame.getRoll()));
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }
        if (parameter.name.equals("Roll")) {
            ReferenceFrame vehicleFrame = photoProjection.getVehicleFrame();
            photoProjection.setVehicleFrame(
                    new ReferenceFrame(
                            vehicleFrame.getOrigin(),
                            vehicleFrame.getPan(), vehicleFrame.getTilt(), parameter.value));
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }
        // The lever branches mirror the vehicle branches but rebuild the camera mount frame
        // instead.
        if (parameter.name.equals("LeverX")) {
            ReferenceFrame cameraMountFrame = photoProjection.getCameraMountFrame();
            photoProjection.setCameraMountFrame(
                    new ReferenceFrame(
                            new OPoint3D(parameter.value, cameraMountFrame.getOrigin().getY(), cameraMountFrame.getOrigin().getZ(), false),
                            cameraMountFrame.getPan(), cameraMountFrame.getTilt(), cameraMountFrame.getRoll()));
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }
        if (parameter.name.equals("LeverY")) {
            ReferenceFrame cameraMountFrame = photoProjection.getCameraMountFrame();
            photoProjection.setCameraMountFrame(
                    new ReferenceFrame(
                            new OPoint3D(cameraMountFrame.getOrigin().getX(), parameter.value, cameraMountFrame.getOrigin().getZ(), false),
                            cameraMountFrame.getPan(), cameraMountFrame.getTilt(), cameraMountFrame.getRoll()));
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }
        if (parameter.name.equals("LeverZ")) {
            ReferenceFrame cameraMountFrame = photoProjection.getCameraMountFrame();
            photoProjection.setCameraMountFrame(
                    new ReferenceFrame(
                            new OPoint3D(cameraMountFrame.getOrigin().getX(), cameraMountFrame.getOrigin().getY(), parameter.value, false),
                            cameraMountFrame.getPan(), cameraMountFrame.getTilt(), cameraMountFrame.getRoll()));
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }
        if (parameter.name.equals("LeverPan")) {
            ReferenceFrame cameraMountFrame = photoProjection.getCameraMountFrame();
            photoProjection.setCameraMountFrame(
                    new ReferenceFrame(
                            cameraMountFrame.getOrigin(),
                            parameter.value, cameraMountFrame.getTilt(), cameraMountFrame.getRoll()));
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }
        if (parameter.name.equals("LeverTilt")) {
            ReferenceFrame cameraMountFrame = photoProjection.getCameraMountFrame();
            photoProjection.setCameraMountFrame(
                    new ReferenceFrame(
                            cameraMountFrame.getOrigin(),
                            cameraMountFrame.getPan(), parameter.value, cameraMountFrame.getRoll()));
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }
        if (parameter.name.equals("LeverRoll")) {
            ReferenceFrame cameraMountFrame = photoProjection.getCameraMountFrame();
            photoProjection.setCameraMountFrame(
                    new ReferenceFrame(cameraMountFrame.getOrigin(),
                            cameraMountFrame.getPan(), cameraMountFrame.getTilt(), parameter.value));
            viewer.setViewPosition(photoProjection.getPositionCRS(), photoProjection.getPosition());
        }

        //Update camera internal parameters
        if (parameter.name.equals("Pixelsize")) {
            ((PlanarCamera) photoImage.getProjection().getCamera()).setPixelSize(parameter.value);
        }
        // Intrinsic values are set directly on the camera; no frame is rebuilt and the view
        // position stays where it is.
        if (parameter.name.equals("Focal")) {
            ((PlanarCamera) photoImage.getProjection().getCamera()).setFocal(parameter.value);
        }
        if (parameter.name.equals("PP X")) {
            ((PlanarCamera) photoImage.getProjection().getCamera()).setOriginX(parameter.value);
        }
        if (parameter.name.equals("PP Y")) {
            ((PlanarCamera) photoImage.getProjection().getCamera()).setOriginY(parameter.value);
        }
        // Runs for every call, so any accepted change, intrinsic or extrinsic, is visible right
        // away.
        viewer.getViewComponent().render(true);
        Message.print("PhotoDebuggerDialog", "Debugger photo image repaint");
    }

    //Graphical
    protected final class Parameter implements ActionListener {

        /**
         * Key for updateParameter's string comparisons, and shown as the row label; it must match
         * a branch name exactly or the click only re-renders.
         */
        private String name;
        /**
         * Current value in stored units (for example metres or degrees), not the scaled display
         * value.
         */
        private double value;
        /**
         * Baseline fixed at construction; the difference field and the 0 button both measure from
         * it.
         */
        private double initialValue;
        /**
         * Base increment in stored units before the Shift or Ctrl modifier is applied.
         */
        private double step;
        /**
         * Divisor from stored units to display units, applied to both text fields.
         */
        private double scale;
        private JTextField valueField;
        private JButton plusButton;
        private JButton minusButton;
        private JButton zeroButton;
        private JTextField differenceField;
        private JPanel panel;

        /**
         * value and initialValue start equal, so the difference starts at zero.
         */
        protected Parameter(String name, double value, double step, double scale) {
            this.name = name;
            this.value = value;
            this.initialValue = value;
            this.step = step;
            this.scale = scale;
            createComponents();
        }

        protected final void createComponents() {
            JLabel nameLabel = new JLabel(name + ":");
            Components.setPreferredWidth(nameLabel, 55);
            // Both text fields are read-only; the buttons are the only way to change value.
            valueField = OrbitComponents.createTextFieldNotEditable(15);
            // Shows value divided by scale, for example a pixel size of 0.0000055 with scale
            // 0.000001 shows as about 5.5.
            valueField.setText(value / scale + "");
            plusButton = new JButton("+");
            plusButton.addActionListener(this);
            minusButton = new JButton("-");
            minusButton.addActionListener(this);
            zeroButton = new JButton("0");
            zeroButton.addActionListener(this);
            differenceField = OrbitComponents.createTextFieldNotEditable(15);
            // Starts at zero because value equals initialValue until a button is pressed.
            differenceField.setText(0.0 + "");

            panel = new JPanel(new HorizontalLayout());
            panel.setOpaque(false);
            panel.add(nameLabel, HorizontalLayout.place(2));
            panel.add(valueField, HorizontalLayout.place(2));
            panel.add(plusButton, HorizontalLayout.place(2));
            panel.add(minusButton, HorizontalLayout.place(2));
            panel.add(zeroButton, HorizontalLayout.place(2));
            panel.add(differenceField, HorizontalLayout.place(2));
        }

        protected final JPanel getComponent() {
            return this.panel;
        }

        /**
         * Adds the difference, refreshes both fields in display units, then pushes the new value
         * out through updateParameter. Example: Pan at 10.0 with step 0.1 and + pressed becomes
         * 10.1, and the difference field shows 0.1.
         */
        protected final void changeValue(double difference) {
            value += difference;
            valueField.setText(value / scale + "");
            differenceField.setText(((value - initialValue) / scale) + "");
            // Every click writes through to the projection and renders immediately; there is no
            // separate apply step.
            updateParameter(this);
        }

        @Override
        public final void actionPerformed(ActionEvent e) {
            // Shift multiplies the step by 10 and Ctrl divides it by 10, so pressing both leaves
            // it at 1.0. Example: Focal step 0.0001 with Shift adds 0.001, shown as +1.0.
            double modifier = 1.0;
            if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK) {
                modifier *= 10.0;
            }
            if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                modifier /= 10.0;
            }
            if (e.getSource() == plusButton) {
                this.changeValue(+this.step * modifier);
            }
            if (e.getSource() == minusButton) {
                this.changeValue(-this.step * modifier);
            }
            // Passing initialValue - value brings value back to its baseline and the difference
            // field back to zero, whatever the modifiers.
            if (e.getSource() == zeroButton) {
                this.changeValue(initialValue - value);
            }
        }
    }
}
