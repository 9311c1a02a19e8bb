package com.torvibex.orbitx.uif.querybuilder;

import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.objectfinder.ObjectFinder;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.tool.setting.Settings;

import java.awt.Frame;
import java.awt.Window;

/**
 * The window of the query builder (not shown when created; closing it hides it).
 */
public final class QueryBuilderWindow {

    private final ComponentWindow window;
    private final QueryBuilder builder;

    /**
     * @param parent the application frame
     * @param client the client holding the open data sets
     * @param finder the finder showing the objects found
     */
    public QueryBuilderWindow(Frame parent, I_OrbitClient client, ObjectFinder finder) {
        String title = Settings.getLanguage("querybuilder.window.title", "Query Builder");
        builder = new QueryBuilder(client, finder);
        window = new ComponentWindow(parent, title, new ComponentWindow.SimpleContent(title, builder.getComponent()), false);
    }

    /**
     * @return the window (a dialog owned by the frame)
     */
    public Window getWindow() {
        return window.getWindow();
    }

    /**
     * @return the query builder the window shows
     */
    public QueryBuilder getQueryBuilder() {
        return builder;
    }

    /**
     * Shows the window.
     */
    public void showWindow() {
        window.getWindow().pack();
        window.getWindow().setVisible(true);
    }
}
