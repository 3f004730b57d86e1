/*
 * Builds per-language phone sequences from a cognate table and runs a particle filter over them.
 * run reads the table and a language list, keeps listed languages that have words, fits bigram
 * models, and hands a name-keyed map to goldMSA. goldMSA trains a pair-HMM family by EM over the
 * gold cognate sets, aligns each set, writes the aligned columns into the languages under a shared
 * running column index, and calls smc, which extends and resamples particles through
 * CognateTreeKernel. model1ROC, model1 and model2 instead score randomly chosen language pairs
 * word by word, using numIter, threshold, N and rand.
 */
package practice;

import ev.hmm.HetPairHMM;
import ev.par.ExponentialFamily;
import ev.par.ExponentialFamily.ExponentialFamilyOptions;
import ev.par.FeatureExtractor.FeatureOptions;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.Pair;

import goblin.Taxon;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import ma.MSAPoset;
import ma.MSAPoset.Column;
import ma.SequenceType;

import nuts.io.IO;
import nuts.math.Sampling;
import nuts.maxent.MaxentClassifier.MaxentOptions;
import nuts.util.CollUtils;

import pepper.Encodings;

import practice.Language.Cognate;

/**
 * Reads the cognate data, aligns the gold cognate sets and
 * runs sequential Monte Carlo over the resulting alignment.
 */
public class DataInput implements Runnable {
  
  @Option(required=false) public boolean weighted = false;
  @Option(required=false) public boolean printMatrix = true;
  /**
   * Number of EM rounds; in model1 and model2 it also sets the number of rows in the returned
   * count table.
   */
  @Option(required=true) public int numIter;
  /**
   * Cut-off on the posterior alpha above which model1 and model2 count a word pair as accepted.
   */
  @Option public double threshold;
  /**
   * Budget of candidate word pairs: the pair-sampling loops stop once the summed pair sizes reach
   * it.
   */
  @Option(required=true) public int N;
  public String languageListPath = "data/processed/languageList";
  public static final String filepath = "data/processed/All.cog";
  public static final Pattern whiteSpace = Pattern.compile("\\s*");
  /**
   * Filled only by the two-argument readData, one entry per input line whose word count exceeds
   * the threshold.
   */
  public ArrayList<MinEditDistance> groups = CollUtils.list();
  /**
   * Keyed by the full first token of each data line, holding every non-"?" word of a listed
   * language in that group; filled by readData(String) and read by eliminateUnrecognizable and
   * goldMSA.
   */
  HashMap<String,List<Cognate>> goldPellenia = new HashMap<String,List<Cognate>>();
  /**
   * Names from the language list file; only their presence as keys is checked.
   */
  HashMap<String,Boolean> languageMap = new HashMap<String,Boolean>();
  /**
   * Count of languages kept by run after filtering.
   */
  private int numLangs;
  
   /**
    * Returns a hashtable key by col number, value the lst of words.
    * Optionally only generates stats on the reliable senses (defined by the 
    * word count threshold).
    */
  public Hashtable<Integer,ArrayList<String>> readData(String path, int wordCountThreshold) {
    
    // Column-oriented read: the first line only opens an empty list for each column whose token is
    // not "?", and each later line appends its non-"?" tokens to the list of the same column. A
    // new MinEditDistance is started from the first token of every line, collects that line's
    // other tokens, and is kept in groups when it has more than wordCountThreshold words. IO
    // errors are logged and the partly filled table is still returned.
    Hashtable<Integer,ArrayList<String>> wordlist = new Hashtable<Integer,ArrayList<String>>();
    BufferedReader reader = null;
    try {
      reader = IOUtils.openIn(path);
    
      String line = null;
      String[] tokens = null;
      line = null;
      
      int numLines = 0;
      MinEditDistance med = null;
      
      while((line = reader.readLine())!=null) {
 
        numLines++;
        tokens = line.split("\\s+");
        
        String token = null;
        
        for (int i=0; i<tokens.length; i++) {
          token = tokens[i];
          
          // Column 0 holds the line's label, so it seeds the group rather than being added to it
          // as a word.
          if (i == 0) med = new MinEditDistance(token);

          if (!(token.trim().equals("?"))) {
            if (numLines==1) {
              wordlist.put(new Integer(i),new ArrayList<String>());              
            } else {
              ArrayList<String> words = wordlist.get(new Integer(i));
              words.add(token);
              if (i > 0) med.addWord(token);
            }
          }
        }
        
        // The header line also builds a group here, but with no words added it passes only for a
        // negative threshold.
        if (med.getNumWords() > wordCountThreshold)
          groups.add(med);
      }
      
      LogInfo.logs("num languages read="+wordlist.size());
      // Size of column 0, that is the number of data lines after the header whose label is not
      // "?".
      ArrayList<String> words = wordlist.get(new Integer(0));
      LogInfo.logsForce(words.size());

    } catch (IOException ioe) {
      LogInfo.logs(ioe);
    } finally {
      if (reader != null) IOUtils.closeEasy(reader);
    }
    return wordlist;
  }
  
