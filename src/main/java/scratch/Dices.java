/*
 * Estimates by simulation the fraction of 10000 trials in which the sum of 1000 draws from a
 * uniform six-way distribution is divisible by 19.
 */
package scratch;

import fig.prob.SampleUtils;

import java.util.Random;

public class Dices {

	public static void main(String[] args) {
		Random rand = new Random();
		double[] prs = new double[6];
		double trials = 0, success = 0;
		for (trials = 0; trials <10000; trials++) {
		for (int k =0;k<6;k++) prs[k]=1.0 / 6;
		int sum = 0;
		for (int i = 0; i < 1000; i++) {
			int die = SampleUtils.sampleMultinomial(rand, prs);
			sum += die;
		}
			if (sum % 19 == 0)success++;
		}
		System.out.println(success / trials);

	}

}
