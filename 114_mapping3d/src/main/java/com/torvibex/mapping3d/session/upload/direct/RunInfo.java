package com.torvibex.mapping3d.session.upload.direct;

import com.torvibex.tool.Numbers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The record of one uploaded resource (a mapping run), read from its file "resource_ID.txt" in
 * the process directory. The file holds properties: "name", "resource_id", "num_files",
 * "num_bytes" and "status" ("ready" once the upload is complete); the verification adds
 * "verified_files" and "verified_bytes" to it.
 */
public final class RunInfo {

    /** The record file. */
    private final String file;

    /** The organisation the resource belongs to. */
    public final long organisationId;

    /** The name of the resource. */
    public String name;

    /** The id of the resource. */
    public long resourceId;

    /** The number of files uploaded. */
    public long fileCount;

    /** The number of bytes uploaded. */
    public long fileSize;

    /** Whether the upload is complete. */
    public boolean uploadComplete;

    /** The directory the files were uploaded to. */
    public String uploadDirectory;

    /** The number of files found by the verification (-1 before it). */
    public long verifiedFileCount;

    /** The number of bytes found by the verification (-1 before it). */
    public long verifiedFileSize;

    /**
     * Reads a record.
     *
     * @param organisationId the organisation the resource belongs to
     * @param file the record file
     * @throws IOException when the file cannot be read
     */
    public RunInfo(long organisationId, String file) throws IOException {
        this.file = file;
        this.organisationId = organisationId;
        Properties record = read();
        this.name = record.getProperty("name", "");
        this.resourceId = Numbers.getLong(record.getProperty("resource_id"), -1L);
        this.fileCount = Numbers.getLong(record.getProperty("num_files"), 0L);
        this.fileSize = Numbers.getLong(record.getProperty("num_bytes"), 0L);
        this.uploadComplete = "ready".equals(record.getProperty("status"));
        this.verifiedFileCount = Numbers.getLong(record.getProperty("verified_files"), -1L);
        this.verifiedFileSize = Numbers.getLong(record.getProperty("verified_bytes"), -1L);
    }

    /* Reads the record file. */
    private Properties read() throws IOException {
        Properties record = new Properties();
        try (InputStream in = new FileInputStream(this.file)) {
            record.load(in);
        }
        return record;
    }

    /**
     * Whether the record holds the result of an earlier verification.
     *
     * @return true when verified
     */
    public final boolean hasVerificationInfo() {
        return this.verifiedFileCount >= 0 && this.verifiedFileSize >= 0;
    }

    /**
     * Keeps the result of a verification, in this object and in the record file.
     *
     * @param fileCount the number of files found
     * @param fileSize the number of bytes found
     * @throws IOException when the record file cannot be written
     */
    public final synchronized void setVerificationInfo(int fileCount, long fileSize) throws IOException {
        this.verifiedFileCount = fileCount;
        this.verifiedFileSize = fileSize;
        Properties record = read();
        record.setProperty("verified_files", String.valueOf(fileCount));
        record.setProperty("verified_bytes", String.valueOf(fileSize));
        try (OutputStream out = new FileOutputStream(this.file)) {
            record.store(out, "Resource " + this.resourceId);
        }
    }
}
