/*
 * Computes, for a given transition matrix, the derivative of the product over chains of each
 * chain's psi, taken with respect to the entry stTr.p(0,0). applyTo sets the base case at the last
 * position; computeM then fills the backward values M, computeN fills their derivatives N, and
 * computePsis combines position 0. This order is required because each step reads the arrays of
 * the step before it. In every row, the last state's transition probability is taken as one minus
 * the others.
 */
package zalsavex;

import functional.Fct;

import nuts.math.TrMtx;

import poly.Complex;

public class HMMUnivarPoly implements Fct<TrMtx,Complex> {
	private final TrMtx obsTr;
	private TrMtx stTr;
	private final int[][] observations;
	private final int nChains;
	private final int cLength;
	private Complex[][][] M;
	private Complex[][][] N;
	private Complex[] psi;
	private Complex[] psiPrime;
	
	public HMMUnivarPoly(int[][] observations, TrMtx obsTr) {
		this.observations = observations;
		this.obsTr = obsTr;
		nChains = observations.length;
		// All chains must share the first chain's length, and at least one chain must exist.
		cLength = observations[0].length;
		for (int i = 0; i < observations.length; i++)
			if (observations[i].length != cLength)
				throw new RuntimeException("Assume all chains have same length");
	}
	
	@Override
	public Complex applyTo(TrMtx stTr) {
		this.stTr = stTr;
		M = new Complex[nChains][cLength][nSt()];
		N = new Complex[nChains][cLength][nSt()];
		psi = new Complex[nChains];
		psiPrime = new Complex[nChains];
		
		for (int j = 0; j < nChains; j++)
			for (int y = 0; y < nSt(); y++) {
				M[j][cLength - 1][y] = Complex.plusOne();
				N[j][cLength - 1][y] = Complex.zero();
			}
		
		computeM();
		computeN();
		computePsis();
		
		return deriv();
	}
	
	/**
	 * Applies the product rule: d(prod psi_j) = prod psi_j times the sum of psi'_j / psi_j. This
	 * requires every psi_j to be nonzero.
	 */
	private Complex deriv() {
		Complex sum = Complex.zero();
		Complex prod = Complex.plusOne();
		for (int j = 0; j  < nChains; j++) {
			sum = Complex.plus(sum, Complex.over(psiPrime[j], psi[j]));			
			prod = Complex.times(prod, psi[j]);
		}
		return Complex.times(sum,prod);
	}

	private void computePsis() {
		for (int j = 0; j < nChains; j++) {
			psi[j] = Complex.zero();
			psiPrime[j] = Complex.zero();
			for (int y = 0; y < nSt(); y++) {
				psi[j] = Complex.plus(psi[j], Complex.times(0.5*obsTr.p(y, observations[j][0]), M[j][0][y]));
				psiPrime[j] = Complex.plus(psiPrime[j], Complex.times(0.5*obsTr.p(y, observations[j][0]), N[j][0][y]));
			}
		}
	}

	private void computeM() {
		for (int j = 0; j < nChains; j++)
			for (int i = cLength - 1; i >= 1; i--)
				for (int y = 0; y < nSt(); y++) {
					computeM(j,i,y);
				}
	}

	/**
	 * With two states, M[i-1][y] = p(y,0)*e(0,o_i)*M[i][0] + (1 - p(y,0))*e(1,o_i)*M[i][1], where
	 * e is obsTr and o_i is the observation at position i.
	 */
	private void computeM(int j, int i, int y) {
		double innerSum = 0;
		for (int yp = 0; yp < nSt() - 1; yp++) {
			innerSum += stTr.p(y, yp);
		}
		
		Complex constraintTerm = Complex.times((1-innerSum) * obsTr.p(nSt() - 1, observations[j][i]), M[j][i][nSt() - 1]);
		
		Complex sum  = Complex.zero();
		for (int yn = 0; yn < nSt() - 1; yn++) {					
			sum = Complex.plus(sum, Complex.times(stTr.p(y, yn) * obsTr.p(yn, observations[j][i]), M[j][i][yn]));
		}
		
		M[j][i-1][y] = Complex.plus(constraintTerm, sum);
	}

	private void computeN() {
		for (int j = 0; j < nChains; j++)
			for (int i = cLength-1; i >= 1; i--) {
				computeNYZero(j,i);
				for(int y = 1; y < nSt(); y ++)
					computeNYNotZero(j,i,y);
			}
	}

	/**
	 * Only row 0 contains the variable x = p(0,0). Here x*e(0)*M0 differentiates to e(0)*(M0 +
	 * x*N0), and the last term (1 - x - others)*e(last)*M_last differentiates to its N form minus
	 * e(last)*M_last.
	 */
	private void computeNYZero(int j, int i) {
		double x = stTr.p(0, 0);
		double innerSum = 0;
		for (int yp = 1; yp < nSt() - 1; yp++)
			innerSum += stTr.p(0, yp);

		Complex constraintTerm = Complex.times((1-innerSum) * obsTr.p(nSt() - 1, observations[j][i]), N[j][i][nSt() - 1]);
		
		Complex chainConstraintTerm =	Complex.plus(Complex.times(obsTr.p(nSt()-1, observations[j][i]), M[j][i][nSt()-1]),
							Complex.times(obsTr.p(nSt()-1, observations[j][i]), 
									Complex.times(x, N[j][i][nSt()-1])	));
		
		constraintTerm = Complex.minus(constraintTerm, chainConstraintTerm);
		
		Complex sum  = Complex.zero();
		for (int yn = 1; yn < nSt() - 1; yn++)					
			sum = Complex.plus(sum, Complex.times(stTr.p(0, yn) * obsTr.p(yn, observations[j][i]), N[j][i][yn]));
		
		Complex chainMain =	Complex.plus(Complex.times(obsTr.p(0, observations[j][i]), M[j][i][0]), 
	           					Complex.times(obsTr.p(0, observations[j][i]), 
	           							Complex.times(x, N[j][i][0])	));
		
		sum = Complex.plus(sum, chainMain);
		
		N[j][i-1][0] = Complex.plus(constraintTerm, sum);
	}
	
	/**
	 * Rows other than 0 do not depend on x, so N follows the same recursion as M.
	 */
	private void computeNYNotZero(int j, int i, int y) {
		double innerSum = 0;
		for (int yp = 0; yp < nSt() - 1; yp++)
			innerSum += stTr.p(y, yp);

		Complex constraintTerm = Complex.times((1-innerSum)*obsTr.p(nSt()-1, observations[j][i]), N[j][i][nSt()-1]);

		Complex sum = Complex.zero();
		for (int yn = 0; yn < nSt() - 1; yn++)
			sum = Complex.plus(sum, Complex.times(stTr.p(y, yn) * obsTr.p(yn, observations[j][i]), N[j][i][yn]));

		N[j][i-1][y] = Complex.plus(constraintTerm, sum);
	}
	
	private int nSt() {
		return stTr.nSrcStates();
	}
	
	private int nObs() {
		return obsTr.nDestStates();
	}
}
