package conifer.ssm;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.Counter;

import fig.basic.Option;
import fig.basic.Pair;

/**
 * Proposals of paths between two states of a sparse continuous-time process, guided by a
 * potential that measures how far a state is from the end point.
 */
public class SimplePotentialExperiments {

  /** A process whose states have finitely many neighbors, given with their rates. */
  public static interface SparseProcess<S> {
    public Counter<S> rates(S point);
  }

  /** Distance of a state to the target; lower is closer. */
  public static interface Potential<S> {
    public double get(S proposed, S target);
  }

  public static class PotPropOptions {
    @Option(gloss="Probability of ending the path each time it is at the end point")
    public double stopPr = 0.5;
    @Option(gloss="Probability of a move that lowers the potential, when both kinds exist")
    public double greed = 0.5;
    @Option(gloss="Ignore the potential and follow the jump probabilities of the process")
    public boolean automatic = false;
  }

  /**
   * Proposes a path from start that ends at end: at end it stops with probability stopPr;
   * otherwise it jumps to a neighbor, chosen with probability greed among the neighbors of
   * lower potential and else among the others, each in proportion to its rate.
   */
  public static class PotProposal<S> {
    private final SparseProcess<S> process;
    private final Potential<S> potential;
    private final PotPropOptions options;

    public PotProposal(SparseProcess<S> process, Potential<S> potential, PotPropOptions options) {
      this.process = process;
      this.potential = potential;
      this.options = options;
    }

    /** The proposed path and its proposal probability. */
    public Pair<List<S>, Double> propose(Random rand, S start, S end) {
      List<S> path = new ArrayList<S>();
      double pr = 1.0;
      S current = start;
      path.add(current);
      while (true) {
        if (current.equals(end)) {
          if (rand.nextDouble() < options.stopPr)
            return Pair.makePair(path, pr * options.stopPr);
          pr *= 1 - options.stopPr;
        }
        Counter<S> rates = process.rates(current);
        Counter<S> chosen = rates;
        if (!options.automatic) {
          double here = potential.get(current, end);
          Counter<S> closer = new Counter<S>(), others = new Counter<S>();
          for (S next : rates)
            (potential.get(next, end) < here ? closer : others).setCount(next, rates.getCount(next));
          if (closer.keySet().isEmpty())
            chosen = others;
          else if (others.keySet().isEmpty())
            chosen = closer;
          else if (rand.nextDouble() < options.greed) {
            chosen = closer;
            pr *= options.greed;
          } else {
            chosen = others;
            pr *= 1 - options.greed;
          }
        }
        double total = chosen.totalCount(), u = rand.nextDouble() * total, sum = 0.0;
        S next = null;
        for (S candidate : chosen) {
          next = candidate;
          sum += chosen.getCount(candidate);
          if (u < sum) break;
        }
        pr *= chosen.getCount(next) / total;
        current = next;
        path.add(current);
      }
    }
  }
}
