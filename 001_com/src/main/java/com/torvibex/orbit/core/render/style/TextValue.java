package com.torvibex.orbit.core.render.style;

/**
 * A text to show with its attachments (such as thumbnail images).
 */
public final class TextValue {

    private final String text;
    private final TextValueAttachment[] attachments;

    /**
     * @param text The text (may be null).
     * @param attachments The attachments (null for none).
     */
    public TextValue(String text, TextValueAttachment[] attachments) {
        this.text = text;
        this.attachments = attachments == null ? new TextValueAttachment[0] : attachments.clone();
    }

    /** @return The text (may be null). */
    public String getText() {
        return text;
    }

    /** @return The number of attachments. */
    public int getAttachmentCount() {
        return attachments.length;
    }

    /**
     * @param index The index.
     * @return The attachment.
     */
    public TextValueAttachment getAttachment(int index) {
        return attachments[index];
    }
}
