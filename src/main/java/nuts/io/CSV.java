package nuts.io;

import java.util.Arrays;
import java.util.List;

/** Lines of comma-separated values; cells with a comma, a quote or a line break are quoted. */
public class CSV {
	public static String header(Object... cells) {
		return body(Arrays.asList(cells));
	}

	public static String header(List<?> cells) {
		return body(cells);
	}

	public static String body(Object... cells) {
		return body(Arrays.asList(cells));
	}

	public static String body(List<?> cells) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < cells.size(); i++) {
			String cell = String.valueOf(cells.get(i));
			if (cell.matches("(?s).*[,\"\r\n].*"))
				cell = "\"" + cell.replace("\"", "\"\"") + "\"";
			result.append(i == 0 ? "" : ",").append(cell);
		}
		return result.toString();
	}
}
