package com.torvibex.orbitx.gltf;

import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.image.util.ImageLoaderJPG;
import com.torvibex.tool.image.util.ImageLoaderPNG;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.Base64;

/**
 * A glTF image: PNG or JPEG data in a buffer view, a data URI or a file next to the model.
 */
public final class Image {

    private final Model model;
    private final int index;
    private final String uri;
    private final String mimeType;
    private final int bufferViewIndex;
    private final String name;

    private ImageLoader imageLoader;
    private boolean failed;

    /**
     * Create an image of a model.
     * @param model the model
     * @param key the image document
     * @param index the image index
     */
    Image(Model model, DataKey key, int index) {
        this.model = model;
        this.index = index;
        this.uri = key.getChildValue("uri", null);
        this.mimeType = key.getChildValue("mimeType", null);
        this.bufferViewIndex = key.getChildIntValue("bufferView", -1);
        // The URI names an image file; embedded images use their name or index.
        if (uri != null && !uri.startsWith("data:")) {
            name = uri;
        } else {
            name = key.getChildValue("name", "image" + index);
        }
    }

    /**
     * Get the name of the image: its file URI, else its name, else "image" and its index.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the loader of the image; null when the image data cannot be had or is not PNG or JPEG.
     */
    public synchronized ImageLoader getImageLoader() {
        if (imageLoader == null && !failed) {
            try {
                ByteBufferRange data = readData();
                imageLoader = createLoader(data);
            } catch (Exception e) {
                Message.printError("Image", e, "Failed to read image '" + name + "' of '" + model.getFileName() + "'");
            }
            failed = (imageLoader == null);
        }
        return imageLoader;
    }

    private ByteBufferRange readData() throws Exception {
        if (bufferViewIndex >= 0) {
            ByteBufferRange data = model.getBufferView(bufferViewIndex).getViewData();
            if (data == null) {
                throw new IllegalStateException("Image : The buffer of image " + index + " is not available");
            }
            return data;
        }
        if (uri == null) {
            throw new IllegalArgumentException("Image : Image " + index + " has neither URI nor buffer view");
        }
        if (uri.startsWith("data:")) {
            int comma = uri.indexOf(',');
            if (comma < 0 || !uri.substring(0, comma).endsWith(";base64")) {
                throw new IllegalArgumentException("Image : Unsupported data URI in image " + index);
            }
            return ByteBufferRange.wrap(Base64.getDecoder().decode(uri.substring(comma + 1)));
        }
        return ByteBufferRange.wrap(FileSystem.readFile(model.resolveURI(uri)));
    }

    private ImageLoader createLoader(ByteBufferRange data) {
        byte[] bytes = data.getBuffer();
        int offset = data.getOffset();
        boolean png = "image/png".equals(mimeType)
                || (data.getSize() >= 4 && (bytes[offset] & 0xFF) == 0x89 && bytes[offset + 1] == 'P');
        boolean jpeg = "image/jpeg".equals(mimeType)
                || (data.getSize() >= 2 && (bytes[offset] & 0xFF) == 0xFF && (bytes[offset + 1] & 0xFF) == 0xD8);
        if (png) {
            return new ImageLoaderPNG(bytes, offset, data.getSize(), null, null);
        }
        if (jpeg) {
            return new ImageLoaderJPG(bytes, offset, data.getSize(), null, null);
        }
        Message.printWarning("Image", "Unsupported format of image '" + name + "' (" + mimeType + ")");
        return null;
    }

    /**
     * Drop the decoded image; it is read again when needed.
     */
    synchronized void close() {
        imageLoader = null;
        failed = false;
    }
}
