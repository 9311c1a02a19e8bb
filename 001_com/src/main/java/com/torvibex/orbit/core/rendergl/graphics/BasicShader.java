package com.torvibex.orbit.core.rendergl.graphics;

import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

/**
 * A shader module that takes care about the logarithmic depth writing
 * and the clipping of the fragments behind the camera.
 */

public final class BasicShader {
    
    /////////////////////////////////////////////////////////////////////////////////
    // Properties.

    // Returns true if the logarithmic depth buffer is enabled.
    //
    public static boolean isLogDepthEnabled(
        GLGraphics gl) 
    {
        // Enabled logarithmic depth?
        if (!Settings.get("gl.ext.frag.depth", "true").
            equalsIgnoreCase("true"))
        {
            // The setting defaults to "true"; any other value turns log depth off without
            // querying the extension.
            return false;
        }
        // Is the fragment shader depth extension supported?
        if (gl.getExtension("EXT_frag_depth")!=null) return true;
        // Reached only when the setting is "true" and the extension lookup returns null.
        return false;
    }


    
    /////////////////////////////////////////////////////////////////////////////////
    // Attributes.

    
    // Use of logarithmic depth?
    //
    private boolean logDepthEnabled = true;
    
    
    // Locations in the current program.
    //
    private GLUniformLocation farUniformLocation = null;

    
    
    /////////////////////////////////////////////////////////////////////////////////
    // Initialization.
    
    
    // Create the shader.
    //
    public BasicShader(
        GLGraphics gl)
    {
        // Decided once per instance. Every header line, body line and uniform call below follows
        // this flag, so the vertex and fragment sources stay in step.
        logDepthEnabled = isLogDepthEnabled(gl);
        Message.print("BasicShader", "Enable log depth? " + logDepthEnabled);
    }

    

    /////////////////////////////////////////////////////////////////////////////////
    // Vertex shader.
    
    
    // Add the extensions, methods, headers for the vertex shader.
    //
    public void addVertexVariables(ArrayList<String> header) {

        // The far factor.
        if (logDepthEnabled)
        {    
            // The fragment header gets the same declaration, and both stages must declare it
            // identically to share one uniform.
            header.add("uniform float basic_far;");
        }
        
        // The position in view space.
        header.add("varying vec3 basic_viewPosition;");
    }
    
    
    // Add the extensions, methods, headers for the fragment shader.
    //
    public void addFragmentExtensions(ArrayList<String> header) {

        // Add shader depth writing support.
        if (logDepthEnabled)
        {
            // GLSL requires #extension directives before any declaration, so this goes in its own
            // header list ahead of the variables.
            header.add("#extension GL_EXT_frag_depth : enable");
        }
    }
    
    
    // Add the extensions, methods, headers for the fragment shader.
    //
    public void addFragmentVariables2(ArrayList<String> header) {
        
        // The far factor.
        if (logDepthEnabled)
        {    
            header.add("uniform float basic_far;");
        }

        // The position in view space.
        header.add("varying vec3 basic_viewPosition;");
    }


    // Add the extensions, methods, headers for the vertex shader.
    //
    public void addVertexMethods(ArrayList<String> body) {
    }
    
    
    // Add the extensions, methods, headers for the fragment shader.
    //
    public void addFragmentMethods(ArrayList<String> body) {
    }
    

    // Return the view depth in the vertex shader.
    //
    public String getViewDepthVariable() {

        // Holds the negated view z, so it is positive in front of the camera.
        return "basic_viewPosition.z";
    }
    
    
    // Update the values in the vertex shader.
    //
    public void updateVertexDepth(ArrayList<String> body, String viewPosition) {

        // We just copy the position.
        body.add("basic_viewPosition = vec3("+
            viewPosition+".x,"+
            viewPosition+".y,"+
            "-" +viewPosition+".z"+
            ");");
    }

    
    // Update the values in the fragment shader.
    //
    public void updateFragmentDepth(ArrayList<String> body) {

        // Discard the fragments behind the camera and write the logarithmic depth.
        if (logDepthEnabled) 
        {
            // A negative value means the fragment is behind the camera. Discarding it also keeps
            // the log2 argument below at 1 or more.
            body.add("if (basic_viewPosition.z<0.0) discard;");
            // Depth runs from 0 at the camera to 1 at basic_far. Example: z=31 and far=1023 give
            // log2(32)/log2(1024) = 5/10 = 0.5.
            body.add("gl_FragDepthEXT = log2(1.0+basic_viewPosition.z)/log2(1.0+basic_far);");
        }
    }

    
    
    /////////////////////////////////////////////////////////////////////////////////
    // Variables.

    
    // Request to use a program.
    // It fills the locations that will be used during rendering.
    //
    public void useProgram(
        GLGraphics gl,
        GLProgram program)
    {
        if (logDepthEnabled)
        {
            // Must run after the program is linked and before setVariables. The location is kept
            // per instance, so switching programs needs another call.
            farUniformLocation = gl.getUniformLocation(program, "basic_far");
        }
    }
    
    
    // Fills with values the corresponding variable in GPU.
    // 
    public void setVariables(
        GLGraphics gl,
        ViewRenderManager viewRenderManager,
        RenderRequest request)
    {
        if (logDepthEnabled)
        {
            // The far value is the maximum of the request's object near/far range, narrowed to
            // float.
            gl.uniform1f(farUniformLocation,
                (float)request.objectNearFar.getMax());
        }
    }

}

/** END OF FILE. **/
