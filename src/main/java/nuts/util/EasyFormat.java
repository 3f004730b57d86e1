/*
 * Formats doubles with String.format at three decimals, at two decimals, or in scientific
 * notation, using the default locale's decimal separator; fmt(Collection) uses the three-decimal
 * form for each element.
 */
package nuts.util;

import java.util.Collection;

/** Short renderings of numbers. */
public class EasyFormat {
	public static String fmt(double d) {
		return String.format("%.3f", d);
	}

	public static String fmt(Collection<? extends Number> numbers) {
		StringBuilder result = new StringBuilder("[");
		for (Number n : numbers)
			result.append(result.length() == 1 ? "" : ", ").append(fmt(n.doubleValue()));
		return result.append("]").toString();
	}

	public static String fmt2(double d) {
		return String.format("%.2f", d);
	}

	/** Standard (scientific) form. */
	public static String std(double d) {
		return String.format("%.3e", d);
	}
}