  /**
   * Reads the language list first, so languageMap is complete before any word is filtered. The
   * data file's header names one language per column after the first; each later line starts with
   * a group label and gives one word per language, "?" meaning none. Words are stored, both in
   * their Language and in goldPellenia, only for listed languages; Language objects for unlisted
   * names are still returned, and run filters them out.
   */
  public ArrayList<Language> readData(String path) {
    
    ArrayList<Language> languages = new ArrayList<Language>();
    BufferedReader reader = null;
    BufferedReader languageReader = null;
    
    try {
      reader = IOUtils.openIn(path);
      languageReader = IOUtils.openIn(languageListPath);
      
      String line = null;
      
      while ((line=languageReader.readLine())!=null) {
        String language = line.trim();
        languageMap.put(language, true);
      }
      
      line = null;
      
      String[] tokens = null;
      
      int numLines = 0;
      int numWords = 0;
            
      while((line = reader.readLine())!=null) {
 
        numLines++;
        tokens = line.split("\\s+");
        
        String token = null, cognateGroup, meaning;
        
        cognateGroup = tokens[0];
        // The meaning is the label up to its first "(", so "hand(2)" gives "hand"; a label without
        // "(" is its own meaning.
        meaning = cognateGroup.split("\\(")[0];

        for (int i=1; i<tokens.length; i++) {
          token = tokens[i];
          
          if (!(token.trim().equals("?"))) {
            if (numLines==1) {
              // Language index i-1 matches data column i, since column 0 is the label.
              languages.add(i-1, new Language(token));
            } else {
              // Counts every non-"?" word, including those of unlisted languages that are never
              // stored.
              numWords++;
              Language language =  languages.get(i-1);
              
              if (languageMap.containsKey(language.name)) {
                // The 1-based data line number is passed first, so all words taken from one line
                // share that value.
                language.addWord(numLines, meaning, token);
                
                if (!goldPellenia.containsKey(cognateGroup))
                  goldPellenia.put(cognateGroup, new ArrayList<Cognate>());
                // Unlike the meaning, the group key keeps the parenthesised part, so words with
                // the same meaning but different labels fall into separate gold sets.
                goldPellenia.get(cognateGroup).add(new Cognate(numLines, meaning, token,
                    new Taxon(languages.get(i-1).name)));
              }
            }
          }
        }                
      }
      
      LogInfo.logs("number of words="+numWords);
      LogInfo.logs("number of gold pellenia="+goldPellenia.size());
      LogInfo.logs("num languages read="+languages.size());

    } catch (IOException ioe) {
      LogInfo.logs(ioe);
    } finally {
      if (reader != null) IOUtils.closeEasy(reader);
      if (languageReader != null) IOUtils.closeEasy(languageReader);
    }
    return languages;
  }
  
  /**
   * Averages computeDistance over numSamples random pairs of distinct groups drawn from indices 1
   * to size-1, leaving index 0 out. Needs at least three groups: with one, nextInt(0) throws, and
   * with two the do-loop can never draw a second distinct index. The seed makes the draws
   * repeatable.
   */
  public void computeDistanceBetweenGroups(int numSamples, int seed) {
    double total = 0;
    Random rand = new Random(seed);
    
    int g1 = 0, g2 = 0; 
    
    for (int i=0; i<numSamples; i++) {
      // sample 1 from the rest of the groups
      g1 = rand.nextInt(groups.size()-1)+1;

      // sample 2 from the rest
      do {
        g2 = rand.nextInt(groups.size()-1)+1;        
      } while (g2==g1);

      total += groups.get(g1).computeDistance(groups.get(g2));
    }

    double average = total/numSamples;
    LogInfo.logs("Avg Between Distance="+average);
  }

  /**
   * Fits a bigram model in each language in turn; run calls it after the word lists are final.
   */
  public void learnNGram(ArrayList<Language> languages) {
    for (Language l : languages)
      l.learnBigram();
  }
  
