/*
 * Estimates the bootstrap standard error of a trimmed mean in two ways: by Monte Carlo over
 * randomly resampled data sets, and exactly, by visiting every multiset of the data with the same
 * size. Each Sampler returns a sample, and previousSampleWeigth then gives its weight.
 * MCIntegrator evaluates a function on each sample and returns the weight-normalized average. The
 * weight getter reads state stored by sample, so it is valid only after sample has been called.
 * The exact sampler walks the count vectors from enumerate(n, n) and weights each one by its
 * multinomial coefficient, while the random sampler reports the same multinomial weight for the
 * counts it happened to draw.
 */
package scratch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import nuts.math.Sampling;

public class EnumerateUnorderedWithReplacement {

	public static interface Fct<D, I> {
		public I evalAt(D t);
	}
	
	public static interface Sampler<T> {
		public T sample();
		public double previousSampleWeigth();
	}
	
	public static class MCIntegrator<D> {
		private Sampler<D> sampler;
		private int iterations = 100;
		int getIterations() {
			return iterations;
		}
		void setIterations(int iterations) {
			this.iterations = iterations;
		}
		public MCIntegrator(Sampler<D> sampler) {
			this.sampler = sampler;
		}
		/**
		 * Returns sum(f*w)/sum(w) over the configured number of draws; for example, values 2 and 4
		 * with weights 1 and 3 give (2+12)/4 = 3.5. With zero iterations the result is 0/0, which
		 * is NaN.
		 */
		public double integrate(Fct<D, Double> f) {
			double sum = 0.0;
			double denominator = 0.0;
			for(int i = 0; i < iterations; i++) {
				double curEval = f.evalAt(this.sampler.sample());
				// The weight must be read after sample(), because it describes the draw just made.
				double weight = this.sampler.previousSampleWeigth();
				sum += curEval * weight;
				denominator += weight;
			}
			return sum/denominator;
		}
	}
	
	public static class ComposedFct<D, A, I> implements Fct<D, I> {
		private Fct<A, I> f;
		private Fct<D, A> g;
		public ComposedFct(Fct<A, I> f, Fct<D, A> g) {
			this.f = f;
			this.g = g;
		}
		@Override
		public I evalAt(D x) {
			return f.evalAt(g.evalAt(x));
		}
	}
	
	public static class StdError implements Fct<Double, Double> {
		private double mean;
		public StdError(double mean) {
			this.mean = mean;
		}
		@Override
		public Double evalAt(Double x) {
			double y = x - mean; 
			return  y * y;
		}
	}
	
	public static class DefaultComparator<T extends Comparable<T>> implements Comparator<T> {

		@Override
		public int compare(T arg0, T arg1) {
			return arg0.compareTo(arg1);
		}
		
	}
	
	public static class ExactBootstrapSampler<T> implements Sampler<List<T>>  {

		/**
		 * Iterates over every count vector of length n that sums to n. Each vector says how many
		 * copies of each data point a resample holds.
		 */
		private Iterator<List<Integer>> completeSpace;
		private List<T> initialData;
		private List<Integer> previousIndices; 
		
		public ExactBootstrapSampler(List<T> initialData) {
			completeSpace = enumerate(initialData.size(), initialData.size()).iterator();
			this.initialData = initialData;
		}
		
		public List<T> sample() {
			// The space is finite, holding nCk(2n-1, n) vectors, so calling sample more times than
			// that fails.
			if (!completeSpace.hasNext()) {
				throw new RuntimeException("Space already covered!");
			}
			List<T> result = new ArrayList<T>();
			List<Integer> modifiedIndices = completeSpace.next(); 
			this.previousIndices = modifiedIndices;
			// Expands the counts into a list; counts [2,0,1] over data [a,b,c] give [a,a,c].
			for(int i = 0; i < modifiedIndices.size(); i++) {
				for(int j = 0; j < modifiedIndices.get(i); j++) {
					result.add(initialData.get(i));
				}
			}
			return result;
		}

