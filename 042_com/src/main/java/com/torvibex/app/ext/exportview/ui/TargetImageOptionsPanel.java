/*
 * Finds the image writer whose formats include the target file's extension and, when that writer
 * offers an options editor, shows the editor in a dialog and returns its properties. The first
 * writer and format that match, ignoring case, win. Without a matching editor, no dialog is shown
 * and empty properties are returned.
 */
package com.torvibex.app.ext.exportview.ui;

import com.torvibex.tool.Files;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;

public final class TargetImageOptionsPanel {
    private String extension;
    private I_ImageWriter imageWriter;
    private ImageFormat imageFormat;

    private WriteOptionsEditor optionsEditor;
    private JComponent optionsComponent;

    private TargetImageOptionsPanel(String extension) {
        this.extension = extension;

        findWriter();

        if (optionsEditor == null) {
            optionsComponent = OrbitComponents.createPanel();
        } else {
            optionsComponent = optionsEditor.getComponent();
        }
    }

    /**
     * The scan stops at the first match; when nothing matches, all three fields stay null, and the
     * constructor then falls back to an empty panel.
     */
    private void findWriter() {
        I_ImageWriter writers[] = ImageWriteManager.getAllWriters();

        for (int i = 0; i < writers.length; i++) {
            I_ImageWriter writer = writers[i];

            ImageFormat[] formats = writer.getFormats();

            for (int f = 0; f < formats.length; f++) {
                ImageFormat format = formats[f];

                if (format.getFileExtension().equalsIgnoreCase(extension)) {
                    imageWriter = writer;
                    imageFormat = format;

                    optionsEditor = writer.getWriteOptionsEditor(extension);

                    return;
                }
            }
        }
    }

    public static Properties getWriteOptions(Component parent, String targetImage) {
        String extension = Files.getExtension(targetImage);

        TargetImageOptionsPanel panel = new TargetImageOptionsPanel(extension);
        // An extension with no matching writer, or a writer without an options editor, skips the
        // dialog and yields an empty Properties object.
        if (panel.optionsEditor == null) return new Properties();

        JDialog owner = MessageDialog.createDialog(parent, "Image Format Options", true, panel.optionsComponent);
        owner.setVisible(true);

        // Properties are read after setVisible returns, so with a modal dialog they hold whatever
        // the user left in the editor.
        return panel.optionsEditor.getProperties();
    }
}
