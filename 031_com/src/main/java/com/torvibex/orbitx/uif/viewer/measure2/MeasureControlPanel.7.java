package com.torvibex.orbitx.uif.viewer.measure2;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorProperties;
import com.torvibex.orbitx.uif.viewer.measure2.model.ExportObject;
import com.torvibex.orbitx.uif.viewer.measure2.model.ExportTableModel;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.tablemodel.SortedTableModel;
import com.torvibex.tool.ui.OrbitComponents;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeListener;

/**
 * Control panel for the measure tool. It shows the same sub panels either docked in contentPanel
 * or in a floating dialog, depending on busy2.
 */
public final class MeasureControlPanel implements DataSetList.Listener, MeasurePanelListener,
        Hover3DPreferences.ChangeListener, Hover3DPreferences.ChangeListener2,
        ToolAction.Listener,
        ActionListener, ItemListener, KeyListener, MouseListener, MouseMotionListener,
        WindowListener,
        ChangeListener {

    private UIFDesktop desktop;
    private MeasureManager measureManager;
    private int measureIndex;
    private JPanel contentPanel;
    private JButton stopButton;
    private JPanel progressPanel;


    private JDialog dialog;
    private boolean busy2;
    private ToolAction restartAction;

    private ToolAction areaAction;
    private ToolAction clearAction2;

    private JLabel infoLabel;

    private JComboBox<ItemHolder> dataSetComboBox;
    private JTable exportTable;

    private ExportTableModel exportTableModel;
    private SortedTableModel sortedTableModel;


    private JPanel topPanel;
    private JPanel exportPanel;
    private JPanel objectsPanel;
    private JPanel detachPanel;
    private JPanel linearReferencePanel;
    private JPanel debugPanel;
    private JPanel actionPanel;
    private JPanel floatingPanel;

    // Places the sub panels either in the floating dialog or in the docked content panel.
   private void arrangePanels() {
        if (busy2) {
            detachPanel.setVisible(true);
            actionPanel.setVisible(false);
            // getMeasureDialog builds floatingPanel on its first call, so it must run before
            // floatingPanel is touched below.
            JDialog dialog = getMeasureDialog();
            dialog.setPreferredSize(new Dimension(205, 800));
            {
                Point location = dialog.getLocation();
                // A location of null or (0,0) counts as never placed. The dialog then opens 30 px
                // right of and 100 px below the view's top-left corner, e.g. a view at (400,200)
                // puts the dialog at (430,300).
                if (location == null || (location.x == 0 && location.y == 0)) {
                    MapViewer[] viewers = measureManager.getViewers();
                    if (viewers.length > 0) {

                        // Only the first viewer is used as the anchor. getLocationOnScreen throws
                        // if the component is not showing, so placement is skipped until it is.
                        Component viewCC = viewers[0].getViewComponent().getComponent();
                        if (viewCC.isShowing()) {
                            Point p = viewCC.getLocationOnScreen();
                            dialog.setLocation(p.x + 30, p.y + 100);
                        }
                    }
                }
            }
            // Adding a component to a container removes it from its old parent. Moving topPanel
            // and the others here empties contentPanel, which is why contentPanel is also
            // revalidated.
            floatingPanel.removeAll();
            floatingPanel.add(topPanel, VerticalLayout.place(0, true));
            floatingPanel.add(linearReferencePanel, VerticalLayout.place(10, true));
            floatingPanel.add(exportPanel, VerticalLayout.place(10, true));
            floatingPanel.add(objectsPanel, VerticalLayout.place(10, true));
            // The debug panel is added only when the setting reads "true", ignoring case. A
            // missing setting defaults to "false".
            if (Settings.get(Settings.DEBUG_MAARTEN2, "false").equalsIgnoreCase("true")) {
                floatingPanel.add(debugPanel, VerticalLayout.place(10, true));
            }
            floatingPanel.revalidate();
            floatingPanel.repaint();

            contentPanel.revalidate();
            contentPanel.repaint();

            // Pack after the panels are added so the 205x800 preferred size and the new content
            // both take effect before showing.
            dialog.pack();
            dialog.setVisible(true);
        } else {
            detachPanel.setVisible(false);
            actionPanel.setVisible(true);
            contentPanel.removeAll();
            contentPanel.add(topPanel, VerticalLayout.place(0, true));
            contentPanel.add(linearReferencePanel, VerticalLayout.place(5, true));
            contentPanel.add(exportPanel, VerticalLayout.place(5, true));
            contentPanel.add(objectsPanel, VerticalLayout.place(5, true));
            if (Settings.get(Settings.DEBUG_MAARTEN2, "false").equalsIgnoreCase("true")) {
                contentPanel.add(debugPanel, VerticalLayout.place(5, true));
            }
            contentPanel.revalidate();
            contentPanel.repaint();

            if (getMeasureDialog() != null) {
                getMeasureDialog().setVisible(false);
            }
        }
    }

    public final void switchedViewportMode() {
        {
            updateMeasureLabel(measureIndex);
        }

        enabledButtons();
    }

    private void updateMeasureLabel(int index) {
        // The label may not exist yet when this is called, so the call is ignored until then.
        if (infoLabel == null) {
            return;
        }
        infoLabel.setText(ViewCursorProperties.getMeasureLabel(index));
    }

    private JDialog getMeasureDialog() {
        // The dialog and its floatingPanel are created once and reused. The window listener is
        // therefore registered only once.
        if (dialog == null) {
            floatingPanel = OrbitComponents.createPanel(new VerticalLayout(5, 0.5F));
            floatingPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

            Component parent;
            MapViewer[] viewers = measureManager.getViewers();
            if (viewers.length > 0) {
                parent = viewers[0].getViewComponent().getComponent();
            } else {
                parent = MessageDialog.getDefaultFrame();
            }
            dialog = OrbitComponents.createDialog(Components.getParentFrame(parent));

            dialog.getContentPane().add(floatingPanel);
            dialog.addWindowListener(this);
        }
        // The title is set on every call, not only when the dialog is created.
        dialog.setTitle(Settings.getLanguage("core_uif.measure.window.title", "Measure"));
        return dialog;
    }



    /**
     * Each array becomes its own centred row with a 2 px gap between buttons. An empty array still
     * adds an empty row.
     */
    private static JPanel createToolbarPanel(ToolAction[] actions, ToolAction[] actions2, ToolAction[] actions3) {
        final int GAP2 = 2;
        JPanel panel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, GAP2, 0));
        for (int i = 0; i < actions.length; i++) {
            panel.add(actions[i].createButton());
        }
        JPanel panel2 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, GAP2, 0));
        for (int i = 0; i < actions2.length; i++) {
            panel2.add(actions2[i].createButton());
        }
        JPanel panel3 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, GAP2, 0));
        for (int i = 0; i < actions3.length; i++) {
            panel3.add(actions3[i].createButton());
        }

        JPanel parentPanel = OrbitComponents.createPanel(new VerticalLayout());
        parentPanel.add(panel, VerticalLayout.place(0, true));
        parentPanel.add(panel2, VerticalLayout.place(0, true));
        parentPanel.add(panel3, VerticalLayout.place(0, true));
        return parentPanel;
    }

    private JPanel createExportSidebar(ToolAction[] actions, ToolAction[] actions2) {
        JPanel panel;
        final int GAP2 = 2;

        panel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, GAP2, 0));
        for (int i = 0; i < actions.length; i++) {
            panel.add(actions[i].createButton());
        }
        JPanel panel2 = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, GAP2, 0));
        for (int i = 0; i < actions2.length; i++) {
            panel2.add(actions2[i].createButton());
        }
        // This assigns the table and model fields as a side effect. It must run before
        // refreshExportTable or refreshTableModels is used.
        exportTableModel = new ExportTableModel(measureManager.getExportMeasurement());
        sortedTableModel = new SortedTableModel(exportTableModel);
        exportTable = OrbitComponents.createTable(sortedTableModel);

        sortedTableModel.setTable(exportTable);

        exportTable.addMouseListener(this);
        exportTable.addKeyListener(this);
        // Only one row can be selected, so refreshExportTable's single-row selection is the full
        // selection.
        exportTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        exportTableModel.setWidthTable(exportTable);

        JScrollPane scrollPane2 = OrbitComponents.createScrollPane(exportTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        Components.setPreferredHeight(scrollPane2, 120);
        Components.setPreferredWidth(scrollPane2, 150);

        JPanel sidebarPanel = OrbitLookAndFeel.createSideBarPanel();
        sidebarPanel.add(panel, VerticalLayout.place(0, true));
        sidebarPanel.add(panel2, VerticalLayout.place(0, true));
        sidebarPanel.add(scrollPane2, VerticalLayout.place(0, true));
        return sidebarPanel;
    }

    /**
     * The base model is notified first, then the sorted wrapper that reads from it.
     */
    private void refreshTableModels() {
        exportTableModel.fireTableDataChanged();
        sortedTableModel.fireTableDataChanged();
    }

    @Override
    public final void refreshExportTable() {
        refreshTableModels();
        ExportObject eo;
        eo = measureManager.getSelectedExportObject();

        // With no selected object, or no row with a matching id, the current table selection is
        // left as it is and the table is only repainted.
        if (eo != null) {
            ArrayList<ExportObject> exportObjectList = exportTableModel.getData();
            for (int i = 0; i < exportObjectList.size(); i++) {

                ExportObject line;
                line = exportObjectList.get(i);
                if (line.getId() == eo.getId()) {
                    // Model rows are shown in sorted order, so the model index must be mapped to
                    // the view index before selecting or scrolling.
                    int i2 = sortedTableModel.getSortedRowIndex(i);

                    exportTable.setRowSelectionInterval(i2, i2);
                    exportTable.revalidate();
                    exportTable.repaint();
                    exportTable.scrollRectToVisible(new Rectangle(exportTable.getCellRect(i2, 0, true)));
                    return;

                }
            }
        }
        exportTable.revalidate();
        exportTable.repaint();

    }

    @Override
    public final void refreshLinearReferencing() {
        ItemHolder selectedItem;
        selectedItem = (ItemHolder) dataSetComboBox.getSelectedItem();
        // Both an empty selection and an item holding null clear the linear reference data set.
        // Any other object is cast to DataSet.
        if (selectedItem == null) {
            measureManager.setLinearReferenceDataSet(null, null);
        } else {
            Object o = selectedItem.getObject();
            if (o == null) {
                measureManager.setLinearReferenceDataSet(null, null);
            } else {
                measureManager.setLinearReferenceDataSet((DataSet) o, null);
            }
        }


        // These run after the data set change so they see the new reference.
        setClipControlsEnabled();
        checkReferenceLine();
    }

}
