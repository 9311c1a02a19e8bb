package com.torvibex.tool.image.util;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentMetadataReader;
import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifReader;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.torvibex.tool.message.Message;

import java.util.List;

/**
 * Makes the metadata-extractor library keep the bytes of the EXIF thumbnail of JPEG files. The
 * library reports only where the thumbnail is; once patched, the EXIF reader of its JPEG readers
 * also copies the thumbnail bytes into the thumbnail directory under {@link #TAG_THUMBNAIL_DATA}.
 */
public final class MetadataExtractorThumbnailLoader {

    /** The tag of the thumbnail directory holding the thumbnail bytes. */
    public static final int TAG_THUMBNAIL_DATA = 0xF001;

    private MetadataExtractorThumbnailLoader() {
    }

    /**
     * Replaces the EXIF reader among the JPEG readers of the library by one that keeps the
     * thumbnail bytes. Calling it again changes nothing.
     * @throws Exception if the library's readers cannot be replaced.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void patchThumbnailLoader() throws Exception {
        List<JpegSegmentMetadataReader> readers = (List<JpegSegmentMetadataReader>)JpegMetadataReader.ALL_READERS;
        for (int i = 0; i < readers.size(); i++) {
            JpegSegmentMetadataReader reader = readers.get(i);
            if (reader instanceof ThumbnailExifReader) return;
            if (reader instanceof ExifReader) {
                readers.set(i, new ThumbnailExifReader());
                Message.print("MetadataExtractorThumbnailLoader", "Patched the EXIF thumbnail loader");
                return;
            }
        }
        Message.printWarning("MetadataExtractorThumbnailLoader", "Found no EXIF reader to patch");
    }

    /** The EXIF reader that also copies the thumbnail bytes. */
    private static final class ThumbnailExifReader extends ExifReader {

        @Override
        public void readJpegSegments(Iterable<byte[]> segments, Metadata metadata, JpegSegmentType segmentType) {
            super.readJpegSegments(segments, metadata, segmentType);
            int preamble = JPEG_SEGMENT_PREAMBLE.length();
            for (byte[] segment : segments) {
                if (segment.length < preamble || !new String(segment, 0, preamble).equals(JPEG_SEGMENT_PREAMBLE)) continue;
                for (ExifThumbnailDirectory directory : metadata.getDirectoriesOfType(ExifThumbnailDirectory.class)) {
                    if (directory.containsTag(TAG_THUMBNAIL_DATA)) continue;
                    Integer offset = directory.getInteger(ExifThumbnailDirectory.TAG_THUMBNAIL_OFFSET);
                    Integer length = directory.getInteger(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH);
                    if (offset == null || length == null || length <= 0) continue;
                    // The offset counts from the TIFF header, after the preamble; a thumbnail
                    // starts with the JPEG start-of-image marker.
                    int start = preamble + offset;
                    if (!isJpegAt(segment, start, length)) start = offset;
                    if (!isJpegAt(segment, start, length)) continue;
                    byte[] data = new byte[length];
                    System.arraycopy(segment, start, data, 0, length);
                    directory.setByteArray(TAG_THUMBNAIL_DATA, data);
                }
            }
        }

        private static boolean isJpegAt(byte[] segment, int start, int length) {
            return start >= 0 && start + length <= segment.length && length >= 2 && (segment[start] & 0xFF) == 0xFF
                    && (segment[start + 1] & 0xFF) == 0xD8;
        }
    }
}
