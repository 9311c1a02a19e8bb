package com.torvibex.orbitx.uif.datasetlist;

import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderController;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.LayerListFactory;
import com.torvibex.orbit.core.render.layer.ModelLayer;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.AreaRenderer;
import com.torvibex.orbit.core.render.renderer.ImageRenderer;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.support.GrayscaleColorFilter;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.application.UIFApplications;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.Files;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Represents a user interface control for displaying a list of
 * datasets. DataSetLists are generally linked to an I_OrbitClient instance from
 * which the system collects dataset instances to display in the control.
 */
public final class DataSetList implements RenderController.Listener, LayerListFactory, I_DataSetListener, DragGestureListener, DragSourceListener, DropTargetListener, ActionListener, MouseListener, MouseMotionListener {
    public static int HEIGHT_DATASETLIST_VIEW = 150;
    private List<Listener> listeners;
    private List<DataSetPopupListener> popupListeners;
    private List<LayerListener> layerListeners;
    private List<DropListener> dropListeners;
    private List<DropFileExtensionListener> dropFileExtensionListeners;

    /**
     * Representation of user interface events watched on a dataset list.
     */
    public static interface Listener {

        public void changedItem(DataSetList list, int type, DataSetListItem item);

        public void changedSelectedItem(DataSetList list, DataSetListItem item);

        public void changedRecordableItem(DataSetList list, DataSetListItem item);

        public void changedPrimaryItem(DataSetList list, DataSetListItem item);

        public void showContextMenu(DataSetList list, DataSetListItem item, Component parent, int x, int y);

        public void moved(DataSetList list, DataSetListItem item);

        public void save(DataSetList list, DataSetListItem item);

        public void changedItems(DataSetList list);
    }

    /**
     * Representation of listeners used to trigger the display of the
     * contextual-menu for datasets.
     */
    public static interface DataSetPopupListener {

        public void showingDataSetPopup(JPopupMenu menu, DataSetListItem item);
    }

    /**
     * Interface for custom item renderers.
     */
    public static interface ItemRenderer {

        public VisibilityMode getVisibilityMode();

        public void setVisibilityMode(VisibilityMode mode);

        public boolean isVisible(DataSetList list, DataSetListItem item);

        public int[] getSize(DataSetList list, DataSetListItem item);

        public void render(DataSetList list, DataSetListItem item, Graphics2D g);

        /**
         * Visibility modes of an item renderer.
         */
        public enum VisibilityMode {
            DEFAULT,
            ALL,
            NONE,
            VISIBLE
        }
    }

    /**
     * Representation of user interface listeners for file dropping.
     */
    public static interface DropListener {

        public void dropFiles(List files);
    }

    /**
     * Representation of custom file importers associated to the DataSetList
     */
    public static interface DropFileExtensionListener {
        public boolean dropFile(String filePath);
    }

    /**
     * Representation of user interface listeners for rendering layers from the
     * dataset list to the viewport.
     */
    public static interface LayerListener {

        public void addedDataSetLayer(DataSetList list, DataSetItem item, DataSetLayer layer);

        public void addedModelLayer(DataSetList list, ModelItem item, ModelLayer layer);

        public void addedLayer(DataSetList list, DataSetItem item, Layer layer);

        public void addedLayer(DataSetList list, ModelItem item, Layer layer);

        public void checkClassificationItems(DataSetList list, ModelLayer modelLayer, DataSetItem item);
    }

    // Colors
    public static final Color DEFAULT_FOREGROUND_COLOR = OrbitColor.GRAY_1;
    public static final Color DEFAULT_BACKGROUND_COLOR = OrbitColor.GRAY_7;
    public static final Color DEFAULT_SELECTION_FOREGROUND_COLOR = OrbitColor.GRAY_1;
    public static final Color DEFAULT_SELECTION_BACKGROUND_COLOR = OrbitColor.GRAY_5;
    public static final Color DEFAULT_DIMMED_FOREGROUND_COLOR = OrbitColor.GRAY_2;
    public static final Color DEFAULT_DRAG_FOREGROUND_COLOR = OrbitColor.GRAY_7;
    public static final Color DEFAULT_DRAG_BACKGROUND_COLOR = OrbitColor.GRAY_1;
    /**
     * Property key for a dataset list shown with a combo box.
     */
    public static final String DATASETLIST_WITH_COMBOBOX = "datasetlist.with.combobox";

    /**
     * Event sent if the context menu is requested for an item.
     */
    public static final int ITEM_CONTEXT = 2;
    /**
     * Event sent if the items raise an item save request.
     */
    public static final int ITEM_SAVE = 4;
    /**
     * Event sent if the visibility state of an item has been changed.
     */
    public static final int ITEM_VISIBILITY_CHANGED = 0;
    /**
     * Event sent if the selectable-flag is changed on an item.
     */
    public static final int ITEM_SELECTABILITY_CHANGED = 6;
    /**
     * Event sent if legend is changed on an item.
     */
    public static final int ITEM_LEGEND_CHANGED = 9;
    /**
     * Event sent if the overview state is changed on an item.
     */
    public static final int ITEM_OVERVIEW_CHANGED = 15;
    /**
     * Event sent if the dimming state was changed on an item.
     */
    public static final int ITEM_DIMMED_CHANGED = 18;
    /**
     * Event sent if the locked-state was changed on an item.
     */
    public static final int ITEM_LOCKED_CHANGED = 19;
    /**
     * Event sent if isolation state was changed on an item.
     */
    public static final int ITEM_ISOLATED_CHANGED = 20;
    /**
     * Event sent when someone collapsed/expanded the list of models belonging to an item.
     * */
    public static final int ITEM_COLLAPSED_CHANGED = 22;
    /**
     * Event sent if the extensions state is changed on an item.
     */
    public static final int ITEM_DATASET_IN_EXTENSIONS = 23;
    /**
     * Event sent if the primary item is changed
     */
    public static final int ITEM_PRIMARY_CHANGED = 24;
    /**
     * The client used by the DataSetList, from which the system loads the datasets for display.
     */
    private I_OrbitClient client;
    /**
     * The flag telling the DataSetList to stay updated when the underlying client changes.
     */
    private boolean autoUpdate;
    /**
     * The current collection of dataset items displayed within the control.
     */
    private ArrayList<DataSetItem> items;
    /**
     * The custom drawing component of the DataSetList.
     */
    private JComponent component;
    /**
     * The scrollpane used to host the custom drawing component.
     */
    private JScrollPane scrollPane;
    /**
     * The custom renderer associated to the DataSetList.
     */
    private ItemRenderer itemRenderer;
    /**
     * The flag determining the viewport rendering behavior. Only the selected dataset and solo-safe datasets are shown when it is set.
     */
    private boolean soloView;
    /**
     * Flags telling the DataSetList when to automatically expand the selected dataset and collapse the others.
     */
    private boolean autoFolding;
    /**
     * The swing component containing the JScrollpane used by the DataSetList.
     */
    private JPanel panel;
    /**
     * The UIF desktop associated to the DataSetList.
     */
    private UIFDesktop desktop;
    /**
     * Colors used to draw the DataSetList user interface.
     */
    private Color foregroundColor;
    private Color backgroundColor;
    private Color selectionForegroundColor;
    private Color selectionBackgroundColor;
    private Color dimmedForegroundColor;
    private Color draggedForegroundColor;
    private I_ViewportComponent viewportComponent;
    /**
     * Last items pressed or dragged by the user.
     */
    private DataSetItem pressedItem;
    private DataSetItem dragItem;
    private int mouseX;
    private int mouseY;
    /**
     * The control user interface parameters.
     */
    private DataSetListItem selected;
    private ModelItem recordable;
    private boolean showModels;
    private boolean showDatatype;
    private boolean showSaveButton;
    private boolean showSaveIfUnavailable;
    private boolean showSetVisibleButton;
    private boolean showIsolateButton;
    private boolean showSetDimButton;
    private boolean showLockButton;
    private boolean showSetSelectableButton;
    private boolean showRecordButton;
    private boolean showPrimaryButton;
    private boolean showDatasetExtensionsButton;
    private boolean extensionsUseDataSetsInstalled;
    private boolean showStorageFormat;
    private boolean showResource;
    /**
     * If this flag is set then the DataSetList will not send events to listeners.
     */
    private boolean updating;
    private Timer animationTimer;
    private DragSource dragSource;
    private boolean isolateGreyscale;
    private boolean isolateTransparency;
    private boolean isolateWireframe;
    /**
     * Index of the last removed item, so that when the selection is reapplied the adjacent item will be selected.
     */
    private int lastIndex = 0;
    private boolean dimTransparency;
    private boolean dimGreyscale;

