package com.torvibex.orbitx.uif.datasetlist;

import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.RenderController;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.DataSetUtil;
import com.torvibex.tool.cursor.CursorManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Item representing a model in the data set list
 */
public final class ModelItem extends DataSetListItem {
    
    /**
     * Item of the data set
     */
    private DataSetItem parentItem = null;
    /**
     * The model of this item
     */
    private ModelDefinition model = null;
    /**
     * The bounds of the item's row, in pixels
     */
    private int[] rowBounds = null;
    /**
     * The painter with wich the item's icons are rendered
     */
    private IconRowPainter painter = null;
    /**
     * An Interruptible object making it possible for the user 
     *  to cancel a rendering.
     * 
     */
    private RenderController.Interruptible renderInterruptible = null;
    /**
     * The Layer associated with this item
     */
    private Layer renderLayer = null;

    /**
     * Constructs the item from the given parameters 
     *  and then calls setDefaults()
     * 
     * @param list List in which this item is displayed
     * @param parentItem Item of the data set display the model
     * @param model The model
     */
    public ModelItem(DataSetList list, DataSetItem parentItem, ModelDefinition model) {
        
        // Both list and parent item are required because the painter is bound to the list and most
        // getters below delegate to parentItem. The model may be null; getDataType and
        // isRecordableCandidate handle that case.
        if (list == null)
            throw new IllegalArgumentException("ModelItem : List is null");
        
        if (parentItem == null)
            throw new IllegalArgumentException("ModelItem : Parent item is null");
        
        this.list = list;
        this.parentItem = parentItem;
        // The field is filled from the parent once here, but getDataSet() below always reads
        // through the parent instead of this field.
        this.dataSet = this.parentItem.getDataSet();
        this.model = model;
        
        // The painter must exist before computeDimension, handleMouseClick or paintItem are
        // called, since they use it without a null check.
        painter = new IconRowPainter(
                    this.list, 
                    IconRowPainter.Mode.MODEL, 
                    null, 
                    this, 
                    null
                    );
        
        // Runs last because setDefaults reads every state flag from parentItem, which must already
        // be assigned.
        setDefaults();
    }

    /**
     * Sets the attributes values to its defaults,
     *  in line with its parent's attributes
     * 
     */
    @Override
    protected final void setDefaults() {
        // Base defaults are applied first, then each state flag is overwritten with the parent's
        // value. A new model row therefore starts in the same state as its data set row.
        super.setDefaults();

        visible              = parentItem.isVisible();
        isolated             = parentItem.isIsolated();
        insideScalerange     = parentItem.isInsideScaleRange();
        legendDisplayVisible = parentItem.isLegendDisplayVisible();
        soloSafe             = parentItem.isSoloSafe();
        locked               = parentItem.isLocked();
        selectable           = parentItem.isSelectable();
        dimmed               = parentItem.isDimmed();
        waiting              = parentItem.isWaiting();
    }
    
    /**
     *
     * @return Item of the data set displaying the model
     */
    public final DataSetItem getParentItem() {
        return parentItem;
    }
    
    /**
     *
     * @return True if the parent data set item's name appears in the data set 
     *  list, false otherwise
     */
    public final boolean hasGroupName() {
        return parentItem.hasGroupName();
    }
    
    /**
     *
     * @return True if the parent item is a MappingItem, false otherwise
     */
    public final boolean isMappingItem() {
        return parentItem.isMappingItem();
    }
    
    /**
     *
     * @return True if the parent item is a ThemeItem, false otherwise
     */
    public final boolean isThemeItem() {
        return parentItem.isThemeItem();
    }

    /**
     *
     * @return True if the parent item is an AssetItem, false otherwise
     */
    public final boolean isAssetItem() {
        return parentItem.isAssetItem();
    }

    /**
     *
     * @return True if the parent item is a MultisetItem, false otherwise
     */
    public final boolean isMultisetItem() {
        return parentItem.isMultisetItem();
    }
    
    /**
     *
     * @param groupName Name of the group to test
     * @return True if the parent item is displayed in the given group, false otherwise
     */
    public final boolean isInGroup(String groupName) {
        return parentItem.isInGroup(groupName);
    }

