package com.torvibex.mapping3d.session.upload.tool;

import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * Copies the files of a source directory to a target directory, each in its own file store.
 * Operation "sync" copies the files that are missing from the target or differ in length or are
 * newer in the source, and with the delete flag removes the target files that are not in the
 * list; operation "verify" only compares and reports. Files are listed at any depth.
 */
public final class FileSyncJob {

    /** All files are in order. */
    public static final int STATE_DONE = 0;
    /** Some files failed or differ. */
    public static final int STATE_ERRORS = 1;
    /** The job has not run. */
    public static final int STATE_NOT_RUN = 3;
    /** The job was cancelled through its progress monitor. */
    public static final int STATE_INTERRUPTED = 4;

    /** The size of the parts files are copied in. */
    private static final int COPY_PART_SIZE = 4 << 20;

    /** "sync" or "verify". */
    private final String operation;

    /** The source store. */
    private final FileStore sourceStore;

    /** The source directory, ending with '/'. */
    private final String sourceDirectory;

    /** The target store. */
    private final FileStore targetStore;

    /** The target directory, ending with '/'. */
    private final String targetDirectory;

    /** The files to sync relative to the source directory, or null for all. */
    private final ArrayList<String> files;

    /** Whether target files not in the list are deleted. */
    private final boolean deleteOthers;

    /** The job log, or null. */
    private final PrintWriter log;

    /** The progress monitor, or null. */
    private final ProgressMonitor progressMonitor;

    /** The report lines. */
    private final ArrayList<String> report;

    /** The bytes copied. */
    private long sizeDone;

    /** The number of failed or different files. */
    private int errorCount;

    /** The state of the job. */
    private int state;

    /**
     * Creates a job between two stores.
     *
     * @param operation "sync" or "verify"
     * @param sourceStore the source store
     * @param sourceDirectory the source directory
     * @param targetStore the target store
     * @param targetDirectory the target directory
     * @param files the files to sync relative to the source directory, or null for all
     * @param deleteOthers whether target files not in the list are deleted
     * @param log the job log, or null
     * @param progressMonitor the progress monitor, or null
     */
    public FileSyncJob(String operation, FileStore sourceStore, String sourceDirectory, FileStore targetStore, String targetDirectory,
                       ArrayList<String> files, boolean deleteOthers, PrintWriter log, ProgressMonitor progressMonitor) {
        if (!operation.equals("sync") && !operation.equals("verify")) {
            throw new IllegalArgumentException("FileSyncJob : Invalid operation '" + operation + "'");
        }
        this.operation = operation;
        this.sourceStore = sourceStore;
        this.sourceDirectory = withSlash(sourceDirectory);
        this.targetStore = targetStore;
        this.targetDirectory = withSlash(targetDirectory);
        this.files = files;
        this.deleteOthers = deleteOthers;
        this.log = log;
        this.progressMonitor = progressMonitor;
        this.report = new ArrayList<String>();
        this.sizeDone = 0;
        this.errorCount = 0;
        this.state = STATE_NOT_RUN;
    }

    /**
     * Creates a job from a store into the FileSystem (e.g. a download into a local directory).
     *
     * @param operation "sync" or "verify"
     * @param sourceStore the source store
     * @param sourceDirectory the source directory
     * @param sourcePath a sub-directory of the source directory to sync, or null for all of it
     * @param targetDirectory the target directory (its store is the FileSystem's for it)
     * @param files the files to sync relative to the synced directory, or null for all
     * @param deleteOthers whether target files not in the list are deleted
     * @param log the job log, or null
     * @param progressMonitor the progress monitor, or null
     */
    public FileSyncJob(String operation, FileStore sourceStore, String sourceDirectory, String sourcePath, String targetDirectory,
                       ArrayList<String> files, boolean deleteOthers, PrintWriter log, ProgressMonitor progressMonitor) {
        this(operation, sourceStore, (sourcePath == null) ? sourceDirectory : withSlash(sourceDirectory) + sourcePath,
                FileSystem.getStore(targetDirectory), targetDirectory, files, deleteOthers, log, progressMonitor);
    }

    /* A directory name ending with '/'. */
    private static String withSlash(String directory) {
        return directory.endsWith("/") ? directory : directory + "/";
    }

    /**
     * @return the source store
     */
    public final FileStore getSourceFileStore() {
        return this.sourceStore;
    }

    /**
     * @return the report lines, one a file
     */
    public final ArrayList<String> getReport() {
        return this.report;
    }

    /**
     * @return the bytes copied
     */
    public final long getSizeDone() {
        return this.sizeDone;
    }

    /**
     * @return the state in words
     */
    public final String getStateDescription() {
        if (this.state == STATE_DONE) return "done";
        if (this.state == STATE_ERRORS) return "done with " + this.errorCount + " failed or different files";
        if (this.state == STATE_INTERRUPTED) return "interrupted";
        return "not run";
    }

