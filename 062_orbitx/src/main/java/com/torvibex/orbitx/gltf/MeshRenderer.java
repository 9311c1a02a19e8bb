/*
 * Draws one glTF mesh primitive with a shader program that is shared per graphics instance, and
 * reads the primitive's raw vertex data on the CPU for picking, normal generation and triangle
 * extraction. render checks that buffers and a material are present, builds and caches the program
 * on first use, and binds POSITION, TEXCOORD_0, RGB and NORMAL data at fixed attribute locations.
 * It then sets the uniforms, draws arrays or indexed elements, and disables what it enabled. The
 * CPU paths share one pattern: locate a vertex at view offset plus accessor offset plus index
 * times stride, read its components with readComponentValue, apply the accessor's decode matrix,
 * then a model transform. Triangles come either from consecutive vertex triples or from byte,
 * short or int indices, and triples with an out-of-range index are skipped.
 */
package com.torvibex.orbitx.gltf;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform3D;
import com.torvibex.orbit.core.geom.OBounds3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.OTriangle3D;
import com.torvibex.orbit.core.geom.PlaneFinder;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.BasicShader;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLMatrix;
import com.torvibex.orbit.core.rendergl.graphics.GLShader;
import com.torvibex.orbit.core.rendergl.graphics.Textures;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.mesh.TexturePoint;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.buffer.ByteBufferRange;
import com.torvibex.tool.collection.IntegerMap;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.EndianReader;
import com.torvibex.tool.stream.EndianWriter;

import java.util.ArrayList;

/**
 * A renderer that uses a dedicated shader program for drawing glTF mesh primitives.
 * Points and triangles are drawn, either textured or colored.
 *
 */
public final class MeshRenderer {
    // Attribute locations
    private final static int LOCATION_POSITION = 0;
    /**
     * Fixed attribute locations. render binds each shader attribute name to one of these before
     * linking, bindAttribute points vertex data at them, and the cleanup at the end of render
     * disables them again. All three uses must agree, so a change here carries through to every
     * site that names the constant.
     */
    private final static int LOCATION_NORMAL = 1;
    private final static int LOCATION_TEXCOORD_0 = 2;
    private final static int LOCATION_RGB = 3;
    // Textures
    private final static int TEXTURE_0 = 0;
    /**
     * Default material color used when none is provided.
     */
    private final static double[] defaultBaseColor = new double[]{0.75,0.75,0.0};
    /**
     * Fallback light direction, used by render when the view projection supplies none. The
     * fragment shader dots it with the view-space normal, so it is compared against normals in
     * view space.
     */
    private final static OPoint3D defaultLightDirection = new OPoint3D(-0.57735,0.57735,0.0,false);

    /**
     * Public switch read only by getTriangles. When it is true, each triangle rejected as an
     * invalid plane prints its three points.
     */
    public static boolean LOG_INVALID_TRIANGLES = true;

    // Model
    private GLTFRenderer renderer;
    private Mesh mesh;
    private MeshPrimitive primitive;

    // Shader program
    private MeshRenderProgram program;

    /**
     * Create a new mesh renderer.
     * @param renderer Renderer.
     * @param mesh Mesh.
     * @param primitive Mesh primitive.
     */
    public MeshRenderer(GLTFRenderer renderer, Mesh mesh, MeshPrimitive primitive) {
        // The program field starts out null here. render takes its program from the map it is
        // given, keyed by the graphics instance id, rather than from this field.
        this.renderer = renderer;
        this.mesh = mesh;
        this.primitive = primitive;

        this.program = null;
    }

    /**
     * Release the model references held by this mesh renderer.
     * @param graphics Graphics.
     */
    public final void close(GLGraphics graphics) {
        // Only the three model references are dropped; any shader program cached in a program map
        // is left untouched. render tests renderer for null first, so after this call it returns
        // without drawing.
        renderer = null;
        mesh = null;
        primitive = null;
    }

    /**
     * Bind glTF vertex data to a shader attribute.
     * @param graphics Graphics.
     * @param attributeName glTF attribute name.
     * @param shaderAttributeIndex Shader attribute index.
     * @return <i>true</i> if the attribute was bound.
     */
    private boolean bindAttribute(GLGraphics graphics, String attributeName, int shaderAttributeIndex) {
        Accessor accessor;
        // Returns false without touching any GL state when the primitive has no attribute of that
        // name. Callers keep the result and disable only the arrays they actually enabled.
        if((accessor = primitive.findAttributeByName(attributeName)) == null) {
            return false;
        }
        BufferView bufferView = accessor.getBufferView();
        // Integer components are normalized to [0, 1] by GL unless the accessor carries a decode
        // matrix. In that case the raw integers pass through, and render folds the decode matrix
        // into the model or UV matrix to rescale them. readComponentValue applies the same rule on
        // the CPU, so the CPU paths and the GPU see matching values.
        boolean normalize = accessor.isIntegerComponentType() && !accessor.hasDecodeMatrix();
        if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                "Binding glTF attribute "+shaderAttributeIndex+" ("+attributeName+"), type "+
                accessor.getComponentTypeName()+"["+accessor.getComponentDimensions()+"], "+
                "buffer view '"+bufferView.getName()+"', "+
                "offset "+accessor.getByteOffset()+", stride "+bufferView.getByteStride()
        );

        // The array buffer must be bound before vertexAttribPointer, because GL records the
        // currently bound array buffer together with the stride and the byte offset inside it.
        graphics.enableVertexAttribArray(shaderAttributeIndex);
        renderer.bindBufferView(graphics, GLGraphics.ARRAY_BUFFER, bufferView);
        // To GL, a stride of 0 from the buffer view means tightly packed data. The CPU readers
        // below handle 0 the same way by computing the packed size.
        graphics.vertexAttribPointer(shaderAttributeIndex, accessor.getComponentDimensions(),
                accessor.getComponentTypeGL(), normalize, bufferView.getByteStride(), accessor.getByteOffset());

