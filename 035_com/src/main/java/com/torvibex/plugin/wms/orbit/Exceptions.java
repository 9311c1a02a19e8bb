package com.torvibex.plugin.wms.orbit;

import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.image.BufferedImageFactory;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The ways a WMS server reports the errors of a map request (the EXCEPTIONS parameter): a service
 * exception report (XML), the error written in the map image, or a blank map.
 */
public final class Exceptions {

    /** Service exception report (XML). */
    public static final String FORMAT_XML = "application/vnd.ogc.se_xml";

    /** Error written in the map image. */
    public static final String FORMAT_INIMAGE = "application/vnd.ogc.se_inimage";

    /** Blank map. */
    public static final String FORMAT_BLANK = "application/vnd.ogc.se_blank";

    /**
     * Prevents from constructor calls.
     */
    private Exceptions() {
    }

    /**
     * Gets the exception format from the value of the EXCEPTIONS parameter.
     *
     * @param exceptions The parameter value: a MIME type such as "application/vnd.ogc.se_inimage",
     *            or the WMS 1.3.0 short form such as "INIMAGE" (case ignored); null when absent.
     * @return The MIME type of the format; a service exception report when the value is absent or
     *         not known.
     */
    public static String getFormat(String exceptions) {
        if (exceptions == null) {
            return FORMAT_XML;
        }
        String value = exceptions.trim().toLowerCase();
        if (value.endsWith("inimage")) {
            return FORMAT_INIMAGE;
        }
        if (value.endsWith("blank")) {
            return FORMAT_BLANK;
        }
        return FORMAT_XML;
    }

    /**
     * Tells whether errors in a format are shown on the map instead of in a report.
     *
     * @param format A format of {@link #getFormat}.
     * @return True for the in-image and blank formats.
     */
    public static boolean isOnMap(String format) {
        return FORMAT_INIMAGE.equals(format) || FORMAT_BLANK.equals(format);
    }

    /**
     * Shows an error on a map: the pixels are set to the background, and for the in-image format
     * the code and the description are written on it in red, wrapped to the width.
     *
     * @param format A format of {@link #getFormat}.
     * @param code Error code, such as "InvalidSRS", or null.
     * @param description Error description, or null.
     * @param data The map pixels (ARGB, row after row), at least width * height.
     * @param width Map width.
     * @param height Map height.
     * @param background Background color.
     */
    public static void showErrorOnMap(String format, String code, String description, int[] data, int width, int height,
            Color background) {
        Arrays.fill(data, 0, width * height, background.getRGB());
        if (!FORMAT_INIMAGE.equals(format)) {
            return;
        }

        BufferedImage image = BufferedImageFactory.createARGBInt(width, height, data, false);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setColor(Color.RED);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        FontMetrics metrics = graphics.getFontMetrics();
        int y = metrics.getAscent() + 2;
        String text = ((code != null) ? code + ": " : "") + ((description != null) ? description : "");
        for (String line : wrap(text, metrics, width - 4)) {
            graphics.drawString(line, 2, y);
            y += metrics.getHeight();
        }
        graphics.dispose();
    }

    /**
     * Splits a text into lines that fit a width, at spaces.
     */
    private static List<String> wrap(String text, FontMetrics metrics, int width) {
        List<String> lines = new ArrayList<String>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            if (line.length() > 0 && metrics.stringWidth(line + " " + word) > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Writes a WMS service exception report.
     *
     * @param format A format of {@link #getFormat}; the report is XML whatever the format, as sent
     *            when the error cannot be shown on the map.
     * @param code Error code, such as "InvalidFormat", or null.
     * @param description Error description.
     * @return The report document, as text.
     * @throws Exception If the document cannot be written.
     */
    public static String getErrorReport(String format, String code, String description) throws Exception {
        Document document = XMLDocuments.newDocument();
        Element report = XMLDocuments.appendElement(document, "ServiceExceptionReport", null);
        report.setAttribute("version", "1.1.1");
        Element exception = XMLDocuments.appendElement(report, "ServiceException", description);
        if (code != null) {
            exception.setAttribute("code", code);
        }
        return XMLDocuments.writeDocumentText(document, true);
    }
}
