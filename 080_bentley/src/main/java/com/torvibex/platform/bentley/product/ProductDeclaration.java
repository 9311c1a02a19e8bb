package com.torvibex.platform.bentley.product;

/**
 * A product as it is declared to the vendor's platform services: its numeric identifier and the
 * name the services know it by.
 */
public final class ProductDeclaration {
   /** The product identifier. */
   public final int id;

   /** The product name. */
   public final String name;

   /**
    * @param id the product identifier
    * @param name the product name
    */
   public ProductDeclaration(int id, String name) {
      this.id = id;
      this.name = name;
   }
}
