package conifer.ml.main;

import java.util.Collection;
import java.util.Collections;

import conifer.ml.CTMCExpFam;
import conifer.ml.extractors.IdentityExtractor;
import fig.basic.Option;
import nuts.util.Indexer;

/**
 * Builds a reversible exponential-family CTMC over the given states, with identity features on the
 * states and on the unordered pairs of states.
 */
public class CTMCExpFamLoader {
  @Option(gloss = "The states, separated by commas")
  public String states = "A,C,G,T";

  public CTMCExpFam<String> load() {
    Indexer<String> indexer = new Indexer<String>();
    for (String state : states.split(",")) {
      indexer.addToIndex(state.trim());
    }
    CTMCExpFam<String> result = new CTMCExpFam<String>(indexer);
    Collection<IdentityExtractor<String>> extractors = Collections.singleton(new IdentityExtractor<String>());
    result.extractUnivariateFeatures(extractors);
    result.extractReversibleBivariateFeatures(extractors);
    return result;
  }
}
