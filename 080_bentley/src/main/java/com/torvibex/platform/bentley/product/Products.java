package com.torvibex.platform.bentley.product;

import com.torvibex.tool.Numbers;
import com.torvibex.toolx.license.engine.ProductStoreEntry;

/**
 * The products known on this installation: those its installer lists in the settings
 * ("license.products", with "license.product.ID.name" for each).
 */
public final class Products {
   private Products() {
   }

   /**
    * Finds an installed product by its identifier.
    *
    * @param productId the product identifier
    * @return the product, or null when no installed product has this identifier
    */
   public static ProductDeclaration findById(int productId) {
      for (ProductStoreEntry entry : ProductStoreEntry.list()) {
         if (Numbers.getInteger(entry.getProductId(), 0) == productId) {
            return new ProductDeclaration(productId, entry.getName());
         }
      }
      return null;
   }
}
