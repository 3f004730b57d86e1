/*
 * Schedules items that each wait on a count of outstanding blocks: init() sets the count,
 * removeBlock() lowers it, and an item whose count reaches zero joins a FIFO queue, from which
 * popUnblocked() takes it and drops its count.
 */
package galvavia.algo;

import fig.basic.Pair;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import nuts.math.Graph;
import nuts.util.Counter;

public class BlockingPriorities<E> {
  private final Counter<E> nBlocks = new Counter<E>();
  private final Queue<E> zeroBlocks = new LinkedList<E>();

  public static <N> BlockingPriorities<Pair<N, N>> initPriorities(
      Graph<N> topology) {
    BlockingPriorities<Pair<N, N>> priorities = new BlockingPriorities<Pair<N, N>>();
    for (N node : topology.vertexSet()) {
      Set<N> nbrs = topology.nbrs(node);
      // Directed edge (node, other) starts with one block per other neighbour of node, so an edge
      // leaving a leaf is ready at once.
      final int nBlocks = nbrs.size() - 1;
      for (N other : nbrs) {
        priorities.init(Pair.makePair(node, other), nBlocks);
      }
    
    }
    return priorities;
  }

  public void init(E e, int nBlocks) { if  (this.nBlocks.keySet().contains(e)) throw new RuntimeException(); increment(e, nBlocks); }
  public void removeBlock(E e) { increment(e, -1); }
  public boolean isBlocked() { if (zeroBlocks.isEmpty()) return true; return false; }
  public int size() { return nBlocks.keySet().size(); }
  public boolean isEmpty() { return size() == 0; }
  
  // returns null if none is unblocked
  public E popUnblocked() {
    if (isBlocked()) return null;
    E result = zeroBlocks.poll();
    nBlocks.removeKey(result);
    return result;
  }
  
  private void increment(E e, int delta) {
    nBlocks.incrementCount(e, delta);
    double current = nBlocks.getCount(e); 
    // Counts below zero throw. An item that reaches zero is queued but still counted by size()
    // until it is popped.
    if (current < 0)
      throw new RuntimeException();
    if (current == 0)
      zeroBlocks.add(e);
  }
}
