package com.torvibex.stubs.bentleyservices;

import com.torvibex.tool.message.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the vendor's outside services that part 080_bentley (platform.bentley) calls,
 * which are outside this project: the identity service ("/connect": sign-in page, tokens), the
 * desktop connection client ("/client": sign-in session, discovery, tokens, projects), the
 * context service ("/context"), the reality data service ("/rds/") with the blob storage of the
 * reality data ("/CONTAINER"), and the usage logging service ("/ulas"). They speak HTTP/JSON as
 * the part's clients do, listen on localhost only, and know the users and projects of the
 * accounts file (see Accounts); there are no built-in accounts.
 * <p>
 * Start: {@code java com.torvibex.stubs.bentleyservices.BentleyServices PORT ACCOUNTS_FILE [BLOB_DIR]};
 * it runs until it is stopped. The program finds it with the setting
 * {@code bentley.connectclient.url=http://localhost:PORT/client}; the discovery of the connection
 * client gives the other services' addresses.
 */
public final class BentleyServices
{
  private final HttpServer server;
  private final String baseURL;
  private final IdentityService identity;
  private final ConnectionClient client;
  private final ContextService contexts;
  private final RealityDataStore realityData;
  private final BlobService blobs;
  private final UsageLog usage;

  /**
   * Reads the accounts and opens the server on the loopback address.
   *
   * @param port the port (0 for any free port)
   * @param accountsFile the file with the users and projects
   * @param blobDirectory the directory for the files of reality data
   * @throws Exception when the file cannot be read or the port cannot be opened
   */
  public BentleyServices(int port, String accountsFile, Path blobDirectory) throws Exception
  {
    Accounts accounts = new Accounts(accountsFile);
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
    this.baseURL = "http://localhost:" + this.server.getAddress().getPort();
    Tokens tokens = new Tokens(this.baseURL + "/connect");
    Files.createDirectories(blobDirectory);
    this.blobs = new BlobService(blobDirectory, tokens);
    this.blobs.setBaseURL(this.baseURL);
    Map<String, String> discovery = new HashMap<String, String>();
    discovery.put("CONNECTEDContextService.URL", this.baseURL + "/context");
    discovery.put("RealityDataServices", this.baseURL + "/rds/");
    discovery.put("UsageLoggingService", this.baseURL + "/ulas");
    this.identity = new IdentityService(accounts, tokens);
    this.client = new ConnectionClient(accounts, tokens, discovery);
    this.contexts = new ContextService(accounts, tokens);
    this.realityData = new RealityDataStore(accounts, tokens, this.blobs);
    this.usage = new UsageLog(tokens);
    this.server.createContext("/", this::dispatch);
    this.server.setExecutor(Executors.newFixedThreadPool(4));
    Message.print("BentleyServices", "Listening on " + this.baseURL + " with the accounts of '" + accountsFile + "', files in '" + blobDirectory + "'");
  }

  /** Starts answering requests. */
  public void start()
  {
    this.server.start();
  }

  /** Stops the server. */
  public void stop()
  {
    this.server.stop(0);
  }

  /** Returns the address of the server, "http://localhost:PORT". */
  public String getBaseURL()
  {
    return this.baseURL;
  }

  /* Each service answers below its own first path segment; containers below theirs. */
  private void dispatch(HttpExchange exchange)
  {
    try
    {
      Request request = new Request(exchange);
      String path = request.getPath("");
      int idx = path.indexOf('/');
      String service = (idx < 0) ? path : path.substring(0, idx);
      String rest = (idx < 0) ? "" : path.substring(idx + 1);
      if (service.equals("connect"))
        this.identity.handle(request, rest);
      else if (service.equals("client"))
        this.client.handle(request, rest);
      else if (service.equals("context"))
        this.contexts.handle(request, rest);
      else if (service.equals("rds"))
        this.realityData.handle(request, rest);
      else if (service.equals("ulas"))
        this.usage.handle(request, rest);
      else if (this.blobs.isContainer(path))
        this.blobs.handle(request, path);
      else
        request.sendError(404, "not_found", "No such service");
    }
    catch (Exception e)
    {
      Message.printError("BentleyServices", e, "Error while answering " + exchange.getRequestURI());
      try
      {
        exchange.sendResponseHeaders(500, -1);
      }
      catch (Exception ignored)
      {
        // The answer had already begun.
      }
    }
    finally
    {
      exchange.close();
    }
  }

  /**
   * Starts the stand-in.
   *
   * @param args the port, the accounts file and, optionally, the directory for reality data files
   *             (a new temporary directory when not given)
   * @throws Exception when it cannot start
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length != 2 && args.length != 3)
    {
      System.err.println("Usage: BentleyServices PORT ACCOUNTS_FILE [BLOB_DIR]");
      System.exit(2);
    }
    Path blobDirectory = (args.length == 3) ? Paths.get(args[2]) : Files.createTempDirectory("bentleyservices");
    new BentleyServices(Integer.parseInt(args[0]), args[1], blobDirectory).start();
  }
}
