/*
 * Hill-climbs over strings to find one whose summed CognateDetector cost to 100 random reference
 * strings is small. The alphabet is the 20 letters from 'a', and string lengths range from 10 to
 * 14. A search starts from each reference and then from 100 random strings, and each result's
 * total cost and string are printed. Each step moves to the first neighbouring string, by one
 * substitution, insertion or deletion, that lowers the total, and the search stops when no
 * neighbour does.
 */
package scratch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import pepper.CognateDetector;

public class EditDistanceSearch {

  public static List<Character> alphabet = createAlphabet(20);
  public static final int NRef = 100;
  public static final int minL = 10;
  public static final int maxL= 15;

  public static String randomStr(int n) {
    StringBuilder sb = new StringBuilder();
    int N = alphabet.size();
    for (int i=0; i<n; i++)
      sb.append((char)('a'+rand.nextInt(N)));
    return sb.toString();
  }

  /**
   * First-improvement step: returns the first neighbour in the set's iteration order whose total
   * is strictly lower, or current itself at a local optimum. Because the test is strict,
   * equal-cost neighbours never cause a move.
   */
  public static String climb(String current, List<String> references) {
    double initial = dist(current,references);
    List<String> nbhs = new ArrayList<String>(nhbd(current));
    for (String nbh : nbhs){
      if (dist(nbh,references) < initial){
        return nbh;
      }
    }
    return current;
  }

  /**
   * Total cost from s to every reference, using a new CognateDetector on each call.
   */
  public static double dist(String s, List<String> references) {
    double sum= 0;
    CognateDetector cd = new CognateDetector();
    for (String r : references)
      sum += cd.cost(r,s);
    return sum;
  }

  public static List<Character> createAlphabet(int n) {
    List<Character> result = new ArrayList<Character>();
    char c='a';
    for (char i=0; i<n; i++)
      result.add((char)(c+i));
    return result;
  }

  public static final Random rand = new Random(1L);

  public static int randomL() {
    // nextInt(5) + 10 gives a length from 10 to 14; maxL itself is never produced.
    return rand.nextInt(maxL-minL)+minL;
  }

  public static void main(String[] args) {
    List<String> references = createReferences(NRef);
    System.out.println("Fixed initializations");
    for (String ref : references){
      String result = climb(references, rand, ref);
      System.out.println(""+dist(result,references)+"\t"+result);
    }
    System.out.println("Random inits");
    for (int i=0; i<NRef; i++){
      String result = climb(references,rand,randomStr(randomL()));
      System.out.println(""+dist(result,references)+"\t"+result);
    }
  }

  /**
   * Repeats single steps until one returns its input unchanged, and throws if that has not
   * happened within 10000 steps.
   */
  private static String climb(List<String> references, Random rand, String init) {
    String previous = init;
    for (int i=0; i<10000; i++) {
      String current = climb(previous,references);
      if (current.equals(previous)){
        System.out.println("Found in "+i+" steps");
        return current;
      }
      previous = current;
    }
    throw new RuntimeException();
  }

  private static List<String> createReferences(int n) {
    List<String> result = new ArrayList<String>();
    for (int i=0; i<n; i++)
      result.add(randomStr(randomL()));
    return result;
  }

  public static Set<String> nhbd(String s) {
    HashSet<String> result = new HashSet<String>();
    for (int i=0; i<s.length(); i++) {
      result.addAll(substiNbhd(s,i));
      result.addAll(insertNbhd(s,i));
      // Deletion at position i.
      result.add(s.substring(0,i)+s.substring(i+1,s.length()));
    }
    // Insertion after the last character, which the loop over positions 0 to length - 1 does not
    // cover. For example, the neighbours of "ab" include "b", "a", "xab", "axb" and "abx".
    result.addAll(insertNbhd(s,s.length()));
    return result;
  }

  private static Collection<? extends String> insertNbhd(String s, int i) {
    Set<String> result = new HashSet<String>();
    for (char c : alphabet)
      result.add(s.substring(0,i)+c+s.substring(i, s.length()));
    return result;
  }

  private static Collection<? extends String> substiNbhd(String s, int i) {
    Set<String> result = new HashSet<String>();
    for (char c : alphabet)
      result.add(s.substring(0,i)+c+s.substring(i+1, s.length()));
    return result;
  }
}
