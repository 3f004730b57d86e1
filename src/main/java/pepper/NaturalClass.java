/*
 * A named set of characters. The constructor copies the given list, getElements returns that
 * internal mutable copy, and toString gives the name.
 */
package pepper;

import java.util.ArrayList;
import java.util.List;

public class NaturalClass {
	private List<Character> elements = new ArrayList<Character>();
	private String name;

	public NaturalClass(String name, List<Character> elements) {
		this.name = name;
		this.elements.addAll(elements);
	}

	public List<Character> getElements() {
		return elements;
	}

	@Override
	public String toString() {
		return name;
	}
}
