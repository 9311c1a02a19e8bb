/*
 * Maps an image file suffix or format name to a readable label, matching case-insensitively; the
 * reader and writer format lists use it to label each ImageFormat they build.
 */
package com.torvibex.toolx.image.ext.imageio;

final class IIOFormatNames {
    public static String describeExtension(String extension) {
        if (extension.equalsIgnoreCase("jpg")) {
            return "Joint Photographic Group format";
        }
        if (extension.equalsIgnoreCase("jpeg")) {
            return "Joint Photographic Experts Group format";
        }
        if (extension.equalsIgnoreCase("bmp")) {
            return "Bitmap format";
        }
        if (extension.equalsIgnoreCase("wbmp")) {
            return "Wireless Bitmap format";
        }
        if (extension.equalsIgnoreCase("png")) {
            return "Portable Network Graphics format";
        }
        if (extension.equalsIgnoreCase("gif")) {
            return "Graphics Interchange Format";
        }
        // Unknown names come back unchanged, so "pcx" yields "pcx" and a non-empty input never
        // gets an empty label.
        return extension;                
    }
}
