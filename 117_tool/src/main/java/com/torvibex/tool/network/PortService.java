package com.torvibex.tool.network;

/**
 * A service that listens on one or more network ports.
 */
public interface PortService {
	/**
	 * Gets the number of ports.
	 */
	int getPortCount();

	/**
	 * Gets the name (protocol) of a port.
	 */
	String getPortName(int portIndex);

	/**
	 * Gets the number of a port, as text.
	 */
	String getPortNumber(int portIndex);
}
