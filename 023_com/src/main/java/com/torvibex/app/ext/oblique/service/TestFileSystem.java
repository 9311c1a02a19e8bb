/*
 * Command-line check that sets up the runtime from the arguments and then opens an oblique project
 * through a debugfs path, using a declaration with empty properties. The process exits with 0 if
 * opening succeeds, or logs the error and exits with 1 if anything throws.
 */
package com.torvibex.app.ext.oblique.service;

import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.util.Properties;

/***
 * Test the file system for oblique projects.
 * 
 */
public final class TestFileSystem {

	public static void main(String[] args) {
		try {
			Arguments arguments = new Arguments(args);

			Start.init(arguments);

			// Open a project through the debug file system
			ProjectDeclaration declaration = new ProjectDeclaration("test",
					new Properties());
			declaration.setProjectFile("debugfs:/test/P:/Obliques/Example-Client/BE Thuin OOP/orbit_oblique.oop");

			ObliqueDataType.openProject(
					declaration,
					null, null,
					null, null);

			// Reached only when openProject returned without throwing.
			Start.exit(0);
		} catch (Exception e) {
			Message.printError("TestFileSystem", e, "Error while testing");
			Start.exit(1);
		}
	}

}
