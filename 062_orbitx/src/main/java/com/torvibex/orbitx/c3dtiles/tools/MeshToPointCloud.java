package com.torvibex.orbitx.c3dtiles.tools;

import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.orbitx.c3dtiles.TriangleProcessor;
import com.torvibex.tool.message.Message;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * Triangle processor that writes one text line "x y z r g b" per point into fileName; mode decides
 * which points each triangle gives.
 */
public final class MeshToPointCloud extends TriangleProcessor {

    /**
     * Mode values. Any other value makes processTriangle write nothing.
     */
    public static final int MODE_CENTER = 1;
    public static final int MODE_CORNER = 2;
    public static final int MODE_PIXEL = 3;

    private int mode;
    private boolean flipVertical;
    private int pixelStep;
    private String fileName;

    private BufferedWriter writer;
    private long pointCount;

    public MeshToPointCloud(int mode,
                            boolean flipVertical,
                            String fileName,
                            int pixelStep) {

        // pixelStep drives the MODE_PIXEL loops, so zero or a negative step would keep them from
        // advancing.
        if (pixelStep <= 0) {
            throw new IllegalArgumentException("MeshToPointCloud : Invalid pixel step value: " + pixelStep);
        }

        this.mode = mode;
        this.flipVertical = flipVertical;
        this.fileName = fileName;
        this.pixelStep = pixelStep;

        this.writer = null;
        this.pointCount = 0;
    }

    @Override
    public final void startTriangleProcessing() throws Exception {
        //OPEN THE OUTPUT FILE
        writer = new BufferedWriter(new FileWriter(fileName), 1024 * 1024 * 4);
        // Reset per run, so each start/stop pair reports its own count.
        pointCount = 0;
    }

    @Override
    public final void stopTriangleProcessing() throws Exception {
        //CLOSE THE OUTPUT FILE
        //Here the data to buffer is written over the file
        writer.close();
        // writePoint is only valid between startTriangleProcessing and stopTriangleProcessing.
        writer = null;
        Message.print("MeshToPointCloud", "Written " + pointCount + " points");
    }

    //PRIVATE FUNCTION DOING THE JOB

    private void writePoint(double x, double y, double z, int color) throws Exception {
        // Color is packed ARGB as returned by getRGB and alpha is dropped, e.g. 0xFF336699 gives
        // r=51 g=102 b=153.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color) & 0xFF;

        //CREATE THE TEXT LINE : x y z r g b
        String line = x + " " + y + " " + z + " " + r + " " + g + " " + b;

        //WRITE TO THE FILE
        writer.write(line);
        writer.newLine();

        //ADD TO THE COUNTER
        pointCount++;

        // pointCount is already incremented, so this logs points 1 to 99.
        if (pointCount < 100) {
            //DEBUG : first lines
            Message.print("MeshToPointCloud", "Point[" + pointCount + "] is: " + line);
        }

        if (pointCount % 1000 == 0) {
            //DEBUG : progress every thousand points
            Message.print("MeshToPointCloud",
                    "Written " + (pointCount / 1000) + " thousand points");
        }

    }

    /**
     * Maps a texture coordinate to the nearest pixel and returns false when it falls outside the
     * image, e.g. u=0.5 on a 256 wide image gives x=128.
     */
    private boolean toPixel(BufferedImage img, OPoint2D texturePoint, Point result) {
        //Pos in pixel in the file
        double x = texturePoint.getX() * img.getWidth();
        double y = texturePoint.getY() * img.getHeight();

        //CONVERT LOCATION TO PIXEL COORDINATE

        result.x = (int) Math.floor(x + 0.5);
        result.y = (int) Math.floor(y + 0.5);

        if (flipVertical) {
            //flip pos.y
            result.y = img.getHeight() - result.y;
        }
        // The far edge of the texture (u or v of 1, or v of 0 when flipped) rounds to one past the
        // last pixel, so it takes the last pixel.
        if (result.x == img.getWidth()) {
            result.x = img.getWidth() - 1;
        }
        if (result.y == img.getHeight()) {
            result.y = img.getHeight() - 1;
        }

        if (result.x < 0) {
            return false;
        }

        if (result.x >= img.getWidth()) {
            return false;
        }

        if (result.y < 0) {
            return false;
        }

        if (result.y >= img.getHeight()) {
            return false;
        }

        //pixel ok
        return true;
    }

