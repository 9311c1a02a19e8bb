package com.torvibex.orbitx.tool_pointcloud.opc;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.uif.util.progress.SimpleProgressDialog;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Component;
import java.io.File;
import java.util.Properties;

/**
 * {@link AutoConvertToOPC} is responsible to convert point cloud data with
 * another format to OPC (optimized point cloud) format.<br>
 * The method {@link #doAutoConvertToOPC(Component, String, String)} gets the
 * source point cloud file and the target file (with the file extension
 * 'opc').
 */
public final class AutoConvertToOPC {


    /**
     * The default constructor is disabled.
     */
    private AutoConvertToOPC() {
    }



    /**
     * Converts the point cloud at the given file (i.e. 'sourceFile') to OPC in
     * the managed cache folder.
     *
     * @param sourceFile the source point cloud file.
     * @param managedFile the managed point cloud file in the cache folder with
     *  the file extension 'opc'.
     * @param dialog the progress dialog.
     */
    private static void convertToOpc(String sourceFile, String managedFile,
                                     SimpleProgressDialog dialog) {
        // Convert to OPC cache file
        PointCloudReader reader = null;
        try {
            Message.print("AutoConvertToOPC", "Opening pointcloud '" +
                    sourceFile + "'");
            reader = StandardReaders.getReader(sourceFile);

            // Determine CRS....
            String crs = DataSetCRS.getResourceCRS(sourceFile);
            // The CRS is chosen in order: the system's resource CRS, then the file CRS (only
            // readers of type PointCloudReaderMR supply one), then the 'default.pointcloud.crs'
            // setting.
            if (crs == null) {
                // CRS is not yet available from system
                if (reader instanceof PointCloudReaderMR) {
                    PointCloudReaderMR mlReader =
                            (PointCloudReaderMR) reader;
                    crs = mlReader.getFileCRS();
                }
            }

            // CRS is not yet detected
            if (crs == null) {
                // Get default crs from setting
                crs = Settings.get("default.pointcloud.crs", "3395");
            }

            // By this point crs is never null, because the setting lookup supplies a fallback
            // value.
            Message.print("AutoConvertToOPC", "Pointcloud CRS is '" +
                    crs + "'");

            // Create additional properties (none)
            Properties properties = new Properties();

            Message.print("AutoConvertToOPC", "Writing OPC file '" +
                    managedFile + "'");
            // The write uses the dialog's monitor, so a cancel requested by doAutoConvertToOPC
            // reaches this write.
            OPCFile.writeFile(managedFile, crs, StandardProvider.create(reader, false, ReadRequest.READ_ALL), properties, dialog.getProgressBar().getMonitor());

            // Reset CRS
            DataSetCRS.setResourceCRS(managedFile, crs);

            // Default legend
            Legend legend = PointCloudStyle.createDefaultLegend();
            // The default legend is written next to the cache file, with the 'olg' extension in
            // place of 'opc'.
            LegendStore.writeLegend(Files.replaceExtension(managedFile, "olg"),
                    "Point Cloud Legend", legend, false);

            Message.print("AutoConvertToOPC", "Written OPC file '" +
                    managedFile + "'");

        } catch (Exception e) {
            // Errors are only logged, not rethrown, so the code below still hides the dialog after
            // a failure.
            Message.printError("AutoConvertToOPC", e,
                    "Error while converting to OPC");
            new File(managedFile).delete();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Message.printError("AutoConvertToOPC", e,
                            "Error while closing pointcloud");
                }
            }
        }

        // Wait two seconds before hiding the dialog
        try {
            // Keeps the dialog visible for two seconds after success or failure; an interrupt only
            // shortens the wait.
            Thread.sleep(2 * 1000);
        } catch (Exception e) {
        }
        // This is reached on every path, whether the conversion succeeded or failed.
        dialog.hide();
    }



    /**
     * Automatically converts the point cloud from the given source file into
     * an optimized point cloud and stores this cache point cloud in the
     * provided managed file. It is expected, that the cached file has already
     * the 'opc' extension.<br>
     *
     * @param parent the parent component.
     * @param sourceFile the source file.
     * @param managedFile the managed file with extension 'opc' for the
     *  converted point cloud file.
     * @return the result of showing the dialog; if <i>true</i> the conversion
     *  is requested to be cancelled.
     * @throws Exception in case or error.
     */
    public static boolean doAutoConvertToOPC(Component parent,
                                             String sourceFile, String managedFile)
            throws Exception {
        // Create and show dialog
        final String title =
                Settings.getLanguage("pointcloud.auto.convert.title",
                        "Convert to OPC");
        final String text =
                Settings.getLanguage("pointcloud.auto.convert.message",
                        "Converting data...");
        final SimpleProgressDialog dialog =
                new SimpleProgressDialog(parent, title, text);

        // Start thread converting point cloud to OPC
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                convertToOpc(sourceFile, managedFile, dialog);
            }
        }, "AutoConvertToOPC");
        // The conversion runs on its own thread while the dialog is shown on the calling thread.
        t.start();

        // A cancel only requests that the worker stop; this method returns without waiting for the
        // worker thread.
        boolean cancelled = dialog.show();
        if (cancelled) {
            dialog.getProgressBar().getMonitor().requestCancel();
        } else {
            t.join();
            if (!new File(managedFile).exists()) {
                throw new Exception("Error while converting to OPC");
            }
        }
        return cancelled;
    }



}
