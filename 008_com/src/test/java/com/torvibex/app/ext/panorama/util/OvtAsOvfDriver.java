/*
 * A ResourceDriver that declares its own OVT format for *.ovt files and passes every other call to
 * one wrapped OVFDriver, so those files are read and written in OVF form. Only getDriverInfo is
 * answered here. It names this class and the single format. Opening, reading, writing, resetting
 * and closing all run on the wrapped driver, as does the context set through setContext. The
 * resource state therefore lives in that one OVFDriver, in the order the caller drives it.
 */
package com.torvibex.app.ext.panorama.util;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.system.dataset.driver.FormatProperties;
import com.torvibex.orbit.system.dataset.driver.ResourceDriver;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceFormat;
import com.torvibex.orbit.system.dataset.driver.ResourcePool;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.tool.Versions;
import com.torvibex.tool.status.StatusList;

import java.util.Properties;

/**
 * Test stand-in for the OVT resource driver, which the program does not have yet: ".ovt" files
 * (photo position files of the runs) are read and written in the OVF format.
 */
public final class OvtAsOvfDriver implements ResourceDriver {

	/**
	 * One OVFDriver per instance holds all resource and context state. Every delegating method
	 * uses it, so its state is this driver's state.
	 */
	private final OVFDriver ovf = new OVFDriver();

	@Override
	public DataSet getContext() {
		return ovf.getContext();
	}

	@Override
	public void setContext(final DataSet context) {
		ovf.setContext(context);
	}

	@Override
	public ResourceDriverInfo getDriverInfo() throws Exception {
		// Declares one format named OVT that matches *.ovt names and uses the default format
		// properties.
		final ResourceFormat format = new ResourceFormat("OVT", "Photo positions (OVF in tests)", "4", "*.ovt", 1.0f, 1.0f, true,
				false, FormatProperties.createDefaultProperties());
		// The info names this class, under which the driver is identified.
		return new ResourceDriverInfo(OvtAsOvfDriver.class.getName(), "OVT test driver", "Orbit", Versions.CURRENT_VERSION,
				new ResourceFormat[] {format});
	}

	@Override
	public void openResource(final ResourcePool pool, final String name, final Properties properties) throws Exception {
		// The resource name and properties are passed on unchanged, .ovt name included.
		ovf.openResource(pool, name, properties);
	}

	@Override
	public void closeResource() throws Exception {
		ovf.closeResource();
	}

	@Override
	public void resetResource() throws Exception {
		ovf.resetResource();
	}

	@Override
	public boolean hasDynamicReading() {
		return ovf.hasDynamicReading();
	}

	@Override
	public boolean canReadResource() throws Exception {
		return ovf.canReadResource();
	}

	@Override
	public DataSet readResource(final boolean background) throws Exception {
		return ovf.readResource(background);
	}

	@Override
	public boolean canWriteResource() throws Exception {
		return ovf.canWriteResource();
	}

	@Override
	public void writeResource(final DataSet dataSet, final boolean checkOnly, final StatusList statuses) throws Exception {
		// The checkOnly flag and the status list go to the OVF writer as they are.
		ovf.writeResource(dataSet, checkOnly, statuses);
	}
}
