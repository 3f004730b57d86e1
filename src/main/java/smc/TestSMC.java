/*
 * Simulates a hidden trajectory and noisy observations from a nonlinear state-space model. It then
 * runs SMC with ToyModel, which uses the same transition and observation formulas. For each step
 * it logs the mean of the N particle samples beside the true hidden value.
 */
package smc;

import fig.basic.LogInfo;
import fig.basic.Option;

import java.util.List;
import java.util.Random;

import nuts.io.IO;

public class TestSMC implements Runnable {
	@Option(required=true) public double varOne;
	@Option(required=true) public double varV;
	@Option(required=true) public double varW;
	@Option(required=true) public int N;
	@Option(required=true) public int T;
	
	public static void main(String[] args) {
		IO.run(args, new TestSMC());
	}

	public TestSMC() {}
	
	@Override
	public void run() {
		// Row 0 holds the hidden states and row 1 the observations; only the observations are
		// given to the model.
		double[][] obs = generateHMMObservations();
		Model model = new ToyModel(varV, varW, varOne, obs[1]);

		SMC smc1 = SMC.runSMC(T, N, model);
		
		double[] estimates = new double[T];
		for (int t = 0; t < T; t++) {
			for (int n = 0; n < N; n++) {
				SMC.Particle<Double> p = smc1.getParticle(t, n);
				// estimates[t] starts at 0.0 by array default and collects the sum of samples
				// before it is divided by N.
				estimates[t] += p.sample.doubleValue();
			}
			LogInfo.logs("Estimate=" + (estimates[t] / N) + " Actual=" + obs[0][t]);
		}		
	}
	
	private double[][] generateHMMObservations() {
		// The generator is unseeded, so each run simulates a new trajectory. Each normal draw gets
		// a fresh seed from it.
		Random rand = new Random();
		double[][] obs = new double[2][T];

		// The first hidden state is drawn with parameter 5, while ToyModel draws its first sample
		// with varOne.
		obs[0][0] = RandomGenerator.generateNormal(rand.nextLong(), 0.0, 5);
		double rw = RandomGenerator.generateNormal(rand.nextLong(), 0.0, this.varW);
		// The observation is x²/20 plus noise, so x=10 gives 5 + rw.
		obs[1][0] = Math.pow(obs[0][0],2)/20 + rw;

		double rv = 0;
		rw = 0;
		
		for (int t = 1; t < T; t++) {
			double x_prev = obs[0][t-1];
			rv = RandomGenerator.generateNormal(rand.nextLong(), 0, this.varV);
			// With x_prev=1 and t=1 this is 0.5 + 12.5 + 8·cos(1.2) ≈ 0.5 + 12.5 + 2.90 = 15.90,
			// plus rv.
			obs[0][t] = (x_prev/2) + (25*x_prev)/(1+ Math.pow(x_prev, 2)) + 8*Math.cos(1.2*t) + rv;
						
			rw = RandomGenerator.generateNormal(rand.nextLong(), 0.0, this.varW);
			obs[1][t] = Math.pow(obs[0][t],2)/20 + rw;
		}
		return obs;
	}	
	
	public static class ToyModel implements Model<Double> {
		/**
		 * These constants are static, so each new ToyModel overwrites them for all instances.
		 */
		public static double vConst;
		public static double wConst;
		public static double var1Const;		
		
		public double varV;		
		public double varW;
		public double varOne;
		public double[] observations;
		
		public ToyModel(double varV, double varW, double varOne, double[] obs) {
			vConst = 1.0/Math.sqrt(2*Math.PI*varV);
			wConst = 1.0/Math.sqrt(2*Math.PI*varW);
			var1Const = 1.0/Math.sqrt(2*Math.PI*varOne);
			this.varV = varV;
			this.varW = varW;			
			this.varOne = varOne;
			this.observations = obs;			
		}
		
		public Double generateSample(long seed, int t, List<Double> xprev) {
			double x_t = 0;
			
			if (t == 0) {
				x_t = RandomGenerator.generateNormal(seed, 0.0, this.varOne);
			}
			else {
				// The previous value is read as xprev.get(t-1), so the history must hold at least
				// t entries.
				double x = xprev.get(t-1).doubleValue();
				x_t = (x/(double)2) + (25*x)/(1+ Math.pow(x, 2)) + 8*Math.cos(1.2*t);
				x_t += RandomGenerator.generateNormal(seed, 0.0, this.varV);
			}			
			return new Double(x_t);
		}
		
		//Return value is not a log
		public double evaluateWeight(int t, List<Double> xprev, Double xcurr) {
			double x = xcurr;
			// This is the Gaussian density of the observation around x²/20 with variance varW;
			// xprev is not used. With observation 5 and x=10 the residual is 0, so the weight
			// equals wConst.
			return wConst * Math.exp(-Math.pow(observations[t] - (Math.pow(x, 2)/20), 2)/(2.0*this.varW));
		}
	}
}
