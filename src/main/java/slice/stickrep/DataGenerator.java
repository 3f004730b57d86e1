package slice.stickrep;

import java.util.Random;

/**
 * Draws a data set from a DP mixture with the given base measure and concentration.
 *
 * @param <L>: Location's type.
 * @param <D>: Data's type.
 */
public class DataGenerator<L extends Location<D>, D> {

	private final LocationDistribution<L, D> prior;
	private final double alpha0;

	public DataGenerator(LocationDistribution<L, D> prior, double alpha0) {
		this.prior = prior;
		this.alpha0 = alpha0;
	}

	/**
	 * Sticks are broken as the data need them: the datum falls at a uniform
	 * point x of the unit stick, in the stick that covers x.
	 */
	public DPMSample<L, D> generateSample(int n, Random rand) {
		DPMSample<L, D> sample = new DPMSample<L, D>();
		sample.setAlpha0(alpha0);
		for (int i = 0; i < n; i++) {
			double x = rand.nextDouble();
			sample.ensureEnoughSticks(1 - x, prior, rand);
			int k = sample.getSticks().retreiveIndex(x);
			sample.getIndicators().add(k);
			sample.getData().add(sample.getLocationParams().get(k).sample(rand));
		}
		return sample;
	}
}
