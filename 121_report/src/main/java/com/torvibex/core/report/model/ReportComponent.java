package com.torvibex.core.report.model;

import com.torvibex.app.ext.report.model.Block;
import com.torvibex.app.ext.report.model.Report;
import com.torvibex.app.ext.report.model.Summary;
import com.torvibex.app.ext.report.model.elements.ImageElement;
import com.torvibex.app.ext.report.model.elements.TableDataElement;
import com.torvibex.app.ext.report.model.elements.TableElement;
import com.torvibex.app.ext.report.model.elements.TableRowElement;
import com.torvibex.app.ext.report.model.elements.TextElement;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The content of one report of a given type, as the report listeners fill it: the document
 * details, the header (report name, application, module, date, user), the resource reported on,
 * an information section with parameters and an overview image, a sub-information section with
 * parameters, and a details table whose first row is the header. {@link #toReport()} lays it out
 * as a report model that the report exporters write.
 */
public final class ReportComponent {

    private final String reportType;
    private String reportLocation;
    private String author;
    private String title;
    private String creator;
    private String subject;
    private String reportName;
    private String reportApplication;
    private String reportModule;
    private Date reportDate;
    private String reportUser;
    private String resourceName;
    private String resourceType;
    private String resourceCRS;
    private String infoName;
    private final Map<String, String> infoParameters = new LinkedHashMap<String, String>();
    private BufferedImage overviewImage;
    private String subInfoName;
    private final Map<String, String> subInfoParameters = new LinkedHashMap<String, String>();
    private String[][] details;

    /**
     * Creates an empty report of a type.
     *
     * @param reportType the report type, e.g. "report_type_profile"
     */
    public ReportComponent(String reportType) {
        this.reportType = reportType;
    }

    /**
     * Is this report of the given type?
     *
     * @param type the report type
     * @return true when the types are equal
     */
    public boolean isReportType(String type) {
        return reportType != null && reportType.equals(type);
    }

    /**
     * Gets the report type.
     *
     * @return the type the report was created with
     */
    public String getReportType() {
        return reportType;
    }

    /**
     * Gets the file the report is written to.
     *
     * @return the file path, or null while no location is set
     */
    public String getReportLocation() {
        return reportLocation;
    }

    /**
     * Sets the file the report is written to.
     *
     * @param reportLocation the file path
     */
    public void setReportLocation(String reportLocation) {
        this.reportLocation = reportLocation;
    }

    /**
     * Sets the author of the document.
     *
     * @param author the author
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Sets the title of the report.
     *
     * @param title the title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the creator of the document (the user logged in).
     *
     * @param creator the creator
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Sets the subject of the document.
     *
     * @param subject the subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Sets the name of the report shown in its header.
     *
     * @param reportName the name
     */
    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    /**
     * Sets the application (product) the report was made with.
     *
     * @param reportApplication the application name
     */
    public void setReportApplication(String reportApplication) {
        this.reportApplication = reportApplication;
    }

    /**
     * Sets the module (extension) the report was made with.
     *
     * @param reportModule the module name
     */
    public void setReportModule(String reportModule) {
        this.reportModule = reportModule;
    }

    /**
     * Sets the date of the report.
     *
     * @param reportDate the date
     */
    public void setReportDate(Date reportDate) {
        this.reportDate = reportDate;
    }

    /**
     * Sets the user who made the report.
     *
     * @param reportUser the user name
     */
    public void setReportUser(String reportUser) {
        this.reportUser = reportUser;
    }

    /**
     * Sets the name of the resource reported on.
     *
     * @param resourceName the resource name
     */
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    /**
     * Sets the type of the resource reported on, e.g. "PointCloud".
     *
     * @param resourceType the resource type
     */
    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * Sets the coordinate system of the resource, as described to the user.
     *
     * @param resourceCRS the described coordinate system
     */
    public void setResourceCRS(String resourceCRS) {
        this.resourceCRS = resourceCRS;
    }

    /**
     * Sets the title of the information section.
     *
     * @param infoName the title
     */
    public void setInfoName(String infoName) {
        this.infoName = infoName;
    }

    /**
     * Sets a parameter of the information section; setting a name again replaces its value in
     * place.
     *
     * @param name  the parameter name
     * @param value the parameter value
     */
    public void setInfoParameter(String name, String value) {
        infoParameters.put(name, value);
    }

    /**
     * Sets the overview image of the information section.
     *
     * @param overviewImage the image; null for none
     */
    public void setOverviewImage(BufferedImage overviewImage) {
        this.overviewImage = overviewImage;
    }

    /**
     * Sets the title of the sub-information section.
     *
     * @param subInfoName the title
     */
    public void setSubInfoName(String subInfoName) {
        this.subInfoName = subInfoName;
    }

    /**
     * Sets a parameter of the sub-information section; setting a name again replaces its value
     * in place.
     *
     * @param name  the parameter name
     * @param value the parameter value
     */
    public void setSubInfoParameter(String name, String value) {
        subInfoParameters.put(name, value);
    }

    /**
     * Sets the details table: the first row holds the column names, the others the values.
     *
     * @param details the rows
     */
    public void setDetails(String[][] details) {
        this.details = details;
    }

    /**
     * Lays the report out as a report model: the title and document details; a summary with the
     * header lines that are set; then a resource section, the information section (parameters
     * and overview image), the sub-information section and the details table, each left out
     * when it holds nothing.
     *
     * @return the report model
     */
    public Report toReport() {
        Report report = new Report();
        report.setTitle(title);
        report.setAuthor(author);
        report.setSubject(subject);
        report.setCreator(creator);

        /* Header lines. */
        Summary summary = new Summary();
        addLine(summary, Settings.getLanguage("report.label.name", "Report"), reportName);
        addLine(summary, Settings.getLanguage("report.label.application", "Application"), reportApplication);
        addLine(summary, Settings.getLanguage("report.label.module", "Module"), reportModule);
        addLine(summary, Settings.getLanguage("report.label.date", "Date"),
                (reportDate == null) ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(reportDate));
        addLine(summary, Settings.getLanguage("report.label.user", "User"), reportUser);
        if (!summary.getElements().isEmpty()) {
            report.setSummary(summary);
        }

        /* Resource. */
        Map<String, String> resource = new LinkedHashMap<String, String>();
        putSet(resource, Settings.getLanguage("report.label.resource.name", "Name"), resourceName);
        putSet(resource, Settings.getLanguage("report.label.resource.type", "Type"), resourceType);
        putSet(resource, Settings.getLanguage("report.label.resource.crs", "Coordinate system"), resourceCRS);
        if (!resource.isEmpty()) {
            Block block = new Block();
            block.setTitle(Settings.getLanguage("report.label.resource", "Resource"));
            block.addElement(parameterTable(resource));
            report.addBlock(block);
        }

        /* Information, with the overview image. */
        byte[] overview = encode(overviewImage);
        if (infoName != null || !infoParameters.isEmpty() || overview != null) {
            Block block = new Block();
            block.setTitle(infoName);
            if (!infoParameters.isEmpty()) {
                block.addElement(parameterTable(infoParameters));
            }
            if (overview != null) {
                block.addElement(new ImageElement(overview, "overview.png", null));
            }
            report.addBlock(block);
        }

        /* Sub-information. */
        if (subInfoName != null || !subInfoParameters.isEmpty()) {
            Block block = new Block();
            block.setTitle(subInfoName);
            if (!subInfoParameters.isEmpty()) {
                block.addElement(parameterTable(subInfoParameters));
            }
            report.addBlock(block);
        }

        /* Details: the first row is the header. */
        if (details != null && details.length > 0) {
            List<TableRowElement> rows = new ArrayList<TableRowElement>();
            for (int r = 0; r < details.length; r++) {
                List<TableDataElement> cells = new ArrayList<TableDataElement>();
                for (String value : details[r]) {
                    cells.add(new TableDataElement(value, null, r == 0));
                }
                rows.add(new TableRowElement(cells, null));
            }
            Block block = new Block();
            block.setTitle(Settings.getLanguage("report.label.details", "Details"));
            block.addElement(new TableElement(rows, null));
            report.addBlock(block);
        }
        return report;
    }

    /** Adds "label: value" to the summary when the value is set. */
    private static void addLine(Summary summary, String label, String value) {
        if (value != null) {
            summary.addElement(new TextElement(label + ": " + value, null));
        }
    }

    /** Puts a value when it is set. */
    private static void putSet(Map<String, String> map, String label, String value) {
        if (value != null) {
            map.put(label, value);
        }
    }

    /** A table of two columns: parameter name and value. */
    private static TableElement parameterTable(Map<String, String> parameters) {
        List<TableRowElement> rows = new ArrayList<TableRowElement>();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            List<TableDataElement> cells = new ArrayList<TableDataElement>();
            cells.add(new TableDataElement(parameter.getKey(), null, true));
            cells.add(new TableDataElement(parameter.getValue(), null));
            rows.add(new TableRowElement(cells, null));
        }
        return new TableElement(rows, null);
    }

    /** The image as PNG bytes; null when there is no image or it cannot be encoded. */
    private static byte[] encode(BufferedImage image) {
        if (image == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, "png", out)) {
                Message.print("ReportComponent", "The overview image cannot be written as PNG and is left out");
                return null;
            }
            return out.toByteArray();
        } catch (IOException e) {
            Message.printError("ReportComponent", e, "Unable to encode the overview image");
            return null;
        }
    }
}
