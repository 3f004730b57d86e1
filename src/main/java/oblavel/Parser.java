/*
 * Holds a weighted grammar over a single nonterminal X, where each Rule is a token list with null
 * marking an X slot; loadParser fills ruleScores from a tab-separated file. parse runs a memoized
 * recursion that records, for a sequence and its sublists, the highest product of rule scores over
 * derivations whose rules have zero, one or two X slots. It keeps both the score and the chosen
 * AppliedRule for each entry. derivationString walks those stored choices, so it needs a prior
 * parse of the same sequence. sample builds a random sentence by drawing rules by score and
 * expanding each X slot recursively.
 */
package oblavel;

import fig.basic.Pair;
import fig.prob.SampleUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import nuts.io.IO;
import nuts.util.EasyFormat;
import nuts.util.MathUtils;

public class Parser {
  
  /**
   * Score per rule, read by score(), sample() and toString; a rule absent from the map scores 0.
   */
  private Map<Rule,Double> ruleScores;
  
  /**
   * Best derivation score per sequence or sublist, reset by each parse; keys are sublist views
   * compared by content.
   */
  private Map<List<String>,Double> bestScores;
  
  /**
   * Rule chosen for each entry of bestScores, together with the spans its X slots cover.
   */
  private Map<List<String>,AppliedRule> bestRules;
  
  /**
   * Each line must be score, tab, rule; any other column count throws, and a repeated rule keeps
   * the last score read.
   */
  public static Parser loadParser(String path) throws NumberFormatException, IOException {
    Parser p = new Parser();
    p.ruleScores = new HashMap<Rule, Double>();
    for (String line : IO.i(path)){
      String[] col = line.split("\\t");
      if(col.length != 2){
        throw new RuntimeException();
      }
      double score = Double.parseDouble(col[0]);
      Rule r = Rule.parse(col[1]);
      p.ruleScores.put(r,score);
    }
    return p;
  }
  
  /**
   * One line per rule in the score-tab-rule layout that loadParser reads, in HashMap iteration
   * order.
   */
  public String toString(){
    StringBuilder sb = new StringBuilder();
    for(Rule rule : this.ruleScores.keySet()){
      sb.append(EasyFormat.fmt(this.ruleScores.get(rule)));
      sb.append("\t");
      sb.append(rule.toString());
      sb.append("\n");
    }
    return sb.toString();
  }
  
  /**
   * Clears both memo maps so results for an earlier sentence are not reused, then returns the best
   * score for the whole sequence.
   */
  public double parse(List<String> seq){
    this.bestScores = new HashMap<List<String>, Double>();
    this.bestRules = new HashMap<List<String>, AppliedRule>();
    recurse(seq);
    return this.bestScores.get(seq);
  }
  
  
  
