package com.torvibex.app.ext.cloud3dm.model;

import java.util.Comparator;

/**
 * Orders cloud resources by resource name, ignoring case, as the local resources are ordered;
 * both names must be non-null.
 */
public final class CloudResourceComparator implements Comparator<CloudResource> {
   @Override
   public final int compare(CloudResource o1, CloudResource o2) {
      return o1.getResourceName().compareToIgnoreCase(o2.getResourceName());
   }
}