		@Override
		public double previousSampleWeigth() {
			// This is the number of orderings of the resample. For example, counts [2,1,0] give
			// 3!/(2!·1!·0!) = 3.
			return multinomial(previousIndices.size(), previousIndices);
		}
	}
	
	public static class BootstrapSampler<T> implements Sampler<List<T>> {

		private List<T> initialData;
		private List<Integer> previousIndices;
		
		public BootstrapSampler(List<T> initialData) {
			this.initialData = initialData;
		}
		
		public List<T> sample() {
			int size = initialData.size();
			// Draws size indices, each in the data range, with replacement.
			OrderedWithReplacementSampler sampler = new OrderedWithReplacementSampler(size, size);
			List<Integer> bootstrapIndices = sampler.sample();
			// Counts are kept so that the weight getter can compute the multinomial coefficient of
			// this draw.
			this.previousIndices = indices2ModIndices(bootstrapIndices);
			return indices2Sample(bootstrapIndices, initialData);
		}

		@Override
		public double previousSampleWeigth() {
			return multinomial(previousIndices.size(), previousIndices);
		} 
	}

	/**
	 * Turns drawn indices into per-position counts, for example [2,0,2] into [1,0,2]. The counts
	 * list has as many slots as there are draws, so every index must be smaller than the number of
	 * draws; this holds here because the bootstrap draws as many indices as there are data points.
	 */
	public static List<Integer> indices2ModIndices(List<Integer> bootstrapIndices) {
		List<Integer> result = new ArrayList<Integer>();
		for(int i = 0; i < bootstrapIndices.size(); i++) {
			result.add(0);
		}
		for(int currentBootstrapIndex : bootstrapIndices) {
			result.set(currentBootstrapIndex, result.get(currentBootstrapIndex) + 1);
		}
		return result;
	}

	public static <T> List<T> indices2Sample(
			List<Integer> bootstrapIndices, List<T> initialData) {
		List<T> result = new ArrayList<T>();
		for(int currentIndex : bootstrapIndices) {
			result.add(initialData.get(currentIndex));
		}
		return result;
	}
	
	public static void testEnumerate() {
		System.out.println("Testing the enumeration procedure...");
		List<List<Integer>> test = enumerate(3, 3);
		for(List<Integer> item : test) {
			System.out.println(item);
		}
	}
	
	public static class OrderedWithReplacementSampler implements Sampler<List<Integer>> {
		private int n, s;
		public OrderedWithReplacementSampler(int n, int s) {
			this.s = s;
			this.n = n;
		}
		@Override
		public List<Integer> sample() {
			// Draws n values from a range of size n+s-1 and subtracts each value's position from
			// it; a draw of [0,2,3] becomes [0,1,1].
			OrderedWithoutReplacementSampler sampler = new OrderedWithoutReplacementSampler(n, n+s-1);
			List<Integer> trick = sampler.sample();
			List<Integer> result = new ArrayList<Integer>();
			for(int i = 0; i < n; i++) {
				result.add(trick.get(i) - i);
			}
			return result;
		}
		@Override
		public double previousSampleWeigth() {
			return 1.0;
		}
	}

	public static double trimCnst = 0.125;
	
	/**
	 * Averages the data after dropping a fraction skipRatio from each end of the sorted values.
	 */
	public static class TrimmedMean implements Fct<List<Double>, Double> {
		private double skipRatio;
		public TrimmedMean(double skipRatio) {
			this.skipRatio = skipRatio;
		}
		@Override
		public Double evalAt(List<Double> data) {
			// Sorts the caller's list in place, which is why sortedData builds a fresh list on
			// every call.
			Collections.sort(data);
			double l = data.size();
			// With 8 values and ratio 0.125 this keeps indices 1 through 6, dropping the minimum
			// and the maximum.
			List<Double> goodData = data.subList((int) Math.ceil(l * skipRatio), 
												 (int) (l - Math.floor(l * skipRatio)));
			return sum(goodData)/goodData.size();
		}		
	}
	
