package com.torvibex.orbitx.uif.datasetlist;

import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClass;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.tool.cursor.CursorManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * This class represent a classification item of a point cloud.
 */
public final class ClassificationItem extends DataSetListItem {
    /**
     * Parent
     */
    private DataSetItem parentItem;
    /**
     * Classification description
     */
    private ClassificationClass classification;
    /**
     * Shape and location
     */
    private int[] bounds;
    /**
     * Paint the icon of the list item
     */
    private IconRowPainter rowPainter;

    /**
     * Constructor
     * @param list Parent list
     * @param parentItem Parent
     * @param classification Classification description
     */
    public ClassificationItem(DataSetList list, DataSetItem parentItem, ClassificationClass classification) {
        // List and parent are required. The classification is stored as given, and getClassCode
        // and getTitle read from it.
        if (list == null) {
            throw new IllegalArgumentException("ClassificationItem : List is null");
        }
        if (parentItem == null) {
            throw new IllegalArgumentException("ClassificationItem : Parent item is null");
        }
        this.list = list;
        this.parentItem = parentItem;
        // Snapshot taken from the parent. getDataSet and getDataSetName still ask the parent each
        // time.
        this.dataSet = this.parentItem.getDataSet();
        this.classification = classification;
        // The painter receives this item, so it is created after the fields it may read have been
        // set.
        this.rowPainter = new IconRowPainter(this.list,
                IconRowPainter.Mode.CLASSIFICATION,
                null,
                null,
                this);
        // Must run last, because setDefaults reads parentItem.
        setDefaults();
    }


    /**
     * Defines the default settings for this item
     */
    @Override
    protected final void setDefaults() {
        // Base defaults come first, then are overwritten with the parent's current flags. The row
        // starts in the parent's state, but later parent changes are not copied here.
        super.setDefaults();
        this.visible = this.parentItem.isVisible();
        this.isolated = this.parentItem.isIsolated();
        this.insideScalerange = this.parentItem.isInsideScaleRange();
        this.legendDisplayVisible = this.parentItem.isLegendDisplayVisible();
        this.soloSafe = this.parentItem.isSoloSafe();
        this.locked = this.parentItem.isLocked();
        this.selectable = this.parentItem.isSelectable();
        this.dimmed = this.parentItem.isDimmed();
        this.waiting = this.parentItem.isWaiting();
    }

    /**
     * Returns the parent DataSetItem for this DataSetListItem.
     */
    public final DataSetItem getParentItem() {
        return this.parentItem;
    }

    /**
     * @see DataSetItem
     */
    public final boolean hasGroupName() {
        return this.parentItem.hasGroupName();
    }

    /**
     * @see DataSetItem
     */
    public final boolean isMappingItem() {
        return this.parentItem.isMappingItem();
    }

    /**
     * @see DataSetItem
     */
    public final boolean isThemeItem() {
        return this.parentItem.isThemeItem();
    }

    /**
     * @see DataSetItem
     */
    public final boolean isAssetItem() {
        return this.parentItem.isAssetItem();
    }

    /**
     * @see DataSetItem
     */
    public final boolean isMultisetItem() {
        return this.parentItem.isMultisetItem();
    }

    /**
     * @see DataSetItem
     */
    public final boolean isInGroup(String s) {
        return this.parentItem.isInGroup(s);
    }

    /**
     * Returns the data set for this item.
     */
    @Override
    public final I_DataSet getDataSet() {
            return parentItem.getDataSet();
    }

    /**
     * Returns the data set name for this item.
     */
    @Override
    public final String getDataSetName() {
        return parentItem.getDataSetName();
    }

    /**
     * Return the class code
     * @return Class code of this classification
     */
    public final int getClassCode() {
        return this.classification.getClassCode();
    }

    /**
     * Return the classification title
     * @return Title of the point cloud class item
     */
    public final String getTitle() {
        return PointCloudUtils.getClassTitle(this.classification);
    }

