/*
 * Turns a parse tree with some chosen subtrees into a compact integer treelet, and scores rules
 * that pair treelets from two languages. extractRuleTreelet keeps the leaves and replaces each
 * chosen subtree by a bare nonterminal node. It also merges every other inner node into its
 * parent. RuleTreelet then flattens the result into a bracketed int array used for equality and
 * hashing. Labels are coded through the two indexers given to the constructor, and these grow as
 * new labels appear. CollapsedDPScoreFct smooths the counts fed to update with a structural prior,
 * while UniformScoreFct gives every rule 1.
 */
package sgi;

import fig.basic.Option;

import goblin.DataPrepUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nuts.util.Counter;
import nuts.util.Indexer;
import nuts.util.Tree;

public abstract class ScoreFct {
 
 private final Indexer<String> terminalIndexer;
 private final Indexer<String> nonTerminalIndexer;
 
 /**
  * These bracket markers sit at the extremes of int, so isTerminal and isNonTerm must exclude them
  * explicitly.
  */
 private static final int leftParenthesis  = Integer.MIN_VALUE;
 private static final int rightParenthesis = Integer.MAX_VALUE;
 
 public ScoreFct(Indexer<String> terminalIndexer, Indexer<String> nonTerminalIndexer) {
  this.terminalIndexer = terminalIndexer;
  this.nonTerminalIndexer = nonTerminalIndexer;
 }
 
 abstract public double score(Rule rule);
 
 public static final class CollapsedDPScoreFct extends ScoreFct {
  @Option private static double prior0NonTerm    = 1.0/3.0;
  @Option private static double prior1NonTerm    = 1.0/3.0;
  @Option private static double geometricLexParam = 0.9;
  @Option private static double priorSwap        = 0.1;
  @Option private static double alpha0           = 100000.0;
  
  private final double termUnigramPr;              // Uniform 
  private double[][] totalCounts;                  // Per lhscode
  /**
   * A rule is counted under the pair of its two lhs codes, and these codes must be smaller than
   * the nonterminal count at construction, which sizes both arrays.
   */
  private Counter<Rule>[][] counts;                // Per lhscode
  
  /**
   * Adds coeff to the rule's own count and to the total for its lhs pair, so score sees the new
   * mass right away.
   */
  public final void update(List<HierarchicalAligner.RuleMatch> rules, double coeff) {
   for (HierarchicalAligner.RuleMatch ruleMatch : rules) {
    Rule rule = ruleMatch.getRule();
    int lhsCode1 = rule.lang1.lhsCode();
    int lhsCode2 = rule.lang2.lhsCode();
    totalCounts[lhsCode1][lhsCode2] += coeff;
    counts[lhsCode1][lhsCode2].incrementCount(rule, coeff);
   }
  }
  
  @Override
  public final double score(Rule rule) {
   int lhsCode1 = rule.lang1.lhsCode();
   int lhsCode2 = rule.lang2.lhsCode();
   double count = counts[lhsCode1][lhsCode2].getCount(rule);
   double totalCount = totalCounts[rule.lang1.lhsCode()][rule.lang2.lhsCode()];
   double result = count + alpha0 * prior(rule);
   return result / (totalCount + alpha0); 
  }
  
  /**
   * The prior is a factor for lang1's nonterminal count times one geometric factor over the
   * terminals of both sides. For example, one nonterminal, two terminals in all and ten known
   * terminals give 1/3 * 0.1^2 * 0.1^2 * 0.9 = 3e-5.
   */
  private final double prior(Rule rule) {
   double result = 1.0;
   if (rule.lang1.nNonTerm == 0) {
    result *= prior0NonTerm;
   } else if (rule.lang1.nNonTerm == 1) {
    result *= prior1NonTerm;
   } else if (rule.lang1.nNonTerm == 2) {
    // Only the two-nonterminal case can be reordered, so only it pays priorSwap or 1-priorSwap.
    result *= (1.0 - prior0NonTerm - prior1NonTerm);
    result *= rule.bijection == swap? priorSwap : (1.0-priorSwap);
   } else {
    throw new RuntimeException(rule.toString());
   }
   int totalLexLen = rule.lang1.getNTerm() + rule.lang2.getNTerm();
   result *= Math.pow(termUnigramPr,     totalLexLen);
   result *= Math.pow(1.0-geometricLexParam,   totalLexLen);
   result *= geometricLexParam;
   
   return result;
  }

  @SuppressWarnings("unchecked")
  public CollapsedDPScoreFct(Indexer<String> terminalIndexer, Indexer<String> nonTerminalIndexer) {
   super(terminalIndexer, nonTerminalIndexer);
   int nNonTerm = nonTerminalIndexer.size();
   termUnigramPr = 1.0 / (terminalIndexer.size());
   totalCounts = new double[nNonTerm][nNonTerm];
   counts = new Counter[nNonTerm][nNonTerm];
   for (int i = 0; i < nNonTerm; i++) {
    for (int j = 0; j < nNonTerm; j++) {
     counts[i][j] = new Counter<Rule>();
    }
   }
  }
 }
 
