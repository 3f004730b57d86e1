package slice;

import fig.basic.NumUtils;
import fig.prob.SampleUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nuts.util.MathUtils;

import slice.processor.TrivialProcessor;
import slice.stickrep.DPMSample;
import slice.stickrep.ImmutableSticks;
import slice.stickrep.Location;
import slice.stickrep.LocationDistribution;
import slice.stickrep.Sticks;
import slice.util.TruncUtils;
import slice.util.TruncatedBeta;

/**
 * Slice sampler Gibbs operators for DPM clustering.
 */
public class Sampler<L extends Location<D>, D> {

	public static <L extends Location<D>, D> Sampler<L,D> createSliceSampler(List<D> data, LocationDistribution<L,D> prior, double alpha_0) {
		Sampler<L, D> sampler = new Sampler<L,D>(prior, alpha_0, data);
		List<NodeSampler> nodeSamplers = new ArrayList<NodeSampler>();
		sampler.nodeSamplers = nodeSamplers;
		nodeSamplers.add(sampler.new AuxSampler());
		nodeSamplers.add(sampler.new IndicatorSliceSampler());
		nodeSamplers.add(sampler.new LocationSampler());
		nodeSamplers.add(sampler.new StickLengthSliceSampler());
		return sampler;
	}

	/**
	 * Instantiate a sampler that uses truncation updates
	 * for the indicators and stick lengths.
	 */
	public static <L extends Location<D>, D> Sampler<L, D> createTruncSampler(List<D> data, LocationDistribution<L,D> prior, double alpha_0) {
		Sampler<L,D> sampler = new Sampler<L, D>(prior, alpha_0, data);
		List<NodeSampler> nodeSamplers = new ArrayList<NodeSampler>();
		sampler.nodeSamplers = nodeSamplers;
		nodeSamplers.add(sampler.new IndicatorTruncSampler());
		nodeSamplers.add(sampler.new LocationSampler());
		nodeSamplers.add(sampler.new StickLengthTruncSampler());
		return sampler;
	}

	private DPMSample<L,D> sample = new DPMSample<L,D>();
	public LocationDistribution<L,D> prior;
	private List<Double> auxiliary = new ArrayList<Double>();
	private List<NodeSampler> nodeSamplers; // Instantiated by the createXsampler methods.
	private SampleProcessor<L, D> processor = new TrivialProcessor<L, D>();

	public void setProcessor(SampleProcessor<L, D> processor) {
		assert processor != null;
		this.processor = processor;
		processor.setAuxiliarySlice(Collections.unmodifiableList(auxiliary));

		DPMSample<L,D> sampleCopy = new DPMSample<L,D>();
		sampleCopy.setIndicators(Collections.unmodifiableList(sample.getIndicators()));
		sampleCopy.setLocationParams(Collections.unmodifiableList(sample.getLocationParams()));
		sampleCopy.setSticks(new ImmutableSticks(sample.getSticks()));
		sampleCopy.setAlpha0(sample.getAlpha0());
		sampleCopy.setData(Collections.unmodifiableList(sample.getData()));
		processor.setSample(sampleCopy);
	}

	//=========================
	// Init.

	/**
	 * Sets up a simple initialisation with n observations per cluster.
	 * @param n Number of observations per cluster
	 */
	public void basicInit(int n, Random rand) {

		// Init the number of sticks and stick length.
		int numberOfSticksReqd = sample.getData().size() / n + 1;
		double stickLength = laplace(numberOfSticksReqd, 0.1*n);
		nPerClusterIndicatorInit(n);
		uniformSticksInit(numberOfSticksReqd, stickLength);
		uniformAuxInit(rand, numberOfSticksReqd, stickLength);
		sampledLocationInit(rand);
	}

	/**
	 * Assign n observation to the first cluster,
	 * n observations to the second, etc.
	 * @param n
	 */
	private void nPerClusterIndicatorInit(int n) {
		// Init indicators. First n observations = 0, next n = 1, etc.
		int cIndex = -1;
		for (int i = 0; i < nObs(); i++) {
			if (i % n == 0) {
				cIndex++;
			}
			sample.getIndicators().add(cIndex);
		}
	}

	/**
	 * For each stick, sample from the posterior distribution on the location.
	 */
	private void sampledLocationInit(Random rand) {
		// Take observations associated with each stick and draw
		// from posterior.
		for (int i = 0; i < nSticks(); i++) {
			sample.getLocationParams().add(null);
		}

		for (int i = 0; i < nSticks(); i++) {
			LocationSampler locSampler = new LocationSampler();
			locSampler.sample(i, rand);
		}
	}


	private double laplace(int initNumberOfSticks, double discount) {
		// Do additive smoothing.
		return discount/(discount+initNumberOfSticks);
	}

	private void uniformSticksInit(int initNumberOfSticks, double stickLengths) {
		// Now init sticks (uniformly): every stick gets weight stickLengths,
		// so v_k = stickLengths / (remaining length).
		double currentLength = 1.0;
		for (int i = 0; i < initNumberOfSticks; i++) {
			double v = stickLengths/currentLength;
			currentLength -= stickLengths;
			sample.getSticks().add(v);
		}
	}

