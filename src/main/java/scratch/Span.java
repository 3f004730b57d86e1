package scratch;

import fig.basic.Pair;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import nuts.util.Counter;

/**
 * Random walk with steps of +1 or -1 on a cycle of N positions.
 * Estimates the distribution of the spanning tree formed by first-entrance edges
 * at the first time each of the N positions has been visited at least once.
 */
public class Span {

  public static int N=5;

  public static void main(String[] args) {
    int trials=100000;
    Counter<Pair<Integer,Integer>> empirical = new Counter<Pair<Integer,Integer>>();
    for (int i=0; i < trials;) {
      // Sample a spanning tree
      Pair<Integer,Integer> last = null;
      int current=0;
      boolean[] visited = new boolean[N];
      for (int j=0; j < visited.length; ++j) visited[j] = false;
      visited[0] = true;
      int[] pointers = new int[N];
      for (int j=0; j < visited.length; ++j) pointers[j] = -1;
      int nVisited=1;
      while (true) {
        int previous = current;
        current = next(current);
        if (!visited[current]) {
          visited[current] = true;
          ++nVisited;
          pointers[current] = previous;
          if (nVisited == N) {
            // Make sure we can reconstruct the tree
            Set<Pair<Integer,Integer>> allKeys = allKeys();
            for (int x=0; x < N; ++x) {
              if (pointers[x] != -1) allKeys.remove(key(x,pointers[x]));
            }
            if (allKeys.size() != 1) throw new RuntimeException();
            empirical.incrementCount(allKeys.iterator().next(),1.);
            i++;
            break;
          }
        }
      }
    }
    empirical.normalize();
    System.out.println(empirical);
  }

  public static Set<Pair<Integer,Integer>> allKeys() { 
    Set<Pair<Integer,Integer>> result = new HashSet<Pair<Integer,Integer>>();
    for (int i=0; i < N; ++i) result.add(key(i,i+1));
    return result;
  }

  public static Pair<Integer,Integer> key(int i, int j) {
    i = (i + N) % N;
    j = (j + N) % N;
    if (i < j) return new Pair<Integer,Integer>(i,j);
    else return new Pair<Integer,Integer>(j,i);
  }

  public static Random rand = new Random(1);
  public static int next(int current) {
    double draw = rand.nextDouble();
    if (draw < .5) ++current;
    else --current;
    return (current + N) % N;
  }
}
