package slice.stickrep;

import java.util.Random;

/**
 * A mixture component (the parameter of one stick).
 *
 * @param <D>: Data's type.
 */
public interface Location<D> {

	double unnormLoglikelihood(D x);

	D sample(Random rand);

}
