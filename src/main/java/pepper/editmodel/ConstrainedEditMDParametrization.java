/*
 * Holds Dirichlet parameter vectors for edit rules limited to an allowed list, one vector per
 * context (left class, phoneme, right class) that has at least one allowed non-identity rule. The
 * constructor groups rules by context into organizedRules and records each new context in indices,
 * so a distribution index maps to a context in first-seen order. Each vector has one slot per
 * grouped rule plus a final slot for the identity rule. getEditParameters turns the vectors into
 * cost tables, and newInstance builds a same-shaped instance filled with observed counts.
 */
package pepper.editmodel;

import fig.basic.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import nuts.util.Counter;
import nuts.util.EasyFormat;

import pepper.Edit;
import pepper.Encodings;
import pepper.editmodel.EditSampler.EditMultiDirichletParametrization;

public class ConstrainedEditMDParametrization implements EditMultiDirichletParametrization {

	private final Encodings enc;
	/**
	 * Kept so that newInstance can rebuild the same grouping and skip counted edits that are not
	 * allowed.
	 */
	private final List<Edit> allowedRules;
	/**
	 * Indexed [c1][x][c2]. An entry stays null when the context has no allowed non-identity rule,
	 * which getEditParameters treats as identity-only.
	 */
	private List<Edit>[][][] organizedRules;
	private double[][][][] parameters;
	/**
	 * Position in this list is the distribution index used by getParameters, setParameters and
	 * numberOfDistribution.
	 */
	private List<Pair<Pair<Integer,Integer>,Integer>> indices = new ArrayList<>(); 

	
	private static final long serialVersionUID = 1L;

	private int NC() {
		return enc.getNumberOfEqClasses();
	}
	private int A() {
		return enc.getNumberOfPhonemes();
	}

	public ConstrainedEditMDParametrization(Encodings enc, List<Edit> allowedRules) {
		this.enc = enc;
		// Duplicate rules would take two slots in one vector; this check only runs with assertions
		// enabled.
		assert (new HashSet<>(allowedRules).size() == allowedRules.size());
		this.allowedRules = allowedRules;
		// get all the rules grouped by their context
		organizedRules = new ArrayList[NC()][A()][NC()];
		for (Edit edit : allowedRules) if (!edit.isSelfSubstitution()) {
			if (organizedRules[edit.c1][edit.x][edit.c2] == null) {
				organizedRules[edit.c1][edit.x][edit.c2] = new ArrayList<>();
				addIndices(edit.c1, edit.x, edit.c2);
			}
			organizedRules[edit.c1][edit.x][edit.c2].add(edit);
		}
		// now the parameters
		parameters = new double[NC()][A()][NC()][];
		for (Pair<Pair<Integer, Integer>, Integer> index : indices) {
			// For example, a substitution a->b and a deletion of a in one context give a vector of
			// length 3: slots 0 and 1 for the edits, slot 2 for identity.
			int numberOfParametersNeeded = organizedRules[getC1(index)][getX(index)][getC2(index)].size() + 1; 
			double[] currentParam = new double[numberOfParametersNeeded];
			parameters[getC1(index)][getX(index)][getC2(index)] = currentParam;
		}
	}
	
	/**
	 * @param projected if true, the additional substitution will be uniformly distributed
	 * rather than boosted...
	 */
	public ConstrainedEditMDParametrization(Encodings enc, List<Edit> allowedRules, double alpha_id, double alpha_edit, boolean projected) {
		this(enc,allowedRules);
		for (Pair<Pair<Integer, Integer>, Integer> index : indices) {
			double[] currentParam = parameters[getC1(index)][getX(index)][getC2(index)];
			for (int i = 0; i < currentParam.length - 1; i++)
				currentParam[i] = projected ? alpha_edit / (currentParam.length - 1.0) : alpha_edit;
			currentParam[currentParam.length - 1] = alpha_id;
		}
	}

	@Override
	public EditParam getEditParameters() {
		double[][][] deletionCosts = new double[NC()][A()][NC()];
		double[][][][] substitutionCosts = new double[NC()][A()][NC()][A()];
		double[][][][][] fissionCosts = new double[NC()][A()][NC()][A()][A()];
		// Cells not reached by any rule stay 0. A context without grouped rules gets identity cost
		// 1.0 and nothing else.
		for (int c1 = 0; c1 < NC(); c1++)
			for (int x = 0; x < A(); x++)
				for (int c2 = 0; c2 < NC(); c2++)
					if (organizedRules[c1][x][c2] == null)
						substitutionCosts[c1][x][c2][x]=1.0;
					else {
						int I = parameters[c1][x][c2].length;
						substitutionCosts[c1][x][c2][x]=parameters[c1][x][c2][I-1]; // id rule in last
						for (int i = 0; i < organizedRules[c1][x][c2].size(); i++) {
							Edit currentEdit = organizedRules[c1][x][c2].get(i);
							double currentParam = parameters[c1][x][c2][i];
							if (currentEdit.isDeletion())
								deletionCosts[c1][x][c2] = currentParam;
							else if (currentEdit.isSubstitution())
								substitutionCosts[c1][x][c2][currentEdit.y] = currentParam;
							else if (currentEdit.isFission())
								fissionCosts[c1][x][c2][currentEdit.y][currentEdit.z] = currentParam;
						}
					}
		return new EditParam(enc, deletionCosts, substitutionCosts, fissionCosts);
	}

