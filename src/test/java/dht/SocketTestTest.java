/*
 * Starts dht.SocketTest as two child JVMs that share this JVM's java binary and classpath, each
 * writing its output to a file in a temporary folder. Node 1, the client, is retried until it
 * exits with 0; then the server must exit with 0 and both outputs must contain the expected
 * message exchange.
 */
package dht;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocketTestTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Process start(String name, String... args) throws Exception
  {
    // The command is: java binary, -cp, classpath, main class, then the caller's arguments.
    String[] cmd = new String[4 + args.length];
    cmd[0] = System.getProperty("java.home") + "/bin/java";
    cmd[1] = "-cp";
    cmd[2] = System.getProperty("java.class.path");
    cmd[3] = "dht.SocketTest";
    System.arraycopy(args, 0, cmd, 4, args.length);
    // Standard error is merged into the same file; a File redirect truncates it, so only the last
    // client attempt's output remains.
    return new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true)
        .redirectOutput(new File(tmp.getRoot(), name)).start();
  }

  // the two nodes run as separate programs, like on two machines; the client ends with code 1 until the server listens
  @Test public void clientAndServerOnThisMachineExchangeTheirMessages() throws Exception
  {
    Process server = start("server.out", "-nodeId", "0");
    int code = 1;
    // Up to 50 attempts with 200 ms pauses, about 10 seconds, for the server to start listening.
    for (int tries = 0; tries < 50 && code != 0; tries++) {
      if (tries > 0) Thread.sleep(200);
      code = start("client.out", "-nodeId", "1", "-bootstrapIp", "127.0.0.1").waitFor();
    }
    assertEquals(0, code);
    // waitFor blocks until the server exits, so both output files are complete before they are
    // read.
    assertEquals(0, server.waitFor());
    String client = new String(Files.readAllBytes(new File(tmp.getRoot(), "client.out").toPath()));
    String served = new String(Files.readAllBytes(new File(tmp.getRoot(), "server.out").toPath()));
    assertTrue(client.contains("received msg:hello\nsend msg:0\nreceived msg:continue writing\nsend msg:1"));
    assertTrue(served.contains("client msg received:3\nclient msg received:4\nclient msg received:end"));
  }
}
