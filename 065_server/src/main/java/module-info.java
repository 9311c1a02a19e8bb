/**
 * Declares the server module: it needs the desktop and SQL platform modules plus the tool,
 * license, orbit, application-services and client modules, exports its server packages, and
 * registers ModuleResources as a ResourceLoader service provider.
 */
module eos.server {
	requires java.desktop;
	requires java.sql;
	requires core.tool;
	requires core.license;
	requires core.orbit;
	requires core.appservices;
	requires eos.client;
	exports module_eos_server;
	exports com.torvibex.orbitx.server;
	exports com.torvibex.orbitx.server.admin;
	exports com.torvibex.orbitx.server.config;
	exports com.torvibex.orbitx.server.data;
	exports com.torvibex.orbitx.server.login;
	exports com.torvibex.orbitx.server.plugin;
	exports com.torvibex.orbitx.server.publics;
	exports com.torvibex.orbitx.server.render;
	exports com.torvibex.orbitx.server.repository;
	provides com.torvibex.tool.resource.ResourceLoader with module_eos_server.ModuleResources;
}
