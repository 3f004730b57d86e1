package nuts.math;

/**
 * Option group of a rejection sampler; callers only create it and register it with IO.run.
 */
public class RejectionSampler<T> {
}
