/*
 * Runs pepper.editmodel.Main end to end and inspects the files it leaves in the execution
 * directory. One test passes .param and checks that the initial parameter tracker and the option
 * map are written. The other builds a five-language corpus, holds out words of language C, and
 * runs three EM iterations. It reads the held-out list, snapshots and evaluations back, then
 * restarts from that directory with -initExecDir.
 */
package pepper.editmodel;

import static org.junit.Assert.*;

import fig.basic.IOUtils;
import fig.exec.Execution;

import goblin.CognateId;
import goblin.CognateSet;
import goblin.DataLoader.HeldoutEntry;
import goblin.ReadEval;
import goblin.ReadEval.Evaluation;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Capture;

public class MainTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void dispatchesToPrepareInitParam() throws Exception
  {
    Capture.out(() -> Main.main(new String[] {".param", "-initDel", "2"}));
    assertTrue(new File(Execution.getFile("initParamTracker.seri")).exists());
    // The option map stores tab-separated name and value pairs, so -initDel 2 shows up as initDel,
    // a tab, then 2.
    assertTrue(Files.readString(new File(Execution.getFile("options.map")).toPath()).contains("initDel\t2"));
  }

  /** Without .param or .data, Main prepares the data and runs the EM, or starts it from the files of -initExecDir. */
  @SuppressWarnings("unchecked")
  @Test public void startsTheEMOnACorpusWithAHeldOutLanguage() throws Exception
  {
    File corpus = tmp.newFile("corpus");
    Files.writeString(corpus.toPath(), "A\tB\tC\tD\tE\n" + "pata\tpada\tbata\tpat\tfata\n" + "kamu\tkamu\tgamu\tkam\tkamo\n"
        + "siti\tsidi\tsiti\tsit\tsiti\n" + "laku\tlagu\tlaku\tlak\tlaxu\n" + "mina\tmina\tmine\tmin\tmina\n"
        + "turi\tduri\tturi\ttur\tturi\n" + "noka\tnoga\tnoka\tnok\tnoka\n");
    Capture.out(() -> Main.main(new String[] {"-wordsPath", corpus.getPath(), "-topo", "(P (Q A B) (R C D E))",
        "-heldoutLang", "C", "-heldoutProp", "0.5", "-nIters", "3"}));
    String dir = Execution.getVirtualExecDir();
    ObjectInputStream in = IOUtils.openBinIn(Execution.getFile("heldout.List_HeldoutEntry"));
    List<HeldoutEntry> heldout = (List<HeldoutEntry>) in.readObject();
    in.close();
    // With -heldoutProp 0.5, three of the seven rows have their C word held out.
    assertEquals(3, heldout.size());
    Set<String> recons = new HashSet<String>();
    for (int i = 0; i < 3; i++)
    {
      // Every iteration writes a snapshot that still holds all seven cognate sets, held-out ones
      // included.
      assertEquals(7, CognateSet.restoreCognateSet(Execution.getFile("snapshot-" + i + ".CognateSet")).size());
      Map<CognateId, Evaluation> evals = ReadEval.read(Execution.getFile("GOBLIN-" + i + ".eval"));
      String recon = "";
      for (HeldoutEntry entry : heldout)
      {
        // The truth stored with each evaluation is the held-out C word, so each recon is scored
        // against the real form.
        assertEquals(entry.trueReconstruction, evals.get(entry.id).truth);
        recon += evals.get(entry.id).recon + " ";
      }
      recons.add(recon);
    }
    // Reconstructions are joined once per iteration; more than one distinct string shows the EM
    // changed them between iterations.
    assertTrue(recons.toString(), recons.size() > 1);

    // A one-iteration restart from the first run's directory must not write a new
    // initCognateSet.seri, yet still evaluates the three held-out entries.
    Capture.out(() -> Main.main(new String[] {"-initExecDir", dir, "-nIters", "1"}));
    assertEquals(3, ReadEval.read(Execution.getFile("GOBLIN-0.eval")).size());
    assertFalse(new File(Execution.getFile("initCognateSet.seri")).exists());
  }
}
