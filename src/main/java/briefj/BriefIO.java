package briefj;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nuts.io.IO;

public class BriefIO {
	public static ReadLines readLines(File f) {
		return new ReadLines(f);
	}

	public static ReadLines readLines(String path) {
		return readLines(new File(path));
	}

	/** The lines of a file, also readable as CSV rows. */
	public static class ReadLines implements Iterable<String> {
		private final File file;

		private ReadLines(File file) {
			this.file = file;
		}

		public Iterator<String> iterator() {
			return IO.i(file).iterator();
		}

		/** The rows as lists of cells, the first one included. */
		public Iterable<List<String>> splitCSV() {
			return IO.iCSV(file);
		}

		/** The rows after the first, each a map from the first row's cells to its own. */
		public Iterable<Map<String, String>> indexCSV() {
			return IO.iCSVMap(file);
		}
	}
}
