/*
 * Orders ItemHolder items by title, sorting the passed list or array in place as a side effect of
 * construction. removeDoubles only drops neighbours with equal titles, so it removes every
 * duplicate only after such a sort.
 */
package com.torvibex.app.edl.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ItemSorter implements Comparator<ItemHolder>
{

  // ////////////////////////////////////////////////
  // Main methods
  // ////////////////////////////////////////////////

  public ItemSorter(List<ItemHolder> list)
  {
    Collections.sort(list, this);
  }

  public ItemSorter(ItemHolder[] items)
  {
    Arrays.sort(items, this);
  }

  // ////////////////////////////////////////////////
  // Methods from Comparator<ItemHolder>
  // ////////////////////////////////////////////////

  @Override
  public final int compare(ItemHolder lItem, ItemHolder rItem)
  {
    // This is plain String.compareTo, so the order is case-sensitive and uppercase titles sort
    // before lowercase ones; a null title throws.
    return lItem.getTitle().compareTo(rItem.getTitle());
  }

  // ////////////////////////////////////////////////
  // Static methods
  // ////////////////////////////////////////////////

  public static void removeDoubles(List<ItemHolder> list)
  {
    // Verwijder dubbele items
    for (int i = list.size() - 1; i > 0; i--)
    {
      ItemHolder thisItem = list.get(i);
      ItemHolder prevItem = list.get(i - 1);

      // Walking backwards keeps the indices below i valid after a removal; in a run such as A, A,
      // A only the first element survives.
      if (prevItem.getTitle().equals(thisItem.getTitle()))
      {
        list.remove(i);
      }
    }
  }
}

// ------------------------------------------------------------------------
// END OF FILE
// ------------------------------------------------------------------------
