/*
 * Renders a tiled point cloud through OpenGL: one GLSL program is generated and linked once, each
 * draw uploads uniforms derived from the legend, the view statistics and the view, and then every
 * visible tile's packed vertex block is drawn as round point sprites. Vertex blocks are built by
 * createObjectBlock in an interleaved layout that drawPoints, accumulateDepth and addZRangeXY all
 * read back, each deriving offsets from the same four packing-format flags. prepareRender must run
 * before drawPoints or renderPointClouds, because it creates the program, fills every uniform
 * handle and stores the view and model matrices on the request. resetGL only drops references
 * after a context loss, while releaseProgram deletes the GL objects; either leaves program null so
 * the next prepareRender rebuilds everything.
 */
package com.torvibex.orbitx.pointcloud.rendergl;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.rendergl.BufferedDataBlock;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.BasicShader;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.graphics.GLProgram;
import com.torvibex.orbit.core.rendergl.graphics.GLShader;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.core.rendergl.graphics.GLUniformLocation;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewClipShader;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.viewclip.Level;
import com.torvibex.orbitx.pointcloud.viewclip.ViewRequest;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.buffers.ByteBuffer;
import com.torvibex.tool.buffers.Float32Buffer;
import com.torvibex.tool.buffers.Int8Buffer;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * Holds a single compiled program and its uniform handles. prepareRender creates them, drawPoints
 * reads them, and resetGL and releaseProgram clear them. The static helpers at the end use no
 * instance state and work only on packed blocks and requests.
 */
final class PointCloudRenderer
{
    /**
     * Shader objects and the linked program. A null program is the only test prepareRender makes
     * before rebuilding, so both resetGL and releaseProgram set it to null to force a full
     * rebuild.
     */
    private GLShader vertexShader;
    private GLShader fragmentShader;
    private GLProgram program;
    /**
     * Contributes depth and effect code to both shader sources. It is replaced with a new instance
     * on every rebuild and bound to the new program at the end of prepareRender.
     */
    private BasicShader basicShader = null;

    /**
     * Uniform handles looked up by name right after linking. They belong to the current program,
     * are stale after resetGL until prepareRender runs again, and each name passed to
     * getUniformLocation must match a declaration in the generated source exactly.
     */
    private GLUniformLocation modelMatrixLocation;
    private GLUniformLocation viewMatrixLocation;
    private GLUniformLocation projectionMatrixLocation;
    private GLUniformLocation pointSizeLocation;
    private GLUniformLocation rasterTypeLocation;
    private GLUniformLocation rasterFocalLocation;
    private GLUniformLocation rasterPixelSizeLocation;
    private GLUniformLocation maxDistanceLocation;
    private GLUniformLocation rampStyleLocation;
    private GLUniformLocation z0Location;
    private GLUniformLocation z1Location;
    private GLUniformLocation zOriginLocation;
    private GLUniformLocation d0Location;
    private GLUniformLocation d1Location;
    private GLUniformLocation modD0Location;
    private GLUniformLocation modD1Location;
    private GLUniformLocation i0Location;
    private GLUniformLocation i1Location;
    private GLUniformLocation modI0Location;
    private GLUniformLocation modI1Location;
    private GLUniformLocation t0Location;
    private GLUniformLocation t1Location;
    private GLUniformLocation levelLocation;
    private GLUniformLocation colorTypeLocation;
    private GLUniformLocation tresholdLocation;
    private GLUniformLocation tresholdZLocation;
    private GLUniformLocation tresholdColorLocation;
    private GLUniformLocation tresholdAboveLocation;
    private GLUniformLocation tresholdBelowLocation;
    private GLUniformLocation intensityModulationLocation;
    private GLUniformLocation distanceModulationLocation;
    private GLUniformLocation sizeModifierLocation;
    private GLUniformLocation rgbAboveIntensityLocation;
    private GLUniformLocation brightnessLocation;
    private GLUniformLocation transparencyLocation;
    private GLUniformLocation highlightMethodLocation;
    private GLUniformLocation highlightColorLocation;
    private GLUniformLocation highlightP0Location;
    private GLUniformLocation highlightP1Location;
    private GLUniformLocation colorCountLocation;
    private GLUniformLocation colorMapLocation;
    private GLUniformLocation classColorCountLocation;
    private GLUniformLocation classColorMapLocation;
    private GLUniformLocation renderTypeLocation;

    /**
     * Index given at creation.
     */
    private int rendererIndex;

    /**
     * View statistics used for setting color ramp properties.
     */
    private ViewStatistics viewStatistics;

    /**
     * Receives this renderer at construction. It renders the depth camera texture that drawPoints
     * uses for render type 2, contributes fragment variables and methods, and is reset from
     * resetGL.
     */
    private EDLRenderer edlRenderer;
    /**
     * Adds view-clip declarations and a visibility test call to the fragment shader, and gets the
     * view's parameters on every draw through setVariables.
     */
    private ViewClipShader viewClipShader;

    /**
     * Create the point cloud renderer.
     * @param index Index number of the renderer.
     * @param statistics Current statistics for the viewport.
     */
    PointCloudRenderer(int index, ViewStatistics statistics)
    {
        this.rendererIndex = index;
        this.viewStatistics = statistics;
        this.edlRenderer = new EDLRenderer(this);
        this.viewClipShader = new ViewClipShader();
    }

