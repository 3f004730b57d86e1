/*
 * Keeps running summary statistics of the values added under each key. A LinkedHashMap holds them,
 * so keys come back in first-insertion order. The nested subclass sends every value both to the
 * parent's summary map and to its own map of DescriptiveStatistics, which stores the values. Both
 * maps therefore hold the same keys, and medians, percentiles and the printed report read from the
 * stored values.
 */
package nuts.math;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;

/**
 * Summary statistics of the values added under each key.
 */
public class StatisticsMap<K> {
    private final Map<K, SummaryStatistics> stats = new LinkedHashMap<K, SummaryStatistics>();

    public void addValue(K key, double value) {
        // The statistics object is created on the first value for a key, and later values add into
        // it.
        if (!stats.containsKey(key)) {
            stats.put(key, new SummaryStatistics());
        }
        stats.get(key).addValue(value);
    }

    public SummaryStatistics getSummaryStat(K key) {
        return stats.get(key);
    }

    public double mean(K key) {
        // A key that never received a value makes get return null, so this throws
        // NullPointerException.
        return stats.get(key).getMean();
    }

    public Set<K> keySet() {
        return stats.keySet();
    }

    /**
     * Also keeps every value, for medians and percentiles.
     */
    public static class DescriptiveStatisticsMap<K> extends StatisticsMap<K> {
        private final Map<K, DescriptiveStatistics> descriptive = new LinkedHashMap<K, DescriptiveStatistics>();

        @Override
        public void addValue(K key, double value) {
            // The parent call keeps mean, getSummaryStat and keySet in step with this map.
            super.addValue(key, value);
            if (!descriptive.containsKey(key)) {
                descriptive.put(key, new DescriptiveStatistics());
            }
            descriptive.get(key).addValue(value);
        }

        public DescriptiveStatistics getDescriptiveStat(K key) {
            return descriptive.get(key);
        }

        public double median(K key) {
            return percentile(key, 0.5);
        }

        /**
         * p is a fraction: 0.25 gives the first quartile.
         */
        public double percentile(K key, double p) {
            // DescriptiveStatistics expects a 0–100 scale, so median's 0.5 becomes 50.
            return descriptive.get(key).getPercentile(100.0 * p);
        }

        public String printAll() {
            StringBuilder result = new StringBuilder();
            // Iterates the parent's keys; each one also has an entry here because addValue fills
            // both maps.
            for (K key : keySet()) {
                DescriptiveStatistics d = descriptive.get(key);
                result.append(key + "\tmean=" + d.getMean() + "\tsd=" + d.getStandardDeviation()
                        + "\tmin=" + d.getMin() + "\tmedian=" + median(key) + "\tmax=" + d.getMax()
                        + "\tn=" + d.getN() + "\n");
            }
            return result.toString();
        }
    }
}
