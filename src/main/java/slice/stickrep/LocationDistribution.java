package slice.stickrep;

import java.util.List;
import java.util.Random;

/**
 * Prior on the locations (the base measure of the DP).
 *
 * @param <L>: Location's type.
 * @param <D>: Data's type.
 */
public interface LocationDistribution<L extends Location<D>, D> {

	L sample(Random rand);

	LocationDistribution<L, D> posterior(List<D> data);

	L samplePosterior(Random rand, List<D> data);

}
