/*
 * Models RNA folding as a continuous-time Markov chain over dot-bracket secondary structures,
 * where each move adds or removes one base pair, and estimates the chance of being in a target
 * structure at a given time. Rates come from fixed Boltzmann-style factors, from energy
 * differences computed by the external RNAeval program, or from a subset file that makeStateSpace
 * reads into static lists. main parses options, loads that subset when asked, then compares a
 * matrix-exponential value with forward CTMC sampling and importance sampling over growing
 * particle counts. It writes everything to one text file.
 */
package conifer.rna;

import conifer.ssm.BirthDeathExperiment;
import conifer.ssm.ImportanceSampler;
import conifer.ssm.SimplePotentialExperiments;

import fig.basic.LogInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import nuts.util.Counter;

public class RNAMove {
  
  /**
  * To run with and without RNAeval, changed by command options
  */
  static boolean useRNAeval = false;

  /**
  * RNA element that saves neighbor's sequence and structure along with its properties (rate, edit distance, and energy)
  * Implements equals and hashCode methods to serve as a hash key in our matrix
  */
  public static class Neighbor {
    /**
     * Nucleotide sequence the structure belongs to; the constructor stores the caller's array
     * itself, so the neighbors built from one state share it.
     */
    char [] sequence;
    /**
     * Dot-bracket structure of this state; it is the only field used by equals and hashCode, so
     * two Neighbors with the same brackets are one key in a Counter even if their rates or
     * energies differ.
     */
    char [] neighbor;
    double energy;
    double rate;
    int distance;
    /**
     * Set by getEditDistance: true when this structure is farther from the target than the current
     * structure.
     */
    boolean doesIncrease;

    Neighbor(char [] seq, char [] n){
      this.sequence = seq;
      this.neighbor = n;
    }

    public int size(){
      return neighbor.length;
    }

    public String toString(){
      String s = new String();
      for (int c = 0; c < neighbor.length; c++){
        s += neighbor[c];
      }
      return s;
    }

    public boolean equals(Object obj){
      if (obj == "___TARGET___") return false;
      return Arrays.equals(((Neighbor)obj).neighbor,this.neighbor);
    }

    public int hashCode(){
      return Arrays.hashCode(this.neighbor);
    }
  }

  /**
  * RNA element used to match parentheses when scanning a structure
  * Saves an element of structure along with its position in a vector
  */
  public static class QueueItem {
    char element;
    /**
     * Index of the opening bracket in the structure, used to find the partner when the matching
     * ')' is reached.
     */
    int position;

    QueueItem(char e, int p){
      this.element = e;
      this.position = p;
    }
  }

  /**
  * The RNA process giving the transition rates between neighboring structures
  * Implements SparseProcess for SimplePotentialExperiments.java, model interface
  */
  public static class RNAProcess implements SimplePotentialExperiments.SparseProcess<Neighbor>, BirthDeathExperiment.Process<Neighbor> {      
    
    // calculate the rates
    public Counter<Neighbor> rates(Neighbor point) {
      // A fresh RNAMove with a null target is built per call, so no neighbor list carries over
      // between calls; the structure must be assigned before enumerateNeighbors because that
      // method reads this.structure.
      RNAMove m = new RNAMove(point.sequence, null);
      m.structure = point.neighbor;
      m.enumerateNeighbors(point.sequence);
      
      // With RNAeval enabled, the default rates set during enumeration are replaced by
      // energy-based rates; if the external call fails, the defaults remain.
      if (useRNAeval){
        m.getEnergies();
      }
      
      Counter<Neighbor> c = new Counter<Neighbor>();
      for (Neighbor n : m.neighbors){
        double ex = n.rate;
        c.setCount(n, ex);
      }
      
      return c;
    }

    // sum up the rates
    public double holdRate(Neighbor x) {
      Counter<Neighbor> c = rates(x);
      // Total outgoing rate of x; the neighbor set is enumerated again on every call, repeating
      // the work of rates.
      return c.totalCount();
    }

    // compute the transition probabilities
    public double transitionProbability(Neighbor x, Neighbor y) {
      Counter<Neighbor> c = rates(x);
      double z = c.totalCount();
      // Rate to y divided by the total rate out of x, so the probabilities over all enumerated
      // neighbors sum to one.
      return c.getCount(y) / z;
    }