  public static void main(String[] args) {
    IO.run(args, new DataInput());
  }
  
  /**
   * The work is done on a second instance, di, so its goldPellenia and languageMap start empty;
   * numIter and a Random built from this.seed are copied across for goldMSA and smc. The order
   * matters: readData fills the maps that the language filter and eliminateUnrecognizable read,
   * and rand must be set before goldMSA reaches smc.
   */
  @Override
  public void run() {
    
    DataInput di = new DataInput();
    
    ArrayList<Language> languages = di.readData(filepath);
    ArrayList<Language> tempLanguages = CollUtils.list();
    
    for (Language language : languages) {
      // keep only the listed languages
      if (di.languageMap.containsKey(language.name))
        tempLanguages.add(language);
    }
    languages = tempLanguages;

    LogInfo.logs("numLanguages="+languages.size());
    
    // delete the language with no words
    ArrayList<Integer> noWords = CollUtils.list();
    // Indices are collected first and removed afterwards because removing while scanning forward
    // would skip the element after each removal.
    for (int i=0; i<languages.size(); i++) {
      Language l = languages.get(i);
      if (l.wordlist.size() == 0) {
        LogInfo.logs(l.name+" has "+l.wordlist.size()+" words");
        noWords.add(i);
      }
    }
    
    // remove from the back so the remaining indices stay valid
    for (int j = noWords.size() - 1; j >= 0; j--)
      languages.remove(noWords.get(j).intValue());
    
    this.numLangs = languages.size();
    LogInfo.logs(languages.size());
    
    di.numIter = numIter;
    
    di.eliminateUnrecognizable();
    learnNGram(languages);
    
    HashMap<String, Language> langs = new HashMap<String, Language>();
    for (Language l : languages)
      langs.put(l.name, l);
    
    // rand drives smc and resample; seeding it makes the particle run repeatable for a fixed seed.
    di.rand = new Random(seed);
    di.goldMSA(langs);
  }
  
  /**
   * Static and so shared by all instances: NUM_SOUNDS is set from the encoding by goldMSA, PI
   * becomes 1/NUM_SOUNDS there, and SEQ_LENGTH is the running column index that keeps growing
   * across every alignment and every call.
   */
  public static int NUM_SOUNDS = 0;
  public static double PI = 0;
  public static int SEQ_LENGTH;
    
  /**
   * Marks pellenia containing characters outside the phone encoding as unrecognizable.
   */
  public void eliminateUnrecognizable() {
    // A cognate is flagged at its first character whose phone id is negative, and the count rises
    // once per flagged cognate, not per character; goldMSA then leaves flagged words out of the
    // alignment sets.
    Encodings encoding = null;
    try {
      encoding = Encodings.realEncoding();
    } catch (Exception ex) { }
      
    int numUnrecog = 0;
    
    for (String key : goldPellenia.keySet()) {
      for (Cognate cognate : goldPellenia.get(key)) {
        for (int i=0; i<cognate.word.length(); i++) {
          if (encoding.char2PhoneId(cognate.word.charAt(i)) < 0) {
            cognate.recognizable = false;
            numUnrecog++;
            break;
          }
        }
      }
    }
    
    LogInfo.logs("numUnrecog="+numUnrecog);
  }
  
  public static int NUM_OBS_CUTOFF = 4;

