package com.torvibex.toolx.netutil;

/**
 * A network adapter of this computer, known by its hardware (MAC) address.
 */
public final class NetworkAdapter
{
  private final byte[] address;

  /**
   * @param address the hardware address
   */
  public NetworkAdapter(byte[] address)
  {
    this.address = address.clone();
  }

  /**
   * The hardware address as hexadecimal text, such as "00-1A-2B-3C-4D-5E".
   *
   * @param separators true to put a '-' between the bytes
   * @return the text
   */
  public String getAddressDescription(boolean separators)
  {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < this.address.length; i++)
    {
      if (separators && (i > 0))
      {
        builder.append('-');
      }
      builder.append(String.format("%02X", Integer.valueOf(this.address[i] & 255)));
    }
    return builder.toString();
  }
}
