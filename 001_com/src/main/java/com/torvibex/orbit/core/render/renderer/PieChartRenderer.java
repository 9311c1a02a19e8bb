/*
 * Draws a pie chart at each object's centroid, sizing each slice by how many of the object's
 * attribute sets hold the slice's value in the slice's attribute. The renderer registers one
 * nested style under the "PieChart." prefix. prepareForModifierSet copies the layer's modifiers
 * for five parameters into a map that the render manager keeps for that style instance, and render
 * reads them back for each object, falling back to each parameter's default when no modifier is
 * stored. The slices and the label options come from the style's properties, which setProperties
 * replaces on the instance returned by getPieChartStyle.
 */
package com.torvibex.orbit.core.render.renderer;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ParameterContentType;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.RenderExtent;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.style.PieChartProperties;
import com.torvibex.orbit.core.render.style.PieChartSlice;
import com.torvibex.orbit.core.render.style.RenderStyle;
import com.torvibex.orbit.core.render.style.RenderStyleProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.util.HashMap;

/**
 * Draws a pie chart at the centroid of objects ("PieChart."): a slice per slice of the pie chart
 * properties, as large as the number of attribute rows of the object whose attribute has the
 * value of the slice.
 */
public final class PieChartRenderer extends Renderer {

    /** Whether the pie chart is drawn. */
    private static final ParameterDescription _VISIBILITY = ParameterDescription.createBoolean("Visibility",
        "The visibility of the pie chart (0=invisible,1=visible)", ParameterContentType.VISIBILITY, true);
    /** The transparency of the pie chart. */
    private static final ParameterDescription _TRANSPARENCY = ParameterDescription.createTransparency("Transparency",
        "The transparency of the pie chart (0.0=invisible,1.0=non-transparent)", 1.0);
    /** The radius of the pie chart. */
    private static final ParameterDescription _RADIUS = ParameterDescription.createTyped("Radius", "The radius of the pie chart", 2,
        ParameterContentType.SIZE, 10.0, "UNSCALED", "MM");
    /** The width of the outline of the slices. */
    private static final ParameterDescription _LINE_WIDTH = ParameterDescription.createTyped("LineWidth",
        "The width of the outline of the slices", 2, ParameterContentType.SIZE, 0.25, "UNSCALED", "MM");
    /** The color of the outline of the slices. */
    private static final ParameterDescription _LINE_COLOR = ParameterDescription.create("LineColor",
        "The color of the outline of the slices", 4, ParameterContentType.COLOR, Color.BLACK);
    /**
     * addParameterDescriptions2 registers only the descriptions listed here, and
     * prepareForModifierSet copies modifiers only for these names.
     */
    private static final ParameterDescription[] PARAMETERS = { _VISIBILITY, _TRANSPARENCY, _RADIUS, _LINE_WIDTH, _LINE_COLOR };

    /**
     * The pie chart style; its properties hold the slices.
     */
    private static final class PieChartStyle implements RenderStyle {

        /**
         * setProperties replaces this as a whole, and render reads the slices and label flags from
         * it for every object.
         */
        private PieChartProperties properties = new PieChartProperties();

        @Override
        public String getStyleName() {
            return "PieChartStyle";
        }

        @Override
        public void addParameterDescriptions(ParameterManager parameterManager, String prefix) {
            addParameterDescriptions2(parameterManager, prefix, true, true, true);
        }

        @Override
        public void addParameterDescriptions2(ParameterManager parameterManager, String prefix, boolean visibility, boolean style, boolean children) {
            for (ParameterDescription pd : PARAMETERS) {
                // The visibility parameter follows the visibility flag and the other four follow
                // the style flag. Each one is registered under its name with the prefix added.
                if (pd == _VISIBILITY ? visibility : style) {
                    parameterManager.add(pd.addPrefix(prefix));
                }
            }
        }

        @Override
        public void setHighlightModifiers(ParameterManager parameterManager, String prefix, ModifierSet modifierSet, Color color,
            double transparency, boolean visibility) {
            // When asked, visibility is set to 1 so the chart draws, and the highlight color goes
            // only to the outline color, so slice fills keep their own colors.
            if (visibility) {
                modifierSet.add(Modifier.createIntModifier(parameterManager, prefix + _VISIBILITY.getName(), 1));
            }
            modifierSet.add(Modifier.createColorModifier(parameterManager, prefix + _LINE_COLOR.getName(), color));
        }

        @SuppressWarnings("unchecked")
        private HashMap<String, Modifier> getState(RenderManager renderManager) {
            // Synchronizing on the render manager makes threads that ask at the same time share
            // one map instead of each storing its own. The map is keyed by this style instance, so
            // each renderer's style keeps separate state, mapping unprefixed parameter names to
            // modifiers.
            synchronized (renderManager) {
                HashMap<String, Modifier> state = (HashMap<String, Modifier>) renderManager.getRenderState(this);
                if (state == null) {
                    state = new HashMap<String, Modifier>();
                    renderManager.setRenderState(this, state);
                }
                return state;
            }
        }