	public void uniformAuxInit(Random rand, int initNumberOfSticks, double stickLengths) {
		AuxSampler auxSampler = new AuxSampler();
		for (int i = 0; i < nObs(); i++) {
			auxiliary.add(null);
			auxSampler.sample(i,rand);
		}
	}

	private Sampler(LocationDistribution<L, D> prior, double alpha0, List<D> data) {
		this.prior = prior;
		sample.setAlpha0(alpha0);
		sample.setData(data);
	}

	//========================
	// Sampling updates.


	public void sample(Random rand) {

		// Uniformly sample the operator to perform.
		NodeSampler nodeSampler = nodeSamplers.get(rand.nextInt(nodeSamplers.size()));

		// Uniformly sample the node to update.
		int index = rand.nextInt(nodeSampler.maxIndex());
		nodeSampler.sample(index, rand);

	}

	private interface NodeSampler {
		/**
		 * Sample the Gibbs conditional posterior for node node,
		 * using random generator rand.
		 * @param node the node (identifier defined for each sampler type)
		 * @param rand random number generator
		 */
		public abstract void sample(int node, Random rand);

		/**
		 * The value in the range for which all values are valid to be sent to {@link #sample(int, Random)}
		 * @return exclusive upper bound on valid node indices
		 */
		public abstract int maxIndex();
	}

	private class StickLengthSliceSampler implements NodeSampler {

		@Override
		public int maxIndex() {
			return nSticks();
		}

		/**
		 * Given prior DP(alpha_0, H). Indicators.
		 * Sample from beta distribution over $v_k$ (w_k = v_k \prod_{t < k} (1 - v_t)).
		 *
		 * We truncate the beta distribution to a region that contains the region from which
		 * v must be sampled for the point under the amplification transform (v_k, u) samples
		 * from area under the curve by uniform sampling.
		 */
		public void sample(int node, Random rand) {
			double min = minTruncation(node);
			double max = maxTruncation(node);
			TruncatedBeta betaSampler = new TruncatedBeta(sample.getAlpha0(), min, max);
			sample.getSticks().updateV(node, betaSampler.sample(rand));

			processor.processStickSample(node, sample.getSticks().retreiveW(node));
		}



		private double minTruncation(int k) {
			// Find maximum (fast).
			double MF = (sample.getSticks().retreiveV(k)/sample.getSticks().retreiveW(k));

			double cMax = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < nObs(); i++) {
				if (cluster(i) == k && auxiliary.get(i) > cMax) {
					cMax = auxiliary.get(i);
				}
			}

			if (cMax == Double.NEGATIVE_INFINITY) {
				return 0.0; // No need for truncation.
			}

			double result = cMax*MF;
			assert MathUtils.close(result,inefMinTruncation(k));
			return result;
		}

		/**
		 * Inefficient implementation of the above...
		 * But nice and clear.
		 * @param k
		 * @return
		 */
		@SuppressWarnings("unused") // Used by assertion in #minTruncation(int)
		private double inefMinTruncation(int k) {
			double cMax = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < nObs(); i++) {
				if (cluster(i) == k) {
					double current = auxiliary.get(i);
					for (int l = 0; l < k; l++) {
						current = current/(1-sample.getSticks().retreiveV(l));
					}
					if (current > cMax) {
						cMax = current;
					}
				}
			}

			if (cMax == Double.NEGATIVE_INFINITY) {
				return 0.0; // No need for truncation.
			}