    /**
     * Always throws, so only the rate-based methods of this process can be used.
     */
    public Neighbor sample(Random rand, Neighbor x) {
      // this model produces finite transitions, no need to sample
      throw new RuntimeException();
    }
    
  }

  /** sequence and target structure */
  RNAMove(char [] sequence, char [] target){
    // The structure field is not set here and stays null until assigned, and enumerateNeighbors
    // needs it.
    this.sequence = sequence;
    this.target = target;
  }

  /**
  * Finds all the base pairs, removes each one in turn then adds the 1BP neighbor to the neighbors variable as a neighbor structure
  * Runs in  O(n) where n is the length of the structure
  */
  public void removeOneBp(char [] sequence, char [] structure){
    List <QueueItem> queue = new ArrayList<QueueItem>();
    
    // Scans left to right keeping open-bracket positions on a stack; each ')' pops its partner, so
    // the structure must be balanced or queue.get(-1) throws.
    for (int c = 0; c < structure.length; c++){
      if (structure[c] == '('){
        QueueItem i = new QueueItem('(', c); 
        queue.add(i);
      }
      else if (structure[c] == ')'){
        int last = queue.size() - 1;
        QueueItem i = queue.get(last);
        queue.remove(last);
        char [] s = new char[structure.length];
        for (int d = 0; d < structure.length; d++){
          s[d] = structure[d];
        }
        s[i.position] = '.';
        s[c] = '.';
        
        Neighbor obpn = new Neighbor(sequence, s);
        // Removal rate is exp(1/(2*rhoT)) for every pair; with rhoT about 0.6163 at the default 37
        // degrees this is about 2.25. rhoT is computed once from temp's initial value, so changing
        // temp later does not change it.
        obpn.rate = Math.exp(1 / (2 * rhoT));

        neighbors.add(obpn);
      }
    }
  }

  /**
  * Helper function for addOneBp(), calculates all possible complementary bases from the independent indexes then adds them to the neighbors variable as a neighbor structure
  */
  public void makeOneBp(char [] sequence, char [] structure, int b, int c){
    int indexCount = 0;
    // First pass counts the unclaimed positions strictly between b and c so the index array can be
    // sized.
    for (int a = b + 1; a < c; a++){
      if (usedIndexes[a] == 0){
        indexCount++;
      }
    }
    int [] indexes = new int [indexCount];
    int x = 0;
    // Second pass claims those positions. Because addOneBp calls this as each pair closes, inner
    // pairs run first and claim their own interior, leaving an outer pair only the unpaired
    // positions of its own loop. For '((..))', pair (1,4) claims 2 and 3 and marks 1 and 4, pair
    // (0,5) then finds 1 to 4 all claimed, and the exterior call finds nothing.
    for (int a = b + 1; a < c; a++){
      if (usedIndexes[a] == 0){
        usedIndexes[a] = 1;
        indexes[x] = a;
        x++;
      }
    }
    // Guards the exterior call, where b is -1 and c is the length, from indexing outside
    // usedIndexes; for a real pair the endpoints are marked so enclosing regions skip them.
    if (0 <= b && c <= structure.length){
      usedIndexes[b] = 1;
      usedIndexes[c] = 1;
    }
    
    for (x = 0; x < indexes.length; x++){
      for (int y = x+1; y < indexes.length; y++){
        // Every pair of claimed positions, x before y, is tested; the allowed pairings are A-U,
        // C-G, G-C, G-U, U-A and U-G. Bases are compared as uppercase letters, with no minimum
        // distance between them.
        boolean isLegal = false;
        if (sequence[indexes[x]] == 'A'){
          if (sequence[indexes[y]] == 'U'){
            isLegal = true;
          }
        }
        else if (sequence[indexes[x]] == 'C'){
          if (sequence[indexes[y]] == 'G'){
            isLegal = true;
          }
        }
        else if (sequence[indexes[x]] == 'G'){
          if (sequence[indexes[y]] == 'C'){
            isLegal = true;
          }
          if (sequence[indexes[y]] == 'U'){
            isLegal = true;
          }
        }
        else if (sequence[indexes[x]] == 'U'){
          if (sequence[indexes[y]] == 'A'){
            isLegal = true;
          }
          if (sequence[indexes[y]] == 'G'){
            isLegal = true;
          }
        }
        if (isLegal){
          char [] s = new char[structure.length];
          for (int d = 0; d < structure.length; d++){
            s[d] = structure[d];
          }
          s[indexes[x]] = '(';
          s[indexes[y]] = ')';
          Neighbor obpn = new Neighbor(sequence, s);
          // Addition rate is exp(-1/(2*rhoT)), about 0.444 at the default temperature, the
          // reciprocal of the removal rate.
          obpn.rate = Math.exp(-1 / (2 * rhoT));
          neighbors.add(obpn);
        }
      }
    }
  }

