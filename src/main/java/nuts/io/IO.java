package nuts.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import fig.basic.CharEncUtils;
import fig.basic.OptionsParser;
import fig.exec.Execution;

/** Static helpers for text files, CSV files, standard input and output, directories and commands. */
public final class IO {
	private IO() {
	}

	/** What call does when a command ends with a non-zero exit code. */
	public static enum ResultCodeBehavior {
		THROW, WARN
	}

	/**
	 * Sets the options of main and of the (prefix, holder) pairs from args, then runs main in a new
	 * execution directory.
	 */
	public static void run(String[] args, Runnable main, Object... optionGroups) {
		Execution.run(args, main, optionGroups);
	}

	/** Like run, but without an execution directory. */
	public static void runLight(String[] args, Runnable main, Object... optionGroups) {
		Object[] pairs = new Object[optionGroups.length + 2];
		pairs[0] = main.getClass().getSimpleName();
		pairs[1] = main;
		System.arraycopy(optionGroups, 0, pairs, 2, optionGroups.length);
		if (!new OptionsParser(pairs).doParse(args))
			System.exit(1);
		main.run();
	}

	/** The lines of a file, read lazily. */
	public static Iterable<String> i(final File f) {
		return new Iterable<String>() {
			public Iterator<String> iterator() {
				return new LineIterator(open(f), true);
			}
		};
	}

	public static Iterable<String> i(String path) {
		return i(new File(path));
	}

	/** The lines of standard input. */
	public static Iterable<String> si() {
		return new Iterable<String>() {
			public Iterator<String> iterator() {
				return new LineIterator(new BufferedReader(new InputStreamReader(System.in)), false);
			}
		};
	}

	/** The non-empty rows of a CSV file, the header row included. */
	public static Iterable<List<String>> iCSV(final File f) {
		return new Iterable<List<String>>() {
			public Iterator<List<String>> iterator() {
				return new CSVIterator(open(f));
			}
		};
	}

	public static Iterable<List<String>> iCSV(String path) {
		return iCSV(new File(path));
	}

	/** The rows after the header of a CSV file (a leading # marks the header), each as a map from header to cell. */
	public static Iterable<Map<String, String>> iCSVMap(final File f) {
		return new Iterable<Map<String, String>>() {
			public Iterator<Map<String, String>> iterator() {
				final CSVIterator rows = new CSVIterator(open(f));
				final List<String> header = rows.hasNext() ? rows.next() : new ArrayList<String>();
				if (!header.isEmpty() && header.get(0).startsWith("#"))
					header.set(0, header.get(0).substring(1));
				return new Iterator<Map<String, String>>() {
					public boolean hasNext() {
						return rows.hasNext();
					}

					public Map<String, String> next() {
						List<String> row = rows.next();
						Map<String, String> result = new LinkedHashMap<String, String>();
						for (int c = 0; c < header.size() && c < row.size(); c++)
							result.put(header.get(c), row.get(c));
						return result;
					}
				};
			}
		};
	}

	public static Iterable<Map<String, String>> iCSVMap(String path) {
		return iCSVMap(new File(path));
	}

	public static List<String> f2l(File f) {
		List<String> result = new ArrayList<String>();
		for (String line : i(f))
			result.add(line);
		return result;
	}

