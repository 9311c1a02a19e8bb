package com.torvibex.app.torvibex.tool.convert_2d_to_3d;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.ui.OrbitNaming;

import java.io.File;

/**
 * Runs a 2D to 3D conversion of the side panel on a worker thread: result datasets open in the
 * program are closed first, the conversion runs with the panel's input, and the results are
 * opened in the program afterwards when the panel asks for it.
 */
final class Convert2dTo3dWorker implements Runnable {

    private final Convert2dTo3dSidePanel panel;
    private final File[] resultFiles;
    private final Convert2dTo3DFiles[] files;
    private final int option;

    /**
     * @param panel the side panel that started the conversion
     * @param resultFiles every file the conversion may write
     * @param files the source and target files of each conversion
     * @param option the conversion option of {@link Convert2dTo3d}
     */
    Convert2dTo3dWorker(Convert2dTo3dSidePanel panel, File[] resultFiles, Convert2dTo3DFiles[] files, int option) {
        this.panel = panel;
        this.resultFiles = resultFiles;
        this.files = files;
        this.option = option;
    }

    @Override
    public void run() {
        ProgressMonitor monitor = panel.progressBar.getMonitor();
        I_OrbitClient desktopClient = panel.desktop.getOrbitClient();
        boolean success = false;
        I_OrbitClient inputClient = null;
        try {
            /* Results that are open in the program are closed before they are written. */
            for (File file : resultFiles) {
                if (desktopClient.findDataSet(file.getAbsolutePath()) != null) {
                    desktopClient.closeDataSet(file.getAbsolutePath());
                }
            }

            /* Convert with the input chosen on the panel. */
            inputClient = OrbitClientFactory.create();
            inputClient.open();
            success = Convert2dTo3d.convertData(panel.desktop, files, option, panel.getInput(inputClient), monitor);

            /* Show the results in the program. */
            if (success && !monitor.shouldCancel() && panel.addToListCheckBox.isSelected()) {
                for (File file : resultFiles) {
                    if (file.exists()) {
                        desktopClient.openDataSet(file.getAbsolutePath());
                    }
                }
            }
        }
        catch (Exception e) {
            Message.printError("Convert2dTo3dWorker", e, "Error while converting 2D data to 3D data");
            success = false;
        }
        finally {
            closeInput(inputClient);
        }

        /* Report and give the panel back. */
        monitor.finishTask();
        if (monitor.shouldCancel()) {
            monitor.setMessage(OrbitNaming.getCancelledText());
        }
        else if (!success) {
            monitor.setMessage(OrbitNaming.getErrorText());
        }
        monitor.resetCancel();
        panel.workerThread = null;
        panel.updateEnabled(false);
        if (success) {
            panel.progressBar.resetTimeTask();
        }
    }

    /** Close the point cloud readers and the client opened for the input. */
    private void closeInput(I_OrbitClient inputClient) {
        for (OPCReader reader : panel.openedReaders) {
            try {
                reader.close();
            }
            catch (Exception e) {
                Message.printError("Convert2dTo3dWorker", e, "Error while closing a point cloud reader");
            }
        }
        panel.openedReaders.clear();
        try {
            if (inputClient != null && !inputClient.isClosed()) {
                inputClient.close();
            }
        }
        catch (Exception e) {
            Message.printError("Convert2dTo3dWorker", e, "Error while closing the client");
        }
    }
}
