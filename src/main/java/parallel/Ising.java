/*
 * Holds an l×l lattice of ±1 spins with wraparound edges, a field alpha and a coupling beta = 1/T.
 * Single-site Gibbs draws set a spin to +1 with weight exp(alpha + beta·n) against exp(−alpha −
 * beta·n), where n is the sum of its four neighbours. A checkerboard sweep redraws one colour
 * class of sites and returns the products of the forward and reverse draw probabilities. Each
 * kernel step calls update(), which adds to posterior every site that is −1, and raises numIter.
 * printPosterior divides one by the other.
 */
package parallel;

import fig.basic.LogInfo;
import fig.basic.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Ising {

	public static final int WHITE = 1;
	public static final int BLACK = -1;
	/**
	 * Constructor value that draws each spin at random; any other value is written to every site.
	 */
	public static final int RANDOM = 0;
	/**
	 * Compared with rand.nextInt(2) in checkerboardKernel: 1 redraws sites whose row and column
	 * have equal parity, 0 the other sites.
	 */
	public static final int RED_PATTERN = 0;
	public static final int WHITE_PATTERN = 1;
	
	public static final int [] CONFIG = {BLACK,WHITE};
	// l x l matrix of possible values at each site
	public int[][] model;
	/**
	 * Per-site count of update() calls during which the site was −1.
	 */
	public int[][] posterior;
	/**
	 * Number of kernel steps taken, used as the denominator in printPosterior.
	 */
	private int numIter = 0;
	
	private int l;
	private int t = 0;
	private double alpha, beta;
	
	private Random random;
	
	public Ising(int l, double alpha, double T, int config){
		model = new int[l][l];
		posterior = new int[l][l];
		this.l = l;
		this.alpha = alpha;
		beta = 1.0/T;
		random = new Random();
		if (config == RANDOM) randomConfig();
		else setConfig(config);
	}
	
	public void setConfig(int config){
		for (int r=0; r < l; r++){
			for(int c=0; c < l; c++){
				model[r][c] = config;
			}
		}
	}
	
	public void randomConfig(){
		for (int r=0; r < l; r++){
			for(int c=0; c < l; c++){
				int index = random.nextInt(2); 
				model[r][c] = CONFIG[index];
				posterior[r][c] = 0;
			}
		}
	}
	
	
	/**
	 * Returns right, left, down and up with wraparound; for l = 3, (0,0) gives (0,1), (0,2), (1,0)
	 * and (2,0).
	 */
	public List<Pair<Integer, Integer>> neighbors(int r, int c){
		ArrayList<Pair<Integer, Integer>> nbhrs = new ArrayList<Pair<Integer,Integer>>();
		int c1 = c+1, c2 = c-1, r1 = r+1, r2 = r-1;
		if (c+1 >= l) c1 = 0;
		if (c-1 < 0) c2 = l-1;
		if (r+1 >= l) r1 = 0;
		if (r-1 < 0) r2 = l-1; 
		Pair<Integer, Integer> p1 = new Pair<Integer,Integer>(r, c1);
		Pair<Integer, Integer> p2 = new Pair<Integer,Integer>(r, c2);
		Pair<Integer, Integer> p3 = new Pair<Integer,Integer>(r1, c);
		Pair<Integer, Integer> p4 = new Pair<Integer,Integer>(r2, c);
		nbhrs.add(p1);
		nbhrs.add(p2);
		nbhrs.add(p3);
		nbhrs.add(p4);
		return nbhrs;
	}
	
	public int getState(int r, int c){
		return model[r][c];
	}
	
	public void setState(int c, int r, int s){
		model[c][r] = s;
	}
	
	/**
	 * Field term: alpha times the total spin.
	 */
	public double getT1(){
		int sum = 0;
		for (int r=0; r < l; r++){
			for(int c=0; c < l; c++){
				sum += model[r][c];
			}
		}
		return alpha * sum; 
	}
	
	public double getT2(){
		int sum = 0;
		for (int r=0; r < l; r++){
			for (int c=0; c < l; c++){
				// A neighbour counts only if it lies left of or above (r,c), so interior pairs are
				// seen once and wraparound pairs are picked up from the far edge (for l = 3, (0,0)
				// contributes nothing).
				for (Pair<Integer, Integer> n:neighbors(r, c)){
					int nr = n.getFirst();
					int nc = n.getSecond();
					// Two neighboring sites should be considered only once
					if (nr>=r && nc>=c) continue;
					sum += model[r][c] * model[nr][nc];
				}
			}
		}
		return beta * sum;
	}
	
	public double energy(){
		return getT1() + getT2();
	}
	
	/**
	 * Changes only beta; alpha and the spins stay as they are.
	 */
	public void setTemperature(double T){
		beta = 1.0/T;
	}
	
	public int countSpins(){
		int sum = 0;
		for (int r=0; r < l; r++){
			for(int c=0; c < l; c++){
				sum += model[r][c];
			}
		}
		return sum;
	}
	
	/**
	 * Redraws one random site with P(+1) = e^{2(alpha+beta·n)}/(1+e^{2(alpha+beta·n)}), which
	 * equals the Gibbs conditional; for alpha 0, beta 0.5 and n = 4 that is about 0.982.
	 */
	public void parallelStepGeyer(){
		int r = random.nextInt(l);
		int c = random.nextInt(l);
		double ni = 0.0;
		for (Pair<Integer, Integer> n:neighbors(r, c)){
			int nr = n.getFirst();
			int nc = n.getSecond();
			ni += model[nr][nc];
		}
		double logit = Math.exp(2.0*(alpha + beta * ni));
		double p = logit/(1.0 + logit);
		double u = random.nextDouble();
		if (u < p)
			model[r][c] = 1;
		else
			model[r][c] = -1;
		update();
		numIter++;
	}
	
	/**
	 * Sum of the four neighbour spins, from −4 to 4.
	 */
	private double nhbrs(int r, int c){
		double ni = 0.0;
		for (Pair<Integer, Integer> n:neighbors(r, c)){
			int nr = n.getFirst();
			int nc = n.getSecond();
			ni += model[nr][nc];
		}
		return ni;
	}
	
	/**
	 * Returns the unnormalised weight of the drawn value, then that of the previous value. The
	 * site's own spin is not among its neighbours unless l is 1, so the second neighbour sum
	 * matches the first.
	 */
	public Pair<Double, Double> gibbsKernel(Random rand){
		int r = rand.nextInt(l);
		int c = rand.nextInt(l);
		int old_config = model[r][c];
		Pair<Double, Double> retval = new Pair<Double, Double>(0.0, 0.0);
		
		// Log p(x[i,j] = 1|.) = alpha + beta*ni x[i,j] - Log Z
		// Log p(x[i,j] =-1|.) = -alpha - beta*ni x[i,j] - Log Z
		double new_ni = nhbrs(r, c);
		double new_p0 = Math.exp(-alpha + -beta*new_ni );
		double new_p1 = Math.exp( alpha + beta * new_ni );
		double z = new_p0 + new_p1;
		double norm_p1=new_p1/z;
		double u = rand.nextDouble();
		
		if (u < norm_p1){
			model[r][c] = 1;
			retval.setFirst(new_p1);
		}
		else{
			model[r][c] = -1;
			retval.setFirst(new_p0);
		}
		update();
		numIter++;
		double old_ni = nhbrs(r, c);
		double old_p0 = Math.exp(-alpha + -beta*old_ni );
		double old_p1 = Math.exp( alpha + beta * old_ni );
		if (old_config == -1)
			retval.setSecond(old_p0);
		else
			retval.setSecond(old_p1);
		return retval;
	}
	
	/**
	 * Like gibbsKernel at a given site, but returns normalised probabilities and leaves update()
	 * and numIter to the caller. For alpha 0, beta 0.5 and n = 2, P(+1) = e²/(e²+1) ≈ 0.881.
	 */
	public Pair<Double, Double> sample(int r, int c, Random rand){
		Pair<Double, Double> retval = new Pair<Double, Double>(0.0, 0.0);
		int oldConfig = model[r][c];
		
		// Log p(x[i,j] = 1|.) = alpha + beta*ni x[i,j] - Log Z
		// Log p(x[i,j] =-1|.) = -alpha - beta*ni x[i,j] - Log Z
		double new_ni = nhbrs(r, c);
		double new_p0 = Math.exp(-alpha + -beta*new_ni );
		double new_p1 = Math.exp( alpha + beta * new_ni );
		double z = new_p0 + new_p1;
		double norm_p1=new_p1/z;
		double u = rand.nextDouble();
		
		if (u < norm_p1){
			model[r][c] = 1;
			retval.setFirst(norm_p1);
		}
		else{
			model[r][c] = -1;
			retval.setFirst(1-norm_p1);
		}
		
		// Repeat for old config
		double old_ni = nhbrs(r, c);
		double old_p0 = Math.exp(-alpha + -beta*old_ni );
		double old_p1 = Math.exp( alpha + beta * old_ni );
		z = old_p0 + old_p1;
		double norm_old_p1=old_p1/z;
		if (oldConfig == -1)
			retval.setSecond(1.0-norm_old_p1);
		else
			retval.setSecond(norm_old_p1);
		return retval;
	}
	
	/**
	 * Sites are redrawn in row-major order, each seeing the spins current at that moment. For l =
	 * 3 pattern 1 redraws five sites and pattern 0 four. The whole sweep counts as one step.
	 */
	public Pair<Double, Double> checkerboardKernel(Random rand){
		Pair<Double, Double> retval = new Pair<Double, Double>(0.0, 0.0);
		int pattern = rand.nextInt(2);
		double pOldToNew = 1.0, pNewToOld = 1.0;
		for (int r=0; r<l; r++){
			for (int c=0; c<l; c++){
				Pair<Double, Double> temp = null;
				if (pattern == WHITE_PATTERN){
					if (r%2 == 0 && c%2 == 0)
						temp = sample(r, c, rand);
					else if (r%2 == 1 && c%2 == 1)
						temp = sample(r, c, rand);
					if (temp!=null){
						pOldToNew *= temp.getFirst(); 
						pNewToOld *= temp.getSecond();
					}
				}
				else{
					if (r%2 == 0 && c%2 == 1)
						temp = sample(r, c, rand);
					else if (r%2 == 1 && c%2 == 0)
						temp = sample(r, c, rand);
					if (temp!=null){
						pOldToNew *= temp.getFirst(); 
						pNewToOld *= temp.getSecond();
					}
				}
				
			}
		}
		retval.setFirst(pOldToNew);
		retval.setSecond(pNewToOld);
		numIter++;
		update();
		return retval;
	}
	
	/**
	 * Uses the lattice's own Random; the overload below takes the caller's.
	 */
	public Pair<Double, Double> parallelStep(){
		return checkerboardKernel(random);
	}
	
	public Pair<Double, Double> parallelStep(Random rand){
		return checkerboardKernel(rand);
	}
	
	/**
	 * Called once per kernel step, so every count stays at most numIter.
	 */
	private void update(){
		for (int r = 0; r < l; r++){
			for (int c = 0; c < l; c++){
				if (model[r][c] == -1) posterior[r][c]++;
			}
		}
	}
	
	public void print(){
		for (int r = 0; r < l; r++){
			StringBuffer sb = new StringBuffer();
			for (int c = 0; c < l; c++){
				sb.append(getState(r,c) + " ");
			}
			LogInfo.logs(sb.toString());
		}
	}
	
	/**
	 * Before any step numIter is 0 and each entry prints as NaN.
	 */
	public void printPosterior(){
		double prop = 0.0;
		for (int r = 0; r < l; r++){
			StringBuffer sb = new StringBuffer();
			for (int c = 0; c < l; c++){
				prop = (double)posterior[r][c]/(double)numIter;
				sb.append(prop);
				sb.append(", ");
			}
			LogInfo.logs(sb.toString());
		}
	}
	
	/**
	 * Builds a random 3×3 lattice with alpha 1 and temperature 2 (beta 0.5), then prints it and
	 * its two energy terms.
	 */
	public static void main(String[] args){
		int L = 3;
		double alpha=1.0;
		double beta=2.0;
		Ising ising = new Ising(L, alpha, beta, RANDOM);
		ising.print();
		System.out.println("T1="+ising.getT1());
		System.out.println("T2="+ising.getT2());
	}
}
