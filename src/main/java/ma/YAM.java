/*
 * Runs a multiple-alignment experiment. It loads a generated or BaliBASE corpus and builds a
 * starting ancestry tree for each entry. It then scores the Handel and Goblin aligners on held-out
 * entries by comparing each aligner's best alignment with the gold alignment, using column score
 * and sum of pairs. run() calls init(), which loads and splits the corpus and fills
 * initializations; then evaluate(true); then, when learning is on, it alternates train() and
 * evaluate(false) nEMIters times. train() stores summed Goblin sufficient statistics in
 * currentSuffStat, which hobCompileParams reads to reestimate the gap parameters, and first-round
 * Handel runs are kept in handelCache so that later Goblin runs can start from them.
 */
package ma;

import fig.basic.IOUtils;
import fig.basic.Option;
import fig.exec.Execution;

import goblin.CognateId;
import goblin.DataPrepUtils;
import goblin.DerivationTree.Derivation;
import goblin.DerivationTree.DerivationNode;
import goblin.HLParams;
import goblin.Taxon;
import goblin.TreeSamplers;
import goblin.TreeSamplers.AncestryMCMCKernelOptions;
import goblin.TreeSamplers.ForkedSampleProcessor;
import goblin.TreeSamplers.SampleProcessor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import ma.AffineGapAlignmentSampler.AlignmentSufficientStatistics;
import ma.AffineGapAlignmentSampler.DiscreteAffineGapParameters;
import ma.AffineGapAlignmentSampler.GapAlignmentParams;
import ma.AffineGapAlignmentSampler.TKFParams;
import ma.BalibaseCorpus.BalibaseCorpusOptions;
import ma.GeneratedCorpus.GeneratedCorpusOptions;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.math.MeanVar;
import nuts.math.MeasureZeroException;
import nuts.math.RejectionSampler;
import nuts.util.All2OneMap;
import nuts.util.Arbre;
import nuts.util.Tree;

/**
 * Main executable class.
 * 
 */
public class YAM implements Runnable {

  /**
   * Dataset
   */
  private BioCorpus corpus;
  /**
   * Entries whose initialization threw a RuntimeException in init(); train() and evaluate() skip
   * them.
   */
  private Set<CognateId> ignored = new HashSet<CognateId>();
  /**
   * Filled by splitCorpus only when learnType is not NO; otherwise it stays null and train() is
   * never called.
   */
  private List<CognateId> train;
  private List<CognateId> test;
  /**
   * Default TKF parameters for the corpus type, compiled at a branch length wherever concrete
   * parameters are needed: each branch's own length in compileParams, branchDiscretizationLength
   * in hobCompileParams, and BRANCH_LENGTH_USED_FOR_INIT for initializers.
   */
  private TKFParams baseParams;
  
  /**
   * Registered with Execution.run under the "rs" prefix in main, so that its options can be set
   * from the arguments.
   */
  @SuppressWarnings("unchecked")
  private RejectionSampler<Arbre<DerivationNode>> rejectionSampler = 
      new RejectionSampler<Arbre<DerivationNode>>();

  /**
   * Initialization
   */
  private Map<CognateId,Arbre<DerivationNode>> initializations = 
      new HashMap<CognateId,Arbre<DerivationNode>>();
  
  /**
   * Multiplier used by maxTime(): the time budget is the total word length over all nodes of the
   * initialization times this value, compared against elapsed milliseconds.
   */
  @Option(gloss="times total number of characters in the init")
  public int maxTimePerCharacter = 20;
  
    
  /** HMM learning options */
  public enum LearnType { NO, HOB, HL }
  /**
   * NO evaluates once with per-branch compiled parameters and puts every entry in test; HOB splits
   * branches and uses one shared parameter set that is reestimated after each train().
   */
  @Option public LearnType learnType = LearnType.HL;
  
  /**
   * Initialize with gold?
   */
  @Option public boolean useCheatInit = false;
  
  /** 
   * If true, Goblin is initialized from the best Handel alignment of the same
   * entry when one is available
   */
  @Option public boolean initUsingHandel = true;
  /**
   * When set, init reads <alnPath>/<id>.aln for each entry; init rejects it together with
   * useCheatInit.
   */
  @Option public boolean initUsingAln = true;
  @Option public String alnPath = ".";

  /**
   * Options for generating a corpus
   */
  @Option public boolean generateCorpus = false;
  
  // Which of these aligners do we want to sample with
  @Option public boolean sampleUsingHandel = true;
  @Option public boolean sampleUsingGoblin = true;

