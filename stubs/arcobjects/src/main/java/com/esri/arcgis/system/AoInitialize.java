/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.system;

import com.torvibex.stubs.arcobjects.ArcObjectsHost;

/**
 * Checks a product licence of the host out and in.
 */
public class AoInitialize {

    /**
     * Creates the licence initializer.
     */
    public AoInitialize() {
    }

    /**
     * Tells whether the host holds a licence for a product.
     *
     * @param productCode the product code
     * @return 10 when available, 20 when not licensed, 60 when the engine was not started
     */
    public int isProductCodeAvailable(int productCode) {
        return ArcObjectsHost.productStatus(productCode);
    }

    /**
     * Checks the licence of a product out.
     *
     * @param productCode the product code
     * @return 70 when checked out, 50 when a product was already checked out, else the product status
     */
    public int initialize(int productCode) {
        return ArcObjectsHost.checkOut(productCode);
    }

    /**
     * Checks the licence in again.
     */
    public void shutdown() {
        ArcObjectsHost.checkIn();
    }
}
