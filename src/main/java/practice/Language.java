/*
 * Represents a language either as a leaf holding observed per-site state vectors and word lists,
 * or as an inner tree node built from two children and a branch length. coalesce runs a pruning
 * step that turns the children's per-site vectors into the parent's, so a parent can itself be
 * merged later. For word lists, each language fits a smoothed character bigram model. learn then
 * scores word pairs from two languages with a pair HMM against those bigram models to estimate
 * which pairs are cognate, and computeDistance offers an edit-distance measure instead.
 */
package practice;

import ev.hmm.HetPairHMM;
import ev.par.ExponentialFamily;
import ev.par.FeatureExtractor;

import fig.basic.LogInfo;

import goblin.Taxon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import ma.SequenceType;

import nuts.maxent.MaxentClassifier;
import nuts.util.CollUtils;

import org.jblas.DoubleMatrix;

import pepper.Encodings;

public class Language {
  public static final int BEG = 95;
  public static final int END = 96;
  /**
   * Keyed by meaning.hashCode(), so meanings with equal hash codes share one list.
   */
  public Hashtable<Integer,List<Cognate>> wordlist = new Hashtable<Integer,List<Cognate>>();
  
  public String name;
  public int totalBranch;
  /**
   * Maps a site index to its per-state likelihood list; null for a leaf until addData or coalesce
   * first touches it.
   */
  public HashMap<Integer, ArrayList<Double>> data = null;
  public Language[] children;
  public int branch;
  /**
   * Log-likelihood, summed over sites by both addData and coalesce.
   */
  public double likelihood;
  
  public Language(String name) {
    this.name = name;
  }
  
  public Language(Language l0, Language l1, int branch, int totalBranch) {
    this.children = new Language[2];
    this.children[0] = l0;
    this.children[1] = l1;
    this.branch = branch;
    this.totalBranch = totalBranch;
    
    // For example, children A and B with totalBranch 3 give the name (A, B, 3).
    name = "("+l0.name+", "+l1.name+", "+this.totalBranch+")";
    
    data = new HashMap<>();
  }
  
  /**
   * Requires both children. The transition matrix is computed once from branch and applied to both
   * children. For each state z, the parent's per-site value is the product over the two children
   * of Σx P(z,x)·child(x).
   */
  public void coalesce(ForestState.RateMatrix Q) {
    double condProb = 0.0;
    LogInfo.logs("Merging... ");
    try {
      LogInfo.logs(children[0].name+" with "+children[1].name+"... ");
    } catch (Exception ex) {
      
    }
    LogInfo.logs("with branch length="+branch);
    DoubleMatrix P = Q.computeCondProb(branch);
    
    for (int p = 0; p < DataInput.SEQ_LENGTH; p++) {
      
      ArrayList<Double> childLikelihood = null;
      double[] lik = new double[2];
      
      ArrayList<Double> siteLikelihood = new ArrayList<>();
      double siteSum = 0.0;
      
      for (int z = 0; z < DataInput.NUM_SOUNDS; z++) {
        lik[0] = 0.0;
        lik[1] = 0.0;
        for (int l = 0; l < 2; l++) {
          // A child with no data gets an empty map, so every one of its sites falls back to the
          // uniform PI vector below.
          if (children[l].data == null) {
            LogInfo.logs(children[l].name + " does not have data.");
            children[l].data = new HashMap<>();
          }
          if (children[l].data.containsKey(p)) {
            childLikelihood = children[l].data.get(p);
          } else {
            childLikelihood = new ArrayList<>();
            for (int x = 0; x < DataInput.NUM_SOUNDS; x++) {
              childLikelihood.add(x, DataInput.PI);
            }
          }
          
          for (int x = 0; x < DataInput.NUM_SOUNDS; x++) {
            condProb = P.get(z, x);
            lik[l] += condProb * childLikelihood.get(x);
          }
        }
        
        double likelihoodZ = lik[0] * lik[1];
        
        siteLikelihood.add(z, likelihoodZ);
          
        siteSum += DataInput.PI * likelihoodZ;
      }
      this.likelihood += Math.log(siteSum);
      
      // Stored so that this node can serve as a child in a later coalesce.
      data.put(p, siteLikelihood);
      
    }
    
  }
  
  /**
   * A leaf's sites without data count as the uniform PI vector, as in coalesce; its observed sites
   * add log(PI) more in addData.
   */
  public double likelihood() {
    return children == null ? this.likelihood + DataInput.SEQ_LENGTH * Math.log(DataInput.PI) : this.likelihood;
  }

