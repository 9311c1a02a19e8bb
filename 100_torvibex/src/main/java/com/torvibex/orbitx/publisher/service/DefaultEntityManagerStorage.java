package com.torvibex.orbitx.publisher.service;

import com.torvibex.tool.Times;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

/**
 * Delayed writer for one file. save only records the newest snapshot; a background thread polling
 * every 100 ms writes it once it has been pending longer than saveDelay ms. Replacement goes
 * through .save and .backup files so recoverFiles can repair an interrupted write.
 */
public class DefaultEntityManagerStorage implements Runnable {
    private String path;
    private long saveDelay;
    private volatile Thread worker;
    private DataKey[] pendingKeys;
    private long pendingSince;
    private Object pendingLock;
    private Object fileLock;

    public DefaultEntityManagerStorage(String path, long saveDelay) {
        this.path = path;
        this.saveDelay = saveDelay;
        this.pendingLock = new Object();
        this.fileLock = new Object();
        this.worker = new Thread(this, "DefaultEntityManagerStorage(" + path + ")");
        worker.start();
    }

    /**
     * The thread writes any pending snapshot and stops at its next loop check.
     */
    public void close() {
        this.worker = null;
    }

    private String saveFileName() {
        return path + ".save";
    }
    
    private String backupFileName() {
        return path + ".backup";
    }

    /**
     * Returns null when no main file exists. Holding fileLock keeps this from interleaving with
     * the worker's rename sequence.
     */
    public DataKey[] load() throws Exception {
        // Synchronized between saves
        synchronized (fileLock) {
            recoverFiles();

            DataKey[] result = null;
            if (FileSystem.fileExists(path)) {
                result = DataKeyStore.getReadInstance(path).readFromFile(path, null);
            }
            return result;
        }
    }

    /**
     * Each call replaces the pending snapshot and restarts the delay, so saves arriving less than
     * saveDelay apart keep postponing the write.
     */
    public void save(DataKey[] keys) {
        synchronized (pendingLock) {
            this.pendingKeys = keys;
            this.pendingSince = Times.currentTimeMillis();
        }
    }

    /**
     * A present main file means the last replace either finished or never started, so leftovers
     * are dropped. Both .save and .backup without a main file means the sequence stopped between
     * the two renames. A lone .save with no main file is left alone.
     */
    private void recoverFiles() throws Exception {
        if (FileSystem.exists(path)) {
            // There is an existing main file
            // We can remove .save and .backup files if they exist
            if (FileSystem.exists(saveFileName())) {
                if (!FileSystem.deleteFile(saveFileName())) {
                    throw new Exception("Error deleting '" + saveFileName() + "'");
                }
            }
            if (FileSystem.exists(backupFileName())) {
                if (!FileSystem.deleteFile(backupFileName())) {
                    throw new Exception("Error deleting '" + backupFileName() + "'");
                }
            }
        } else {
            // There is no main file
            if (FileSystem.exists(backupFileName()) && FileSystem.exists(saveFileName())) {
                // Both backup and save files exist
                // This means that we were able to persist the new files properly,
                // but we could not rename .save to file, and then delete .backup
                // Let's finish the job
                if (!FileSystem.renameFile(saveFileName(), path)) {
                    throw new Exception("Error moving '" + saveFileName() + "' to '" + path + "'");
                }
                if (!FileSystem.deleteFile(backupFileName())) {
                    throw new Exception("Error deleting '" + backupFileName() + "'");
                }
            } else if (FileSystem.exists(backupFileName())) {
                // There is one .backup file and no main file nor a .save file
                // Something abnormal is happening.
                // Just recover the backup file
                if (!FileSystem.renameFile(backupFileName(), path)) {
                    throw new Exception("Error moving '" + backupFileName() + "' to '" + path + "'");
                }
            }
        }
    }

    @Override
    public void run() {
        boolean running = true;
        while (running) {
            running = worker != null;
            DataKey[] keys = null;
            try {
                synchronized (pendingLock) {
                    long now = Times.currentTimeMillis();
                    // Strictly greater: a snapshot exactly saveDelay old waits one more poll.
                    if (pendingKeys != null && (!running || (now - pendingSince) > saveDelay)) {
                        keys = pendingKeys;
                        pendingKeys = null;
                    }
                }

                if (keys != null) {
                    // Persist to a new .save file
                    // Synchronized during the process between saves
                    synchronized (fileLock) {
                        // Recover files if something happened at the previous step
                        recoverFiles();

                        // If no main file
                        if (!FileSystem.exists(path)) {
                            // Directly create the file
                            DataKeyStore.getWriteInstance(path).writeToFile(path, null, keys);
                        } else {
                            // Order: write .save, move main to .backup, move .save to main, delete
                            // .backup. At every step either the main file or .backup holds a
                            // complete copy.
                            DataKeyStore.getWriteInstance(path).writeToFile(saveFileName(), null, keys);

                            if (!FileSystem.renameFile(path, backupFileName())) {
                                throw new Exception("Error moving '" + path + "' to '" + backupFileName() + "'");
                            }
                            if (!FileSystem.renameFile(saveFileName(), path)) {
                                throw new Exception("Error moving '" + saveFileName() + "' to '" + path + "'");
                            }
                            if (!FileSystem.deleteFile(backupFileName())) {
                                throw new Exception("Error deleting '" + backupFileName() + "'");
                            }
                        }

                        Message.print("DefaultEntityManagerSave", "Saved '" + path + "'.");
                    }
                }
            } catch (Exception e) {
                // The loop keeps running. The failed snapshot is queued again unless a later
                // save has already queued a newer one.
                Message.printError("DefaultEntityManagerSave", e, "Save error occurred.");
                synchronized (pendingLock) {
                    if (pendingKeys == null && keys != null) {
                        pendingKeys = keys;
                        pendingSince = Times.currentTimeMillis();
                    }
                }
            } finally {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Message.printError("DefaultEntityManagerSave", "Sleep was interrupted.");
                }
            }
        }
    }
}