  /**
  * Calls makeOneBp() to add the 1bp possible neighbors inside each loop region and in the exterior region
  */
  public void addOneBp(char [] sequence, char [] structure){
    // Reset on every call because makeOneBp both reads and writes these marks; stale marks would
    // hide positions from every region.
    this.usedIndexes = new int[structure.length];
    List <QueueItem> queue = new ArrayList<QueueItem>();
    
    for (int c = 0; c < structure.length; c++){
      if (structure[c] == '('){
        QueueItem i = new QueueItem('(', c); 
        queue.add(i);
      }
      else if (structure[c] == ')'){
        int last = queue.size() - 1;
        QueueItem i = queue.get(last);
        queue.remove(last);
        // Pairs are handled in order of their closing bracket, which puts inner pairs before the
        // pairs enclosing them.
        this.makeOneBp(sequence, structure, i.position, c);
      }
    }
    // The exterior region runs last so it only receives positions not claimed by any pair.
    this.makeOneBp(sequence, structure, -1, structure.length);
  }

  /**Enumerate neighbors who are 1 base pair away from the current secondary structure (neighbors) with their rates */
  /**Can enumerate neighbors two different ways. 
   * 1) Use all possible secondary structures that are 1bp away 
   * 2) Use a subset of secondary structures read from a file, with their adjacency matrix in subsetPairs
   * 
   * If the option of -rs is not set, the first method is completed, otherwise, the second method is completed
   * Assumes that the sequence and structure are in all caps
   */
  public void enumerateNeighbors(char [] sequence){
    if (readSubset){
      //use the given subset      
      int index = subsetStrs.indexOf(new Neighbor(sequence, this.structure));
      for (int i = 0; i < subsetPairs.length; i++){
        // Row index of the current structure lists its allowed moves; the loop bound uses the row
        // count, which equals the column count for the square matrix built by makeStateSpace.
        if (subsetPairs[index][i]==1){ 
          //1 = update move
          Neighbor n = subsetStrs.get(i);          
          // Favours moves to lower energy: with energies -1.0 and -2.0 the rate is exp(1/1.2325),
          // about 2.25. The Neighbor objects come from the shared static list, so this write
          // replaces any rate an earlier call stored on the same object.
          double rate = Math.exp((subsetStrs.get(index).energy - n.energy) / (2 * rhoT));
          n.rate = rate;
          this.neighbors.add(n);         
        }
      }      
      
    }
    else {
      // have come up with all possible structures w 1bp
      this.removeOneBp(sequence, this.structure);
      this.addOneBp(sequence, this.structure);
    }
  }

  /**
  * Parses an energy from an RNAeval output line.  
  * Takes the part of the line after the structure, drops the parentheses, trims whitespaces and converts to a double.
  * Handles for negative energies. 
  * returns double "energy"
  */
  public double parseEnergy(String strLine){
    String strEnergy = "";
    // Skips the first sequence.length characters, the structure echoed by RNAeval, and keeps the
    // rest without parentheses. For a 7-base sequence the line '((...))  ( -1.20)' leaves '
    // -1.20', which trims and parses to -1.2.
    for (int c = sequence.length; c < strLine.length(); c++) {
        char ch = strLine.charAt(c);
        if (ch != '(' && ch != ')') { //ignore parentheses
            strEnergy += ch;
        }
    }
    // A remainder that is not a number throws NumberFormatException, which getEnergies catches.
    return Double.parseDouble(strEnergy.trim());
  }  

