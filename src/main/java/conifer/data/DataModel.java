/*
 * Builds the data of a run. GENERATED names taxa t0 to t(nTaxa-1), draws a random rooted tree over
 * them with the tree options' Random, and simulates aligned sequences along that tree's unrooted
 * form.
 */
package conifer.data;

import goblin.Taxon;

import java.util.ArrayList;
import java.util.List;

import pty.RootedTree;

public enum DataModel {
  /**
   * Sequences simulated along a random tree.
   */
  GENERATED {
    @Override
    public PhylogeneticData loadDataset(DataOptions options) {
      List<Taxon> taxa = new ArrayList<Taxon>();
      for (int i = 0; i < options.generatingTreeOptions.nTaxa; i++) {
        taxa.add(new Taxon("t" + i));
      }
      RootedTree tree = RootedTree.Util.random(options.generatingTreeOptions.rand, taxa);
      // The null rate matrix makes the model use the default matrix of the sequence type.
      return options.evolutionaryOptions.model
          .instantiateParameters(options.evolutionaryOptions, null).generate(tree.getUnrooted());
    }
  };

  public abstract PhylogeneticData loadDataset(DataOptions options);
}
