/*
 * Holds a resource option's numeric id, label and file name, all set by the constructor and
 * publicly writable.
 */
package com.torvibex.orbitx.publisher.publics.model;

public final class ResourceOption {
    public int id;
    public String label;
    public String fileName;
    
    public ResourceOption(int id, String label, String fileName) {
        this.id = id;
        this.label = label;
        this.fileName = fileName;
    }
}
