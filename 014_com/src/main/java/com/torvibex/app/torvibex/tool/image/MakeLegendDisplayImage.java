/*
 * A window content that takes a dataset path and an image path, draws the dataset's legend with
 * createImage and writes the picture through MakeSymbolLibraryImage.writeImage. All three buttons
 * share actionPerformed: two open file choosers that fill the text fields, and the third runs
 * makeImage, which reads both fields at click time. createImage is static and needs no window. The
 * remaining methods hand the panel and title to the window and keep the window given to
 * addedToWindow.
 */
package com.torvibex.app.torvibex.tool.image;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.display.DisplayIconRenderer;
import com.torvibex.orbit.core.legend.display.LegendDisplayFactory;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A window that draws the legend of a dataset, one row for each model (its legend icon and its
 * name), and writes the picture to an image file, for use in documents.
 */
public class MakeLegendDisplayImage implements ComponentWindow.Content, ActionListener {

    /**
     * Tag for the log messages of this window.
     */
    private static final String LOG = "MakeLegendDisplayImage";

    /** The height of a legend row in pixels; the icon is square. */
    public static final int ROW_HEIGHT = 32;

    /** The width of the picture in pixels. */
    public static final int IMAGE_WIDTH = 320;

    /**
     * One title serves the window, both file choosers and the error dialog.
     */
    private final String title = Settings.getLanguage("torvibex_tools.makelegenddisplayimage.title", "Make Legend Display Image");
    private final JPanel panel;
    private final JTextField sourceField;
    private final JTextField targetField;
    private final JButton sourceButton;
    private final JButton targetButton;
    private final JButton makeButton;
    private final JLabel statusLabel;
    /**
     * Null until addedToWindow is called.
     */
    private ComponentWindow window;