  @Option public boolean etrange = false;
  /**
   * Length of each short branch made by hobGoblinTransform, and the branch length at which HOB
   * parameters are compiled; for example, a branch of 1.0 gives (int)(1.0/0.2) = 5 added
   * ancestors.
   */
  @Option public double branchDiscretizationLength = 0.2;
  
  /** 
   * Other general options
   */
  @Option public int nEMIters = 10;
  /**
   * Fraction of entries held out for testing; with 11 entries and 0.5, testSize = (int)5.5 = 5 and
   * train gets the other 6.
   */
  @Option public double heldoutProp = 0.5;
  
  /** 
   * When annealing towards gold, start from an initialization built from the
   * gold alignment
   */
  @Option public boolean useGoldToStartAnneal = true;
  
  /** 
   * Train/test split
   */
  @Option public int goldAlignRetries = 10;
  /**
   * Seeds the shuffle in splitCorpus, so the same seed reproduces the same train/test split.
   */
  @Option public Random permutationRandom = new Random(1);
  /**
   * Shared by every ArbreInitializer built here, so changing the order of init calls changes the
   * initializations that are drawn.
   */
  @Option public Random initRandom = new Random(1);
  
  /**
   * This and the option groups below are passed to Execution.run with their own prefixes in main.
   */
  public TreeSamplers.AncestryMCMCKernelOptions sOptions = 
      new TreeSamplers.AncestryMCMCKernelOptions();
  public GoblinAlignerOptions gaOptions = 
      new GoblinAlignerOptions();
  public HandelAligner.HandelAlignerOptions hOptions = 
      new HandelAligner.HandelAlignerOptions();
  public GeneratedCorpusOptions gOptions = 
      new GeneratedCorpusOptions();
  public BalibaseCorpusOptions bOptions = 
      new BalibaseCorpusOptions();
  
  /**
   * Although not defined in a sensible way we use this branch length for the
   * other params.
   */
  public static final double BRANCH_LENGTH_USED_FOR_INIT = 1;
  
  /** 
   * Current sampling params
   */
  private AlignmentSufficientStatistics currentSuffStat = null;
  
  /**
   * To init from handel, otherwise we have to rerun all the time
   */
  private Map<CognateId,HandelAligner> handelCache = 
      new HashMap<CognateId,HandelAligner>();
  
  // ---------------------------------------------------------------------

  @Override
  public void run() {
    System.out.println();
    try {
      // Must come first: evaluate and train read corpus, test, ignored and initializations, which
      // are set only here.
      init();
      // The first round is the only one that runs Handel, which also fills handelCache for the
      // Goblin runs that follow.
      evaluate(true);
      if (learnType != LearnType.NO) {
        for (int i = 0; i < nEMIters; i++) {
          train();
          evaluate(false);
        }
      }
    } catch (Exception e) {
      // Any exception is printed rather than rethrown, so run() returns normally and the remaining
      // EM iterations are skipped.
      e.printStackTrace();
    }
  }
    
  /**
   * Initialize parameters
   */
  private void init() {
    // Gold and .aln initialization exclude each other; Handel initialization needs Handel
    // sampling, because only handelAlign fills handelCache.
    if (useCheatInit && initUsingAln) { throw new RuntimeException(); }
    if (initUsingHandel && !sampleUsingHandel) { throw new RuntimeException(); }
    
    // Load data
    if (generateCorpus) {
      corpus = new GeneratedCorpus(gOptions);
    } else {
      corpus = new BalibaseCorpus(bOptions);
    }
    // Splits before the loop; both the split and the loop use corpus.intersectedIds().
    splitCorpus();
    
    baseParams = corpus.getType().defaultTKFParams();

    // Here we change the initialization param
    for (CognateId id : corpus.intersectedIds()) {
      ArbreInitializer initializer = null;
      // The first init call is only a check: its result is discarded, but if it throws, the entry
      // is ignored before any chosen initializer runs.
      try {
        // Check that there are no initialization problems in the dataset.
        new ArbreInitializer(baseParams.compile(BRANCH_LENGTH_USED_FOR_INIT), initRandom)
          .init(DataPrepUtils.tree2arbre2(
              corpus.getTopology(id),
              corpus.getMultiAlignment(id).getSequences())
              );
          
        // Chooses the starting tree's source: the gold multi-alignment, an .aln file, or the base
        // TKF parameters compiled at BRANCH_LENGTH_USED_FOR_INIT.
        if (useCheatInit) {
          initializer = new ArbreInitializer(corpus.getMultiAlignment(id), initRandom);
        } else if (initUsingAln) {
          initializer = tryReadAlnAndCreateInitializer(id);
        } else {
          initializer = new ArbreInitializer(baseParams.compile(BRANCH_LENGTH_USED_FOR_INIT), initRandom);
        }
        
        // Only reached when both init calls succeed; an entry that fails gets no map entry and is
        // added to ignored instead.
        initializations.put(
            id, 
            initializer.init(
                DataPrepUtils.tree2arbre2(
                    corpus.getTopology(id),
                    corpus.getMultiAlignment(id).getSequences())
                    )
            );
      } catch (RuntimeException re) {
        System.err.println("Problem with: " + id + ", entry ignored. Details: " + re);
        ignored.add(id);
      }
    }
  }
  
