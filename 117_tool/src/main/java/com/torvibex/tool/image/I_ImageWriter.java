package com.torvibex.tool.image;

import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Writes images to files of some formats. Writers are registered with the
 * {@link ImageWriteManager}. The write methods answer null when the image was written.
 */
public interface I_ImageWriter {

    /**
     * @return the writer description.
     */
    String getDescription();

    /**
     * @return the formats this writer writes.
     */
    ImageFormat[] getFormats();

    /**
     * @param fileName the file name.
     * @param width the image width.
     * @param height the image height.
     * @return null when such an image can be written, else why not.
     */
    WriteStatus canWrite(String fileName, int width, int height);

    /**
     * Prints the write properties the writer takes for a format.
     * @param format the format extension.
     */
    void printPropertyInfo(String format);

    /**
     * @param format the format extension.
     * @return an editor of the write properties of the format, or null.
     */
    WriteOptionsEditor getWriteOptionsEditor(String format);

    /**
     * @param fileName the file name.
     * @param image the image.
     * @param properties the write properties.
     * @param monitor the progress monitor, or null.
     * @return null when written, else why not.
     * @throws Exception if writing fails.
     */
    WriteStatus write(String fileName, BufferedImage image, Properties properties, ProgressMonitor monitor)
            throws Exception;

    /**
     * @param fileName the file name.
     * @param image the image.
     * @param properties the write properties.
     * @param monitor the progress monitor, or null.
     * @return null when written, else why not.
     * @throws Exception if writing fails.
     */
    WriteStatus write(String fileName, StandardImage image, Properties properties, ProgressMonitor monitor)
            throws Exception;

    /**
     * @param format the format extension.
     * @return true when the format can be written to a stream.
     */
    boolean canWriteStream(String format);

    /**
     * @param stream the stream.
     * @param image the image.
     * @param properties the write properties, with "type" the format extension.
     * @param monitor the progress monitor, or null.
     * @return null when written, else why not.
     * @throws Exception if writing fails.
     */
    WriteStatus writeStream(OutputStream stream, StandardImage image, Properties properties, ProgressMonitor monitor)
            throws Exception;

    /**
     * @param format the format extension.
     * @return true when the format can be written to a file output.
     */
    boolean canWriteFileOutput(String format);

    /**
     * @param output the file output.
     * @param image the image.
     * @param properties the write properties.
     * @param monitor the progress monitor, or null.
     * @return null when written, else why not.
     * @throws Exception if writing fails.
     */
    WriteStatus writeFileOutput(FileOutput output, StandardImage image, Properties properties, ProgressMonitor monitor)
            throws Exception;
}
