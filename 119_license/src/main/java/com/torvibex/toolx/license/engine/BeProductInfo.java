package com.torvibex.toolx.license.engine;

/**
 * A product that the connect license client lists, ordered by product identifier.
 */
final class BeProductInfo implements Comparable<BeProductInfo>
{
  int productId;
  String productName;
  String features;
  String description;
  /** The entitlement status, as named by BeLicManager.getStatusName(). */
  int status;

  @Override
  public int compareTo(BeProductInfo other)
  {
    return Integer.compare(this.productId, other.productId);
  }
}
