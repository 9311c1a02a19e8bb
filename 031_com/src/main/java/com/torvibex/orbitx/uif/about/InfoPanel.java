/*
 * Builds a read-only text panel that reports the program version and build date, the Java version
 * and vendor, the operating system, the processor count and the memory use. The text is built
 * once, when the panel is created, so its figures are a snapshot that does not refresh.
 */
package com.torvibex.orbitx.uif.about;

import com.torvibex.tool.Versions;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows information about the running program: its version and the Java runtime, operating
 * system and memory it runs with.
 */
public final class InfoPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Create the panel. */
    public InfoPanel() {
        super(new BorderLayout());
        // The labels come from the language settings, with English defaults.
        JTextArea text = new JTextArea(createInfo());
        // Not editable, but its text can still be selected and copied.
        text.setEditable(false);
        JScrollPane scrollPane = OrbitComponents.createScrollPane(text);
        add(scrollPane, BorderLayout.CENTER);
    }

    /** Build the information text. */
    private static String createInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Bytes per MB. Integer division truncates, so 1,572,864 bytes shows as 1 MB.
        long mb = 1024L * 1024L;
        StringBuilder info = new StringBuilder();
        info.append(Settings.getLanguage("uif.about.info.version", "Version")).append(": ")
                .append(Versions.CURRENT_VERSION).append(" (").append(Versions.CURRENT_VERSION_DATE).append(")\n");
        info.append("Java: ").append(System.getProperty("java.version")).append(" (")
                .append(System.getProperty("java.vendor")).append(")\n");
        info.append(Settings.getLanguage("uif.about.info.os", "Operating system")).append(": ")
                .append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
                .append(" (").append(System.getProperty("os.arch")).append(")\n");
        info.append(Settings.getLanguage("uif.about.info.processors", "Processors")).append(": ")
                .append(runtime.availableProcessors()).append('\n');
        // Used memory is the heap currently allocated minus its free part. The maximum is the heap
        // limit of the JVM.
        info.append(Settings.getLanguage("uif.about.info.memory", "Memory")).append(": ")
                .append((runtime.totalMemory() - runtime.freeMemory()) / mb).append(" MB / ")
                .append(runtime.maxMemory() / mb).append(" MB\n");
        return info.toString();
    }
}
