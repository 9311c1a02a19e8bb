package com.torvibex.app.ext.tracker;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * The tracker: follows the mouse pointer over the 2D map of the application and shows its
 * position in the coordinate system of the map and in a coordinate system the user gives (an EPSG
 * code). A click on the map records the position in the list of tracked positions. The coordinate
 * system and the tracked positions are kept in the workspace.
 */
public final class TrackerPanel {

    /** Name of the workspace key of the tracker. */
    private static final String KEY_TRACKER = "Tracker";
    /** Name of the workspace key of the target coordinate system. */
    private static final String KEY_CRS = "CRS";
    /** Name of the workspace key of one tracked position ("x;y" in the map). */
    private static final String KEY_POSITION = "Position";

    /** The application whose map is tracked. */
    private final Application application;
    /** The panel. */
    private final JPanel panel;
    /** The position of the pointer in the map. */
    private final JLabel mapPosition;
    /** The position of the pointer in the target coordinate system. */
    private final JLabel targetPosition;
    /** The target coordinate system. */
    private final JTextField crsField;
    /** The tracked positions: map x, y and target x, y. */
    private final DefaultTableModel positions;
    /** Empties the list of tracked positions. */
    private final JButton clearButton;
    /** The map positions of the tracked positions, in the order of the list. */
    private final java.util.ArrayList<Point2D.Double> tracked = new java.util.ArrayList<Point2D.Double>();

    /**
     * Create the tracker of the 2D map of an application and start following its pointer.
     * @param application the application
     */
    public TrackerPanel(Application application) {
        this.application = application;

        /* Current position, in the map and in the target coordinate system. */
        mapPosition = OrbitComponents.createLabel("-");
        targetPosition = OrbitComponents.createLabel("-");
        crsField = OrbitComponents.createTextField(8);
        crsField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshTargets();
            }
        });
        JPanel positionPanel = OrbitComponents.createPanel(new GridLayout(3, 2, 4, 2));
        positionPanel.add(OrbitComponents.createLabel(Settings.getLanguage("tracker.label.map", "Map")));
        positionPanel.add(mapPosition);
        positionPanel.add(OrbitComponents.createLabel(Settings.getLanguage("tracker.label.crs", "Coordinate system (EPSG)")));
        positionPanel.add(crsField);
        positionPanel.add(OrbitComponents.createLabel(Settings.getLanguage("tracker.label.target", "Position")));
        positionPanel.add(targetPosition);

        /* Tracked positions. */
        positions = new DefaultTableModel(new Object[] {"X", "Y", Settings.getLanguage("tracker.column.x", "X (EPSG)"),
            Settings.getLanguage("tracker.column.y", "Y (EPSG)")}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        JTable table = OrbitComponents.createTable(positions);
        clearButton = OrbitComponents.createButton(Settings.getLanguage("tracker.button.clear", "Clear"));
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearPositions();
            }
        });
        JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        buttonPanel.add(clearButton);

        panel = OrbitComponents.createPanel(new BorderLayout(4, 4));
        panel.add(positionPanel, BorderLayout.NORTH);
        panel.add(OrbitComponents.createScrollPane(table), BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);

        /* Follow the pointer over the map; a click tracks the position. */
        I_ViewportComponent map = application.getDesktop().getViewportComponent2D();
        MouseAdapter follower = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                showPosition(toMap(e));
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                showPosition(toMap(e));
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                addPosition(toMap(e));
            }
        };
        map.getComponent().addMouseListener(follower);
        map.getComponent().addMouseMotionListener(follower);
    }

    /**
     * @return the component of the tracker
     */
    public JComponent getComponent() {
        return panel;
    }

    /** The map position of a mouse event on the map. */
    private Point2D.Double toMap(MouseEvent e) {
        return application.getDesktop().getViewportComponent2D().componentToSystem(new Point2D.Double(e.getX(), e.getY()));
    }

    /** The coordinate system of the map, or null when it has none. */
    private String getMapCRS() {
        return application.getDesktop().getViewportComponent2D().getViewDefinition().getCRS();
    }

    /**
     * A map position in the target coordinate system, or null when there is no target, the map
     * has no coordinate system or the position cannot be transformed.
     */
    private Coordinate toTarget(Point2D.Double position) {
        String target = crsField.getText().trim();
        String source = getMapCRS();
        if (target.length() == 0 || source == null) {
            return null;
        }
        try {
            return CRSTransform.transformCoordinate(CoordinateModel.CM_2D.createXY(position.x, position.y), source, target);
        } catch (Exception e) {
            Message.printWarning("TrackerPanel", "Unable to transform " + format(position.x, position.y) + " from " + source + " to " + target);
            return null;
        }
    }

    /** Show the position of the pointer. */
    private void showPosition(Point2D.Double position) {
        mapPosition.setText(format(position.x, position.y));
        Coordinate target = toTarget(position);
        targetPosition.setText((target == null) ? "-" : format(target.getX(), target.getY()));
    }

    /** Add a map position to the tracked positions. */
    private void addPosition(Point2D.Double position) {
        tracked.add(position);
        Coordinate target = toTarget(position);
        positions.addRow(row(position, target));
    }

    /** The table row of a position. */
    private static Object[] row(Point2D.Double position, Coordinate target) {
        return new Object[] {round(position.x), round(position.y), (target == null) ? null : round(target.getX()),
            (target == null) ? null : round(target.getY())};
    }

    /** Compute the target positions of the list again, after the target coordinate system changed. */
    private void refreshTargets() {
        positions.setRowCount(0);
        for (Point2D.Double position : tracked) {
            positions.addRow(row(position, toTarget(position)));
        }
    }

    /** Empty the list of tracked positions. */
    private void clearPositions() {
        tracked.clear();
        positions.setRowCount(0);
    }

    /** A coordinate rounded to the millimetre. */
    private static Double round(double value) {
        return Math.round(value * 1000.0) / 1000.0;
    }

    /** A position as text, "x, y" with three decimals. */
    private static String format(double x, double y) {
        return String.format(Locale.ROOT, "%.3f, %.3f", x, y);
    }

    /**
     * Restore the target coordinate system and the tracked positions from the workspace.
     * @param path the workspace folder
     * @param dataKey the key of the extension in the workspace
     */
    public void loadFromWorkspace(String path, DataKey dataKey) {
        DataKey tracker = (dataKey == null) ? null : dataKey.getChild(KEY_TRACKER);
        if (tracker == null) {
            return;
        }
        crsField.setText(tracker.getChildValue(KEY_CRS, ""));
        tracked.clear();
        for (DataKey key : tracker.getChildren(KEY_POSITION)) {
            String[] xy = key.getValue().split(";");
            try {
                tracked.add(new Point2D.Double(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
            } catch (RuntimeException e) {
                Message.printWarning("TrackerPanel", "Skipped tracked position '" + key.getValue() + "' of the workspace");
            }
        }
        refreshTargets();
    }

    /**
     * Keep the target coordinate system and the tracked positions in the workspace.
     * @param path the workspace folder
     * @param dataKey the key of the extension in the workspace
     */
    public void saveToWorkspace(String path, DataKey dataKey) {
        DataKey tracker = dataKey.addChild(new DataKey(KEY_TRACKER, ""));
        tracker.addChild(new DataKey(KEY_CRS, crsField.getText().trim()));
        for (Point2D.Double position : tracked) {
            tracker.addChild(new DataKey(KEY_POSITION, position.x + ";" + position.y));
        }
    }
}
