/*
 * Narrows the shared layout ItemHolder to this package's type so that ItemSorter can sort it by
 * title; it adds no behavior of its own.
 */
package com.torvibex.app.edl.util;

public final class ItemHolder extends com.torvibex.tool.layout.ItemHolder
{

  // /////////////////////////////////////////////////
  // Main methods
  // /////////////////////////////////////////////////

  public ItemHolder(Object item, String title)
  {
    super(item, title);
  }
}

// ------------------------------------------------------------------------
// END OF FILE
// ------------------------------------------------------------------------
