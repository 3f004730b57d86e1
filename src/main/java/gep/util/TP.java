/*
 * Samples from and gives the mean of a Lomax (Pareto type II) distribution with shape alpha and
 * scale beta. main prints numeric checks of the sampler and of related series.
 */
package gep.util;

import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.log;
import static java.lang.Math.pow;

import java.util.Random;

public class TP {
	public static double sample(Random rand, double alpha, double beta) {
		if (alpha > 0.0 && beta > 0.0) {
			/*
			 * We draw uniformly from 0-1, then we invert the CDF, and convert to
			 * the range 0-\infty. 
			 */
			double u = rand.nextDouble();
			double u1a = pow(u, 1.0/alpha);
			// Inverts the survival function (1 + x/beta)^(-alpha) = u; e.g. alpha 2, beta 1 and u
			// 0.25 give u1a 0.5 and a result of 1.0.
			double result = beta * (1.0-u1a) / u1a;
			// When pow rounds u1a to 1.0 the result is 0, which throws rather than returning a
			// nonpositive value.
			if (result > 0.0) {
				return result;
			} else {
				throw new RuntimeException(
						"TP.sample(alpha=" + alpha + ",beta=" + beta + ") returned " + result +
						"; u=" + u + ",u1a=" + u1a);
			}
		} else {
			throw new RuntimeException();
		}
	}
	public static double mean(double alpha, double beta) {
		if (alpha <= 0 || beta <= 0) throw new RuntimeException();
//		E[X] = \frac{\beta}{\alpha-1}; for \alpha > 1
		if (alpha <= 1) return POSITIVE_INFINITY;
		// Equal to beta/(alpha-1); e.g. alpha 2 and beta 1 give 1.0.
		return beta*(alpha/(alpha-1)-1);
	}
	public static void main(String args[]) {
		double cur = POSITIVE_INFINITY;
		for (int i = 0; i < 10000000; i++) {
			double term = (log(i) - log(i+1)) * (i);
			if (term > cur) throw new RuntimeException("" + i);
			cur = term;
		}
		double as = 0;
		for (int i = 0; i < 100000000; i++) {
			as += pow(((double)i+0.0)/(i+1.0),i);
			if (i % 1000000 == 0) System.out.println(as);
		}
		// Check numerical error
		double alpha = 0.1;
		double beta = 0.1;
		double sum = 0;
		double N = 1e6;
		Random rand = new Random(2);
		// We also simulate beta becoming bigger and bigger
		double curAlpha = 0.1;
		double curBeta = 0.1;
		// Each draw raises alpha by 1 and adds the draw to beta, and the sequence of draws is
		// printed.
		for (int i = 0; i < 10000; i++) {
			double t = sample(rand, curAlpha,curBeta);
			curAlpha += 1;
			curBeta += t;
			System.out.println("" + i + "\t" + t);
		}
		System.out.println("---");
		for (int i = 0; i < N; i++) {
			double cSample = sample(rand, 0.1, 0.1);
			System.out.println(cSample);
			sum += cSample;
		}
		// With alpha 0.1 the analytic mean is infinite, so the Monte Carlo average is set against
		// infinity.
		System.out.println("Analytic:" + mean(0.1, 0.1));
	System.out.println("MC:" + sum/N);
	
	}
}
