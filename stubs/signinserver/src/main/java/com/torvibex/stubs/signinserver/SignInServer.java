package com.torvibex.stubs.signinserver;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.dataobject.standard.DataKeyDataObject;
import com.torvibex.tool.dataobject.standard.ExceptionDataObject;
import com.torvibex.tool.itemio.InputStreamWrapper;
import com.torvibex.tool.itemio.OutputStreamWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.RunServiceReply;
import com.torvibex.tool.network.RunServiceRequest;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the sign-in service of a user domain (its "SignInService"), which is outside this
 * project; the UserService of core.appservices asks it for users, groups and password checks.
 * It speaks the same protocol (a RunServiceRequest in the binary data object format on its own
 * connection, answered with a RunServiceReply; the question and the answer are DataKeys as the
 * UserService describes them) and listens on localhost only.
 * <p>
 * Its users come from the file it is given, in the DataKey text format, one key a user:
 * <pre>
 * User=alice
 *   Password=secret
 *   Group=editors
 * </pre>
 * A group is known while it has a member. There are no other accounts.
 * <p>
 * Start: {@code java com.torvibex.stubs.signinserver.SignInServer PORT USERS_FILE}; it runs until
 * it is stopped. The UserService finds it with its start parameter {@code server=dox://localhost:PORT}.
 */
public final class SignInServer
{
  /** The name of the service that the user service opens. */
  private static final String SERVICE_NAME = "SignInService";

  private final ServerSocket serverSocket;
  private final DataKey[] users;

  /**
   * Reads the users and opens the server socket on the loopback address.
   *
   * @param port the port (0 for any free port)
   * @param usersFile the file with the users
   * @throws Exception when the file cannot be read or the port cannot be opened
   */
  public SignInServer(int port, String usersFile) throws Exception
  {
    this.users = DataKeyStore.readFile(usersFile);
    this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Message.print("SignInServer", "Listening on " + this.serverSocket.getLocalSocketAddress() + " with " + this.users.length + " users of '" + usersFile + "'");
  }

  /**
   * Returns the port the server listens on.
   */
  public int getPort()
  {
    return this.serverSocket.getLocalPort();
  }

  /**
   * Answers connections, one request each, until the server is closed.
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
          /* A connection that the accept took while close ran is not answered. */
          if (!this.serverSocket.isClosed())
            answer(socket);
        }
        finally
        {
          socket.close();
        }
      }
      catch (Exception exception)
      {
        if (!this.serverSocket.isClosed())
          Message.printError("SignInServer", exception, "Error while answering a request");
      }
    }
  }

  /**
   * Stops the server: no request that arrives after this call is answered.
   *
   * @throws IOException when the socket cannot be closed
   */
  public void close() throws IOException
  {
    this.serverSocket.close();
  }

  /* Reads one request and writes its answer, in the format version of the request. */
  private void answer(Socket socket) throws Exception
  {
    BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
    in.mark(1);
    int version = in.read();
    in.reset();
    I_DataObject request = new BinaryReader(new InputStreamWrapper(in, "signin-request")).readObject();
    I_DataObject reply = process(request);
    OutputStream out = new BufferedOutputStream(socket.getOutputStream());
    new BinaryWriter(version, new OutputStreamWrapper(out, "signin-response")).writeObject(reply);
    out.flush();
  }

  /* The reply to a request: none (null) for another service, an error for a question it does not know. */
  private I_DataObject process(I_DataObject request)
  {
    if (!(request instanceof RunServiceRequest) || !SERVICE_NAME.equals(((RunServiceRequest)request).getServiceName()))
    {
      Message.printWarning("SignInServer", "Unknown service request " + request);
      return null;
    }
    I_DataObject object = ((RunServiceRequest)request).getRequestObject();
    if (!(object instanceof DataKeyDataObject))
      return new ExceptionDataObject(new IllegalArgumentException("SignInServer : Not a question: " + object));
    DataKey question = DataKeyDataObject.getADataKey((DataKeyDataObject)object);
    DataKey answer;
    if (question.getName().equals("SignIn"))
    {
      DataKey user = findUser(question.getChildValue("UserName", null));
      String password = (user == null) ? null : user.getChildValue("Password", null);
      boolean granted = password != null && password.equals(question.getChildValue("Password", null));
      answer = granted ? describeUser(user) : null;
      Message.print("SignInServer", "Sign-in of '" + question.getChildValue("UserName", null) + "' " + (granted ? "granted" : "refused"));
    }
    else if (question.getName().equals("GetUser"))
    {
      DataKey user = findUser(question.getChildValue("UserName", null));
      answer = (user == null) ? null : describeUser(user);
    }
    else if (question.getName().equals("GetGroup"))
    {
      answer = describeGroup(question.getChildValue("GroupName", null));
    }
    else
    {
      return new ExceptionDataObject(new IllegalArgumentException("SignInServer : Unknown question '" + question.getName() + "'"));
    }
    return new RunServiceReply((answer == null) ? null : new DataKeyDataObject(answer));
  }

  /* The key of a user, or null. */
  private DataKey findUser(String name)
  {
    for (DataKey user : this.users)
      if (user.getName().equals("User") && user.getValue() != null && user.getValue().equals(name))
        return user;
    return null;
  }

  /* A user's name and groups, without the password. */
  private static DataKey describeUser(DataKey user)
  {
    DataKey answer = new DataKey("User", user.getValue());
    for (DataKey group : user.getChildren("Group"))
      answer.addChild(new DataKey("Group", group.getValue()));
    return answer;
  }

  /* A group's name and members, or null when it has none. */
  private DataKey describeGroup(String name)
  {
    DataKey answer = new DataKey("Group", name);
    for (DataKey user : this.users)
      for (DataKey group : user.getChildren("Group"))
        if (user.getName().equals("User") && group.getValue() != null && group.getValue().equals(name))
          answer.addChild(new DataKey("User", user.getValue()));
    return (answer.getChildCount() == 0) ? null : answer;
  }

  /**
   * Starts the stand-in.
   *
   * @param args the port and the users file
   * @throws Exception when it cannot start
   */
  public static void main(String[] args) throws Exception
  {
    if (args.length != 2)
    {
      System.err.println("Usage: SignInServer PORT USERS_FILE");
      System.exit(2);
    }
    new SignInServer(Integer.parseInt(args[0]), args[1]).run();
  }
}
