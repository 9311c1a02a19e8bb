/**
 * Declares module ext.ind.publisher2. It reads java.desktop, the core, driver, mapping3d,
 * extension and publishing-service modules it depends on. It exports the publisher packages along
 * with velrevel2 and com.torvibex.resource, and registers velrevel2.ModuleResources as a
 * ResourceLoader service provider.
 */
module ext.ind.publisher2 {
    // Supplies java.awt, whose Color and AffineTransform types the image layer code uses.
    requires java.desktop;
    requires core.appservices;
    requires core.orbit;
    requires core.tool;
    requires core.toolx;
    requires core.license;

    //image
    requires driver.standard;
    requires driver.photo;

    //point cloud
    requires driver.pointcloud;

    requires driver.dem;
    requires driver.triangle.mesh;

    requires driver.wms;
    requires driver.gltf;

    requires driver.kml;

    //GUI
    requires core.uif;

    //mapping3d and related parents
    requires core.mapping3d;
    requires core.mapping3d.sdk;

    //extensions
    requires ext.ind.movie.maker;
    requires ext.ind.mobile.mapping;
    requires ext.ind.obliques;
    requires ext.ind.publisher;
    requires ext.ind.telco;
    requires ext.ind.volume;

    //services
    requires service.wms.publishing;
    requires service.wfs.publishing;

    requires driver.geojson;


    // Exporting velrevel2 makes the package of the registered provider visible to modules that
    // read this one.
    exports velrevel2;
    exports com.torvibex.orbitx.publisher.actions;
    exports com.torvibex.orbitx.publisher.dataset;
    exports com.torvibex.orbitx.publisher.generic;
    exports com.torvibex.orbitx.publisher.mapobject;
    exports com.torvibex.orbitx.publisher.mobile;
    exports com.torvibex.orbitx.publisher.publics;
    exports com.torvibex.orbitx.publisher.publics.model;
    exports com.torvibex.orbitx.publisher.publics.model.workspace;
    exports com.torvibex.orbitx.publisher.service;
    exports com.torvibex.orbitx.publisher.service.filebrowser;
    exports com.torvibex.orbitx.publisher.service.repository;
    exports com.torvibex.orbitx.publisher.sliceview;
    exports com.torvibex.orbitx.publisher.util;
    exports com.torvibex.orbitx.publisher.util.rest;
    exports com.torvibex.resource;


    // ServiceLoader lookups of ResourceLoader find ModuleResources through this clause. The
    // provider class must be public and have either a public no-argument constructor or a public
    // static provider() method.
    provides com.torvibex.tool.resource.ResourceLoader with velrevel2.ModuleResources;
}