  /**
  * Calculates energies using RNAeval for each neighbor and current structure
  * Runtime: 0(n) where n is the length of the structure + O(# of neighbors)
  * Saves current energy and current neighbor's energy in this.energy and this.neighbors[i].energy respectively
  * Any exception is caught and its message printed
  */
  public void getEnergies(){ 
    Runtime r = Runtime.getRuntime();

    try {
      // path is prefixed to the program name as is, so a directory needs its trailing separator;
      // -T passes temp.
      Process p = r.exec(this.path+"RNAeval -T " + temp);
      
      OutputStream outHere = p.getOutputStream();
      // The input is written on its own thread while the output is read below, so that neither
      // process waits on a full pipe.
      new Thread(() -> {
        try {
          for (int c = 0; c < this.sequence.length; c++){
            outHere.write(this.sequence[c]);
          }
          outHere.write((int)'\n');
          for (int c = 0; c < this.structure.length; c++){
            outHere.write(this.structure[c]);
          }
          outHere.write((int)'\n');
          for (int i = 0; i < neighbors.size(); i++){
            Neighbor n = this.neighbors.get(i);
            for (int c = 0; c < this.sequence.length; c++){
              outHere.write(this.sequence[c]);
            }
            outHere.write((int)'\n');
            String line = n.toString() + "\n";
            outHere.write(line.getBytes());
          }
          // Input is a sequence line and a structure line for the current structure and then for
          // each neighbor in list order, ended by a line holding '@'.
          outHere.write((int)'@');
          outHere.write((int)'\n');
          // Closing the stream lets the process see the end of its input.
          outHere.close();
        } catch (IOException e) {
          System.out.println("Error: " + e.getMessage());
        }
      }).start();

      BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String strLine;
      // Output is read in the same order, two lines per structure: the first is skipped and the
      // energy is parsed from the second, so energies line up with neighbors only when the output
      // keeps that order.
      if ((strLine = in.readLine()) != null){
        if ((strLine = in.readLine()) != null){
          this.energy = parseEnergy(strLine);
        }
      }
      for (int i = 0; i < neighbors.size(); i++){
        Neighbor n = this.neighbors.get(i);
        if ((strLine = in.readLine()) != null){
          if ((strLine = in.readLine()) != null){
            n.energy = parseEnergy(strLine);
            // Same energy-difference rate as in subset mode; if the output ends early, the
            // remaining neighbors keep their enumeration rates.
            double rate = Math.exp((this.energy - n.energy) / (2 * rhoT));
            n.rate = rate;
          }
        }
      }
      in.close();
    } catch (Exception e) {
        System.out.println("Error: " + e.getMessage());
    }
  }

  /**
  * Potential over Neighbor states
  * uses editDistance to calculate the distance of the neighbor move to the target
  */
  public static class RNAPot implements SimplePotentialExperiments.Potential<Neighbor> {  
    public double get(Neighbor proposed, Neighbor target) {
      // The int distance is widened to double and returned as the potential; lower means closer to
      // the target.
      return editDistance(proposed.neighbor, target.neighbor);
    }
  }

  /**runs in o(n) where n is the length of the structure */
  public int editDistance(char nstruct[]){
    return editDistance(nstruct, this.target);
  }

  /** Calculates the Edit distance from the moved to structure to the target structure
  * 
  *  If base pairs locations different from target, then distance += 2
  *  Else if base pair does not exist at a location in the other secondry structure that has a base pair there, then distance++
  */
  public static int editDistance(char nstruct[], char[]target){
    int distance = 0;
    List <QueueItem> targetQueue = new ArrayList<QueueItem>();
    List <QueueItem> neighborQueue = new ArrayList<QueueItem>();
    int tb; //target index start of base pair
    int tc; //target index of end base pair
    int nb;
    int nc;
    // Both structures are scanned in step over target's length, each with its own stack, so
    // nstruct must be at least as long as target and both must be balanced.
    for (int c = 0; c < target.length; c++){
      // Reset at every position so only pairs closing exactly at c are compared.
      tb = -1;
      tc = -1;
      nb = -1;
      nc = -1;
      if (target[c] == '('){
        QueueItem i = new QueueItem('(', c);
        targetQueue.add(i);
      }
      else if (target[c] == ')'){
        int last = targetQueue.size() - 1;
        QueueItem i = targetQueue.get(last);
        targetQueue.remove(last);
        tb = i.position;
        tc = c;
      }
      if (nstruct[c] == '('){
        QueueItem i = new QueueItem('(', c);
        neighborQueue.add(i);
      }
      else if (nstruct[c] == ')'){
        int last = neighborQueue.size() - 1;
        QueueItem i = neighborQueue.get(last);
        neighborQueue.remove(last);
        nb = i.position;
        nc = c;
      }
      // Target '(..)' against '.(.)' closes (0,3) and (1,3) at position 3 with different starts,
      // adding 2. Target '(..).' against '.(..)' closes (0,3) alone at 3 and (1,4) alone at 4,
      // adding 1 each, also 2.
      if ((tb != -1 && tc != -1) && (nb != -1 && nc != -1)){
        //have both a full pair in target and neighbor, need to check they match
        if ((tb != nb) || (tc != nc)) distance += 2;
      }
      else if (tb != -1 && tc != -1){
        //there was a fullpair in target but not neighbor
        distance++;
      }
      else if (nb != -1 && nc != -1){
        //there was a full pair in neighbor but not in target
        distance++;
      }
    }
    return distance;
  }