	public static double trimmedMean(List<Double> data, double skipRatio) {
		return new TrimmedMean(skipRatio).evalAt(data);
	}
	
	public static void testTrimmedMean() {
		System.out.println(""+trimmedMean(sortedData(), trimCnst));
	}
	
	public static double sum(Iterable<Double> list) {
		double sum = 0.0;
		for(Double item : list) {
			sum += item;
		}
		return sum;
	}
	
	public static class OrderedWithoutReplacementSampler implements Sampler<List<Integer>> {
		private int n, s;
		public OrderedWithoutReplacementSampler(int n, int s) {
			this.s = s;
			this.n = n;
		}
		@Override
		public double previousSampleWeigth() {
			return 1.0;
		}
		@Override
		public List<Integer> sample() {
			// Uses the shared static rand, so every sampler draws from one generator.
			return Sampling.sampleWithoutReplacement(rand, s, n);
		}		
	} 
	
	/**
	 * @return A list L of list of Integers of dimension n, such that sum_i(L_j[i]) = s, forall 1 <= j <= result.size
	 */
	public static List<List<Integer>> enumerate(int n, int s) {
		// The last coordinate takes each value i from 0 to s, and the first n-1 coordinates come
		// from the recursion with sum s-i. For n=2 and s=2 this yields [2,0], [1,1], [0,2], and in
		// general nCk(n+s-1, n-1) lists. Every list is newly built, so appending to it in place is
		// harmless.
		List<List<Integer>> result = new ArrayList<List<Integer>>();
		if (n == 1) {
			List<Integer> singleton = new ArrayList<Integer>();
			singleton.add(s);
			result.add(singleton);
			return result;
		}
		for(int i = 0; i <= s; i++) {
			List<List<Integer>> recursion = enumerate(n-1, s-i);
			for(List<Integer> intermediate : recursion) {
				intermediate.add(i);
			}
			result.addAll(recursion);
		}
		return result;
	}
	
	public static <T> void testSampler(Sampler<T> s, Comparator<T> c, int iterations) {
		List<T> test = new ArrayList<T>();
		for(int i = 0; i < iterations; i++) {
			test.add(s.sample());
		}
		// Sorting puts equal samples next to each other, so the loop below can count runs. It
		// prints one line per distinct sample with its count, which gives an empirical histogram.
		Collections.sort(test, c);
		T preceding = null;
		int counter = 0;
		for(T current : test) {
			if (preceding != null && !preceding.equals(current)) {
				System.out.println(""+preceding+" -> " + counter);
				counter = 0;
			}
			counter++;
			preceding = current;  
		}
		System.out.println(""+preceding+" -> " + counter);
	}
	
	/**
	 * Computed in double to allow large n. The recursion only stops at 0, so n must be
	 * non-negative.
	 */
	public static double factorial(int n) {
		if (n == 0) {
			return 1.0; 
		}
		return n*factorial(n-1);
	}
	
	public static double nCk(int n, int k) {
		return ((factorial(n) / factorial(k)) / factorial(n - k));
	}
	
	/**
	 * Computes n! divided by the product of k!; the entries of ks should sum to n.
	 */
	public static double multinomial(int n, List<Integer> ks) {
		double cur = factorial(n);
		for(int k : ks) {
			cur /= factorial(k); 
		}
		return cur;
	} 
	
	public static class LexicographicComparator<T extends Comparable<T>> implements Comparator<List<T>> {
		
