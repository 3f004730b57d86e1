package hmm;

import fig.basic.NumUtils;
import fig.basic.Pair;

import java.util.List;
import java.util.Random;

import nuts.math.TrMtx;

/**
 * In the M-step, we do simple maximum likelihood estimation for each row of the
 * transition matrix, and each row of the emission matrix based on the sums.
 */
public class MStep {

	/*
	 * Need efficient feasibility checking. More thought.
	 */
	public Param compute(SuffStat suffStat) {
		return new Param(normalizeVector(suffStat.getSumOfInitPost()),
				normalizeMtx(suffStat.getSumOfTwoNodesPost()),
				normalizeMtx(suffStat.getSumOfEmiPost()));
	}

	// normalize the input to be a pvec
	private TrMtx.PrVec normalizeVector(double[] prs) {
		NumUtils.normalize(prs);
		return new TrMtx.PrVec(prs);
	}

	// normalize each row of input and that is the trans mtx
	private TrMtx normalizeMtx(double[][] trans) {
		for (int s = 0; s < trans.length; s++) {
			NumUtils.normalize(trans[s]);
		}
		return new TrMtx(trans);
	}

	public static void main(String[] args) {
		// test MStep on randomly generated sequences.
		Random rand = new Random(1);
		int nState = 10;
		int nObs = 10;
		Param param = ParamUtils.randomUniParam(rand, nState, nObs);
		System.out.println(param);

		SuffStat suffStat = new SuffStat(nState, nObs);

		for (int i = 0; i < 1000; i++) {
			Pair<List<Integer>, List<Integer>> data = ParamUtils
					.generateStateObservations(rand, param, 100);
			suffStat.addFromFullObservation(data.getFirst(), data.getSecond());
		}

		MStep m = new MStep();
		Param empParam = m.compute(suffStat);
		System.out.println(empParam);
	}
}