        return true;
    }

    /**
     * Render.
     * @param graphics Graphics.
     * @param manager View render manager.
     * @param request Render request.
     * @param modelTransform Model transformation.
     * @param programMap Shader program map.
     * @param transparency Object transparency value.
     * @param hidden <i>true</i> if the model is currently hidden.
     * @param maxDistance Maximum visible distance.
     */
    public final void render(GLGraphics graphics, ViewRenderManager manager, RenderRequest request, Transform3D modelTransform, IntegerMap<MeshRenderProgram> programMap, double transparency, boolean hidden, double maxDistance) {
        if(renderer == null) {
            // Renderer is closed
            return;
        }

        if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                "Rendering glTF mesh "+mesh.getIndex()+" '"+mesh.getName()+"' "+
                "primitive "+(1 + primitive.getIndex())+"/"+mesh.getPrimitiveCount()
        );

        // A hidden model returns after the debug print but before any decoding or GL work.
        if(hidden) {
            return;
        }

        // Decode data if not already done
        primitive.decodeData();

        // Get the mesh primitive geometry type
        int mode = primitive.getMode();
        // Mode 0 is treated as points. Through this flag it enables per-vertex RGB colors below,
        // and through uniform_mode it makes the shaders draw round 3-pixel points.
        boolean isPoints = mode == 0;

        // Check buffers are available for source vertex attributes.
        for(int i=0; i<primitive.getAttributeCount(); i++) {
            // Every attribute's buffer must hold data. One missing buffer aborts the draw for this
            // frame before any GL state has changed, so there is nothing to undo.
            Accessor accessor = primitive.getAttributeAccessor(i);
            BufferView bufferView = accessor.getBufferView();
            Buffer buffer = bufferView.getBuffer();
            if(!buffer.hasData()) {
                if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                        "Buffer "+buffer.getIndex()+" not loaded"
                );
                return;
            }
        }

        // Check index buffer if needed
        Accessor indicesAccessor;
        if((indicesAccessor = primitive.getIndicesAccessor()) != null) {
            BufferView indicesBufferView = indicesAccessor.getBufferView();
            Buffer indicesBuffer = indicesBufferView.getBuffer();
            // Indexed primitives also need their index buffer loaded. Non-indexed primitives,
            // whose indices accessor is null, skip this check.
            if(!indicesBuffer.hasData()) {
                if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                        "Index buffer "+indicesBuffer.getIndex()+" not loaded"
                );
                return;
            }
        }

        // Get the primitive material to render
        Material material;
        // A primitive without a material is not drawn at all. The default base color further down
        // only covers a material that lacks a usable color factor.
        if((material = primitive.getMaterial()) == null) {
            if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                    "No mesh material to render"
            );
            return;
        }

        // Get current shader program, if existing
        MeshRenderProgram program;
        // There is one program per graphics instance id, so each GL context compiles the shaders
        // once. Later primitives reuse the entry stored in the map at the end of this block.
        if((program = programMap.get(graphics.getInstanceId())) == null) {
            // This is the first time this instance of OpenGL/ES is used to draw a glTF model.
            // Create a new shader program dedicated to rendering glTF meshes.
            program = new MeshRenderProgram(graphics);
            if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                    "Creating glTF shader program"
            );

            // We create a custom basic shader
            program.basicShader = new BasicShader(graphics);

            // Create shaders
            program.vertexShader = graphics.createShader(GLGraphics.VERTEX_SHADER);
            // Both shader sources are built as lists of lines. BasicShader inserts its own
            // variables, methods and depth code at fixed points, so the order of these add calls
            // is part of the final shader text.
            program.fragmentShader = graphics.createShader(GLGraphics.FRAGMENT_SHADER);

            // Build vertex shader source
            GLShader vertexShader = program.vertexShader;
            MeshRenderProgram _program = program;
            ArrayList<String> v = new ArrayList<>();
            // Under GLSL 130 and later, the older attribute and varying keywords are mapped to in
            // and out. This lets the same source compile on both older and newer shading language
            // versions.
            v.add("#if __VERSION__ >= 130");
            v.add("  #define attribute in");
            v.add("  #define varying out");
            v.add("#endif");
            v.add("attribute vec4 attribute_Position;");
            v.add("attribute vec4 attribute_Normal;");
            v.add("attribute vec2 attribute_TexturePosition;");
            v.add("attribute vec3 attribute_RGB;");
            v.add("uniform int uniform_mode;");
            v.add("uniform mat4 uniform_mvMatrix;");
            v.add("uniform mat4 uniform_pMatrix;");
            v.add("uniform mat4 uniform_uvMatrix;");
            v.add("uniform int uniform_normalShading;");
            v.add("varying vec3 varying_ViewNormal;");
            v.add("varying vec2 varying_TexturePosition;");
            v.add("varying vec3 varying_RGB;");
            v.add("varying float varying_ViewDistance;");
            _program.basicShader.addVertexVariables(v);
            _program.basicShader.addVertexMethods(v);
            v.add("void main(void)");
            v.add("{");
            // The position is first moved into view space, so that its length gives the eye
            // distance used by the fragment shader's maxDistance discard. Only then is it
            // projected.
            v.add("  vec4 viewPosition = uniform_mvMatrix*attribute_Position;");
            v.add("  varying_ViewDistance = length(viewPosition.xyz);");
            v.add("  gl_Position = uniform_pMatrix*viewPosition;");
            // updateVertexDepth receives the name of the view-space position variable and appends
            // its code after gl_Position has been set.
            _program.basicShader.updateVertexDepth(v, "viewPosition");
            // Shading is switched by a uniform rather than by separate programs, so one compiled
            // program serves primitives both with and without normals.
            v.add("  if (uniform_normalShading==1)");
            v.add("  {");
            // Normals use only the rotation and scale part of the modelview: the fourth column is
            // replaced by (0,0,0,1) and w is 0, so translation cannot move the normal before it is
            // renormalized.
            v.add("    mat4 mvRotation = mat4(uniform_mvMatrix[0],uniform_mvMatrix[1],uniform_mvMatrix[2],vec4(0.0,0.0,0.0,1.0));");
            v.add("    vec4 viewNormal = normalize(mvRotation*vec4(attribute_Normal.xyz,0.0));");
            v.add("    varying_ViewNormal = viewNormal.xyz;");
            v.add("  }");
            // In points mode each vertex is rasterized as a 3-pixel square, which the fragment
            // shader then trims to a disc.
            v.add("  if (uniform_mode==0)");
            v.add("  {");
            v.add("    gl_PointSize = 3.0;");
            v.add("  }");
            // Texture coordinates go through uniform_uvMatrix, which is the TEXCOORD_0 decode
            // matrix or the identity. With the identity, (0.25, 0.5) stays (0.25, 0.5).
            v.add("  vec4 uvPosition = uniform_uvMatrix*vec4(attribute_TexturePosition.x,attribute_TexturePosition.y,0.0,1.0);");
            v.add("  varying_TexturePosition = vec2(uvPosition.x,uvPosition.y);");
            v.add("  varying_RGB = attribute_RGB;");
            v.add("}");

            // Build fragment shader source
            GLShader fragmentShader = program.fragmentShader;
            MeshRenderProgram _programF = program;
            ArrayList<String> fv = new ArrayList<>();
            // The fragment source starts with BasicShader's extension lines, which must come
            // before the precision statements and the declarations.
            _programF.basicShader.addFragmentExtensions(fv);
            fv.add("precision highp int;");
            fv.add("precision highp float;");
            fv.add("uniform int uniform_mode;");
            fv.add("uniform vec3 uniform_baseColor;");
            fv.add("uniform int uniform_normalShading;");
            fv.add("uniform vec3 uniform_lightDirection;");
            fv.add("uniform int uniform_useTexture;");
            fv.add("uniform int uniform_useRGB;");
            fv.add("uniform sampler2D uniform_texture;");
            fv.add("uniform float uniform_transparency;");
            fv.add("uniform float uniform_maxDistance;");
            fv.add("varying vec3 varying_ViewNormal;");
            fv.add("varying vec2 varying_TexturePosition;");
            fv.add("varying vec3 varying_RGB;");
            fv.add("varying float varying_ViewDistance;");
            _programF.basicShader.addFragmentVariables2(fv);
            _programF.basicShader.addFragmentMethods(fv);
            fv.add("void main(void)");
            fv.add("{");
            // A maxDistance of 0 or less turns the cut off. Otherwise fragments farther from the
            // eye are discarded; with 500, a fragment 600 units away is dropped.
            fv.add("  if ((uniform_maxDistance>0.0) && (varying_ViewDistance>uniform_maxDistance)) discard;");
            fv.add("  vec4 color = vec4(uniform_baseColor.r,uniform_baseColor.g,uniform_baseColor.b,1.0);");
            // A sampled texture replaces the base color entirely, alpha included, so textured
            // primitives ignore the material color factor.
            fv.add("  if (uniform_useTexture==1)");
            fv.add("  {");
            fv.add("    vec4 textureColor = texture2D(uniform_texture,varying_TexturePosition);");
            fv.add("    color = vec4(textureColor.r,textureColor.g,textureColor.b,textureColor.a);");
            fv.add("  }");
            // Fully transparent texels are discarded, so they write no depth and do not hide
            // geometry behind them.
            fv.add("  if (color.a==0.0) {discard;}");
            fv.add("  if (uniform_normalShading==1)");
            fv.add("  {");
            fv.add("    float luminance = dot(varying_ViewNormal,uniform_lightDirection);");
            // For unit vectors the luminance lies in [-1, 1], so cscale ranges from 0.5 when the
            // surface faces away from the light to 1.5 when it faces it. For example, a red of 0.8
            // lit head-on becomes 1.2 and is clamped to 1.0.
            fv.add("    float cscale = (1.0+0.5*luminance);");
            fv.add("    color.r = clamp(cscale*color.r,0.0,1.0);");
            fv.add("    color.g = clamp(cscale*color.g,0.0,1.0);");
            fv.add("    color.b = clamp(cscale*color.b,0.0,1.0);");
            fv.add("  }");
            fv.add("  if (uniform_mode==0)");
            fv.add("  {");
            // Maps gl_PointCoord from [0, 1] to [-1, 1] and discards fragments outside the unit
            // circle, which draws round points. A corner at (1, 1) gives r = 2 and is dropped,
            // while the center (0, 0) gives r = 0 and is kept. Points with a vertex RGB attribute
            // then take their color from it instead of the base color or texture.
            fv.add("    vec2 pointXY = (2.0*gl_PointCoord-1.0);");
            fv.add("    float pointR = dot(pointXY,pointXY);");
            fv.add("    if (pointR>1.0) {discard;}");
            fv.add("    if (uniform_useRGB==1) {color = vec4(varying_RGB.r,varying_RGB.g,varying_RGB.b,1.0);}");
            fv.add("  }");
            // Object transparency scales alpha; a transparency of 0.25 turns alpha 1.0 into 0.75.
            // On the CPU side, blending is only enabled when transparency is above 0.
            fv.add("  color.a = color.a*(1.0-uniform_transparency);");
            fv.add("  gl_FragColor = color;");
            // BasicShader's fragment depth code is appended after gl_FragColor is written and
            // before the closing brace.
            _programF.basicShader.updateFragmentDepth(fv);
            fv.add("}");

            // Compile shaders
            graphics.compileShaders(vertexShader, v, fragmentShader, fv);

            // Create program
            program.glProgram = graphics.createProgram();
            // Attribute locations must be bound before linkProgram, because GL applies them at
            // link time. Binding them afterwards would leave the locations the driver chose.
            graphics.attachShader(program.glProgram, program.vertexShader);
            graphics.attachShader(program.glProgram, program.fragmentShader);

            // Bind attributes to locations
            graphics.bindAttribLocation(program.glProgram, LOCATION_POSITION, "attribute_Position");
            graphics.bindAttribLocation(program.glProgram, LOCATION_NORMAL, "attribute_Normal");
            graphics.bindAttribLocation(program.glProgram, LOCATION_TEXCOORD_0, "attribute_TexturePosition");
            graphics.bindAttribLocation(program.glProgram, LOCATION_RGB, "attribute_RGB");

            // Link program
            graphics.linkProgram(program.glProgram);

            // Initialize uniforms
            program.modeLocation = graphics.getUniformLocation(program.glProgram, "uniform_mode");
            // Uniform locations only exist after linking. They are stored on the program so that
            // every later draw can set values without looking names up again.
            program.mvMatrixLocation = graphics.getUniformLocation(program.glProgram, "uniform_mvMatrix");
            program.pMatrixLocation = graphics.getUniformLocation(program.glProgram, "uniform_pMatrix");
            program.uvMatrixLocation = graphics.getUniformLocation(program.glProgram, "uniform_uvMatrix");
            program.baseColorLocation = graphics.getUniformLocation(program.glProgram, "uniform_baseColor");
            program.normalShadingLocation = graphics.getUniformLocation(program.glProgram, "uniform_normalShading");
            program.lightDirectionLocation = graphics.getUniformLocation(program.glProgram, "uniform_lightDirection");
            program.useTextureLocation = graphics.getUniformLocation(program.glProgram, "uniform_useTexture");
            program.useRGBLocation = graphics.getUniformLocation(program.glProgram, "uniform_useRGB");
            program.textureLocation = graphics.getUniformLocation(program.glProgram, "uniform_texture");
            program.transparencyLocation = graphics.getUniformLocation(program.glProgram, "uniform_transparency");
            program.maxDistanceLocation = graphics.getUniformLocation(program.glProgram, "uniform_maxDistance");

            // Program is ready
            program.basicShader.useProgram(graphics, program.glProgram);

            if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                    "Created glTF shader program"
            );

            // Cache the shader program
            programMap.set(graphics.getInstanceId(), program);
        }

        // Each draw activates the cached program. Every return path from here on resets it with
        // useProgram(null).
        graphics.useProgram(program.glProgram);

        // Set current mode for the shader
        graphics.uniform1i(program.modeLocation, mode);

        // Bind vertex position attribute
        boolean positionFound;
        // Without POSITION there is nothing to draw. The program is unbound and render returns
        // before any other attribute is enabled, so no arrays need disabling.
        if(!(positionFound = bindAttribute(graphics, "POSITION", LOCATION_POSITION))) {
            if(Model.DEBUG) Message.printWarning(MeshRenderer.class.getSimpleName(),
                    "Attribute POSITION not available"
            );
            graphics.useProgram(null);
            return;
        }

        // Prepare shading
        OPoint3D lightDirection;
        if((lightDirection = request.view.getProjection().getLightDirection()) == null) {
            lightDirection = defaultLightDirection;
        }
        graphics.uniform3f(
                program.lightDirectionLocation,
                (float) lightDirection.getX(),
                (float) lightDirection.getY(),
                (float) lightDirection.getZ()
        );
        double[] baseColor;
        // A missing factor, or one with fewer than three entries, falls back to the default color.
        // Only the first three entries are sent, so a fourth alpha entry has no effect here.
        if((baseColor = material.getBaseColorFactor()) == null || baseColor.length < 3) {
            baseColor = defaultBaseColor;
        }
        graphics.uniform3f(
                program.baseColorLocation,
                (float) baseColor[0],
                (float) baseColor[1],
                (float) baseColor[2]
        );

        // Set vertex texture positions?
        boolean hasTex = false;
        Texture baseColorTexture = null;
        boolean hasTextureCoordinates = false;
        // Texture coordinates are bound only when the material also has a base color texture.
        // Coordinates without a texture print a warning, and the primitive is then drawn with the
        // base color.
        if(primitive.findAttributeByName("TEXCOORD_0") != null) {
            // Get base color texture
            if((baseColorTexture = material.getBaseColorTexture()) == null) {
                // This warning is not gated by the debug flag, so it prints on every render call
                // for such a primitive.
                Message.printWarning(MeshRenderer.class.getSimpleName(),
                        "Expected texture image because texture positions were found, "+
                        "mesh primitive "+primitive.getIndex()
                );
            }

            hasTextureCoordinates = baseColorTexture != null && bindAttribute(
                    graphics,
                    "TEXCOORD_0",
                    LOCATION_TEXCOORD_0
            );
        }
        // The texture goes to unit 0, and the sampler uniform is set to TEXTURE_0, which must name
        // that same unit.
        if(hasTextureCoordinates && baseColorTexture != null && baseColorTexture.isSourceLoaded()) {
            // Texture 0
            Textures.bindTexture(
                    graphics,
                    0,
                    renderer.getTexture(graphics, baseColorTexture),
                    false,
                    true
            );
            graphics.uniform1i(program.textureLocation, TEXTURE_0);
            hasTex = true;
        }

        // Inform shader if a texture is in use
        if(hasTextureCoordinates && !hasTex) {
            // The coordinates are bound but the texture image has not loaded yet. The arrays
            // enabled so far are disabled and the primitive is skipped for this frame instead of
            // being drawn untextured.
            if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                    "Texture is not ready"
            );
            graphics.disableVertexAttribArray(LOCATION_POSITION);
            graphics.disableVertexAttribArray(LOCATION_TEXCOORD_0);
            graphics.useProgram(null);
            return;
        }
        // This flag is set on every draw, so a value left in the shared program by an earlier
        // textured primitive cannot carry over to this one.
        graphics.uniform1i(program.useTextureLocation, hasTex ? 1 : 0);

        // Set vertex colors, if available
        boolean hasRGB = false;
        // Per-vertex RGB is only looked up for points. Triangles always take the base color or the
        // texture, matching the shader, which reads the RGB only in mode 0.
        if(isPoints) {
            hasRGB = bindAttribute(graphics, "RGB", LOCATION_RGB);
        }
        // Like the texture flag, this is written on every draw so the shared program never keeps a
        // previous primitive's value.
        graphics.uniform1i(program.useRGBLocation, hasRGB ? 1 : 0);
        if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                "Point RGB? "+hasRGB
        );

        // Set transparency value
        graphics.uniform1f(program.transparencyLocation, (float) transparency);
        // Blending is enabled only for transparency above 0, and the cleanup disables it again
        // under the same test.
        if(transparency > 0.0) {
            graphics.enable(GLGraphics.BLEND);
            graphics.blendFunc(GLGraphics.SRC_ALPHA, GLGraphics.ONE_MINUS_SRC_ALPHA);
        }

        // Set max distance
        graphics.uniform1f(program.maxDistanceLocation, (float) maxDistance);

        // If the primitive has triangle mode but has no normal attribute, calculate normal vectors
        boolean hasNormal = bindAttribute(graphics, "NORMAL", LOCATION_NORMAL);
        // Normals are generated only for mode 4 primitives that have neither NORMAL nor
        // TEXCOORD_0. Textured triangles without normals are drawn unshaded.
        if(!hasNormal && primitive.getMode() == 4) {
            Accessor texCoords;
            if((texCoords = primitive.findAttributeByName("TEXCOORD_0")) == null) {
                // Generated normals come from decoded positions without the model transform,
                // which the shader applies.
                Accessor normalAccessor = generateNormalAccessor(null);
                // The generated accessor, which may be null, is handed to the primitive before the
                // NORMAL binding is retried. A null result leaves hasNormal false and shading off.
                primitive.setNormalAccessor(normalAccessor);
                if(Model.DEBUG) Message.printWarning(MeshRenderer.class.getSimpleName(),
                        "Attribute NORMAL not available, "+
                                "generated accessor? " + (normalAccessor != null)
                );
                if(normalAccessor != null) {
                    hasNormal = bindAttribute(
                            graphics,
                            "NORMAL",
                            LOCATION_NORMAL
                    );
                }
                if(Model.DEBUG) Message.printWarning(MeshRenderer.class.getSimpleName(),
                        "Attribute NORMAL now available? "+ hasNormal
                );
            }
        }

        // Inform shader if normals are available
        graphics.uniform1i(program.normalShadingLocation, hasNormal ? 1 : 0);

        // Bind element indices
        if(indicesAccessor != null) {
            // The index buffer view is bound as the element array buffer for drawElements below,
            // whose last argument is a byte offset inside this bound data.
            BufferView indicesBufferView = indicesAccessor.getBufferView();
            if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                    "Binding glTF indices, "+
                            "type "+indicesAccessor.getComponentTypeName()+"["+indicesAccessor.getComponentDimensions()+"], "+
                            "buffer view '"+indicesBufferView.getName()+"', "+
                            "offset "+indicesAccessor.getByteOffset()+", "+
                            "stride "+indicesBufferView.getByteStride()
            );
            renderer.bindBufferView(graphics, GLGraphics.ELEMENT_ARRAY_BUFFER, indicesBufferView);
        }

        // Set projection and modelview matrices
        Accessor positionAccessor;
        // The position accessor is known to exist here, because render already returned if
        // POSITION could not be bound.
        positionAccessor = primitive.findAttributeByName("POSITION");
        GLMatrix decodeMatrix = positionAccessor.getDecodeMatrix();
        GLMatrix uvMatrix = null;
        Accessor uvAccessor;
        if((uvAccessor = primitive.findAttributeByName("TEXCOORD_0")) != null) {
            uvMatrix = uvAccessor.getDecodeMatrix();
        }
        // Without a TEXCOORD_0 decode matrix the identity is sent, so the shader's UV
        // multiplication leaves the coordinates unchanged.
        if(uvMatrix == null) {
            uvMatrix = new GLMatrix();
        }

        GLMatrix modelMatrix = GLMatrix.fromTransform(modelTransform);
        if(decodeMatrix != null) {
            // The decode matrix is multiplied on the right, so vertices are decoded first and then
            // placed by the model transform. The modelview is then the view matrix times this
            // model matrix.
            modelMatrix = GLMatrix.multiply2(modelMatrix, decodeMatrix);
        }
        GLMatrix viewMatrix = ViewRenderManager.createViewMatrix(request.view.getProjection());
        GLMatrix modelViewMatrix = GLMatrix.multiply2(viewMatrix, modelMatrix);
        GLMatrix projectionMatrix = ViewRenderManager.createProjectionMatrix(request.view.getProjection(), request.objectNearFar);

        // The transpose flag is false, so GL reads each float array in column-major order.
        graphics.uniformMatrix4fv(program.mvMatrixLocation, false, modelViewMatrix.getFloatElements());
        graphics.uniformMatrix4fv(program.pMatrixLocation, false, projectionMatrix.getFloatElements());
        graphics.uniformMatrix4fv(program.uvMatrixLocation, false, uvMatrix.getFloatElements());

        // Set all necessary variables for the current glTF geometry
        program.basicShader.setVariables(graphics, manager, request);

        // Render the geometry using arrays or elements
        if(indicesAccessor == null) {
            // Draw using arrays
            Accessor accessor = primitive.getAttributeAccessor(0);
            // Non-indexed draws take their vertex count from the first attribute accessor, which
            // need not be POSITION. This assumes every attribute has the same count as that first
            // one.
            if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                    "Drawing glTF arrays, "+
                            "mode "+primitive.getModeName()+", "+
                            "components "+accessor.getCount()
            );

            // Draw
            graphics.drawArrays(primitive.getModeGL(), 0, accessor.getCount());

            // Update performance data
            if(primitive.getMode() == 0) {
                // Statistics: points add one per vertex, and mode 4 adds the count divided by 3,
                // so 36 vertices give 12 triangles. Other modes only add to the data size.
                request.pointCount += accessor.getCount();
            }
            else if(primitive.getMode() == 4) {
                request.triangleCount += Numbers.divInt(accessor.getCount(), 3);
            }
            request.dataSize += accessor.getDataSize();
        }
        else {
            // Draw using elements
            if(Model.DEBUG) Message.print(MeshRenderer.class.getSimpleName(),
                    "Drawing glTF elements, "+
                            "mode "+primitive.getModeName()+", "+
                            "components "+indicesAccessor.getCount()
            );

            // Draw
            graphics.drawElements(
                    primitive.getModeGL(),
                    indicesAccessor.getCount(),
                    indicesAccessor.getComponentTypeGL(),
                    indicesAccessor.getByteOffset()
            );

            // Update performance data
            if(primitive.getMode() == 0) {
                // For indexed draws the statistics use the index count, so a shared vertex is
                // counted once for each time it is referenced.
                request.pointCount += indicesAccessor.getCount();
            }
            else if(primitive.getMode() == 4) {
                request.triangleCount += Numbers.divInt(indicesAccessor.getCount(), 3);
            }
            request.dataSize += indicesAccessor.getDataSize();
            // dataSize for indexed draws adds the index data and the first attribute accessor's
            // data, but not the other attributes.
            request.dataSize += primitive.getAttributeAccessor(0).getDataSize();
        }

        // Clean up vertex data
        if(positionFound) {
            // Only the arrays this call enabled are disabled, using the flags recorded while
            // binding.
            graphics.disableVertexAttribArray(LOCATION_POSITION);
        }
        if(hasNormal) {
            graphics.disableVertexAttribArray(LOCATION_NORMAL);
        }
        if(hasRGB) {
            graphics.disableVertexAttribArray(LOCATION_RGB);
        }
        if(hasTextureCoordinates) {
            graphics.disableVertexAttribArray(LOCATION_TEXCOORD_0);
        }
        if(transparency > 0.0) {
            graphics.disable(GLGraphics.BLEND);
        }


        // Unbind program, AFTER cleaning up the geometry attributes
        graphics.useProgram(null);
    }

    /**
     * Read a component value from a buffer, using the accessor's component type and normalization rule.
     * @param accessor Accessor.
     * @param buffer Buffer to read.
     * @param offset Absolute offset within the buffer.
     * @param componentType OpenGL component type.
     * @return Numeric component value.
     */
    private static double readComponentValue(Accessor accessor, byte[] buffer, int offset, int componentType) {
        // Component type 5126 is read as a little-endian float and is never normalized, whether or
        // not a decode matrix exists.
        if(componentType == 5126) {
            return EndianReader.LITTLE.readBufferFloat(buffer, offset);
        }

        // Integer components are normalized only when the accessor has no decode matrix,
        // matching the rule used for vertex attribute uploads.
        boolean normalizedInteger = accessor.isIntegerComponentType() && !accessor.hasDecodeMatrix();
        if(normalizedInteger) {
            if(componentType == 5121) {
                // Normalized reads divide by the type's maximum: for 5121 a read value of 51 gives
                // 0.2, and for 5123 the divisor is 65535.
                return (double) EndianReader.LITTLE.readBufferByte(buffer, offset) / 255.0;
            }
            else if(componentType == 5123) {
                return (double) EndianReader.LITTLE.readBufferShort(buffer, offset) / 65535.0;
            }
        }
        else {
            if(componentType == 5121) {
                return (double) EndianReader.LITTLE.readBufferByte(buffer, offset);
            }
            else if(componentType == 5123) {
                return (double) EndianReader.LITTLE.readBufferShort(buffer, offset);
            }
        }

        // Types other than 5126, 5121 and 5123 throw a RuntimeException, which propagates out of
        // the calling method's loop.
        throw new RuntimeException(MeshRenderer.class.getSimpleName()+" : "+
                "Invalid component type "+componentType+" to read number"
        );
    }

    /**
     * Check that the three vertex indices of a triangle lie within the vertex count.
     * @param vertexCount Number of vertices.
     * @param a First index.
     * @param b Second index.
     * @param c Third index.
     * @return <i>true</i> if all indices are in range.
     */
    private static boolean hasVertexIndices(int vertexCount, int a, int b, int c) {
        // Each index must lie in [0, vertexCount). With 4 vertices, the triple (0, 3, 4) fails
        // because 4 is out of range, and negative values fail too.
        return a >= 0 && a < vertexCount && b >= 0 && b < vertexCount && c >= 0 && c < vertexCount;
    }

    /**
     * Add a normal line near the nearest point under the selected pixel.
     * @param request Render request.
     * @param modelTransform Model transformation.
     * @param x Pixel X.
     * @param y Pixel Y.
     * @param normals Normal lines.
     */
    private void addVertexNormalAtPixel(RenderRequest request, Transform3D modelTransform, int x, int y, ArrayList<OLine3D> normals) {
        Accessor positionAccessor;
        // Points have no faces, so the normal is estimated from a plane fitted through the
        // vertices near the picked spot.
        if((positionAccessor = primitive.findAttributeByName("POSITION")) == null) {
            return;
        }
        GLMatrix decodeMatrix = positionAccessor.getDecodeMatrix();

        ByteBufferRange positionView;
        if((positionView = positionAccessor.getBufferView().getViewData()) == null) {
            // Buffer is not loaded
            return;
        }
        byte[] positionBuffer = positionView.getBuffer();
        // The first vertex starts at the view's offset in the shared byte array plus the accessor
        // offset. Vertex i lies i times the stride further on.
        int positionOffset = positionView.getOffset() + positionAccessor.getByteOffset();
        int positionStride = positionAccessor.getBufferView().getByteStride();
        // A stride of 0 means packed data, so the stride becomes components times component size;
        // three 4-byte floats give 12.
        if(positionStride == 0) {
            positionStride = positionAccessor.getComponentDimensions() * positionAccessor.getComponentTypeByteSize();
        }
        int positionType = positionAccessor.getComponentType();
        int positionSize = positionAccessor.getComponentTypeByteSize();

        OLine3D pixelLine = OLine3D.create();
        request.view.getProjection().pixelToWorld(x, y, pixelLine);

        // Limit the picking ray to a finite segment
        OLine3D rayIntersectionLine = new OLine3D(pixelLine.getPoint0(), pixelLine.getPointAtDistance(100000.0), false);

        // Both distances use 0.0 to mean no candidate yet. This works because vertices at a
        // projection of 0 or less are skipped before any comparison.
        double firstIntersectionDistance = 0.0;
        double fallbackIntersectionDistance = 0.0;
        int vertexCount = positionAccessor.getCount();
        OPoint3D vertexPosition = OPoint3D.create();
        // First pass: each vertex is transformed in the same order as render's matrices, decode
        // matrix first and then the model transform, and is then measured against the picking
        // segment.
        for(int index = 0; index < vertexCount; index++) {
            // Read this vertex position
            int dataOffset = positionOffset + index * positionStride;
            vertexPosition.setX(readComponentValue(positionAccessor, positionBuffer, dataOffset + 0 * positionSize, positionType));
            vertexPosition.setY(readComponentValue(positionAccessor, positionBuffer, dataOffset + 1 * positionSize, positionType));
            vertexPosition.setZ(readComponentValue(positionAccessor, positionBuffer, dataOffset + 2 * positionSize, positionType));
            if(decodeMatrix != null) {
                decodeMatrix.transformPoint(vertexPosition);
            }
            modelTransform.transform(vertexPosition, vertexPosition);

            // getProjection gives the position along the segment and getDistance the perpendicular
            // distance from it. Vertices at or behind the segment start are ignored.
            double distanceToRay = rayIntersectionLine.getProjection(vertexPosition);
            if(distanceToRay <= 0.0) {
                continue;
            }
            double distanceToNormal = rayIntersectionLine.getDistance(vertexPosition);
            // A vertex within 0.25 of the ray is a strong candidate, and one between 0.25 and 1.0
            // is a fallback. In each group the nearest along the ray wins, so strong hits at 40
            // and 25 keep 25.
            if(distanceToNormal <= 0.25) {
                // Strong candidate: the vertex is really close to the picking ray
                if(firstIntersectionDistance == 0.0 || distanceToRay < firstIntersectionDistance) {
                    firstIntersectionDistance = distanceToRay;
                }
            }
            else if(distanceToNormal <= 1.0) {
                // Fallback candidate: the vertex is farther from the picking ray
                if(fallbackIntersectionDistance == 0.0 || distanceToRay < fallbackIntersectionDistance) {
                    fallbackIntersectionDistance = distanceToRay;
                }
            }
        }

        // Fallback candidates are used only when there is no strong candidate. If neither group
        // found a vertex, nothing is added.
        if(firstIntersectionDistance == 0.0) {
            firstIntersectionDistance = fallbackIntersectionDistance;
        }
        if(firstIntersectionDistance <= 0.0) {
            return;
        }

        // Point on the picking ray at the selected distance, and the vertices around it
        OPoint3D pickedVertexRayPoint = rayIntersectionLine.getPoint(firstIntersectionDistance);
        // Second pass: copies of every transformed vertex within 0.25 of the picked ray point are
        // collected. The copy is needed because vertexPosition is reused for each index.
        ArrayList<OPoint3D> sequence = new ArrayList<>();
        for(int index = 0; index < vertexCount; index++) {
            int dataOffset = positionOffset + index * positionStride;
            vertexPosition.setX(readComponentValue(positionAccessor, positionBuffer, dataOffset + 0 * positionSize, positionType));
            vertexPosition.setY(readComponentValue(positionAccessor, positionBuffer, dataOffset + 1 * positionSize, positionType));
            vertexPosition.setZ(readComponentValue(positionAccessor, positionBuffer, dataOffset + 2 * positionSize, positionType));
            if(decodeMatrix != null) {
                decodeMatrix.transformPoint(vertexPosition);
            }
            modelTransform.transform(vertexPosition, vertexPosition);

            if(vertexPosition.getDistance(pickedVertexRayPoint) <= 0.25) {
                sequence.add(vertexPosition.copy(false));
            }
        }

        OPlane3D plane;
        // If PlaneFinder returns no plane, the Z unit vector is used. The added line runs from the
        // picked ray point to that point plus the normal.
        OPoint3D normal = (plane = PlaneFinder.getPlane(sequence)) == null ? OPoint3D.UNIT_Z : plane.getNormal();
        normals.add(new OLine3D(pickedVertexRayPoint, pickedVertexRayPoint.add(normal), false));
    }

    /**
     * Get triangle normal lines at a given pixel's direction. The intersection line of all triangles crossing the
     * picking ray is returned.
     * @param request   Render request.
     * @param modelTransform    Transform of the model to which the triangles belong.
     * @param x Pixel X.
     * @param y Pixel Y.
     * @param normals Normal lines.
     */
    public final void getTriangleNormals(RenderRequest request, Transform3D modelTransform, int x, int y, ArrayList<OLine3D> normals) {
        // Only point primitives and GL triangles are handled; other modes add nothing.
        boolean isPoints = primitive.getMode() == 0;
        boolean isTriangles = primitive.getModeGL() == GLGraphics.TRIANGLES;
        if(!isPoints && !isTriangles) {
            return;
        }

        // Get the pixel line (in world coordinates)
        OLine3D pixelLine = OLine3D.create();
        request.view.getProjection().pixelToWorld(x, y, pixelLine);

        // Limit the picking ray to a finite segment
        OLine3D rayIntersectionLine = new OLine3D(pixelLine.getPoint0(), pixelLine.getPointAtDistance(100000.0), false);

        // Get mesh bounds
        Accessor positionAccessor;
        if((positionAccessor = primitive.findAttributeByName("POSITION")) == null) {
            return;
        }
        GLMatrix decodeMatrix = positionAccessor.getDecodeMatrix();

        double[] minimum;
        // The accessor's min and max give the mesh bounds. Without either of them, nothing is
        // picked.
        if((minimum = positionAccessor.getMin()) == null) {
            // We cannot get mesh bounds
            return;
        }
        double[] maximum;
        if((maximum = positionAccessor.getMax()) == null) {
            // We cannot get mesh bounds
            return;
        }

        // Create bounds used to check the picking ray
        SpatialBounds bounds = new SpatialBounds();
        // A two-component extreme adds only X and Y. An array shorter than two adds nothing for
        // that corner.
        if(minimum.length >= 3) {
            bounds.addXYZ(minimum[0], minimum[1], minimum[2]);
        }
        else if(minimum.length == 2) {
            bounds.addXY(minimum[0], minimum[1]);
        }
        if(maximum.length >= 3) {
            bounds.addXYZ(maximum[0], maximum[1], maximum[2]);
        }
        else if(maximum.length == 2) {
            bounds.addXY(maximum[0], maximum[1]);
        }
        // The corners are taken through the model transform, so the box test runs in the same
        // world space as the picking segment.
        bounds.transform(new CoordinateTransform3D(modelTransform), false);
        OBounds3D bbox3D = OBounds3D.fromBounds(bounds);
        boolean intersects = bbox3D.hasIntersection(rayIntersectionLine);
        if(!intersects) {
            // The picking ray misses the mesh bounds
            return;
        }

        // Point primitives continue in addVertexNormalAtPixel, which reads the position data
        // itself.
        if(primitive.getMode() == 0) {
            addVertexNormalAtPixel(request, modelTransform, x, y, normals);
            return;
        }
        if(primitive.getModeGL() != GLGraphics.TRIANGLES) {
            // Only check triangle normals
            return;
        }

        ByteBufferRange positionView;
        if ((positionView = positionAccessor.getBufferView().getViewData()) == null) {
            // Buffer is not loaded
            return;
        }
        byte[] positionBuffer = positionView.getBuffer();
        int positionOffset = positionView.getOffset() + positionAccessor.getByteOffset();
        int positionStride = positionAccessor.getBufferView().getByteStride();
        if(positionStride == 0) {
            positionStride = positionAccessor.getComponentDimensions() * positionAccessor.getComponentTypeByteSize();
        }
        int positionType = positionAccessor.getComponentType();
        int positionSize = positionAccessor.getComponentTypeByteSize();

        byte[] indexBuffer = null;
        int indexOffset = 0;
        boolean isUnsignedByte = false;
        boolean isUnsignedShort = false;
        boolean isUnsignedInt = false;

        // Without indices, triangle i uses vertices 3i, 3i+1 and 3i+2. For example, 9 vertices
        // give 3 triangles, and triangle 2 uses vertices 6, 7 and 8.
        int triangleCount = Numbers.divInt(positionAccessor.getCount(), 3);
        Accessor indicesAccessor;
        if((indicesAccessor = primitive.getIndicesAccessor()) != null) {
            // With indices, the triangle count comes from the index accessor, and reading starts
            // at its absolute offset in the index data.
            indexBuffer = indicesAccessor.getAbsoluteData();
            indexOffset = indicesAccessor.getAbsoluteByteOffset();
            isUnsignedByte = indicesAccessor.getComponentType() == 5121;
            isUnsignedShort = indicesAccessor.getComponentType() == 5123;
            isUnsignedInt = indicesAccessor.getComponentType() == 5125;
            triangleCount = Numbers.divInt(indicesAccessor.getCount(), 3);
        }
        // Index types other than the three handled unsigned types stop the method with a warning
        // before any triangle is read.
        if(indicesAccessor != null && !isUnsignedByte && !isUnsignedShort && !isUnsignedInt) {
            // Unsupported index format
            Message.printWarning(MeshRenderer.class.getSimpleName(), "Cannot check triangle normals, indices accessor " +
                    "component type is "+indicesAccessor.getComponentType());
            return;
        }

        OPoint3D pointA = OPoint3D.create();
        OPoint3D pointB = OPoint3D.create();
        OPoint3D pointC = OPoint3D.create();
        for(int index = 0; index < triangleCount; index++) {
            int a = 3 * index;
            int b = 3 * index + 1;
            int c = 3 * index + 2;
            // When indices exist, exactly one of the three flags is set. Each triangle consumes
            // three indices, advancing the offset by 3, 6 or 12 bytes; with short indices,
            // triangle 2 starts 12 bytes after the first.
            if(isUnsignedByte) {
                a = EndianReader.LITTLE.readBufferByte(indexBuffer, indexOffset);
                b = EndianReader.LITTLE.readBufferByte(indexBuffer, indexOffset + 1);
                c = EndianReader.LITTLE.readBufferByte(indexBuffer, indexOffset + 2);
                indexOffset += 3;
            }
            if(isUnsignedShort) {
                a = EndianReader.LITTLE.readBufferShort(indexBuffer, indexOffset);
                b = EndianReader.LITTLE.readBufferShort(indexBuffer, indexOffset + 2);
                c = EndianReader.LITTLE.readBufferShort(indexBuffer, indexOffset + 4);
                indexOffset += 6;
            }
            if(isUnsignedInt) {
                a = EndianReader.LITTLE.readBufferInt(indexBuffer, indexOffset);
                b = EndianReader.LITTLE.readBufferInt(indexBuffer, indexOffset + 4);
                c = EndianReader.LITTLE.readBufferInt(indexBuffer, indexOffset + 8);
                indexOffset += 12;
            }
            // A triple that refers to a vertex past the position count is skipped, so no position
            // is read outside the accessor.
            if(!hasVertexIndices(positionAccessor.getCount(), a, b, c)) {
                continue;
            }

            // Each corner is decoded and then moved by the model transform, so the intersection is
            // computed in the same world space as the picking segment.
            int dataOffset = positionOffset + a * positionStride;
            pointA.setX(readComponentValue(positionAccessor, positionBuffer, dataOffset + 0 * positionSize, positionType));
            pointA.setY(readComponentValue(positionAccessor, positionBuffer, dataOffset + 1 * positionSize, positionType));
            pointA.setZ(readComponentValue(positionAccessor, positionBuffer, dataOffset + 2 * positionSize, positionType));
            if(decodeMatrix != null) {
                decodeMatrix.transformPoint(pointA);
            }
            modelTransform.transform(pointA, pointA);

            dataOffset = positionOffset + b * positionStride;
            pointB.setX(readComponentValue(positionAccessor, positionBuffer, dataOffset + 0 * positionSize, positionType));
            pointB.setY(readComponentValue(positionAccessor, positionBuffer, dataOffset + 1 * positionSize, positionType));
            pointB.setZ(readComponentValue(positionAccessor, positionBuffer, dataOffset + 2 * positionSize, positionType));
            if(decodeMatrix != null) {
                decodeMatrix.transformPoint(pointB);
            }
            modelTransform.transform(pointB, pointB);

            dataOffset = positionOffset + c * positionStride;
            pointC.setX(readComponentValue(positionAccessor, positionBuffer, dataOffset + 0 * positionSize, positionType));
            pointC.setY(readComponentValue(positionAccessor, positionBuffer, dataOffset + 1 * positionSize, positionType));
            pointC.setZ(readComponentValue(positionAccessor, positionBuffer, dataOffset + 2 * positionSize, positionType));
            if(decodeMatrix != null) {
                decodeMatrix.transformPoint(pointC);
            }
            modelTransform.transform(pointC, pointC);

            // A null result adds nothing for that triangle. Every crossed triangle can add a line,
            // so several surface layers give several entries.
            OLine3D intersectionLine = OTriangle3D.getTriangleIntersection(rayIntersectionLine, pointA, pointB, pointC);
            if(intersectionLine != null) {
                normals.add(intersectionLine);
            }
        }
    }

    /**
     * Create a NORMAL accessor by averaging the normals of the triangles around each vertex.
     * @param modelTransform Model transformation.
     * @return The new accessor, or <i>null</i> if it cannot be created.
     */
    private Accessor generateNormalAccessor(Transform3D modelTransform) {
        // Non-triangle primitives get no generated normals, which matches render asking only for
        // mode 4.
        if(primitive.getModeGL() != GLGraphics.TRIANGLES) {
            // Only generate triangle normals
            return null;
        }

        Accessor positionAccessor;
        if((positionAccessor = primitive.findAttributeByName("POSITION")) == null) {
            return null;
        }
        GLMatrix decodeMatrix = positionAccessor.getDecodeMatrix();

        ByteBufferRange positionView;
        if((positionView = positionAccessor.getBufferView().getViewData()) == null) {
            // Buffer is not loaded
            return null;
        }
        byte[] positionBuffer = positionView.getBuffer();
        int positionOffset = positionView.getOffset() + positionAccessor.getByteOffset();
        int positionStride = positionAccessor.getBufferView().getByteStride();
        if(positionStride == 0) {
            positionStride = positionAccessor.getComponentDimensions() * positionAccessor.getComponentTypeByteSize();
        }
        int positionType = positionAccessor.getComponentType();
        int positionSize = positionAccessor.getComponentTypeByteSize();

        byte[] indexBuffer = null;
        int indexOffset = 0;
        boolean isUnsignedByte = false;
        boolean isUnsignedShort = false;
        boolean isUnsignedInt = false;

        // Triangles are enumerated the same way as in getTriangleNormals, either as consecutive
        // triples or through the index buffer.
        int triangleCount = Numbers.divInt(positionAccessor.getCount(), 3);
        Accessor indicesAccessor;
        if((indicesAccessor = primitive.getIndicesAccessor()) != null) {
            indexBuffer = indicesAccessor.getAbsoluteData();
            indexOffset = indicesAccessor.getAbsoluteByteOffset();
            isUnsignedByte = indicesAccessor.getComponentType() == 5121;
            isUnsignedShort = indicesAccessor.getComponentType() == 5123;
            isUnsignedInt = indicesAccessor.getComponentType() == 5125;
            triangleCount = Numbers.divInt(indicesAccessor.getCount(), 3);
        }
        if(indicesAccessor != null && !isUnsignedByte && !isUnsignedShort && !isUnsignedInt) {
            // Unsupported index format
            Message.printWarning(MeshRenderer.class.getSimpleName(), "Cannot create triangle normal attribute, indices accessor " +
                    "component type is "+indicesAccessor.getComponentType());
            return null;
        }

        // Create an array to contain normals for each point index
        float[] normalX = new float[positionAccessor.getCount()];
        for(int index = 0; index < normalX.length; index++) {
            normalX[index] = 0;
        }
        float[] normalY = new float[positionAccessor.getCount()];
        for(int index = 0; index < normalY.length; index++) {
            normalY[index] = 0;
        }
        float[] normalZ = new float[positionAccessor.getCount()];
        for(int index = 0; index < normalZ.length; index++) {
            normalZ[index] = 0;
        }

        // Get each triangle normal
        OPoint3D pointA = OPoint3D.create();
        OPoint3D pointB = OPoint3D.create();
        OPoint3D pointC = OPoint3D.create();
        OPoint3D aux0 = OPoint3D.create();
        OPoint3D aux1 = OPoint3D.create();
        for(int index = 0; index < triangleCount; index++) {
            int a = 3 * index;
            int b = 3 * index + 1;
            int c = 3 * index + 2;
            if(isUnsignedByte) {
                a = EndianReader.LITTLE.readBufferByte(indexBuffer, indexOffset);
                b = EndianReader.LITTLE.readBufferByte(indexBuffer, indexOffset + 1);
                c = EndianReader.LITTLE.readBufferByte(indexBuffer, indexOffset + 2);
                indexOffset += 3;
            }
            if(isUnsignedShort) {
                a = EndianReader.LITTLE.readBufferShort(indexBuffer, indexOffset);
                b = EndianReader.LITTLE.readBufferShort(indexBuffer, indexOffset + 2);
                c = EndianReader.LITTLE.readBufferShort(indexBuffer, indexOffset + 4);
                indexOffset += 6;
            }
            if(isUnsignedInt) {
                a = EndianReader.LITTLE.readBufferInt(indexBuffer, indexOffset);
                b = EndianReader.LITTLE.readBufferInt(indexBuffer, indexOffset + 4);
                c = EndianReader.LITTLE.readBufferInt(indexBuffer, indexOffset + 8);
                indexOffset += 12;
            }

            // Out-of-range triples are skipped, so the accumulator writes below stay inside the
            // arrays.
            if(!hasVertexIndices(normalX.length, a, b, c)) {
                continue;
            }

            // Get triangle points
            int dataOffset = positionOffset + a * positionStride;
            pointA.setX(readComponentValue(positionAccessor, positionBuffer, dataOffset + 0 * positionSize, positionType));
            pointA.setY(readComponentValue(positionAccessor, positionBuffer, dataOffset + 1 * positionSize, positionType));
            pointA.setZ(readComponentValue(positionAccessor, positionBuffer, dataOffset + 2 * positionSize, positionType));
            if(decodeMatrix != null) {
                decodeMatrix.transformPoint(pointA);
            }
            // render passes null, so this branch is skipped there and the normals stay in decoded
            // model space for the shader's modelview to rotate.
            if(modelTransform != null) {
                modelTransform.transform(pointA, pointA);
            }

            dataOffset = positionOffset + b * positionStride;
            pointB.setX(readComponentValue(positionAccessor, positionBuffer, dataOffset + 0 * positionSize, positionType));
            pointB.setY(readComponentValue(positionAccessor, positionBuffer, dataOffset + 1 * positionSize, positionType));
            pointB.setZ(readComponentValue(positionAccessor, positionBuffer, dataOffset + 2 * positionSize, positionType));
            if(decodeMatrix != null) {
                decodeMatrix.transformPoint(pointB);
            }
            if(modelTransform != null) {
                modelTransform.transform(pointB, pointB);
            }

            dataOffset = positionOffset + c * positionStride;
            pointC.setX(readComponentValue(positionAccessor, positionBuffer, dataOffset + 0 * positionSize, positionType));
            pointC.setY(readComponentValue(positionAccessor, positionBuffer, dataOffset + 1 * positionSize, positionType));
            pointC.setZ(readComponentValue(positionAccessor, positionBuffer, dataOffset + 2 * positionSize, positionType));
            if(decodeMatrix != null) {
                decodeMatrix.transformPoint(pointC);
            }
            if(modelTransform != null) {
                modelTransform.transform(pointC, pointC);
            }

            // Get triangle normal
            aux0.set(pointB);
            aux0._subtract(pointA);
            aux1.set(pointC);
            aux1._subtract(pointA);
            aux0._crossProduct(aux1);
            aux0._normalize();
            float nX = (float) aux0.getX();
            float nY = (float) aux0.getY();
            float nZ = (float) aux0.getZ();

            // Update normal for each point
            normalX[a] += nX;
            normalY[a] += nY;
            normalZ[a] += nZ;
            normalX[b] += nX;
            normalY[b] += nY;
            normalZ[b] += nZ;
            normalX[c] += nX;
            normalY[c] += nY;
            normalZ[c] += nZ;
        }

        // Three little-endian floats per vertex
        byte[] normalData = new byte[normalX.length * 12];
        for(int index = 0; index < normalX.length; index++) {
            aux0.setX(normalX[index]);
            aux0.setY(normalY[index]);
            aux0.setZ(normalZ[index]);
            aux0._normalize();
            EndianWriter.LITTLE.writeBufferFloat(normalData, index * 12, (float) aux0.getX());
            EndianWriter.LITTLE.writeBufferFloat(normalData, index * 12 + 4, (float) aux0.getY());
            EndianWriter.LITTLE.writeBufferFloat(normalData, index * 12 + 8, (float) aux0.getZ());
        }
        Model model = mesh.getModel();

        // The buffer, buffer view and accessor take the model's current counts as their indices
        // and wrap the new byte array. The view's stride of 12 matches the packing above.
        Buffer normalBuffer = new Buffer(model, new DataKey("", "normal"), model.getBufferCount());
        normalBuffer.initialize(null, normalData.length, ByteBufferRange.wrap(normalData));

        BufferView normalBufferView = new BufferView(model, new DataKey("", "normal"), model.getBufferViewCount());
        normalBufferView.initialize(normalBuffer, 0, normalData.length, 12, 0);

        Accessor normalAccessor = new Accessor(model, new DataKey("", "normal"), model.getAccessorCount());
        // The accessor describes VEC3 components of type 5126, read as floats, with one entry per
        // position vertex and no min or max.
        normalAccessor.initialize(normalBufferView, 0, 5126, normalX.length, "VEC3", null, null);

        return normalAccessor;
    }

    /**
     * Extract triangles from a Mesh primitive.
     * @param triangles    Container to be filled with triangles.
     * @param transform     Model transform.
     */
    public final void getTriangles(ArrayList<TextureTriangle> triangles, Transform3D transform) {
        // Unlike the picking methods, every point object here is newly created, because the
        // returned triangles keep references to them.
        if(primitive.getModeGL() != GLGraphics.TRIANGLES) {
            // Only accept triangle geometry
            return;
        }

        Accessor positionAccessor;
        if((positionAccessor = primitive.findAttributeByName("POSITION")) == null) {
            return;
        }
        GLMatrix decodeMatrix = positionAccessor.getDecodeMatrix();

        ByteBufferRange positionView;
        if((positionView = positionAccessor.getBufferView().getViewData()) == null) {
            // Buffer is not loaded
            return;
        }
        byte[] positionBuffer = positionView.getBuffer();
        int positionOffset = positionView.getOffset() + positionAccessor.getByteOffset();
        int positionStride = positionAccessor.getBufferView().getByteStride();
        if(positionStride == 0) {
            positionStride = positionAccessor.getComponentDimensions() * positionAccessor.getComponentTypeByteSize();
        }
        int positionType = positionAccessor.getComponentType();
        int positionSize = positionAccessor.getComponentTypeByteSize();

        // Optional normals
        Accessor normalAccessor = primitive.findAttributeByName("NORMAL");
        byte[] normalBuffer = null;
        int normalOffset = 0;
        int normalStride = 0;
        int normalType = 0;
        int normalSize = 0;
        if(normalAccessor != null) {
            ByteBufferRange normalView;
            // Normal and UV data are optional. When present, they are located with the same offset
            // and packed-stride rule as positions.
            normalBuffer = (normalView = normalAccessor.getBufferView().getViewData()).getBuffer();
            normalOffset = normalView.getOffset() + normalAccessor.getByteOffset();
            normalStride = normalAccessor.getBufferView().getByteStride();
            if(normalStride == 0) {
                normalStride = normalAccessor.getComponentDimensions() * normalAccessor.getComponentTypeByteSize();
            }
            normalType = normalAccessor.getComponentType();
            normalSize = normalAccessor.getComponentTypeByteSize();
        }

        Accessor uvAccessor;
        GLMatrix uvMatrix = null;
        // UV coordinates use the TEXCOORD_0 decode matrix when it has one, like the uv matrix in
        // render.
        if((uvAccessor = primitive.findAttributeByName("TEXCOORD_0")) != null) {
            uvMatrix = uvAccessor.getDecodeMatrix();
        }
        byte[] uvBuffer = null;
        int uvOffset = 0;
        int uvStride = 0;
        int uvType = 0;
        int uvSize = 0;
        if(uvAccessor != null) {
            ByteBufferRange uvView;
            uvBuffer = (uvView = uvAccessor.getBufferView().getViewData()).getBuffer();
            uvOffset = uvView.getOffset() + uvAccessor.getByteOffset();
            uvStride = uvAccessor.getBufferView().getByteStride();
            if(uvStride == 0) {
                uvStride = uvAccessor.getComponentDimensions() * uvAccessor.getComponentTypeByteSize();
            }
            uvType = uvAccessor.getComponentType();
            uvSize = uvAccessor.getComponentTypeByteSize();
        }

        byte[] indexBuffer = null;
        int indexOffset = 0;
        boolean isUnsignedByte = false;
        boolean isUnsignedShort = false;
        boolean isUnsignedInt = false;

        int triangleCount = Numbers.divInt(positionAccessor.getCount(), 3);
        Accessor indicesAccessor;
        if((indicesAccessor = primitive.getIndicesAccessor()) != null) {
            indexBuffer = indicesAccessor.getAbsoluteData();
            indexOffset = indicesAccessor.getAbsoluteByteOffset();
            isUnsignedByte = indicesAccessor.getComponentType() == 5121;
            isUnsignedShort = indicesAccessor.getComponentType() == 5123;
            isUnsignedInt = indicesAccessor.getComponentType() == 5125;
            triangleCount = Numbers.divInt(indicesAccessor.getCount(), 3);
        }
        // Unsupported index types return before any triangle is added to the container.
        if(indicesAccessor != null && !isUnsignedByte && !isUnsignedShort && !isUnsignedInt) {
            // Unsupported index format
            Message.printWarning(MeshRenderer.class.getSimpleName(), "Cannot create triangle normal attribute, indices accessor " +
                    "component type is "+indicesAccessor.getComponentType());
            return;
        }

        // Get each triangle
        Transform3D normalTransform = transform.copy().clearTranslation();
        for(int index = 0; index < triangleCount; index++) {
            int a = 3 * index;
            int b = 3 * index + 1;
            int c = 3 * index + 2;
            if(isUnsignedByte) {
                a = EndianReader.LITTLE.readBufferByte(indexBuffer, indexOffset);
                b = EndianReader.LITTLE.readBufferByte(indexBuffer, indexOffset + 1);
                c = EndianReader.LITTLE.readBufferByte(indexBuffer, indexOffset + 2);
                indexOffset += 3;
            }
            if(isUnsignedShort) {
                a = EndianReader.LITTLE.readBufferShort(indexBuffer, indexOffset);
                b = EndianReader.LITTLE.readBufferShort(indexBuffer, indexOffset + 2);
                c = EndianReader.LITTLE.readBufferShort(indexBuffer, indexOffset + 4);
                indexOffset += 6;
            }
            if(isUnsignedInt) {
                a = EndianReader.LITTLE.readBufferInt(indexBuffer, indexOffset);
                b = EndianReader.LITTLE.readBufferInt(indexBuffer, indexOffset + 4);
                c = EndianReader.LITTLE.readBufferInt(indexBuffer, indexOffset + 8);
                indexOffset += 12;
            }

            // A triangle is skipped if any index exceeds the position count, or the normal or UV
            // count when those exist. Every kept triangle can therefore read all three attributes.
            if(!hasVertexIndices(positionAccessor.getCount(), a, b, c)
                    || (normalBuffer != null && !hasVertexIndices(normalAccessor.getCount(), a, b, c))
                    || (uvBuffer != null && !hasVertexIndices(uvAccessor.getCount(), a, b, c))) {
                continue;
            }

            // Get points
            int dataOffset = positionOffset + a * positionStride;
            OPoint3D pointA = OPoint3D.create();
            pointA.setX(readComponentValue(positionAccessor, positionBuffer, dataOffset + 0 * positionSize, positionType));
            pointA.setY(readComponentValue(positionAccessor, positionBuffer, dataOffset + 1 * positionSize, positionType));
            pointA.setZ(readComponentValue(positionAccessor, positionBuffer, dataOffset + 2 * positionSize, positionType));
            if(decodeMatrix != null) {
                decodeMatrix.transformPoint(pointA);
            }
            transform.transform(pointA, pointA);

            dataOffset = positionOffset + b * positionStride;
            OPoint3D pointB = OPoint3D.create();
            pointB.setX(readComponentValue(positionAccessor, positionBuffer, dataOffset + 0 * positionSize, positionType));
            pointB.setY(readComponentValue(positionAccessor, positionBuffer, dataOffset + 1 * positionSize, positionType));
            pointB.setZ(readComponentValue(positionAccessor, positionBuffer, dataOffset + 2 * positionSize, positionType));
            if(decodeMatrix != null) {
                decodeMatrix.transformPoint(pointB);
            }
            transform.transform(pointB, pointB);

            dataOffset = positionOffset + c * positionStride;
            OPoint3D pointC = OPoint3D.create();
            pointC.setX(readComponentValue(positionAccessor, positionBuffer, dataOffset + 0 * positionSize, positionType));
            pointC.setY(readComponentValue(positionAccessor, positionBuffer, dataOffset + 1 * positionSize, positionType));
            pointC.setZ(readComponentValue(positionAccessor, positionBuffer, dataOffset + 2 * positionSize, positionType));
            if(decodeMatrix != null) {
                decodeMatrix.transformPoint(pointC);
            }
            transform.transform(pointC, pointC);

            // Get normal points
            OPoint3D normalA = null;
            OPoint3D normalB = null;
            OPoint3D normalC = null;
            // Normals are read with their own accessor's type and normalization rule and then
            // transformed. They are not renormalized here.
            if(normalBuffer != null) {
                int offset = normalOffset + a * normalStride;
                normalA = OPoint3D.create();
                normalA.setX(readComponentValue(normalAccessor, normalBuffer, offset + 0 * normalSize, normalType));
                normalA.setY(readComponentValue(normalAccessor, normalBuffer, offset + 1 * normalSize, normalType));
                normalA.setZ(readComponentValue(normalAccessor, normalBuffer, offset + 2 * normalSize, normalType));
                normalTransform.transform(normalA, normalA);

                offset = normalOffset + b * normalStride;
                normalB = OPoint3D.create();
                normalB.setX(readComponentValue(normalAccessor, normalBuffer, offset + 0 * normalSize, normalType));
                normalB.setY(readComponentValue(normalAccessor, normalBuffer, offset + 1 * normalSize, normalType));
                normalB.setZ(readComponentValue(normalAccessor, normalBuffer, offset + 2 * normalSize, normalType));
                normalTransform.transform(normalB, normalB);

                offset = normalOffset + c * normalStride;
                normalC = OPoint3D.create();
                normalC.setX(readComponentValue(normalAccessor, normalBuffer, offset + 0 * normalSize, normalType));
                normalC.setY(readComponentValue(normalAccessor, normalBuffer, offset + 1 * normalSize, normalType));
                normalC.setZ(readComponentValue(normalAccessor, normalBuffer, offset + 2 * normalSize, normalType));
                normalTransform.transform(normalC, normalC);
            }

            // Get UV points
            OPoint2D uvA = null;
            OPoint2D uvB = null;
            OPoint2D uvC = null;
            // UV corners are read as two components and exist only when TEXCOORD_0 does. Otherwise
            // TexturePoint receives null.
            if(uvBuffer != null) {
                int offset = uvOffset + a * uvStride;
                uvA = OPoint2D.create();
                uvA.setX(readComponentValue(uvAccessor, uvBuffer, offset + 0 * uvSize, uvType));
                uvA.setY(readComponentValue(uvAccessor, uvBuffer, offset + 1 * uvSize, uvType));
                if(uvMatrix != null) {
                    uvMatrix.transformPoint2D(uvA);
                }

                offset = uvOffset + b * uvStride;
                uvB = OPoint2D.create();
                uvB.setX(readComponentValue(uvAccessor, uvBuffer, offset + 0 * uvSize, uvType));
                uvB.setY(readComponentValue(uvAccessor, uvBuffer, offset + 1 * uvSize, uvType));
                if(uvMatrix != null) {
                    uvMatrix.transformPoint2D(uvB);
                }

                offset = uvOffset + c * uvStride;
                uvC = OPoint2D.create();
                uvC.setX(readComponentValue(uvAccessor, uvBuffer, offset + 0 * uvSize, uvType));
                uvC.setY(readComponentValue(uvAccessor, uvBuffer, offset + 1 * uvSize, uvType));
                if(uvMatrix != null) {
                    uvMatrix.transformPoint2D(uvC);
                }
            }

            // Create triangle and add it to container
            if(OPlane3D.isValidPlane(pointA, pointB, pointC)) {
                // Only corners that form a valid plane become a triangle, each point built with a
                // fourth argument of 0. Other triangles are dropped, and their points are printed
                // when LOG_INVALID_TRIANGLES is set.
                TexturePoint a0 = new TexturePoint(pointA, normalA, uvA, 0);
                TexturePoint b1 = new TexturePoint(pointB, normalB, uvB, 0);
                TexturePoint c2 = new TexturePoint(pointC, normalC, uvC, 0);
                triangles.add(new TextureTriangle(a0, b1, c2));
            }
            else if(LOG_INVALID_TRIANGLES) {
                Message.print(MeshRenderer.class.getSimpleName(), "Invalid triangle:");
                Message.print(MeshRenderer.class.getSimpleName(), "point0 = "+pointA);
                Message.print(MeshRenderer.class.getSimpleName(), "point1 = "+pointB);
                Message.print(MeshRenderer.class.getSimpleName(), "point2 = "+pointC);
            }
        }
    }
}
