package pepper.editmodel;

import static org.junit.Assert.*;

import org.junit.Test;

import testutil.Capture;

public class EditSamplerTest
{
  @Test public void averagesParametersDrawnFromTheToyPrior() throws Exception
  {
    String[] lines = Capture.out(() -> EditSampler.main(new String[0])).trim().split("\n");
    double a2a = Double.parseDouble(lines[0]), a2b = Double.parseDouble(lines[1]);
    double b2b = Double.parseDouble(lines[2]), b2c = Double.parseDouble(lines[3]);
    // Each context has a Dirichlet(1, 1) prior over keeping and its one edit: means of 100 draws near 1/2
    assertEquals(1.0, a2a + a2b, 1e-9);
    assertEquals(1.0, b2b + b2c, 1e-9);
    assertEquals(0.5, a2a, 0.1);
    assertEquals(0.5, b2b, 0.1);
  }
}
