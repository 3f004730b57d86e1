/*
 * Random draws and log densities on a caller-supplied Random: weighted index choice, Bernoulli,
 * subsets without replacement, exponentials, multinomial counts, and one Metropolis-Hastings step
 * driven by a Proposal.
 */
package nuts.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.util.Counter;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Static samplers and densities.
 */
public class Sampling {

    /**
     * Index drawn with probability proportional to its weight.
     */
    public static int sample(Random rand, List<Double> prs) {
        double total = 0;
        for (double p : prs) {
            total += p;
        }
        // u is uniform on [0, total), so index i wins with probability prs[i] / total; e.g. prs
        // {0.2, 0.3, 0.5} and u = 0.4 passes 0.2, stops at 0.5 and gives 1.
        double u = rand.nextDouble() * total;
        double cumulative = 0;
        for (int i = 0; i < prs.size(); i++) {
            cumulative += prs.get(i);
            if (u < cumulative) {
                return i;
            }
        }
        // Reached when rounding leaves u at total or all weights are zero; the last positive
        // weight is returned, and if there is none the draw fails.
        for (int i = prs.size() - 1; i >= 0; i--) {
            if (prs.get(i) > 0) {
                return i;
            }
        }
        throw new MeasureZeroException("No positive weight: " + prs);
    }

    public static boolean sampleBern(double p, Random rand) {
        return rand.nextDouble() < p;
    }

    /**
     * k distinct indices of 0, ..., populationSize-1, in ascending order.
     */
    public static List<Integer> sampleWithoutReplacement(Random rand, int populationSize, int k) {
        if (k > populationSize) {
            throw new RuntimeException("Cannot draw " + k + " out of " + populationSize);
        }
        // Floyd's algorithm: each k-subset is equally likely.
        Set<Integer> chosen = new HashSet<Integer>();
        for (int j = populationSize - k; j < populationSize; j++) {
            int t = rand.nextInt(j + 1);
            // Every earlier pick is below j, so j is never already chosen.
            chosen.add(chosen.contains(t) ? j : t);
        }
        List<Integer> result = new ArrayList<Integer>(chosen);
        Collections.sort(result);
        return result;
    }

    public static double sampleExponential(Random rand, double mean) {
        // 1 - nextDouble lies in (0, 1], so the log never sees zero.
        return -mean * Math.log(1.0 - rand.nextDouble());
    }

    public static double exponentialLogDensity(double mean, double x) {
        return -Math.log(mean) - x / mean;
    }

    /**
     * min(1, exp(logRatio)).
     */
    public static double min1exp(double logRatio) {
        // Returns early for non-negative ratios so exp never overflows.
        return logRatio >= 0 ? 1.0 : Math.exp(logRatio);
    }

    public static double nextDouble(Random rand, double min, double max) {
        return min + (max - min) * rand.nextDouble();
    }

    /**
     * Counts of n independent draws from prs, by one sweep of n sorted uniforms.
     */
    public static Counter<Integer> efficientMultinomialSampling(Random rand, List<Double> prs, int n) {
        double total = 0;
        for (double p : prs) {
            total += p;
        }
        double[] uniforms = new double[n];
        for (int i = 0; i < n; i++) {
            uniforms[i] = rand.nextDouble() * total;
        }
        // Sorting lets one forward pass over the cumulative sums serve every draw, O(n log n + m)
        // for n draws and m weights instead of O(n m).
        Arrays.sort(uniforms);
        Counter<Integer> result = new Counter<Integer>();
        int index = 0;
        double cumulative = prs.isEmpty() ? 0 : prs.get(0);
        for (double u : uniforms) {
            // index stops at the last weight, so a u rounded up to total lands there; only indices
            // that are drawn get incremented.
            while (u >= cumulative && index < prs.size() - 1) {
                index++;
                cumulative += prs.get(index);
            }
            result.incrementCount(index, 1);
        }
        return result;
    }

    /**
     * Accepts the proposed state with probability min(1, mhRatio()), records 1 or 0 in
     * acceptStats, and returns the state kept.
     */
    public static <S> S metropolisHastingsStep(Random rand, Proposal<S> proposal, SummaryStatistics acceptStats) {
        // proposed() is read before the decision, and every step adds a 1 or 0 to acceptStats,
        // whether or not it accepts.
        S proposed = proposal.proposed();
        boolean accept = rand.nextDouble() < Math.min(1.0, proposal.mhRatio());
        acceptStats.addValue(accept ? 1.0 : 0.0);
        return accept ? proposed : proposal.initial();
    }

    public static interface Proposal<S> {
        public S initial();

        public S proposed();

        public double mhRatio();
    }
}
