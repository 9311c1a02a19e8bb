/*
 * Starts the program embedded in a panel, with a settings file in a temporary folder, and opens a
 * one-point GeoJSON file. On the event thread, it fills the Query Builder window: it presses
 * Refresh, picks the attribute ending in ".name", types "Tower" and presses Add. It then checks
 * that the component registered as "QueryBuilder" gives a non-null query on that file's data set.
 * The helpers search the window's component tree depth-first. The session is closed in finally, so
 * it also closes when an assertion fails.
 */
package com.torvibex.app.torvibex.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.filter.ext.AttributeSetCombinationFilter;
import com.torvibex.orbitx.uif.querybuilder.QueryBuilder;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.start.Start;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The query builder of the program: the query the user makes in the Query Builder window is the
 * one the extensions get from the program as the component "QueryBuilder" (as query
 * post-processing does). Needs a display.
 */
class QueryBuilderTest {

    @TempDir
    Path dir;

    @Test
    void extensionsGetTheQueryOfTheQueryBuilderWindow() throws Exception {
        // Assumptions abort rather than fail, so a headless run reports the test as skipped.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the map takes dragged files: a display is needed");
        // Backslashes become forward slashes and each path ends in "/", so the settings file holds
        // the same text on every platform.
        Path config = Files.write(Files.createDirectories(dir.resolve("config")).resolve("torvibex.ini"),
                ("torvibex.product.identifier=269\nsystem.userdatapath=" + dir.resolve("user").toString().replace('\\', '/')
                        + "/\nsystem.systemdatapath=" + dir.resolve("system").toString().replace('\\', '/') + "/\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
        Path geojson = Files.write(dir.resolve("towers.geojson"), ("{\"type\":\"FeatureCollection\",\"features\":["
                + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[4.35,50.85]},"
                + "\"properties\":{\"name\":\"Tower\"}}]}").getBytes(StandardCharsets.UTF_8));
        // Start.init must take the arguments before startEmbedded reads them.
        Arguments arguments = new Arguments(new String[] { "-config:" + config, "-systempath:" + dir, "-automated" });
        Start.init(arguments);
        Application application = ApplicationStarter.startEmbedded(arguments, null, new JPanel());
        MainModule mainModule = ((TorviBexApplication) application).getMainModule();
        try {
            mainModule.getViewModule().dropFile(geojson.toString());
            // An empty task returns only after everything queued before it on the event thread has
            // run, so work that dropFile queued there is done before the window is read.
            SwingUtilities.invokeAndWait(() -> { });

            /* The user's query in the window: name IN (Tower). */
            Container window = mainModule.getActionCenter().getQueryBuilder().getWindow();
            SwingUtilities.invokeAndWait(() -> {
                button(window, "Refresh").doClick();
                // This takes the third combo box in depth-first order, so it depends on the
                // window's layout.
                JComboBox<?> attributes = find(window, JComboBox.class).get(2);
                for (int i = 0; i < attributes.getItemCount(); i++) {
                    // The loop does not stop at a match, so the last item ending in ".name" stays
                    // selected.
                    if (String.valueOf(attributes.getItemAt(i)).endsWith(".name")) attributes.setSelectedIndex(i);
                }
                find(window, JTextField.class).get(0).setText("Tower");
                button(window, "Add").doClick();
            });

            QueryBuilder builder = (QueryBuilder) mainModule.getComponent("QueryBuilder");
            AttributeSetCombinationFilter query = builder.getQuery();
            assertNotNull(query);
            // The query's data set is named by the dropped file's full path.
            assertEquals(geojson.toString(), builder.getDataSet().getDataSetName());
        } finally {
            mainModule.closeSessionInternal(true, false);
        }
    }

    private static AbstractButton button(Container container, String text) {
        // orElseThrow fails with NoSuchElementException when no button has exactly this text.
        return find(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * The search is depth-first, with each parent before its children; a matching container is
     * both added and searched.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) list.add(type.cast(c));
            if (c instanceof Container) list.addAll(find((Container) c, type));
        }
        return list;
    }
}
