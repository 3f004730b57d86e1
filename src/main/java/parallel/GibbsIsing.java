/*
 * Runs a single Ising lattice for MAX_ITER checkerboard sweeps and counts the sweeps that end with
 * every spin +1 or every spin −1. It then logs those counts and each site's fraction of sweeps
 * spent at −1. The @Option fields are set through IO.run.
 */
package parallel;

import fig.basic.LogInfo;
import fig.basic.Option;

import nuts.io.IO;

public class GibbsIsing implements Runnable {

	@Option public int MAX_ITER = (int) 1e6;
	@Option public int L = 3;
	@Option public double alpha = 0.0;
	@Option public double T = 2.0;
	
	public void run() {
		Ising model = new Ising(L, alpha, T, Ising.RANDOM);
		int numIter = 0;
		int numWhite = 0, numBlack = 0;
		do {
			model.parallelStep();
			numIter ++;
			// Each spin is ±1, so a sum of L*L means all sites are +1 and −L*L means all are −1.
			if (model.countSpins() == L * L) numWhite++;
			else if (model.countSpins() == -L * L) numBlack++;
		} while (numIter != MAX_ITER);
		LogInfo.logs("Num iter=" + numIter);
		LogInfo.logs("Num White=" + numWhite + " Num Black=" + numBlack);
		model.printPosterior();
	}
	
	public static void main(String[] args) {
		IO.run(args, new GibbsIsing());
	}

}