		@Override
        public int compare(List<T> arg0, List<T> arg1) {
        	if (arg0 == null || arg1 == null) {
        		throw new RuntimeException("Elements compared in LexicographicComparator" +
        				                   "should not be null");
        	}
        	// Shorter lists order first; lists of equal length are then compared element by
        	// element.
        	if (arg0.size() > arg1.size()) {
        		return 1;
        	}
        	if (arg0.size() < arg1.size()) {
        		return -1;
        	}
        	for(int i = 0; i < arg0.size(); i++) {
        		T o0 = arg0.get(i);
        		T o1 = arg1.get(i);
        		int comp = o0.compareTo(o1);
        		if (comp == -1) {
        			return -1;
        		}
        		if (comp == +1) {
        			return 1;
        		}
        	}
        	return 0;
        }
	}
	
	public static void testExactStandardError() {
		Fct<List<Double>, Double> integrand = constructIntegrand();
		Sampler<List<Double>> sampler = new ExactBootstrapSampler<Double>(sortedData());
		MCIntegrator<List<Double>> integrator = new MCIntegrator<List<Double>>(sampler);
		// nCk(15, 8) = 6435 for the eight data points, exactly the number of count vectors, so the
		// exact sampler visits each resample once without running out.
		integrator.setIterations((int) nCk(2*sortedData().size()-1,sortedData().size()));
		System.out.println("Exact bootstrap of the std error: " +  Math.sqrt(integrator.integrate(integrand)));
	}

	public static Fct<List<Double>, Double> constructIntegrand() {
		// The integrand is the squared deviation of a resample's trimmed mean from the original
		// data's trimmed mean, so the square root of its weighted average is the standard error.
		Fct<Double, Double> stdError = new StdError(trimmedMean(sortedData(), trimCnst));
		Fct<List<Double>, Double> trimmedMean = new TrimmedMean(trimCnst);
		Fct<List<Double>, Double> integrand = new ComposedFct<List<Double>, Double, Double>(stdError, trimmedMean);
		return integrand;
	}
	
	public static void testSampledStandardError() {
		int[] iterations = {25, 100, 200, 500, 1000, 2000};
		Sampler<List<Double>> sampler = new BootstrapSampler<Double>(sortedData());
		Fct<List<Double>, Double> integrand = constructIntegrand();
		MCIntegrator<List<Double>> integrator = new MCIntegrator<List<Double>>(sampler);
		for(int curIt : iterations) {
			// One integrator is reused, and each run draws fresh resamples.
			integrator.setIterations(curIt);
			System.out.println("MC estimation of the bootstrap of the std error with " +
					curIt + " iterations: " +  Math.sqrt(integrator.integrate(integrand)));
		}
	}
	
	public static Random rand = new Random();
	
	public static List<Double> sortedData() {
		List<Double> result = new ArrayList<Double>();
		result.add(1.2);
		result.add(3.5);
		result.add(4.7);
		result.add(7.3);
		result.add(8.6);
		result.add(12.4);
		result.add(13.8);
		result.add(18.1);
		return result;
	}
	
	public static List<Double> smallSortedData() {
		List<Double> result = new ArrayList<Double>();
		result.add(1.2);
		result.add(3.5);
		result.add(4.7);
		return result;
	}
	
	public static void main(String[] args) {
		testEnumerate();
		System.out.println("Test of OrderedWithoutReplacementSampler:");
		testSampler(new OrderedWithoutReplacementSampler(2, 5), 
				    new LexicographicComparator<Integer>(), 10000);
		System.out.println("Test of OrderedWithReplacementSampler:");
		testSampler(new OrderedWithReplacementSampler(3, 3), 
			    new LexicographicComparator<Integer>(), 10000);
		System.out.println("Test of smaller data set for Bootstrap:");
		testSampler(new BootstrapSampler<Double>(smallSortedData()),
				new LexicographicComparator<Double>(), (int) 10000);
		System.out.println("Trimmed mean of the original data: "+trimmedMean(sortedData(), trimCnst));
		for(int i = 0; i < 10; i++) {
			System.out.println("Using fresh random numbers..");
			testSampledStandardError();
		}
		testExactStandardError();
	}

}