  /** Computes the edit distance of the current structure and of each neighbor to the target, and whether a move increases it */
  public void getEditDistance(){
    this.distance = this.editDistance(this.structure);
    System.out.println("current dist: "+this.distance);
    for (int ni = 0; ni < neighbors.size(); ni++){
      Neighbor n = this.neighbors.get(ni);
      n.distance = this.editDistance(n.neighbor);
      // Equal distance counts as not increasing.
      if (this.distance < n.distance){
        n.doesIncrease = true;
      }
      else {
        n.doesIncrease =false;
      }
    }
  }

  /** Finds all neighbors 1 base pair move away, their energies and their edit distances to the target structure **/
  public void makeMove(char [] sequence, char [] structure){
    // Cleared first because enumerateNeighbors appends; energies need the enumerated list, and the
    // distance step reads this.target, which must be set.
    neighbors.clear();
    enumerateNeighbors(sequence);
    getEnergies(); 
    getEditDistance();   
  }

  /**
   * Performs proposed number of samples as a CTMC and
   * counts how many of them are in the target at the final time
   *
   */
  public static class CTMC_sampling {
    public int samples = 10;
    // Seeded once per instance, so repeated calls on one instance draw new trajectories.
    private final Random rand = new Random(1);

    /** Simulates the CTMC from the start structure for the given time, once per sample,
     * and counts the samples whose state at the final time is the target
     *
     * @param seq - start nucleotide sequence
     * @param start - start seq structure
     * @param target - target seq structure
     * @param time - total time of sampling
     * @return number of samples that end in the target
     */
    public double getSamples(char [] seq, char [] start, char [] target, double time){
      double t = 0.0;
      double sum_probs = 0.0;
      double reach_tg = 0.0;
      Neighbor current = new Neighbor (seq, start);
      Neighbor tg = new Neighbor (seq, target);

      RNAProcess rp = new RNAProcess();
    
      for (int counter = 0; counter < this.samples; counter++){
        t = 0.0;
        current = new Neighbor (seq, start);
        tg = new Neighbor (seq, target);
        
        // Each step picks the next structure and a holding time until the clock passes time; every
        // visited state needs at least one neighbor, otherwise total_rate is zero and the clock
        // never advances.
        while (t < time){
          Counter<Neighbor> c = rp.rates(current);//move nodes
          double total_rate = c.totalCount();
          sum_probs = 0.0;
          double r = rand.nextDouble();
          Iterator<Neighbor> it = c.iterator();
          while(it.hasNext()){
            Neighbor nb = it.next();
            // Inverse-CDF choice over the Counter's iteration order; if rounding leaves the final
            // sum just below r, nothing is chosen and the step is drawn again.
            sum_probs += c.getCount(nb)/total_rate;
            if ( r <= sum_probs) {
              // exponential holding time with the total rate
              t += Math.log(1.0 / rand.nextDouble()) / total_rate;
              // Uses the state before the jump: if this holding time carries the clock past time,
              // that state is the one occupied at the final time, so a sample counts only when it
              // is the target.
              if (current.equals(tg) && t >= time) { 
                reach_tg += 1; 
              }
              current = new Neighbor (seq, nb.neighbor);
              break;
            }
          }
        } 
      }   
      return reach_tg;
    }
  }

