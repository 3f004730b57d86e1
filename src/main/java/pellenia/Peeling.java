package pellenia;

import fig.basic.Indexer;

import nuts.math.TabularGMFct;

import org.apache.commons.math3.linear.RealMatrix;

public class Peeling {
	private int site;		// msa column
	private RealMatrix P;
	private Indexer<Character> phonemes;
	private TabularGMFct<LanguageTreeNode> pot;
	public static double CONST_LIKELIHOOD;	// const likelihood for each phoneme id
	
	public Peeling(int site, RealMatrix P, Indexer<Character> phonemes) {
		this.site = site;
		this.phonemes = phonemes;
		this.P = P;
		CONST_LIKELIHOOD = 1.0/(double)phonemes.size();
	}
	
	//extract embedded phoneme from leaf nodes
	public void setPotential(LanguageTreeNode node) {
		char ch = node.getSequence(site);
		int y = phonemes.indexOf(ch);
		for(int z = 0; z < phonemes.size(); z++) {
			if(y == z)
				pot.set(node, z, CONST_LIKELIHOOD);
			else					// 0 for all incorrect phonemes
				pot.set(node, z, 0.0);
		}
	}
	
	//compute parent potential and transition likelihood for left/right children
	public void computePotential(LanguageTreeNode left, LanguageTreeNode right, int branch) {
		double[] leftLik = pot.get(left);
		double[] rightLik = pot.get(right);
		int B = leftLik.length;
		LanguageTreeNode parent = new LanguageTreeNode(left, right);
		//compute probability of z at parent
		for(int z = 0; z < B; z++) {
			//for each child, sum over all possible values of y
			double leftSum = 0.0;
			double rightSum = 0.0;
			for(int y = 0; y < B; y++) {
				double p = getTransitionProb(z, y, branch);
				pot.set(left, parent, z, y, p);
				pot.set(right, parent, z, y, p);
				leftSum += leftLik[y]*p;
				rightSum += rightLik[y]*p;
			}
			pot.set(parent, z, leftSum * rightSum);
		}
	}
	
	// compute transition prob from z to y after the given number of branch steps
	private double getTransitionProb(int z, int y, int branch) {
		RealMatrix PP = P.power(branch);
		// rows = parent state z, columns = child state y
		return PP.getEntry(z, y);
	}
	
	public static double[][] peel(double[][] child, RealMatrix P) {
		int S = child.length;
		int B = child[0].length;
		double[][] parent = new double[S][B];
		for(int s = 0; s < S; s++)
			parent[s] = computeParentLik(child[s], P);
		return parent;
	}

	public static double[] computeParentLik(double[] child, RealMatrix P) {
		int numPhonemes = child.length;
		double[] parent = new double[numPhonemes];
		for(int z = 0; z < numPhonemes; z++) {
			parent[z] = 0.0;
			for(int y = 0; y < numPhonemes; y++)
				parent[z] += P.getEntry(z, y)*child[y];
		}
		return parent;
	}
}