  /**
   * Works in passes over the gold sets. First it keeps, for each group, only the recognizable
   * words, and drops groups left with fewer than two languages. Then numIter EM rounds gather
   * statistics from every unordered language pair in every set and update the model once per
   * round. Finally each set is aligned from all pairs twice, once to tally phone co-occurrence and
   * once to copy the columns into the languages, before smc runs.
   */
  public void goldMSA(HashMap<String, Language> languages) {
    LogInfo.logs("numIter="+numIter);
    
    Encodings encoding = null;
    try {
      encoding = Encodings.realEncoding();
      
      // NUM_SOUNDS is filled only while still zero, so a value set earlier in the process is kept.
      if (NUM_SOUNDS == 0)
        NUM_SOUNDS = Encodings.allCharsInRealEnc().size();
    } catch (Exception ex) { }

    char c = ' ';
   
    List<Map<Taxon, String>> sequencesList = CollUtils.list();
    
    /**
     * Adding sequences for alignment.
     */
    for (String gloss : goldPellenia.keySet()) {
      Map<Taxon, String> sequences = new HashMap<Taxon, String>();
      for (Cognate cognate : goldPellenia.get(gloss)) {
        // skip pellenia with unrecognizable characters
        if (cognate.recognizable) {
          sequences.put(cognate.lang, cognate.word);
          LogInfo.logs(gloss+":"+cognate.lang.toString());
        }
      }
      // A set with a single language yields no pair for the HMM.
      if (sequences.size() > 1)
        sequencesList.add(sequences);
    }
    
    LogInfo.logs("number of gold pellenia after processing: "+sequencesList.size());
    
    ExponentialFamilyOptions opt = new ExponentialFamilyOptions();
    opt.encodingType = SequenceType.PHONEMES;
    
    /**
     * Initialize model
     */
    FeatureOptions fopt = new FeatureOptions();
    fopt.hydrophobicModeling = false;
    
    ExponentialFamily fam = ExponentialFamily.createExpfam(new MaxentOptions<>(), opt, fopt, null);

    /**
     * EM iterations
     */
    int numProcessed = 0;
    for (int iter=0; iter<numIter; iter++) {
      LogInfo.logs("iter="+iter);
      numProcessed = 0;
      
      for (Map<Taxon, String> sequences : sequencesList) {
        List<Taxon> langs = CollUtils.list(sequences.keySet());
        LogInfo.logs("Processing "+(++numProcessed)+"/"+sequencesList.size()+". There are "+langs.size()+
            " languages in total.");
        
        // Each unordered pair is visited once because k starts after l, so a set of 4 languages
        // contributes 6 HMMs per round.
        for (int l=0; l < langs.size(); l++) {
          final Taxon l1 = langs.get(l);
          for (int k = l+1; k < langs.size(); k++) {
            final Taxon l2 = langs.get(k);
            
            String s1 = sequences.get(l1);
            String s2 = sequences.get(l2);
          
            HetPairHMM hh = fam.getHMM(s1, s2, l1, l2);
            fam.addSufficientStatistics(hh, l1, l2);
          }
        }
      }
      
      // Parameters change only after all sets are seen, so every pair within one round is scored
      // with the same model.
      fam.updateParameters();
    }
    
    // Square table indexed by phone id and sized by NUM_SOUNDS, which must be set by this point.
    int[][] correspondences = new int[NUM_SOUNDS][NUM_SOUNDS];
    
    int numWordsProcessed = 0;
    for (Map<Taxon, String> sequences : sequencesList) {
      MSAPoset poset = fam.maxRecallAlignFromAllPairs(sequences);
      for (Column column : poset.columns()) {
        Map<Taxon, Integer> points = column.getPoints();
        int[] chars = new int[NUM_SOUNDS];
        for (Taxon taxon : points.keySet()) {
          c = poset.charAt(column, taxon);
          chars[encoding.char2PhoneId(c)]++;
        }
       
        // Each phone present in the column adds its own count on the diagonal, and each pair of
        // distinct present phones adds the other's count in both directions. For a column with two
        // 'a' and one 'e', [a][a] gains 2, [e][e] gains 1, [a][e] gains 1 and [e][a] gains 2.
        for (int i =0; i<chars.length; i++) {
          if (chars[i] > 0) {
            correspondences[i][i] += chars[i];
            for (int j = i+1; j<chars.length; j++) {
              if (chars[j] > 0) {
                correspondences[i][j] += chars[j];
                correspondences[j][i] += chars[i];

              }
            }
          }
        }        
      }
      // Counts words, not columns: each set adds its number of languages.
      numWordsProcessed += sequences.size();
    }

    LogInfo.logs("numWordsProcessed="+numWordsProcessed);

    PI = 1.0/(double)NUM_SOUNDS;
    
    // The alignment is recomputed for each set rather than kept from the loop above.
    for (Map<Taxon, String> sequences : sequencesList) {
      MSAPoset poset = fam.maxRecallAlignFromAllPairs(sequences);

      LogInfo.logs(poset.toString());
      LogInfo.logs("length="+poset.columns().size());
      LogInfo.logs("begin="+SEQ_LENGTH);
            

      // Every column takes the next SEQ_LENGTH value, so all languages share one global position
      // index, and addData is not called for a language absent from a column. Two sets of 5 and 3
      // columns, starting from zero, take positions 0 to 4 and 5 to 7.
      for (Column column : poset.columns()) {
        Map<Taxon, Integer> points = column.getPoints();
        for (Taxon taxon : points.keySet()) {
          c = poset.charAt(column, taxon);
          // Taxa whose name is not a key of the map are logged and skipped, while the column index
          // still advances for the others.
          if (!languages.containsKey(taxon.toString())) {
            LogInfo.logs("Not in the data: "+taxon.toString());
            continue;
          }
            
          languages.get(taxon.toString()).addData(SEQ_LENGTH, encoding.char2PhoneId(c), c);  
        }
        
        SEQ_LENGTH++;
      }
      
      LogInfo.logs("end="+SEQ_LENGTH);
    }
    
    LogInfo.logs("ppos="+SEQ_LENGTH);
    
    ArrayList<Language> languageList = CollUtils.list();
    for (Language language : languages.values())
      languageList.add(language);
    
    for (Language lang : languageList)
      LogInfo.logs("lang="+lang.name);
    
    smc(languageList);
  }
  
