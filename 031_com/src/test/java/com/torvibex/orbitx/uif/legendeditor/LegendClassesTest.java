/*
 * Checks how the legend editor handles a style classed by attribute value. Each test uses the
 * parameter manager of one PathRenderer to name its parameters. The first builds a set of prefixed
 * modifiers and takes the outline ones out without the prefix. The second gives factory-made
 * parameter editors a classed set and a plain set, and commits a typed value by a focus loss. The
 * third reads the two ends of the default colour range gradient.
 */
package com.torvibex.orbitx.uif.legendeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.modifier.ValueRange;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbitx.uif.legendeditor.classification.range.ColorRangeEditorPanel;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorUtil;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.parameter.ParameterEditorFactory;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashMap;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Legend classes: a style classed by attribute value keeps its class breaks when it is taken out
 * for a preview, is not edited as one value, and the colour range gives the classes the colours
 * from one end of the gradient to the other.
 */
class LegendClassesTest {

    /**
     * JUnit makes a new instance for each test method by default, so every test gets its own
     * renderer and parameter manager.
     */
    private final PathRenderer renderer = new PathRenderer();
    private final ParameterManager parameters = renderer.getParameterManager();

    /** Outline colour by attribute, under a prefix: red below 10, blue from 10 to 20. */
    private Modifier classedColour(String prefix) {
        // The modifier carries the prefixed name and a black default. Its value ranges name the
        // unprefixed "Outline.Color" parameter.
        Modifier classed = Modifier.create(parameters.get("Outline.Color").addPrefix(prefix), Color.BLACK);
        classed.addValueRange(new ValueRange(0, null, 0.0, 10.0, parameters.get("Outline.Color"), Color.RED, null, "low"));
        classed.addValueRange(new ValueRange(0, null, 10.0, 20.0, parameters.get("Outline.Color"), Color.BLUE, null, "high"));
        return classed;
    }

    @Test
    void aStyleTakenOutKeepsItsClassBreaksAndLeavesTheOtherStyles() {
        ModifierSet setup = new ModifierSet();
        setup.add(classedColour("Line."));
        setup.add(Modifier.create(parameters.get("Fill.Color").addPrefix("Line."), Color.GREEN));

        // Only "Outline." parameters under "Line." are expected back, with the prefix dropped. So
        // the green "Line.Fill.Color" modifier must not appear, and the result has a size of 1.
        ModifierSet outline = EditorUtil.extractModifiers(setup, "Line.", "Outline.", parameters);
        assertEquals(1, outline.size());
        Modifier colour = outline.get(0);
        assertEquals("Outline.Color", colour.getParameterName());
        assertEquals(2, colour.getValueRangeCount());
        // The class limits are read back as the strings "10.0" and "20.0" that the 10.0 and 20.0
        // values print as, so the second break survives the extraction.
        assertEquals("10.0", colour.getValueRange(1).getRawMinAttribute());
        assertEquals("20.0", colour.getValueRange(1).getRawMaxAttribute());
        assertEquals("high", colour.getValueRange(1).getLabel());
    }

    @Test
    void aClassedStyleIsNotEditedAsOneValueButAPlainOneIs() {
        // The empty prefix matches classedColour(""), whose modifier name then is "Outline.Color".
        EditorConfiguration configuration = new EditorConfiguration(renderer, "", new HashMap<String, Object>(), null);
        EditorContext context = new EditorContext(null);
        ModifierSet classed = new ModifierSet();
        classed.add(classedColour(""));
        // The editor is created on an empty set and then given the classed one. It must turn
        // disabled, because one colour field cannot show two classes. Given an empty set again, it
        // is enabled.
        I_ModifierSetEditor colour = ParameterEditorFactory.createEditor("Outline.Color", context, configuration, new ModifierSet());
        colour.setModifierSet(classed);
        assertFalse(colour.getEditorComponent().isEnabled());
        colour.setModifierSet(new ModifierSet());
        assertTrue(colour.getEditorComponent().isEnabled());

        /* A transparency (a double between 0 and 1) is typed in a field. */
        ModifierSet plain = new ModifierSet();
        I_ModifierSetEditor transparency = ParameterEditorFactory.createEditor("Outline.Transparency", context, configuration, plain);
        JTextField field = (JTextField) transparency.getEditorComponent();
        field.setText("0.25");
        /* The value is taken when the field loses the focus. */
        for (FocusListener listener : field.getFocusListeners()) {
            listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
        }
        // The typed "0.25" must land in the same set the editor was created with, as the default
        // value of the "Outline.Transparency" modifier.
        assertEquals(0.25, (Double) plain.find("Outline.Transparency", null).getDefaultPValue(parameters.get("Outline.Transparency")), 1e-9);
    }

    @Test
    void classesRunFromTheFirstToTheLastColourOfTheGradient() {
        ColorRangeEditorPanel range = new ColorRangeEditorPanel();
        assertEquals(ColorRangeEditorPanel.GRADIENT, range.getMode());
        // Gradient stops are indexed from 0, so the last one is the stop count minus one.
        int last = range.getGradient().getColorCount() - 1;
        // Fraction 0.0 must give the first stop's colour, and 1.0 the last stop's.
        assertEquals(range.getGradient().getColorAt(0).getColor(), range.getColor(null, 0.0));
        assertEquals(range.getGradient().getColorAt(last).getColor(), range.getColor(null, 1.0));
    }
}
