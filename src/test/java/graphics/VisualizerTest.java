/*
 * Runs a small SMC on TestSMC's toy model and hands the generation-0 particles to
 * Visualizer.createImage. It checks the progress lines that method prints and that the image file
 * it writes exists, then deletes that file and its folders.
 */
package graphics;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import smc.SMC;
import smc.TestSMC;
import testutil.Capture;

public class VisualizerTest
{
  @Test public void drawsEveryGenerationOfASmallRun() throws Exception
  {
    int N = 5, T = 3;
    SMC<Double> smc = SMC.runSMC(T, N, new TestSMC.ToyModel(10, 10, 5, new double[] {1, 2, 3}));
    List<SMC.Particle<Double>> roots = new ArrayList<SMC.Particle<Double>>();
    for (int n = 0; n < N; n++)
      roots.add(smc.getParticle(0, n));
    String out = Capture.out(() -> Visualizer.createImage(N, T, roots));
    // One line per generation t = 1 to 3; the wording of the last line differs from the first two.
    assertEquals("at t=1.0, # of particles=5\nat t=2.0, # of particles=5\nat t=3.0, # particles=5\n", out);
    File image = new File(Visualizer.FILE_LOCATION + Visualizer.FILE_NAME + "." + Visualizer.FILE_TYPE);
    assertTrue(image.delete());
    // Deleting a directory succeeds only when it is empty, so these two calls leave any other
    // files in place.
    new File(Visualizer.FILE_LOCATION).delete();
    new File(Visualizer.FILE_LOCATION).getParentFile().delete();
  }
}
