/*
 * Plain holder of one change: its type, object, name, and old and new values.
 */
package com.torvibex.orbitx.publisher.publics.model;

public class ChangeEvent {

    // Content
    public String type;
    public Object object;
    public String name;
    public Object oldValue;
    public Object newValue;

}
