/*
 * Summarises a nested-DP sampler state as one row per heaviest stick, and keeps a running sum of
 * those rows. The rows are recomputed from the sample after every stick, location, indicator or
 * slice notification. setSample must come before the first notification, because each one reads
 * the current sample. Sums are taken position by position in rank order, so an average row
 * describes the k-th heaviest stick at each update, not one fixed cluster.
 */
package slice.processor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import nuts.util.EasyFormat;

import slice.SampleProcessor;
import slice.likelihood.NormalLocation;
import slice.ndp.DistributionToken;
import slice.ndp.NDPLocation;
import slice.stickrep.DPMSample;
import slice.stickrep.Sticks;

/**
 * Running average, over the updates of the sampler, of the heaviest
 * nested-DP locations (see {@link #f(DPMSample)}).
 */
public class ExpectedTopLocation implements SampleProcessor<NDPLocation<NormalLocation, List<Double>>, DistributionToken<List<Double>>> {

	/**
	 * Static and read at each call of top, so changing them changes the row shapes of later
	 * updates.
	 */
	public static int numberOfClusters = 10;
	public static int numberOfSubclusters = 10;

	private DPMSample<NDPLocation<NormalLocation, List<Double>>, DistributionToken<List<Double>>> sample;
	private List<List<Double>> sum = null;
	private int nUpdates = 0;

	/**
	 * One row per heaviest stick (heaviest first): its weight, then for each
	 * of its heaviest sub-sticks the sub-weight followed by the mean.
	 */
	public static String f(DPMSample<NDPLocation<NormalLocation, List<Double>>, DistributionToken<List<Double>>> sample) {
		return format(top(sample));
	}

	public String average() {
		List<List<Double>> mean = new ArrayList<List<Double>>();
		// Divides each summed entry by the number of updates; for example, sums 1.2 and 0.9 after
		// 3 updates give 0.4 and 0.3.
		for (List<Double> row : sum) {
			List<Double> meanRow = new ArrayList<Double>();
			for (double x : row) {
				meanRow.add(x/nUpdates);
			}
			mean.add(meanRow);
		}
		return format(mean);
	}

	private static List<List<Double>> top(DPMSample<NDPLocation<NormalLocation, List<Double>>, DistributionToken<List<Double>>> sample) {
		List<List<Double>> result = new ArrayList<List<Double>>();
		Sticks sticks = sample.getSticks();
		for (int k : heaviest(sticks, numberOfClusters)) {
			List<Double> row = new ArrayList<Double>();
			row.add(sticks.retreiveW(k));
			NDPLocation<NormalLocation, List<Double>> location = sample.getLocationParams().get(k);
			// Each sub-stick adds its weight followed by every coordinate of its mean. With m
			// sub-sticks and d-dimensional means, a row is 1 + m(1 + d) long.
			for (int l : heaviest(location.getW(), numberOfSubclusters)) {
				row.add(location.getW().retreiveW(l));
				row.addAll(location.getSubLocations().get(l).getMean());
			}
			result.add(row);
		}
		return result;
	}

	/**
	 * Returns at most n indices ordered by decreasing weight; if there are fewer sticks than n,
	 * all of them are returned.
	 */
	private static List<Integer> heaviest(final Sticks sticks, int n) {
		List<Integer> indices = new ArrayList<Integer>();
		for (int k = 0; k < sticks.nSticks(); k++) {
			indices.add(k);
		}
		Collections.sort(indices, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(sticks.retreiveW(b), sticks.retreiveW(a));
			}
		});
		return indices.subList(0, Math.min(n, indices.size()));
	}

	private static String format(List<List<Double>> rows) {
		StringBuilder builder = new StringBuilder();
		for (List<Double> row : rows) {
			builder.append(EasyFormat.fmt(row) + " ");
		}
		return builder.toString();
	}

	private void update() {
		List<List<Double>> current = top(sample);
		if (sum == null) {
			sum = current;
		} else {
			// Only rows and entries present in both lists are added. Anything beyond the first
			// update's shape is dropped, and positions a later update lacks receive nothing for
			// that update.
			for (int k = 0; k < Math.min(sum.size(), current.size()); k++) {
				for (int j = 0; j < Math.min(sum.get(k).size(), current.get(k).size()); j++) {
					sum.get(k).set(j, sum.get(k).get(j) + current.get(k).get(j));
				}
			}
		}
		nUpdates++;
	}

	public void processStickSample(int index, double stickSample) {
		update();
	}

	public void processLocationSample(int index, NDPLocation<NormalLocation, List<Double>> locationSample) {
		update();
	}

	public void processIndicatorSample(int index, int indicatorSample) {
		update();
	}

	public void processAuxiliarySliceSample(int index, double auxSample) {
		update();
	}

	public void setSample(DPMSample<NDPLocation<NormalLocation, List<Double>>, DistributionToken<List<Double>>> sample) {
		this.sample = sample;
	}

	public void setAuxiliarySlice(List<Double> auxSlices) {
	}
}
