/*
 * Draws map views and legends into in-memory images for the WMS operations. renderViewAspect picks
 * a drawing size that keeps the bounding box's proportions. renderPixels builds the layer list and
 * a ViewDefinition over an ARGB image of the pixel array. renderLayers paints the background and
 * then draws each named layer of the publication through a RenderManager. renderLegend gathers the
 * legend display components of the named layers and draws them on an opaque white image sized to
 * fit them.
 */
package com.torvibex.orbitx.ogc_wms.v1_1_0;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.StandardGroup;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.display.DisplayComponent;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.repository.DataLayer;
import com.torvibex.orbit.system.repository.DataPublication;
import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Holds only static helpers; GetMap2 calls renderViewAspect and GetLegend2 calls renderLegend.
 */
public class RenderUtil2 {

    /**
     * Renders the given layers into the pixel buffer, keeping the aspect of the bounds.
     * When the aspect differs from the pixel size, the view is rendered at the aspect
     * size and then resized to the requested size.
     **/
    public static void renderViewAspect(DataPublication publication, int[] pixels, int pixelWidth, int pixelHeight,
                                        Color backgroundColor,
                                        String layers[],
                                        SpatialBounds bounds0, String crs, String viewName) throws Exception {

        // We compute the available space for the zone to be represented and keeping its aspect.
        if( bounds0==null ) {
            /// Remplissage de la couleur de fond
            renderPixels(publication, pixels, pixelWidth, pixelHeight, backgroundColor, layers, bounds0, crs);
            // A null bound leaves nothing to project, so renderPixels only fills the background at
            // the full requested size and no resize is needed.
            return;
        }

        // We use the smallest constraint
        double sizeFactor = Math.min( pixelWidth/bounds0.getSizeX(), pixelHeight/bounds0.getSizeY() );
        // sizeFactor is the number of pixels per unit that fits both axes. For example, a box of
        // 360 by 180 units drawn into 512x512 gives min(1.422, 2.844) = 1.422, so the aspect size
        // is 512 by 256.
        int aspectWidth = (int)Math.round(bounds0.getSizeX()*sizeFactor);
        int aspectHeight = (int)Math.round(bounds0.getSizeY()*sizeFactor);

        // When rounding gives back exactly the requested size, the view is drawn straight into the
        // caller's array with no extra buffer.
        if( aspectWidth==pixelWidth && aspectHeight==pixelHeight ) {
            renderPixels(publication, pixels, aspectWidth, aspectHeight, backgroundColor, layers, bounds0, crs);
            return;
        }

        // Otherwise the view is drawn into a separate buffer at the aspect size. In the example
        // above that is 512 by 256, which ImageUtil.resize then maps onto the caller's 512 by 512
        // array.
        int[] aspectPixels = new int[aspectWidth*aspectHeight];

        Message.print("RenderUtil2", "Rendering aspect view ("+aspectWidth+","+aspectHeight+") of ("+pixelWidth+","+pixelHeight+")");
        renderPixels(publication, aspectPixels, aspectWidth, aspectHeight, backgroundColor, layers, bounds0, crs);

        ImageUtil.resize( aspectPixels, aspectWidth,aspectHeight,
                pixels, pixelWidth, pixelHeight);

    }

    private static void renderPixels(DataPublication publication, int[] pixels, int pixelWidth, int pixelHeight,
                                     Color backgroundColor,
                                     String layers[],
                                     SpatialBounds bounds0, String crs) throws Exception {
        // Without bounds, only the background color is filled
        if( bounds0==null ) {
            // getRGB includes alpha, so a transparent background gives pixels with alpha 0. The
            // fill is row-major: index equals y*pixelWidth+x, and width*height entries are
            // written.
            int backgroundValue = backgroundColor.getRGB();
            int index = 0;
            for( int y=0; y<pixelHeight; y++ ) {
                for( int x=0; x<pixelWidth; x++ ) {
                    pixels[index++] = backgroundValue;
                }
            }
            return;
        }

        // The layer list, in reverse order of the request
        LayerList layerList = new LayerList();
        for( int i=0; i<layers.length; i++ ) {
            String layer = layers[i];
            // pos is always 0, so each name is inserted at the front and A,B,C becomes C,B,A.
            // renderLayers walks from the last index down, so A is painted first and C ends up on
            // top.
            int pos = 0;
            layerList.addAt(pos, new DataSetLayer(layer));
        }

        ViewDefinition viewDefinition = new ViewDefinition(pixelWidth, pixelHeight, 0, 3571.428571428571);
        // ViewDefinition parameters
        viewDefinition.setCRS(crs);
        // The background colour and the fill flag are only recorded here; renderLayers reads them
        // back and does the actual fill.
        viewDefinition.setBackground( backgroundColor );
        viewDefinition.setFillBackground(true);
        // The bounding box becomes the system area. renderLayers stops after the background when
        // no system area is set.
        viewDefinition.setBoxSystemArea(bounds0.getMinX(),bounds0.getMinY(),bounds0.getMaxX(),bounds0.getMaxY(), 0);
        BufferedImage image = BufferedImageFactory.createARGBInt(pixelWidth, pixelHeight, pixels, false);
        Graphics2D imgGraphics2D = image.createGraphics();

        ViewGraphics viewGraphics = new ViewGraphics(imgGraphics2D);

        // All drawing goes through viewGraphics, which wraps this image's Graphics2D; the context
        // is disposed only after every layer is done.
        renderLayers(publication, viewDefinition, layerList, viewGraphics);

        imgGraphics2D.dispose();
    }

