/*
 * Builds BI reports from the data held in a BIXML. For the chosen report it writes the models, a
 * screenshot, a map, extra parameters, a data set and a legend, either as XML and PNG files under
 * a per-report folder or as database tables through the BIReportClient. It then opens the report
 * link and records one SystemReport row. A caller first hands over the BIXML through
 * setReportsBIXML, which enables the button only when the BIXML has a type; the button or menu
 * item then runs show, while writeReport produces reports without any dialog. Each support file
 * written is kept in generatedFiles until removeFiles deletes it, and selectedReport, reports,
 * objectCount and the data set and legend names are instance state carried from one of these steps
 * to the next.
 */
package com.torvibex.app.ext.bi_report.client;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.EDLUtils;
import com.torvibex.app.ext.bi_report.BIReportClient;
import com.torvibex.app.ext.bi_report.model.Attribuut;
import com.torvibex.app.ext.bi_report.model.BIParameters;
import com.torvibex.app.ext.bi_report.model.BIXML;
import com.torvibex.app.ext.bi_report.model.InsertRecord;
import com.torvibex.app.ext.bi_report.model.RowAttributes;
import com.torvibex.app.ext.bi_report.model.SystemReport;
import com.torvibex.app.ext.bi_report.model.TitleReportEditor;
import com.torvibex.app.ext.orbit.publics.SelectionModule;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.cursor.DefaultCursorSetter;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * Serves two roles. As a selection module it can be asked for popup menu entries. As the one
 * ActionListener for its button, menu item, OK and Cancel buttons and radio buttons, it tells
 * these apart in actionPerformed, partly by event source and partly by action command.
 */
public class ReportsBIXML implements SelectionModule, ActionListener {

    /**
     * Values compared with bixml.getType(). exportReportFiles has a converter only for avl, aim,
     * traffic, accidents and crime. Manoeuvre and analyse never reach it, because show and
     * actionPerformed send them to generateReportWithTitle.
     */
    public static final String REPORT_BI_XML_AVL = "pol_avl";
    public static final String REPORT_BI_XML_CRIME = "pol_crime";
    public static final String REPORT_BI_XML_TRAFFIC = "pol_traffic";
    public static final String REPORT_BI_XML_ACCIDENTS = "pol_accidents";
    public static final String REPORT_BI_XML_MANOEUVRE = "pol_manoeuvre";
    public static final String REPORT_BI_XML_AIM = "asset_inventory";
    public static final String REPORT_BI_XML_ANALYSE = "pol_analyse";

    /**
     * FORMAAT gives a 14-digit stamp, year first, that is taken once per generation and shared by
     * every file and table name of that run. FORMAAT2 gives the date appended to export titles.
     */
    public static final SimpleDateFormat FORMAAT = new SimpleDateFormat("yyyyMMddHHmmss");
    public static final SimpleDateFormat FORMAAT2 = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Stored in the SystemReport row. AUTOMATIC comes from writeReport, which passes withTitle
     * false. QUERY comes from the dialog path, where the user edits a title. EXPORTED comes from
     * generateReportWithTitle.
     */
    public static final String TYPE_REPORT_AUTOMATIC = "0";
    public static final String TYPE_REPORT_QUERY = "1";
    public static final String TYPE_REPORT_EXPORTED = "2";

    /**
     * Column type codes for an InsertRecord. This class itself uses only COLUMN_TYPE_INT, for the
     * generated ID column of a facts table; the other codes come from the Attribuut objects.
     */
    public static final int COLUMN_TYPE_INT = 4;
    public static final int COLUMN_TYPE_DOUBLE = 6;
    public static final int COLUMN_TYPE_STRING = 1;

    private BIReportClient reportClient;
    private DataObjectMap properties;
    private boolean popupEnabled;

    private BIXML bixml;

    private JDialog dialog;

    private ConversionOperationPolUtil polConversion;
    private ConversionOperationAVL avlConversion;
    private ConversionOperationAIM aimConversion;

    /**
     * supportFilesPath is the root folder under which outputs go to reportCommand/_SupportFiles or
     * reportCommand/_Images. reportLinkBase is the start of the URL that is opened and stored.
     */
    private String supportFilesPath;
    private String reportLinkBase;
    /**
     * Reloaded from properties by show and by writeReport. generateReport and
     * generateReportWithTitle loop over it to find selectedReport, so one of those two methods
     * must have run first.
     */
    private DataObjectMap[] reports;
    private String selectedReport;

    /**
     * Holds only the buttons whose report lists the current BIXML type, in configuration order. It
     * is null when no reports are configured at all.
     */
    private JRadioButton[] radioButtons;

    /**
     * Every file written during generation, kept so removeFiles can delete them. XML files are
     * added before they are written, so a file left half-written by a failure is still removed.
     */
    private ArrayList<File> generatedFiles;

    private JButton reportButton;
    private JMenuItem menuItem;

    /**
     * Passed to each conversion call. It is cleared when a BIXML without a type is set, but is
     * kept from the previous BIXML when a new typed one brings no configuration.
     */
    private ConfigurationReportBIXML configuration;
    /**
     * The object count stored in the SystemReport. The file and table exports take it from the
     * first model, the facts export takes it from the number of fact rows, and
     * generateReportWithTitle resets it to zero.
     */
    private int objectCount;
    /**
     * Set by the exports only when a data set or legend is saved. Both generation methods reset
     * them to "" first, so a report without them records empty names rather than names from an
     * earlier run.
     */
    private String dataSetFileName;
    private String legendFileName;

    /**
     * Wires up the button and menu item and registers this object with the client manager as a
     * selection module. The button stays disabled until setReportsBIXML supplies a BIXML with a
     * type.
     */
    public ReportsBIXML(BIReportClient reportClient, DataObjectMap properties, boolean popupEnabled) {
        this.reportClient = reportClient;
        this.properties = properties;
        this.popupEnabled = popupEnabled;

        reportButton = OrbitComponents.createButton(Settings.getLanguage("bi_report.button.create.report", "Maak rapport"));
        reportButton.setActionCommand("bi_report");
        reportButton.addActionListener(this);
        reportButton.setEnabled(false);

        // The menu item gets no action command, so Swing reports its text as the command. This is
        // why actionPerformed recognises it by its source instead.
        menuItem = OrbitComponents.createMenuItem(Settings.getLanguage("bi_report.menu.item.create.report", "Maak rapport"));
        menuItem.addActionListener(this);

        // The converters receive this object, so they can reach the client, the BIXML and the
        // properties through its getters.
        aimConversion = new ConversionOperationAIM(this);
        polConversion = new ConversionOperationPolUtil(this);
        avlConversion = new ConversionOperationAVL(this);

        // Read only once here. Changing these properties later has no effect on where files go or
        // which link is opened.
        supportFilesPath = this.properties.getString(BIParameters.PARAMETER_SUPPORT_FILES_CLIENT);
        reportLinkBase = this.properties.getString(BIParameters.PARAMETER_LINK);

        generatedFiles = new ArrayList<File>();

        this.reportClient.getOrbitClient().getClientManager().addSelectionModule(this);
    }