    /**
     * Prepare point cloud rendering. This must be called to initialize shaders and other OpenGL variables.
     * This will also compute the view and model matrices of the request.
     * @param graphics Current graphic environment.
     * @param request Current render request.
     */
    final void prepareRender(GLGraphics graphics, RenderRequest request)
    {
        // The shader build runs once per program lifetime, but the matrices at the end of this
        // method are recomputed on every call, whether or not a build happened.
        if (program == null)
        {
            // Create shader.
            this.basicShader = new BasicShader(graphics);

            // Both sources are collected as lists of lines and compiled together later. Append
            // order matters because GLSL needs each declaration before its first use.
            vertexShader = graphics.createShader(GLGraphics.VERTEX_SHADER);
            fragmentShader = graphics.createShader(GLGraphics.FRAGMENT_SHADER);
            GLShader vs = vertexShader;
            ArrayList<String> vertexLines = new ArrayList<>();

            // On GLSL 1.30 and above the preprocessor maps attribute and varying to in and out, so
            // the same vertex text serves older and newer profiles.
            vertexLines.add("#if __VERSION__ >= 130");
            vertexLines.add("  #define attribute in");
            vertexLines.add("  #define varying out");
            vertexLines.add("#endif");

            // Color type constants come from PointCloudLegend, so the shader compares against the
            // same integers that drawPoints sends from legend.getColor().
            vertexLines.add("const int COLOR_FIXED = " + PointCloudLegend.COLOR_FIXED.intValue() + ";");
            vertexLines.add("const int COLOR_RGB = " + PointCloudLegend.COLOR_RGB.intValue() + ";");
            vertexLines.add("const int COLOR_INTENSITY = " + PointCloudLegend.COLOR_INTENSITY.intValue() + ";");
            vertexLines.add("const int COLOR_HEIGHT = " + PointCloudLegend.COLOR_HEIGHT.intValue() + ";");
            vertexLines.add("const int COLOR_DISTANCE = " + PointCloudLegend.COLOR_DISTANCE.intValue() + ";");
            vertexLines.add("const int COLOR_LEVEL = " + PointCloudLegend.COLOR_LEVEL.intValue() + ";");
            vertexLines.add("const int COLOR_CLASSIFICATION = " + PointCloudLegend.COLOR_CLASSIFICATION.intValue() + ";");
            // Raster and ramp-style values are literal here. drawPoints sends 10 or 11 for the
            // raster type and 0, 1 or 2 for the ramp style, so both sides must change together.
            vertexLines.add("const int RASTER_PERSPECTIVE = 10;");
            vertexLines.add("const int RASTER_PARALLEL = 11;");
            vertexLines.add("const int RAMP_STYLE_VIEW = 0;");
            vertexLines.add("const int RAMP_STYLE_GLOBAL = 1;");
            vertexLines.add("const int RAMP_STYLE_RANGE = 2;");
            vertexLines.add("uniform mat4 uniform_mMatrix;");
            vertexLines.add("uniform mat4 uniform_vMatrix;");
            vertexLines.add("uniform mat4 uniform_pMatrix;");
            vertexLines.add("uniform float uniform_PointSize;");
            vertexLines.add("uniform int uniform_rasterType;");
            vertexLines.add("uniform float uniform_rasterFocal;");
            vertexLines.add("uniform float uniform_rasterPixelSize;");
            vertexLines.add("uniform int uniform_rampStyle;");
            vertexLines.add("uniform float uniform_z0;");
            vertexLines.add("uniform float uniform_z1;");
            vertexLines.add("uniform float uniform_zorigin;");
            vertexLines.add("uniform float uniform_d0;");
            vertexLines.add("uniform float uniform_d1;");
            vertexLines.add("uniform float uniform_mod_d0;");
            vertexLines.add("uniform float uniform_mod_d1;");
            vertexLines.add("uniform float uniform_i0;");
            vertexLines.add("uniform float uniform_i1;");
            vertexLines.add("uniform float uniform_mod_i0;");
            vertexLines.add("uniform float uniform_mod_i1;");
            vertexLines.add("uniform int uniform_level;");
            vertexLines.add("uniform int uniform_colorType;");
            vertexLines.add("uniform int uniform_treshold;");
            vertexLines.add("uniform float uniform_tresholdZ;");
            vertexLines.add("uniform vec4 uniform_tresholdColor;");
            vertexLines.add("uniform int uniform_tresholdAbove;");
            vertexLines.add("uniform int uniform_tresholdBelow;");
            vertexLines.add("uniform int uniform_intensityModulation;");
            vertexLines.add("uniform int uniform_distanceModulation;");
            vertexLines.add("uniform int uniform_sizeModifier;");
            vertexLines.add("uniform float uniform_rgbAboveIntensity;");
            vertexLines.add("uniform float uniform_brightness;");
            vertexLines.add("uniform float uniform_transparency;");
            // Eight highlight slots. The float arrays of 24 and 32 entries in drawPoints are 8
            // slots times 3 and 8 slots times 4 components.
            vertexLines.add("uniform vec3 highlightMethod[8];");
            vertexLines.add("uniform vec4 highlightColor[8];");
            vertexLines.add("uniform vec3 highlightP0[8];");
            vertexLines.add("uniform vec3 highlightP1[8];");
            vertexLines.add("uniform int uniform_colorCount;");
            // Capacity of 20 ramp colors and 256 class colors. drawPoints caps its color count at
            // 20 and sends either no class table or exactly 256 entries.
            vertexLines.add("uniform vec4 uniform_colorMap[20];");
            vertexLines.add("uniform int uniform_classColorCount;");
            vertexLines.add("uniform vec4 uniform_classColorMap[256];");
            // These attribute names are bound to indices 0 to 4 before linking, in the order
            // position, color, intensity, time, classification.
            vertexLines.add("attribute vec4 attribute_Position;");
            vertexLines.add("attribute vec4 attribute_Color;");
            vertexLines.add("attribute float attribute_Intensity;");
            vertexLines.add("attribute float attribute_Time;");
            vertexLines.add("attribute float attribute_Classification;");
            vertexLines.add("varying float varying_Visible;");
            vertexLines.add("varying vec4 varying_Color;");
            vertexLines.add("varying vec3 varying_ViewPosition;");
            vertexLines.add("varying float varying_ViewDistance;");
            vertexLines.add("varying float varying_Time;");

            // BasicShader's vertex variables and methods are emitted before the local functions,
            // so main can call them after the local ones.
            basicShader.addVertexVariables(vertexLines);
            basicShader.addVertexMethods(vertexLines);

            // Returns a point diameter in pixels from its world size. Beyond a depth of 100 the
            // depth grows 1.75 times faster, so d=200 counts as 275 and far points shrink more.
            // Example: world size 0.1, raster pixel size 0.01, focal 1 and d=2 give 10, times 1/2
            // is 5, times 1.6 is 8 pixels.
            vertexLines.add("float getPointPixelDiameter2(vec4 worldPosition,float worldSize)");
            vertexLines.add("{");
            vertexLines.add("  vec4 viewPosition = uniform_vMatrix*uniform_mMatrix*worldPosition;");
            vertexLines.add("  float d = (-viewPosition.z);");
            vertexLines.add("  if (d>=100.0) d = 100.0+(d-100.0)*1.75;");
            // In perspective, the pixel size is scaled by the focal over the view depth.
            vertexLines.add("  float pixelSize = worldSize/uniform_rasterPixelSize;");
            vertexLines.add("  if (uniform_rasterType==RASTER_PERSPECTIVE) pixelSize *= uniform_rasterFocal/d;");
            vertexLines.add("  return 1.6*pixelSize;");
            vertexLines.add("}");

            // Samples the ramp by linear interpolation between neighbouring entries. Values at or
            // below 0 return the first color and values at or above 1 the last, so fract never
            // wraps inside the remaining range. With 5 colors and value 0.3 the position is 1.2,
            // the index is 1, and the result lies 20% of the way from color 1 to color 2.
            vertexLines.add("vec4 getColorMapSample(float value)");
            vertexLines.add("{");
            vertexLines.add("  if (value<=0.0) {return uniform_colorMap[0];}");
            vertexLines.add("  if (value>=1.0) {return uniform_colorMap[uniform_colorCount-1];}");
            vertexLines.add("  float position = fract(value)*float(uniform_colorCount-1);");
            vertexLines.add("  int index = int(floor(position));");
            vertexLines.add("  vec4 color0 = uniform_colorMap[index];");
            vertexLines.add("  vec4 color1 = uniform_colorMap[index+1];");
            vertexLines.add("  return mix(color0,color1,position-float(index));");
            vertexLines.add("}");

            // Checks up to eight segment-with-radius volumes. For a slot whose method.x is 1, the
            // point is projected onto segment p0-p1: t is the normalized projection and d the
            // distance to its foot pT. The point takes the slot color when d is within radius
            // method.y and t lies between 0 and 1, so the volume has flat ends. Later slots
            // overwrite earlier matches, and slots with any other method.x are ignored.
            vertexLines.add("vec4 isHighlighted(vec4 viewPosition,vec4 defaultColor)");
            vertexLines.add("{");
            // Reverse the Z-axis of the view position.
            vertexLines.add("  vec3 p = vec3(viewPosition.x,viewPosition.y,-viewPosition.z);");
            vertexLines.add("  vec4 resultColor = defaultColor;");
            vertexLines.add("  for (int i=0; i<8; i++)");
            vertexLines.add("  {");
            vertexLines.add("    vec3 method = highlightMethod[i];");
            vertexLines.add("    vec4 color = highlightColor[i];");
            vertexLines.add("    vec3 p0 = highlightP0[i];");
            vertexLines.add("    vec3 p1 = highlightP1[i];");

            vertexLines.add("    if (method.x==1.0)");
            vertexLines.add("    {");
            vertexLines.add("      float r = method.y;");
            vertexLines.add("      vec3 b = (p1-p0);");
            vertexLines.add("      float t = dot((p-p0),b)/dot(b,b);");
            vertexLines.add("      vec3 pT = p0+t*b;");
            vertexLines.add("      float d = length(p-pT);");
            vertexLines.add("      if ((d<=r) && (t>=0.0) && (t<=1.0)) resultColor = color;");
            vertexLines.add("    }");

            vertexLines.add("  }");
            vertexLines.add("  return resultColor;");
            vertexLines.add("}");

            // Per-vertex steps run in a fixed order: position, size, base color by type, class
            // visibility, RGB override, modulations, threshold, brightness, transparency, clamping
            // and then highlight. The order decides which step wins; a highlight color is applied
            // after clamping and is not scaled by brightness or modulation.
            vertexLines.add("void main(void)");
            vertexLines.add("{");
            vertexLines.add("  vec4 viewPosition = uniform_vMatrix*uniform_mMatrix*attribute_Position;");
            vertexLines.add("  varying_ViewPosition = viewPosition.xyz;");
            // The eye distance in view space is passed to the fragment stage for its max-distance
            // discard.
            vertexLines.add("  varying_ViewDistance = length(viewPosition.xyz);");
            vertexLines.add("  gl_Position = uniform_pMatrix*viewPosition;");
            // BasicShader inserts its depth update directly after gl_Position, reading the local
            // viewPosition.
            basicShader.updateVertexDepth(vertexLines,"viewPosition");

            // Compute point pixel size from the point world size.
            vertexLines.add("  float pixelDiameter = getPointPixelDiameter2(attribute_Position,uniform_PointSize);");
            // Size modified by user through modifiers.
            vertexLines.add("  pixelDiameter *= (1.0+0.35*float(uniform_sizeModifier));");
            // Clamp to min-max size (in pixels) and set gl_PointSize.
            vertexLines.add("  pixelDiameter = clamp(pixelDiameter,1.5,15.0);");
            // Example: a raw diameter of 8 with size modifier 2 becomes 8 times 1.7, which is 13.6
            // and is kept. Modifier 4 gives 19.2, which is clamped to 15.
            vertexLines.add("  gl_PointSize = pixelDiameter;");

            // Color and visibility calculations.
            vertexLines.add("  varying_Visible = 1.0;");

            // Fixed color.
            vertexLines.add("  if (uniform_colorType==COLOR_FIXED)");
            vertexLines.add("  {");
            // Fixed coloring reads the first ramp entry, so the legend's color map carries the
            // fixed color.
            vertexLines.add("    varying_Color = uniform_colorMap[0];");
            vertexLines.add("  }");

            // RGB color.
            vertexLines.add("  if (uniform_colorType==COLOR_RGB)");
            vertexLines.add("  {");
            vertexLines.add("    varying_Color = attribute_Color;");
            vertexLines.add("  }");

            // Intensity color.
            vertexLines.add("  if (uniform_colorType==COLOR_INTENSITY)");
            vertexLines.add("  {");
            vertexLines.add("    float value = attribute_Intensity;");
            // Intensity is normalized against i0..i1. Ramp style 2 wraps with fract, so the ramp
            // repeats every range size, while other styles clamp to the ends. With i0=0, i1=1 and
            // an intensity of 1.3, clamping gives 1.0 and fract gives 0.3.
            vertexLines.add("    float position = (value-uniform_i0)/(uniform_i1-uniform_i0);");
            vertexLines.add("    if (uniform_rampStyle==RAMP_STYLE_RANGE) {position=fract(position);} else {position=clamp(position,0.0,1.0);}");
            vertexLines.add("    varying_Color = getColorMapSample(position);");
            vertexLines.add("  }");

            // Height color.
            vertexLines.add("  if (uniform_colorType==COLOR_HEIGHT)");
            vertexLines.add("  {");
            vertexLines.add("    float value = attribute_Position.z;");
            // Height uses the stored z, which is relative to the pool origin; for this reason
            // drawPoints subtracts that origin from file bounds and from global limits before
            // sending z0 and z1.
            vertexLines.add("    float position = (value-uniform_z0)/(uniform_z1-uniform_z0);");
            vertexLines.add("    if (uniform_rampStyle==RAMP_STYLE_RANGE) {position=fract(position);} else {position=clamp(position,0.0,1.0);}");
            vertexLines.add("    varying_Color = getColorMapSample(position);");
            vertexLines.add("  }");

            // Distance color.
            vertexLines.add("  if (uniform_colorType==COLOR_DISTANCE)");
            vertexLines.add("  {");
            // Distance coloring uses the eye distance in view space, so colors change as the
            // camera moves.
            vertexLines.add("    float value = length(viewPosition.xyz);");
            vertexLines.add("    float position = (value-uniform_d0)/(uniform_d1-uniform_d0);");
            vertexLines.add("    if (uniform_rampStyle==RAMP_STYLE_RANGE) {position=fract(position);} else {position=clamp(position,0.0,1.0);}");
            vertexLines.add("    varying_Color = getColorMapSample(position);");
            vertexLines.add("  }");

            // Level color.
            vertexLines.add("  if (uniform_colorType==COLOR_LEVEL)");
            vertexLines.add("  {");
            // Levels cycle through the ramp. With 5 colors, level 3 gives fract(0.6)=0.6 and index
            // floor(0.5+2.4)=2, while level 5 gives fract(1.0)=0 and index 0 again. drawPoints
            // updates uniform_level per tile only when level coloring is active.
            vertexLines.add("    float colorPosition = fract(float(uniform_level)/float(uniform_colorCount));");
            vertexLines.add("    int colorIndex = int(floor(0.5+colorPosition*float(uniform_colorCount-1)));");
            vertexLines.add("    varying_Color = uniform_colorMap[colorIndex];");
            vertexLines.add("  }");

            // Classification.
            vertexLines.add("  if (uniform_classColorCount>0)");
            vertexLines.add("  {");
            // Runs for every color type whenever a class table was sent. The class index is
            // clamped into the table, so 300 with 256 entries reads entry 255, and a zero alpha
            // hides the point even while another coloring is active.
            vertexLines.add("    int classIndex = int(attribute_Classification);");
            vertexLines.add("    if (classIndex<0) classIndex = 0;");
            vertexLines.add("    if (classIndex>=uniform_classColorCount) classIndex = (uniform_classColorCount-1);");
            vertexLines.add("    vec4 classColor = uniform_classColorMap[classIndex];");
            vertexLines.add("    if (classColor.a==0.0) varying_Visible = 0.0;");
            vertexLines.add("    if (uniform_colorType==COLOR_CLASSIFICATION)");
            vertexLines.add("    {");
            vertexLines.add("      varying_Color = classColor;");
            vertexLines.add("    }");
            vertexLines.add("  }");

            // RGB above intensity.
            vertexLines.add("  if (uniform_rgbAboveIntensity>0.0)");
            vertexLines.add("  {");
            vertexLines.add("    float value = attribute_Intensity;");
            // Points whose normalized intensity exceeds the cutoff switch to their own RGB color.
            // A cutoff of 0 or below skips this step.
            vertexLines.add("    if (value>uniform_rgbAboveIntensity) {varying_Color = attribute_Color;}");
            vertexLines.add("  }");

            // Intensity modulation.
            vertexLines.add("  if (uniform_intensityModulation==1)");
            vertexLines.add("  {");
            vertexLines.add("    float ivalue = attribute_Intensity;");
            // The scale is 1.25 times the clamped normalized intensity, so 0.8 leaves colors
            // unchanged, lower values darken and the top of the range brightens by 25% before the
            // final clamp.
            vertexLines.add("    float iposition = clamp((ivalue-uniform_mod_i0)/(uniform_mod_i1-uniform_mod_i0),0.0,1.0);");
            vertexLines.add("    float scale = 1.25*iposition;");
            vertexLines.add("    varying_Color.r = (scale*varying_Color.r);");
            vertexLines.add("    varying_Color.g = (scale*varying_Color.g);");
            vertexLines.add("    varying_Color.b = (scale*varying_Color.b);");
            vertexLines.add("  }");

            // Distance modulation.
            vertexLines.add("  if (uniform_distanceModulation==1)");
            vertexLines.add("  {");
            vertexLines.add("    float d = length(viewPosition.xyz);");
            // Near points get the largest factor. At or below mod_d0, t is 1 and becomes 1.25; at
            // or beyond mod_d1, t is raised to the floor of 0.125 and becomes 0.15625, so distant
            // points never turn fully black.
            vertexLines.add("    float t = (1.0-clamp((d-uniform_mod_d0)/(uniform_mod_d1-uniform_mod_d0),0.0,1.0));");
            vertexLines.add("    if (t<0.125) {t = 0.125;}");
            vertexLines.add("    t *= 1.25;");
            vertexLines.add("    varying_Color.r = (t*varying_Color.r);");
            vertexLines.add("    varying_Color.g = (t*varying_Color.g);");
            vertexLines.add("    varying_Color.b = (t*varying_Color.b);");
            vertexLines.add("  }");

            // Treshold.
            vertexLines.add("  if (uniform_treshold==1) ");
            vertexLines.add("  {");
            // Adding the pool origin restores the absolute height, which is compared with the
            // absolute threshold from the legend. Points at or below and points above are handled
            // separately: mode 0 hides, mode 2 recolors with the threshold color, and any other
            // mode leaves the point unchanged.
            vertexLines.add("    if ((uniform_zorigin+attribute_Position.z)<=uniform_tresholdZ)");
            vertexLines.add("    {");
            vertexLines.add("      if (uniform_tresholdBelow==0) varying_Visible = 0.0;");
            vertexLines.add("      if (uniform_tresholdBelow==2) varying_Color = uniform_tresholdColor;");
            vertexLines.add("    } else {");
            vertexLines.add("      if (uniform_tresholdAbove==0) varying_Visible = 0.0;");
            vertexLines.add("      if (uniform_tresholdAbove==2) varying_Color = uniform_tresholdColor;");
            vertexLines.add("    }");
            vertexLines.add("  }");

            // Brightness.
            vertexLines.add("  if (uniform_brightness!=0.0)");
            vertexLines.add("  {");
            // Brightness works in steps of 25%: a value of 2 gives factor 1.5 and a value of -2
            // gives 0.5.
            vertexLines.add("    float t = (1.0+0.25*uniform_brightness);");
            vertexLines.add("    varying_Color.r = (t*varying_Color.r);");
            vertexLines.add("    varying_Color.g = (t*varying_Color.g);");
            vertexLines.add("    varying_Color.b = (t*varying_Color.b);");
            vertexLines.add("  }");

            // Transparency scales the alpha component.
            vertexLines.add("  varying_Color.a = varying_Color.a*(1.0-uniform_transparency);");

            // Clamp color components to [0,1].
            vertexLines.add("  varying_Color.r = clamp(varying_Color.r,0.0,1.0);");
            // Transparency 0.3 keeps 70% of the alpha. These clamps cap components that the 1.25
            // modulation factors or the brightness factor pushed above 1.
            vertexLines.add("  varying_Color.g = clamp(varying_Color.g,0.0,1.0);");
            vertexLines.add("  varying_Color.b = clamp(varying_Color.b,0.0,1.0);");
            vertexLines.add("  varying_Color.a = clamp(varying_Color.a,0.0,1.0);");

            // Highlight visible volumes.
            vertexLines.add("  varying_Color = isHighlighted(viewPosition,varying_Color);");

            // Time.
            vertexLines.add("  varying_Time = attribute_Time;");
            vertexLines.add("}");

            // The fragment source starts with BasicShader's extension lines, which must precede
            // other statements, followed by precision and declarations.
            GLShader fs = fragmentShader;
            ArrayList<String> fragmentLines = new ArrayList<>();
            basicShader.addFragmentExtensions(fragmentLines);

            fragmentLines.add("precision highp int;");
            fragmentLines.add("precision highp float;");
            fragmentLines.add("uniform float uniform_MaxDistance;");
            fragmentLines.add("uniform int uniform_renderType;");
            fragmentLines.add("uniform float uniform_t0;");
            fragmentLines.add("uniform float uniform_t1;");

            // These varyings must match the vertex shader outputs in name and type, or linking
            // fails.
            fragmentLines.add("varying float varying_Visible;");
            fragmentLines.add("varying vec4 varying_Color;");
            fragmentLines.add("varying vec3 varying_ViewPosition;");
            fragmentLines.add("varying float varying_ViewDistance;");
            fragmentLines.add("varying float varying_Time;");

            // Variables of all three helpers are appended before any helper methods, so every
            // method is emitted after every declaration.
            basicShader.addFragmentVariables2(fragmentLines);
            EDLRenderer.addVariables(fragmentLines);
            viewClipShader.addVariables(fragmentLines);

            basicShader.addFragmentMethods(fragmentLines);
            EDLRenderer.addMethods(fragmentLines);
            viewClipShader.addMethods(fragmentLines);

            fragmentLines.add("void main(void)");
            fragmentLines.add("{");
            // Fragment discards run in order: hidden by class or threshold, beyond the max
            // distance, outside the round sprite, outside the time window. A max distance of 0 or
            // below disables the distance test.
            fragmentLines.add("  if (varying_Visible==0.0) discard;");
            // Optional max view distance.
            fragmentLines.add("  if ((uniform_MaxDistance>0.0) && (varying_ViewDistance>uniform_MaxDistance)) discard;");
            // Compute point pixel coordinates in range (-1,-1) to (1,1). We are inside center if x^2+y^2<=1.
            fragmentLines.add("  vec2 pointXY = (2.0*gl_PointCoord-1.0);");
            fragmentLines.add("  float pointR = dot(pointXY,pointXY);");
            fragmentLines.add("  if (pointR>1.0) {discard;}");
            // We discard the point if we are outside the time range.
            fragmentLines.add("  if ((uniform_t1>uniform_t0) && (varying_Time<uniform_t0)) {discard;}");
            fragmentLines.add("  if ((uniform_t1>uniform_t0) && (varying_Time>uniform_t1)) {discard;}");
            fragmentLines.add("  vec4 color = varying_Color;");
            // EDL depth output.
            fragmentLines.add("  if (uniform_renderType==1)");
            fragmentLines.add("  {");
            fragmentLines.add("    color = " + "edlDepthToColor(" + this.basicShader.getViewDepthVariable() + ");");
            fragmentLines.add("  }");
            // Adjust brightness based on EDL.
            fragmentLines.add("  if (uniform_renderType==2)");
            fragmentLines.add("  {");
            fragmentLines.add("    float brightness = " + this.edlRenderer.callGetBrightness() + ";");
            fragmentLines.add("    color.r *= brightness;");
            fragmentLines.add("    color.g *= brightness;");
            fragmentLines.add("    color.b *= brightness;");
            fragmentLines.add("  }");
            // Apply view clipping.
            fragmentLines.add("  if (" + this.viewClipShader.callIsVisible("varying_ViewPosition","color") + "==false) discard;");
            // Output.
            fragmentLines.add("  gl_FragColor = color;");

            // BasicShader's depth write is appended at the end of main, after every discard.
            basicShader.updateFragmentDepth(fragmentLines);
            fragmentLines.add("}");

            // Compiles the two line lists into the shader objects. The program is linked only
            // after the attributes are bound.
            graphics.compileShaders(vs, vertexLines, fs, fragmentLines);
            this.program = graphics.createProgram();
            graphics.attachShader(this.program, this.vertexShader);
            graphics.attachShader(this.program, this.fragmentShader);
            // Binding before linking fixes the attributes to indices 0 to 4, which drawPoints uses
            // directly in enableVertexAttribArray and vertexAttribPointer.
            graphics.bindAttribLocation(this.program,0,"attribute_Position");
            graphics.bindAttribLocation(this.program,1,"attribute_Color");
            graphics.bindAttribLocation(this.program,2,"attribute_Intensity");
            graphics.bindAttribLocation(this.program,3,"attribute_Time");
            graphics.bindAttribLocation(this.program,4,"attribute_Classification");

            graphics.linkProgram(this.program);
            // Uniform lookups need a linked program. Every name must match the source, including
            // the four highlight arrays that have no uniform_ prefix.
            this.modelMatrixLocation = graphics.getUniformLocation(this.program,"uniform_mMatrix");
            this.viewMatrixLocation = graphics.getUniformLocation(this.program,"uniform_vMatrix");
            this.projectionMatrixLocation = graphics.getUniformLocation(this.program,"uniform_pMatrix");
            this.pointSizeLocation = graphics.getUniformLocation(this.program,"uniform_PointSize");
            this.rasterTypeLocation = graphics.getUniformLocation(this.program,"uniform_rasterType");
            this.rasterFocalLocation = graphics.getUniformLocation(this.program,"uniform_rasterFocal");
            this.rasterPixelSizeLocation = graphics.getUniformLocation(this.program,"uniform_rasterPixelSize");
            this.maxDistanceLocation = graphics.getUniformLocation(this.program,"uniform_MaxDistance");
            this.rampStyleLocation = graphics.getUniformLocation(this.program,"uniform_rampStyle");
            this.z0Location = graphics.getUniformLocation(this.program,"uniform_z0");
            this.z1Location = graphics.getUniformLocation(this.program,"uniform_z1");
            this.zOriginLocation = graphics.getUniformLocation(this.program,"uniform_zorigin");
            this.d0Location = graphics.getUniformLocation(this.program,"uniform_d0");
            this.d1Location = graphics.getUniformLocation(this.program,"uniform_d1");
            this.modD0Location = graphics.getUniformLocation(this.program,"uniform_mod_d0");
            this.modD1Location = graphics.getUniformLocation(this.program,"uniform_mod_d1");
            this.i0Location = graphics.getUniformLocation(this.program,"uniform_i0");
            this.i1Location = graphics.getUniformLocation(this.program,"uniform_i1");
            this.t0Location = graphics.getUniformLocation(this.program,"uniform_t0");
            this.t1Location = graphics.getUniformLocation(this.program,"uniform_t1");
            this.modI0Location = graphics.getUniformLocation(this.program,"uniform_mod_i0");
            this.modI1Location = graphics.getUniformLocation(this.program,"uniform_mod_i1");
            this.colorTypeLocation = graphics.getUniformLocation(this.program,"uniform_colorType");
            this.tresholdLocation = graphics.getUniformLocation(this.program,"uniform_treshold");
            this.tresholdZLocation = graphics.getUniformLocation(this.program,"uniform_tresholdZ");
            this.tresholdColorLocation = graphics.getUniformLocation(this.program,"uniform_tresholdColor");
            this.tresholdAboveLocation = graphics.getUniformLocation(this.program,"uniform_tresholdAbove");
            this.tresholdBelowLocation = graphics.getUniformLocation(this.program,"uniform_tresholdBelow");
            this.levelLocation = graphics.getUniformLocation(this.program,"uniform_level");
            this.intensityModulationLocation = graphics.getUniformLocation(this.program,"uniform_intensityModulation");
            this.distanceModulationLocation = graphics.getUniformLocation(this.program,"uniform_distanceModulation");
            this.sizeModifierLocation = graphics.getUniformLocation(this.program,"uniform_sizeModifier");
            this.rgbAboveIntensityLocation = graphics.getUniformLocation(this.program,"uniform_rgbAboveIntensity");
            this.brightnessLocation = graphics.getUniformLocation(this.program,"uniform_brightness");
            this.transparencyLocation = graphics.getUniformLocation(this.program,"uniform_transparency");
            this.highlightMethodLocation = graphics.getUniformLocation(this.program,"highlightMethod");
            this.highlightColorLocation = graphics.getUniformLocation(this.program,"highlightColor");
            this.highlightP0Location = graphics.getUniformLocation(this.program,"highlightP0");
            this.highlightP1Location = graphics.getUniformLocation(this.program,"highlightP1");
            this.colorCountLocation = graphics.getUniformLocation(this.program,"uniform_colorCount");
            this.colorMapLocation = graphics.getUniformLocation(this.program,"uniform_colorMap");
            this.classColorCountLocation = graphics.getUniformLocation(this.program,"uniform_classColorCount");
            this.classColorMapLocation = graphics.getUniformLocation(this.program,"uniform_classColorMap");
            this.renderTypeLocation = graphics.getUniformLocation(this.program,"uniform_renderType");

            // Each helper looks up its own uniforms in the new program.
            this.basicShader.useProgram(graphics,this.program);
            this.edlRenderer.useProgram(graphics,this.program);
            this.viewClipShader.useProgram(graphics,this.program);
        }

        // The view and model matrices are stored on the request on every call; accumulateDepth and
        // addZRangeXY read request.modelMatrix, which is set here.
        request.viewMatrix = ViewRenderManager.createViewMatrix(request.view.getProjection());
        request.modelMatrix = ViewRenderManager.createModelMatrix(request.objectPool,request.view.getProjection());
    }