	public static String f2s(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void so(Object o) {
		System.out.println(o);
	}

	public static void so() {
		System.out.println();
	}

	public static void sos(Object o) {
		System.out.print(o);
	}

	public static void writeToDisk(File f, String contents) {
		try {
			Files.write(f.toPath(), contents.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void writeToDisk(String path, String contents) {
		writeToDisk(new File(path), contents);
	}

	/** Files and directories in dir, by name; empty if dir does not exist. */
	public static List<File> ls(File dir) {
		File[] files = dir.listFiles();
		List<File> result = new ArrayList<File>();
		if (files != null)
			result.addAll(Arrays.asList(files));
		result.sort(null);
		return result;
	}

	/** Files in dir named *.extension */
	public static List<File> ls(File dir, String extension) {
		List<File> result = new ArrayList<File>();
		for (File f : ls(dir))
			if (f.isFile() && f.getName().endsWith("." + extension))
				result.add(f);
		return result;
	}

	/** Files named *.extension in dir and all its subdirectories. */
	public static List<File> locate(File dir, String extension) {
		List<File> result = ls(dir, extension);
		for (File f : ls(dir))
			if (f.isDirectory())
				result.addAll(locate(f, extension));
		return result;
	}

	/** Copies src to dest, or into dest if dest is a directory. */
	public static void cp(File src, File dest) {
		if (dest.isDirectory())
			dest = new File(dest, src.getName());
		try {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String nameWithoutExtension(File f) {
		return f.getName().replaceFirst("[.][^.]*$", "");
	}

	/** A resource of the class path, copied to a temporary file. */
	public static File fileFromResource(String resourcePath) {
		try (InputStream in = IO.class.getClassLoader().getResourceAsStream(resourcePath)) {
			if (in == null)
				throw new RuntimeException("Resource not found: " + resourcePath);
			File result = File.createTempFile("resource", new File(resourcePath).getName());
			result.deleteOnExit();
			Files.copy(in, result.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return result;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static final Set<String> warned = new HashSet<String>();

	public static synchronized void warnOnce(String msg) {
		if (warned.add(msg))
			System.err.println("WARNING: " + msg);
	}

	/** Runs a command (words separated by spaces) and returns its standard output; a failure is an error. */
	public static String call(String cmd) {
		return call(cmd, null, null);
	}

	public static String call(String cmd, String stdin, File workingDir) {
		return call(cmd, stdin, ResultCodeBehavior.THROW, 0, workingDir);
	}

	/** stdin (or nothing if null) is fed to the command; it is killed after timeoutMillis if that is positive. */
	public static String call(String cmd, String stdin, ResultCodeBehavior onError, long timeoutMillis, File workingDir) {
		File in = null, out = null;
		try {
			in = File.createTempFile("stdin", ".txt");
			out = File.createTempFile("stdout", ".txt");
			writeToDisk(in, stdin == null ? "" : stdin);
			Process p = new ProcessBuilder(cmd.trim().split("\\s+")).directory(workingDir)
					.redirectInput(in).redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			if (timeoutMillis > 0) {
				if (!p.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
					p.destroyForcibly().waitFor();
				}
			} else
				p.waitFor();
			String result = f2s(out);
			if (p.exitValue() != 0) {
				String msg = "Command '" + cmd + "' ended with code " + p.exitValue();
				if (onError == ResultCodeBehavior.THROW)
					throw new RuntimeException(msg);
				System.err.println("WARNING: " + msg);
			}
			return result;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} finally {
			if (in != null)
				in.delete();
			if (out != null)
				out.delete();
		}
	}

	private static BufferedReader open(File f) {
		try {
			return new BufferedReader(new InputStreamReader(new FileInputStream(f), CharEncUtils.getCharEncoding()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static class LineIterator implements Iterator<String> {
		private final BufferedReader reader;
		private final boolean close;
		private String next;

		LineIterator(BufferedReader reader, boolean close) {
			this.reader = reader;
			this.close = close;
			advance();
		}

		private void advance() {
			try {
				next = reader.readLine();
				if (next == null && close)
					reader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public boolean hasNext() {
			return next != null;
		}

		public String next() {
			if (next == null)
				throw new NoSuchElementException();
			String result = next;
			advance();
			return result;
		}
	}

	/** Rows of comma-separated cells; quoted cells may hold commas, doubled quotes and line breaks. Empty lines are skipped. */
	private static class CSVIterator implements Iterator<List<String>> {
		private final Reader reader;
		private List<String> next;

		CSVIterator(Reader reader) {
			this.reader = reader;
			advance();
		}

		private void advance() {
			try {
				do {
					next = readRow();
				} while (next != null && next.size() == 1 && next.get(0).isEmpty());
				if (next == null)
					reader.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		private List<String> readRow() throws IOException {
			int c = reader.read();
			if (c == -1)
				return null;
			List<String> row = new ArrayList<String>();
			StringBuilder cell = new StringBuilder();
			boolean quoted = false;
			while (true) {
				if (quoted) {
					if (c == -1)
						throw new RuntimeException("Unterminated quoted cell");
					if (c == '"') {
						c = reader.read();
						if (c != '"') {
							quoted = false;
							continue;
						}
					}
					cell.append((char) c);
				} else if (c == '"')
					quoted = true;
				else if (c == ',') {
					row.add(cell.toString());
					cell.setLength(0);
				} else if (c == '\n' || c == -1)
					break;
				else if (c != '\r')
					cell.append((char) c);
				c = reader.read();
			}
			row.add(cell.toString());
			return row;
		}

		public boolean hasNext() {
			return next != null;
		}

		public List<String> next() {
			if (next == null)
				throw new NoSuchElementException();
			List<String> result = next;
			advance();
			return result;
		}
	}
}
