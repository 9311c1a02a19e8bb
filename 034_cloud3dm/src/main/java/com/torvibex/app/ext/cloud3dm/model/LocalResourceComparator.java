/*
 * Orders LocalResource items by resource name, ignoring case; a null name throws.
 */
package com.torvibex.app.ext.cloud3dm.model;

import java.util.Comparator;

public final class LocalResourceComparator implements Comparator<LocalResource> {
   @Override
   public final int compare(LocalResource o1, LocalResource o2) {
      return o1.getResourceName().compareToIgnoreCase(o2.getResourceName());
   }
}
