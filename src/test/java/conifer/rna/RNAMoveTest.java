package conifer.rna;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import testutil.Capture;

public class RNAMoveTest
{
  @Test public void importanceSamplingAgreesWithTheMatrixExponentialInTheOutputFile() throws Exception
  {
    File file = new File("output_RNAMoveTest_len7_rep1_t1.0.txt");
    try {
      Capture.out(() -> RNAMove.main(new String[] {"-rep", "1", "-time", "1", "-seq", "GGAAACC", "-start", ".(...).", "-target", "((...))", "-name", "RNAMoveTest"}));
      List<String> lines = Files.readAllLines(file.toPath());
      assertEquals(10, lines.size());
      double exact = Double.parseDouble(lines.get(0));
      String[] estimates = lines.get(1).split(", ");
      assertEquals(6, estimates.length);
      assertEquals(exact, Double.parseDouble(estimates[5]), 0.05 * exact);
    } finally {
      file.delete();
    }
  }
}
