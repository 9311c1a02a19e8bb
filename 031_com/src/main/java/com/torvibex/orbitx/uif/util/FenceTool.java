package com.torvibex.orbitx.uif.util;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.viewport.widget.WidgetContainer;
import com.torvibex.tool.message.Message;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The fence of the application: one area drawn on the map (with a {@link PathEditorWidget}) or
 * set by a tool, that other tools use as a source or a limit.
 */
public final class FenceTool implements PathEditorWidget.Listener {

	/**
	 * Told when the fence changes.
	 */
	public interface Listener {

		/**
		 * @param fenceTool the fence tool whose fence changed
		 */
		void changedFence(FenceTool fenceTool);
	}

	/** Id of the model of the fence object. */
	private static final long FENCE_MODEL_ID = 1L;
	/** Spatial object type of vector objects. */
	private static final int VECTOR = 1;

	private static FenceTool instance = null;

	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final ModelDefinition modelDefinition = new ModelDefinition(FENCE_MODEL_ID, "Fence",
			CoordinateModel.CM_2D, VECTOR, ModelDefinition.AREA);
	/** The fence in map coordinates (null when none). */
	private SPath path = null;
	private PathEditorWidget editor = null;
	private WidgetContainer container = null;

	private FenceTool() {
	}

	/**
	 * @return the fence tool of the application
	 */
	public static synchronized FenceTool getInstance() {
		if (instance == null) {
			instance = new FenceTool();
		}
		return instance;
	}

	/**
	 * @param listener told when the fence changes
	 */
	public void addListener(Listener listener) {
		if (listener != null) {
			listeners.addIfAbsent(listener);
		}
	}

	/**
	 * Let the user draw the fence on the map of a data set editor (starting from the fence).
	 *
	 * @param dataSetEditor the data set editor of the desktop
	 */
	public void open(DataSetEditor dataSetEditor) {
		closeEditor();
		try {
			container = dataSetEditor.getFunctionManager().getApplication().getDesktop().getViewportWidgetContainer();
			editor = new PathEditorWidget(dataSetEditor, this, path);
			container.addWidget(editor);
		} catch (Exception e) {
			Message.printError("FenceTool", e, "Error while opening the fence editor");
			editor = null;
			container = null;
		}
	}

	/** Take the editor away from the map. */
	private void closeEditor() {
		if (editor != null) {
			editor.cancelEditing();
			if (container != null) {
				container.removeWidget(editor);
			}
		}
		editor = null;
		container = null;
	}

	/**
	 * @param path the new fence in map coordinates (null for none)
	 */
	public void setPath(SPath path) {
		this.path = (path == null) ? null : path.copy(true);
		for (Listener listener : listeners) {
			listener.changedFence(this);
		}
	}

	/**
	 * @return the model definition of the fence object (a 2D area)
	 */
	public ModelDefinition getModelDefinition() {
		return modelDefinition;
	}

	/**
	 * @return the fence as an area object (null when there is no fence)
	 */
	public SpatialInformationObject getObject() {
		if (path == null) {
			return null;
		}
		return new SpatialInformationObject(0L, new SpatialArea(path.copy(true)), null);
	}

	@Override
	public void finishedPathEditing(SPath path) {
		editor = null;
		container = null;
		if (path != null) {
			setPath(path);
		}
	}

	@Override
	public void cancelledPathEditing() {
		editor = null;
		container = null;
	}

	@Override
	public void removeFence() {
		setPath(null);
	}
}
