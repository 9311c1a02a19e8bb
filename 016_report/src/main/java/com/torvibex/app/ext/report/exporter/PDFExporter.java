package com.torvibex.app.ext.report.exporter;

import com.torvibex.app.ext.report.model.Block;
import com.torvibex.app.ext.report.model.Report;
import com.torvibex.app.ext.report.model.Summary;
import com.torvibex.app.ext.report.model.elements.ImageElement;
import com.torvibex.app.ext.report.model.elements.ReportElement;
import com.torvibex.app.ext.report.model.elements.TableDataElement;
import com.torvibex.app.ext.report.model.elements.TableElement;
import com.torvibex.app.ext.report.model.elements.TableRowElement;
import com.torvibex.app.ext.report.model.elements.TextElement;
import com.torvibex.tool.message.Message;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes a report as a PDF document on A4 pages: the title, the summary lines, then each block
 * with its title, paragraphs, tables (header cells shaded) and images scaled to the page width.
 * Texts use the standard Helvetica fonts; characters those fonts cannot show are written as '?'.
 */
public final class PDFExporter implements I_Exporter {

    private static final float MARGIN = 50f;
    private static final float TITLE_SIZE = 18f;
    private static final float BLOCK_TITLE_SIZE = 13f;
    private static final float TEXT_SIZE = 10f;
    private static final float LEADING = 1.35f;
    private static final float CELL_PADDING = 3f;
    private static final Color HEAD_SHADE = new Color(225, 225, 225);

    /**
     * Exports the report into the file; a failure is logged and leaves no usable file.
     */
    @Override
    public void generate(Report report, File out) {
        try {
            write(report, out);
        } catch (IOException e) {
            Message.printError("PDFExporter", e, "Unable to write report '" + out + "'");
        }
    }

