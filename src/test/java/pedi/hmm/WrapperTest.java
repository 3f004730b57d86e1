package pedi.hmm;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nuts.io.IO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pedi.io.TestJniTest;

import testutil.ChildJvm;

/**
 * Wrapper loads the native library pedi_hmm_Wrapper (stand-in stubs/native/pedi_hmm_Wrapper.c, built with gcc) and
 * reads hard-coded ped and rate files; the test writes small ones there and removes them after.
 */
public class WrapperTest
{
  private static final String DIR = "/ubc/cs/home/j/jdoe/projects/variational/code/javacode/legacy/src-pedi/pedi/";
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final List<File> created = new ArrayList<File>();

  private void write(String path, String contents)
  {
    File f = new File(DIR + path);
    int at = created.size();
    for (File d = f; !d.exists(); d = d.getParentFile())
      created.add(at, d);
    f.getParentFile().mkdirs();
    IO.writeToDisk(f, contents);
  }

  @After public void remove()
  {
    for (int i = created.size() - 1; i >= 0; i--)
      created.get(i).delete();
  }

  // founders: 8 typed alleles of probability 1/2; the child's paternal alleles (2, 2) are on the father's second
  // then first chromosome: 1/2 * r with r = 0.1; the mother's chromosomes are alike: 1
  @Test public void printsTheLikelihoodOfATrioAndTheIndicatorSet() throws Exception
  {
    String ped = "1 1 0 0 1 0  1 2  2 1\n1 2 0 0 2 0  1 1  2 2\n1 3 1 2 1 0  2 1  2 2\n";
    for (String prefix : new String[] {"io/ped1", "simulator/sim.out"})
      write(prefix + ".ped", ped);
    write("io/ped1.rrates", "0.1\n");
    write("simulator/sim.rec_rates", "0.1\n");
    TestJniTest.buildNative("pedi_hmm_Wrapper", tmp.getRoot());
    String out = ChildJvm.out(Arrays.asList("-Djava.library.path=" + tmp.getRoot()), Collections.<String, String>emptyMap(),
        tmp.getRoot(), "", "pedi.hmm.Wrapper");
    String[] lines = out.split("\n");
    assertEquals(8 * Math.log(0.5) + Math.log(0.05), Double.parseDouble(lines[0].substring("value: ".length())), 1e-9);
    assertEquals("gp value 0: 0.75", lines[1]);
    assertEquals("gp value 1: 0.25", lines[2]);
    assertEquals("individual 3 from parent 1: log probability " + String.format("%f", Math.log(0.05)), lines[3]);
  }
}
