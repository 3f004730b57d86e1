/*
 * Reads one number per line from the file named by the first argument, keeps a running mean, and
 * prints the line count with the log of that mean, stopping after 2001 lines. A second, silent
 * pass repeats the same computation. poissonKL gives the Kullback–Leibler divergence between two
 * Poisson distributions written in natural (log-rate) parameters.
 */
package scratch;

import java.io.IOException;

import nuts.io.IO;

public class EstimatePoisson {

	public static void main(String[] args) throws IOException {
		double N = 0;
		double sum = 0;
		double currentNaturalML = 0;
		for(String line : IO.i(args[0])) {
			sum += Double.parseDouble(line);
			N++;
			double currentMomentML = sum/N;
			currentNaturalML = Math.log(currentMomentML);
			System.out.println(""+N+", "+currentNaturalML);
			// The check comes after the line has been used, so at most 2001 lines are read.
			if (N > 2000) {
				break;
			}
		}
		System.out.println("-----");
		double bestNaturalML = currentNaturalML;
		N = 0;
		sum = 0;
		for(String line : IO.i(args[0])) {
			sum += Double.parseDouble(line);
			N++;
			double currentMomentML = sum/N;
			currentNaturalML = Math.log(currentMomentML);
			if (N > 2000) {
				break;
			}
		}
	}
	
	public static double poissonKL(double eta_1, double eta_2) {
		double expEta_1 = Math.exp(eta_1); 
		double expEta_2 = Math.exp(eta_2);
		// This is KL(Poisson(e^eta_1) || Poisson(e^eta_2)) = λ2 − λ1 + λ1·(eta_1 − eta_2), with λ
		// = e^eta.
		return  expEta_2 - expEta_1 + expEta_1 * (eta_1 - eta_2); 
	}

}