  /** Reads a subset of the state space from a file.
  * The file has n lines "structure energy" followed by n lines of n 0/1 entries,
  * the adjacency matrix of the structures, where n is half the number of lines in the file.
  *
  * initializes the static subsetStrs with the structures and subsetPairs with the adjacency matrix,
  * with each row and column representing the index of each state
  */
  public static void makeStateSpace(char [] seq, String file_name){
    try {
      // The line count, a last line without a newline included, is halved by integer division, so
      // a 6-line file gives 3 structures and a 3-by-3 matrix.
      int subset_size = Files.readAllLines(new File(file_name).toPath()).size()/2;
      subsetStrs = new ArrayList<Neighbor>();
      Scanner input = new Scanner(new File(file_name));
      int line_number = 0;
      // The first subset_size lines are 'structure energy' pairs split on whitespace, stored in
      // file order so their list positions are the matrix indexes.
      while (line_number < subset_size){
        String [] str_eg = input.nextLine().split("\\s+");
        line_number += 1;
        Neighbor str = new Neighbor (seq, str_eg[0].toCharArray());
        str.energy = Double.parseDouble(str_eg[1]);
        subsetStrs.add(str);
      }
      subsetPairs = new int [subset_size][subset_size];
      // Remaining lines become matrix rows at index line_number - subset_size. hasNext tests for
      // tokens, so trailing blank lines end the loop. Any parse or bounds error is caught below
      // and leaves the static fields partly filled.
      while (input.hasNext()){
        String [] pairs = input.nextLine().trim().split("\\s+");
        for (int i = 0; i < pairs.length; i++) {
          subsetPairs[line_number-subset_size][i] = Integer.parseInt(pairs[i]);
        }
        line_number += 1;
      }
    } catch (Exception e) {
        System.out.println("Error: " + e.getMessage());
    }  
  }

  /** For playin around with a 9 length test case */
  public static void testcase (String [] args){
    // Fixed 9-base sequence CCCAAAGGG with a three-pair hairpin as target, starting from main's
    // default start structure.
    char [] s = {'C','C','C','A','A','A','G','G','G'};
    char [] t = {'(','(','(','.','.','.',')',')',')'};
    RNAMove m = new RNAMove(s,t);
    m.structure = new char [] {'.','.','(','.','.','.','.',')','.'};
    RNAMove.Neighbor k = new RNAMove.Neighbor(s, m.structure);
    System.out.println("Structure: "+k);
    System.out.println();
    System.out.println("1BP Neighbors:");
    m.enumerateNeighbors(s);
    m.getEnergies();
    m.getEditDistance();
    
    for (int c = 0; c < m.neighbors.size(); c++){
    }
  }

