package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Imports a photo positions file into the photo dataset of a Mapping Resource of the first
 * version (or of an offline online project): the source ("FileNameSource") is copied, without
 * empty lines, to the processed CSV file ("FileNameProcessed"), which is then written to the
 * target dataset ("FileNameTarget") by the driver of the target's format.
 */
public final class ImportPhotoPositions {

    public static final Code IMPORT_PHOTO_POSITIONS_OK = new Code(1, "Imported photo positions without error");
    public static final Code IMPORT_PHOTO_POSITIONS_EXCEPTION = new Code(101, "Imported photo positions with error");
    public static final Code IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND = new Code(104, "Source file not found");
    public static final Code IMPORT_PHOTO_POSITIONS_CANCELLED = new Code(105, "Cancelled");
    public static final Code IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID = new Code(106, "Source file is empty or not valid.");

    private Properties properties;
    private ProgressMonitor monitor;
    private StatusList statusList;

    /**
     * Create an import.
     *
     * @param properties The files: FileNameSource, FileNameProcessed and FileNameTarget.
     * @param monitor    The progress monitor (cancels between lines), or null.
     * @param statusList Receives the problems, or null.
     */
    public ImportPhotoPositions(Properties properties, ProgressMonitor monitor, StatusList statusList) {
        this.properties = properties;
        this.monitor = monitor;
        this.statusList = (statusList == null) ? new StatusList() : statusList;
    }

    /**
     * @return The problems found.
     */
    public StatusList getStatusList() {
        return this.statusList;
    }

    /**
     * Copy the source to the processed CSV file, leaving out empty lines.
     *
     * @return The number of data lines (without the header line), 0 when there are none.
     * @throws Exception If the files cannot be read or written.
     */
    public int processFile() throws Exception {
        String source = this.properties.getProperty("FileNameSource", "");
        String processed = this.properties.getProperty("FileNameProcessed", "");
        if (!FileSystem.exists(source)) {
            this.statusList.add(new Status(IMPORT_PHOTO_POSITIONS_SOURCE_NOT_FOUND, source));
            Message.printError("ImportPhotoPositions", "Source file '" + source + "' not found");
            return 0;
        }
        new File(processed).getAbsoluteFile().getParentFile().mkdirs();
        int lines = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(java.nio.file.Files.newInputStream(Paths.get(source)), StandardCharsets.UTF_8));
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(java.nio.file.Files.newOutputStream(Paths.get(processed)), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (this.monitor != null && this.monitor.shouldCancel()) {
                    this.statusList.add(new Status(IMPORT_PHOTO_POSITIONS_CANCELLED, "Processing cancelled by user"));
                    break;
                }
                if (line.trim().length() == 0) {
                    continue;
                }
                writer.write(line);
                writer.write("\r\n");
                lines++;
            }
        }
        /* A descriptor beside the source goes along with the processed file. */
        File sourceOrd = new File(Files.replaceExtension(source, "ord"));
        if (sourceOrd.exists()) {
            Files.copyFile(sourceOrd, new File(Files.replaceExtension(processed, "ord")), null);
        }
        Message.print("ImportPhotoPositions", "Processed " + Math.max(0, lines - 1) + " photo position lines to '" + processed + "'");
        return Math.max(0, lines - 1);
    }

    /**
     * Write the processed file to the target dataset.
     *
     * @param count The number of lines processedFile gave.
     * @return The number of photo positions written (0 when nothing was).
     * @throws Exception If the files cannot be read or written.
     */
    public long convertFile(int count) throws Exception {
        if (count <= 0) {
            this.statusList.add(new Status(IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID, this.properties.getProperty("FileNameSource", "")));
            return 0;
        }
        String processed = this.properties.getProperty("FileNameProcessed", "");
        String target = this.properties.getProperty("FileNameTarget", "");
        if (this.monitor != null) {
            this.monitor.newIndeterminateTask("Saving the photo positions");
        }
        I_DataSet source = OrbitClientFactory.openDataSet(processed);
        long written = 0;
        try {
            for (Model model : source.getModels()) {
                written += model.getObjectCount();
            }
            if (written == 0) {
                this.statusList.add(new Status(IMPORT_PHOTO_POSITIONS_EMPTY_OR_INVALID, processed));
                return 0;
            }
            StatusList problems = OrbitClientFactory.writeDataSet(target, source);
            for (Status status : problems.list()) {
                this.statusList.add(status);
            }
        } finally {
            I_OrbitClient client = source.getOrbitClient();
            source.close();
            client.close();
        }
        Message.print("ImportPhotoPositions", "Wrote " + written + " photo positions to '" + target + "'");
        return written;
    }
}
