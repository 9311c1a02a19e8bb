/*
 * Paints one row of the data set list. The row has a left group of icons (expander, visibility,
 * data type, save), then a title or a wait animation, then a group of toggle buttons laid out
 * leftward from the right edge. Each painter serves one item in one of three modes. On each call,
 * paint reads that item's state and the list's display flags, draws the row, and stores the
 * rectangle of each drawn icon in fields. Callers read those rectangles through the getters to
 * hit-test clicks, so they hold meaningful values only after paint has run. The constructor loads
 * the icon images, and a static field holds the wait animation shared by all painters.
 */
package com.torvibex.orbitx.uif.datasetlist;

import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.tool.Fonts;
import com.torvibex.tool.Platform;
import com.torvibex.tool.Strings;
import com.torvibex.tool.group.GroupNames;
import com.torvibex.tool.ui.OrbitColor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.UIManager;

/**
 * Class for painting the list of layers
 *
 */

class IconRowPainter {
    /**
     * Source of the display flags, colours, selection, solo state and view kind (GL, 3D) that
     * paint reads afresh on every call.
     */
    private DataSetList dataSetList;
    /**
     * Decides which of the three item fields paint reads state from and which buttons are
     * suppressed for the row.
     */
    private Mode mode;
    private DataSetItem dataSetItem;
    private ModelItem modelItem;
    private ClassificationItem classificationItem;
    private DataSetIcon visibleIcon;
    private DataSetIcon soloIcon;
    private DataSetIcon soloSafeIcon;
    private DataSetIcon hiddenIcon;
    private DataSetIcon isolateOnIcon;
    private DataSetIcon isolateOffIcon;
    private DataSetIcon transparencyOnIcon;
    private DataSetIcon transparencyOffIcon;
    private DataSetIcon selectableOnIcon;
    private DataSetIcon selectableOffIcon;
    private DataSetIcon freezeOnIcon;
    private DataSetIcon freezeOffIcon;
    private DataSetIcon primaryOnIcon;
    private DataSetIcon primaryOffIcon;
    private DataSetIcon recordOnIcon;
    private DataSetIcon recordOffIcon;
    private DataSetIcon cancelRemoteRenderIcon;
    private DataSetIcon saveRequiredIcon;
    private DataSetIcon saveNotRequiredIcon;
    private DataSetIcon collapsedIcon;
    private DataSetIcon expandedIcon;
    private DataSetIcon extensionOnIcon;
    private DataSetIcon extensionOffIcon;
    private DataSetIcon extensionDimIcon;
    private DataSetIcon pointTypeIcon;
    private DataSetIcon lineTypeIcon;
    private DataSetIcon areaTypeIcon;
    private DataSetIcon imageTypeIcon;
    private DataSetIcon pointCloudTypeIcon;
    private DataSetIcon hybridTypeIcon;
    private DataSetIcon undefinedTypeIcon;
    private DataSetIcon tinTypeIcon;
    private DataSetIcon rasterTypeIcon;
    private DataSetIcon meshTypeIcon;
    private DataSetIcon rasterTypeAltIcon;
    private DataSetIcon mobileMappingIcon;
    private DataSetIcon uasMappingIcon;
    private DataSetIcon indoorMappingIcon;
    private DataSetIcon obliqueMappingIcon;
    private DataSetIcon terrestrialMappingIcon;
    /**
     * Static, so every painter shares one wait animation, and each construction replaces it with a
     * new instance.
     */
    private static I_DataSetWaiter waiter;

    /**
     * Rectangles recorded by paint so clicks can be matched to buttons. For the buttons that paint
     * resets, null means the button was not drawn in the last paint.
     */
    private Rectangle collapseIconBounds;
    private Rectangle resourceTypeIconBounds;
    private Rectangle saveIconBounds;
    private Rectangle visibleIconBounds;
    private Rectangle isolateIconBounds;
    private Rectangle dimmedIconBounds;
    private Rectangle selectableIconBounds;
    private Rectangle lockedIconBounds;
    private Rectangle primaryIconBounds;
    private Rectangle recordableIconBounds;
    private Rectangle cancelIconBounds;
    private Rectangle dataSetExtensionsIconBounds;

    /**
     * Kind of list entry the row shows: a whole data set, a model inside one, or a classification.
     */
    public enum Mode { DATASET, MODEL, CLASSIFICATION };
    
