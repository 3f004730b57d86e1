package galvavia.factor;

import java.util.List;

/**
 *
 * Message passing of the form 
 * x -> m
 * really corresponds to applying a binary factor f_e
 * Like in CRFs
 * x -> f_e -> exp( \sum_a m^a ) 
 * Thus very often it is y -> marginalize( [m_1,m_2,...,m_{n-1}], f_e )
 * where y is the outgoing neighbor of the factor (marginalized out variable)
 * x is the incomming neighbor of the factor
 *
 */
public interface BinaryFactor {

	
	/**
	 * Could for example apply a scaled factor using 
	 * (\sum_a n nthSite_k[a, y]) + log (\sum_a e^ log nthSite_k[a, y])
	 * @param outcomingFactors
	 */
	public UnaryFactor marginalize(List<UnaryFactor> outcomingFactors);
	
	/**
	 * Some Binary factors do not allow to get an unlimited number of outcoming factors
	 * for example multiple site factor have a limit on this.
	 * If more factors are sent to the marginalize operator, then an exception will be thrown.
	 * 
	 * A possibility if to multiply some factors before computation.
	 */
	public int maxNumberOfFactorsSupported();
	
	
}