    /**
     * Takes over the BIXML that all later generation reads from. The type decides whether
     * reporting is possible at all.
     */
    public void setReportsBIXML(BIXML bixml) {
        this.bixml = bixml;

        String type = this.bixml.getType();
        Message.print("ReportsBIXML", "Type Report : " + type);
        // Without a type, show and addToPopup do nothing, so the configuration is dropped and the
        // button is disabled.
        if (type == null) {
            this.configuration = null;
            reportButton.setEnabled(false);
            return;
        }

        // The type is shown in the menu text; with type pol_crime the item reads "Maak rapport
        // (pol_crime)" under the default language text.
        String newText = Settings.getLanguage("bi_report.menu.item.create.report", "Maak rapport") + " (" + type + ")";
        menuItem.setText(newText);

        DataObjectMap configuration = this.bixml.getConfiguration();
        if (configuration != null)
            this.configuration = new ConfigurationReportBIXML(configuration);
        reportButton.setEnabled(true);
    }

    public BIReportClient getBIReportClient() {
        return this.reportClient;
    }

    public JButton getReportButton() {
        return reportButton;
    }

    public JMenuItem getMenuItem() {
        return menuItem;
    }

    public BIXML getBIXML() {
        return bixml;
    }

    public DataObjectMap getProperties() {
        return properties;
    }

    public boolean writeToTable() {
        return isWriteToTable(this.properties);
    }

    /**
     * The flag defaults to "false" and Numbers.getBoolean falls back to false. It is checked on
     * the global properties by writeToTable and on each report's own parameters during generation,
     * and the per-report value decides between files and tables.
     */
    private static boolean isWriteToTable(DataObjectMap parameters) {
        return Numbers.getBoolean(parameters.getString(BIParameters.PARAMETER_WRITE_TO_TABLE, "false"), false);
    }

    /**
     * Copies the models of the given data set into a data set opened at the file path, using a
     * separately created and opened client. The nested finally blocks close the new data set
     * before the client, even when setModels or save fails.
     */
    private static void saveDataSet(File file, I_DataSet dataSet)
            throws Exception {
        Message.print("ReportsBIXML", "Set DataSet");

        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            I_DataSet newDataSet = client.openDataSet(file.getPath());
            try {
                newDataSet.setModels(dataSet.getModels());
                newDataSet.save();
            } finally {
                newDataSet.close();
            }
        } finally {
            client.close();
        }
    }

    /**
     * The label passed to LegendStore is a fixed header text. The false argument is passed through
     * unchanged.
     */
    private static void saveLegend(File file, Legend legend)
            throws Exception {
        Message.print("ReportsBIXML", "Set Legend");

        String path = file.getPath();
        Message.print("ReportsBIXML", "Saving legend file '" + path + "'");
        LegendStore.writeLegend(path, "Orbit Legend file", legend, false);
    }

    /**
     * Renders the component off-screen into an RGB image the size it has now, then writes it
     * through ImageWriteManager. Callers only pass components with a positive width and height,
     * because a BufferedImage cannot be created with a zero size.
     */
    private void saveImage(File file, Component component)
            throws Exception {
        Message.print("ReportsBIXML", "Set Image");

        Component comp = component;
        int width = comp.getWidth();
        int height = comp.getHeight();
        BufferedImage bufImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = bufImage.createGraphics();

        // TYPE_INT_RGB pixels start black, so the background is filled first. Areas the component
        // does not paint then show its background colour.
        graphics.setColor(comp.getBackground());
        graphics.fillRect(0, 0, width, height);
        comp.paint(graphics);

        String filename = file.getPath();
        ImageWriteManager.write(filename, bufImage);
    }

    /**
     * Checks whether type equals one entry of a comma-separated list. Entries are not trimmed:
     * "pol_crime,pol_traffic" matches pol_traffic, but "pol_crime, pol_traffic" does not, because
     * its second token is " pol_traffic". An empty list matches nothing.
     */
    private static boolean containsToken(String type, String tokens) {
        if (tokens.length() == 0)
            return false;

        StringTokenizer stringTokenizer = new StringTokenizer(tokens, ",");

        while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();

            if (token.equals(type))
                return true;
        }

        return false;
    }

