/**
 * <b>This module provides texture mesh rendering in 3D 
 * (OpenGL implementation)</b><br><br>
**/

@SuppressWarnings("module")
module driver.triangle.mesh
{

    // Modules needed to compile and run
    requires java.desktop;
    // Compile and run dependencies; the mesh layer uses the core, orbit, standard and glTF driver
    // modules.
    requires core.tool;
    requires core.orbit;
    requires driver.standard;
    requires driver.gltf;

    exports module_driver_triangle_mesh;
    exports com.torvibex.orbitx.mesh.citymodel;
    exports com.torvibex.orbitx.mesh.dataset;
    exports com.torvibex.orbitx.mesh.overview;
    exports com.torvibex.orbitx.mesh.rendergl;
    exports com.torvibex.orbitx.mesh.textureset;
    exports com.torvibex.orbitx.mesh.util;

    // Registers ModuleResources as this module's ResourceLoader service implementation.
    provides com.torvibex.tool.resource.ResourceLoader with
            module_driver_triangle_mesh.ModuleResources;

}
