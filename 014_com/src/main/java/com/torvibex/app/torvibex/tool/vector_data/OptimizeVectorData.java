package com.torvibex.app.torvibex.tool.vector_data;

import com.torvibex.app.torvibex.tool.dataset.DataSetMerge;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.StatusList;

import java.io.File;

/**
 * Optimizes vector data: the objects of one or more vector datasets are written, in the target
 * CRS, to one Orbit vector tile file (OVT), whose objects are stored in spatial blocks for fast
 * display. Models of the same name and geometry are merged into one model.
 */
public class OptimizeVectorData {

    private static final String LOG = "OptimizeVectorData";

    private final String[] sources;
    private final String sourceCRS;
    private final String targetCRS;
    private final String target;
    private ProgressMonitor monitor;
    private boolean cancelled;

    /**
     * Constructor.
     *
     * @param sources the vector datasets
     * @param sourceCRS the CRS of the sources (null or blank: the CRS of each source)
     * @param targetCRS the CRS of the result (null or blank: the CRS of the first source)
     * @param target the OVT file to write
     * @param monitor the progress monitor (may be null)
     */
    public OptimizeVectorData(String[] sources, String sourceCRS, String targetCRS, String target, ProgressMonitor monitor) {
        this.sources = sources;
        this.sourceCRS = blankToNull(sourceCRS);
        this.targetCRS = blankToNull(targetCRS);
        this.target = target;
        this.monitor = monitor;
    }

    private static String blankToNull(String text) {
        return (text == null || text.trim().length() == 0) ? null : text.trim();
    }

    /**
     * @return true when the last run was cancelled by the user (nothing was written)
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * End the task of the progress monitor and let the monitor go.
     */
    public void disposeProgressMonitor() {
        if (monitor != null) {
            monitor.finishTask();
            monitor = null;
        }
    }

    /**
     * Read the sources and write the OVT file.
     *
     * @throws Exception when a source cannot be read or the file cannot be written
     */
    public void run() throws Exception {
        cancelled = false;
        if (sources.length == 0) {
            throw new IllegalArgumentException("OptimizeVectorData : No source files");
        }
        DataSetMerge merge = new DataSetMerge();
        DataSetDescription description = null;
        Legend legend = null;
        String toCRS = targetCRS;
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            if (monitor != null) {
                monitor.newTask("Optimize vector data", 0.0, sources.length + 1);
            }
            for (int i = 0; i < sources.length; i++) {
                if (monitor != null) {
                    if (monitor.shouldCancel()) {
                        Message.print(LOG, "Cancelled by user");
                        cancelled = true;
                        return;
                    }
                    monitor.positionWithMessage(i, new File(sources[i]).getName());
                }
                if (new File(sources[i]).getAbsoluteFile().equals(new File(target).getAbsoluteFile())) {
                    throw new IllegalArgumentException("OptimizeVectorData : The target '" + target + "' is one of the sources");
                }
                Message.print(LOG, "Reading '" + sources[i] + "'");
                I_DataSet dataSet = client.openDataSet(sources[i]);
                /* The first source gives the description and legend of the result. */
                if (description == null) {
                    description = dataSet.getDataSetDescription().copy();
                    legend = dataSet.getLegend();
                }
                String fromCRS = sourceCRS != null ? sourceCRS : dataSet.getDataSetDescription().getCRS();
                if (toCRS == null) {
                    toCRS = fromCRS;
                }
                CRSTransform transform = CRSTransform.isNeeded(fromCRS, toCRS);
                for (Model model : dataSet.getModels()) {
                    merge.add(ConvertVectorData.convertModel(model, transform, false));
                }
                client.closeDataSet(sources[i]);
            }
        } finally {
            client.close();
        }

        Message.print(LOG, "Writing '" + target + "'");
        description.setDataSetName(target);
        description.setUserName(null);
        description.setCRS(toCRS);
        Model[] models = merge.getModels();
        StatusList statuses = ConvertVectorData.writeDataSet(target,
                new MemoryDataSet(description, DataSetPermissions.NO_EDITING, models, legend));
        if (statuses.size() > 0) {
            throw new IllegalStateException("OptimizeVectorData : Cannot write '" + target + "' (" + statuses + ")");
        }
        if (toCRS != null) {
            DataSetCRS.setResourceCRS(target, toCRS);
        }
        if (monitor != null) {
            monitor.position(sources.length + 1);
        }
    }
}