    /**
     *
     * @return The I_DataSet displaying the model
     */
    @Override
    public final I_DataSet getDataSet() {
        return parentItem.getDataSet();
    }

    /**
     *
     * @return The name of the data set displaying the model
     */
    @Override
    public final String getDataSetName() {
        return parentItem.getDataSetName();
    }

    /**
     *
     * @return The model of this item
     */
    public final ModelDefinition getModel() {
        return this.model;
    }
    
    /**
     *
     * @param visible
     * @return True if the visible attribute has changed, false otherwise
     */
    @Override
    public final boolean setVisible(boolean visible) {
        boolean hasChanged;
        
        // The parent is asked to re-check its visibility only when the flag actually changed.
        // Setting the same value again does nothing further.
        if (hasChanged = super.setVisible(visible))
            parentItem.validateVisibilityFromModelItem();
        
        return hasChanged;
    }
    
    /**
     * Sets this item as the recordable item of the list
     */
    public final void setRecordable() {
        list.setRecordable(this);
    }
    
    /**
     * Computes the desired dimension of this item,
     *  so that it displays correctly on the screen
     * 
     * @return The desired dimension
     */
    final Dimension computeItemSize() {
        int[] rowSize = painter.getSize();
        // Adds 4 px of padding above and below the icon row, so an 18 px row gives a 26 px item.
        // The width is the painter's width unchanged.
        int height = 4 + rowSize[1] + 4;
        
        return new Dimension(rowSize[0], height);
    }

    /**
     *
     * @return An int[], containing : 
     *  0 = The left position, in pixels, of the model's row, 
     *  1 = The top position, in pixels, of the model's row, 
     *  2 = The visible row width
     */
    final int[] getCachedBounds() {
        return rowBounds;
    }

    /**
     * Sets the item's row bounds in pixels
     * 
     * @param rowBounds An int[], containing : 
     *  0 = The left position, in pixels, of the model's row, 
     *  1 = The top position, in pixels, of the model's row, 
     *  2 = The visible row width
     */
    final void setCachedBounds(int[] rowBounds) {
        this.rowBounds = rowBounds;
    }
    
    /**
     * Sets an attribute to its opposite state 
     *  if its icon under the given coordinates.
     * If the attribute was visible, sets selectable to its opposite state.
     * Displays an hourglass cursor.
     * Calls setVisible() if the visible attribute changes.
     * 
     * @param x Mouse pointer horizontal position
     * @param y Mouse pointer vertical position
     * @return True if the mouse was over the icon.
     */
    final boolean handleMouseClick(int x, int y) {
        boolean readyForLongAction;

        // Any of these bounds may be null; each test checks for null before contains. The order of
        // the tests decides which icon wins if two bounds overlap: visible is tested first and
        // recordable last.
        Rectangle cancelBounds  = painter.getCancelIconBounds();
        Rectangle selectBounds  = painter.getSelectableIconBounds();
        Rectangle isolateBounds = painter.getIsolateIconBounds();
        Rectangle lockBounds    = painter.getLockedIconBounds();
        Rectangle recordBounds  = painter.getRecordableIconBounds();
        Rectangle dimmedBounds  = painter.getDimmedIconBounds();
        Rectangle visibleBounds = painter.getVisibleIconBounds();
        
        if ((visibleBounds != null) && visibleBounds.contains(x, y)) {
            readyForLongAction = true;
            // The busy cursor is set only for the visibility toggle and is not cleared in this
            // method.
            CursorManager.setBusyCursor();
            setVisible(isVisible() == false);
            
        } else if ((selectBounds != null) && selectBounds.contains(x, y)) {
            readyForLongAction = true;         
            // Selectability toggles only while the model is visible. A click on a hidden model's
            // icon still returns true.
            if (isVisible())
                setSelectable(isSelectable() == false);

        } else if ((dimmedBounds != null) && dimmedBounds.contains(x, y)) {
            readyForLongAction = true;
            // Dimmed and isolated ignore clicks while the item is waiting, but the click still
            // counts as handled.
            if (isWaiting() == false) {
                setDimmed(isDimmed() == false);
            }
            
        } else if ((isolateBounds != null) && isolateBounds.contains(x, y)) {
            readyForLongAction = true;
            if (isWaiting() == false) {
                setIsolated(isIsolated() == false);
            }

        } else if ((lockBounds != null) && lockBounds.contains(x, y)) {
            readyForLongAction = true;
            setLocked(isLocked() == false);

        } else if ((cancelBounds != null) && cancelBounds.contains(x, y)) {
            readyForLongAction = true;
            list.cancelRendering(this);
            
        } else if ((recordBounds != null) && recordBounds.contains(x, y)) {
            readyForLongAction = true;
            this.setRecordable();
            
        } else
            readyForLongAction = false;


        // True whenever the point hit an icon, even if no state changed. False only when no icon
        // bounds contained the point.
        return readyForLongAction;
    }