  /** Main method for inputting parameters */
  public static void main(String[] args) {
    // Defaults: sequence CCCAAAGGG, target '(((...)))', start '..(....).', time 10, no RNAeval, no
    // CTMC sampling, 20 replicates.
    useRNAeval = false;
    path = "";
    double time = 10.0;
    char [] s = {'C','C','C','A','A','A','G','G','G'};
    char [] t = {'(','(','(','.','.','.',')',')',')'};
    char [] x = {'.','.','(','.','.','.','.',')','.'};

    // Don't run time consuming CTMC by default
    boolean ctmc_sampling = false;

    // for naming outputfile
    String RNA_name = "";

    String subsetFile = "";

    // Default replicate for standard deviation calculation
    int replicate = 20;

    // Options with a value read args[i+1], so such an option as the last argument throws; every
    // token, value tokens included, is also tested as an option.
    for (int i = 0; i<args.length; i++){
      if (args[i].equals("-r")){
        useRNAeval = true;
      }
      if (args[i].equals("-p")){
        path = args[i+1];
      }
      if (args[i].equals("-seq")){
        s = args[i+1].toCharArray();
      }
      if (args[i].equals("-start")){
        x = args[i+1].toCharArray();
      }
      if (args[i].equals("-target")){
        t = args[i+1].toCharArray();
      }
      if (args[i].equals("-time")){
        time = Double.parseDouble(args[i+1]);
      }
      // Parameter to turn on CTMC sampling
      if (args[i].equals("-ctmc")) {
        ctmc_sampling = true;
      }
      if (args[i].equals("-name")) {
        RNA_name = args[i+1];
      }  
      
      // Replicate 
      if (args[i].equals("-rep")){
        replicate = Integer.parseInt(args[i+1]);
      }
      if (args[i].equals("-rs")){
        readSubset = true;
        subsetFile = args[i+1];
      }
      
    } 
    // Create state space from the subset file and store it in the static variables
    if (readSubset){
      makeStateSpace(s, subsetFile);
      
    }
    RNAProcess sp = new RNAProcess();
    SimplePotentialExperiments.Potential<RNAMove.Neighbor> potential = new RNAPot();
    SimplePotentialExperiments.PotPropOptions opt = new SimplePotentialExperiments.PotPropOptions();
    // Stop probability falls with time and is floored at 0.25: time 10 gives 1 - 10/16 = 0.375,
    // and any time of 12 or more gives 0.25.
    opt.stopPr = Math.max(0.25, 1 - time/16);// use time here
    opt.greed = 2./3.;
    opt.automatic = false;

    SimplePotentialExperiments.PotProposal<RNAMove.Neighbor> pp = new SimplePotentialExperiments.PotProposal<RNAMove.Neighbor>(sp, potential, opt);
    
    Neighbor nx = new Neighbor (s,x);
    Neighbor nt = new Neighbor (s,t);

    System.out.println("nx:" + nx + " nt: " + nt);

    StringBuffer output = new StringBuffer();
    StringBuffer output_time = new StringBuffer();
    StringBuffer output_rep = new StringBuffer();
    StringBuffer output_var = new StringBuffer();

    // Get Matrix exponential value
    RNAmexp m = null;
    if (readSubset){
      System.out.println("subsetFile: "+subsetFile);
      m = new RNAmexp(useRNAeval, readSubset, subsetFile);
    }
    else { 
      m = new RNAmexp(useRNAeval);
    }
  
    m.makeMatrix(nx, time);
    // Takes the entry whose row is nx's index and whose column is nt's index in m.map; it becomes
    // the first line of output.
    double mexp_value = m.expm().get(m.map.get(nx), m.map.get(nt)); 
    System.out.println("nx_index: "+m.map.get(nx)+ " nt_index: "+m.map.get(nt)+" Matrix exponential value:" + mexp_value);  
    output.append(mexp_value + "\n");

    /*************** CTMC SAMPLING *********************/
    int count = 0;

    // numbers of particles to try
    int[] repeat = {5, 25, 125, 625, 3125, 15625};
    
    if (ctmc_sampling) {
      // Particle counts grow by powers of 5; count marks the last one so it is written without a
      // trailing separator.
      for (int nPart: repeat) {
        count += 1;
        LogInfo.track("\nnPart = " + nPart + "\n");
        double mean_ctmc = 0;
        long a = System.nanoTime();
        CTMC_sampling fs = new CTMC_sampling();
        fs.samples = nPart;
        for (int rep_ctmc = 0; rep_ctmc < replicate; rep_ctmc++) {
          LogInfo.track("replicate " + rep_ctmc, true);
          double norm_ctmc = fs.getSamples(s, x, t, time); 
          output_rep.append(norm_ctmc/nPart);
          if (rep_ctmc < replicate - 1){
            output_rep.append(", ");
          }
          // Each replicate contributes the fraction of its samples at the target at the final
          // time; the mean of these fractions is the CTMC estimate.
          mean_ctmc += norm_ctmc/nPart;
          LogInfo.end_track();
        }
        output_rep.append("\n");
        long b = System.nanoTime();
        double z_ctmc = mean_ctmc/replicate;
        
        // Bernoulli variance for ctmc
        double var_fs = z_ctmc * (1 - z_ctmc);
        // The variance above is that of one Bernoulli sample at the mean p, p(1-p): p = 0.2 gives
        // 0.16.
        LogInfo.logsForce("Z_ctmc_ave = " + z_ctmc);

        // Times are whole milliseconds per replicate, since the long conversion is divided by the
        // int replicate count.
        if (count != repeat.length) {
          output.append(z_ctmc + ", "); 
          output_var.append(var_fs + ", ");
          output_time.append(TimeUnit.MILLISECONDS.convert(b-a, TimeUnit.NANOSECONDS)/replicate + ",  ");
        } else {
          output.append(z_ctmc);
          output_var.append(var_fs);
          output_time.append(TimeUnit.MILLISECONDS.convert(b-a, TimeUnit.NANOSECONDS)/replicate);
        }
        LogInfo.end_track();
      }
      output.append("\n");
      output_time.append("\n");
      output_var.append("\n");
    }

    count = 0;
    /*************** IMPORTANCE SAMPLING *********************/
    for (int nPart: repeat) {
      count += 1;
      LogInfo.track("nPart = " + nPart);
      ImportanceSampler<Neighbor> is = new ImportanceSampler<Neighbor>(pp, sp);
      is.nParticles = nPart;
      double mean = 0;
      double var_is = 0;
      long a = System.nanoTime();
      for (int rep = 0; rep < replicate; rep++) {
        LogInfo.track("replicate " + rep, true);
        // Each call returns weighted paths from nx to nt; the total weight over nPart particles
        // gives the estimate norm/nPart.
        Counter<List<Neighbor>> samples = is.sample(nx, nt, time);
        double norm = samples.totalCount();
      
        // Variance of the weights
        double expected_norm = norm/nPart;
        double variance = 0; 
        // Squared deviation of each particle's weight from the mean weight, divided by nPart
        // afterwards.
        for(double weight : is.weights) {
          variance += Math.pow(weight-expected_norm,2);
        }
        variance /= nPart;
        var_is += variance;

        output_rep.append(expected_norm);
        if (rep < replicate - 1){
          output_rep.append(", ");
        }
        mean += norm/nPart; 
        LogInfo.end_track();
      }
      output_rep.append("\n");
      long b = System.nanoTime();
      double z_ave = mean/replicate;

     // Average variance over replicates
      var_is /= replicate;

      LogInfo.logsForce("Z_ave = " + z_ave);
      if (count != repeat.length) {
        output.append(z_ave + ", "); 
        output_var.append(var_is + ", ");
        output_time.append(TimeUnit.MILLISECONDS.convert(b-a, TimeUnit.NANOSECONDS)/replicate + ", ");
      } else {
        output.append(z_ave);
        output_var.append(var_is);
        output_time.append(TimeUnit.MILLISECONDS.convert(b-a, TimeUnit.NANOSECONDS)/replicate);
      }
      LogInfo.end_track();
    }
    output.append("\n");
    output_time.append("\n");
    output_var.append("\n");

    try {
      // One file per run, named from -name, sequence length, replicates and time. It holds the
      // estimate lines, then the timing lines, the variance lines and the per-replicate lines,
      // with CTMC rows before importance-sampling rows when both ran.
      BufferedWriter out = new BufferedWriter(new FileWriter("output_" + RNA_name + "_len" + 
        s.length + "_rep" + replicate + "_t" + time + ".txt"));
      String outText = output.toString();
      out.write(outText);
      out.write(output_time.toString());
      out.write(output_var.toString());
      out.write(output_rep.toString());
      out.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }
  /**path to RNAeval */
  static String path = "";

  /** Does not read in subset by default */
  static boolean readSubset=false;

  /**
   * Nucleotides of the modelled RNA, read by getEnergies and parseEnergy; its length is taken as
   * the structure length.
   */
  char [] sequence;
  /**
   * Target structure for the instance editDistance; null in the instances built by
   * RNAProcess.rates.
   */
  char [] target;
  /**
   * Current dot-bracket structure whose neighbors are enumerated.
   */
  char [] structure;
  /**
   * Energy of the current structure; the initial 3.2 stays until getEnergies parses a value.
   */
  double energy = 3.2;
  /**
   * Edit distance of the current structure to the target, set by getEditDistance.
   */
  double distance = 0.0;
  /** default temperature for energies */
  double temp = 37.0;
  /** rho-T Boltzmann constant * temperature (K) */
  double rhoT = 0.001987 * (temp + 273.15);

  /** vector of neighbors, these are secondary structures 1bp from structures secondary structure */
  List<Neighbor> neighbors = new ArrayList<Neighbor>();
  /**
   * Per-position marks: 1 once a position is claimed by a loop region or is a pair endpoint;
   * rebuilt by addOneBp.
   */
  int usedIndexes[];
  
  /** vector of structures read from the subset file */
  static List<Neighbor> subsetStrs;
  /**
   * Square 0/1 adjacency matrix over subsetStrs indexes; entry 1 at [i][j] allows a move from
   * structure i to structure j.
   */
  static int [][] subsetPairs;
}
