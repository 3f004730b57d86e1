/*
 * Runs parallel tempering over Ising lattices, one per entry in temperatures. Each iteration
 * either proposes swapping a random adjacent pair of temperature slots, with probability p_swap,
 * or gives every lattice one checkerboard sweep. An accepted swap exchanges the lattices and their
 * temperatures, while each slot keeps its posterior array. Slot 0, the lowest temperature, is
 * checked every iteration for an all-+1 or all-−1 lattice, and its posterior is printed at the
 * end.
 */
package parallel;

import fig.basic.LogInfo;
import fig.basic.Option;

import java.util.Random;

import nuts.io.IO;

public class ParallelTempering implements Runnable {

	@Option public int MAX_ITER = (int) 1e5;
	@Option public int L = 3;
	@Option public double p_swap = 0.5;
	@Option public double alpha = 0.0;
	public double[] temperatures = {2.0, 2.5, 3.0,3.5, 4.0,8.0,16,32,64,128};
	public Random rand = new Random();
	
	
	public static void main(String[] args) {
		IO.run(args, new ParallelTempering());
	}

	public void run() {
		Ising models[] = new Ising[temperatures.length]; 
		for(int i=0; i<temperatures.length; i++){
			models[i] = new Ising(L, alpha, temperatures[i], Ising.RANDOM);
		}
		double u=0.0, deltaEnergy=0.0;
		int i = 0;
		int numIter = 0, numSwaps = 0, numTotalIter = 0;
		int numWhite = 0, numBlack = 0;
		do {
			u = rand.nextDouble();
			if (u < p_swap){
				i = rand.nextInt(models.length-1);
				// getT2 is beta times the neighbour sum, so multiplying by T recovers the raw sum
				// S. The acceptance value is exp((S_{i+1} − S_i)(1/T_i − 1/T_{i+1})).
				deltaEnergy = models[i+1].getT2() * temperatures[i+1] - models[i].getT2() * temperatures[i];
				// For S_{i+1} − S_i = 4 and temperatures 2 and 2.5 this is exp(0.4) ≈ 1.49, so the
				// swap is always accepted.
				deltaEnergy = Math.exp(deltaEnergy * (1.0/temperatures[i] - 1.0/temperatures[i+1]));
				u = rand.nextDouble();
				if (u < deltaEnergy){
					models[i].setTemperature(temperatures[i+1]);
					models[i+1].setTemperature(temperatures[i]);
					Ising temp = models[i];
					models[i] = models[i+1];
					models[i+1] = temp;
					// the posterior counts stay with their temperature
					int[][] tempPosterior = models[i].posterior;
					models[i].posterior = models[i+1].posterior;
					models[i+1].posterior = tempPosterior;
					numSwaps++;
				}
			}
			else{
				for (i=0; i<models.length; i++){
					models[i].parallelStep();
				}
				numIter++;
			}
			numTotalIter++;
			
			// Find the chain with the largest absolute spin sum
			if (numTotalIter%1000 == 0){
				StringBuffer sb = new StringBuffer();
				int maxIndex = 0;
				double max = Math.abs(models[0].countSpins());
				sb.append(max);
				sb.append(", ");
				for (int k=1; k<models.length; k++){
					double spins = Math.abs(models[k].countSpins());
					sb.append(spins);
					sb.append(" ");
					if (spins > max){
						maxIndex = k;
						max = spins;
					}
				}
			}
			// Checked on every iteration, including ones that only proposed a swap, so these
			// counts are out of numTotalIter.
			if (models[0].countSpins() == L*L) numWhite++;
			else if (models[0].countSpins() == -L*L) numBlack++;
		} while (numTotalIter != MAX_ITER);
		LogInfo.logs("Num total iter=" + numTotalIter + " Num iter="+numIter+" Num swaps="+numSwaps);
		LogInfo.logs("Num White=" + numWhite + " Num Black=" + numBlack);
		models[0].printPosterior(); 
	}

}
