/*
 * Builds a matching alignment and tree pair. run draws one random multiple alignment of nTaxa taxa
 * from the Gutell data location and infers a tree for it with PhyML. It then roots that tree at
 * its centroid and writes the alignment as msa.msf and the tree in Newick form into the execution
 * directory.
 */
package gep.data;

import ev.io.PreprocessGutellData;
import ev.to.PhyML;

import fig.basic.Option;
import fig.exec.Execution;

import java.io.File;
import java.util.Random;

import ma.MSAPoset;

import nuts.io.IO;

import pty.RootedTree;
import pty.UnrootedTree;

public class CreateTreeAlignment implements Runnable {
  @Option public String gutellLocation;
  @Option public int nTaxa = 50;
  @Option public Random rand = new Random(1);


  /**
   * Passed to IO.run together with the name "phyml" in main, and later used by run for tree
   * inference.
   */
  public static PhyML phyML = new PhyML();

  public static void main(String[] args) { IO.run(args, new CreateTreeAlignment(), "phyml", phyML); }



  public void run() {
    MSAPoset msa = PreprocessGutellData.randomDataSet(new File(gutellLocation), 1, nTaxa, rand).get(0);
    // The PhyML result is converted to an unrooted tree, so only its topology and branch lengths
    // feed the centroid rooting below.
    UnrootedTree unrooted = UnrootedTree.fromRooted(phyML.inferTree(msa.toMultiAlignmentObject()));
    RootedTree rooted = RootedTree.Util.centroidRooting(unrooted);
    msa.toMultiAlignmentObject().saveToMSF(new File(Execution.getFile("msa.msf")));
    IO.writeToDisk(new File(Execution.getFile("tree.newick")), RootedTree.Util.toNewick(rooted));
  }
}
