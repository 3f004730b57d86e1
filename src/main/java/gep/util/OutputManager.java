package gep.util;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.exec.Execution;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuts.io.CSV;

/**
 * Writes rows of (key, value, key, value, ...) to one CSV file per table, <table>.csv in the
 * execution directory. A table's header holds the keys of its rows in order of first appearance,
 * and each value goes under its key (a row without a key leaves its cell empty); a row with a new
 * key rewrites the file under the longer header. Each row is flushed at once.
 */
public class OutputManager {
	private final Map<String, PrintWriter> files = new HashMap<String, PrintWriter>();
	private final Map<String, List<Object>> headers = new HashMap<String, List<Object>>();
	private final Map<String, List<Map<Object, Object>>> rows = new HashMap<String, List<Map<Object, Object>>>();

	public void write(String table, Object... keyValuePairs) {
		Map<Object, Object> row = new LinkedHashMap<Object, Object>();
		for (int i = 0; i < keyValuePairs.length; i += 2)
			row.put(keyValuePairs[i], keyValuePairs[i + 1]);
		if (!rows.containsKey(table)) {
			rows.put(table, new ArrayList<Map<Object, Object>>());
			headers.put(table, new ArrayList<Object>());
		}
		rows.get(table).add(row);
		List<Object> header = headers.get(table);
		PrintWriter out = files.get(table);
		if (out == null || !header.containsAll(row.keySet())) {
			for (Object key : row.keySet())
				if (!header.contains(key))
					header.add(key);
			if (out != null)
				out.close();
			out = IOUtils.openOutHard(Execution.getFile(table + ".csv"));
			files.put(table, out);
			out.println(CSV.header(header));
			for (Map<Object, Object> previous : rows.get(table))
				out.println(line(header, previous));
		} else
			out.println(line(header, row));
		out.flush();
	}

	private static String line(List<Object> header, Map<Object, Object> row) {
		List<Object> values = new ArrayList<Object>();
		for (Object key : header)
			values.add(row.containsKey(key) ? row.get(key) : "");
		return CSV.body(values);
	}

	/** Writes the row and logs it. */
	public void printWrite(String table, Object... keyValuePairs) {
		write(table, keyValuePairs);
		StringBuilder line = new StringBuilder(table + ":");
		for (int i = 0; i < keyValuePairs.length; i += 2)
			line.append(" " + keyValuePairs[i] + "=" + keyValuePairs[i + 1]);
		LogInfo.logs(line);
	}

	public void close() {
		for (PrintWriter out : files.values())
			out.close();
		files.clear();
	}
}