//---------------------------------------------------------------------------------------
//  Show dialog for selecting BI-report
//---------------------------------------------------------------------------------------
    public void show() {
        // Both the menu item and the button lead here. Without a BIXML type there is no report to
        // choose, so nothing is shown.
        final String type = bixml.getType();
        if (type == null)
            return;

        final ReportsBIXML report = this;

        JPanel mainPanel = OrbitComponents.createPanel(new BorderLayout());
        mainPanel.setPreferredSize(new Dimension(300, 320));
        // The dialog and its button list are rebuilt on every call, so changes in the report
        // configuration are picked up each time.
        report.dialog = OrbitComponents.createDialog(MessageDialog.getDefaultFrame(), Settings.getLanguage(
                "bi_report.dialog.title", "Reports BIXML"), true);

        // Each configured report supplies a name for its label, a report command that identifies
        // it and a show list of BIXML types.
        report.reports = EDLUtils.getDataObjectMaps(report.properties.getDataObjectMap(BIParameters.PARAMETER_BI_REPORTS),
                BIParameters.PARAMETER_BI_REPORT);
        if (report.reports == null || report.reports.length == 0) {
            report.radioButtons = null;
        } else {
            JPanel radioButtonPanel = OrbitComponents.createPanel(new TableLayout(2));
            radioButtonPanel.setBorder(new EmptyBorder(15, 25, 0, 0));
            radioButtonPanel.setOpaque(false);
            ButtonGroup group = new ButtonGroup();
            ArrayList<JRadioButton> buttonList = new ArrayList<JRadioButton>();

            for (int i = 0; i < report.reports.length; i++) {
                DataObjectMap parameters = report.reports[i];
                String name = parameters.getString(BIParameters.PARAMETER_NAME);
                String reportCommand = parameters.getString(BIParameters.PARAMETER_REPORT);
                String show = parameters.getString(BIParameters.PARAMETER_SHOW);

                // Only reports whose show list contains the current type get a radio button. If
                // none match, radioButtons ends up empty, not null, and the warning below is
                // shown.
                if (containsToken(report.bixml.getType(), show)) {
                    JLabel nameLabel = OrbitComponents.createLabel(name);
                    JRadioButton radioButton = OrbitComponents.createRadioButton();
                    radioButton.setOpaque(false);
                    // The report command becomes the button's action command. actionPerformed then
                    // stores it in selectedReport when the user clicks the button.
                    radioButton.setActionCommand(reportCommand);
                    radioButton.addActionListener(report);
                    group.add(radioButton);
                    radioButtonPanel.add(radioButton);
                    radioButtonPanel.add(nameLabel);
                    buttonList.add(radioButton);
                }
            }

            report.radioButtons = buttonList.toArray(new JRadioButton[0]);
            mainPanel.add(BorderLayout.CENTER, radioButtonPanel);

            JButton okButton = OrbitComponents.createButton(Settings.getLanguage("bi_report.dialog.button.ok", "OK"));
            okButton.setActionCommand("ok");
            okButton.addActionListener(report);
            JButton cancelButton = OrbitComponents.createButton(Settings.getLanguage("bi_report.dialog.button.cancel",
                    "Cancel"));
            cancelButton.setActionCommand("cancel");
            cancelButton.addActionListener(report);
            JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout());
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            mainPanel.add(BorderLayout.SOUTH, buttonPanel);

            report.dialog.getContentPane().add(mainPanel);
            // The dialog is packed and positioned even in the single-report case, where it is
            // never made visible.
            report.dialog.pack();

            report.dialog.setLocationRelativeTo(report.reportClient.getApplicatie().getContainer());

            // Registers the dialog with CursorManager, so the busy cursor shown during generation
            // also applies to it.
            CursorManager.addCursorSetter(new DefaultCursorSetter(report.dialog));
        }

        // Covers both no configured reports (null) and no report matching the type (empty array).
        if (radioButtons == null || radioButtons.length == 0) {
            String title = Settings.getLanguage("bi_report.dialog.warning.no.reports.title", "Warning");
            String message = Settings.getLanguage("bi_report.dialog.warning.no.reports.message",
                    "Er zijn geen rapporten gevonden voor de betreffende module");
            MessageDialog.showWarningDialog(this.reportClient.getApplicatie().getContainer(), message, title);
        } else {
            // With exactly one candidate there is nothing to choose, so the report is generated at
            // once without showing the dialog.
            if (radioButtons.length == 1) {
                radioButtons[0].setSelected(true);
                // setSelected fires no ActionEvent, so selectedReport must be set here directly;
                // generation looks up the report by this value.
                selectedReport = radioButtons[0].getActionCommand();

                // The busy cursor is cleared after the try block, so it is also cleared when
                // generation throws; the error is only logged.
                CursorManager.setBusyCursor();

                try {
                    // Manoeuvre and analyse get a fixed title plus today's date, for example
                    // "Export manoeuvres" followed by the FORMAAT2 date, and skip the title
                    // editor. All other types ask the user for a title.
                    if (type.equals(REPORT_BI_XML_MANOEUVRE))
                        generateReportWithTitle(Settings.getLanguage("bi_report.title_report.manoeuvre",
                                "Export manoeuvres") +
                                " " + FORMAAT2.format(new Date()));
                    else if (type.equals(REPORT_BI_XML_ANALYSE))
                        generateReportWithTitle(Settings.getLanguage("bi_report.title_report.analyse", "Analyse")
                                + " " + FORMAAT2.format(new Date()));
                    else {
                        boolean withTitle = true;
                        generateReport(withTitle);
                    }
                } catch (Exception e) {
                    Message.printError("ReportsBIXML", e, "Error while creating a report");
                }

                CursorManager.clearBusyCursor();
            } else {
                // The first button is preselected so that pressing OK at once still has a
                // selectedReport. Showing the dialog hands control to actionPerformed for OK,
                // Cancel and radio clicks.
                radioButtons[0].setSelected(true);
                selectedReport = radioButtons[0].getActionCommand();

                report.dialog.setVisible(true);
            }
        }
    }

    /**
     * Deletes every tracked file that still exists and starts a new, empty list. Tables created
     * through the report client are not tracked here and are left in place.
     */
    public void removeFiles() {
        if (generatedFiles == null || generatedFiles.size() == 0)
            return;

        Message.print("ReportsBIXML", "Remove Files (" + generatedFiles.size() + " files)");

        for (int i = 0; i < generatedFiles.size(); i++) {
            File file = generatedFiles.get(i);
            if (file.exists())
                file.delete();
        }

        generatedFiles = new ArrayList<File>();
    }

    /**
     * Turns rows into a DataKey tree: a Root key with one Row child per row. Each Row has an ID
     * child numbered from 1 in list order, followed by one child per attribute with its field and
     * value. For example, two rows with a single attribute name=A and name=B give Row(ID=1,
     * name=A) and Row(ID=2, name=B). The output stream is not written here; callers write the
     * returned key themselves.
     */
    public static DataKey makeConversionRijExtraAttr(OutputStream outputStream, ArrayList<RowAttributes> rowAttributes)
            throws Exception {
        DataKey rootKey = new DataKey("Root", "");

        Message.print("ReportsBIXML", "Number of RowAttributes : " + rowAttributes.size());

        int counter = 1;
        for (int i = 0; i < rowAttributes.size(); i++) {
            DataKey rowKey = new DataKey("Row", "");

            RowAttributes row = rowAttributes.get(i);

            rowKey.addChild(new DataKey(BIParameters.PARAMETER_ID, counter + ""));
            counter++;

            ArrayList<Attribuut> oneRowArray = row.getAttributes();
            for (int j = 0; j < oneRowArray.size(); j++) {
                Attribuut attribuut = oneRowArray.get(j);
                String field = attribuut.getField();
                String value = attribuut.getValue();

                rowKey.addChild(new DataKey(field, value));
            }

            rootKey.addChild(rowKey);
        }

        return rootKey;
    }

    /**
     * Generates reports without a dialog, for a given type and title. Processing stops, logged but
     * silent, when the type is null or the title is null or empty. Any exception is logged instead
     * of thrown.
     */
    public void writeReport(String typeReport, String titleReport) {
        try {
            Message.print("ReportsBIXML", "Write BI-report with type '" + typeReport + "'");
            if (typeReport == null)
                return;

            Message.print("ReportsBIXML", "Title BI-report is '" + titleReport + "'");
            if (titleReport == null || titleReport.length() == 0)
                return;

            // The title is stored before generation because generateReport with withTitle false
            // does not ask for one.
            this.bixml.setTitleReport(titleReport);

            this.reports = EDLUtils.getDataObjectMaps(this.properties.getDataObjectMap(BIParameters.PARAMETER_BI_REPORTS),
                    BIParameters.PARAMETER_BI_REPORT);
            if (this.reports == null || this.reports.length == 0)
                return;

            for (int i = 0; i < this.reports.length; i++) {
                DataObjectMap parameters = this.reports[i];
                String report = parameters.getString(BIParameters.PARAMETER_REPORT);
                String show = parameters.getString(BIParameters.PARAMETER_SHOW);

                // Unlike show, this compares the whole show value with equals, not token by token.
                // A report whose show value lists several types, such as "pol_crime,pol_traffic",
                // is never produced here.
                if (typeReport.equals(show)) {
                    this.selectedReport = report;

                    boolean withTitle = false;
                    // Each matching report is generated in turn, so one call can write several
                    // reports. Each has its own timestamp and SystemReport row.
                    generateReport(withTitle);
                }
            }
        } catch (Exception e) {
            Message.printError("ReportsBIXML", e, "Error while write BI-report");
        }
    }

    /**
     * Returns the year as text, for example "2023" becomes the string of that number. It uses the
     * default time zone through Calendar.getInstance.
     */
    private static String getYear(Date date) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);

        return year + "";
    }

    /**
     * Calendar.MONTH counts from 0, so 0 maps to the first month's language key
     * bi_report.month.name1 and 11 to name12. The Dutch names are only defaults for missing
     * language entries.
     */
    private String getMonthName(Date date) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH);

        switch (month) {
            case 0:
                return Settings.getLanguage("bi_report.month.name1", "januari");
            case 1:
                return Settings.getLanguage("bi_report.month.name2", "februari");
            case 2:
                return Settings.getLanguage("bi_report.month.name3", "maart");
            case 3:
                return Settings.getLanguage("bi_report.month.name4", "april");
            case 4:
                return Settings.getLanguage("bi_report.month.name5", "mei");
            case 5:
                return Settings.getLanguage("bi_report.month.name6", "juni");
            case 6:
                return Settings.getLanguage("bi_report.month.name7", "juli");
            case 7:
                return Settings.getLanguage("bi_report.month.name8", "augustus");
            case 8:
                return Settings.getLanguage("bi_report.month.name9", "september");
            case 9:
                return Settings.getLanguage("bi_report.month.name10", "oktober");
            case 10:
                return Settings.getLanguage("bi_report.month.name11", "november");
            case 11:
                return Settings.getLanguage("bi_report.month.name12", "december");
            default:
                return "Default";
        }
    }

    /**
     * The week number follows the default locale's Calendar rules for the first day of the week
     * and the first week of the year, so the same date can give different weeks on different
     * machines.
     */
    private static String getWeekOfYear(Date date) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);

        return weekOfYear + "";
    }

    /**
     * Writes the file-based form of a report. It writes one XML file per attribute set of each
     * model, an optional extra-conditions XML per model, and an optional screenshot, map,
     * extra-parameters XML, rows XML, data set and legend. For each output it appends a
     * "Key=filename" entry to files, and generateReport turns those entries into URL parameters.
     */
    private void exportReportFiles(DataObjectMap properties, String[][] asdNames, String[][] namesFiles, String type,
            String login, String stamp, String reportCommand, ArrayList<String> files)
            throws Exception {
        Model[] models = this.bixml.getModels();

        for (int i = 0; i < asdNames.length; i++) {
            String[] names = asdNames[i];
            String[] nameFiles = namesFiles[i];

            // asdNames, namesFiles and the models are parallel by index. Set i of attribute-set
            // names belongs to model i, and namesFiles[i][j] names the file for asdNames[i][j].
            Model model = models[i];
            // Only the first model's object count is recorded for the SystemReport.
            if (i == 0)
                this.objectCount = model.getObjectCount();
            long id = model.getId();

            for (int j = 0; j < names.length; j++) {
                String name = names[j];
                Message.print("ReportsBIXML", "Name attribute set definition : " + name);

                String nameFile = nameFiles[j];
                // For example, type pol_crime, model id 7, file name Incidents, login user and the
                // run stamp give pol_crime_7_Incidents_user_<stamp>.xml.
                String filename = type + "_" + id + "_" + nameFile + "_" + login + "_" + stamp + ".xml";
                Message.print("ReportsBIXML", "Name of the XML-file : " + filename);

                String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + filename;
                Message.print("ReportsBIXML", "Set the XML-file on location : " + location);

                File file = new File(location);
                this.generatedFiles.add(file);

                // The conversion is chosen by report type. The three pol types share one
                // converter, and any other type throws, which aborts the whole generation.
                DataKey key = null;
                if (type.equals(REPORT_BI_XML_AVL))
                    key = this.avlConversion.makeConversion(this.bixml.getCrs(), model, name, this.bixml.getDates(), this.bixml.getTimes(),
                            this.configuration);
                else if (type.equals(REPORT_BI_XML_AIM))
                    key = this.aimConversion.makeConversion(this.bixml.getCrs(), model, name, this.bixml.getDates(), this.bixml.getTimes(),
                            this.configuration);
                else if (type.equals(REPORT_BI_XML_TRAFFIC))
                    key = this.polConversion.makeConversion(this.bixml.getCrs(), model, name, this.bixml.getDates(), this.bixml.getTimes(),
                            this.configuration);
                else if (type.equals(REPORT_BI_XML_ACCIDENTS))
                    key = this.polConversion.makeConversion(this.bixml.getCrs(), model, name, this.bixml.getDates(), this.bixml.getTimes(),
                            this.configuration);
                else if (type.equals(REPORT_BI_XML_CRIME))
                    key = this.polConversion.makeConversion(this.bixml.getCrs(), model, name, this.bixml.getDates(), this.bixml.getTimes(),
                            this.configuration);
                else
                    throw new IllegalArgumentException("Wrong type for report_bi_xml!!");

                // The stream is closed in finally, so the file handle is released even when
                // writing the DataKey fails.
                OutputStream outputStream = new FileOutputStream(file);
                try {
                    new DataKeyStoreXML().writeToStream(outputStream, null, new DataKey[]{key});
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }

                // Spaces are stripped to form the URL key: "Road Works" becomes FileRoadWorks. For
                // AVL the model id is appended, as in FileRoadWorks7, so the same file name used
                // by several models still yields distinct keys.
                String key2 = nameFile.replaceAll(" ", "");
                if (type.equals(REPORT_BI_XML_AVL))
                    files.add("File" + key2 + id + "=" + filename);
                else {
                    files.add("File" + key2 + "=" + filename);
                }

            }

            // Extra conditions are handled inside the model loop and use the current model. The
            // attribute set used for them is looked up across all models by name.
            DataObjectMap conditions = this.bixml.getConfiguration().getDataObjectMap("EXTRA_CONDITIONS");
            if (conditions != null) {
                String nameASD = this.bixml.getAsdNameExtraCondition();
                String attributeName = this.bixml.getUniqueAttributeName();
                AttributeSetDefinition asd = null;

                // The first model whose definition contains the named set wins. When no model has
                // it, or no name is set, asd stays null and is passed on as null.
                if (nameASD != null) {
                    Model[] modelsTmp = this.bixml.getModels();
                    for (int iTmp = 0; iTmp < modelsTmp.length; iTmp++) {
                        Model modelTmp = modelsTmp[iTmp];
                        ModelDefinition modelDefinitionTmp = modelTmp.getDefinition();
                        AttributeSetDefinition asdTmp = modelDefinitionTmp.findAttributeSet(nameASD);
                        if (asdTmp != null) {
                            asd = asdTmp;
                            break;
                        }
                    }
                }

                Message.print("ReportsBIXML", "Name ASD for calculating Extra conditions : " + nameASD);
                Message.print("ReportsBIXML", "Unique Attribute Name for calculating Extra conditions : " + attributeName);

                // This name does not contain the model id. Only type, login and stamp vary.
                String filename = type + "_ExtraConditions_" + login + "_" + stamp + ".xml";
                Message.print("ReportsBIXML", "Name of the XML-file : " + filename);

                String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + filename;
                Message.print("ReportsBIXML", "Set the XML-file on location : " + location);

                File file = new File(location);
                this.generatedFiles.add(file);

                OutputStream outputStream = new FileOutputStream(file);
                try {
                    DataKey key = this.polConversion.makeConversionEC(outputStream, model, conditions, this.configuration, asd, attributeName);
                    new DataKeyStoreXML().writeToStream(outputStream, null, new DataKey[]{key});
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }

                files.add("FileExtraConditions=" + filename);
            }
        }

        // A screenshot is taken only from a component that has been laid out with a positive size.
        // A hidden or unsized component is skipped without error.
        Component component = this.bixml.getImageComponent();
        if (component != null && component.getWidth() > 0 && component.getHeight() > 0) {
            String filename = type + "_image_" + login + "_" + stamp + ".png";
            Message.print("ReportsBIXML", "Name of the image-file : " + filename);

            String folder = this.supportFilesPath + "/" + reportCommand + "/_Images";
            File dir = new File(folder);
            // mkdir creates just the last folder, so supportFilesPath/reportCommand must already
            // exist for the image to be written.
            if (!dir.exists())
                dir.mkdir();

            String location = folder + "/" + filename;
            Message.print("ReportsBIXML", "Set the image-file on location : " + location);

            File file = new File(location);
            // Unlike the XML files, the image is tracked only after saving succeeds.
            saveImage(file, component);
            this.generatedFiles.add(file);

            files.add("FileImage=" + filename);
        }

        I_DataSet dataSet = this.bixml.getDataSet();
        if (dataSet != null) {
            String filename = type + "_map_" + login + "_" + stamp + ".png";
            Message.print("ReportsBIXML", "Name of the map-file : " + filename);

            String folder = this.supportFilesPath + "/" + reportCommand + "/_Images";
            File dir = new File(folder);
            if (!dir.exists())
                dir.mkdir();

            String location = folder + "/" + filename;
            Message.print("ReportsBIXML", "Set the map-file on location : " + location);

            File file = new File(location);
            // The map is written by KaartComponent from the data set. Only when it reports success
            // is the file tracked and its FileMap key added.
            boolean result = KaartComponent.saveKaart(this.reportClient.getApplicatie(), file, properties, dataSet);
            Message.print("ReportsBIXML", "Kaart component is weggeschreven? " + result);

            if (result) {
                this.generatedFiles.add(file);

                files.add("FileMap=" + filename);
            }
        }

        // Extra parameters go into one XML file. When there is exactly one row, the report title
        // is added to that row as an extra attribute. The row object belongs to the BIXML, so it
        // keeps the added attribute afterwards.
        ArrayList<RowAttributes> extraRowAttributes = this.bixml.getExtraRowAttributes();
        if (extraRowAttributes.size() > 0) {
            String filename = type + "_AdditionalParameters_" + login + "_" + stamp + ".xml";
            Message.print("ReportsBIXML", "Name of the ExtraAttr-file : " + filename);

            String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + filename;
            Message.print("ReportsBIXML", "Set the ExtraAttr-file on location : " + location);

            File file = new File(location);
            this.generatedFiles.add(file);

            OutputStream outputStream = new FileOutputStream(file);
            try {
                if (extraRowAttributes.size() == 1) {
                    RowAttributes rowAttributes = extraRowAttributes.get(0);
                    rowAttributes.addAttributes(new Attribuut(BIParameters.EXTRA_PARAMETER_TITLE, this.bixml.getTitleReport()));
                }

                DataKey key = makeConversionRijExtraAttr(outputStream, extraRowAttributes);
                new DataKeyStoreXML().writeToStream(outputStream, null, new DataKey[]{key});
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            files.add("FileAdditionalParameters=" + filename);
        }

        // The rows are written in the same Root/Row layout as the extra parameters, but without
        // the title attribute.
        ArrayList<RowAttributes> rijRowAttributes = this.bixml.getRijRowAttributes();
        if (rijRowAttributes.size() > 0) {
            String filename = type + "_RijAttr_" + login + "_" + stamp + ".xml";
            Message.print("ReportsBIXML", "Name of the RijAttr-file : " + filename);

            String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + filename;
            Message.print("ReportsBIXML", "Set the RijAttr-file on location : " + location);

            File file = new File(location);
            this.generatedFiles.add(file);

            OutputStream outputStream = new FileOutputStream(file);
            try {
                DataKey key = makeConversionRijExtraAttr(outputStream, rijRowAttributes);
                new DataKeyStoreXML().writeToStream(outputStream, null, new DataKey[]{key});
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            files.add("FileRijAttr=" + filename);
        }

        // The data set is saved as .ovf and the legend as .olg. Both names contain "_DataSet_" and
        // differ only by extension. Their names are also kept in fields for the SystemReport row.
        I_DataSet dataSetTmp = this.bixml.getDataSet();
        if (dataSetTmp != null) {
            this.dataSetFileName = type + "_DataSet_" + login + "_" + stamp + ".ovf";
            Message.print("ReportsBIXML", "Name of the DataSet-file : " + this.dataSetFileName);

            String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + this.dataSetFileName;
            Message.print("ReportsBIXML", "Set the DataSet-file on location : " + location);

            File file = new File(location);
            saveDataSet(file, dataSetTmp);
            this.generatedFiles.add(file);

            files.add("FileDataSet=" + this.dataSetFileName);
        }

        Legend legend = this.bixml.getLegend();
        if (legend != null) {
            this.legendFileName = type + "_DataSet_" + login + "_" + stamp + ".olg";
            Message.print("ReportsBIXML", "Name of the Legend-file : " + this.legendFileName);

            String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + this.legendFileName;
            Message.print("ReportsBIXML", "Set the Legend-file on location : " + location);

            File file = new File(location);
            saveLegend(file, legend);
            this.generatedFiles.add(file);

            files.add("FileLegend=" + this.legendFileName);
        }
    }

    /**
     * The table-based form of exportReportFiles. Each attribute set becomes a database table
     * created through the report client, and the screenshot, map, parameter files, data set and
     * legend are written as in the file form. There is no extra-conditions output in this path.
     */
    private void exportReportTables(DataObjectMap properties, String[][] asdNames, String[][] namesFiles, String type,
            String login, String stamp, String reportCommand, ArrayList<String> files)
            throws Exception {
        Model[] models = this.bixml.getModels();

        for (int i = 0; i < asdNames.length; i++) {
            String[] names = asdNames[i];
            String[] nameFiles = namesFiles[i];

            Model model = models[i];
            if (i == 0)
                this.objectCount = model.getObjectCount();
            long id = model.getId();

            for (int j = 0; j < names.length; j++) {
                String name = names[j];
                Message.print("ReportsBIXML", "Name attribute set definition : " + name);

                String nameFile = nameFiles[j];
                // Table names have no extension, and the file part is lower-cased. For example,
                // model 7 and file name Incidents give pol_crime_7_incidents_user_<stamp>.
                String tableName = type + "_" + id + "_" + nameFile.toLowerCase() + "_" + login + "_" + stamp;
                Message.print("ReportsBIXML", "Name of the table : " + tableName);

                // j is the position of the attribute set within this model and selects the
                // matching column list in createInsertRecord.
                InsertRecord table = createInsertRecord(model, name, j);
                if (table == null) {
                    Message.printError("ReportsBIXML", "Can't create an insert record");
                    continue;
                }

                Message.print("ReportsBIXML", "Number of records : " + table.size());

                // A failed table is logged and skipped. Its key is left out of the URL, and the
                // remaining sets are still exported.
                boolean result = this.reportClient.createTable(tableName, table);
                if (!result) {
                    Message.printError("ReportsBIXML", "Can't create a table");
                    continue;
                }

                String key2 = nameFile.replaceAll(" ", "");
                if (type.equals(REPORT_BI_XML_AVL))
                    files.add("File" + key2 + id + "=" + tableName);
                else
                    files.add("File" + key2 + "=" + tableName);

            }
        }

        Component component = this.bixml.getImageComponent();
        if (component != null && component.getWidth() > 0 && component.getHeight() > 0) {
            String filename = type + "_image_" + login + "_" + stamp + ".png";
            Message.print("ReportsBIXML", "Name of the image-file : " + filename);

            String folder = this.supportFilesPath + "/" + reportCommand + "/_Images";
            File dir = new File(folder);
            if (!dir.exists())
                dir.mkdir();

            String location = folder + "/" + filename;
            Message.print("ReportsBIXML", "Set the image-file on location : " + location);

            File file = new File(location);
            saveImage(file, component);
            this.generatedFiles.add(file);

            files.add("FileImage=" + filename);
        }

        I_DataSet dataSet = this.bixml.getDataSet();
        if (dataSet != null) {
            String filename = type + "_map_" + login + "_" + stamp + ".png";
            Message.print("ReportsBIXML", "Name of the map-file : " + filename);

            String folder = this.supportFilesPath + "/" + reportCommand + "/_Images";
            File dir = new File(folder);
            if (!dir.exists())
                dir.mkdir();

            String location = folder + "/" + filename;
            Message.print("ReportsBIXML", "Set the map-file on location : " + location);

            File file = new File(location);
            boolean result = KaartComponent.saveKaart(this.reportClient.getApplicatie(), file, properties, dataSet);
            Message.print("ReportsBIXML", "Kaart component is weggeschreven? " + result);

            if (result) {
                this.generatedFiles.add(file);

                files.add("FileMap=" + filename);
            }
        }

        ArrayList<RowAttributes> extraRowAttributes = this.bixml.getExtraRowAttributes();
        if (extraRowAttributes.size() > 0) {
            String filename = type + "_AdditionalParameters_" + login + "_" + stamp + ".xml";
            Message.print("ReportsBIXML", "Name of the ExtraAttr-file : " + filename);

            String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + filename;
            Message.print("ReportsBIXML", "Set the ExtraAttr-file on location : " + location);

            File file = new File(location);
            this.generatedFiles.add(file);

            OutputStream outputStream = new FileOutputStream(file);
            try {
                if (extraRowAttributes.size() == 1) {
                    RowAttributes rowAttributes = extraRowAttributes.get(0);
                    rowAttributes.addAttributes(new Attribuut(BIParameters.EXTRA_PARAMETER_TITLE, this.bixml.getTitleReport()));
                }

                DataKey key = makeConversionRijExtraAttr(outputStream, extraRowAttributes);
                new DataKeyStoreXML().writeToStream(outputStream, null, new DataKey[]{key});
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            files.add("FileAdditionalParameters=" + filename);
        }

        ArrayList<RowAttributes> rijRowAttributes = this.bixml.getRijRowAttributes();
        if (rijRowAttributes.size() > 0) {
            String filename = type + "_RijAttr_" + login + "_" + stamp + ".xml";
            Message.print("ReportsBIXML", "Name of the RijAttr-file : " + filename);

            String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + filename;
            Message.print("ReportsBIXML", "Set the RijAttr-file on location : " + location);

            File file = new File(location);
            this.generatedFiles.add(file);

            OutputStream outputStream = new FileOutputStream(file);
            try {
                DataKey key = makeConversionRijExtraAttr(outputStream, rijRowAttributes);
                new DataKeyStoreXML().writeToStream(outputStream, null, new DataKey[]{key});
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            files.add("FileRijAttr=" + filename);
        }

        I_DataSet dataSetTmp = this.bixml.getDataSet();
        if (dataSetTmp != null) {
            this.dataSetFileName = type + "_DataSet_" + login + "_" + stamp + ".ovf";
            Message.print("ReportsBIXML", "Name of the DataSet-file : " + this.dataSetFileName);

            String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + this.dataSetFileName;
            Message.print("ReportsBIXML", "Set the DataSet-file on location : " + location);

            File file = new File(location);
            saveDataSet(file, dataSetTmp);
            this.generatedFiles.add(file);

            files.add("FileDataSet=" + this.dataSetFileName);
        }

        Legend legend = this.bixml.getLegend();
        if (legend != null) {
            this.legendFileName = type + "_DataSet_" + login + "_" + stamp + ".olg";
            Message.print("ReportsBIXML", "Name of the Legend-file : " + this.legendFileName);

            String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + this.legendFileName;
            Message.print("ReportsBIXML", "Set the Legend-file on location : " + location);

            File file = new File(location);
            saveLegend(file, legend);
            this.generatedFiles.add(file);

            files.add("FileLegend=" + this.legendFileName);
        }
    }

    /**
     * Builds an InsertRecord holding one row for each attribute set instance of each object in the
     * model. The columns are taken from the BIXML column names at position index. It returns null
     * when there are no column names, no model definition or no attribute set with the given name;
     * the caller then skips that table.
     */
    private InsertRecord createInsertRecord(Model model, String nameASD, int index) throws Exception {
        String[][] columnNames = this.bixml.getColumnNames();
        if (columnNames == null)
            return null;

        ModelDefinition modelDefinition = model.getDefinition();
        if (modelDefinition == null)
            return null;

        AttributeSetDefinition asd = modelDefinition.findAttributeSet(nameASD);
        if (asd == null)
            return null;

        // columnNames and the optional index column names are chosen by the same index as the
        // attribute set name. They must have an entry for every set position used.
        String[] namesTmp = columnNames[index];

        String[][] indexNames = this.bixml.getIndexColumnNames();
        String[] indexTmp = null;
        if (indexNames != null)
            indexTmp = indexNames[index];

        boolean isIdAvailable = false;
        ArrayList<String> realNames = new ArrayList<String>();
        for (int i = 0; i < namesTmp.length; i++) {
            String nameTmp = namesTmp[i];
            if (nameTmp.equals(BIParameters.PARAMETER_ID))
                isIdAvailable = true;

            realNames.add(nameTmp);
        }

        // Every table gets an ID column. If the configured names lack one, it is put first, so the
        // names a, b become ID, a, b.
        if (!isIdAvailable)
            realNames.add(0, BIParameters.PARAMETER_ID);//at index 0 - is at first column

        int length = realNames.size();
        ArrayList<String> realColumns = new ArrayList<String>();
        ArrayList<Integer> realColumnLengths = new ArrayList<Integer>();

        // Column names are made upper case, with hyphens and spaces turned into underscores:
        // "start-time x" becomes START_TIME_X. Each column gets a length of 255.
        for (int j = 0; j < length; j++) {
            String name = realNames.get(j);
            String nameTmp = name.toUpperCase();
            nameTmp = nameTmp.replace("-", "_");
            nameTmp = nameTmp.replace(" ", "_");

            realColumns.add(nameTmp);
            //set length column
            realColumnLengths.add(255);
        }

        String[] columns = realColumns.toArray(new String[0]);
        Integer[] columnLengths = realColumnLengths.toArray(new Integer[0]);

        InsertRecord table = new InsertRecord(columns, columnLengths, indexTmp);

        int counter = 1;
        // A single counter runs across all objects and all their attribute sets. IDs are therefore
        // 1, 2, 3 and so on over the whole table, not per object.
        for (int i = 0; i < model.getObjectCount(); i++) {
            SpatialInformationObject object = model.getObject(i);
            AttributeSet[] sets = object.getAttributeSets(null, modelDefinition, asd);

            for (int k = 0; k < sets.length; k++) {
                AttributeSet set = sets[k];

                String[] str = new String[length];
                for (int j = 0; j < length; j++) {
                    String name = realNames.get(j);

                    // The ID value is generated rather than read from the data. If a configured
                    // column is itself named ID, it receives the counter instead of an attribute
                    // value.
                    if (name.equals(BIParameters.PARAMETER_ID)) {
                        str[j] = counter + "";
                        counter++;
                    } else {
                        // Values are looked up with the original configured name, not the
                        // upper-cased column name. A null value becomes an empty string, and any
                        // other value becomes its string form.
                        Object value = set.getObject(object, asd, name, null);

                        String text = "";
                        if (value != null)
                            text = value + "";

                        str[j] = text;
                    }
                }//for

                table.addObjects(str);
            }//for
        }//for

        return table;
    }

    /**
     * Builds a facts table from rows of attributes. The columns are ID followed by the first row's
     * fields, in order. Every later row must carry its values in the same order and number as that
     * first row, because only values are taken from it. The list must not be empty, since its
     * first element is read.
     */
    private static InsertRecord buildFactsRecord(ArrayList<RowAttributes> rijRowAttributes) {
        RowAttributes rowAttributes = rijRowAttributes.get(0);
        ArrayList<Attribuut> attributes = rowAttributes.getAttributes();

        ArrayList<String> columns = new ArrayList<String>();
        columns.add(BIParameters.PARAMETER_ID);

        ArrayList<Integer> columnTypes = new ArrayList<Integer>();
        columnTypes.add(COLUMN_TYPE_INT);

        ArrayList<Integer> columnLengths = new ArrayList<Integer>();
        // ID gets length 11. The other lengths come from each attribute, as do the index columns,
        // which are the fields flagged as index attributes.
        columnLengths.add(11);//ID

        ArrayList<String> indexTmp = new ArrayList<String>();
        for (int i = 0; i < attributes.size(); i++) {
            Attribuut attribuut = attributes.get(i);
            String field = attribuut.getField();
            columns.add(field);

            // column types are only set when every attribute has one
            int type = attribuut.getType();
            if (type >= 0) {
                columnTypes.add(type);
            }

            columnLengths.add(attribuut.getLength());

            if (attribuut.isIndexAttribuut())
                indexTmp.add(field);
        }

        String[] c = columns.toArray(new String[0]);
        Integer[] cLength = columnLengths.toArray(new Integer[0]);
        String[] iNames = indexTmp.toArray(new String[0]);

        InsertRecord table = new InsertRecord(c, cLength, iNames);

        // Types are set only when every column has one. For example, three attributes with types
        // give four types for four columns (ID included), so they are set; if one attribute has a
        // negative type, only three types remain and none are set.
        if (columnTypes.size() == columns.size()) {
            Message.print("ReportsBIXML", "Add column types : " + columnTypes.size());
            table.setColumnTypes(columnTypes.toArray(new Integer[0]));
        } else {
            Message.print("ReportsBIXML", "No column types to add");
        }

        // Row IDs count from 1 in list order and are placed before the row's values.
        int counter = 1;
        for (int i = 0; i < rijRowAttributes.size(); i++) {
            rowAttributes = rijRowAttributes.get(i);
            ArrayList<Attribuut> attrs = rowAttributes.getAttributes();

            ArrayList<String> rows = new ArrayList<String>();

            rows.add(counter + "");

            for (int j = 0; j < attrs.size(); j++) {
                Attribuut attribuut = attrs.get(j);
                String value = attribuut.getValue();
                rows.add(value);
            }

            table.addObjects(rows.toArray(new String[0]));
            counter++;
        }

        return table;
    }

    /**
     * Exports for manoeuvre and analyse reports when writing to tables. It creates up to two facts
     * tables from the BIXML rows, then writes the extra parameters, the data set and the legend.
     * No screenshot or map is written.
     */
    private void exportFactTables(String type,
            String login, String stamp, String reportCommand, ArrayList<String> files)
            throws Exception {
        ArrayList<RowAttributes> rijRowAttributes = this.bixml.getRijRowAttributes();
        if (rijRowAttributes != null && rijRowAttributes.size() > 0) {
            // For this path the recorded object count is the number of fact rows.
            this.objectCount = rijRowAttributes.size();

            InsertRecord table = buildFactsRecord(rijRowAttributes);

            String tableName = type + "_facts_" + login + "_" + stamp;
            Message.print("ReportsBIXML", "Name of the table : " + tableName);

            boolean result = this.reportClient.createTable(tableName, table);
            // A failed first table ends the export. The second table, the parameters, the data set
            // and the legend are then all skipped, and the link carries no keys beyond those
            // already added.
            if (!result) {
                Message.printError("ReportsBIXML", "Can't create a table (first)");
                return;
            }

            files.add("FileFacts=" + tableName);
        }

        ArrayList<RowAttributes> rijRowAttributes2 = this.bixml.getRijRowAttributes2();
        if (rijRowAttributes2 != null && rijRowAttributes2.size() > 0) {
            InsertRecord table = buildFactsRecord(rijRowAttributes2);

            String tableName = type + "_facts2_" + login + "_" + stamp;
            Message.print("ReportsBIXML", "Name of the table : " + tableName);

            boolean result = this.reportClient.createTable(tableName, table);
            if (!result) {
                Message.printError("ReportsBIXML", "Can't create a table (second)");
                return;
            }

            files.add("FileFacts2=" + tableName);
        }

        ArrayList<RowAttributes> extraRowAttributes = this.bixml.getExtraRowAttributes();
        // Unlike the other exports, a single row here gets no title attribute added.
        if (extraRowAttributes.size() > 0) {
            String filename = type + "_AdditionalParameters_" + login + "_" + stamp + ".xml";
            Message.print("ReportsBIXML", "Name of the ExtraAttr-file : " + filename);

            String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + filename;
            Message.print("ReportsBIXML", "Set the ExtraAttr-file on location : " + location);

            File file = new File(location);
            this.generatedFiles.add(file);

            OutputStream outputStream = new FileOutputStream(file);
            try {
                DataKey key = makeConversionRijExtraAttr(outputStream, extraRowAttributes);
                new DataKeyStoreXML().writeToStream(outputStream, null, new DataKey[]{key});
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            files.add("FileAdditionalParameters=" + filename);
        }

        I_DataSet dataSet = this.bixml.getDataSet();
        if (dataSet != null) {
            this.dataSetFileName = type + "_DataSet_" + login + "_" + stamp + ".ovf";
            Message.print("ReportsBIXML", "Name of the DataSet-file : " + this.dataSetFileName);

            String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + this.dataSetFileName;
            Message.print("ReportsBIXML", "Set the DataSet-file on location : " + location);

            File file = new File(location);
            saveDataSet(file, dataSet);
            this.generatedFiles.add(file);

            files.add("FileDataSet=" + this.dataSetFileName);
        }

        Legend legend = this.bixml.getLegend();
        if (legend != null) {
            this.legendFileName = type + "_DataSet_" + login + "_" + stamp + ".olg";
            Message.print("ReportsBIXML", "Name of the Legend-file : " + this.legendFileName);

            String location = this.supportFilesPath + "/" + reportCommand + "/_SupportFiles/" + this.legendFileName;
            Message.print("ReportsBIXML", "Set the Legend-file on location : " + location);

            File file = new File(location);
            saveLegend(file, legend);
            this.generatedFiles.add(file);

            files.add("FileLegend=" + this.legendFileName);
        }

    }

    /**
     * Generates the selected report. When withTitle is true, the user first edits a title, the
     * report is marked as a query and the link is opened afterwards. Otherwise the title set by
     * the caller is kept, the report is marked automatic and nothing is opened. In both cases it
     * exports files or tables and records one SystemReport row.
     */
    private void generateReport(boolean withTitle)
            throws Exception {
        String[][] asdNames = this.bixml.getAsdNames();
        String[][] namesFiles = this.bixml.getNamesFiles();

        // Without attribute-set names or file names there is no data to export, so nothing is
        // written or recorded.
        if (asdNames == null || namesFiles == null) {
            Message.print("ReportsBIXML", "We found zero BI-names for creating report...");
            return;
        }

        if (withTitle) {
            TitleReportEditor editor = new TitleReportEditor();
            String title = editor.newTitleReport(this.bixml.getCriteriaReport());
            // A null title means the editor was cancelled. No files are written and no row is
            // recorded.
            if (title == null)
                return;

            this.bixml.setTitleReport(title);
            this.bixml.setTypeReport(TYPE_REPORT_QUERY);
        } else
            this.bixml.setTypeReport(TYPE_REPORT_AUTOMATIC);

        Date date = new Date();
        String stamp = FORMAAT.format(date);

        // The login and the stamp go into every output name, which keeps reports from different
        // users and runs apart.
        String login = this.reportClient.getApplicatie().getUserLoginName();
        String username = Start.getUsername();
        String type = this.bixml.getType();

        for (int i = 0; i < this.reports.length; i++) {
            DataObjectMap properties = this.reports[i];

            String reportCommand = properties.getString(BIParameters.PARAMETER_REPORT);
            // Only the first configured report whose command equals selectedReport is generated;
            // the return below ends the loop.
            if (reportCommand.equals(this.selectedReport)) {
                ArrayList<SystemReport> array = new ArrayList<SystemReport>();

                this.dataSetFileName = "";
                this.legendFileName = "";
                ArrayList<String> files = new ArrayList<String>();
                // The write-to-table flag of this report, not the global property, decides the
                // export form.
                boolean writeToTable = isWriteToTable(properties);

                if (writeToTable)
                    exportReportTables(properties, asdNames, namesFiles, type, login, stamp, reportCommand, files);
                else
                    exportReportFiles(properties, asdNames, namesFiles, type, login, stamp, reportCommand, files);

                // Each entry becomes a URL parameter. For example, the entries FileMap=a.png and
                // FileImage=b.png give "&FileMap=a.png&FileImage=b.png", appended after
                // "rdReport=Default".
                String line = "";
                for (int j = 0; j < files.size(); j++) {
                    String file = files.get(j);
                    line += "&";
                    line += file;
                }

                String ending = "/rdPage.aspx?&rdReport=Default" + line;
                final String location = this.reportLinkBase + "/" + reportCommand + ending;

                if (withTitle) {
                    Message.print("ReportsBIXML", "Open the document on location : " + location);
                    Document.openDocument(location);
                }

                // The stored copy of the query uses forward slashes, and every & is encoded as
                // %26. This lets it be kept as one value, while the opened link keeps the plain &
                // separators.
                ending = ending.replace("\\", "/");
                ending = ending.replace("&", "%26");

                SystemReport systemReport = new SystemReport(type, this.bixml.getTitleReport(), this.bixml.getCriteriaReport(),
                        reportCommand, date, getYear(date), getMonthName(date), getWeekOfYear(date), this.bixml.getAreaReport(),
                        this.bixml.getCategoryReport(), ending, this.objectCount,
                        login, username, this.bixml.getTypeReport(), this.dataSetFileName, this.legendFileName);
                array.add(systemReport);

                Message.print("ReportsBIXML", "Number of records for 'system-reports' : " + array.size());

                // A false result is only logged. The report files stay in place even when the row
                // cannot be stored.
                boolean b = this.reportClient.setSystemReports(array);
                if (b == false) {
                    Message.print("ReportsBIXML", "No table 'system_reports' found!!!");
                }

                return;
            }//if
        }//for
    }

    /**
     * Generates manoeuvre and analyse exports with a fixed title, marked as exported and with
     * empty area, criteria and category. Tables are written only when the report's write-to-table
     * flag is set. Otherwise the link is opened without any file parameters.
     */
    private void generateReportWithTitle(String title)
            throws Exception {
        Date date = new Date();
        String stamp = FORMAAT.format(date);

        String login = this.reportClient.getApplicatie().getUserLoginName();
        String username = Start.getUsername();
        String type = this.bixml.getType();

        // These are reset before searching for the report, so the SystemReport row never carries
        // values from an earlier run when no data set, legend or fact rows are exported.
        this.dataSetFileName = "";
        this.legendFileName = "";
        this.objectCount = 0;
        this.bixml.setTitleReport(title);
        this.bixml.setTypeReport(TYPE_REPORT_EXPORTED);
        this.bixml.setAreaReport("");
        this.bixml.setCriteriaReport("");
        this.bixml.setCategoryReport("");

        for (int i = 0; i < this.reports.length; i++) {
            DataObjectMap properties = this.reports[i];

            String reportCommand = properties.getString(BIParameters.PARAMETER_REPORT);
            if (reportCommand.equals(this.selectedReport)) {
                ArrayList<SystemReport> array = new ArrayList<SystemReport>();

                ArrayList<String> files = new ArrayList<String>();
                boolean writeToTable = isWriteToTable(properties);

                if (writeToTable)
                    exportFactTables(type, login, stamp, reportCommand, files);

                String line = "";
                for (int j = 0; j < files.size(); j++) {
                    String file = files.get(j);
                    line += "&";
                    line += file;
                }

                String ending = "/rdPage.aspx?&rdReport=Default" + line;
                final String location = this.reportLinkBase + "/" + reportCommand + ending;

                Message.print("ReportsBIXML", "Open the document on location : " + location);
                // Unlike generateReport, the link is always opened here, whether or not anything
                // was exported.
                Document.openDocument(location);

                ending = ending.replace("\\", "/");
                ending = ending.replace("&", "%26");

                SystemReport systemReport = new SystemReport(type, this.bixml.getTitleReport(), this.bixml.getCriteriaReport(),
                        reportCommand, date, getYear(date), getMonthName(date), getWeekOfYear(date), this.bixml.getAreaReport(),
                        this.bixml.getCategoryReport(), ending, this.objectCount,
                        login, username, this.bixml.getTypeReport(), this.dataSetFileName, this.legendFileName);
                array.add(systemReport);

                Message.print("ReportsBIXML", "Number of records for 'system-reports' : " + array.size());

                boolean b = this.reportClient.setSystemReports(array);
                if (b == false) {
                    Message.print("ReportsBIXML", "No table 'system_reports' found!!!");
                }

                return;
            }//if
        }//for
    }

    /**
     * Handles every control this object listens to. The menu item and the report button open the
     * selection dialog, OK generates the chosen report, and Cancel hides the dialog. Any other
     * command, including a radio button's report command, falls through to the end and is stored
     * as selectedReport.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        // popup menu item
        if (ev.getSource() == menuItem) {
            Message.print("ReportsBIXML", "TYPE REPORT : " + this.bixml.getType());
            if (this.bixml.getType() != null)
                show();
        }

        // report button
        if (ev.getActionCommand().equals("bi_report")) {
            Message.print("ReportsBIXML", "TYPE REPORT : " + this.bixml.getType());
            if (this.bixml.getType() != null)
                show();
        }

        // OK picks the same route by type as the single-report case in show. Errors are logged,
        // and the busy cursor is cleared and the dialog hidden whether or not generation succeeds.
        if (ev.getActionCommand().equalsIgnoreCase("ok")) {
            CursorManager.setBusyCursor();

            try {
                if (this.bixml.getType().equals(REPORT_BI_XML_MANOEUVRE))
                    generateReportWithTitle(Settings.getLanguage("bi_report.title_report.manoeuvre",
                            "Export manoeuvres") +
                            " " + FORMAAT2.format(new Date()));
                else if (this.bixml.getType().equals(REPORT_BI_XML_ANALYSE))
                    generateReportWithTitle(Settings.getLanguage("bi_report.title_report.analyse", "Analyse")
                            + " " + FORMAAT2.format(new Date()));
                else {
                    boolean withTitle = true;
                    generateReport(withTitle);
                }
            } catch (Exception e) {
                Message.printError("ReportsBIXML", e, "Error while creating a report");
            }

            CursorManager.clearBusyCursor();
            this.dialog.setVisible(false);
            return;
        } else if (ev.getActionCommand().equalsIgnoreCase("cancel")) {
            this.dialog.setVisible(false);
            return;
        }

        // A radio button click only records the choice; nothing is generated until OK is pressed.
        this.selectedReport = ev.getActionCommand();
    }

    /**
     * Adds the shared menu item to the selection popup. This happens only when popups were enabled
     * in the constructor, a BIXML has been set and it has a type. Errors are logged, never thrown.
     */
    public void addToPopup(JPopupMenu popupMenu, ObjectList list) {
        try {
            if (!popupEnabled)
                return;

            if (this.bixml == null)
                return;

            String type = this.bixml.getType();

            if (type != null)
                popupMenu.add(menuItem);

        } catch (Exception ex) {
            Message.printError("ReportsBIXML", ex, "Error while add to Popup");
        }
    }
}