  /**
   * Rebuilds the derivation stored by the last parse: terminals are copied, the first X slot
   * expands span [l,m) and the second expands [p,q). For rule 'a X c' at 0.2 over [a,b,c], with
   * 'b' at 0.5, the result is '(a (b : 0.5) c : 0.1)', with numbers as formatted by
   * EasyFormat.fmt.
   */
  public StringBuilder derivationString(List<String> seq){
    StringBuilder sb = new StringBuilder();
    AppliedRule rule = this.bestRules.get(seq);
    List<String> listRep = rule.rule.getListRep();
    double score = this.bestScores.get(seq);
    sb.append("(");
    int nonTermIndex = 0;
    for(String s : listRep){
      if(s != null){
        sb.append(s);
      } else {
        if(nonTermIndex == 0){
          sb.append(derivationString(seq.subList(rule.l, rule.m)));
        } else if (nonTermIndex == 1){
          sb.append(derivationString(seq.subList(rule.p, rule.q)));
        } else {
          // A third X slot has no stored span, since recurse only builds rules with up to two.
          throw new RuntimeException();
        }
        nonTermIndex ++;
      }
      sb.append(" ");
    }
    sb.append(": "+EasyFormat.fmt(score)+")");
    return sb;
  }
  
  
  /**
   * Returns the memoized score, or takes the maximum over three candidate kinds. These are the
   * whole sequence as a slot-free rule, one span [l,m) replaced by X, and two ordered,
   * non-overlapping spans [l,m) and [p,q) replaced by X. Each candidate scores the rule score
   * times the best scores of its replaced spans. Ties keep the earlier candidate because only a
   * strictly larger value replaces max.
   */
  private double recurse(List<String> seq){
    if(this.bestScores.containsKey(seq)){
      return this.bestScores.get(seq);
    } else {
      // Baseline candidate: the whole sequence read as one terminal-only rule, which scores 0 when
      // that rule is unknown.
      AppliedRule argMax = new AppliedRule(this.rule(seq));
      double max = this.score(argMax.rule);
      
      for(int l=0; l<seq.size(); l++){
        for(int m=l+1; m<=seq.size(); m++){
          Rule rule = this.rule(seq, l, m);
          double current = this.score(rule);
          // Recursion is skipped for unknown rules, since the product would be 0 anyway.
          if(current > 0d)
            current *= this.recurse(seq.subList(l, m));
          if(current > max){
            max = current;
            argMax = new AppliedRule(rule, l, m);
          }
        }
      }
      
      // l stops before the last token and m before the end so that a second span with p >= m still
      // fits; for [a,b,c], (l,m,p,q) = (0,1,2,3) gives rule 'X b X'.
      for(int l=0; l<seq.size()-1; l++){
        for(int m=l+1; m<=seq.size()-1; m++){
          for(int p=m; p<seq.size(); p++){
            for(int q=p+1; q<=seq.size(); q++){
              Rule rule = this.rule(seq, l, m, p, q);
              double current = this.score(rule);
              if(current > 0d)
                current *= this.recurse(seq.subList(l, m));
              // The second span is only parsed while the product is still positive.
              if(current > 0d)
                current *= this.recurse(seq.subList(p, q));
              if(current > max){
                max = current;
                argMax = new AppliedRule(rule, l, m, p, q);
              }
            }
          }
        }
      }
      // Both maps are filled together so derivationString finds a rule for every sequence that has
      // a score.
      this.bestScores.put(seq, max);
      this.bestRules.put(seq, argMax);
      return max;
    }
  }
  
  /**
   * Unknown rules score 0, so they lose to any positive candidate and stop recursion under them.
   */
  private double score(Rule key){
    if(!this.ruleScores.containsKey(key))
      return 0d;
    else
      return this.ruleScores.get(key);
  }
  
  /**
   * Rule for the whole sequence with no X slot.
   */
  private Rule rule(List<String> seq){
    return new Rule(seq);
  }
  
  /**
   * Copies the tokens outside [l,m) and puts one null at l; for [a,b,c,d] with l=1 and m=3 the
   * rule is 'a X d'.
   */
  private Rule rule(List<String> seq, int l, int m){
    assert (l < m && l >= 0 && m <= seq.size());
    List<String> key = new ArrayList<String>();
    for(int i=0; i<seq.size(); i++){
      if(i < l || i >= m)
        key.add(seq.get(i));
      else if(i == l)
        key.add(null);
    }
    return new Rule(key);
  }
  
  /**
   * Works like the one-span form but with two spans. m <= p allows adjacent spans, so [a,b,c,d]
   * with (0,1,1,4) gives 'X X'.
   */
  private Rule rule(List<String> seq, int l, int m, int p, int q){
    assert (0 <= l && l < m && m <= p && p < q && q <= seq.size());
    List<String> key = new ArrayList<String>();
    for(int i=0; i<seq.size(); i++){
      if(i < l || (i >= m && i < p) || i >= q)
        key.add(seq.get(i));
      else if(i == l || i == p)
        key.add(null);
    }
    return new Rule(key);
  }
  
  /**
   * A rule plus the spans its first and second X slots cover; -1 marks an unused span, as for the
   * slot-free rule built by the one-argument constructor.
   */
  public static class AppliedRule{
    private Rule rule;
    private AppliedRule(Rule rule){
      this.rule = rule;
    }
    private AppliedRule(Rule rule, int l, int m){
      this.rule = rule;
      this.l = l;
      this.m = m;
    }
    private AppliedRule(Rule rule, int l, int m, int p, int q){
      this.rule = rule;
      this.l = l;
      this.m = m;
      this.p = p;
      this.q = q;
    }
    private int l = -1;
    private int m = -1;
    private int p = -1;
    private int q = -1;
  }
  
