/*
 * Runs SMC with N=1000 on a discrete chain HMM built from the sum-product moments of
 * data/question1B.gmf. For each node it logs the particle mean beside the exact mean from the node
 * entries. It then traces the final particles back through their parents and logs how many
 * distinct ancestors remain at each generation, stopping when one is left.
 */
package smc;

import fig.basic.LogInfo;

import java.io.File;
import java.util.List;
import java.util.TreeSet;

import nuts.io.IO;
import nuts.math.GMFct;
import nuts.math.GMFctUtils;
import nuts.math.TreeSumProd;

// Chain Graph. Mainly used to test resampling and tracing the original particle
public class TestSMC2 implements Runnable {
	
	GMFct<Integer> moments;
	int T;
	int N;
	
	public static void main(String[] args) {
		IO.run(args, new TestSMC2());
	}

	/**
	 * The model is loaded and N is fixed in the constructor, so they are set before run starts.
	 */
	public TestSMC2() {
		File inputPath = new File("data", "question1B.gmf");
		GMFct<Integer> graphicalModel = GMFctUtils.readChain(inputPath);
		TreeSumProd<Integer> treeSumProduct = new TreeSumProd<Integer>(graphicalModel);
		moments = treeSumProduct.moments();
		T = graphicalModel.graph().vertexSet().size();		
		this.N=1000;
	}
	
	@Override
	public void run() {
        Model hmm =  new HMMDiscrete(moments);
        LogInfo.logs("N=" + this.N);
        SMC smc1 = SMC.runSMC(T, N, hmm);
        
        // Estimate first
        for (int t = 0; t < T; t++) {
                double sum = 0.0;
                for (int n = 0; n < N; n++) {
                        SMC.Particle<Integer> p = smc1.getParticle(t, n);
                        sum += (double) p.sample.intValue();
                }
                int numStates = moments.nStates(t);
                double actual = 0.0;
                for(int i = 0; i < numStates; i++) {
                        // Exact mean at node t: Σ i · moments.get(t, i). For example, entries 0.2,
                        // 0.5 and 0.3 give 0.5 + 0.6 = 1.1.
                        actual += i * moments.get(t, i);
                }
                LogInfo.logs("est=" + (sum/(double) N) + " actual=" + actual);
        }
        
        // A TreeSet keeps each id once, so particles that share an ancestor fold into one entry as
        // the loop walks back.
        TreeSet<Integer> survivors = new TreeSet<Integer>();
        for (int n = 0; n < N; n++) {
                SMC.Particle<Integer> p = smc1.getParticle(T-1, n);
                survivors.add(p.id);
        }
        for (int t = T-1; t >= 1; t--) {
                TreeSet<Integer> temp = new TreeSet<Integer>();
                StringBuffer sb = new StringBuffer();
                for (Integer survivor:survivors) {
                        sb.append(survivor.intValue() + " ");
                        // Each survivor's id is used as the particle index at generation t.
                        SMC.Particle<Integer> p = smc1.getParticle(t, survivor);
                        // The parents' ids form the survivor set for generation t-1.
                        temp.add(p.parent.id);
                }
                LogInfo.logs("# of survivors at generation " + t + "=" + survivors.size());
                LogInfo.logs(sb.toString());
                survivors = temp;
                // The walk stops early once every final particle traces back to a single ancestor;
                // otherwise it ends at generation 1.
                if (survivors.size() == 1) {
                        break;
                }
        }
	}
		
	public static class HMMDiscrete implements Model<Integer> {
		GMFct<Integer> moments;
		
		public HMMDiscrete(GMFct<Integer> moments) {
			this.moments = moments;
		}
		
		public Integer generateSample(long seed, int t, List<Integer> xprev) {
			int numStates = moments.nStates(t);	
			double[] probs = new double[numStates];
			double sum = 0;
			
			for (int i = 0; i < numStates; i++) {
				if (t == 0) {
					probs[i] = moments.get(0, i);
				}
				else {
					// For t > 0 the pairwise entry between nodes t-1 and t is read for the
					// previous value, and the draw is driven by the given seed.
					probs[i] = moments.get(t-1, t, xprev.get(t-1).intValue(), i);
				}
				sum += probs[i];
			}				
			return RandomGenerator.discreteMultinomial(seed, probs, sum);
		}		
		
		//Return value is not a log
		public double evaluateWeight(int t, List<Integer> xprev, Integer xcurr) {
			// The weight is the node entry for xcurr at t, used as is and not as a log; xprev is
			// ignored.
			return moments.get(t, xcurr.intValue());
		}		 
	}	
}