        @Override
        public void resetModifiers(RenderManager renderManager) {
            // Clearing drops every stored modifier, so later lookups fall back to parameter
            // defaults until prepareForModifierSet runs again.
            getState(renderManager).clear();
        }

        @Override
        public void prepareForModifierSet(RenderManager renderManager, Renderer renderer, String prefix, ModifierSet modifierSet) {
            HashMap<String, Modifier> state = getState(renderManager);
            for (ParameterDescription pd : PARAMETERS) {
                Modifier m = modifierSet.find(prefix + pd.getName(), null);
                if (m != null) {
                    // The modifier is stored under the name without the prefix, which is how
                    // getDouble and render look it up. A parameter missing from this set keeps any
                    // modifier stored earlier, since only resetModifiers empties the map.
                    state.put(pd.getName(), m);
                }
            }
        }

        @Override
        public void addRenderExtent(RenderManager renderManager, Renderer renderer, RenderExtent extent) {
            Modifier m = getState(renderManager).get(_RADIUS.getName());
            if (m != null) {
                m.addRenderExtent(extent);
            } else {
                // With no radius modifier, the default radius widens the extent as an unscaled
                // amount times 0.001, so the default of 10.0 adds 0.01.
                extent.addUnscaledExtent(0.001 * _RADIUS.getDefaultDouble());
            }
        }

        @Override
        public int getChildStyleCount() {
            // There are no child styles, so both child accessors below always throw.
            return 0;
        }

        @Override
        public String getChildStyleParameterNamePrefix(int index) {
            throw new RuntimeException("PieChartStyle : The pie chart style has no child styles");
        }

        @Override
        public RenderStyle getChildStyle(int index) {
            throw new RuntimeException("PieChartStyle : The pie chart style has no child styles");
        }

        @Override
        public RenderStyleProperties getProperties() {
            return properties;
        }

        @Override
        public void setProperties(RenderStyleProperties properties) {
            // instanceof is false for null as well, so null properties are rejected with the same
            // exception.
            if (!(properties instanceof PieChartProperties)) {
                throw new IllegalArgumentException("PieChartStyle : The properties must be pie chart properties, not " + properties);
            }
            this.properties = (PieChartProperties) properties;
        }

        private double getDouble(RenderObject ro, Renderer r, ParameterDescription pd) throws Exception {
            Modifier m = getState(ro.getRenderManager()).get(pd.getName());
            // A missing modifier gives the parameter's render default from the render manager;
            // otherwise the modifier is evaluated for this object and renderer.
            return m == null ? pd.getRenderDefaultDouble(ro.getRenderManager()) : m.getRenderDoubleValue(ro, r);
        }

