/*
 * Prints 10000 successive two-component Dirichlet draws with a fixed seed; each uses the previous
 * draw times 200 as parameters, so each sample stays near its predecessor.
 */
package scratch;

import fig.prob.Dirichlet;

import java.util.Arrays;
import java.util.Random;

public class DirichletSeqn {

	public static void main(String[] args) {
		Random rand = new Random(1);
		double alpha = 200.0;
		double[] current = { 1.0, 1.0 };
		for(int i=0;i<10000;i++)
		{
			for (int j=0;j<current.length;j++)
				current[j]*=alpha;
			current = Dirichlet.sample(rand,current);
			System.out.println(Arrays.toString(current));
		}

	}

}
