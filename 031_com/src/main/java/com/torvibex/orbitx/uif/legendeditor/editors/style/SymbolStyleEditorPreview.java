package com.torvibex.orbitx.uif.legendeditor.editors.style;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorUtil;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditorListener;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditorPreview;
import com.torvibex.orbitx.uif.legendeditor.editors.WindowableEditor;
import com.torvibex.orbitx.uif.util.ButtonWindow;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

/**
 * This is a preview of a point style. 
 */
public final class SymbolStyleEditorPreview extends JPanel
        implements I_ModifierSetEditorListener, I_ModifierSetEditorPreview, MouseListener {

    /** We base our modifiers on all modifiers starting with this prefix. */
    private String prefix;

    /** The modifier set editor we are representing. */
    private I_ModifierSetEditor modifierEditor;

    /** The model used to display the spatial object. */
    private Model model;

    /** The simple spatial object we use to create a real symbol style to render. */
    private SpatialInformationObject spatialObject;

    /**
     * Creation of a new editor.
     *
     * @param prefix The prefix to use to extract the modifiers
     * @param modifierEditor The modifier set editor we are associated to
     */
    public SymbolStyleEditorPreview(String prefix, I_ModifierSetEditor modifierEditor) {
        super();
        this.prefix = prefix;
        this.modifierEditor = modifierEditor;

        // Create the model used to keep the simple point.
        CoordinateModel cm = CoordinateModel.CM_2D;
        this.model = Model.create(new ModelDefinition(1L, "point", cm, 1, 0));

        // Create the object to render
        SpatialPoint p = SpatialPoint.create(cm, new Coord2dDouble(0.0, 0.0));
        this.spatialObject = new SpatialInformationObject(1L, p, null);

        // Add the object
        this.model.addObject(this.spatialObject, true);

        // Make us a listener...
        this.modifierEditor.getContext().addListener(this);
        setBorder(new LineBorder(Color.black));
        setPreferredSize(new Dimension(48, 48));
        addMouseListener(this);
    }

    @Override
    public final void close() {
        // Undoes both registrations made in the constructor, so the editor context no longer holds
        // this panel.
        modifierEditor.getContext().removeListener(this);
        removeMouseListener(this);
    }

    @Override
    public final JComponent getComponent() {
        return this;
    }

    @Override
    protected final void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        // The incoming transform is kept so it can be given to the view as device transform and
        // put back once rendering ends, even after a caught error.
        AffineTransform at = g2d.getTransform();
        try {
            Insets in = getInsets();
            int width = getWidth() - in.left - in.right;
            int height = getHeight() - in.top - in.bottom;
            // Insets can leave no room. Nothing is drawn then, and no empty view is built.
            if ((width <= 0) || (height <= 0)) {
                return;
            }
            // A transparent preview skips the fill so its parent's background shows through.
            if (isOpaque()) {
                g.setColor(getBackground());
                g.fillRect(in.left, in.top, width, height);
            }
            // Pixels per meter: screen dots per inch divided by 0.0254 meters per inch. At 96 dpi
            // this gives about 3779.5, so one meter of view spans about 3779.5 pixels.
            double meterRatio = getToolkit().getScreenResolution() / 0.0254;
            ViewDefinition vd = new ViewDefinition(width, height, 0, meterRatio);
            vd.setDeviceTransform(at);
            // A fresh renderer, legend and render manager are built on every paint, so the preview
            // always reflects the current modifier set without holding render state.
            PointRenderer proto = new PointRenderer();
            ParameterManager pm = proto.getParameterManager();
            // Alter the renderer parameters
            ModifierSet ms = modifierEditor.getModifierSet();
            // Only the editor's modifiers under prefix are kept, expressed against the renderer's
            // "Symbol." parameters. The size modifier added next is applied on top of them.
            ms = EditorUtil.extractModifiers(ms, prefix, "Symbol.", pm);
            // Adjust size
            ms.add(Modifier.createDoubleModifier(pm, "Symbol.Size", "SCALED", "SYSTEM", 1.0));

            // Set the area to render
            double size = Math.min(width, height) / meterRatio;
            // The smaller inner side, converted to meters, sets the area around the point at
            // (0,0), and only 90% of it is used so the symbol keeps a margin. Example: a 46 px
            // side at 96 dpi gives about 0.01217 m, and 0.01095 m is used.
            vd.setPointSystemArea(0.0, 0.0, size * 0.90, 0.0);
            // The setup is bound to the model id, so the renderer applies to the single point
            // model built in the constructor.
            LegendSetup ls = new LegendSetup(model.getId(), proto, ms);
            Legend legend = Legend.create();
            legend.add(ls);
            // Render the preview...
            DataSetUnit unit = DataSetUnit.fromName("dataset", new Model[] {model}, legend);
            LayerList lst = new LayerList();
            lst.add(new DataSetLayer("dataset"));
            RenderManager manager = RenderManager.createForView(vd);
            ViewGraphics vg = new ViewGraphics(g2d);
            manager.render(unit, lst, vg);
        } catch (Exception e) {
            // Something went wrong.
            Message.printError("SymbolStyleEditorPreview", e, "Error while rendering preview");
        }
        g2d.setTransform(at);
    }

    @Override
    public final void modifierChanged(I_ModifierSetEditor editor, String modifier) {
        // Just check we have a correct modifier
        if (modifier.startsWith(prefix)) {
            // Only changes to modifiers under this prefix trigger a repaint. Others cannot alter
            // this symbol.
            repaint();
        }
    }

    @Override
    public final void mousePressed(MouseEvent me) {
        // Nothing
    }

    @Override
    public final void mouseReleased(MouseEvent me) {
        // Nothing
    }

    @Override
    public final void mouseClicked(MouseEvent me) {
        // A disabled preview ignores clicks.
        if (isEnabled()) {
            String title = Settings.getLanguage("uif.legendeditor.symbolstyle.preview.window.title", "Symbol Style");
            // The modifier set is refreshed once show returns.
            ButtonWindow.show(this, null, new WindowableEditor(modifierEditor, title), 
                    new int[] {0}, null);
            // Be sure the modifier set is updated
            modifierEditor.updateModifierSet();
        }
    }

    @Override
    public final void mouseEntered(MouseEvent me) {
        // Nothing
    }

    @Override
    public final void mouseExited(MouseEvent me) {
        // Nothing
    }

}
