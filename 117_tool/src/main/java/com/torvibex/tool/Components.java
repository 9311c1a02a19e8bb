package com.torvibex.tool;

import com.torvibex.tool.layout.ItemHolder;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;

/**
 * Swing component utilities: sizes, borders, window placement, table scrolling and simple
 * aligned containers.
 */
public final class Components {

    /**
     * Constructor.
     */
    private Components() {
    }

    // ------------------------------------------------------------------
    // Sizes
    // ------------------------------------------------------------------

    /**
     * Fixes the preferred width of a component; the preferred height stays as it is now.
     * @param component The component.
     * @param width Preferred width in pixels.
     */
    public static void setPreferredWidth(JComponent component, int width) {
        Dimension size = component.getPreferredSize();
        component.setPreferredSize(new Dimension(width, size.height));
    }

    /**
     * Fixes the preferred height of a component; the preferred width stays as it is now.
     * @param component The component.
     * @param height Preferred height in pixels.
     */
    public static void setPreferredHeight(JComponent component, int height) {
        Dimension size = component.getPreferredSize();
        component.setPreferredSize(new Dimension(size.width, height));
    }

    /**
     * Fixes the minimum width of a component; the minimum height stays as it is now.
     * @param component The component.
     * @param width Minimum width in pixels.
     */
    public static void setMinimumWidth(JComponent component, int width) {
        Dimension size = component.getMinimumSize();
        component.setMinimumSize(new Dimension(width, size.height));
    }

    // ------------------------------------------------------------------
    // Borders and state
    // ------------------------------------------------------------------

    /**
     * Adds a border around the current border of a component.
     * @param component The component.
     * @param border The outer border.
     */
    public static void addBorder(JComponent component, Border border) {
        Border current = component.getBorder();
        component.setBorder(current == null ? border : new CompoundBorder(border, current));
    }

    /**
     * Adds an empty space at the left of a component, around its current border.
     * @param component The component.
     * @param left Width of the space in pixels.
     * @param <T> Component type.
     * @return The same component.
     */
    public static <T extends JComponent> T addLeftBorder(T component, int left) {
        addBorder(component, new EmptyBorder(0, left, 0, 0));
        return component;
    }

    /**
     * Sets a titled border on a component.
     * @param component The component.
     * @param title The title.
     */
    public static void setTitledBorder(JComponent component, String title) {
        component.setBorder(BorderFactory.createTitledBorder(title));
    }

