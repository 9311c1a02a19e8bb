/*
 * Builds small thumbnail labels for template data-sets by rendering the first object of a
 * data-set's model into a 35 x 35 image. It also recognises a shape file by its name. createLabel
 * passes the icon from createImage to OrbitComponents.createLabel.
 */
package com.torvibex.app.ext.template_extraction.model;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.layer.ModelLayer;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * This class contains utile static methods for template extraction.
 */
public class TemplateUtils {
    /**
     * Return an image of the given data-set and
     * set up a size of 35 x 35
     * @param dataSet the data-set.
     * @return the image.
     */
    private static ImageIcon createImage(I_DataSet dataSet){
        ImageIcon ii;
        // ARGB pixels start fully transparent. A null data-set, a null or empty model, or a
        // drawing error therefore yields a blank transparent icon of the same size.
        BufferedImage bi = new BufferedImage(35, 35,
                    BufferedImage.TYPE_INT_ARGB);
        if (dataSet != null) {
            try {
                // Only the model with id 1 is looked at, and only its first object is drawn.
                Model model = dataSet.getModel(1L);
                if (model!=null && model.getObjectCount()!=0){
                    SpatialInformationObject object = model.getObject(0);

                    Legend legend = dataSet.getLegend();

                    //we only need the first object to draw the image of the template
                    ModelDefinition definition = model.getDefinition();
                    // The object is copied into a fresh model with the same definition, so the
                    // render sees that single object only.
                    Model m = Model.create(definition);
                    m.addObject(object, true);
                    DataSetUnit unit = DataSetUnit.fromName(dataSet.getDataSetName(), new Model[] { m }, legend);
                    ViewDefinition viewDefinition =
                            new ViewDefinition(bi.getWidth(), bi.getHeight(), 0, 3000.0);
                    SpatialBounds r = object.getSpatialObjectBounds();
                    // The view box is centred on the object, with half-widths of 0.75 of its size,
                    // so it spans 1.5 times the object. Example: x bounds 10..20 give ox 15 and sx
                    // 7.5, so x runs from 7.5 to 22.5.
                    double ox = (r.getMinX()+r.getMaxX())*0.5;
                    double oy = (r.getMinY()+r.getMaxY())*0.5;
                    double sx = r.getSizeX()*0.75;
                    double sy = r.getSizeY()*0.75;
                    // A flat object gets a tenth of the other side as its half-width. Example:
                    // sizeX 0 and sizeY 4 give sy 3 and sx 0.3. If both sizes are 0, both stay 0.
                    if (sx==0)
                        sx = sy*0.1;
                    if (sy==0)
                        sy = sx*0.1;
                    viewDefinition.setBoxSystemArea(ox-sx, oy-sy, ox+sx, oy+sy, 0.0);

                    Graphics2D g2 = bi.createGraphics();
                    LayerList layers = new LayerList();
                    // The layer is keyed by the data-set name and the definition id, which match
                    // the unit built above.
                    layers.add(new ModelLayer(dataSet.getDataSetName(),
                        definition.getId(),null, null, null));

                    RenderManager renderManager = RenderManager.createForView(viewDefinition);
                    renderManager.render(
                            unit,
                            layers,
                            new ViewGraphics(g2)
                            );
                    // Frees the graphics context created above. It is skipped if render throws.
                    g2.dispose();
                }
            } catch (Exception e) {
                Message.printError("TemplateUtils", e,
                        "Error while draw an object in an image");
            }
        }
        ii = new ImageIcon(bi);
        return ii;
    }

    /**
     * Create a JLabel with an image of the given data-set and the given text.
     * @param dataSet the data-set.
     * @param text the text.
     * @return the created JLabel.
     */
    public static JLabel createLabel(I_DataSet dataSet, String text){
        JLabel label = OrbitComponents.createLabel(text,
                    createImage(dataSet), 10);
        return label;
    }

    public static boolean isShapeFile(File file){
        // Exact, case-sensitive match on the file name only, ignoring its directory.
        return file.getName().equals("shape.ovf");
    }

}
