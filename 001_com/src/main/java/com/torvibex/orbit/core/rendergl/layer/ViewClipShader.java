/*
 * Hides fragments that fall outside the view's world-space clip box. A shader gets the uniform
 * declarations and the test function, then useProgram must run after linking, before setVariables,
 * since setVariables writes to the locations it looks up. The test maps a view-space position back
 * to world space with the inverted view matrix and compares it with the box.
 */
package com.torvibex.orbit.core.rendergl.layer;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.graphics.GLProgram;
import com.torvibex.orbit.core.rendergl.graphics.GLUniformLocation;

import java.util.ArrayList;

/**
 * A shader module that hides the fragments outside the clip bounds of the view
 * (ViewDefinition.getClip, in world coordinates).
 */
public final class ViewClipShader {

    private GLUniformLocation enabledLocation;
    private GLUniformLocation minLocation;
    private GLUniformLocation maxLocation;
    private GLUniformLocation viewToWorldLocation;

    /**
     * Create the module.
     */
    public ViewClipShader() {
    }

    /**
     * Add the uniform declarations.
     */
    public void addVariables(ArrayList<String> lines) {
        // An int flag, so clipping can be switched off per view without rebuilding the program.
        lines.add("uniform int viewclip_enabled;");
        lines.add("uniform vec3 viewclip_min;");
        lines.add("uniform vec3 viewclip_max;");
        lines.add("uniform mat4 viewclip_viewToWorld;");
    }

    /**
     * Add the visibility function.
     */
    public void addMethods(ArrayList<String> lines) {
        lines.add("bool viewclip_isVisible(in vec3 viewPosition, in vec4 color)");
        lines.add("{");
        // With clipping off, every fragment passes, transparent ones included; the alpha test
        // below applies only when clipping is on.
        lines.add("  if (viewclip_enabled==0) return true;");
        // A w of 1.0 makes the matrix's translation apply.
        lines.add("  vec4 p = viewclip_viewToWorld*vec4(viewPosition,1.0);");
        // The comparisons are strict, so a point lying exactly on a min or max face stays visible.
        lines.add("  if (any(lessThan(p.xyz,viewclip_min)) || any(greaterThan(p.xyz,viewclip_max))) return false;");
        lines.add("  return color.a>0.0;");
        lines.add("}");
    }

    /**
     * Return the GLSL expression that tests a view position and a color.
     */
    public String callIsVisible(String viewPosition, String color) {
        return "viewclip_isVisible(" + viewPosition + "," + color + ")";
    }

    /**
     * Look up the uniform locations in a program.
     */
    public void useProgram(GLGraphics graphics, GLProgram program) {
        enabledLocation = graphics.getUniformLocation(program, "viewclip_enabled");
        minLocation = graphics.getUniformLocation(program, "viewclip_min");
        maxLocation = graphics.getUniformLocation(program, "viewclip_max");
        viewToWorldLocation = graphics.getUniformLocation(program, "viewclip_viewToWorld");
    }

    /**
     * Set the clip bounds of a view.
     */
    public void setVariables(GLGraphics graphics, ViewDefinition view) {
        SpatialBounds clip = view.getClip();
        // A null or invalid clip only clears the flag; the min, max and matrix uniforms keep older
        // values, which the shader then ignores.
        if (clip == null || !clip.isValid()) {
            graphics.uniform1i(enabledLocation, 0);
            return;
        }
        graphics.uniform1i(enabledLocation, 1);
        graphics.uniform3f(minLocation, (float)clip.getMinX(), (float)clip.getMinY(), (float)clip.getMinZ());
        graphics.uniform3f(maxLocation, (float)clip.getMaxX(), (float)clip.getMaxY(), (float)clip.getMaxZ());
        GLMatrix worldToView = ViewRenderManager.createViewMatrix(view.getProjection());
        // Inverting the world-to-view matrix built from the view's projection gives the
        // view-to-world matrix the shader needs.
        graphics.uniformMatrix4fv(viewToWorldLocation, false, worldToView.invert().getFloatElements());
    }
}
