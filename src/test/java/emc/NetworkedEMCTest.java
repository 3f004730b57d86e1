/*
 * Tests the networked parts of entangled Monte Carlo over loopback TCP. A TestTransferSpeed
 * receiver runs on a thread and must accept 100 transfers, and it must reject a serialized list
 * that holds a non-Long element. TestEMC runs as two nodes, node 1 through ChildJvm and node 0 in
 * this JVM, and both must go through several generations while node 0 rebuilds particles by
 * replay. Receivers are polled through /proc until they listen.
 */
package emc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;
import testutil.ChildJvm;

public class NetworkedEMCTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static int freePort() throws Exception
  {
    // Port 0 lets the OS pick a free port; the socket closes before the number is returned.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Whether a socket listens on the port (Linux). */
  private static boolean listening(int port) throws Exception
  {
    // /proc/net/tcp lists each local address as hex IP:port. The port is formatted as four
    // uppercase hex digits (8080 → ":1F90 ") and state 0A means LISTEN. The trailing space, also
    // appended to the field, anchors the match at the field's end.
    String local = String.format(":%04X ", port);
    for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
      for (String line : Files.readAllLines(Paths.get(table))) {
        String[] fields = line.trim().split("\\s+");
        if ((fields[1] + " ").endsWith(local) && fields[3].equals("0A")) return true;
      }
    }
    return false;
  }

  @Test(timeout = 20000) public void testTransferSpeedSendsEveryTransferToTheReceiver() throws Exception
  {
    final TestTransferSpeed receiver = new TestTransferSpeed();
    receiver.nodeId = 0;
    receiver.bootstrapIp = "127.0.0.1";
    receiver.bootstrapPort = freePort();
    Thread thread = new Thread(receiver);
    thread.start();
    // Polls every 20 ms; the test's 20 s timeout bounds the wait.
    while (!listening(receiver.bootstrapPort)) {
      Thread.sleep(20);
    }
    String out = Capture.out(() -> TestTransferSpeed.main(new String[] {"-nodeId", "1", "-bootstrapIp", "127.0.0.1",
        "-bootstrapPort", "" + receiver.bootstrapPort}));
    // If the receiver thread is still alive after 10 s, it did not get all its transfers.
    thread.join(10000);
    assertFalse("the receiver got fewer than 100 transfers", thread.isAlive());
    // The -1 limit keeps trailing empty pieces, so the split length minus one equals the number of
    // occurrences.
    assertEquals(100, out.split("Sending particle takes", -1).length - 1);
  }

  @Test(timeout = 20000) public void testTransferSpeedReadsNothingButAListOfLongs() throws Exception
  {
    final TestTransferSpeed receiver = new TestTransferSpeed();
    receiver.bootstrapPort = freePort();
    final AtomicReference<Object> thrown = new AtomicReference<Object>();
    // An exception on another thread does not fail the test, so it is stored for the assertion
    // below.
    Thread thread = new Thread(() -> {
      try {
        receiver.receiveFile();
      } catch (Throwable e) {
        thrown.set(e);
      }
    });
    thread.start();
    while (!listening(receiver.bootstrapPort)) {
      Thread.sleep(20);
    }
    try (Socket s = new Socket("127.0.0.1", receiver.bootstrapPort)) {
      ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
      // A Date inside the list must make the receiver fail with InvalidClassException, the
      // exception Java serialization raises when it rejects a class.
      oos.writeObject(new ArrayList<Object>(Arrays.asList(new Date(0))));
      oos.flush();
      // Joining inside the try keeps the socket open until the receiver has finished reading.
      thread.join(10000);
    }
    assertTrue("" + thrown.get(), thrown.get() instanceof InvalidClassException);
  }

  @Test(timeout = 60000) public void testEMCRunsTwoNodesOverTcp() throws Exception
  {
    final File dir = tmp.newFolder();
    // The array ends with "-nodeId", so each node appends its own id as the last argument; both
    // nodes share the same port.
    final String[] args = {"-K", "10", "-M", "2", "-max", "5", "-bootstrapIp", "127.0.0.1", "-bootstrapPort", "" + freePort(),
        "-seed1", "1", "-seed2", "2", "-data.nTax", "5", "-data.nSites", "30", "-process.burnIn", "0", "-nodeId"};
    final AtomicReference<Object> other = new AtomicReference<Object>();
    Thread node1 = new Thread(() -> {
      try {
        String[] a = java.util.Arrays.copyOf(args, args.length + 1);
        a[args.length] = "1";
        other.set(ChildJvm.out(dir, "", "emc.TestEMC", a));
      } catch (Throwable e) {
        other.set(e);
      }
    });
    node1.start();
    String[] a = java.util.Arrays.copyOf(args, args.length + 1);
    a[args.length] = "0";
    // The reset comes just before node 0 runs, so the reconstruction statistic counts only this
    // run.
    EntangledStatistics.getEntangledStatistics().reset();
    String out = Capture.out(() -> TestEMC.main(a));
    node1.join();
    // A failure on node 1 is rethrown here so that it fails the test.
    if (other.get() instanceof Throwable) throw new AssertionError((Throwable) other.get());
    String out1 = (String) other.get();
    for (String node : new String[] {out, out1}) {
      assertTrue(node.contains("Processing particles...\ngeneration=1"));
      assertTrue(node.contains("Processing particles...\ngeneration=3"));
    }
    assertTrue("no particle came to node 0", out.contains("attempt to allocate rejected particles"));
    assertTrue("node 0 rebuilt no particle by replay", EntangledStatistics.getEntangledStatistics().getReconstructionStat().getSecond() > 0);
  }
}
