/*
 * Builds random HMM parameters and samples state and observation sequences from them.
 */
package zalsavex.hmm;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.math.TrMtx;

public class ParamUtils {
	public static Param randomUniParam(Random rand, 
			int nState, int nObs){
		return new Param(
				TrMtx.PrVec.uniRandPrVec(rand, nState), 
				TrMtx.uniRandTrMtx(rand, nState, nState), 
				TrMtx.uniRandTrMtx(rand, nState, nObs));
	}
	
	public static Param randomUniEmiDetTrParam(Random rand, 
			int nState, int nObs, double epsilon){
		return new Param(
				TrMtx.PrVec.uniRandPrVec(rand, nState), 
				TrMtx.cyclicTrMtx(nState, epsilon), 
				TrMtx.uniRandTrMtx(rand, nState, nObs));
	}
	
	
	// Generating (first) latent state sequence and (second) observations
	public static Pair<List<Integer>, List<Integer>> generateStateObservations(
			Random rand, Param param, int length){
		List<Integer> obs = new ArrayList<Integer>();
		List<Integer> state = new ArrayList<Integer>();
		
		// Each step emits from the current state before moving on, so state i and observation i
		// line up. One extra transition is drawn after the last step and uses up random numbers.
		int currentState = param.initVec.nextState(rand);
		for(int i = 0;i < length; ++i){
			obs.add(param.emiMtx.nextState(currentState, rand));
			state.add(currentState);
			
			currentState = param.transMtx.nextState(currentState, rand);
		}
		
		return new Pair<>(state, obs);
	}
	
	public static List<Integer> generateObservations(Random rand, Param param, 
			int length){
		// Discards the states but consumes the same random draws, so with an equal seed the
		// observations match those from generateStateObservations.
		return generateStateObservations(rand, param, length).getSecond();
	}
}
