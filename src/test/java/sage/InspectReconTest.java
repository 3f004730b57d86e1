/*
 * Runs sage.InspectRecon in a child JVM on an execution directory and checks its report. For each
 * held-out cognate the report shows the gold word, the system reconstruction with its loss, and an
 * oracle pick among the observed words with its loss. The first test writes the three inputs by
 * hand: the snapshot, the held-out list and the evaluation, all named after iteration 3. The
 * second produces them with a real two-iteration EM run of pepper.editmodel.Main.
 */
package sage;

import static org.junit.Assert.*;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fig.basic.IOUtils;
import fig.exec.Execution;
import goblin.CognateId;
import goblin.CognateSet;
import goblin.DataLoader.HeldoutEntry;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.ObservationsTracker;
import goblin.ReadEval;
import goblin.ReadEval.Evaluation;
import goblin.Taxon;
import nuts.util.Arbre;
import pepper.editmodel.Main;
import testutil.Capture;
import testutil.ChildJvm;

public class InspectReconTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Proto "kat" gives x "kat" and y "ka"; the system reconstructs "kap", the oracle picks the observed "kat". */
  @Test public void comparesReconstructionAndOracleWithGold() throws Exception
  {
    File dir = tmp.getRoot();
    CognateId id = new CognateId("c1");
    Taxon x = new Taxon("x"), y = new Taxon("y");
    Arbre<DerivationNode> tree = new Arbre<DerivationNode>(new DerivationNode(new Taxon("proto"), "kat"));
    tree.addLeaves(new Arbre<DerivationNode>(new DerivationNode(x, "kat", new Derivation(new int[] {0, 1, 2}, "kat", "kat"))),
        new Arbre<DerivationNode>(new DerivationNode(y, "ka", new Derivation(new int[] {0, 1}, "kat", "ka"))));
    CognateSet cs = new CognateSet();
    cs.addCognate(id, tree, new ObservationsTracker(Arrays.asList(x, y)));
    // The file name carries the iteration number that InspectRecon receives on the command line,
    // here 3.
    CognateSet.saveCognateSet(cs, new File(dir, "snapshot-3.CognateSet").getPath());
    // Gives the gold proto form "kat" for cognate c1.
    List<HeldoutEntry> heldout = Arrays.asList(new HeldoutEntry(id, "kat"));
    ObjectOutputStream out = IOUtils.openBinOut(new File(dir, "heldout.List_HeldoutEntry").getPath());
    out.writeObject(heldout);
    out.close();
    Evaluation eval = new Evaluation();
    eval.id = id;
    eval.truth = "kat";
    eval.system = "GOBLIN";
    eval.recon = "kap";
    // The evaluation is written with println of the object, one line per entry, which is the form
    // ReadEval reads back.
    PrintWriter evalOut = IOUtils.openOutHard(new File(dir, "GOBLIN-3.eval"));
    evalOut.println(eval);
    evalOut.close();
    String printed = ChildJvm.out(dir, "", "sage.InspectRecon", "3");
    // "kap" is one substitution from "kat", giving loss 1.0; the oracle takes x's observed "kat",
    // with loss 0.
    assertTrue(printed, printed.contains("MBR recon:kap\nLoss:1.0\nOracle:kat\nOracle loss:0.0"));
    // Both the gold and the reconstruction are three phones long.
    assertTrue(printed, printed.contains("True length:3.0\nRecon length:3.0"));
  }

  /** In the directory of an EM run that pepper.editmodel.Main started, each held-out set is printed with its reconstruction. */
  @Test public void inspectsTheDirectoryOfTheEM() throws Exception
  {
    File corpus = tmp.newFile("corpus");
    Files.writeString(corpus.toPath(), "A\tB\tC\tD\n" + "pata\tpada\tbata\tpat\n" + "kamu\tkamu\tgamu\tkam\n"
        + "siti\tsidi\tsiti\tsit\n" + "laku\tlagu\tlaku\tlak\n");
    // With four cognate rows and -heldoutProp 0.5, two C words end up held out.
    Capture.out(() -> Main.main(new String[] {"-wordsPath", corpus.getPath(), "-topo", "(P (Q A B) (R C D))",
        "-heldoutLang", "C", "-heldoutProp", "0.5", "-nIters", "2"}));
    // Runs inside the EM's execution directory with iteration 1, the last of the two, so it reads
    // GOBLIN-1.eval.
    String printed = ChildJvm.out(new File(Execution.getVirtualExecDir()).getAbsoluteFile(), "", "sage.InspectRecon", "1");
    Map<CognateId, Evaluation> evals = ReadEval.read(Execution.getFile("GOBLIN-1.eval"));
    assertEquals(2, evals.size());
    for (Evaluation eval : evals.values())
      assertTrue(printed, printed.contains("Id:" + eval.id + "\n") && printed.contains("Gold:" + eval.truth + "\nMBR recon:" + eval.recon + "\n"));
    // A "----" line follows each held-out set, so two sets give two separators.
    assertEquals(printed, 2, printed.split("\n----\n").length - 1);
  }
}