  /**
   * Returns an initializer built from <alnPath>/<id>.aln when that file exists. A parse
   * IOException is rethrown as a RuntimeException, which init() catches to ignore the entry; a
   * missing file only warns and falls back to the base parameters.
   */
  private ArbreInitializer tryReadAlnAndCreateInitializer(CognateId id) {
    File alnFile = new File(alnPath, id.toString() + ".aln");
    if (alnFile.exists()) {
      try {
        return new ArbreInitializer(
            MultiAlignment.parseALNToMultiAlignment(alnFile.getPath(), ""),
            initRandom);
      } catch (IOException e) {
        throw new RuntimeException();
      }
    }
    System.err.println("Warning: could not use aln for " + id);
    return new ArbreInitializer(baseParams.compile(BRANCH_LENGTH_USED_FOR_INIT), initRandom);
  }
  
  private void splitCorpus() {
    if (learnType != LearnType.NO) {
      List<CognateId> all = new ArrayList<CognateId>(corpus.intersectedIds());

      // The cast truncates, so the test set never exceeds heldoutProp of the entries.
      int testSize = (int)(heldoutProp * all.size());

      // The shuffle happens before slicing, so test is the first testSize ids in random order and
      // train is the rest.
      Collections.shuffle(all, permutationRandom);
      
      // Both slices are copied into new lists so they do not stay views of the shuffled list.
      test = new ArrayList<CognateId>(all.subList(0, testSize));
      train = new ArrayList<CognateId>(all.subList(testSize, all.size()));
    } else {
      test = new ArrayList<CognateId>(corpus.intersectedIds());
    }
  }
  
  /**
   * One iteration of training.  Dispatches by model.
   */
  private void train() {
    System.out.println("Training");
    // HL returns here without collecting statistics, so currentSuffStat is left as it was.
    if (learnType == LearnType.HL) { hlTrain(); return; }
    // Accumulates statistics over all training entries of this iteration.
    AlignmentSufficientStatistics nextSuffStat = 
        new AlignmentSufficientStatistics();
    for (CognateId id : train) {
      if (!ignored.contains(id)) {
        Arbre<DerivationNode> init = initializations.get(id);
        if (useGoldToStartAnneal) {
          // With gold-start annealing, this tree is used only to size maxTime; goblinAlign builds
          // its own gold-derived start.
          init = new ArbreInitializer(corpus.getMultiAlignment(id), initRandom).init(init);
        } 
        long maxTime = maxTime(init, maxTimePerCharacter);
        System.out.println("Entry: " + id + ",\tmaxTime=" + maxTime);
        // annealToGold = true; with useGoldToStartAnneal, goblinAlign starts from the gold-derived
        // tree.
        GoblinAligner goblinAligner = goblinAlign(id, maxTime, true);
        goblinAligner.align(); // Since there is no stop criterium now
        // Adds the per-entry averages from getSuffStat(), so each training entry carries equal
        // weight however many samples it drew.
        nextSuffStat.add(goblinAligner.getSuffStat()); 
      }
    }
    // Replaced only after every entry is processed, so all entries in one pass use the previous
    // iteration's parameters.
    currentSuffStat = nextSuffStat;
  }
  
  private void hlTrain() {
    
  }
  
