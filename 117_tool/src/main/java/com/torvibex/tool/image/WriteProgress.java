package com.torvibex.tool.image;

import com.torvibex.tool.message.Message;

/**
 * Logs the progress of writing the images of a file and the time it takes.
 */
public final class WriteProgress {

    private final long startMillis;
    private long imageMillis;
    private String imageName;

    /**
     * Starts timing the write.
     */
    public WriteProgress() {
        startMillis = System.currentTimeMillis();
        imageMillis = startMillis;
    }

    /**
     * Logs the start of the next image and the time the previous one took.
     * @param name the image name.
     * @param width the image width.
     * @param height the image height.
     */
    public void newImage(String name, int width, int height) {
        long now = System.currentTimeMillis();
        if (imageName != null)
            Message.print("WriteProgress", "Written " + imageName + " in " + time((int)((now - imageMillis) / 1000)));
        imageName = name;
        imageMillis = now;
        Message.print("WriteProgress", "Writing " + name + " (" + width + "x" + height + ")");
    }

    /**
     * Logs the end of the write and its duration.
     */
    public void done() {
        long now = System.currentTimeMillis();
        if (imageName != null)
            Message.print("WriteProgress", "Written " + imageName + " in " + time((int)((now - imageMillis) / 1000)));
        imageName = null;
        Message.print("WriteProgress", "Written all in " + time((int)((now - startMillis) / 1000)));
    }

    /**
     * @param seconds a duration in seconds.
     * @return the duration as hours, minutes and seconds, such as "1h 02m 05s" or "42s".
     */
    public static String time(int seconds) {
        int h = seconds / 3600;
        int m = (seconds / 60) % 60;
        int s = seconds % 60;
        if (h > 0) return String.format("%dh %02dm %02ds", h, m, s);
        if (m > 0) return String.format("%dm %02ds", m, s);
        return s + "s";
    }
}
