/*
 * Checks finished mapping resource uploads against the file count and total size recorded for
 * them, and writes the outcome to a report. main reads the process directory, target directory and
 * organisation id from settings and passes them to doVerify. doVerify builds a RunInfo for each
 * "resource_*.txt" file, points it at its upload directory under the target directory, and hands
 * one task per run to an MTEngine. Each task lists its upload directory, sums the file lengths and
 * passes the totals to setVerificationInfo. doVerify then compares verified and expected totals
 * and writes one semicolon-separated line per run to verify.log.
 */
package com.torvibex.mapping3d.session.upload.direct;

import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.task.MTEngine;
import com.torvibex.tool.task.ParameterTask;
import com.torvibex.tool.task.ParameterTaskRunner;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;

public final class UploadVerifier implements ParameterTaskRunner {
    /**
     * Running count of files checked by all tasks in the process. Tasks run concurrently, so every
     * increment happens under the class lock.
     */
    private static long checkedFileCount = 0L;

    /**
     * Only doVerify creates an instance, and that one instance serves every task, so it must not
     * hold per-run state.
     */
    private UploadVerifier() {
    }

    /**
     * Expects the RunInfo as the first parameter. Runs that are still uploading or already have
     * verification info are only logged. Any exception is logged here and does not leave the
     * method.
     */
    public final void runTask(Object... params) {
        RunInfo info = (RunInfo)params[0];
        if(info == null) {
            return;
        }

        try {
            if(!info.uploadComplete) {
                Message.print("UploadVerifier", "Mapping Resource \'" + info.name + "\' is still uploading, verification not possible");
            } else if(info.hasVerificationInfo()) {
                Message.print("UploadVerifier", "Mapping Resource \'" + info.name + "\' verification info found");
            } else {
                String uploadDir = info.uploadDirectory;
                RunInfo run = info;
                Message.print("UploadVerifier", "Verifying run \'" + run.name + "\'");
                Message.print("UploadVerifier", "Upload dir \'" + uploadDir + "\'");
                Message.print("UploadVerifier", "Listing files...");
                FileStore store = FileSystem.getStore(uploadDir);
                String[] files = FileSystem.listFiles(uploadDir);
                Message.print("UploadVerifier", "Found " + files.length + " files");
                long totalSize = 0L;

                // For example, with 2600 files, progress is printed at indexes 0, 250, …, 2500.
                // The directory cache is cleared at 0, 1000 and 2000, and once more after the
                // loop.
                for(int index = 0; index < files.length; ++index) {
                    totalSize += FileSystem.getFileLength(files[index]);
                    long checkedSoFar;
                    synchronized(UploadVerifier.class) {
                        // The count is read inside the lock, so the printed value is this
                        // increment's result even while other tasks increment the counter.
                        checkedSoFar = ++checkedFileCount;
                    }
                    // periodically drop the store's directory cache while walking large uploads
                    if(store != null && index % 1000 == 0) {
                        store.clearCachedDirectory(uploadDir);
                    }

                    if(index % 250 == 0) {
                        Message.print("UploadVerifier", "Checked " + index + "/" + files.length + " of \'" + run.name + "\' (" + checkedSoFar + ")");
                    }
                }

                Message.print("UploadVerifier", "Checked all " + files.length + " files, size " + totalSize);
                run.setVerificationInfo(files.length, totalSize);
                if(store != null) {
                    store.clearCachedDirectory(uploadDir);
                }

            }
        } catch (Exception e) {
            Message.printError("UploadVerifier", e, "Error while verifying Mapping Resource \'" + info.name + "\'");
        }
    }

    public static ArrayList<RunInfo> doVerify(String processDir, String targetDir, long organisationId) throws Exception {
        ArrayList runs = new ArrayList();
        String[] files = FileSystem.listFiles(processDir);
        int count = files.length;

        for(int index = 0; index < count; ++index) {
            String file = files[index];
            String fileName = FileSystem.getName(file, true);
            if(fileName.startsWith("resource_") && fileName.endsWith(".txt")) {
                RunInfo info = new RunInfo(organisationId, file);
                // For example, target "/data", organisation 7 and resource 42 give
                // "/data/org-7/res-42/".
                info.uploadDirectory = targetDir + "/org-" + info.organisationId + "/res-" + info.resourceId + "/";
                runs.add(info);
                // a completed upload without file count or size ends the process
                if(info.uploadComplete) {
                    if(info.fileCount <= 0L) {
                        // The process exits before any task runs, so no verify.log is written in
                        // this case.
                        System.exit(0);
                    }

                    if(info.fileSize <= 0L) {
                        System.exit(0);
                    }
                }
            }
        }

        UploadVerifier verifier = new UploadVerifier();
        ArrayList tasks = new ArrayList();
        Iterator iterator = runs.iterator();

        while(iterator.hasNext()) {
            RunInfo info = (RunInfo)iterator.next();
            tasks.add(new ParameterTask(verifier, new Object[]{info}));
        }

        MTEngine engine = new MTEngine("UplVer", 32);
        engine.run(tasks);
        // FileWriter replaces any existing verify.log in the process directory.
        BufferedWriter writer = new BufferedWriter(new FileWriter(processDir + "/verify.log"));
        writer.write("Name;ResourceId;FileCount;FileSize;MissingCount;MissingSize;Status");
        writer.newLine();
        iterator = runs.iterator();

        while(iterator.hasNext()) {
            RunInfo info = (RunInfo)iterator.next();
            String status = "ok";
            // Found minus expected, so a negative value means files are missing. For example, 98
            // files found against 100 expected gives -2 and status "fail". Size is compared the
            // same way below.
            long missingCount = info.verifiedFileCount - info.fileCount;
            if(missingCount != 0L) {
                status = "fail";
            }

            long missingSize = info.verifiedFileSize - info.fileSize;
            if(missingSize != 0L) {
                status = "fail";
            }

            writer.write(info.name + ";" + info.resourceId + ";" + info.fileCount + ";" + info.fileSize + ";" + missingCount + ";" + missingSize + ";" + status);
            writer.newLine();
        }

        writer.close();
        return runs;
    }

    public static void main(String[] args) {
        try {
            Arguments arguments = new Arguments(args);
            Start.init(arguments);
            String processDir = Settings.replaceMetaMappings(Settings.get("upload.process.dir"));
            String targetDir = Settings.get("upload.target.directory");
            // A missing or non-numeric id makes parseLong throw. The catch below reports it and
            // exits with status 1.
            long organisationId = Long.parseLong(Settings.get("upload.organisation.id"));
            Message.print("UploadVerifier", "Process directory \'" + processDir + "\'");
            Message.print("UploadVerifier", "Target directory \'" + targetDir + "\'");
            Message.print("UploadVerifier", "Organisation id \'" + organisationId + "\'");
            doVerify(processDir, targetDir, organisationId);
            Message.print("UploadVerifier", "Done");
            Start.exit(0);
        } catch (Exception e) {
            Message.printError("UploadVerifier", e, "Error");
            Start.exit(1);
        }

    }
}