    /**
     * Writes the report into a PDF file, making its folder when it does not exist.
     *
     * @param report the report
     * @param out    the PDF file, replaced when it exists
     * @throws IOException when the file cannot be written
     */
    public void write(Report report, File out) throws IOException {
        File folder = out.getAbsoluteFile().getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new IOException("Unable to create folder '" + folder + "'");
        }
        try (PDDocument document = new PDDocument()) {
            /* Document details. */
            PDDocumentInformation information = document.getDocumentInformation();
            information.setTitle(report.getTitle());
            information.setAuthor(report.getAuthor());
            information.setSubject(report.getSubject());
            information.setCreator(report.getCreator());
            information.setCreationDate(Calendar.getInstance());

            /* Content. */
            try (Layout layout = new Layout(document)) {
                if (report.getTitle() != null) {
                    layout.paragraph(report.getTitle(), layout.bold, TITLE_SIZE);
                    layout.space(TEXT_SIZE);
                }
                Summary summary = report.getSummary();
                if (summary != null) {
                    for (ReportElement element : summary.getElements()) {
                        layout.element(element);
                    }
                    layout.space(TEXT_SIZE);
                }
                for (Block block : report.getBlocks()) {
                    if (block.getTitle() != null) {
                        layout.paragraph(block.getTitle(), layout.bold, BLOCK_TITLE_SIZE);
                        layout.space(TEXT_SIZE * 0.4f);
                    }
                    for (ReportElement element : block.getElements()) {
                        layout.element(element);
                    }
                    layout.space(TEXT_SIZE);
                }
            }
            document.save(out);
        }
        Message.print("PDFExporter", "Report written to '" + out.getPath() + "'");
    }

    /**
     * Places texts, tables and images from the top of a page downwards, starting a new page
     * where the next line or row does not fit.
     */
    private static final class Layout implements AutoCloseable {

        private final PDDocument document;
        private final PDFont regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        private final PDFont bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        private final PDRectangle size = PDRectangle.A4;
        private final float width = size.getWidth() - 2 * MARGIN;
        private PDPageContentStream stream;
        private float y;

        Layout(PDDocument document) throws IOException {
            this.document = document;
            newPage();
        }

        /** Starts a page and puts the position at its top margin. */
        private void newPage() throws IOException {
            if (stream != null) {
                stream.close();
            }
            PDPage page = new PDPage(size);
            document.addPage(page);
            stream = new PDPageContentStream(document, page);
            y = size.getHeight() - MARGIN;
        }

        /** Makes room for a height, on a new page when the current one is too full. */
        private void need(float height) throws IOException {
            if (y - height < MARGIN && y < size.getHeight() - MARGIN) {
                newPage();
            }
        }

        /** Moves the position down. */
        void space(float height) {
            y -= height;
        }

        /** Writes one element of a summary or block. */
        void element(ReportElement element) throws IOException {
            if (element instanceof TextElement) {
                paragraph(((TextElement) element).getText(), regular, TEXT_SIZE);
                space(TEXT_SIZE * 0.3f);
            } else if (element instanceof TableElement) {
                table((TableElement) element);
                space(TEXT_SIZE * 0.6f);
            } else if (element instanceof ImageElement) {
                image((ImageElement) element);
                space(TEXT_SIZE * 0.6f);
            }
        }

        /** Writes a text wrapped to the page width. */
        void paragraph(String text, PDFont font, float fontSize) throws IOException {
            for (String line : wrap(text, font, fontSize, width)) {
                need(fontSize * LEADING);
                y -= fontSize * LEADING;
                show(line, font, fontSize, MARGIN, y + fontSize * (LEADING - 1));
            }
        }

        /** Writes a table: equal columns, each row as high as its tallest wrapped cell. */
        private void table(TableElement table) throws IOException {
            int columns = table.getColumnCount();
            if (columns == 0) {
                return;
            }
            float columnWidth = width / columns;
            float lineHeight = TEXT_SIZE * LEADING;
            for (TableRowElement row : table.getRows()) {
                /* Step: wrap the cells and find the row height. */
                List<TableDataElement> cells = row.getCells();
                List<List<String>> texts = new ArrayList<List<String>>();
                int lines = 1;
                for (TableDataElement cell : cells) {
                    PDFont font = cell.isHead() ? bold : regular;
                    List<String> wrapped = wrap(cell.getText(), font, TEXT_SIZE, columnWidth - 2 * CELL_PADDING);
                    texts.add(wrapped);
                    lines = Math.max(lines, wrapped.size());
                }
                float rowHeight = lines * lineHeight + 2 * CELL_PADDING;
                need(rowHeight);
                float top = y;
                y -= rowHeight;
                /* Step: shade the header cells, draw the borders, then the texts. */
                for (int c = 0; c < columns; c++) {
                    float x = MARGIN + c * columnWidth;
                    if (c < cells.size() && cells.get(c).isHead()) {
                        stream.setNonStrokingColor(HEAD_SHADE);
                        stream.addRect(x, y, columnWidth, rowHeight);
                        stream.fill();
                        stream.setNonStrokingColor(Color.BLACK);
                    }
                    stream.setLineWidth(0.5f);
                    stream.addRect(x, y, columnWidth, rowHeight);
                    stream.stroke();
                }
                for (int c = 0; c < cells.size(); c++) {
                    PDFont font = cells.get(c).isHead() ? bold : regular;
                    float lineY = top - CELL_PADDING;
                    for (String line : texts.get(c)) {
                        lineY -= lineHeight;
                        show(line, font, TEXT_SIZE, MARGIN + c * columnWidth + CELL_PADDING, lineY + TEXT_SIZE * (LEADING - 1));
                    }
                }
            }
        }

        /** Draws an image scaled to fit the page width and half the page height, then its caption. */
        private void image(ImageElement element) throws IOException {
            BufferedImage picture = null;
            if (element.getData() != null) {
                picture = ImageIO.read(new ByteArrayInputStream(element.getData()));
            }
            if (picture == null) {
                Message.print("PDFExporter", "Image '" + element.getSource() + "' could not be read and is left out");
            } else {
                PDImageXObject image = LosslessFactory.createFromImage(document, picture);
                float scale = Math.min(1f, Math.min(width / image.getWidth(), (size.getHeight() / 2) / image.getHeight()));
                float w = image.getWidth() * scale;
                float h = image.getHeight() * scale;
                need(h);
                y -= h;
                stream.drawImage(image, MARGIN, y, w, h);
            }
            if (element.getCaption() != null) {
                paragraph(element.getCaption(), regular, TEXT_SIZE);
            }
        }

        /** Shows one line of text with its baseline at (x, baseline). */
        private void show(String line, PDFont font, float fontSize, float x, float baseline) throws IOException {
            stream.beginText();
            stream.setFont(font, fontSize);
            stream.newLineAtOffset(x, baseline);
            stream.showText(line);
            stream.endText();
        }

        /**
         * Splits a text into lines that fit a width: at line breaks, then between words; a word
         * wider than the width is cut. Characters the font cannot show become '?'.
         */
        private static List<String> wrap(String text, PDFont font, float fontSize, float maxWidth) throws IOException {
            List<String> lines = new ArrayList<String>();
            for (String part : printable(text, font).split("\n", -1)) {
                StringBuilder line = new StringBuilder();
                for (String word : part.trim().split(" +")) {
                    String candidate = (line.length() == 0) ? word : line + " " + word;
                    if (textWidth(candidate, font, fontSize) <= maxWidth) {
                        line.setLength(0);
                        line.append(candidate);
                        continue;
                    }
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    /* Step: cut a word that alone is too wide. */
                    String rest = word;
                    while (rest.length() > 1 && textWidth(rest, font, fontSize) > maxWidth) {
                        int cut = rest.length() - 1;
                        while (cut > 1 && textWidth(rest.substring(0, cut), font, fontSize) > maxWidth) {
                            cut--;
                        }
                        lines.add(rest.substring(0, cut));
                        rest = rest.substring(cut);
                    }
                    line.append(rest);
                }
                lines.add(line.toString());
            }
            return lines;
        }

        /** The width of a text in points. */
        private static float textWidth(String text, PDFont font, float fontSize) throws IOException {
            return font.getStringWidth(text) / 1000f * fontSize;
        }

        /** The text with tabs as spaces, line ends as '\n' and unshowable characters as '?'. */
        private static String printable(String text, PDFont font) {
            String normal = text.replace("\r\n", "\n").replace('\r', '\n').replace('\t', ' ');
            StringBuilder result = new StringBuilder(normal.length());
            for (int i = 0; i < normal.length(); i++) {
                char c = normal.charAt(i);
                if (c == '\n') {
                    result.append(c);
                    continue;
                }
                try {
                    font.encode(String.valueOf(c));
                    result.append(Character.isISOControl(c) ? ' ' : c);
                } catch (IllegalArgumentException | IOException e) {
                    result.append('?');
                }
            }
            return result.toString();
        }

        @Override
        public void close() throws IOException {
            stream.close();
        }
    }
}