  int numSamples = 100; // number of particles
  List<ForestState> particles = CollUtils.list();
    
  @Option(required=true)  public int seed;
  public Random rand;
  
  /**
   * Sequential Monte Carlo over R steps, R read from the kernel's initial state. Step one extends
   * the initial state numSamples times; every later step extends the particles picked by the
   * previous resampling and replaces the whole population. Resampling is skipped after the final
   * step so the weights stay paired with the particles they came from, and the last loop draws ten
   * particles by those final weights.
   */
  public void smc(List<Language> languageList) {
    ForestState.RateMatrix rm = new ForestState.RateMatrix(NUM_SOUNDS);
    CognateTreeKernel kernel = new CognateTreeKernel(languageList, rm, 0.75);
    
    List<Double> weights = CollUtils.list();
    int R = kernel.getInitial().nIterationLeft();
    
    LogInfo.logs("ITER=1 out of "+R);
    for (int i =0; i<numSamples; i++) {
      Pair<ForestState, Double> pair = kernel.next(rand, kernel.getInitial());
      particles.add(pair.getFirst());
      LogInfo.logs("weight="+pair.getSecond());
      weights.add(pair.getSecond());
    }

    // Indices are drawn with replacement, so a heavily weighted particle can be extended several
    // times in the next step.
    List<Integer> resampleIndex = resample(weights);
    List<ForestState> tempParticles = CollUtils.list(); 

    for (int r=1; r<R; r++) {   
      LogInfo.logs("ITER="+(r+1)+" out of "+R);
      weights = CollUtils.list();
      tempParticles = CollUtils.list();
      
      for (int i =0; i<numSamples; i++) {
        int index = resampleIndex.get(i);
        Pair<ForestState, Double> pair = kernel.next(rand, particles.get(index));
        tempParticles.add(i, pair.getFirst());
        LogInfo.logs("weight="+pair.getSecond());
        weights.add(i, pair.getSecond());

      }
      
      // The swap happens only after the loop, since every new particle reads its parent from the
      // old list.
      particles = tempParticles;
      
      if (r < R - 1) resampleIndex = resample(weights); 
    }
    
    for (Language language : languageList) {
      LogInfo.logs(language.name);
      LogInfo.logs(language.sequence.toString());
    }
    
    // sample from the posterior, then show the trajectory
    for (int i=0; i<10; i++) {
      int sample = Sampling.sample(rand, weights);
      ForestState fs = particles.get(sample);
      LogInfo.logs(fs.toString()+": w="+weights.get(sample));
    }
  }
  
  /**
   * Draws numSamples indices, each by Sampling.sample over the same weights and the shared rand.
   */
  public List<Integer> resample(List<Double> weights) {
    List<Integer> resampleIndex = CollUtils.list();
    for (int i=0; i<numSamples; i++) {
      resampleIndex.add(Sampling.sample(rand, weights));
    }
    return resampleIndex;
  }
  
