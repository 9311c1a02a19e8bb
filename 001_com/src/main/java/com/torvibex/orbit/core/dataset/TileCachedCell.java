package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.tool.Times;

import java.util.HashMap;

/**
 * A cell of the tile cache of a {@link TileCachedDataSet}: the models loaded for the tile, by
 * model id, and the time the cell was last used.
 */
final class TileCachedCell {
    private final HashMap<Long, Model> models = new HashMap<Long, Model>();
    private double accessTime;

    /** Creates an empty cell, used now. */
    TileCachedCell() {
        b();
    }

    /** @return the cached model with an id, or null */
    synchronized Model a(long modelId) {
        return models.get(Long.valueOf(modelId));
    }

    /** Caches a model under its id. */
    synchronized void a(Model model) {
        models.put(Long.valueOf(model.getId()), model);
    }

    /** Marks the cell as used now. */
    synchronized void b() {
        accessTime = Times.currentTime();
    }

    /** @return the time the cell was last used, as given by {@link Times#currentTime()} */
    synchronized double a() {
        return accessTime;
    }
}