    /**
     * Return true if the given spatial bounds are inside the view projection.
     * @param boundsCRS CRS of the spatial bounds.
     * @param bounds Spatial bounds.
     * @param viewProjection View projection.
     * @return True if all the corners are inside the view.
     */
    private static boolean areBoundsInsideView(String boundsCRS,SpatialBounds bounds,ViewProjection viewProjection)
    {
        // Invalid bounds count as inside, which makes drawPoints switch a view ramp to the global
        // style.
        if (bounds.isValid()==false) {return true;}

        // Transform bounds to view CRS.
        Coord3dDouble worldXYZ = new Coord3dDouble(0,0,0);
        OPoint3D viewPosition = OPoint3D.create();

        // All eight corners are tested. A corner that fails to project, or whose pixel lies
        // outside the viewport, returns false at once.
        for (int i=0; i<8; i++)
        {
            bounds.getCorner(i,worldXYZ);
            // Each corner is transformed in place from the file CRS to the view CRS before
            // projecting.
            CRSTransform.transformCoordinateTo(worldXYZ,worldXYZ,boundsCRS,viewProjection.getCRS());

            // Check if pixel position is inside viewport.
            boolean visible;
            visible = viewProjection.worldCoordinateToPixel(worldXYZ,viewPosition);
            if (visible==false) {return false;}
            if (viewProjection.isPixelInside(viewPosition)==false) {return false;}
        }

        return true;
    }

