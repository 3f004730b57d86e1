/*
 * Pairs a label with an input as an immutable, serializable value that can serve as a map or
 * counter key.
 */
package nuts.maxent;

import java.io.Serializable;
import java.util.Objects;

/**
 * An input with its label; equal when both label and input are equal.
 */
public class LabeledInstance<I, L> implements Serializable {
	private static final long serialVersionUID = 1L;

	private final L label;
	private final I input;

	public LabeledInstance(L label, I input) {
		this.label = label;
		this.input = input;
	}

	public I getInput() {
		return input;
	}

	public L getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null. Type arguments aren't checked, so equality rests on the
		// two fields alone, and null fields count as equal to each other.
		if (!(o instanceof LabeledInstance)) {
			return false;
		}
		LabeledInstance<?, ?> other = (LabeledInstance<?, ?>) o;
		return Objects.equals(label, other.label) && Objects.equals(input, other.input);
	}

	@Override
	public int hashCode() {
		return Objects.hash(label, input);
	}

	@Override
	public String toString() {
		return label + ":" + input;
	}
}
