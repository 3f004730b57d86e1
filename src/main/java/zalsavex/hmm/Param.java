/*
 * Holds a discrete HMM in final fields: an initial-state vector, a square transition matrix and an
 * emission matrix from states to observation symbols. The constructor rejects mismatched sizes.
 * The state count comes from the transition rows and the symbol count from the emission columns.
 */
package zalsavex.hmm;

import nuts.math.TrMtx;

/**
 * Discrete Hidden Markov Model
 */
public class Param{
	public final TrMtx.PrVec initVec;
	public final TrMtx transMtx;
	public final TrMtx emiMtx;	
	
	public Param(TrMtx.PrVec initVec, TrMtx transMtx, TrMtx emiMtx){
		// dimension check
		if(transMtx.nSrcStates() != transMtx.nDestStates() ||
			initVec.nDestStates() != transMtx.nSrcStates() || 
			emiMtx.nSrcStates() != transMtx.nSrcStates()){
			throw new RuntimeException("Dimns mismatch");
		}
		
		this.initVec = initVec;
		this.transMtx = transMtx;
		this.emiMtx = emiMtx;
	}
	
	public int nStates(){
		return transMtx.nSrcStates();
	};
	
	public int nObs(){
		return emiMtx.nDestStates();
	}
	
	public String toString(){
		StringBuilder builder = new StringBuilder();
		
		builder.append("Init vector:\n" + initVec.toString() + "\n");
		builder.append("Trans mtx:\n" + transMtx.toString() + "\n");
		builder.append("Emi mtx:\n" + emiMtx.toString()+ "\n");
		
		return builder.toString();
	}
}