    /**
     * Gets the range of view Z-coordinates of the corners of the given bounds.
     * @param boundsCRS CRS of the spatial bounds.
     * @param bounds Spatial bounds.
     * @param viewProjection View projection.
     * @return Range of Z coordinates.
     */
    private static Range computeViewZRange(String boundsCRS,SpatialBounds bounds,ViewProjection viewProjection)
    {
        // Collects the view-space Z of all eight corners after the CRS transform, with no
        // visibility test, so every corner contributes to the range.
        Range zRange = new Range();

        // Transform bounds to view CRS.
        Coord3dDouble worldXYZ = new Coord3dDouble(0,0,0);
        OPoint3D viewPosition = OPoint3D.create();

        for (int i=0; i<8; i++)
        {
            // Transform to view space and add Z.
            bounds.getCorner(i,worldXYZ);
            CRSTransform.transformCoordinateTo(worldXYZ,worldXYZ,boundsCRS,viewProjection.getCRS());
            viewProjection.worldCoordinateToView(worldXYZ,viewPosition);
            zRange.add(viewPosition.getZ());
        }

        return zRange;
    }

    /**
     * Draw points in the current GL context.
     * @param graphics Graphic environment to use to draw points.
     * @param renderManager Current render manager.
     * @param cloudRenderRequest Point cloud rendering request.
     * @param dataModel Point cloud object.
     * @param transparency Transparency value applied to the points. 0 means unchanged points.
     * @param renderDepthToBackBuffer Store depth to back buffer during rendering.
     * @param depthCamera Depth camera texture, or null.
     * @param highlightVolumes List of highlighted volumes.
     */
    final void drawPoints(GLGraphics graphics,
                          ViewRenderManager renderManager,
                          PointCloudRenderRequest cloudRenderRequest,
                          PointCloudDataModel dataModel,
                          double transparency,
                          boolean renderDepthToBackBuffer,
                          GLTexture depthCamera,
                          ArrayList<HighlightVolume> highlightVolumes)
    {
        // Apply legend modifiers.
        PointCloudLegend legend = new PointCloudLegend(cloudRenderRequest.modifiers);

        // The program must already exist from prepareRender; every uniform below goes to it.
        graphics.useProgram(this.program);

        // Model, view and projection matrices.
        ViewProjection currentViewProjection = cloudRenderRequest.view.getProjection();
        // The view uniform receives the combined model-view matrix and the model uniform a freshly
        // constructed GLMatrix. The shader multiplies vMatrix by mMatrix for both position and
        // point size.
        GLMatrix modelViewCenterMatrix = ViewRenderManager.createModelViewMatrix(cloudRenderRequest.objectPool,currentViewProjection);
        GLMatrix modelMatrix = new GLMatrix();
        // The projection is built from the view and the request's near/far values for objects.
        GLMatrix projectionMatrix = ViewRenderManager.createProjectionMatrix(cloudRenderRequest.view.getProjection(),cloudRenderRequest.objectNearFar);
        graphics.uniformMatrix4fv(this.modelMatrixLocation,false,modelMatrix.getFloatElements());
        graphics.uniformMatrix4fv(this.viewMatrixLocation,false,modelViewCenterMatrix.getFloatElements());
        graphics.uniformMatrix4fv(this.projectionMatrixLocation,false,projectionMatrix.getFloatElements());

        // Broadcast view raster information used for point sizes.
        if (currentViewProjection.getRaster() instanceof ViewRasterPerspective)
        {
            ViewRasterPerspective rstPerspective = (ViewRasterPerspective)currentViewProjection.getRaster();
            // The values 10 and 11 match RASTER_PERSPECTIVE and RASTER_PARALLEL in the vertex
            // shader. Parallel views send focal 1.0, and the shader applies the focal over depth
            // scaling only for perspective.
            graphics.uniform1i(this.rasterTypeLocation,10);
            graphics.uniform1f(this.rasterFocalLocation,(float)rstPerspective.getFocal());
            graphics.uniform1f(this.rasterPixelSizeLocation,(float)rstPerspective.getPixelSize());
        }
        else if (currentViewProjection.getRaster() instanceof ViewRasterParallel)
        {
            ViewRasterParallel rstParallel = (ViewRasterParallel)currentViewProjection.getRaster();
            graphics.uniform1i(this.rasterTypeLocation,11);
            graphics.uniform1f(this.rasterFocalLocation,1.0f);
            graphics.uniform1f(this.rasterPixelSizeLocation,(float)rstParallel.getPixelSize());
        }
        else
        {
            // Any other raster type throws before anything is drawn, after the program has been
            // made current.
            throw new RuntimeException("PointCloudRenderer : Invalid view raster type " + currentViewProjection.getRaster());
        }

        // Broadcast legend modifiers.
        graphics.uniform1i(this.sizeModifierLocation,legend.getSizeModifier());
        graphics.uniform1f(this.rgbAboveIntensityLocation,(float)legend.getRgbAboveIntensity());
        graphics.uniform1f(this.brightnessLocation,(float)legend.getBrightness());
        graphics.uniform1f(this.transparencyLocation,(float)transparency);

        // Establish color ramp range (0 = view, 1 = global, 2 = range).
        int rampStyle = legend.getRampStyle();

        // If ramp is set to view range and the whole cloud is inside the view, use global ramp style.
        if (rampStyle==0)
        {
            // When every corner of the file bounds projects inside the viewport, the global style
            // replaces the view style, so z and d come from file bounds instead of view
            // statistics.
            boolean cloudInsideView =
                    areBoundsInsideView(dataModel.getFileCRS(),dataModel.getFileBounds(),currentViewProjection);
            if (cloudInsideView==true) {rampStyle = 1;}
        }

        graphics.uniform1i(this.rampStyleLocation,rampStyle);

        // Calculate z range to normalize.
        double z0 = 0.0;
        double z1 = 1.0;
        // The defaults 0..1 remain when the view style has no valid z range in the statistics.
        if (rampStyle==0)
        {
            if (this.viewStatistics.zRange.isValid())
            {
                z0 = this.viewStatistics.zRange.getMin();
                z1 = this.viewStatistics.zRange.getMax();
            }
        }
        if (rampStyle==1)
        {
            // File bounds are absolute while stored points are relative to the pool origin, so the
            // origin is subtracted: bounds 120..180 with origin 100 give 20..80. Global min and
            // max from the legend override them the same way.
            z0 = dataModel.getFileBounds().getMinZ()-dataModel.getObjectPool().getOrigin().getZ();
            z1 = dataModel.getFileBounds().getMaxZ()-dataModel.getObjectPool().getOrigin().getZ();

            // Use fixed min/max if set.
            if (legend.hasGlobalMinMax())
            {
                z0 = legend.getGlobalMin()-dataModel.getObjectPool().getOrigin().getZ();
                z1 = legend.getGlobalMax()-dataModel.getObjectPool().getOrigin().getZ();
            }
        }
        if (rampStyle==2)
        {
            // The range style puts a window of size S at offset times S: offset 3 and size 10 give
            // 30..40, and the shader's fract repeats the ramp every 10 units. The same formula
            // serves z, d and i.
            z0 = legend.getRampRangeOffset()*legend.getRampRangeSize();
            z1 = z0+legend.getRampRangeSize();
        }
        graphics.uniform1f(this.z0Location,(float)z0);
        graphics.uniform1f(this.z1Location,(float)z1);
        graphics.uniform1f(this.zOriginLocation,(float)dataModel.getObjectPool().getOrigin().getZ());

        // Calculate d range to normalize.
        double d0 = 25.0;
        double d1 = 100.0;
        // The defaults 25..100 apply when the view statistics hold no valid distance range. A
        // positive clip distance replaces either source with 0..clip.
        if (rampStyle==0)
        {
            if (this.viewStatistics.distanceRange.isValid())
            {
                d0 = this.viewStatistics.distanceRange.getMin();
                d1 = this.viewStatistics.distanceRange.getMax();
            }

            // Range spans between 0 and clip distance if set.
            if (legend.getClipDistance()>0.0)
            {
                d0 = 0.0;
                d1 = legend.getClipDistance();
            }
        }
        if (rampStyle==1)
        {
            // The global style for distance uses the view-space Z range of the file-bounds
            // corners, not the eye distances the shader measures.
            Range viewZRange = computeViewZRange(dataModel.getFileCRS(),dataModel.getFileBounds(),currentViewProjection);
            d0 = viewZRange.getMin();
            d1 = viewZRange.getMax();

            // Range spans between 0 and clip distance if set.
            if (legend.getClipDistance()>0.0)
            {
                d0 = 0.0;
                d1 = legend.getClipDistance();
            }
        }
        if (rampStyle==2)
        {
            d0 = legend.getRampRangeOffset()*legend.getRampRangeSize();
            d1 = d0+legend.getRampRangeSize();
        }
        graphics.uniform1f(this.d0Location,(float)d0);
        graphics.uniform1f(this.d1Location,(float)d1);
        // The modulation ranges always come from view statistics, whatever the ramp style, with 0
        // and 100 for distance and 0 and 1 for intensity passed to checkMin and checkMax.
        graphics.uniform1f(this.modD0Location,(float)this.viewStatistics.distanceRange.checkMin(0.0));
        graphics.uniform1f(this.modD1Location,(float)this.viewStatistics.distanceRange.checkMax(100.0));

        // Calculate intensity range to normalize.
        double i0 = 0.0;
        double i1 = 1.0;
        if (rampStyle==0)
        {
            if (this.viewStatistics.intensityRange.isValid())
            {
                i0 = this.viewStatistics.intensityRange.getMin();
                i1 = this.viewStatistics.intensityRange.getMax();
            }
        }
        // The global style without legend limits keeps 0..1. createObjectBlock stores intensity
        // divided by halfIntensity, so a raw intensity equal to halfIntensity lands at 1.0.
        if ((rampStyle==1) && (legend.hasGlobalMinMax()==true))
        {
            i0 = legend.getGlobalMin();
            i1 = legend.getGlobalMax();
        }
        if (rampStyle==2)
        {
            i0 = legend.getRampRangeOffset()*legend.getRampRangeSize();
            i1 = i0+legend.getRampRangeSize();
        }
        graphics.uniform1f(this.i0Location,(float)i0);
        graphics.uniform1f(this.i1Location,(float)i1);
        graphics.uniform1f(this.modI0Location,(float)this.viewStatistics.intensityRange.checkMin(0.0));
        graphics.uniform1f(this.modI1Location,(float)this.viewStatistics.intensityRange.checkMax(1.0));

        // Broadcast level value.
        graphics.uniform1i(this.levelLocation,0);

        // Broadcast coloring type.
        int color = legend.getColor();
        // The level uniform was set to 0 above and is overwritten per tile in the draw loop only
        // for level coloring.
        graphics.uniform1i(this.colorTypeLocation,color);

        // Broadcast treshold parameters.
        int tresholdEnabled = (legend.getTresholdEnabled()==true) ? 1 : 0;
        float tresholdZ = (float)legend.getTresholdZ();
        int tresholdAboveMode = legend.getTresholdAboveMode();
        int tresholdBelowMode = legend.getTresholdBelowMode();
        graphics.uniform1i(this.tresholdLocation,tresholdEnabled);
        graphics.uniform1f(this.tresholdZLocation,tresholdZ);
        // The threshold color is sent as a single RGBA vec4 built from a one-element color array.
        graphics.uniform4fv(this.tresholdColorLocation,Modifier.getColorComponentsRGBA(new Color[] {legend.getTresholdColor()},1));
        graphics.uniform1i(this.tresholdAboveLocation,tresholdAboveMode);
        graphics.uniform1i(this.tresholdBelowLocation,tresholdBelowMode);

        // Transparency or a hiding treshold mode enable blending.
        if ((transparency>0.0) ||
                ((tresholdEnabled==1) &&
                        ((tresholdAboveMode==0) || (tresholdBelowMode==0))))
        {
            // Enabled when transparency is above 0, or when the threshold is on with either mode
            // 0. The same condition is repeated after drawing to disable blending, so both copies
            // must stay identical.
            graphics.enable(GLGraphics.BLEND);
            graphics.blendFunc(GLGraphics.SRC_ALPHA,GLGraphics.ONE_MINUS_SRC_ALPHA);
        }

        // Broadcast intensity and distance modulation values.
        graphics.uniform1i(this.intensityModulationLocation,(legend.getIntensityModulation()==true) ? 1 : 0);
        graphics.uniform1i(this.distanceModulationLocation,(legend.getDistanceModulation()==true) ? 1 : 0);

        // Broadcast color map.
        int colorCount;
        Color[] colors = legend.getColorMap();
        colorCount = colors.length;
        // The shader array holds 20 colors. Longer maps keep a count of 20, and 20 is also the
        // size passed to getColorComponentsRGBA for the uploaded array.
        if (colorCount>20) {colorCount = 20;}
        graphics.uniform1i(this.colorCountLocation,colorCount);
        graphics.uniform4fv(this.colorMapLocation,Modifier.getColorComponentsRGBA(colors,20));

        // Broadcast color map for classification. Visibility of a class is packed in the alpha channel
        // (alpha=0 means the class is hidden). The count is 0 when no classification array is available.
        int classColorCount;
        float[] classColors = legend.getClassificationColorsAndVisibilityArray(256);
        // A null array sets the count to 0, which skips the whole classification block in the
        // vertex shader, so no point is hidden by class. Otherwise all 256 entries are uploaded.
        classColorCount = (classColors==null) ? 0 : 256;
        graphics.uniform1i(this.classColorCountLocation,classColorCount);
        if (classColorCount>0)
        {
            graphics.uniform4fv(this.classColorMapLocation,classColors);
        }

        // Broadcast maximum view distance.
        graphics.uniform1f(this.maxDistanceLocation,(float)cloudRenderRequest.viewRequest.getDistanceRange());

        // Broadcast rendering type.
        //   0 = pixels
        //   1 = output depth camera to back buffer
        //   2 = image shading using depth-camera texture
        if (depthCamera!=null)
        {
            // The depth camera texture takes priority: with both a texture and back-buffer depth
            // requested, render type 2 is sent.
            graphics.uniform1i(this.renderTypeLocation,2);
        }
        else if (renderDepthToBackBuffer==true)
        {
            graphics.uniform1i(this.renderTypeLocation,1);
        }
        else
        {
            graphics.uniform1i(this.renderTypeLocation,0);
        }

        // Broadcast special effects parameters to the FS basic shader.
        this.basicShader.setVariables(graphics,renderManager,cloudRenderRequest);

        // Broadcast depth camera to renderer.
        this.edlRenderer.setVariables(graphics,currentViewProjection,depthCamera);

        // Broadcast parameters to the view clip functions.
        this.viewClipShader.setVariables(graphics, cloudRenderRequest.view);

        // Determine vertex attributes based on data format.
        int packingFormat = cloudRenderRequest.objectPool.getPackingFormat();
        // These are the same flag values used in createObjectBlock, accumulateDepth and
        // addZRangeXY; they decide which optional 4-byte fields follow the 12-byte position.
        boolean hasRGB = ObjectFormat.hasAttribute(packingFormat,4096);
        boolean hasIntensity = ObjectFormat.hasAttribute(packingFormat,8192);
        boolean hasTime = ObjectFormat.hasAttribute(packingFormat,16384);
        boolean hasClass = ObjectFormat.hasAttribute(packingFormat,131072);

        // Describe vertex attributes to the shader.
        graphics.enableVertexAttribArray(0);
        if (hasRGB==true) {graphics.enableVertexAttribArray(1);}
        if (hasIntensity==true) {graphics.enableVertexAttribArray(2);}
        if (hasTime==true) {graphics.enableVertexAttribArray(3);}
        if (hasClass==true) {graphics.enableVertexAttribArray(4);}
        // Offsets are in bytes and every optional field is 4 bytes, in the fixed order RGB,
        // intensity, time, class. With only RGB and intensity: RGB at 12, intensity at 16, time
        // and class offsets both 20 and unused, stride 20, matching createObjectBlock's 12+4+4.
        int glRGBOffset = 3*4;
        int glIntensityOffset = glRGBOffset+((hasRGB==true) ? 4 : 0);
        int glTimeOffset = glIntensityOffset+((hasIntensity==true) ? 4 : 0);
        int glClassOffset = glTimeOffset+((hasTime==true) ? 4 : 0);
        int glBlockSize = glClassOffset+((hasClass==true) ? 4 : 0);

        // Compute time range for filtering.
        double gpsTimeFrom = 0.0;
        double gpsTimeTo = 0.0;
        // Bounds are offset by the pool time origin to match the stored values, which
        // createObjectBlock writes as time minus that origin. Without a filter both bounds stay 0,
        // and the shader's t1>t0 test turns filtering off.
        if ((hasTime==true) && (legend.hasTimeMinMax()==true))
        {
            boolean shiftGPSTime;
            gpsTimeFrom = legend.getTimeMin()-cloudRenderRequest.objectPool.getTimeOrigin();
            gpsTimeTo = legend.getTimeMax()-cloudRenderRequest.objectPool.getTimeOrigin();

            // Shift the range by 1e9 when the time origin is below 1e9 and the minimum time is above it.
            shiftGPSTime = cloudRenderRequest.objectPool.getTimeOrigin()<1e9;
            // When the pool origin is below 1e9 but the legend minimum is above it, both bounds
            // drop by 1e9: origin 0 and range 1.2e9..1.3e9 become 2e8..3e8. Otherwise the flag is
            // cleared so the log reports no shift.
            if ((shiftGPSTime==true) && (legend.getTimeMin()>1e9))
            {
                gpsTimeFrom = gpsTimeFrom-1e9;
                gpsTimeTo = gpsTimeTo-1e9;
            }
            else
            {
                shiftGPSTime = false;
            }

            Message.print("PointCloudRenderer","Displaying time range " + gpsTimeFrom + " to " + gpsTimeTo + " (offset? " + shiftGPSTime + ")");
        }
        graphics.uniform1f(this.t0Location,(float)gpsTimeFrom);
        graphics.uniform1f(this.t1Location,(float)gpsTimeTo);

        // Find minimum tile level used for point size adjustment.
        int minLevel = cloudRenderRequest.visibleTiles.get(0).getLevel();
        // Seeded from the first tile, so at least one visible tile is required; renderPointClouds
        // returns early on an empty list.
        for (TileIndex ti : cloudRenderRequest.visibleTiles)
        {
            minLevel = Numbers.minInt(minLevel,ti.getLevel());
        }

        // Transfer highlight data for all control volumes.
        int highlightCount = (highlightVolumes==null) ? 0 : highlightVolumes.size();
        // Eight slots with 3 floats each for method and end points and 4 for color, matching the
        // shader arrays of 8.
        float[] methodArray = new float[24];
        float[] colorArray = new float[32];
        float[] p0Array = new float[24];
        float[] p1Array = new float[24];
        // Each slot's method is zeroed first. Only volumes of type 1 among the first eight are
        // filled; other types and any volumes past eight keep method 0 and are skipped by the
        // shader.
        for (int i=0; i<8; i++)
        {
            // Method, x=method, y=r, z=blending factor.
            methodArray[3*i] = 0.0f;
            methodArray[3*i+1] = 0.0f;
            methodArray[3*i+2] = 0.0f;
            HighlightVolume vh = (i<highlightCount) ? highlightVolumes.get(i) : null;
            if ((vh==null) || (vh.getType()!=1)) {continue;}

            // Set method to radius based.
            methodArray[3*i] = 1;
            // The radius goes to method.y, which the shader compares with the distance to the
            // segment. The z component is set to 0 and is not read by the shader.
            methodArray[3*i+1] = (float)vh.getRadius();
            methodArray[3*i+2] = 0f;

            // Set color.
            Color ch = vh.getColor();
            // Color components are scaled to 0..1 by dividing by 255.
            colorArray[4*i] = (float)(ch.getRed()/255.0);
            colorArray[4*i+1] = (float)(ch.getGreen()/255.0);
            colorArray[4*i+2] = (float)(ch.getBlue()/255.0);
            colorArray[4*i+3] = (float)(ch.getAlpha()/255.0);

            // Set P0 (pass to view).
            OPoint3D p0 = OPoint3D.fromCoordinateM(vh.getPoint0().transformTo(currentViewProjection.getCRS()).getCoordinate());
            // End points are converted to the view CRS, then to view space in place. The shader
            // compares them with the GL view position with its z negated.
            currentViewProjection.worldToView(p0,p0);
            p0Array[3*i] = (float)p0.getX();
            p0Array[3*i+1] = (float)p0.getY();
            p0Array[3*i+2] = (float)p0.getZ();

            // Set P1 (pass to view).
            OPoint3D p1 = OPoint3D.fromCoordinateM(vh.getPoint1().transformTo(currentViewProjection.getCRS()).getCoordinate());
            currentViewProjection.worldToView(p1,p1);
            p1Array[3*i] = (float)p1.getX();
            p1Array[3*i+1] = (float)p1.getY();
            p1Array[3*i+2] = (float)p1.getZ();
        }

        graphics.uniform3fv(this.highlightMethodLocation,methodArray);
        graphics.uniform4fv(this.highlightColorLocation,colorArray);
        graphics.uniform3fv(this.highlightP0Location,p0Array);
        graphics.uniform3fv(this.highlightP1Location,p1Array);

        // The point total serves only the log message.
        int totalPoints = 0;
        for (TileIndex ti : cloudRenderRequest.visibleTiles)
        {
            totalPoints += ti.getPointCount();
        }
        Message.print("PointCloudRenderer",
                "Rendering " + cloudRenderRequest.visibleTiles.size() + " tiles, " + totalPoints + " points,  pixels per voxel "
                + cloudRenderRequest.viewRequest.getMaxPixelsPerVoxel() + ", load factor " + cloudRenderRequest.viewRequest.getDynamicLoadFactor());

        // Draw each block.
        for (TileIndex ti : cloudRenderRequest.visibleTiles)
        {
            ObjectBlock ob = (ObjectBlock)ti.getCargo();
            // Tiles without a block, without points, or whose buffer offset is negative are
            // skipped without drawing.
            if (ob==null) {continue;}

            // Bound block to OpenGL and get its handle.
            int objectCount = ob.getObjectCount();
            if (objectCount<=0) {continue;}
            // bufferBlock gives the block's GL-side buffer, whose offset becomes the base of every
            // attribute pointer for this tile.
            BufferedDataBlock bdb = renderManager.bufferBlock(graphics,ob);
            int glBufferPtr = bdb.getGLBufferOffset();
            if (glBufferPtr<0) {continue;}

            // Set point size from the tile size and voxel count. Tiles of the coarsest level in the request
            // get a doubled point size.
            Level tileLevel = cloudRenderRequest.tileIndex.getLevel(ti.getLevel());
            ViewRequest viewRequest = cloudRenderRequest.viewRequest;
            // The point size in world units is the tile size over the voxels per side: a 50 m tile
            // with 128 voxels gives about 0.39, doubled to 0.78 for tiles at minLevel. The shader
            // converts this into pixels.
            Point2D.Double viewDistanceAndSize = viewRequest.getTileViewDistanceAndSize(tileLevel.getIndex(),tileLevel.getTileGrid(),ti);
            double viewDistance = viewDistanceAndSize.x;
            double tileSizeMeters = viewDistanceAndSize.y;
            double pointSizeMeters = tileSizeMeters/viewRequest.getVoxelCountPerTileSide(ti);
            if (ti.getLevel()==minLevel) {pointSizeMeters = 2*pointSizeMeters;}

            // Broadcast level information for current tile being rendered.
            graphics.uniform1f(this.pointSizeLocation,(float)pointSizeMeters);
            if (color==PointCloudLegend.COLOR_LEVEL.intValue())
            {
                graphics.uniform1i(this.levelLocation,tileLevel.getIndex());
            }

            // Describe data layout.
            graphics.vertexAttribPointer(0,3,GLGraphics.FLOAT,false,glBlockSize,glBufferPtr);
            if (hasRGB==true) {graphics.vertexAttribPointer(1,4,GLGraphics.UNSIGNED_BYTE,true,glBlockSize,glBufferPtr+glRGBOffset);}
            if (hasIntensity==true) {graphics.vertexAttribPointer(2,1,GLGraphics.FLOAT,false,glBlockSize,glBufferPtr+glIntensityOffset);}
            if (hasTime==true) {graphics.vertexAttribPointer(3,1,GLGraphics.FLOAT,false,glBlockSize,glBufferPtr+glTimeOffset);}
            if (hasClass==true) {graphics.vertexAttribPointer(4,1,GLGraphics.FLOAT,false,glBlockSize,glBufferPtr+glClassOffset);}

            // Draw points.
            graphics.drawArrays(GLGraphics.POINTS,0,objectCount);
        }

        // Disables exactly the arrays enabled above and unbinds the program.
        graphics.disableVertexAttribArray(0);
        if (hasRGB==true) {graphics.disableVertexAttribArray(1);}
        if (hasIntensity==true) {graphics.disableVertexAttribArray(2);}
        if (hasTime==true) {graphics.disableVertexAttribArray(3);}
        if (hasClass==true) {graphics.disableVertexAttribArray(4);}
        graphics.useProgram(null);

        // Reset blending function if set.
        if ((transparency>0.0) ||
                ((tresholdEnabled==1) &&
                        ((tresholdAboveMode==0) || (tresholdBelowMode==0))))
        {
            graphics.disable(GLGraphics.BLEND);
        }
    }

