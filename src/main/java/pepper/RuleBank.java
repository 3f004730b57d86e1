/*
 * Supplies the list of rules that this bank makes available.
 */
package pepper;

import java.util.List;

public interface RuleBank {
	List<Rule> getRules();
}