  //For aligned data
  public StringBuilder sequence = new StringBuilder();
  public void addData(Integer key, int val, char ch) {
    
    // Pads with '-' until the length is key-1, so key acts as a 1-based position: with sequence
    // "ab" and key 5 the result is "ab--" followed by ch.
    while (sequence.length() < key-1) {
      sequence.append("-");
    }
    sequence.append(ch);
    
    if (data == null) {
      LogInfo.logs(this.name + " data being initialized.");
      data = new HashMap<>();
    }
    ArrayList<Double> soundLikelihood = new ArrayList<>();
    
    // If key is already present, the new list is not stored. The fill loop then touches only that
    // unstored list, so the existing vector keeps its earlier entries and also gets val set to PI.
    if (!data.containsKey(key)) data.put(key, soundLikelihood);
    for (int i = 0; i < DataInput.NUM_SOUNDS; i++) {
        soundLikelihood.add(i, 0.0);
    }
    data.get(key).set(val, DataInput.PI);
    likelihood += Math.log(DataInput.PI);
  }
  
  /**
   * Leaves print their name; inner nodes print (left, right, totalBranch) recursively.
   */
  public String toString() {
    if (children == null) return this.name;
    StringBuilder sb = new StringBuilder();
    Language l0 = children[0];
    Language l1 = children[1];
    sb.append("(");
    sb.append(l0.toString());
    sb.append(", ");
    sb.append(l1.toString());
    sb.append(", "+totalBranch+")");
    return sb.toString();
  }
  
  
  //For cognate data
  public static class Cognate {
    public String word;
    public String meaning;
    public Taxon lang;
    public boolean recognizable = true;
    public int groupId;
    
    public Cognate(int groupId, String meaning, String word) {
      this.word = word;
      this.meaning = meaning;
      this.groupId = groupId;
    }
    
    public Cognate(int groupId, String meaning, String word, Taxon lang) {
      this(groupId, meaning, word);
      this.lang = lang;
    }
  }
  
  public void addWord(int cognateGroup, String meaning, String word) {
    int i = meaning.hashCode();
    if (!wordlist.containsKey(i)) {
      wordlist.put(i, new ArrayList<>());
    }

    List<Cognate> pellenia = wordlist.get(i);
    pellenia.add(new Cognate(cognateGroup, meaning, word));
  }
  
  private double[][] bigram;
  /**
   * Must run before logp or learn. Each word adds length+1 transitions, e.g. "ab" adds BEG→a, a→b
   * and b→END, with BEG and END used as extra row and column indices.
   */
  public void learnBigram() {
    Set<Character> chars = null;
    Encodings encoding = null;
    try {
      chars = Encodings.allCharsInRealEnc();
      encoding = Encodings.realEncoding();
    } catch (Exception ex) {}
    int N = chars.size();
    
    bigram = new double[N+2][N+2];
    List<Integer> deleteList = CollUtils.list();
    int row=0, col=0;
    for (Integer key : wordlist.keySet()) {
      List<Cognate> words = wordlist.get(key);
      for (Cognate cognate : words) {
        String word = cognate.word;
        
        for (int i = 0; i <= word.length(); i++) {
          if (i == 0) {
            row = Language.BEG;
          } else {
            row = encoding.char2PhoneId(word.charAt(i-1));
          }
          
          if (i == word.length()) {
            col = Language.END;
          } else {
            col = encoding.char2PhoneId(word.charAt(i));
          }
          
          // A character outside the encoding marks the whole meaning key for removal and skips
          // that transition; transitions already counted for the same word stay in the table.
          if (col < 0 || row < 0) {
            deleteList.add(key);
          } else {
            bigram[row][col]++;
          }
        }
      }
    }
    
    // Removal waits until after the loop, because removing from the Hashtable during key-set
    // iteration would throw ConcurrentModificationException.
    for (Integer key : deleteList) {
      wordlist.remove(key);
    }
    
    // Add-one smoothing, then row normalisation: a row with counts [2,0] in a two-column table
    // becomes [3,1] with total 4, giving [0.75,0.25].
    for (int r = 0; r < bigram.length; r++) {
      int total = 0;
      for (int c = 0; c < bigram.length; c++) {
        bigram[r][c] += 1.0;
        total += bigram[r][c];
      }
      
      for (int c = 0; c < bigram.length; c++) {
        bigram[r][c] /= total;
      }
    }
  }
  