    /**
     * Render point cloud file in the current GL context. This is the main interface for the point cloud renderer.
     * @param graphics Graphic environment to use to draw points.
     * @param renderManager Current render manager.
     * @param renderRequestBase Point cloud rendering request.
     * @param dataModel Point cloud dataModel.
     * @param highlightVolumes List of highlighted volumes.
     */
    final void renderPointClouds(GLGraphics graphics,ViewRenderManager renderManager,RenderRequest renderRequestBase,PointCloudDataModel dataModel,ArrayList<HighlightVolume> highlightVolumes)
    {
        // Make sure we have objects to render.
        PointCloudRenderRequest renderRequest = (PointCloudRenderRequest)renderRequestBase;
        // Nothing is drawn and no EDL pass runs when no tile is visible or when the legend hides
        // points.
        if (renderRequest.visibleTiles.size()==0) {return;}

        // Pack legend.
        PointCloudLegend legend = new PointCloudLegend(renderRequest.modifiers);

        if (legend.getHidePoints()==true) {return;}

        // Render depth camera for EDL.
        boolean renderDepthCamera = legend.getEDL();
        GLTexture depthCameraTexture = null;
        if (renderDepthCamera==true)
        {
            // With EDL on, a depth camera is rendered first; passing its texture switches
            // drawPoints to render type 2.
            depthCameraTexture = this.edlRenderer.renderDepthCamera(graphics,renderManager,renderRequest,dataModel);
        }

        // Render point cloud normally.
        drawPoints(graphics,renderManager,renderRequest,dataModel,legend.getTransparency(),false,depthCameraTexture,highlightVolumes);
    }

