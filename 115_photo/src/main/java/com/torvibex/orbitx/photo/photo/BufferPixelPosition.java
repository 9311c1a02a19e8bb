package com.torvibex.orbitx.photo.photo;

/**
 * A position in the pixel buffers of a photo: the buffer (the face of a cube panorama, 0 for
 * other photos) and the pixel, both as doubles and rounded down to ints. The buffer is -1 when the
 * position falls outside every buffer.
 */
public final class BufferPixelPosition {
    /** The buffer index, -1 when the position is outside the photo. */
    public int buffer;
    /** The pixel column and row. */
    public double fx, fy;
    /** The pixel column and row, rounded down. */
    public int ix, iy;

    private BufferPixelPosition() {
        this.buffer = -1;
    }

    /**
     * @return A new position, outside the photo until it is set.
     */
    public static BufferPixelPosition create() {
        return new BufferPixelPosition();
    }

    /**
     * Sets the position.
     */
    final void set(int buffer, double fx, double fy) {
        this.buffer = buffer;
        this.fx = fx;
        this.fy = fy;
        this.ix = (int) Math.floor(fx);
        this.iy = (int) Math.floor(fy);
    }

    /**
     * @return True when the position lies in a buffer of the photo.
     */
    public boolean isValid() {
        return buffer >= 0;
    }

    public int getXi() {
        return ix;
    }

    public int getYi() {
        return iy;
    }

    public double getXf() {
        return fx;
    }

    public double getYf() {
        return fy;
    }

    @Override
    public String toString() {
        return "[BufferPixelPosition:" + buffer + "," + fx + "," + fy + "]";
    }
}
