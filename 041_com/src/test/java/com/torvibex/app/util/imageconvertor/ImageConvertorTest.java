/*
 * Checks that converting a single georeferenced PNG with a TargetCRS write option, but no
 * SourceCRS, keeps the image size and world file and labels the output with that CRS.
 */
package com.torvibex.app.util.imageconvertor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.util.GeoreferenceFile;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Converting a single image file with write options. */
class ImageConvertorTest {

    /** With a TargetCRS but no SourceCRS, a georeferenced image is copied unwarped and labelled. */
    @Test
    void targetCrsWithoutSourceCrsCopiesAndLabels(@TempDir Path dir) throws Exception {
        File source = dir.resolve("in.png").toFile();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", source);
        AffineTransform transform = new AffineTransform(0.5, 0, 0, -0.5, 1000, 2010);
        // The converter must carry this world file over unchanged; the output's world file is
        // compared against this same transform.
        GeoreferenceFile.write(source.getPath(), transform);

        String target = dir.resolve("out.png").toString();
        // The option string is parsed by getWriteProperties. Only type and TargetCRS are set, so
        // there is no source CRS to warp from, and the output keeps its 40-pixel width.
        ImageConvertor.convertImage(source.getPath(), target, ImageWriteManager.getWriteProperties("type=png;TargetCRS=31370"));
        assertEquals(40, ImageIO.read(new File(target)).getWidth());
        assertEquals(transform, GeoreferenceFile.read(target));
        // The CRS is read back from the written file as the same code string that was passed in
        // the options.
        assertEquals("31370", DataSetCRS.getResourceCRS(target));
    }
}