	@Override
	public double[] getParameters(int distributionIndex) {
		// Returns the stored array itself, so callers can change the weights in place.
		return parameters[getC1(distributionIndex)][getX(distributionIndex)][getC2(distributionIndex)];
	}
	
	@Override
	public EditMultiDirichletParametrization newInstance(Counter<Edit> edits) {
		ConstrainedEditMDParametrization result = new ConstrainedEditMDParametrization(enc,allowedRules);
		for (Edit edit : edits) {
			double count = edits.getCount(edit);
			if (edit.isSelfSubstitution()) {
				if (result.organizedRules[edit.c1][edit.x][edit.c2] != null) {
					// Takes the length from this instance's vector, which has the same shape as
					// result's because both are built from the same rules.
					int I = parameters[edit.c1][edit.x][edit.c2].length;
					// An identity count for a context with no grouped rules has no slot and is
					// dropped.
					result.parameters[edit.c1][edit.x][edit.c2][I-1]=count;
				}
			}
			else if (!result.allowedRules.contains(edit)) continue;
			else {
				final List<Edit> editsWithSameContext = result.organizedRules[edit.c1][edit.x][edit.c2];
				// indexOf follows the slot order set up by the constructor, so the count lands on
				// that edit's own parameter.
				int indexInsideDist = editsWithSameContext.indexOf(edit);
				result.parameters[edit.c1][edit.x][edit.c2][indexInsideDist]=count;
			}
		}
		return result;
	}

	@Override
	public int numberOfDistribution() {
		return indices.size();
	}
		
	@Override
	public void setParameters(int distributionIndex, double[] parameters) {
		// Stores the given array without copying it. getEditParameters and toString read its last
		// slot as the identity weight and the earlier slots in rule order.
		this.parameters[getC1(distributionIndex)][getX(distributionIndex)][getC2(distributionIndex)] = parameters;
	}
	
	private int getC1(int distIndex) {
		return getC1(indices.get(distIndex));
	}
	private int getC1(Pair<Pair<Integer, Integer>, Integer> index) {
		return index.getFirst().getFirst();
	}
	
	private int getX(int distIndex) {
		return getX(indices.get(distIndex));
	}
	private int getX(Pair<Pair<Integer, Integer>, Integer> index) {
		return index.getFirst().getSecond();
	}
	private int getC2(Pair<Pair<Integer, Integer>, Integer> index) {
		return index.getSecond();
	}
	private int getC2(int distIndex) {
		return getC2(indices.get(distIndex));
	}

	private void addIndices(int c1, int x, int c2) {
		indices.add(new Pair<Pair<Integer, Integer>, Integer>(new Pair<>(c1,x),c2));
	}
	
	private static double PRINT_CUTOFF = 1e-2; // TODO: this is a super dirty global

	@Override
	public String toString() {
		return toString(PRINT_CUTOFF);
	}

	public String toString(double cutoff) {
		StringBuilder result = new StringBuilder();
		Encodings globalEnc = enc;

		for (Pair<Pair<Integer, Integer>, Integer> index : indices) {
			String env = globalEnc.getEqClassDescription(getC1(index)) + " " + globalEnc.phoneId2Char(getX(index)) + " "
					+ globalEnc.getEqClassDescription(getC2(index));
			result.append("In the env. " + env + "\n");
			double[] currentParam = parameters[getC1(index)][getX(index)][getC2(index)];
			Counter<String> weights = new Counter<String>();
			// The identity weight comes from the last slot, and the remaining slots pair with
			// organizedRules in order; only weights above the cutoff are printed.
			weights.incrementCount(new Edit(enc,getC1(index), getX(index), getC2(index), getX(index)).toString(), currentParam[currentParam.length - 1]);
			for (int i = 0; i < currentParam.length - 1; i++) {
				Edit currentEdit = organizedRules[getC1(index)][getX(index)][getC2(index)].get(i);
				weights.incrementCount(currentEdit.toString(), currentParam[i]);
			}
			for (String key : weights) {
				double currentWeigth = weights.getCount(key);
				if (currentWeigth > cutoff) {
					result.append("\t" + key + " : " + EasyFormat.std(weights.getCount(key)) + "\n");
				}
			}
		}
		return result.toString();
	}

}
