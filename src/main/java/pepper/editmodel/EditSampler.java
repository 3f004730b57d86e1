package pepper.editmodel;

import fig.basic.ListUtils;
import fig.basic.NumUtils;
import fig.prob.Dirichlet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import nuts.util.Counter;

import pepper.Edit;
import pepper.Encodings;

public class EditSampler implements Serializable {
	private static final long serialVersionUID = 1L;

	private Random random;
	private EditMultiDirichletParametrization prior;

	public EditSampler(Random random, EditMultiDirichletParametrization prior) {
		this.random = random;
		this.prior = prior;
	}
	
	public EditMultiDirichletParametrization sample() {
		return sample(new Counter<Edit>());
	}
	
	public EditMultiDirichletParametrization sample(Counter<Edit> edits) {
		return sample(edits,false);
	}
		
	/**
	 * Generate a sample of observation
	 * @param edits (number of times edit rule has been seen) or (a vector of zeros
	 *        in the case of no observation)
	 * @param viterbi if true do not sample parameters, but the map
	 * @return sampled parameters
	 */	
	public EditMultiDirichletParametrization sample(Counter<Edit> edits, boolean viterbi) {
		EditMultiDirichletParametrization posterior = prior.newInstance(edits);
		for (int i = 0; i < posterior.numberOfDistribution(); i++) {
			for (int j = 0; j < posterior.getParameters(i).length; j++)
				posterior.getParameters(i)[j] += prior.getParameters(i)[j];
			if (viterbi) {
				// In viterbi sampling, you do not sampling the parameters but pick the map
				for (int j = 0; j < posterior.getParameters(i).length; j++) {
					posterior.getParameters(i)[j]-=1.0;
					// the lower bound is 0, things get fishy after...
					// "alpha-1" not between 0 and 1 is not really interpretable...
					if (posterior.getParameters(i)[j]<0) posterior.getParameters(i)[j]=0;
				}
				NumUtils.normalize(posterior.getParameters(i));
			} else {
				Dirichlet dir = new Dirichlet(posterior.getParameters(i));
				posterior.setParameters(i, dir.sample(random));
			}
		}
		return posterior;
	}
	
	/** for debugging, keep it **/
	public static void main(String[] args) {
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int A = enc.getNumberOfPhonemes();
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		int c  = enc.char2PhoneId('c');
		int bc = enc.getBoundaryEqClassId();
		double a2a=0;
		double a2b=0;
		double b2b=0;
		double b2c=0;
		Random random = new Random(1);
		for (int i=0; i<100; i++) {
			List<Edit> allowedRules = ListUtils.newList(new Edit(enc,bc,a,bc,b));
			ConstrainedEditMDParametrization prior = getToyPrior();
			EditSampler sampler = new EditSampler(random, prior);
			EditMultiDirichletParametrization posterior = sampler.sample();
			EditParam editParam = posterior.getEditParameters();
			a2a+=editParam.substitutionCost(bc, a, bc, a);
			a2b+=editParam.substitutionCost(bc, a, bc, b);
			b2b+=editParam.substitutionCost(bc, b, bc, b);
			b2c+=editParam.substitutionCost(bc, b, bc, c);
		}
		System.out.println(a2a/100);
		System.out.println(a2b/100);
		System.out.println(b2b/100);
		System.out.println(b2c/100);
	}
	
	private static ConstrainedEditMDParametrization getToyPrior() {
		Encodings enc = Encodings.toyEncodings();
		int NC = enc.getNumberOfEqClasses();
		int A = enc.getNumberOfPhonemes();
		List<Edit> rules = new ArrayList<>();
		int a = enc.char2PhoneId('a');
		int b = enc.char2PhoneId('b');
		int c  = enc.char2PhoneId('c');
		int bc = enc.getBoundaryEqClassId();
		rules.add(new Edit(enc,bc,a,bc,b));
		rules.add(new Edit(enc,bc,b,bc,c));
		return new ConstrainedEditMDParametrization(enc,rules,1,1,false);
	}
	
	/**
	 * Representation of all the distributions parameters
	 *
	 */
	public interface EditMultiDirichletParametrization extends Serializable {
		public double[] getParameters(int i);
		
		public void setParameters(int i, double[] parameters);
		
		public int numberOfDistribution();
		
		public EditParam getEditParameters();
		
		/** return a new instance where the weights are the counts of Edits **/
		public EditMultiDirichletParametrization newInstance(Counter<Edit> edits);
	}
	
	public EditMultiDirichletParametrization getPrior() {
		return prior;
	}
}
