package pepper.editmodel;

import static org.junit.Assert.*;

import fig.exec.Execution;

import goblin.CognateId;
import goblin.CognateSet;
import goblin.EMMain;
import goblin.ReadEval;
import goblin.ReadEval.Evaluation;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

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
    assertTrue(Files.readString(new File(Execution.getFile("options.map")).toPath()).contains("initDel\t2"));
  }

  @Test public void runPreparesTheDataThenRunsTheEM() throws Exception
  {
    File corpus = tmp.newFile("corpus");
    Files.writeString(corpus.toPath(), "P\tA\tB\tC\n" + "bada\tbad\tbada\tpada\n" + "kat\tkad\t?\tkat\n"
        + "tik\ttik\ttig\t?\n" + "pak\t?\tbak\tpak\n" + "dab\tdab\tdap\tdab\n");
    EMMain em = new EMMain();
    em.nIters = 2;
    Capture.out(() -> new Main(new String[] {"-wordsPath", corpus.getPath(), "-topo", "(P A (Q B C))", "-heldoutLang", "P",
        "-heldoutProp", "0.5"}, em).run());
    Map<CognateId, Evaluation> evals = ReadEval.read(Execution.getFile("GOBLIN-1.eval"));
    assertEquals(2, evals.size());
    for (Evaluation eval : evals.values())
    {
      assertEquals("GOBLIN", eval.system);
      assertTrue(Files.readString(corpus.toPath()).contains(eval.truth + "\t"));
    }
    CognateSet last = CognateSet.restoreCognateSet(Execution.getFile("snapshot-1.CognateSet"));
    assertEquals(CognateSet.restoreCognateSet(em.pelleniaPath).getCognateIds(), last.getCognateIds());
    assertEquals(5, last.size());
  }
}