 public static class UniformScoreFct extends ScoreFct {
  public UniformScoreFct(Indexer<String> terminalIndexer, Indexer<String> nonTerminalIndexer) {
   super(terminalIndexer, nonTerminalIndexer);
  }
  @Override
  public double score(Rule rule) {
   return 1.0;
  }  
 }
 
 /**
  * The root is always passed as the lhs, so the recursion returns a single node holding the
  * flattened children.
  */
 public RuleTreelet extractRuleTreelet(Tree<String> tree, List<Tree<String>> children) {
  Tree<Integer> result = extractRuleTreelet(tree, children, true).get(0);
  assert consistent(tree, children, result);
  return new RuleTreelet(result);
 }
 
 /**
  * The output yield must be the leaves outside the chosen subtrees plus one leaf for each subtree.
  * For "(a (b d (e f g)) (c h i))" with (c h i) chosen, that is 5 - 2 + 1 = 4.
  */
 private boolean consistent(Tree tree, List<Tree<String>> children, Tree out) {
  int totalSize = tree.getYield().size();
  int outSize = out.getYield().size();
  int childrenSizes = 0;
  for (Tree<String> child : children) {
   childrenSizes += child.getYield().size();
  }
  if (outSize != totalSize - childrenSizes + children.size()) throw new RuntimeException();
  return true;
 }
 
 private List<Tree<Integer>> extractRuleTreelet(Tree<String> tree, List<Tree<String>> children, boolean isLhs) {
  String label = tree.getLabel();
  boolean isTerminal = tree.isLeaf();
  // Being listed in children makes a node a nonterminal leaf, and the root counts as one through
  // isLhs.
  boolean isNonTerminal = children.contains(tree) || isLhs;
  boolean isCollapsed = !isTerminal && !isNonTerminal;

  List<Tree<Integer>> recursion = null;
  if (isCollapsed || isLhs) {
   recursion = new ArrayList<Tree<Integer>>();
   for (Tree<String> child : tree.getChildren()) {
    recursion.addAll(extractRuleTreelet(child, children, false));
   }
  }
  
  // Leaves are tested first, so a leaf that is also listed in children is coded as a terminal.
  if        (isTerminal) {
   return Collections.singletonList(new Tree<Integer>(terminal(label)));
  } else if (isNonTerminal) {
   int code = nonTerm(label);
   if (isLhs) {
    return Collections.singletonList(new Tree<Integer>(code, recursion));
   } else {
    return Collections.singletonList(new Tree<Integer>(code));
   }
  } else if (isCollapsed) {
   // An inner node that is not chosen disappears, and its results are spliced into the parent's
   // child list.
   return recursion;
  } else {
   throw new RuntimeException();
  }
  
 }
 
 private static Set<String> childrenHeads(List<Tree<String>> children) {
  Set<String> result = new HashSet<String>();
  for (Tree<String> child: children) {
   result.add(child.getLabel());
  }
  return result;
 }
 
 public static class Rule {
  private final RuleTreelet lang1;
  private final RuleTreelet lang2;
  private final Bijection bijection;
  
  public Rule(RuleTreelet lang1, RuleTreelet lang2, Bijection bijection) {
   // Both sides must have the same number of nonterminals, which lets prior read the count from
   // lang1 only.
   assert (lang1 != null) && (lang2 != null) && (bijection != null) && (lang1.nNonTerm == lang2.nNonTerm);
   this.lang1 = lang1;
   this.lang2 = lang2;
   this.bijection = bijection;
  }
   
  public boolean equals(Object o) {
   Rule other = (Rule) o;
   if (! lang1.equals(other.lang1)) return false;
   // Bijection values are compared by reference, since identity and swap are the two distinct
   // instances.
   if (bijection != other.bijection) return false;
   if (! lang2.equals(other.lang2)) return false;
   return true;
  }
  
  public int hashCode() {
   int hashCode = lang1.hashCode();
   // Folds the same three fields that equals compares, so equal rules hash alike.
   hashCode = 29 * hashCode + bijection.hashCode();
   hashCode = 29 * hashCode + lang2.hashCode();
   return hashCode; 
  }
  
  public String toString() {
   return "" + lang1 + " ||| " + lang2 + (bijection == swap? " ||| SWAPPED" : "");
  }
 }

 /**
  * The class is inner because decoding uses the enclosing object's indexers and code helpers.
  */
 public class RuleTreelet {
  
  private final int cachedHash;
   
  // A canonical linearization is represented as a list of integers, with the help of leftParanthesis and rightParenthesis.
  private final int[] canonicalLinearization;
  
  private int nTerm;
  private int nNonTerm;
  
  public int getNTerm() {
   return nTerm;
  }
  public int getNNonTerm() {
   return nNonTerm;
  }
  public int lhsCode() {
   return convertNonTerm(canonicalLinearization[0]);
  }
  