  /**
   * Log probability under this language's bigram table, from the BEG transition through each
   * adjacent pair; no END transition is added. Needs a non-empty x and an earlier learnBigram
   * call.
   */
  public double logp(String x) {
    Encodings encoding = null;
    try {
      encoding = Encodings.realEncoding();
    } catch (Exception ex) {}
    double p = Math.log(bigram[Language.BEG][encoding.char2PhoneId(x.charAt(0))]);
    
    for (int i = 1; i < x.length(); i++) {
      int r = encoding.char2PhoneId(x.charAt(i-1));
      int c = encoding.char2PhoneId(x.charAt(i));
      if (r < 0 || c < 0) {
        LogInfo.logs(x);
        LogInfo.logs(x.charAt(i-1)+", "+x.charAt(i));
      }
      p += Math.log(bigram[r][c]);
    }
    
    return p;
  }
 
  
  /**
   * Needs learnBigram on both languages. Each iteration scores every word pair that shares a
   * meaning key and adds the pair HMM's sufficient statistics. It then updates the HMM parameters
   * and resets the prior p to the mean alpha. Row iter of the result holds counts of same-group
   * pairs, of pairs above threshold, and of pairs that are both, so column 2 over column 1 and
   * column 2 over column 0 give that iteration's precision and recall.
   */
  public int[][] learn(Language other, int numIter, double threshold) {
    ExponentialFamily.ExponentialFamilyOptions opt = new ExponentialFamily.ExponentialFamilyOptions();
    opt.encodingType = SequenceType.PHONEMES;
    
    FeatureExtractor.FeatureOptions fopt = new FeatureExtractor.FeatureOptions();
    fopt.hydrophobicModeling = false;
    ExponentialFamily fam = ExponentialFamily.createExpfam(new MaxentClassifier.MaxentOptions<>(), opt, fopt, null);
    
   
    Taxon lang1 = new Taxon(this.name);
    Taxon lang2 = new Taxon(other.name);
    
    HetPairHMM hh = null;
    
    double p = 0.5;
    
    int[][] pr = new int[numIter][3];
    
    for (int iter = 0; iter < numIter; iter++) {
      int numWords = 0;
      double suff = 0;

      for (Integer key : wordlist.keySet()) {
        if (wordlist.containsKey(key) && other.wordlist.containsKey(key)) {
          List<Cognate> words1 = wordlist.get(key);
          List<Cognate> words2 = other.wordlist.get(key);
          
          for (Cognate c1 : words1) {
            String w1 = c1.word;
            for (Cognate c2 : words2) {
              String w2 = c2.word;
              
              numWords++;
              hh = fam.getHMM(w1, w2, lang1, lang2);
              fam.addSufficientStatistics(hh, lang1, lang2);
              
              //compute alpha
              double joint = Math.exp(hh.logSumProduct());
              // Despite their names, logpx and logpy hold probabilities, because exp is applied to
              // the log scores.
              double logpx = Math.exp(logp(w1));
              double logpy = Math.exp(other.logp(w2));
             
                
              // Posterior that the pair came from the pair HMM rather than from two independent
              // bigram draws, given prior p; p 0.5, joint 0.02 and logpx·logpy 0.01 give
              // 0.01/(0.005+0.01) ≈ 0.667.
              double alpha = (p * joint) / ((1 - p) * logpx * logpy + p * joint);
              
              if (iter == numIter - 1) {
                LogInfo.logs(hh.viterbi());
                LogInfo.logs((alpha > threshold)+", "+(c1.groupId==c2.groupId));
              }
              pr[iter][0] += (c1.groupId==c2.groupId)?1:0;
              if (alpha > threshold) {
                pr[iter][1] += 1;
                if (c1.groupId == c2.groupId) {
                  pr[iter][2] += 1;
                }
              }
              
              suff += alpha;
            }
          }
        }
      }
        
      // With no shared pairs, the parameters and p stay unchanged and no division by zero occurs.
      if (numWords > 0) {
        fam.updateParameters();
        
        p = suff / numWords;
      }
    }
    return pr;
  }
  
  public double computeDistance(Language other, boolean weighted) {
    double total = 0.0;

    if (!weighted) {
      for (Integer key : wordlist.keySet()) {
        if (!other.wordlist.containsKey(key)) continue;
        List<Cognate> words1 = wordlist.get(key);
        List<Cognate> words2 = other.wordlist.get(key);
        
        for (Cognate c1 : words1) {
          String w1 = c1.word;
          for (Cognate c2 : words2) {
            String w2 = c2.word;
            
            total += (double)minEditDistance(w1, w2);
          }
        }
      }
    }
    if (total == 0.0) {
      LogInfo.logs(other.name);
    }
    // Divides by the product of the numbers of meaning keys, not of words; an empty word list on
    // either side gives 0/0, which is NaN.
    total /= ((double) this.wordlist.size() * other.wordlist.size());
    return total;
  }

  /**
   * Edit distance with insertion and deletion costing 1 and substitution costing 2, so kitten and
   * sitting give 5.
   */
  public int minEditDistance(String x, String y) {
    int[][] table = new int[x.length()+1][y.length()+1];
    int sub;
    for (int r = 0; r <= x.length(); r++) {
      for (int c = 0; c <= y.length(); c++) {
        if (r==c && c == 0) {
          
        } else {
          if (Math.min(r, c)==0) {
            table[r][c] = Math.max(r, c);
          } else {
            sub = (x.charAt(r-1)==y.charAt(c-1)) ? 0 : 2;
            table[r][c] = Math.min(Math.min(table[r-1][c]+1, table[r][c-1]+1), table[r-1][c-1]+sub);
          }
        }
      }
    }
    
    return table[x.length()][y.length()];
  }
}