  /**
   * Pairs languages at random and fits, for each pair, its own pair-HMM family and parameter by
   * EM, storing each word pair's last-round posterior with storeCw1w2. Pairs are drawn until the
   * summed candidate count reaches N or all n(n-1)/2 unordered pairs are taken; for 4 languages
   * that cap is 6. With fewer than two languages the cap is 0 and no pair is drawn.
   */
  public Hashtable<String, LanguagePair> model1ROC(List<Language> languages) {
    int numLangs = languages.size();
    int numWords = 0;
    
    Hashtable<String, LanguagePair> pairs = new Hashtable<String, LanguagePair>();
    
    // Draws are rejection-sampled: equal indices and pairs already taken in either order are
    // retried, so near the cap many draws may be wasted.
    while (numWords < N && pairs.size() < numLangs*(numLangs-1)/2) {
      
      int l = rand.nextInt(numLangs);
      int k = rand.nextInt(numLangs);
      if (l == k) continue;
      Language l1 = languages.get(l);
      Language l2 = languages.get(k);
      
      // avoid duplicates
      String pairKey = l2.name + "_" + l1.name;
      if (pairs.containsKey(pairKey))
        continue;
      
      pairKey = l1.name + "_" + l2.name;
      if (pairs.containsKey(pairKey))
        continue;
      
      LanguagePair pair = new LanguagePair(l1, l2);
      
      // Candidates are every word of l1 crossed with every word of l2 under each wordlist key both
      // share; keys holding 2 and 3 words give 6 candidates.
      for (Integer key : l1.wordlist.keySet()) {
        if (!l2.wordlist.containsKey(key)) continue;
        // add all possible cognate pairs
        List<Cognate> words1 = l1.wordlist.get(key);
        List<Cognate> words2 = l2.wordlist.get(key);
        
        for (Cognate c1 : words1) {
          for (Cognate c2 : words2) {
            pair.addPellenia(c1, c2);
           }
        }
      }
      
      numWords += pair.size();
      pairs.put(pairKey, pair);
          
    }
    
    LogInfo.logs("numWords="+numWords);
    LogInfo.logs("numLanguages="+pairs.size());
    

    ExponentialFamilyOptions opt = new ExponentialFamilyOptions();
    opt.encodingType = SequenceType.PHONEMES;
    
    /**
     * Initialize model
     */
    FeatureOptions fopt = new FeatureOptions();
    fopt.hydrophobicModeling = false;        

    
    int languagesProcessed = 0;
    int wordsProcessed = 0;
    
    for (String pairKey : pairs.keySet()) {
      ExponentialFamily fam = ExponentialFamily.createExpfam(new MaxentOptions<>(), opt, fopt, null);
      HetPairHMM hh = null;

      LanguagePair pair = pairs.get(pairKey);
      Language l1 = pair.l1, l2 = pair.l2;
      Taxon lang1 = new Taxon(l1.name), lang2 = new Taxon(l2.name);
      
      for (int iter=0; iter < numIter; iter++) {
        LogInfo.logs("iter="+iter);

        double suff = 0;
        double p = pair.getParam();
        
        for (int index = 0; index < pair.pellenia.size(); index++) {
          Pair<Cognate, Cognate> pellenia = pair.pellenia.get(index);
          
          Cognate c1 = pellenia.getFirst();
          Cognate c2 = pellenia.getSecond();
          String w1 = c1.word, w2 = c2.word; 
          
          hh = fam.getHMM(w1, w2, lang1, lang2);
          fam.addSufficientStatistics(hh, lang1, lang2); 
          
          double joint = Math.exp(hh.logSumProduct());
          
          double logpx = Math.exp(l1.logp(w1));
          double logpy = Math.exp(l2.logp(w2));

          // alpha is the posterior weight of the related case in a two-part mixture: p times the
          // HMM joint probability against 1-p times the product of the two languages' separate
          // word probabilities (logpx and logpy hold exponentiated values). With p=0.5, joint=0.02
          // and px*py=0.01, alpha=0.01/(0.005+0.01), about 0.67.
          double alpha =  p*joint / ( (1-p)*logpx*logpy + p*joint );
          
          // Only the last round stores and logs, and the break below skips its update, so the
          // stored alphas come from parameters set after the previous round.
          if (iter==numIter-1) {
            pair.storeCw1w2(c1,c2,alpha);
            LogInfo.logs("("+l1.name+", "+l2.name+")"+"("+
                alpha+","+joint+","+logpx+","+logpy+","+p+")");
            LogInfo.logs(hh.viterbi());
          }
          
          suff += alpha;
        }
        
        // With numIter = 1 no update ever runs and the alphas use the starting parameters.
        if (iter==numIter-1) break;
        // suff, the sum of this round's alphas over all candidates, is what the pair's own
        // parameter is updated from.
        pair.update(suff);
        fam.updateParameters();
      }
      
      wordsProcessed += pair.pellenia.size();
      languagesProcessed++;
      LogInfo.logs(languagesProcessed+"/"+pairs.size()+" processed.");
      LogInfo.logs(wordsProcessed+"/"+numWords+" processed.");
    }
    
    return pairs;
  }

