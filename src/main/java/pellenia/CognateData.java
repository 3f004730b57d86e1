/*
 * Holds one taxon's observed string for a gloss and lazily builds, for each position, a one-hot
 * likelihood vector over the phonemes indexed by PhyloCognateInference.phonemeIndexer.
 */
package pellenia;

import goblin.Taxon;

public class CognateData {

  private String sequence;
  private Taxon taxon;
  private double[][] likelihood;

  public CognateData(String sequence, Taxon taxon) {
    this.sequence = sequence;
    this.taxon = taxon;
  }

  public Taxon getTaxon() {
    return taxon;
  }

  public String getSequence() {
    return sequence;
  }

  public double[] getLikelihood(int pos) {

    if (likelihood == null) {
      int B = PhyloCognateInference.phonemeIndexer.size();
      int P = sequence.length();
      likelihood = new double[P][B];
      for (int b = 0; b < P; b++) {
        int index = PhyloCognateInference.phonemeIndexer.getIndex(sequence.charAt(b));
        // Only the observed phoneme gets 1; e.g. with 4 phonemes and index 2 the row is [0, 0, 1,
        // 0].
        likelihood[b][index] = 1;
      }
    }

    return likelihood[pos];
  }

}
