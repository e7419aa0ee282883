/*
 * Starts ochad: sets up the native-system watcher and the management database monitor thread, then
 * accepts chactl connections and serves each on its own thread.
 */
package oracle.cha.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.impl.nativesystem.NativeSystem;
import oracle.cha.target.Target;
import oracle.cha.util.CHAUtil;

/**
 * ochad: watches the management database and serves the requests of chactl on the loopback port
 * of the setting oracle.cha.port.
 */
public class CHADDriver
{
  private static final Logger s_logger = Logger.getLogger(CHADDriver.class.getPackage().getName());
  private static final String PROPERTY_PORT = "oracle.cha.port";
  private static final int DEFAULT_PORT = 18995;

  public static NativeSystem s_native;

  public static int getPort()
  {
    // Integer.getInteger reads the system property and falls back to 18995 when it is absent or
    // not a decimal integer.
    return Integer.getInteger(PROPERTY_PORT, DEFAULT_PORT);
  }

  public static void main(String[] args) throws IOException
  {
    CHAUtil.initLogging("ochad");
    s_native = new NativeSystem();
    new MGMTDBMonitorThread().start();
    // Binds to the loopback address only, so only local clients can connect; 50 is the accept
    // backlog.
    try (ServerSocket server = new ServerSocket(getPort(), 50, InetAddress.getLoopbackAddress()))
    {
      s_logger.info("ochad listening on port " + server.getLocalPort());
      while (true)
      {
        Socket sock = server.accept();
        new Thread(() -> serve(sock)).start();
      }
    }
  }

  private static void serve(Socket sock)
  {
    try (Socket s = sock)
    {
      CHAAgentRequest req = (CHAAgentRequest) new ObjectInputStream(s.getInputStream()).readObject();
      s_logger.info("request " + req.getAction() + " " + req.getCompType() + " " + req.getContainer());
      Target.handleRequest(req);
      // Blocks this connection's thread until every target has reported, then writes the same
      // request object, now holding the results, back on the socket.
      req.waitCompletion();
      new ObjectOutputStream(s.getOutputStream()).writeObject(req);
    }
    catch (IOException | ClassNotFoundException | InterruptedException e)
    {
      s_logger.log(Level.WARNING, "request failed: " + e, e);
    }
  }
}
