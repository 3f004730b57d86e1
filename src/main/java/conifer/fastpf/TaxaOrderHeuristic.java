package conifer.fastpf;

import goblin.Taxon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nuts.io.IO;

/**
 * Orders in which the taxa are added to trees grown one taxon at a time.
 */
public class TaxaOrderHeuristic {
  /**
   * One taxon name per line; blank lines are skipped.
   */
  public static List<Taxon> fromFile(File file) {
    List<Taxon> result = new ArrayList<Taxon>();
    for (String line : IO.i(file)) {
      if (!line.trim().isEmpty()) {
        result.add(new Taxon(line.trim()));
      }
    }
    return result;
  }

  /**
   * Farthest first: the first taxon by name, then each time the taxon farthest from the closest
   * one already taken, so that the first taxa spread over the data. The distance of two taxa is
   * the expected number of sites where they differ, each character being uniform over those its
   * observation allows.
   */
  public static List<Taxon> heuristicOrder(Map<Taxon, double[][]> observations) {
    List<Taxon> left = new ArrayList<Taxon>(observations.keySet());
    Collections.sort(left);
    List<Taxon> result = new ArrayList<Taxon>();
    Map<Taxon, Double> closest = new HashMap<Taxon, Double>();
    while (!left.isEmpty()) {
      Taxon next = left.get(0);
      for (Taxon taxon : left) {
        if (closest.containsKey(taxon) && closest.get(taxon) > closest.get(next)) {
          next = taxon;
        }
      }
      left.remove(next);
      result.add(next);
      for (Taxon taxon : left) {
        double d = distance(observations.get(next), observations.get(taxon));
        if (!closest.containsKey(taxon) || d < closest.get(taxon)) {
          closest.put(taxon, d);
        }
      }
    }
    return result;
  }

  private static double distance(double[][] a, double[][] b) {
    double result = 0.0;
    for (int site = 0; site < a.length; site++) {
      double same = 0.0, sumA = 0.0, sumB = 0.0;
      for (int x = 0; x < a[site].length; x++) {
        same += a[site][x] * b[site][x];
        sumA += a[site][x];
        sumB += b[site][x];
      }
      result += 1.0 - same / (sumA * sumB);
    }
    return result;
  }
}
