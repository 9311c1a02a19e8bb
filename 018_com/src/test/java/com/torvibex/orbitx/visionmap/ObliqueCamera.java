package com.torvibex.orbitx.visionmap;

import com.sun.jna.Pointer;

import java.io.File;

/**
 * Takes the place of the native VisionMap model library in the tests: every model it reads is a
 * pinhole camera at a fixed place (WGS84 longitude, latitude and ellipsoid height) looking north,
 * tilted 45 degrees down, answering in geocentric coordinates as the library does.
 */
final class ObliqueCamera implements VMQuasiPanoramicModel {

    static final double LONGITUDE = 5.0;
    static final double LATITUDE = 52.0;
    static final double HEIGHT = 1000.0;
    static final int WIDTH = 64;
    static final int HEIGHT_PX = 48;
    /* Focal length in pixels: a narrow view, so that the correction grid around the image stays below the horizon. */
    static final double FOCAL = 400.0;

    private final double[] position;
    /* Forward, right and up of the image, geocentric. */
    private final double[] forward;
    private final double[] right;
    private final double[] up;

    ObliqueCamera() {
        double lon = Math.toRadians(LONGITUDE), lat = Math.toRadians(LATITUDE);
        double a = 6378137.0, f = 1 / 298.257223563, e2 = f * (2 - f);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        position = new double[] {(n + HEIGHT) * Math.cos(lat) * Math.cos(lon), (n + HEIGHT) * Math.cos(lat) * Math.sin(lon),
                (n * (1 - e2) + HEIGHT) * Math.sin(lat)};
        double[] east = {-Math.sin(lon), Math.cos(lon), 0};
        double[] north = {-Math.sin(lat) * Math.cos(lon), -Math.sin(lat) * Math.sin(lon), Math.cos(lat)};
        double[] zenith = {Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)};
        double c = Math.sqrt(0.5);
        forward = new double[3];
        up = new double[3];
        for (int i = 0; i < 3; i++) {
            forward[i] = c * north[i] - c * zenith[i];
            up[i] = c * north[i] + c * zenith[i];
        }
        right = east;
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    @Override
    public int VMQuasiPanoramicImage2Ray(Pointer handle, double[] imagePos, double[] ray) {
        double x = imagePos[0] + 0.5 - 0.5 * WIDTH, y = imagePos[1] + 0.5 - 0.5 * HEIGHT_PX;
        for (int i = 0; i < 3; i++) {
            ray[i] = position[i];
            ray[3 + i] = FOCAL * forward[i] + x * right[i] - y * up[i];
        }
        return TRUE;
    }

    @Override
    public int VMQuasiPanoramicGround2Image(Pointer handle, double[] groundPos, double[] image) {
        double[] v = {groundPos[0] - position[0], groundPos[1] - position[1], groundPos[2] - position[2]};
        double along = dot(v, forward);
        if (along <= 0) {
            return FALSE;
        }
        image[0] = 0.5 * WIDTH - 0.5 + FOCAL * dot(v, right) / along;
        image[1] = 0.5 * HEIGHT_PX - 0.5 - FOCAL * dot(v, up) / along;
        return TRUE;
    }

    @Override
    public Pointer ReadVMQuasiPanoramicModel(String fileName) {
        return new File(fileName + ".dat").isFile() ? new Pointer(1) : null;
    }

    @Override
    public int FreeVMQuasiPanoramicModel(Pointer handle) {
        return TRUE;
    }

    @Override
    public int ValidVMQuasiPanoramicModelHandle(Pointer handle) {
        return handle != null ? TRUE : FALSE;
    }

    @Override
    public int VMQuasiPanoramicModelBounds(Pointer handle, int[] imageWidth, int[] imageHeight) {
        imageWidth[0] = WIDTH;
        imageHeight[0] = HEIGHT_PX;
        return TRUE;
    }
}
