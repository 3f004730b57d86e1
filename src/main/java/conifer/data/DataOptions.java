/*
 * Options for the data, grouped into option sets named tree, for the generating tree, and evol,
 * for the substitution process.
 */
package conifer.data;

import conifer.evol.EvolutionaryOptions;

import fig.basic.Option;
import fig.basic.OptionSet;

import java.util.Random;

public class DataOptions {
  @OptionSet(name = "tree")
  public GeneratingTreeOptions generatingTreeOptions = new GeneratingTreeOptions();

  @OptionSet(name = "evol")
  public EvolutionaryOptions evolutionaryOptions = new EvolutionaryOptions();

  /**
   * The random (coalescent) tree of DataModel.GENERATED, over taxa t0, t1, ...
   */
  public static class GeneratingTreeOptions {
    @Option public int nTaxa = 10;
    /**
     * The fixed seed gives the same tree in every run unless this option is set.
     */
    @Option public Random rand = new Random(3);
  }
}