    /**
     * Returns 0, written as black, when there is no image or the coordinate is outside it.
     */
    private int sampleColor(BufferedImage img, double x, double y) {
        if (img == null) {
            //Case with no texture
            return 0;
        }

        //Pos in pixel in the file
        x *= img.getWidth();
        y *= img.getHeight();

        //CONVERT LOCATION TO PIXEL COORDINATE

        int pixelX = (int) (x + 0.5);
        int pixelY = (int) (y + 0.5);

        if (flipVertical) {
            //flip pos.y
            pixelY = img.getHeight() - pixelY;
        }
        // As in toPixel, the far edge of the texture takes the last pixel.
        if (pixelX == img.getWidth()) {
            pixelX = img.getWidth() - 1;
        }
        if (pixelY == img.getHeight()) {
            pixelY = img.getHeight() - 1;
        }

        if (pixelX < 0) {
            return 0;
        }

        if (pixelX >= img.getWidth()) {
            return 0;
        }

        if (pixelY < 0) {
            return 0;
        }

        if (pixelY >= img.getHeight()) {
            return 0;
        }

        return img.getRGB(pixelX, pixelY);
    }

    @Override
    public final void processTriangle(TextureTriangle triangle, BufferedImage image) throws Exception {
        // One point per triangle at the centroid, colored at the centroid of the texture
        // coordinates.
        if (mode == MODE_CENTER) {
            //We write the center of the triangle
            OPoint3D p0 = triangle.getPoint0().getPosition();
            OPoint3D p1 = triangle.getPoint1().getPosition();
            OPoint3D p2 = triangle.getPoint2().getPosition();
            double x = (p0.getX() + p1.getX() + p2.getX()) / 3.0;
            double y = (p0.getY() + p1.getY() + p2.getY()) / 3.0;
            double z = (p0.getZ() + p1.getZ() + p2.getZ()) / 3.0;

            OPoint2D t0 = triangle.getPoint0().getTexturePosition();
            OPoint2D t1 = triangle.getPoint1().getTexturePosition();
            OPoint2D t2 = triangle.getPoint2().getTexturePosition();
            double tx = (t0.getX() + t1.getX() + t2.getX()) / 3.0;
            double ty = (t0.getY() + t1.getY() + t2.getY()) / 3.0;
            int color = sampleColor(image, tx, ty);

            //WRITE THE POINT
            writePoint(x, y, z, color);
        }

        // Three points per triangle. A vertex shared by several triangles is written once per
        // triangle.
        if (mode == MODE_CORNER) {
            //we write the 3 corner points

            OPoint3D p0 = triangle.getPoint0().getPosition();
            OPoint3D p1 = triangle.getPoint1().getPosition();
            OPoint3D p2 = triangle.getPoint2().getPosition();

            OPoint2D t0 = triangle.getPoint0().getTexturePosition();
            OPoint2D t1 = triangle.getPoint1().getTexturePosition();
            OPoint2D t2 = triangle.getPoint2().getTexturePosition();

            int c0 = sampleColor(image, t0.getX(), t0.getY());
            int c1 = sampleColor(image, t1.getX(), t1.getY());
            int c2 = sampleColor(image, t2.getX(), t2.getY());

            //WRITE THE POINT
            writePoint(p0.getX(), p0.getY(), p0.getZ(), c0);
            writePoint(p1.getX(), p1.getY(), p1.getZ(), c1);
            writePoint(p2.getX(), p2.getY(), p2.getZ(), c2);
        }

        // Needs a texture image, since its size sets the pixel grid.
        if (mode == MODE_PIXEL) {
            //We write all the middle points (and border) of the triangle

            int w = image.getWidth();
            int h = image.getHeight();

            //STEP 1 - Compute the 3 corner pixel position

            Point p0 = new Point(0, 0);
            Point p1 = new Point(0, 0);
            Point p2 = new Point(0, 0);

            // If any corner maps outside the image, the whole triangle is dropped.
            if (!toPixel(image, triangle.getPoint0().getTexturePosition(), p0)) {
                //outside image
                return;
            }

            if (!toPixel(image, triangle.getPoint1().getTexturePosition(), p1)) {
                //outside image
                return;
            }

            if (!toPixel(image, triangle.getPoint2().getTexturePosition(), p2)) {
                //outside image
                return;
            }

            //STEP 2 - Check the space for the interpolation in 3D
            //We create here a model that given a 2D (u,v) in the image returns the correct
            //3D position in the triangle OPlane3D
            //If the plane creation failed, it means that we have zero surface triangle
            //so we do nothing.

            //3D position of the triangle
            OPlane3D posPlane = OPlane3D.check(
                    triangle.getPoint0().getPosition(),
                    triangle.getPoint1().getPosition(),
                    triangle.getPoint2().getPosition()
            );

            // null means the three positions give no plane (zero area triangle).
            if (posPlane == null) {
                //cannot triangulate
                return;
            }

            //Plane image that give a plane to interpolate
            //the pixel from the (u,v) pixel texture point coordinate
            OPlane3D texturePlane = OPlane3D.check(
                    triangle.getPoint0().getTexturePosition().to3D(0.0),
                    triangle.getPoint1().getTexturePosition().to3D(0.0),
                    triangle.getPoint2().getTexturePosition().to3D(0.0)
            );

            // null when the three texture coordinates are collinear.
            if (texturePlane == null) {
                //No texture interpolation possible
                return;
            }

            //STEP 3 - compute the bbox of the three pixel coordinate
            int minx = p0.x;
            // Inclusive pixel bounding box of the three corners.
            int miny = p0.y;
            int maxx = minx;
            int maxy = miny;

            // else-if is enough: min and max start equal, so one value cannot be both below min
            // and above max.
            if (p1.x < minx) {
                minx = p1.x;
            } else if (p1.x > maxx) {
                maxx = p1.x;
            }

            if (p1.y < miny) {
                miny = p1.y;
            } else if (p1.y > maxy) {
                maxy = p1.y;
            }

            if (p2.x < minx) {
                minx = p2.x;
            } else if (p2.x > maxx) {
                maxx = p2.x;
            }

            if (p2.y < miny) {
                miny = p2.y;
            } else if (p2.y > maxy) {
                maxy = p2.y;
            }

            //STEP 4 - For all pixels inside the bbox : do the job
            double[] pixel = new double[3];
            OPoint3D pos = OPoint3D.create();

            // Visits every pixelStep-th pixel from the min corner, e.g. step 2 over 10..15 visits
            // 10, 12, 14.
            for (int y = miny; y <= maxy; y += pixelStep) {
                for (int x = minx; x <= maxx; x += pixelStep) {
                    //compute the U,V from x,y
                    double u = ((double) x) + 0.0;
                    double v = ((double) y) + 0.0;
                    u /= w;
                    v /= h;

                    //handle flip vertical
                    if (flipVertical) {
                        // Undoes the flip done in toPixel: y = h - v*h gives v = 1 - y/h.
                        v = 1 - v;
                    }

                    //handle the inside/ouside test
                    //where we want to know if the pixel is in the texutre triangle
                    //so we get U,V,W values
                    texturePlane.getProjectionXYZ(u, v, 0.0, pixel);
                    // U and V act as weights along the triangle edges. The pixel is inside only
                    // when U >= 0, V >= 0 and U + V <= 1.
                    double U = pixel[0];
                    double V = pixel[1];
                    double T = pixel[2];

                    if (U < 0.0) {
                        //outside
                        continue;
                    }

                    if (V < 0.0) {
                        //outside
                        continue;
                    }

                    if (U + V > 1.0) {
                        //outside
                        continue;
                    }

                    //from the U,V coordinate we do an interpolation to find the correct 3D location
                    posPlane.getPlanePointTo(U, V, T, pos);

                    //from x,y we get the color (if texture exists : 0 by default)
                    int color = 0;
                    // x and y stay within the corner bounding box, and all corners passed toPixel,
                    // so they are valid image indices.
                    if (image != null) color = image.getRGB(x, y);

                    //WRITE THE POINT
                    writePoint(pos.getX(), pos.getY(), pos.getZ(), color);
                }
            }
        }
    }
}