			return cMax;
		}

		/**
		 * Truncate to the largest P^*(o_i) s.t. o_i \in K^{(k)}.
		 * Then rearrange to get truncated part.
		 * @param k
		 * @return
		 */
		private double maxTruncation(final int k) {
			double cMax = Double.NEGATIVE_INFINITY;
			for (int i = 0; i < nObs(); i++) {
				if (cluster(i) > k) {
					double P 	 = (1 - sample.getSticks().retreiveV(k))/sample.getSticks().retreiveW(cluster(i));
					double cur  = auxiliary.get(i)*P;
					if (cur > cMax) {
						cMax = cur;
					}
				}
			}

			if (cMax == Double.NEGATIVE_INFINITY) {
				return 1.0; // No need for truncation.
			}
			double result =  1-cMax;
			assert MathUtils.close(result,inefMaxTruncation(k));
			return result;
		}

		/**
		 * Inefficient implementation of the above,
		 * slower but clearer.
		 * @param k
		 * @return
		 */
		@SuppressWarnings("unused") // Used by assertion in #maxTruncation(int)
		private double inefMaxTruncation(final int k) {
			// Find max according to equation above.
			final Sticks sticks = sample.getSticks();
			return 1 - MathUtils.max(nObs(), new MathUtils.I2D() {
				public double f(int i) {
					return (auxiliary.get(i)/sticks.retreiveV(cluster(i)))
								/MathUtils.prod(cluster(i), new MathUtils.I2D() {
									public final boolean inDom(int l) {
										return l != k;
									}
									public final double f(int l) {
										return 1-sticks.retreiveV(l);
									}});
				}
				public boolean inDom(int i) {
					return cluster(i) > k;
				}
			});
		}
	}


	private class LocationSampler implements NodeSampler {

		@Override
		public int maxIndex() {
			return nSticks();
		}

		/**
		 * Gibbs update for cluster location.
		 */
		@Override
		public void sample(int node, Random rand) {
			// Collect the data points assigned to this cluster.
			List<D> correspData = new ArrayList<D>();
			for (int i = 0; i < nObs(); i++) {
				if (sample.getIndicators().get(i) == node) {
					correspData.add(sample.getData().get(i));
				}
			}

			// Note that it is ok for correspData.size() to be 0,
			// in this case we just sample from the prior.
			L newLoc = prior.samplePosterior(rand, correspData);
			sample.getLocationParams().set(node, newLoc);
			processor.processLocationSample(node, newLoc);
		}
	}


	/**
	 * Randomly sample the auxiliary slice sample for each data point.
	 * Sample x_i uniform on [0,w_{c_i}].
	 */
	private class AuxSampler implements NodeSampler {

		@Override
		public int maxIndex() {
			return nObs();
		}

		public void sample(int dataIndex, Random rand) {
			// Sample x_i uniform on [0,w_{c_i}].
			int cluster = cluster(dataIndex); // stick associated
			double weight = sample.getSticks().retreiveW(cluster);
			double sample = rand.nextDouble()*weight;
			auxiliary.set(dataIndex, sample);
			processor.processAuxiliarySliceSample(dataIndex, sample);
		}
	}


	/**
	 * Sample the indicator. Normalise over the sticks for which
	 * the appropriate auxiliary value u_i < w_k.
	 */
	private class IndicatorSliceSampler implements NodeSampler {
		@Override
		public int maxIndex() {
			return nObs();
		}

		@Override
		public void sample(int dataIndex, Random rand) {
			double u = auxiliary.get(dataIndex);

			// Ensure that there are enough described components to sample from.
			sample.ensureEnoughSticks(u,prior,rand);

			// Large sticks
			List<Integer> clusterIndices = sample.getSticks().largeSticks(u);
			double[] probs = new double[clusterIndices.size()];

			for (int i = 0; i < probs.length; i++) {
				int clusterIndex = clusterIndices.get(i);

				// Construct predictive density for each cluster.
				probs[i] = sample.getLocationParams().get(clusterIndex).unnormLoglikelihood(sample.getData().get(dataIndex));
			}

			NumUtils.expNormalize(probs);

			int multSample = SampleUtils.sampleMultinomial(rand, probs);
			int newIndicValue = clusterIndices.get(multSample);

			sample.getIndicators().set(dataIndex, newIndicValue);

			processor.processIndicatorSample(dataIndex,newIndicValue);

		}
	}


	private class StickLengthTruncSampler implements NodeSampler {
		public int maxIndex() {
			return sample.getSticks().nSticks();
		}

		@Override
		public void sample(int clusterIndex, Random rand) {
			double count = 0.0;
			double summedCount = 0.0;
			for (int dataIndex = 0; dataIndex < nObs(); dataIndex++) {
				if (cluster(dataIndex) == clusterIndex) {
					count++;
				}
				if (cluster(dataIndex) > clusterIndex) {
					summedCount++;
				}
			}
			sample.getSticks().updateV(clusterIndex, TruncUtils.sampleBeta(rand, 1+count, sample.getAlpha0()+summedCount));
			processor.processStickSample(clusterIndex, sample.getSticks().retreiveW(clusterIndex));
		}
	}


	private class IndicatorTruncSampler implements NodeSampler {

		public int maxIndex() {
			return nObs();
		}

		/**
		 * Gibbs indicator sampler for truncation sampler
		 */
		@Override
		public void sample(int dataIndex, Random rand) {

			double[] probs = new double[sample.getSticks().nSticks()];

			// Check other parameters.
			for (int clusterIndex = 0; clusterIndex < probs.length; clusterIndex++) {

				// Construct predictive density for each cluster.
				probs[clusterIndex] = Math.log(sample.getSticks().retreiveW(clusterIndex)) + sample.getLocationParams().get(clusterIndex).unnormLoglikelihood(sample.getData().get(dataIndex));
			}

			NumUtils.expNormalize(probs);

			int multSample = SampleUtils.sampleMultinomial(rand, probs);
			sample.getIndicators().set(dataIndex, multSample);
			processor.processIndicatorSample(dataIndex,multSample);
		}
	}

	private int cluster(int i) {
		return sample.getIndicators().get(i);
	}


	// Some getters...

	public int nObs() {
		return sample.getData().size();
	}

	public int nSticks() {
		return sample.getSticks().nSticks();
	}
}