    /**
     * Runs the job.
     *
     * @return the state: STATE_DONE, STATE_ERRORS or STATE_INTERRUPTED
     * @throws Exception when a store cannot be listed
     */
    public final int runJob() throws Exception {
        UploadJob.print("FileSyncJob", "Running '" + this.operation + "' from '" + this.sourceDirectory + "' to '" + this.targetDirectory + "'", this.log);
        ArrayList<String> list = this.files;
        if (list == null) list = listRelative(this.sourceStore, this.sourceDirectory);
        long total = 0;
        for (String file : list) total += Math.max(0L, this.sourceStore.getFileLength(this.sourceDirectory + file));
        if (this.progressMonitor != null) this.progressMonitor.newTask(this.operation, 0, total);

        long position = 0;
        for (String file : list) {
            String source = this.sourceDirectory + file;
            String target = this.targetDirectory + file;
            long length = this.sourceStore.getFileLength(source);
            try {
                if (this.operation.equals("verify")) verifyFile(file, source, target, length);
                else syncFile(file, source, target, length);
            }
            catch (Exception e) {
                Message.printError("FileSyncJob", e, "Error while copying '" + source + "'");
                addReport("failed " + file + " (" + e.getMessage() + ")");
                this.errorCount++;
            }
            position += Math.max(0L, length);
            if (this.progressMonitor != null) {
                this.progressMonitor.position(position);
                if (this.progressMonitor.shouldCancel()) {
                    this.state = STATE_INTERRUPTED;
                    return this.state;
                }
            }
        }

        if (this.deleteOthers && this.operation.equals("sync")) {
            HashSet<String> kept = new HashSet<String>(list);
            for (String file : listRelative(this.targetStore, this.targetDirectory)) {
                if (!kept.contains(file)) {
                    this.targetStore.deleteFile(this.targetDirectory + file);
                    addReport("deleted " + file);
                }
            }
        }
        if (this.progressMonitor != null) this.progressMonitor.finishTask();
        this.state = (this.errorCount == 0) ? STATE_DONE : STATE_ERRORS;
        UploadJob.print("FileSyncJob", "The '" + this.operation + "' job is " + getStateDescription(), this.log);
        return this.state;
    }

    /* Adds a report line and logs it. */
    private void addReport(String line) {
        this.report.add(line);
        if (this.log != null) this.log.println(line);
    }

    /* Whether the target holds the same file (same length, not older). */
    private boolean isUpToDate(String source, String target, long length) {
        return this.targetStore.fileExists(target) && this.targetStore.getFileLength(target) == length
                && this.targetStore.getFileLastModified(target) >= this.sourceStore.getFileLastModified(source);
    }

    /* Compares one file. */
    private void verifyFile(String file, String source, String target, long length) {
        if (!this.targetStore.fileExists(target)) {
            addReport("missing " + file);
            this.errorCount++;
        }
        else if (this.targetStore.getFileLength(target) != length) {
            addReport("different " + file);
            this.errorCount++;
        }
        else {
            addReport("ok " + file);
        }
    }

    /* Copies one file in parts unless the target is up to date. */
    private void syncFile(String file, String source, String target, long length) throws Exception {
        if (isUpToDate(source, target, length)) {
            addReport("up-to-date " + file);
            return;
        }
        if (this.targetStore == FileSystem.getLocalFileStore()) {
            File parent = new File(target).getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
        }
        long offset = 0;
        /* Written through the target store's output stream: cloud stores can't modify a file in place. */
        try (java.io.OutputStream out = this.targetStore.openOutputStream(target)) {
            while (offset < length) {
                byte[] part = this.sourceStore.readFilePart(source, offset, (int)Math.min(COPY_PART_SIZE, length - offset));
                if (part.length == 0) throw new java.io.EOFException("FileSyncJob : '" + source + "' ended at " + offset + " of " + length);
                out.write(part);
                offset += part.length;
                this.sizeDone += part.length;
            }
        }
        addReport("copied " + file + " (" + length + " bytes)");
    }

    /* The files below a directory of a store, at any depth, relative to it with '/' separators, sorted. */
    private static ArrayList<String> listRelative(FileStore store, String directory) {
        TreeSet<String> result = new TreeSet<String>();
        collect(store, directory, directory, result);
        return new ArrayList<String>(result);
    }

    /*
     * Adds the files a store lists for a directory and descends into the other children (the
     * sub-directories) unless the listing already went into them, as object stores' listings do.
     */
    private static void collect(FileStore store, String root, String directory, TreeSet<String> result) {
        HashSet<String> listed = new HashSet<String>();
        for (String file : store.listFiles(directory)) {
            String name = file.replace('\\', '/');
            listed.add(name);
            if (name.startsWith(root)) result.add(name.substring(root.length()));
        }
        for (String child : store.listChildren(directory)) {
            String name = child.replace('\\', '/');
            if (listed.contains(name)) continue;
            String subDirectory = withSlash(name);
            boolean listedBelow = false;
            for (String file : listed) {
                if (file.startsWith(subDirectory)) {
                    listedBelow = true;
                    break;
                }
            }
            if (!listedBelow) collect(store, root, subDirectory, result);
        }
    }
}
