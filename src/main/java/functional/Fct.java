package functional;

/** A function from A to B. */
public interface Fct<A, B> {
	public B applyTo(A a);
}
