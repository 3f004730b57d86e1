/*
 * Fits a two-state, two-symbol HMM by EM to simulated data, then prints log-likelihood over grids
 * of parameters for plotting. main draws a random true parameter, samples 500 sequences of length
 * 500, and runs 20 rounds of Baum-Welch E-steps and M-steps from a random start. It then scores
 * each grid point from multiVary (emission rows) and multiVaryTrans (transition rows) on the same
 * sequences.
 */
package zalsavex;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.math.TrMtx;

import zalsavex.hmm.MStep;
import zalsavex.hmm.Param;
import zalsavex.hmm.ParamUtils;
import zalsavex.hmm.RescaledBaumWelch;
import zalsavex.hmm.SuffStat;

public class PlotHMMLineParam {
	///////////
	// MAIN
	///////////
	public static void main(String[] args) {
		// A fixed seed makes the truth, the data and the starting point repeat from run to run.
		Random rand = new Random(2L);
		int nState = 2;
		int nObs = 2;
		
		Param truth = ParamUtils.randomUniEmiDetTrParam(rand, nState, nObs, 0);
		System.out.println("TRUE PARAMS:\n" + truth.toString());
		List<List<Integer>> observations = observations(truth, 500, 500, rand);
		Param currentParam = ParamUtils.randomUniParam(rand, nState, nObs);
		System.out.println("INIT PARAMS:\n" + currentParam.toString());
		
		for (int iter = 0; iter < 20; iter++) {
			SuffStat suffStat = new SuffStat(nState, nObs);
			double ll = 0;
			
			for (List<Integer> sequence : observations) {
				RescaledBaumWelch e = new RescaledBaumWelch(); 
				e.compute(sequence, currentParam);
				suffStat.addFromPosterior(e);
				ll += e.logll();
			}
			
			// This log-likelihood belongs to the parameters used in this E-step, before the M-step
			// below replaces them.
			System.out.println("LL: " + ll);
			
			MStep m = new MStep();
			currentParam = m.compute(suffStat);
		}
		
		System.out.println("PARAMS FOUND:\n" + currentParam.toString());
		
		List<Param> xs = multiVary(currentParam,20);
		int i = 0;
		for (Param x : xs) {
			double y = 0;
			for (List<Integer> sequence : observations) {
				RescaledBaumWelch e = new RescaledBaumWelch(); 
				e.compute(sequence, x);
				y += e.logll();
			}
			// Each output line gives emission p(0,0), p(1,0) and the summed log-likelihood.
			System.out.println(x.emiMtx.p(0, 0) + " " + x.emiMtx.p(1, 0) + " " + y);
			i++;
		}
		
		List<Param> xs1 = multiVaryTrans(currentParam,20);
		int i1 = 0;
		for (Param x : xs1) {
			double y = 0;
			for (List<Integer> sequence : observations) {
				RescaledBaumWelch e = new RescaledBaumWelch(); 
				e.compute(sequence, x);
				y += e.logll();
			}
			System.out.println(x.transMtx.p(0, 0) + " " + x.transMtx.p(1, 0) + " " + y);
			i1++;
		}
	}
	
	/////////////////
	// Obs
	/////////////////
	public static List<List<Integer>> observations(Param param, int N, int L, Random r) {
		List<List<Integer>> res = new ArrayList<List<Integer>>();
		// Each sequence is drawn in turn from the one shared random source.
		for (int i = 0; i < N; i++)
			res.add(ParamUtils.generateObservations(r, param, L));
		return res;
	}
	
	/////////////////
	// Params
	/////////////////
	public static List<Param> varyEmi(Param base, int numberOfIncr) {
		List<Param> result = new ArrayList<Param>();
				
		// Sweeps only emission row 0 along the grid, keeping that row's sum.
		double total = base.emiMtx.p(0, 0) + base.emiMtx.p(0, 1);
		double incr = total / numberOfIncr;
		for (double value = 0; value <= total; value += incr) {
			double[][] baseAr = base.emiMtx.arrayCopy();
			baseAr[0][0] = value;
			baseAr[0][1] = total - value;
			result.add(new Param(base.initVec, base.transMtx, new TrMtx(baseAr)));
		}
		return result;
	}
	
	/**
	 * Each row keeps its own sum: row 0 becomes (v1, total1 - v1) and row 1 becomes (v2, total2 -
	 * v2) for v on a grid. With a total of 1 and 20 increments, v steps 0, 0.05, and so on.
	 * Floating-point accumulation decides whether the endpoint is reached, so each axis has 20 or
	 * 21 points.
	 */
	public static List<Param> multiVary(Param base, int numberOfIncr) {
		List<Param> result = new ArrayList<Param>();
				
		double total1 = base.emiMtx.p(0, 0) + base.emiMtx.p(0, 1);
		double total2 = base.emiMtx.p(1, 0) + base.emiMtx.p(1, 1);
		double incr1 = total1 / numberOfIncr;
		double incr2 = total2 / numberOfIncr;
		for (double value1 = 0; value1 <= total1; value1 += incr1) {
			for (double value2 = 0; value2 <= total2; value2 += incr2) {
				double[][] baseAr = base.emiMtx.arrayCopy();
				baseAr[0][0] = value1;
				baseAr[0][1] = total1 - value1;
				baseAr[1][0] = value2;
				baseAr[1][1] = total2 - value2;
				result.add(new Param(base.initVec, base.transMtx, new TrMtx(baseAr)));
			}
		}
		return result;
	}
	
	/**
	 * Builds the same grid as multiVary over the transition rows, with the emissions held fixed.
	 */
	public static List<Param> multiVaryTrans(Param base, int numberOfIncr) {
		List<Param> result = new ArrayList<Param>();
				
		double total1 = base.transMtx.p(0, 0) + base.transMtx.p(0, 1);
		double total2 = base.transMtx.p(1, 0) + base.transMtx.p(1, 1);
		double incr1 = total1 / numberOfIncr;
		double incr2 = total2 / numberOfIncr;
		for (double value1 = 0; value1 <= total1; value1 += incr1) {
			for (double value2 = 0; value2 <= total2; value2 += incr2) {
				double[][] baseAr = base.transMtx.arrayCopy();
				baseAr[0][0] = value1;
				baseAr[0][1] = total1 - value1;
				baseAr[1][0] = value2;
				baseAr[1][1] = total2 - value2;
				result.add(new Param(base.initVec, new TrMtx(baseAr), base.emiMtx));
			}
		}
		return result;
	}	
}