    /**
     * Renders all layers of the list into the zone described by the view graphics,
     * from the last layer to the first one.
     */
    private static void renderLayers(DataPublication publication, ViewDefinition viewDefinition, LayerList list, ViewGraphics viewGraphics) throws Exception {
        Composite originalComposite;

        // A null background falls back to white, so the fill always uses a colour.
        boolean paintBackground = viewDefinition.getFillBackground();

        if (paintBackground) {
            // Remplissage de la couleur de fond
            Color background = viewDefinition.getBackground();

            if( background==null ) {
                background = Color.WHITE;
            }


            originalComposite = viewGraphics.getComposite();

            // Erase existing pixels
            viewGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
            viewGraphics.setPaint(background);
            int w = viewDefinition.getViewWidth();
            int h = viewDefinition.getViewHeight();
            viewGraphics.fillShape( new Rectangle(0, 0, w, h));
            viewGraphics.setComposite(originalComposite);
        }

        originalComposite = viewGraphics.getComposite();

        // Without a system area there is no mapping into device space, so only the background
        // remains.
        if( !viewDefinition.hasSystemArea() ) {
            return;
        }

        int layerCount = list.size();
        for (int i = layerCount - 1; i >= 0; i--) {
            try {
                // Preparation du layer / DataSet
                Layer layer = list.get(i);

                if (layer == null) {
                    continue;
                }

                String dataSetName = layer.getDataSetName();

                if (dataSetName == null) {
                    continue;
                }

                // Names not found in the publication, and layers whose dataset is not present
                // (peekDataSet returns null), are logged and skipped so the other layers still
                // draw.
                DataLayer dataLayer = publication.findLayerByName(dataSetName);

                if( dataLayer==null ) {
                    Message.printError("RenderUtil2", "Data layer '" + dataSetName + "' not found");
                    continue;
                }

                DataSet dataSet = dataLayer.peekDataSet();

                if( dataSet==null ) {
                    Message.printError("RenderUtil2", "Dataset '" + dataSetName + "' not found");
                    continue;
                }

                // We need a group
                StandardGroup group = StandardGroup.create(dataSet);

                // We create a fake layer list for this
                LayerList newList = new LayerList();
                // Each dataset is rendered on its own, through a group built from it and a
                // one-entry layer list.
                newList.add(new DataSetLayer(dataSet.getDataSetName()));

                // The transform and composite are reset before every layer, so each one starts
                // from the system-to-device transform and the composite saved after the
                // background.
                viewGraphics.setTransform( viewDefinition.getWorkSet().getSystemToDeviceTransform() );
                viewGraphics.setComposite( originalComposite );
                RenderManager renderManager = RenderManager.createForView( viewDefinition );
                renderManager.render(group, newList, viewGraphics );
            } catch (Exception e) {
                // Failures are caught per layer, so one broken layer is logged and the remaining
                // ones are still drawn.
                Message.printError("RenderUtil2", e, "Error while rendering layer");
            }
        }

    }


    public static IntBufferImage renderLegend( DataPublication publication, String[] layers, String[] styles) throws Exception {

        ArrayList<DisplayComponent> displayComponentList = new ArrayList<>();

        for( int layerNum=0; layerNum<layers.length; layerNum++ ) {
            // It is a DataLayer
            String layerName = layers[layerNum];

            DataLayer dataLayer = publication.findLayerByName(layerName);

            // Unknown layer names and layers without a dataset are skipped without a log.
            // Components from the remaining layers are appended in request order.
            if( dataLayer==null ) {
                continue;
            }

            DataSet dataSet = dataLayer.peekDataSet();

            if( dataSet==null ) {
                continue;
            }
            ModelDefinition[] modelDefinitions = dataSet.getModelDefinitions();

            Legend legend = dataSet.getLegend();
            DisplayComponent[] dc = DisplayComponent.create(legend, modelDefinitions);
            for( int i=0; i<dc.length; i++ ) {
                displayComponentList.add(dc[i]);
            }
        }

        DisplayComponent[] displayComponents = displayComponentList.toArray(new DisplayComponent[0]);

        double[] newBounds = DisplayComponent.getSize(displayComponents);

        // getSize returns the width and height needed by all components. The width gets one extra
        // column, so 120.3 by 45.2 becomes an image of 122 by 46 pixels.
        int width = (int)Math.ceil(newBounds[0]) + 1;
        int height = (int)Math.ceil(newBounds[1]);

        // Opaque white background
        int[] pixels = new int[width*height];
        for( int i=0; i<pixels.length; i++ ) {
            // 0xFFFFFFFF is opaque white in ARGB, which fills every pixel before the entries are
            // drawn.
            pixels[i] = 0xFFFFFFFF;
        }

        IntBufferImage image = new IntBufferImage(IntBufferImage.TYPE_ARGB, pixels, width, height);

        BufferedImage bufferedImage = image.asBufferedImage();

        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // A single point starting at (0,0) is passed to every component in turn.
        Point2D.Double newPos = new Point2D.Double();


        for( int i=0; i<displayComponents.length; i++ ) {
            // Each component is drawn in black through a new ViewGraphics that wraps the same
            // antialiased Graphics2D.
            displayComponents[i].render(new ViewGraphics(g2d), newPos, Color.BLACK);
        }


        g2d.dispose();

        return image;
    }
}
