/*
 * Tracks the log of the posterior mode of a Poisson rate under a Gamma(2, 2) prior as the lines of
 * a file are read. The first pass keeps only the estimate after the last line read, at most 2001
 * lines. The second pass prints, for each prefix, the Poisson KL divergence between that final
 * estimate and the running one.
 */
package scratch;

import java.io.IOException;

import nuts.io.IO;

public class EstimatePoissonBayes {

	public static void main(String[] args) throws IOException {
		double priorAlpha = 2.0;
		double priorBeta = 2.0;
		double N = 0;
		double sum = 0;
		double currentNaturalMAP = 0;
		for(String line : IO.i(args[0])) {
			sum += Double.parseDouble(line);
			N++;
			// This is the conjugate update: the shape grows by the sum of the counts and the rate
			// grows by the number of observations.
			double currentAlpha = priorAlpha+sum;
			double currentBeta = priorBeta + N;
			double currentMAP = modeGamma(currentAlpha,currentBeta);
			currentNaturalMAP = Math.log(currentMAP);
			if (N > 2000) {
				break;
			}
		}
		double bestNaturalMAP = currentNaturalMAP;
		N = 0;
		sum = 0;
		for(String line : IO.i(args[0])) {
			sum += Double.parseDouble(line);
			N++;
			double currentAlpha = priorAlpha+sum;
			double currentBeta = priorBeta + N;
			double currentMAP = modeGamma(currentAlpha,currentBeta);
			currentNaturalMAP = Math.log(currentMAP);
			System.out.println(""+N+", "+EstimatePoisson.poissonKL(bestNaturalMAP,currentNaturalMAP));
			if (N > 2000) {
				break;
			}
		}
	}

	public static double _modeGammaBadParam(double k, double theta) {
		if (k < 1) {
			return 0;
		}
		// The mode of a gamma with shape k and scale theta; for shape below 1 the density peaks at
		// 0.
		return (k-1) * theta;
	}
	
	public static double modeGamma(double alpha, double beta) {
		double k = alpha; 
		// Converts the rate to a scale, so alpha=5 and beta=4 give a mode of 4·0.25 = 1.
		double theta = 1/beta;
		return _modeGammaBadParam(k, theta);
	}

}
