/*
 * Runs the cluster-objects tool in a side panel, built on the generic dataset tool side panel with
 * one source list and two options: the cluster distance and the least number of objects around a
 * core object. optionsComplete() keeps the options usable for ObjectClustering. getDefaultTarget()
 * derives the output file from the first source. process() opens its own client, clusters the
 * source's models, and writes the annotated copies plus the centre model as a new read-only
 * dataset. It returns the number of clusters as the result text.
 */
package com.torvibex.app.torvibex.tool.clustering;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.tool.dataset.DataSetToolSidePanel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Files;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONumericTextField;

import java.io.File;

import javax.swing.JPanel;

/**
 * Side panel of the cluster-objects tool: the objects of a dataset are grouped by density (see
 * {@link ObjectClustering}) and written with their cluster number, with a model of the cluster
 * centres.
 */
public class ClusteringSidePanel extends DataSetToolSidePanel {

    /* The cluster distance. */
    private final ONumericTextField distanceField;
    /* The least number of objects around a core object. */
    private final ONumericTextField minimumField;

    /**
     * Create the clustering side panel.
     * @param application the application whose dataset list gets the result
     */
    public ClusteringSidePanel(Application application) {
        super(application.getDesktop(), "ClusteringSidePanel",
                new String[]{Settings.getLanguage("torvibex_tools.cluster_objects.source", "Objects")}, false);
        distanceField = OrbitComponents.createNumericTextField(5d, 6, 3);
        minimumField = OrbitComponents.createNumericTextField(3d, 4, 0);
        distanceField.addKeyListener(this);
        minimumField.addKeyListener(this);
        JPanel options = OrbitComponents.createPanel(new TableLayout(2));
        options.add(optionLabel("torvibex_tools.cluster_objects.distance", "Cluster distance"));
        options.add(distanceField);
        options.add(optionLabel("torvibex_tools.cluster_objects.minimum", "Minimum objects"));
        options.add(minimumField);
        build(options);
    }

    @Override
    protected boolean optionsComplete() {
        // A distance of 0 or less would make the ObjectClustering constructor throw, so it is
        // refused here first.
        return distanceField.getDouble() > 0 && minimumField.getInteger() >= 1;
    }

    @Override
    protected String getDefaultTarget(String[][] sources) {
        // No source chosen yet means no default target.
        if (sources[0].length == 0) {
            return null;
        }
        File source = new File(sources[0][0]);
        // Only the first file of the first source counts. Assuming trimExtension drops ".ovf", the
        // source /data/roads.ovf gives /data/roads_clusters.ovf.
        return new File(source.getParentFile(), Files.trimExtension(source.getName()) + "_clusters.ovf").getPath();
    }

    @Override
    protected String process(String[][] sources, String target, ProgressMonitor monitor) throws Exception {
        // A separate client is opened for the run and closed in the finally block, also when
        // reading, clustering or writing throws.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            I_DataSet source = client.openDataSet(sources[0][0]);
            // The returned array holds copies of the source models, then the cluster-centre model
            // as its last element.
            Model[] result = ObjectClustering.cluster(source.getModels(), distanceField.getDouble(), minimumField.getInteger(),
                    monitor);
            // The source description is copied rather than changed, and its user name is cleared.
            DataSetDescription description = source.getDataSetDescription().copy();
            description.setDataSetName(target);
            description.setUserName(null);
            OrbitClientFactory.writeDataSet(target, new MemoryDataSet(description, DataSetPermissions.NO_EDITING, result, null));
            // The centre model holds one point per cluster, so its object count is the number of
            // clusters found. With 4 clusters the text reads "Clusters found: 4".
            return Settings.getLanguage("torvibex_tools.cluster_objects.done", "Clusters found:") + " "
                    + result[result.length - 1].getObjectCount();
        }
        finally {
            client.close();
        }
    }
}
