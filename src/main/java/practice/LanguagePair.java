/*
 * Collects word pairs between two languages, each with a cognate probability, plus a shared prior
 * p that starts at 0.5. Probabilities are keyed by the two words joined with an underscore, so
 * repeated word pairs share one entry.
 */
package practice;

import fig.basic.LogInfo;
import fig.basic.Pair;

import java.util.Hashtable;
import java.util.List;

import nuts.util.CollUtils;

public class LanguagePair {
  public List<Pair<Language.Cognate, Language.Cognate>> pellenia = CollUtils.list();
  public Hashtable<String, Double> alpha = new Hashtable<>();
  public Language l1;
  public Language l2;
  public double p;
  
  public LanguagePair(Language l1, Language l2) {
    this.l1 = l1;
    this.l2 = l2;
    this.p = 0.5;
  }
  
  public void addPellenia(Language.Cognate c1, Language.Cognate c2) {
    pellenia.add(new Pair<Language.Cognate,Language.Cognate>(c1,c2));
  }
  
  public int size() {
    return pellenia.size();
  }
  
  public void update(double suff) {
    // Sets p to the mean of the summed probabilities; with no pairs, the division gives infinity
    // or NaN.
    this.p = suff / pellenia.size();
  }
  
  public double getParam() {
   return this.p;
  }
  
  public void storeCw1w2(Language.Cognate c1, Language.Cognate c2, double p) {
    String key = c1.word + "_" + c2.word;
    alpha.put(key, p);
  }
  
  public double getCw1w2(Language.Cognate c1, Language.Cognate c2) {
    String key = c1.word+"_"+c2.word;
    
    if (!alpha.containsKey(key)) {
      LogInfo.logs("Error in storeCw1w2() because probability for two pellenia "
          + key+" is not found.");
      // A missing key ends the whole process with status -1.
      System.exit(-1);
    }
    return alpha.get(key);
  }
}
