package com.torvibex.app.ext.panorama.util.slope;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * What the segment makers of the slope calculation share: each object of a source file is turned
 * into segments (in a local metric CRS) that become objects of the target file, with the
 * attributes of their source object.
 */
abstract class SegmentFiles {

	/**
	 * Make the segments of one object.
	 *
	 * @param coordinates coordinates of the object, in meters (the first part, a closing point
	 *                    left out)
	 * @param options     options
	 * @return segments, each {start, end}, in meters
	 */
	protected abstract List<Coord3dDouble[]> makeSegments(Coord3dDouble[] coordinates, Properties options);

	/**
	 * Turn the objects of a source file into segments in a target file.
	 *
	 * @param sourceFile source file
	 * @param targetFile target file
	 * @param options    options
	 * @param progress   progress monitor, or null
	 * @param task       name of the task
	 * @return number of segments written
	 */
	protected final int process(final String sourceFile, final String targetFile, final Properties options,
			final ProgressMonitor progress, final String task) throws Exception {
		final MemoryDataSet source = MemoryDataSet.loadFile(sourceFile);
		final String sourceCrs = source.getDataSetDescription().getCRS();
		final String metricCrs = LocalGeoGraphicPlane.createMetricCRS(sourceCrs, source.getBounds().getCenter2D());
		final CRSTransform toMetric = new CRSTransform(sourceCrs, metricCrs);
		final CRSTransform toSource = new CRSTransform(metricCrs, sourceCrs);
		final Model[] models = new Model[source.getModels().length];
		int count = 0;
		for (int m = 0; m < models.length; m++) {
			final Model modelIn = source.getModels()[m];
			/* Lines in 3D, whatever the source objects were. */
			final ModelDefinition definition = modelIn.getDefinition().copy();
			definition.setCoordinateModel(CoordinateModel.CM_3D);
			definition.setSpatialObjectType(5);
			definition.setSpatialGeometry(ModelDefinition.LINE);
			final Model modelOut = Model.create(definition);
			models[m] = modelOut;
			final ArrayList<SpatialInformationObject> objects = modelIn.listObjects();
			if (progress != null) progress.newTask(task, 0, objects.size());
			for (int i = 0; i < objects.size(); i++) {
				if (progress != null) {
					if (progress.shouldCancel()) break;
					progress.position(i);
				}
				final SpatialInformationObject object = objects.get(i);
				if (object.getSpatialObject() == null || object.getSpatialObject().getPath() == null) continue;
				/* The coordinates in meters. */
				final SPath path = object.getSpatialObject().getPath().copy(true);
				path.transform(toMetric, false);
				final Coordinate[] all = path.getFirstPart().listCoordinates();
				int n = all.length;
				if (n > 1 && all[0].getX() == all[n - 1].getX() && all[0].getY() == all[n - 1].getY()) n--;
				final Coord3dDouble[] coordinates = new Coord3dDouble[n];
				for (int k = 0; k < n; k++) coordinates[k] = new Coord3dDouble(all[k].getX(), all[k].getY(), all[k].getZ());
				/* One object a segment, with the attributes of the source. */
				for (Coord3dDouble[] segment : makeSegments(coordinates, options)) {
					final SPart part = new SPart(CoordinateModel.CM_3D);
					part.moveTo(segment[0]);
					part.lineTo(segment[1]);
					final SPath line = SPath.fromPart(part);
					line.transform(toSource, false);
					final SpatialInformationObject out = object.copy(true);
					out.setSpatialObject(new SpatialLine(line));
					out.setObjectId(modelOut.getObjectCount());
					modelOut.addObject(out, true);
					count++;
				}
			}
		}
		final MemoryDataSet target = new MemoryDataSet(new DataSetDescription(targetFile), DataSetPermissions.FULL, models,
				null, targetFile, new Properties(), null);
		target.getDataSetDescription().setCRS(sourceCrs);
		target.saveFile(targetFile, true, false);
		Message.print(getClass().getSimpleName(), "Wrote " + count + " segments to '" + targetFile + "'");
		return count;
	}

	/**
	 * The point between two points.
	 */
	static Coord3dDouble middle(final Coordinate a, final Coordinate b) {
		return new Coord3dDouble(0.5 * (a.getX() + b.getX()), 0.5 * (a.getY() + b.getY()), 0.5 * (a.getZ() + b.getZ()));
	}
}
