package com.torvibex.toolx.netutil;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Network facts of this computer.
 */
public final class NetworkUtilities
{
  // All members are static.
  private NetworkUtilities()
  {
  }

  /**
   * Lists the physical network adapters: those with a hardware address, not loopback, not
   * virtual.
   *
   * @return the adapters, in the order the system gives them
   * @throws SocketException when the adapters cannot be read
   */
  public static NetworkAdapter[] listNetworkAdapters() throws SocketException
  {
    List<NetworkAdapter> adapters = new ArrayList<NetworkAdapter>();
    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
    while ((interfaces != null) && interfaces.hasMoreElements())
    {
      NetworkInterface networkInterface = interfaces.nextElement();
      byte[] address;
      if (networkInterface.isLoopback() || networkInterface.isVirtual() || ((address = networkInterface.getHardwareAddress()) == null) || (address.length == 0))
      {
        continue;
      }
      adapters.add(new NetworkAdapter(address));
    }
    return adapters.toArray(new NetworkAdapter[0]);
  }
}
