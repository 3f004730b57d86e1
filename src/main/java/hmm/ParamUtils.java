package hmm;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.math.TrMtx;

public class ParamUtils {

	/**
	 * Randomly generate P(z_1) uniformly from the simplex, every row P(z_t |
	 * z_{t-1}) uniformly from the simplex, every row P(x_t | z_t) uniformly
	 * from the simplex.
	 */
	public static Param randomUniParam(Random rand, int nStates, int nObs) {
		return new Param(TrMtx.PrVec.uniRandPrVec(rand, nStates),
				TrMtx.uniRandTrMtx(rand, nStates, nStates),
				TrMtx.uniRandTrMtx(rand, nStates, nObs));
	}

	/**
	 * Cyclic transition matrix built with epsilon; the initial vector and every
	 * row of the emission matrix are drawn uniformly from the simplex.
	 */
	public static Param randomUniEmiDetTrParam(Random rand, int nStates,
			int nObs, double epsilon) {
		return new Param(TrMtx.PrVec.uniRandPrVec(rand, nStates),
				TrMtx.cyclicTrMtx(nStates, epsilon),
				TrMtx.uniRandTrMtx(rand, nStates, nObs));
	}

	public static Pair<List<Integer>, List<Integer>> generateStateObservations(
			Random rand, Param param, int length) {
		List<Integer> obs = new ArrayList<Integer>();
		List<Integer> state = new ArrayList<Integer>();
		int currentState = param.initVec.nextState(rand);
		for (int i = 0; i < length; i++) {
			obs.add(param.emiMtx.nextState(currentState, rand));
			state.add(currentState);
			// update current state
			currentState = param.transMtx.nextState(currentState, rand);
		}
		return new Pair<List<Integer>, List<Integer>>(state, obs);
	}

	public static List<Integer> generateObservations(Random rand, Param param,
			int length) {
		return generateStateObservations(rand, param, length).getSecond();
	}

}
