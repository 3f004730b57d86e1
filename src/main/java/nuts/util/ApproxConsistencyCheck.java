package nuts.util;

/** Checks that several implementations of one computation give results within threshold of each other. */
public abstract class ApproxConsistencyCheck<T> {
	public double threshold = 1e-6;
	private String report = "";

	public static interface MetricElt {
		public double d(Object other);
	}

	public abstract MetricElt test(T implementation);

	public boolean consistent(T[] implementations) {
		MetricElt[] results = new MetricElt[implementations.length];
		for (int i = 0; i < implementations.length; i++)
			results[i] = test(implementations[i]);
		for (int i = 0; i < results.length; i++)
			for (int j = i + 1; j < results.length; j++) {
				double d = results[i].d(results[j]);
				if (!(d <= threshold)) {
					report = "Implementations " + implementations[i] + " and " + implementations[j] + " differ by " + d
							+ " (threshold " + threshold + ")\n" + results[i] + "\nvs\n" + results[j];
					return false;
				}
			}
		report = "";
		return true;
	}

	/** Description of the last inconsistency found. */
	public String report() {
		return report;
	}
}
