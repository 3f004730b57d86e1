package nuts.tui;

import java.util.ArrayList;
import java.util.List;

import nuts.io.CSV;

/** A grid of cells that grows as cells are set, rendered as text, CSV, HTML or LaTeX. */
public class Table {
	private final List<List<Object>> rows = new ArrayList<List<Object>>();
	private boolean border = true;

	/** Fills a table: populate() calls set(row, col, value). */
	public static abstract class Populator {
		private Table table;

		public abstract void populate();

		public void set(int row, int col, Object value) {
			table.set(row, col, value);
		}
	}

	public Table() {
	}

	public Table(Populator populator) {
		populator.table = this;
		populator.populate();
	}

	public void set(int row, int col, Object value) {
		while (rows.size() <= row)
			rows.add(new ArrayList<Object>());
		List<Object> r = rows.get(row);
		while (r.size() <= col)
			r.add(null);
		r.set(col, value);
	}

	/** The value at (row, col), null if it was never set. */
	public Object get(int row, int col) {
		if (row >= rows.size() || col >= rows.get(row).size())
			return null;
		return rows.get(row).get(col);
	}

	public void setBorder(boolean border) {
		this.border = border;
	}

	private int nCols() {
		int result = 0;
		for (List<Object> r : rows)
			result = Math.max(result, r.size());
		return result;
	}

	private String cell(int row, int col) {
		Object o = get(row, col);
		return o == null ? "" : o.toString();
	}

	@Override
	public String toString() {
		return toString(border);
	}

	/** Text grid with aligned columns, with or without border lines. */
	public String toString(boolean border) {
		int nCols = nCols();
		int[] widths = new int[nCols];
		for (int r = 0; r < rows.size(); r++)
			for (int c = 0; c < nCols; c++)
				widths[c] = Math.max(widths[c], cell(r, c).length());
		StringBuilder line = new StringBuilder("+");
		for (int w : widths)
			line.append("-".repeat(w + 2)).append("+");
		StringBuilder result = new StringBuilder();
		if (border)
			result.append(line).append("\n");
		for (int r = 0; r < rows.size(); r++) {
			StringBuilder row = new StringBuilder(border ? "| " : "");
			for (int c = 0; c < nCols; c++) {
				String s = cell(r, c);
				row.append(s).append(" ".repeat(widths[c] - s.length())).append(border ? " | " : " ");
			}
			result.append(row.toString().stripTrailing()).append("\n");
			if (border)
				result.append(line).append("\n");
		}
		return result.toString();
	}

	public static String toString(double[][] m) {
		Table t = new Table();
		for (int r = 0; r < m.length; r++)
			for (int c = 0; c < m[r].length; c++)
				t.set(r, c, m[r][c]);
		return t.toString();
	}

	/** One CSV line per row (whether row 0 is a header makes no difference in CSV). */
	public String toCSV(boolean header) {
		StringBuilder result = new StringBuilder();
		for (int r = 0; r < rows.size(); r++)
			result.append(CSV.body(rowCells(r))).append("\n");
		return result.toString();
	}

	/** An HTML table; with header, row 0 is made of header cells. */
	public String toHTML(boolean header) {
		StringBuilder result = new StringBuilder("<table>\n");
		for (int r = 0; r < rows.size(); r++) {
			String tag = header && r == 0 ? "th" : "td";
			result.append("<tr>");
			for (String s : rowCells(r))
				result.append("<" + tag + ">").append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
						.append("</" + tag + ">");
			result.append("</tr>\n");
		}
		return result.append("</table>\n").toString();
	}

	/** A LaTeX tabular. */
	public String toLatex() {
		int nCols = nCols();
		StringBuilder result = new StringBuilder("\\begin{tabular}{" + "l".repeat(nCols) + "}\n");
		for (int r = 0; r < rows.size(); r++) {
			List<String> cells = rowCells(r);
			for (int c = 0; c < cells.size(); c++)
				result.append(c == 0 ? "" : " & ").append(cells.get(c).replaceAll("([&%$#_{}])", "\\\\$1"));
			result.append(" \\\\\n");
		}
		return result.append("\\end{tabular}\n").toString();
	}

	private List<String> rowCells(int row) {
		List<String> result = new ArrayList<String>();
		for (int c = 0; c < nCols(); c++)
			result.add(cell(row, c));
		return result;
	}
}
