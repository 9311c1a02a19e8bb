/*
 * generate first assembles the whole page in a StringBuilder, passing every summary and block
 * element to element. element dispatches on the element type and relies on attributes and escape
 * for all emitted text and on mimeType for embedded images. The file is touched only once the page
 * is complete, and IO errors end in a log message rather than an exception.
 */
package com.torvibex.app.ext.report.exporter;

import com.torvibex.app.ext.report.model.Block;
import com.torvibex.app.ext.report.model.Report;
import com.torvibex.app.ext.report.model.elements.ImageElement;
import com.torvibex.app.ext.report.model.elements.ReportElement;
import com.torvibex.app.ext.report.model.elements.TableDataElement;
import com.torvibex.app.ext.report.model.elements.TableElement;
import com.torvibex.app.ext.report.model.elements.TableRowElement;
import com.torvibex.app.ext.report.model.elements.TextElement;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * Writes a report as one HTML page in UTF-8: the title as heading, the summary as paragraphs,
 * each block as a section with its paragraphs, tables and images. Images are embedded as data
 * addresses, so the page needs no other file. The attributes of the elements are written as
 * attributes of their HTML tags.
 */
public final class HTMLExporter implements I_Exporter {

    /**
     * Exports the report into the file, making its folder when it does not exist; a failure is
     * logged.
     */
    @Override
    public void generate(Report report, File out) {
        StringBuilder html = new StringBuilder();
        // The head title goes through escape, which turns a null title into an empty title
        // element, while the h1 below appears only for a non-null title.
        html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>")
                .append(escape(report.getTitle())).append("</title>\n</head>\n<body>\n");
        if (report.getTitle() != null) {
            html.append("<h1>").append(escape(report.getTitle())).append("</h1>\n");
        }
        if (report.getSummary() != null) {
            html.append("<div class=\"summary\">\n");
            for (ReportElement element : report.getSummary().getElements()) {
                element(html, element);
            }
            html.append("</div>\n");
        }
        for (Block block : report.getBlocks()) {
            html.append("<section>\n");
            if (block.getTitle() != null) {
                html.append("<h2>").append(escape(block.getTitle())).append("</h2>\n");
            }
            for (ReportElement element : block.getElements()) {
                element(html, element);
            }
            html.append("</section>\n");
        }
        html.append("</body>\n</html>\n");

        try {
            // getAbsoluteFile makes a bare name such as "report.html" resolve against the working
            // folder, so its parent is that folder instead of null.
            File folder = out.getAbsoluteFile().getParentFile();
            // Creation is tried only when the folder is missing. A failed mkdirs becomes an
            // IOException, so it is logged like a write failure.
            if (folder != null && !folder.exists() && !folder.mkdirs()) {
                throw new IOException("Unable to create folder '" + folder + "'");
            }
            // Files.write with no options creates or truncates the file, so an existing report at
            // that path is replaced.
            java.nio.file.Files.write(out.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
            Message.print("HTMLExporter", "Report written to '" + out.getPath() + "'");
        } catch (IOException e) {
            // The error is logged and swallowed. generate returns normally, so a caller cannot
            // tell from the call that nothing was written.
            Message.printError("HTMLExporter", e, "Unable to write report '" + out + "'");
        }
    }

    /** Writes one element. */
    private static void element(StringBuilder html, ReportElement element) {
        // An element of any other type falls through all branches and adds nothing to the page.
        if (element instanceof TextElement) {
            html.append("<p").append(attributes(element, null)).append('>')
                    .append(escape(((TextElement) element).getText())).append("</p>\n");
        } else if (element instanceof TableElement) {
            html.append("<table").append(attributes(element, null)).append(">\n");
            for (TableRowElement row : ((TableElement) element).getRows()) {
                html.append("<tr").append(attributes(row, null)).append('>');
                for (TableDataElement cell : row.getCells()) {
                    String tag = cell.isHead() ? "th" : "td";
                    html.append('<').append(tag).append(attributes(cell, null)).append('>')
                            .append(escape(cell.getText())).append("</").append(tag).append('>');
                }
                html.append("</tr>\n");
            }
            html.append("</table>\n");
        } else if (element instanceof ImageElement) {
            ImageElement image = (ImageElement) element;
            html.append("<figure>");
            // With no data the figure is still written, holding only its caption if there is one.
            if (image.getData() != null) {
                // The src is built from the bytes here, and attributes skips any src key so the
                // tag cannot get a second one.
                html.append("<img src=\"data:").append(mimeType(image.getData())).append(";base64,")
                        .append(Base64.getEncoder().encodeToString(image.getData())).append('"')
                        .append(attributes(image, "src")).append('>');
            } else {
                Message.print("HTMLExporter", "Image '" + image.getSource() + "' has no data and is left out");
            }
            if (image.getCaption() != null) {
                html.append("<figcaption>").append(escape(image.getCaption())).append("</figcaption>");
            }
            html.append("</figure>\n");
        }
    }

    /** The attributes of an element as HTML attributes, without the one named by skip. */
    private static String attributes(ReportElement element, String skip) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> attribute : element.getAttributes().entrySet()) {
            // Keys not shaped like an XML name, such as "on click" with its space, are dropped
            // silently. Only values are escaped, so keys reach the tag only through this check.
            if (!attribute.getKey().equals(skip) && attribute.getKey().matches("[A-Za-z_:][-A-Za-z0-9_:.]*")) {
                text.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
            }
        }
        return text.toString();
    }

    /** The media type of encoded image bytes, from their first bytes. */
    private static String mimeType(byte[] data) {
        // Java bytes are signed, so 0x89 reads as -119 and needs the 0xFF mask to compare. The
        // length checks come first, so short or empty arrays fall through to the generic type.
        if (data.length >= 4 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        if (data.length >= 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    /** The text with the HTML special characters escaped; null gives "". */
    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        // The ampersand is replaced first. If it were replaced later, the "&lt;" produced for "<"
        // would become "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
