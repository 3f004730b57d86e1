/*
 * For each held-out cognate set at a given iteration, prints its tree, its induced multiple
 * alignment, the gold reconstruction, the reconstruction read from the evaluation file and an
 * oracle baseline. The reconstruction and the oracle each come with their Levenshtein loss, and
 * the summed gold and reconstruction lengths are printed at the end.
 */
package sage;

import static goblin.BayesRiskMinimizer.levenshteinLoss;
import static ma.MultiAlignment.inducedMultiAlignment;
import static nuts.io.Extensions.extension2String;
import static nuts.io.IO.so;

import fig.basic.IOUtils;

import goblin.Baseline.OracleBaseline;
import goblin.CognateId;
import goblin.CognateSet;
import goblin.DataLoader.HeldoutEntry;
import goblin.ReadEval;
import goblin.ReadEval.Evaluation;

import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

public class InspectRecon {

  public static void main(String[] args) {
    // Lengths are summed over all held-out entries so the two totals can be compared at the end.
    double reconLen = 0;
    double trueLen = 0;
    try {
      // The iteration argument names both the cognate-set snapshot and the evaluation file; a
      // missing or non-numeric argument ends in the catch, which prints a usage line.
      int iteration = Integer.parseInt(args[0]);
      String iterStr = extension2String(iteration);
      CognateSet cs =
          CognateSet.restoreCognateSet("snapshot" + iterStr + ".CognateSet");
      ObjectInputStream ois =
          IOUtils.openBinIn("heldout.List_HeldoutEntry");
      List<HeldoutEntry> heldout = (List<HeldoutEntry>) ois.readObject();
      ois.close();
      Map<CognateId, String> oracle =
          new OracleBaseline(levenshteinLoss).baseline(cs, heldout);
      Map<CognateId, Evaluation> recons =
          ReadEval.read("GOBLIN-" + args[0] + ".eval");
      for (HeldoutEntry entry : heldout) {
        CognateId id = entry.id;
        so("Id:" + id);
        so("Tree\n" + cs.getTree(id).deepToString());
        String mm = inducedMultiAlignment(cs.getTree(id)).toString();
        so("Multialign\n" + mm);
        so("Gold:" + entry.trueReconstruction);
        String recon = recons.get(id).recon;
        reconLen += recon.length();
        trueLen += entry.trueReconstruction.length();
        so("MBR recon:" + recon);
        so("Loss:"
            + levenshteinLoss.loss(entry.trueReconstruction, recon));
        so("Oracle:" + oracle.get(id));
        so("Oracle loss:"
            + levenshteinLoss.loss(entry.trueReconstruction,
                oracle.get(id)));
        so("----");
      }
      so("===");
      so("True length:" + trueLen);
      so("Recon length:" + reconLen);
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println("InspectRecon <iteration#>");
    }
  }

}
