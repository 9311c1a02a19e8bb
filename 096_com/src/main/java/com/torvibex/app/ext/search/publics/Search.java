package com.torvibex.app.ext.search.publics;

/**
 * All services the search module provides for other modules.
 */

public interface Search {

}