    /**
     * Creates a new DataSetList with the selected client. The I_OrbitClient instance must not be null.
     *
     * @param client       The client linked to the list.
     * @param autoUpdate   Flag telling the list to stay updated as the client changes.
     * @param preferredSize Flag giving the list a preferred size.
     */
    public DataSetList(I_OrbitClient client, boolean autoUpdate, boolean preferredSize) {
        // A null client is rejected here because the list registers itself as a dataset listener
        // on it below.
        if (client == null) {
            throw new IllegalArgumentException("DataSetList : Client is null");
        }
        this.client = client;
        this.autoUpdate = autoUpdate;
        showDatatype = true;
        showSetVisibleButton = true;
        showModels = true;
        items = new ArrayList<DataSetItem>();
        listeners = new ArrayList<Listener>();
        popupListeners = new ArrayList<DataSetPopupListener>();
        layerListeners = new ArrayList<LayerListener>();
        component = new JComponent() {
            @Override
            public Dimension getPreferredSize() {
                return DataSetList.this.getPreferredSize();
            }

            @Override
            protected void paintComponent(Graphics g) {
                DataSetList.this.renderComponent(g);
            }
        };
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        scrollPane = OrbitComponents.createScrollPane(component);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // HEIGHT_DATASETLIST_VIEW is read at construction, so changing it affects only lists
        // created afterwards.
        if (preferredSize) {
            scrollPane.setPreferredSize(new Dimension(160, HEIGHT_DATASETLIST_VIEW));
        }

        panel = OrbitComponents.createPanel(new BorderLayout());
        panel.setBackground(DEFAULT_BACKGROUND_COLOR);
        panel.add(scrollPane, BorderLayout.CENTER);

        foregroundColor = DEFAULT_FOREGROUND_COLOR;
        backgroundColor = DEFAULT_BACKGROUND_COLOR;
        selectionForegroundColor = DEFAULT_SELECTION_FOREGROUND_COLOR;
        selectionBackgroundColor = DEFAULT_SELECTION_BACKGROUND_COLOR;
        dimmedForegroundColor = DEFAULT_DIMMED_FOREGROUND_COLOR;
        draggedForegroundColor = DEFAULT_DRAG_FOREGROUND_COLOR;
        // The selection foreground ends up white rather than DEFAULT_SELECTION_FOREGROUND_COLOR.
        selectionForegroundColor = Color.white;
        dragSource = new DragSource();
        // A press-and-drag on the list starts a drag-and-drop gesture handled by
        // dragGestureRecognized.
        dragSource.createDefaultDragGestureRecognizer(
                component, DnDConstants.ACTION_COPY_OR_MOVE, this);
        // This list is also its own drop target, so drags started here arrive back at the
        // drop-target methods with the string flavour.
        new DropTarget(component, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
        // Getting the timer creates and starts it, so the animation tick runs from construction
        // on.
        getAnimationTimer().addActionListener(this);
        this.client.addDataSetListener(this);
        if (this.autoUpdate) {
            // With auto-update on, the list is filled at once from the datasets the client already
            // has open.
            update();
        }

    }

    /**
     * Creates a new DataSetList with the I_OrbitClient client associated to it.
     */
    public DataSetList(I_OrbitClient client, boolean autoUpdate) {
        this(client, autoUpdate, true);
    }

    /**
     * Adds a listener on the list's drop events.
     */
    public final void addDropListener(DropListener l) {
        if (dropListeners == null) {
            dropListeners = new ArrayList<DropListener>();
        }
        dropListeners.add(l);
    }

    /**
     * Adds listeners for dropped files that are processed by extending applications.
     */
    public final void addDropFileExtensionListener(DropFileExtensionListener l) {
        if (dropFileExtensionListeners == null) {
            dropFileExtensionListeners = new ArrayList<DropFileExtensionListener>();
        }
        Message.print("DataSetList", "Add drop-file extension");
        dropFileExtensionListeners.add(l);
    }

    /**
     * Returns the list of drop-file importers associated to the DataSetList.
     */
    public final List<DropFileExtensionListener> getDropFileExtensionListener() {
        // The live list is returned and created on demand, so it is never null and additions
        // through it register importers.
        if (dropFileExtensionListeners == null) {
            dropFileExtensionListeners = new ArrayList<DropFileExtensionListener>();
        }
        return dropFileExtensionListeners;
    }

    /**
     * Returns the list of dataset items associated to the datasetList.
     */
    public final List<DataSetItem> getItems() {
        // The returned view follows later changes to the list and throws on any attempt to change
        // it; list() returns a snapshot copy.
        return Collections.unmodifiableList(items);
    }

    /**
     * Rendering method for computing the size of the DataSetList, based on the nesting of elements contained within the
     * DataSetList.
     */
    protected final Dimension getPreferredSize() {
        // Width is the widest row and height the sum of all rows. An item 120 wide and 20 high
        // with a custom strip of 140 by 30 gives 140 by 50 before insets.
        int w = 0;
        int h = 0;
        int itemCount = items.size();
        for (int i=0; i < itemCount; i++) {
            DataSetItem item = items.get(i);
            if (!item.isVisibleInList()) {
                continue;
            }
            Dimension dim = item.computeItemSize();
            w = Math.max(w, dim.width);
            h += dim.height;
            // Custom renderer
            if (itemRenderer != null && itemRenderer.isVisible(this, item)) {
                int[] size = itemRenderer.getSize(this, item);
                w = Math.max(w, size[0]);
                h += size[1];
            }
            ModelItem[] modelItems = item.getModelItems();
            // Rows are counted only when isCollapsed() returns true, the same test renderComponent
            // uses before it lays out and paints rows; model rows are skipped when classification
            // rows exist, as renderComponent does.
            if (item.isCollapsed() && item.getClassificationItems().length == 0) {
                for (ModelItem modelItem: modelItems) {
                    Dimension rowDim = modelItem.computeItemSize();
                    w = Math.max(w, rowDim.width);
                    h += rowDim.height;
                    // Custom renderer
                    if (itemRenderer != null && itemRenderer.isVisible(this, modelItem)) {
                        int[] size = itemRenderer.getSize(this, modelItem);
                        w = Math.max(w, size[0]);
                        h += size[1];
                    }
                }
            }
            ClassificationItem[] classificationItems = item.getClassificationItems();
            if (item.isCollapsed()) {
                for (ClassificationItem modelItem : classificationItems) {
                    Dimension rowDim = modelItem.computeItemSize();
                    w = Math.max(w, rowDim.width);
                    h += rowDim.height;
                    // Custom renderer
                    if (itemRenderer != null && itemRenderer.isVisible(this, modelItem)) {
                        int[] size = itemRenderer.getSize(this, modelItem);
                        w = Math.max(w, size[0]);
                        h += size[1];
                    }
                }
            }
        }
        // An empty list still asks for 165 by 15 so the scroll pane shows a strip; a list whose
        // items are all hidden in the list asks only for its insets.
        if (itemCount == 0) {
            w = 165;
            h = 15;
        }
        // Insets are added because renderComponent starts drawing at the top-left inset.
        Insets ins = component.getInsets();
        w += ins.left + ins.right;
        h += ins.top + ins.bottom;
        return new Dimension(w, h);
    }

    /**
     * Draws the component on the specified Graphics.
     */
    protected final void renderComponent(Graphics g) {
        // Save graphics canvas
        Graphics2D g2d = (Graphics2D)g;
        // The transform and hints are saved because custom renderers draw through translate calls
        // on this shared Graphics; restoring both at the end also undoes any transform or hint a
        // renderer left behind, so the caller gets the canvas back unchanged.
        AffineTransform xform = g2d.getTransform();
        RenderingHints hints = g2d.getRenderingHints();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Clear background
        int w = component.getWidth();
        int h = component.getHeight();
        Insets ins = component.getInsets();
        w -= ins.left + ins.right;
        h -= ins.top + ins.bottom;
        g.setColor(getBackgroundColor(DEFAULT_BACKGROUND_COLOR));
        g.fillRect(ins.left, ins.top, w, h);

        // Draw items
        int x = ins.left;
        int y = ins.top;
        DataSetItem[] itemArray = items.toArray(new DataSetItem[0]);
        for (int i = 0; i < itemArray.length; i++) {
            DataSetItem item = itemArray[i];
            if (!item.isVisibleInList()) {
                continue;
            }
            ModelItem[] modelItems = item.getModelItems();
            ClassificationItem[] classificationItems = item.getClassificationItems();
            // A dataset item with classification rows drops its model rows for the rest of this
            // pass, so only the classification rows get bounds, add height and are painted.
            if (classificationItems.length > 0) {
                // Don't use model items if classification items exist
                modelItems = new ModelItem[0];
            }
            int w0 = x;
            int y0 = y;

            int[] customSize = new int[] {0, 0};
            boolean[] customVisible;
            int[][] customSizes;

            customSizes = new int[0][0];
            // One {0, 0} pair per row, so a row without a visible custom renderer adds no extra
            // height; the layout loop and the paint loop below address the same row by the same
            // index j.
            customSizes = new int[modelItems.length][2];
            customVisible = new boolean[modelItems.length];
            int[][] customClassSizes;
            customClassSizes = new int[0][0];
            customClassSizes = new int[classificationItems.length][2];
            boolean[] customClassVisible = new boolean[classificationItems.length];

            // Height of the item with its rows, and the top of the model and classification rows
            Dimension dim = item.computeItemSize();
            // Worked example: item height 20, custom strip 30, two model rows of 18 each;
            // itemHeight ends at 20 + 30 + 18 + 18 = 86, and the first model row starts at y0 +
            // 50.
            int itemHeight = dim.height;
            int modelY = y0 + dim.height;
            int classY = y0 + dim.height;
            boolean customVisibleItem = false;
            if (itemRenderer != null && itemRenderer.isVisible(this, item)) {
                customVisibleItem = true;
                customSize = itemRenderer.getSize(this, item);
                itemHeight += customSize[1];
                modelY += customSize[1];
                classY += customSize[1];
            }

            if (modelItems != null && item.isCollapsed()) {
                for (int j = 0; j < modelItems.length; j++) {
                    ModelItem i2 = modelItems[j];
                    Dimension rowDim = i2.computeItemSize();
                    if (itemRenderer != null) {
                        customVisible[j] = itemRenderer.isVisible(this, i2);
                        if (customVisible[j]) {
                            customSizes[j] = itemRenderer.getSize(this, i2);
                        }
                    }
                    // Row bounds span the full inner width and include the row's custom strip, and
                    // they are all stored before anything is painted so the parent item's bounds
                    // set below can cover every one of its rows.
                    i2.setCachedBounds(new int[] { w0, modelY, w, rowDim.height + customSizes[j][1] });
                    itemHeight += i2.getCachedBounds()[3];
                    modelY += i2.getCachedBounds()[3];
                }
            }
            if (classificationItems != null && item.isCollapsed()) {
                for (int j = 0; j < classificationItems.length; j++) {
                    ClassificationItem i2 = classificationItems[j];
                    Dimension rowDim = i2.computeItemSize();
                    if (itemRenderer != null) {
                        customClassVisible[j] = itemRenderer.isVisible(this, i2);
                        if (customClassVisible[j]) {
                            customClassSizes[j] = itemRenderer.getSize(this, i2);
                        }
                    }
                    i2.setCachedBounds(new int[] { w0, classY, w , rowDim.height + customClassSizes[j][1] });
                    itemHeight += i2.getCachedBounds()[3];
                    classY += i2.getCachedBounds()[3];
                }
            }

            // Compute bounds for the item, and check if the item is being dragged
            item.setCachedBounds(new int[] { w0, y0, w, itemHeight });
            // The dragged flag is cleared on every paint and set again only for the current drop
            // target, so it reflects just the latest paint.
            item.setDragged(false);
            // dragItem is the item currently under the pointer during a drag, and pressedItem is
            // the item where the press started; both are set by the mouse handlers below.
            if (dragItem != null) {
                if (item == dragItem) {
                    g.setColor(DEFAULT_DRAG_BACKGROUND_COLOR);
                    g.fillRect(w0, y0, w, itemHeight);
                    if (item != pressedItem) {
                        // Item is the current drop position of another item.
                        item.setDragged(true);
                     }
                } else if (item == pressedItem) {
                    g.setColor(DEFAULT_DRAG_BACKGROUND_COLOR);
                    g.fillRect(w0, y0, w, itemHeight);
                    g.draw3DRect(w0, y0, w, itemHeight, true);
                }
            }

            // The selection fill is painted after the drag fill, so a selected item that is also
            // the drop target shows the selection colour.
            if (item == getSelected()) {
                g.setColor(getSelectionBackgroundColor(DEFAULT_SELECTION_BACKGROUND_COLOR));
                g.fillRect(w0, y0, w, itemHeight);
                g.draw3DRect(w0, y0, w, itemHeight, true);
            }

            // Draw item
            item.paintItem(g2d);
            // y advances by the item's own height here; the custom strip and every row advance it
            // separately below, using the same sizes as the layout pass, so the final y lines up
            // with the cached itemHeight.
            y += dim.height;
            // Draw custom renderer output if visible, indented by 25 pixels
            if (customVisibleItem) {
                // The custom output is offset 25 pixels from the component origin, not from the
                // left inset, and the translate is undone straight after the render call.
                g.translate(25, y);
                itemRenderer.render(this, item, g2d);
                g.translate(-25, -y);
                y += customSize[1];
            }
            if (modelItems != null && item.isCollapsed()) {
                for (int j = 0; j < modelItems.length; j++) {
                    ModelItem i2 = modelItems[j];
                    // Draw item
                    i2.paintItem(g2d);
                    // Draw over-render
                    y += i2.computeItemSize().height;
                    if (itemRenderer != null && customVisible[j]) {
                        int[] i2CustomSize = customSizes[j];
                        // A strip is painted only when both its width and height are positive, but
                        // its height is still added to y whenever the renderer reported it
                        // visible, matching the layout pass above.
                        if (i2CustomSize[0] > 0 && i2CustomSize[1] > 0) {
                            g.translate(25, y);
                            itemRenderer.render(this, i2, g2d);
                            g.translate(-25, -y);
                        }
                        y += i2CustomSize[1];
                    }
                }
            }
            if (classificationItems != null && item.isCollapsed()) {
                for (int j = 0; j < classificationItems.length; j++) {
                    ClassificationItem i2 = classificationItems[j];
                    // Draw item
                    i2.paintItem(g2d);
                    // Draw over-render
                    y += i2.computeItemSize().height;
                    if (itemRenderer != null && customClassVisible[j]) {
                        int[] i2CustomSize = customClassSizes[j];
                        if (i2CustomSize[0] > 0 && i2CustomSize[1] > 0) {
                            g.translate(25, y);
                            itemRenderer.render(this, i2, g2d);
                            g.translate(-25, -y);
                        }
                        y += i2CustomSize[1];
                    }
                }
            }
        }

        // Restore original graphics canvas
        g2d.setTransform(xform);
        g2d.setRenderingHints(hints);
    }

    /**
     * Redraws the custom drawn component.
     */
    public final void refreshDisplay() {
        component.repaint();
    }

    /**
     * Reprocesses the data within the component and redraws it. Can change the final component size and components' positions.
     */
    public final void refreshStructure() {
        if (scrollPane != null) {
            // Setting the view again makes the scroll pane lay out anew with the new preferred
            // size; refreshDisplay only repaints.
            scrollPane.setViewportView(component);
        }
    }

    /**
     * If the datasets are scrolled in the component, scrolls back to the list' head.
     */
    public final void scrollToTop() {
        if (scrollPane != null) {
            JViewport vp = scrollPane.getViewport();
            vp.setViewPosition(new Point(0, 0));
        }
    }

    /**
     * Keeps the selected and recordable items consistent with the current items, then refreshes the structure
     * and notifies listeners that the items changed.
     */
    private void validateSelection() {
        // Process selection
        if (selected != null) {
            // An empty list, or a selection that is no longer one of the items, clears the
            // selection and sends a selection-changed event with null.
            if (items.size() == 0) {
                // Empty
                clearSelected();
            } else if (items.contains(selected) == false) {
                // Outside
                clearSelected();
            }
        }

        // A new selection is picked from lastIndex, clamped to [0, size - 1]. With four items,
        // removing index 3 leaves three and selects index 2; removing index 1 selects the item
        // that followed it, now at index 1.
        if (selected == null && items.size() > 0) {
            int index = lastIndex;
            if (index < 0) {
                index = 0;
            }
            if (index >= items.size()) {
                index = items.size() - 1;
            }
            setSelected(items.get(index));
        }
        // Process recordable
        if (recordable != null) {
            // The recordable model is dropped when its parent dataset item has left the list, or
            // when its model definition can no longer be found.
            if (items.size() == 0 || items.contains(recordable.getParentItem()) == false) {
                // Outside
                clearRecordable();
            } else {
                ModelDefinition modelDef = null;
                // Any exception from the lookup is logged and treated the same as a missing model
                // definition.
                try {
                    DataSetItem item = recordable.getParentItem();
                    I_DataSet dataSet = item.getDataSet();
                    modelDef = dataSet.getModelDefinition(recordable.getModel().getId());
                } catch (Exception e) {
                    Message.printError("DataSetList", e, "Failed to find the recordable model so clearing it.");
                }
                if (modelDef == null) {
                    clearRecordable();
                }
            }
        }
        // The structure refresh lets the scroll pane pick up the new preferred size before
        // listeners are told the items changed.
        refreshStructure();
        // Items changed
        fireEvent(5, null);
    }

    /**
     * Returns a swing component containing the DataSetList.
     *
     * @return A JComponent containing the dataset list.
     */
    public final JComponent getComponent() {
        return panel;
    }

    // ------------------------------------
    // - Below are getters and setters for user interface properties of the dataset list
    // ------------------------------------

    public final Color getForegroundColor() {
        return foregroundColor;
    }

    /**
     * A null colour is allowed; the two-argument getters then return the given default.
     */
    public final Color getForegroundColor(Color d) {
        if (foregroundColor == null) {
            return d;
        }
        return foregroundColor;
    }

    public final void setForegroundColor(Color c) {
        foregroundColor = c;
        refreshDisplay();
    }

    public final Color getBackgroundColor() {
        return backgroundColor;
    }

    public final Color getBackgroundColor(Color d) {
        if (backgroundColor == null) {
            return d;
        }
        return backgroundColor;
    }

    public final void setBackgroundColor(Color c) {
        backgroundColor = c;
        refreshDisplay();
    }

    public final Color getSelectionForegroundColor() {
        return selectionForegroundColor;
    }

    public final void setSelectionForegroundColor(Color c) {
        selectionForegroundColor = c;
        refreshDisplay();
    }

    public final Color getSelectionBackgroundColor() {
        return selectionBackgroundColor;
    }

    public final Color getSelectionBackgroundColor(Color d) {
        if (selectionBackgroundColor == null) {
            return d;
        }
        return selectionBackgroundColor;
    }

    public final void setSelectionBackgroundColor(Color c) {
        selectionBackgroundColor = c;
        refreshDisplay();
    }

    public final Color getDimmedForegroundColor() {
        return dimmedForegroundColor;
    }

    public final Color getDimmedForegroundColor(Color d) {
        if (dimmedForegroundColor == null) {
            return d;
        }
        return dimmedForegroundColor;
    }

    public final void setDimmedForegroundColor(Color c) {
        dimmedForegroundColor = c;
        refreshDisplay();
    }

    public final Color getDraggedForegroundColor() {
        return draggedForegroundColor;
    }

    // ------------------------------------
    // - Below are dataset list managing methods
    // ------------------------------------

    /**
     * Returns the number of datasets in the list.
     *
     * @return the nb of datasets in the list.
     */
    public final int size() {
        return items.size();
    }

    /**
     * Returns the dataset item at the requested index.
     *
     * @param index The position in the list of the item to be returned.
     * @return a dataset item.
     */
    public final DataSetItem get(int index) {
        return items.get(index);
    }

    /**
     * Adds a dataset item to the end of the list.
     *
     * @param item the dataset to add.
     */
    public final void add(DataSetItem item) {
        add(items.size(), item);
    }

    /**
     * Adds a dataset item at the selected displayed index.
     *
     * @param index The displayed position at which the dataset item must be added to the list.
     * @param item  The dataset item to be added
     */
    public final void add(int index, DataSetItem item) {
        // The item is linked to this list before insertion; an index outside [0, size] throws from
        // the ArrayList and leaves the list unchanged.
        item.setList(this);
        items.add(index, item);
        validateSelection();
    }

    /**
     * Removes the selected dataset item from the list.
     *
     * @param item The dataset item to remove.
     * @return the removed item is it was successfully removed, null otherwise.
     */
    public final DataSetItem remove(DataSetItem item) {
        if (items.contains(item)) {
            // The index is recorded before removal so validateSelection can select the
            // neighbouring item.
            lastIndex = items.indexOf(item);
            items.remove(item);
            validateSelection();
            return item;
        } else {
            return null;
        }
    }

    /**
     * Removes the dataset item at the selected position in the displayed list.
     *
     * @param index the position in the list of the dataset item to remove from the list.
     * @return the removed dataset item.
     */
    public final DataSetItem remove(int index) {
        return remove(get(index));
    }

    /**
     * Clears the dataset list.
     */
    public final void clear() {
        items.clear();
        // The selection is dropped directly, so no selection-changed event is sent for it;
        // validateSelection then sends only items-changed.
        selected = null;
        validateSelection();
    }

    /**
     * Returns the index of the selected dataset item.
     *
     * @param item the selected {@link DataSetItem} of the list.
     * @return The index of the selected {@link DataSetItem} in the list, <b>-1</b> if the dataset is not contained in the DataSetList.
     */
    public final int indexOf(DataSetItem item) {
        return items.indexOf(item);
    }

    /**
     * Finds a dataset item via the unique name of the selected dataset.
     *
     * @param name the unique name of a dataset.
     * @return the matching dataset item, or null if the dataset is not managed by the datasetlist.
     */
    public final DataSetItem find(String name) {
        int count_items = items.size();
        for (int i = 0; i < count_items; i++) {
            DataSetItem item = items.get(i);
            // The match is exact and case-sensitive; a null name matches nothing.
            if (item.getDataSetName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Finds a dataset item through a path representing the selected dataset.
     *
     * @param dataSet The name of the dataset to be found in the DatasetList.
     * @return The dataset item with the same path, null if the dataset was not found in the DataSetList.
     */
    public final DataSetItem findViaPath(String dataSet) {
        // Both sides go through java.io.File so separator differences are normalised, but relative
        // and absolute forms of one path do not match.
        File f = new File(dataSet);
        String path_dataSet = f.getPath();
        int count_items = items.size();
        for (int i = 0; i < count_items; i++) {
            DataSetItem item = items.get(i);
            File f2 = new File(item.getDataSetName());
            String path_item = f2.getPath();
            if (path_item.equals(path_dataSet)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Finds a dataset item via its location and unique id.
     *
     * @param location a dataset location.
     * @param id       The id of the dataset.
     * @return The matched dataset item; a null location matches any location.
     */
    public final DataSetItem find(DataSetLocation location, String id) {
        int count_items = items.size();
        for (int i = 0; i < count_items; i++) {
            DataSetItem item = items.get(i);
            // The location filter applies only when both the given location and the item's
            // location are non-null; otherwise any location matches and only the name decides.
            if (location != null && item.getDataSet().getDataSetLocation() != null
                    && item.getDataSet().getDataSetLocation().same(location) == false) {
                continue;
            }
            if (item.getDataSet().getDataSetName().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Finds a dataset item through the selection of a specified dataset.
     *
     * @param dataSet If the specified dataset item is contained within the list, return the selected item.
     * @return a dataset item.
     */
    public final DataSetItem find(I_DataSet dataSet) {
        // The match is by dataset name only.
        return find(dataSet.getDataSetName());
    }

    /**
     * Returns the dataset items contained within the list.
     *
     * @return an array of the dataset items contained within the list.
     */
    public final DataSetItem[] list() {
        return items.toArray(new DataSetItem[0]);
    }

    /**
     * Returns the list of dataset items that are set to be visible.
     *
     * @return An array of DataSetItem instances.
     */
    public final DataSetItem[] listVisible() {
        ArrayList<DataSetItem> visibleItems = new ArrayList<DataSetItem>();
        for (int i = 0; i < items.size(); i++) {
            DataSetItem item = items.get(i);
            // This uses render visibility, not visibility in the list.
            if (item.isVisible()) {
                visibleItems.add(item);
            }
        }
        return visibleItems.toArray(new DataSetItem[0]);
    }

    /**
     * Finds the dataset item at the given position within the datasetList.
     *
     * @param x the mouse coordinate x value.
     * @param y the mouse coordinate y value.
     * @return the {@link DataSetItem} at that position, or null.
     */
    public final DataSetItem findItem(int x, int y) {
        int count_items = items.size();
        for (int i = 0; i < count_items; i++) {
            DataSetItem item = items.get(i);
            if (item.isVisibleInList() == false) {
                continue;
            }
            int[] ba = item.getCachedBounds();
            // Items that have not been painted yet have no cached bounds and cannot be hit.
            if (ba == null) {
                continue;
            }
            // Edges are inclusive, so a boundary pixel shared by two items goes to the earlier
            // one. A hit on a model or classification row returns its parent dataset item.
            if (x >= ba[0] && x <= ba[0] + ba[2] && y >= ba[1] && y <= ba[1] + ba[3]) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the total number of visible datasets managed by the current datasetlist.
     */
    public final int getVisibleDataSetCount() {
        int nb = 0;
        int count_items = items.size();
        for (int i = 0; i < count_items; i++) {
            DataSetItem item = items.get(i);
            if (item.isVisible()) {
                nb++;
            }
        }
        return nb;
    }


    // --------------------
    // - Below are user interface related methods
    // --------------------

    /**
     * Returns the currently selected item.
     *
     * @return the selected item, or null if nothing is selected.
     */
    public final DataSetListItem getSelected() {
        return selected;
    }

    /**
     * Returns the name shown to the user for the data set of the selected item.
     *
     * @return the user name of the selected data set, or null if nothing is selected or it has none.
     */
    public final String getUserName() {
        if (selected == null || selected.getDataSet() == null || selected.getDataSet().isClosed()) {
            return null;
        }
        try {
            return selected.getDataSet().getDataSetDescription().getUserName();
        } catch (Exception e) {
            Message.printError("DataSetList", e, "Error while getting the dataset user name");
            return null;
        }
    }

    /**
     * Checks if an item for the named dataset is contained in the datasetList.
     *
     * @param name the dataset identifier.
     * @return true if an item with that dataset name is found, false otherwise.
     */
    public final boolean isSelected(String name) {
        if (name == null) {
            return false;
        }
        DataSetItem item = find(name);
        if (item == null) {
            return false;
        }

        // Only membership is tested: any name that find matches gives true, whatever item is
        // selected.
        return item.getDataSetName().equalsIgnoreCase(name);
    }

    /**
     * Select a dataset item in the DataSetList.
     *
     * @param newValue the item to select, or null to clear the selection.
     * @return true if the item is contained in the list, false otherwise.
     */
    public final boolean setSelected(DataSetListItem newValue) {
        // A null argument clears the selection and returns false.
        if (newValue == null) {
            clearSelected();
            return false;
        } else if (items.contains(newValue)) {
            // Selecting the current item again sends no event and does not re-fold.
            if (newValue != selected) {
                selected = newValue;
                refreshDisplay();
                // Selection changed
                fireEvent(1, selected);
                // Process auto-folding
                applyAutoFolding();
            }

            return true;
        } else {
            Message.printWarning("DataSetList", "setSelected() failed because item was not found : " + newValue.toString());
            return false;
        }
    }

    /**
     * Empties the value of the current selection in the datasetlist.
     */
    private void clearSelected() {
        if (selected != null) {
            selected = null;
            refreshDisplay();
            // Selection changed
            fireEvent(1, selected);
            // Process auto-folding
            applyAutoFolding();
        }
    }

    /**
     * When auto-folding is enabled, expands the selected item and collapses the others.
     */
    private void applyAutoFolding() {
        if (autoFolding) {
            for (DataSetItem item: items) {
                DataSetItem i2 = item;
                I_DataSet dataSet = i2.getDataSet();
                // Point cloud datasets keep their folding state.
                if (ResourceUtils.isPointCloudDataSet(dataSet)) {
                    // Point clouds are not folded automatically
                    continue;
                }
                // The selected item gets setCollapsed(true), which is the state that shows its
                // rows, plus its legend display; every other item gets false.
                i2.setCollapsed(i2 == selected);
                i2.setLegendDisplayVisible(i2 == selected);
            }
        }
    }

    /**
     * Returns the model item that is currently recordable.
     *
     * @return the recordable model item, or null.
     */
    public final ModelItem getRecordable() {
        return recordable;
    }

    /**
     * Chooses the recordable model in the dataSetList.
     *
     * @param item The recordable model.
     */
    public final void setRecordable(ModelItem item) {
        // Null and models of spatial object type 3 are ignored without any event.
        if (item == null || item.getModel().getSpatialObjectType() == 3) {
            // Models of spatial object type 3 cannot be recordable.
            return;
        } else if (recordable != null && recordable.getDataSetName().equals(item.getDataSetName())) {
            // Remove recordable model
            clearRecordable();
            return;
        } else {
            recordable = item;
            refreshDisplay();
            // Recordable changed
            fireEvent(21, recordable);
        }
    }

    /**
     * Resets the recordable parameter on the DataSetList.
     */
    public final void clearRecordable() {
        if (recordable != null) {
            recordable = null;
            refreshDisplay();
            // Recordable changed
            fireEvent(21, null);
        }
    }

    private static I_DataSet findPrimaryDataSet(ArrayList<DataSetItem> items, String classType) {
        // The first matching item in list order wins; an unknown class type returns null.
        for (int i = 0; i < items.size(); i++) {
            DataSetItem i2 = items.get(i);
            if (classType.equals("vector")) {
                if (i2.isPrimaryVector()) {
                    return i2.getDataSet();
                }
            } else if (classType.equals("pointcloud")) {
                if (i2.isPrimaryPointCloud()) {
                    return i2.getDataSet();
                }
            }
        }
        return null;
    }

    /**
     * Finds the primary point cloud dataset in the datasetList.
     */
    public final I_DataSet findPrimaryPointCloudDataSet() {
        return findPrimaryDataSet(items, "pointcloud");
    }

    /**
     * Finds the primary vector dataset in the datasetList.
     */
    public final I_DataSet findPrimaryVectorDataSet() {
        return findPrimaryDataSet(items, "vector");
    }

    private static void setPrimaryDataSet(ArrayList<DataSetItem> items, String classType, String dataSetName) {
        // A null name is a no-op; only the first item with the name is flagged, and the primary
        // flag of other items is not cleared here.
        if (dataSetName == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            DataSetItem i2 = items.get(i);
            if (dataSetName.equals(i2.getDataSetName())) {
                if (classType.equals("vector")) {
                    i2.setPrimary(true);
                    break;
                } else if (classType.equals("pointcloud")) {
                    i2.setPrimary(true);
                    break;
                }
            }
        }
    }

    /**
     * Sets the primary pointCloud on the dataSetList.
     */
    public final void setPrimaryPointCloudDataSet(String dataSetName) {
        setPrimaryDataSet(items, "pointcloud", dataSetName);
    }

    /**
     * Sets the primary vector dataset in the datasetList.
     */
    public final void setPrimaryVectorDataSet(String dataSetName) {
        setPrimaryDataSet(items, "vector", dataSetName);
    }

    /**
     * Return the custom renderer associated to the DataSetList.
     */
    public final ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    /**
     * Associates a custom itemRenderer to the DataSetList.
     * <p/>
     * This allows the dataset list to be displayed as a mix of custom elements and specific dataset elements.
     */
    public final void setItemRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
        // A different renderer changes item sizes, so the structure is refreshed and not just
        // repainted.
        refreshStructure();
    }

    /**
     * Sets whether non-isolated layers are rendered with transparency.
     */
    public final void setIsolateTransparency(boolean flag) {
        // The isolate and dim setters do not repaint; they take effect when the next layer list is
        // built.
        isolateTransparency = flag;
    }

    /**
     * Sets whether non-isolated layers are rendered in greyscale.
     */
    public final void setIsolateGreyscale(boolean flag) {
        isolateGreyscale = flag;
    }

    public final void setIsolateWireframe(boolean flag) {
        isolateWireframe = flag;
    }

    public final boolean getIsolateTransparency() {
        return isolateTransparency;
    }

    public final boolean getIsolateGreyscale() {
        return isolateGreyscale;
    }

    public final boolean getIsolateWireframe() {
        return isolateWireframe;
    }

    public final void setDimTransparency(boolean flag) {
        dimTransparency = flag;
    }

    public final void setDimGreyscale(boolean flag) {
        dimGreyscale = flag;
    }

    public final boolean getDimTransparency() {
        return dimTransparency;
    }

    public final boolean getDimGreyscale() {
        return dimGreyscale;
    }

    /**
     * Refreshes the structure of the dataset list after the item renderer changed.
     */
    public final void refreshItemRenderer() {
        // Update display
        refreshStructure();
    }

    // *****************************************
    // Mouse listener
    // *****************************************

    public final void mouseClicked(MouseEvent e) {
        // Every click clears the pressed item so a click leaves no drag state behind.
        pressedItem = null;

        if (desktop == null) {
            return;
        }

        // Only a double-click zooms, and it acts on the selection, which the first press already
        // set.
        if (e.getClickCount() != 2) {
            return;
        }
        DataSetListItem item = getSelected();
        if (item == null) {
            return;
        }
        I_DataSet dataSet = item.getDataSet();
        if (dataSet == null) {
            return;
        }
        boolean isMesh = ResourceUtils.isMixedRealityMesh(dataSet);
        if (isMesh && desktop.isViewGL() == false) {
            // Zooming to mesh collection is only supported in GL views.
            return;
        }
        Message.print("DataSetList", "Zoom to dataset extent");
        NavigationActions.zoomToDataSetExtent(desktop);
    }

    public final void setShowFormat(boolean v) {
        setShowStorageFormat(v);
    }

    public final boolean getShowFiletype() {
        return getShowStorageFormat();
    }

    public final void setShowName(boolean v) {
        setShowResource(v);
    }

    public final boolean getShowName() {
        return getShowResource();
    }

    public final boolean getShowModels() {
        return showModels;
    }

    public final void setShowModels(boolean v) {
        if (showModels != v) {
            showModels = v;
            refreshStructure();
        }
    }

    public final boolean getShowStorageFormat() {
        return showStorageFormat;
    }

    public final void setShowStorageFormat(boolean v) {
        if (showStorageFormat != v) {
            showStorageFormat = v;
            refreshDisplay();
        }
    }

    public final boolean getShowResource() {
        return showResource;
    }

    public final void setShowResource(boolean v) {
        if (showResource != v) {
            showResource = v;
            refreshDisplay();
        }
    }

    public final boolean getShowDatatype() {
        return showDatatype;
    }

    public final void setShowDatatype(boolean v) {
        if (showDatatype != v) {
            showDatatype = v;
            refreshDisplay();
        }
    }

    public final boolean getShowSaveButton() {
        return showSaveButton;
    }

    public final boolean getShowSaveIfUnavailable() {
        return showSaveIfUnavailable;
    }

    public final void setShowSaveButton(boolean show, boolean showIfUnavailable) {
        this.showSaveButton = show;
        this.showSaveIfUnavailable = showIfUnavailable;
        refreshDisplay();
    }

    public final boolean getShowSetDimButton() {
        return showSetDimButton;
    }

    public final void setShowSetDimButton(boolean v) {
        if (showSetDimButton != v) {
            showSetDimButton = v;
            refreshDisplay();
        }
    }

    public final boolean getShowSetVisibleButton() {
        return showSetVisibleButton;
    }

    public final void setShowSetVisibleButton(boolean v) {
        if (showSetVisibleButton != v) {
            showSetVisibleButton = v;
            refreshDisplay();
        }
    }

    public final boolean getShowSetSelectableButton() {
        return showSetSelectableButton;
    }

    public final void setShowSetSelectableButton(boolean v) {
        if (showSetSelectableButton != v) {
            showSetSelectableButton = v;
            refreshDisplay();
        }
    }

    public final boolean getShowIsolateButton() {
        return showIsolateButton;
    }

    public final void setShowIsolateButton(boolean v) {
        if (showIsolateButton != v) {
            showIsolateButton = v;
            refreshDisplay();
        }
    }

    public final boolean getShowLockButton() {
        return showLockButton;
    }

    public final void setShowLockButton(boolean v) {
        if (showLockButton != v) {
            showLockButton = v;
            refreshDisplay();
        }
    }

    // The record button is never shown on explorer or import-upload desktops.
    public final boolean getShowRecordButton() {
        if (desktop != null && (desktop.isExplorer() || desktop.isImportUpload()) ) {
            return false;
        }
        return showRecordButton;
    }

    public final void setShowRecordButton(boolean v) {
        if (showRecordButton != v) {
            showRecordButton = v;
            refreshDisplay();
        }
    }

    // The set-primary button is never shown on explorer or import-upload desktops.
    public final boolean getShowPrimaryButton() {
        if (desktop != null && (desktop.isExplorer() || desktop.isImportUpload()) ) {
            return false;
        }
        return showPrimaryButton;
    }

    public final void setShowPrimaryButton(boolean v) {
        if (showPrimaryButton != v) {
            showPrimaryButton = v;
            refreshDisplay();
        }
    }

    public final void setDesktop(UIFDesktop desktop) {
        this.desktop = desktop;
    }

    public final boolean isView3D() {
        if (desktop == null) {
            return false;
        }
        return desktop.isView3D();
    }

    public final boolean isViewGL() {
        if (desktop == null) {
            return false;
        }
        return desktop.isViewGL();
    }

    public final boolean getShowDatasetExtensionsButton() {
        return showDatasetExtensionsButton;
    }

    public final void setExtensionsUsesDataSetsInstalled(boolean flag) {
        extensionsUseDataSetsInstalled = flag;
    }

    public final boolean getExtensionsUsesDataSetsInstalled() {
        return extensionsUseDataSetsInstalled;
    }

    /**
     * Sets whether the dataset extensions button is shown in the datasetList's user interface.
     */
    public final void setShowDataSetExtensionsButton(boolean v) {
        if (showDatasetExtensionsButton != v) {
            showDatasetExtensionsButton = v;
            refreshDisplay();
        }
    }

    /**
     * Sets the dataset extensions state for the named dataset in the datasetList.
     */
    public final void setDataSetExtensions(ToolApplication application, String dataSetName) {
        // Null arguments or a name not in the list leave everything unchanged.
        if (application == null || dataSetName == null) {
            return;
        }
        DataSetItem item = find(dataSetName);
        if (item == null) {
            return;
        }

        boolean state = UIFApplications.isDataSetVisibleInExtensions(application, dataSetName);
        item.setDataSetExtensions(state, false);
        refreshDisplay();
    }

    /**
     * Returns the animation timer of the DataSetList.
     */
    protected final Timer getAnimationTimer() {
        // The timer is created lazily and started at once; a 50 ms delay gives about 20 ticks per
        // second, and this class never stops it.
        if (animationTimer == null) {
            animationTimer = new Timer(50, null);
            animationTimer.setRepeats(true);
            animationTimer.start();
        }
        return animationTimer;
    }

    public final I_OrbitClient getClient() {
        return client;
    }

    public final boolean isAutoUpdate() {
        return autoUpdate;
    }

    public final void update() {
        // Check for closed items.
        int count = items.size();
        // The loop runs backwards because remove(i) shifts later items down, which keeps the
        // indices still to be visited valid.
        for (int i = count - 1; i >= 0; i--) {
            DataSetItem item = get(i);
            I_DataSet dataSet = item.getDataSet();
            // An item without a loaded dataset is looked up by name; if it cannot be found it is
            // kept as is.
            if (dataSet == null) {
                // Try to find dataset in case item has never been used.
                dataSet = client.findDataSet(item.getDataSetName());
            }
            if (dataSet == null) {
                continue;
            } else if (dataSet.isClosed()) {
                // Remove.
                remove(i);
            }
        }
        // Check for new open datasets
        count = client.getDataSetCount();
        // New datasets are inserted at the top, so several new ones end up in reverse client
        // order; every insertion revalidates the selection and sends an items-changed event.
        for (int i = 0; i < count; i++) {
            I_DataSet dataSet = client.getDataSet(i);
            // If the dataset has not been closed and was not found, then create a new dataset list item for it.
            if ((dataSet.isClosed() == false) && find(dataSet.getDataSetName()) == null) {
                // Create item
                add(0, new DataSetItem(this, dataSet, null));
            }
        }
    }

    // *****************************************
    // DataSet Listener
    // *****************************************

    public final void openedDataSet(I_DataSet dataSet) {
        // Unlike update(), this does not check for an existing item with the same dataset name.
        if (autoUpdate) {
            // Add
            add(0, new DataSetItem(this, dataSet, null));
        }
    }

    public final void closingDataSet(I_DataSet dataSet) {
    }

    public final void closedDataSet(String name) {
        if (autoUpdate) {
            DataSetItem item = find(name);
            if (item != null) {
                // Remove
                remove(item);
            }
        }
    }

    public final void copiedDataSet(I_DataSet src, I_DataSet dest) {
        refreshDisplay();
    }

    public final void changedDataSet(I_DataSet dataSet) {
        // Change dataset-item properties
        DataSetItem item = find(dataSet);
        // Model and classification rows are reloaded whether or not auto-update is on.
        if (item != null) {
            item.loadModelItems();
            item.loadClassificationItems();
        }
        // Update and refresh display
        if (autoUpdate) {
            update();
        } else {
            refreshDisplay();
        }
    }

    public final void addToLayerList(LayerList layerList, ViewDefinition def) {
        // Create default list
        LayerListener[] listeners = layerListeners.toArray(new LayerListener[0]);
        // Check visible and isolated
        boolean isolated = false;
        int count = items.size();
        // The labelled break ends both loops at the first isolated dataset, model row or
        // classification row anywhere in the list, including items that will not be rendered.
        CHECK:
        for (int i = 0; i < count; i++) {
            DataSetItem item = items.get(i);
            if (item.isIsolated()) {
                isolated = true;
                break CHECK;
            }
            ModelItem[] modelItems = item.getModelItems();
            for (ModelItem modelItem : modelItems) {
                if (modelItem.isIsolated()) {
                    isolated = true;
                    break CHECK;
                }
            }
            ClassificationItem[] classificationItems = item.getClassificationItems();
            for (ClassificationItem classificationItem : classificationItems) {
                if (classificationItem.isIsolated()) {
                    isolated = true;
                    break CHECK;
                }
            }
        }
        // Add every visible layer
        count = items.size();
        for (int i = 0; i < count; i++) {
            DataSetItem item = items.get(i);
            // An item must be shown in the list; in solo view it is then rendered if it is
            // selected or solo-safe, whatever its own visibility, and otherwise only if it is
            // visible.
            if (item.isVisibleInList() && (soloView ? (item == selected || item.isSoloSafe()) : item.isVisible())) {
                // The dataset is resolved only when a view definition is given; with a null
                // definition, as in getLayerList, items without a loaded dataset still get a
                // layer.
                if (def != null) {
                    I_DataSet dataSet = item.getDataSet();
                    if (dataSet == null) {
                        dataSet = client.findDataSet(item.getDataSetName());
                    }
                    if (dataSet == null) {
                        continue;
                    }
                }
                // Create layer
                if (item.getModelItems().length == 0) {
                    // Create layer
                    // A dataset without model rows becomes a single DataSetLayer; a dataset with
                    // model rows gets one ModelLayer per visible model and no dataset-level layer.
                    // Classification rows never create layers, and layers are added in list order.
                    ModifierSet actions = new ModifierSet();
                    DataSetLayer layer = new DataSetLayer(item.getDataSetName(), actions);
                    layer.setDataSet(item.getDataSet());
                    this.configureLayer(item, layer, actions, isolated);
                    // Apply
                    layerList.add(layer);
                    // Alert
                    int count_ = listeners.length;
                    for (int j = 0; j < count_; j++) {
                        listeners[j].addedDataSetLayer(this, item, layer);
                    }
                } else {
                    ModelItem[] modelItems = item.getModelItems();
                    for (ModelItem modelItem : modelItems) {
                        if (modelItem.isVisible()) {
                            // Create layer
                            ModelItem finalItem0 = modelItem;
                            ModifierSet actions0 = new ModifierSet();
                            ModelLayer layer0 = new ModelLayer(finalItem0.getDataSetName(), finalItem0
                                    .getModel().getId(), null, actions0, null);
                            layer0.setDataSet(finalItem0.getDataSet());
                            this.configureLayer(finalItem0, layer0, actions0, isolated);
                            ModelLayer layer0_ = layer0;
                            // Apply
                            layerList.add(layer0_);
                            // Alert
                            int count0_ = listeners.length;
                            for (int k = 0; k < count0_; k++) {
                                LayerListener listener = listeners[k];
                                listener.addedModelLayer(this, modelItem, layer0_);
                                // Each listener hears about the model layer before it is asked to
                                // check the classification items of the same dataset.
                                listener.checkClassificationItems(this, layer0_, item);
                            }
                        }
                    }
                }
            }
        }
    }

    public final LayerList createLayerList(ViewDefinition def) {
        LayerList layerList = new LayerList();
        addToLayerList(layerList, def);
        return layerList;
    }

    private void configureLayer(DataSetListItem item, Layer layer, ModifierSet actions, boolean isolated) {
        // Filter
        layer.setObjectFilter(item.getObjectFilter());
        // Process isolation
        boolean isolate_greyscale = false;
        boolean isolate_transparency = false;
        boolean isolate_wireframe = false;
        // Isolation styling applies only when the isolate button is shown, something in the list
        // is isolated and this item is not; otherwise dim styling applies when the dim button is
        // shown and the item is dimmed. Isolation wins over dimming, and dimming never uses
        // wireframe. For model layers the item is the model row, so its own flags are read.
        if (showIsolateButton && isolated && item.isIsolated() == false) {
            isolate_greyscale = getIsolateGreyscale();
            isolate_transparency = getIsolateTransparency();
            isolate_wireframe = getIsolateWireframe();
        } else if (showSetDimButton && item.isDimmed()) {
            isolate_greyscale = getDimGreyscale();
            isolate_transparency = getDimTransparency();
        }
        applyLayerModifiers(item, layer, actions, isolate_greyscale, isolate_transparency, isolate_wireframe);
    }

    /**
     * Applies greyscale, transparency and wireframe modifiers to the layer as requested.
     */
    private static void applyLayerModifiers(DataSetListItem item, Layer layer, ModifierSet actions, boolean isolate_greyscale, boolean isolate_transparency, boolean isolate_wireframe) {
        // Greyscale
        if (isolate_greyscale) {
            // R=G=B
            layer.setColorFilter(new GrayscaleColorFilter(null));
        }
        // Transparency
        if (isolate_transparency) {
            double transparency = item.getTransparency();
            // Only apply if the item is not fully opaque
            if (transparency < 1.0) {
                ParameterManager pm0 = new PathRenderer().getParameterManager();
                ParameterManager pm1 = new ImageRenderer().getParameterManager();
                actions.add(Modifier.createDoubleModifier(pm0, "Transparency", "ABSOLUTE", null, transparency));
                actions.add(Modifier.createDoubleModifier(pm1, "Transparency", "ABSOLUTE", null, transparency));
            }
        }
        // Wireframe
        if (isolate_wireframe) {
            ParameterManager pm0 = new AreaRenderer().getParameterManager();
            // A fill visibility of 0 hides area fills, so only the area outlines remain.
            actions.add(Modifier.createIntModifier(pm0, "Fill.Visibility", 0));
        }
    }

    /**
     * Adds the layers of the DataSetList to a layer list, without a view definition.
     */
    public final void addToLayerList(LayerList layerList) {
        addToLayerList(layerList, null);
    }

    /**
     * Creates a new LayerList from the layers adjusted to the datasetlist.
     */
    public final LayerList getLayerList() {
        LayerList layerList = new LayerList();
        addToLayerList(layerList, null);
        return layerList;
    }

    /**
     * Returns the solo-view flag; when set only the selected dataset and solo-safe datasets are rendered.
     */
    public final boolean isSoloView() {
        return soloView;
    }

    public final void setSoloView(boolean v) {
        soloView = v;
        // This repaints the list only; the rendered layers follow when the next layer list is
        // built.
        refreshDisplay();
    }

    /**
     * Checks if automatic folding of items, based on the selection, is used.
     */
    public final boolean isUsingAutoFolding() {
        return autoFolding;
    }

    /**
     * Sets the utilisation of automatic folding on the datasetlist.
     */
    public final void setUseAutoFolding(boolean v) {
        autoFolding = v;
        // The folding rule is applied at once; turning it off leaves the current folding as it is.
        applyAutoFolding();
    }

    public final boolean getUseAutoFolding() {
        return autoFolding;
    }

    /**
     * Adds a listener to the events occurring on the datasetList. If the target Listener is null, then the Listener is not added.
     */
    public final void addListener(Listener ml) {
        if (ml == null) {
            return;
        }
        synchronized (listeners) {
            listeners.add(ml);
        }
    }

    /**
     * Removes a listener from the ongoing Listeners associated to the DataSetList.
     * If the target Listener is null, then it is not removed.
     */
    public final void removeListener(Listener ml) {
        if (ml == null) {
            return;
        }
        synchronized (listeners) {
            listeners.remove(ml);
        }
    }

    /**
     * Adds a dataset popup to the active popup listeners for the datasetList.
     */
    public final void addPopupListener(DataSetPopupListener ml) {
        if (ml == null) {
            return;
        }
        synchronized (popupListeners) {
            popupListeners.add(ml);
        }
    }

    /**
     * Removes a dataset popup from the Listeners associated to the DataSetList.
     */
    public final void removePopupListener(DataSetPopupListener ml) {
        if (ml == null) {
            return;
        }
        synchronized (popupListeners) {
            popupListeners.remove(ml);
        }
    }

    /**
     * Registers a new LayerListener on the datasetList. If the registered listener is null, then the call to this method has no effects.
     */
    public final void addLayerListener(LayerListener ml) {
        if (ml == null) {
            return;
        }
        synchronized (layerListeners) {
            layerListeners.add(ml);
        }
    }

    /**
     * Removes a layer listener from the Listeners associated to the DataSetList.
     * If the target Listener is null, then it is not removed.
     */
    public final void removeLayerListener(LayerListener ml) {
        if (ml == null) {
            return;
        }
        synchronized (layerListeners) {
            layerListeners.remove(ml);
        }
    }

    /**
     * returns the set of watched LayerListeners on the DataSetList.
     */
    public final LayerListener[] getLayerListeners() {
        synchronized (layerListeners) {
            return layerListeners.toArray(new LayerListener[0]);
        }
    }

    // ---------------------------------------
    // - Send events
    // ---------------------------------------

    public final void showingDataSetPopup(JPopupMenu popup, DataSetListItem highlighted) {
        DataSetPopupListener[] listeners0 = null;
        synchronized (popupListeners) {
            listeners0 = popupListeners.toArray(new DataSetPopupListener[0]);
        }
        for (int i = 0; i < listeners0.length; i++) {
            // A listener that throws is logged and the remaining listeners are still called.
            try {
                listeners0[i].showingDataSetPopup(popup, highlighted);
            } catch (RuntimeException e) {
                Message.printError("DataSetList", e,
                        "Error while sending dataset-popup event");
            }
        }
    }

    /**
     * Sends an event to the registered listeners.
     *
     * @param eventType The type of the event.
     * @param item      The dataset list item concerned by the event.
     */
    protected final void fireEvent(int eventType, DataSetListItem item) {
        // No events are sent while updating
        if (updating) {
            // While updating, events are dropped rather than queued; setUpdating(false) sends a
            // single items-changed event in their place.
            return;
        }
        Listener[] listeners0 = null;
        synchronized (listeners) {
            // Listeners are copied under the lock and called outside it, so a listener may add or
            // remove listeners during its callback.
            listeners0 = listeners.toArray(new Listener[0]);
        }
        for (int i = 0; i < listeners0.length; i++) {
            try {
                // Codes 1, 3, 5 and 21 are used only inside this class; any code not listed here,
                // such as ITEM_OVERVIEW_CHANGED, reaches no listener.
                if (eventType == 1) {
                    // Selection changed
                    listeners0[i].changedSelectedItem(this, item);
                } else if (eventType == 21) {
                    // Recordable changed
                    listeners0[i].changedRecordableItem(this, item);
                } else if (eventType == ITEM_VISIBILITY_CHANGED) {
                    listeners0[i].changedItem(this, eventType, item);
                } else if (eventType == ITEM_SELECTABILITY_CHANGED) {
                    listeners0[i].changedItem(this, eventType, item);
                } else if (eventType == ITEM_ISOLATED_CHANGED) {
                    listeners0[i].changedItem(this, eventType, item);
                } else if (eventType == ITEM_COLLAPSED_CHANGED) {
                    listeners0[i].changedItem(this, eventType, item);
                } else if (eventType == ITEM_PRIMARY_CHANGED) {
                    listeners0[i].changedPrimaryItem(this, item);
                } else if (eventType == ITEM_DIMMED_CHANGED) {
                    listeners0[i].changedItem(this, eventType, item);
                } else if (eventType == ITEM_LOCKED_CHANGED) {
                    listeners0[i].changedItem(this, eventType, item);
                } else if (eventType == ITEM_LEGEND_CHANGED) {
                    listeners0[i].changedItem(this, eventType, item);
                } else if (eventType == ITEM_CONTEXT) {
                    listeners0[i].showContextMenu(this, item, component, mouseX, mouseY);
                } else if (eventType == 3) {
                    // Item moved
                    listeners0[i].moved(this, item);
                } else if (eventType == ITEM_SAVE) {
                    listeners0[i].save(this, item);
                } else if (eventType == 5) {
                    // Items changed
                    listeners0[i].changedItems(this);
                } else if (eventType == ITEM_DATASET_IN_EXTENSIONS) {
                    listeners0[i].changedItem(this, eventType, item);
                }
            } catch (AbstractMethodError e) {
                Message.printError("DataSetList", e,
                        "Error while sending datasetlist event");
                Message.printError("DataSetList", "Offending class : " + listeners0[i].getClass().getCanonicalName());
            } catch (RuntimeException e) {
                Message.printError("DataSetList", e,
                        "Error while sending datasetlist event");
            }
        }
    }

    /**
     * Returns the viewport component associated with the datasetList
     */
    public final I_ViewportComponent getViewportComponent() {
        return viewportComponent;
    }

    /**
     * Sets the viewport component to be associated with the datasetList
     */
    public final void setViewportComponent(I_ViewportComponent viewportComponent) {
        this.viewportComponent = viewportComponent;
        // The list receives the startRendering and stopRendering calls of the viewport's render
        // controller; a null argument throws here.
        this.viewportComponent.getViewport().getRenderController().addListener(this);
    }

    /**
     * Reads a legend file (*.olg), and sets this legend to the passed dataSetItem's dataset, then
     * triggers an ITEM_LEGEND_CHANGED event.
     */
    private void applyLegendFile(DataSetItem item, File legendFile) {
        Legend legend = null;
        try {
            // The legend is read before the dataset is touched, so a file that fails to read
            // leaves the dataset unchanged; the event is sent only on success.
            legend = LegendStore.readLegend(legendFile.getPath());
            item.getDataSet().setLegendFileName(legendFile.getPath());
            item.getDataSet().setLegend(legend);

            fireEvent(DataSetList.ITEM_LEGEND_CHANGED, item);

        } catch (Exception e) {
            Message.printError(DataSetList.class.getSimpleName(), e, "Error while applying "
                    + "legend.");
        }
    }

    // ---------------------------------------
    // Drag and drop
    // ---------------------------------------

    public final void dragGestureRecognized(DragGestureEvent dge) {
        // The drag carries the name of the selected item; a press selects the item before a drag
        // gesture can be recognised.
        if (getSelected() == null) {
            // No item clicked
            return;
        }

        if (getSelected().getDataSet() != null) {
            String path = getSelected().getDataSet().getDataSetName();
            StringSelection selection = new StringSelection(path);

            // The initial cursor shows no drop allowed; the source-side dragEnter replaces it
            // based on the drop action.
            dragSource.startDrag(dge, DragSource.DefaultLinkNoDrop, selection, this);
        }
    }

    public final void dragDropEnd(DragSourceDropEvent dsde) {
        // dragDropEnd is the source-side end of every drag started by this list, wherever it was
        // dropped; in-list reordering is done from here, and drop() only accepts the string
        // flavour.
        handleDrop(dsde.getDragSourceContext().getTransferable(), dsde.getLocation());
    }

    /**
     * Handles drop events
     */
    @SuppressWarnings("unchecked")
    private void handleDrop(Object data, Point point) {
        // The point is converted in place from screen coordinates to component coordinates.
        SwingUtilities.convertPointFromScreen(point, component);
        try {
            // A StringSelection is the transferable built in dragGestureRecognized, so this is a
            // drag from within the list; the synthetic event carries only the drop position, and
            // mouseReleased reads its y and popup flag.
            if (data instanceof StringSelection) {
                // String indicates that the item was dragged from within the list.
                MouseEvent renderingMouseEvent = new MouseEvent(
                        component,
                        MouseEvent.MOUSE_DRAGGED,
                        System.currentTimeMillis(),
                        MouseEvent.BUTTON1_MASK,
                        (int)point.getX(),
                        (int)point.getY(),
                        1,
                        false);
                this.mouseReleased(renderingMouseEvent);
                return;
            } else if (data instanceof List) {
                // The first file decides the handling: an .olg file applies a legend to the item
                // under the pointer and the other files are ignored; otherwise the whole list goes
                // to every drop listener. Drop-file extension listeners are not consulted here.
                List list = (List)data;
                // The drop contains one or many files
                File legendFile = (File)list.get(0);
                if (Files.hasExtension(legendFile.getPath(), "olg")) {
                    applyLegendFile(dragItem, legendFile);
                } else {
                    if (list != null && dropListeners != null) {
                        for (DropListener l : dropListeners) {
                            DropListener listener = l;
                            // Pass the dropped files to the listener.
                            // Listeners are in charge of checking if data is valid and what
                            // to do with it.
                            listener.dropFiles(list);
                        }
                    }
                }
                // Drag state is cleared after a file drop so the next paint shows no drag
                // highlight.
                dragItem = pressedItem = null;
                refreshDisplay();
            } else {
                Message.printWarning("DataSetList", "Drop data of unknown type : "
                    + data.getClass().getCanonicalName());
            }
        } catch (Exception ie) {
            Message.printError("DataSetList", ie, "Error while executing drop.");
        } finally {
            // The list is repainted even when the drop failed or had an unknown type.
            refreshDisplay();
        }
    }

    public final void dragEnter(DragSourceDragEvent dsde) {
        DragSourceContext context = dsde.getDragSourceContext();

        int dropAction = dsde.getDropAction();
        // When several actions are allowed the cursor preference is copy, then move, then link.
        if ((dropAction & DnDConstants.ACTION_COPY) != 0) {
            context.setCursor(DragSource.DefaultCopyDrop);
        } else if ((dropAction & DnDConstants.ACTION_MOVE) != 0) {
            context.setCursor(DragSource.DefaultMoveDrop);
        } else if ((dropAction & DnDConstants.ACTION_LINK) != 0) {
            context.setCursor(DragSource.DefaultLinkDrop);
        } else {
            context.setCursor(DragSource.DefaultMoveNoDrop);
        }
    }

    public final void dragExit(DragSourceEvent dse) {
        DragSourceContext context = dse.getDragSourceContext();
        context.setCursor(DragSource.DefaultMoveNoDrop);
    }

    public final void dragOver(DragSourceDragEvent dsde) {
    }

    public final void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public final void dragEnter(DropTargetDragEvent dtde) {
        // File lists are accepted as a copy and strings as a move; other flavours are neither
        // accepted nor rejected here. mouseMoved updates the stored pointer position and the
        // cursor.
        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
            MouseEvent renderingMouseEvent = new MouseEvent(
                    component,
                    MouseEvent.MOUSE_DRAGGED,
                    System.currentTimeMillis(),
                    MouseEvent.BUTTON1_MASK,
                    dtde.getLocation().x,
                    dtde.getLocation().y,
                    1,
                    false);
            this.mouseMoved(renderingMouseEvent);
        } else if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            dtde.acceptDrag(DnDConstants.ACTION_MOVE);
            MouseEvent renderingMouseEvent = new MouseEvent(
                    component,
                    MouseEvent.MOUSE_DRAGGED,
                    System.currentTimeMillis(),
                    MouseEvent.BUTTON1_MASK,
                    dtde.getLocation().x,
                    dtde.getLocation().y,
                    1,
                    false);
            this.mouseMoved(renderingMouseEvent);
        }
    }

    /**
     * The synthetic release uses the stored press position, so the vertical distance is 0 and no
     * item is moved; it only clears dragItem and repaints.
     */
    public final void dragExit(DropTargetEvent dte) {
        // Reset the drag state as if the mouse were released at the last position
        MouseEvent renderingMouseEvent = new MouseEvent(
                component,
                MouseEvent.MOUSE_DRAGGED,
                System.currentTimeMillis(),
                MouseEvent.BUTTON1_MASK,
                mouseX,
                mouseY,
                1,
                false);
        this.mouseReleased(renderingMouseEvent);
    }

    public final void dragOver(DropTargetDragEvent dtde) {
        // Forwarding to mouseDragged lets the item under the pointer become the highlighted drop
        // target while something is dragged over the list.
        if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            dtde.acceptDrag(DnDConstants.ACTION_COPY);
            MouseEvent renderingMouseEvent = new MouseEvent(
                    component,
                    MouseEvent.MOUSE_DRAGGED,
                    System.currentTimeMillis(),
                    MouseEvent.BUTTON1_MASK,
                    dtde.getLocation().x,
                    dtde.getLocation().y,
                    1,
                    false);
            this.mouseDragged(renderingMouseEvent);
        } else if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            dtde.acceptDrag(DnDConstants.ACTION_MOVE);
            MouseEvent renderingMouseEvent = new MouseEvent(
                    component,
                    MouseEvent.MOUSE_DRAGGED,
                    System.currentTimeMillis(),
                    MouseEvent.BUTTON1_MASK,
                    dtde.getLocation().x,
                    dtde.getLocation().y,
                    1,
                    false);
            this.mouseDragged(renderingMouseEvent);
        }
    }

    public final void drop(DropTargetDropEvent dtde) {
        // The string flavour is tested first because drags from within the list carry a string;
        // reordering happens in dragDropEnd, not here.
        if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            dtde.acceptDrop(DnDConstants.ACTION_MOVE);
            dtde.dropComplete(true);
        } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
            List list = null;
            Point point = null;
            try {
                list = (List)dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                point = dtde.getLocation();
            } catch (UnsupportedFlavorException ufe) {
                ufe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // dropComplete is called in the finally block before the files are handled, so the
                // drag source is released even when reading the transfer data fails.
                dtde.dropComplete(list != null);
            }
            if (list != null) {
                handleDrop(list, point);
            }
        } else {
            dtde.rejectDrop();
            dtde.dropComplete(false);
        }
    }

    public final void dropActionChanged(DropTargetDragEvent dtde) {
    }

    /**
     * Not implemented.
     */
    public final void startRendering() {
    }

    /**
     * Marks the dataset items, and model items for model layers, of the given layers as waiting,
     * and stores the rendering context on them.
     */
    public final void startRendering(Layer[] layers, RenderController.Interruptible item) {
        for (Layer layer: layers) {
            Layer l = layer;
            // Update state of matched dataset item
            DataSetItem item0 = find(l.getDataSetName());
            if (item0 != null) {
                // Update item
                item0.setRenderingContext(item, l);
                // Pre-set dataset waiting state
                item0.setWaiting(true);
                // If Model layer, then set model waiting state as well
                if (l instanceof ModelLayer) {
                    ModelLayer ml = (ModelLayer)l;
                    ModelItem mi = item0.findModelItem(ml.getModelId());
                    if (mi != null) {
                        mi.setRenderingContext(item, l);
                        mi.setWaiting(true);
                    } else {
                        Message.printWarning("DataSetList", "Rendering contained a layer for model " +
                            ml.getModelId() + " of dataset " + item0.getDataSetName() + " but there was no corresponding ModelItem.");
                    }
                }
            }
        }
    }

    /**
     * Uses the list of layers to find the corresponding DataSetItem, and clears the
     * rendering context and waiting state on that DataSetItem. Also applies this to a ModelItem
     * if applicable.
     */
    public final void stopRendering(Layer[] layers) {
        for (Layer layer: layers) {
            Layer l = layer;
            // Update state of matched dataset item
            DataSetItem item0 = find(l.getDataSetName());
            if (item0 != null) {
                // Update item
                item0.setRenderingContext(null, null);
                // Reset dataset waiting state
                item0.setWaiting(false);
                // If Model layer, then reset model waiting state as well
                if (l instanceof ModelLayer) {
                    ModelLayer ml = (ModelLayer)l;
                    ModelItem mi = item0.findModelItem(ml.getModelId());
                    if (mi != null) {
                        mi.setRenderingContext(null, null);
                        mi.setWaiting(false);
                    } else {
                        Message.printWarning("DataSetList", "Rendering contained a layer for model " +
                            ml.getModelId() + " of dataset " + item0.getDataSetName() + " but there was no corresponding ModelItem.");
                    }
                }
            }
        }
    }

    public final void stopRendering() {
        for (DataSetItem item: items) {
            DataSetItem dataSetItem = item;
            // Update item
            dataSetItem.setRenderingContext(null, null);
            // Reset dataset waiting state
            dataSetItem.setWaiting(false);
            // Classification rows are not reset here.
            for (ModelItem modelItem: dataSetItem.getModelItems()) {
                ModelItem mi = modelItem;
                mi.setRenderingContext(null, null);
                mi.setWaiting(false);
            }
        }

        component.setCursor(null);
    }

    public final void cancelRendering(DataSetItem item) {
        RenderController.Interruptible render_item = item.getRenderInterruptible();
        Layer render_layer = item.getRenderLayer();

        if (render_item != null) {
            render_item.interruptRendering(render_layer);
        }
        // After interrupting, the dataset item is hidden and repainted only when its visibility
        // actually changed; the model-row variant below neither hides nor repaints.
        boolean changed = item.setVisible(false);
        if (changed) {
            refreshDisplay();
        }
    }

    public final void cancelRendering(ModelItem mi) {
        if (mi != null) {
            RenderController.Interruptible render_item = mi.getRenderInterruptible();
            Layer render_layer = mi.getRenderLayer();
            if (render_item != null) {
                render_item.interruptRendering(render_layer);
            }
        }
    }

    // ---------------------------------------
    // Mouse actions and dragging
    // ---------------------------------------

    public final void mousePressed(MouseEvent e) {
        this.mouseX = e.getX();
        this.mouseY = e.getY();
        // The press position is kept for the drag distance test in mouseReleased and for placing
        // the context menu.
        this.pressedItem = findItem(mouseX, mouseY);
        this.dragItem = null;
        if (pressedItem == null) {
            return;
        }
        try {
            // A failing click is logged and the busy cursor cleared so the list does not stay in a
            // busy state.
            pressedItem.handleClick(mouseX, mouseY);
        } catch (Exception ex) {
            Message.printError("DataSetList", ex, "Error while selecting dataset item");
            CursorManager.clearBusyCursor();
        }
        // Swing reports the popup trigger on press on some platforms and on release on others, so
        // both handlers check it.
        if (e.isPopupTrigger()) {
            fireEvent(ITEM_CONTEXT, pressedItem);
        }
    }

    public final void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            // The popup is placed on the item under the press position, not the release position.
            pressedItem = this.findItem(mouseX, mouseY);
            if (pressedItem != null) {
                fireEvent(ITEM_CONTEXT, pressedItem);
                return;
            }
            return;
        }
        int newPosY = e.getY();
        // A release counts as a move only when it is more than 10 pixels above or below the press;
        // pressed at y 40, a release at 52 moves the item and one at 48 does not.
        if (Math.abs(newPosY - mouseY) > 10) {
            // Move item
            if (dragItem == null) {
                // No item
                refreshDisplay();
                return;
            }
            // Here dragItem is the drop target and pressedItem the item being moved; the move is
            // abandoned if either is missing from the list or both are the same item.
            int index0 = items.indexOf(dragItem);
            if (index0 < 0) {
                // Index not found
                refreshDisplay();
                return;
            }
            if (pressedItem == null) {
                // No item
                refreshDisplay();
                return;
            }
            int index1 = items.indexOf(pressedItem);
            if (index1 < 0) {
                // Index not found
                refreshDisplay();
                return;
            }
            if (index0 == index1) {
                // Same item
                refreshDisplay();
                return;
            }
            // The pressed item is taken out and reinserted at the drop target's index. With [A, B,
            // C, D], dragging A onto C gives [B, C, A, D], so a downward move lands after the
            // target; dragging D onto B gives [A, D, B, C], so an upward move lands before it.
            if (index0 < index1) {
                items.remove(index1);
                items.add(index0, pressedItem);
            } else {
                items.remove(index1);
                items.add(index0, pressedItem);
            }
            // validateSelection sends the items-changed event before the moved event is sent.
            validateSelection();
            // Item moved
            fireEvent(3, pressedItem);
            // pressedItem is cleared only after an actual move; a short release keeps it until the
            // next click or press.
            pressedItem = null;
        }
        dragItem = null;
        refreshDisplay();
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
    }

    public final void mouseDragged(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();
        if (x < component.getX()
                || x > component.getX() + component.getWidth()
                || y < component.getY()
                || y > component.getY() + component.getHeight()) {
            dragItem = null;
        }
        DataSetItem item = findItem(x, y);
        // Over a gap between items the previous drop target is kept.
        if (item == null) {
            // No item found
            return;
        }
        if (item == dragItem) {
            // Same item
            return;
        }
        dragItem = item;
        // Repaints happen only when the drop target changes.
        refreshDisplay();
    }

    public final void mouseMoved(MouseEvent e) {
        // The position is stored for the context menu and for the synthetic release sent by the
        // drop-target dragExit.
        this.mouseX = e.getX();
        this.mouseY = e.getY();
        // Just update cursor
        DataSetItem item = findItem(mouseX, mouseY);
        if (item == null) {
            // No item found
            return;
        }
        try {
            Cursor c = item.getCursorAt(mouseX, mouseY);
            if (c != null) {
                component.setCursor(c);
            } else {
                component.setCursor(null);
            }
        } catch (Exception ex) {
            Message.printError("DataSetList", ex, "Error while selecting dataset item");
            CursorManager.clearBusyCursor();
        }
        if (e.isPopupTrigger()) {
            fireEvent(ITEM_CONTEXT, pressedItem);
        }
    }

    // ---------------------------------------
    // Animation timer
    // ---------------------------------------

    public final void actionPerformed(ActionEvent e) {
        if (e.getSource() == getAnimationTimer()) {
            boolean waiting = false;

            for (DataSetItem setListItem: this.items) {
                DataSetItem item = setListItem;
                // The scan stops at the first waiting item; idle ticks cost only this scan, and
                // repaints happen only while some item is waiting.
                waiting = waiting || item.isWaiting();

                if (waiting) {
                    break;
                }
            }
            if (waiting) {
                refreshDisplay();
            }
            return;
        }
    }

    /**
     * Sets the updating flag. While it is set no events are sent; when it is cleared,
     * listeners are told that the items changed and the display is refreshed.
     */
    public final void setUpdating(boolean v) {
        // Set value
        updating = v;
        // If no longer updating, refresh list
        if (updating == false) {
            // Clearing the flag always sends items-changed, even when the list was not updating.
            fireEvent(5, null);
            refreshDisplay();
        }
    }

}
