package com.torvibex.orbitx.uif.tableview;

/**
 * A table view whose selection can be linked with the selection on the map.
 */
public interface ITableView {

    /**
     * Selects in the table the objects selected on the map (when linked).
     */
    void doLinkFromMap();

    /**
     * Selects on the map the objects selected in the table (when linked).
     */
    void doLinkToMap();
}
