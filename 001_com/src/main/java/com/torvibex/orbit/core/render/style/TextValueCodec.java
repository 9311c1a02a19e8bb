package com.torvibex.orbit.core.render.style;

import com.torvibex.tool.message.Message;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;

/**
 * Writes text values in one string and reads them back. Each attachment is a line after the
 * text: {@code [attachment:<base64 PNG>;<base64 properties>]}. A string without such lines is a
 * plain text.
 */
public final class TextValueCodec {

    private static final String ATTACHMENT_START = "[attachment:";
    private static final String ATTACHMENT_END = "]";
    /** The content type of attributes holding plain text only. */
    private static final String CONTENT_TYPE_PLAIN = "text/plain";

    private TextValueCodec() {
    }

    /**
     * @param value A text value.
     * @return Its text form.
     * @throws Exception if an attachment cannot be written.
     */
    public static String encode(TextValue value) throws Exception {
        StringBuilder sb = new StringBuilder(value.getText() == null ? "" : value.getText());
        for (int i = 0; i < value.getAttachmentCount(); i++) {
            TextValueAttachment a = value.getAttachment(i);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(a.getImage(), "png", png);
            StringWriter props = new StringWriter();
            a.getProperties().store(props, null);
            sb.append('\n').append(ATTACHMENT_START).append(Base64.getEncoder().encodeToString(png.toByteArray())).append(';')
                .append(Base64.getEncoder().encodeToString(props.toString().getBytes("UTF-8"))).append(ATTACHMENT_END);
        }
        return sb.toString();
    }

    /**
     * Reads a text value.
     * @param text The text form (may be null).
     * @param contentType The content type of the attribute the text comes from; "text/plain" keeps
     * the text as it is.
     * @return The text value.
     */
    public static TextValue decode(String text, String contentType) {
        if (text == null || CONTENT_TYPE_PLAIN.equalsIgnoreCase(contentType) || text.indexOf(ATTACHMENT_START) < 0) {
            return new TextValue(text, null);
        }
        ArrayList<TextValueAttachment> attachments = new ArrayList<TextValueAttachment>();
        StringBuilder plain = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            if (line.startsWith(ATTACHMENT_START) && line.endsWith(ATTACHMENT_END)) {
                TextValueAttachment a = decodeAttachment(line.substring(ATTACHMENT_START.length(), line.length() - ATTACHMENT_END.length()));
                if (a != null) {
                    attachments.add(a);
                    continue;
                }
            }
            if (plain.length() > 0) {
                plain.append('\n');
            }
            plain.append(line);
        }
        return new TextValue(plain.toString(), attachments.toArray(new TextValueAttachment[0]));
    }

    private static TextValueAttachment decodeAttachment(String content) {
        try {
            int separator = content.indexOf(';');
            String png = separator < 0 ? content : content.substring(0, separator);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png)));
            if (image == null) {
                return null;
            }
            Properties properties = new Properties();
            if (separator >= 0) {
                properties.load(new StringReader(new String(Base64.getDecoder().decode(content.substring(separator + 1)), "UTF-8")));
            }
            return TextValueAttachment.createImage(image, properties);
        } catch (Exception e) {
            Message.printError("TextValueCodec", e, "Error while reading a text attachment");
            return null;
        }
    }
}