    /**
     * Constructor
     * @param dataSetList the data set list
     * @param dataSetItem the data set item
     */
    public IconRowPainter(
                          DataSetList dataSetList,
                          Mode mode,
                          DataSetItem dataSetItem,
                          ModelItem modelItem,
                          ClassificationItem classificationItem) {
        // The constructor keeps all three items, but paint dereferences the one that matches mode
        // for most values.
        this.dataSetList = dataSetList;
        this.mode = mode;
        this.dataSetItem = dataSetItem;
        this.modelItem = modelItem;
        this.classificationItem = classificationItem;
        // visibleIcon is an instance field and starts null in every new object, so this block runs
        // on each construction and loads a separate icon set for each painter.
        if (visibleIcon == null) {
            collapsedIcon = new DataSetIcon("DSItem-Collapse-Closed.png");
            expandedIcon = new DataSetIcon("DSItem-Collapse-Open.png");
            visibleIcon = new DataSetIcon("DSItem-View-Visible.gif");
            hiddenIcon = new DataSetIcon("DSItem-View-Invisible.gif");
            soloIcon = new DataSetIcon("DSItem-View-Solo.gif");
            soloSafeIcon = new DataSetIcon("DSItem-View-Solosafe.gif");
            selectableOnIcon = new DataSetIcon("DSItem-Selectable-On.gif");
            selectableOffIcon = new DataSetIcon("DSItem-Selectable-Off.gif");
            isolateOnIcon = new DataSetIcon("DSItem-Isolate-On.png");
            isolateOffIcon = new DataSetIcon("DSItem-Isolate-Off.png");
            transparencyOnIcon = new DataSetIcon("DSItem-Transparancy-On.png");
            transparencyOffIcon = new DataSetIcon("DSItem-Transparancy-Off.png");
            freezeOnIcon = new DataSetIcon("DSItem-Freeze-On.png");
            freezeOffIcon = new DataSetIcon("DSItem-Freeze-Off.png");
            primaryOnIcon = new DataSetIcon("DSItem-Primary-On.png");
            primaryOffIcon = new DataSetIcon("DSItem-Primary-Off.png");
            recordOnIcon = new DataSetIcon("DSItem-Record-On.png");
            recordOffIcon = new DataSetIcon("DSItem-Record-Off.png");
            extensionOnIcon = new DataSetIcon("DSItem-Extension-On.png");
            extensionOffIcon = new DataSetIcon("DSItem-Extension-Off.png");
            extensionDimIcon = new DataSetIcon("DSItem-Extension-Dim.png");
            cancelRemoteRenderIcon = new DataSetIcon("DSItem-Cancel_Remote-Render.png");
            saveRequiredIcon = new DataSetIcon("DSItem-Save-Required.gif");
            saveNotRequiredIcon = new DataSetIcon("DSItem-Save-NotRequired.gif");
            pointTypeIcon = new DataSetIcon("DSItem-Type-Point.gif");
            pointCloudTypeIcon = new DataSetIcon("DSItem-Type-PointCloud.gif");
            lineTypeIcon = new DataSetIcon("DSItem-Type-Line.gif");
            areaTypeIcon = new DataSetIcon("DSItem-Type-Area.gif");
            imageTypeIcon = new DataSetIcon("DSItem-Type-Image.gif");
            hybridTypeIcon = new DataSetIcon("DSItem-Type-Hybrid.gif");
            undefinedTypeIcon = new DataSetIcon("DSItem-Type-Undefined.gif");
            tinTypeIcon = new DataSetIcon("DSItem-Type-TIN.gif");
            rasterTypeIcon = new DataSetIcon("DSItem-Type-Raster.gif");
            meshTypeIcon = new DataSetIcon("DSItem-Type-Mesh.png");
            // DEM rows use this field, which loads the same image file as the raster type icon.
            rasterTypeAltIcon = new DataSetIcon("DSItem-Type-Raster.gif");
            mobileMappingIcon = new DataSetIcon("DSItem-mobile-mapping.png");
            uasMappingIcon = new DataSetIcon("DSItem-uas-mapping.png");
            indoorMappingIcon = new DataSetIcon("DSItem-indoor-mapping.png");
            obliqueMappingIcon = new DataSetIcon("DSItem-oblique-mapping.png");
            terrestrialMappingIcon = new DataSetIcon("DSItem-terrestrial-mapping.png");
            // Replaces the static waiter shared by all painters with a new instance.
            waiter = new DataSetWaiterTextured();
        }
    }
    
