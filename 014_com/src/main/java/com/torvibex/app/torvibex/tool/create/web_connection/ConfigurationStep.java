package com.torvibex.app.torvibex.tool.create.web_connection;

import com.torvibex.orbit.tool.image.otm.FormatWMS2;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.I_Wizard;
import com.torvibex.tool.wizard2.I_WizardStep;
import com.torvibex.tool.wizard2.WizardStyle;
import com.torvibex.toolx.image.ext.otm.OTMConfigDefinition;
import com.torvibex.toolx.image.ext.otm.OTMFileReader;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Second step of the web connection wizard: the configuration entries of the tile map format
 * chosen in the resource step (base URL, levels, disk cache, and for WMS the layer, CRS, image
 * type...). Each entry with a value becomes a "key=value" line of the tile map file.
 */
public class ConfigurationStep implements I_WizardStep {

    private final String userName = Settings.getLanguage("uif.webresource.wizard.configuration.username", "Configuration");
    private final String title = Settings.getLanguage("uif.webresource.wizard.configuration.title", "Web Resource Configuration");
    private final String description = Settings.getLanguage("uif.webresource.wizard.configuration.description",
            "Enter the configuration of the web resource; the base URL is required");
    private final I_Wizard wizard;
    private final ResourceStep resourceStep;
    private final ArrayList<OTMConfigDefinition> configDefinitions = new ArrayList<OTMConfigDefinition>();
    private final DefinitionTableModel tableModel = new DefinitionTableModel();
    private JPanel panel;
    private boolean accessible;
    // The format the entries were last filled for.
    private String filledFormat;

    /**
     * Constructor.
     *
     * @param wizard the wizard the step belongs to
     * @param resourceStep the step choosing the format
     */
    public ConfigurationStep(I_Wizard wizard, ResourceStep resourceStep) {
        this.wizard = wizard;
        this.resourceStep = resourceStep;
    }

    /**
     * Reset the entries to the defaults of the chosen format.
     */
    public void clearStep() {
        fillFromFormat();
    }

    /**
     * Make the step reachable or not; it follows the completion of the resource step.
     *
     * @param accessible true when the step can be reached
     */
    public void setAccessible(boolean accessible) {
        if (this.accessible != accessible) {
            this.accessible = accessible;
            wizard.getEventManager().fireStepStatesChange();
        }
    }

    /**
     * Set the value of an entry.
     *
     * @param name the key of the entry
     * @param value the value (null or blank leaves the entry out of the file)
     * @return false when the format has no such entry
     */
    public boolean setValue(String name, Object value) {
        fillIfFormatChanged();
        for (OTMConfigDefinition definition : configDefinitions) {
            if (definition.getName().equalsIgnoreCase(name)) {
                definition.setValue(value);
                tableModel.fireTableDataChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Give the lines of the tile map file: one "key=value" line for each entry with a value.
     *
     * @return the lines, or null when the required base URL is missing
     */
    public String[] getDefinitions() {
        fillIfFormatChanged();
        for (OTMConfigDefinition definition : configDefinitions) {
            if (definition.getName().equals(OTMFileReader.getNameConfigMapUrl()) && !definition.hasDefinition()) {
                return null;
            }
        }
        // The WMS format writes its image type as a content type; the other entries are written
        // as they are.
        return FormatWMS2.getDefinitions(configDefinitions);
    }

    /* Fill the entries for the format of the resource step. */
    private void fillFromFormat() {
        String format = resourceStep.getFormat();
        configDefinitions.clear();
        if (format != null) {
            configDefinitions.addAll(Arrays.asList(OTMFileReader.getConfigDefinitions(format)));
            if (format.equalsIgnoreCase(ResourceStep.FORMAT_WMS)) {
                configDefinitions.addAll(Arrays.asList(FormatWMS2.getConfigDefinitions()));
            }
        }
        filledFormat = format;
        tableModel.fireTableDataChanged();
    }

    /* Refill only when another format was chosen, so edited values are kept. */
    private void fillIfFormatChanged() {
        String format = resourceStep.getFormat();
        if (format == null ? filledFormat != null : !format.equals(filledFormat)) {
            fillFromFormat();
        }
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public JComponent getComponent() {
        // Built once, on the first call.
        if (panel == null) {
            panel = WizardStyle.getPanel();
            WizardStyle.setOuterBorder(panel);
            WizardStyle.stepTitle(panel, title);
            WizardStyle.text(panel, description, 8);
            JTable table = new JTable(tableModel);
            table.setRowHeight(20);
            JScrollPane scrollPane = new JScrollPane(table);
            scrollPane.setPreferredSize(new Dimension(360, 180));
            JPanel tablePanel = OrbitComponents.createPanel();
            tablePanel.add(scrollPane);
            WizardStyle.component(panel, tablePanel);
        }
        return panel;
    }

    @Override
    public JComponent getHelpComponent() {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return accessible;
    }

    @Override
    public boolean isCompleted() {
        return accessible;
    }

    @Override
    public void activatedStep() {
        fillIfFormatChanged();
    }

    /**
     * The entries as a table of key and value; the format entry is fixed.
     */
    private final class DefinitionTableModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            return configDefinitions.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? Settings.getLanguage("uif.webresource.wizard.configuration.column.name", "Name")
                    : Settings.getLanguage("uif.webresource.wizard.configuration.column.value", "Value");
        }

        @Override
        public Object getValueAt(int row, int column) {
            OTMConfigDefinition definition = configDefinitions.get(row);
            return column == 0 ? definition.getName() : definition.getValue();
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 1 && !configDefinitions.get(row).getName().equalsIgnoreCase("Format");
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            configDefinitions.get(row).setValue(value);
            fireTableCellUpdated(row, column);
        }
    }
}
