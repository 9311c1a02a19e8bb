package com.torvibex.orbitx.uif.printmanager.layout;

import com.torvibex.orbitx.uif.printmanager.PageManager;

/**
 * A page layout read from a template file: its name and its page.
 */
public final class DynamicTemplate {

    private final String name;
    private final String fileName;
    private final PageManager pageManager;

    /**
     * @param name the name shown to the user
     * @param fileName the file the template was read from (null for a built-in template)
     * @param pageManager the page of the template
     */
    public DynamicTemplate(String name, String fileName, PageManager pageManager) {
        this.name = name;
        this.fileName = fileName;
        this.pageManager = pageManager;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    /** Get the page of the template: its size and the areas of its blocks. */
    public PageManager getPageManager() {
        return pageManager;
    }

    @Override
    public String toString() {
        return name;
    }

}