    /**
     *
     * @return The data type
     */
    public final int getDataType() {
        // A null model yields TYPE_UNKNOWN.
        return ResourceDataType.determineDefinitionType(model);
    }    

    /**
     * Paints the item in the given Graphics
     * 
     * @param g Graphics in which to paint
     * @see #setCachedBounds(int[])
     * @see IconRowPainter#paint(Graphics2D, int, int, int)
     */
    final void paintItem(Graphics2D g) {
        // setRowBounds must have been called first; the array must hold at least three values. The
        // painted area is inset by 2 px on each side and 4 px from the top, matching the padding
        // in computeDimension. For example, a row at (0, 100) that is 300 wide paints at (2, 104)
        // with width 296.
        int     left  = rowBounds[0];
        int     top   = rowBounds[1];
        int     width = rowBounds[2];
        
        painter.paint(g, left + 2, top + 4, width - 4);
    }

    /**
     * Sets the Interruptible object making it possible for the user 
     *  to cancel a rendering, and the Layer associated with this item.
     * 
     */
    public final void setRenderingContext(RenderController.Interruptible renderInterruptible, Layer layer) {
        this.renderInterruptible = renderInterruptible;
        this.renderLayer = layer;
    }
    
    /**
     *
     * @return The Interruptible object used to interrupt a rendering
     * @see #setRenderingContext(RenderController.Interruptible, Layer)
     */
    public final RenderController.Interruptible getRenderInterruptible() {
        return this.renderInterruptible;
    }
    
    /**
     *
     * @return The Layer associated with this item
     */
    public final Layer getRenderLayer() {
        return this.renderLayer;
    }
    
    /**
     * Determines if an item is a candidate for being "recordable": 
     *  its model exists and its spatial object type is not 3.
     * 
     * @return True if the item is a recordable candidate, false otherwise
     */
    public final boolean isRecordableCandidate() {
        boolean candidate;
        
        // A missing model is never a candidate.
        if (model == null) {
            candidate = false;
        } else {
            if (model.getSpatialObjectType() != 3) {
                candidate = true;
            } else {
                candidate = false;
            }
        }
        
        return candidate;
    }
    
    /**
     *
     * @return True if the model belongs to the recordable data set AND this item 
     *  displays the recordable model
     */
    @Override
    public final boolean isRecordable() {
        boolean recordable;
        ModelItem recordableItem;
        
        recordableItem = list.getRecordable();
        
        // When the list has no recordable item, no item is recordable.
        if (recordableItem  == null) {
            recordable = false;
        } else {
            // The match is by data set and model id, not by item instance. Any other ModelItem for
            // the same model in the same data set therefore also reports itself as recordable.
            if (DataSetUtil.same(recordableItem.getDataSet(), this.getDataSet()) &&
                    (recordableItem.getModel() != null) && (this.getModel() != null) &&
                    (recordableItem.getModel().getId() == this.getModel().getId())) {
                recordable = true;
            } else {
                recordable = false;
            }
        }
        
        return recordable;
    }

    /**
     *
     * @return The ObjectFilter used for objects of this dataset
     */
    @Override
    public final ObjectFilter getObjectFilter() {
        return parentItem.getObjectFilter();
    }
}