    /**
     * Enables or disables a component and all components inside it.
     * @param component The component.
     * @param enabled True to enable.
     */
    public static void setEnabled(Component component, boolean enabled) {
        component.setEnabled(enabled);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setEnabled(child, enabled);
            }
        }
    }

    /**
     * Adapts a split pane to the look of the platform: the divider follows the mouse while
     * dragging, and on macOS the pane draws no border of its own.
     * @param splitPane The split pane.
     */
    public static void adjustToPlatform(JSplitPane splitPane) {
        splitPane.setContinuousLayout(true);
        if (Platform.isOSX()) {
            splitPane.setBorder(BorderFactory.createEmptyBorder());
        }
    }

    // ------------------------------------------------------------------
    // Creation
    // ------------------------------------------------------------------

    /**
     * Creates a tool bar that can not be dragged out of its container.
     * @return The tool bar.
     */
    public static JToolBar createToolBar() {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        return toolBar;
    }

    /**
     * Puts buttons in a new button group, so at most one is selected.
     * @param buttons The buttons.
     * @return The group.
     */
    public static ButtonGroup createButtonGroup(AbstractButton... buttons) {
        ButtonGroup group = new ButtonGroup();
        for (AbstractButton button : buttons) {
            group.add(button);
        }
        return group;
    }

    /**
     * Finds the item holder with a given object (or title) in a combo box model.
     * @param model The model, holding ItemHolder elements.
     * @param byTitle True to compare the titles, false to compare the objects.
     * @param value The object or title to find, may be null.
     * @return Index of the first matching element, or -1.
     */
    public static int findItemHolder(ComboBoxModel<?> model, boolean byTitle, Object value) {
        for (int i = 0; i < model.getSize(); i++) {
            Object element = model.getElementAt(i);
            if (element instanceof ItemHolder) {
                ItemHolder holder = (ItemHolder) element;
                Object key = byTitle ? holder.getTitle() : holder.getObject();
                if (value == null ? key == null : value.equals(key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------
    // Aligned containers
    // ------------------------------------------------------------------

    /**
     * Puts components in a row, placed in the width of the row by an alignment.
     * @param insets Empty space around the row, may be null.
     * @param alignment 0 for left, 0.5 for centre, 1 for right; also places the components
     * vertically when they keep their preferred height.
     * @param preferredSize True to keep the preferred heights, false to stretch the components
     * to the row height.
     * @param components The components.
     * @return A transparent panel with the row.
     */
    public static JPanel assembleRow(Insets insets, float alignment, boolean preferredSize, JComponent... components) {
        return assemble(insets, true, alignment, true, alignment, preferredSize, components);
    }

    /**
     * Puts components in a column, placed in the height of the column by an alignment.
     * @param insets Empty space around the column, may be null.
     * @param alignment 0 for top, 0.5 for centre, 1 for bottom; also places the components
     * horizontally when they keep their preferred width.
     * @param preferredSize True to keep the preferred widths, false to stretch the components to
     * the column width.
     * @param components The components.
     * @return A transparent panel with the column.
     */
    public static JPanel assembleColumn(Insets insets, float alignment, boolean preferredSize, JComponent... components) {
        return assemble(insets, false, alignment, preferredSize, alignment, true, components);
    }

    /**
     * Puts one component in a container, placed by an alignment on each axis.
     * @param component The component.
     * @param xAlignment 0 for left, 0.5 for centre, 1 for right.
     * @param xPreferred True to keep the preferred width, false to stretch to the width.
     * @param yAlignment 0 for top, 0.5 for centre, 1 for bottom.
     * @param yPreferred True to keep the preferred height, false to stretch to the height.
     * @return A transparent panel with the component.
     */
    public static JPanel assembleContainer(JComponent component, float xAlignment, boolean xPreferred, float yAlignment, boolean yPreferred) {
        return assemble(null, true, xAlignment, xPreferred, yAlignment, yPreferred, component);
    }

    /**
     * Builds a grid bag panel with the components on one line. On an axis where the components
     * keep their preferred size, empty cells before and after share the extra space by the
     * alignment; on the other axis the components are stretched.
     */
    private static JPanel assemble(Insets insets, boolean horizontal, float xAlignment, boolean xPreferred,
            float yAlignment, boolean yPreferred, JComponent... components) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);
        if (insets != null) {
            panel.setBorder(new EmptyBorder(insets));
        }
        double xa = Math.max(0.0, Math.min(1.0, xAlignment));
        double ya = Math.max(0.0, Math.min(1.0, yAlignment));
        int n = components.length;
        // Components take the cells 1..n of the line; cells 0 and n+1 (or the cells above and
        // below) hold the fillers.
        for (int i = 0; i < n; i++) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = horizontal ? i + 1 : 1;
            c.gridy = horizontal ? 1 : i + 1;
            c.weightx = xPreferred ? 0.0 : 1.0;
            c.weighty = yPreferred ? 0.0 : 1.0;
            c.fill = xPreferred ? (yPreferred ? GridBagConstraints.NONE : GridBagConstraints.VERTICAL)
                    : (yPreferred ? GridBagConstraints.HORIZONTAL : GridBagConstraints.BOTH);
            panel.add(components[i], c);
        }
        if (xPreferred) {
            addFiller(panel, 0, 1, xa, 0.0);
            addFiller(panel, horizontal ? n + 1 : 2, 1, 1.0 - xa, 0.0);
        }
        if (yPreferred) {
            addFiller(panel, 1, 0, 0.0, ya);
            addFiller(panel, 1, horizontal ? 2 : n + 1, 0.0, 1.0 - ya);
        }
        return panel;
    }

    /**
     * Adds an empty cell with weights to a grid bag panel.
     */
    private static void addFiller(JPanel panel, int x, int y, double weightx, double weighty) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.weightx = weightx;
        c.weighty = weighty;
        panel.add(Box.createRigidArea(new Dimension(0, 0)), c);
    }

    // ------------------------------------------------------------------
    // Windows
    // ------------------------------------------------------------------

    /**
     * Returns the window of a component.
     * @param component The component, or a window.
     * @return The window itself, the window containing the component, or null.
     */
    public static Window getParentWindow(Component component) {
        if (component == null) {
            return null;
        }
        return (component instanceof Window) ? (Window) component : SwingUtilities.getWindowAncestor(component);
    }

    /**
     * Returns the frame of a component: the frame itself, the frame containing it, or the frame
     * owning the dialog that contains it.
     * @param component The component, or a window.
     * @return The frame, or null.
     */
    public static Frame getParentFrame(Component component) {
        Window window = getParentWindow(component);
        while (window != null && !(window instanceof Frame)) {
            window = window.getOwner();
        }
        return (Frame) window;
    }

    /**
     * Returns the frame of a component when it is a JFrame.
     * @param component The component, or a window.
     * @return The JFrame, or null.
     */
    public static JFrame getParentJFrame(Component component) {
        Frame frame = getParentFrame(component);
        return (frame instanceof JFrame) ? (JFrame) frame : null;
    }

    /**
     * Centres a window over a component; on the screen when the component is null or not shown.
     * The window is kept on the screen.
     * @param parent The component to centre on, may be null.
     * @param window The window, with its final size.
     */
    public static void centerOn(Component parent, Window window) {
        window.setLocationRelativeTo(parent != null && parent.isShowing() ? parent : null);
    }

    /**
     * Centres a window on the screen.
     * @param window The window, with its final size.
     */
    public static void centerOnScreen(Window window) {
        window.setLocationRelativeTo(null);
    }

    // ------------------------------------------------------------------
    // Painting and tables
    // ------------------------------------------------------------------

    /**
     * Paints a component into a new image, also when it is not shown. A component without a size
     * gets its preferred size first.
     * @param component The component.
     * @return An ARGB image of the component.
     */
    public static BufferedImage paintToImage(JComponent component) {
        if (component.getWidth() <= 0 || component.getHeight() <= 0) {
            component.setSize(component.getPreferredSize());
        }
        layoutTree(component);
        BufferedImage image = new BufferedImage(Math.max(1, component.getWidth()), Math.max(1, component.getHeight()),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            component.printAll(g);
        } finally {
            g.dispose();
        }
        return image;
    }

    /**
     * Lays out a component and everything inside it.
     */
    private static void layoutTree(Component component) {
        if (component instanceof Container) {
            Container container = (Container) component;
            container.doLayout();
            for (Component child : container.getComponents()) {
                layoutTree(child);
            }
        }
    }

    /**
     * Scrolls a table so that its focused (lead) cell is visible.
     * @param table The table.
     */
    public static void scrollToFocusedCell(JTable table) {
        int row = table.getSelectionModel().getLeadSelectionIndex();
        int column = table.getColumnModel().getSelectionModel().getLeadSelectionIndex();
        if (row < 0 || row >= table.getRowCount()) {
            return;
        }
        if (column < 0 || column >= table.getColumnCount()) {
            column = 0;
        }
        table.scrollRectToVisible(table.getCellRect(row, column, true));
    }

    /**
     * Scrolls a table so that its selected rows are visible, the first one in any case.
     * @param table The table.
     * @param viewColumn Column (view index) to scroll to.
     */
    public static void scrollToSelectedRows(JTable table, int viewColumn) {
        int[] rows = table.getSelectedRows();
        if (rows.length == 0) {
            return;
        }
        int column = (viewColumn >= 0 && viewColumn < table.getColumnCount()) ? viewColumn : 0;
        Rectangle first = table.getCellRect(rows[0], column, true);
        Rectangle all = first.union(table.getCellRect(rows[rows.length - 1], column, true));
        table.scrollRectToVisible(all);
        table.scrollRectToVisible(first);
    }

    /**
     * Shows the column name as tool tip of each column header of a table, which helps when
     * names are cut off.
     * @param table The table.
     */
    public static void setColumnNameTooltips(final JTable table) {
        final JTableHeader header = table.getTableHeader();
        header.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int column = header.columnAtPoint(e.getPoint());
                header.setToolTipText(column < 0 ? null : table.getColumnName(column));
            }
        });
    }
}