    /**
     * Sets the visible flag. When the state changes, the parent item revalidates
     * its visibility from its classification items.
     * @param visible True to set this item to be visible
     * @return Return true if the visible state has changed
     */
    @Override
    public final boolean setVisible(boolean visible) {
        boolean changed;
        // The parent is revalidated only when the flag actually changed, so repeated calls with
        // the same value cost nothing.
        if (changed = super.setVisible(visible)) {
            this.parentItem.validateVisibilityFromClassificationItem();
        }
        return changed;
    }

    /**
     * Set the visible flag. Don't update the visibility of the parent point cloud item
     * @param visible True to set this point cloud class item to be displayed
     */
    protected final void setVisible2(boolean visible) {
        // Skips parent revalidation, unlike setVisible.
        super.setVisible(visible);
    }

    /**
     * Compute the size of this item
     * @return Size of this point cloud class element
     */
    final Dimension computeItemSize() {
        // iconSize is {width, height}. Four pixels are added above and below the icon. For
        // example, a 16 px icon gives a 24 px row.
        final int[] iconSize = rowPainter.getSize();
        int height = 4 + iconSize[1];
        height += 4;
        return new Dimension(iconSize[0], height);
    }

    /**
     * Return the shape and the location of this item
     * @return Shape and location of this item
     */
    final int[] getCachedBounds() {
        // Holds {x, y, width, ...} as read by paintItem. It stays null until setCachedBounds is called.
        return bounds;
    }

    /**
     * Set the shape and the location of this item
     * @param bounds Shape and location information
     */
    final void setCachedBounds(int[] bounds) {
        this.bounds = bounds;
    }

    /**
     * User click on a point cloud element
     * @param xPos Horizontal position of the click event
     * @param yPos Vertical position of the click event
     * @return return true if the visible icon or the selectable icon is clicked
     */
    final boolean handleClick(int xPos, int yPos) {
        // The visible icon is tested first, so it takes the click if both icon areas contain the
        // point.
        final Rectangle selectableIconBounds = rowPainter.getSelectableIconBounds();
        // Becomes visible/invisible
        final Rectangle visibleIconBounds = rowPainter.getVisibleIconBounds();
        if (visibleIconBounds != null && visibleIconBounds.contains(xPos, yPos)) {
            // The busy cursor is set before the toggle, because setVisible also revalidates the
            // parent item.
            CursorManager.setBusyCursor();
            setVisible(!isVisible());
            return true;
        }else if (selectableIconBounds != null && selectableIconBounds.contains(xPos, yPos)) {
            // Selectability is only toggled while the item is visible
            if (isVisible()) {
                setSelectable(!isSelectable());
            }
            // The click counts as handled even when the item is hidden and selectability is left
            // unchanged.
            return true;
        }
        return false;
    }

    /**
     * Return the type of this dataset resource
     * @return Type of this dataset resource
     */
    public final int getDataType() {
        return ResourceDataType.determineType(dataSet);
    }

    /**
     * Paint this element
     * @param g2 Swing graphics context
     */
    final void paintItem(Graphics2D g2) {
        // Uses the same insets as computeItemSize: 2 px left and right, 4 px top. For example, a
        // width of 200 paints 196 px starting at x + 2.
        final int xPos = bounds[0];
        final int yPos = bounds [1];
        final int width = bounds[2];
        rowPainter.paint(g2,xPos + 2, yPos + 4,width - 4);
    }

    /**
     * Returns true if this item can be eligible for recording.
     * Always false for a classification item.
     */
    public final boolean isRecordableCandidate() {
        return false;
    }

    /**
     * Returns true if this item is currently marked for recording.
     * Always false for a classification item.
     */
    @Override
    public final boolean isRecordable() {
            return false;
    }


    /**
     * Classification rows have no filter of their own; the parent's filter applies.
     */
    @Override
    public final ObjectFilter getObjectFilter() {
        return this.parentItem.getObjectFilter();
    }

   
}