  /**
   * One iteration of evaluation.  Aligns using Handel (first round only) and
   * Goblin if allowed
   */
  private void evaluate(boolean firstRound) {
    System.out.println("Evaluating");
    // Each MeanVar averages one score over the non-ignored test entries.
    MeanVar handelCS = new MeanVar();
    MeanVar goblinCS = new MeanVar();
    MeanVar handelSP = new MeanVar();
    MeanVar goblinSP = new MeanVar();
    for (CognateId id : test) {
      if (!ignored.contains(id)) {
        Arbre<DerivationNode> init = initializations.get(id);
        long maxTime = maxTime(init, maxTimePerCharacter);
        System.out.println("Entry: " + id + ",\tmaxTime=" + maxTime);
        HandelAligner handelAligner = null;
        // The gold alignment is printed with tab indentation under its header line.
        System.out.println("Gold:\n\t" + corpus.getMultiAlignment(id).toString().replaceAll("\n", "\n\t"));
        // Try to save some disk time: just align once with Handel
        if (firstRound && sampleUsingHandel) {
          // handelAlign also caches the aligner, so this Goblin run and later ones for the same
          // entry can start from Handel's best alignment.
          handelAligner = handelAlign(id, maxTime);
          handelAligner.align(); // Since there is no automatic stop criterium now
          // Valid because handelAlign set the gold alignment; the scores compare the best sample
          // with gold.
          handelCS.addPoint(handelAligner.getArgmaxColumnScore());
          handelSP.addPoint(handelAligner.getArgmaxSumOfPairs());
        }
        if (sampleUsingGoblin) {
          // No annealing during evaluation: the start is the stored initialization, or Handel's
          // argmax when cached.
          GoblinAligner goblinAligner = goblinAlign(id, maxTime, false);
          goblinAligner.align(); // Since there is no automatic stop criterium now
          goblinCS.addPoint(goblinAligner.getArgmaxColumnScore());
          goblinSP.addPoint(goblinAligner.getArgmaxSumOfPairs());
        }
      }
    }
    System.out.println();
    System.out.println("System\t\tCS\t\tSP");
    if (sampleUsingGoblin) {
      System.out.println("Goblin\t\t" + goblinCS.getMean() + "\t\t" + goblinSP.getMean());
    }
    if (firstRound && sampleUsingHandel) {
      System.out.println("Handel\t\t" + handelCS.getMean() + "\t\t" + handelSP.getMean());
    }
    System.out.println();
  }
  
  // ---------------------------------------------------------------------

  private GoblinAligner goblinAlign(CognateId id, long maxTime, boolean annealToGold) {
    Map<Taxon, Double> lengths = corpus.getBranchLengths(id);

    // Here we change the initialization param
    Arbre<DerivationNode> init = annealToGold && useGoldToStartAnneal ?
        new ArbreInitializer(corpus.getMultiAlignment(id), initRandom).init(initializations.get(id)) :
        initializations.get(id);
    
    // Whether using Handel or as a standalone, Handel has some initializations  
    if (initUsingHandel) {
      // Filled only by first-round Handel runs, so a cached entry overrides the start chosen
      // above.
      HandelAligner handelAligner = handelCache.get(id);
      if (handelAligner != null) {
        init = handelInit(handelAligner, init);
      }
    }

    // Set up options
    if (learnType != LearnType.NO) init = hobGoblinTransform(init, branchDiscretizationLength, lengths);
    GoblinAligner aligner;
    if (learnType == LearnType.NO) {
      aligner = new GoblinAligner(lengths, 
          sOptions, gaOptions, 
          init, 
          compileParams(lengths));
    } else if (learnType == LearnType.HOB) {
      aligner = new GoblinAligner(lengths, 
          sOptions, gaOptions, 
          init, 
          hobCompileParams());
    } else {
      aligner = new GoblinAligner(lengths, 
          sOptions, gaOptions, 
          init, 
          hlParams());
    }
    // setGold throws if gold is already set, which is fine because each call builds a new aligner.
    aligner.setGold(corpus.getMultiAlignment(id));
    if (annealToGold) aligner.annealToGold();
    // The budget from maxTime() ends align() once this many milliseconds have passed.
    aligner.setMaxTime(maxTime);
    return aligner;
  }
  
  private Map<Taxon,GapAlignmentParams> hlParams() {
    return null;
  }

  /**
   * Discretized affine gap parameters shared by all branches, reestimated
   * from the current sufficient statistics when there are any
   */
  private Map<Taxon,GapAlignmentParams> hobCompileParams() {
    // One set of discretized affine-gap parameters, compiled from TKF at the short branch length;
    // All2OneMap hands the same object to every taxon.
    DiscreteAffineGapParameters gp = 
        DiscreteAffineGapParameters.createFromTKF(
            baseParams.compile(branchDiscretizationLength));
    // currentSuffStat stays null until the first train(), so the first evaluation uses the
    // unestimated parameters.
    if (currentSuffStat != null) {
      gp = gp.reestimate(currentSuffStat);
    }
    System.out.println("Current params: " + gp);
    return new All2OneMap<Taxon,GapAlignmentParams>(gp);
  }
  
  /**
   * Each taxon gets baseParams compiled at its own branch length, taken from the corpus map.
   */
  private Map<Taxon,GapAlignmentParams> compileParams(Map<Taxon, Double> lengths) {
    Map<Taxon,GapAlignmentParams> result = new HashMap<Taxon,GapAlignmentParams>();
    
    for (Taxon cLang : lengths.keySet()) {
      result.put(cLang, baseParams.compile(lengths.get(cLang)));
    }
    
    return result;
  }
  
