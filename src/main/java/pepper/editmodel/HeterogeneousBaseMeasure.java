/*
 * Maps each rule environment to the sorted set of effects allowed in it. The map is built only
 * through baseMeasureFromAllowedRules, which groups a rule collection by environment. support
 * returns a read-only view of that set and throws for an environment that no rule mentioned.
 */
package pepper.editmodel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import nuts.maxent.BaseMeasures;

import pepper.Edit;
import pepper.Effect;
import pepper.Environment;

public class HeterogeneousBaseMeasure<I,L> implements BaseMeasures<I, L> {
	
	private Map<I, SortedSet<L>> baseMeasures = new HashMap<>();
	
	private HeterogeneousBaseMeasure() {
	}

	@Override
	public SortedSet<L> support(I input) {
		if (baseMeasures.get(input) == null) throw new RuntimeException();
		return Collections.unmodifiableSortedSet(baseMeasures.get(input));
	}
	
	public static HeterogeneousBaseMeasure<Environment,Effect> baseMeasureFromAllowedRules(Collection<Edit> rules) {
		HeterogeneousBaseMeasure<Environment,Effect> result = new HeterogeneousBaseMeasure<>();
		for (Edit edit : rules) {
			Environment env = edit.getEnvironment();
			Effect eff = edit.getEffect();
			SortedSet<Effect> baseMeasure = result.baseMeasures.get(env);
			if (baseMeasure==null) {
				baseMeasure = new TreeSet<>();
				result.baseMeasures.put(env, baseMeasure);
			}
			// Repeated effects in one environment collapse into a single set entry.
			baseMeasure.add(eff);
		}
		return result;
	}

}
