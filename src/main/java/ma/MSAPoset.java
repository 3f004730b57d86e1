/*
 * A multiple alignment seen as a partial order of columns: each column holds at most one position
 * of each sequence, and a column comes before another when some sequence has its position in the
 * first before its position in the second.
 */
package ma;

import goblin.Taxon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class MSAPoset {
  private final Map<Taxon, String> sequences;
  private final List<Column> linearized = new ArrayList<Column>();

  public static class Column {
    private final Map<Taxon, Integer> points;

    private Column(Map<Taxon, Integer> points) {
      this.points = Collections.unmodifiableMap(new LinkedHashMap<Taxon, Integer>(points));
    }

    /** The position of each sequence in this column (the sequences with a gap are absent). */
    public Map<Taxon, Integer> getPoints() {
      return points;
    }
  }

  /**
   * The columns must cover every position once and be free of cycles; they are linearized in the
   * given order wherever the partial order leaves a choice.
   */
  public MSAPoset(Map<Taxon, String> sequences, Collection<Map<Taxon, Integer>> columns) {
    this.sequences = new LinkedHashMap<Taxon, String>(sequences);
    List<Column> given = new ArrayList<Column>();
    Map<Taxon, Column[]> byPosition = new HashMap<Taxon, Column[]>();
    for (Taxon taxon : sequences.keySet())
      byPosition.put(taxon, new Column[sequences.get(taxon).length()]);
    for (Map<Taxon, Integer> points : columns) {
      Column column = new Column(points);
      given.add(column);
      for (Taxon taxon : points.keySet())
        byPosition.get(taxon)[points.get(taxon)] = column;
    }
    final Map<Column, Integer> order = new HashMap<Column, Integer>();
    Map<Column, Integer> nBefore = new HashMap<Column, Integer>();
    for (Column column : given) {
      order.put(column, order.size());
      nBefore.put(column, 0);
    }
    for (Column[] path : byPosition.values())
      for (int i = 1; i < path.length; i++)
        nBefore.put(path[i], nBefore.get(path[i]) + 1);
    PriorityQueue<Column> ready = new PriorityQueue<Column>(Math.max(1, given.size()),
        (c1, c2) -> order.get(c1) - order.get(c2));
    for (Column column : given)
      if (nBefore.get(column) == 0)
        ready.add(column);
    while (!ready.isEmpty()) {
      Column column = ready.poll();
      linearized.add(column);
      for (Taxon taxon : column.points.keySet()) {
        Column[] path = byPosition.get(taxon);
        int next = column.points.get(taxon) + 1;
        if (next < path.length) {
          nBefore.put(path[next], nBefore.get(path[next]) - 1);
          if (nBefore.get(path[next]) == 0)
            ready.add(path[next]);
        }
      }
    }
    if (linearized.size() != given.size())
      throw new RuntimeException("The columns are not a partial order");
  }

  public Collection<Column> columns() {
    return Collections.unmodifiableList(linearized);
  }

  /** The columns in an order that agrees with every sequence. */
  public List<Column> linearizedColumns() {
    return Collections.unmodifiableList(linearized);
  }

  public char charAt(Column column, Taxon taxon) {
    return sequences.get(taxon).charAt(column.getPoints().get(taxon));
  }

  public MultiAlignment toMultiAlignmentObject() {
    Map<Taxon, String> rows = new LinkedHashMap<Taxon, String>();
    for (Taxon taxon : sequences.keySet()) {
      StringBuilder row = new StringBuilder();
      for (Column column : linearized)
        row.append(column.getPoints().containsKey(taxon) ? charAt(column, taxon) : MultiAlignment.GAP);
      rows.put(taxon, row.toString());
    }
    return new MultiAlignment(rows);
  }

  @Override
  public String toString() {
    return toMultiAlignmentObject().toString();
  }
}
