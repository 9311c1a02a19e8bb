package com.torvibex.orbit.core.object.spatial.restriction;

import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.object.ObjectRestriction;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.tool.Strings;

/**
 * Selects objects by location.
 */
public abstract class SpatialRestriction implements ObjectRestriction {

    /**
     * @param view the view
     * @return a restriction to the view, or null for a null view
     */
    public static SpatialRestriction create(ViewDefinition view) {
        return ViewRestriction.create(view);
    }

    /**
     * Expresses a view in the coordinate system of a dataset, so that the dataset can be queried
     * with it: a view in another system is replaced by a view of its bounds transformed to the
     * dataset system.
     * @param view the view, may be null
     * @param description the dataset description, may be null
     * @return the view to query the dataset with, null when the view is null or covers nothing
     *         of the dataset system
     */
    public static ViewDefinition checkQueryViewRestriction(ViewDefinition view, DataSetDescription description) {
        if (view == null || description == null)
            return view;
        if (view.getCRS() == null || description.getCRS() == null || Strings.equals(view.getCRS(), description.getCRS()))
            return view;
        return ViewDefinition.forDataSet(view, description);
    }

    /**
     * Expresses the view of a restriction in the coordinate system of a dataset, see
     * {@link #checkQueryViewRestriction}; other restrictions are returned as they are.
     * @param restriction the restriction, may be null
     * @param description the dataset description, may be null
     * @return the restriction to query the dataset with
     */
    public static SpatialRestriction checkQuerySpatialRestriction(SpatialRestriction restriction, DataSetDescription description) {
        if (!(restriction instanceof ViewRestriction))
            return restriction;
        ViewRestriction viewRestriction = (ViewRestriction)restriction;
        ViewDefinition view = checkQueryViewRestriction(viewRestriction.getView(), description);
        if (view == viewRestriction.getView())
            return restriction;
        return viewRestriction.withView(view);
    }
}
