package com.torvibex.orbitx.uif.datasetstatistics;

import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.setting.Settings;

import java.awt.Cursor;
import java.awt.Window;

import javax.swing.JComponent;

/**
 * A window showing the statistics of a column of a data set table.
 */
public final class DatasetStatisticsWindow implements ComponentWindow.Content {

    /**
     * The window of the statistics, which can be shown and hidden.
     */
    public static final class StatisticsWindow extends ComponentWindow {

        StatisticsWindow(Window parent, ComponentWindow.Content content) {
            super(parent, null, content, false);
        }

        /** Show or hide the window. */
        public void setVisible(boolean visible) {
            getWindow().setVisible(visible);
        }
    }

    private final DatasetStatistics statistics;
    private final StatisticsWindow window;

    /**
     * Create the window (not shown).
     *
     * @param parent the window owning it
     */
    public DatasetStatisticsWindow(Window parent) {
        statistics = new DatasetStatistics();
        window = new StatisticsWindow(parent, this);
    }

    /** Get the statistics shown. */
    public DatasetStatistics getDatasetStatistics() {
        return statistics;
    }

    /** Get the window. */
    public StatisticsWindow getWindow() {
        return window;
    }

    @Override
    public void addedToWindow(ComponentWindow window) {
        // The window is kept when its constructor returns.
    }

    @Override
    public ComponentWindow getComponentWindow() {
        return window;
    }

    @Override
    public JComponent getWindowComponent() {
        return statistics.getComponent();
    }

    @Override
    public Cursor getWindowCursor() {
        return null;
    }

    @Override
    public String getWindowTitle() {
        return Settings.getLanguage("uif.datasetstatistics.title", "Statistics");
    }

}
