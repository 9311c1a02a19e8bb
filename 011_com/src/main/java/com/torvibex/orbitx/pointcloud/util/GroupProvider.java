package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Provides the points of several providers one after the other. Its attributes are those of all
 * providers (by name, first one wins). With ignoreErrors a provider that fails while reading is
 * left for the next one.
 */
public final class GroupProvider implements PointCloudProvider {

    private final PointCloudProvider[] providers;
    private final boolean ignoreErrors;

    /** The provider being read. */
    private int current;

    /** Provides the points of the providers, stopping at the first error. */
    public GroupProvider(PointCloudProvider[] providers) {
        this(providers, false);
    }

    /** Provides the points of the providers; with ignoreErrors a failing provider is skipped. */
    public GroupProvider(PointCloudProvider[] providers, boolean ignoreErrors) {
        this.providers = providers;
        this.ignoreErrors = ignoreErrors;
        this.current = 0;
    }

    @Override
    public void close() {
        for (PointCloudProvider p : providers) p.close();
    }

    @Override
    public void rewind() throws Exception {
        for (PointCloudProvider p : providers) p.rewind();
        current = 0;
    }

    /** The reader of a single provider, else null. */
    @Override
    public PointCloudReader hasReader() {
        return providers.length == 1 ? providers[0].hasReader() : null;
    }

    @Override
    public PointAttribute[] getPointAttributes() throws Exception {
        ArrayList<PointAttribute> all = new ArrayList<PointAttribute>();
        for (PointCloudProvider p : providers) {
            PointAttribute[] attributes = p.getPointAttributes();
            if (attributes == null) continue;
            for (PointAttribute a : attributes) {
                if (!PointAttribute.listHasAttributeName(all, a.getName())) all.add(a);
            }
        }
        return all.toArray(new PointAttribute[0]);
    }

    @Override
    public boolean hasPointData(String name) throws Exception {
        for (PointCloudProvider p : providers) {
            if (p.hasPointData(name)) return true;
        }
        return false;
    }

    /** The sum of the estimates, or -1 when one is unknown. */
    @Override
    public long getPointCountEstimate() throws Exception {
        long total = 0;
        for (PointCloudProvider p : providers) {
            long n = p.getPointCountEstimate();
            if (n < 0) return -1;
            total += n;
        }
        return total;
    }

    @Override
    public CloudPoint nextPoint() throws Exception {
        while (current < providers.length) {
            try {
                CloudPoint point = providers[current].nextPoint();
                if (point != null) return point;
            } catch (Exception e) {
                if (!ignoreErrors) throw e;
                Message.printError("GroupProvider", e, "Skipping the rest of point cloud " + current);
            }
            current++;
        }
        return null;
    }

    @Override
    public long skipPoints(long skip) throws Exception {
        long skipped = 0;
        while (skipped < skip && current < providers.length) {
            long n = providers[current].skipPoints(skip - skipped);
            skipped += n;
            if (skipped < skip) current++;
        }
        return skipped;
    }
}