    /**
     * To be called when the OpenGL context is reset.
     * @param graphics Graphic environment to use to draw points.
     */
    public final void resetGL(GLGraphics graphics)
    {
        // Only drops references and deletes nothing, so the next prepareRender rebuilds all
        // shaders; releaseProgram is the path that deletes GL objects.
        this.vertexShader = null;
        this.fragmentShader = null;
        this.program = null;
        if (this.edlRenderer!=null) {this.edlRenderer.reset();}
    }

    /**
     * Release point cloud program.
     * @param graphics Graphic environment to use to draw points.
     */
    final void releaseProgram(GLGraphics graphics)
    {
        // Detaches and deletes both shaders, then the program. A second call finds program null
        // and does nothing.
        if (this.program!=null)
        {
            graphics.useProgram(null);
            graphics.detachShader(this.program,this.vertexShader);
            graphics.deleteShader(this.vertexShader);
            this.vertexShader = null;
            graphics.detachShader(this.program,this.fragmentShader);
            graphics.deleteShader(this.fragmentShader);
            this.fragmentShader = null;
            graphics.deleteProgram(this.program);
            this.program = null;
        }
    }

    /**
     * Pack the given points relative to the object pool origin. Each point is packed as X, Y and Z
     * 32 bits floats, followed by the optional attributes present in the packing format:
     * RGBA color as 4 8-bits components, normalized intensity, GPS time and classification as 32 bits floats.
     *
     * @param objectPool Current object pool.
     * @param level Level given to the block.
     * @param points List of points to pack.
     * @param halfIntensity Divisor used to normalize intensity.
     * @return Output data block.
     */
    static ObjectBlock createObjectBlock(ObjectPool objectPool, int level, ArrayList<CloudPoint> points,double halfIntensity)
    {
        // Each point takes 12 bytes for XYZ plus 4 for each present attribute: 1000 points with
        // RGB and intensity take 20000 bytes.
        int packingFormat = objectPool.getPackingFormat();
        OPoint3D cloudOrigin = objectPool.getOrigin();
        boolean hasRGB = ObjectFormat.hasAttribute(packingFormat,4096);
        boolean hasIntensity = ObjectFormat.hasAttribute(packingFormat,8192);
        boolean hasGPSTime = ObjectFormat.hasAttribute(packingFormat,16384);
        boolean hasClass = ObjectFormat.hasAttribute(packingFormat,131072);
        int glBlockSize = 12+((hasRGB==true) ? 4 : 0)+((hasIntensity==true) ? 4 : 0)+
                ((hasGPSTime==true) ? 4 : 0)+((hasClass==true) ? 4 : 0);
        int pointCount = points.size();

        // Transfer data to blockData.
        ByteBuffer blockData = new ByteBuffer(pointCount*glBlockSize);
        // The float and byte views share the same bytes. A float index is the byte offset shifted
        // right by 2, so each float must start on a 4-byte boundary, which holds because RGB also
        // takes exactly 4 bytes.
        Float32Buffer dataFloat = new Float32Buffer(blockData,0,blockData.size()>>2);
        Int8Buffer dataColor = new Int8Buffer(blockData,0,blockData.size());
        OBounds3D objectBounds = new OBounds3D();

        int pointOffset = 0;
        for (int i=0; i<pointCount; i++)
        {
            CloudPoint cp = points.get(i);
            // Bounds are taken in double from the origin-relative coordinates, the same space that
            // accumulateDepth and addZRangeXY transform with the model matrix.
            objectBounds.addXYZ(cp.getX()-cloudOrigin.getX(),cp.getY()-cloudOrigin.getY(),cp.getZ()-cloudOrigin.getZ());

            // Position.
            float x = (float)(cp.getX()-cloudOrigin.getX());
            // Subtracting the origin before the cast to float keeps large absolute coordinates
            // within float precision.
            float y = (float)(cp.getY()-cloudOrigin.getY());
            float z = (float)(cp.getZ()-cloudOrigin.getZ());
            dataFloat.set(pointOffset>>2,x); pointOffset+=4;
            dataFloat.set(pointOffset>>2,y); pointOffset+=4;
            dataFloat.set(pointOffset>>2,z); pointOffset+=4;

            // RGB color.
            if (hasRGB==true)
            {
                int rgb = cp.getColor();
                // Red, green and blue come from bits 16-23, 8-15 and 0-7 of the packed color;
                // alpha is written as 255.
                int r = (rgb>>16)&0xFF;
                int g = (rgb>>8)&0xFF;
                int b = (rgb)&0xFF;
                dataColor.set(pointOffset++,r);
                dataColor.set(pointOffset++,g);
                dataColor.set(pointOffset++,b);
                dataColor.set(pointOffset++,0xFF);
            }

            // Laser intensity.
            if (hasIntensity==true)
            {
                int intensity = cp.getIntensity();
                // Intensity 16384 with halfIntensity 32768 is stored as 0.5.
                double intensityNorm = intensity/halfIntensity;
                dataFloat.set(pointOffset>>2,(float)intensityNorm); pointOffset+=4;
            }

            // GPS time.
            if (hasGPSTime==true)
            {
                AttributeValue gpsTimeValue = cp.getNamedAttributeValue(StandardAttributes.GPS_TIME.getName());
                // A missing time attribute stores 0, and a time of exactly 0 also stays 0 instead
                // of being offset by the pool time origin.
                double gpsTime = (gpsTimeValue!=null) ? gpsTimeValue.getFloat8() : 0.0;
                float gpsTimeMod = (gpsTime!=0.0) ? (float)(gpsTime-objectPool.getTimeOrigin()) : 0.0f;
                dataFloat.set(pointOffset>>2,gpsTimeMod); pointOffset+=4;
            }

            // Classification.
            if (hasClass==true)
            {
                AttributeValue classificationValue = cp.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName());
                // A missing classification stores class 0; the integer class is written as a
                // float, which the shader converts back with int().
                int classification = (classificationValue!=null) ? classificationValue.getInt1() : 0;
                dataFloat.set(pointOffset>>2,classification); pointOffset+=4;
            }
        }

