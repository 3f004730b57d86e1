package monaco.prop;

/** A proposed move of a particle of type P. */
public interface Proposal<P> {
}
