/*
 * Option-annotated settings passed into measure-factorization belief propagation.
 */
package galvavia.factor.multisites;

import fig.basic.Option;

public class MSMFOptions {

	@Option
	public boolean useOverComplete = false;

	@Option
	public double correction = 1;
	
	@Option
	public boolean useSum = false;
	
	
}
