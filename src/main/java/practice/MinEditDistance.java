/*
 * Holds a named group of words and measures edit distances in two ways: an average over unordered
 * pairs within the group, and an average over every cross pair with another group. getDistance
 * fills a dynamic-programming table kept in a field, so printCurrentTable shows the table from the
 * latest call.
 */
package practice;

import fig.basic.LogInfo;

import java.util.ArrayList;

import nuts.util.CollUtils;

public class MinEditDistance {
  public static int INSERT = 1;
  public static int DELETE = 1;
  public static int SUBSTITUTE = 2;
  
  /**
   * Overwritten by every getDistance call and null until the first one, which printCurrentTable
   * needs.
   */
  private int[][] table;
  
  private ArrayList<String> wordlist = CollUtils.list();
  private String groupName;
  private double average;
  
  public MinEditDistance(String groupName) {
    this.groupName = groupName;
  }

  public void addWord(String word) {
    wordlist.add(word);
  }
  
  public String getGroupName() {
    return groupName;
  }
  
  public double computeAverageDistance() {
    int total = 0;
    if (wordlist.size() <= 0) return 0.0;
    
    // each unordered pair once, matching the binomial pair count below
    for (int i = 0; i < wordlist.size(); i++) {
      for (int j = i + 1; j < wordlist.size(); j++) {
        total += getDistance(wordlist.get(i), wordlist.get(j));
      }
    }
    // Pair count n(n-1)/2: words "ab", "ac" and "bc" each differ by one substitution costing 2, so
    // a total of 6 over 3 pairs gives 2.0. A single word gives 0/0, which is NaN.
    double size = (double) wordlist.size() * (wordlist.size() - 1) / 2.0;
    average = total / size;
    
    return average;
    
  }
  
  public double computeDistance(MinEditDistance other) {
    double total = 0.0;
    int N, M;
    N = wordlist.size();
    M = other.wordlist.size();
    
    for (int i = 0; i < N; i++) {
      for (int j = 0; j < M; j++) {
        total += getDistance(wordlist.get(i), other.wordlist.get(j));
      }
    }
    
    // The local average hides the field, so the value stored by computeAverageDistance is
    // untouched; an empty group on either side gives NaN.
    double average = total / ((double) N*M);
    
    LogInfo.logs("N="+N+"; M="+M+"; avg="+average);
    return average;
  }
  
  public int getNumWords() {
    return wordlist.size();
  }
  
  /**x is for rows, y is for columns*/
  public int getDistance(String x, String y) {
    table = new int[x.length()+1][y.length()+1];
    
    int sub;
    for (int r = 0; r <= x.length(); r++) {
      for (int c = 0; c <= y.length(); c++) {
        if (r==c && c == 0) {
          
        } else {
          if (Math.min(r, c)==0) {
            // The first row and column hold the distance to an empty prefix.
            table[r][c] = Math.max(r, c);
          } else {
            // A substitution costs the same as a delete plus an insert, so the result equals
            // len(x)+len(y) minus twice the length of their longest common subsequence.
            sub = (x.charAt(r-1)==y.charAt(c-1)) ? 0 : 2;
            table[r][c] = Math.min(Math.min(table[r-1][c]+1, table[r][c-1]+1), 
                    table[r-1][c-1]+sub);
          }
        }
      }
    }
    
    return table[x.length()][y.length()];
  }
  
  public void printCurrentTable() {
    for (int r = 0; r < table.length; r++) {
      StringBuilder sb = new StringBuilder();
      for (int c = 0; c < table[r].length; c++) {
        sb.append("| "+table[r][c]+" |");
      }
      LogInfo.logsForce(sb.toString());
    }
  }
  
  public static void main(String[] args) {
    String x = "kitten";
    String y = "sitting";
    
    MinEditDistance med = new MinEditDistance("test");
    // With substitution costing 2, kitten to sitting comes to 5.
    LogInfo.logsForce("MED="+med.getDistance(x,y));
    med.printCurrentTable();
  }

}