    /**
     * Horizontal indent of the row content when models are shown, leaving room for the expander
     * drawn at the row's own x.
     */
    public int getLabelX() {
        return 15;
    }
    
    /**
     * Returns a fixed width of 122 and a height equal to the point size of the look-and-feel text
     * field font. For a 12-point font the result is {122, 12}.
     */
    public int [] getSize() {
        Font f = UIManager.getDefaults().getFont("TextField.font");
        int size = f.getSize();
        return new int[] { 122, size };
    }
    
    /**
     * Assigned by paint only when it draws the expander icon.
     */
    public Rectangle getCollapseIconBounds() {
        return collapseIconBounds;
    }
    
    /**
     * Assigned by paint only when showDatatype is on.
     */
    public Rectangle getResourceTypeIconBounds() {
        return resourceTypeIconBounds;
    }
    
    /**
     * Null when the save column is off or when the item has no save icon to show.
     */
    public Rectangle getSaveIconBounds() {
        return saveIconBounds;
    }

    /**
     * Null when the visibility button is hidden, for example for classification rows in GL view.
     */
    public Rectangle getVisibleIconBounds() {
        return visibleIconBounds;
    }
    
    public Rectangle getIsolateIconBounds() {
        return isolateIconBounds;
    }

    public Rectangle getDimmedIconBounds() {
        return dimmedIconBounds;
    }
    
    public Rectangle getSelectableIconBounds() {
        return selectableIconBounds;
    }
    
    public Rectangle getLockedIconBounds() {
        return lockedIconBounds;
    }
    
    public Rectangle getPrimaryIconBounds() {
        return primaryIconBounds;
    }
    
    public Rectangle getRecordableIconBounds() {
        return recordableIconBounds;
    }
    
    public Rectangle getDataSetExtensionsIconBounds() {
        return dataSetExtensionsIconBounds;
    }
    
    /**
     * Assigned when a waiting row draws its cancel icon beside the animation.
     */
    public Rectangle getCancelIconBounds() {
    	return cancelIconBounds;
    }
    
    /**
     * Draw an icon
     * @param g the graphic context
     * @param dsIcon the icon to draw
     * @param x the x position
     * @param y the y position
     * @return the icon bounds
     */
    private static Rectangle drawIcon(Graphics2D g, DataSetIcon dsIcon, int x, int y 
                                      , boolean themeHighlight, boolean assetHighlight, boolean multisetHighlight) {
        // The rectangle takes the icon's own size, and callers advance their layout cursor by its
        // width.
        Rectangle iconRectangle = new Rectangle(x, y, dsIcon.getWidth(), dsIcon.getHeight());
        // At most one highlight is painted: theme wins over asset, and asset wins over multiset.
        if (themeHighlight){
            // The composite and colour are saved and restored so the translucent fill does not
            // leak into the icon image or the text painted later with the same g.
            Composite oldComposite = g.getComposite();
            Color oldColor = g.getColor();
            // Blends the highlight colour at 40% opacity over what is already painted under the
            // icon.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            g.setColor(GroupNames.COLOR_THEME);
            g.fill(iconRectangle);
            g.setComposite(oldComposite);
            g.setColor(oldColor);
        }
        else if (assetHighlight){
            Composite oldComposite = g.getComposite();
            Color oldColor = g.getColor();
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
            g.setColor(GroupNames.COLOR_ASSET);
            g.fill(iconRectangle);
            g.setComposite(oldComposite);
            g.setColor(oldColor);
        }
        else if (multisetHighlight){
            Composite oldComposite = g.getComposite();
            Color oldColor = g.getColor();
            // Multiset highlights use 60% opacity, stronger than theme and asset.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
            g.setColor(GroupNames.COLOR_MULTISET);
            g.fill(iconRectangle);
            g.setComposite(oldComposite);
            g.setColor(oldColor);
        }
        // The image is drawn after the fill so it sits on top of the tint. With a null observer,
        // images still loading trigger no repaint.
        g.drawImage(dsIcon.getImage(), x, y, null);
        return iconRectangle;
    }