  /**
   * Samples ten sentences from test/grammar2 and parses each one. It prints '!!!!!!!!!' when the
   * parsed maximum is below the sampled derivation's score. It prints '*********' when another
   * derivation of the same sentence scores higher.
   */
  public static void main(String [] args) throws NumberFormatException, IOException{
    Parser p = Parser.loadParser("test/grammar2");
    Random rand = new Random();
    for(int i=0; i<10; i++){
      Pair<List<String>, Double> samp = p.sample(rand);
      System.out.println("Sentence: "+samp.getFirst());
      System.out.println("Sampled score: "+samp.getSecond());
      double bestScore = p.parse(samp.getFirst());
      System.out.println("Optimal score: "+bestScore);
      System.out.println("Optimal derivation: "+p.derivationString(samp.getFirst()));
      if(bestScore < samp.getSecond())
        System.out.println("!!!!!!!!!");
      if(bestScore > samp.getSecond())
        System.out.println("*********");
    }
  }
  
  private List<Rule> listOfRules = null;
  private double[] prs;
  
  /**
   * Recursively sample to get a derivation
   */
  public Pair<List<String>,Double> sample(Random rand) {
    // Built once on first use: the order of listOfRules fixes which index in prs belongs to which
    // rule, and the scores must pass MathUtils.isProb or the call throws.
    if (this.listOfRules == null) {
      this.listOfRules = new ArrayList<Rule>();
      this.listOfRules.addAll(this.ruleScores.keySet());
      this.prs = new double[this.listOfRules.size()];
      for (int i=0; i < this.prs.length; i+=1) {
        this.prs[i] = this.ruleScores.get(this.listOfRules.get(i));
      }
      if (!MathUtils.isProb(this.prs)) {
        throw new RuntimeException();
      }
    }
    
    // sample a rule
    Rule rule = this.listOfRules.get(SampleUtils.sampleMultinomial(rand,this.prs));
    double score = this.ruleScores.get(rule);
    
    List<String> derivation = new ArrayList<String>();
    // Each null slot is filled by an independent new sample drawn from all rules, multiplying in
    // its score; rule 'a X' at 0.4 expanded with 'b' at 0.6 yields [a, b] scoring 0.24.
    for (String symbol : rule.getListRep()) {
      if (symbol != null) {
        derivation.add(symbol);
      } else {
        // keep recursing
        Pair<List<String>,Double> subderiv = sample(rand);
        derivation.addAll(subderiv.getFirst());
        score *= subderiv.getSecond();
      }
    }
    
    return new Pair<List<String>,Double>(derivation,score);
  }

  /**
   * Token list with null for each X slot. Equality and hash follow the list contents, so rules
   * built from parsed sequences match rules loaded from the grammar file as ruleScores keys.
   */
  public static class Rule{
    private final List<String> rule = new ArrayList<String>();
    public static final String nonTerm = "X";
    /**
     * Copies the given list, so later changes to the argument do not alter the rule.
     */
    public Rule(List<String> rule){
      for(String s : rule){
        this.rule.add(s);
      }
    }
    /**
     * Counts null slots; recurse only builds rules with up to two, while sample expands any
     * number.
     */
    public int getNumberOfNonTerminals(){
      int numbNT = 0;
      for(String ruleToken : this.rule){
        if(ruleToken == null)
          numbNT = numbNT + 1;
      }
      return numbNT;
    }
    /**
     * Read-only view backed by the rule's own list.
     */
    public List<String> getListRep(){
      return Collections.unmodifiableList(this.rule);
    }
    /**
     * Splits on whitespace and turns each token equal to 'X' into a null slot; a whitespace-only
     * description yields no tokens and throws.
     */
    public static Rule parse(String description){
      String[] tok = description.split("\\s+");
      List<String> rule = new ArrayList<String>();
      if(tok.length == 0)
        throw new RuntimeException();
      for(String t : tok){
        if(t.equals(Rule.nonTerm))
          rule.add(null);
        else 
          rule.add(t);
      }
      return new Rule(rule);
    }
    /**
     * Writes null slots as 'X' joined by single spaces, the same form parse reads back.
     */
    public String toString(){
      StringBuilder ruleString = new StringBuilder();
      for(int i=0; i<this.rule.size(); i++){
        String current = this.rule.get(i);
        if(current == null)
          ruleString.append(nonTerm);
        else
          ruleString.append(current);
        if(i != this.rule.size()-1){
          ruleString.append(" ");
        }
      }
      return ruleString.toString();
    }
    @Override
    public boolean equals(Object o){
      if(this == o)
        return true;
      if(o == null)
        return false;
      if(!(o instanceof Rule))
        return false;
      Rule other = (Rule) o;
      if(this.rule != null ? !this.rule.equals(other.rule) : other.rule != null)
        return false;
      return true;
    }
    @Override
    public int hashCode(){
      return this.rule != null ? this.rule.hashCode() : 0;
    }
  }
  
}
