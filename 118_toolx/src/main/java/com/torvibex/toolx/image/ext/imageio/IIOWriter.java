/*
 * Exposes the image writer interface by forwarding every call, with its arguments unchanged, to
 * one InternalWriter made with this object. Its results and exceptions come straight from that
 * writer, so all format choices, checks and encoding happen there.
 */
package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Writes images in every format javax.imageio writes. It is registered after the other writers,
 * so it serves the formats they leave.
 */
public final class IIOWriter implements I_ImageWriter {

    /**
     * Created once per IIOWriter and used by every call, so any state it keeps is shared by all
     * writes made through this object.
     */
    private final InternalWriter writer = new InternalWriter();

    @Override
    public String getDescription() {
        return writer.getDescription();
    }

    @Override
    public ImageFormat[] getFormats() {
        return writer.getFormats();
    }

    @Override
    public WriteStatus canWrite(String fileName, int width, int height) {
        return writer.canWrite(fileName, width, height);
    }

    @Override
    public void printPropertyInfo(String format) {
        writer.printPropertyInfo(format);
    }

    @Override
    public WriteOptionsEditor getWriteOptionsEditor(String format) {
        return writer.getWriteOptionsEditor(format);
    }

    /**
     * The two write overloads are told apart by the image type: this one takes an AWT
     * BufferedImage, the next a StandardImage.
     */
    @Override
    public WriteStatus write(String fileName, BufferedImage image, Properties properties, ProgressMonitor monitor)
            throws Exception {
        return writer.write(fileName, image, properties, monitor);
    }

    @Override
    public WriteStatus write(String fileName, StandardImage image, Properties properties, ProgressMonitor monitor)
            throws Exception {
        return writer.write(fileName, image, properties, monitor);
    }

    /**
     * Answers for a format name, whereas writeStream takes no format and is given only the stream,
     * the image, properties and a monitor.
     */
    @Override
    public boolean canWriteStream(String format) {
        return writer.canWriteStream(format);
    }

    @Override
    public WriteStatus writeStream(OutputStream stream, StandardImage image, Properties properties,
            ProgressMonitor monitor) throws Exception {
        return writer.writeStream(stream, image, properties, monitor);
    }

    /**
     * Pairs with writeFileOutput in the same way canWriteStream pairs with writeStream.
     */
    @Override
    public boolean canWriteFileOutput(String format) {
        return writer.canWriteFileOutput(format);
    }

    @Override
    public WriteStatus writeFileOutput(FileOutput output, StandardImage image, Properties properties,
            ProgressMonitor monitor) throws Exception {
        return writer.writeFileOutput(output, image, properties, monitor);
    }
}
