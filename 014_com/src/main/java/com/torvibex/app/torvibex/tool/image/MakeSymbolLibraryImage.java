package com.torvibex.app.torvibex.tool.image;

import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.symbol.Symbol;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryWrapper;
import com.torvibex.orbit.core.render.symbol.SymbolRenderer;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A window that draws every symbol of a symbol library, with its name, in a grid and writes the
 * picture to an image file (PNG, JPEG or BMP), as a catalogue of the library.
 */
public class MakeSymbolLibraryImage implements ComponentWindow.Content, ActionListener {

    private static final String LOG = "MakeSymbolLibraryImage";

    /** The size of a grid cell in pixels, the symbol above its name. */
    public static final int CELL_SIZE = 96;

    private final String title = Settings.getLanguage("torvibex_tools.makesymbollibraryimage.title", "Make Symbol Library Image");
    private final JPanel panel;
    private final JComboBox<String> libraryComboBox;
    private final JTextField targetField;
    private final JButton browseButton;
    private final JButton makeButton;
    private final JLabel statusLabel;
    private ComponentWindow window;

    /**
     * Create the window content.
     */
    public MakeSymbolLibraryImage() {
        DefaultComboBoxModel<String> libraries = new DefaultComboBoxModel<String>();
        for (SymbolLibraryWrapper wrapper : SymbolLibraryManager.getLibraries()) {
            libraries.addElement(wrapper.getName());
        }
        libraryComboBox = OrbitComponents.createComboBox(libraries);
        targetField = OrbitComponents.createTextField(24);
        browseButton = OrbitComponents.createButton("...");
        browseButton.addActionListener(this);
        makeButton = OrbitComponents.createButton(Settings.getLanguage("torvibex_tools.makesymbollibraryimage.make", "Make Image"));
        makeButton.addActionListener(this);
        statusLabel = OrbitComponents.createLabel("");

        JPanel fields = OrbitComponents.createPanel(new TableLayout(3, 4));
        fields.add(OrbitComponents.createLabel(Settings.getLanguage("torvibex_tools.makesymbollibraryimage.library", "Library") + " : "));
        fields.add(libraryComboBox);
        fields.add(OrbitComponents.createLabel(""));
        fields.add(OrbitComponents.createLabel(Settings.getLanguage("torvibex_tools.makesymbollibraryimage.image", "Image") + " : "));
        fields.add(targetField);
        fields.add(browseButton);
        panel = OrbitComponents.createPanel(new BorderLayout(5, 5));
        panel.add(fields, BorderLayout.CENTER);
        JPanel bottom = OrbitComponents.createPanel(new BorderLayout(5, 5));
        bottom.add(makeButton, BorderLayout.WEST);
        bottom.add(statusLabel, BorderLayout.CENTER);
        panel.add(bottom, BorderLayout.SOUTH);
    }

    /**
     * Draw the symbols of a library in a grid, each above its name.
     *
     * @param library the library
     * @param columns the number of columns of the grid
     * @param outline the outline color of the symbols
     * @param fill the fill color of the symbols
     * @return the picture
     * @throws Exception when a symbol cannot be drawn
     */
    public static BufferedImage createImage(SymbolLibrary library, int columns, Color outline, Color fill) throws Exception {
        Symbol[] symbols = library.getSymbols();
        int rows = Math.max(1, (symbols.length + columns - 1) / columns);
        BufferedImage image = new BufferedImage(columns * CELL_SIZE, rows * CELL_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        ViewGraphics graphics = new ViewGraphics(g);
        for (int i = 0; i < symbols.length; i++) {
            int x = (i % columns) * CELL_SIZE;
            int y = (i / columns) * CELL_SIZE;
            /* The symbol in the upper part of the cell, its name below. */
            SymbolRenderer.renderSymbolDirect(symbols[i], graphics, x + CELL_SIZE / 2.0, y + CELL_SIZE * 0.4,
                    CELL_SIZE * 0.5, 0.0, outline, fill);
            String name = symbols[i].getName();
            int slash = name.lastIndexOf('/');
            name = slash >= 0 ? name.substring(slash + 1) : name;
            g.setColor(Color.BLACK);
            g.drawString(name, x + Math.max(2, (CELL_SIZE - metrics.stringWidth(name)) / 2), y + CELL_SIZE - 6);
            g.setColor(Color.LIGHT_GRAY);
            g.drawRect(x, y, CELL_SIZE - 1, CELL_SIZE - 1);
        }
        graphics.close();
        g.dispose();
        return image;
    }

    /**
     * Write a picture to an image file, in the format of its extension (png, jpg, jpeg, bmp).
     *
     * @param image the picture
     * @param fileName the file
     * @throws Exception when the format is unknown or the file cannot be written
     */
    public static void writeImage(BufferedImage image, String fileName) throws Exception {
        String format = Files.getExtension(fileName).toLowerCase();
        if (format.equals("jpg")) {
            format = "jpeg";
        }
        if (!ImageIO.write(image, format, new File(fileName))) {
            throw new IllegalArgumentException("No image writer for '" + fileName + "'");
        }
    }

    /* Make the image of the selected library. */
    private void makeImage() {
        String libraryName = (String) libraryComboBox.getSelectedItem();
        String target = targetField.getText().trim();
        if (libraryName == null || target.length() == 0) {
            statusLabel.setText(Settings.getLanguage("torvibex_tools.makesymbollibraryimage.missing", "Select a library and an image file."));
            return;
        }
        try {
            SymbolLibrary library = SymbolLibraryManager.findLibrary(libraryName).getLibrary();
            writeImage(createImage(library, 8, Color.BLACK, new Color(204, 204, 0)), target);
            statusLabel.setText(library.getSymbolCount() + " " + Settings.getLanguage("torvibex_tools.makesymbollibraryimage.done", "symbols written"));
            Message.print(LOG, "Written image of library '" + libraryName + "' to '" + target + "'");
        } catch (Exception e) {
            Message.printError(LOG, e, "Error while making the symbol library image");
            MessageDialog.showErrorDialog(panel, e.getMessage() != null ? e.getMessage() : e.toString(), title);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == browseButton) {
            String file = FileSelection.selectWriteFile(title, panel, targetField.getText(), new String[] {"png", "jpg", "bmp"},
                    new String[] {"PNG image", "JPEG image", "BMP image"});
            if (file != null) {
                targetField.setText(file);
            }
        } else if (event.getSource() == makeButton) {
            makeImage();
        }
    }

    @Override
    public void addedToWindow(ComponentWindow window) {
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
