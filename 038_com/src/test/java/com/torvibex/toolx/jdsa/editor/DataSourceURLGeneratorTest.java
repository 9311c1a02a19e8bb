package com.torvibex.toolx.jdsa.editor;

import com.torvibex.tool.connection.DataSourceDriver;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The URL a data source gets from its driver's template and the host, port and database typed
 * into the generator's fields.
 */
public class DataSourceURLGeneratorTest {

    /** The hostname, port and database fields of a generator, in that order. */
    private static List<JTextField> fields(DataSourceURLGenerator generator) {
        List<JTextField> fields = new ArrayList<>();
        for (Component component : ((JPanel) generator.getComponent()).getComponents()) {
            if (component instanceof JTextField) {
                fields.add((JTextField) component);
            }
        }
        assertEquals(3, fields.size());
        return fields;
    }

    /**
     * The URL generated for a driver from a host, port and database, as the data source editor
     * generates it.
     */
    public static String generate(DataSourceDriver driver, String host, String port, String database) {
        DataSourceURLGenerator generator = new DataSourceURLGenerator();
        generator.setDriver(driver);
        List<JTextField> fields = fields(generator);
        fields.get(0).setText(host);
        fields.get(1).setText(port);
        fields.get(2).setText(database);
        return generator.getURL();
    }

    private static DataSourceDriver driver(String template) {
        DataSourceDriver driver = new DataSourceDriver();
        driver.setName("Driver");
        driver.setURLTemplate(template);
        return driver;
    }

    @Test
    void urlOfEachDriverKind() {
        assertEquals("jdbc:postgresql://dbhost:5432/gis",
                generate(driver("jdbc:postgresql://<hostname>:<port>/<database>"), "dbhost", "5432", "gis"));
        assertEquals("jdbc:ingres://dbhost:21071/archive",
                generate(driver("jdbc:ingres://<hostname>:<port>/<database>"), "dbhost", "21071", "archive"));
        assertEquals("jdbc:sequelink://dbhost:19996;databaseName=remote",
                generate(driver("jdbc:sequelink://<hostname>:<port>;databaseName=<database>"), "dbhost", "19996", "remote"));
        assertEquals("jdbc:odbc:sheets", generate(driver("jdbc:odbc:<database>"), "", "", "sheets"));
        // A blank field leaves its placeholder; a driver without template gives an empty URL.
        assertEquals("jdbc:postgresql://dbhost:<port>/gis",
                generate(driver("jdbc:postgresql://<hostname>:<port>/<database>"), "dbhost", " ", "gis"));
        assertEquals("", generate(driver(null), "dbhost", "5432", "gis"));
    }

    @Test
    void onlyFieldsOfTheTemplateAreEnabledAndAreClearedOnDriverChange() {
        DataSourceURLGenerator generator = new DataSourceURLGenerator();
        List<JTextField> fields = fields(generator);
        generator.setDriver(driver("jdbc:postgresql://<hostname>:<port>/<database>"));
        fields.get(0).setText("dbhost");
        generator.setDriver(driver("jdbc:odbc:<database>"));
        assertEquals("", fields.get(0).getText());
        assertFalse(fields.get(0).isEnabled());
        assertFalse(fields.get(1).isEnabled());
        assertTrue(fields.get(2).isEnabled());
    }
}