    /**
     * Paint the icon row
     * @param g the graphic context
     * @param x the horizontal position of the icon row
     * @param y the vertical position of the icon row
     * @param width the width of the icon row
     */
    public void paint(Graphics2D g, int x, int y, int width) {
    	// These local copies of the list flags are adjusted further down for GL, classification
    	// and point cloud rows without changing the list itself.
    	boolean showModels = dataSetList.getShowModels();
    	boolean showDatatype = dataSetList.getShowDatatype();
    	boolean showSaveButton = dataSetList.getShowSaveButton();
    	boolean showSaveIfUnavailable = dataSetList.getShowSaveIfUnavailable();
    	boolean showSetVisibleButton = dataSetList.getShowSetVisibleButton();
    	boolean showSetDimButton = dataSetList.getShowSetDimButton();
    	boolean showIsolateButton = dataSetList.getShowIsolateButton();
    	boolean showSetSelectableButton = dataSetList.getShowSetSelectableButton();
    	boolean showLockButton = dataSetList.getShowLockButton();
    	boolean showRecordButton = dataSetList.getShowRecordButton();
    	boolean showPrimaryButton = dataSetList.getShowPrimaryButton();
    	boolean showDatasetExtensionsButton = dataSetList.getShowDatasetExtensionsButton();
    	boolean extensionsUsesDataSetsInstalled = dataSetList.getExtensionsUsesDataSetsInstalled();
    	// Each value below is resolved through mode. Where a branch reads "MODEL ? false : false",
    	// both the model and classification cases give false.
    	DataSetListItem listItem = mode == Mode.DATASET ? dataSetItem : mode == Mode.MODEL ? modelItem : classificationItem;
    	int dataType = mode == Mode.DATASET ? dataSetItem.getDataType() : mode == Mode.MODEL ? modelItem.getDataType() : classificationItem.getDataType();
    	boolean isCollapsed = mode == Mode.DATASET ? dataSetItem.isCollapsed() : mode == Mode.MODEL ? false : false;    	
        boolean closed = mode == Mode.DATASET ? dataSetItem.getDataSet().isClosed() : mode == Mode.MODEL ? false : false;
        // hasChanged is consulted only for open data sets, so a closed data set never shows the
        // save-required icon.
        boolean changed = (mode == Mode.DATASET) ? ((!closed) ? dataSetItem.getDataSet().hasChanged() : false) : (mode == Mode.MODEL) ? false : false;
        boolean recordable = (mode == Mode.DATASET) ? dataSetItem.isRecordable() : (mode == Mode.MODEL) ? modelItem.isRecordable() : false;
        // A model is a record candidate only when both it and its parent item are candidates.
        boolean recordableCandidate = (mode == Mode.DATASET) ? dataSetItem.isRecordableCandidate() : (mode == Mode.MODEL) ? modelItem.getParentItem().isRecordableCandidate() && modelItem.isRecordableCandidate() : false;
        boolean primary = (mode == Mode.DATASET) ? dataSetItem.isPrimary() : (mode == Mode.MODEL) ? false : false;
        boolean primaryCandidate = (mode == Mode.DATASET) ? dataSetItem.isPrimaryCandidate() : (mode == Mode.MODEL) ? false : false;
        boolean locked = mode == Mode.DATASET ? dataSetItem.isLocked() : mode == Mode.MODEL ? modelItem.isLocked() : classificationItem.isLocked();
        boolean selectable = mode == Mode.DATASET ? dataSetItem.isSelectable() : mode == Mode.MODEL ? modelItem.isSelectable() : classificationItem.isSelectable();
        boolean isolated = mode == Mode.DATASET ? dataSetItem.isIsolated() : mode == Mode.MODEL ? modelItem.isIsolated() : classificationItem.isIsolated(); 
        boolean dimmed = mode == Mode.DATASET ? dataSetItem.isDimmed() : mode == Mode.MODEL ? modelItem.isDimmed() : classificationItem.isDimmed();
    	boolean visible = mode == Mode.DATASET ? dataSetItem.isVisible() : mode == Mode.MODEL ? modelItem.isVisible() : classificationItem.isVisible();
    	boolean dragged = (mode == Mode.DATASET) ? dataSetItem.isDragged() : (mode == Mode.MODEL) ? false : false;
    	boolean soloSafe = mode == Mode.DATASET ? dataSetItem.isSoloSafe() : mode == Mode.MODEL ? modelItem.isSoloSafe() : classificationItem.isSoloSafe();
        boolean waiting = mode == Mode.DATASET ? dataSetItem.isWaiting() : mode == Mode.MODEL ? modelItem.isWaiting() : false;
        boolean insideScaleRange = mode == Mode.DATASET ? dataSetItem.isInsideScaleRange() : mode == Mode.MODEL ? modelItem.isInsideScaleRange() : false;
        boolean remoteDataSet = mode == Mode.DATASET ? ResourceUtils.isRemoteResource(dataSetItem.getDataSet()) : mode == Mode.MODEL ? ResourceUtils.isRemoteResource(modelItem.getDataSet()) :ResourceUtils.isRemoteResource(classificationItem.getDataSet());
        boolean isGLDataSet = mode == Mode.DATASET ? ResourceUtils.isGLDataSet(dataSetItem) : mode == Mode.MODEL ? ResourceUtils.isGLDataSet(modelItem.getParentItem()) : ResourceUtils.isGLDataSet(classificationItem.getParentItem());
        boolean canRenderInMapGL = mode == Mode.DATASET ? ResourceUtils.canRenderInMapGL(dataType, dataSetItem) : mode == Mode.MODEL ? ResourceUtils.canRenderInMapGL(dataType, modelItem.getParentItem()) : ResourceUtils.canRenderInMapGL(dataType, classificationItem.getParentItem());
        // Model rows show the model's user name, while the other modes show the item title.
        String title = mode == Mode.DATASET ? dataSetItem.getTitle() : mode == Mode.MODEL ? modelItem.getModel().getUserName() : classificationItem.getTitle();
        boolean renderFail = (mode == Mode.DATASET) ? !dataSetItem.canRender() : (mode == Mode.MODEL) ? false : false;
        boolean isDataSetExtensions = (mode == Mode.DATASET) ? dataSetItem.isDataSetExtensions() : (mode == Mode.MODEL) ? false : false;
        boolean isMappingItem = mode == Mode.DATASET ? dataSetItem.isMappingItem() : mode == Mode.MODEL ? modelItem.isMappingItem() : classificationItem.isMappingItem();
        boolean isThemeItem = mode == Mode.DATASET ? dataSetItem.isThemeItem() : mode == Mode.MODEL ? modelItem.isThemeItem() : classificationItem.isThemeItem();
        boolean isAssetItem = mode == Mode.DATASET ? dataSetItem.isAssetItem() : mode == Mode.MODEL ? modelItem.isAssetItem() : classificationItem.isAssetItem();
        boolean isMultisetItem = mode == Mode.DATASET ? dataSetItem.isMultisetItem() : mode == Mode.MODEL ? modelItem.isMultisetItem() : classificationItem.isMultisetItem();
    	
        boolean viewGL = dataSetList.isViewGL();

        Font f = UIManager.getDefaults().getFont("TextField.font");
        // An item outside its scale range is drawn in italics.
        Font widgetFont = insideScaleRange ? f.deriveFont(Font.PLAIN) : f.deriveFont(Font.ITALIC);
    	boolean dimLayer = false;
    	// In GL view, a non-GL data set is dimmed only when it cannot render in GL. Otherwise, a
    	// remote data set is dimmed in 3D view, and a GL data set is dimmed outside GL view. For
    	// example, with viewGL false and a GL data set, dimLayer becomes true.
    	if (viewGL && !isGLDataSet) {
            dimLayer = canRenderInMapGL ? false : true;
    	} else {
            if ((dataSetList.isView3D()) && (remoteDataSet)) {
		dimLayer = true;
            }
            if ((!viewGL) && (isGLDataSet)) {
		dimLayer = true;
            }
        }
        if (dimLayer) {
            // Dimmed layers are italic even when they are inside their scale range.
            widgetFont = widgetFont.deriveFont(Font.ITALIC);
        }
        g.setFont(widgetFont);

        // Colour precedence is dimLayer first, then dragged, then visibility. Black and (96,96,96)
        // are passed to the list as the normal and dimmed colours.
        Color col = visible ? dataSetList.getForegroundColor(Color.black) : dataSetList.getDimmedForegroundColor(new Color(96,96,96));
        if (dragged) {
            col = dataSetList.getDraggedForegroundColor();
        }
        if (dimLayer) {
            col = OrbitColor.GRAY_4;
        }
        g.setColor(col);
        
        // GL data sets lose the dim, isolate, selectable and extension buttons, whatever the list
        // flags say.
        if (isGLDataSet) {
    	    	showSetDimButton = false;
    	    	showIsolateButton = false;
    	    	showSetSelectableButton = false;
                showDatasetExtensionsButton = false;
        }
        // Classification rows never get dim, isolate or extension buttons, and in GL view they
        // also lose the visibility button.
        if (mode == Mode.CLASSIFICATION){
		showSetDimButton = false;
		showIsolateButton = false;
                showDatasetExtensionsButton = false;
                if (viewGL){
                	showSetVisibleButton = false;
                }
        } else {
		if (mode == Mode.DATASET) {
    			// Point cloud data sets get no dim button.
    			showSetDimButton = showSetDimButton && (!ResourceUtils.isPointCloudDataSet(dataSetItem.getDataSet()));
		}
        }
        // y moves from the row top down to the text baseline, one font size lower. For a 12-point
        // font and a row top of 40, the baseline is 52.
        y+=widgetFont.getSize();
        
        // Icons are bottom-aligned on a line two pixels below the baseline, with each top at
        // lineHeight minus the icon height. Some icons subtract one or two more pixels to sit
        // higher.
        int lineHeight = y + 2;
        // The right-hand buttons start 5 px inside the right edge and are placed from right to
        // left.
        int firstButtonPosition = x + width - 5;
        int labelX;
        if (showModels) {
            // The expander appears only for DATASET rows whose data set is multi-model or a
            // classification data set. The 15 px indent applies whenever models are shown, so
            // titles line up whether or not an expander is drawn.
            if (mode == Mode.DATASET && (!ResourceUtils.isSingleModelDataSet(dataSetItem.getDataSet()) || ResourceUtils.isClassificationDataSet(dataSetItem.getDataSet()))) {
                DataSetIcon icon = isCollapsed ? expandedIcon : collapsedIcon;
                collapseIconBounds = drawIcon(g, icon, x, lineHeight - icon.getHeight() - 1, false, false, false);
            }
            labelX = x + getLabelX();
        } else {
            labelX = x;
        }
        if (showSetVisibleButton) {
            DataSetIcon icon = visible ? visibleIcon : hiddenIcon;
            // In solo view, the selected item shows the solo icon, other solo-safe items show the
            // solo-safe icon, and every other item keeps the visible or hidden icon.
            if (dataSetList.isSoloView() && ((dataSetList.getSelected() == listItem) || soloSafe)) {
                if (dataSetList.getSelected() == listItem) {
                    icon = soloIcon;
                } else {
                    icon = soloSafeIcon;
                }
            }
            visibleIconBounds = drawIcon(g, icon, labelX, lineHeight - icon.getHeight(), false, false, false);
            // Each left icon advances the cursor by its width plus a 2 px gap.
            labelX += visibleIconBounds.width + 2;
        } else {
            visibleIconBounds = null;
        }
        if (showDatatype) {
            // Data types without a case keep the undefined icon, and 2D and 3D TINs share one
            // icon.
            DataSetIcon resourceTypeIcon = undefinedTypeIcon;
            switch (dataType) {
            case ResourceDataType.TYPE_POINT: resourceTypeIcon = pointTypeIcon; break;
            case ResourceDataType.TYPE_IMAGE: resourceTypeIcon = imageTypeIcon; break;
            case ResourceDataType.TYPE_AREA: resourceTypeIcon = areaTypeIcon; break;
            case ResourceDataType.TYPE_LINE: resourceTypeIcon = lineTypeIcon; break;
            case ResourceDataType.TYPE_HYBRID: resourceTypeIcon = hybridTypeIcon; break;
            case ResourceDataType.TYPE_POINTCLOUD: resourceTypeIcon = pointCloudTypeIcon; break;
            case ResourceDataType.TYPE_TIN3D: resourceTypeIcon = tinTypeIcon; break;
            case ResourceDataType.TYPE_TIN2D: resourceTypeIcon = tinTypeIcon; break;
            case ResourceDataType.TYPE_DEM: resourceTypeIcon = rasterTypeAltIcon; break;
            case ResourceDataType.TYPE_RASTER: resourceTypeIcon = rasterTypeIcon; break;
            case ResourceDataType.TYPE_MESH: resourceTypeIcon = meshTypeIcon; break;
            }
            // The type icon is the only icon that carries the theme, asset or multiset highlight.
            resourceTypeIconBounds = drawIcon(g, resourceTypeIcon, labelX, lineHeight - resourceTypeIcon.getHeight(), 
                                              isThemeItem, isAssetItem, isMultisetItem);
            labelX += resourceTypeIconBounds.width + 2;
        }
        if (showSaveButton) {
            DataSetIcon icon = null;
            Rectangle bounds = null;
            if (mode == Mode.DATASET) {
                // Only DATASET rows get a save icon. A changed data set shows save-required. An
                // unchanged one shows save-not-required only when showSaveIfUnavailable is on;
                // otherwise nothing is drawn and no space is taken.
                icon = changed ? saveRequiredIcon : showSaveIfUnavailable ? saveNotRequiredIcon : null;
            }
            if (icon != null) {
                bounds = drawIcon(g, icon, labelX, lineHeight - icon.getHeight() - 2, false, false, false);
                labelX += bounds.width + 2;
            }
            saveIconBounds = bounds;
        } else {
            saveIconBounds = null;
        }

        // The left cursor is kept as the title start, and labelX is reused as the right-hand
        // cursor moving leftward.
        int firstLabelX = labelX;
        labelX = firstButtonPosition;

        // While the item is waiting, no right-hand buttons are drawn and their bounds keep their
        // earlier values. The title area then extends to firstButtonPosition.
        if (!waiting) {
            if (showRecordButton) {
                DataSetIcon icon = recordable ? recordOnIcon : recordOffIcon;
                int btnX = labelX - icon.getWidth();
                int btnY = lineHeight - icon.getHeight();
                // The record column is reserved even when the item is not a candidate, so the
                // columns stay aligned between rows. Only the drawing and the bounds depend on
                // candidacy.
                if (recordableCandidate) {
                	recordableIconBounds = drawIcon(g, icon, btnX, btnY, false, false, false);
                } else {
                	recordableIconBounds = null;
                }
                Rectangle bounds = new Rectangle(btnX, btnY, icon.getWidth(), icon.getHeight());
                labelX -= bounds.width + 2;
            } else {
                recordableIconBounds = null;
            }
            if (showPrimaryButton) {
                DataSetIcon icon = primary ? primaryOnIcon : primaryOffIcon;
                int btnX = labelX - icon.getWidth();
                int btnY = lineHeight - icon.getHeight() - 2;
                // The primary column is likewise reserved whether or not the item is a primary
                // candidate.
                if (primaryCandidate) {
                	primaryIconBounds = drawIcon(g, icon, btnX, btnY, false, false, false);
                } else {
                	primaryIconBounds = null;
                }
                Rectangle bounds = new Rectangle(btnX, btnY, icon.getWidth(), icon.getHeight());
                labelX -= bounds.width + 2;
            } else {
                primaryIconBounds = null;
            }
            if (isMappingItem) {
            	DataSetIcon mappingIcon = null;
            	// dataSetItem is checked first, and modelItem only when dataSetItem is null.
            	// Within each item, the first group to match in the order mobile, uas, indoor,
            	// oblique, terrestrial decides the icon.
            	DataSetItem d = dataSetItem;
            	ModelItem m = modelItem;
            	if (d != null) {
            		if (d.isInGroup("mobile"))
            			mappingIcon = mobileMappingIcon;
            		else if (d.isInGroup("uas"))
            			mappingIcon = uasMappingIcon;
            		else if (d.isInGroup("indoor"))
            			mappingIcon = indoorMappingIcon;
            		else if (d.isInGroup("oblique"))
            			mappingIcon = obliqueMappingIcon;
            		else if (d.isInGroup("terrestrial"))
            			mappingIcon = terrestrialMappingIcon;
            	}
            	else if (m != null) {
            		if (m.isInGroup("mobile"))
            			mappingIcon = mobileMappingIcon;
            		else if (m.isInGroup("uas"))
            			mappingIcon = uasMappingIcon;
            		else if (m.isInGroup("indoor"))
            			mappingIcon = indoorMappingIcon;
            		else if (m.isInGroup("oblique"))
            			mappingIcon = obliqueMappingIcon;
            		else if (m.isInGroup("terrestrial"))
            			mappingIcon = terrestrialMappingIcon;
            	}
            	
            	// A mapping item in none of these groups draws nothing and takes no space.
            	if (mappingIcon != null) {
                    int btnX = labelX - mappingIcon.getWidth();
                    int btnY = lineHeight - mappingIcon.getHeight();
                	Rectangle bounds = drawIcon(g, mappingIcon, btnX, btnY, false, false, false);
                    labelX -= bounds.width + 2;
            	}
            }
            else {
                // The extension icon is dim when extensions do not use installed data sets.
                // Otherwise it shows on or off according to isDataSetExtensions.
                DataSetIcon icon = !extensionsUsesDataSetsInstalled ? extensionDimIcon : isDataSetExtensions ? extensionOnIcon : extensionOffIcon;
                if (showDatasetExtensionsButton) {
                	Rectangle bounds = drawIcon(g, icon, labelX - icon.getWidth(), lineHeight - icon.getHeight(), false, false, false);
                	dataSetExtensionsIconBounds = bounds;
                	labelX -= bounds.width + 2;
                } else {
                	dataSetExtensionsIconBounds = null;
                	// A hidden extension button still reserves its width, so the lock and later
                	// columns stay aligned with rows that show it.
                	labelX -= icon.getWidth() + 2;
                }
            }
            // The lock, selectable, isolate and dim buttons take space only when shown, each with
            // the same width-plus-2 step leftward.
            if (showLockButton) {
                DataSetIcon icon = locked ? freezeOnIcon : freezeOffIcon;
                Rectangle bounds = drawIcon(g, icon, labelX - icon.getWidth(), lineHeight - icon.getHeight(), false, false, false);
                lockedIconBounds = bounds;
                labelX -= bounds.width + 2;
            } else {
                lockedIconBounds = null;
            }
            if (showSetSelectableButton) {
                DataSetIcon icon = selectable ? selectableOnIcon : selectableOffIcon;
                Rectangle bounds = drawIcon(g, icon, labelX - icon.getWidth(), lineHeight - icon.getHeight(), false, false, false);
                selectableIconBounds = bounds;
                labelX -= bounds.width + 2;
            } else {
                selectableIconBounds = null;
            }
            if (showIsolateButton) {
                DataSetIcon icon = isolated ? isolateOnIcon : isolateOffIcon;
                Rectangle bounds = drawIcon(g, icon, labelX - icon.getWidth(), lineHeight - icon.getHeight(), false, false, false);
                isolateIconBounds = bounds;
                labelX -= bounds.width + 2;
            } else {
                isolateIconBounds = null;
            }
            if (showSetDimButton) {
                DataSetIcon icon = dimmed ? transparencyOnIcon : transparencyOffIcon;
                Rectangle bounds = drawIcon(g, icon, labelX - icon.getWidth(), lineHeight - icon.getHeight(), false, false, false);
                dimmedIconBounds = bounds;
                labelX -= bounds.width + 2;
            } else {
                dimmedIconBounds = null;
            }
        }

        // Adds a 2 px gap between the last left icon and the title.
        firstLabelX += 2;


        // Draw the layer name
        int labelW = labelX - firstLabelX-2;

        // A waiting row shows the animation and a cancel icon instead of the title.
        if (waiting) {
            int extraW = labelW;
            // The cancel icon's width plus a 3 px gap is taken from the animation width, but only
            // when that icon's image has loaded.
            if (cancelRemoteRenderIcon != null && cancelRemoteRenderIcon.getImage() != null) {
                extraW -= cancelRemoteRenderIcon.getWidth() + 3;
            }
            int waitH = 8;
            // The animation is drawn 10 px tall on macOS and 8 px elsewhere.
            if (Platform.isOSX()) {
                waitH = 10;
            }
            // The animation's bottom sits one pixel above the baseline. With y 52 and waitH 8, its
            // top is at 43.
            waiter.render(g, firstLabelX, y - waitH - 1, extraW, waitH); 
            // The cancel icon follows the width the waiter reports, not extraW.
            int cancelX = firstLabelX + waiter.getWidth();
            if (cancelRemoteRenderIcon != null && cancelRemoteRenderIcon.getImage() != null) {
                // The cancel icon is bottom-aligned on the baseline, and its rectangle is stored
                // for hit-testing.
                int dy = y - cancelRemoteRenderIcon.getHeight();
                g.drawImage(cancelRemoteRenderIcon.getImage(), cancelX + 3, dy, null);
                cancelIconBounds = new Rectangle(cancelX + 3, dy, cancelRemoteRenderIcon.getWidth(), cancelRemoteRenderIcon.getHeight());
            }
        } else {
            // The title is cut with a trailing ellipsis to fit labelW. When crowded buttons leave
            // zero or negative width, or the title is null, nothing is drawn.
            if (labelW > 0 && title != null) {
                g.drawString(Fonts.ellipsize(title, widgetFont, labelW, Strings.EllipsisLocation.RIGHT), firstLabelX, y);
            }
        }
        // Only DATASET rows can report a render failure. They get a 1 px gray line across the
        // title width at y - fontSize + 11; for a 12-point font that is one pixel above the
        // baseline. g is left set to gray afterwards.
        if (renderFail){
        	g.setColor(java.awt.Color.gray);
        	g.fillRect(firstLabelX, y - widgetFont.getSize() + 11, labelW, 1);
        }
    }
}
