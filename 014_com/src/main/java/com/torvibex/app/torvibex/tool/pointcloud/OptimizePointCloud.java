package com.torvibex.app.torvibex.tool.pointcloud;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.c3dtiles.Convert3DTtoCSV;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.GroupProvider;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Optimizes point clouds: the points of one or more sources (point cloud files, or meshes sampled
 * into points) are written to one optimized point cloud (OPC), taken from the source CRS into the
 * target CRS. The classes of the points may be recorded in the description of the result, or
 * the points split into one OPC for each class.
 */
public class OptimizePointCloud {

    private static final String LOG = "OptimizePointCloud";

    private final String[] sources;
    private final String sourceCRS;
    private final String targetCRS;
    private final String target;
    private final Properties writeOptions;
    private final boolean importAsClassification;
    private final boolean splitOnClassification;
    private final String mode;
    private final I_OrbitClient client;
    private final ProgressMonitor monitor;

    /**
     * Constructor.
     *
     * @param sources the point cloud or mesh files
     * @param sourceCRS the CRS of the sources (null or blank: the CRS recorded for the first source)
     * @param targetCRS the CRS of the result (null or blank: the source CRS)
     * @param target the OPC file to write
     * @param writeOptions the write options of the OPC file (may be null)
     * @param importAsClassification true to record the classes of the points in the description
     * @param splitOnClassification true to write one OPC for each class instead of one OPC
     * @param mode how meshes are sampled into points (GLUtils sample modes), null for the center of the triangles
     * @param client the client the split results are opened in (null not to open them)
     * @param monitor the progress monitor (may be null)
     */
    public OptimizePointCloud(String[] sources, String sourceCRS, String targetCRS, String target, Properties writeOptions,
                              boolean importAsClassification, boolean splitOnClassification, String mode,
                              I_OrbitClient client, ProgressMonitor monitor) {
        this.sources = sources;
        this.sourceCRS = blankToNull(sourceCRS);
        this.targetCRS = blankToNull(targetCRS);
        this.target = target;
        this.writeOptions = writeOptions != null ? writeOptions : new Properties();
        this.importAsClassification = importAsClassification;
        this.splitOnClassification = splitOnClassification;
        this.mode = mode;
        this.client = client;
        this.monitor = monitor;
    }

    private static String blankToNull(String text) {
        return (text == null || text.trim().length() == 0) ? null : text.trim();
    }

    /**
     * Write the result.
     *
     * @return true on success (also when cancelled), false when an error was logged
     */
    public boolean compute() {
        ArrayList<String> temporary = new ArrayList<String>();
        PointCloudProvider provider = null;
        try {
            if (sources.length == 0) {
                Message.printError(LOG, "No source files");
                return false;
            }
            /* Meshes are sampled into temporary text point clouds first. */
            PointCloudProvider[] providers = new PointCloudProvider[sources.length];
            for (int i = 0; i < sources.length; i++) {
                String source = sources[i];
                if (GLUtils.isOrbitUsedMesh(source)) {
                    String points = File.createTempFile("mesh", ".xyz").getPath();
                    temporary.add(points);
                    Properties properties = new Properties();
                    properties.setProperty("mode", mode != null ? mode : GLUtils.MODE_CENTER);
                    Convert3DTtoCSV.convert3DTtoXYZ(source, points, properties, monitor);
                    source = points;
                }
                Message.print(LOG, "Opening point cloud '" + source + "'");
                providers[i] = StandardReaders.getProvider(source, ReadRequest.READ_ALL);
            }
            provider = providers.length == 1 ? providers[0] : new GroupProvider(providers, false);

            /* The CRS: given, else recorded with the first source. */
            String fromCRS = sourceCRS != null ? sourceCRS : DataSetCRS.getResourceCRS(sources[0]);
            String toCRS = targetCRS != null ? targetCRS : fromCRS;
            Message.print(LOG, "Source CRS '" + fromCRS + "', target CRS '" + toCRS + "'");
            CRSTransform transform = CRSTransform.isNeeded(fromCRS, toCRS);

            /* One OPC (with the classes of the points when asked), or one OPC for each class. */
            Code code = PointCloudUtils.processFile(false, provider, transform, fromCRS, toCRS, target, writeOptions,
                    importAsClassification, splitOnClassification, client, monitor);
            if (!splitOnClassification) {
                // The single write closes the provider itself.
                provider = null;
            }
            if (code == OPCFile.CANCELLED_BY_USER) {
                Message.print(LOG, "Cancelled by user");
                return true;
            }
            if (code != null) {
                Message.printError(LOG, "Optimizing point clouds failed : " + code.getDescription());
                return false;
            }
            if (!splitOnClassification) {
                PointCloudStyle.writeOrdAndOlg(sources[0], target, toCRS, null, null, true, importAsClassification);
            }
            return true;
        } catch (Exception e) {
            Message.printError(LOG, e, "Error while optimizing point clouds");
            return false;
        } finally {
            if (provider != null) {
                provider.close();
            }
            for (String file : temporary) {
                new File(file).delete();
            }
        }
    }
}