        private void render(RenderObject ro, Renderer r, ViewGraphics graphics) throws Exception {
            HashMap<String, Modifier> state = getState(ro.getRenderManager());
            Modifier visibility = state.get(_VISIBILITY.getName());
            // A visibility of 0, from the modifier or from the default when none is stored, skips
            // the object before any counting.
            if ((visibility == null ? _VISIBILITY.getDefaultInt() : visibility.getRenderIntValue(ro, r)) == 0) {
                return;
            }
            PieChartSlice[] slices = properties.getSlices();
            int[] counts = countRows(ro, slices);
            int total = 0;
            for (int c : counts) {
                total += c;
            }
            SpatialObject so = ro.getSpatialObject(r, null, null);
            Coordinate centroid = so == null ? null : so.getCentroid();
            // An object with no matching rows, no spatial object or no centroid draws nothing.
            // This also keeps total above zero for the divisions below.
            if (total == 0 || centroid == null) {
                return;
            }
            ViewDefinition vd = ro.getRenderManager().getViewDefinition();
            Point2D.Double center = new Point2D.Double(centroid.getX(), centroid.getY());
            // In 2D the centroid moves to device coordinates and sizes use the system-to-render
            // scale; in 3D the centroid is used as given and the scale is 1.
            if (!vd.is3D()) {
                vd.getWorkSet().getSystemToDeviceTransform().transform(center, center);
            }
            double scale = vd.is3D() ? 1.0 : vd.getWorkSet().getSystemToRenderScale();
            double radius = getDouble(ro, r, _RADIUS) * scale;
            Modifier lineColorModifier = state.get(_LINE_COLOR.getName());
            Color lineColor = ro.getRenderManager().filterColor(lineColorModifier == null ? _LINE_COLOR.getDefaultColor()
                : lineColorModifier.getRenderColorValue(ro, r));
            Composite composite = r.getBasicStyle().setComposite(ro, r, graphics, getDouble(ro, r, _TRANSPARENCY));
            AffineTransform transform = graphics.getTransform();
            Stroke stroke = graphics.getStroke();
            try {
                // The identity transform is set because center is already in device coordinates.
                // The earlier transform, stroke and composite are restored in finally, even if
                // drawing throws.
                graphics.setTransform(new AffineTransform());
                // The outline is at least 0.5 wide however small the scaled parameter is. The font
                // size is radius/3 truncated, with a floor of 8, so radius 30 gives 10 and radius
                // 12 gives 8.
                graphics.setStroke(new BasicStroke((float) Math.max(0.5, getDouble(ro, r, _LINE_WIDTH) * scale)));
                graphics.setFont(new Font("SansSerif", Font.PLAIN, (int) Math.max(8, radius / 3)));
                // Arc2D angles run counterclockwise from three o'clock, so 90 starts at the top,
                // and the negative extent below sweeps clockwise.
                double start = 90.0;
                for (int i = 0; i < slices.length; i++) {
                    // Empty slices are skipped without moving start, which is the same as drawing
                    // a zero extent.
                    if (counts[i] == 0) {
                        continue;
                    }
                    // Example: counts {3, 1} give a total of 4. The first slice spans 270 degrees,
                    // from 90 to -180, and the second spans 90 degrees, from -180 to -270.
                    double extent = 360.0 * counts[i] / total;
                    Arc2D.Double arc = new Arc2D.Double(center.x - radius, center.y - radius, 2 * radius, 2 * radius, start, -extent, Arc2D.PIE);
                    graphics.setColor(ro.getRenderManager().filterColor(slices[i].getColor()));
                    graphics.fillShape(arc);
                    graphics.setColor(lineColor);
                    graphics.drawShape(arc);
                    String label = getLabel(slices[i], counts[i], total);
                    if (label.length() > 0) {
                        // The label sits at the slice's middle angle, 1.1 radii from the center.
                        // The sine is subtracted because device y grows downward while the angle
                        // counts upward.
                        double middle = Math.toRadians(start - 0.5 * extent);
                        graphics.peekGraphics2D().drawString(label, (float) (center.x + 1.1 * radius * Math.cos(middle)),
                            (float) (center.y - 1.1 * radius * Math.sin(middle)));
                    }
                    start -= extent;
                }
            } finally {
                graphics.setStroke(stroke);
                graphics.setTransform(transform);
                graphics.setComposite(composite);
            }
        }

        /**
         * Joins the caption, the count and the rounded percentage, each only when its flag is on,
         * with single spaces. Caption "A", count 3 and total 4 with every flag on give "A 3 75%".
         * With every flag off the label is empty, and render does not draw it.
         */
        private String getLabel(PieChartSlice slice, int count, int total) {
            StringBuilder sb = new StringBuilder();
            if (properties.isShowAttributeName() && slice.getCaption() != null) {
                sb.append(slice.getCaption());
            }
            if (properties.isShowAttributeValue()) {
                sb.append(sb.length() > 0 ? " " : "").append(count);
            }
            if (properties.isShowPercentage()) {
                sb.append(sb.length() > 0 ? " " : "").append(Math.round(100.0 * count / total)).append('%');
            }
            return sb.toString();
        }

        /** Counts, per slice, the attribute rows of the object whose attribute has the slice value. */
        private static int[] countRows(RenderObject ro, PieChartSlice[] slices) {
            int[] counts = new int[slices.length];
            SpatialInformationObject object = ro.getOriginalObject();
            ModelDefinition md = ro.getModel();
            // Each attribute set of the original object is tested against every slice, so one set
            // can count toward several slices. Sets whose definition the model does not hold are
            // ignored.
            for (AttributeSet set : object.listAttributeSets()) {
                AttributeSetDefinition definition = md.findAttributeSetId(set.getSetDefinitionId());
                if (definition == null) {
                    continue;
                }
                for (int i = 0; i < slices.length; i++) {
                    Object value = set.getObject(object, definition, slices[i].getAttributeName(), null);
                    // The match compares the value's toString exactly, case included, with the
                    // slice value. A null value never matches.
                    if (value != null && value.toString().equals(slices[i].getValue())) {
                        counts[i]++;
                    }
                }
            }
            return counts;
        }
    }

    /**
     * The single style instance registered below and returned by getPieChartStyle, so properties
     * set through that getter change what renderObject draws.
     */
    private final PieChartStyle pieChartStyle = new PieChartStyle();

    /** Creates a pie chart renderer. */
    public PieChartRenderer() {
        addStyle("PieChart.", pieChartStyle);
    }

    /** @return The pie chart style; set its properties to define the slices. */
    public RenderStyle getPieChartStyle() {
        return pieChartStyle;
    }

    @Override
    protected void renderObject(RenderObject ro, ViewGraphics graphics) throws Exception {
        pieChartStyle.render(ro, this, graphics);
    }
}
