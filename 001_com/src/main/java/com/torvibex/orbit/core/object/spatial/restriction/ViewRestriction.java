package com.torvibex.orbit.core.object.spatial.restriction;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ViewDefinition;

/**
 * Selects the objects seen in a view: those whose bounds overlap the clip of the view, or its
 * visible area when it has no clip.
 */
public class ViewRestriction extends SpatialRestriction {
    private ViewDefinition view;

    /** @param view the view */
    public ViewRestriction(ViewDefinition view) {
        this.view = view;
    }

    /**
     * @param view the view
     * @return a restriction to the view, or null for a null view
     */
    public static ViewRestriction create(ViewDefinition view) {
        return view == null ? null : new ViewRestriction(view);
    }

    /** @return the view */
    public final ViewDefinition getView() {
        return view;
    }

    /** @param view the new view */
    public final void setView(ViewDefinition view) {
        this.view = view;
    }

    /** @return a restriction of the same kind with another view */
    ViewRestriction withView(ViewDefinition view) {
        return new ViewRestriction(view);
    }

    /** @return true when the object bounds overlap the view; objects without geometry are not seen */
    public final boolean checkObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        if (view == null)
            return true;
        if (!object.hasSpatialObject())
            return false;
        return view.hasOverlap(object.getSpatialObjectBounds());
    }
}
