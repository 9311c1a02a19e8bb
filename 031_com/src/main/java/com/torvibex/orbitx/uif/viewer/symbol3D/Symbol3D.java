package com.torvibex.orbitx.uif.viewer.symbol3D;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.rendergl.layer.DataSetGL;
import com.torvibex.orbit.core.rendergl.layer.DataSetViewGL;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbit.core.rendergl.vector.VectorDriver;
import com.torvibex.orbit.system.viewer.IMapViewer;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.Properties;
import java.util.WeakHashMap;

/**
 * A 3D symbol (model) read from a vector resource file, shown in GL viewers through the view
 * layers the vector driver creates for it. The layers are made once per viewer. The bounds of the
 * model, in its own coordinates, are those declared in its properties, or set by whoever loaded
 * the symbol (from the data bounds of its layers).
 */
public class Symbol3D {
	/** Property declaring the bounds: "minX,minY,minZ,maxX,maxY,maxZ". */
	private static final String PROPERTY_BOUNDS = "bounds";

	private final String id;
	private final String name;
	private final String fileName;
	private SpatialBounds bounds;
	private final WeakHashMap<IMapViewer, DataSetViewGL> views = new WeakHashMap<IMapViewer, DataSetViewGL>();

	/** Create a symbol for a file that was checked to be readable. */
	private Symbol3D(String id, String name, String fileName) {
		this.id = id;
		this.name = name;
		this.fileName = fileName;
	}

	/**
	 * Read a symbol from a file.
	 *
	 * @param id the id of the symbol
	 * @param name the name of the symbol
	 * @param fileName the file of the model (a vector resource)
	 * @param properties the properties of the symbol; "bounds" may declare the bounds of the model
	 *        as "minX,minY,minZ,maxX,maxY,maxZ"
	 * @return the symbol, or null when the file does not exist or is not a model that can be shown
	 */
	public static Symbol3D readSymbol(String id, String name, String fileName, Properties properties) {
		if ((fileName == null) || !FileSystem.fileExists(fileName)) {
			Message.printWarning("Symbol3D", "The file of symbol '" + id + "' does not exist: " + fileName);
			return null;
		}
		if (!VectorDataSet.isVectorResource(fileName)) {
			Message.printWarning("Symbol3D", "The file of symbol '" + id + "' is not a vector resource: " + fileName);
			return null;
		}
		Symbol3D symbol = new Symbol3D(id, name, fileName);
		String declared = (properties == null) ? null : properties.getProperty(PROPERTY_BOUNDS);
		if (declared != null) symbol.bounds = parseBounds(declared);
		Message.print("Symbol3D", "Read symbol '" + id + "' (" + name + ") from " + fileName);
		return symbol;
	}

	/** Parse "minX,minY,minZ,maxX,maxY,maxZ"; null (with a warning) when it is not six numbers. */
	private static SpatialBounds parseBounds(String text) {
		String[] parts = text.trim().split("\\s*[,;]\\s*|\\s+");
		if (parts.length != 6) {
			Message.printWarning("Symbol3D", "Bounds '" + text + "' are not six numbers");
			return null;
		}
		double[] v = new double[6];
		try {
			for (int i = 0; i < 6; i++) v[i] = Double.parseDouble(parts[i]);
		}
		catch (NumberFormatException e) {
			Message.printWarning("Symbol3D", "Bounds '" + text + "' are not six numbers");
			return null;
		}
		return SpatialBounds.fromXYZ(v[0], v[1], v[2], v[3], v[4], v[5]);
	}

	/**
	 * @return the bounds of the model in its own coordinates, or null when they are not known yet
	 */
	public SpatialBounds getBounds() {
		return bounds;
	}

	/**
	 * @param bounds the bounds of the model in its own coordinates
	 */
	public void setBounds(SpatialBounds bounds) {
		this.bounds = bounds;
	}

	/**
	 * Return the view layers of the symbol in a viewer.
	 *
	 * @param viewer the viewer
	 * @param create true to create the layers when the viewer has none yet
	 * @return the view (without layers when the model cannot be opened), or null when it does not
	 *         exist and create is false
	 */
	public synchronized DataSetViewGL getView(IMapViewer viewer, boolean create) {
		DataSetViewGL view = views.get(viewer);
		if ((view != null) || !create) return view;
		DataSetGL dataSet = new DataSetGL(fileName);
		try {
			view = new VectorDriver().createView(dataSet, viewer);
		}
		catch (Exception e) {
			Message.printError("Symbol3D", e, "Cannot open the model of symbol '" + id + "' (" + name + ")");
		}
		// A model that cannot be opened is shown as nothing, and not opened again for this viewer.
		if (view == null) view = new DataSetViewGL(dataSet, viewer);
		views.put(viewer, view);
		return view;
	}

	@Override
	public String toString() {
		return "Symbol3D[" + id + ", " + name + "]";
	}
}
