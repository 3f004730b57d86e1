package oblavel;

/**
 * Declares an empty public interface with no methods or constants.
 */
public interface InsideOutside {

}