    /**
     * Create the window content.
     */
    public MakeLegendDisplayImage() {
        sourceField = OrbitComponents.createTextField(24);
        targetField = OrbitComponents.createTextField(24);
        sourceButton = OrbitComponents.createButton("...");
        sourceButton.addActionListener(this);
        targetButton = OrbitComponents.createButton("...");
        targetButton.addActionListener(this);
        makeButton = OrbitComponents.createButton(Settings.getLanguage("torvibex_tools.makelegenddisplayimage.make", "Make Image"));
        makeButton.addActionListener(this);
        statusLabel = OrbitComponents.createLabel("");

        // Components are added in reading order, three to a line: a label, its text field and its
        // chooser button, for the dataset and then for the image.
        JPanel fields = OrbitComponents.createPanel(new TableLayout(3, 4));
        fields.add(OrbitComponents.createLabel(Settings.getLanguage("torvibex_tools.makelegenddisplayimage.dataset", "Dataset") + " : "));
        fields.add(sourceField);
        fields.add(sourceButton);
        fields.add(OrbitComponents.createLabel(Settings.getLanguage("torvibex_tools.makelegenddisplayimage.image", "Image") + " : "));
        fields.add(targetField);
        fields.add(targetButton);
        panel = OrbitComponents.createPanel(new BorderLayout(5, 5));
        panel.add(fields, BorderLayout.CENTER);
        JPanel bottom = OrbitComponents.createPanel(new BorderLayout(5, 5));
        bottom.add(makeButton, BorderLayout.WEST);
        bottom.add(statusLabel, BorderLayout.CENTER);
        panel.add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Draw a legend: one row for each model with a legend setup, its icon then its name.
     *
     * @param legend the legend
     * @param definitions the models the legend is for
     * @return the picture
     */
    public static BufferedImage createImage(Legend legend, ModelDefinition[] definitions) {
        // Counting first sizes the picture to the models that will really be drawn. Math.max keeps
        // the height at least one row, because BufferedImage rejects a zero height. With three
        // setups the picture is 320 by 96 pixels.
        int rows = 0;
        for (ModelDefinition definition : definitions) {
            if (legend.getForModel(definition.getId()) != null) {
                rows++;
            }
        }
        BufferedImage image = new BufferedImage(IMAGE_WIDTH, Math.max(1, rows) * ROW_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // TYPE_INT_RGB has no alpha and starts black, so the whole picture is painted white before
        // drawing.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        int row = 0;
        for (ModelDefinition definition : definitions) {
            // This pass skips exactly the models the counting pass skipped, so rows stay
            // contiguous and fit the height.
            LegendSetup setup = legend.getForModel(definition.getId());
            if (setup == null) {
                continue;
            }
            /* A setup without display item gets the icon of its model geometry. */
            LegendDisplayFactory.checkDisplay(definition, setup);
            int size = ROW_HEIGHT - 8;
            // The icon is 24 pixels square (ROW_HEIGHT minus 8), and checkDisplay has to run
            // before getDisplayItem. Drawing it at x 4 and y + 4 leaves a 4 pixel margin inside
            // the 32 pixel row.
            BufferedImage icon = DisplayIconRenderer.createImage(size, size, setup.getDisplayItem(), definition);
            int y = row * ROW_HEIGHT;
            g.drawImage(icon, 4, y + 4, null);
            g.setColor(Color.BLACK);
            // The name starts 6 pixels past the icon cell at x 38. Its baseline is 5 pixels below
            // the row's middle, which roughly centres 12 point text; for the third row (y 64) the
            // baseline is 85.
            g.drawString(definition.getName(), ROW_HEIGHT + 6, y + ROW_HEIGHT / 2 + 5);
            row++;
        }
        g.dispose();
        return image;
    }

    /* Make the image of the legend of the chosen dataset. */
    private void makeImage() {
        // Fields are trimmed, so input made only of blanks counts as missing and nothing is
        // opened.
        String source = sourceField.getText().trim();
        String target = targetField.getText().trim();
        if (source.length() == 0 || target.length() == 0) {
            statusLabel.setText(Settings.getLanguage("torvibex_tools.makelegenddisplayimage.missing", "Select a dataset and an image file."));
            return;
        }
        // The client starts as null so the finally block closes only a client that was actually
        // created; if create throws, there is nothing to close.
        I_OrbitClient client = null;
        try {
            client = OrbitClientFactory.create();
            client.open();
            I_DataSet dataSet = client.openDataSet(source);
            ModelDefinition[] definitions = dataSet.getModelDefinitions();
            // writeImage picks the format from the target's extension. An extension without an
            // image writer throws, and the catch block reports it.
            MakeSymbolLibraryImage.writeImage(createImage(dataSet.getLegend(), definitions), target);
            statusLabel.setText(Settings.getLanguage("torvibex_tools.makelegenddisplayimage.done", "Legend image written"));
            Message.print(LOG, "Written legend image of '" + source + "' to '" + target + "'");
        } catch (Exception e) {
            Message.printError(LOG, e, "Error while making the legend image");
            MessageDialog.showErrorDialog(panel, e.getMessage() != null ? e.getMessage() : e.toString(), title);
        } finally {
            if (client != null) {
                // A failure while closing is only logged, so it cannot replace the status or
                // dialog already shown.
                try {
                    client.close();
                } catch (Exception e) {
                    Message.printError(LOG, e, "Error while closing the client");
                }
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The buttons are told apart by identity, because this one listener is registered on all
        // three.
        if (event.getSource() == sourceButton) {
            // The chooser starts from the current text. A null result means the chooser was
            // cancelled and leaves the field as it was.
            String file = FileSelection.selectReadVectorFile(title, panel, sourceField.getText());
            if (file != null) {
                sourceField.setText(file);
            }
        } else if (event.getSource() == targetButton) {
            // Only PNG, JPEG and BMP are offered, the formats writeImage handles by extension.
            String file = FileSelection.selectWriteFile(title, panel, targetField.getText(), new String[] {"png", "jpg", "bmp"},
                    new String[] {"PNG image", "JPEG image", "BMP image"});
            if (file != null) {
                targetField.setText(file);
            }
        } else if (event.getSource() == makeButton) {
            // The image is made synchronously inside the listener call.
            makeImage();
        }
    }

    @Override
    public void addedToWindow(ComponentWindow window) {
        // The window is kept so getComponentWindow can return it later.
        this.window = window;
    }

    @Override
    public ComponentWindow getComponentWindow() {
        return window;
    }

    @Override
    public JComponent getWindowComponent() {
        return panel;
    }

    @Override
    public Cursor getWindowCursor() {
        return null;
    }

    @Override
    public String getWindowTitle() {
        return title;
    }
}
