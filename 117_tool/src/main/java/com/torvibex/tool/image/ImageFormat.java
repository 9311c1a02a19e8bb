package com.torvibex.tool.image;

/**
 * An image file format as a reader or writer offers it: a name and a file extension, with what
 * the format holds.
 */
public final class ImageFormat {

    private final String name;
    private final String fileExtension;
    private final boolean multiResolution;
    private final boolean wavelet;
    private final boolean streamable;
    private final boolean raster;

    /**
     * Creates a format that holds no typed rasters.
     * @param name the format name.
     * @param fileExtension the file extension, without dot.
     * @param multiResolution true when files hold several resolutions of an image.
     * @param wavelet true for wavelet-compressed formats.
     * @param streamable true when files can be read over a network stream.
     */
    public ImageFormat(String name, String fileExtension, boolean multiResolution, boolean wavelet,
            boolean streamable) {
        this(name, fileExtension, multiResolution, wavelet, streamable, false);
    }

    /**
     * Creates a format.
     * @param name the format name.
     * @param fileExtension the file extension, without dot.
     * @param multiResolution true when files hold several resolutions of an image.
     * @param wavelet true for wavelet-compressed formats.
     * @param streamable true when files can be read over a network stream.
     * @param raster true when files may hold typed rasters (such as heights) besides images.
     */
    public ImageFormat(String name, String fileExtension, boolean multiResolution, boolean wavelet,
            boolean streamable, boolean raster) {
        this.name = name;
        this.fileExtension = fileExtension;
        this.multiResolution = multiResolution;
        this.wavelet = wavelet;
        this.streamable = streamable;
        this.raster = raster;
    }

    /**
     * @return the format name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the file extension, without dot.
     */
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * @return true when files hold several resolutions of an image.
     */
    public boolean isMultiResolution() {
        return multiResolution;
    }

    /**
     * @param fileName a file name or path.
     * @return true when its extension is the extension of this format, ignoring case.
     */
    public boolean acceptsFile(String fileName) {
        if (fileName == null) return false;
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) return false;
        int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        if (dot < sep) return false;
        return fileName.substring(dot + 1).equalsIgnoreCase(fileExtension);
    }

    @Override
    public String toString() {
        return name + " (" + fileExtension + ")" + (multiResolution ? " multi-resolution" : "")
                + (wavelet ? " wavelet" : "") + (streamable ? " streamable" : "") + (raster ? " raster" : "");
    }
}