  /**
   * Same pair sampling and per-pair EM as model1ROC, but instead of storing alphas it fills a
   * numIter-by-3 count table summed over all pairs: column 0 counts candidates whose words share a
   * groupId, column 1 those with alpha above threshold, column 2 those meeting both. For each
   * round, [2]/[1] is the share of accepted pairs that share a group and [2]/[0] the share of
   * same-group pairs accepted.
   */
  public double[][] model1(List<Language> languages) {
    double[][] pr = new double[numIter][3];
    int numLangs = languages.size();
    int numWords = 0;
    
    Hashtable<String, LanguagePair> pairs = new Hashtable<String, LanguagePair>();
    
    while (numWords < N && pairs.size() < numLangs*(numLangs-1)/2) {
      
      int l = rand.nextInt(numLangs);
      int k = rand.nextInt(numLangs);
      if (l == k) continue;
      Language l1 = languages.get(l);
      Language l2 = languages.get(k);
      
      // avoid duplicates
      String pairKey = l2.name + "_" + l1.name;
      if (pairs.containsKey(pairKey))
        continue;
      
      pairKey = l1.name + "_" + l2.name;
      if (pairs.containsKey(pairKey))
        continue;
      
      LanguagePair pair = new LanguagePair(l1, l2);
      
      for (Integer key : l1.wordlist.keySet()) {
        if (!l2.wordlist.containsKey(key)) continue;
        // add all possible cognate pairs
        List<Cognate> words1 = l1.wordlist.get(key);
        List<Cognate> words2 = l2.wordlist.get(key);
        
        for (Cognate c1 : words1) {
          for (Cognate c2 : words2) {
            pair.addPellenia(c1, c2);
           }
        }
      }
      
      numWords += pair.size();
      pairs.put(pairKey, pair);
          
    }
    

    ExponentialFamilyOptions opt = new ExponentialFamilyOptions();
    opt.encodingType = SequenceType.PHONEMES;
    
    /**
     * Initialize model
     */
    FeatureOptions fopt = new FeatureOptions();
    fopt.hydrophobicModeling = false;        

    
    for (String pairKey : pairs.keySet()) {
      ExponentialFamily fam = ExponentialFamily.createExpfam(new MaxentOptions<>(), opt, fopt, null);
      HetPairHMM hh = null;

      for (int iter=0; iter < numIter; iter++) {
        LogInfo.logs("iter="+iter);
        LanguagePair pair = pairs.get(pairKey);
        Language l1 = pair.l1, l2 = pair.l2;
        Taxon lang1 = new Taxon(l1.name), lang2 = new Taxon(l2.name);
        
        double suff = 0;
        double p = pair.getParam();
        
        for (int index = 0; index < pair.pellenia.size(); index++) {
          Pair<Cognate, Cognate> pellenia = pair.pellenia.get(index);
          
          Cognate c1 = pellenia.getFirst();
          Cognate c2 = pellenia.getSecond();
          String w1 = c1.word, w2 = c2.word; 
          
          hh = fam.getHMM(w1, w2, lang1, lang2);
          fam.addSufficientStatistics(hh, lang1, lang2); 
          
          double joint = Math.exp(hh.logSumProduct());
          
          double logpx = Math.exp(l1.logp(w1));
          double logpy = Math.exp(l2.logp(w2));

          double alpha =  p*joint / ( (1-p)*logpx*logpy + p*joint );
          
          // This count does not depend on alpha, so it is the same in every row.
          pr[iter][0] += c1.groupId == c2.groupId ? 1 : 0;
                  
          if (alpha > threshold) {
            pr[iter][1]++;
            
            if (c1.groupId == c2.groupId) {
              pr[iter][2]++;
              
              // In the last round every same-group candidate is logged, whether accepted here or
              // rejected in the else branch.
              if(iter==numIter-1) {
                LogInfo.logs("("+l1.name+", "+l2.name+")"+"("+
                    alpha+","+joint+","+logpx+","+logpy+","+p+")");
                LogInfo.logs(hh.viterbi());
              }
            }
          } else {
            
            if (iter == numIter-1 && c1.groupId==c2.groupId) {
              LogInfo.logs("("+l1.name+", "+l2.name+")"+"("+
                  alpha+","+joint+","+logpx+","+logpy+","+p+")");
              LogInfo.logs(hh.viterbi());
            }
          }
           
          suff += alpha;
        }
        
        if (iter==numIter-1) break;
        pair.update(suff);
        fam.updateParameters();
      }
    }
    LogInfo.logs("numWords="+numWords);
    
    return pr;
  }
  