  private Arbre<DerivationNode> handelInit(HandelAligner handelAligner, Arbre<DerivationNode> oldInit) {
    // Seeds the initializer with Handel's best alignment and applies it to the previous starting
    // tree.
    ArbreInitializer initializer = new ArbreInitializer(handelAligner.getArgmax(), initRandom);
    return initializer.init(oldInit);
  }
  
  private HandelAligner handelAlign(CognateId id, long maxTime) {
    // Handel's starting alignment is the one induced by the stored initialization tree.
    HandelAligner aligner = new HandelAligner(
        corpus.getTopology(id), 
        corpus.getBranchLengths(id),
        hOptions,
        MultiAlignment.inducedMultiAlignment(initializations.get(id))
        );
    aligner.setGold(corpus.getMultiAlignment(id));
    aligner.setMaxTime(maxTime);
    // Cache
    handelCache.put(id, aligner);
    return aligner;
  }

  /**
   * Main method
   *   
   */
  public static void main(String[] args) throws MeasureZeroException {
    System.out.println("Invo. Args.: " + Arrays.toString(args));
    System.out.println();
    
    YAM yam = new YAM();
    
    // Passes the arguments, yam as the Runnable, and each option object under its prefix to
    // Execution.run.
    Execution.run(args,
        yam,
        "rs", yam.rejectionSampler,
        "gao", yam.gaOptions, 
        "so", yam.sOptions,
        "ho", yam.hOptions,
        "go", yam.gOptions,
        "bo", yam.bOptions
      );    
  }

  // ---------------------------------------------------------------------
  
  public static long maxTime(Arbre<DerivationNode> initialization, long timeAllowedPerInitialCharacter) {
    // Integer.MAX_VALUE per character is returned directly as the budget instead of being scaled.
    if (timeAllowedPerInitialCharacter == Integer.MAX_VALUE) return Integer.MAX_VALUE;
    int nChars = 0;
    // Counts the words of every node, internal ancestors included, not only the leaves.
    for (Arbre<DerivationNode> node : initialization.nodes()) {
      nChars += node.getContents().getWord().length();
    }
    // Example: words of lengths 5, 5, 6 and 4 give 20 characters, and 20 × 20 = 400 milliseconds.
    return nChars * timeAllowedPerInitialCharacter;
  }
  
  /**
   * A function that splits a long branch into sequence of shorter ones
   */
  public static Arbre<DerivationNode> hobGoblinTransform(Arbre<DerivationNode> currentSample, double discreteBranchLength, 
      Map<Taxon, Double> lengths) {
    // Copies the tree recursively and gives every copied node an identity derivation of its own
    // word. Each non-root node then gets n = (int)(length / discreteBranchLength) new ancestors
    // stacked above it, named from its language plus _i, and the topmost node takes back the
    // original derivation. For length 0.5 and step 0.2, n = 2, giving the chain lang_1 → lang_0 →
    // lang.
    DerivationNode contents = currentSample.getContents();
    Arbre<DerivationNode> result = Arbre.arbre(new DerivationNode(contents.getLanguage(), contents.getWord(), id(contents.getWord())));
    
    for (Arbre<DerivationNode> children : currentSample.getChildren()) {
      result.addLeaves(
          hobGoblinTransform(children, discreteBranchLength, lengths)
          );
    }
    
    if (!currentSample.isRoot()) {
      // The length comes from the map by the node's language; a missing entry throws
      // NullPointerException on unboxing. With n = 0 nothing is added, and the copied node itself
      // gets its original derivation back.
      int n = (int) (lengths.get(contents.getLanguage()) / discreteBranchLength);
      for (int i = 0; i < n; i++) {
        Arbre<DerivationNode> temp = Arbre.arbre(
            new DerivationNode(
                new Taxon(contents.getLanguage() + "_" + i), 
                contents.getWord(), 
                id(contents.getWord())));
        // Each new node becomes the parent of the chain built so far, so the highest index ends on
        // top.
        temp.addLeaves(result);
        result = temp;
      }
      result.setContents(new DerivationNode(result.getContents().getLanguage(), result.getContents().getWord(), contents.getDerivation()));
    }
    
    return result;
  }
  
  /**
   * Maps each character to the same position in the parent, for example "abc" gives ancestors
   * [0,1,2]; a null word gives a null derivation.
   */
  public static Derivation id(String word) {
    if (word == null) return null;
    int[] ancestors = new int[word.length()];
    for (int i = 0; i < ancestors.length; i++) {
      ancestors[i] = i;
    }
    return new Derivation(ancestors, word, word);
  }
  
