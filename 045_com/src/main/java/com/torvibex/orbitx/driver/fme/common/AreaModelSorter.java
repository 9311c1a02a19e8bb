/*
 * Orders models so that the one whose largest object surface area is biggest comes first. Each
 * model's value is computed once and cached in a HashMap keyed by the model, so repeated
 * comparisons during a sort reuse it.
 */
package com.torvibex.orbitx.driver.fme.common;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.Areas;

import java.util.Comparator;
import java.util.HashMap;

final class AreaModelSorter implements Comparator<Model> {

	private HashMap<Model, Double> surfaceAreaCache;

	AreaModelSorter() {

		surfaceAreaCache = new HashMap<Model, Double>();

	}

	private double negatedSurfaceArea(Model model) {

		Double cached = surfaceAreaCache.get(model);
		if (cached != null)
			return cached;

		// Objects without a path are skipped, so a model with no paths scores 0 and sorts after
		// every model with a positive area.
		double max_surface_area = 0.0;

		int object_count = model.getObjectCount();
		for (int i = 0; i < object_count; i++) {

			SPath path = model.getObject(i).getSpatialObject().getPath();
			if (path == null)
				continue;

			double surface_area = Areas.calculateSurfaceArea(path);
			if (surface_area > max_surface_area)
				max_surface_area = surface_area;

		}

		// Negating turns ascending order into largest-first: areas 10 and 4 give -10 and -4, so
		// compare returns -1 and the area-10 model comes first.
		double negated = -max_surface_area;
		surfaceAreaCache.put(model, negated);

		return negated;

	}

	@Override
	public final int compare(Model model1, Model model2) {

		/*
		 * a larger area must sort at a lower index
		 */

		double area1 = negatedSurfaceArea(model1);
		double area2 = negatedSurfaceArea(model2);

		if (area1 < area2)
			return -1;

		if (area1 > area2)
			return 1;

		return 0;

	}

}