  private RuleTreelet(Tree<Integer> treelet) {
   List<Integer> canLinList = new ArrayList<Integer>();
   canonicalLinearization(treelet, canLinList);
   // The outer pair of brackets is dropped, which puts the lhs code at index 0, where lhsCode
   // reads it.
   canonicalLinearization = new int[canLinList.size()-2];
   for (int i = 1; i < canLinList.size()-1; i++) { // Not including the start/end parantheses.
    int current = canLinList.get(i);
    canonicalLinearization[i-1] = current;
    
    // Maintain invariants regarding canonical linearizations
    if (isNonTerm(current)) nNonTerm++; // the lhs is counted here too and removed below
    if (isTerminal(current)) nTerm++;
   }
   // For the example in main, this gives "a ( d ) ( f ) ( g ) ( c )", with nNonTerm 2 - 1 = 1 and
   // nTerm 3.
   nNonTerm--;
   // The array never changes after construction, so the hash is computed once.
   cachedHash = Arrays.hashCode(canonicalLinearization);
  }
  
  public boolean equals(Object o) {
   RuleTreelet other = (RuleTreelet) o;
   return Arrays.equals(canonicalLinearization, other.canonicalLinearization);
  }
  public int hashCode() {
   return cachedHash;
  }
  
  /**
   * The brackets are skipped, so nesting is not shown, and the main example prints "(a d f g c )".
   */
  public String toString() {
   StringBuilder result = new StringBuilder();
   result.append("(");
   for (int i = 0; i < canonicalLinearization.length; i++) {
    int current = canonicalLinearization[i];
    if        (current == leftParenthesis ||
               current == rightParenthesis) {
     // Nothing
    } else if (isTerminal(current)) {
     result.append(terminal(current) + " ");
    } else if (isNonTerm(current)) {
     result.append(nonTerm(current) + " ");
    } else {
     throw new RuntimeException();
    }
   }
   result.append(")");
   return result.toString();
  }
 }
 
 // Indexer convention: THE FIRST INTEGER IS THE LHS, which can never be a terminal.
 // We code terminals by 0, 1, 2, ...
 // We code nonterminals by -1, -2, ...
 
 private boolean isTerminal(int current) {
  return current >= 0 && current != leftParenthesis && current != rightParenthesis;
 }
 
 private boolean isNonTerm(int current) {
  return current  < 0 && current != leftParenthesis && current != rightParenthesis;
 }
 
 private String terminal(int current) {
  assert(isTerminal(current));
  return terminalIndexer.i2o(current);
 }
 
 private String nonTerm(int current) {
  assert(isNonTerm(current));
  return nonTerminalIndexer.i2o(convertNonTerm(current));
 }
 
 // Maps nonterminal codes -1, -2, ... to indexer positions 0, 1, ... and back
 private int convertNonTerm(int x) {
  // This mapping is its own inverse: -1 becomes 0, 0 becomes -1, -3 becomes 2, and 2 becomes -3.
  return -x-1;
 }
 
 /**
  * An unseen label is added to the shared indexer, so extraction can enlarge the vocabulary.
  */
 private int terminal(String terminal) {
  if (!terminalIndexer.containsObject(terminal)) terminalIndexer.addToIndex(terminal);
  return terminalIndexer.o2i(terminal);
 }
 
 private int nonTerm(String nonTerm) {
  if (!nonTerminalIndexer.containsObject(nonTerm)) nonTerminalIndexer.addToIndex(nonTerm);
  return convertNonTerm(nonTerminalIndexer.o2i(nonTerm));
 }
 
 /**
  * Writes the tree in preorder, wrapping each node in brackets. Two treelets therefore give equal
  * lists only when their labels and shapes match.
  */
 private static void canonicalLinearization(Tree<Integer> treelet, List<Integer> currentList) {
  currentList.add(leftParenthesis);
  currentList.add(treelet.getLabel());
  for (Tree<Integer> child : treelet.getChildren()) {
   canonicalLinearization(child, currentList);
  }
  currentList.add(rightParenthesis);
 }
 
 /**
  * An empty marker type whose only meaning is which of the two static instances a rule holds.
  */
 public static class Bijection{};
 
 public static final Bijection identity = new Bijection();
 public static final Bijection swap     = new Bijection();
 
 public static void main(String[] args) {
  ScoreFct scoreFct = new ScoreFct.CollapsedDPScoreFct(new Indexer<String>(), new Indexer<String>());
  Tree<String> tree = DataPrepUtils.lisp2tree("(a (b d (e f g)) (c h i))");
  Tree<String> st1 = (Tree<String>) tree.getChildren().get(0).getChildren().get(1);
  Tree<String> st2 = (Tree<String>) tree.getChildren().get(1);
  List<Tree<String>> sts = Arrays.asList(st2);
  System.out.println("full:"+tree.toString());
  System.out.println("s trs:"+sts);
  RuleTreelet ruletreelet = scoreFct.extractRuleTreelet(tree, sts);
  System.out.println(ruletreelet);
 }
}
