/*
 * Runs KS once and reads the p-values printed after "KS:" and "MC:". It requires the asymptotic
 * one to reject at 5% and the two to agree within 0.01, and it checks that the observations plot
 * exists in the execution directory.
 */
package stat560;

import static org.junit.Assert.*;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fig.exec.Execution;

import org.junit.Test;

import testutil.Capture;

public class KSTest
{
  @Test public void asymptoticAndMonteCarloPValuesAgree() throws Exception
  {
    String out = Capture.out(() -> KS.main(new String[0]));
    // The character class takes digits, '.', 'E' and '-', so values in scientific notation are
    // read whole.
    Matcher ks = Pattern.compile("KS:([0-9.E-]+)").matcher(out), mc = Pattern.compile("MC:([0-9.E-]+)").matcher(out);
    assertTrue(out, ks.find() && mc.find());
    double pKS = Double.parseDouble(ks.group(1)), pMC = Double.parseDouble(mc.group(1));
    // 100 draws with scale 1.2 tested against scale 1: rejected at 5%
    assertTrue(out, pKS < 0.05);
    assertEquals(pKS, pMC, 0.01);
    assertTrue(new File(Execution.getFile("observations.pdf")).exists());
  }
}