  /**
   * Differs from model1 in sharing one pair-HMM family across all language pairs: each round runs
   * every pair, updating that pair's own parameter right after it, then updates the shared family
   * once, except after the last round. The count table has the same three columns as model1.
   */
  public double[][] model2(List<Language> languages) {
    double[][] pr2 = new double[numIter][3];
    
    int numLangs = languages.size();
    
    ExponentialFamilyOptions opt = new ExponentialFamilyOptions();
    opt.encodingType = SequenceType.PHONEMES;
    
    FeatureOptions fopt = new FeatureOptions();
    fopt.hydrophobicModeling = false;
    
    ExponentialFamily fam = ExponentialFamily.createExpfam(new MaxentOptions<>(), opt, fopt, null);

    HetPairHMM hh = null;

    int numWords = 0;

    Hashtable<String, LanguagePair> pairs = new Hashtable<String, LanguagePair>();
    
    while (numWords < N && pairs.size() < numLangs*(numLangs-1)/2) {
      
      int l = rand.nextInt(numLangs);
      int k = rand.nextInt(numLangs);
      if (l == k) continue;
      Language l1 = languages.get(l);
      Language l2 = languages.get(k);
      
      // avoid duplicates
      String pairKey = l2.name + "_" + l1.name;
      if (pairs.containsKey(pairKey))
        continue;
      
      pairKey = l1.name + "_" + l2.name;
      if (pairs.containsKey(pairKey))
        continue;
      
      LanguagePair pair = new LanguagePair(l1, l2);
      
      for (Integer key : l1.wordlist.keySet()) {
        if (!l2.wordlist.containsKey(key)) continue;
        // add all possible cognate pairs
        List<Cognate> words1 = l1.wordlist.get(key);
        List<Cognate> words2 = l2.wordlist.get(key);
        
        for (Cognate c1 : words1) {
          for (Cognate c2 : words2) {
            pair.addPellenia(c1, c2);
           }
        }
      }
      
      numWords += pair.size();
      pairs.put(pairKey, pair);
      
    }
    
    
    for (int iter=0; iter < numIter; iter++) {
      LogInfo.logs("iter="+iter);
      
      for (String pairKey : pairs.keySet()) {
        double suff = 0;
        LanguagePair pair = pairs.get(pairKey);
        Language l1 = pair.l1, l2 = pair.l2;
        Taxon lang1 = new Taxon(l1.name), lang2 = new Taxon(l2.name);
        double p = pair.getParam();
        
        for (int index = 0; index < pair.pellenia.size(); index++) {
          Pair<Cognate, Cognate> pellenia = pair.pellenia.get(index);
          
          Cognate c1 = pellenia.getFirst();
          Cognate c2 = pellenia.getSecond();
          
          // Candidates come from a shared wordlist key, so differing meanings are logged as an
          // error and the process exits.
          if (!c1.meaning.equalsIgnoreCase(c2.meaning)) {
            LogInfo.logs("Error in data handling!");
            System.exit(-1);
          }
          
          String w1 = c1.word, w2 = c2.word; 
          
          hh = fam.getHMM(w1, w2, lang1, lang2);
          fam.addSufficientStatistics(hh, lang1, lang2); 
          
          double joint = Math.exp(hh.logSumProduct());
          
          double logpx = Math.exp(l1.logp(w1));
          double logpy = Math.exp(l2.logp(w2));

          double alpha =  p*joint / ( (1-p)*logpx*logpy + p*joint );
          
          pr2[iter][0] += c1.groupId == c2.groupId ? 1 : 0;
                  
          if (alpha > threshold) {
            pr2[iter][1]++;
            
            if (c1.groupId == c2.groupId) {
              pr2[iter][2]++;
              
              if(iter==numIter-1) {
                LogInfo.logs("("+l1.name+", "+l2.name+")"+"("+
                    alpha+","+joint+","+logpx+","+logpy+","+p+")");
                LogInfo.logs(hh.viterbi());
              }
            }
          } else {
            
            if (iter == numIter-1 && c1.groupId==c2.groupId) {
              LogInfo.logs("("+l1.name+", "+l2.name+")"+"("+
                  alpha+","+joint+","+logpx+","+logpy+","+p+")");
              LogInfo.logs(hh.viterbi());
            }
          }
           
          suff += alpha;
        }
        
        // Unlike model1, the pair parameter is updated in the last round too, though its value is
        // not read again here.
        pair.update(suff);
      }
      
      // The family is updated after every round but the last, whose counts are already recorded.
      if(iter < numIter-1)
        fam.updateParameters();
    }
    
    LogInfo.logs("numWords="+numWords);
    
    return pr2;
  }

}
