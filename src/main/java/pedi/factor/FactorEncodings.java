package pedi.factor;

import galvavia.factor.multisites.MSFactorGraph;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nuts.io.CSV;
import nuts.lang.ArrayUtils;
import nuts.math.MtxUtils;
import nuts.util.CoordinatesPacker;

/**
 * Matrices linking the states of two pedigree node types, m[state of from][state of to],
 * optionally one per integer code (e.g. which parent)
 */
public class FactorEncodings {
	private static final int NO_CODE = -1;
	
	private final CoordinatesPacker haplotypePacker;
	private final Map<List<Object>, double[][]> matrices = new HashMap<List<Object>, double[][]>();
	
	public FactorEncodings(final CoordinatesPacker haplotypePacker) {
		this.haplotypePacker = haplotypePacker;
	}
	
	public void set(final PedigreeNode.PedigreeNodeType from, final PedigreeNode.PedigreeNodeType to, final int code,
			final double[][] m) {
		matrices.put(Arrays.<Object>asList(from, to, code), m);
	}
	
	public void set(final PedigreeNode.PedigreeNodeType from, final PedigreeNode.PedigreeNodeType to, final double[][] m) {
		set(from, to, NO_CODE, m);
	}
	
	/**
	 * Uses the matrix set for (a, b), or else the transpose of the one set for (b, a)
	 */
	public void addBinary(final MSFactorGraph<PedigreeNode> f, final PedigreeNode a, final PedigreeNode b, final int code) {
		double[][] m = matrices.get(Arrays.<Object>asList(a.type, b.type, code));
		if (m == null) {
			final double[][] reverse = matrices.get(Arrays.<Object>asList(b.type, a.type, code));
			if (reverse == null) {
				throw new RuntimeException("No encoding between " + a.type + " and " + b.type);
			}
			m = MtxUtils.transpose(reverse);
		}
		f.addBinary(a, b, m);
	}
	
	public void addBinary(final MSFactorGraph<PedigreeNode> f, final PedigreeNode a, final PedigreeNode b) {
		addBinary(f, a, b, NO_CODE);
	}
	
	public int haplotypeCode(final int a0, final int a1) {
		return haplotypePacker.coord2int(a0, a1);
	}
	
	public int nHaplotypes() {
		return haplotypePacker.size();
	}
	
	public int alleleCode(final int hapCode, final int chr) {
		return haplotypePacker.int2coord(hapCode)[chr];
	}
	
	/**
	 * Number of alleles (0 to 2) by which the most probable haplotype of the posterior differs from the
	 * closest haplotype allowed by the truth indicator
	 */
	public double mapGenotypeEditDistance(final double[] truthIndicator, final double[] posterior, final PrintWriter outOrNull) {
		final int guess = ArrayUtils.argmax(posterior);
		int result = 2;
		for (int h = 0; h < nHaplotypes(); h++) {
			if (truthIndicator[h] > 0) {
				int current = 0;
				for (int chr = 0; chr < 2; chr++) {
					current += alleleCode(h, chr) == alleleCode(guess, chr) ? 0 : 1;
				}
				result = Math.min(result, current);
			}
		}
		if (outOrNull != null) {
			outOrNull.println(CSV.body(Arrays.toString(truthIndicator), guess, result, Arrays.toString(posterior)));
		}
		return result;
	}
}
