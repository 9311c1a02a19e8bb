package com.torvibex.orbitx.visionmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Frame files of VisionMap photos (position, field of view and ground footprint) turned into a
 * photo list, the footprint height found from the footprint.
 */
class ImportFramesTest {

    @TempDir
    Path dir;

    /* A frame file of a camera at 5 E 52 N, 800 m, looking north 45 degrees down, whose footprint lies at 50 m. */
    private void writeFrame(String name) throws Exception {
        writeFrame(name, 50.0);
    }

    /* The same frame file, with its footprint at the given height. */
    private void writeFrame(String name, double footprintHeight) throws Exception {
        double fovx = 0.5, fovy = 0.4;
        CRS local = LocalGeoGraphicPlane.createLocalCRS("test:" + name, CRS.getCRS("4326"), Math.toRadians(5), Math.toRadians(52), true);
        String code = "" + local.getCode();
        OPoint3D center = CRSTransform.transformPoint(new OPoint3D(5, 52, 800, false), "4326", code);
        double[] angles = ViewProjection.fromForwardAndUpVectors(new OPoint3D(0, 1, -1, false), new OPoint3D(0, 1, 1, false));
        ReferenceFrame frame = new ReferenceFrame(center, angles[0], angles[1], angles[2]);
        double dx = Math.tan(0.5 * fovx), dy = Math.tan(0.5 * fovy);
        StringBuilder footprint = new StringBuilder();
        double[][] corners = {{-dx, dy}, {dx, dy}, {dx, -dy}, {-dx, -dy}};
        for (int i = 0; i < 4; i++) {
            OPoint3D ray = new OPoint3D(corners[i][0], 1.0, corners[i][1], true);
            frame.frameToWorld(ray, ray);
            OLine3D line = new OLine3D(center, ray, false);
            OPoint3D ground = CRSTransform.transformPoint(line.getPoint(line.getPointAtZ(footprintHeight)), code, "4326");
            footprint.append("<X" + (i + 1) + ">" + ground.getX() + "</X" + (i + 1) + "><Y" + (i + 1) + ">" + ground.getY() + "</Y" + (i + 1) + ">");
        }
        LocalGeoGraphicPlane.dropLocalCRS(local, false);
        write(name + ".xml", "<Frame><SixDOF><X>5</X><Y>52</Y><Z>800</Z><Omega>0</Omega><Phi>0</Phi><Kappa>0</Kappa>"
                + "<FOVX>" + fovx + "</FOVX><FOVY>" + fovy + "</FOVY></SixDOF><Footprint>" + footprint + "</Footprint></Frame>");
    }

    private void write(String name, String text) throws Exception {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private List<String[]> photoList() throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(dir.resolve("photolist.txt"), StandardCharsets.UTF_8)) {
            rows.add(line.split("\t"));
        }
        return rows;
    }

    @Test
    void importsTheFramesOfADirectory() throws Exception {
        writeFrame("f1");
        /* Skipped: a model file, a frame without footprint, a frame with a broken number. */
        write("f1.model.xml", "<Model/>");
        write("nofootprint.xml", "<Frame><SixDOF><X>5</X><Y>52</Y><Z>800</Z><Omega>0</Omega><Phi>0</Phi><Kappa>0</Kappa>"
                + "<FOVX>0.5</FOVX><FOVY>0.4</FOVY></SixDOF></Frame>");
        write("broken.xml", "<Frame><SixDOF><X>five</X></SixDOF></Frame>");

        ImportFrames.doImportDirectory(dir.toFile(), "2.5", "", "");

        List<String[]> rows = photoList();
        assertEquals("PhotoId", rows.get(0)[0]);
        assertEquals(2, rows.size());
        String[] row = rows.get(1);
        assertEquals("f1", row[0]);
        /* Z with the offset. */
        assertEquals(802.5, Double.parseDouble(row[3]));
        /* The footprint height found, and how far the footprint is off there. */
        assertEquals(50.0, Double.parseDouble(row[9]), 0.05);
        assertTrue(Double.parseDouble(row[10]) < 0.05, row[10]);
    }

    @Test
    void findsAFootprintHeightBetweenWholeMetres() throws Exception {
        /* The fine scan around the best whole metre (50) reaches 50.42. */
        writeFrame("f4", 50.42);
        ImportFrames.doImportDirectory(dir.toFile(), "", "", "");
        assertEquals(50.42, Double.parseDouble(photoList().get(1)[9]), 0.005);
    }

    @Test
    void clipsFramesLookingOutsideTheZone() throws Exception {
        writeFrame("f2");
        /* The photo looks north: kept with a zone (longitude, latitude) north of it, clipped with one south of it. */
        ImportFrames.doImportDirectory(dir.toFile(), 0.0, "4326", zone(52.001, 52.1), 50.0);
        assertEquals(2, photoList().size());
        ImportFrames.doImportDirectory(dir.toFile(), 0.0, "4326", zone(51.9, 51.999), 50.0);
        assertEquals(1, photoList().size());
    }

    private static SPath zone(double south, double north) {
        SPart part = new SPart(CoordinateModel.CM_3D);
        part.moveTo(new Coord3dDouble(4.9, south, 0));
        part.lineTo(new Coord3dDouble(5.1, south, 0));
        part.lineTo(new Coord3dDouble(5.1, north, 0));
        part.lineTo(new Coord3dDouble(4.9, north, 0));
        part.close();
        return SPath.fromPart(part);
    }

    @Test
    void toolNeedsAnInhouseLicence() throws Exception {
        writeFrame("f3");
        /* The tool ends the program, so it runs in a program of its own (in the test folder, where it keeps its user settings). */
        List<String> path = new ArrayList<String>();
        path.add(System.getProperty("java.class.path"));
        for (ClassLoader loader = getClass().getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) loader).getURLs()) {
                    path.add(new File(url.toURI()).getPath());
                }
            }
        }
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", String.join(File.pathSeparator, path), ImportFrames.class.getName(),
                "-PhotoDirectory:" + dir).directory(dir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, process.waitFor(), output);
        assertTrue(output.contains("in-house license"), output);
        assertFalse(Files.exists(dir.resolve("photolist.txt")));
    }
}
