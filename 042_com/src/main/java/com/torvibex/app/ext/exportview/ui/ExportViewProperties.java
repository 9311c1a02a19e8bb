/*
 * Provides the settings panel shown in the export window: text fields for scale, output DPI and
 * pixel size, plus OK and Copy Pixelsize buttons. ExtensionManager writes the viewport's values in
 * through setScale and setResolution and reads them back with getScale and getResolution, while OK
 * is handled by the manager. A positive pixel size overrides both other fields: scale then becomes
 * 1 and resolution its reciprocal. Copy Pixelsize fills that field from the world file beside the
 * selected data set's image.
 */
package com.torvibex.app.ext.exportview.ui;

import com.torvibex.app.ext.exportview.ExtensionManager;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.geom.AffineTransform;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class ExportViewProperties extends JPanel implements ComponentWindow.Content, ToolAction.Listener {
    private ExtensionManager extensionManager;

    private JTextField scaleField, resolutionField, pixelSizeField;

    private ToolAction confirmAction;
    private ToolAction copyPixelSizeAction;

    private ComponentWindow componentWindow;

    private String windowTitle = "Print image to file";

    public ExportViewProperties(ExtensionManager extensionManager) {
        this.extensionManager = extensionManager;

        // No listener is passed, so clicking OK does nothing until a listener is added;
        // ExtensionManager adds itself.
        confirmAction = ToolActionFactory.create("",
                "buttonwindow.ok", "OK", "", null);

        // This action's listener is the panel, so its clicks arrive in actionPerformed below.
        copyPixelSizeAction = ToolActionFactory.create("",
                "buttonwindow.copypixelsize", "Copy Pixelsize", "", this);

        scaleField = OrbitComponents.createTextField(20);
        resolutionField = OrbitComponents.createTextField(6);
        pixelSizeField = OrbitComponents.createTextField(12);

        JPanel p = OrbitComponents.createPanel(new TableLayout(2));
        p.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        p.add(OrbitComponents.createLabel("Scale: (1/)"));
        p.add(scaleField);
        p.add(OrbitComponents.createLabel("Resolution (DPI):"));
        p.add(resolutionField);
        p.add(OrbitComponents.createLabel("Pixelsize (units,ex:meter):"));
        p.add(pixelSizeField);

        JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
        buttonPanel.add(confirmAction.createButton());
        buttonPanel.add(copyPixelSizeAction.createButton());

        setLayout(new BorderLayout());
        add(p, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Returns the scale as a fraction from the "1/" denominator shown in the field, e.g. text
     * 10000 gives 0.0001; when the pixel size reads as positive (0 is the default for unreadable
     * text), the field is ignored and 1 is returned.
     */
    public final double getScale() {
        double pixelSize = Numbers.getDouble(pixelSizeField.getText(), 0);
        if (pixelSize > 0) {
            return 1;
        } else {
            return 1 / Double.parseDouble(scaleField.getText());
        }
    }

    /**
     * Stores the denominator rather than the scale itself, e.g. a view scale of 0.0001 is shown as
     * 10000.0, which getScale turns back into 0.0001.
     */
    public final void setScale(double s) {
        scaleField.setText("" + (1 / s));
    }

    /**
     * A positive pixel size gives its reciprocal, e.g. 0.5 yields 2. Otherwise the view's render
     * resolution divided by its render DPI is multiplied by the typed DPI, e.g. 2.0 / 96 × 300 =
     * 6.25.
     */
    public final double getResolution(ViewDefinition viewDefinition) {
        double pixelSize = Numbers.getDouble(pixelSizeField.getText(), 0);
        if (pixelSize > 0) {
            return 1 / pixelSize;
        } else {
            double metersPerPixel = viewDefinition.getRenderResolution() / viewDefinition.getRenderResolutionDPI();
            double desired = Double.parseDouble(resolutionField.getText());

            return desired * metersPerPixel;
        }
    }

    public final void setResolution(double r) {
        resolutionField.setText("" + r);
    }

    public final ToolAction getConfirmAction() {
        return confirmAction;
    }

    public final ToolAction getCopyPixelSizeAction() {
        return copyPixelSizeAction;
    }

    /**
     * Only the copy action is handled here; each missing link (no selection, no image file, no
     * world file, no transform) returns quietly and leaves the field as it was.
     */
    public final void actionPerformed(ToolAction action) {
        if (action == copyPixelSizeAction) {
            try {
                String imageFile = extensionManager.getSelectedDataSet();
                Message.print("ExportView", "Image file '" + imageFile + "'");
                if (imageFile == null) return;

                File file = new File(imageFile);
                if (!file.exists()) return;

                // The world file name is derived from the image path, and its existence is checked
                // before any read is attempted.
                String worldFile = GeoreferenceFile.getWorldFileName(imageFile);
                Message.print("ExportView", "World file '" + worldFile + "'");
                file = new File(worldFile);
                if (!file.exists()) return;

                AffineTransform transform = GeoreferenceFile.readWorldFile(worldFile);
                if (transform == null) return;

                Message.print("ExportView", "Transform: " + transform);

                // The pixel size is the extent of one unit under the world-file transform, written
                // into the field so that the next getScale and getResolution use it.
                double pixelSize = CoordinateUtils.transformSize(1, transform);
                pixelSizeField.setText("" + pixelSize);
            } catch (Exception e) {
                Message.printError("ExportView", e, "Error while copying pixelsize");
            }
        }
    }


    public final void addedToWindow(ComponentWindow window) {
        componentWindow = window;
    }

    public final ComponentWindow getComponentWindow() {
        return componentWindow;
    }

    public final String getWindowTitle() {
        return windowTitle;
    }

    public final JComponent getWindowComponent() {
        return this;
    }

    public final Cursor getWindowCursor() {
        return null;
    }
}
