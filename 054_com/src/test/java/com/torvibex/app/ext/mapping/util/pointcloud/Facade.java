package com.torvibex.app.ext.mapping.util.pointcloud;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The point cloud the tests make: a facade scanned in RD (EPSG 28992), the vertical plane
 * y = 463005 from x = 155003 to 155007 and z = 0 to 3, points 2.5 cm apart.
 */
final class Facade {

    static final String CRS = "28992";
    static final double Y = 463005.0;

    private Facade() {
    }

    /** Writes the facade as an OPC file in the directory. */
    static File write(File directory) throws Exception {
        File grid = new File(directory, "facade.testgrid");
        Files.write(grid.toPath(), ("origin.x=155003\norigin.y=" + Y + "\norigin.z=0\n"
                + "count.x=161\ncount.y=1\ncount.z=121\nspacing=0.025\n").getBytes("UTF-8"));
        File opc = new File(directory, "facade.opc");
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        try {
            assertNull(OPCFile.writeFile(opc.getPath(), CRS, source, new Properties(), null));
        } finally {
            source.close();
        }
        return opc;
    }

    /** Opens the OPC file in the client, as a mapping resource's point cloud data set. */
    static I_DataSet open(I_OrbitClient client, File opc) throws Exception {
        PointCloudDataSet dataSet = new PointCloudDataSet(opc.getPath());
        dataSet.getDataSetDescription().setCRS(CRS);
        return client.addDataSet(client.getLocalDataSetServer(), dataSet);
    }
}
