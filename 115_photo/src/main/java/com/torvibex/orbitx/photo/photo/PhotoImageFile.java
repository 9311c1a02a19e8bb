/*
 * Reads a photo's pixels from its image files, one file per camera buffer, without loading them
 * whole. getPixelAccess opens one FileImage per buffer and records the access so that close() can
 * shut any access left open. getBufferPixel then reads 256 by 256 pixel blocks through a
 * caller-owned cursor, which keeps the 16 most recently used blocks of each buffer. Each
 * getPixelAccess should be paired with closePixelAccess. toBuffered instead reads every file whole
 * and rescales it to the camera size when needed.
 */
package com.torvibex.orbitx.photo.photo;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.images.FileImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A photo image read from its image files, one file per camera buffer. The files are opened for
 * each pixel access and read in blocks, which each pixel cursor keeps for a while.
 */
public final class PhotoImageFile extends PhotoImage {
    /** The size of the blocks read from the files. */
    private static final int BLOCK_SIZE = 256;
    /** The blocks a cursor keeps per buffer. */
    private static final int CURSOR_BLOCKS = 16;

    /**
     * Stored and returned as passed in, so changes to the caller's array show here; index i is the
     * file of buffer i.
     */
    private final String[] fileNames;
    /** The pixel accesses not closed yet. */
    private final ArrayList<Object[]> openAccesses;

    /**
     * @param fileNames The image files, one per camera buffer.
     * @param projection The projection of the photo.
     */
    public PhotoImageFile(String[] fileNames, PhotoProjection projection) {
        super(projection);
        // Accesses and cursors are indexed by buffer, so the file count must match the camera's
        // buffer count.
        if (fileNames.length != projection.getCamera().getBufferCount()) {
            throw new IllegalArgumentException("PhotoImageFile : Expected " + projection.getCamera().getBufferCount() + " image files, not " + fileNames.length);
        }
        this.fileNames = fileNames;
        this.openAccesses = new ArrayList<>();
    }

    public String[] getFileNames() {
        return fileNames;
    }

    /**
     * @return The image text with the image files, which name the photo.
     */
    @Override
    public String toString() {
        return super.toString() + Arrays.toString(fileNames);
    }

    /**
     * Reads the size of an image file.
     *
     * @return The size, or null when the file cannot be read.
     */
    public static Dimension getImageSize(String fileName) {
        final I_ImageReader reader = ImageReadManager.read(fileName);
        if (reader == null) {
            Message.printWarning("PhotoImageFile", "No image reader for '" + fileName + "'");
            return null;
        }
        try {
            reader.open(fileName);
            try {
                final ImageInfo info = reader.getImageInfo(0);
                return new Dimension(info.getWidth(), info.getHeight());
            }
            finally {
                reader.close();
            }
        }
        catch (Exception e) {
            Message.printError("PhotoImageFile", e, "Unable to read the size of image '" + fileName + "'");
            return null;
        }
    }

    @Override
    public Object[] getPixelAccess(ProgressMonitor monitor) throws Exception {
        final Object[] access = new Object[fileNames.length];
        try {
            for (int i = 0; i < fileNames.length; i++) {
                if (monitor != null) {
                    monitor.setMessage("Opening image '" + fileNames[i] + "'");
                }
                access[i] = new FileImage(fileNames[i]);
            }
        }
        catch (Exception e) {
            // When opening a later file fails, the files already opened are closed before the
            // exception is rethrown; close skips the entries still null.
            close(access);
            throw e;
        }
        // Registered under the list lock so that close() can later shut the accesses callers never
        // closed.
        synchronized (openAccesses) {
            openAccesses.add(access);
        }
        return access;
    }

