/*
 * Lets a module report a product code as a string.
 */
package com.torvibex.app.edl.module.server;

public interface LicensedModule
{
    public String getProductCode();
}
