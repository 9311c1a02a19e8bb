package com.torvibex.orbitx.server.publics;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.display.DisplayComponent;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbitx.server.request.RenderRequest;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitColor;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Drawing of maps and legends of the datasets of a login through the orbit server, for the map
 * services of the server. Layers are drawn with the legends of their datasets.
 */
public final class RenderUtil {

    private RenderUtil() {
    }

    /**
     * Draws the legends of layers, one under the other, on white. Layers the login may not use
     * are left out.
     *
     * @param server the orbit server
     * @param layers the layers (dataset names)
     * @param styles the styles asked for (the legends of the datasets are drawn)
     * @param login  the login
     * @return the image
     */
    public static IntBufferImage renderLegend(IOrbitServer server, String[] layers, String[] styles, Login login) throws Exception {
        ArrayList<DisplayComponent> components = new ArrayList<DisplayComponent>();
        DataSetGroup context = server.openContext(login.getLoginId(), layers, true, "RenderUtil");
        try {
            for (String layer : layers) {
                DataSet dataSet = context.findDataSet(layer);
                if (dataSet != null) {
                    Legend legend = dataSet.getLegend();
                    components.addAll(Arrays.asList(DisplayComponent.create(legend, dataSet.getModelDefinitions())));
                }
            }
        } finally {
            server.closeContext(login.getLoginId(), context);
        }

        /* An image of at least one pixel, white where no legend line is drawn. */
        DisplayComponent[] list = components.toArray(new DisplayComponent[0]);
        double[] size = DisplayComponent.getSize(list);
        int width = (int) Math.ceil(size[0]) + 1;
        int height = Math.max(1, (int) Math.ceil(size[1]));
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xffffffff);
        IntBufferImage image = new IntBufferImage(IntBufferImage.TYPE_ARGB, pixels, width, height);
        ViewGraphics graphics = new ViewGraphics(image.asBufferedImage());
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Point2D.Double offset = new Point2D.Double(0, 0);
        for (DisplayComponent component : list) {
            component.render(graphics, offset, OrbitColor.BLACK);
        }
        graphics.dispose();
        return image;
    }

    /**
     * Draws layers in a pixel buffer, the bounds filling it. When the aspect of the bounds differs
     * from that of the buffer, the view is drawn at the aspect of the bounds, then resized.
     *
     * @param server     the orbit server
     * @param pixels     the pixels (ARGB), width * height
     * @param width      the image width
     * @param height     the image height
     * @param background the background (may be transparent)
     * @param layers     the layers (dataset names), the first one at the bottom
     * @param bounds     the area shown, or null to fill the background only
     * @param login      the login
     * @param crs        the CRS of the area
     * @param style      the style asked for (the legends of the datasets are drawn)
     */
    public static void renderViewAspect(IOrbitServer server, int[] pixels, int width, int height, Color background,
                                        String[] layers, SpatialBounds bounds, Login login, String crs, String style) throws Exception {
        if (bounds == null) {
            Arrays.fill(pixels, 0, width * height, background.getRGB());
            return;
        }
        double factor = Math.min(width / bounds.getSizeX(), height / bounds.getSizeY());
        int aspectWidth = Math.max(1, (int) Math.round(bounds.getSizeX() * factor));
        int aspectHeight = Math.max(1, (int) Math.round(bounds.getSizeY() * factor));
        if ((aspectWidth == width) && (aspectHeight == height)) {
            render(server, pixels, width, height, background, layers, bounds, login, crs);
            return;
        }
        Message.print("RenderUtil", "Rendering aspect view (" + aspectWidth + "," + aspectHeight + ") of (" + width + "," + height + ")");
        int[] aspectPixels = new int[aspectWidth * aspectHeight];
        render(server, aspectPixels, aspectWidth, aspectHeight, background, layers, bounds, login, crs);
        ImageUtil.resize(aspectPixels, aspectWidth, aspectHeight, pixels, width, height);
    }

    /* Draws the layers over the background, the bounds fitted in the view. */
    private static void render(IOrbitServer server, int[] pixels, int width, int height, Color background,
                               String[] layers, SpatialBounds bounds, Login login, String crs) throws Exception {
        LayerList list = new LayerList();
        for (String layer : layers) {
            list.addAt(0, new DataSetLayer(layer));
        }
        ViewDefinition view = new ViewDefinition(width, height, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setCRS(crs);
        view.setBackground(background);
        view.setFillBackground(true);
        view.setBoundsSystemArea(bounds);
        ViewGraphics graphics = new ViewGraphics(BufferedImageFactory.createARGBInt(width, height, pixels, false));
        try {
            server.process(new RenderRequest(login.getLoginId(), "RenderUtil", view, list, graphics));
        } finally {
            graphics.dispose();
        }
    }
}