        return new ObjectBlock(level,pointCount,blockData,objectBounds);
    }

    /**
     * Accumulate depth information from the given object blocks into the depth camera.
     * @param packingFormat Object packing format.
     * @param renderRequest Render request with all the view and object blocks.
     * @param depthBuffer Depth buffer where data will be accumulated.
     */
    static void accumulateDepth(int packingFormat,RenderRequest renderRequest,DepthBuffer depthBuffer)
    {
        ViewProjection viewProjection = renderRequest.view.getProjection();
        // The depth buffer covers a sub-rectangle of the view at its offset; points count only if
        // their pixel falls inside it.
        Rectangle depthRect = new Rectangle(depthBuffer.getOffsetX(),depthBuffer.getOffsetY(),
                                            depthBuffer.getWidth(),depthBuffer.getHeight());

        boolean hasRGB = ObjectFormat.hasAttribute(packingFormat,4096);
        boolean hasIntensity = ObjectFormat.hasAttribute(packingFormat,8192);
        boolean hasGPSTime = ObjectFormat.hasAttribute(packingFormat,16384);
        boolean hasClass = ObjectFormat.hasAttribute(packingFormat,131072);
        // The stride here counts 4-byte floats, not bytes: 3 for XYZ plus 1 per attribute, the
        // same layout as createObjectBlock. Only XYZ are read.
        int glBlockSize = 3+((hasRGB==true) ? 1 : 0)+((hasIntensity==true) ? 1 : 0)+
                ((hasGPSTime==true) ? 1 : 0)+((hasClass==true) ? 1 : 0);

        OPoint3D worldPos = OPoint3D.create();
        OPoint3D viewPos = OPoint3D.create();

        // Raw cast of the request's block list; each element is treated as an ObjectBlock.
        for (ObjectBlock ob : (ArrayList<ObjectBlock>)(ArrayList)renderRequest.objectBlocks)
        {
            // Skip closed or outside of view blocks.
            if (ob.isClosed()==true) {continue;}

            // Test if inside the depth buffer area of the view.
            if (viewProjection.isVisible(renderRequest.modelMatrix.transformBounds(ob.getObjectBounds()),depthRect)==false) {continue;}
            // Only blocks that are open and whose transformed bounds are visible within the depth
            // rectangle reach this point.
            int objectCount = ob.getObjectCount();

            // Extract the blockData as a float buffer and read coordinates to compute depth.
            Float32Buffer blockData = new Float32Buffer(ob.getBlockData(),0,objectCount*glBlockSize);

            for (int i=0; i<objectCount; i++)
            {
                // Get point in model space.
                worldPos.setX(blockData.get(i*glBlockSize));
                worldPos.setY(blockData.get(i*glBlockSize+1));
                worldPos.setZ(blockData.get(i*glBlockSize+2));

                // Apply model matrix.
                renderRequest.modelMatrix.transformPoint(worldPos);

                // Check if point is inside depth buffer.
                viewProjection.worldToPixel(worldPos,viewPos);
                // Pixel coordinates are truncated toward zero before the rectangle test.
                int vx = (int)viewPos.getX();
                int vy = (int)viewPos.getY();
                if (depthRect.contains(vx,vy)==false) {continue;}

                // Depth is the squared slant range in view space.
                viewProjection.worldToView(worldPos,worldPos);
                // worldPos is overwritten with its view-space position; the squared length avoids
                // a square root, so a view point (3,4,0) gives 25.
                double viewDepth = worldPos.getSquaredLength();
                depthBuffer.addDepth(vx,vy,viewDepth);
            }
        }
    }

    /**
     * Scan block points searching for points close to the given coordinate.
     * The range of Z values is returned in the range object.
     * @param packingFormat Object packing format.
     * @param renderRequest Render request with all the view and object blocks.
     * @param x X-position to search (input).
     * @param y Y-position to search (input).
     * @param distance Maximum distance from X,Y (input).
     * @param range Range of found Z (output).
     */
    public static void addZRangeXY(int packingFormat,RenderRequest renderRequest,
                                   double x,double y,double distance,Range range)
    {
        boolean hasRGB = ObjectFormat.hasAttribute(packingFormat,4096);
        boolean hasIntensity = ObjectFormat.hasAttribute(packingFormat,8192);
        boolean hasGPSTime = ObjectFormat.hasAttribute(packingFormat,16384);
        boolean hasClass = ObjectFormat.hasAttribute(packingFormat,131072);
        // The stride is counted in floats, as in accumulateDepth.
        int glBlockSize = 3+((hasRGB==true) ? 1 : 0)+((hasIntensity==true) ? 1 : 0)+
                ((hasGPSTime==true) ? 1 : 0)+((hasClass==true) ? 1 : 0);

        ViewProjection viewProjection = renderRequest.view.getProjection();
        OPoint3D point = OPoint3D.create();
        OPoint3D viewPos = OPoint3D.create();

        for (ObjectBlock ob : (ArrayList<ObjectBlock>)(ArrayList)renderRequest.objectBlocks)
        {
            // Skip closed or outside of view blocks.
            if (ob.isClosed()==true) {continue;}

            // Test if inside view frustum.
            if (viewProjection.isVisible(renderRequest.modelMatrix.transformBounds(ob.getObjectBounds()),null)==false)
            {
                continue;
            }
            // Closed blocks and blocks whose transformed bounds fail the visibility test are
            // skipped before any point is scanned.
            int objectCount = ob.getObjectCount();

            // Extract the blockData as a float buffer and read coordinates to compute range.
            Float32Buffer blockData = new Float32Buffer(ob.getBlockData(),0,objectCount*glBlockSize);

            for (int i=0; i<objectCount; i++)
            {
                // Get point.
                point.setX(blockData.get(i*glBlockSize));
                point.setY(blockData.get(i*glBlockSize+1));
                point.setZ(blockData.get(i*glBlockSize+2));
                // The search position is compared after the model matrix, in the same space as the
                // Z values added to the range.
                renderRequest.modelMatrix.transformPoint(point);

                // Check if point is close.
                if ((Math.abs(point.getX()-x)<distance) && (Math.abs(point.getY()-y)<distance))
                {
                    // The test is a square, not a circle: with distance 0.5 the window is 1 by 1
                    // around (x,y), edges excluded. Each Z inside is added to the caller's range,
                    // which this method never resets.
                    range.add(point.getZ());
                }
            }
        }
    }
}
