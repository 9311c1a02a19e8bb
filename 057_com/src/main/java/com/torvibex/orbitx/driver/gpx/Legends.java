/*
 * Builds the default legend that the driver attaches to each GPX dataset it reads. The legend
 * holds three setups, each pairing a renderer with a modifier set under a long id: id 2 draws
 * orange solid paths, id 1 draws yellow filled triangle points and id 3 draws blue dotted paths.
 * These are the same ids that Read gives to the Routes, Waypoints and Tracks model definitions.
 */
package com.torvibex.orbitx.driver.gpx;

import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.PointRenderer;

import java.awt.Color;

/**
 * Definitions of some legends
 */
final class Legends {

  /** Hide the constructor */
  private Legends() {
    // Avoid constructing this class
  }

  /** Create the legend */
  static Legend createLegend() {
    // The legend starts with no setups, and each block below appends one, so setups are added in
    // the order 2, 1, 3.
    Legend legend = new Legend("Driver Legend", false, new LegendSetup[0]);

    // Orange solid paths
    long id = 2L;
    ModifierSet modifierSet;
    PathRenderer renderer = new PathRenderer();
    // Modifiers are created through the parameter manager of the renderer they style, so the
    // manager is fetched again each time a new renderer is made.
    ParameterManager manager = renderer.getParameterManager();
    modifierSet = new ModifierSet();
    modifierSet.add(Modifier.createIntModifier(manager,
        "Outline.Visibility",
        1));
    modifierSet.add(Modifier.createColorModifier(manager,
        "Outline.Color", Color.orange));
    // At 2.5, this outline is wider than the 1.5 dotted outline of setup 3.
    modifierSet.add(Modifier.createDoubleModifier(manager,
        "Outline.Width", "UNSCALED",
        "POINT", 2.5));
    legend.add(new LegendSetup(id, renderer, modifierSet));

    // Yellow triangle points
    id = 1L;
    PointRenderer pointRenderer = new PointRenderer();
    manager = pointRenderer.getParameterManager();
    modifierSet = new ModifierSet();
    modifierSet.add(Modifier.createIntModifier(manager,
        "Symbol.Visibility",
        1));
    modifierSet.add(Modifier.createStringModifier(manager,
        "Symbol.Library", "DefaultSymbols"));
    modifierSet.add(Modifier.createStringModifier(manager,
        "Symbol.Name", "triangle_filled"));
    modifierSet.add(Modifier.createColorModifier(manager,
        "Symbol.OutlineColor", Color.black));
    modifierSet.add(Modifier.createColorModifier(manager,
        "Symbol.FillColor", Color.yellow));
    modifierSet.add(Modifier.createDoubleModifier(manager,
        "Symbol.Size", "UNSCALED",
        "POINT", 12.0));
    legend.add(new LegendSetup(id, pointRenderer, modifierSet));

    // Blue dotted paths
    id = 3L;
    // A new renderer is made here because the first one already belongs to setup 2; reusing it
    // would leave both setups sharing a single renderer.
    renderer = new PathRenderer();
    manager = renderer.getParameterManager();
    modifierSet = new ModifierSet();
    modifierSet.add(Modifier.createIntModifier(manager,
        "Outline.Visibility",
        1));
    modifierSet.add(Modifier.createColorModifier(manager,
        "Outline.Color", Color.blue));
    modifierSet.add(Modifier.createDoubleModifier(manager,
        "Outline.Width", "UNSCALED",
        "POINT", 1.5));
    modifierSet.add(Modifier.createStringModifier(manager,
        "Outline.PatternName", "dotted"));
    modifierSet.add(Modifier.createDoubleModifier(manager,
        "Outline.PatternLength",
        "UNSCALED", "POINT", 3.5));
    legend.add(new LegendSetup(id, renderer, modifierSet));

    // Return the legend
    return legend;
  }

}