    /**
     * @return A new cursor, keeping the last blocks read of each buffer.
     */
    @Override
    public Object[] getPixelCursor() {
        final Object[] cursor = new Object[fileNames.length];
        for (int i = 0; i < cursor.length; i++) {
            // The third argument makes iteration follow access order, so removeEldestEntry drops
            // the least recently used block once there are more than 16. A cursor can thus hold up
            // to 16 × 65536 ints per buffer.
            cursor[i] = new LinkedHashMap<Integer, int[]>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, int[]> eldest) {
                    return size() > CURSOR_BLOCKS;
                }
            };
        }
        return cursor;
    }

    @Override
    public void closePixelAccess(Object[] access) {
        synchronized (openAccesses) {
            // An Object[] compares by identity, so only this very array is removed.
            openAccesses.remove(access);
        }
        close(access);
    }

    private static void close(Object[] access) {
        for (int i = 0; i < access.length; i++) {
            // Entries are nulled after closing, so closing an access twice, or one opened only in
            // part, closes no file twice.
            if (access[i] != null) {
                ((FileImage) access[i]).close(true);
                access[i] = null;
            }
        }
    }

    @Override
    int getBufferWidth(Object[] access, int buffer) {
        return ((FileImage) access[buffer]).getWidth();
    }

    @Override
    int getBufferHeight(Object[] access, int buffer) {
        return ((FileImage) access[buffer]).getHeight();
    }

    @Override
    @SuppressWarnings("unchecked")
    int getBufferPixel(Object[] access, Object[] cursor, int buffer, int x, int y) {
        final FileImage image = (FileImage) access[buffer];
        // For example, with x = 600, y = 300 and a width of 1000: blockX = 2, blockY = 1, blocksX
        // = 4, key = 6, bx = 512, by = 256.
        final int blockX = x / BLOCK_SIZE, blockY = y / BLOCK_SIZE;
        final int blocksX = (image.getWidth() + BLOCK_SIZE - 1) / BLOCK_SIZE;
        final LinkedHashMap<Integer, int[]> blocks = (LinkedHashMap<Integer, int[]>) cursor[buffer];
        final Integer key = blockY * blocksX + blockX;
        final int bx = blockX * BLOCK_SIZE, by = blockY * BLOCK_SIZE;
        // Blocks on the right and bottom edges are smaller: with a width of 1000, the last column
        // starts at 768 and has bw = 232. Because bw is also the row stride of the block array,
        // the index below stays correct.
        final int bw = Math.min(BLOCK_SIZE, image.getWidth() - bx), bh = Math.min(BLOCK_SIZE, image.getHeight() - by);
        int[] block = blocks.get(key);
        if (block == null) {
            try {
                final ImageSampleRaster raster = image.grab(bx, by, bw, bh);
                try {
                    block = raster.asBufferedImage().getRGB(0, 0, bw, bh, null, 0, bw);
                }
                finally {
                    raster.close();
                }
            }
            catch (Exception e) {
                // The read failure is wrapped in an unchecked exception because this method
                // declares none.
                throw new RuntimeException("PhotoImageFile : Unable to read pixels of '" + fileNames[buffer] + "'", e);
            }
            blocks.put(key, block);
        }
        return block[(y - by) * bw + (x - bx)];
    }

    /**
     * Reads the files into memory, at the camera size.
     */
    @Override
    public PhotoImageBuffer toBuffered() throws Exception {
        final int w = getWidth(), h = getHeight();
        final int[][] buffers = new int[fileNames.length][];
        for (int i = 0; i < fileNames.length; i++) {
            BufferedImage image = ImageReadManager.readBufferedImage(fileNames[i]);
            if (image == null) {
                throw new RuntimeException("PhotoImageFile : Unable to read image '" + fileNames[i] + "'");
            }
            // Each buffer is redrawn with bilinear scaling when its file differs from the camera
            // size, so every array holds exactly w × h pixels as PhotoImageBuffer requires.
            if ((image.getWidth() != w) || (image.getHeight() != h)) {
                final BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                final Graphics2D g = scaled.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(image, 0, 0, w, h, null);
                g.dispose();
                image = scaled;
            }
            buffers[i] = image.getRGB(0, 0, w, h, null, 0, w);
        }
        return new PhotoImageBuffer(buffers, projection);
    }

    /**
     * Closes the pixel accesses still open.
     */
    @Override
    public void close() {
        // Every access still registered is closed and the list is emptied; callers still holding
        // one of these arrays then find only null entries.
        synchronized (openAccesses) {
            for (Object[] access : openAccesses) {
                close(access);
            }
            openAccesses.clear();
        }
    }
}
