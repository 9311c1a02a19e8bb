package com.torvibex.app.ext.report.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A report: a title, an optional summary and its blocks in order, plus the document details
 * (author, subject, creator) that an exporter writes into the file it makes.
 */
public final class Report {

    private String title;
    private String author;
    private String subject;
    private String creator;
    private Summary summary;
    private final List<Block> blocks = new ArrayList<Block>();

    /**
     * Gets the title of the report.
     *
     * @return the title, or null when it has none
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title of the report.
     *
     * @param title the title; null for none
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gets the author written into the document details.
     *
     * @return the author, or null
     */
    public String getAuthor() {
        return author;
    }

    /**
     * Sets the author written into the document details.
     *
     * @param author the author; null for none
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Gets the subject written into the document details.
     *
     * @return the subject, or null
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Sets the subject written into the document details.
     *
     * @param subject the subject; null for none
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Gets the creator (the user who made the report) written into the document details.
     *
     * @return the creator, or null
     */
    public String getCreator() {
        return creator;
    }

    /**
     * Sets the creator written into the document details.
     *
     * @param creator the creator; null for none
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Gets the summary of the report.
     *
     * @return the summary, or null when it has none
     */
    public Summary getSummary() {
        return summary;
    }

    /**
     * Sets the summary of the report.
     *
     * @param summary the summary; null for none
     */
    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    /**
     * Adds a block at the end of the report.
     *
     * @param block the block
     */
    public void addBlock(Block block) {
        blocks.add(block);
    }

    /**
     * Gets the blocks of the report.
     *
     * @return the blocks in order; the list cannot be changed
     */
    public List<Block> getBlocks() {
        return Collections.unmodifiableList(blocks);
    }
}
