/*
 * Times socket transfers of a serialized list of longs between two processes. Node 0 listens on
 * bootstrapPort and receives, and any other node connects to bootstrapIp and sends. Each of 100
 * attempts adds its own span to a cumulative timer, and run reports the average over the attempts
 * that did not throw. The receiver has to be listening before a sender connects.
 */
package emc;

import fig.basic.LogInfo;
import fig.basic.Option;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import nuts.io.IO;
import nuts.util.CollUtils;

public class TestTransferSpeed implements Runnable {

  @Option(required = true) public int nodeId;
  @Option(required = true) public int bootstrapPort;
  @Option(required = true) public String bootstrapIp;

  private Timer timer = new Timer();
  /**
   * Only spans between begin and pause accumulate here, while timer measures each single transfer.
   */
  private Timer cumTimer = new Timer(true);
  private List<Long> longs = CollUtils.list();

  public void sendFile(int fileSizeInBytes) throws IOException {
    
    //If it's empty, then just populate the list with longs
    if(longs.isEmpty()) {
      // Long.SIZE is 64 bits, so 8 bytes; a 1024-byte request yields 128 longs, 0 through 127. The
      // list is built once and reused on later calls.
      int numBytesInLong = Long.SIZE/8;
      LogInfo.logs("number of bytes in long:" + numBytesInLong);
      int numLongsToProduce = fileSizeInBytes/numBytesInLong;
      for(int i = 0; i < numLongsToProduce; i++) {
        longs.add( new Long(i) );
      }
    }
    
    //Resume timing from where it left off
    cumTimer.begin();
    
    //Start timing here
    timer.begin();
    // Timing starts before the connect, so connection setup counts toward the send time.
    Socket s = new Socket(bootstrapIp, bootstrapPort);
    try {
      ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
      oos.writeObject(longs);
      oos.flush();
      oos.close();
    } finally {
      s.close();
    }
    LogInfo.logs("Sending particle takes: " + timer.elapsedTimeInMillis() + " milliseconds.");
    
    //Pause timing
    cumTimer.pause();
    
  }

  private ServerSocket serverSocket = null;
  
  public void receiveFile() throws IOException, ClassNotFoundException {
    if(serverSocket == null) {
      // Created on the first call and reused for every later receive.
      serverSocket = new ServerSocket(bootstrapPort);
    }
    Socket s = serverSocket.accept();
    
    //Resume timing from where it left off
    cumTimer.begin();
    
    //Start timing here
    timer.begin();
    
    try {
      ObjectInputStream ois = new ObjectInputStream(s.getInputStream());
      // Only what sendFile writes is read: an ArrayList (with its Object array) of Longs
      ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.ArrayList;java.lang.Object;java.lang.Long;java.lang.Number;!*"));
      List<Long> longs = (List<Long>) ois.readObject();
      //print the last long received
      LogInfo.logs("The last long received=" + longs.get(longs.size()-1));
      ois.close();
    } finally {
      s.close();
    }
    LogInfo.logs("Receiving particle takes: " + timer.elapsedTimeInMillis() + " milliseconds.");
    
    //Pause timing
    cumTimer.pause();
    
  }
  
  public void sizeOfLong(){
    LogInfo.logs("size of long:" + Long.SIZE + " bits");
    LogInfo.logs("size of long:" + Long.SIZE/8 + " bytes");
  }
  
  public void run() {
    sizeOfLong();
    
    double numRuns = 100;
    int numSuccessfulRuns = 0;
    for(int i = 0; i < numRuns; i++) {
      try {
        if(nodeId == 0) {
          receiveFile();
        } else {
          sendFile(1024);
        }
        numSuccessfulRuns++;
      }catch(Exception ex) {
        LogInfo.logs(ex);
      }
    }
    // With no successful run, the double division by zero gives NaN or infinity instead of
    // throwing.
    double average = cumTimer.elapsedTimeInMillis()/numSuccessfulRuns;
    LogInfo.logs("cumulative time = " + cumTimer.elapsedTimeInMillis() + " milliseconds.");
    if(nodeId == 0)LogInfo.logs("average receive time=" + average + " milliseconds."); else LogInfo.logs("average send time=" + average + " milliseconds.");
  }

  public static void main(String[] args) {
    TestTransferSpeed tts = new TestTransferSpeed();
    
    
    // This instance only logs the sizes; IO.run uses a second instance, whose run logs them again.
    tts.sizeOfLong();
    
    IO.run(args, new TestTransferSpeed());

    
  }

}
