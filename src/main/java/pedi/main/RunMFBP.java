/*
 * Runs belief propagation on the pedigree model and scores the beliefs after each iteration. It
 * builds a measure factorization from the lazily loaded model, scores the initial moments as
 * iteration 0, then alternates iterate and evaluate. Each call writes rows tagged with method,
 * iteration and elapsed seconds.
 */
package pedi.main;

import galvavia.factor.multisites.MSMFOptions;
import galvavia.factor.multisites.MSMeasureFacto;
import galvavia.factor.multisites.MSUnaryMap;
import galvavia.measurefacto.MFBeliefProp;

import fig.basic.LogInfo;
import fig.basic.Option;
import fig.basic.OptionSet;
import fig.exec.Execution;

import java.io.File;
import java.util.Arrays;

import nuts.io.IO;

import pedi.factor.PediMeasureFacto;
import pedi.factor.PediMeasureFactoOptions;
import pedi.factor.PedigreeNode;

public class RunMFBP extends PediMain {

	@OptionSet(name = "pmf")
	public PediMeasureFactoOptions pediMFOptions = new PediMeasureFactoOptions();
	
	@OptionSet(name = "fo")
	public MSMFOptions galvaviaOptions = new MSMFOptions();

	@Option
	public boolean outputAllMessages = false;

	@Option
	public int nIters = 5;

	@Option
	public boolean useHaploConsistentDecode = true;
	
	public static void main(String[] args) {
		IO.run(args, new RunMFBP());
	}

	@Override
	public void run() {
		long start = System.nanoTime();
		// getModel triggers the lazy simulation and holdout, so that time is included in every
		// ElapsedSeconds value.
		MSMeasureFacto<PedigreeNode> msfmf = PediMeasureFacto.createMeasureFacto(getModel(), galvaviaOptions, pediMFOptions);

		MFBeliefProp<MSUnaryMap<PedigreeNode>> mfbp = msfmf.getMFBP();
		
		LogInfo.track("Computing MFBP", true);
				
		
		// When on, the propagation object writes its messages under MFBP-output in the run
		// directory.
		if(outputAllMessages) {
			File out = new File(Execution.getFile("MFBP-output"));
			out.mkdir();
			mfbp.setOutputDir(out);
		}

		double time = (System.nanoTime() - start) / 1e9;
		// Iteration 0 uses the first element of queryMoments before any update; later rows use
		// product moments. A fresh value list is built for each call, so the "-cumulative" suffix
		// that evaluate adds never stacks.
		evaluate(mfbp.queryMoments().get(0), Arrays.asList("Method", "Iter", "ElapsedSeconds"), Arrays.asList("MFBP", "0", "" + time));
		
		// Starts at 1, so nIters = 5 gives four iterate calls and five evaluation rows. Elapsed
		// time includes earlier evaluations.
		for(int i = 1; i < nIters; i++) {
			mfbp.iterate();

			MSUnaryMap<PedigreeNode> product = mfbp.queryProductMoments();
			time = (System.nanoTime() - start) / 1e9; 
			evaluate(product, Arrays.asList("Method", "Iter", "ElapsedSeconds"), Arrays.asList("MFBP", "" + i, "" + time));

		}

		LogInfo.end_track();
	}
	
	
}
