package emc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Logs how many bytes a particle rebuilt by a node would have taken to send instead.
 */
public class TransferExperiment<S> {
  public void measureSize(S sample) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(sample);
      out.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    EMCNode.Loginfo("particle size=" + bytes.size() + " bytes");
  }
}
