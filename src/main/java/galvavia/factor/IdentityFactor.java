/*
 * Singleton placeholder for a unary factor that changes nothing; both of its operations throw, so
 * callers must filter it out before using it.
 */
package galvavia.factor;

import java.util.List;

public class IdentityFactor implements UnaryFactor{

	private IdentityFactor(){}
	
	public static final IdentityFactor identity = new IdentityFactor();
	
	@Override
	public UnaryFactor multiply(List<UnaryFactor> factors) {
		throw new RuntimeException();
	}

	@Override
	public double logNorm() {
		throw new RuntimeException();
	}
	
}