  public static void saveToWei(File file, Tree<String> topology, Map<Taxon,Double> branchLengths) {  
    // Writes the Newick string ended with ";" to the file.
    String wei = newick(topology, branchLengths) + ";";
    
    try {
      PrintWriter out = IOUtils.openOut(file);
      out.append(wei);
      out.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  /** The topology in Newick format, with the length of the branch above each non-root node. */
  private static String newick(Tree<String> topology, Map<Taxon,Double> branchLengths) {
    // Example: root R with leaves A (0.3) and B (0.5) gives "(A:0.3,B:0.5)R". The first child
    // opens the parenthesis because result is still empty, and a leaf gets no parentheses.
    StringBuilder result = new StringBuilder();
    for (Tree<String> child : topology.getChildren()) {
      result.append(result.length() == 0 ? "(" : ",").append(newick(child, branchLengths));
    }
    if (!topology.isLeaf()) result.append(")");
    result.append(topology.getLabel());
    // Lengths are looked up by a Taxon built from the label; a node with no entry, such as the
    // root here, gets no ":length".
    Double length = branchLengths.get(new Taxon(topology.getLabel()));
    if (length != null) result.append(":" + length);
    return result.toString();
  }
  // The pattern for matching: using .* so that we can change print
  public static final Pattern HANDEL_LL_REGEX 
  = Pattern.compile(".*LgP[(]alignment[|]tree[)][=] ([.0123456789-]+) bits.*");
  
  /**
   * Reads the log-likelihood in bits from Handel's output via the pattern's capture. Any failure
   * to extract it becomes a RuntimeException that carries the whole output, while an unparsable
   * number fails in parseDouble.
   */
  public static double getHandelLL(String string) {
    String logLLStr = null;
    try {
      logLLStr = StringUtils.selectRegex(HANDEL_LL_REGEX, string).get(0); 
    } catch (Exception e) {
      throw new RuntimeException("Bad handel output:\n" + string);
    }
    return Double.parseDouble(logLLStr);
  } 
  
  // ---------------------------------------------------------------------

  /**
   * Takes a gold alignment that can be null (for dataset without gold
   * alignment) and a guess and outputs a summary
   */
  public static String statLine(MultiAlignment guess, MultiAlignment gold, long firstStatDump, double max) {
    // Elapsed milliseconds since firstStatDump, then the scores against gold only when gold is
    // non-null, then the score. Example:
    // "time=1200,\tcolumnScore=0.8,\tsumOfPairs=0.9,\tlikelihood=-345.2".
    return 
    "time=" + (System.currentTimeMillis() - firstStatDump)  
  + (gold == null ? 
        "" :
          ",\tcolumnScore=" + gold.columnScore(guess)
  + ",\tsumOfPairs=" + gold.sumOfPairsScore(guess)
          )
  + ",\tlikelihood=" + max  
  ;
  }
  
  // ---------------------------------------------------------------------
  
  public static class GoblinAlignerOptions implements Cloneable {
    /**
     * Effectively unbounded, so align() usually stops on maxTime.
     */
    @Option public int nSamplingRounds = Integer.MAX_VALUE;
    /**
     * GoblinAligner keeps this object without cloning it, so every run draws from one shared
     * random stream.
     */
    @Option public Random samplerRandom = new Random(1);
    @Option public Random permutationRandom = new Random(1);
    @Override
    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }
  }
  
  /**
   * Shared base: a gold alignment, branch lengths and a time budget, with scoring of getArgmax()
   * against gold. The scoring methods need setGold called first and a non-null argmax.
   */
  public static abstract class IterativeTreeBasedAligner {
    protected MultiAlignment gold = null;
    protected final Map<Taxon, Double> branchLengths;
    protected long maxTime = Long.MAX_VALUE;
    
    public IterativeTreeBasedAligner(Map<Taxon, Double> branchLengths) {
      this.branchLengths = branchLengths;
    }
    
    public abstract MultiAlignment getArgmax();
    
    public abstract void align();
    
    public double getArgmaxColumnScore() {
      return gold.columnScore(getArgmax());
    }
    
    public double getArgmaxSumOfPairs() {
      return gold.sumOfPairsScore(getArgmax());
    }
    
    public void setGold(MultiAlignment gold) {
      // Gold can be set once per aligner; a second call throws.
      if (this.gold != null) throw new RuntimeException();
      this.gold = gold;
    }
    
    public void setMaxTime(long maxTime) {
      this.maxTime = maxTime;
    }
  }

  // ---------------------------------------------------------------------
  
  public static class HandelAligner extends IterativeTreeBasedAligner {
    private final MultiAlignment initialization;
    /**
     * Automatic stopping condition: stop once the alignment has stayed the
     * same for more than MAX_N_SAME consecutive rounds.
     */
    private MultiAlignment current;
    /**
     * Cloned by each HandelAligner, so later changes to the shared hOptions do not reach existing
     * aligners.
     */
    public static class HandelAlignerOptions implements Cloneable {
      @Option public int nSamplingRounds = Integer.MAX_VALUE;
      @Option public int samplesPerRound = 20;
      public Object clone() throws CloneNotSupportedException {
        return super.clone();
      }
    }
    /**
     * Counts consecutive rounds whose parsed alignment equals the previous one.
     */
    private int nSame = 0;
    public static final int MAX_N_SAME = 10;
    private final Tree<String> topology;
    private final HandelAlignerOptions options;
    
    private MultiAlignment argmax = null;
    public MultiAlignment getArgmax() {
      return argmax;
    }
    
    public HandelAligner(Tree<String> topology, Map<Taxon, Double> branchLengths, 
        HandelAlignerOptions options, MultiAlignment initialization) {
      super(branchLengths);
      this.topology = topology;
      try {
        this.options = (HandelAlignerOptions) options.clone();
      } catch (CloneNotSupportedException cnse) {
        throw new RuntimeException(cnse);
      }
      this.initialization = initialization;
      this.current = initialization;
    }
    
    /**
     * Writes the tree and the starting alignment to temp files, then each round runs the external
     * tkfalign program on them. It keeps the alignment with the highest log-likelihood and
     * overwrites the alignment file with the latest sample, so the next round continues from it.
     * It stops on maxTime or on repeated identical rounds, and the finally block deletes both temp
     * files on every return.
     */
    public void align() {
      System.out.println("Handel");
      long start = System.currentTimeMillis();
      double maxLL = Double.NEGATIVE_INFINITY;
      File wei = null;
      File initPath = null;
      try {
        wei = File.createTempFile("wei" + System.currentTimeMillis(), null);
        saveToWei(wei, topology, branchLengths);
        
        // Loop
        MultiAlignment parsed;
        initPath = File.createTempFile("fasta" + System.currentTimeMillis(), null);
        initialization.saveToMSF(initPath);
        
        for (int i = 0; i < options.nSamplingRounds; i++) {
          String result = IO.call(Baselines.tkfalign + " -s " + options.samplesPerRound 
              + " " + wei.getPath() + " " + initPath.getPath());
          
          double ll = getHandelLL(result);
          parsed = MultiAlignment.parseALNStringToMultiAlignment(
              Baselines.stock2ALN(result), "");
          // Strictly greater, so a tie keeps the earlier alignment.
          if (ll > maxLL) {
            argmax = parsed;
            maxLL = ll;
          }
          
          System.out.println(statLine(argmax, gold, start, maxLL));
          
          // Feeds this round's sample, not the best one, into the next call.
          parsed.saveToMSF(initPath);
          if (System.currentTimeMillis() - start > maxTime) return;
          // The first round is compared with the initialization; with MAX_N_SAME = 10, the loop
          // returns on the 11th identical round in a row.
          if (current.equals(parsed)) {
            if (++nSame > MAX_N_SAME) return;
          } else nSame = 0;
          current = parsed;
        }
        
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        if (wei != null) wei.delete();
        if (initPath != null) initPath.delete();
      }
    }
  }
  
  // ---------------------------------------------------------------------

  public static class MaxSampleProcessor implements SampleProcessor {
    /**
     * Keeps the highest-scoring sample and prints stat lines: every time a new best appears, and
     * otherwise at most once per interval when gold is known.
     */
    private double max = Double.NEGATIVE_INFINITY;
    private Arbre<DerivationNode> argmax = null;
    private MultiAlignment gold = null;
    
    /**
     * Minimum milliseconds between periodic stat lines.
     */
    private long interval = 10000;
    private int nSamples = 0;
    private long firstStatDump = System.currentTimeMillis();
    private long lastStatDump = System.currentTimeMillis();

    public MultiAlignment getGold() {
      return gold;
    }

    /**
     * Also resets both timers, so reported times count from when gold was set.
     */
    public void setGold(MultiAlignment gold) {
      this.gold = gold;
      this.firstStatDump = System.currentTimeMillis();
      this.lastStatDump = System.currentTimeMillis();
    }

    public Arbre<DerivationNode> getArgmax() {
      return argmax;
    }
    
    public double getMax() {
      return max;
    }
    
    @Override
    public void process(Arbre<DerivationNode> currentSample, double score, CognateId id) {
      ++nSamples;
      if (score > max) {
        argmax = currentSample;
        max = score;
      }
      // && binds tighter than ||, so this reads (gold known and interval passed) or this sample
      // ties the best; a new best is printed even without gold and is marked with "*".
      if (gold != null && System.currentTimeMillis() - lastStatDump > interval
          || max == score // so that everything before argmax is summarized
          ) {
        MultiAlignment guess = MultiAlignment.inducedMultiAlignment(currentSample);
        System.out.println(statLine(guess, gold, firstStatDump, score) 
            + "\tnSamples=" + nSamples
            + (max == score ? "\t*" : "\t")
            );
        
        lastStatDump = System.currentTimeMillis();
      }
    }
  }
  
  // ---------------------------------------------------------------------
  
  public static class CollectSuffStatProcessor implements SampleProcessor {
    private AlignmentSufficientStatistics ass = 
        new AlignmentSufficientStatistics();
    private double N = 0;

    @Override
    public void process(Arbre<DerivationNode> currentSample, double score, CognateId id) {
      // Counts samples so that getAveragedSuffStat can divide the sums by the sample count.
      N++;
      ass.add(currentSample);
    }
    
    /**
     * Copies the summed statistics into a new object and scales it by 1/N, leaving the running
     * sums unchanged.
     */
    public AlignmentSufficientStatistics getAveragedSuffStat() {
      AlignmentSufficientStatistics result = new AlignmentSufficientStatistics();
      result.add(ass);
      result.scale(1.0/N);
      return result;
    }
  }
  
  // ---------------------------------------------------------------------

  public class GoblinAligner extends IterativeTreeBasedAligner {
    private final AncestryMCMCKernelOptions options;
    private final GoblinAlignerOptions alignerOptions;
    private final Arbre<DerivationNode> initialization;
    /**
     * Exactly one of parameters and hlParams is set, depending on the constructor; isHL() checks
     * whether parameters is null.
     */
    private final Map<Taxon,GapAlignmentParams> parameters;
    private final HLParams hlParams;
    
    public GoblinAligner(Map<Taxon, Double> branchLengths, 
        AncestryMCMCKernelOptions options, GoblinAlignerOptions alignerOptions, 
        Arbre<DerivationNode> initialization, Map<Taxon,GapAlignmentParams> parameters) {
      super(branchLengths);
      this.options = options;
      this.alignerOptions = alignerOptions;
      this.initialization = initialization;
      this.parameters = parameters;
      this.hlParams = null;
    }

    public GoblinAligner(Map<Taxon, Double> branchLengths, 
        AncestryMCMCKernelOptions options, GoblinAlignerOptions alignerOptions, 
        Arbre<DerivationNode> initialization, HLParams hlParams) {
      super(branchLengths);
      this.options = options;
      this.alignerOptions = alignerOptions;
      this.initialization = initialization;
      this.parameters = null;
      this.hlParams = hlParams;
    }
    
    public boolean isHL() {
      return parameters == null;
    }

    private MaxSampleProcessor msp = null;
    private CollectSuffStatProcessor cssp = null;
    
    /**
     * Builds fresh processors on each call, so each align() starts from empty statistics. The max
     * processor takes gold when it is created, so setGold must come before align().
     */
    private SampleProcessor getProcessor() {
      ForkedSampleProcessor result = new ForkedSampleProcessor();
      msp = new MaxSampleProcessor();
      msp.setGold(gold);
      result.processors.add(msp);
      
      cssp = new CollectSuffStatProcessor();
      result.processors.add(cssp);
      
      return result;
    }
    
    /**
     * Tell the aligner to anneal towards gold
     */
    private boolean annealToGold = false;
    public void annealToGold() { annealToGold = true; }
    
    public void align() {
      System.out.println("Goblin");
      long start = System.currentTimeMillis();
      SampleProcessor processor = getProcessor();
      // Picks per-branch parameters from the HL object or from the map.
      Map<Taxon, ? extends GapAlignmentParams> params = isHL() ? hlParams.getBranchParams() : parameters;
      Arbre<DerivationNode> current = initialization;
      for (int i = 0; i < alignerOptions.nSamplingRounds; i++) {
        // Each round does one ancestry sweep from the previous sample and passes the new tree and
        // its log-likelihood to both processors.
        current = TreeSamplers.ancestrySweep(current, params, alignerOptions.samplerRandom);
        processor.process(current, TreeSamplers.logLikelihood(current, params), null);
        // The time check comes after processing, so at least one sample is recorded before a
        // return.
        if (System.currentTimeMillis() - start > maxTime) return;
      }
    }
    
    public MultiAlignment getArgmax() {
      // Needs align() to have run first, since msp is created there.
      return MultiAlignment.inducedMultiAlignment(msp.getArgmax());
    }
    
    public AlignmentSufficientStatistics getSuffStat() {
      // Per-sample average of this run's statistics, built by the CollectSuffStatProcessor created
      // in align().
      return cssp.getAveragedSuffStat();
    }
  }
}
