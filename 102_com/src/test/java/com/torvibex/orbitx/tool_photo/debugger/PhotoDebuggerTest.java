/*
 * Shows one photo through a photo debugger tied to a viewer whose view component is a proxy that
 * counts render calls. The test clicks the +, - and reset buttons of parameter rows and types an
 * offset. After each step it checks the photo's projection, the parameter text, the view position
 * or the redraw count. The helper button finds a row by the exact text of its first label, then
 * finds a button in that row by its text.
 */
package com.torvibex.orbitx.tool_photo.debugger;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.ui.component.ONumericTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The photo debugger as a user tunes a photo shown in a viewer: each parameter row steps the
 * camera or its mount, the photo is redrawn and the viewer follows the camera position; the reset
 * button brings the value back.
 */
class PhotoDebuggerTest {

    /**
     * Holds the PNG file that the photo points to.
     */
    @TempDir
    Path dir;

    /** The button of a parameter row ("Focal : ", "LeverPan : "). */
    private static AbstractButton button(JPanel panel, String label, String text) {
        for (Component row : panel.getComponents()) {
            if (row instanceof Container && ((Container) row).getComponentCount() > 0 && ((Container) row).getComponent(0) instanceof JLabel
                    && ((JLabel) ((Container) row).getComponent(0)).getText().equals(label)) {
                for (Component c : ((Container) row).getComponents()) {
                    if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                        return (AbstractButton) c;
                    }
                }
            }
        }
        // This error is also reached when a row matches but has no button with the text, because
        // the search moves on to the next rows.
        throw new AssertionError("No row " + label);
    }

    @Test
    void parametersStepTheShownPhoto() throws Exception {
        File file = dir.resolve("p1.png").toFile();
        // An image of the camera's size, 200 by 100, is written so that the photo's path names an
        // existing file.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", file);
        PhotoProject project = new PhotoProject("photos", "31370", PhotoProject.createModelDefinition());
        DataSetObject photo = project.addPhoto("p1", "g", file.getPath(), "0",
                new PhotoProjection(new PlanarCamera("cam", 200, 100, 0.5, 0.5, 0.01, 0.0001), "31370", new OPoint3D(1000, 2000, 10, false), 90, 0, 0));
        PhotoImage image = PhotoProject.createPhotoImage(photo, new String[] {file.getPath()}, null);

        /* A viewer whose view counts its redraws. */
        AtomicInteger renders = new AtomicInteger();
        Viewer viewer = new Viewer(new BasicViewerGroup(), new BasicViewerPreferences());
        viewer.setViewComponent((ViewerComponent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ViewerComponent.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("render")) {
                        renders.incrementAndGet();
                    }
                    // Boolean methods of the proxy return false and all others return null; only
                    // render calls are counted.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));

        PhotoDebugger debugger = new PhotoDebugger(image, viewer);
        JPanel panel = debugger.getPanel();
        // The header lists the mount position and angles first and the camera values last, in the
        // same order as getValuesPhotoParameters.
        assertTrue(debugger.getHeaderPhotoParameters().startsWith("PosX,PosY,PosZ,Pan,Tilt,Roll,LeverX"));
        assertTrue(debugger.getHeaderPhotoParameters().endsWith("Pixelsize,Focal,PP X,PP Y"));

        /* A click steps a tenth of the step: the focal by 0.01 mm, shown in mm. */
        button(panel, "Focal : ", "+").doClick();
        // 0.01 + 0.00001 = 0.01001. The values string shows the focal × 1000 as 10.01, followed by
        // PP X and PP Y of 0.5.
        assertEquals(0.01001, ((PlanarCamera) image.getProjection().getCamera()).getFocal(), 1e-12);
        assertTrue(debugger.getValuesPhotoParameters().endsWith(",10.01,0.5,0.5"), debugger.getValuesPhotoParameters());
        // Exactly one redraw follows one click.
        assertEquals(1, renders.get());

        /* Turning the mount turns the camera; the viewer stays at the camera. */
        button(panel, "LeverPan : ", "-").doClick();
        // The LeverPan - button lowers the pan from 90 to 89.99; the viewer's x stays at the
        // camera's 1000.
        assertEquals(89.99, image.getProjection().getPan(), 1e-9);
        assertEquals(1000.0, viewer.getViewPosition().getX(), 1e-9);

        /* Reset brings the value back. */
        button(panel, "Focal : ", "0").doClick();
        assertEquals(0.01, ((PlanarCamera) image.getProjection().getCamera()).getFocal(), 1e-12);
        // Each of the three clicks so far has redrawn the view at least once.
        assertTrue(renders.get() >= 3);

        /* An offset typed in the shown unit (mm) and Enter move the focal by that much. */
        for (Component row : panel.getComponents()) {
            if (row instanceof Container && ((Container) row).getComponentCount() > 0 && ((Container) row).getComponent(0) instanceof JLabel
                    && ((JLabel) ((Container) row).getComponent(0)).getText().equals("Focal : ")) {
                for (Component c : ((Container) row).getComponents()) {
                    if (c instanceof ONumericTextField) {
                        ((ONumericTextField) c).setText("0.5");
                        for (KeyListener l : c.getKeyListeners()) {
                            l.keyReleased(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
                        }
                    }
                }
            }
        }
        // A value of 0.5 typed in mm is 0.0005 in the focal's unit, so 0.01 + 0.0005 = 0.0105,
        // counted from the reset value.
        assertEquals(0.0105, ((PlanarCamera) image.getProjection().getCamera()).getFocal(), 1e-12);
    }
}
