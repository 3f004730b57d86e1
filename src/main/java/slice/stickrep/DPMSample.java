package slice.stickrep;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import slice.util.TruncUtils;

/**
 * State of a DP mixture: data, indicators, sticks and their locations.
 *
 * @param <L>: Location's type.
 * @param <D>: Data's type.
 */
public class DPMSample<L extends Location<D>, D> {

	private List<Integer> indicators = new ArrayList<Integer>();
	private List<L> locationParams = new ArrayList<L>();
	private Sticks sticks = new LinkedSticks();
	private double alpha0;
	private List<D> data = new ArrayList<D>();

	/**
	 * Break new sticks (v ~ Beta(1, alpha0), location from the prior) until
	 * the remaining stick length is at most u, so that every stick with weight
	 * above u is described.
	 */
	public void ensureEnoughSticks(double u, LocationDistribution<L, D> prior, Random rand) {
		while (sticks.remainingStickLength() > u) {
			sticks.add(TruncUtils.sampleBeta(rand, 1, alpha0));
			locationParams.add(prior.sample(rand));
		}
	}

	public List<Integer> getIndicators() {
		return indicators;
	}

	public void setIndicators(List<Integer> indicators) {
		this.indicators = indicators;
	}

	public List<L> getLocationParams() {
		return locationParams;
	}

	public void setLocationParams(List<L> locationParams) {
		this.locationParams = locationParams;
	}

	public Sticks getSticks() {
		return sticks;
	}

	public void setSticks(Sticks sticks) {
		this.sticks = sticks;
	}

	public double getAlpha0() {
		return alpha0;
	}

	public void setAlpha0(double alpha0) {
		this.alpha0 = alpha0;
	}

	public List<D> getData() {
		return data;
	}

	public void setData(List<D> data) {
		this.data = data;
	}
}
