package com.torvibex.tool.document;

import com.torvibex.tool.message.Message;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.util.Locale;

/**
 * Opens documents (files, folders, web pages) with the program the system has for them.
 */
public final class Document {

    // All members are static.
    private Document() {
    }

    /**
     * Open a document: a file or folder path, or an address ("http://...", "mailto:...").
     *
     * @param location the document
     * @return true if a program was started for it
     */
    public static boolean openDocument(String location) {
        if (location == null || location.trim().length() == 0) {
            Message.printWarning("Document", "No document to open");
            return false;
        }
        String text = location.trim();
        boolean address = text.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(text).exists();
        try {
            // Through the desktop of Java.
            if (Desktop.isDesktopSupported()) {
                Desktop desktop = Desktop.getDesktop();
                if (address && desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(new URI(text));
                    return true;
                }
                if (!address && desktop.isSupported(Desktop.Action.OPEN)) {
                    File file = new File(text);
                    if (!file.exists()) {
                        Message.printError("Document", "Document '" + text + "' does not exist");
                        return false;
                    }
                    desktop.open(file);
                    return true;
                }
            }
            // Through the command of the system.
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            ProcessBuilder builder;
            if (os.startsWith("windows")) {
                builder = new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", text);
            } else if (os.startsWith("mac")) {
                builder = new ProcessBuilder("open", text);
            } else {
                builder = new ProcessBuilder("xdg-open", text);
            }
            builder.start();
            return true;
        } catch (Exception e) {
            Message.printError("Document", e, "Unable to open document '" + text + "'");
            return false;
        }
    }
}
