package com.torvibex.stubs.licenseserver;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.itemio.InputStreamWrapper;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.RunServiceReply;
import com.torvibex.tool.network.RunServiceRequest;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.engine.network.LicenseRequest;
import com.torvibex.toolx.license.engine.network.LicenseResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the license server that online licenses ask for a lease (its "LicenseService"),
 * which is outside this project. It speaks the same protocol as the real one (a
 * RunServiceRequest in the binary data object format on its own connection, answered with a
 * RunServiceReply), listens on localhost only, on the port of the setting "license.server.port"
 * (1100 when not set), and refuses every license request: the answer is never granted and
 * carries no license string.
 * <p>
 * Start: {@code java com.torvibex.stubs.licenseserver.LicenseServer -config:FILE} (the settings
 * file gives the port); it runs until it is stopped.
 */
public final class LicenseServer
{
  /** The name of the service that the license engine opens. */
  private static final String SERVICE_NAME = "LicenseService";
  /** The detail code of a refusal because there is no license for the product. */
  private static final int NO_LICENSE = 10;

  private final ServerSocket serverSocket;

  /**
   * Opens the server socket on the loopback address.
   *
   * @param port the port (0 for any free port)
   * @throws Exception when the port cannot be opened
   */
  public LicenseServer(int port) throws Exception
  {
    this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Message.print("LicenseServer", "Listening on " + this.serverSocket.getLocalSocketAddress() + " (every license request is refused)");
  }

  /**
   * Answers connections, one request each, until the program is stopped.
   */
  public void run()
  {
    while (!this.serverSocket.isClosed())
    {
      try
      {
        Socket socket = this.serverSocket.accept();
        try
        {
          answer(socket);
        }
        finally
        {
          socket.close();
        }
      }
      catch (Exception exception)
      {
        Message.printError("LicenseServer", exception, "Error while answering a request");
      }
    }
  }

  /* Reads one request and writes its answer, in the format version of the request. */
  private static void answer(Socket socket) throws Exception
  {
    BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
    in.mark(1);
    int version = in.read();
    in.reset();
    I_DataObject request = new BinaryReader(new InputStreamWrapper(in, "license-request")).readObject();
    I_DataObject reply = process(request);
    OutputStream out = new BufferedOutputStream(socket.getOutputStream());
    new BinaryWriter(version, new OutputStreamWrapper(out, "license-response")).writeObject(reply);
    out.flush();
  }

  /**
   * The answer to a request: a refusal for the license service, none (null) for any other service.
   *
   * @param request the request read from the connection
   * @return the reply
   */
  private static I_DataObject process(I_DataObject request)
  {
    if (!(request instanceof RunServiceRequest) || !SERVICE_NAME.equals(((RunServiceRequest)request).getServiceName()))
    {
      Message.printWarning("LicenseServer", "Unknown service request " + request);
      return null;
    }
    I_DataObject object = ((RunServiceRequest)request).getRequestObject();
    String detail;
    if (object instanceof LicenseRequest)
    {
      LicenseRequest licenseRequest = (LicenseRequest)object;
      detail = "No license for product '" + licenseRequest.getProductId() + "', module '" + licenseRequest.getModuleId() + "'";
      Message.print("LicenseServer", (licenseRequest.isStopLease() ? "Stop of lease" : "Lease") + " asked by " + licenseRequest.getUserName() + "@"
          + licenseRequest.getMachineName() + ": refused, " + detail);
    }
    else
    {
      detail = "Not a license request";
      Message.print("LicenseServer", "Request " + object + " refused");
    }
    return new RunServiceReply(new LicenseResponse(false, null, NO_LICENSE, detail));
  }

  /**
   * Starts the stand-in with the settings of the arguments.
   *
   * @param args the program arguments (-config:FILE)
   * @throws Exception when it cannot start
   */
  public static void main(String[] args) throws Exception
  {
    Start.init(new Arguments(args));
    new LicenseServer(Numbers.getInteger(Settings.get("license.server.port"), 1100)).run();
  }
}
