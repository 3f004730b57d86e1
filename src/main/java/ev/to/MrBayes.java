/*
 * Writes an alignment as a NEXUS file with a mrbayes block, runs the mb executable on it in a
 * fresh temporary directory, then reads back the sampled trees of one run. computeSamples must be
 * called first, since it sets workingDir, which processMrBayesTrees reads and cleanUpMrBayesOutput
 * deletes. Sampled trees carry numeric leaf labels, which are mapped back to taxon names through
 * the file's translate block before each tree is loaded and passed to a TreeDistancesProcessor.
 */
package ev.to;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ev.poi.processors.TreeDistancesProcessor;
import fig.basic.Option;
import goblin.Taxon;
import ma.SequenceType;
import nuts.io.IO;
import nuts.util.CollUtils;
import pty.RootedTree;

/**
 * Posterior tree samples of an alignment, by the external program mb (MrBayes), run in a temporary directory.
 */
public class MrBayes {
  @Option(gloss = "The MrBayes executable")
  public String mbPath = "mb";
  @Option(gloss = "Number of MCMC generations")
  public int nGenerations = 10000;
  @Option(gloss = "A tree is sampled every this many generations")
  public int sampleFrequency = 100;
  @Option(gloss = "Fraction of the first samples dropped as burn-in")
  public double burnInFraction = 0.25;

  /**
   * Set by computeSamples; null until then.
   */
  private File workingDir;

  public void computeSamples(Map<Taxon, String> msa, SequenceType type) {
    if (type == SequenceType.PHONEMES) {
      throw new RuntimeException("MrBayes takes RNA or protein sequences");
    }
    StringBuilder nexus = new StringBuilder("#NEXUS\nbegin data;\n");
    // nchar is taken from one arbitrary row, so all rows must share its length.
    nexus.append("dimensions ntax=" + msa.size() + " nchar=" + CollUtils.pick(msa.values()).length() + ";\n");
    // Only RNA and protein are declared; any other non-phoneme type is written as protein.
    nexus.append("format datatype=" + (type == SequenceType.RNA ? "rna" : "protein") + " gap=- missing=?;\nmatrix\n");
    for (Taxon taxon : msa.keySet()) {
      // Dots become '-' so they read as the declared gap symbol.
      nexus.append(taxon + " " + msa.get(taxon).replace('.', '-') + "\n");
    }
    nexus.append(";\nend;\nbegin mrbayes;\nset autoclose=yes nowarn=yes;\n");
    // file=samples is why processMrBayesTrees reads files named samples.run<N>.t.
    nexus.append("mcmc ngen=" + nGenerations + " samplefreq=" + sampleFrequency + " printfreq=" + sampleFrequency
        + " diagnfreq=" + sampleFrequency + " file=samples;\nquit;\nend;\n");
    try {
      workingDir = Files.createTempDirectory("mrbayes").toFile();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    IO.writeToDisk(new File(workingDir, "data.nex"), nexus.toString());
    IO.call(mbPath + " data.nex", null, workingDir);
  }

  /** Gives each tree of the given run after the burn-in to the processor, with weight one. */
  public void processMrBayesTrees(TreeDistancesProcessor processor, int run) {
    Map<String, String> translation = new HashMap<String, String>();
    List<String> trees = CollUtils.list();
    boolean translating = false;
    for (String line : IO.i(new File(workingDir, "samples.run" + run + ".t"))) {
      line = line.trim();
      if (line.equals("translate")) {
        translating = true;
      } else if (translating) {
        // Strips a trailing comma or semicolon from a 'number name' entry; the semicolon also ends
        // the translate block.
        String[] fields = line.replaceAll("[,;]$", "").split("\\s+");
        translation.put(fields[0], fields[1]);
        translating = !line.endsWith(";");
      } else if (line.startsWith("tree ")) {
        // Keeps the Newick text from the first parenthesis on, dropping the tree name and anything
        // before it.
        trees.add(line.substring(line.indexOf('(')));
      }
    }
    File treeFile = new File(workingDir, "tree.newick");
    Pattern leaf = Pattern.compile("([(,])(\\d+):");
    // Burn-in drops the first floor(fraction × count) trees: with 100 trees and 0.25, trees 25 to
    // 99 are processed.
    for (String tree : trees.subList((int) (burnInFraction * trees.size()), trees.size())) {
      Matcher matcher = leaf.matcher(tree);
      StringBuffer newick = new StringBuffer();
      while (matcher.find()) {
        // A numeric leaf label is recognised as digits between '(' or ',' and ':', and is replaced
        // by its translated name. quoteReplacement keeps special characters in names literal.
        matcher.appendReplacement(newick, Matcher.quoteReplacement(matcher.group(1) + translation.get(matcher.group(2)) + ":"));
      }
      matcher.appendTail(newick);
      // The same file is overwritten for each tree because the loader reads from a file.
      IO.writeToDisk(treeFile, newick.toString());
      processor.process(RootedTree.Util.load(treeFile), 1.0);
    }
  }

  public void cleanUpMrBayesOutput() {
    // Deletes files one level deep; the directory delete then succeeds only if nothing else is
    // left.
    for (File f : workingDir.listFiles()) {
      f.delete();
    }
    workingDir.delete();
  }
}
